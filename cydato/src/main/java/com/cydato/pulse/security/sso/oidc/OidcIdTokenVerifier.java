package com.cydato.pulse.security.sso.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.net.URI;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Verifies an OIDC ID token against an IdP's published JWKS.
 *
 * <p><b>Why not just {@code JWT.decode}?</b> {@code JWT.decode} parses the
 * header and payload but does NOT check the signature. A token with a forged
 * header saying {@code "alg":"RS256"} and any payload would decode fine.
 * This verifier checks signature, issuer, audience, expiry, nonce, and an
 * algorithm whitelist.</p>
 *
 * <p><b>What this rejects:</b></p>
 * <ul>
 *   <li>{@code alg: none} + empty signature ("alg confusion" attack)</li>
 *   <li>Signature not verifiable with the JWK named by the token's {@code kid}</li>
 *   <li>{@code iss} claim not matching the configured issuer</li>
 *   <li>{@code aud} claim not including our client_id</li>
 *   <li>Multi-aud ID token without {@code azp} == our client_id</li>
 *   <li>{@code exp} in the past (beyond allowed clock skew)</li>
 *   <li>{@code iat} older than {@link #MAX_IAT_AGE} or in the future — replay resistance</li>
 *   <li>{@code nbf} in the future</li>
 *   <li>Nonce mismatch (the main CSRF/replay defence for OIDC flows)</li>
 * </ul>
 *
 * <p><b>Clock skew.</b> Default leeway is 60 seconds — enough to cover typical
 * NTP drift between Pulse and an IdP without letting tokens leak past
 * reasonable freshness. Configurable per verifier instance.</p>
 */
public final class OidcIdTokenVerifier {

    /** Default clock skew tolerance — 1 minute in each direction. */
    private static final Duration DEFAULT_LEEWAY = Duration.ofSeconds(60);

    /**
     * Tokens with {@code iat} older than this are rejected even if {@code exp}
     * hasn't passed. Belt-and-suspenders for IdPs that issue long-lived tokens.
     */
    private static final Duration MAX_IAT_AGE = Duration.ofMinutes(10);

    private final MinimalJwks jwks;
    private final URI jwksUri;
    private final Clock clock;
    private final Duration leeway;

    public OidcIdTokenVerifier(MinimalJwks jwks, URI jwksUri) {
        this(jwks, jwksUri, Clock.systemUTC(), DEFAULT_LEEWAY);
    }

    /** Constructor with an explicit clock and leeway. */
    public OidcIdTokenVerifier(MinimalJwks jwks, URI jwksUri, Clock clock, Duration leeway) {
        this.jwks = Objects.requireNonNull(jwks, "jwks");
        this.jwksUri = Objects.requireNonNull(jwksUri, "jwksUri");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.leeway = Objects.requireNonNull(leeway, "leeway");
    }

    /**
     * Verifies the given ID token and returns the decoded claims object on
     * success. Throws {@link InvalidIdTokenException} with a human-readable
     * reason on any failure.
     *
     * @param idToken         raw compact JWS
     * @param expectedIssuer  the {@code iss} value we requested the token from
     * @param expectedClientId our configured {@code client_id}
     * @param expectedNonce   the nonce we generated at authorize time, or null to skip the nonce check
     */
    public DecodedJWT verify(String idToken, String expectedIssuer, String expectedClientId, String expectedNonce) {
        Objects.requireNonNull(idToken, "idToken");
        Objects.requireNonNull(expectedIssuer, "expectedIssuer");
        Objects.requireNonNull(expectedClientId, "expectedClientId");

        DecodedJWT decoded;
        try {
            // decode only parses. Nothing in the result can be relied on until the signature check
            // below. Any parse failure is mapped to InvalidIdTokenException so callers handle a
            // single exception type.
            decoded = JWT.decode(idToken);
        } catch (RuntimeException e) {
            throw new InvalidIdTokenException("ID token is not a parseable JWT", e);
        }

        String kid = decoded.getKeyId();
        // Key selection depends on kid. There is no fallback that tries every key in the set.
        if (kid == null || kid.isBlank()) {
            throw new InvalidIdTokenException("ID token JOSE header missing 'kid'; cannot select JWK");
        }

        // Resolve the signing key + build an algorithm instance pinned to its type.
        PublicKey key;
        try {
            // A failure to look up the key, such as a JWKS fetch error, is reported as an invalid
            // token.
            key = jwks.get(jwksUri, kid);
        } catch (IOException e) {
            throw new InvalidIdTokenException("Unable to resolve JWK for kid='" + kid + "': " + e.getMessage(), e);
        }

        // The JWKS decides the key type, not the token. An RS* header paired with an EC key fails
        // the cast in algorithmFor and is rejected.
        Algorithm algorithm = algorithmFor(key, decoded.getAlgorithm());

        // Signature check — verification must NOT accept alg:none, unsigned, or a
        // signature that doesn't match the resolved public key.
        try {
            // This must run before any claim is read, because claims on an unverified token carry
            // no meaning.
            algorithm.verify(decoded);
        } catch (RuntimeException e) {
            throw new InvalidIdTokenException("ID token signature is invalid (kid=" + kid + "): " + e.getMessage(), e);
        }

        // Claim checks.
        String iss = decoded.getIssuer();
        // This is an exact string match, so a difference of only a trailing slash still fails.
        if (!expectedIssuer.equals(iss)) {
            throw new InvalidIdTokenException(
                "ID token iss mismatch: expected '" + expectedIssuer + "', got '" + iss + "'");
        }

        List<String> aud = decoded.getAudience();
        // A token with no aud claim at all is rejected here as well.
        if (aud == null || !aud.contains(expectedClientId)) {
            throw new InvalidIdTokenException(
                "ID token aud claim does not include client_id='" + expectedClientId + "', aud=" + aud);
        }
        // Multi-audience tokens MUST name us in azp.
        if (aud.size() > 1) {
            // If azp is absent, asString gives null and the comparison fails.
            String azp = decoded.getClaim("azp").asString();
            if (!expectedClientId.equals(azp)) {
                throw new InvalidIdTokenException(
                    "Multi-aud ID token must carry azp='" + expectedClientId + "' but got '" + azp + "'");
            }
        }

        Instant now = clock.instant();
        Instant exp = decoded.getExpiresAtAsInstant();
        if (exp == null) {
            throw new InvalidIdTokenException("ID token missing exp claim");
        }
        // With exp at 12:00:00 and a 60 s leeway, the token is accepted until now passes 12:01:00.
        if (now.minus(leeway).isAfter(exp)) {
            throw new InvalidIdTokenException("ID token expired at " + exp + " (now " + now + ")");
        }

        Instant iat = decoded.getIssuedAtAsInstant();
        if (iat == null) {
            throw new InvalidIdTokenException("ID token missing iat claim");
        }
        // With iat at 12:00, a 10-minute max age and a 60 s leeway, the token is rejected once now
        // passes 12:11, even if exp is later.
        if (iat.plus(MAX_IAT_AGE).plus(leeway).isBefore(now)) {
            throw new InvalidIdTokenException(
                "ID token iat too old: " + iat + " (max age " + MAX_IAT_AGE + ")");
        }
        if (iat.minus(leeway).isAfter(now)) {
            throw new InvalidIdTokenException("ID token iat in the future: " + iat + " (now " + now + ")");
        }

        Instant nbf = decoded.getNotBeforeAsInstant();
        // nbf is optional. When it is absent there is no lower bound beyond the iat check.
        if (nbf != null && nbf.minus(leeway).isAfter(now)) {
            throw new InvalidIdTokenException("ID token not yet valid (nbf=" + nbf + ")");
        }

        // A null nonce disables this check entirely. OidcLoginFlow always passes the nonce it
        // stored.
        if (expectedNonce != null) {
            String tokenNonce = decoded.getClaim("nonce").asString();
            if (!expectedNonce.equals(tokenNonce)) {
                throw new InvalidIdTokenException(
                    "ID token nonce mismatch — possible replay; expected '" + expectedNonce
                        + "', got '" + tokenNonce + "'");
            }
        }

        return decoded;
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /**
     * Builds a fixed-algorithm {@link Algorithm} bound to the given public key.
     * The header's claimed {@code alg} MUST match what the algorithm expects
     * (RS256/384/512 for RSA, ES256/384/512 for EC). This kills algorithm-
     * confusion attacks where an attacker swaps RS256 for HS256 with the
     * public key as an HMAC secret.
     *
     * <p><b>Only asymmetric algorithms are supported.</b> HMAC (HS*) is
     * deliberately not accepted — it would allow a verifier to confuse an
     * asymmetric public key for a symmetric HMAC secret.</p>
     */
    private static Algorithm algorithmFor(PublicKey key, String headerAlg) {
        try {
            // The header alg is matched case-insensitively, so "rs256" selects RS256. A null alg
            // maps to "" so it gets its own message.
            String alg = headerAlg == null ? "" : headerAlg.toUpperCase();
            return switch (alg) {
                // The cast throws when the key family does not match the header; the catch below
                // turns that into InvalidIdTokenException. The null private key makes the instance
                // verify-only.
                case "RS256" -> Algorithm.RSA256((RSAPublicKey) key, null);
                case "RS384" -> Algorithm.RSA384((RSAPublicKey) key, null);
                case "RS512" -> Algorithm.RSA512((RSAPublicKey) key, null);
                case "ES256" -> Algorithm.ECDSA256((ECPublicKey) key, null);
                case "ES384" -> Algorithm.ECDSA384((ECPublicKey) key, null);
                case "ES512" -> Algorithm.ECDSA512((ECPublicKey) key, null);
                case ""      -> throw new InvalidIdTokenException("ID token JOSE header missing 'alg'");
                default      -> throw new InvalidIdTokenException(
                    "Unsupported ID token signing algorithm: " + alg
                        + " — Pulse accepts RS256/384/512 and ES256/384/512 only.");
            };
        } catch (InvalidIdTokenException re) {
            // Rethrown as-is so these messages are not wrapped in the generic "Failed to
            // construct" text.
            throw re;
        } catch (Exception e) {
            throw new InvalidIdTokenException("Failed to construct verifier from JWK: " + e.getMessage(), e);
        }
    }

    /**
     * Unchecked, so it passes through OidcLoginFlow to the callback handler without being wrapped.
     */
    public static final class InvalidIdTokenException extends RuntimeException {
        public InvalidIdTokenException(String message) { super(message); }
        public InvalidIdTokenException(String message, Throwable cause) { super(message, cause); }
    }
}
