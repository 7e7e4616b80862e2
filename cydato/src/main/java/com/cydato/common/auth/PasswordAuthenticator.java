package com.cydato.common.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Handles local password-based authentication with PBKDF2-HMAC-SHA256 + random salt hashing.
 *
 * <p>Features:
 * <ul>
 *   <li>PBKDF2-HMAC-SHA256 password hashing with random salt (stored as
 *       {@code pbkdf2-sha256$<iterations>$<salt b64>$<hash b64>}); hashes in the older
 *       single-round SHA-256 form {@code salt_hex:hash_hex} still verify</li>
 *   <li>Password strength validation (minimum 8 characters)</li>
 *   <li>Password change with old-password verification</li>
 *   <li>Password reset token generation</li>
 *   <li>Constant-time hash comparison via {@link MessageDigest#isEqual}</li>
 * </ul>
 *
 * <p>Password hashes are stored in a separate {@link ConcurrentHashMap} and are
 * never included in the {@link UserIdentity} record, keeping credentials decoupled
 * from user profile data.
 *
 * <p>Thread-safe: uses {@link ConcurrentHashMap} for credential storage.
 *
 * @see UserStore
 */
/** Password hashing and validation. */
public final class PasswordAuthenticator {

    private static final String ALGORITHM = "SHA-256";
    private static final String KDF_PREFIX = "pbkdf2-sha256";
    private static final int KDF_ITERATIONS = 210_000;
    private static final int KDF_KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final HexFormat HEX = HexFormat.of();
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ConcurrentHashMap<String, String> credentials = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ResetEntry> resetTokens = new ConcurrentHashMap<>();
    private final UserStore userStore;

    private record ResetEntry(String userId, Instant expiresAt) {}

    /**
     * Create a PasswordAuthenticator backed by the given user store.
     *
     * @param userStore the persistence store for user identity records
     */
    public PasswordAuthenticator(UserStore userStore) {
        this.userStore = Objects.requireNonNull(userStore, "userStore");
    }

    /**
     * Register a new local user with email and password.
     *
     * @param email    the user's email address (must be unique)
     * @param name     the user's display name
     * @param password the plaintext password (minimum 8 characters)
     * @param tenantId the tenant to assign the user to
     * @return the created UserIdentity with LOCAL provider
     * @throws IllegalArgumentException if email is already registered or password is too short
     */
    public UserIdentity register(String email, String name, String password, String tenantId) {
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(password, "password");
        Objects.requireNonNull(tenantId, "tenantId");

        if (password.length() < 8) {
            throw new IllegalArgumentException("Password must be at least 8 characters");
        }

        // Check if email already exists
        Optional<UserIdentity> existing = userStore.findByEmail(email);
        if (existing.isPresent()) {
            throw new IllegalArgumentException("Email already registered: " + email);
        }

        // Create user identity with LOCAL provider
        UserIdentity user = UserIdentity.create(
                email, name, null,
                UserIdentity.OAuthProvider.LOCAL,
                email,  // providerId is email for local users
                tenantId,
                UserIdentity.Role.MEMBER
        );

        // Store credential
        String passwordHash = hashPassword(password);
        credentials.put(user.id(), passwordHash);

        userStore.save(user);
        return user;
    }

    /**
     * Authenticate a user by email and password.
     *
     * @param email    the user's email address
     * @param password the plaintext password to verify
     * @return the UserIdentity if authentication succeeds, empty otherwise
     */
    public Optional<UserIdentity> authenticate(String email, String password) {
        Objects.requireNonNull(email, "email");
        Objects.requireNonNull(password, "password");

        Optional<UserIdentity> userOpt = userStore.findByProviderId(
                UserIdentity.OAuthProvider.LOCAL, email);
        if (userOpt.isEmpty()) {
            // Perform a dummy hash operation to prevent timing-based user enumeration.
            // This ensures the response time is similar whether or not the user exists.
            hashPassword(password);
            return Optional.empty();
        }

        UserIdentity user = userOpt.get();
        String storedHash = credentials.get(user.id());
        if (storedHash == null) {
            return Optional.empty();
        }

        if (!verifyPassword(password, storedHash)) {
            return Optional.empty();
        }

        // Update last login timestamp
        UserIdentity updated = user.withLastLogin();
        userStore.update(updated);
        return Optional.of(updated);
    }

    /**
     * Change a user's password. Requires the current password for verification.
     *
     * @param userId         the user ID
     * @param oldPassword    the current plaintext password
     * @param newPassword    the new plaintext password (minimum 8 characters)
     * @return true if the password was changed successfully
     * @throws IllegalArgumentException if the user has no local credentials or new password is too short
     */
    public boolean changePassword(String userId, String oldPassword, String newPassword) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(oldPassword, "oldPassword");
        Objects.requireNonNull(newPassword, "newPassword");

        if (newPassword.length() < 8) {
            throw new IllegalArgumentException("New password must be at least 8 characters");
        }

        // Verify user exists
        Optional<UserIdentity> userOpt = userStore.findById(userId);
        if (userOpt.isEmpty()) {
            throw new IllegalArgumentException("User not found: " + userId);
        }

        String storedHash = credentials.get(userId);
        if (storedHash == null) {
            throw new IllegalArgumentException("User has no local credentials: " + userId);
        }

        // Verify old password
        if (!verifyPassword(oldPassword, storedHash)) {
            return false;
        }

        // Store new hash
        credentials.put(userId, hashPassword(newPassword));
        return true;
    }

    /**
     * Generate a password reset token for a user. The token is valid for 1 hour
     * and is returned directly to the caller.
     *
     * @param userId the user ID
     * @return the reset token (hex-encoded random bytes)
     * @throws IllegalArgumentException if the user does not exist
     */
    public String resetPassword(String userId) {
        Objects.requireNonNull(userId, "userId");

        // Verify user exists
        Optional<UserIdentity> userOpt = userStore.findById(userId);
        if (userOpt.isEmpty()) {
            throw new IllegalArgumentException("User not found: " + userId);
        }

        // Generate a cryptographically random reset token
        byte[] tokenBytes = new byte[32];
        SECURE_RANDOM.nextBytes(tokenBytes);
        String token = HEX.formatHex(tokenBytes);

        Instant expiresAt = Instant.now().plusSeconds(3600);
        resetTokens.put(token, new ResetEntry(userId, expiresAt));

        return token;
    }

    /**
     * Apply a password reset using a valid reset token.
     *
     * @param resetToken  the reset token from {@link #resetPassword(String)}
     * @param newPassword the new plaintext password (minimum 8 characters)
     * @return true if the password was reset successfully
     * @throws IllegalArgumentException if the password is too short
     */
    public boolean applyPasswordReset(String resetToken, String newPassword) {
        Objects.requireNonNull(resetToken, "resetToken");
        Objects.requireNonNull(newPassword, "newPassword");

        if (newPassword.length() < 8) {
            throw new IllegalArgumentException("New password must be at least 8 characters");
        }

        ResetEntry entry = resetTokens.remove(resetToken);
        if (entry == null) {
            return false; // invalid or consumed token
        }

        if (Instant.now().isAfter(entry.expiresAt())) {
            return false; // expired token
        }

        credentials.put(entry.userId(), hashPassword(newPassword));
        return true;
    }

    /**
     * Load an existing password hash for a user.
     *
     * @param userId       the user ID
     * @param passwordHash the stored hash, in the PBKDF2 or the older {@code salt_hex:hash_hex} format
     */
    public void loadCredential(String userId, String passwordHash) {
        if (userId != null && passwordHash != null) {
            credentials.put(userId, passwordHash);
        }
    }

    /**
     * Get the raw password hash for a user.
     *
     * @param userId the user ID
     * @return the stored hash or null
     */
    public String getCredentialHash(String userId) {
        return credentials.get(userId);
    }

    /**
     * Return the number of stored credentials.
     */
    public int credentialCount() {
        return credentials.size();
    }

    /**
     * Hash a password using PBKDF2-HMAC-SHA256 with a random salt.
     * Returns the hash in the format {@code pbkdf2-sha256$<iterations>$<salt b64>$<hash b64>}.
     */
    static String hashPassword(String password) {
        byte[] salt = new byte[SALT_BYTES];
        SECURE_RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, KDF_ITERATIONS);
        return KDF_PREFIX + "$" + KDF_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt)
                + "$" + Base64.getEncoder().encodeToString(hash);
    }

    /**
     * Verify a password against a stored hash in the PBKDF2 format or the older
     * {@code salt_hex:hash_hex} (single-round SHA-256) format.
     */
    static boolean verifyPassword(String password, String storedHash) {
        if (storedHash.startsWith(KDF_PREFIX + "$")) {
            String[] parts = storedHash.split("\\$");
            if (parts.length != 4) {
                return false;
            }
            try {
                byte[] expected = Base64.getDecoder().decode(parts[3]);
                byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
                return MessageDigest.isEqual(expected, actual);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        int colonIdx = storedHash.indexOf(':');
        if (colonIdx <= 0) {
            return false;
        }

        byte[] salt;
        byte[] expectedHash;
        try {
            salt = HEX.parseHex(storedHash.substring(0, colonIdx));
            expectedHash = HEX.parseHex(storedHash.substring(colonIdx + 1));
        } catch (IllegalArgumentException e) {
            return false;
        }

        byte[] actualHash = sha256WithSalt(password, salt);
        return MessageDigest.isEqual(expectedHash, actualHash);
    }

    /**
     * Compute SHA-256 of (salt + password) bytes.
     */
    private static byte[] sha256WithSalt(String password, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            digest.update(salt);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Compute PBKDF2-HMAC-SHA256 of the password with the given salt and iteration count.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KDF_KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("PBKDF2WithHmacSHA256 not available", e);
        }
    }
}
