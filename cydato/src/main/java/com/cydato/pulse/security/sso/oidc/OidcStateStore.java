package com.cydato.pulse.security.sso.oidc;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived store for OIDC authorization-code-flow state.
 *
 * <p>Each login begin stores a record under a fresh random {@code state}
 * string. The callback looks up that state — existence proves the flow is
 * live and non-replayed, TTL caps the window. On lookup the entry is
 * consumed (one-shot, deleted).</p>
 *
 * <p>A short TTL keeps the CSRF window small.</p>
 *
 * <p>Single-JVM: entries live in memory only.</p>
 */
public final class OidcStateStore {

    /** Default TTL — 5 minutes. */
    private static final Duration DEFAULT_TTL = Duration.ofMinutes(5);

    /**
     * @param orgId the org the begin call targeted; used by the callback to
     *              resolve the correct {@link com.cydato.pulse.security.sso.IdpConfig}
     * @param nonce value Pulse passed as {@code nonce=} on the authorize URL; the
     *              ID token's {@code nonce} claim MUST match this
     * @param codeVerifier PKCE code_verifier used to derive the challenge
     * @param returnTo the URL Pulse should redirect to after callback completes
     * @param createdAt wall-clock instant, for TTL expiry
     */
    public record Entry(
        String orgId,
        String nonce,
        String codeVerifier,
        String returnTo,
        Instant createdAt
    ) {}

    private final Duration ttl;
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    public OidcStateStore() {
        this(DEFAULT_TTL);
    }

    public OidcStateStore(Duration ttl) {
        this.ttl = Objects.requireNonNull(ttl, "ttl");
    }

    /** Store a freshly-generated state entry. Overwrites anything at that key. */
    public void put(String state, String orgId, String nonce, String codeVerifier, String returnTo) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(codeVerifier, "codeVerifier");
        // A null returnTo is stored as "/". createdAt uses the wall clock, so clock changes shift
        // expiry.
        entries.put(state, new Entry(orgId, nonce, codeVerifier, returnTo == null ? "/" : returnTo, Instant.now()));
    }

    /**
     * Look up + consume the state. Returns the entry only if present AND
     * unexpired. Consumed entries are removed even when expired (the
     * {@code state} input is attacker-controlled; we don't want to leak
     * entries that will never match).
     */
    public Optional<Entry> consume(String state) {
        if (state == null) return Optional.empty();
        // Removing the entry before the expiry check makes the lookup one-shot.
        // ConcurrentHashMap.remove lets only one of two concurrent callbacks with the same state
        // receive the entry.
        Entry e = entries.remove(state);
        if (e == null) return Optional.empty();
        // With an entry created at 12:00:00 and the 5-minute TTL, it is accepted through 12:05:00
        // and rejected after.
        if (Instant.now().isAfter(e.createdAt().plus(ttl))) {
            return Optional.empty();
        }
        return Optional.of(e);
    }

    /** Wipe everything. */
    public void clear() { entries.clear(); }

    public int size() { return entries.size(); }
}
