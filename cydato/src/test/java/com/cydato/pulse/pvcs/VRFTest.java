/*
 * Checks that a VRF proof verifies only against its own key and message, and that proving is
 * deterministic.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class VRFTest {

    @Test
    void proofVerifiesOnlyForItsKeyAndMessage() {
        VRF.KeyPair kp = VRF.KeyPair.generate();
        byte[] msg = "seed-1".getBytes(StandardCharsets.UTF_8);
        VRF.Proof proof = VRF.prove(kp, msg);
        assertTrue(VRF.verify(kp.publicKey(), msg, proof));
        assertFalse(VRF.verify(kp.publicKey(), "seed-2".getBytes(StandardCharsets.UTF_8), proof));
        assertFalse(VRF.verify(VRF.KeyPair.generate().publicKey(), msg, proof));
        // Proving the same message with the same key again yields the same beta, so it can serve
        // as a reproducible seed.
        assertEquals(proof.betaHex(), VRF.prove(kp, msg).betaHex());
    }
}
