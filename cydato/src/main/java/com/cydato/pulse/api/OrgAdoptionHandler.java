package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles org-adoption and legacy-data migration flows. RBAC enforced per
 * endpoint.
 *
 * <ul>
 *   <li>{@code POST /api/admin/orgs/{targetOrgId}/adopt-rows} — moves rows
 *       stamped with the bootstrap sentinel org id into a real org.</li>
 *   <li>{@code POST /api/pulse/admin/migrate-legacy-data} — moves rows keyed
 *       to legacy org ids into the caller's active org, across the business
 *       tables and the main pool, and records a migration audit row.</li>
 * </ul>
 */
public final class OrgAdoptionHandler {
    /**
     * Every log line in this handler goes through this logger, including the per-table adoption
     * lines and the failures in both flows.
     */
    private static final Logger log = LoggerFactory.getLogger(OrgAdoptionHandler.class);

    /** Tables tenant-stamped per concern datasource. */
    private static final Map<String, List<String>> BUSINESS_TABLES = Map.ofEntries(
        Map.entry("audit", List.of("pulse_audit_log")),
        Map.entry("knowledge", List.of("pulse_knowledge", "pulse_patterns", "pulse_profiles", "pulse_feedback")),
        Map.entry("chat", List.of("pulse_sessions", "pulse_messages", "pulse_memories", "pulse_message_feedback")),
        Map.entry("agents", List.of("pulse_agents", "pulse_agent_state", "pulse_agent_revisions")),
        Map.entry("pvsc-config", List.of("pulse_pvsc_config", "pulse_domains")),
        Map.entry("guardian-rules", List.of("pvsc_topic_schemas", "pvsc_policy_rules", "pvsc_policy_config",
            "pvsc_rate_limits", "pvsc_rate_config")),
        Map.entry("dlq", List.of("firewall_dlq")),
        Map.entry("pipelines", List.of("pulse_pipelines", "pulse_template_deployments")),
        Map.entry("uploads", List.of("pulse_uploads", "pulse_upload_chunks")),
        Map.entry("schedules", List.of("pulse_schedules")),
        Map.entry("journey-runs", List.of("journey_runs")),
        Map.entry("mcp-installs", List.of("pulse_mcp_installations")),
        Map.entry("content-sources", List.of("pulse_content_sources")),
        Map.entry("approvals", List.of("pulse_pending_approvals")),
        Map.entry("publish-analytics", List.of("pulse_publish_analytics"))
    );

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseStore pulseStore;
    private final OrganizationStore orgs;
    private final AuditStore auditLog;
    /**
     * Set by registerRoutes; read once per request in the migrate flow.
     */
    private volatile PulseHttpServer server;

    public OrgAdoptionHandler(PulseStore pulseStore, OrganizationStore orgs, AuditStore auditLog) {
        this.pulseStore = pulseStore;
        this.orgs = orgs;
        this.auditLog = auditLog;
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/admin/orgs/", this::dispatch);
        server.addRoute("/api/pulse/admin/migrate-legacy-data", this::handleMigrateLegacyData);
    }

