package com.cydato.pulse.security.rbac;

import com.cydato.pulse.persistence.stores.AuditStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-org in-memory cache of the user/role/permission matrix. Backed by
 * {@code pulse_user_roles} + {@code pulse_role_definitions}. A cached org
 * is dropped via {@link #invalidate(String)}.
 *
 * <p>Thread-safe via {@link ConcurrentHashMap}. The cache is unbounded;
 * it holds one entry per org.
 */
public final class PermissionEnforcer {

    private static final Logger log = LoggerFactory.getLogger(PermissionEnforcer.class);

    private final DataSource dataSource;
    private final AuditStore auditLog;

    /** orgId → user → set of granted permissions. */
    private final ConcurrentHashMap<String, Map<String, Set<String>>> orgCaches = new ConcurrentHashMap<>();

    public PermissionEnforcer(DataSource mainPool, AuditStore auditLog) {
        this.dataSource = Objects.requireNonNull(mainPool, "mainPool");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    // ── Public API ────────────────────────────────────────────────────

    public boolean isAllowed(String orgId, String userId, String permission) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(permission, "permission");
        // computeIfAbsent runs the database load at most once per org until that org is
        // invalidated. Callers for the same org wait while it runs. A failed load returns null,
        // which is not cached, so that check is denied and the next call loads again.
        Map<String, Set<String>> orgUsers = orgCaches.computeIfAbsent(orgId, this::loadOrgPermissions);
        // A user with no role rows in the org gets the empty set, so every check for that user is
        // denied.
        Set<String> perms = orgUsers == null ? Set.of() : orgUsers.getOrDefault(userId, Set.of());
        return perms.contains(permission);
    }

    /** Throws {@link ForbiddenException} if denied, and writes a DENY audit row. */
    public void requireAllowed(String orgId, String userId, String permission, String resource) {
        if (!isAllowed(orgId, userId, permission)) {
            // The DENY row is written before the throw. The action is the permission prefixed with
            // "DENY_", for example "DENY_pipeline.deploy".
            auditLog.record(userId,
                    "DENY_" + permission,
                    resource,
                    false,
                    "org=" + orgId + " permission=" + permission);
            throw new ForbiddenException(permission);
        }
    }

    /** Drop the cached matrix for one org. */
    public void invalidate(String orgId) {
        // The next isAllowed or permissionsFor call for this org reloads it from the database.
        orgCaches.remove(orgId);
    }

    /** Drop all cached matrices. */
    public void invalidateAll() {
        orgCaches.clear();
    }

    /** Read-only snapshot of a single user's permission set. */
    public Set<String> permissionsFor(String orgId, String userId) {
        Map<String, Set<String>> orgUsers = orgCaches.computeIfAbsent(orgId, this::loadOrgPermissions);
        return orgUsers == null ? Set.of() : orgUsers.getOrDefault(userId, Set.of());
    }

    // ── Internals ─────────────────────────────────────────────────────

    private Map<String, Set<String>> loadOrgPermissions(String orgId) {
        String sql = """
                SELECT ur.user_id, rd.permission
                FROM pulse_user_roles ur
                JOIN pulse_role_definitions rd
                  ON ur.org_id = rd.org_id AND ur.role_name = rd.role_name
                WHERE ur.org_id = ?
                """;
        // Mutable while rows are read. The sets deduplicate a permission granted to the same user
        // by several roles.
        Map<String, Set<String>> byUser = new HashMap<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String uid = rs.getString("user_id");
                    String perm = rs.getString("permission");
                    byUser.computeIfAbsent(uid, k -> new HashSet<>()).add(perm);
                }
            }
        } catch (SQLException e) {
            // Returning null leaves nothing cached, so the next call for this org loads again.
            log.error("Failed to load permissions for org {}", orgId, e);
            // Fail closed — callers treat null as no permissions.
            return null;
        }
        // Copy each user's permissions into an immutable set for safe handoff.
        Map<String, Set<String>> frozen = new HashMap<>(byUser.size());
        for (Map.Entry<String, Set<String>> e : byUser.entrySet()) {
            // Set.copyOf rejects null elements, so a null permission column throws here instead of
            // being stored.
            frozen.put(e.getKey(), Set.copyOf(e.getValue()));
        }
        return frozen;
    }

    /** Signalled by {@link #requireAllowed} on deny. */
    public static final class ForbiddenException extends RuntimeException {
        private final String permission;
        public ForbiddenException(String permission) {
            super("forbidden: " + permission);
            this.permission = permission;
        }
        public String permission() { return permission; }
    }
}
