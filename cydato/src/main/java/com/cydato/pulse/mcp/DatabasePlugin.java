/*
 * Exposes a JDBC database to agents as a set of tools: read queries, write statements, table
 * listing, description and discovery, manual and background polling of new rows by an increasing
 * numeric ID column, and a sink that inserts broker topic events into a table. All tools share one
 * connection obtained through getConnection, which reconnects whenever the current one fails a
 * validity check. Background pollers run on virtual threads, keep per-table offsets in
 * pollOffsets, and publish each row as JSON through the TELA ingress or the broker. initialize
 * must run before any tool so the URL and credentials are set, and setBroker before starting
 * polls, activations or sinks, since those tools fail without a broker; shutdown stops pollers,
 * disables sinks and closes the connection.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;
import com.cydato.pulse.exception.McpPluginException;
import com.cydato.pulse.pvcs.TelaIngress;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP Plugin for SQL Database integration via JDBC.
 *
 * <p>Agents can query databases, insert data, detect new rows via polling,
 * and inspect table schemas. Supports auto-poll (DB → topic) and
 * auto-sink (topic → DB) modes.</p>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li>{@code jdbcUrl} — JDBC connection URL (required)</li>
 *   <li>{@code username} — Database username</li>
 *   <li>{@code password} — Database password</li>
 * </ul>
 *
 * <h3>Supported Databases</h3>
 * <p>PostgreSQL, MySQL, MariaDB, Oracle, SQL Server, H2 — any JDBC-compatible database.</p>
 */
