/*
 * Covers password sign-in, password hash formats, TOTP-based MFA enrolment and verification, and
 * TOTP code computation against a fixed reference. Each authenticator test builds its own
 * authenticator over a fresh in-memory store, so no users are shared between tests.
 */
package com.cydato.common.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalAuthTest {

    @Test
    void registeredUserSignsInWithPasswordOnly() {
        PasswordAuthenticator auth = new PasswordAuthenticator(new InMemoryUserStore());
        UserIdentity user = auth.register("ada@example.com", "Ada", "correct horse", "tenant-1");

        // Sign-in is by email. A wrong password and an unknown email both give an empty result,
        // never an exception.
        assertEquals(user.id(), auth.authenticate("ada@example.com", "correct horse").orElseThrow().id());
        assertTrue(auth.authenticate("ada@example.com", "wrong password").isEmpty());
        assertTrue(auth.authenticate("eve@example.com", "correct horse").isEmpty());
    }

    @Test
    void newHashesUsePbkdf2AndStoredSha256HashesStillVerify() {
        // New hashes carry an algorithm tag and the iteration count, 210000, ahead of the hashed
        // data.
        assertTrue(PasswordAuthenticator.hashPassword("correct horse").startsWith("pbkdf2-sha256$210000$"));
        PasswordAuthenticator auth = new PasswordAuthenticator(new InMemoryUserStore());
        UserIdentity user = auth.register("ada@example.com", "Ada", "old password", "tenant-1");
        // Replaces the registered credential with a colon-separated hex value that lacks the
        // pbkdf2 prefix. Afterwards only the password that value was made from verifies, and the
        // registered one is rejected.
        auth.loadCredential(user.id(),
                "00112233445566778899aabbccddeeff:45696a7b84e9eb106109744e5fbfb29e78e426967c48f3b00e9e90ea602e5e3d");
        assertTrue(auth.authenticate("ada@example.com", "correct horse").isPresent());
        assertTrue(auth.authenticate("ada@example.com", "old password").isEmpty());
    }

    @Test
    void mfaAcceptsOnlyTheCurrentTotpCode() {
        TotpAuthenticator totp = new TotpAuthenticator();
        // The issuer name becomes the label prefix in the otpauth URI, and the email is
        // URL-encoded there (@ becomes %40).
        MfaManager mfa = new MfaManager(totp, "Pulse", true);
        MfaManager.MfaSetup setup = mfa.enableMfa("u1", "ada@example.com");
        assertTrue(setup.qrCodeUri().startsWith("otpauth://totp/Pulse:ada%40example.com?secret=" + setup.secret()));

        // A TOTP step is Unix seconds divided by 30; for example, 59 s falls in step 1. The stale
        // code is ten steps, 300 s, older, and verification rejects it.
        long step = System.currentTimeMillis() / 1000 / 30;
        String code = totp.codeAt(TotpAuthenticator.decode(setup.secret()), step);
        String stale = totp.codeAt(TotpAuthenticator.decode(setup.secret()), step - 10);
        // Enabling only stages the secret. Verification fails until confirmMfa succeeds with a
        // valid code.
        assertFalse(mfa.verifyMfa("u1", code), "not enabled before confirmation");
        assertTrue(mfa.confirmMfa("u1", code));
        assertTrue(mfa.verifyMfa("u1", code));
        assertFalse(mfa.verifyMfa("u1", stale));
    }

    @Test
    void totpMatchesRfc6238ReferenceValue() {
        // RFC 6238 test secret "12345678901234567890" at T = 59 s gives 94287082 (8 digits).
        byte[] key = "12345678901234567890".getBytes();
        // A six-digit code is the reference value modulo 10^6, which is its last six digits.
        assertEquals("287082", new TotpAuthenticator().codeAt(key, 59 / 30));
    }
}
