package com.cydato.pulse.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWT token service for Pulse authentication.
 * <p>
 * Generates and validates:
 * <ul>
 *   <li>Access tokens (short-lived, contain roles)</li>
 *   <li>Refresh tokens (long-lived, for re-auth)</li>
 *   <li>Partial tokens (2FA challenge)</li>
 *   <li>Device tokens</li>
 * </ul>
 * <p>
 * Uses HMAC-256 with a secret derived from {@code PULSE_MASTER_KEY} or
 * persisted in a secret file.
 */
public class JwtService {

    private static final Logger log = LoggerFactory.getLogger(JwtService.class);
    /**
     * Every verifier requires this issuer, so changing it makes every outstanding token of every
     * kind fail verification.
     */
    private static final String ISSUER = "streamflow-pulse";

    // -- JWT Claim Keys --
    private static final String CLAIM_USER_ID = "userId";
    private static final String CLAIM_USERNAME = "username";
    private static final String CLAIM_ROLES = "roles";
    private static final String CLAIM_ORG_ID = "orgId";
    private static final String CLAIM_ORG_NAME = "orgName";
    private static final String CLAIM_PARTIAL_2FA = "partial2fa";
    private static final String CLAIM_DEVICE_ID = "deviceId";
    /**
     * This claim is shared by refresh tokens and, when a family is given, by access tokens, which
     * ties an access token to the refresh-token family it was issued from.
     */
    private static final String CLAIM_FAMILY = "fam";

    /**
     * One HMAC key signs access, refresh, partial and device tokens alike. Token kinds differ only
     * in their subject and claims, not in their key.
     */
    private final Algorithm algorithm;
    private final JWTVerifier accessVerifier;
    private final JWTVerifier refreshVerifier;
    private final JWTVerifier partialVerifier;
    private final int accessTokenExpiryMinutes;
    private final int refreshTokenExpiryDays;

    /**
     * Initialize the JWT service.
     * Auto-generates a secret if none exists; persists it to the secret file.
     *
     * @param secretFilePath        path to store/load the JWT signing secret
     * @param accessTokenExpiryMinutes minutes before access token expires
     * @param refreshTokenExpiryDays   days before refresh token expires
     */
    public JwtService(Path secretFilePath, int accessTokenExpiryMinutes, int refreshTokenExpiryDays) {
        this.accessTokenExpiryMinutes = accessTokenExpiryMinutes;
        this.refreshTokenExpiryDays = refreshTokenExpiryDays;

        // Whichever source supplies the secret, tokens signed under an earlier secret fail
        // verification once it changes.
        String secret = loadOrGenerateSecret(secretFilePath);
        // The Base64 text itself, taken as UTF-8 bytes, is the key material; it is not decoded
        // first.
        this.algorithm = Algorithm.HMAC256(secret);

        // Reusable verifiers, built once
        this.accessVerifier = JWT.require(algorithm)
                .withIssuer(ISSUER)
                .withClaimPresence(CLAIM_USER_ID)
                .withClaimPresence(CLAIM_USERNAME)
                .build();
        // Refresh tokens carry userId + subject=refresh but no username.
        this.refreshVerifier = JWT.require(algorithm)
                .withIssuer(ISSUER)
                .withClaimPresence(CLAIM_USER_ID)
                .withSubject("refresh")
                .build();
        // Requiring the "partial-2fa" subject rejects access tokens, which have no subject, and
        // refresh tokens, whose subject is "refresh".
        this.partialVerifier = JWT.require(algorithm)
                .withIssuer(ISSUER)
                .withClaimPresence(CLAIM_USER_ID)
                .withSubject("partial-2fa")
                .build();
    }

    // -- Access Token --

    /**
     * Generate a short-lived access token for the given user.
     * Delegates to the 3-arg variant with null org.
     */
    public String generateAccessToken(PulseUser user) {
        return generateAccessToken(user, null, null);
    }

