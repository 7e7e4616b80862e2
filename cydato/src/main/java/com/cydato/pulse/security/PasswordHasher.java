/*
 * Hashes and checks passwords with PBKDF2, packing an algorithm tag, iteration count, salt and
 * derived key into one dollar-separated string. hash draws a fresh 16-byte salt from a shared
 * SecureRandom and derives a 256-bit key; verify splits a stored string, reuses its own iteration
 * count and salt, and compares the derived bytes with MessageDigest.isEqual. Because verify reads
 * iterations from the string, hashes made with another count still verify.
 */
package com.cydato.pulse.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashing with PBKDF2-HMAC-SHA256. A stored hash reads
 * {@code pbkdf2-sha256$<iterations>$<salt b64>$<hash b64>}; {@link #verify}
 * compares in constant time.
 */
public final class PasswordHasher {

    private static final String PREFIX = "pbkdf2-sha256";
    /**
     * Written into each new hash; changing it does not affect verifying existing ones.
     */
    private static final int ITERATIONS = 210_000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    /** A fresh salted hash of {@code password}. */
    public static String hash(String password) {
        if (password == null) throw new IllegalArgumentException("password must not be null");
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] dk = derive(password, salt, ITERATIONS);
        Base64.Encoder b64 = Base64.getEncoder();
        return PREFIX + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(dk);
    }

    /** True when {@code password} matches {@code storedHash}; false for null or malformed input. */
    public static boolean verify(String password, String storedHash) {
        if (password == null || storedHash == null) return false;
        // split drops trailing empty strings, so "pbkdf2-sha256$1$abc$" yields three parts and is
        // rejected.
        String[] parts = storedHash.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0])) return false;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            return MessageDigest.isEqual(expected, derive(password, salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A missing PBKDF2 algorithm becomes an unchecked exception rather than a false result.
     */
    private static byte[] derive(String password, byte[] salt, int iterations) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 unavailable", e);
        }
    }
}
