/*
 * Generates Base32 TOTP secrets, builds the otpauth URI used to enroll them, and checks six-digit
 * codes. Verification decodes the Base32 secret to key bytes and compares the code with codeAt for
 * the previous, current and next 30-second step, so encode and decode must stay inverses of each
 * other.
 */
package com.cydato.common.auth;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Time-based one-time passwords (RFC 6238: HMAC-SHA1, 6 digits, 30 s steps, ±1 step tolerance). */
public class TotpAuthenticator {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long STEP_SECONDS = 30;

    /** A new random 160-bit secret, Base32-encoded. */
    public String generateSecret() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return encode(bytes);
    }

    /** Base32 text (RFC 4648, no padding) of the bytes. */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            // Bits collect in buffer and are drained five at a time from the top; older bits
            // remain above them, but the mask with 31 discards them.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // Leftover 1 to 4 bits are padded with zeros on the right; 20 bytes are 160 bits, exactly
        // 32 characters, so generated secrets never need this.
        if (bits > 0) sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    /** The otpauth:// URI an authenticator app scans as a QR code. */
    public String generateQrCodeUri(String secret, String account, String issuer) {
        String label = enc(issuer) + ":" + enc(account);
        return "otpauth://totp/" + label + "?secret=" + secret + "&issuer=" + enc(issuer)
                + "&algorithm=SHA1&digits=6&period=" + STEP_SECONDS;
    }

    /** True when the code matches the current, previous or next time step. */
    public boolean verifyCode(String secret, String code) {
        if (secret == null || code == null || !code.matches("\\d{6}")) return false;
        // Unix seconds divided by 30 give the step counter, so 59 seconds is step 1.
        long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
        byte[] key = decode(secret);
        for (long s = step - 1; s <= step + 1; s++) {
            // The byte comparison takes the same time however many leading digits match.
            if (MessageDigest.isEqual(codeAt(key, s).getBytes(StandardCharsets.US_ASCII),
                    code.getBytes(StandardCharsets.US_ASCII))) {
                return true;
            }
        }
        return false;
    }

    /** The 6-digit code of a secret for the given 30-second step. */
    public static String codeAt(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low nibble of the last HMAC byte picks an offset from 0 to 15, and the four
            // bytes from there form a 31-bit number with the top bit masked off.
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
    }

    public static byte[] decode(String secret) {
        String s = secret.replace("=", "").replace(" ", "").toUpperCase();
        // Each character carries 5 bits, so n characters hold n*5/8 whole bytes; 32 characters
        // give 20 bytes.
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : s.toCharArray()) {
            int v = BASE32.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("Invalid Base32 secret");
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    private static String enc(String s) {
        // URLEncoder writes spaces as +, which is replaced with %20 for the URI label and query.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
