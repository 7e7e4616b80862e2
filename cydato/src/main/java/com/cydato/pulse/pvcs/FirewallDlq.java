package com.cydato.pulse.pvcs;

import com.cydato.pulse.exception.PulseConfigException;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.SqlDialect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firewall Dead-Letter Queue — JDBC-backed store for rejected events.
 *
 * <p>Operations:
 * <ul>
 *   <li>{@link #enqueue(FirewallDlqEntry)} — add rejected event</li>
 *   <li>{@link #list(String, int)} — list by status</li>
 *   <li>{@link #get(String)} — get single entry</li>
 *   <li>{@link #markReinjected(String)} — mark after re-injection</li>
 *   <li>{@link #markDiscarded(String)} — mark as discarded</li>
 *   <li>{@link #delete(String)} — remove entry</li>
 *   <li>{@link #countByStatus()} — get counts</li>
 *   <li>{@link #purgeOlderThan(int)} — retention cleanup</li>
 * </ul>
 *
 */
public final class FirewallDlq implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(FirewallDlq.class);

    private final DataSource dataSource;

    private final AtomicLong totalEnqueued = new AtomicLong(0);
    private final AtomicLong totalReinjected = new AtomicLong(0);
    private final AtomicLong totalDiscarded = new AtomicLong(0);

    /** SQL dialect for this DLQ's backing database. */
    private final SqlDialect dialect;

    /**
     * Create a FirewallDlq backed by the given single JDBC connection,
     * wrapped in a {@link SingleConnectionDataSource}.
     *
     * @param connection a JDBC Connection (not null)
     * @throws NullPointerException if connection is null
     */
    public FirewallDlq(java.sql.Connection connection) {
        this(SingleConnectionDataSource.of(
            java.util.Objects.requireNonNull(connection, "connection must not be null")));
    }

    /**
     * Create a FirewallDlq backed by the given DataSource.
     *
     * @param dataSource the DataSource to use (not null)
     * @throws NullPointerException if dataSource is null
     */
    public FirewallDlq(DataSource dataSource) {
        this.dataSource = java.util.Objects.requireNonNull(dataSource, "dataSource");
        this.dialect = SqlDialect.forDataSource(dataSource);
        // The table and indexes are created here, so construction fails with PulseConfigException
        // if the database is unusable.
        initSchema();
    }

    private void initSchema() {
        try (java.sql.Connection conn = dataSource.getConnection(); java.sql.Statement stmt = conn.createStatement()) {
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS firewall_dlq (
                    event_id VARCHAR(64) PRIMARY KEY,
                    topic VARCHAR(255) NOT NULL,
                    payload BLOB,
                    rejected_by VARCHAR(64) NOT NULL,
                    reason VARCHAR(2048) NOT NULL,
                    source VARCHAR(64) NOT NULL DEFAULT 'unknown',
                    timestamp_ms BIGINT NOT NULL,
                    status VARCHAR(32) NOT NULL DEFAULT 'PENDING'
                )
                """);
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_dlq_status ON firewall_dlq(status)
                """);
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_dlq_timestamp ON firewall_dlq(timestamp_ms)
                """);
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to initialize FirewallDlq schema", e);
        }
    }

    /**
     * Add a rejected event to the DLQ.
     */
    public void enqueue(FirewallDlqEntry entry) {
        java.util.Objects.requireNonNull(entry, "entry must not be null");
        java.util.Objects.requireNonNull(entry.eventId(), "eventId must not be null");
        java.util.Objects.requireNonNull(entry.topic(), "topic must not be null");

        // Upsert on event_id means that enqueuing an id again overwrites the row, including its
        // status and timestamp.
        String sql = dialect.upsert("firewall_dlq",
            List.of("event_id"),
            List.of("topic", "payload", "rejected_by", "reason", "source", "timestamp_ms", "status"));

        try (java.sql.Connection conn = dataSource.getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            // Positions must match event_id followed by the value columns in the order passed to
            // upsert above.
            ps.setString(1, entry.eventId());
            ps.setString(2, entry.topic());
            ps.setBytes(3, entry.payload());
            ps.setString(4, entry.rejectedBy() != null ? entry.rejectedBy() : "unknown");
            ps.setString(5, entry.reason() != null ? entry.reason() : "");
            ps.setString(6, entry.source() != null ? entry.source() : "unknown");
            ps.setLong(7, entry.timestamp());
            // An explicit status on the entry is written as given, so enqueue can also store
            // non-PENDING rows.
            ps.setString(8, entry.status() != null ? entry.status() : "PENDING");
            ps.executeUpdate();
            totalEnqueued.incrementAndGet();
            log.debug("DLQ enqueue: eventId={} topic={} rejectedBy={}",
                entry.eventId(), entry.topic(), entry.rejectedBy());
        } catch (SQLException e) {
            // Failures are logged and not thrown. totalEnqueued counts successful writes only.
            log.error("Failed to enqueue DLQ entry {}: {}", entry.eventId(), e.getMessage());
        }
    }

    /**
     * List DLQ entries by status with limit.
     *
     * @param status filter by status (null = all)
     * @param limit maximum entries to return
     * @return list of entries
     */
    public List<FirewallDlqEntry> list(String status, int limit) {
        // Newest first. The limit is bound as a parameter, so its position depends on whether a
        // status filter is present.
        String sql = status != null
            ? "SELECT * FROM firewall_dlq WHERE status = ? ORDER BY timestamp_ms DESC LIMIT ?"
            : "SELECT * FROM firewall_dlq ORDER BY timestamp_ms DESC LIMIT ?";

        ArrayList<FirewallDlqEntry> entries = new ArrayList<>();
        try (java.sql.Connection conn = dataSource.getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            if (status != null) {
                ps.setString(1, status);
                ps.setInt(2, limit);
            } else {
                ps.setInt(1, limit);
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(fromResultSet(rs));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to list DLQ entries: {}", e.getMessage());
        }
        return entries;
    }

    /**
     * List all PENDING entries (convenience method).
     */
    public List<FirewallDlqEntry> listPending(int limit) {
        return list(FirewallDlqEntry.STATUS_PENDING, limit);
    }

    /**
     * Get a single DLQ entry by event ID.
     */
    public Optional<FirewallDlqEntry> get(String eventId) {
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(
                 "SELECT * FROM firewall_dlq WHERE event_id = ?")) {
            ps.setString(1, eventId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(fromResultSet(rs));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get DLQ entry {}: {}", eventId, e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Mark an entry as REINJECTED.
     */
    public boolean markReinjected(String eventId) {
        return updateStatus(eventId, FirewallDlqEntry.STATUS_REINJECTED, totalReinjected);
    }

    /**
     * Mark an entry as DISCARDED.
     */
    public boolean markDiscarded(String eventId) {
        return updateStatus(eventId, FirewallDlqEntry.STATUS_DISCARDED, totalDiscarded);
    }

    /**
     * Delete a DLQ entry by event ID.
     */
    public boolean delete(String eventId) {
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM firewall_dlq WHERE event_id = ?")) {
            ps.setString(1, eventId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Failed to delete DLQ entry {}: {}", eventId, e.getMessage());
            return false;
        }
    }

    /**
     * Count entries by status.
     */
    public Map<String, Long> countByStatus() {
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(
                 "SELECT status, COUNT(*) as cnt FROM firewall_dlq GROUP BY status");
             java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                counts.put(rs.getString("status"), rs.getLong("cnt"));
            }
        } catch (SQLException e) {
            log.error("Failed to count DLQ entries: {}", e.getMessage());
        }
        return counts;
    }

    /**
     * Count total DLQ entries.
     */
    public long count() {
        try (java.sql.Connection conn = dataSource.getConnection()) {
            try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM firewall_dlq")) {
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            // An error returns 0, the same value as an empty queue.
            log.error("Failed to count DLQ: {}", e.getMessage());
        }
        return 0;
    }

    /**
     * Purge entries older than the given number of days.
     *
     * @param retentionDays number of days to retain
     * @return number of entries purged
     */
    public int purgeOlderThan(int retentionDays) {
        // The cast to long comes before the multiplication. For example, 30 days is 2,592,000,000
        // ms, which is more than the int maximum of 2,147,483,647.
        long cutoffMs = System.currentTimeMillis() - ((long) retentionDays * 86_400_000L);
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(
                 "DELETE FROM firewall_dlq WHERE timestamp_ms < ? AND status != ?")) {
            ps.setLong(1, cutoffMs);
            ps.setString(2, FirewallDlqEntry.STATUS_PENDING); // never purge pending
            int deleted = ps.executeUpdate();
            if (deleted > 0) {
                log.info("DLQ purge: removed {} entries older than {} days", deleted, retentionDays);
            }
            return deleted;
        } catch (SQLException e) {
            log.error("Failed to purge DLQ: {}", e.getMessage());
            return 0;
        }
    }

    /** Total lifetime enqueued entries. */
    public long totalEnqueued() { return totalEnqueued.get(); }

    /** Total lifetime reinjected entries. */
    public long totalReinjected() { return totalReinjected.get(); }

    /** Total lifetime discarded entries. */
    public long totalDiscarded() { return totalDiscarded.get(); }

    @Override
    public void close() {
        // Connections are borrowed from the DataSource per operation and closed
        // in try-with-resources; caller owns the DataSource lifecycle.
    }

    // =========================================================================
    // Internal
    // =========================================================================

    private boolean updateStatus(String eventId, String newStatus, AtomicLong counter) {
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(
                 "UPDATE firewall_dlq SET status = ? WHERE event_id = ? AND status = ?")) {
            ps.setString(1, newStatus);
            ps.setString(2, eventId);
            ps.setString(3, FirewallDlqEntry.STATUS_PENDING);
            boolean updated = ps.executeUpdate() > 0;
            if (updated) counter.incrementAndGet();
            return updated;
        } catch (SQLException e) {
            log.error("Failed to update DLQ entry {} to {}: {}", eventId, newStatus, e.getMessage());
            return false;
        }
    }

    private static FirewallDlqEntry fromResultSet(java.sql.ResultSet rs) throws SQLException {
        return new FirewallDlqEntry(
            rs.getString("event_id"),
            rs.getString("topic"),
            rs.getBytes("payload"),
            rs.getString("rejected_by"),
            rs.getString("reason"),
            rs.getString("source"),
            rs.getLong("timestamp_ms"),
            rs.getString("status")
        );
    }
}
