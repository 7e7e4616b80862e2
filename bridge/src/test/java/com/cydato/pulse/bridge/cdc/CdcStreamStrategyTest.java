/*
 * Streams row changes of a PostgreSQL table through
 * EnterpriseDataPlaneTransport.subscribeCdcStream, once for each BridgeCdcStreamConfig.Mode. A
 * second test checks that withJdbcUrlOverride changes only the copy it returns. The streaming test
 * uses a fresh table per mode, inserts two rows before subscribing and one after, and waits for
 * records in a shared list. The connector runs in incrementing mode and polls every 100 ms. If no
 * database is reachable, the test is skipped rather than failed.
 */
package com.cydato.pulse.bridge.cdc;

import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.connect.cdc.CdcConnectorConfig;
import com.cydato.pulse.bridge.dataplane.EnterpriseDataPlaneTransport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Needs PostgreSQL at PULSE_TEST_PG_URL (default localhost:5432, postgres/postgres); skipped otherwise. */
class CdcStreamStrategyTest {

    /**
     * Connection settings come from environment variables with defaults and are used for both the
     * direct JDBC connection and the connector config.
     */
    private static final String URL =
            System.getenv().getOrDefault("PULSE_TEST_PG_URL", "jdbc:postgresql://localhost:5432/postgres");
    private static final String USER = System.getenv().getOrDefault("PULSE_TEST_PG_USER", "postgres");
    private static final String PASSWORD = System.getenv().getOrDefault("PULSE_TEST_PG_PASSWORD", "postgres");

    /**
     * A 2-second login timeout stops an unreachable server from stalling the run.
     * assumeTrue(false) aborts by throwing, so the null return is never reached.
     */
    private static Connection connect() {
        try {
            DriverManager.setLoginTimeout(2);
            return DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (Exception e) {
            assumeTrue(false, "PostgreSQL not reachable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks every 50 ms, up to 200 times (about 10 seconds), and returns quietly either way. The
     * final assertions report any shortfall.
     */
    private static void await(List<?> got, int n) throws InterruptedException {
        for (int i = 0; i < 200 && got.size() < n; i++) Thread.sleep(50);
    }

    @ParameterizedTest
    @EnumSource(BridgeCdcStreamConfig.Mode.class)
    void streamsRowChangesOfATable(BridgeCdcStreamConfig.Mode mode) throws Exception {
        // Each mode gets its own table, so the parameterized runs do not see each other's rows.
        // The DROP clears rows left over from an interrupted run.
        String table = "pulse_cdc_" + mode.name().toLowerCase();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + table);
            st.execute("CREATE TABLE " + table + " (id SERIAL PRIMARY KEY, name TEXT, updated_at TIMESTAMP DEFAULT now())");
            st.execute("INSERT INTO " + table + " (name) VALUES ('a'), ('b')");

            CdcConnectorConfig cfg = CdcConnectorConfig.from(Map.of(
                    "cdc.database.name", "postgres", "cdc.database.user", USER, "cdc.database.password", PASSWORD,
                    "cdc.tables", "public." + table, "cdc.mode", "incrementing", "cdc.poll.interval.ms", "100"));
            // The URL override points the connector at the same server the test connected to, not
            // the URL built from the database name.
            BridgeCdcStreamConfig config = new BridgeCdcStreamConfig("sub-" + mode, mode, cfg, Map.of())
                    .withJdbcUrlOverride(URL);
            CdcStreamSource source = new EnterpriseDataPlaneTransport().subscribeCdcStream(config);
            List<CdcStreamRecord> got = new CopyOnWriteArrayList<>();
            try {
                source.subscribe(got::add);
                // The two rows inserted before subscribing must arrive first. Only then is row "c"
                // inserted, and the test waits for a third record.
                await(got, 2);
                st.execute("INSERT INTO " + table + " (name) VALUES ('c')");
                await(got, 3);
            } finally {
                // The source is closed and the table dropped even if waiting fails.
                source.close();
                st.execute("DROP TABLE IF EXISTS " + table);
            }
            // Records arrive in insertion order "a", "b", "c", and the row inserted after
            // subscribing is reported as an INSERT.
            assertEquals(List.of("a", "b", "c"), got.stream().map(r -> String.valueOf(r.after().get("name"))).toList());
            assertEquals(CdcStreamRecord.Op.INSERT, got.get(2).op());
        }
    }

    @Test
    void urlOverrideAppliesOnlyToTheReturnedCopy() {
        CdcConnectorConfig cfg = CdcConnectorConfig.from(Map.of("cdc.database.name", "orders", "cdc.tables", "t"));
        BridgeCdcStreamConfig other = BridgeCdcStreamConfig.embedded("sub-a", cfg);
        // Overriding the copy for "sub-b" leaves "sub-a", built from the same cfg, with the URL
        // built from database name "orders".
        BridgeCdcStreamConfig overridden = BridgeCdcStreamConfig.embedded("sub-b", cfg).withJdbcUrlOverride("jdbc:h2:mem:b");
        assertEquals("jdbc:h2:mem:b", overridden.connectorConfig().jdbcUrl());
        assertEquals("jdbc:postgresql://localhost:5432/orders", other.connectorConfig().jdbcUrl());
    }
}
