/*
 * Keeps a numbered version history per pipeline in pulse_pipeline_versions, with every query
 * scoped by both pipeline id and org id. recordVersion works out the next number with
 * nextVersionNumber, inserts the row and moves latest_version on pulse_pipelines, all in one
 * transaction on one connection. markDeployed sets deployed_version on its own. list and get read
 * rows back through map. Each public method wraps a SQLException in a RuntimeException.
 */
package com.cydato.pulse.pipeline;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL-backed store for the {@code pulse_pipeline_versions} table. Every
 * recorded version writes a new row and stamps {@code latest_version} on
 * the owning {@code pulse_pipelines} row; {@link #markDeployed} stamps
 * {@code deployed_version}.
 */
public final class PipelineVersionStore {

    private static final Logger log = LoggerFactory.getLogger(PipelineVersionStore.class);

    /** Immutable snapshot record returned by every reader. */
    public record PipelineVersion(
            String pipelineId,
            int version,
            String name,
            String description,
            String graphJson,
            String agentIds,
            String note,
            String author,
            Integer parentVersion,
            String orgId,
            long createdAt) {}

    /**
     * Each public call borrows its own connection from here and closes it before returning, so the
     * store holds no connection between calls.
     */
    private final DataSource dataSource;

    public PipelineVersionStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /**
     * Append a new version row numbered {@code max(version) + 1} and
     * return that number. Written inside a single transaction so the
     * {@code latest_version} stamp on {@code pulse_pipelines} stays
     * consistent with the inserted row.
     */
    public int recordVersion(String pipelineId,
                             String orgId,
                             String name,
                             String description,
                             String graphJson,
                             String agentIdsJson,
                             String note,
                             String author,
                             Integer parentVersion) {
        // Only these four arguments are required. A null name is stored as an empty string, while
        // description, note, author and parentVersion may be stored as SQL NULL.
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(graphJson, "graphJson");
        Objects.requireNonNull(agentIdsJson, "agentIdsJson");
        // Epoch milliseconds, taken once before the transaction. map reads the same value back
        // with getLong.
        long createdAt = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection()) {
            // The caller's auto-commit setting is saved here and restored in the finally block,
            // whether the transaction commits or rolls back.
            boolean priorAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                // The number is read on the same connection and inside the same transaction as the
                // insert. For example, existing versions 1, 2 and 3 give 4, and no rows at all
                // give 1.
                int next = nextVersionNumber(c, pipelineId, orgId);
                String insert = "INSERT INTO pulse_pipeline_versions "
                        + "(pipeline_id, version, name, description, graph_json, agent_ids, "
                        + "note, author, parent_version, org_id, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement ps = c.prepareStatement(insert)) {
                    ps.setString(1, pipelineId);
                    ps.setInt(2, next);
                    ps.setString(3, name == null ? "" : name);
                    ps.setString(4, description);
                    ps.setString(5, graphJson);
                    ps.setString(6, agentIdsJson);
                    ps.setString(7, note);
                    ps.setString(8, author);
                    // setInt cannot take null, so a missing parent is bound as a typed SQL NULL.
                    // map turns that NULL back into a null Integer.
                    if (parentVersion == null) {
                        ps.setNull(9, java.sql.Types.INTEGER);
                    } else {
                        ps.setInt(9, parentVersion);
                    }
                    ps.setString(10, orgId);
                    ps.setLong(11, createdAt);
                    ps.executeUpdate();
                }
                // Update the head pointer on pulse_pipelines.
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE pulse_pipelines SET latest_version=? WHERE id=? AND org_id=?")) {
                    ps.setInt(1, next);
                    ps.setString(2, pipelineId);
                    ps.setString(3, orgId);
                    // The update matches on both id and org_id. If no pipelines row matches, it
                    // changes zero rows and the version row is still committed.
                    ps.executeUpdate();
                }
                c.commit();
                return next;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(priorAutoCommit);
            }
        } catch (SQLException e) {
            // Callers see an unchecked exception with the SQL cause attached, and the message
            // names the pipeline id.
            throw new RuntimeException("Failed to record pipeline version for " + pipelineId, e);
        }
    }

    /** Mark a version as the currently-deployed one. */
    public void markDeployed(String pipelineId, String orgId, int version) {
        // The version is written as given, without checking that a matching row exists in
        // pulse_pipeline_versions. When no pipeline row matches, nothing is updated and no error
        // is raised.
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE pulse_pipelines SET deployed_version=? WHERE id=? AND org_id=?")) {
            ps.setInt(1, version);
            ps.setString(2, pipelineId);
            ps.setString(3, orgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(
                    "Failed to mark deployed version " + version + " for " + pipelineId, e);
        }
    }

    /** Newest-first list of every version row for {@code pipelineId}. */
    public List<PipelineVersion> list(String pipelineId, String orgId) {
        // Results come newest first, so versions 1, 2 and 3 are listed as 3, 2, 1. A pipeline with
        // no versions gives an empty list, not an exception.
        String sql = "SELECT pipeline_id, version, name, description, graph_json, agent_ids, "
                + "note, author, parent_version, org_id, created_at "
                + "FROM pulse_pipeline_versions "
                + "WHERE pipeline_id=? AND org_id=? "
                + "ORDER BY version DESC";
        List<PipelineVersion> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(map(rs));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new RuntimeException(
                    "Failed to list pipeline versions for " + pipelineId, e);
        }
    }

    /** Fetch a single version row, or empty when no such row exists. */
    public Optional<PipelineVersion> get(String pipelineId, String orgId, int version) {
        String sql = "SELECT pipeline_id, version, name, description, graph_json, agent_ids, "
                + "note, author, parent_version, org_id, created_at "
                + "FROM pulse_pipeline_versions "
                + "WHERE pipeline_id=? AND org_id=? AND version=?";
        // A missing row gives an empty Optional, but a SQL failure throws instead. Callers can
        // therefore tell "no such version" apart from a read error.
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, orgId);
            ps.setInt(3, version);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(map(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException(
                    "Failed to load pipeline version " + version
                            + " for " + pipelineId, e);
        }
    }

    private static int nextVersionNumber(Connection c, String pipelineId, String orgId)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(MAX(version), 0) FROM pulse_pipeline_versions "
                        + "WHERE pipeline_id=? AND org_id=?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY returns one row even when nothing matches, and
                // COALESCE turns the NULL max into 0. The ternary covers a driver that returns no
                // row.
                int current = rs.next() ? rs.getInt(1) : 0;
                return current + 1;
            }
        }
    }

    private static PipelineVersion map(ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is checked straight afterwards. This tells a
        // real parent version 0 apart from no parent.
        int parent = rs.getInt("parent_version");
        Integer parentVersion = rs.wasNull() ? null : parent;
        return new PipelineVersion(
                rs.getString("pipeline_id"),
                rs.getInt("version"),
                rs.getString("name"),
                rs.getString("description"),
                rs.getString("graph_json"),
                rs.getString("agent_ids"),
                rs.getString("note"),
                rs.getString("author"),
                parentVersion,
                rs.getString("org_id"),
                rs.getLong("created_at"));
    }
}
