/*
 * Issues a SCIM token for an org and checks that its plaintext resolves back to that org, that a
 * changed value resolves to nothing, and that after revoke the plaintext no longer resolves.
 * revoke takes the org together with the token id and returns true when it removed a token.
 */
package com.cydato.pulse.security.sso.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScimTokenStoreTest {

    @TempDir
    Path dir;

    @Test
    void issuedTokenResolvesToItsOrgUntilRevoked() {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            ScimTokenStore tokens = new ScimTokenStore(store.concernDataSources().get("main"));
            ScimTokenStore.IssuedToken t = tokens.issue("org-1", "okta", "admin");
            assertEquals(Optional.of("org-1"), tokens.resolveOrg(t.plaintext()));
            assertEquals(Optional.empty(), tokens.resolveOrg(t.plaintext() + "x"));
            assertTrue(tokens.revoke("org-1", t.info().id()));
            assertEquals(Optional.empty(), tokens.resolveOrg(t.plaintext()));
        }
    }
}
