/*
 * Runs the CDC source bridge against a real PostgreSQL and checks what it publishes, skipping each
 * test when the database can't be reached. Each test creates its table through plain JDBC and
 * builds a bridge whose publisher appends every event to a concurrent list. It then polls that
 * list with a deadline. The JDBC URL override set on CdcConnectorConfig is static, so
 * clearOverride must run after every test to keep it from leaking into the next one.
 */
package com.cydato.pulse.bridge.connector.cdc;

import com.cydato.connect.cdc.CdcConnectorConfig;
import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Needs PostgreSQL: PULSE_TEST_PG_URL / _USER / _PASSWORD (default localhost:5432, postgres/postgres). */
class CdcSourceBridgePostgresTest {

    /**
     * Each setting falls back to its default when the environment variable is unset or blank, so a
     * CI job can point the tests elsewhere without code changes.
     */
    static final String URL = env("PULSE_TEST_PG_URL", "jdbc:postgresql://localhost:5432/postgres");
    static final String USER = env("PULSE_TEST_PG_USER", "postgres");
    static final String PASSWORD = env("PULSE_TEST_PG_PASSWORD", "postgres");

    static String env(String k, String d) {
        String v = System.getenv(k);
        return v == null || v.isBlank() ? d : v;
    }

    /**
     * Both cdc() and the third test set the static override. Resetting it to null here means no
     * later test in the JVM sees this class's URL.
     */
    @AfterEach
    void clearOverride() {
        CdcConnectorConfig.setJdbcUrlOverride(null);
    }

    /**
     * Opens a fresh connection for each call and runs the statements in the given order. The first
     * failing statement stops the rest and propagates.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
            for (String s : statements) st.execute(s);
        }
    }

    /**
     * A failed probe becomes a failed assumption, so JUnit reports the test as skipped instead of
     * failed when no database is running.
     */
    private static void assumePostgres() {
        try {
            sql("SELECT 1");
        } catch (Exception e) {
            assumeTrue(false, "PostgreSQL not reachable: " + e.getMessage());
        }
    }

    /** A CDC source bridge against the local PostgreSQL that adds every published event to {@code events}. */
    private static SourceConnector cdc(List<JsonNode> events, Map<String, Object> config) {
        // The override must be in place before the bridge is created and initialized.
        CdcConnectorConfig.setJdbcUrlOverride(URL);
        ObjectMapper mapper = new ObjectMapper();
        SourceConnector cdc = new EnterpriseConnectorBridgeFactory().createSource("cdc");
        // Each published JSON string is parsed into a JsonNode. A parse failure is rethrown as
        // IllegalStateException, so the publish call itself fails instead of silently dropping the
        // event.
        cdc.initialize(new SourceContext("m", null, null, "out", (topic, key, json) -> {
            try { events.add(mapper.readTree(json)); } catch (Exception e) { throw new IllegalStateException(e); }
        }), config);
        return cdc;
    }

    @Test
    void snapshotThenInsertsAndUpdatesArePublishedInOrder() throws Exception {
        assumePostgres();
        sql("DROP TABLE IF EXISTS cdc_orders",
                "CREATE TABLE cdc_orders (id BIGINT PRIMARY KEY, amount INT, updated_at TIMESTAMP NOT NULL)",
                "INSERT INTO cdc_orders VALUES (1, 10, now())");
        // await reads the size of this list while the publisher lambda appends to it, hence the
        // concurrent list.
        List<JsonNode> events = new CopyOnWriteArrayList<>();
        // Hybrid mode with a 100 ms poll interval. The one pre-existing row should arrive as a
        // SNAPSHOT event before any change is made.
        SourceConnector cdc = cdc(events, Map.of("cdc.database.user", USER, "cdc.database.password", PASSWORD,
                "cdc.tables", "public.cdc_orders",
                "cdc.mode", "hybrid", "cdc.poll.interval.ms", 100));
        try {
            cdc.start();
            await(events, 1);
            sql("INSERT INTO cdc_orders VALUES (2, 20, now())");
            await(events, 2);
            // Pushing updated_at one second past now() gives the updated row a newer timestamp
            // than both rows written so far.
            sql("UPDATE cdc_orders SET amount = 11, updated_at = now() + interval '1 second' WHERE id = 1");
            await(events, 3);
        } finally {
            cdc.close();
        }
        // Event 2 is the update of row 1: its key holds id 1 and its after image holds the new
        // amount 11.
        assertEquals(List.of("SNAPSHOT", "INSERT", "UPDATE"), events.stream().map(e -> e.get("op").asText()).toList());
        assertEquals(11, events.get(2).get("after").get("amount").asInt());
        assertEquals(1, events.get(2).get("key").get("id").asInt());
    }

