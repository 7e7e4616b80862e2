/*
 * Defines the permission tokens and role names that RBAC checks compare against, plus the default
 * role-to-permission matrix. PermissionEnforcer matches a requested token by exact string equality
 * against the permission column it loads, and RoleBootstrap copies seedMatrix into
 * pulse_role_definitions for each org. So it is a token's string value, not its constant name,
 * that must stay stable. Owner's list comes from ALL, while every other role lists its tokens
 * explicitly.
 */
package com.cydato.pulse.security.rbac;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Canonical permission tokens used by RBAC enforcement. All permissions
 * are namespaced by resource.
 */
public final class Permissions {

    /**
     * Holds only static constants and a static factory, so no instance is ever needed.
     */
    private Permissions() {}

    // ── Org management ────────────────────────────────────────────────
    public static final String ORG_INVITE               = "org.invite";
    public static final String ORG_REMOVE_MEMBER        = "org.remove_member";
    public static final String ORG_SET_ROLE             = "org.set_role";
    public static final String ORG_UPDATE_SETTINGS      = "org.update_settings";

    // ── Identity provider ─────────────────────────────────────────────
    public static final String IDP_CONFIGURE            = "idp.configure";
    /**
     * idp.configure is seeded only to Owner, while idp.read also goes to Admin and Auditor.
     */
    public static final String IDP_READ                 = "idp.read";

    // ── Quota ─────────────────────────────────────────────────────────
    public static final String QUOTA_BUMP               = "quota.bump";
    public static final String QUOTA_READ               = "quota.read";

    // ── Pipeline ──────────────────────────────────────────────────────
    public static final String PIPELINE_CREATE          = "pipeline.create";
    /**
     * Each token is checked on its own: holding pipeline.edit.graph grants nothing for
     * pipeline.edit.metadata, since matching is exact with no prefix or wildcard handling.
     */
    public static final String PIPELINE_EDIT_METADATA   = "pipeline.edit.metadata";
    public static final String PIPELINE_EDIT_GRAPH      = "pipeline.edit.graph";
    public static final String PIPELINE_DELETE          = "pipeline.delete";
    public static final String PIPELINE_DEPLOY          = "pipeline.deploy";
    public static final String PIPELINE_PAUSE           = "pipeline.pause";
    public static final String PIPELINE_READ            = "pipeline.read";

    // ── Agent ─────────────────────────────────────────────────────────
    public static final String AGENT_CREATE             = "agent.create";
    public static final String AGENT_EDIT_CONFIG        = "agent.edit.config";
    public static final String AGENT_EDIT_RULES         = "agent.edit.rules";
    public static final String AGENT_DELETE             = "agent.delete";
    public static final String AGENT_INVOKE             = "agent.invoke";
    public static final String AGENT_READ               = "agent.read";

    // ── MCP ───────────────────────────────────────────────────────────
    public static final String MCP_INSTALL                  = "mcp.install";
    public static final String MCP_CONFIGURE_CREDENTIALS    = "mcp.configure.credentials";
    public static final String MCP_CONFIGURE_POLICY         = "mcp.configure.policy";
    public static final String MCP_READ                     = "mcp.read";

    // ── Audit ─────────────────────────────────────────────────────────
    public static final String AUDIT_READ               = "audit.read";
    public static final String AUDIT_EXPORT             = "audit.export";

    // ── Backup ────────────────────────────────────────────────────────
    public static final String BACKUP_RUN               = "backup.run";
    /**
     * backup.restore is seeded only to Owner and Admin; Operator gets backup.run alone.
     */
    public static final String BACKUP_RESTORE           = "backup.restore";

    // ── Journey ───────────────────────────────────────────────────────
    public static final String JOURNEY_RUN              = "journey.run";

    // ── PVSC ──────────────────────────────────────────────────────────
    public static final String PVSC_CONFIGURE_DOMAINS   = "pvsc.configure.domains";
    public static final String PVSC_CONFIGURE_THRESHOLDS = "pvsc.configure.thresholds";
    public static final String PVSC_READ                = "pvsc.read";

    // ── EventMesh ─────────────────────────────────────────────────────
    public static final String EVENTMESH_SWITCH         = "eventmesh.switch";

    // ── Org admin / observability ─────────────────────────────────────
    public static final String ORG_ADMIN_MIGRATE_LEGACY = "org.admin.migrate-legacy";
    /**
     * These values share the org.admin. prefix even though their constant names do not; only the
     * value takes part in matching.
     */
    public static final String STREAMING_CONFIG         = "org.admin.streaming-config";
    public static final String OBSERVABILITY_READ       = "org.observability.read";
    public static final String GEO_CONFIGURE            = "org.admin.geo-configure";
    public static final String TENANT_CONFIGURE         = "org.admin.tenant-configure";

    // ── Apps ──────────────────────────────────────────────────────────
    public static final String APP_DATA_READ            = "app.data.read";
    /**
     * Any token added here must also be listed in ALL below, or Owner, whose seed list is built
     * from ALL, will not receive it; Set.of also rejects a repeated value, so two constants
     * sharing a string would fail class initialisation.
     */
    public static final String APP_DATA_WRITE           = "app.data.write";
    public static final String APP_MANAGE               = "app.manage";

