package com.cydato.pulse.agent;

import com.cydato.agent.stream.operators.DeadLetterSink;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed storage for {@link com.cydato.agent.stream.operators.DeadLetterSink} dead letters.
 * Gives operators a queryable backlog: list what failed, inspect why, and mark entries replayed.
 */
public final class JdbcDeadLetterStore {

    private static final Logger log = LoggerFactory.getLogger(JdbcDeadLetterStore.class);

    /** A persisted dead-letter row. */
    public record DlqEntry(
            String id, String orgId, String stage, String sourceTopic, String platform, String tool,
            String idemKey, String payload, String status, String error, long createdAt, Long replayedAt) {}

    private final DataSource ds;

    public JdbcDeadLetterStore(DataSource ds) {
        this.ds = Objects.requireNonNull(ds, "ds");
        // Schema setup runs on every construction. The IF NOT EXISTS clauses make it repeatable
        // against an existing table, and any SQL failure aborts construction with
        // IllegalStateException.
        initSchema();
    }

    private void initSchema() {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_publish_dlq (
                        id           VARCHAR(36) PRIMARY KEY,
                        org_id       VARCHAR(36) NOT NULL,
                        stage        VARCHAR(255),
                        source_topic VARCHAR(255),
                        platform     VARCHAR(64),
                        tool         VARCHAR(255),
                        idem_key     VARCHAR(512),
                        payload      CLOB,
                        status       VARCHAR(32) NOT NULL,
                        error        CLOB,
                        created_at   BIGINT NOT NULL,
                        replayed_at  BIGINT
                    )
                    """);
            // Adds the column to existing tables that were created without it.
            st.execute("ALTER TABLE pulse_publish_dlq ADD COLUMN IF NOT EXISTS source_topic VARCHAR(255)");
            // This index matches list(), which filters by org_id and reads rows newest-first by
            // created_at.
            st.execute("CREATE INDEX IF NOT EXISTS idx_pulse_publish_dlq_org "
                    + "ON pulse_publish_dlq (org_id, created_at DESC)");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to init pulse_publish_dlq", e);
        }
    }

    /** Persist a dead letter without a recorded source topic. */
    public String save(String orgId, DeadLetterSink.DeadLetter r) {
        return save(orgId, null, r);
    }

    /**
     * Persist a dead letter, recording the bus {@code sourceTopic} it was consumed from.
     * Best-effort: returns the generated row id, also when the insert fails (the DB fault is
     * logged, never thrown).
     */
    public String save(String orgId, String sourceTopic, DeadLetterSink.DeadLetter r) {
        // The id is generated before the insert, so the caller receives it even when the insert
        // fails and no row exists for it.
        String id = UUID.randomUUID().toString();
        String sql = "INSERT INTO pulse_publish_dlq "
                + "(id, org_id, stage, source_topic, platform, tool, idem_key, payload, status, error, created_at) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, orgId);
            ps.setString(3, r.stage());
            // This is null when the two-argument overload is used, and the column allows it.
            ps.setString(4, sourceTopic);
            ps.setString(5, r.platform());
            ps.setString(6, r.tool());
            ps.setString(7, r.key());
            ps.setString(8, r.payload());
            ps.setString(9, r.status());
            ps.setString(10, r.error());
            // created_at stores the dead letter's own timestamp, not the storage time, so list
            // order follows when the failure happened.
            ps.setLong(11, r.timestamp());
            ps.executeUpdate();
            return id;
        } catch (SQLException e) {
            log.warn("Failed to persist dead-letter for platform {}: {}", r.platform(), e.getMessage());
            return id;
        }
    }

    /**
     * Newest-first dead letters for {@code orgId}. By default only unreplayed rows are
     * returned; {@code includeReplayed} widens that to the full history.
     *
     * @param limit maximum rows to return (clamped to 1..500)
     */
    public List<DlqEntry> list(String orgId, int limit, boolean includeReplayed) {
        // Clamps the limit into 1..500, so 0 or -5 becomes 1 and 10000 becomes 500.
        int capped = Math.max(1, Math.min(limit, 500));
        // Only the org id is bound. The LIMIT is written into the SQL text as the digits of the
        // clamped int. A row counts as replayed when replayed_at is non-null.
        String sql = "SELECT * FROM pulse_publish_dlq WHERE org_id = ? "
                + (includeReplayed ? "" : "AND replayed_at IS NULL ")
                + "ORDER BY created_at DESC LIMIT " + capped;
        List<DlqEntry> out = new ArrayList<>();
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(map(rs));
            }
            return out;
        } catch (SQLException e) {
            // Read failures are thrown, unlike save and markReplayed, which only log them.
            throw new IllegalStateException("Could not list dead-letters for org " + orgId, e);
        }
    }

    /** The dead letter {@code id} owned by {@code orgId}, or {@code null} when absent/foreign. */
    public DlqEntry get(String orgId, String id) {
        String sql = "SELECT * FROM pulse_publish_dlq WHERE org_id = ? AND id = ?";
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not load dead-letter " + id, e);
        }
    }

    /**
     * Mark dead letter {@code id} replayed at {@code when} so it stops appearing in the default
     * (unreplayed) list. Scoped to {@code orgId} so one org can't touch another's rows.
     * Best-effort: a DB fault is logged, not thrown.
     */
    public void markReplayed(String orgId, String id, long when) {
        String sql = "UPDATE pulse_publish_dlq SET replayed_at = ? WHERE org_id = ? AND id = ?";
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, when);
            ps.setString(2, orgId);
            ps.setString(3, id);
            // An unknown or foreign id updates zero rows and is not reported. Calling again
            // overwrites the earlier replayed_at.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Could not mark dead-letter {} replayed: {}", id, e.getMessage());
        }
    }

    private static DlqEntry map(ResultSet rs) throws SQLException {
        // replayed_at is read before the other columns because wasNull refers to the most recent
        // getter. getLong maps SQL NULL to 0, so without the check an unreplayed row would show
        // replayedAt 0.
        long replayed = rs.getLong("replayed_at");
        Long replayedAt = rs.wasNull() ? null : replayed;
        return new DlqEntry(
                rs.getString("id"), rs.getString("org_id"), rs.getString("stage"), rs.getString("source_topic"),
                rs.getString("platform"), rs.getString("tool"),
                rs.getString("idem_key"), rs.getString("payload"), rs.getString("status"),
                rs.getString("error"), rs.getLong("created_at"), replayedAt);
    }
}
