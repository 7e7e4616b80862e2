/*
 * Every test gets its own PostgreSQL database: createDatabase makes one with a random name over
 * the admin connection, url() rewrites the admin URL to point at it, and dropDatabase force-drops
 * it afterwards. One test checks that opening migrates the schemas and that users, TOTP and
 * knowledge persist. The other fills an H2 store, copies it with PulseMigrationTool and reads the
 * rows back from PostgreSQL.
 */
package com.cydato.pulse.persistence.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.migration.PulseMigrationTool;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the PostgreSQL named by PULSE_TEST_PG_URL (an admin connection, default
 * localhost:5432 postgres/postgres); skipped when it is unreachable. Each test gets a fresh
 * database, dropped afterwards.
 */
class PostgresPulseStoreTest {

    /**
     * Used for CREATE and DROP, and also as the template from which url() derives each test
     * database's URL.
     */
    private static final String ADMIN_URL = System.getenv().getOrDefault("PULSE_TEST_PG_URL",
            "jdbc:postgresql://localhost:5432/postgres?user=postgres&password=postgres");

    /**
     * Stays null when creation failed, which makes the test skip and makes dropDatabase do
     * nothing.
     */
    private String dbName;

    @TempDir
    Path dir;

    @BeforeEach
    void createDatabase() {
        // "pulse_test_" plus the first 12 hex characters of a UUID with hyphens removed contains
        // only lower-case letters, digits and underscores, so it can be concatenated into the SQL
        // as an unquoted name.
        dbName = "pulse_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        try (Connection c = DriverManager.getConnection(ADMIN_URL); Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + dbName);
        } catch (Exception e) {
            // Any failure, whether the server is unreachable or CREATE is refused, is handled as
            // unreachable.
            dbName = null;
        }
        // The assumption is checked after the try, so a failed connection ends in a skip rather
        // than an error.
        assumeTrue(dbName != null, "PostgreSQL not reachable at " + ADMIN_URL);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        if (dbName == null) return;
        try (Connection c = DriverManager.getConnection(ADMIN_URL); Statement st = c.createStatement()) {
            // WITH (FORCE) ends any sessions still connected to the database, which would
            // otherwise block the drop.
            st.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
        }
    }

    /**
     * Replaces the last path segment and keeps the query, so
     * ".../5432/postgres?user=postgres&password=postgres" becomes
     * ".../5432/pulse_test_…?user=postgres&password=postgres"; with no '?' only the segment is
     * swapped.
     */
    private String url() {
        int q = ADMIN_URL.indexOf('?');
        String base = q < 0 ? ADMIN_URL : ADMIN_URL.substring(0, q);
        return base.substring(0, base.lastIndexOf('/') + 1) + dbName + (q < 0 ? "" : ADMIN_URL.substring(q));
    }

    @Test
    void opensMigratedSchemasAndPersistsUsers() {
        try (PulseStore store = PulseStore.open(url())) {
            assertEquals("postgresql", store.schemaInfo().backend());
            assertTrue(store.health().ok());
            assertTrue(store.organizations().findById(OrgContext.DEFAULT_ORG_ID).isPresent());
            store.users().save(new PulseUser("u1", "bob", "hash", EnumSet.of(PulseUser.PulseRole.MEMBER),
                    "2026-01-01T00:00:00Z", true));
            store.users().enableTotp("u1", "enc");
            assertTrue(store.users().isTotpEnabled("u1"));
            store.knowledge().store("agent-1", "facts", "k", "v", 0.5, null);
            // A null source is accepted, and searching for "v" finds the stored value.
            assertEquals("v", store.knowledge().search("agent-1", "v").get(0).value());
        }
    }

    @Test
    void migrationToolCopiesAnH2StoreIntoPostgres() {
        String h2 = dir.resolve("pulse").toString();
        try (PulseStore source = PulseStore.open(h2)) {
            source.users().save(new PulseUser("u1", "carol", "hash", EnumSet.of(PulseUser.PulseRole.ADMIN),
                    "2026-01-01T00:00:00Z", true));
            source.knowledge().store("agent-1", "facts", "k", "a clob value", 0.5, null);
            // A table that the server creates at run time on H2 and keeps there on PostgreSQL.
            new com.cydato.pulse.license.PerOrgLicenseStore(source.concernDataSources().get("main"));
        }
        // Called after the source store is closed, so the H2 files are no longer held open by it.
        PulseMigrationTool.Result result = PulseMigrationTool.migrate(h2, url());
        // Two rows were inserted explicitly, so more than two also counts the seeded and run-time
        // rows copied along with them.
        assertTrue(result.totalRows() > 2);
        try (PulseStore target = PulseStore.open(url())) {
            assertEquals("u1", target.users().findByUsername("carol").orElseThrow().id());
            // The stored text must survive the copy intact and be found by the substring "clob".
            assertEquals("a clob value", target.knowledge().search("agent-1", "clob").get(0).value());
        }
    }
}
