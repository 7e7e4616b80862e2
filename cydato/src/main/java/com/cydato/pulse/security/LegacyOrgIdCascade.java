package com.cydato.pulse.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites rows tagged with a legacy {@code org_id} to a target org id.
 *
 * <p>Business tables are updated through per-concern DataSources, one
 * transaction per concern; the main-pool tables are updated on a
 * caller-supplied connection. Completed cascades can be recorded in
 * {@code pulse_migration_audit} and checked with {@link #alreadyMigrated}.</p>
 */
public final class LegacyOrgIdCascade {

    private static final Logger log = LoggerFactory.getLogger(LegacyOrgIdCascade.class);

    /** Per-concern list of business tables that carry an {@code org_id}
     *  column and are rewritten by the cascade pass. */
    public static final Map<String, List<String>> BUSINESS_TABLES = business();

    /**
     * Insertion order fixes the order in which concerns are cascaded and discovered. Concerns
     * processed before a failing one stay committed.
     */
    private static Map<String, List<String>> business() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put("audit",          List.of("pulse_audit_log"));
        m.put("knowledge",      List.of("pulse_knowledge", "pulse_patterns",
                                        "pulse_profiles", "pulse_feedback"));
        m.put("chat",           List.of("pulse_sessions", "pulse_messages",
                                        "pulse_memories", "pulse_message_feedback"));
        m.put("agents",         List.of("pulse_agents", "pulse_agent_state",
                                        "pulse_agent_revisions"));
        m.put("pvsc-config",    List.of("pulse_pvsc_config", "pulse_domains"));
        m.put("guardian-rules", List.of("pvsc_topic_schemas", "pvsc_policy_rules",
                                        "pvsc_policy_config", "pvsc_rate_limits",
                                        "pvsc_rate_config"));
        m.put("dlq",            List.of("firewall_dlq"));
        m.put("pipelines",      List.of("pulse_pipelines",
                                        "pulse_template_deployments"));
        m.put("uploads",        List.of("pulse_uploads", "pulse_upload_chunks"));
        m.put("schedules",      List.of("pulse_schedules"));
        m.put("journey-runs",   List.of("journey_runs"));
        m.put("mcp-installs",   List.of("pulse_mcp_installations"));
        m.put("content-sources",List.of("pulse_content_sources"));
        m.put("approvals",      List.of("pulse_pending_approvals"));
        m.put("publish-analytics", List.of("pulse_publish_analytics"));
        return Collections.unmodifiableMap(m);
    }

    /** Tables in the main datasource that carry org_id and should also be
     *  cascaded. */
    public static final List<String> MAIN_POOL_FK_TABLES = List.of(
            "pulse_org_members",
            "pulse_user_roles",
            "pulse_role_definitions",
            "pulse_org_quotas",
            "pulse_quota_events",
            "pulse_topic_mapping",
            "pulse_org_idp_configs"
    );

    private LegacyOrgIdCascade() {}

    // ─────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────

    /** Per-table row-count summary; empty when nothing was migrated. */
    public record Summary(Map<String, Integer> perTable) {
        public Summary {
            // Map.copyOf makes the map immutable and rejects null keys or values. It does not keep
            // the insertion order of the map passed in.
            perTable = Map.copyOf(perTable);
        }
        public int totalRows() {
            return perTable.values().stream().mapToInt(Integer::intValue).sum();
        }
        public int tableCount() {
            return perTable.size();
        }
    }

    /** Cascade a legacy org id forward to a target org id across every
     *  per-concern business table. Each concern's tables are rewritten in
     *  one transaction, which is rolled back on failure.
     *
     *  @param perConcernDs   DataSource keyed by concern slug (one of the
     *                        keys in {@link #BUSINESS_TABLES}).
     *  @param legacyOrgId    legacy org id to replace.
     *  @param targetOrgId    org id to write.
     *
     *  @return per-table row counts for tables where rows changed. */
    public static Summary cascadeBusinessTables(
            Map<String, DataSource> perConcernDs,
            String legacyOrgId,
            String targetOrgId) {

        Map<String, Integer> rows = new LinkedHashMap<>();
        for (var entry : BUSINESS_TABLES.entrySet()) {
            String concern = entry.getKey();
            // A concern with no DataSource is skipped silently and leaves no trace in the returned
            // summary.
            DataSource ds = perConcernDs.get(concern);
            if (ds == null) {
                // No connection configured for this concern; skip it.
                continue;
            }
            try (Connection c = ds.getConnection()) {
                // The previous auto-commit flag is saved so the finally block can hand the
                // connection back as it was found.
                boolean prevAc = c.getAutoCommit();
                c.setAutoCommit(false);
                try {
                    for (String table : entry.getValue()) {
                        try (PreparedStatement ps = c.prepareStatement(
                                "UPDATE " + table + " SET org_id = ? WHERE org_id = ?")) {
                            ps.setString(1, targetOrgId);
                            ps.setString(2, legacyOrgId);
                            int n = ps.executeUpdate();
                            // Tables where no row changed are left out, so an empty summary means
                            // nothing matched.
                            if (n > 0) rows.put(table, n);
                        } catch (SQLException tableErr) {
                            // Errors that look like a missing column/table skip
                            // this table; anything else aborts the concern.
                            String msg = tableErr.getMessage() == null
                                ? "" : tableErr.getMessage().toLowerCase();
                            // The skip decision is a substring match on the driver message, so any
                            // error text containing "column" also skips the table, unless the
                            // SQLState reports an integrity constraint violation.
                            String state = tableErr.getSQLState();
                            boolean constraint = state != null && state.startsWith("23");
                            if (!constraint && (msg.contains("org_id") || msg.contains("column")
                                    || msg.contains("not found"))) {
                                log.warn("legacy-cascade: table {}.{} skipped "
                                       + "(org_id column not present): {}",
                                    concern, table, tableErr.getMessage());
                                continue;
                            }
                            // Rethrowing aborts the remaining tables of this concern and rolls
                            // back those already updated in it.
                            throw tableErr;
                        }
                    }
                    c.commit();
                } catch (SQLException txErr) {
                    // A failed rollback is ignored so that the original error is the one that
                    // propagates.
                    try { c.rollback(); } catch (SQLException ignored) { /* */ }
                    throw txErr;
                } finally {
                    try { c.setAutoCommit(prevAc); } catch (SQLException ignored) { /* */ }
                }
            } catch (SQLException ex) {
                // Wrapping in an unchecked exception stops the loop. Concerns processed earlier
                // are not rolled back.
                throw new CascadeException("Failed to cascade legacy org_id rebrand on "
                    + "concern " + concern + ": " + ex.getMessage(), ex);
            }
        }
        return new Summary(rows);
    }

    /** Cascade the same legacy id forward across the main-pool tables
     *  (pulse_org_members, pulse_user_roles, etc.) on the given connection.
     *  Transaction handling is left to the caller.
     *
     *  @param mainConn     main-pool Connection.
     *  @param legacyOrgId  legacy id.
     *  @param targetOrgId  target id. */
    public static Summary cascadeMainPoolTables(
            Connection mainConn,
            String legacyOrgId,
            String targetOrgId) throws SQLException {

        Map<String, Integer> rows = new LinkedHashMap<>();
        // No commit or rollback happens here, so a caller that is in auto-commit mode commits each
        // table separately.
        for (String table : MAIN_POOL_FK_TABLES) {
            // Errors that look like a missing table/column skip the table;
            // anything else is rethrown.
            try (PreparedStatement ps = mainConn.prepareStatement(
                    "UPDATE " + table + " SET org_id = ? WHERE org_id = ?")) {
                ps.setString(1, targetOrgId);
                ps.setString(2, legacyOrgId);
                int n = ps.executeUpdate();
                if (n > 0) rows.put(table, n);
            } catch (SQLException tableErr) {
                String msg = tableErr.getMessage() == null
                    ? "" : tableErr.getMessage().toLowerCase();
                // This match is broader than the business pass: messages mentioning "table" or
                // "does not exist" also skip, and the skip is logged only at debug level.
                String state = tableErr.getSQLState();
                boolean constraint = state != null && state.startsWith("23");
                if (!constraint && (msg.contains("not found") || msg.contains("does not exist")
                        || msg.contains("column") || msg.contains("table"))) {
                    log.debug("legacy-cascade-main: table {} skipped: {}",
                        table, tableErr.getMessage());
                    continue;
                }
                throw tableErr;
            }
        }
        return new Summary(rows);
    }

    /** Returns true when the cascade for this pair has already been
     *  recorded in {@code pulse_migration_audit}. */
    public static boolean alreadyMigrated(Connection mainConn,
                                          String legacyOrgId,
                                          String targetOrgId) {
        // The target org id is stored in sentinel_org_id, and a cascade counts as recorded for an
        // exact (legacy, target) pair only.
        try (PreparedStatement ps = mainConn.prepareStatement(
                "SELECT 1 FROM pulse_migration_audit "
                + "WHERE legacy_org_id = ? AND sentinel_org_id = ?")) {
            ps.setString(1, legacyOrgId);
            ps.setString(2, targetOrgId);
            try (var rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ignored) {
            // Any query failure (e.g. missing audit table) is treated as
            // "not yet applied".
            return false;
        }
    }

    /** Record the cascade and its row summary in {@code pulse_migration_audit}.
     *  Failures are logged, not thrown. */
    public static void recordAudit(Connection mainConn,
                                   String legacyOrgId,
                                   String targetOrgId,
                                   Summary businessSummary,
                                   Summary mainPoolSummary) {
        // Each part reads total rows / tables changed, e.g. "business=12/3 main=4/2".
        StringBuilder sb = new StringBuilder();
        sb.append("business=").append(businessSummary.totalRows())
          .append('/').append(businessSummary.tableCount());
        sb.append(" main=").append(mainPoolSummary.totalRows())
          .append('/').append(mainPoolSummary.tableCount());
        try (PreparedStatement ps = mainConn.prepareStatement(
                "INSERT INTO pulse_migration_audit "
                + "(legacy_org_id, sentinel_org_id, migrated_at, row_summary) "
                + "VALUES (?, ?, ?, ?)")) {
            ps.setString(1, legacyOrgId);
            ps.setString(2, targetOrgId);
            // The timestamp is stored as ISO-8601 text, not as a SQL timestamp.
            ps.setString(3, Instant.now().toString());
            ps.setString(4, sb.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("legacy-cascade: could not record audit row for "
                   + "({} \u2192 {}): {}", legacyOrgId, targetOrgId, e.getMessage());
        }
    }

    /** Convenience: combined summary across both passes. */
    public static Summary merge(Summary a, Summary b) {
        Map<String, Integer> out = new LinkedHashMap<>(a.perTable());
        for (var e : b.perTable().entrySet()) {
            // A table name present in both summaries gets the sum of its two counts.
            out.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        return new Summary(out);
    }

    /** Discovery: returns every distinct {@code org_id} that appears on any
     *  business table across every configured concern, excluding the given
     *  known ids and the default org id. */
    public static List<String> discoverLegacyOrgIds(
            Map<String, DataSource> perConcernDs,
            Set<String> knownOrgIds) {
        // Ids found on several tables or concerns appear once, in the order first seen.
        LinkedHashSet<String> all = new LinkedHashSet<>();
        for (var entry : BUSINESS_TABLES.entrySet()) {
            DataSource ds = perConcernDs.get(entry.getKey());
            if (ds == null) continue;
            try (Connection c = ds.getConnection()) {
                for (String table : entry.getValue()) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT DISTINCT org_id FROM " + table);
                         var rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String id = rs.getString(1);
                            // SQL NULL org ids are never proposed as legacy ids.
                            if (id != null) all.add(id);
                        }
                    } catch (SQLException ignored) {
                        // Table not queryable in this concern; skip it.
                    }
                }
            } catch (SQLException ex) {
                log.warn("legacy-cascade: discovery failed on concern {}: {}",
                    entry.getKey(), ex.getMessage());
            }
        }
        // Filtering happens after every table has been read, so known ids are still queried but
        // never returned.
        all.removeAll(knownOrgIds);
        // The current default is the canonical answer; don't propose to
        // remap it onto itself.
        all.remove(OrgContext.DEFAULT_ORG_ID);
        return new ArrayList<>(all);
    }

    /** Thrown when a per-concern cascade fails. */
    public static final class CascadeException extends RuntimeException {
        public CascadeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