    @Test
    void timestampModeReadsEveryRowOfATimestampSharedBeyondTheChunk() throws Exception {
        assumePostgres();
        // All five rows share one timestamp while the chunk size is 2. After a first chunk with
        // ids 1 and 2, ids 3 to 5 still carry that same timestamp and must still be read.
        sql("DROP TABLE IF EXISTS cdc_bulk",
                "CREATE TABLE cdc_bulk (id BIGINT PRIMARY KEY, updated_at TIMESTAMP NOT NULL)",
                "INSERT INTO cdc_bulk SELECT g, TIMESTAMP '2026-01-01 00:00:00' FROM generate_series(1, 5) g");
        List<JsonNode> events = new CopyOnWriteArrayList<>();
        SourceConnector cdc = cdc(events, Map.of("cdc.database.user", USER, "cdc.database.password", PASSWORD,
                "cdc.tables", "public.cdc_bulk",
                "cdc.chunk.size", 2, "cdc.poll.interval.ms", 100));
        try {
            cdc.start();
            await(events, 5);
            // The extra 300 ms gives about three more 100 ms polls. Any duplicate would then show
            // up in the exact 1..5 comparison below.
            Thread.sleep(300);
        } finally {
            cdc.close();
        }
        assertEquals(List.of(1, 2, 3, 4, 5), events.stream().map(e -> e.get("after").get("id").asInt()).sorted().toList());
    }

    @Test
    void startRunsOnceInitializeSucceedsAfterAFailedInitializeAndStart() throws Exception {
        assumePostgres();
        sql("DROP TABLE IF EXISTS cdc_late", "CREATE TABLE cdc_late (id BIGINT PRIMARY KEY, updated_at TIMESTAMP NOT NULL)",
                "INSERT INTO cdc_late VALUES (1, now())");
        // This test builds the bridge by hand rather than through cdc(), so it sets the override
        // itself. clearOverride still resets it afterwards.
        CdcConnectorConfig.setJdbcUrlOverride(URL);
        List<String> published = new CopyOnWriteArrayList<>();
        SourceContext ctx = new SourceContext("m", null, null, "out", (topic, key, json) -> published.add(json));
        SourceConnector cdc = new EnterpriseConnectorBridgeFactory().createSource("cdc");
        try {
            // A wrong password must make initialize throw.
            assertThrows(RuntimeException.class, () -> cdc.initialize(ctx, Map.of("cdc.database.user", USER,
                    "cdc.database.password", PASSWORD + "-wrong", "cdc.tables", "public.cdc_late")));
            // After that failed initialize, start must refuse with IllegalStateException.
            assertThrows(IllegalStateException.class, cdc::start);
            cdc.initialize(ctx, Map.of("cdc.database.user", USER, "cdc.database.password", PASSWORD,
                    "cdc.tables", "public.cdc_late", "cdc.poll.interval.ms", 100));
            cdc.start();
            long deadline = System.currentTimeMillis() + 10_000;
            while (published.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        } finally {
            cdc.close();
        }
        // Exactly one event is expected for the table's single row.
        assertEquals(1, published.size(), published.toString());
    }

    /**
     * Polls every 50 ms for up to 10 s and then asserts the exact size. Too many events fail as
     * well as too few: awaiting 1 when 2 have arrived ends the loop at once, and 2 ≠ 1 fails.
     */
    private static void await(List<JsonNode> events, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (events.size() < n && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertEquals(n, events.size(), events.toString());
    }
}
