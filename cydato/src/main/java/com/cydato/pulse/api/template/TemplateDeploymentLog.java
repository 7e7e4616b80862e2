package com.cydato.pulse.api.template;

import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only log of template deployments, scoped per org.
 *
 * <p>Every successful deployment writes a single row. The
 * {@link #usersWhoDeployed(String)} / {@link #templatesByUser(String)} helpers return
 * raw id sets so callers can do the joins they need.
 */
public final class TemplateDeploymentLog {

    private static final Logger log = LoggerFactory.getLogger(TemplateDeploymentLog.class);

    private final DataSource dataSource;

    /** Connection-bound adapter over a single shared connection. */
    public TemplateDeploymentLog(Connection connection) {
        this(SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")));
    }

    /** DataSource-backed constructor — one connection borrowed per call. */
    public TemplateDeploymentLog(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // Schema creation runs during construction, so a DDL failure makes the constructor throw
        // RuntimeException.
        initSchema();
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement s = conn.createStatement()) {
            s.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_template_deployments (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        template_id VARCHAR(255) NOT NULL,
                        user_id VARCHAR(255) NOT NULL,
                        deploy_id VARCHAR(64) NOT NULL,
                        deployed_at VARCHAR(64) NOT NULL
                    )
                    """);
            s.execute("CREATE INDEX IF NOT EXISTS idx_tpl_deploy_template "
                    + "ON pulse_template_deployments(template_id)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_tpl_deploy_user "
                    + "ON pulse_template_deployments(user_id)");
            // Per-org scoping (additive), guarded by a column probe.
            if (!columnExists(conn, "PULSE_TEMPLATE_DEPLOYMENTS", "ORG_ID")) {
                // The ALTER carries no IF NOT EXISTS, so it runs only when the probe finds no
                // ORG_ID column. Existing rows get org 'default'.
                s.execute("ALTER TABLE pulse_template_deployments ADD COLUMN org_id VARCHAR(64) NOT NULL DEFAULT 'default'");
                s.execute("CREATE INDEX IF NOT EXISTS idx_tpl_deploy_org ON pulse_template_deployments(org_id)");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to initialise pulse_template_deployments schema", e);
        }
    }

    /** True if {@code table.column} already exists (best-effort metadata probe). */
    private static boolean columnExists(Connection conn, String table, String column) {
        // Names are passed upper-case because getColumns matches names as the database stores
        // them, and unquoted identifiers fold to upper case on databases that fold that way. Both
        // arguments are patterns in which '_' matches any single character.
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, column)) {
            return rs.next();
        } catch (SQLException ex) {
            // A failed probe counts as absent, so the ALTER is attempted.
            return false;
        }
    }

    /**
     * Record one deployment of {@code templateId} by {@code userId}. Sync insert; no
     * retry — telemetry failures are non-fatal.
     */
    public void record(String templateId, String userId, String deployId) {
        // Blank ids are dropped silently; nothing is written and nothing is logged.
        if (templateId == null || templateId.isBlank()) return;
        if (userId == null || userId.isBlank())         return;
        // org rides in the row; reads filter to the caller's org.
        final String orgId = OrgContext.currentOrDefault();
        // getConnection failures are SQLExceptions too, so the catch below swallows them as well.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     INSERT INTO pulse_template_deployments
                         (template_id, user_id, deploy_id, deployed_at, org_id)
                     VALUES (?, ?, ?, ?, ?)
                     """)) {
            ps.setString(1, templateId);
            ps.setString(2, userId);
            // deploy_id is NOT NULL, so a missing id is stored as "".
            ps.setString(3, deployId == null ? "" : deployId);
            // Stored as Instant.toString text in UTC; reads compare this column as a string.
            ps.setString(4, Instant.now().toString());
            ps.setString(5, orgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Non-fatal: log only — never rethrow.
            log.warn("Telemetry skipped — failed to insert deployment row for "
                    + "templateId={} userId={}: {}", templateId, userId, e.getMessage());
        }
    }

    /**
     * Every user_id that has deployed {@code templateId}. Returned raw — callers do the
     * co-occurrence math.
     */
    public Set<String> usersWhoDeployed(String templateId) throws SQLException {
        if (templateId == null || templateId.isBlank()) return Set.of();
        // When bypassed, the org filter is left out and users from every org are returned.
        final boolean scoped = !OrgContext.isBypassed();
        final String sql = scoped
                ? "SELECT DISTINCT user_id FROM pulse_template_deployments WHERE template_id = ? AND org_id = ?"
                : "SELECT DISTINCT user_id FROM pulse_template_deployments WHERE template_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, templateId);
            if (scoped) ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                // DISTINCT already removes duplicates; LinkedHashSet keeps the row order the
                // database returns.
                Set<String> out = new LinkedHashSet<>();
                while (rs.next()) out.add(rs.getString(1));
                return out;
            }
        }
    }

    /**
     * Every template_id this user has deployed.
     */
    public Set<String> templatesByUser(String userId) throws SQLException {
        if (userId == null || userId.isBlank()) return Set.of();
        final boolean scoped = !OrgContext.isBypassed();
        final String sql = scoped
                ? "SELECT DISTINCT template_id FROM pulse_template_deployments WHERE user_id = ? AND org_id = ?"
                : "SELECT DISTINCT template_id FROM pulse_template_deployments WHERE user_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, userId);
            if (scoped) ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                Set<String> out = new LinkedHashSet<>();
                while (rs.next()) out.add(rs.getString(1));
                return out;
            }
        }
    }

    /**
     * Returns the {@code limit} most-recently-deployed distinct templates for
     * {@code userId}. Returns an empty list when the user has never deployed anything.
     */
    public List<String> recentTemplatesForUser(String userId, int limit) throws SQLException {
        // A non-positive limit returns an empty list without querying.
        if (userId == null || userId.isBlank() || limit <= 0) return List.of();
        // One row per template with its latest deployed_at. deployed_at is text, so MAX and ORDER
        // BY compare strings.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT template_id, MAX(deployed_at) AS last_at
                     FROM pulse_template_deployments
                     WHERE user_id = ? AND (org_id = ? OR ? = '__bypass__')
                     GROUP BY template_id
                     ORDER BY last_at DESC
                     LIMIT ?
                     """)) {
            ps.setString(1, userId);
            // The same value is bound to both org parameters. When bypassed, "? = '__bypass__'" is
            // true for every row, so the org filter drops out while the SQL text stays fixed.
            final String org = OrgContext.isBypassed() ? "__bypass__" : OrgContext.currentOrDefault();
            ps.setString(2, org);
            ps.setString(3, org);
            ps.setInt(4, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<String> out = new ArrayList<>();
                while (rs.next()) out.add(rs.getString(1));
                return out;
            }
        }
    }

    /** Distinct templates deployed in the current org (all orgs when bypassed). */
    public int distinctTemplateCount() throws SQLException {
        // Same sentinel binding as in recentTemplatesForUser.
        final String org = OrgContext.isBypassed() ? "__bypass__" : OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(DISTINCT template_id) FROM pulse_template_deployments "
                     + "WHERE (org_id = ? OR ? = '__bypass__')")) {
            ps.setString(1, org);
            ps.setString(2, org);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT returns one row even with no matches; the 0 only covers an empty result
                // set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Bulk-fetches the unique-deployer sets for a batch of template IDs in one query.
     *
     * <p>Templates with no recorded deployments are returned with an empty set rather
     * than omitted, so callers can treat the result map as authoritative for the input
     * set without per-key {@code containsKey} checks.
     *
     * @param templateIds the template ids the caller wants deployers for; pass
     *                    {@code Set.of()} / {@code null} to get an empty map cheaply.
     * @return ordered map keyed by template id (input order preserved); values are
     *         {@link LinkedHashSet}s of unique user ids.
     */
    public Map<String, Set<String>> usersByTemplate(Set<String> templateIds) throws SQLException {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        // The early return gives a mutable empty map.
        if (templateIds == null || templateIds.isEmpty()) return out;
        // Seed every requested id with an empty set so callers can treat the result map
        // as authoritative for the input set without per-key containsKey checks.
        for (String id : templateIds) out.put(id, new LinkedHashSet<>());

        final String org = OrgContext.isBypassed() ? "__bypass__" : OrgContext.currentOrDefault();
        StringBuilder sql = new StringBuilder(
                "SELECT template_id, user_id FROM pulse_template_deployments "
              + "WHERE (org_id = ? OR ? = '__bypass__') AND template_id IN (");
        // One placeholder per id, and the binding loop walks the same set, so count and order
        // match. E.g. 3 ids give "IN (?,?,?)" after the two org parameters.
        for (int i = 0; i < templateIds.size(); i++) {
            if (i > 0) sql.append(',');
            sql.append('?');
        }
        sql.append(')');
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int idx = 1;
            // Parameters 1 and 2 are the org pair; ids are bound from 3 on.
            ps.setString(idx++, org);
            ps.setString(idx++, org);
            for (String id : templateIds) ps.setString(idx++, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tid = rs.getString(1);
                    String uid = rs.getString(2);
                    // The query has no DISTINCT, so repeated deployments by one user collapse in
                    // the set.
                    out.computeIfAbsent(tid, k -> new LinkedHashSet<>()).add(uid);
                }
            }
        }
        return out;
    }

    /** Total deployment rows in the current org (all orgs when bypassed). */
    public int totalDeployments() throws SQLException {
        final String org = OrgContext.isBypassed() ? "__bypass__" : OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) FROM pulse_template_deployments "
                     + "WHERE (org_id = ? OR ? = '__bypass__')")) {
            ps.setString(1, org);
            ps.setString(2, org);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
