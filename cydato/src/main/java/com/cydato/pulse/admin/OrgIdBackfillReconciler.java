package com.cydato.pulse.admin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot, idempotent reconciler that re-points sentinel-tagged rows
 * to the real bootstrap org.
 *
 * <p>The reconciler:
 * <ol>
 *   <li>Reads the oldest enabled org from {@code pulse_organizations}
 *       (the bootstrap org — lowest {@code created_at}).</li>
 *   <li>If that org's UUID is the same as the sentinel, skips.</li>
 *   <li>UPDATEs every known table WHERE org_id = sentinel → bootstrap UUID.</li>
 *   <li>Stamps {@code pulse_meta(org_id_backfill_v1, ...)} so the next
 *       boot doesn't re-run.</li>
 * </ol>
 *
 * <p>Tables that do not exist, or have no {@code org_id} column, are
 * skipped silently.
 */
public final class OrgIdBackfillReconciler {

    private static final Logger log = LoggerFactory.getLogger(OrgIdBackfillReconciler.class);

    /** The fixed sentinel org id. */
    public static final String SENTINEL_ORG_ID = "00000000-0000-0000-0000-000000000001";

    /**
     * Any row under this key counts as done, whatever its value, including the "skipped_…" values.
     */
    private static final String MARKER_KEY = "org_id_backfill_v1";

    /** Set during a run when a store, table or org read failed; the marker is then not written. */
    private static boolean incomplete;

    private OrgIdBackfillReconciler() {}

    /**
     * Run the reconciler against every store the caller enumerates.
     * Idempotent; safe to invoke on every boot.
     *
     * <ul>
     *   <li>{@code directorySource} — the datasource that holds the
     *       {@code pulse_meta} marker table AND the
     *       {@code pulse_organizations} bootstrap-org read. Its tables
     *       are migrated too.</li>
     *   <li>{@code storesToMigrate} — additional {@link DataSource}s the
     *       UPDATE statements should hit. Tables that don't exist on a
     *       given source are skipped silently.</li>
     * </ul>
     *
     * @param directorySource platform DB (pulse_meta + pulse_organizations)
     * @param storesToMigrate additional stores to walk; null/empty = directory only
     * @return total rows UPDATE'd across every store. Zero on re-run.
     */
    public static int reconcile(DataSource directorySource, DataSource... storesToMigrate) {
        Objects.requireNonNull(directorySource, "directorySource");

        try (Connection dirConn = directorySource.getConnection()) {
            incomplete = false;
            // The meta table must exist before the marker probe and writeMarker. If creating it
            // fails, the outer catch returns 0 and no marker is written.
            ensureMetaTable(dirConn);
            // A stored skip marker also stops later runs. An org created after a "skipped_no_org"
            // boot is never back-filled unless the marker row is deleted.
            if (alreadyReconciled(dirConn)) {
                log.info("Org-id back-fill reconciler: already done, skipping");
                return 0;
            }

            String targetOrgId = findBootstrapOrgId(dirConn);
            // Null also results from a missing pulse_organizations table, a failed read, or a
            // blank id. A failed read writes no marker; the others write "skipped_no_org".
            if (targetOrgId == null && incomplete) {
                return 0;
            }
            if (targetOrgId == null) {
                log.info("Org-id back-fill reconciler: no organisation yet, skipping "
                        + "(fresh install — sentinel default is fine)");
                writeMarker(dirConn, "skipped_no_org");
                return 0;
            }
            if (SENTINEL_ORG_ID.equals(targetOrgId)) {
                log.info("Org-id back-fill reconciler: bootstrap org IS the sentinel UUID, nothing to migrate");
                writeMarker(dirConn, "skipped_sentinel_is_bootstrap");
                return 0;
            }

            log.info("Org-id back-fill reconciler: target org = {} (scanning {} stores)",
                    targetOrgId, 1 + (storesToMigrate == null ? 0 : storesToMigrate.length));
            int migrated = 0;
            // Directory DB first.
            migrated += migrateAllOn(dirConn, targetOrgId);

            // Then every additional store the caller wired. A failed
            // connection on one store doesn't stop the others.
            if (storesToMigrate != null) {
                for (DataSource extra : storesToMigrate) {
                    if (extra == null) continue;
                    // Only connection failures land in this catch. Per-table UPDATE failures are
                    // absorbed inside migrateTable.
                    try (Connection c = extra.getConnection()) {
                        migrated += migrateAllOn(c, targetOrgId);
                    } catch (SQLException sqle) {
                        log.warn("Org-id back-fill reconciler: store connection failed ({}), continuing",
                                sqle.getMessage());
                        incomplete = true;
                    }
                }
            }

            // Write the marker so the next boot is a no-op, even if zero rows
            // migrated this pass, unless a store or table failed.
            if (incomplete) {
                log.warn("Org-id back-fill reconciler: some stores or tables failed; will retry on next boot");
                return migrated;
            }
            writeMarker(dirConn, "ok:" + migrated + "_rows_to:" + targetOrgId);
            log.info("Org-id back-fill reconciler: migrated {} rows total to bootstrap org {}", migrated, targetOrgId);
            return migrated;
        } catch (SQLException sqle) {
            // If writeMarker throws after updates ran, those rows stay moved and the next boot
            // runs again. The rerun only touches rows still on the sentinel.
            log.error("Org-id back-fill reconciler failed; data plane may still appear empty until "
                    + "the operator runs the manual fix. cause={}", sqle.getMessage(), sqle);
            return 0;
        }
    }

