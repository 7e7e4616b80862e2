/*
 * Captures table changes over JDBC by polling and hands each caller a new cursor to pass back on
 * its next call, so the engine itself keeps only a primary-key cache, per-table idle deadlines and
 * one shared connection. pollOnce validates the table name, skips tables still idling, turns an
 * unread cursor into either a snapshot start or a cursor at the table's end, and then calls read.
 * read builds a query for the configured mode, turns each row into a ChangeEvent and moves the
 * cursor past it. The public methods are synchronized, so the single connection is used by one
 * call at a time. Because connection() opens the connection lazily, pollOnce also works before
 * start.
 */
package com.cydato.connect.cdc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CdcEngine} that captures changes by polling over JDBC: in
 * {@code incrementing} mode rows whose id passed the cursor (inserts), in
 * {@code timestamp} / {@code hybrid} mode rows whose timestamp column passed it
 * (an id above the highest seen is an insert, else an update). Deletes are not
 * visible to polling. With the snapshot enabled a table's first polls read it
 * whole as SNAPSHOT events; without, the cursor starts at the table's current end.
 */
public class JdbcPollingCdcEngine implements CdcEngine {

    private static final Logger log = LoggerFactory.getLogger(JdbcPollingCdcEngine.class);
    /**
     * Only a bare or schema-qualified identifier may be used, because the table name is
     * concatenated into the SQL text.
     */
    private static final Pattern TABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    /**
     * Column names are concatenated into the SQL text as well, so they must be plain identifiers.
     */
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final CdcConnectorConfig config;
    /**
     * Primary-key columns per table, looked up on first read and kept for the engine's life, even
     * when the list is empty.
     */
    private final Map<String, List<String>> primaryKeys = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which pollOnce returns the caller's cursor without querying; this
     * is set after a read finds no rows.
     */
    private final Map<String, Long> idleUntil = new ConcurrentHashMap<>();
    /**
     * The one connection shared by all tables; it is set back to null by closeQuietly so the next
     * connection() call reopens it.
     */
    private Connection conn;

    public JdbcPollingCdcEngine(CdcConnectorConfig config) {
        this.config = config;
        // Both configured columns are checked here, at construction, so that a bad name fails
        // before any query is built.
        for (String c : List.of(config.incrementingColumn(), config.timestampColumn())) {
            if (!COLUMN.matcher(c).matches()) throw new IllegalArgumentException("CDC: invalid column name '" + c + "'");
        }
    }

    @Override
    public synchronized void start() {
        try {
            // Connecting eagerly turns a bad URL or bad credentials into a terminal error at
            // startup rather than at the first poll.
            connection();
            log.info("JDBC polling CDC engine '{}' connected (mode={}, tables={})", config.name(), config.mode(), config.tables());
        } catch (SQLException e) {
            throw new CdcEngineException("CDC: cannot connect: " + e.getMessage(), true, e);
        }
    }

    private Connection connection() throws SQLException {
        // A missing or closed connection is reopened, which is how the engine recovers after
        // closeQuietly.
        if (conn == null || conn.isClosed()) conn = DriverManager.getConnection(config.jdbcUrl(), config.user(), config.password());
        return conn;
    }

    @Override
    public synchronized PollResult pollOnce(String table, CdcCursor cursor, int chunkSize) {
        if (!TABLE.matcher(table).matches()) throw new CdcEngineException("CDC: invalid table name '" + table + "'", true, null);
        // Backoff example: with pollIntervalMs 1000 and an empty read at time 5000, every poll of
        // that table before 6000 returns the same cursor.
        if (System.currentTimeMillis() < idleUntil.getOrDefault(table, 0L)) return new PollResult(List.of(), cursor);
        try {
            Connection c = connection();
            // An unread cursor either starts a snapshot from the first row or, when snapshots are
            // off, jumps to the current end with no events.
            if (!cursor.initialised()) {
                if (config.snapshotEnabled()) {
                    cursor = new CdcCursor(null, null, null, true, false);
                } else {
                    return new PollResult(List.of(), tail(c, table));
                }
            }
            // A cap of one row above the chunk lets timestamp mode see whether rows sharing the
            // last timestamp go on past the chunk.
            int chunk = Math.max(1, chunkSize);
            return read(c, table, cursor, chunk, chunk + 1);
        } catch (SQLException e) {
            String state = e.getSQLState() == null ? "" : e.getSQLState();
            // The SQLSTATE classes 42 (syntax or access rule), 28 (authorization) and 3D (catalog)
            // are treated as terminal, since repeating the same query cannot fix them.
            boolean terminal = state.startsWith("42") || state.startsWith("28") || state.startsWith("3D");
            // Class 08 is a connection failure, so the connection is dropped and the next poll
            // reconnects.
            if (state.startsWith("08")) closeQuietly();
            throw new CdcEngineException("CDC poll of " + table + " failed: " + e.getMessage(), terminal, e);
        }
    }

