/*
 * Checks TOTP codes at explicit times, the round trip of secret encryption, and the prefix of the
 * provisioning URI. A further case decrypts a secret stored in the older IV-then-ciphertext layout
 * whose first byte collides with the marker of the framed format.
 */
package com.cydato.pulse.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TotpServiceTest {

    /**
     * One fixed 32-byte key is shared by all tests, so the legacy case can encrypt with the same
     * key directly through the JDK cipher.
     */
    private final TotpService totp = new TotpService(
            new EncryptionService(Base64.getEncoder().encodeToString(new byte[32])));

    @Test
    void matchesTheRfc6238VectorWithinOneStepOfDrift() {
        // RFC 6238 appendix B, SHA-1 seed "12345678901234567890": T=59 gives 94287082 (6 digits: 287082).
        String secret = TotpService.base32Encode("12345678901234567890".getBytes(StandardCharsets.US_ASCII));
        assertTrue(totp.validateCode(secret, "287082", 59));
        // Steps are the time divided by 30: 59 is step 1 and 89 is step 2, so one step of drift is
        // accepted; 149 is step 4, three steps away, and is refused.
        assertTrue(totp.validateCode(secret, "287082", 59 + 30));
        assertFalse(totp.validateCode(secret, "287082", 59 + 90));
        // A neighbouring code and a non-numeric code are both refused at the matching time.
        assertFalse(totp.validateCode(secret, "287083", 59));
        assertFalse(totp.validateCode(secret, "abcdef", 59));
    }

    @Test
    void storesSecretsEncryptedAndAcceptsTheCurrentCode() {
        String secret = totp.generateSecret();
        String enc = totp.encryptSecret(secret);
        // The stored form must not contain the plaintext secret, yet it must decrypt back to it.
        assertFalse(enc.contains(secret));
        assertEquals(secret, totp.decryptSecret(enc));
        String now = TotpService.codeAt(TotpService.base32Decode(secret), System.currentTimeMillis() / 1000 / 30);
        assertTrue(totp.validateCode(secret, now));
        // The URI must begin with the otpauth scheme, the Pulse-prefixed account label and the
        // secret.
        assertTrue(totp.buildProvisioningUri("alice", secret).startsWith("otpauth://totp/Pulse:alice?secret=" + secret));
    }

    @Test
    void decryptsALegacySecretWhoseIvBeginsWithTheFrameMagic() throws Exception {
        // Legacy layout [iv(12)][ciphertext+tag] under the same all-zero key, IV starting with 0x4B.
        byte[] iv = {0x4B, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // GCM with a 128-bit tag and no padding; the frame is the IV followed by the ciphertext
        // and tag, built by hand with no framing header.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal("JBFHX9CSUMMI2IFV".getBytes(StandardCharsets.UTF_8));
        byte[] frame = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, frame, 0, iv.length);
        System.arraycopy(ct, 0, frame, iv.length, ct.length);
        // decryptSecret takes the frame in standard Base64 and must still fall back to the legacy
        // reading despite the colliding first byte.
        assertEquals("JBFHX9CSUMMI2IFV", totp.decryptSecret(Base64.getEncoder().encodeToString(frame)));
    }
}
