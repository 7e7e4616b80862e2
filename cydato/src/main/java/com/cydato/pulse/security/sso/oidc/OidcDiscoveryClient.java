package com.cydato.pulse.security.sso.oidc;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches and caches OIDC discovery documents from {@code /.well-known/openid-configuration}
 * or any equivalent (falls back to appending that path to the issuer URL if no
 * explicit discoveryUrl is configured).
 *
 * <p><b>Why cache?</b> Discovery documents change rarely. Fetching on every
 * login would add a round trip to the IdP on every user authentication —
 * unnecessary load and a new availability coupling.</p>
 *
 * <p><b>Transport is injected</b> through {@link OidcHttpTransport}.</p>
 */
public final class OidcDiscoveryClient {

    private static final Logger log = LoggerFactory.getLogger(OidcDiscoveryClient.class);
    /** Discovery docs change rarely; one hour is plenty. */
    private static final Duration DEFAULT_TTL = Duration.ofHours(1);

    private final OidcHttpTransport transport;
    private final Duration ttl;
    private final ConcurrentHashMap<String, CachedEntry> cache = new ConcurrentHashMap<>();

    public OidcDiscoveryClient(OidcHttpTransport transport) {
        this(transport, DEFAULT_TTL);
    }

    public OidcDiscoveryClient(OidcHttpTransport transport, Duration ttl) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.ttl = Objects.requireNonNull(ttl, "ttl");
    }

    /**
     * Returns the discovery document for the given issuer. Cached per-issuer
     * for the configured TTL. Throws if the issuer or discovery URL is not
     * HTTPS, the document is unreachable or cannot be parsed.
     *
     * <p>If {@code discoveryUrl} is blank, the issuer-based {@code .well-known}
     * fallback is used. The fetched document's {@code issuer} field MUST
     * match the configured issuer to block discovery spoofing.</p>
     */
    public OidcDiscovery fetch(String issuerUrl, String discoveryUrl) throws IOException {
        Objects.requireNonNull(issuerUrl, "issuerUrl");
        if (!issuerUrl.startsWith("https://")) {
            throw new IOException("OIDC issuer must be HTTPS, got: " + issuerUrl);
        }
        // The cache is checked before the discovery URL is resolved, so a fresh hit skips both
        // resolution and the network. Entries are keyed by issuer alone.
        CachedEntry cached = cache.get(issuerUrl);
        // nanoTime is monotonic, so wall-clock changes neither stretch nor shorten an entry's
        // life.
        long now = System.nanoTime();
        // Comparing the difference, not the absolute readings, stays correct even if nanoTime
        // wraps. With the one-hour default, an entry fetched at 0 ns is served until
        // 3,600,000,000,000 ns have passed.
        if (cached != null && (now - cached.fetchedAt) < ttl.toNanos()) {
            return cached.discovery;
        }

        // An explicit discoveryUrl is not covered by the issuer check above, so its scheme is
        // checked separately.
        URI target = resolveDiscoveryUri(issuerUrl, discoveryUrl);
        if (!"https".equals(target.getScheme())) {
            throw new IOException("OIDC discovery URL must be HTTPS, got: " + target);
        }

        log.info("Fetching OIDC discovery for issuer={} url={}", issuerUrl, target);
        String body = transport.getJson(target);
        OidcDiscovery parsed = OidcDiscovery.parse(body);

        // Paranoid: issuer on the returned doc MUST match what the admin configured.
        // Prevents a compromised/misconfigured network middlebox from substituting
        // a different IdP's discovery under the same URL.
        if (!issuerUrl.equals(parsed.issuer())) {
            throw new IOException("OIDC discovery issuer mismatch: caller asked for "
                + issuerUrl + ", document says " + parsed.issuer());
        }

        // Only documents that parsed and passed the issuer check are cached, so a failure is
        // retried on the next call. The stored time was taken before the fetch, so network delay
        // counts against the TTL.
        cache.put(issuerUrl, new CachedEntry(parsed, now));
        return parsed;
    }

    /** Drop all cached discovery docs. */
    public void invalidateAll() {
        cache.clear();
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static URI resolveDiscoveryUri(String issuerUrl, String discoveryUrl) {
        if (discoveryUrl != null && !discoveryUrl.isBlank()) {
            return URI.create(discoveryUrl);
        }
        String trimmed = issuerUrl.endsWith("/") ? issuerUrl.substring(0, issuerUrl.length() - 1) : issuerUrl;
        return URI.create(trimmed + "/.well-known/openid-configuration");
    }

    private record CachedEntry(OidcDiscovery discovery, long fetchedAt) {}
}
