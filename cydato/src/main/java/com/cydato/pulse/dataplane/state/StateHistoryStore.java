package com.cydato.pulse.dataplane.state;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-write state-history event store — a time-stamped, seq-ordered event log.
 *
 * <p>Every state mutation is an immutable event row
 * {@code (org_id, agent_id, state_key, ts_epoch_ms, seq, value_json, change_type, event_id)}.
 * "State" at any instant is the latest row at-or-before that instant for the key
 * (the as-of query).</p>
 *
 * <p>{@code seq} is assigned from an in-memory atomic counter seeded from
 * {@code MAX(seq)} at construction, so within one process it is strictly increasing.
 * {@code ts_epoch_ms} is the caller's wall clock; the as-of query
 * ({@code ts_epoch_ms <= :T}) and pruning ({@code ts_epoch_ms < cutoff}) predicate on
 * it, and {@code seq} breaks ties between rows with equal timestamps. The counter is
 * process-local: several processes sharing one table can hand out the same {@code seq},
 * which the {@code PRIMARY KEY (seq)} then rejects.</p>
 *
 * <p>Writes from the live path go through {@link #submit}, which queues the row for a
 * daemon writer thread; {@link #append} writes synchronously.</p>
 *
 * <p>DB-agnostic JDBC. Schema:</p>
 *
 * <pre>
 * CREATE TABLE pulse_state_history (
 *   org_id       VARCHAR(64)  NOT NULL,   -- tenancy column; '' when none
 *   agent_id     VARCHAR(255) NOT NULL,
 *   state_key    VARCHAR(512) NOT NULL,
 *   ts_epoch_ms  BIGINT       NOT NULL,   -- wall-clock ms
 *   seq          BIGINT       NOT NULL,   -- per-process ordering tiebreaker
 *   value_json   TEXT,                    -- JSON of the written value; NULL on DELETE
 *   change_type  VARCHAR(16)  NOT NULL,   -- PUT | DELETE
 *   event_id     VARCHAR(64),             -- optional upstream event correlation
 *   PRIMARY KEY (seq)
 * );
 * CREATE INDEX idx_state_history_lookup
 *      ON pulse_state_history (org_id, agent_id, state_key, ts_epoch_ms);
 * CREATE INDEX idx_state_history_prune
 *      ON pulse_state_history (ts_epoch_ms);
 * </pre>
 */
public final class StateHistoryStore implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StateHistoryStore.class);

    /** change_type discriminator for a put (state assigned/updated). */
    public static final String CHANGE_PUT = "PUT";
    /** change_type discriminator for a delete (state removed). */
    public static final String CHANGE_DELETE = "DELETE";

    private final DataSource dataSource;
    // Process-local sequence, seeded from MAX(seq); atomic so the synchronous
    // append path and the drain thread never hand out the same value.
    private final AtomicLong seqGen;

    /**
     * One historical event row.
     *
     * @param agentId        agent identity
     * @param key            state key
     * @param timestampEpochMillis event wall-clock ms
     * @param seq            per-process ordering tiebreaker
     * @param valueJson      written value as JSON, or {@code null} for a DELETE
     * @param changeType     {@link #CHANGE_PUT} or {@link #CHANGE_DELETE}
     * @param eventId        optional upstream event correlation id (nullable)
     */
    public record HistoryRow(String agentId,
                             String key,
                             long timestampEpochMillis,
                             long seq,
                             String valueJson,
                             String changeType,
                             String eventId) {}

    /**
     * Staged async-write row. One per {@link #submit} call; the drain thread
     * writes it through {@link #append}, which assigns the seq.
     */
    private record Pending(String orgId, String agentId, String key,
                           long ts, String valueJson, String changeType, String eventId) {
    }

    private final BlockingQueue<Pending> queue = new ArrayBlockingQueue<>(50_000);
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong processed = new AtomicLong();
    private final Thread writer;
    private volatile boolean running = true;

    /**
     * Each instance runs DDL and starts its own writer thread, so it should be closed once.
     */
    public StateHistoryStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // Order matters: the table must exist before MAX(seq) is read, and seqGen must be set
        // before the writer starts, since the writer's append uses it.
        ensureSchema();
        this.seqGen = new AtomicLong(readMaxSeq());
        this.writer = new Thread(this::drainLoop, "pulse-state-history-writer");
        // A daemon thread does not keep the JVM alive if close() is never called.
        this.writer.setDaemon(true);
        this.writer.start();
    }

    private void ensureSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // IF NOT EXISTS keeps existing rows on restart, but it also means an edit to this DDL
            // does not change a table that already exists.
            st.execute("CREATE TABLE IF NOT EXISTS pulse_state_history (\n"
                    + "    org_id VARCHAR(64) NOT NULL,\n"
                    + "    agent_id VARCHAR(255) NOT NULL,\n"
                    + "    state_key VARCHAR(512) NOT NULL,\n"
                    + "    ts_epoch_ms BIGINT NOT NULL,\n"
                    + "    seq BIGINT NOT NULL,\n"
                    + "    value_json TEXT,\n"
                    + "    change_type VARCHAR(16) NOT NULL,\n"
                    + "    event_id VARCHAR(64),\n"
                    + "    PRIMARY KEY (seq)\n"
                    + ")\n");
            // Column order matches the equality filters of the as-of and range queries, followed
            // by the ts_epoch_ms range and sort.
            st.execute("CREATE INDEX IF NOT EXISTS idx_state_history_lookup\n"
                    + "ON pulse_state_history (org_id, agent_id, state_key, ts_epoch_ms)\n");
            // Serves prune, which filters on ts_epoch_ms alone across every org and agent.
            st.execute("CREATE INDEX IF NOT EXISTS idx_state_history_prune\n"
                    + "ON pulse_state_history (ts_epoch_ms)\n");
        } catch (SQLException e) {
            // Construction fails outright when the schema cannot be created.
            throw new IllegalStateException("Failed to create pulse_state_history schema", e);
        }
    }

    private long readMaxSeq() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(seq), 0) FROM pulse_state_history")) {
            // COALESCE turns an empty table into 0, so the first seq handed out is 1.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            // A failure reading MAX(seq) fails construction instead of seeding the counter at 0.
            throw new IllegalStateException("Failed to read pulse_state_history max seq", e);
        }
    }

    /**
     * Append one event row synchronously. Assigns a fresh {@code seq}.
     *
     * @param orgId     tenancy id ({@code null} is stored as {@code ""})
     * @param agentId   agent identity
     * @param key       state key
     * @param tsEpochMillis event wall-clock ms
     * @param valueJson written value as JSON, or {@code null} for a DELETE
     * @param changeType {@link #CHANGE_PUT} or {@link #CHANGE_DELETE}
     * @param eventId   optional upstream event correlation id
     */
    public void append(String orgId, String agentId, String key, long tsEpochMillis,
                       String valueJson, String changeType, String eventId) {
        // agentId and key must be non-null; valueJson and eventId may be null. changeType is not
        // checked here, but its column is NOT NULL.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(key, "key");
        // seq breaks ties between appends with the same ts_epoch_ms.
        long seq = seqGen.incrementAndGet();
        String sql = "INSERT INTO pulse_state_history (org_id, agent_id, state_key, ts_epoch_ms, seq,"
                + " value_json, change_type, event_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // seq is drawn before the insert, so a failed insert leaves a gap; values increase within
        // a process but are not contiguous.
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // null org is stored as "" because every read maps null the same way, and SQL = never
            // matches a NULL column.
            ps.setString(1, orgId == null ? "" : orgId);
            ps.setString(2, agentId);
            ps.setString(3, key);
            ps.setLong(4, tsEpochMillis);
            ps.setLong(5, seq);
            ps.setString(6, valueJson);
            ps.setString(7, changeType);
            ps.setString(8, eventId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // On the submit path this exception is caught by the writer thread and logged at
            // debug.
            throw new IllegalStateException("Failed to append state history row for " + agentId + "/" + key, e);
        }
    }

    /**
     * Async append — never blocks the caller. Stages the row onto a bounded
     * in-memory queue; a daemon writer drains it via {@link #append}. If the
     * queue is full, the row is dropped and {@link #droppedCount()} is
     * incremented. Ignored once the store is closed.
     */
    public void submit(String orgId, String agentId, String key, long ts,
                       String valueJson, String changeType, String eventId) {
        // After close, rows are discarded without being counted in dropped or submitted.
        if (!running) return;
        Pending p = new Pending(orgId, agentId, key, ts, valueJson, changeType, eventId);
        // offer never blocks; a rejected row counts as dropped, not submitted, so flush does not
        // wait for it.
        if (queue.offer(p)) {
            submitted.incrementAndGet();
        } else {
            dropped.incrementAndGet();
        }
    }

    private void drainLoop() {
        while (running || !queue.isEmpty()) {
            Pending p;
            try {
                // The 200 ms timeout lets the loop re-check running while nothing is being
                // submitted.
                p = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // close() interrupts this thread to wake a blocked poll; the loop then goes on to
                // write the rows still queued. Any other interrupt restores the flag and exits.
                if (running) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            // The poll timed out with nothing queued.
            if (p == null) continue;
            try {
                append(p.orgId(), p.agentId(), p.key(), p.ts(),
                       p.valueJson(), p.changeType(), p.eventId());
            } catch (RuntimeException dbError) {
                // Best-effort: a failed row is logged and skipped so the
                // drain thread never crashes.
                log.debug("state-history writer dropped a row: {}", dbError.getMessage());
            } finally {
                // Counted in finally so a failed row still advances processed; otherwise flush
                // would wait the full 5 s after any DB error.
                processed.incrementAndGet();
            }
        }
    }

    /**
     * Block, for at most 5 seconds, until every row submitted so far has been
     * processed by the writer.
     */
    public void flush() {
        // The target is taken once, so rows submitted after this call are not waited for.
        long target = submitted.get();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Returns after 5 s with no indication if rows are still pending.
        while (processed.get() < target && System.nanoTime() < deadline) {
            try { Thread.sleep(5); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Counts only rows refused by a full queue; rows the writer fails to insert are not included.
     */
    public long droppedCount() {
        return dropped.get();
    }

    @Override
    public void close() {
        // submit stops accepting first, then the interrupt wakes a blocked poll, then join waits
        // up to 2 s. The DataSource is not closed here.
        running = false;
        writer.interrupt();
        try { writer.join(2_000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    // ─── as-of reads ──────────────────────────────────────────────────────────
    // The as-of value for a key is its latest row at-or-before the instant,
    // ordered by ts_epoch_ms and then seq.

    /**
     * The JSON value the key held at the instant {@code asOfEpochMillis}, or
     * {@code null} if it had no row then or its latest row at-or-before the
     * instant is a DELETE.
     *
     * <p>The latest row is the one with the greatest
     * {@code ts_epoch_ms <= asOfEpochMillis} and, among ties, the greatest
     * {@code seq}.</p>
     */
    public String valueAsOf(String orgId, String agentId, String key, long asOfEpochMillis) {
        HistoryRow row = latestAsOf(orgId, agentId, key, asOfEpochMillis);
        // A missing key and a deleted key both yield null; use latestAsOf to tell them apart.
        if (row == null || CHANGE_DELETE.equals(row.changeType())) {
            return null;
        }
        return row.valueJson();
    }

    /**
     * Whether the key existed at the instant — i.e. its latest row at-or-before
     * the instant is not a DELETE. Returns {@code false} when there is no row
     * at-or-before the instant.
     */
    public boolean existedAsOf(String orgId, String agentId, String key, long asOfEpochMillis) {
        HistoryRow row = latestAsOf(orgId, agentId, key, asOfEpochMillis);
        return row != null && !CHANGE_DELETE.equals(row.changeType());
    }

    /**
     * The latest event row at-or-before the instant for one (agent, key), or
     * {@code null} if none. A DELETE row is returned as-is.
     */
    public HistoryRow latestAsOf(String orgId, String agentId, String key, long asOfEpochMillis) {
        // A later ts_epoch_ms always wins over a higher seq; seq orders only rows with equal
        // timestamps.
        String sql = "SELECT ts_epoch_ms, seq, value_json, change_type, event_id FROM pulse_state_history"
                + " WHERE org_id = ? AND agent_id = ? AND state_key = ? AND ts_epoch_ms <= ?"
                + " ORDER BY ts_epoch_ms DESC, seq DESC LIMIT 1";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // Uses the same null-to-"" mapping as append, so rows written with a null org are
            // found.
            ps.setString(1, orgId == null ? "" : orgId);
            ps.setString(2, agentId);
            ps.setString(3, key);
            ps.setLong(4, asOfEpochMillis);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // agentId and key come from the arguments, not the row; org is not carried in
                // HistoryRow.
                return new HistoryRow(agentId, key,
                        rs.getLong(1), rs.getLong(2),
                        rs.getString(3), rs.getString(4), rs.getString(5));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed state as-of lookup for " + agentId + "/" + key, e);
        }
    }

    /**
     * All change events for one (agent, key) whose timestamp lies in
     * {@code [fromEpochMillis, toEpochMillis]}, timestamp-ascending with
     * {@code seq} as the tiebreak. Spans PUT and DELETE.
     *
     * @param limit maximum rows to return; {@code 0} or negative = 1000 (hard cap 10000)
     */
    public List<HistoryRow> historyRange(String orgId, String agentId, String key,
                                         long fromEpochMillis, long toEpochMillis, int limit) {
        // Example: limit 0 gives 1000, limit 50000 gives 10000, limit 250 gives 250.
        int cap = limit <= 0 ? 1000 : Math.min(limit, 10_000);
        String sql = "SELECT ts_epoch_ms, seq, value_json, change_type, event_id FROM pulse_state_history"
                + " WHERE org_id = ? AND agent_id = ? AND state_key = ?"
                + " AND ts_epoch_ms >= ? AND ts_epoch_ms <= ?"
                + " ORDER BY ts_epoch_ms ASC, seq ASC LIMIT ?";
        List<HistoryRow> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, orgId == null ? "" : orgId);
            ps.setString(2, agentId);
            ps.setString(3, key);
            ps.setLong(4, fromEpochMillis);
            ps.setLong(5, toEpochMillis);
            ps.setInt(6, cap);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new HistoryRow(agentId, key,
                            rs.getLong(1), rs.getLong(2),
                            rs.getString(3), rs.getString(4), rs.getString(5)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed history-range lookup for " + agentId + "/" + key, e);
        }
        return out;
    }

    // ─── retention ────────────────────────────────────────────────────────────
    // Retention is time-only: prune deletes rows older than a wall-clock cutoff.
    // It is not scheduled here; the caller decides when to invoke it.

    /**
     * Delete every row older than the cutoff timestamp ({@code ts_epoch_ms < cutoff}).
     * Returns the number of rows removed.
     */
    public int prune(long beforeEpochMillis) {
        // Strict <: with cutoff 1000, a row at 999 is removed and one at 1000 kept. If a key's
        // last PUT before a later instant is pruned, the as-of reads then report it absent.
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "DELETE FROM pulse_state_history WHERE ts_epoch_ms < ?")) {
            ps.setLong(1, beforeEpochMillis);
            // Applies across every org and agent in the table.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to prune state history", e);
        }
    }

    /**
     * Total event rows currently retained across all agents/keys; 0 if the
     * count cannot be read.
     */
    public long count() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pulse_state_history")) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            // A read error returns 0, the same as an empty table.
            return 0L;
        }
    }
}