    /**
     * Dispatch /api/admin/orgs/{id}/<tail> for the one tail this handler
     * owns (adopt-rows). RBAC-enforced: org.admin.migrate-legacy.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();

        // Only POST on a path ending in /adopt-rows is served; any other method or tail gets 404,
        // not 405.
        if (path.endsWith("/adopt-rows") && "POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            String prefix = "/api/admin/orgs/";
            // Example: "/api/admin/orgs/abc/adopt-rows" gives tail "abc/adopt-rows", slash 3 and
            // target "abc". "/api/admin/orgs//adopt-rows" gives slash 0 and the 400.
            String tail = path.substring(prefix.length());
            int slash = tail.indexOf('/');
            if (slash <= 0) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Org id missing"));
                return;
            }
            String targetOrgId = tail.substring(0, slash);
            adoptRows(exchange, targetOrgId);
            return;
        }

        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
    }

    private void adoptRows(HttpExchange exchange, String targetOrgId) throws IOException {
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "org.admin.migrate-legacy", "org:" + targetOrgId)) return;

        // The bootstrap sentinel org id
        if ("00000000-0000-0000-0000-000000000001".equals(targetOrgId)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error",
                "Cannot adopt sentinel rows into the sentinel org itself"));
            return;
        }
        // The target must exist before any row is moved; otherwise rows would be stamped with an
        // id no org owns.
        if (orgs.findById(targetOrgId).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error",
                "Target organisation not found: " + targetOrgId));
            return;
        }

        Map<String, Integer> adopted = new LinkedHashMap<>();
        // A lambda can only capture effectively final locals, so the success flag and message live
        // in this mutable holder.
        final class AdoptionOutcome { boolean ok = true; String error; }
        AdoptionOutcome ref = new AdoptionOutcome();
        OrgContext.scopedToBootstrap(() -> {
            for (var entry : BUSINESS_TABLES.entrySet()) {
                DataSource ds = pulseStore.concernDataSources().get(entry.getKey());
                if (ds == null) continue;
                try (Connection conn = ds.getConnection()) {
                    for (String table : entry.getValue()) {
                        // Table names come only from BUSINESS_TABLES; both org ids are bound as
                        // parameters.
                        try (PreparedStatement ps = conn.prepareStatement(
                                "UPDATE " + table + " SET org_id = ? WHERE org_id = ?")) {
                            ps.setString(1, targetOrgId);
                            ps.setString(2, "00000000-0000-0000-0000-000000000001");
                            int rows = ps.executeUpdate();
                            // Only tables that actually changed are reported, so an empty map
                            // means nothing was stamped with the sentinel.
                            if (rows > 0) {
                                adopted.put(table, rows);
                                log.info("adopted {} rows from sentinel into {} for table {}.{}",
                                    rows, targetOrgId, entry.getKey(), table);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The return leaves the lambda and stops the remaining concerns. Updates
                    // already run are not undone here; they are reported under "partial".
                    ref.ok = false;
                    ref.error = "Failed adopting concern " + entry.getKey() + ": " + ex.getMessage();
                    log.error("{}", ref.error, ex);
                    return;
                }
            }
        });
        // A failed run writes no audit entry; only the full success path below records one.
        if (!ref.ok) {
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", ref.error, "partial", adopted));
            return;
        }

        // Example: {pulse_sessions=3, pulse_messages=12} gives tables=2 rows=15 in the audit
        // detail.
        int totalRows = adopted.values().stream().mapToInt(Integer::intValue).sum();
        auditLog.record(caller.userId(), "ORG_ADOPTED_ROWS", "org:" + targetOrgId, true,
            "tables=" + adopted.size() + " rows=" + totalRows);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("targetOrgId", targetOrgId);
        body.put("adopted", adopted);
        body.put("totalRows", totalRows);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * POST /api/pulse/admin/migrate-legacy-data.
     *
     * <p>Auth: requires the {@code org.admin.migrate-legacy} permission on the
     * caller. The caller's active org is the migration target — legacy rows
     * are consolidated INTO the caller's org.
     *
     * <p>Body (optional): JSON with an explicit {@code legacyOrgIds} array.
     * Without it the legacy ids are discovered from the concern datasources,
     * given the set of live org ids.
     *
     * <p>Per legacy id:
     * <ul>
     *   <li>Skip it if it equals the target or the pair was already migrated.
     *   <li>Cascade the business tables, then the main pool tables.
     *   <li>Record a migration audit row.
     * </ul>
     * On success an ORG_MIGRATE_LEGACY_OK audit entry is written; the first
     * failure stops the run and writes ORG_MIGRATE_LEGACY_ERROR.
     */
    void handleMigrateLegacyData(HttpExchange exchange) throws IOException {
        // The method is checked before permission, so a wrong method gets 405 even without rights.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer pulseServer = server;
        if (pulseServer != null
                && !pulseServer.requirePermission(exchange, "org.admin.migrate-legacy", "migrate-legacy-data")) {
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        // The target comes from the caller's session, never from the request, so rows are only
        // ever pulled into the caller's own org.
        String targetOrgId = caller.orgId();
        if (targetOrgId == null || targetOrgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "No active organisation on this session"));
            return;
        }

        // Optional body — explicit legacy id list. Empty / absent body falls
        // back to discovery.
        List<String> explicitLegacyIds = parseLegacyIdsBody(exchange);
        if (explicitLegacyIds != null && explicitLegacyIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid request body"));
            return;
        }

        // The timing covers org listing, discovery and every cascade, not just the updates.
        long startNs = System.nanoTime();
        Set<String> liveOrgIds = new java.util.LinkedHashSet<>();
        for (OrganizationStore.Organization org : orgs.listAll()) {
            liveOrgIds.add(org.id());
        }
        List<String> legacyIds;
        // Explicit ids replace discovery entirely; live org ids in the list are dropped, not
        // migrated.
        if (explicitLegacyIds != null && !explicitLegacyIds.isEmpty()) {
            // Ids of live orgs are not legacy ids; leave their rows where they are.
            legacyIds = new ArrayList<>();
            for (String id : explicitLegacyIds) {
                if (liveOrgIds.contains(id)) {
                    log.warn("migrate-legacy-data: {} is a live org id; skipping", id);
                    continue;
                }
                legacyIds.add(id);
            }
        } else {
            // Discover legacy ids, handing over the ids of the live orgs.
            legacyIds = com.cydato.pulse.security.LegacyOrgIdCascade
                .discoverLegacyOrgIds(pulseStore.concernDataSources(), liveOrgIds);
        }

