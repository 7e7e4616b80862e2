/*
 * Runs the JDBC sink and source bridges against a real PostgreSQL, skipping the whole class when
 * the database can't be reached. Sink tests deliver events and then read the table back over plain
 * JDBC. Source tests go through run(), which starts a bridge and waits for the expected count plus
 * a short grace period before closing. Offsets live in a PulseStoreOffsetStore over a JUnit temp
 * directory. A second bridge on the same directory therefore resumes where the first one stopped.
 */
package com.cydato.pulse.bridge.connector.jdbc;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.component.source.SourceContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Needs PostgreSQL: PULSE_TEST_PG_URL / _USER / _PASSWORD (default localhost:5432, postgres/postgres). */
class JdbcBridgesPostgresTest {

    /**
     * Each setting falls back to its default when the environment variable is unset or blank.
     */
    static final String URL = env("PULSE_TEST_PG_URL", "jdbc:postgresql://localhost:5432/postgres");
    static final String USER = env("PULSE_TEST_PG_USER", "postgres");
    static final String PASSWORD = env("PULSE_TEST_PG_PASSWORD", "postgres");

    static String env(String k, String d) {
        String v = System.getenv(k);
        return v == null || v.isBlank() ? d : v;
    }

    /**
     * Runs once before all tests. An unreachable server or a connection that fails the 2-second
     * validity check turns into a skip of the whole class.
     */
    @BeforeAll
    static void requirePostgres() {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            assumeTrue(c.isValid(2));
        } catch (Exception e) {
            assumeTrue(false, "PostgreSQL not reachable: " + e.getMessage());
        }
    }

    /**
     * Opens a new connection for each call and runs the statements in order. The first failure
     * propagates.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
            for (String s : statements) st.execute(s);
        }
    }

    @Test
    void sinkWritesRowsAndUpsertsByPrimaryKey() throws Exception {
        // The seen column is TIMESTAMPTZ so that the ISO-8601 strings in the events have a
        // timestamp column to land in.
        sql("DROP TABLE IF EXISTS conn_sink_t", "CREATE TABLE conn_sink_t (id BIGINT PRIMARY KEY, name TEXT, seen TIMESTAMPTZ)");
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("postgres");
        // UPSERT keyed on id. Delivering id 1 twice must leave one row, holding the second name b.
        sink.initialize(Map.of("jdbcUrl", URL, "user", USER, "password", PASSWORD, "table", "conn_sink_t",
                "jdbc.sink.insert.mode", "UPSERT", "jdbc.sink.pk.fields", "id"));
        try {
            sink.deliver(new SinkEvent("t", 0, 1, Map.of("id", 1, "name", "a", "seen", "2026-01-01T00:00:00Z"), Map.of()));
            sink.deliver(new SinkEvent("t", 1, 2, Map.of("id", 1, "name", "b", "seen", "2026-01-02T00:00:00Z"), Map.of()));
            // This event has no seen field, so the row is written without it.
            sink.deliver(new SinkEvent("t", 2, 3, Map.of("id", 2, "name", "c"), Map.of()));
        } finally {
            sink.close();
        }
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
             ResultSet rs = c.createStatement().executeQuery("SELECT id, name FROM conn_sink_t ORDER BY id")) {
            assertTrue(rs.next());
            assertEquals("b", rs.getString("name"));
            assertTrue(rs.next());
            assertEquals("c", rs.getString("name"));
            assertTrue(!rs.next());
        }
    }

    @Test
    void sinkRefusesARecordWithAFieldThatIsNoColumnAndWritesTheNextOne() throws Exception {
        sql("DROP TABLE IF EXISTS conn_sink_bad", "CREATE TABLE conn_sink_bad (id BIGINT PRIMARY KEY, name TEXT)");
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("postgres");
        // Only the table is configured here, with no insert mode or key fields.
        sink.initialize(Map.of("jdbcUrl", URL, "user", USER, "password", PASSWORD, "table", "conn_sink_bad"));
        try {
            assertThrows(Exception.class,
                    () -> sink.deliver(new SinkEvent("t", 0, 1, Map.of("id", 1, "first-name", "a"), Map.of())));
            // The failed record must not block the sink. The next record must be written, leaving
            // id 2 as the only row.
            sink.deliver(new SinkEvent("t", 1, 2, Map.of("id", 2, "name", "b"), Map.of()));
        } finally {
            sink.close();
        }
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
             ResultSet rs = c.createStatement().executeQuery("SELECT id FROM conn_sink_bad ORDER BY id")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getLong("id"));
            assertTrue(!rs.next());
        }
    }

    @Test
    void sourcePublishesNewRowsAndResumesFromTheStoredOffset(@TempDir Path dir) throws Exception {
        sql("DROP TABLE IF EXISTS conn_src_t", "CREATE TABLE conn_src_t (id BIGINT PRIMARY KEY, name TEXT)",
                "INSERT INTO conn_src_t VALUES (1, 'a'), (2, 'b')");
        // id serves as the cursor, polled every 100 ms.
        Map<String, Object> cfg = Map.of("jdbcUrl", URL, "user", USER, "password", PASSWORD, "table", "conn_src_t",
                "cursorColumn", "id", "pollMillis", 100);
        List<String> first = run(new JdbcSourceBridge(new PulseStoreOffsetStore(dir)), cfg, 2);
        assertEquals(2, first.size());
        // Each row appears as an escaped JSON string inside the published JSON, which is why the
        // checks look for backslashed quotes.
        assertTrue(first.get(0).contains("\\\"name\\\":\\\"a\\\""), first.get(0));

        sql("INSERT INTO conn_src_t VALUES (3, 'c')");
        // A new bridge on the same offset directory must skip ids 1 and 2 and publish only the new
        // row 3.
        List<String> second = run(new JdbcSourceBridge(new PulseStoreOffsetStore(dir)), cfg, 1);
        assertEquals(1, second.size(), second.toString());
        assertTrue(second.get(0).contains("\\\"name\\\":\\\"c\\\""), second.get(0));
    }

    @Test
    void timestampSourceReadsEveryRowOfATimestampSharedBeyondTheBatch(@TempDir Path dir) throws Exception {
        sql("DROP TABLE IF EXISTS conn_src_ts", "CREATE TABLE conn_src_ts (id BIGINT PRIMARY KEY, updated_at TIMESTAMP NOT NULL)",
                "INSERT INTO conn_src_ts SELECT g, TIMESTAMP '2026-01-01 00:00:00' FROM generate_series(1, 5) g");
        // Five rows share one timestamp while a batch holds at most 2 rows, given here as a
        // string. All five must be published exactly once. Duplicates show up in the count,
        // because run waits a further 300 ms.
        Map<String, Object> cfg = Map.of("jdbcUrl", URL, "user", USER, "password", PASSWORD, "table", "conn_src_ts",
                "jdbc.source.mode", "TIMESTAMP", "jdbc.source.timestamp.column", "updated_at",
                "jdbc.source.batch.max.rows", "2", "pollMillis", 100);
        List<String> published = run(new JdbcSourceBridge(new PulseStoreOffsetStore(dir)), cfg, 5);
        assertEquals(5, published.size(), published.toString());
    }

    @Test
    void sourceRepublishesARowWhosePublishFailed(@TempDir Path dir) throws Exception {
        sql("DROP TABLE IF EXISTS conn_src_fail_t", "CREATE TABLE conn_src_fail_t (id BIGINT PRIMARY KEY, name TEXT)",
                "INSERT INTO conn_src_fail_t VALUES (1, 'a'), (2, 'b')");
        List<String> published = new CopyOnWriteArrayList<>();
        AtomicBoolean failedOnce = new AtomicBoolean();
        JdbcSourceBridge bridge = new JdbcSourceBridge(new PulseStoreOffsetStore(dir));
        // compareAndSet lets only the very first publish throw.
        bridge.initialize(new SourceContext("mount-2", "p", "o", "out", (topic, key, json) -> {
            if (failedOnce.compareAndSet(false, true)) throw new IllegalStateException("bus unavailable");
            published.add(json);
        }), Map.of("jdbcUrl", URL, "user", USER, "password", PASSWORD, "table", "conn_src_fail_t",
                "cursorColumn", "id", "pollMillis", 100));
        bridge.start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (published.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50);
        bridge.close();
        // Both rows are expected, with row a first. The row whose publish failed was published
        // again rather than skipped.
        assertEquals(2, published.size(), published.toString());
        assertTrue(published.get(0).contains("\\\"name\\\":\\\"a\\\""), published.get(0));
    }

    /**
     * Waits up to 10 s for `expected` publishes, then 300 ms more so any surplus publishes are
     * counted. It then closes the bridge and returns everything published.
     */
    private static List<String> run(JdbcSourceBridge bridge, Map<String, Object> cfg, int expected) throws Exception {
        List<String> published = new CopyOnWriteArrayList<>();
        bridge.initialize(new SourceContext("mount-1", "p", "o", "out", (topic, key, json) -> published.add(json)), cfg);
        bridge.start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (published.size() < expected && System.currentTimeMillis() < deadline) Thread.sleep(50);
        Thread.sleep(300);
        bridge.close();
        return published;
    }
}
