package com.cydato.mcp.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role-Based Access Control manager for agent permissions.
 * <p>
 * Supports both direct agent-to-permission grants and role-based
 * permissions. Agents can be assigned roles; roles carry permissions.
 * <p>
 * Supports optional TTL (time-to-live) on grants, with lazy cleanup
 * on access checks and explicit cleanup via {@link #cleanupExpired()}.
 */
public class RbacManager {

    private static final Logger log = LoggerFactory.getLogger(RbacManager.class);

    private final Map<String, Set<Permission>> agentPermissions;
    private final Map<String, Set<Permission>> roles;
    /**
     * All maps are keyed by agent or role name. Names are compared exactly, with no trimming or
     * case folding.
     */
    private final Map<String, Set<String>> agentRoles;

    /** Tracks expiry timestamps (epoch millis) for TTL-based grants. */
    private final Map<String, Map<Permission, Long>> permissionExpiry;

    /**
     * Create an empty RBAC manager.
     */
    public RbacManager() {
        // Concurrent maps, plus concurrent key sets created per agent, let grants, checks and
        // cleanup run from several threads without external locking.
        this.agentPermissions = new ConcurrentHashMap<>();
        this.roles = new ConcurrentHashMap<>();
        this.agentRoles = new ConcurrentHashMap<>();
        this.permissionExpiry = new ConcurrentHashMap<>();
    }

    // ── Direct permission management ───────────────────────────────────────

    /**
     * Grant a permission to an agent (no expiry).
     *
     * @param agentName     agent identifier (must not be null or blank)
     * @param permission    the permission to grant
     * @throws IllegalArgumentException if agentName or permission is null/blank
     */
    public void grant(final String agentName, final Permission permission) {
        validateAgentAndPermission(agentName, permission);
        // computeIfAbsent creates the agent's set once, even under races. Granting a permission
        // already held leaves the set unchanged.
        agentPermissions.computeIfAbsent(agentName, k -> ConcurrentHashMap.newKeySet())
                .add(permission);
        log.info("Granted {} {} to agent '{}'",
                permission.action(), permission.resource(), agentName);
    }

    /**
     * Grant a permission to an agent with a time-to-live.
     * After the TTL expires, the permission is automatically revoked
     * (cleaned up lazily on next access check).
     * <p>
     * If the same permission is granted again with a different TTL,
     * the newer TTL takes precedence.
     *
     * @param agentName  agent identifier (must not be null or blank)
     * @param permission the permission to grant
     * @param ttlMs      time-to-live in milliseconds (must be positive)
     * @throws IllegalArgumentException if arguments are invalid
     */
    public void grantWithTtl(final String agentName, final Permission permission, final long ttlMs) {
        validateAgentAndPermission(agentName, permission);
        if (ttlMs <= 0) {
            throw new IllegalArgumentException("TTL must be positive, got: " + ttlMs);
        }
        // The grant is added before its expiry is recorded, so for a moment it exists without a
        // TTL. A later plain grant() does not touch permissionExpiry, so an existing TTL keeps
        // applying.
        grant(agentName, permission);
        permissionExpiry.computeIfAbsent(agentName, k -> new ConcurrentHashMap<>())
                .put(permission, System.currentTimeMillis() + ttlMs);
        log.info("Granted {} {} to agent '{}' with TTL {}ms",
                permission.action(), permission.resource(), agentName, ttlMs);
    }

    /**
     * Revoke a permission from an agent.
     * No-op if the agent or permission is not assigned.
     *
     * @param agentName  agent identifier
     * @param permission the permission to revoke
     */
    public void revoke(final String agentName, final Permission permission) {
        // Null input is silently ignored here, whereas grant methods throw.
        if (agentName == null || permission == null) {
            return;
        }
        final Set<Permission> permissions = agentPermissions.get(agentName);
        if (permissions != null) {
            final boolean removed = permissions.remove(permission);
            if (removed) {
                log.info("Revoked {} {} from agent '{}'",
                        permission.action(), permission.resource(), agentName);
            }
        }
        // Also clear TTL tracking
        final Map<Permission, Long> expiry = permissionExpiry.get(agentName);
        // The TTL entry is dropped even when the permission was not in the agent's set.
        if (expiry != null) {
            expiry.remove(permission);
        }
    }

    // ── Authorization checks ──────────────────────────────────────────────

    /**
     * Check whether an agent is allowed the given permission.
     * Checks both direct grants and role-based permissions.
     * Expired grants are cleaned up lazily during this check.
     *
     * @param agentName  agent identifier
     * @param permission the permission to check
     * @return {@code true} if allowed; {@code false} otherwise, including
     *         when either argument is null
     */
    public boolean isAllowed(final String agentName, final Permission permission) {
        if (agentName == null || permission == null) {
            return false;
        }

        // Check direct grants
        final Set<Permission> permissions = agentPermissions.get(agentName);
        if (permissions != null) {
            // isExpired may remove from this set during iteration. Concurrent key-set iterators
            // are weakly consistent and do not throw.
            final Iterator<Permission> it = permissions.iterator();
            while (it.hasNext()) {
                final Permission held = it.next();
                // A held permission matches if it is equal to the request or implies it. The
                // meaning of implies is defined by Permission.
                if (held.equals(permission) || held.implies(permission)) {
                    // Check if this permission has expired
                    if (isExpired(agentName, held)) {
                        // An expired match is skipped rather than failing the check, so another
                        // held permission may still grant access.
                        continue; // expired — don't count this grant
                    }
                    return true;
                }
            }
        }

        // Check role-based permissions
        final Set<String> assignedRoles = agentRoles.get(agentName);
        if (assignedRoles != null) {
            // Role permissions have no TTL and are never expired here. A role missing from roles
            // is skipped.
            for (final String role : assignedRoles) {
                final Set<Permission> rolePerms = roles.get(role);
                if (rolePerms != null) {
                    for (final Permission rolePerm : rolePerms) {
                        if (rolePerm.equals(permission) || rolePerm.implies(permission)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check whether an agent can execute a specific tool.
     *
     * @param agentName agent identifier
     * @param toolName  name of the tool to check
     * @return {@code true} if the agent can execute the tool
     */
    public boolean canExecuteTool(final String agentName, final String toolName) {
        // Goes through isAllowed, so TTL expiry and role grants both apply.
        return isAllowed(agentName, Permission.execute(toolName));
    }

    // ── Role management ───────────────────────────────────────────────────

    /**
     * Define a role with a set of permissions.
     * Re-defining an existing role replaces its permissions.
     *
     * @param roleName    role identifier
     * @param permissions permissions carried by this role
     */
    public void defineRole(final String roleName, final Set<Permission> permissions) {
        if (roleName == null || roleName.isBlank()) {
            throw new IllegalArgumentException("Role name must not be null or blank");
        }
        if (permissions == null) {
            throw new IllegalArgumentException("permissions must not be null");
        }
        // The caller's set is copied into a concurrent set, so later changes to it do not alter
        // the role. put then replaces the whole role atomically.
        final Set<Permission> roleSet = ConcurrentHashMap.newKeySet();
        roleSet.addAll(permissions);
        roles.put(roleName, roleSet);
        log.info("Defined role '{}' with {} permissions", roleName, permissions.size());
    }

    /**
     * Assign a role to an agent.
     *
     * @param agentName agent identifier
     * @param roleName  role to assign
     * @throws IllegalArgumentException if agentName or roleName is null/blank
     * @throws IllegalArgumentException if the role has not been defined
     */
    public void assignRole(final String agentName, final String roleName) {
        if (agentName == null || agentName.isBlank()) {
            throw new IllegalArgumentException("agentName must not be null or blank");
        }
        if (roleName == null || roleName.isBlank()) {
            throw new IllegalArgumentException("roleName must not be null or blank");
        }
        // A role must be defined before it can be assigned.
        if (!roles.containsKey(roleName)) {
            throw new IllegalArgumentException(
                    "Role '%s' is not defined".formatted(roleName));
        }
        agentRoles.computeIfAbsent(agentName, k -> ConcurrentHashMap.newKeySet())
                .add(roleName);
        log.info("Assigned role '{}' to agent '{}'", roleName, agentName);
    }

    /**
     * Remove a role from an agent.
     *
     * @param agentName agent identifier
     * @param roleName  role to remove
     */
    public void removeRole(final String agentName, final String roleName) {
        // Null is ignored. An agent's role set is kept even when it becomes empty.
        if (agentName == null || roleName == null) {
            return;
        }
        final Set<String> assignedRoles = agentRoles.get(agentName);
        if (assignedRoles != null) {
            final boolean removed = assignedRoles.remove(roleName);
            if (removed) {
                log.info("Removed role '{}' from agent '{}'", roleName, agentName);
            }
        }
    }

    // ── TTL cleanup ───────────────────────────────────────────────────────

    /**
     * Clean up all expired permission grants.
     * <p>
     * {@link #isAllowed} already removes an expired grant lazily for the
     * specific permission being checked; this method can be called
     * explicitly to clean up all expired grants.
     *
     * @return the number of expired grants cleaned up
     */
    public int cleanupExpired() {
        int cleaned = 0;
        // Weakly consistent iteration, so grants added during cleanup may or may not be seen.
        for (final var entry : permissionExpiry.entrySet()) {
            final String agent = entry.getKey();
            final Map<Permission, Long> expiryMap = entry.getValue();
            final Set<Permission> permissions = agentPermissions.get(agent);
            // Expiry entries for an agent with no permission set are left in place and not
            // counted.
            if (permissions == null) {
                continue;
            }
            // Expired keys are collected first and removed afterwards, so the map being scanned is
            // not modified mid-loop.
            final List<Permission> expired = new ArrayList<>();
            final long now = System.currentTimeMillis();
            for (final var pe : expiryMap.entrySet()) {
                // Strict comparison: a grant expiring at 1000 is still valid at 1000 and expired
                // at 1001. isExpired uses the same rule.
                if (now > pe.getValue()) {
                    expired.add(pe.getKey());
                }
            }
            for (final Permission p : expired) {
                permissions.remove(p);
                expiryMap.remove(p);
                log.info("Cleaned up expired permission {} {} for agent '{}'",
                        p.action(), p.resource(), agent);
                // Counts removed expiry entries, even if the permission was already gone from the
                // set.
                cleaned++;
            }
        }
        return cleaned;
    }

    // ── Private helpers ───────────────────────────────────────────────────

    /**
     * Check if a specific permission has expired for an agent.
     * Lazily cleans up expired permissions on check.
     */
    private boolean isExpired(final String agentName, final Permission permission) {
        final Map<Permission, Long> expiry = permissionExpiry.get(agentName);
        if (expiry == null) {
            return false;
        }
        final Long expiresAt = expiry.get(permission);
        if (expiresAt == null) {
            return false; // no TTL set — never expires
        }
        // Strict >, consistent with cleanupExpired: the expiry instant itself still counts as
        // valid.
        if (System.currentTimeMillis() > expiresAt) {
            // Lazy cleanup
            final Set<Permission> permissions = agentPermissions.get(agentName);
            if (permissions != null) {
                permissions.remove(permission);
            }
            // The expiry entry is removed together with the grant, so a later plain grant() of the
            // same permission has no TTL.
            expiry.remove(permission);
            log.info("Permission {} {} expired for agent '{}'",
                    permission.action(), permission.resource(), agentName);
            return true;
        }
        return false;
    }

    /**
     * Validate agent and permission arguments.
     */
    private void validateAgentAndPermission(final String agentName, final Permission permission) {
        // Blank names are rejected here. revoke and isAllowed only reject null.
        if (agentName == null || agentName.isBlank()) {
            throw new IllegalArgumentException("agentName must not be null or blank");
        }
        if (permission == null) {
            throw new IllegalArgumentException("permission must not be null");
        }
    }
}
