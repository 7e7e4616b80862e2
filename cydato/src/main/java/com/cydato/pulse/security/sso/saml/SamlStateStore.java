package com.cydato.pulse.security.sso.saml;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@code (requestId → orgId + relayState + createdAt)} map
 * for outstanding SAML SP-initiated flows. Holds the correlation
 * between the AuthnRequest sent to the IdP and the response the
 * IdP sends back.
 *
 * <p>SAML's {@code InResponseTo} field is attacker-controlled — only
 * comparing it against an entry WE issued ties a response to a
 * request.</p>
 *
 * <p>TTL = 5 minutes by default.</p>
 *
 * <p>Persistence: in-memory only.</p>
 */
public final class SamlStateStore {

    /** State bag for one outstanding SP-initiated flow. */
    public record Entry(String orgId, String relayState, Instant createdAt) {}

    private static final Duration DEFAULT_TTL = Duration.ofMinutes(5);

    private final Duration ttl;
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    public SamlStateStore() {
        this(DEFAULT_TTL);
    }

    public SamlStateStore(Duration ttl) {
        this.ttl = Objects.requireNonNull(ttl, "ttl");
    }

    /**
     * Register an outbound AuthnRequest ID.
     *
     * @param requestId SAML {@code AuthnRequest/@ID} (unique per request).
     * @param orgId the organization this flow belongs to
     * @param relayState IdP-mirrored relay value; opaque to us.
     *                   Defaults to {@code "/"} when {@code null}.
     */
    public void put(String requestId, String orgId, String relayState) {
        Objects.requireNonNull(requestId, "requestId");
        Objects.requireNonNull(orgId, "orgId");
        // A repeated requestId replaces the earlier entry and restarts its TTL. createdAt comes
        // from the system clock, not an injectable Clock.
        entries.put(requestId, new Entry(orgId, relayState == null ? "/" : relayState, Instant.now()));
    }

    /**
     * Pop the entry for {@code requestId}. Returns {@link Optional#empty}
     * if the request id was never registered, was already consumed, or
     * has elapsed past {@link #ttl}. Consuming-on-read prevents the
     * "accept first, rewind-replay second" attack shape.
     */
    public Optional<Entry> consume(String requestId) {
        if (requestId == null) return Optional.empty();
        // Removal comes before the expiry check, so an expired entry is discarded as well. Remove
        // is atomic, so when two callers race on one id, at most one gets the entry.
        Entry e = entries.remove(requestId);
        if (e == null) return Optional.empty();
        // The bound is inclusive. With a 5-minute TTL, an entry put at 10:00:00 is returned at
        // 10:05:00 and refused at 10:05:01.
        if (Instant.now().isAfter(e.createdAt().plus(ttl))) {
            return Optional.empty();
        }
        return Optional.of(e);
    }

    /** Current outstanding flow count. */
    public int size() {
        // Entries leave the map only through consume or clear, so ids that are never consumed stay
        // counted here.
        return entries.size();
    }

    /** Drops all outstanding entries. */
    public void clear() {
        entries.clear();
    }
}