    /**
     * Generate a short-lived access token carrying the user's
     * active-org context.
     *
     * @param user     the user
     * @param orgId    active org id to embed in the {@code orgId} claim,
     *                 or null when no org context is available.
     * @param orgName  optional human-readable org name (display only).
     */
    public String generateAccessToken(PulseUser user, String orgId, String orgName) {
        // Only the token string is returned, and no fam claim is written.
        return generateAccessTokenWithMeta(user, orgId, orgName, null).token();
    }

    /**
     * Access token together with its {@code jti} and validity window.
     *
     * @param token     signed JWT
     * @param jti       UUID embedded in the {@code jti} claim
     * @param issuedAtEpoch  iat in epoch millis
     * @param expiresAtEpoch exp in epoch millis
     */
    public record IssuedAccessToken(String token, String jti,
                                    long issuedAtEpoch, long expiresAtEpoch) {}

    /** Generalisation of {@link #generateAccessToken(PulseUser, String, String)}
     *  that also stamps a {@code fam} claim equal to the refresh-token family
     *  when one is given. */
    public IssuedAccessToken generateAccessTokenWithMeta(PulseUser user,
                                                        String orgId,
                                                        String orgName,
                                                        String familyId) {
        // Roles travel as enum constant names and are parsed back with valueOf, so renaming a
        // constant breaks tokens already issued.
        var roleNames = user.roles().stream()
                .map(PulseUser.PulseRole::name)
                .toList();

        String jti = UUID.randomUUID().toString();
        // iat and exp are both derived from this one instant. With 15 minutes, expiresAtEpoch is
        // issuedAtEpoch + 900000. The signed claims hold whole seconds, so they may trail the
        // millisecond values in the record by up to 999 ms.
        Instant issuedAt = Instant.now();
        Instant expiresAt = issuedAt.plus(accessTokenExpiryMinutes, ChronoUnit.MINUTES);

        var builder = JWT.create()
                .withIssuer(ISSUER)
                .withJWTId(jti)
                .withClaim(CLAIM_USER_ID, user.id())
                .withClaim(CLAIM_USERNAME, user.username())
                .withClaim(CLAIM_ROLES, roleNames);

        // A null org leaves the claim out entirely, and validateAccessToken then reports orgId as
        // null.
        if (orgId != null) {
            builder.withClaim(CLAIM_ORG_ID, orgId);
        }
        if (orgName != null) {
            builder.withClaim(CLAIM_ORG_NAME, orgName);
        }
        // A blank family is treated like a null one and no fam claim is written.
        if (familyId != null && !familyId.isBlank()) {
            builder.withClaim(CLAIM_FAMILY, familyId);
        }

        String token = builder
                .withIssuedAt(issuedAt)
                .withExpiresAt(expiresAt)
                .sign(algorithm);
        return new IssuedAccessToken(token, jti,
                issuedAt.toEpochMilli(), expiresAt.toEpochMilli());
    }

    // -- Refresh Token --

    /**
     * Generate a long-lived refresh token (uses only user ID).
     * <p>
     * Each call starts a fresh token family.
     */
    public String generateRefreshToken(PulseUser user) {
        // A new random family id on every call means this token never shares a family with an
        // earlier one.
        return generateRefreshTokenWithMeta(user, java.util.UUID.randomUUID().toString()).token();
    }

    /**
     * Refresh token bundled with the JWT id and family id.
     *
     * @param token          signed JWT
     * @param jti            the {@code jti} claim (UUID)
     * @param familyId       the {@code fam} claim
     * @param issuedAtEpoch  iat as epoch millis
     * @param expiresAtEpoch exp as epoch millis
     */
    public record IssuedRefreshToken(String token, String jti, String familyId,
                                     long issuedAtEpoch, long expiresAtEpoch) {}