    /** Immutable set of every permission. */
    public static final Set<String> ALL = Set.of(
            ORG_INVITE, ORG_REMOVE_MEMBER, ORG_SET_ROLE, ORG_UPDATE_SETTINGS,
            IDP_CONFIGURE, IDP_READ,
            QUOTA_BUMP, QUOTA_READ,
            PIPELINE_CREATE, PIPELINE_EDIT_METADATA, PIPELINE_EDIT_GRAPH,
            PIPELINE_DELETE, PIPELINE_DEPLOY, PIPELINE_PAUSE, PIPELINE_READ,
            AGENT_CREATE, AGENT_EDIT_CONFIG, AGENT_EDIT_RULES,
            AGENT_DELETE, AGENT_INVOKE, AGENT_READ,
            MCP_INSTALL, MCP_CONFIGURE_CREDENTIALS, MCP_CONFIGURE_POLICY, MCP_READ,
            AUDIT_READ, AUDIT_EXPORT,
            BACKUP_RUN, BACKUP_RESTORE,
            JOURNEY_RUN,
            PVSC_CONFIGURE_DOMAINS, PVSC_CONFIGURE_THRESHOLDS, PVSC_READ,
            EVENTMESH_SWITCH,
            ORG_ADMIN_MIGRATE_LEGACY, STREAMING_CONFIG, OBSERVABILITY_READ,
            GEO_CONFIGURE, TENANT_CONFIGURE,
            APP_DATA_READ, APP_DATA_WRITE, APP_MANAGE);

    // ── Role names ────────────────────────────────────────────────────
    public static final String ROLE_OWNER              = "Owner";
    /**
     * Role names are joined against role_name in pulse_user_roles and pulse_role_definitions, so
     * after a rename, users granted under the old name do not pick up rows seeded under the new
     * one.
     */
    public static final String ROLE_ADMIN              = "Admin";
    public static final String ROLE_PIPELINE_DEVELOPER = "PipelineDeveloper";
    public static final String ROLE_OPERATOR           = "Operator";
    public static final String ROLE_AUDITOR            = "Auditor";

    /**
     * Map of role name to permission list, seeded into pulse_role_definitions
     * by {@link RoleBootstrap}.
     */
    public static Map<String, List<String>> seedMatrix() {
        // LinkedHashMap keeps roles in insertion order, so RoleBootstrap batches Owner rows first,
        // then Admin, PipelineDeveloper, Operator and Auditor; each call builds a new map.
        Map<String, List<String>> m = new LinkedHashMap<>();
        // Set.of has no defined iteration order, so sorting gives Owner a stable alphabetical
        // list, for example agent.create before app.data.read.
        m.put(ROLE_OWNER, ALL.stream().sorted().toList());
        // Admin gets every token except org.set_role, idp.configure, quota.bump, eventmesh.switch
        // and the four org.admin. tokens.
        m.put(ROLE_ADMIN, List.of(
                ORG_INVITE, ORG_REMOVE_MEMBER, ORG_UPDATE_SETTINGS,
                IDP_READ, QUOTA_READ,
                PIPELINE_CREATE, PIPELINE_EDIT_METADATA, PIPELINE_EDIT_GRAPH,
                PIPELINE_DELETE, PIPELINE_DEPLOY, PIPELINE_PAUSE, PIPELINE_READ,
                AGENT_CREATE, AGENT_EDIT_CONFIG, AGENT_EDIT_RULES,
                AGENT_DELETE, AGENT_INVOKE, AGENT_READ,
                MCP_INSTALL, MCP_CONFIGURE_CREDENTIALS, MCP_CONFIGURE_POLICY, MCP_READ,
                AUDIT_READ, AUDIT_EXPORT, BACKUP_RUN, BACKUP_RESTORE,
                JOURNEY_RUN, PVSC_CONFIGURE_DOMAINS, PVSC_CONFIGURE_THRESHOLDS, PVSC_READ,
                OBSERVABILITY_READ,
                APP_DATA_READ, APP_DATA_WRITE, APP_MANAGE));
        // PipelineDeveloper has the full pipeline, agent and MCP sets but no org, IdP, backup,
        // audit export or PVSC configure tokens.
        m.put(ROLE_PIPELINE_DEVELOPER, List.of(
                QUOTA_READ,
                PIPELINE_CREATE, PIPELINE_EDIT_METADATA, PIPELINE_EDIT_GRAPH,
                PIPELINE_DELETE, PIPELINE_DEPLOY, PIPELINE_PAUSE, PIPELINE_READ,
                AGENT_CREATE, AGENT_EDIT_CONFIG, AGENT_EDIT_RULES,
                AGENT_DELETE, AGENT_INVOKE, AGENT_READ,
                MCP_INSTALL, MCP_CONFIGURE_CREDENTIALS, MCP_CONFIGURE_POLICY, MCP_READ,
                AUDIT_READ, JOURNEY_RUN, PVSC_READ, OBSERVABILITY_READ,
                APP_DATA_READ, APP_DATA_WRITE, APP_MANAGE));
        // Operator can deploy, pause and invoke existing pipelines and agents and write app data,
        // but cannot create, edit or delete pipelines, agents or MCP entries.
        m.put(ROLE_OPERATOR, List.of(
                QUOTA_READ,
                PIPELINE_DEPLOY, PIPELINE_PAUSE, PIPELINE_READ,
                AGENT_INVOKE, AGENT_READ, MCP_READ,
                AUDIT_READ, BACKUP_RUN, JOURNEY_RUN, PVSC_READ, OBSERVABILITY_READ,
                APP_DATA_READ, APP_DATA_WRITE));
        // Auditor holds only read tokens plus audit.export; app.data.read is its one app right.
        m.put(ROLE_AUDITOR, List.of(
                IDP_READ, QUOTA_READ,
                PIPELINE_READ, AGENT_READ, MCP_READ,
                AUDIT_READ, AUDIT_EXPORT, PVSC_READ, OBSERVABILITY_READ,
                APP_DATA_READ));
        // A permission repeated within one role's list would be batched twice by ensureSeedRoles,
        // which only skips rows present before its run, so each list should hold distinct tokens.
        return m;
    }
}
