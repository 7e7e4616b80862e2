/*
 * Stores deployed apps as rows of the pulse_apps table keyed by org id and app id. Every per-org
 * method takes the org from OrgContext.requireCurrent(), and listAll is the one query across all
 * orgs. deploy reads the current version and then updates or inserts, all inside one transaction.
 * read turns a result row back into a DeployedApp, decoding the pipeline id list that writeJson
 * stored as a JSON array string. SQL failures surface as IllegalStateException carrying the
 * original cause.
 */
package com.cydato.pulse.apps;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Org-scoped store of deployed apps, scoped by the current {@link OrgContext}.
 */
public final class AppStore {
    private final DataSource ds;
    /**
     * Used only to encode and decode the pipeline_ids column as a JSON array of strings.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public AppStore(DataSource ds) {
        if (ds == null) {
            throw new IllegalArgumentException("ds must not be null");
        }
        this.ds = ds;
    }

    /**
     * Upsert an app. Validates appId and manifest non-blank (else {@link IllegalArgumentException}).
     * If the app exists, updates {@code manifest} + {@code pipeline_ids} and increments
     * {@code version}; otherwise inserts with {@code version=1}. updated_at always
     * refreshes; created_at is preserved on update.
     *
     * The version read and the write run in one transaction, rolled back on failure.
     */
    public DeployedApp deploy(String appId, String manifestJson, List<String> pipelineIds) {
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("appId must not be blank");
        }
        if (manifestJson == null || manifestJson.isBlank()) {
            throw new IllegalArgumentException("manifest must not be empty");
        }
        String org = OrgContext.requireCurrent();
        String now = Instant.now().toString();
        String pipelineIdsJson = writeJson(pipelineIds);
        // The returned DeployedApp gets an immutable copy, so later changes to the caller's list
        // do not alter it. A null list becomes empty here, matching the "[]" that writeJson stores
        // for null.
        List<String> ids = pipelineIds == null ? List.of() : List.copyOf(pipelineIds);

        try (Connection conn = ds.getConnection()) {
            // Auto-commit is turned off so the version read and the following write commit or roll
            // back together. The finally block restores the previous mode before the connection is
            // closed.
            boolean prevAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                // A null result means no row exists yet for this org and app id, which selects the
                // insert branch.
                Long current = selectVersion(conn, org, appId);
                if (current != null) {
                    // For example, a stored version of 3 is written back as 4, and 4 is returned.
                    long version = current + 1L;
                    try (PreparedStatement ps = conn.prepareStatement(
                            "UPDATE pulse_apps SET manifest = ?, pipeline_ids = ?, version = ?, updated_at = ?"
                                    + " WHERE org_id = ? AND app_id = ?")) {
                        ps.setString(1, manifestJson);
                        ps.setString(2, pipelineIdsJson);
                        ps.setLong(3, version);
                        ps.setString(4, now);
                        ps.setString(5, org);
                        ps.setString(6, appId);
                        ps.executeUpdate();
                    }
                    conn.commit();
                    // createdAt is returned as null because the update path never reads
                    // created_at; a caller needing it must use get.
                    return new DeployedApp(appId, manifestJson, ids, version, null, now);
                } else {
                    long version = 1L;
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO pulse_apps (org_id, app_id, manifest, pipeline_ids, version, created_at, updated_at)"
                                    + " VALUES (?, ?, ?, ?, 1, ?, ?)")) {
                        ps.setString(1, org);
                        ps.setString(2, appId);
                        ps.setString(3, manifestJson);
                        ps.setString(4, pipelineIdsJson);
                        ps.setString(5, now);
                        ps.setString(6, now);
                        ps.executeUpdate();
                    }
                    conn.commit();
                    return new DeployedApp(appId, manifestJson, ids, 1L, now, now);
                }
            } catch (RuntimeException | SQLException e) {
                // After the rollback, a SQLException is rethrown to the outer catch and wrapped in
                // IllegalStateException. A RuntimeException passes through unchanged.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(prevAutoCommit);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app deploy persist failed", e);
        }
    }

    /** Fetch an app by appId within the current org. */
    public Optional<DeployedApp> get(String appId) {
        String org = OrgContext.requireCurrent();
        String sql = "SELECT app_id, manifest, pipeline_ids, version, created_at, updated_at"
                + " FROM pulse_apps WHERE org_id = ? AND app_id = ?";
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, appId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read; org id and app id together select the app.
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app get failed", e);
        }
    }

    /** All apps in the current org, ordered by id. */
    public List<DeployedApp> list() {
        String org = OrgContext.requireCurrent();
        String sql = "SELECT app_id, manifest, pipeline_ids, version, created_at, updated_at"
                + " FROM pulse_apps WHERE org_id = ? ORDER BY app_id";
        List<DeployedApp> out = new ArrayList<>();
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(read(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app list failed", e);
        }
        return out;
    }

    /** An app together with the org that owns it. */
    public record OrgApp(String orgId, DeployedApp app) {
    }

    /** Every app across every org, ordered by org and app id. */
    public List<OrgApp> listAll() {
        String sql = "SELECT org_id, app_id, manifest, pipeline_ids, version, created_at, updated_at"
                + " FROM pulse_apps ORDER BY org_id, app_id";
        List<OrgApp> out = new ArrayList<>();
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // read does not take org_id, so the owning org is read here and paired with the
                // app.
                out.add(new OrgApp(rs.getString("org_id"), read(rs)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app listAll failed", e);
        }
        return out;
    }

    /** Delete an app. Returns the deleted app if it existed, {@link Optional#empty()} otherwise. */
    public Optional<DeployedApp> delete(String appId) {
        String org = OrgContext.requireCurrent();
        // The row is fetched first so it can be returned after deletion. This read and the DELETE
        // use separate connections, not one transaction.
        Optional<DeployedApp> existing = get(appId);
        if (existing.isEmpty()) {
            return Optional.empty();
        }
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_apps WHERE org_id = ? AND app_id = ?")) {
            ps.setString(1, org);
            ps.setString(2, appId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("app delete failed", e);
        }
        return existing;
    }

    /**
     * Returns a boxed Long so that null can signal a missing row, separate from any stored version
     * number.
     */
    private Long selectVersion(Connection conn, String org, String appId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT version FROM pulse_apps WHERE org_id = ? AND app_id = ?")) {
            ps.setString(1, org);
            ps.setString(2, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * Maps the columns named in the SELECTs above. A blank or unreadable pipeline_ids value
     * becomes an empty list rather than failing the row.
     */
    private DeployedApp read(ResultSet rs) throws SQLException {
        return new DeployedApp(
                rs.getString("app_id"),
                rs.getString("manifest"),
                readJsonList(rs.getString("pipeline_ids")),
                rs.getLong("version"),
                rs.getString("created_at"),
                rs.getString("updated_at"));
    }

    /**
     * If serialization throws, the column falls back to an empty JSON array.
     */
    private String writeJson(List<String> ids) {
        try {
            return mapper.writeValueAsString(ids == null ? List.of() : ids);
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * Blank or malformed stored JSON reads as an empty list, so one bad row does not break get or
     * list.
     */
    private List<String> readJsonList(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            return mapper.readValue(json, new TypeReference<List<String>>() { });
        } catch (Exception e) {
            return List.of();
        }
    }
}
