package com.cydato.pulse.dataplane.topic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>PulseTopicMappingStore — JDBC-backed store of
 * {@link PulseTopicMapping} rows.</h2>
 *
 * <p>Each operation opens a short-lived JDBC connection from the injected
 * {@link DataSource} rather than holding a long-lived connection per store
 * instance. The {@code DataSource} is lifecycle-managed by the caller.</p>
 *
 * <h3>Concurrency</h3>
 * <p>The store is stateless beyond the DataSource reference; each call
 * acquires its own connection.</p>
 *
 * <h3>Behaviour</h3>
 * <ul>
 *   <li>{@link #find} returns {@link Optional#empty()} on miss.</li>
 *   <li>{@link #update} returns {@code false} on miss.</li>
 *   <li>{@link #upsert} overwrites any existing row at the same key.</li>
 *   <li>{@link #listForOrg} returns a {@link java.util.Set} ordered by
 *       {@code logical_name}.</li>
 *   <li>{@link #deleteForOrg} returns the number of rows removed.</li>
 *   <li>SQL failures surface as {@link IllegalStateException}.</li>
 * </ul>
 */
public final class PulseTopicMappingStore {

    private static final Logger log = LoggerFactory.getLogger(PulseTopicMappingStore.class);

    private final DataSource dataSource;

    public PulseTopicMappingStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /**
     * Look up the mapping for {@code (orgId, logicalName)}.
     *
     * @return the row, or {@link Optional#empty()} on miss. Never throws on
     *         miss.
     */
    public Optional<PulseTopicMapping> find(UUID orgId, String logicalName) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(logicalName, "logicalName");
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(FIND_SQL)) {
            ps.setObject(1, orgId);
            ps.setString(2, logicalName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only the first row is read; the WHERE clause matches on the full (org_id,
                    // logical_name) key.
                    return Optional.of(read(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "find failed for org=" + orgId + " logical=" + logicalName, e);
        }
    }

    /**
     * Insert a fresh mapping row. Any SQL failure, including a key
     * collision, is rethrown as {@link IllegalStateException}.
     */
    public void insert(PulseTopicMapping mapping) {
        Objects.requireNonNull(mapping, "mapping");
        // A single instant is used for both timestamps, so a freshly inserted row has created_at
        // equal to updated_at.
        Instant now = Instant.now();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(INSERT_SQL)) {
            bindWrite(ps, mapping, now, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "insert failed for " + mapping.physicalTopic(), e);
        }
    }

    /**
     * Update an existing mapping row. Returns {@code true} when a row was
     * modified, {@code false} on {@code (org_id, logical_name)} miss.
     */
    public boolean update(PulseTopicMapping mapping) {
        Objects.requireNonNull(mapping, "mapping");
        Instant now = Instant.now();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(UPDATE_SQL)) {
            // The parameter order must follow UPDATE_SQL: the six SET columns in positions 1 to 6,
            // then the key (org_id, logical_name) in 7 and 8. created_at is not touched, so it
            // keeps its insert time.
            ps.setString(1, mapping.physicalTopic());
            ps.setInt(2, mapping.partitions());
            ps.setLong(3, mapping.retentionMs());
            ps.setInt(4, mapping.rf());
            // The policy is stored by enum name, and read parses it back with valueOf. Renaming a
            // CleanupPolicy constant would make existing rows unreadable.
            ps.setString(5, mapping.cleanupPolicy().name());
            ps.setTimestamp(6, Timestamp.from(now));
            ps.setObject(7, mapping.orgId());
            ps.setString(8, mapping.logicalName());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "update failed for " + mapping.physicalTopic(), e);
        }
    }

    /**
     * Upsert — last-wins overwrite of any existing row at the same
     * {@code (org_id, logical_name)} key. The probe-then-insert-or-update
     * sequence runs in a single transaction with {@code autoCommit(false)}
     * and a {@code SELECT ... FOR UPDATE} probe; on failure the transaction
     * is rolled back and the previous auto-commit mode restored.
     */
    public void upsert(PulseTopicMapping mapping) {
        Objects.requireNonNull(mapping, "mapping");
        Instant now = Instant.now();
        Connection conn = null;
        // The default of true matters only if getAutoCommit itself throws, in which case
        // autocommit true is restored. If getConnection fails, conn stays null and nothing is
        // restored.
        boolean prevAutoCommit = true;
        try {
            conn = dataSource.getConnection();
            // The mode is captured before it is changed, so restoreAndClose can hand the
            // connection back in the mode it was lent in.
            prevAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            boolean exists;
            try (PreparedStatement ps = conn.prepareStatement(FIND_FOR_UPDATE_SQL)) {
                ps.setObject(1, mapping.orgId());
                ps.setString(2, mapping.logicalName());
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the presence of a row matters, so the probe selects a constant rather
                    // than the mapping columns.
                    exists = rs.next();
                }
            }
            SQLException insertFailure = null;
            if (!exists) {
                Savepoint beforeInsert = conn.setSavepoint();
                try (PreparedStatement ps = conn.prepareStatement(INSERT_SQL)) {
                    bindWrite(ps, mapping, now, now);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    // The probe cannot lock an absent row, so a concurrent upsert may have inserted
                    // the same key in the meantime; the UPDATE below overwrites that row instead.
                    conn.rollback(beforeInsert);
                    insertFailure = e;
                }
            }
            if (exists || insertFailure != null) {
                try (PreparedStatement ps = conn.prepareStatement(UPDATE_SQL)) {
                    ps.setString(1, mapping.physicalTopic());
                    ps.setInt(2, mapping.partitions());
                    ps.setLong(3, mapping.retentionMs());
                    ps.setInt(4, mapping.rf());
                    ps.setString(5, mapping.cleanupPolicy().name());
                    ps.setTimestamp(6, Timestamp.from(now));
                    ps.setObject(7, mapping.orgId());
                    ps.setString(8, mapping.logicalName());
                    if (ps.executeUpdate() == 0 && insertFailure != null) {
                        throw insertFailure;
                    }
                }
            }
            // The commit is reached only when the probe and the chosen write both succeeded. Any
            // SQLException goes to rollback instead.
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw new IllegalStateException(
                    "upsert failed for " + mapping.physicalTopic(), e);
        } finally {
            // This runs after either the commit or the rollback, so the connection is always reset
            // and closed on both paths.
            restoreAndClose(conn, prevAutoCommit);
        }
    }

    /**
     * Every mapping for an org, ordered by {@code logical_name}. Returns
     * an empty {@link Set} when the org has no mappings — never null.
     */
    public Set<PulseTopicMapping> listForOrg(UUID orgId) {
        Objects.requireNonNull(orgId, "orgId");
        // Insertion order is kept, so iteration follows the ORDER BY logical_name of the query.
        Set<PulseTopicMapping> out = new LinkedHashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(LIST_FOR_ORG_SQL)) {
            ps.setObject(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(read(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "listForOrg failed for " + orgId, e);
        }
        return out;
    }

    /**
     * Removes every mapping for the org and returns the number of rows
     * removed (zero when the org has none).
     */
    public int deleteForOrg(UUID orgId) {
        Objects.requireNonNull(orgId, "orgId");
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(DELETE_FOR_ORG_SQL)) {
            ps.setObject(1, orgId);
            int removed = ps.executeUpdate();
            // Only deletes that removed rows are logged; an org with no mappings returns 0
            // silently.
            if (removed > 0) {
                log.info("deleted {} topic mappings for org {}", removed, orgId);
            }
            return removed;
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "deleteForOrg failed for " + orgId, e);
        }
    }

    /**
     * Every mapping across every org, ordered by
     * {@code (org_id, logical_name)}.
     */
    List<PulseTopicMapping> listAllForAdmin() {
        // This method is package-private and takes no filter. It returns every row in one list,
        // empty when the table is empty.
        List<PulseTopicMapping> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(LIST_ALL_SQL);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(read(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("listAllForAdmin failed", e);
        }
        return out;
    }

    // ---------- internal helpers ----------

    private static void bindWrite(PreparedStatement ps, PulseTopicMapping m,
                                  Instant createdAt, Instant updatedAt) throws SQLException {
        // The parameter order must match the column list in INSERT_SQL; adding a column means
        // renumbering both together.
        ps.setObject(1, m.orgId());
        ps.setString(2, m.logicalName());
        ps.setString(3, m.physicalTopic());
        ps.setInt(4, m.partitions());
        ps.setLong(5, m.retentionMs());
        ps.setInt(6, m.rf());
        ps.setString(7, m.cleanupPolicy().name());
        ps.setTimestamp(8, Timestamp.from(createdAt));
        ps.setTimestamp(9, Timestamp.from(updatedAt));
    }

    private static PulseTopicMapping read(ResultSet rs) throws SQLException {
        return new PulseTopicMapping(
                readUuid(rs, "org_id"),
                rs.getString("logical_name"),
                rs.getString("physical_topic"),
                rs.getInt("partitions"),
                rs.getLong("retention_ms"),
                rs.getInt("rf"),
                CleanupPolicy.valueOf(rs.getString("cleanup_policy"))
        );
    }

    private static UUID readUuid(ResultSet rs, String col) throws SQLException {
        // Drivers may return the column as a UUID object or in another form whose toString is the
        // UUID text. Both are accepted, and SQL NULL gives null.
        Object raw = rs.getObject(col);
        if (raw == null) return null;
        if (raw instanceof UUID u) return u;
        return UUID.fromString(raw.toString());
    }

    private static void rollback(Connection conn) {
        // conn is null when getConnection failed, so there is no transaction to undo.
        if (conn == null) return;
        try {
            conn.rollback();
        } catch (SQLException ignore) {
            // Best-effort — the original upsert failure is the one callers need.
        }
    }

    private static void restoreAndClose(Connection conn, boolean prevAutoCommit) {
        if (conn == null) return;
        try {
            // The saved mode is restored before close, so a pooled connection is not passed to its
            // next user with autocommit still off.
            conn.setAutoCommit(prevAutoCommit);
        } catch (SQLException ignore) {
            // Best-effort.
        }
        try {
            conn.close();
        } catch (SQLException ignore) {
            // Best-effort.
        }
    }

    // ---------- SQL ----------

    private static final String FIND_SQL =
            "SELECT org_id, logical_name, physical_topic, partitions, "
          + "retention_ms, rf, cleanup_policy "
          + "FROM pulse_topic_mapping "
          + "WHERE org_id = ? AND logical_name = ?";

    /**
     * Upsert-path probe variant — adds {@code FOR UPDATE} so the probe
     * takes a row-level lock. Only used inside the explicit-transaction
     * block in {@link #upsert}.
     */
    private static final String FIND_FOR_UPDATE_SQL =
            "SELECT 1 FROM pulse_topic_mapping "
          + "WHERE org_id = ? AND logical_name = ? FOR UPDATE";

    private static final String INSERT_SQL =
            "INSERT INTO pulse_topic_mapping "
          + "(org_id, logical_name, physical_topic, partitions, "
          + "retention_ms, rf, cleanup_policy, created_at, updated_at) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String UPDATE_SQL =
            "UPDATE pulse_topic_mapping SET "
          + "physical_topic = ?, partitions = ?, retention_ms = ?, rf = ?, "
          + "cleanup_policy = ?, updated_at = ? "
          + "WHERE org_id = ? AND logical_name = ?";

    private static final String LIST_FOR_ORG_SQL =
            "SELECT org_id, logical_name, physical_topic, partitions, "
          + "retention_ms, rf, cleanup_policy "
          + "FROM pulse_topic_mapping "
          + "WHERE org_id = ? "
          + "ORDER BY logical_name";

    private static final String LIST_ALL_SQL =
            "SELECT org_id, logical_name, physical_topic, partitions, "
          + "retention_ms, rf, cleanup_policy "
          + "FROM pulse_topic_mapping "
          + "ORDER BY org_id, logical_name";

    private static final String DELETE_FOR_ORG_SQL =
            "DELETE FROM pulse_topic_mapping WHERE org_id = ?";
}
