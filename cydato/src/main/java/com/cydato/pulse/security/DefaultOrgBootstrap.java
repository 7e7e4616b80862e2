package com.cydato.pulse.security;

import com.cydato.pulse.security.rbac.RoleBootstrap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guarantees the sentinel "Default Organization" row exists in
 * {@code pulse_organizations} (id {@code 00000000-0000-0000-0000-000000000001}).
 *
 * <h3>1.x → 2.0.0 carry-forward</h3>
 * If exactly one row already exists in {@code pulse_organizations} with a
 * different id, this bootstrap adopts that row rather than creating a new
 * one: member, role and role-definition references are repointed first,
 * then the row's id is rewritten in place to the sentinel id.
 *
 * <p>The sentinel row is idempotent: on a fresh install where pulse_organizations
 * is empty, we INSERT with a hard-coded UUID. On a 1.x → 2.0.0 upgrade,
 * we UPDATE the existing single row's id to the sentinel UUID. On every
 * subsequent boot where the sentinel is present, we no-op.
 *
 * <p>If more than one row exists at boot, legacy adoption is skipped and
 * the sentinel row is inserted alongside the existing rows.
 */
public final class DefaultOrgBootstrap {

    private static final Logger log = LoggerFactory.getLogger(DefaultOrgBootstrap.class);

    /** Display name written on the seeded sentinel row. */
    public static final String DEFAULT_ORG_NAME = "Default Organization";

    /** Slug written on the seeded row. */
    public static final String DEFAULT_ORG_SLUG = "default";

    /** Well-known UUID for the system-bootstrap owner. */
    public static final String SYSTEM_OWNER_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Holds only static members; never instantiated.
     */
    private DefaultOrgBootstrap() {}

    /**
     * Ensure the sentinel "Default Organization" row exists, without any
     * per-concern pools for the legacy-org cascade.
     *
     * @param mainPool           live pool for pulse.db (needed for role seeding)
     */
    public static void run(DataSource mainPool) {
        // An empty map turns off the legacy org_id cascade; adoption and role seeding still run.
        run(mainPool, Map.of());
    }

    /**
     * Ensure the sentinel "Default Organization" row exists in
     * {@code pulse_organizations}. If a 1.x-era single-org row is present
     * with a different id, adopt it (UPDATE id → sentinel).
     *
     * <p>Also cascade-rebrands any {@code org_id = <legacy_id>} references
     * in business tables to the sentinel — see {@link LegacyOrgIdCascade}.
     *
     * <p>Throws {@link BootstrapException} on SQL failure or when seeding the
     * default roles fails.
     *
     * @param mainPool           live pool for pulse.db (needed for role seeding)
     * @param byConcern          map of concern-id → pool so the legacy-org cascade
     *                           can reach every per-concern database. May be
     *                           null or empty, in which case no cascade runs.
     */
    public static void run(DataSource mainPool, Map<String, DataSource> byConcern) {
        // The cascade runs while the legacy row still carries its own id, so a boot that stops
        // before the rename below finds the same legacy id again and can run it once more.
        String pendingLegacyId;
        try (Connection conn = mainPool.getConnection()) {
            pendingLegacyId = rowExists(conn) ? null : singleLegacyOrgId(conn);
        } catch (SQLException e) {
            throw new BootstrapException(
                    "Failed to ensure the Default Organization row (id=00000000-0000-0000-0000-000000000001): "
                            + e.getMessage(), e);
        }
        if (pendingLegacyId != null && byConcern != null && !byConcern.isEmpty()) {
            cascadeAcrossConcerns(mainPool, byConcern, pendingLegacyId);
        }

        try (Connection conn = mainPool.getConnection()) {
            if (!rowExists(conn)) {
                // Only reached when the sentinel id is absent, so a boot that finds the sentinel
                // never re-adopts or re-cascades.
                adoptLegacyOrgIfPresent(conn);
                // Checked again because a successful adoption creates the sentinel row. An insert
                // is only needed when there were zero rows, more than one row, or a row with a
                // null id.
                if (!rowExists(conn)) {
                    insertSentinel(conn);
                    log.info("DefaultOrgBootstrap: inserted sentinel org id={} name='{}'",
                            "00000000-0000-0000-0000-000000000001", DEFAULT_ORG_NAME);
                }
            } else {
                log.info("DefaultOrgBootstrap: sentinel org already present");
            }
        } catch (SQLException e) {
            throw new BootstrapException(
                    "Failed to ensure the Default Organization row (id=00000000-0000-0000-0000-000000000001): "
                            + e.getMessage(), e);
        }

        // Runs on every boot, including when the sentinel already existed, and always after the
        // org row is in place.
        try {
            RoleBootstrap.ensureSeedRoles(mainPool,
                    "00000000-0000-0000-0000-000000000001");
        } catch (RuntimeException e) {
            // Failures from role seeding are rewrapped so callers see the same exception type as
            // for the SQL failures above.
            throw new BootstrapException(
                    "Failed to seed default RBAC roles for sentinel org: " + e.getMessage(), e);
        }
    }

