/*
 * Checks that a hash verifies only its own password, that hashing the same password twice gives
 * different strings (each hash is salted), and that a malformed or null stored hash verifies as
 * false.
 */
package com.cydato.pulse.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    @Test
    void verifiesOnlyTheHashedPasswordAndSaltsEachHash() {
        String hash = PasswordHasher.hash("s3cret!");
        assertTrue(PasswordHasher.verify("s3cret!", hash));
        assertFalse(PasswordHasher.verify("s3cret?", hash));
        assertNotEquals(hash, PasswordHasher.hash("s3cret!"));
        assertFalse(PasswordHasher.verify("s3cret!", "not-a-hash"));
        assertFalse(PasswordHasher.verify("s3cret!", null));
    }
}
