package com.cydato.pulse.security;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 time-based one-time passwords (HMAC-SHA1, 6 digits, 30 s steps,
 * one step of clock drift accepted either side). Secrets are Base32 text;
 * they are stored encrypted with the {@link EncryptionService}.
 */
public final class TotpService {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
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
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int off = h[h.length - 1] & 0x0f;
            int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16)
                    | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
            return String.format("%0" + DIGITS + "d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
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
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    static byte[] base32Decode(String s) {
        String clean = s.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char ch : clean.toCharArray()) {
            int v = BASE32.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("not Base32: " + ch);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