    private boolean incrementing() {
        return config.mode().equals("incrementing");
    }

    /** Timestamp mode: the cursor is the timestamp alone, so a poll must not end amid rows that share one. */
    private boolean byTimestamp() {
        return !incrementing() && !config.mode().equals("hybrid");
    }

    /** Cursor at the table's current end, so only later changes are read. */
    private CdcCursor tail(Connection c, String table) throws SQLException {
        // Incrementing mode tails by the maximum id alone; the other modes take the maximum
        // timestamp and the maximum id, so later ids compare as inserts.
        String col = incrementing() ? config.incrementingColumn() : config.timestampColumn();
        try (PreparedStatement ps = c.prepareStatement("SELECT MAX(" + col + ")"
                + (incrementing() ? "" : ", MAX(" + config.incrementingColumn() + ")") + " FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            if (incrementing()) {
                Object max = normalise(rs.getObject(1));
                return new CdcCursor(max, null, max, true, true);
            }
            Timestamp ts = rs.getTimestamp(1);
            Object maxId = normalise(rs.getObject(2));
            // On an empty table MAX yields NULL, so the cursor stays null and the next read scans
            // without a WHERE clause, with snapshotDone already true.
            return new CdcCursor(maxId, ts == null ? null : ts.toInstant().toString(), maxId, true, true);
        } catch (SQLException e) {
            if (!incrementing() && e.getSQLState() != null && e.getSQLState().startsWith("42")) {
                // table without an id column: tail by timestamp only
                try (PreparedStatement ps = c.prepareStatement("SELECT MAX(" + config.timestampColumn() + ") FROM " + table);
                     ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    Timestamp ts = rs.getTimestamp(1);
                    // With highestId null, every later row is classed as an INSERT.
                    return new CdcCursor(null, ts == null ? null : ts.toInstant().toString(), null, true, true);
                }
            }
            throw e;
        }
    }

