package com.cydato.mcp.policy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A role-based access control policy that evaluates tool access based on
 * permissions granted to the caller's roles.
 *
 * <p>The policy resolves the principal's roles via a {@link RoleProvider},
 * looks up a tool's required {@link Permission} via a {@link ToolPermissionMapping},
 * and checks if any of the roles grant that permission.</p>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li><strong>roleProvider</strong> — resolves principal roles</li>
 *   <li><strong>grantRole(role, permissions...)</strong> — maps a role to its
 *       granted permissions</li>
 *   <li><strong>toolPermissions</strong> — maps tool names to required permissions</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>{@code
 * RbacPolicy policy = RbacPolicy.builder()
 *     .roleProvider(InMemoryRoleProvider.builder()
 *         .assign("graph-a", "ADMIN")
 *         .build())
 *     .grantRole("ADMIN", "streamflow.workflow:RUN",
 *                          "streamflow.config:RW")
 *     .toolPermissions(tool -> switch (tool) {
 *         case "streamflow.chat_completion" -> Permission.parse("streamflow.workflow:RUN");
 *         default -> null;
 *     })
 *     .build();
 * }</pre>
 */
public class RbacPolicy implements AccessPolicy {

    private static final Logger log = LoggerFactory.getLogger(RbacPolicy.class);

    private final RoleProvider roleProvider;
    private final Map<String, Set<Permission>> rolePermissions;
    private final ToolPermissionMapping toolPermissionMapping;

    /**
     * Create a policy with explicit configuration.
     *
     * @param roleProvider           the provider for principal→role lookup
     * @param rolePermissions        map of role name → granted permissions
     * @param toolPermissionMapping  maps tool names to required permissions
     */
    public RbacPolicy(RoleProvider roleProvider,
                      Map<String, Set<Permission>> rolePermissions,
                      ToolPermissionMapping toolPermissionMapping) {
        this.roleProvider = roleProvider;
        this.rolePermissions = Map.copyOf(rolePermissions);
        this.toolPermissionMapping = toolPermissionMapping;
    }

    @Override
    public PolicyDecision evaluate(AccessRequest request) {
        // Resolve the principal ID — a "principal:" caller role if present,
        // otherwise the graph ID.
        String principalId = resolvePrincipalId(request);
        Set<String> roles = roleProvider.resolveRoles(principalId);

        if (roles.isEmpty()) {
            String reason = String.format("Principal '%s' has no roles assigned", principalId);
            log.info("DENY: {}", reason);
            return PolicyDecision.deny(reason);
        }

        Permission required = toolPermissionMapping.requiredPermission(request.toolName());
        log.debug("Tool '{}' requires permission '{}'", request.toolName(), required);

        for (String role : roles) {
            Set<Permission> granted = rolePermissions.getOrDefault(role, Set.of());
            for (Permission p : granted) {
                if (p.grants(required)) {
                    log.info("ALLOW: principal='{}' role='{}' grants '{}' for tool '{}'",
                            principalId, role, p, request.toolName());
                    return PolicyDecision.allow();
                }
            }
        }

        String reason = String.format(
                "Principal '%s' with roles %s lacks permission '%s' for tool '%s'",
                principalId, roles, required, request.toolName());
        log.info("DENY: {}", reason);
        return PolicyDecision.deny(reason);
    }

    /**
     * Resolve the principal ID from the access request.
     *
     * <p>Uses the first caller role if it carries a {@code principal:} prefix,
     * otherwise the graph ID.</p>
     */
    private String resolvePrincipalId(AccessRequest request) {
        // Use callerRoles to check if a principal identity is provided
        // If the first caller role starts with "principal:", treat it as the principal ID
        if (request.callerRoles() != null && !request.callerRoles().isEmpty()) {
            String first = request.callerRoles().getFirst();
            if (first.startsWith("principal:")) {
                return first.substring("principal:".length());
            }
        }
        // Fall back to graphId as principal identifier
        return request.graphId();
    }

    // ── Builder ───────────────────────────────────────────────────────────────

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link RbacPolicy}.
     */
    public static class Builder {
        private RoleProvider roleProvider;
        private final Map<String, Set<Permission>> rolePermissions = new java.util.LinkedHashMap<>();
        private ToolPermissionMapping toolPermissionMapping;

        /**
         * Set the role provider.
         *
         * @param roleProvider the provider that resolves principals to roles
         * @return this builder
         */
        public Builder roleProvider(RoleProvider roleProvider) {
            this.roleProvider = roleProvider;
            return this;
        }

        /**
         * Grant permissions to a role.
         *
         * @param role        the role name
         * @param permissions permission specs in {@code resource:ACTION} format
         * @return this builder
         */
        public Builder grantRole(String role, String... permissions) {
            Set<Permission> perms = new java.util.LinkedHashSet<>();
            for (String p : permissions) {
                perms.add(Permission.parse(p));
            }
            this.rolePermissions.put(role, Collections.unmodifiableSet(perms));
            return this;
        }

        /**
         * Set the tool-to-permission mapping.
         *
         * @param mapping resolves tool names to required permissions
         * @return this builder
         */
        public Builder toolPermissions(ToolPermissionMapping mapping) {
            this.toolPermissionMapping = mapping;
            return this;
        }

        /**
         * Build the {@link RbacPolicy}.
         *
         * @return a new policy instance
         * @throws NullPointerException if roleProvider or toolPermissionMapping is not set
         */
        public RbacPolicy build() {
            Objects.requireNonNull(roleProvider, "roleProvider is required");
            Objects.requireNonNull(toolPermissionMapping, "toolPermissionMapping is required");
            return new RbacPolicy(roleProvider, rolePermissions, toolPermissionMapping);
        }
    }
}
