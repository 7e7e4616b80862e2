/*
 * Persists pipeline-builder drafts in the pulse_pipeline_drafts table through plain JDBC, keyed by
 * draft key, owner and org together. save replaces a row by deleting and inserting inside one
 * transaction, load reads it back as a PipelineDraft, and delete removes it. Each method borrows
 * its own connection from the injected DataSource and wraps any SQLException in a RuntimeException
 * that names the draft key.
 */
package com.cydato.pulse.pipeline;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent JDBC store for in-progress pipeline drafts.
 *
 * <p>One row per (key, owner, org) triple.</p>
 */
public final class PipelineDraftStore {

    private static final Logger log = LoggerFactory.getLogger(PipelineDraftStore.class);

    /** Sentinel key meaning "no persisted draft slot yet — brand-new working pipeline". */
    public static final String NEW_DRAFT_KEY = "__new__";

    /** Typed read-side view of a draft row returned by {@link #load}. */
    public record PipelineDraft(String draftKey,
                                String name,
                                String description,
                                String graphJson,
                                String loadedPipelineId,
                                long updatedAt) { }

    /**
     * Connections are opened per call and closed by try-with-resources, so the store holds no
     * other state between calls.
     */
    private final DataSource dataSource;

    public PipelineDraftStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /**
     * Replaces the draft row keyed by {@code (draftKey, ownerId, orgId)} in one
     * transaction. Sets {@code updated_at} to {@code System.currentTimeMillis()}
     * on every save.
     */
    public void save(String draftKey, String ownerId, String orgId,
                     String name, String description,
                     String graphJson, String loadedPipelineId) {
        // Only these four arguments are checked; name, description and loadedPipelineId are passed
        // to the insert unchecked.
        Objects.requireNonNull(draftKey, "draftKey");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(graphJson, "graphJson");
        // The timestamp is taken once, in epoch milliseconds, before the transaction starts.
        long now = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection()) {
            // The connection's original auto-commit mode is saved so the finally block can put it
            // back before the connection is closed.
            boolean prior = c.getAutoCommit();
            // With auto-commit off, the delete and insert form one unit; otherwise a failed insert
            // would leave the previous draft already deleted.
            c.setAutoCommit(false);
            try {
                // Deleting then inserting replaces any existing row without a database-specific
                // upsert; on a first save the delete simply affects no rows.
                try (PreparedStatement del = c.prepareStatement(
                        "DELETE FROM pulse_pipeline_drafts " +
                        "WHERE draft_key=? AND owner_id=? AND org_id=?")) {
                    del.setString(1, draftKey);
                    del.setString(2, ownerId);
                    del.setString(3, orgId);
                    del.executeUpdate();
                }
                try (PreparedStatement ins = c.prepareStatement(
                        "INSERT INTO pulse_pipeline_drafts " +
                        "(draft_key, owner_id, org_id, name, description, graph_json, " +
                        "loaded_pipeline_id, updated_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                    ins.setString(1, draftKey);
                    ins.setString(2, ownerId);
                    ins.setString(3, orgId);
                    ins.setString(4, name);
                    ins.setString(5, description);
                    ins.setString(6, graphJson);
                    ins.setString(7, loadedPipelineId);
                    ins.setLong(8, now);
                    ins.executeUpdate();
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                // Rollback undoes the delete so the previous draft survives; the exception is then
                // rethrown, and an SQLException is wrapped by the outer catch.
                c.rollback();
                throw e;
            } finally {
                // This runs after commit or rollback alike, so the connection is always returned
                // with its original mode.
                c.setAutoCommit(prior);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to save pipeline draft " + draftKey, e);
        }
    }

    /** Loads the draft matching {@code (draftKey, ownerId, orgId)}, or empty. */
    public Optional<PipelineDraft> load(String draftKey, String ownerId, String orgId) {
        // The row is filtered by the same triple save uses; owner_id and org_id are not selected
        // because the caller already supplies them.
        String sql = "SELECT draft_key, name, description, graph_json, " +
                     "loaded_pipeline_id, updated_at " +
                     "FROM pulse_pipeline_drafts " +
                     "WHERE draft_key=? AND owner_id=? AND org_id=?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, draftKey);
            ps.setString(2, ownerId);
            ps.setString(3, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; writes through save keep at most one row per triple.
                if (rs.next()) {
                    return Optional.of(new PipelineDraft(
                            rs.getString("draft_key"),
                            rs.getString("name"),
                            rs.getString("description"),
                            rs.getString("graph_json"),
                            rs.getString("loaded_pipeline_id"),
                            rs.getLong("updated_at")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to load pipeline draft " + draftKey, e);
        }
        // Reached only when no row matched the triple.
        return Optional.empty();
    }

    /** Deletes the draft row matching the key+owner+org. Idempotent. */
    public void delete(String draftKey, String ownerId, String orgId) {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "DELETE FROM pulse_pipeline_drafts " +
                     "WHERE draft_key=? AND owner_id=? AND org_id=?")) {
            ps.setString(1, draftKey);
            ps.setString(2, ownerId);
            ps.setString(3, orgId);
            // The affected-row count is ignored, so a caller cannot tell whether a draft existed
            // before the call.
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to delete pipeline draft " + draftKey, e);
        }
    }
}
