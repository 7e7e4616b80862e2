/*
 * Reads rows from a table or a custom query over one JDBC connection and turns each row into a
 * JSON source record. The reading position lives in lastId and lastTs. read advances them row by
 * row, prepare binds them into the next query, and commit can seed them from stored offsets, but
 * only before the first poll. poll keeps the interval between queries, returns nothing once a BULK
 * read has finished, and asks read for up to maxRows rows. initialize must run before start and
 * poll, and poll, commit and close are synchronized around the shared position and connection.
 */
package com.cydato.connect.jdbc;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a table (or a custom query) over JDBC. Modes: BULK reads everything once;
 * INCREMENTING reads rows whose incrementing column passed the last value;
 * TIMESTAMP rows whose timestamp column passed the last timestamp;
 * TIMESTAMP_INCREMENTING both (timestamp, then id as tie-breaker). A custom query
 * names the last values with the placeholders {@code :lastId} and {@code :lastTs}.
 * Each row becomes one JSON record whose offset holds the last values.
 */
public class JdbcSourceConnector {

    private static final Logger log = LoggerFactory.getLogger(JdbcSourceConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String url;
    private String user;
    private String password;
    private String table;
    private String query;
    private String mode;
    private String incColumn;
    private String tsColumn;
    private String idPlaceholder;
    private String tsPlaceholder;
    private String topic;
    private long intervalMs;
    private int maxRows;
    private Connection conn;

    private Object lastId;
    /**
     * Held as Instant.toString text, which prepare parses back into a Timestamp.
     */
    private String lastTs;
    /**
     * Once true, commit stops moving the position, so offsets acknowledged later cannot rewind
     * reading.
     */
    private boolean polled;
    private boolean bulkDone;
    /**
     * Zero at first, so the first poll queries at once.
     */
    private long nextQueryAt;
    private final Map<String, Object> partition = new LinkedHashMap<>();

    public void initialize(ConnectorConfig c) {
        url = c.require("jdbc.url");
        user = c.getString("jdbc.username");
        password = c.getSecret("jdbc.password", "JDBC_PASSWORD");
        String t = c.getString("jdbc.source.table");
        // Reuses the sink's identifier check on each dot-separated part, since the name is placed
        // into generated SQL.
        table = t == null ? null : JdbcSinkConnector.qualified(t);
        query = c.getString("jdbc.source.query");
        if (table == null && query == null) {
            throw new IllegalArgumentException("JDBC source: 'jdbc.source.table' or 'jdbc.source.query' is required");
        }
        mode = c.getString("jdbc.source.mode", "BULK").toUpperCase(Locale.ROOT);
        String inc = c.getString("jdbc.source.incrementing.column");
        String ts = c.getString("jdbc.source.timestamp.column");
        // Column names are checked because they are placed into generated SQL text.
        incColumn = inc == null ? null : JdbcSinkConnector.ident(inc);
        tsColumn = ts == null ? null : JdbcSinkConnector.ident(ts);
        switch (mode) {
            case "BULK" -> { }
            case "INCREMENTING" -> need(incColumn, "jdbc.source.incrementing.column");
            case "TIMESTAMP" -> need(tsColumn, "jdbc.source.timestamp.column");
            case "TIMESTAMP_INCREMENTING" -> {
                need(incColumn, "jdbc.source.incrementing.column");
                need(tsColumn, "jdbc.source.timestamp.column");
            }
            default -> throw new IllegalArgumentException("JDBC source: unknown mode '" + mode + "'");
        }
        // The placeholder text can be configured and is replaced literally wherever it occurs in
        // the query.
        idPlaceholder = c.getString("jdbc.source.query.placeholder", ":lastId");
        tsPlaceholder = c.getString("jdbc.source.query.timestamp.placeholder", ":lastTs");
        // The topic defaults to the table name, or to "jdbc-query" for a custom query.
        topic = c.getString("jdbc.topic", table != null ? table : "jdbc-query");
        intervalMs = c.getLong("jdbc.source.poll.interval.ms", 5_000L);
        maxRows = Math.max(1, c.getInt("jdbc.source.batch.max.rows", 500));
        partition.put("url", url);
        partition.put("source", table != null ? table : query);
    }

    private static void need(String v, String key) {
        if (v == null) throw new IllegalArgumentException("JDBC source: this mode requires '" + key + "'");
    }

    public void start() {
        try {
            connection();
        } catch (SQLException e) {
            throw new IllegalStateException("JDBC source: cannot connect to " + url + ": " + e.getMessage(), e);
        }
    }

    private Connection connection() throws SQLException {
        if (conn == null || conn.isClosed()) conn = DriverManager.getConnection(url, user, password);
        return conn;
    }

    public synchronized List<SourceRecord> poll(Duration timeout) throws Exception {
        long wait = nextQueryAt - System.currentTimeMillis();
        if (bulkDone || wait > 0) {
            // Sleeps the remaining wait, capped at the timeout and at least 1 ms. After a finished
            // BULK read it sleeps the whole timeout. A 2500 ms wait with a 1000 ms timeout sleeps
            // 1000 ms.
            Thread.sleep(Math.max(1, Math.min(bulkDone ? timeout.toMillis() : wait, timeout.toMillis())));
            return List.of();
        }
        polled = true;
        // The extra row in the cap only matters in TIMESTAMP mode, where read uses it to spot rows
        // that go past maxRows.
        return read(maxRows + 1);
    }

    private List<SourceRecord> read(int cap) throws Exception {
        // Saved so that a retry with a larger cap can start again from the same position.
        Object fromId = lastId;
        String fromTs = lastTs;
        List<SourceRecord> out = new ArrayList<>();
        try (PreparedStatement ps = prepare(connection())) {
            ps.setMaxRows(mode.equals("TIMESTAMP") ? cap : maxRows);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    // Past maxRows, TIMESTAMP mode keeps reading only rows that share the last
                    // timestamp. The next query asks for timestamps greater than lastTs, so
                    // cutting a group in half would skip its rest. With maxRows 2 and timestamps
                    // t1, t2, t2, t3, it returns three rows and lastTs is t2.
                    if (mode.equals("TIMESTAMP") && out.size() >= maxRows) {
                        Timestamp next = rs.getTimestamp(tsColumn);
                        if (next == null || !next.toInstant().toString().equals(lastTs)) break;
                    }
                    Map<String, Object> row = new LinkedHashMap<>();
                    // Column labels become the JSON keys, and values are converted by jsonValue.
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), jsonValue(rs.getObject(i)));
                    Object id = incColumn == null ? null : rs.getObject(incColumn);
                    Timestamp ts = tsColumn == null ? null : rs.getTimestamp(tsColumn);
                    // Numeric ids other than BigDecimal are stored as long, so the offset holds a
                    // plain number. BigDecimal stays as it is.
                    if (id != null) lastId = id instanceof Number n && !(n instanceof BigDecimal) ? n.longValue() : id;
                    if (ts != null) lastTs = ts.toInstant().toString();
                    Map<String, Object> offset = new LinkedHashMap<>();
                    // The offset records the position after this row, so resuming from any
                    // committed record continues after it.
                    if (lastId != null) offset.put("incrementing", lastId);
                    if (lastTs != null) offset.put("timestamp", lastTs);
                    out.add(new SourceRecord(partition, offset, topic, id == null ? null : id.toString(),
                            MAPPER.writeValueAsBytes(row), Map.of(), ts != null ? ts.getTime() : System.currentTimeMillis()));
                }
            }
        } catch (SQLException e) {
            // A class 08 state closes the connection so the next read reconnects. Either way, the
            // next query waits one interval.
            if (e.getSQLState() != null && e.getSQLState().startsWith("08")) closeConnection();
            nextQueryAt = System.currentTimeMillis() + intervalMs;
            throw e;
        }
        // If every fetched row was kept, more rows with the boundary timestamp may follow. For
        // example, 501 rows with maxRows 500 restore the saved position and retry with cap 1002,
        // then 2004, until fewer rows than the cap arrive.
        if (mode.equals("TIMESTAMP") && out.size() == cap) {
            // rows sharing the batch's last timestamp may go on past the cap: read again with a larger one
            lastId = fromId;
            lastTs = fromTs;
            return read(cap * 2);
        }
        if (mode.equals("BULK")) bulkDone = true;
        else if (out.size() < maxRows) nextQueryAt = System.currentTimeMillis() + intervalMs;
        return out;
    }

    private PreparedStatement prepare(Connection c) throws SQLException {
        // Before any timestamp is known, the epoch is bound, so the first query takes every row
        // after it.
        Timestamp ts = lastTs == null ? new Timestamp(0) : Timestamp.from(Instant.parse(lastTs));
        // Before any id is known, custom queries and TIMESTAMP_INCREMENTING bind Long.MIN_VALUE,
        // which is below every long id.
        Object id = lastId == null ? Long.MIN_VALUE : lastId;
        if (query != null) {
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            String q = query;
            int i = 0;
            // Scans left to right, replacing each placeholder with ? and recording its value in
            // order. "id > :lastId AND ts > :lastTs" becomes "id > ? AND ts > ?" with params [id,
            // ts].
            while (i < q.length()) {
                if (q.startsWith(idPlaceholder, i)) { sql.append('?'); params.add(id); i += idPlaceholder.length(); }
                else if (q.startsWith(tsPlaceholder, i)) { sql.append('?'); params.add(ts); i += tsPlaceholder.length(); }
                else sql.append(q.charAt(i++));
            }
            PreparedStatement ps = c.prepareStatement(sql.toString());
            for (int k = 0; k < params.size(); k++) ps.setObject(k + 1, params.get(k));
            return ps;
        }
        String sql = switch (mode) {
            // The first INCREMENTING query has no WHERE clause, so it reads from the lowest id up
            // to maxRows.
            case "INCREMENTING" -> "SELECT * FROM " + table + (lastId == null ? "" : " WHERE " + incColumn + " > ?")
                    + " ORDER BY " + incColumn;
            case "TIMESTAMP" -> "SELECT * FROM " + table + " WHERE " + tsColumn + " > ? ORDER BY " + tsColumn;
            // Comparing the pair (timestamp, id) in the same order as the sort resumes exactly
            // after the last row, even when many rows share a timestamp.
            case "TIMESTAMP_INCREMENTING" -> "SELECT * FROM " + table + " WHERE " + tsColumn + " > ? OR ("
                    + tsColumn + " = ? AND " + incColumn + " > ?) ORDER BY " + tsColumn + ", " + incColumn;
            default -> "SELECT * FROM " + table;
        };
        PreparedStatement ps = c.prepareStatement(sql);
        switch (mode) {
            case "INCREMENTING" -> { if (lastId != null) ps.setObject(1, lastId); }
            case "TIMESTAMP" -> ps.setTimestamp(1, ts);
            case "TIMESTAMP_INCREMENTING" -> { ps.setTimestamp(1, ts); ps.setTimestamp(2, ts); ps.setObject(3, id); }
            default -> { }
        }
        return ps;
    }

    static Object jsonValue(Object v) {
        // Types that JSON holds natively pass through unchanged.
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        // Converted to the same instant text used for lastTs.
        if (v instanceof Timestamp t) return t.toInstant().toString();
        // Binary columns become Base64 text.
        if (v instanceof byte[] b) return Base64.getEncoder().encodeToString(b);
        return v.toString();
    }

    /** Moves the cursor to a committed offset; before the first poll this seeds where reading resumes. */
    public synchronized void commit(List<SourceOffset> offsets) {
        // Ignored once polling has begun. Only the last offset in the list counts.
        if (offsets.isEmpty() || polled) return;
        Map<String, Object> off = offsets.get(offsets.size() - 1).offset();
        // The stored value is kept as read from the offset, which need not be a long.
        if (off.get("incrementing") != null) lastId = off.get("incrementing");
        if (off.get("timestamp") != null) lastTs = off.get("timestamp").toString();
        log.debug("JDBC source resumes after {}", off);
    }

    /**
     * Does nothing. The connection is closed only by close or after a connection-class failure in
     * read.
     */
    public void stop() {
    }

    public synchronized void close() {
        closeConnection();
    }

    /**
     * Errors on close are ignored, and conn is nulled so that a later connection() call opens a
     * new one.
     */
    private void closeConnection() {
        if (conn != null) {
            try { conn.close(); } catch (SQLException ignored) { /* closing */ }
            conn = null;
        }
    }
}
