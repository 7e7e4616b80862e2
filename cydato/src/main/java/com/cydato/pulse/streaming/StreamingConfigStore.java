/*
 * Keeps streaming override rows in the pulse_streaming_config table over JDBC, keyed by
 * organisation and agent. find reads one row. upsert first validates the four numeric settings,
 * then calls find and either updates that row or inserts a new one under a random UUID, reading
 * again with find if the insert fails. listForOrg and delete work on the same keys. Each call
 * borrows its own connection from the DataSource and closes it before returning. Other SQL
 * failures surface as RuntimeException naming the org and agent, and timestamps are epoch
 * milliseconds from System.currentTimeMillis.
 */
package com.cydato.pulse.streaming;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC CRUD over {@code pulse_streaming_config} for the streaming
 * engine's per-agent overrides.
 *
 * <h3>Hard bounds</h3>
 * {@link #upsert(String, String, long, long, int, Integer)} rejects
 * configs that don't fit these ranges.
 * <ul>
 *   <li>{@code hotBudgetMb} ∈ [16, 1024] MB</li>
 *   <li>{@code retentionSeconds} ∈ [0, 2_592_000]</li>
 *   <li>{@code snapshotIntervalSeconds} ∈ [5, 300]</li>
 *   <li>{@code parallelism} ∈ [1, 64] or {@code null}</li>
 * </ul>
 *
 * <h3>Thread safety</h3>
 * Every method borrows a connection from the DataSource.
 */
public final class StreamingConfigStore {

    private static final Logger log = LoggerFactory.getLogger(StreamingConfigStore.class);

    /**
     * The only state this class holds, and no connection or statement is kept between calls.
     */
    private final DataSource dataSource;

    public StreamingConfigStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /**
     * Look up the override row for {@code (orgId, agentId)}. Returns empty
     * when no override exists — the caller decides whether to fall back
     * to the defaults ({@link StreamingConfig#defaultFor}).
     */
    public Optional<StreamingConfig> find(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        // org_id and agent_id are not selected, because readRow takes them from the arguments.
        String sql = """
                SELECT id, hot_budget_mb, retention_seconds,
                       snapshot_interval_seconds, parallelism,
                       created_at, updated_at
                  FROM pulse_streaming_config
                 WHERE org_id = ? AND agent_id = ?
                """;
        // try-with-resources closes both the statement and the connection, even when the query
        // throws.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read, and any further rows for the same key are
                // ignored.
                if (!rs.next()) return Optional.empty();
                return Optional.of(readRow(rs, orgId, agentId));
            }
        } catch (SQLException ex) {
            // The SQLException is wrapped unchecked, so the HTTP handler's
            // IllegalArgumentException catch does not turn it into a 400.
            throw new RuntimeException(
                    "Failed to read pulse_streaming_config row for org="
                            + orgId + " agent=" + agentId, ex);
        }
    }

    /**
     * Insert or update the override row. Validates the bound parameters
     * before touching the table. Returns the resulting row.
     *
     * @throws IllegalArgumentException when any field violates the
     *         documented hard bounds
     */
    public StreamingConfig upsert(String orgId,
                                   String agentId,
                                   long hotBudgetMb,
                                   long retentionSeconds,
                                   int snapshotIntervalSeconds,
                                   Integer parallelism) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        // Null ids fail above with NullPointerException. Blank ids fail here with
        // IllegalArgumentException, which the HTTP handler answers with 400.
        if (orgId.isBlank()) throw new IllegalArgumentException("orgId must not be blank");
        if (agentId.isBlank()) throw new IllegalArgumentException("agentId must not be blank");
        // Validation runs before any database access, so a rejected call leaves the table
        // untouched.
        validate(hotBudgetMb, retentionSeconds, snapshotIntervalSeconds, parallelism);

        // One timestamp fills both columns on insert and updated_at on update, so a fresh row has
        // createdAt equal to updatedAt.
        long now = System.currentTimeMillis();
        // find, the write and the recovery read each use their own connection, so another writer
        // can change the row between them.
        Optional<StreamingConfig> existing = find(orgId, agentId);
        // The update keeps the existing id and created_at and rewrites every setting, resetting
        // parallelism to NULL when null is passed.
        if (existing.isPresent()) {
            String sql = """
                    UPDATE pulse_streaming_config
                       SET hot_budget_mb = ?,
                           retention_seconds = ?,
                           snapshot_interval_seconds = ?,
                           parallelism = ?,
                           updated_at = ?
                     WHERE org_id = ? AND agent_id = ?
                    """;
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, hotBudgetMb);
                ps.setLong(2, retentionSeconds);
                ps.setInt(3, snapshotIntervalSeconds);
                // setNull with INTEGER stores SQL NULL, which readRow turns back into a null
                // parallelism rather than 0.
                if (parallelism == null) ps.setNull(4, Types.INTEGER);
                else ps.setInt(4, parallelism.intValue());
                ps.setLong(5, now);
                ps.setString(6, orgId);
                ps.setString(7, agentId);
                ps.executeUpdate();
            } catch (SQLException ex) {
                throw new RuntimeException(
                        "Failed to update pulse_streaming_config row for org="
                                + orgId + " agent=" + agentId, ex);
            }
            // The returned config is built from the arguments and the earlier find result, not
            // read back from the table.
            return new StreamingConfig(existing.get().id(), orgId, agentId,
                    hotBudgetMb, retentionSeconds, snapshotIntervalSeconds,
                    parallelism, existing.get().createdAt(), now);
        }
        // New rows get a random UUID string as their id.
        String id = UUID.randomUUID().toString();
        String sql = """
                INSERT INTO pulse_streaming_config
                    (id, org_id, agent_id, hot_budget_mb, retention_seconds,
                     snapshot_interval_seconds, parallelism, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, orgId);
            ps.setString(3, agentId);
            ps.setLong(4, hotBudgetMb);
            ps.setLong(5, retentionSeconds);
            ps.setInt(6, snapshotIntervalSeconds);
            if (parallelism == null) ps.setNull(7, Types.INTEGER);
            else ps.setInt(7, parallelism.intValue());
            ps.setLong(8, now);
            ps.setLong(9, now);
            ps.executeUpdate();
        } catch (SQLException ex) {
            // A concurrent insert may race the find() above. If a row now
            // exists, return that row instead of failing.
            Optional<StreamingConfig> winner = find(orgId, agentId);
            // The returned winner row may hold different settings from the ones this call asked
            // for. If the recovery read finds nothing, the original SQLException is wrapped and
            // thrown.
            if (winner.isPresent()) {
                log.debug("upsert: concurrent insert won for org={} agent={}, "
                                + "returning the winner's row", orgId, agentId);
                return winner.get();
            }
            throw new RuntimeException(
                    "Failed to insert pulse_streaming_config row for org="
                            + orgId + " agent=" + agentId, ex);
        }
        // The inserted values are returned without reading the row back.
        return new StreamingConfig(id, orgId, agentId, hotBudgetMb,
                retentionSeconds, snapshotIntervalSeconds, parallelism,
                now, now);
    }

    /**
     * List all override rows for {@code orgId}, ordered by agentId.
     */
    public List<StreamingConfig> listForOrg(String orgId) {
        Objects.requireNonNull(orgId, "orgId");
        String sql = """
                SELECT id, agent_id, hot_budget_mb, retention_seconds,
                       snapshot_interval_seconds, parallelism,
                       created_at, updated_at
                  FROM pulse_streaming_config
                 WHERE org_id = ?
                 ORDER BY agent_id ASC
                """;
        // Returns an empty list when the org has no rows.
        List<StreamingConfig> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Uses the same column mapping as readRow, except agent_id comes from each row
                    // because this query spans many agents.
                    out.add(new StreamingConfig(
                            rs.getString("id"),
                            orgId,
                            rs.getString("agent_id"),
                            rs.getLong("hot_budget_mb"),
                            rs.getLong("retention_seconds"),
                            rs.getInt("snapshot_interval_seconds"),
                            (Integer) rs.getObject("parallelism"),
                            rs.getLong("created_at"),
                            rs.getLong("updated_at")));
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "Failed to list pulse_streaming_config rows for org=" + orgId, ex);
        }
        return out;
    }

    /**
     * Remove the override row. Returns true when a row was deleted.
     */
    public boolean delete(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        String sql = "DELETE FROM pulse_streaming_config WHERE org_id = ? AND agent_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, agentId);
            // True when at least one row matched. Deleting a missing row returns false and does
            // not throw.
            return ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "Failed to delete pulse_streaming_config row for org="
                            + orgId + " agent=" + agentId, ex);
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private static void validate(long hotBudgetMb,
                                  long retentionSeconds,
                                  int snapshotIntervalSeconds,
                                  Integer parallelism) {
        // Every bound is inclusive, so a value equal to a MIN or MAX constant passes. Checks run
        // in field order, so the first failing field decides the message.
        if (hotBudgetMb < StreamingConfig.MIN_HOT_BUDGET_MB || hotBudgetMb > StreamingConfig.MAX_HOT_BUDGET_MB) {
            throw new IllegalArgumentException(
                    "hotBudgetMb must be in [16, 1024], got " + hotBudgetMb);
        }
        if (retentionSeconds < StreamingConfig.MIN_RETENTION_SECONDS || retentionSeconds > StreamingConfig.MAX_RETENTION_SECONDS) {
            throw new IllegalArgumentException(
                    "retentionSeconds must be in [0, 2592000], got " + retentionSeconds);
        }
        if (snapshotIntervalSeconds < StreamingConfig.MIN_SNAPSHOT_INTERVAL_SECONDS || snapshotIntervalSeconds > StreamingConfig.MAX_SNAPSHOT_INTERVAL_SECONDS) {
            throw new IllegalArgumentException(
                    "snapshotIntervalSeconds must be in [5, 300], got "
                            + snapshotIntervalSeconds);
        }
        // A null parallelism skips the range check and is later stored as NULL.
        if (parallelism != null && (parallelism.intValue() < StreamingConfig.MIN_PARALLELISM || parallelism.intValue() > StreamingConfig.MAX_PARALLELISM)) {
            throw new IllegalArgumentException(
                    "parallelism must be in [1, 64] or null, got " + parallelism);
        }
    }

    /**
     * orgId and agentId come from the caller, not from the result set.
     */
    private static StreamingConfig readRow(ResultSet rs, String orgId, String agentId)
            throws SQLException {
        // getObject keeps SQL NULL as null for parallelism, where getInt would return 0.
        return new StreamingConfig(
                rs.getString("id"),
                orgId,
                agentId,
                rs.getLong("hot_budget_mb"),
                rs.getLong("retention_seconds"),
                rs.getInt("snapshot_interval_seconds"),
                (Integer) rs.getObject("parallelism"),
                rs.getLong("created_at"),
                rs.getLong("updated_at"));
    }
}
