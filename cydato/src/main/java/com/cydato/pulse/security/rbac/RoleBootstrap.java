package com.cydato.pulse.security.rbac;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap helpers for the RBAC tables. Seeds the default role matrix
 * per org and grants roles to users.
 */
public final class RoleBootstrap {

    private static final Logger log = LoggerFactory.getLogger(RoleBootstrap.class);

    private RoleBootstrap() {}

    /**
     * Idempotently seed the default role matrix for an org. Re-running
     * for the same orgId is a no-op (existing rows are detected and
     * skipped, no error).
     *
     * @return number of rows inserted (0 if already seeded)
     */
    public static int ensureSeedRoles(DataSource mainPool, String orgId) {
        // A fresh org receives 42 + 34 + 25 + 14 + 10 = 125 rows. A duplicate token within one
        // role's list is batched twice, because the skip check only sees rows already in the
        // table.
        int inserted = 0;
        Map<String, List<String>> seed = Permissions.seedMatrix();

        // Detect existing rows in one query so they can be skipped below.
        Set<String> existing = loadExisting(mainPool, orgId);

        // If loadExisting fails, it returns an empty or partial set, and every seed row it did not
        // see is batched again.
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_role_definitions (org_id, role_name, permission) VALUES (?, ?, ?)")) {
            for (Map.Entry<String, List<String>> entry : seed.entrySet()) {
                String role = entry.getKey();
                for (String perm : entry.getValue()) {
                    // The NUL separator keeps ("ab", "c") and ("a", "bc") distinct. The key format
                    // must match the one built in loadExisting.
                    String key = role + "\0" + perm;
                    if (existing.contains(key)) {
                        continue;
                    }
                    ps.setString(1, orgId);
                    ps.setString(2, role);
                    ps.setString(3, perm);
                    ps.addBatch();
                    // This counts rows added to the batch, not the update counts returned by
                    // executeBatch.
                    inserted++;
                }
            }
            // Nothing is executed when every row already exists, and the method returns 0.
            if (inserted > 0) {
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to seed default RBAC roles for org " + orgId, e);
        }

        if (inserted > 0) {
            log.info("seeded {} role/permission rows for org {}", inserted, orgId);
        }
        return inserted;
    }

    /**
     * Grant {@code roleName} to {@code userId} in {@code orgId}.
     * Idempotent — re-grant of the same (org, user, role) is a no-op.
     *
     * @return true if a new row was inserted, false if it already
     *         existed.
     */
    public static boolean grantRole(DataSource mainPool, String orgId,
                                    String userId, String roleName, String grantedBy) {
        Objects.requireNonNull(mainPool, "mainPool");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(roleName, "roleName");
        try (Connection conn = mainPool.getConnection();
             PreparedStatement check = conn.prepareStatement(
                     "SELECT 1 FROM pulse_user_roles WHERE org_id = ? AND user_id = ? AND role_name = ?")) {
            check.setString(1, orgId);
            check.setString(2, userId);
            check.setString(3, roleName);
            try (ResultSet rs = check.executeQuery()) {
                // An existing grant returns false without updating granted_by or granted_at.
                if (rs.next()) return false;
            }
            // roleName is not checked against pulse_role_definitions. A role with no definitions
            // survives the join with no permissions. Nothing here invalidates PermissionEnforcer,
            // so a cached org keeps its old matrix.
            try (PreparedStatement ins = conn.prepareStatement(
                    "INSERT INTO pulse_user_roles (org_id, user_id, role_name, granted_by, granted_at) "
                            + "VALUES (?, ?, ?, ?, ?)")) {
                ins.setString(1, orgId);
                ins.setString(2, userId);
                ins.setString(3, roleName);
                // A null grantedBy is recorded as the grantee themself.
                ins.setString(4, grantedBy == null ? userId : grantedBy);
                // Stored as ISO-8601 UTC text from Instant.toString.
                ins.setString(5, Instant.now().toString());
                ins.executeUpdate();
            }
            log.info("Granted role {} to user {} on org {}", roleName, userId, orgId);
            return true;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to grant role " + roleName
                    + " to user " + userId + " on org " + orgId, e);
        }
    }

    /**
     * Re-sync default RBAC permissions across all existing orgs, so
     * orgs missing rows of the default matrix receive them.
     *
     * <p>Idempotent — {@link #ensureSeedRoles} skips rows that already
     * exist, so running this repeatedly is safe.
     *
     * @return total number of new role/permission rows inserted across
     *         all orgs.
     */
    public static int ensureSeedRolesForAllOrgs(DataSource mainPool) {
        Objects.requireNonNull(mainPool, "mainPool");
        int totalInserted = 0;
        int orgsTouched = 0;
        // This connection stays open while each ensureSeedRoles call opens two more in sequence,
        // so at most two pool connections are held at once.
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id FROM pulse_organizations");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String orgId = rs.getString(1);
                // ensureSeedRoles reports failure as a RuntimeException, which is caught here
                // and logged so the loop continues with the remaining orgs.
                int inserted;
                try {
                    inserted = ensureSeedRoles(mainPool, orgId);
                } catch (RuntimeException e) {
                    log.warn("RBAC seed failed for org {} (boot continues): {}", orgId, e.getMessage());
                    continue;
                }
                totalInserted += inserted;
                // Only orgs that actually received rows are counted.
                if (inserted > 0) orgsTouched++;
            }
        } catch (SQLException e) {
            // Don't crash the boot — log + continue.
            log.warn("ensureSeedRolesForAllOrgs failed (boot continues): {}",
                    e.getMessage());
            // Returns the rows inserted for orgs processed before the failure.
            return totalInserted;
        }
        if (totalInserted > 0) {
            log.info("B-066 RBAC re-sync: {} new role/permission rows "
                    + "inserted across {} orgs", totalInserted, orgsTouched);
        }
        return totalInserted;
    }

    private static Set<String> loadExisting(DataSource ds, String orgId) {
        Set<String> out = new HashSet<>();
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT role_name, permission FROM pulse_role_definitions WHERE org_id = ?")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Uses the same NUL-joined role/permission key that ensureSeedRoles checks
                    // against.
                    out.add(rs.getString(1) + "\0" + rs.getString(2));
                }
            }
        } catch (SQLException e) {
            log.warn("Could not preload existing roles for org {}: {}", orgId, e.getMessage());
        }
        return out;
    }
}