    /**
     * Rebrand any org_id references across every pool (main pulse.db +
     * per-concern DBs) from {@code legacyOrgId} to the sentinel id. Skipped
     * when {@link LegacyOrgIdCascade#alreadyMigrated} reports a previous run.
     */
    private static void cascadeAcrossConcerns(DataSource mainPool,
                                               Map<String, DataSource> byConcern,
                                               String legacyOrgId) {
        try (Connection mainConn = mainPool.getConnection()) {
            // The check is keyed on the (legacy id, sentinel id) pair, so a different legacy id
            // would still cascade.
            if (LegacyOrgIdCascade.alreadyMigrated(mainConn, legacyOrgId, "00000000-0000-0000-0000-000000000001")) {
                log.info("DefaultOrgBootstrap: legacy org {} → sentinel already migrated in pulse_migration_audit; skipping cascade", legacyOrgId);
                return;
            }
            // Business tables in the per-concern pools are rebranded before the main-pool tables.
            // Any exception from either step skips the audit row below.
            LegacyOrgIdCascade.Summary business =
                    LegacyOrgIdCascade.cascadeBusinessTables(byConcern, legacyOrgId, "00000000-0000-0000-0000-000000000001");
            LegacyOrgIdCascade.Summary mainExtra =
                    LegacyOrgIdCascade.cascadeMainPoolTables(mainConn, legacyOrgId, "00000000-0000-0000-0000-000000000001");
            log.info("DefaultOrgBootstrap: cascaded legacy {} → sentinel — {} rows across {} business tables, {} rows across {} main-pool tables",
                    legacyOrgId,
                    business.totalRows(), business.tableCount(),
                    mainExtra.totalRows(), mainExtra.tableCount());
            // Audit row recording the (source, target) rebrand so later boots skip it.
            LegacyOrgIdCascade.recordAudit(mainConn, legacyOrgId, "00000000-0000-0000-0000-000000000001", business, mainExtra);
        } catch (SQLException | LegacyOrgIdCascade.CascadeException e) {
            // Both SQL and cascade failures abort boot with one exception type that names the
            // legacy id.
            throw new BootstrapException(
                    "Failed to cascade legacy org_id rebrand from " + legacyOrgId
                            + " to 00000000-0000-0000-0000-000000000001: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the id of the only row in {@code pulse_organizations} when that id is not the
     * sentinel, or {@code null} otherwise.
     */
    private static String singleLegacyOrgId(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM pulse_organizations");
             ResultSet rs = ps.executeQuery()) {
            String id = rs.next() ? rs.getString("id") : null;
            if (id == null || rs.next() || "00000000-0000-0000-0000-000000000001".equals(id)) {
                return null;
            }
            return id;
        }
    }

    /**
     * Matches on the primary key only; name, slug and the other columns are not compared.
     */
    private static boolean rowExists(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM pulse_organizations WHERE id = ?")) {
            ps.setString(1, "00000000-0000-0000-0000-000000000001");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * 1.x → 2.0.0 carry-forward. If exactly one row exists in
     * {@code pulse_organizations} and its id isn't the sentinel, we UPDATE
     * the existing row's id in place to the sentinel. Only the primary key
     * changes; every other column is preserved.
     *
     * <p>If zero rows exist (fresh install) or more than one row exists,
     * this is a no-op and returns {@code null}.
     *
     * @return the adopted legacy id, or {@code null} when nothing was adopted
     */
    private static String adoptLegacyOrgIfPresent(Connection conn) throws SQLException {
        String legacyId = null;
        int orgCount = 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM pulse_organizations");
             ResultSet rs = ps.executeQuery()) {
            // Stops reading at the second row, so orgCount never exceeds 2 and large tables are
            // not scanned in full.
            while (rs.next()) {
                orgCount++;
                if (orgCount > 1) {
                    log.info("DefaultOrgBootstrap: multi-org install detected ({} orgs); "
                            + "skipping legacy adoption",
                            orgCount);
                    return null;
                }
                legacyId = rs.getString("id");
            }
        }
        // Zero rows means a fresh install. A null id cannot be renamed. A sentinel id needs no
        // adoption.
        if (orgCount != 1 || legacyId == null || "00000000-0000-0000-0000-000000000001".equals(legacyId)) {
            return null;
        }

        log.info("DefaultOrgBootstrap: 1.x → 2.0.0 alignment — adopting legacy org {} as sentinel {}",
                legacyId, "00000000-0000-0000-0000-000000000001");

        // Step 1: repoint every reference to the legacy id BEFORE we swap
        // the parent's PK.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE pulse_org_members SET org_id = ? WHERE org_id = ?")) {
            ps.setString(1, "00000000-0000-0000-0000-000000000001");
            ps.setString(2, legacyId);
            ps.executeUpdate();
        }
        // Unlike pulse_role_definitions below, a failure on this table or on pulse_org_members
        // propagates and aborts the bootstrap.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE pulse_user_roles SET org_id = ? WHERE org_id = ?")) {
            ps.setString(1, "00000000-0000-0000-0000-000000000001");
            ps.setString(2, legacyId);
            ps.executeUpdate();
        }
        // This is the only table whose failure is swallowed; zero matching rows is not a failure
        // for any of them.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE pulse_role_definitions SET org_id = ? WHERE org_id = ?")) {
            ps.setString(1, "00000000-0000-0000-0000-000000000001");
            ps.setString(2, legacyId);
            ps.executeUpdate();
        } catch (SQLException ignored) {
            // Failures on this table are tolerated (it may not exist).
        }

        // Step 2: now that no child rows reference the legacy id, swap the
        // parent's PK to the sentinel.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE pulse_organizations SET id = ? WHERE id = ?")) {
            ps.setString(1, "00000000-0000-0000-0000-000000000001");
            ps.setString(2, legacyId);
            ps.executeUpdate();
        }
        return legacyId;
    }

    private static void insertSentinel(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO pulse_organizations "
                        + "(id, org_name, slug, owner_id, created_at, enabled) "
                        + "VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, "00000000-0000-0000-0000-000000000001");
            ps.setString(2, DEFAULT_ORG_NAME);
            ps.setString(3, DEFAULT_ORG_SLUG);
            ps.setString(4, SYSTEM_OWNER_ID);
            // Stored as ISO-8601 UTC text, the form Instant.toString produces, ending in "Z".
            ps.setString(5, Instant.now().toString());
            ps.setBoolean(6, true);
            ps.executeUpdate();
        }
    }

    /** Unified boot-time failure for the DefaultOrgBootstrap. */
    public static final class BootstrapException extends RuntimeException {
        public BootstrapException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