        Map<String, Integer> aggregated = new LinkedHashMap<>();
        List<String> migrated = new ArrayList<>();
        for (String legacyId : legacyIds) {
            // A legacy id equal to the target is skipped silently and does not appear in the
            // response.
            if (legacyId.equals(targetOrgId)) continue; // never target = source
            // One main-pool connection per legacy id serves the already-migrated check, the
            // main-pool cascade and the audit row.
            try (Connection mainConn = pulseStore.concernDataSources().get("main").getConnection()) {
                if (com.cydato.pulse.security.LegacyOrgIdCascade.alreadyMigrated(
                        mainConn, legacyId, targetOrgId)) {
                    log.info("migrate-legacy-data: pair ({} → {}) already migrated; skipping",
                        legacyId, targetOrgId);
                    continue;
                }
                // Business tables go first, then the main pool. The migration audit row is written
                // only after both cascades return without throwing.
                com.cydato.pulse.security.LegacyOrgIdCascade.Summary business =
                    com.cydato.pulse.security.LegacyOrgIdCascade
                        .cascadeBusinessTables(pulseStore.concernDataSources(), legacyId, targetOrgId);
                com.cydato.pulse.security.LegacyOrgIdCascade.Summary mainPool =
                    com.cydato.pulse.security.LegacyOrgIdCascade
                        .cascadeMainPoolTables(mainConn, legacyId, targetOrgId);
                com.cydato.pulse.security.LegacyOrgIdCascade
                    .recordAudit(mainConn, legacyId, targetOrgId, business, mainPool);
                // Counts are summed per table across legacy ids. Example: 3 and 4 pulse_sessions
                // rows from two ids report 7.
                for (var e : business.perTable().entrySet()) {
                    aggregated.merge(e.getKey(), e.getValue(), Integer::sum);
                }
                for (var e : mainPool.perTable().entrySet()) {
                    aggregated.merge(e.getKey(), e.getValue(), Integer::sum);
                }
                // An id whose cascades moved zero rows still gets its audit row but is left out of
                // "legacyOrgIds" and the legacyOrgs count.
                if (business.totalRows() + mainPool.totalRows() > 0) {
                    migrated.add(legacyId);
                }
            } catch (Exception ex) {
                // The first failure ends the whole run. Ids handled earlier stay migrated and are
                // returned as "migratedSoFar" with their counts in "partial".
                log.error("migrate-legacy-data: failed for legacy {} → {}: {}",
                    legacyId, targetOrgId, ex.getMessage(), ex);
                auditLog.record(caller.userId(), "ORG_MIGRATE_LEGACY_ERROR",
                    "legacy:" + legacyId + " target:" + targetOrgId, false);
                PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                    "error", "Failed to migrate legacy data: " + ex.getMessage(),
                    "partial", aggregated,
                    "migratedSoFar", migrated
                ));
                return;
            }
        }

        // Integer division truncates: 2_999_999 ns reports 2 ms.
        long durationMs = (System.nanoTime() - startNs) / 1_000_000L;
        int totalRows = aggregated.values().stream().mapToInt(Integer::intValue).sum();
        auditLog.record(caller.userId(), "ORG_MIGRATE_LEGACY_OK",
            "target:" + targetOrgId, true,
            "legacyOrgs=" + migrated.size() + " rows=" + totalRows);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("migratedTables", aggregated);
        body.put("totalRows", totalRows);
        body.put("durationMs", durationMs);
        body.put("legacyOrgIds", migrated);
        body.put("targetOrgId", targetOrgId);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * Read and parse the optional JSON body {@code { "legacyOrgIds": [...] }}.
     * Returns {@code null} for an empty / missing body, or when no usable id
     * remains, so the handler falls back to the discovery path. Returns an
     * empty list when the body cannot be read or parsed.
     * Trims surrounding whitespace and drops non-string and blank entries.
     */
    private List<String> parseLegacyIdsBody(HttpExchange exchange) {
        try {
            String raw = PulseHttpServer.readRequestBody(exchange);
            if (raw == null || raw.isBlank()) return null;
            Map<String, Object> body = MAPPER.readValue(raw,
                new TypeReference<Map<String, Object>>() {});
            Object ids = body.get("legacyOrgIds");
            if (!(ids instanceof List<?> list)) return null;
            List<String> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof String s && !s.isBlank()) {
                    // Entries are trimmed before use, so " abc " matches the live org id "abc" in
                    // the live-org filter.
                    out.add(s.trim());
                }
            }
            return out.isEmpty() ? null : out;
        } catch (Exception ignored) {
            // Body unreadable / not JSON → empty list, which the handler rejects.
            return List.of();
        }
    }

}
