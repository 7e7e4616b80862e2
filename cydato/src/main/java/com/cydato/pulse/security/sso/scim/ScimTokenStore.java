package com.cydato.pulse.security.sso.scim;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores SCIM tokens for inbound IdP authentication.
 *
 * <p>Tokens are stored only as hashes in {@code pulse_scim_tokens}; the
 * cleartext is handed out once, at issue time.</p>
 *
 * <p>This class is main-pool only.</p>
 */
public final class ScimTokenStore {

    private static final Logger log = LoggerFactory.getLogger(ScimTokenStore.class);

    public record TokenInfo(String id, String orgId, String label, String createdAt,
                            String lastUsedAt, String createdBy) {}

    /** Returned at issue time: the metadata plus the cleartext (returned exactly once). */
    public record IssuedToken(TokenInfo info, String plaintext) {}

    private final DataSource mainPool;

    public ScimTokenStore(DataSource mainPool) {
        this.mainPool = Objects.requireNonNull(mainPool, "mainPool");
    }

    /**
     * Issues a new SCIM token for the given org. Returns a record
     * containing the persisted metadata plus the cleartext token,
     * which is the <em>only</em> time the cleartext is available
     * (caller is responsible for surfacing it to the operator).
     */
    public IssuedToken issue(String orgId, String label, String createdBy) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(createdBy, "createdBy");

        String plaintext = ScimToken.generate();
        String id = UUID.randomUUID().toString();
        // Only this hash is stored. resolveOrg hashes the presented cleartext the same way, so
        // both paths must keep using ScimToken.hash or existing tokens stop matching.
        String hash = ScimToken.hash(plaintext);
        // One timestamp string is used for both the stored created_at and the returned createdAt,
        // so the returned metadata matches the row exactly.
        String now = Instant.now().toString();

        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_scim_tokens "
                             + "(id, org_id, token_hash, label, last_used_at, created_at, created_by) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, orgId);
            ps.setString(3, hash);
            ps.setString(4, label);
            ps.setString(5, null);
            ps.setString(6, now);
            ps.setString(7, createdBy);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert throws instead of returning, so a caller never receives a cleartext
            // whose hash was not stored.
            throw new RuntimeException("Failed to issue SCIM token for org " + orgId, e);
        }

        return new IssuedToken(new TokenInfo(id, orgId, label, now, null, createdBy), plaintext);
    }

    /**
     * Looks up a SCIM token by its cleartext. Returns the orgId
     * scope on a hash match, {@link Optional#empty()} otherwise.
     *
     * <p>On a hit, updates {@code last_used_at} as a best-effort
     * audit signal; failures to write that are silently ignored and
     * never propagated.</p>
     */
    public Optional<String> resolveOrg(String tokenCleartext) {
        // Null or blank input returns empty before any hashing or query.
        if (tokenCleartext == null || tokenCleartext.isBlank()) {
            return Optional.empty();
        }
        String hash = ScimToken.hash(tokenCleartext);
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, org_id FROM pulse_scim_tokens WHERE token_hash = ?")) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                // touchLastUsed borrows a second pooled connection while this one is still open,
                // so each hit briefly holds two connections.
                String tokenId = rs.getString("id");
                String orgId = rs.getString("org_id");
                // Best-effort last_used_at update.
                touchLastUsed(tokenId);
                return Optional.of(orgId);
            }
        } catch (SQLException e) {
            // Database errors are logged and reported as no match, so callers cannot tell an
            // outage from an unknown token.
            log.warn("SCIM token lookup failed: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns tokens newest first. On a database error it logs and returns the rows read so far,
     * possibly none, instead of throwing.
     */
    public List<TokenInfo> listForOrg(String orgId) {
        List<TokenInfo> out = new ArrayList<>();
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, org_id, label, last_used_at, created_at, created_by "
                             + "FROM pulse_scim_tokens WHERE org_id = ? ORDER BY created_at DESC")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new TokenInfo(
                            rs.getString("id"),
                            rs.getString("org_id"),
                            rs.getString("label"),
                            rs.getString("created_at"),
                            rs.getString("last_used_at"),
                            rs.getString("created_by")));
                }
            }
        } catch (SQLException e) {
            log.warn("SCIM token list failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Matching on org_id as well as id means a token id from another org deletes nothing and
     * returns false. Database errors are thrown.
     */
    public boolean revoke(String orgId, String tokenId) {
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_scim_tokens WHERE id = ? AND org_id = ?")) {
            ps.setString(1, tokenId);
            ps.setString(2, orgId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to revoke SCIM token " + tokenId, e);
        }
    }

    /**
     * Errors are swallowed so that a failed audit stamp never turns a successful token lookup into
     * a failure.
     */
    private void touchLastUsed(String tokenId) {
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE pulse_scim_tokens SET last_used_at = ? WHERE id = ?")) {
            ps.setString(1, Instant.now().toString());
            ps.setString(2, tokenId);
            ps.executeUpdate();
        } catch (SQLException ignored) {
            // best-effort; do not propagate
        }
    }
}
