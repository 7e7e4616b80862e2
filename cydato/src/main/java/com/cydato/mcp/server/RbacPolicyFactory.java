/*
 * Turns the RBAC section of server config into an RbacPolicy from three parts: a role provider
 * chosen by a type string, a role-to-permissions map parsed from strings, and a tool-to-permission
 * mapping with a default. create() builds inline, file and ldap providers, and rejects jdbc and
 * any other type with IllegalArgumentException. createWithDataSource() builds the JDBC variant
 * from a caller-supplied DataSource and reuses the same two mapping builders, so both entry points
 * validate roles identically.
 */
package com.cydato.mcp.server;

import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.policy.FileRoleProvider;
import com.cydato.mcp.policy.InMemoryRoleProvider;
import com.cydato.mcp.policy.JdbcRoleProvider;
import com.cydato.mcp.policy.LdapRoleProvider;
import com.cydato.mcp.policy.Permission;
import com.cydato.mcp.policy.RbacPolicy;
import com.cydato.mcp.policy.RoleProvider;
import com.cydato.mcp.policy.ToolPermissionMapping;

import java.nio.file.Path;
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
 * Constructs a fully-wired {@link RbacPolicy} from externalized configuration
 * ({@link McpServerConfig.RbacConfig}).
 *
 * <h3>Supported role-provider types</h3>
 * <ul>
 *   <li>{@code inline} – principal-to-role mappings defined directly in config</li>
 *   <li>{@code file} – roles loaded from a file</li>
 *   <li>{@code jdbc} – roles queried from a relational database</li>
 *   <li>{@code ldap} – roles resolved from an LDAP server</li>
 * </ul>
 */
public final class RbacPolicyFactory {

    private static final Logger log = LoggerFactory.getLogger(RbacPolicyFactory.class);

    /**
     * Static-only utility; the private constructor prevents instantiation.
     */
    private RbacPolicyFactory() {}

    /**
     * Builds an {@link RbacPolicy} from the supplied RBAC configuration.
     *
     * @param rbacConfig the externalized RBAC configuration
     * @return a configured {@link RbacPolicy} instance
     * @throws IllegalArgumentException if the config is invalid or incomplete
     */
    public static RbacPolicy create(McpServerConfig.RbacConfig rbacConfig) {
        // The role provider is built first, so a bad provider type or a missing provider setting
        // fails before any roles are parsed.
        RoleProvider roleProvider = createRoleProvider(rbacConfig);
        Map<String, Set<Permission>> rolePermissions = buildRolePermissions(rbacConfig);
        ToolPermissionMapping toolMapping = buildToolPermissionMapping(rbacConfig);

        // The tool-mapping count logged here is the raw entry count from config, not a count taken
        // from the built mapping.
        log.info("RBAC policy created: provider={}, {} role(s), {} tool mapping(s), default-permission={}",
                rbacConfig.getRoleProvider().getType(),
                rolePermissions.size(),
                rbacConfig.getToolPermissions().size(),
                rbacConfig.getDefaultPermission());

        return new RbacPolicy(roleProvider, rolePermissions, toolMapping);
    }

    // ── Role provider construction ──────────────────────────────────────

    private static RoleProvider createRoleProvider(McpServerConfig.RbacConfig rbacConfig) {
        McpServerConfig.RoleProviderConfig providerConfig = rbacConfig.getRoleProvider();
        String type = providerConfig.getType();

        // Matching is exact and case-sensitive; a null type makes the String switch throw
        // NullPointerException instead of reaching the default branch.
        return switch (type) {
            case "inline" -> createInlineProvider(rbacConfig);
            case "file"   -> createFileProvider(providerConfig);
            case "jdbc"   -> createJdbcProvider(providerConfig);
            case "ldap"   -> createLdapProvider(providerConfig);
            default -> throw new IllegalArgumentException(
                    "Unknown role-provider type: '" + type + "'. Supported: inline, file, jdbc, ldap");
        };
    }

    private static RoleProvider createInlineProvider(McpServerConfig.RbacConfig rbacConfig) {
        Map<String, List<String>> principals = rbacConfig.getPrincipals();
        // Inline mode needs at least one principal; each key is a principal and its list holds
        // that principal's role names.
        if (principals.isEmpty()) {
            throw new IllegalArgumentException(
                    "RBAC role-provider type 'inline' requires a non-empty 'principals' map");
        }

        var builder = InMemoryRoleProvider.builder();
        for (var entry : principals.entrySet()) {
            // Each role list is converted to an array for the builder's varargs; a null list would
            // throw NullPointerException at this point.
            builder.assign(entry.getKey(), entry.getValue().toArray(String[]::new));
        }

        log.debug("Inline role provider: {} principal mapping(s)", principals.size());
        return builder.build();
    }

