/*
 * Checks the PostgreSQL change-capture plug-in against a server named by PULSE_TEST_PG_URL,
 * skipping when it cannot be reached. Each test creates a uniquely named table and installs the
 * plug-in. It has setup_trigger tie the table to a notify channel, starts listening, and changes
 * rows over a separate connection. It then reads the notifications back with poll. The finally
 * blocks shut the plug-in down and drop the table.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * PostgreSQL CDC plug-in (LISTEN/NOTIFY) against the PostgreSQL named by PULSE_TEST_PG_URL
 * (default localhost:5432 postgres/postgres); skipped when it is unreachable.
 */
class PostgresCdcPluginTest {

    /**
     * The default URL carries the user and password in its query string.
     */
    private static final String URL = System.getenv().getOrDefault("PULSE_TEST_PG_URL",
            "jdbc:postgresql://localhost:5432/postgres?user=postgres&password=postgres");

    /** Runs the DDL, or skips the test when PostgreSQL is not reachable. */
    private static void createTable(String ddl) {
        // The DDL runs on its own short-lived connection, separate from the plug-in's.
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute(ddl);
        } catch (Exception e) {
            // Any exception here aborts the test as skipped instead of failed.
            assumeTrue(false, "PostgreSQL not reachable: " + e.getMessage());
        }
    }

    @Test
    void rowChangeArrivesAsChangeEvent() throws Exception {
        // The time-based table name is also used as the channel name, so parallel or repeated runs
        // do not hear each other's changes.
        String table = "cdc_orders_" + System.nanoTime();
        createTable("CREATE TABLE " + table + " (id INT PRIMARY KEY, status TEXT)");
        EmbeddedMcpServer server = new EmbeddedMcpServer(null);
        McpPlugin plugin = new DefaultMcpPluginFactory(null, null, null, server).create("postgres-cdc");
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            // user and password in the URL's query take precedence over the username field
            server.installPlugin(plugin, Map.of("jdbcUrl", URL, "username", "postgres"));
            McpTool.ToolResult trigger = server.executeTool("postgres_cdc.setup_trigger",
                    Map.of("table", table, "channel", table));
            assertTrue(trigger.success(), trigger.error());
            // A hyphen is not allowed in a channel name, so this listen must fail while the plain
            // name below succeeds.
            assertFalse(server.executeTool("postgres_cdc.listen", Map.of("channel", "bad-name")).success());
            assertTrue(server.executeTool("postgres_cdc.listen", Map.of("channel", table)).success());

            // The insert and the update each fire the trigger, so two notifications are expected,
            // in that order.
            s.execute("INSERT INTO " + table + " VALUES (1, 'new')");
            s.execute("UPDATE " + table + " SET status = 'paid' WHERE id = 1");

            List<JsonNode> events = new ArrayList<>();
            // Notifications may lag, so up to five polls of at most 2 s each run until two events
            // have been gathered.
            for (int i = 0; i < 5 && events.size() < 2; i++) {
                McpTool.ToolResult polled = server.executeTool("postgres_cdc.poll", Map.of("timeout_ms", 2000));
                assertTrue(polled.success(), polled.error());
                new ObjectMapper().readTree(polled.output()).get("notifications").forEach(events::add);
            }
            assertEquals(2, events.size(), events.toString());
            // The second event is the update, whose payload_json carries the row before and after
            // the change.
            JsonNode update = events.get(1).get("payload_json");
            assertEquals("UPDATE", update.get("op").asText());
            assertEquals(table, update.get("table").asText());
            assertEquals("new", update.get("old").get("status").asText());
            assertEquals("paid", update.get("new").get("status").asText());
        } finally {
            plugin.shutdown();
            try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    @Test
    void mixedCaseChannelDeliversEveryChangeAcrossCappedPolls() throws Exception {
        String table = "cdc_items_" + System.nanoTime();
        // A mixed-case channel name must keep its case on both the notify and the listen side;
        // unquoted PostgreSQL identifiers fold to lower case, which would split them apart.
        String channel = "ItemChanges_" + System.nanoTime();
        createTable("CREATE TABLE " + table + " (id INT PRIMARY KEY)");
        EmbeddedMcpServer server = new EmbeddedMcpServer(null);
        McpPlugin plugin = new DefaultMcpPluginFactory(null, null, null, server).create("postgres-cdc");
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            server.installPlugin(plugin, Map.of("jdbcUrl", URL, "username", "postgres"));
            assertTrue(server.executeTool("postgres_cdc.setup_trigger", Map.of("table", table, "channel", channel)).success());
            assertTrue(server.executeTool("postgres_cdc.listen", Map.of("channel", channel)).success());
            // One statement inserts three rows, so three notifications are expected.
            s.execute("INSERT INTO " + table + " VALUES (1), (2), (3)");
            // The pause lets all three notifications arrive before the capped poll reads them.
            Thread.sleep(500);

            ObjectMapper mapper = new ObjectMapper();
            // max_records 2 caps the first poll at two changes. The third stays queued for the
            // next poll, which passes no timeout_ms but must still return it.
            JsonNode first = mapper.readTree(server.executeTool("postgres_cdc.poll",
                    Map.of("timeout_ms", 2000, "max_records", 2)).output());
            JsonNode rest = mapper.readTree(server.executeTool("postgres_cdc.poll", Map.of("max_records", 2)).output());
            assertEquals(2, first.get("count").asInt(), first.toString());
            assertEquals(1, rest.get("count").asInt(), "the change past the cap comes with the next poll");
        } finally {
            plugin.shutdown();
            try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }
}