    /**
     * Walk every (table, label) pair against the supplied connection.
     * Helper for the per-store back-fill in {@link #reconcile}.
     */
    private static int migrateAllOn(Connection conn, String targetOrgId) {
        int migrated = 0;
        // A fresh LinkedHashMap on each call fixes the table order for every store.
        for (Map.Entry<String, String> e : tablesToMigrate().entrySet()) {
            migrated += migrateTable(conn, e.getKey(), e.getValue(), targetOrgId);
        }
        migrated += migrateCredentialVault(conn, targetOrgId);
        return migrated;
    }

    /** Table → row-label map. */
    private static Map<String, String> tablesToMigrate() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("pulse_events", "events");
        m.put("pulse_consumer_offsets", "consumer offsets");
        m.put("pulse_agents", "agents");
        m.put("pulse_agent_state", "agent state rows");
        m.put("pulse_agent_revisions", "agent revisions");
        m.put("pulse_schedules", "schedules");
        // Both journey_runs and pulse_journey_runs are listed. Whichever exists on a store is
        // migrated, and the other is skipped.
        m.put("journey_runs", "journey runs");
        m.put("pulse_pipelines", "pipelines");
        m.put("pulse_mcp_plugins", "MCP plugin installs");
        m.put("pulse_dlq", "DLQ entries");
        m.put("pulse_journey_runs", "journey-run rows (alt name)");
        m.put("pulse_guardian_rules", "guardian rules");
        m.put("pulse_content_sources", "content sources");
        return m;
    }

    /**
     * Migrate one table from the sentinel UUID to the bootstrap UUID.
     * Skipped silently when the table doesn't exist or has no
     * {@code org_id} column. Returns the row count affected.
     */
    private static int migrateTable(Connection conn, String table, String description, String targetOrgId) {
        if (!tableExists(conn, table)) {
            log.debug("  {} — table not present, skipping", table);
            return 0;
        }
        if (!columnExists(conn, table, "org_id")) {
            log.debug("  {} — no org_id column, skipping", table);
            return 0;
        }

        // The table name is concatenated into the SQL. It only ever comes from the fixed names in
        // this class.
        String sql = "UPDATE " + table + " SET org_id = ? WHERE org_id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, targetOrgId);
            ps.setString(2, SENTINEL_ORG_ID);
            // Only rows still on the sentinel match, so a second pass updates 0 rows.
            int rows = ps.executeUpdate();
            if (rows > 0) {
                log.info("  {} — {} {} migrated", table, rows, description);
            } else {
                log.debug("  {} — no sentinel rows", table);
            }
            return rows;
        } catch (SQLException sqle) {
            log.warn("  {} — UPDATE failed ({}), continuing with other tables", table, sqle.getMessage());
            incomplete = true;
            return 0;
        }
    }

    /**
     * Conflict-safe migration for {@code credential_vault}. A bare UPDATE
     * would collide when the same env_var exists under both the sentinel
     * and the bootstrap org. Sentinel duplicates are dropped so the
     * bootstrap-org row wins; the remaining sentinel rows are re-keyed
     * via UPDATE.
     */
    private static int migrateCredentialVault(Connection conn, String targetOrgId) {
        if (!tableExists(conn, "credential_vault")) return 0;
        // Drop sentinel duplicates whose env_var also exists under the
        // bootstrap org.
        int deleted;
        // This must run before the UPDATE. Otherwise a sentinel row and a bootstrap row sharing an
        // env_var would both end up under the bootstrap org.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM credential_vault WHERE org_id = ? AND env_var IN "
                        + "(SELECT env_var FROM credential_vault WHERE org_id = ?)")) {
            ps.setString(1, SENTINEL_ORG_ID);
            ps.setString(2, targetOrgId);
            deleted = ps.executeUpdate();
        } catch (SQLException sqle) {
            log.warn("  credential_vault — sentinel collision cleanup failed: {}", sqle.getMessage());
            // When the cleanup fails, no UPDATE is attempted and the run is left for the next boot.
            incomplete = true;
            return 0;
        }
        // Then migrate the remaining (non-colliding) rows.
        int migrated = migrateTable(conn, "credential_vault", "credentials", targetOrgId);
        if (deleted > 0) {
            log.info("  credential_vault — additionally deleted {} duplicate sentinel rows "
                            + "(operator config preserved)", deleted);
        }
        // The total adds deletions to re-keyed rows. For example, 2 dropped and 3 moved returns 5.
        return migrated + deleted;
    }

    /** {@code SELECT id FROM pulse_organizations WHERE enabled=true OR enabled IS NULL ORDER BY created_at ASC LIMIT 1}. */
    private static String findBootstrapOrgId(Connection conn) {
        if (!tableExists(conn, "pulse_organizations")) return null;
        String sql = "SELECT id FROM pulse_organizations "
                + "WHERE enabled = TRUE OR enabled IS NULL "
                + "ORDER BY created_at ASC LIMIT 1";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                String id = rs.getString(1);
                return id == null || id.isBlank() ? null : id;
            }
        } catch (SQLException sqle) {
            log.warn("Org-id back-fill reconciler: failed to read pulse_organizations ({}). Skipping.", sqle.getMessage());
            incomplete = true;
        }
        return null;
    }

    /** Vendor-portable table-existence probe via JDBC metadata (uppercase + lowercase). */
    private static boolean tableExists(Connection conn, String table) {
        try {
            // Upper then lower case covers vendors that store unquoted identifiers in either case.
            // A mixed-case name matches neither.
            try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
                if (rs.next()) return true;
            }
        } catch (SQLException ignored) {}
        try {
            try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toLowerCase(), null)) {
                return rs.next();
            }
        } catch (SQLException ignored) {
            return false;
        }
    }

    /** Same probe shape for a specific column on a specific table. */
    private static boolean columnExists(Connection conn, String table, String column) {
        // Try uppercase first, then lowercase variants.
        for (String t : new String[]{table.toUpperCase(), table.toLowerCase()}) {
            // All four table/column case combinations are tried. A metadata error on one just
            // moves to the next.
            for (String c : new String[]{column.toUpperCase(), column.toLowerCase()}) {
                try {
                    try (ResultSet rs = conn.getMetaData().getColumns(null, null, t, c)) {
                        if (rs.next()) return true;
                    }
                } catch (SQLException ignored) { /* try next variant */ }
            }
        }
        return false;
    }

    private static void ensureMetaTable(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets this run on every boot.
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS pulse_meta ("
                            + "meta_key VARCHAR(128) PRIMARY KEY, "
                            + "meta_value VARCHAR(1024), "
                            + "updated_at BIGINT NOT NULL)");
        }
    }

    private static boolean alreadyReconciled(Connection conn) {
        String sql = "SELECT meta_value FROM pulse_meta WHERE meta_key = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, MARKER_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException sqle) {
            // A failed probe is treated as "not yet reconciled".
            log.debug("alreadyReconciled probe failed (table possibly fresh): {}", sqle.getMessage());
            // Treating a failed probe as "not done" is tolerable because a rerun only touches
            // sentinel rows.
            return false;
        }
    }

    private static void writeMarker(Connection conn, String value) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "MERGE INTO pulse_meta (meta_key, meta_value, updated_at) KEY(meta_key) VALUES (?, ?, ?)")) {
            ps.setString(1, MARKER_KEY);
            ps.setString(2, value);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            // MERGE INTO is H2-specific syntax. Fall back to DELETE+INSERT
            // on other vendors.
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM pulse_meta WHERE meta_key = ?")) {
                del.setString(1, MARKER_KEY);
                del.executeUpdate();
            }
            try (PreparedStatement ins = conn.prepareStatement(
                    "INSERT INTO pulse_meta (meta_key, meta_value, updated_at) VALUES (?, ?, ?)")) {
                ins.setString(1, MARKER_KEY);
                ins.setString(2, value);
                ins.setLong(3, System.currentTimeMillis());
                ins.executeUpdate();
            }
        }
    }
}