    private PollResult read(Connection c, String table, CdcCursor cur, int chunk, int cap) throws SQLException {
        String inc = config.incrementingColumn();
        String tsCol = config.timestampColumn();
        String sql;
        if (incrementing()) {
            sql = "SELECT * FROM " + table + (cur.lastId() == null ? "" : " WHERE " + inc + " > ?") + " ORDER BY " + inc;
        } else if (config.mode().equals("hybrid")) {
            // Hybrid mode resumes by the pair (timestamp, id); for example, a cursor at timestamp
            // T and id 7 reads rows after T plus rows at T with an id above 7.
            sql = "SELECT * FROM " + table + (cur.lastTimestamp() == null ? "" : " WHERE " + tsCol + " > ? OR ("
                    + tsCol + " = ? AND " + inc + " > ?)") + " ORDER BY " + tsCol + ", " + inc;
        } else {
            sql = "SELECT * FROM " + table + (cur.lastTimestamp() == null ? "" : " WHERE " + tsCol + " > ?") + " ORDER BY " + tsCol;
        }
        List<ChangeEvent> events = new ArrayList<>();
        Object lastId = cur.lastId();
        String lastTs = cur.lastTimestamp();
        Object highest = cur.highestId();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // Only timestamp mode fetches up to the cap, because only there can the loop take rows
            // past the chunk.
            ps.setMaxRows(byTimestamp() ? cap : chunk);
            if (incrementing() && cur.lastId() != null) {
                ps.setObject(1, cur.lastId());
            } else if (!incrementing() && cur.lastTimestamp() != null) {
                // The cursor stores the timestamp as an ISO-8601 Instant string, so it is parsed
                // back here.
                Timestamp ts = Timestamp.from(Instant.parse(cur.lastTimestamp()));
                ps.setTimestamp(1, ts);
                if (config.mode().equals("hybrid")) {
                    ps.setTimestamp(2, ts);
                    // With no id in the cursor, Long.MIN_VALUE lets every row at the cursor's
                    // timestamp pass the id test.
                    ps.setObject(3, cur.lastId() == null ? Long.MIN_VALUE : cur.lastId());
                }
            }
            List<String> pk = primaryKey(c, table);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // Labels are lowercased so the lowercased configured column names and
                    // primary-key names find their values.
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    Object id = normalise(row.get(inc.toLowerCase()));
                    Object tsValue = row.get(tsCol.toLowerCase());
                    // Only java.sql.Timestamp values count; a timestamp column of any other type
                    // leaves ts null, so the time is not advanced.
                    Timestamp ts = tsValue instanceof Timestamp t ? t : null;
                    // Example with chunk 2 and rows at A,B,B,C: the cap of 3 returns A,B,B, and
                    // the third B is kept because it shares lastTs; 3 rows equal the cap, so the
                    // read repeats with cap 6, which stops before C.
                    if (events.size() >= chunk && (ts == null || !ts.toInstant().toString().equals(lastTs))) break;
                    ChangeEvent.Operation op;
                    // Rows read before the snapshot finishes are SNAPSHOT; after that, an id above
                    // the highest seen (or no id to compare) is an INSERT and anything else is an
                    // UPDATE.
                    if (!cur.snapshotDone()) op = ChangeEvent.Operation.SNAPSHOT;
                    else if (incrementing() || id == null || highest == null || compare(id, highest) > 0) op = ChangeEvent.Operation.INSERT;
                    else op = ChangeEvent.Operation.UPDATE;
                    if (id != null && (highest == null || compare(id, highest) > 0)) highest = id;
                    if (id != null) lastId = id;
                    if (ts != null) lastTs = ts.toInstant().toString();
                    Map<String, Object> key = new LinkedHashMap<>();
                    for (String k : pk) key.put(k, row.get(k));
                    // A table without a primary key is keyed by its incrementing column, when that
                    // column has a value.
                    if (key.isEmpty() && id != null) key.put(inc.toLowerCase(), id);
                    events.add(new ChangeEvent(op, table, null, row, key,
                            ts != null ? ts.getTime() : System.currentTimeMillis()));
                }
            }
        }
        // rows sharing the chunk's last timestamp may go on past the cap: read again with a larger one
        if (byTimestamp() && events.size() == cap) return read(c, table, cur, chunk, cap * 2);
        // A read returning fewer rows than the chunk reached the table's end, so the snapshot is
        // finished; for example, 120 rows against a chunk of 500.
        boolean snapshotDone = cur.snapshotDone() || events.size() < chunk;
        // An empty read starts the idle period checked in pollOnce.
        if (events.isEmpty()) idleUntil.put(table, System.currentTimeMillis() + config.pollIntervalMs());
        return new PollResult(events, new CdcCursor(lastId, lastTs, highest, true, snapshotDone));
    }

    private List<String> primaryKey(Connection c, String table) throws SQLException {
        List<String> cached = primaryKeys.get(table);
        if (cached != null) return cached;
        // A qualified name is split at its first dot into a schema and a table name.
        String schema = table.contains(".") ? table.substring(0, table.indexOf('.')) : null;
        String name = table.contains(".") ? table.substring(table.indexOf('.') + 1) : table;
        List<String> cols = new ArrayList<>();
        DatabaseMetaData md = c.getMetaData();
        // Metadata lookups match names by exact case, so the name is tried as given, then
        // lowercased, then uppercased; the schema follows the database's own identifier case.
        for (String n : List.of(name, name.toLowerCase(), name.toUpperCase())) {
            try (ResultSet rs = md.getPrimaryKeys(null, schema == null ? null : (md.storesUpperCaseIdentifiers()
                    ? schema.toUpperCase() : md.storesLowerCaseIdentifiers() ? schema.toLowerCase() : schema), n)) {
                while (rs.next()) cols.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            if (!cols.isEmpty()) break;
        }
        // An empty result is cached too, so a table without a key is not looked up again.
        primaryKeys.put(table, List.copyOf(cols));
        return cols;
    }

    private static Object normalise(Object v) {
        // Integer-like numbers become long, so that for example an Integer 42 and a Long 42
        // compare as equal; BigDecimal values are left as they are.
        return v instanceof Number n && !(n instanceof BigDecimal) ? n.longValue() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // Numbers are compared through BigDecimal of their string form, so 10L against 9.5 gives a
        // positive result.
        if (a instanceof Number x && b instanceof Number y) return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        if (a instanceof Comparable ca && a.getClass().isInstance(b)) return ca.compareTo(b);
        // Values of unrelated types fall back to string order, in which "10" sorts before "9".
        return a.toString().compareTo(b.toString());
    }

    @Override
    public synchronized void close() {
        closeQuietly();
    }

    private void closeQuietly() {
        if (conn != null) {
            // Errors while closing are ignored; conn is cleared in any case, so that connection()
            // reopens it.
            try { conn.close(); } catch (SQLException ignored) { /* closing */ }
            conn = null;
        }
    }
}
