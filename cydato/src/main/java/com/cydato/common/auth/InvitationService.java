/*
 * Keeps invitations in memory, indexed both by id and by their secret token, and moves each one
 * from PENDING to ACCEPTED, REVOKED or EXPIRED. Every create or change writes the same immutable
 * record into both maps and appends its JSON form to the TopicAppender under the invitation id.
 * Each appended record is therefore the current state of that id. New and resent invitations also
 * go to the optional email callback. Expiry is applied lazily: accept, token lookup, listing and
 * the sweep method each mark an overdue pending invitation EXPIRED when they reach it.
 */
package com.cydato.common.auth;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class InvitationService {
    /**
     * Invitations stay valid for seven days. The checks use isAfter, so an invitation created at
     * 10:00 on day 1 expires at 10:00 on day 8 and is still pending at exactly that instant.
     */
    private static final Duration INVITATION_TTL = Duration.ofDays(7);
    /**
     * 32 random bytes produce a 64-character hex token.
     */
    private static final int TOKEN_BYTES = 32;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    @FunctionalInterface
    public interface TopicAppender {
        void append(String key, String value);
    }

    public enum InvitationStatus {
        PENDING, ACCEPTED, EXPIRED, REVOKED
    }

    /**
     * Immutable, so a state change builds a new copy that updateInvitation or resendInvitation
     * then stores. Every component must be non-null.
     */
    public record Invitation(
            String id, String email, String tenantId,
            UserIdentity.Role role, String invitedBy, String token,
            Instant createdAt, Instant expiresAt, InvitationStatus status
    ) {
        public Invitation {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(email, "email");
            Objects.requireNonNull(tenantId, "tenantId");
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(invitedBy, "invitedBy");
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(createdAt, "createdAt");
            Objects.requireNonNull(expiresAt, "expiresAt");
            Objects.requireNonNull(status, "status");
        }

        /**
         * Keeps the same token, so storing the copy replaces the existing byToken entry rather
         * than adding a new key.
         */
        Invitation withStatus(InvitationStatus newStatus) {
            return new Invitation(id, email, tenantId, role, invitedBy, token, createdAt, expiresAt, newStatus);
        }

        /**
         * Keeps the id, email, tenant, role and inviter, and always resets the status to PENDING.
         */
        Invitation withNewToken(String newToken, Instant newCreatedAt, Instant newExpiresAt) {
            return new Invitation(id, email, tenantId, role, invitedBy, newToken, newCreatedAt, newExpiresAt, InvitationStatus.PENDING);
        }
    }

    /**
     * byId holds every invitation ever created. byToken maps only each invitation's current token
     * to the same record, because resendInvitation drops the old token.
     */
    private final ConcurrentHashMap<String, Invitation> byId = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Invitation> byToken = new ConcurrentHashMap<>();
    private final TopicAppender topicAppender;
    /**
     * Volatile so a callback set on one thread is seen by invite and resend on others.
     */
    private volatile Consumer<Invitation> emailCallback;

    public InvitationService(TopicAppender topicAppender) {
        this.topicAppender = Objects.requireNonNull(topicAppender, "topicAppender");
    }

    public InvitationService() {
        // Serialization still runs, but its output is discarded.
        this.topicAppender = (key, value) -> {};
    }

    public void setEmailCallback(Consumer<Invitation> callback) { this.emailCallback = callback; }

    /**
     * The plan feature check runs before any argument validation. Email and tenant must be
     * non-blank, and no other check is made on the email.
     */
    public Invitation invite(String email, String tenantId, UserIdentity.Role role, String invitedBy) {
        ActivePlan.check(FeatureGate.Feature.AUTH_INVITATIONS);
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(tenantId, "tenantId");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(invitedBy, "invitedBy");
        if (email.isBlank()) throw new IllegalArgumentException("email must not be blank");
        if (tenantId.isBlank()) throw new IllegalArgumentException("tenantId must not be blank");

        String id = UUID.randomUUID().toString();
        String token = generateToken();
        Instant now = Instant.now();
        Instant expiresAt = now.plus(INVITATION_TTL);
        Invitation invitation = new Invitation(id, email, tenantId, role, invitedBy, token, now, expiresAt, InvitationStatus.PENDING);

        // Both maps are filled before the append and the callback, so the callback can already
        // look the invitation up by id or token.
        byId.put(id, invitation);
        byToken.put(token, invitation);
        topicAppender.append(id, serializeInvitation(invitation));

        // Read once into a local so a concurrent setEmailCallback(null) cannot clear it between
        // the null check and the call.
        Consumer<Invitation> cb = this.emailCallback;
        if (cb != null) cb.accept(invitation);
        return invitation;
    }

    /**
     * Returns false for an unknown token, a non-pending invitation or an overdue one. It is
     * synchronized with revokeInvitation, so the two never both take the same pending invitation
     * out of PENDING.
     */
    public synchronized boolean acceptInvitation(String token, UserIdentity user) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(user, "user");

        Invitation invitation = byToken.get(token);
        if (invitation == null) return false;
        if (invitation.status() != InvitationStatus.PENDING) return false;
        // An overdue invitation is stored and published as EXPIRED before false is returned, so
        // later lookups see the final state.
        if (Instant.now().isAfter(invitation.expiresAt())) {
            Invitation expired = invitation.withStatus(InvitationStatus.EXPIRED);
            updateInvitation(expired);
            return false;
        }

        Invitation accepted = invitation.withStatus(InvitationStatus.ACCEPTED);
        updateInvitation(accepted);
        return true;
    }

    /**
     * Only a PENDING invitation can be revoked. An accepted, expired or already revoked one gives
     * false and stays unchanged.
     */
    public synchronized boolean revokeInvitation(String invitationId) {
        Objects.requireNonNull(invitationId, "invitationId");
        Invitation invitation = byId.get(invitationId);
        if (invitation == null) return false;
        if (invitation.status() != InvitationStatus.PENDING) return false;

        Invitation revoked = invitation.withStatus(InvitationStatus.REVOKED);
        updateInvitation(revoked);
        return true;
    }

    /**
     * Scans every invitation, so the cost grows with the total count, not the tenant's. As a side
     * effect it expires the tenant's overdue pending ones, which are left out of the returned
     * read-only list.
     */
    public List<Invitation> listPendingInvitations(String tenantId) {
        Objects.requireNonNull(tenantId, "tenantId");
        Instant now = Instant.now();
        List<Invitation> result = new ArrayList<>();
        for (Invitation inv : byId.values()) {
            if (tenantId.equals(inv.tenantId()) && inv.status() == InvitationStatus.PENDING) {
                if (now.isAfter(inv.expiresAt())) {
                    Invitation expired = inv.withStatus(InvitationStatus.EXPIRED);
                    updateInvitation(expired);
                } else {
                    result.add(inv);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * May return an invitation in any status. A pending one found overdue is returned in its new
     * EXPIRED form.
     */
    public Optional<Invitation> getInvitation(String token) {
        if (token == null) return Optional.empty();
        Invitation invitation = byToken.get(token);
        if (invitation == null) return Optional.empty();
        if (invitation.status() == InvitationStatus.PENDING && Instant.now().isAfter(invitation.expiresAt())) {
            Invitation expired = invitation.withStatus(InvitationStatus.EXPIRED);
            updateInvitation(expired);
            return Optional.of(expired);
        }
        return Optional.of(invitation);
    }

    public Optional<Invitation> getInvitationById(String invitationId) {
        if (invitationId == null) return Optional.empty();
        return Optional.ofNullable(byId.get(invitationId));
    }

    /**
     * Returns how many pending invitations this pass moved to EXPIRED. A second immediate call
     * usually returns 0.
     */
    public int expireOldInvitations() {
        Instant now = Instant.now();
        int count = 0;
        for (Invitation inv : byId.values()) {
            if (inv.status() == InvitationStatus.PENDING && now.isAfter(inv.expiresAt())) {
                Invitation expired = inv.withStatus(InvitationStatus.EXPIRED);
                updateInvitation(expired);
                count++;
            }
        }
        return count;
    }

    /**
     * Accepted and revoked invitations cannot be resent and throw IllegalArgumentException. A
     * resent invitation keeps its id but gets a fresh token, a new creation time and a full new
     * TTL.
     */
    public Invitation resendInvitation(String invitationId) {
        Objects.requireNonNull(invitationId, "invitationId");
        Invitation invitation = byId.get(invitationId);
        if (invitation == null) throw new IllegalArgumentException("Invitation not found: " + invitationId);
        if (invitation.status() != InvitationStatus.PENDING && invitation.status() != InvitationStatus.EXPIRED) {
            throw new IllegalArgumentException("Cannot resend invitation with status: " + invitation.status());
        }

        // Removing the old token first means a previously sent link no longer resolves, even
        // though the id is unchanged.
        byToken.remove(invitation.token());
        String newToken = generateToken();
        Instant now = Instant.now();
        Instant newExpiresAt = now.plus(INVITATION_TTL);
        Invitation resent = invitation.withNewToken(newToken, now, newExpiresAt);

        byId.put(resent.id(), resent);
        byToken.put(newToken, resent);
        topicAppender.append(resent.id(), serializeInvitation(resent));

        Consumer<Invitation> cb = this.emailCallback;
        if (cb != null) cb.accept(resent);
        return resent;
    }

    public int size() { return byId.size(); }

    /**
     * Upserts into both maps and then publishes. It relies on the record's token already being its
     * byToken key, which holds for withStatus copies.
     */
    private void updateInvitation(Invitation invitation) {
        byId.put(invitation.id(), invitation);
        byToken.put(invitation.token(), invitation);
        topicAppender.append(invitation.id(), serializeInvitation(invitation));
    }

    private static String generateToken() {
        byte[] tokenBytes = new byte[TOKEN_BYTES];
        SECURE_RANDOM.nextBytes(tokenBytes);
        return HEX.formatHex(tokenBytes);
    }

    /**
     * Builds a flat JSON object with fields in fixed order. Enums are written by name and instants
     * in ISO-8601 form via Instant.toString.
     */
    private static String serializeInvitation(Invitation inv) {
        StringBuilder sb = new StringBuilder(512);
        sb.append('{');
        appendField(sb, "id", inv.id());
        sb.append(',');
        appendField(sb, "email", inv.email());
        sb.append(',');
        appendField(sb, "tenantId", inv.tenantId());
        sb.append(',');
        appendField(sb, "role", inv.role().name());
        sb.append(',');
        appendField(sb, "invitedBy", inv.invitedBy());
        sb.append(',');
        appendField(sb, "token", inv.token());
        sb.append(',');
        appendField(sb, "createdAt", inv.createdAt().toString());
        sb.append(',');
        appendField(sb, "expiresAt", inv.expiresAt().toString());
        sb.append(',');
        appendField(sb, "status", inv.status().name());
        sb.append('}');
        return sb.toString();
    }

    private static void appendField(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":");
        if (value == null) sb.append("null");
        else sb.append('"').append(escapeJson(value)).append('"');
    }

    private static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