    private static RoleProvider createFileProvider(McpServerConfig.RoleProviderConfig providerConfig) {
        Map<String, Object> cfg = providerConfig.getConfig();
        // The cast throws ClassCastException, not IllegalArgumentException, if path is present but
        // not a string.
        String path = (String) cfg.get("path");
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException(
                    "RBAC role-provider type 'file' requires 'config.path'");
        }
        log.debug("File role provider: path={}", path);
        return new FileRoleProvider(Path.of(path));
    }

    /**
     * Always throws, because the provider config carries no DataSource; jdbc must go through
     * createWithDataSource.
     */
    private static RoleProvider createJdbcProvider(McpServerConfig.RoleProviderConfig providerConfig) {
        // JDBC provider requires a javax.sql.DataSource, which must be provided programmatically.
        throw new IllegalArgumentException(
                "RBAC role-provider type 'jdbc' requires a DataSource that cannot be created from " +
                "YAML configuration alone. Use RbacPolicyFactory.createWithDataSource() or configure " +
                "the DataSource externally.");
    }

    private static RoleProvider createLdapProvider(McpServerConfig.RoleProviderConfig providerConfig) {
        Map<String, Object> cfg = providerConfig.getConfig();

        // url and base-dn are mandatory; the other keys are applied only when present, which
        // leaves the builder defaults in place otherwise.
        String url = requireString(cfg, "url", "ldap");
        String baseDn = requireString(cfg, "base-dn", "ldap");

        var builder = LdapRoleProvider.builder()
                .url(url)
                .baseDn(baseDn);

        // containsKey is true even for a key mapped to null, so the setter is then called with
        // null.
        if (cfg.containsKey("bind-dn")) {
            builder.bindDn((String) cfg.get("bind-dn"));
        }
        if (cfg.containsKey("bind-password")) {
            builder.bindPassword((String) cfg.get("bind-password"));
        }
        if (cfg.containsKey("principal-attribute")) {
            builder.principalAttribute((String) cfg.get("principal-attribute"));
        }
        if (cfg.containsKey("role-attribute")) {
            builder.roleAttribute((String) cfg.get("role-attribute"));
        }
        if (cfg.containsKey("role-prefix")) {
            builder.rolePrefix((String) cfg.get("role-prefix"));
        }

        log.debug("LDAP role provider: url={}, baseDn={}", url, baseDn);
        return builder.build();
    }

    // ── Role-permission mapping ─────────────────────────────────────────

    private static Map<String, Set<Permission>> buildRolePermissions(McpServerConfig.RbacConfig rbacConfig) {
        Map<String, List<String>> roles = rbacConfig.getRoles();
        // An empty roles map is rejected, so every policy built by this class has at least one
        // role.
        if (roles.isEmpty()) {
            throw new IllegalArgumentException(
                    "RBAC config requires a non-empty 'roles' map defining role → permissions");
        }

        Map<String, Set<Permission>> result = new LinkedHashMap<>();
        for (var entry : roles.entrySet()) {
            Set<Permission> perms = new LinkedHashSet<>();
            // Each string is parsed with Permission.parse, and duplicates collapse in the
            // LinkedHashSet; if any parse fails, the exception propagates and no policy is built.
            for (String permStr : entry.getValue()) {
                perms.add(Permission.parse(permStr));
            }
            // Each role's permission set is wrapped read-only, while the outer map remains a
            // LinkedHashMap in config iteration order.
            result.put(entry.getKey(), Collections.unmodifiableSet(perms));
        }
        return result;
    }

    // ── Tool-permission mapping ─────────────────────────────────────────

    private static ToolPermissionMapping buildToolPermissionMapping(McpServerConfig.RbacConfig rbacConfig) {
        // An empty tool map is accepted here; in that case only the default permission is set on
        // the mapping.
        var builder = ToolPermissionMapping.builder();

        for (var entry : rbacConfig.getToolPermissions().entrySet()) {
            builder.map(entry.getKey(), entry.getValue());
        }

        builder.defaultPermission(rbacConfig.getDefaultPermission());

        return builder.build();
    }

    // ── DataSource-aware variant ────────────────────────────────────────

    /**
     * Creates an RBAC policy with a JDBC role provider and a pre-configured DataSource.
     *
     * @param rbacConfig  the RBAC configuration
     * @param dataSource  the DataSource for JDBC role lookups
     * @return a configured {@link RbacPolicy}
     */
    public static RbacPolicy createWithDataSource(
            McpServerConfig.RbacConfig rbacConfig,
            DataSource dataSource) {

        // Reads the same provider config map as create; a query key replaces the built-in SELECT,
        // which takes the principal as its single parameter.
        Map<String, Object> cfg = rbacConfig.getRoleProvider().getConfig();
        String query = cfg.containsKey("query")
                ? (String) cfg.get("query")
                : "SELECT role_name FROM principal_roles WHERE principal_id = ?";

        RoleProvider roleProvider = JdbcRoleProvider.builder()
                .dataSource(dataSource)
                .query(query)
                .build();

        // Roles and tool mappings are built exactly as in create, so the same empty-roles check
        // and permission parsing apply.
        Map<String, Set<Permission>> rolePermissions = buildRolePermissions(rbacConfig);
        ToolPermissionMapping toolMapping = buildToolPermissionMapping(rbacConfig);

        log.info("RBAC policy created with JDBC provider: {} role(s), {} tool mapping(s)",
                rolePermissions.size(), rbacConfig.getToolPermissions().size());

        return new RbacPolicy(roleProvider, rolePermissions, toolMapping);
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private static String requireString(Map<String, Object> cfg, String key, String providerType) {
        // Any non-null value is accepted through toString, so a non-string config value is used in
        // its string form; null or blank throws. Example: a missing url for the ldap provider
        // yields "requires 'config.url'".
        Object value = cfg.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new IllegalArgumentException(
                    "RBAC role-provider type '" + providerType + "' requires 'config." + key + "'");
        }
        return value.toString();
    }
}
