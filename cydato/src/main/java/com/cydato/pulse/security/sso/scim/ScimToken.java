package com.cydato.pulse.security.sso.scim;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/** SCIM bearer tokens: random cleartext, stored only as a SHA-256 hex hash. */
public final class ScimToken {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ScimToken() {
    }

    /** A new cleartext token ("scim_" + 32 random bytes, base64url). */
    public static String generate() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return "scim_" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Hex SHA-256 of the cleartext. */
    public static String hash(String cleartext) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(cleartext.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
