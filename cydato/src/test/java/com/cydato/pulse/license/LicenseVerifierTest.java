package com.cydato.pulse.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseVerifierTest {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    @TempDir
    Path dir;

    private static String sign(KeyPair kp, String kid, String payloadJson) throws Exception {
        String head = B64.encodeToString(("{\"alg\":\"EdDSA\",\"kid\":\"" + kid + "\"}").getBytes(StandardCharsets.UTF_8));
        String body = B64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(kp.getPrivate());
        s.update((head + "." + body).getBytes(StandardCharsets.US_ASCII));
        return head + "." + body + "." + B64.encodeToString(s.sign());
    }

    @Test
    void shippedVerifierTrustsNoKeySoEverySignedTokenIsRefused() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String token = sign(kp, "k1", "{\"licenseId\":\"L-1\",\"plan\":\"ENTERPRISE\"}");

        LicenseVerifier.InvalidLicenseException e = assertThrows(LicenseVerifier.InvalidLicenseException.class,
                () -> LicenseVerifier.fromClasspath().verify(token));
        assertTrue(e.getMessage().contains("Unknown kid"));

        // Installing it is refused, nothing is written, and the free edition stays in force.
        EntitlementStore store = new EntitlementStore(dir, LicenseVerifier.fromClasspath());
        store.load();
        assertThrows(LicenseVerifier.InvalidLicenseException.class, () -> store.install(token));
        assertFalse(Files.exists(store.licensePath()));
        assertEquals(LicensePlan.FREE, store.current().plan());

        // The same token verifies only where its key is trusted explicitly.
        LicenseVerifier trusting = new LicenseVerifier(Map.of("k1", kp.getPublic()));
        assertEquals("L-1", trusting.verify(token).licenseId());
        String forged = token.substring(0, token.lastIndexOf('.') + 1) + B64.encodeToString(new byte[64]);
        assertThrows(LicenseVerifier.InvalidLicenseException.class, () -> trusting.verify(forged));
    }
}
