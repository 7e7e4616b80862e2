package com.cydato.pulse.security;

import com.cydato.common.auth.TotpAuthenticator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * RFC 6238 time-based one-time passwords (HMAC-SHA1, 6 digits, 30 s steps,
 * one step of clock drift accepted either side). Secrets are Base32 text;
 * they are stored encrypted with the {@link EncryptionService}.
 */
public final class TotpService {

    private static final int SECRET_BYTES = 20;
    private static final int DIGITS = 6;
    private static final long STEP_SECONDS = 30;
    private static final int DRIFT_STEPS = 1;

    private final EncryptionService encryption;
    private final String issuer;
    private final SecureRandom random = new SecureRandom();

    public TotpService(EncryptionService encryption) {
        this(encryption, "Pulse");
    }

    public TotpService(EncryptionService encryption, String issuer) {
        this.encryption = Objects.requireNonNull(encryption, "encryption");
        this.issuer = issuer == null || issuer.isBlank() ? "Pulse" : issuer;
    }

    /** A new random Base32 secret (160 bits). */
    public String generateSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        random.nextBytes(bytes);
        return base32Encode(bytes);
    }

    /** The otpauth:// URI an authenticator app scans. */
    public String buildProvisioningUri(String username, String secret) {
        String label = enc(issuer) + ":" + enc(username);
        return "otpauth://totp/" + label + "?secret=" + secret + "&issuer=" + enc(issuer)
                + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + STEP_SECONDS;
    }

    /** True when {@code code} is the current code (±1 step) for {@code secret}. */
    public boolean validateCode(String secret, String code) {
        return validateCode(secret, code, System.currentTimeMillis() / 1000);
    }

    boolean validateCode(String secret, String code, long epochSeconds) {
        if (secret == null || code == null) return false;
        String c = code.trim();
        if (c.length() != DIGITS || !c.chars().allMatch(Character::isDigit)) return false;
        byte[] key;
        try {
            key = base32Decode(secret);
        } catch (IllegalArgumentException e) {
            return false;
        }
        long step = epochSeconds / STEP_SECONDS;
        boolean ok = false;
        for (int d = -DRIFT_STEPS; d <= DRIFT_STEPS; d++) {
            ok |= MessageDigest.isEqual(c.getBytes(StandardCharsets.US_ASCII),
                    codeAt(key, step + d).getBytes(StandardCharsets.US_ASCII));
        }
        return ok;
    }

    /** The code for one time step (RFC 4226 dynamic truncation). */
    static String codeAt(byte[] key, long step) {
        return TotpAuthenticator.codeAt(key, step);
    }

    public String encryptSecret(String secret) {
        return encryption.encrypt(secret);
    }

    public String decryptSecret(String encryptedSecret) {
        return encryption.decrypt(encryptedSecret);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String base32Encode(byte[] data) {
        return TotpAuthenticator.encode(data);
    }

    static byte[] base32Decode(String s) {
        return TotpAuthenticator.decode(s);
    }
}
