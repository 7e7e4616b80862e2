/*
 * Each test opens a PulseStore on a file path inside a temporary directory; opening it migrates
 * the schema and seeds the default organisation. The tests cover user and TOTP storage, audit
 * recording and prefix filtering, knowledge categories, slug generation for names without Latin
 * letters, and that an audit read on a closed store throws instead of returning an empty list.
 */
package com.cydato.pulse.persistence.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;

import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2PulseStoreTest {

    @TempDir
    Path dir;

    @Test
    void opensMigratedStoreAndPersistsUsersAuditAndKnowledge() {
        // A plain file path is passed here, whereas the PostgreSQL test passes a JDBC URL to the
        // same open method.
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            assertTrue(store.health().ok());
            assertTrue(store.users().isEmpty());
            // The bootstrap seeded the default organization on the migrated main schema.
            assertTrue(store.organizations().findById(OrgContext.DEFAULT_ORG_ID).isPresent());

            store.users().save(new PulseUser("u1", "alice", "hash", EnumSet.of(PulseUser.PulseRole.ADMIN),
                    "2026-01-01T00:00:00Z", true));
            assertEquals("u1", store.users().findByUsername("alice").orElseThrow().id());
            assertTrue(store.users().findByUsername("alice").orElseThrow().isAdmin());
            // A newly saved user starts with TOTP off; enableTotp stores the secret string as
            // given, and disableTotp turns the flag off again.
            assertFalse(store.users().isTotpEnabled("u1"));
            store.users().enableTotp("u1", "enc-secret");
            assertEquals("enc-secret", store.users().getTotpSecret("u1").orElseThrow());
            store.users().disableTotp("u1");
            assertFalse(store.users().isTotpEnabled("u1"));

            store.audit().record("u1", "AUTH_LOGIN", "user:alice", true, "ok");
            store.audit().record("u1", "AGENT_DEPLOY", "agent:x", false);
            // Of the two records, only AUTH_LOGIN starts with "AUTH_", while getRecent returns
            // both; the failed AGENT_DEPLOY uses the four-argument form without a detail.
            assertEquals(1, store.audit().getByActionPrefix("AUTH_", 10).size());
            assertEquals(2, store.audit().getRecent(10).size());

            store.knowledge().store("agent-1", "facts", "color", "blue", 0.9, "test");
            assertEquals(java.util.List.of("facts"), store.knowledge().listCategories("agent-1"));
        }
    }

    @Test
    void organizationNamedWithoutLatinLettersGetsAUsableSlug() {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            // A name with no Latin letters falls back to the slug "org", and a second such name
            // gets "org-1", so slugs stay unique through a numeric suffix.
            assertEquals("org", store.organizations().create("日本チーム", "u1").slug());
            assertEquals("org-1", store.organizations().create("営業", "u1").slug());
        }
    }

    @Test
    void auditReadOnUnreachableStoreFailsInsteadOfLookingEmpty() {
        // Not opened in try-with-resources because the store has to be used after it is closed.
        PulseStore store = PulseStore.open(dir.resolve("pulse").toString());
        store.audit().record("u1", "AUTH_LOGIN", "user:alice", true);
        store.close();
        // An IllegalStateException here, instead of an empty list, keeps callers from mistaking an
        // unreachable store for an empty audit history.
        assertThrows(IllegalStateException.class, () -> store.audit().getRecent(10));
    }
}
