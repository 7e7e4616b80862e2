/*
 * Buffers sink records as column maps and writes them into one table over a single, lazily opened
 * JDBC connection. put checks each record's field names and appends its row, then writes once the
 * buffer reaches the batch size; flush and stop write whatever remains. write splits the buffer
 * into runs of rows with the same column list and writes each run with one statement shape inside
 * a single transaction. It clears the buffer only after commit, so a failed write keeps the rows
 * for the next attempt. Table and column names must match an identifier pattern before they are
 * placed in SQL.
 */
package com.cydato.connect.jdbc;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records into a table over JDBC: each record's JSON payload is one row,
 * its top-level fields the columns. Modes: INSERT, UPSERT (native on PostgreSQL /
 * MySQL, update-then-insert elsewhere) and UPDATE by the primary-key fields.
 * Rows are buffered and written in batches on a full buffer or a flush.
 */
public class JdbcSinkConnector {

    private static final Logger log = LoggerFactory.getLogger(JdbcSinkConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Allows letters, digits and underscores, not starting with a digit. This keeps quotes, spaces
     * and semicolons out of the SQL text built from names.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private String url;
    private String user;
    private String password;
    private String table;
    private String mode;
    private List<String> pkFields;
    private int batchSize;
    private boolean autoCreate;
    private Connection conn;
    /**
     * The lower-cased database product name, refreshed with each new connection. It chooses the
     * upsert syntax and how text is bound.
     */
    private String product;
    /**
     * Set after the first non-empty write. If createTable throws first, the flag stays false and
     * the next write tries the DDL again.
     */
    private boolean tableChecked;
    private final List<Map<String, Object>> buffer = new ArrayList<>();
    private final String connectorId;

    public JdbcSinkConnector(String connectorId) {
        this.connectorId = connectorId;
    }

    public void initialize(ConnectorConfig c) {
        url = c.require("jdbc.url");
        user = c.getString("jdbc.username");
        password = c.getSecret("jdbc.password", "JDBC_PASSWORD");
        // Each dot-separated part is checked on its own, so schema.table is accepted.
        table = qualified(c.require("jdbc.sink.table"));
        mode = c.getString("jdbc.sink.insert.mode", "INSERT").toUpperCase(Locale.ROOT);
        if (!List.of("INSERT", "UPSERT", "UPDATE").contains(mode)) {
            throw new IllegalArgumentException("JDBC sink: unknown insert mode '" + mode + "'");
        }
        String pk = c.getString("jdbc.sink.pk.fields");
        // For example, " id, , region " gives [id, region]: blank entries are dropped and each
        // name is checked.
        pkFields = pk == null ? List.of() : Arrays.stream(pk.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(JdbcSinkConnector::ident).toList();
        if (!mode.equals("INSERT") && pkFields.isEmpty()) {
            throw new IllegalArgumentException("JDBC sink: mode " + mode + " requires 'jdbc.sink.pk.fields'");
        }
        // Values below 1 become 1, so every put writes at once.
        batchSize = Math.max(1, c.getInt("jdbc.sink.batch.size", 500));
        autoCreate = c.getBoolean("jdbc.sink.auto.create", false);
    }

    static String ident(String s) {
        if (!IDENT.matcher(s).matches()) throw new IllegalArgumentException("JDBC: invalid identifier '" + s + "'");
        return s;
    }

    static String qualified(String s) {
        // The limit -1 keeps empty parts, so "a..b" or a trailing dot fails the check instead of
        // being silently shortened.
        return Arrays.stream(s.split("\\.", -1)).map(JdbcSinkConnector::ident).collect(Collectors.joining("."));
    }

    public void start() {
        try {
            // Connecting here makes a bad URL or bad credentials fail at start rather than on the
            // first write.
            connection();
        } catch (SQLException e) {
            throw new IllegalStateException("JDBC sink: cannot connect to " + url + ": " + e.getMessage(), e);
        }
    }

    private Connection connection() throws SQLException {
        // Reopens when the connection is closed or was dropped after a connection-class failure in
        // write.
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection(url, user, password);
            product = conn.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
        }
        return conn;
    }

    public synchronized void put(Collection<SinkRecord> records) throws Exception {
        for (SinkRecord r : records) {
            Map<String, Object> row = HttpBatchSinkConnector.payload(r);
            // a field that cannot be a column is refused here, so it does not stay buffered and fail each later write
            row.keySet().forEach(JdbcSinkConnector::ident);
            buffer.add(row);
        }
        // The batch size is a threshold, not a cap. With a size of 500, a put of 700 records
        // writes all 700 in one write.
        if (buffer.size() >= batchSize) write();
    }

    public synchronized void flush(Map<String, Object> offsets) throws Exception {
        write();
    }

    public synchronized void stop() throws Exception {
        // No final write is attempted when no connection is held.
        if (conn != null) write();
    }

    public synchronized void close() {
        // Unwritten rows are discarded, so flush or stop must come first to keep them.
        buffer.clear();
        if (conn != null) {
            try { conn.close(); } catch (SQLException e) { log.warn("JDBC sink {}: close failed: {}", connectorId, e.getMessage()); }
            conn = null;
        }
    }

    private void write() throws SQLException {
        if (buffer.isEmpty()) return;
        Connection c = connection();
        // The table's columns and types come only from the first buffered row.
        if (autoCreate && !tableChecked) createTable(c, buffer.get(0));
        tableChecked = true;
        boolean auto = c.getAutoCommit();
        // With auto-commit off, all groups commit or roll back together. The earlier setting is
        // restored in finally.
        c.setAutoCommit(false);
        try {
            int i = 0;
            while (i < buffer.size()) {
                List<String> cols = buffer.get(i).keySet().stream().map(JdbcSinkConnector::ident).toList();
                int j = i;
                while (j < buffer.size() && buffer.get(j).keySet().stream().toList().equals(cols)) j++;
                writeGroup(c, cols, buffer.subList(i, j));
                i = j;
            }
            c.commit();
            // The buffer is cleared only after a successful commit, so rolled-back rows are kept
            // for the next write.
            buffer.clear();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            // SQLState class 08 is a connection failure. The connection is closed and dropped so
            // that the next write reconnects.
            if (e instanceof SQLException s && s.getSQLState() != null && s.getSQLState().startsWith("08")) {
                try { c.close(); } catch (SQLException x) { log.warn("JDBC sink {}: close failed: {}", connectorId, x.getMessage()); }
                conn = null;
            }
            throw e;
        } finally {
            // Skipped when the connection was dropped, because a closed connection cannot take the
            // call.
            if (conn != null) c.setAutoCommit(auto);
        }
    }

    private void writeGroup(Connection c, List<String> cols, List<Map<String, Object>> rows) throws SQLException {
        // In INSERT mode pkFields may be empty, and then nothing is checked.
        for (String pk : pkFields) {
            if (!cols.contains(pk)) throw new SQLException("JDBC sink: record lacks primary-key field '" + pk + "'");
        }
        List<String> nonPk = cols.stream().filter(col -> !pkFields.contains(col)).toList();
        // When every column is a key column, the UPDATE sets the first key to itself so the SQL
        // stays valid. Columns [id] with key [id] give "SET id = ? WHERE id = ?".
        List<String> setCols = nonPk.isEmpty() && !pkFields.isEmpty() ? List.of(pkFields.get(0)) : nonPk;
        String insert = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                + cols.stream().map(x -> "?").collect(Collectors.joining(", ")) + ")";
        String update = "UPDATE " + table + " SET " + setCols.stream().map(x -> x + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + pkFields.stream().map(x -> x + " = ?").collect(Collectors.joining(" AND "));
        // Chosen by a substring match on the product name.
        boolean nativeUpsert = product.contains("postgres") || product.contains("mysql") || product.contains("mariadb");
        // Plain inserts and native upserts run as one JDBC batch. UPDATE mode, and UPSERT on other
        // databases, go row by row below.
        if (mode.equals("INSERT") || (mode.equals("UPSERT") && nativeUpsert)) {
            String sql = insert;
            if (mode.equals("UPSERT") && product.contains("postgres")) {
                // With key [id] and columns [id, name], this appends "ON CONFLICT (id) DO UPDATE
                // SET name = EXCLUDED.name". When all columns are keys, it appends DO NOTHING.
                sql += " ON CONFLICT (" + String.join(", ", pkFields) + ") DO "
                        + (nonPk.isEmpty() ? "NOTHING" : "UPDATE SET "
                        + nonPk.stream().map(x -> x + " = EXCLUDED." + x).collect(Collectors.joining(", ")));
            } else if (mode.equals("UPSERT") && nativeUpsert) {
                List<String> set = nonPk.isEmpty() ? List.of(pkFields.get(0)) : nonPk;
                // The MySQL/MariaDB form needs at least one assignment, so rows made only of key
                // columns reassign the first key.
                sql += " ON DUPLICATE KEY UPDATE " + set.stream().map(x -> x + " = VALUES(" + x + ")").collect(Collectors.joining(", "));
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Map<String, Object> row : rows) {
                    int k = 1;
                    for (String col : cols) bind(ps, k++, row.get(col));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return;
        }
        try (PreparedStatement up = c.prepareStatement(update); PreparedStatement in = c.prepareStatement(insert)) {
            for (Map<String, Object> row : rows) {
                int k = 1;
                for (String col : setCols) bind(up, k++, row.get(col));
                for (String col : pkFields) bind(up, k++, row.get(col));
                // The UPDATE is tried first. Only in UPSERT mode does a zero row count lead to an
                // INSERT; UPDATE mode passes over rows with no match.
                if (up.executeUpdate() == 0 && mode.equals("UPSERT")) {
                    k = 1;
                    for (String col : cols) bind(in, k++, row.get(col));
                    in.executeUpdate();
                }
            }
        }
    }

    private void bind(PreparedStatement ps, int i, Object v) throws SQLException {
        // Types.NULL binds a null without naming the column type.
        if (v == null) ps.setNull(i, Types.NULL);
        else if (v instanceof Map || v instanceof List) {
            // Nested maps and lists are stored as their JSON text.
            try { bindText(ps, i, MAPPER.writeValueAsString(v)); }
            catch (Exception e) { throw new SQLException("JDBC sink: cannot serialise value", e); }
        } else if (v instanceof String s) bindText(ps, i, s);
        else ps.setObject(i, v);
    }

    /** On PostgreSQL text is bound untyped so that the server casts it to the column's type (timestamp, jsonb, …). */
    private void bindText(PreparedStatement ps, int i, String s) throws SQLException {
        if (product.contains("postgres")) ps.setObject(i, s, Types.OTHER);
        else ps.setString(i, s);
    }

    private void createTable(Connection c, Map<String, Object> sample) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        boolean first = true;
        for (Map.Entry<String, Object> e : sample.entrySet()) {
            Object v = e.getValue();
            // Integer and Long map to BIGINT, other numbers to DOUBLE PRECISION, and booleans to
            // BOOLEAN. Everything else, null included, maps to TEXT.
            String type = v instanceof Integer || v instanceof Long ? "BIGINT"
                    : v instanceof Number ? "DOUBLE PRECISION" : v instanceof Boolean ? "BOOLEAN" : "TEXT";
            // Text key columns get a bounded VARCHAR(255) instead of TEXT.
            if (pkFields.contains(e.getKey()) && type.equals("TEXT")) type = "VARCHAR(255)";
            ddl.append(first ? "" : ", ").append(ident(e.getKey())).append(' ').append(type);
            first = false;
        }
        if (!pkFields.isEmpty()) ddl.append(", PRIMARY KEY (").append(String.join(", ", pkFields)).append(')');
        try (Statement st = c.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
    }
}
