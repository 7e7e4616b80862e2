package com.cydato.pulse.security.sso.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Minimal JWKS retrieval + key extraction.
 *
 * <p>{@link #get(URI, String)} returns the {@link PublicKey} for a given
 * {@code kid} (key id) by fetching the JWKS document at the supplied URI
 * and parsing its RSA and EC keys. The result is cached per-URI for
 * {@code ttl} (default 1h).
 *
 * <p>Cache invalidation: a {@code kid} mismatch triggers an immediate
 * cache-miss + refresh, so rotated keys are picked up without waiting
 * for the TTL.
 *
 * <p>The cache is a {@link ConcurrentHashMap}; concurrent refreshes of
 * the same URI simply overwrite each other.
 *
 */
public final class MinimalJwks {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Default cache lifetime per JWKS URI. */
    private static final Duration DEFAULT_TTL = Duration.ofHours(1);

    private final OidcHttpTransport transport;
    private final Duration ttl;
    /**
     * Entries are keyed by the exact URI. Each entry holds one whole parsed JWKS together with its
     * fetch time.
     */
    private final ConcurrentHashMap<URI, Cached> cache = new ConcurrentHashMap<>();

    public MinimalJwks(OidcHttpTransport transport) {
        this(transport, DEFAULT_TTL);
    }

    public MinimalJwks(OidcHttpTransport transport, Duration ttl) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.ttl = Objects.requireNonNull(ttl, "ttl");
    }

    /**
     * Return the public key matching {@code kid}. Refreshes the JWKS
     * cache on a cache miss, when the cached entry has expired, OR when
     * {@code kid} is not in the currently-cached set.
     *
     * @throws IOException on transport failure or no matching key
     */
    public PublicKey get(URI jwksUri, String kid) throws IOException {
        Objects.requireNonNull(jwksUri, "jwksUri");
        Objects.requireNonNull(kid, "kid");

        Cached c = cache.get(jwksUri);
        long now = System.nanoTime();
        // nanoTime is used so that wall-clock changes cannot extend or cut the TTL. The default 1h
        // is 3,600,000,000,000 ns. Every call with an unknown kid fetches the document again.
        if (c == null || now - c.fetchedAt > ttl.toNanos() || !c.byKid.containsKey(kid)) {
            c = refresh(jwksUri);
        }
        // The kid can still be missing after a refresh, which is reported as IOException.
        PublicKey key = c.byKid.get(kid);
        if (key == null) {
            throw new IOException("No JWK with kid='" + kid + "' at " + jwksUri);
        }
        return key;
    }

    /** Drop the cache for all URIs. */
    public void invalidateAll() {
        cache.clear();
    }

    // ------------------------------------------------------------------
    // Internal: fetch + parse
    // ------------------------------------------------------------------

    private Cached refresh(URI jwksUri) throws IOException {
        // If the fetch or parse fails, the exception propagates and the previous cache entry is
        // left untouched.
        String body = transport.getJson(jwksUri);
        Map<String, PublicKey> parsed = parseJwks(body);
        Cached fresh = new Cached(parsed, System.nanoTime());
        // The whole map is replaced, so keys the provider has removed stop resolving at once.
        cache.put(jwksUri, fresh);
        return fresh;
    }

    /** Visible for testing: parse a raw JWKS JSON document. */
    public static Map<String, PublicKey> parseJwks(String body) throws IOException {
        JsonNode root = MAPPER.readTree(body);
        JsonNode keys = root.get("keys");
        if (keys == null || !keys.isArray()) {
            throw new IOException("JWKS document missing 'keys' array");
        }
        // When several keys share a kid, the later entry in "keys" wins.
        Map<String, PublicKey> out = new ConcurrentHashMap<>();
        for (JsonNode k : keys) {
            String kid = asText(k.get("kid"));
            String kty = asText(k.get("kty"));
            // Entries without kid or kty cannot be looked up or typed, so they are skipped.
            if (kid == null || kty == null) continue;
            try {
                // kty is matched case-insensitively ("rsa" works), but crv is matched exactly.
                PublicKey pk = switch (kty.toUpperCase()) {
                    case "RSA" -> rsaKey(k);
                    case "EC"  -> ecKey(k);
                    default    -> null;            // unsupported kty — skip silently
                };
                if (pk != null) out.put(kid, pk);
            } catch (Exception ignored) {
                // skip malformed key
            }
        }
        // A refresh that yields no keys throws here, before anything is cached.
        if (out.isEmpty()) {
            throw new IOException("JWKS contained no usable keys");
        }
        return out;
    }

    private static String asText(JsonNode n) {
        // A JSON null counts as absent. Non-text nodes give their textual form.
        return (n == null || n.isNull()) ? null : n.asText();
    }

    private static RSAPublicKey rsaKey(JsonNode node) throws Exception {
        BigInteger n = b64uBigInt(asText(node.get("n")));
        BigInteger e = b64uBigInt(asText(node.get("e")));
        // The exponent "AQAB" decodes to 65537.
        return (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(n, e));
    }

    private static ECPublicKey ecKey(JsonNode node) throws Exception {
        String crv = asText(node.get("crv"));
        if (crv == null) return null;
        // Only these three JWK curve names are mapped to JCE names. Any other value skips the key.
        String jceName = switch (crv) {
            case "P-256" -> "secp256r1";
            case "P-384" -> "secp384r1";
            case "P-521" -> "secp521r1";
            default -> null;
        };
        if (jceName == null) return null;

        // Use the JDK's built-in EC parameter generator for the curve
        // parameters.
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec(jceName));
        // The curve parameters come from the JDK by name rather than from the JWK.
        ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);

        BigInteger x = b64uBigInt(asText(node.get("x")));
        BigInteger y = b64uBigInt(asText(node.get("y")));
        return (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }

    /** Decode a base64url-encoded unsigned big-endian integer (RFC 7515). */
    private static BigInteger b64uBigInt(String s) {
        // A missing member decodes as zero here rather than failing.
        if (s == null) return BigInteger.ZERO;
        // The URL-safe alphabet is used, and trailing '=' padding is optional.
        byte[] bytes = Base64.getUrlDecoder().decode(s);
        // BigInteger constructor takes two's-complement bytes; always
        // prepend a zero byte to force a positive value.
        byte[] padded = new byte[bytes.length + 1];
        // For example, byte 0x80 becomes 0x00 0x80, which is 128 rather than -128.
        System.arraycopy(bytes, 0, padded, 1, bytes.length);
        return new BigInteger(padded);
    }

    private record Cached(Map<String, PublicKey> byKid, long fetchedAt) {}
}