    /** Generate a refresh token tagged with the given {@code familyId}. */
    public IssuedRefreshToken generateRefreshTokenWithMeta(PulseUser user, String familyId) {
        // Only null is rejected here. A blank familyId is still signed into the token, but
        // extractRefreshTokenMeta returns null for that token.
        java.util.Objects.requireNonNull(familyId, "familyId");
        String jti = java.util.UUID.randomUUID().toString();
        Instant issuedAt = Instant.now();
        // With 30 days, exp = iat + 2592000 seconds.
        Instant expiresAt = issuedAt.plus(refreshTokenExpiryDays, ChronoUnit.DAYS);

        String token = JWT.create()
                .withIssuer(ISSUER)
                .withSubject("refresh")
                .withJWTId(jti)
                .withClaim(CLAIM_USER_ID, user.id())
                .withClaim(CLAIM_FAMILY, familyId)
                .withIssuedAt(issuedAt)
                .withExpiresAt(expiresAt)
                .sign(algorithm);
        return new IssuedRefreshToken(token, jti, familyId,
                issuedAt.toEpochMilli(), expiresAt.toEpochMilli());
    }

    // -- Validation --

    /**
     * Validate an access token and return extracted claims.
     *
     * @param token the JWT string
     * @return claims if valid
     * @throws JWTVerificationException if invalid or expired
     */
    public JwtClaims validateAccessToken(String token) {
        // Throws when the signature, issuer or expiry check fails, or when userId or username is
        // absent.
        DecodedJWT decoded = accessVerifier.verify(token);
        // A partial (2FA challenge) token also carries userId and username; it is no access token
        // and serves only /api/auth/2fa/validate.
        if (!decoded.getClaim(CLAIM_PARTIAL_2FA).isMissing()) {
            throw new JWTVerificationException("A partial 2FA token is not an access token");
        }

        String userId = decoded.getClaim(CLAIM_USER_ID).asString();
        String username = decoded.getClaim(CLAIM_USERNAME).asString();
        var roleNames = decoded.getClaim(CLAIM_ROLES).asList(String.class);

        Set<PulseUser.PulseRole> roles;
        // A token with no roles claim yields an empty set, not null.
        if (roleNames == null) {
            roles = EnumSet.noneOf(PulseUser.PulseRole.class);
        } else {
            // valueOf throws IllegalArgumentException on a name with no matching constant. That
            // exception leaves this method as is, not as a verification exception.
            roles = roleNames.stream()
                    .map(PulseUser.PulseRole::valueOf)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(PulseUser.PulseRole.class)));
        }

        // Org claims are optional and may be absent.
        String orgId = decoded.getClaim(CLAIM_ORG_ID).asString();
        String orgName = decoded.getClaim(CLAIM_ORG_NAME).asString();

        return new JwtClaims(userId, username, roles, orgId, orgName);
    }

    /**
     * Extract just the {@code jti} claim from an access token if the
     * signature and standard claims verify. Returns null when verification
     * fails or {@code jti} is missing or blank.
     */
    public String extractAccessTokenJti(String token) {
        // Every failure, whether expired, bad signature or malformed, collapses to null, so
        // callers cannot tell them apart.
        try {
            DecodedJWT decoded = accessVerifier.verify(token);
            String jti = decoded.getId();
            return jti == null || jti.isBlank() ? null : jti;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Access-token meta: the {@code jti} and the {@code exp} claim. */
    public record AccessTokenMeta(String jti, long expiresAtEpoch) {}

    /** Extract jti + exp claims from an access token after
     *  signature/standard verification. Returns null when the token
     *  is invalid or missing {@code jti}; a missing {@code exp} yields 0. */
    public AccessTokenMeta extractAccessTokenMeta(String token) {
        try {
            DecodedJWT decoded = accessVerifier.verify(token);
            String jti = decoded.getId();
            if (jti == null || jti.isBlank()) return null;
            // The verifier does not require exp, so 0 marks its absence.
            long exp = decoded.getExpiresAt() == null ? 0L :
                decoded.getExpiresAt().getTime();
            return new AccessTokenMeta(jti, exp);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Validate a refresh token and return the user ID.
     *
     * @param token the JWT refresh token
     * @return the user ID
     * @throws JWTVerificationException if invalid or expired
     */
    public String validateRefreshToken(String token) {
        DecodedJWT decoded = refreshVerifier.verify(token);
        return decoded.getClaim(CLAIM_USER_ID).asString();
    }

    /**
     * Extract jti + fam + userId from a refresh token after
     * verification. Returns null when verification fails or any of
     * {jti, fam, userId} is missing or blank.
     */
    public RefreshTokenMeta extractRefreshTokenMeta(String token) {
        try {
            DecodedJWT decoded = refreshVerifier.verify(token);
            String jti = decoded.getId();
            String family = decoded.getClaim(CLAIM_FAMILY).asString();
            String userId = decoded.getClaim(CLAIM_USER_ID).asString();
            // A refresh token missing any one of these three values is treated exactly like one
            // that fails verification.
            if (jti == null || jti.isBlank() ||
                family == null || family.isBlank() ||
                userId == null || userId.isBlank()) return null;
            long exp = decoded.getExpiresAt() == null ? 0L :
                decoded.getExpiresAt().getTime();
            return new RefreshTokenMeta(userId, jti, family, exp);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Refresh-token claim aggregate. */
    public record RefreshTokenMeta(String userId, String jti, String familyId, long expiresAtEpoch) {}

    // -- Config Accessors --

    /**
     * Get the access token expiry in minutes.
     *
     * @return access token TTL in minutes
     */
    public int accessTokenExpiryMinutes() {
        return accessTokenExpiryMinutes;
    }

    /**
     * Get the refresh token expiry in days.
     *
     * @return refresh token TTL in days
     */
    public int refreshTokenExpiryDays() {
        return refreshTokenExpiryDays;
    }

    // -- Partial Token (for 2FA challenge) --

    /**
     * Issue a partial token carrying the user ID and username.
     * Used after username/password success when the user has 2FA enrolled.
     * TTL: 5 minutes.
     */
    public String generatePartialToken(PulseUser user) {
        return JWT.create()
                .withIssuer(ISSUER)
                .withSubject("partial-2fa")
                .withClaim(CLAIM_USER_ID, user.id())
                .withClaim(CLAIM_USERNAME, user.username())
                .withClaim(CLAIM_PARTIAL_2FA, true)
                .withIssuedAt(Instant.now())
                .withExpiresAt(Instant.now().plus(5, ChronoUnit.MINUTES))
                .sign(algorithm);
    }

    /**
     * Validate a partial token and return the user ID.
     *
     * @throws JWTVerificationException if invalid or expired
     */
    public String validatePartialToken(String token) {
        DecodedJWT decoded = partialVerifier.verify(token);
        return decoded.getClaim(CLAIM_USER_ID).asString();
    }

    // -- Device Token --

    /**
     * Issue a long-lived device token.
     * The token carries the admin's identity plus a {@code deviceId} claim
     * naming the device.
     *
     * @param admin    the authenticated user
     * @param deviceId caller-supplied stable identifier for the device
     * @param ttlDays  time-to-live in days
     */
    public String generateDeviceToken(PulseUser admin, String deviceId, int ttlDays) {
        if (admin == null) throw new IllegalArgumentException("admin");
        if (deviceId == null || deviceId.isBlank()) throw new IllegalArgumentException("deviceId");
        // The claims have the same shape as an access token's, plus deviceId.
        var roleNames = admin.roles().stream()
                .map(PulseUser.PulseRole::name)
                .toList();
        return JWT.create()
                .withIssuer(ISSUER)
                .withClaim(CLAIM_USER_ID, admin.id())
                .withClaim(CLAIM_USERNAME, admin.username())
                .withClaim(CLAIM_ROLES, roleNames)
                .withClaim(CLAIM_DEVICE_ID, deviceId)
                .withIssuedAt(Instant.now())
                .withExpiresAt(Instant.now().plus(ttlDays, ChronoUnit.DAYS))
                .sign(algorithm);
    }

    /** Extract deviceId from a token without verifying it (returns null if absent or undecodable). */
    public String extractDeviceId(String token) {
        try {
            // decode only parses the header and payload. Signature, issuer and expiry are not
            // checked, so an expired token still yields its deviceId.
            DecodedJWT decoded = JWT.decode(token);
            return decoded.getClaim(CLAIM_DEVICE_ID).asString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // -- Secret Management --

    /**
     * Load the JWT secret with the following precedence:
     * 1. {@code PULSE_MASTER_KEY} environment variable (HMAC-derived)
     * 2. Persisted secret file at {@code secretFilePath}
     * 3. Generate a cryptographically random secret, persist to file
     */
    private static String loadOrGenerateSecret(Path secretFilePath) {
        // 1. Check PULSE_MASTER_KEY environment variable
        String masterKey = System.getenv("PULSE_MASTER_KEY");
        // A blank variable is treated as unset and falls through to the file.
        if (masterKey != null && !masterKey.isBlank()) {
            // The same master key always derives the same secret, so every instance sharing the
            // key verifies each other's tokens.
            String derived = deriveFromMasterKey(masterKey, "jwt-secret");
            // Persist derived secret so it stays consistent across restarts
            // even if the env var is later removed
            if (secretFilePath != null) {
                try {
                    if (secretFilePath.getParent() != null) {
                        Files.createDirectories(secretFilePath.getParent());
                    }
                    // Overwrites whatever the file held on every start, so the file always mirrors
                    // the key derived from the environment.
                    writeOwnerOnly(secretFilePath, derived);
                    log.info("JWT secret derived from PULSE_MASTER_KEY and persisted to {}", secretFilePath);
                } catch (IOException e) {
                    log.warn("Failed to persist derived JWT secret to file: {}", e.getMessage());
                }
            }
            return derived;
        }

        // 2. Try loading from persisted file
        if (secretFilePath != null && Files.exists(secretFilePath)) {
            try {
                // trim drops a trailing newline left by hand editing, which would otherwise become
                // part of the key.
                String secret = Files.readString(secretFilePath).trim();
                // An empty file falls through to generating a new secret, and that secret then
                // overwrites the file.
                if (!secret.isEmpty()) {
                    log.info("JWT secret loaded from {}", secretFilePath);
                    return secret;
                }
            } catch (IOException e) {
                // The unreadable file is left as it is, so a later start can still load the secret.
                log.error("Failed to read JWT secret file, using an unsaved secret for this run", e);
                return generateRandomSecret();
            }
        }

        // 3. Generate new secret and persist
        String generated = generateRandomSecret();
        if (secretFilePath != null) {
            try {
                if (secretFilePath.getParent() != null) {
                    Files.createDirectories(secretFilePath.getParent());
                }
                writeOwnerOnly(secretFilePath, generated);
                log.info("JWT secret generated and saved to {}", secretFilePath);
            } catch (IOException e) {
                // With nothing persisted, the next start generates yet another secret and all
                // tokens issued before it fail.
                log.warn("Failed to save JWT secret file, using ephemeral secret", e);
            }
        }
        return generated;
    }

    /** Writes the secret readable by the owner only where the file system has POSIX permissions. */
    private static void writeOwnerOnly(Path path, String secret) throws IOException {
        if (!Files.exists(path)) Files.createFile(path);
        try {
            Files.setPosixFilePermissions(path, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems keep their default permissions.
        }
        Files.writeString(path, secret);
    }

    /**
     * Derive a key from the master key using HMAC-SHA256 as a KDF.
     * The purpose string acts as a domain separator so different keys
     * can be derived for different purposes.
     *
     * @param masterKey the PULSE_MASTER_KEY value
     * @param purpose   domain separator (e.g. "jwt-secret")
     * @return Base64-encoded derived key
     */
    static String deriveFromMasterKey(String masterKey, String purpose) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The master key is the HMAC key and the purpose string is the message. A different
            // purpose therefore yields an unrelated 32-byte output.
            mac.init(new SecretKeySpec(masterKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] derived = mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
            // 32 bytes encode to 44 Base64 characters.
            return Base64.getEncoder().encodeToString(derived);
        } catch (Exception e) {
            throw new RuntimeException("Failed to derive key from PULSE_MASTER_KEY: " + e.getMessage(), e);
        }
    }

    private static String generateRandomSecret() {
        // Encodes to 88 Base64 characters.
        byte[] bytes = new byte[64]; // 512 bits
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