public final class DatabasePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(DatabasePlugin.class);

    /**
     * Ceiling passed to setMaxRows by db.query, db.poll_new and every auto-poll cycle; a caller's
     * larger limit is cut down, so limit 500 still returns at most 100 rows while limit 10 returns
     * at most 10.
     */
    private static final int MAX_ROWS = 100;
    /**
     * Per-statement timeout for queries, executes, polls and sink inserts; discovery's row counts
     * use their own 5-second timeout instead.
     */
    private static final int QUERY_TIMEOUT_SECONDS = 30;

    /** Validate table/column names to prevent SQL injection via directly interpolated identifiers. */
    private static String sanitizeIdentifier(String name) {
        // The name must start with a letter or underscore and continue with letters, digits,
        // underscores or dots, so "sales.orders" passes while "orders;x", "my table" or an empty
        // string throws; null throws too. Callers use it only for the exception, and the dot is
        // what lets schema-qualified names through.
        if (name != null && name.matches("[a-zA-Z_][a-zA-Z0-9_.]*")) return name;
        throw new McpPluginException("Invalid SQL identifier: " + name);
    }

    /**
     * The URL and credentials are set only by initialize and kept so that connect can reopen the
     * connection later with the same values.
     */
    private String jdbcUrl;
    private String username;
    private String password;
    private String displayLabel;
    /**
     * Replaced only inside the synchronized connect; volatile so unlocked readers such as
     * isConnected, StatusTool and shutdown see the latest connection object.
     */
    private volatile Connection connection;
    private volatile LiteEventLog broker;

    /** Per-table polling state: tracks last seen max ID for each polled table. */
    private final ConcurrentHashMap<String, Long> pollOffsets = new ConcurrentHashMap<>();
    /** Per-table auto-poll threads. */
    private final ConcurrentHashMap<String, Thread> pollThreads = new ConcurrentHashMap<>();
    /** Shutdown flag. */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /** Auto-sink topic → running flag. */
    private final ConcurrentHashMap<String, AtomicBoolean> activeSinks = new ConcurrentHashMap<>();

    // Metrics
    private long totalQueries;
    /**
     * Plain counters shown by db.status and the shutdown log; totalAutoPolledRows and
     * totalSinkWrites are incremented inside blocks synchronized on this plugin from poller
     * threads and sink callbacks, the other three directly in the tools' execute methods.
     */
    private long totalExecutes;
    private long totalPolls;
    private long totalAutoPolledRows;
    private long totalSinkWrites;

    /** Optional TELA ingress; when set, polled rows are routed through it instead of the broker. */
    private volatile TelaIngress telaIngress;

    /**
     * Required by db.start_poll, db.activate_tables and db.start_sink, which refuse to start
     * without it even when a TELA ingress is set; publishEvent falls back to it only when no
     * ingress is present.
     */
    public void setBroker(LiteEventLog broker) {
        this.broker = broker;
    }

    /** Set the TELA ingress used for publishing polled rows. */
    public void setTelaIngress(TelaIngress ingress) {
        // Takes effect for pollers that are already running, because publishEvent reads the
        // volatile field again for every row.
        this.telaIngress = ingress;
    }

    /** Delay after each publish through the TELA ingress. */
    private volatile long throttleMs = 200;

    /**
     * Publish a polled row: through the TELA ingress if one is set,
     * otherwise directly to the broker.
     */
    private void publishEvent(String topic, byte[] payload) throws Exception {
        // The ingress takes precedence over the broker; with neither set, nothing is sent and no
        // error is raised.
        if (telaIngress != null) {
            telaIngress.ingest("database", topic, payload);
        } else if (broker != null) {
            broker.publish(topic, payload);
        }

        // The throttle applies only on the ingress path and runs once per row, so a full 100-row
        // cycle sleeps about 20 seconds before the poller's own interval even begins; an interrupt
        // during this sleep surfaces as InterruptedException, which the poller treats as a stop.
        if (throttleMs > 0 && telaIngress != null) {
            Thread.sleep(throttleMs);
        }
    }

    @Override
    public String pluginId() {
        // Also used as the source name that publishEvent passes to the TELA ingress.
        return "database";
    }

    @Override
    public String displayName() {
        // initialize always fills displayLabel, either from "label" or from deriveLabel, so the
        // fixed fallback is only seen before initialize runs.
        return displayLabel != null ? displayLabel : "Database (JDBC)";
    }

    @Override
    public String description() {
        return "Connect to SQL databases (PostgreSQL, MySQL, MariaDB, Oracle, SQL Server, H2). "
                + "Agents can query, insert, update, poll for new data. "
                + "Supports auto-poll (source) and auto-sink (destination) modes.";
    }

    @Override
    public boolean isConnected() {
        // Performs a live check that can wait up to 2 seconds, not just a null test, so a dropped
        // connection reports false even though the field is still set.
        return connection != null && isConnectionValid();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // Field keys match the ones initialize reads; only jdbcUrl is enforced there, and "label"
        // overrides the name derived from the URL.
        return List.of(
                ConfigField.text("jdbcUrl", "JDBC URL",
                        "jdbc:postgresql://localhost:5432/mydb",
                        "https://docs.oracle.com/javase/tutorial/jdbc/basics/connecting.html"),
                ConfigField.text("username", "Username", "postgres",
                        "https://docs.oracle.com/javase/tutorial/jdbc/basics/connecting.html"),
                ConfigField.password("password", "Password",
                        "https://docs.oracle.com/javase/tutorial/jdbc/basics/connecting.html"),
                ConfigField.text("label", "Display Name (optional)", "My PostgreSQL")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing jdbcUrl fails with a NullPointerException carrying this message before any
        // connection is attempted; username and password default to empty strings.
        this.jdbcUrl = Objects.requireNonNull(config.get("jdbcUrl"), "jdbcUrl is required");
        this.username = config.getOrDefault("username", "");
        this.password = config.getOrDefault("password", "");
        this.displayLabel = config.getOrDefault("label", deriveLabel(jdbcUrl));
        // Connects eagerly, so a wrong URL, missing driver or bad credentials make initialize
        // throw SQLException instead of failing later on the first tool call.
        connect();
        log.info("Database plugin initialized: {} ({})", displayLabel, jdbcUrl);
    }

    /**
     * Synchronized and closing any open previous connection first, so a reconnect replaces the
     * shared connection instead of leaving the old one open.
     */
    private synchronized void connect() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
        connection = DriverManager.getConnection(jdbcUrl, username, password);
        // Auto-commit makes every statement, including each db.execute call and each sink insert,
        // permanent as soon as it runs; nothing in this class issues commit or rollback.
        connection.setAutoCommit(true);
    }

    /**
     * isValid waits at most 2 seconds; any SQLException counts as invalid so getConnection
     * reconnects instead of passing the error on.
     */
    private boolean isConnectionValid() {
        try {
            return connection != null && !connection.isClosed()
                    && connection.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Synchronized so that tool calls, pollers and sink callbacks arriving together trigger at
     * most one reconnect at a time; they all then share the returned connection, using it outside
     * the lock.
     */
    private synchronized Connection getConnection() throws SQLException {
        if (connection == null || !isConnectionValid()) {
            log.info("Reconnecting to database...");
            connect();
        }
        return connection;
    }

    @Override
    public List<McpTool> getTools() {
        // New tool instances are built on every call; as inner classes they all read and write
        // this plugin's connection, maps and counters.
        return List.of(
                new QueryTool(),
                new ExecuteTool(),
                new PollNewTool(),
                new TablesTool(),
                new DescribeTool(),
                new DiscoverTool(),
                new ActivateTablesTool(),
                new StartPollTool(),
                new StopPollTool(),
                new StartSinkTool(),
                new StopSinkTool(),
                new StatusTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing the flag first makes each poller loop exit at its next check even if the
        // interrupt below arrives while it is outside a sleep.
        running.set(false);
        // Stop all polls
        for (var t : pollThreads.values()) {
            // The interrupt wakes a poller from its interval sleep; join waits up to 5 seconds per
            // thread, so shutdown can take that long for each active poller.
            t.interrupt();
            // Restores the caller's interrupt status when it is interrupted while waiting, then
            // moves on to the next poller.
            try { t.join(5000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        pollThreads.clear();
        // Stop all sinks
        activeSinks.values().forEach(f -> f.set(false));
        activeSinks.clear();
        // Close connection
        try {
            // Closed directly rather than through connect; a later tool call would reopen it,
            // since getConnection reconnects whenever the connection is closed.
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            log.warn("Error closing database connection: {}", e.getMessage());
        }
        log.info("Database plugin shut down (queries={}, executes={}, polls={}, autoPolled={}, sinkWrites={})",
                totalQueries, totalExecutes, totalPolls, totalAutoPolledRows, totalSinkWrites);
    }

    // ── Tool: db.query ─────────────────────────────────────────

    private class QueryTool implements McpTool {
        @Override public String name() { return "db.query"; }
        @Override public String description() {
            return "Execute a SQL SELECT query and return results as a JSON array of objects. "
                    + "Maximum " + MAX_ROWS + " rows returned. Use for reading data from the database.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("sql", "string", "SQL SELECT query", true),
                    new ParameterDef("limit", "number", "Max rows to return (default " + MAX_ROWS + ")", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String sql = (String) params.get("sql");
            if (sql == null || sql.isBlank()) return ToolResult.fail("sql parameter is required");

            // Validate it's a read-only statement
            String trimmed = sql.trim().toUpperCase();
            // Only the leading keyword is checked, after trimming and upper-casing, so "  select
            // ..." and "with x as (...) select ..." are accepted while text starting with a
            // comment or parenthesis is rejected.
            if (!trimmed.startsWith("SELECT") && !trimmed.startsWith("WITH") &&
                !trimmed.startsWith("SHOW") && !trimmed.startsWith("EXPLAIN")) {
                return ToolResult.fail("db.query only accepts SELECT/WITH/SHOW/EXPLAIN statements. Use db.execute for INSERT/UPDATE/DELETE.");
            }

            try {
                // A limit that is not a Number raises ClassCastException, which the catch below
                // turns into a "Query failed" result.
                int limit = params.containsKey("limit") ? ((Number) params.get("limit")).intValue() : MAX_ROWS;
                // Counted before connecting, so failed queries are included in the total.
                totalQueries++;
                var conn = getConnection();
                try (var stmt = conn.createStatement()) {
                    stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                    // The lower of the caller's limit and MAX_ROWS is applied on the statement
                    // itself, so the driver stops after that many rows; limit 10 gives 10, limit
                    // 250 gives 100, and a negative limit makes setMaxRows throw.
                    stmt.setMaxRows(Math.min(limit, MAX_ROWS));
                    try (var rs = stmt.executeQuery(sql)) {
                        var rows = resultSetToList(rs);
                        // The row count prefix comes from the list size, which is already bounded
                        // by setMaxRows; rows are serialized as pretty-printed JSON with a fresh
                        // ObjectMapper.
                        return ToolResult.ok(rows.size() + " row(s) returned:\n" +
                                new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(rows));
                    }
                }
            } catch (Exception e) {
                // Every failure, including driver errors, timeouts and parameter casts, is
                // returned as a failed result with the exception message instead of being thrown.
                return ToolResult.fail("Query failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: db.execute ───────────────────────────────────────

    private class ExecuteTool implements McpTool {
        @Override public String name() { return "db.execute"; }
        @Override public String description() {
            return "Execute a SQL INSERT, UPDATE, or DELETE statement. Returns number of affected rows.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("sql", "string", "SQL statement (INSERT, UPDATE, DELETE)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String sql = (String) params.get("sql");
            if (sql == null || sql.isBlank()) return ToolResult.fail("sql parameter is required");

            // Safety: block DDL
            String upper = sql.trim().toUpperCase();
            // Only the first keyword is checked; anything not starting with DROP, TRUNCATE, ALTER
            // or CREATE goes straight to executeUpdate.
            if (upper.startsWith("DROP") || upper.startsWith("TRUNCATE") ||
                upper.startsWith("ALTER") || upper.startsWith("CREATE")) {
                return ToolResult.fail("DDL statements (DROP, TRUNCATE, ALTER, CREATE) are blocked for safety. " +
                        "Only INSERT, UPDATE, DELETE are allowed.");
            }

            try {
                totalExecutes++;
                var conn = getConnection();
                try (var stmt = conn.createStatement()) {
                    stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                    // executeUpdate returns the affected row count; a statement that produces a
                    // result set makes JDBC throw, which comes back as "Execute failed".
                    int affected = stmt.executeUpdate(sql);
                    return ToolResult.ok(affected + " row(s) affected.");
                }
            } catch (Exception e) {
                return ToolResult.fail("Execute failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: db.poll_new ──────────────────────────────────────

    private class PollNewTool implements McpTool {
        @Override public String name() { return "db.poll_new"; }
        @Override public String description() {
            return "Poll for new rows added since the last poll. Uses an auto-incrementing ID column "
                    + "to track the offset. Returns only NEW rows not seen before.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("table", "string", "Table name to poll", true),
                    new ParameterDef("id_column", "string", "Auto-incrementing ID column (default: id)", false),
                    new ParameterDef("limit", "number", "Max rows per poll (default 50)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = (String) params.get("table");
            if (table == null || table.isBlank()) return ToolResult.fail("table parameter is required");

            // Falls back to the column "id" when no id_column is given.
            String idCol = params.containsKey("id_column") ? (String) params.get("id_column") : "id";

            try {
                int limit = params.containsKey("limit") ? ((Number) params.get("limit")).intValue() : 50;
                // Table and ID column are concatenated into the SQL below, so both are checked
                // first; a rejected name ends in the catch as "Poll failed".
                sanitizeIdentifier(table);
                sanitizeIdentifier(idCol);
                totalPolls++;
                var conn = getConnection();
                // Offsets are shared with the background poller for the same table and start at 0,
                // so the first poll returns every row with an ID above 0.
                long lastOffset = pollOffsets.getOrDefault(table, 0L);
                // For table orders at offset 42 this builds "SELECT * FROM orders WHERE id > 42
                // ORDER BY id ASC"; the offset is a long, so only validated names enter the text.
                String sql = "SELECT * FROM " + table + " WHERE " + idCol + " > " + lastOffset +
                        " ORDER BY " + idCol + " ASC";

                try (var stmt = conn.createStatement()) {
                    stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                    // Defaults to 50 rows per call and never more than MAX_ROWS.
                    stmt.setMaxRows(Math.min(limit, MAX_ROWS));
                    try (var rs = stmt.executeQuery(sql)) {
                        var rows = resultSetToList(rs);
                        // Update offset
                        if (!rows.isEmpty()) {
                            // Ascending order makes the last row the highest ID seen; the
                            // upper-case lookup covers drivers that report column labels in upper
                            // case.
                            Object maxId = rows.getLast().get(idCol);
                            if (maxId == null) maxId = rows.getLast().get(idCol.toUpperCase());
                            // The offset only advances when no background poller owns the table,
                            // so a manual poll never makes that poller skip rows; with a poller
                            // active, repeated manual polls return the same rows. Example: rows
                            // with IDs 43, 44 and 45 move the offset from 42 to 45, and only
                            // numeric IDs move it.
                            if (maxId instanceof Number n && !pollThreads.containsKey(table)) {
                                pollOffsets.put(table, n.longValue());
                            }
                        }
                        // Reports the offset used for this query, not the new one just stored.
                        return ToolResult.ok(rows.size() + " new row(s) since offset " + lastOffset + ":\n" +
                                new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(rows));
                    }
                }
            } catch (Exception e) {
                return ToolResult.fail("Poll failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: db.tables ────────────────────────────────────────

    private class TablesTool implements McpTool {
        @Override public String name() { return "db.tables"; }
        @Override public String description() { return "List all tables in the connected database."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                var conn = getConnection();
                var meta = conn.getMetaData();
                var tables = new ArrayList<String>();
                // Null catalog and schema plus the "%" pattern list every table the driver
                // reports; the TABLE type filter excludes views.
                try (var rs = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
                    while (rs.next()) {
                        String schema = rs.getString("TABLE_SCHEM");
                        String name = rs.getString("TABLE_NAME");
                        // Names are schema-qualified whenever the driver reports a schema, for
                        // example "public.orders".
                        tables.add(schema != null ? schema + "." + name : name);
                    }
                }
                return ToolResult.ok(tables.size() + " table(s):\n" + String.join("\n", tables));
            } catch (Exception e) {
                return ToolResult.fail("Failed to list tables: " + e.getMessage());
            }
        }
    }

    // ── Tool: db.describe ──────────────────────────────────────

    private class DescribeTool implements McpTool {
        @Override public String name() { return "db.describe"; }
        @Override public String description() { return "Describe the columns of a table (name, type, nullable)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("table", "string", "Table name", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = (String) params.get("table");
            // Only null is caught here; an empty or blank name fails the identifier check below
            // instead.
            if (table == null) return ToolResult.fail("table parameter is required");
            try {
                sanitizeIdentifier(table);
                var conn = getConnection();
                var meta = conn.getMetaData();
                var sb = new StringBuilder("Columns of " + table + ":\n");
                // The table name is used as a JDBC metadata pattern, so its case must match how
                // the database stores it and "_" matches any single character.
                try (var rs = meta.getColumns(null, null, table, "%")) {
                    while (rs.next()) {
                        sb.append("  - ").append(rs.getString("COLUMN_NAME"))
                                .append(" (").append(rs.getString("TYPE_NAME"))
                                .append(rs.getString("IS_NULLABLE").equals("YES") ? ", nullable" : "")
                                .append(")\n");
                    }
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to describe table: " + e.getMessage());
            }
        }
    }

    // ── Tool: db.discover ──────────────────────────────────────

    /** Name fragments marking system/internal tables. */
    private static final Set<String> SYSTEM_PATTERNS = Set.of(
            "migration", "schema_version", "flyway", "liquibase", "databasechangelog",
            "session", "cache", "tmp_", "temp_", "sys_", "pg_",
            "information_schema", "django_", "__ef", "hibernate_sequence",
            "spring_session"
    );

    /** Name fragments marking audit tables. */
    private static final Set<String> AUDIT_PATTERNS = Set.of(
            "audit", "log", "history", "changelog", "event_log", "activity"
    );
    /**
     * Name fragments marking junction tables; categorizeTable checks them only after the system
     * and audit fragments.
     */
    private static final Set<String> JOIN_INDICATORS = Set.of(
            "_to_", "_has_", "_x_", "_rel_", "_link_", "_map_"
    );

    /**
     * Fragments are matched as substrings of the lower-cased name in the order system, audit,
     * junction, and the first match wins: "user_sessions" is system, "payment_history" is audit,
     * and "user_to_role" is junction.
     */
    private String categorizeTable(String tableName, int columnCount) {
        String lower = tableName.toLowerCase();
        // System tables
        for (String p : SYSTEM_PATTERNS) if (lower.contains(p)) return "system";
        // Audit tables
        for (String p : AUDIT_PATTERNS) if (lower.contains(p)) return "audit";
        // Junction tables
        for (String p : JOIN_INDICATORS) if (lower.contains(p)) return "junction";
        // Tables with at most three columns are also treated as junction tables even without a
        // marker, so a three-column "tags" table lands there; everything else is business.
        if (columnCount <= 3) return "junction";
        return "business";
    }

    private class DiscoverTool implements McpTool {
        @Override public String name() { return "db.discover"; }
        @Override public String description() {
            return "Discover all tables in the database, categorize them (business, system, audit, junction), "
                    + "and return a summary with row counts. Use this to help the user choose which tables to activate.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                var conn = getConnection();
                var meta = conn.getMetaData();

                var business = new ArrayList<String>();
                var system = new ArrayList<String>();
                var audit = new ArrayList<String>();
                var junction = new ArrayList<String>();

                // Walks every table the driver reports, counting columns and rows for each one
                // before categorizing it.
                try (var rs = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
                    while (rs.next()) {
                        String schema = rs.getString("TABLE_SCHEM");
                        String name = rs.getString("TABLE_NAME");
                        // Skip system schemas
                        if (schema != null && (schema.equalsIgnoreCase("information_schema")
                                || schema.equalsIgnoreCase("pg_catalog")
                                || schema.equalsIgnoreCase("INFORMATION_SCHEMA"))) {
                            // Tables in information_schema or pg_catalog are skipped entirely and
                            // do not appear in any category or in the total.
                            continue;
                        }
                        // The public schema is left off the displayed name and any other schema is
                        // kept as a prefix, so "public.orders" shows as "orders" and
                        // "sales.orders" keeps its prefix.
                        String fullName = (schema != null && !schema.equalsIgnoreCase("public")
                                && !schema.equalsIgnoreCase("PUBLIC"))
                                ? schema + "." + name : name;

                        // Count columns via metadata
                        int colCount = 0;
                        // Uses the raw schema and table name as metadata patterns and simply
                        // counts the returned column rows.
                        try (var cols = meta.getColumns(null, schema, name, "%")) {
                            while (cols.next()) colCount++;
                        }

                        // Quick row count
                        long rowEstimate = 0;
                        // Each table gets its own COUNT(*) with a 5-second timeout; any failure,
                        // including a name that fails the identifier check such as one with a
                        // space or hyphen, leaves the count at 0 instead of stopping discovery.
                        try {
                            sanitizeIdentifier(fullName);
                            try (var stmt = conn.createStatement()) {
                                stmt.setQueryTimeout(5);
                                try (var countRs = stmt.executeQuery("SELECT COUNT(*) FROM " + fullName)) {
                                    if (countRs.next()) rowEstimate = countRs.getLong(1);
                                }
                            }
                        } catch (Exception ignored) {}

                        // The row figure is an exact COUNT(*) taken at discovery time, even though
                        // it is printed with a tilde.
                        String entry = fullName + " (" + colCount + " cols, ~" + rowEstimate + " rows)";
                        // Categorized by the bare table name, so the schema never affects the
                        // category.
                        String cat = categorizeTable(name, colCount);
                        switch (cat) {
                            case "system" -> system.add(entry);
                            case "audit" -> audit.add(entry);
                            case "junction" -> junction.add(entry);
                            default -> business.add(entry);
                        }
                    }
                }

                // The total counts only tables that reached a category, so skipped system-schema
                // tables are not included.
                int total = business.size() + system.size() + audit.size() + junction.size();
                var sb = new StringBuilder(total + " tables found:\n\n");

                // Sections are printed in the order business, audit, system, junction, and empty
                // sections are left out.
                if (!business.isEmpty()) {
                    sb.append("**Business tables (").append(business.size()).append(")** — recommended:\n");
                    for (var t : business) sb.append("- ").append(t).append("\n");
                }
                if (!audit.isEmpty()) {
                    sb.append("\n**Audit tables (").append(audit.size()).append(")**:\n");
                    for (var t : audit) sb.append("- ").append(t).append("\n");
                }
                if (!system.isEmpty()) {
                    sb.append("\n**System tables (").append(system.size()).append(")** — usually skip:\n");
                    for (var t : system) sb.append("- ").append(t).append("\n");
                }
                if (!junction.isEmpty()) {
                    sb.append("\n**Junction tables (").append(junction.size()).append(")** — usually skip:\n");
                    for (var t : junction) sb.append("- ").append(t).append("\n");
                }

                // Performance recommendation
                int recommended = business.size();
                // The recommendation depends only on the number of business tables: 8 gives 15s,
                // 25 gives 30s, and 40 gives 60s.
                String interval;
                if (recommended <= 10) interval = "15s";
                else if (recommended <= 30) interval = "30s";
                else interval = "60s";

                sb.append("\nRecommended poll interval for ").append(business.size())
                        .append(" business tables: ").append(interval);

                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Discovery failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: db.activate_tables ───────────────────────────────

    private class ActivateTablesTool implements McpTool {
        @Override public String name() { return "db.activate_tables"; }
        @Override public String description() {
            return "Batch activate multiple tables: for each table, auto-discovers columns, "
                    + "creates a Pulse topic (pulse.db.{table}), generates a PVSC schema "
                    + "from the real column types, and starts auto-polling. "
                    + "Use after db.discover.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("tables", "string",
                            "Comma-separated table names to activate (e.g. 'orders,payments,customers')", true),
                    new ParameterDef("interval_seconds", "number",
                            "Poll interval in seconds (default: auto based on table count)", false),
                    new ParameterDef("id_column", "string",
                            "Auto-increment ID column name (default: id)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String tablesStr = (String) params.get("tables");
            if (tablesStr == null || tablesStr.isBlank()) {
                return ToolResult.fail("tables is required");
            }

            // The raw array length, blank entries included, drives the automatic interval and the
            // total shown in the summary.
            String[] tableNames = tablesStr.split(",");
            String idCol = params.containsKey("id_column") ? (String) params.get("id_column") : "id";

            // Auto interval based on table count
            int intervalSec;
            if (params.containsKey("interval_seconds")) {
                intervalSec = ((Number) params.get("interval_seconds")).intValue();
            } else {
                // Uses the same thresholds as db.discover: 5 names give 15 seconds, 20 give 30 and
                // 31 give 60; StartPollTool later raises anything below 1 to 1.
                intervalSec = tableNames.length <= 10 ? 15 : (tableNames.length <= 30 ? 30 : 60);
            }

            // Checked before touching the database, since every activation would otherwise fail
            // inside StartPollTool.
            if (broker == null) {
                return ToolResult.fail("Broker not available for auto-poll.");
            }

            var results = new ArrayList<String>();
            int activated = 0;

            try {
                // One connection and one metadata object serve the whole batch; an exception
                // outside the per-table checks fails the whole call, while pollers already started
                // for earlier tables keep running.
                var conn = getConnection();
                var meta = conn.getMetaData();

                for (String rawName : tableNames) {
                    String table = rawName.trim();
                    if (table.isBlank()) continue;

                    try {
                        // Invalid names are recorded in the results and skipped rather than
                        // failing the batch.
                        sanitizeIdentifier(table);
                    } catch (McpPluginException e) {
                        results.add("- Skipped '" + table + "' (invalid name)");
                        continue;
                    }
                    // Tables that already have a poller are reported and skipped instead of
                    // producing a StartPollTool error.
                    if (pollThreads.containsKey(table)) {
                        results.add("- **" + table + "**: already polling, skipped");
                        continue;
                    }

                    // Get columns
                    var colDescriptions = new ArrayList<String>();
                    // isBeforeFirst returns false when the result set has no rows, which triggers
                    // a retry with the upper-cased name for databases that store unquoted names in
                    // upper case.
                    try (var cols = meta.getColumns(null, null, table, "%")) {
                        if (!cols.isBeforeFirst()) {
                            // Retry with the upper-cased table name
                            cols.close();
                            try (var colsUpper = meta.getColumns(null, null, table.toUpperCase(), "%")) {
                                while (colsUpper.next()) {
                                    String colName = colsUpper.getString("COLUMN_NAME");
                                    // Type names are lower-cased so mapSqlType's substring checks
                                    // match regardless of how the driver spells them.
                                    String typeName = colsUpper.getString("TYPE_NAME").toLowerCase();
                                    boolean nullable = "YES".equals(colsUpper.getString("IS_NULLABLE"));
                                    colDescriptions.add(colName + " (" + mapSqlType(typeName) + (nullable ? ", optional" : ", required") + ")");
                                }
                            }
                        } else {
                            while (cols.next()) {
                                String colName = cols.getString("COLUMN_NAME");
                                String typeName = cols.getString("TYPE_NAME").toLowerCase();
                                boolean nullable = "YES".equals(cols.getString("IS_NULLABLE"));
                                String pulseType = mapSqlType(typeName);
                                colDescriptions.add(colName + " (" + pulseType + (nullable ? ", optional" : ", required") + ")");
                            }
                        }
                    }

                    // A table with no reported columns, under either spelling, is treated as
                    // missing and no poller is started for it.
                    if (colDescriptions.isEmpty()) {
                        results.add("- Skipped '" + table + "' (table not found or no columns)");
                        continue;
                    }

                    // Start auto-poll
                    var startPoll = new StartPollTool();
                    // Delegates to StartPollTool, so the ID column check, the broker check,
                    // interval clamping and thread creation all happen there, keyed by the trimmed
                    // name.
                    var pollResult = startPoll.execute(Map.of(
                            "table", table,
                            "id_column", idCol,
                            "interval_seconds", intervalSec));

                    // The column descriptions feed only the emptiness check above and the column
                    // count in this line.
                    if (pollResult.success()) {
                        activated++;
                        // Dots become underscores in the topic, as in StartPollTool, so
                        // "sales.orders" maps to pulse.db.sales_orders.
                        results.add("- **[done]** " + table + " → topic `pulse.db." + table.replace('.', '_') + "` (" + colDescriptions.size() + " columns, poll every " + intervalSec + "s)");
                    } else {
                        results.add("- **[error]** " + table + ": " + pollResult.error());
                    }
                }
            } catch (Exception e) {
                // Results collected for earlier tables are dropped from the reply when this catch
                // is reached.
                return ToolResult.fail("Activation failed: " + e.getMessage());
            }

            var sb = new StringBuilder();
            for (var r : results) sb.append(r).append("\n");
            sb.append("\n**").append(activated).append("/").append(tableNames.length)
                    .append(" table(s) activated** (poll interval: ").append(intervalSec).append("s).");
            return ToolResult.ok(sb.toString());
        }

        /**
         * Checks run in a fixed order and the first match wins, so "int4" and "decimal" give
         * number, "boolean" gives boolean, "jsonb" gives object, and "varchar" falls through to
         * string.
         */
        private String mapSqlType(String sqlType) {
            if (sqlType.contains("int") || sqlType.contains("serial") ||
                sqlType.contains("numeric") || sqlType.contains("decimal") ||
                sqlType.contains("float") || sqlType.contains("double") ||
                sqlType.contains("real") || sqlType.contains("bigint") ||
                sqlType.contains("smallint")) return "number";
            if (sqlType.contains("bool")) return "boolean";
            if (sqlType.contains("json") || sqlType.contains("jsonb")) return "object";
            if (sqlType.contains("array")) return "array";
            // Date and time types map to string, the same as the fallback below, so every type not
            // matched above becomes string.
            if (sqlType.contains("timestamp") || sqlType.contains("date") || sqlType.contains("time")) return "string";
            return "string";
        }
    }

    // ── Tool: db.start_poll ────────────────────────────────────

    private class StartPollTool implements McpTool {
        @Override public String name() { return "db.start_poll"; }
        @Override public String description() {
            return "Start automatic polling of a table for new rows. "
                    + "Rows are published to topic 'pulse.db.{table}' every N seconds. "
                    + "Use db.stop_poll to stop.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("table", "string", "Table name to poll", true),
                    new ParameterDef("id_column", "string", "Auto-increment ID column (default: id)", false),
                    new ParameterDef("interval_seconds", "number", "Poll interval in seconds (default: 30)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = (String) params.get("table");
            if (table == null || table.isBlank()) return ToolResult.fail("table is required");

            String idCol = params.containsKey("id_column") ? (String) params.get("id_column") : "id";
            try {
                // Both names are concatenated into the poller's SQL, so a rejected name stops here
                // with the validator's message.
                sanitizeIdentifier(table);
                sanitizeIdentifier(idCol);
            } catch (McpPluginException e) {
                return ToolResult.fail(e.getMessage());
            }
            // One poller per exact table string, so "orders" and "ORDERS" count as different keys.
            if (pollThreads.containsKey(table)) {
                return ToolResult.fail("Already polling table: " + table + ". Use db.stop_poll first.");
            }
            if (broker == null) {
                return ToolResult.fail("Broker not available. Auto-poll requires the Pulse broker.");
            }

            // Defaults to 30 seconds and is never below 1, so an interval of 0 or -5 becomes 1.
            int intervalSec = Math.max(1, params.containsKey("interval_seconds")
                    ? ((Number) params.get("interval_seconds")).intValue() : 30);

            // The poller ingests in the org of the caller that started it.
            String org = OrgContext.currentOrDefault();
            // Runs on a named virtual thread; the org read on the calling thread is set again
            // inside the new thread so that all of its ingestion happens under the starter's org.
            var pollThread = Thread.ofVirtual().name("db-poll-" + table).start(() -> {
                OrgContext.set(org);
                log.info("Auto-poll started: table={} id_column={} interval={}s", table, idCol, intervalSec);
                // Exits on shutdown, once running is false, or when the thread is interrupted by
                // db.stop_poll or shutdown.
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        // The offset is re-read each cycle; manual db.poll_new calls leave it
                        // alone while this poller is registered, so only this loop moves it.
                        long lastOffset = pollOffsets.getOrDefault(table, 0L);
                        var conn = getConnection();
                        // Same query shape as db.poll_new; the offset is a long and the names were
                        // validated before the thread started.
                        String sql = "SELECT * FROM " + table + " WHERE " + idCol + " > " + lastOffset +
                                " ORDER BY " + idCol + " ASC";

                        try (var stmt = conn.createStatement()) {
                            stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
                            // At most 100 rows per cycle, so a backlog drains in steps: 1,000
                            // waiting rows at a 15-second interval take ten cycles, plus any
                            // throttle delay.
                            stmt.setMaxRows(MAX_ROWS);
                            try (var rs = stmt.executeQuery(sql)) {
                                var rows = resultSetToList(rs);
                                for (var row : rows) {
                                    // Publish to topic
                                    String topic = "pulse.db." + table.replace('.', '_');
                                    // Each row is published as JSON bytes; publishEvent may also
                                    // sleep for the throttle after an ingress publish.
                                    publishEvent(topic, new ObjectMapper().writeValueAsBytes(row));
                                    synchronized (DatabasePlugin.this) { totalAutoPolledRows++; }
                                    // Update offset
                                    Object rowId = row.get(idCol);
                                    // Upper-case fallback for drivers that report column labels in
                                    // upper case.
                                    if (rowId == null) rowId = row.get(idCol.toUpperCase());
                                    if (rowId instanceof Number n) {
                                        pollOffsets.put(table, n.longValue());
                                    }
                                }
                                if (!rows.isEmpty()) {
                                    log.debug("Auto-poll {}: {} new rows (offset→{})", table, rows.size(), pollOffsets.get(table));
                                }
                            }
                        }

                        // Waits the full interval after each cycle; an interrupt during this sleep
                        // ends the loop.
                        try { Thread.sleep(intervalSec * 1000L); } catch (InterruptedException e) { break; }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        // Other failures such as lost connections or SQL errors are logged and
                        // retried after 5 seconds; the next cycle's getConnection call reconnects
                        // if the connection is no longer valid.
                        log.warn("Auto-poll error on {}: {}", table, e.getMessage());
                        try { Thread.sleep(5000); } catch (InterruptedException ie) { break; }
                    }
                }
                log.info("Auto-poll stopped: table={}", table);
            });
            // Registered so that db.stop_poll, shutdown, db.activate_tables and db.poll_new can
            // see that this table is being polled.
            pollThreads.put(table, pollThread);

            return ToolResult.ok("Auto-poll started for table '" + table + "' every " + intervalSec +
                    "s → topic 'pulse.db." + table.replace('.', '_') + "'");
        }
    }

    // ── Tool: db.stop_poll ─────────────────────────────────────

    private class StopPollTool implements McpTool {
        @Override public String name() { return "db.stop_poll"; }
        @Override public String description() { return "Stop auto-polling a table."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("table", "string", "Table name to stop polling", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = (String) params.get("table");
            if (table == null) return ToolResult.fail("table is required");

            // Removing the entry first frees the table for a new db.start_poll even if the old
            // thread is still finishing.
            var t = pollThreads.remove(table);
            if (t == null) return ToolResult.fail("Not polling table: " + table);

            // The interrupt wakes the poller from its sleep and join waits up to 5 seconds; the
            // offset stays in pollOffsets, so a restart resumes after the last published ID.
            t.interrupt();
            try { t.join(5000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            return ToolResult.ok("Auto-poll stopped for table '" + table + "'.");
        }
    }

    // ── Tool: db.start_sink ────────────────────────────────────

    private class StartSinkTool implements McpTool {
        @Override public String name() { return "db.start_sink"; }
        @Override public String description() {
            return "Subscribe to a Pulse topic and write each event to a database table. "
                    + "Each event's JSON fields are inserted as columns. "
                    + "The target table must exist with matching column names.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic", "string", "Pulse topic to subscribe to", true),
                    new ParameterDef("table", "string", "Target table to INSERT into", true),
                    new ParameterDef("columns", "string",
                            "Comma-separated column names to extract from event JSON (e.g. 'amount,status,customer')", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String topic = (String) params.get("topic");
            String table = (String) params.get("table");
            String columnsStr = (String) params.get("columns");

            // Only null is rejected here; an empty table name fails the identifier check below,
            // while topic and columns are not checked for blanks.
            if (topic == null || table == null || columnsStr == null) {
                return ToolResult.fail("topic, table, and columns are required");
            }
            try {
                sanitizeIdentifier(table);
            } catch (McpPluginException e) {
                return ToolResult.fail(e.getMessage());
            }
            if (broker == null) {
                return ToolResult.fail("Broker not available. Auto-sink requires the Pulse broker.");
            }
            // One sink per topic, keyed by the exact topic string.
            if (activeSinks.containsKey(topic)) {
                return ToolResult.fail("Already sinking topic: " + topic + ". Use db.stop_sink first.");
            }

            // Every trimmed column name must pass the identifier check because the names are
            // concatenated into the INSERT statement.
            String[] columns = columnsStr.split(",");
            for (String col : columns) {
                try { sanitizeIdentifier(col.trim()); }
                catch (McpPluginException e) { return ToolResult.fail("Invalid column name: " + col.trim()); }
            }

            // Build INSERT statement
            var colNames = new StringJoiner(", ");
            var placeholders = new StringJoiner(", ");
            for (String col : columns) {
                colNames.add(col.trim());
                placeholders.add("?");
            }
            // For table orders and columns "amount, status" this builds "INSERT INTO orders
            // (amount, status) VALUES (?, ?)"; the values themselves are always bound as
            // parameters.
            String insertSql = "INSERT INTO " + table + " (" + colNames + ") VALUES (" + placeholders + ")";

            var active = new AtomicBoolean(true);
            // The flag is registered before subscribing, so the callback and db.stop_sink share
            // the same AtomicBoolean instance.
            activeSinks.put(topic, active);

            // Subscribe to topic
            BiConsumer<String, LiteSegment.LiteEvent> consumer = (t, event) -> {
                // Once db.stop_sink or shutdown clears the flag, every later event for this
                // subscription is ignored.
                if (!active.get()) return;
                try {
                    @SuppressWarnings("unchecked")
                    var eventData = new ObjectMapper().readValue(event.payload(), Map.class);
                    var conn = getConnection();
                    // A new prepared statement is created for each event on the shared connection.
                    try (var ps = conn.prepareStatement(insertSql)) {
                        for (int i = 0; i < columns.length; i++) {
                            // Parameters are bound in the same order as the column list, looking
                            // up each field by its trimmed column name.
                            Object val = eventData.get(columns[i].trim());
                            ps.setObject(i + 1, val);
                        }
                        // With auto-commit on, each event's row is committed immediately on its
                        // own.
                        ps.executeUpdate();
                        synchronized (DatabasePlugin.this) { totalSinkWrites++; }
                    }
                } catch (Exception e) {
                    // A failed event is logged and not retried, and the subscription stays active
                    // for later events.
                    log.warn("Sink write error on topic {}: {}", topic, e.getMessage());
                }
            };
            broker.subscribe(topic, consumer);

            log.info("Auto-sink started: topic '{}' → table '{}' (columns: {})", topic, table, columnsStr);
            return ToolResult.ok("Auto-sink started: events from topic '" + topic +
                    "' will be inserted into table '" + table + "' (columns: " + columnsStr + ").");
        }
    }

    // ── Tool: db.stop_sink ─────────────────────────────────────

    private class StopSinkTool implements McpTool {
        @Override public String name() { return "db.stop_sink"; }
        @Override public String description() { return "Stop writing events from a topic to the database."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("topic", "string", "Topic to stop sinking", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String topic = (String) params.get("topic");
            if (topic == null) return ToolResult.fail("topic is required");

            // Removing the entry lets the same topic be sunk again later, which adds a new
            // subscription with its own flag.
            var active = activeSinks.remove(topic);
            if (active == null) return ToolResult.fail("Not sinking topic: " + topic);

            // The broker subscription stays registered; the cleared flag makes its callback return
            // without inserting.
            active.set(false);
            return ToolResult.ok("Auto-sink stopped for topic '" + topic + "'.");
        }
    }

    // ── Tool: db.status ────────────────────────────────────────

    private class StatusTool implements McpTool {
        @Override public String name() { return "db.status"; }
        @Override public String description() {
            return "Show database connection status, auto-poll/sink state, and metrics.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            String dbProduct = "unknown";
            try {
                // Reads the connection field directly without reconnecting, so an invalid
                // connection simply leaves the product as "unknown".
                if (isConnectionValid()) {
                    dbProduct = connection.getMetaData().getDatabaseProductName() + " " +
                            connection.getMetaData().getDatabaseProductVersion();
                }
            } catch (SQLException ignored) {
                // DB product name optional for status display
            }
            // Shows the JDBC URL but neither the username nor the password.
            return ToolResult.ok(
                    "Database: " + dbProduct + "\n" +
                    "Connected: " + isConnected() + "\n" +
                    "JDBC URL: " + jdbcUrl + "\n" +
                    "Queries: " + totalQueries + "\n" +
                    "Executes: " + totalExecutes + "\n" +
                    "Manual polls: " + totalPolls + "\n" +
                    "Auto-polled rows: " + totalAutoPolledRows + "\n" +
                    "Sink writes: " + totalSinkWrites + "\n" +
                    "Active polls: " + pollThreads.keySet() + "\n" +
                    "Active sinks: " + activeSinks.keySet() + "\n" +
                    "Poll offsets: " + pollOffsets
            );
        }
    }

    // ── Helpers ────────────────────────────────────────────────

    private List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
        // Keys come from getColumnLabel, so SQL aliases become the JSON field names used by the
        // query and poll tools and the sink payloads.
        var meta = rs.getMetaData();
        int cols = meta.getColumnCount();
        var rows = new ArrayList<Map<String, Object>>();
        while (rs.next()) {
            // LinkedHashMap keeps the columns in SELECT order; if two columns share a label, as
            // with two "id" columns in a join, only the later value is kept.
            var row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= cols; i++) {
                // getObject returns the driver's own Java type for each value, which ObjectMapper
                // then serializes.
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Plain substring checks in order, first match wins: "jdbc:h2:mem:test" gives "H2", and a URL
     * matching none of the fragments gives "Database".
     */
    private static String deriveLabel(String url) {
        if (url.contains("postgresql")) return "PostgreSQL";
        if (url.contains("mysql")) return "MySQL";
        if (url.contains("mariadb")) return "MariaDB";
        if (url.contains("oracle")) return "Oracle";
        if (url.contains("sqlserver")) return "SQL Server";
        if (url.contains("h2")) return "H2";
        if (url.contains("sqlite")) return "SQLite";
        return "Database";
    }
}
