package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.template.DryRunExecutor;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.ShadowDeployer;
import com.cydato.pulse.api.template.TemplateStaticAnalyzer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AuditStore auditLog;
    private final PipelineTemplateRegistry templateRegistry;
    private volatile DryRunExecutor dryRunExecutor;
    private volatile TemplateStaticAnalyzer staticAnalyzer;
    private volatile ShadowDeployer shadowDeployer;

    // Active ad-hoc shadow deployments, keyed by shadowId. Populated by
    // handleShadowDeploy and drained by handleShadowTeardown or the
    // auto-teardown task.
    private final ConcurrentHashMap<String, ShadowDeployer.ShadowHandle> activeShadows =
            new ConcurrentHashMap<>();
    // Parallel map: shadowId -> metadata recorded at deploy time, used by
    // the shadow list.
    private final ConcurrentHashMap<String, ShadowRecord> shadowRecords =
            new ConcurrentHashMap<>();
    // Scheduled auto-teardown tasks, keyed by shadowId. Entries are
    // removed after they fire or after a manual teardown (we cancel the
    // future in that case).
    private final ConcurrentHashMap<String,
            ScheduledFuture<?>> scheduledTeardowns =
            new ConcurrentHashMap<>();
    // Single-thread scheduler for auto-teardowns. Daemon so it doesn't
    // block JVM shutdown.
    private final ScheduledExecutorService shadowScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "shadow-teardown");
                t.setDaemon(true);
                return t;
            });

    private PulseHttpServer server;

    /**
     * Per-shadow metadata snapshot captured at deploy time. Holds only the
     * values the list view needs.
     */
    private record ShadowRecord(
            String shadowId,
            String templateId,
            String prefix,
            String startedBy,
            long startedAtMillis,
            long expiresAtMillis) {}

    // ═══════════════════════════════════════════════════════════════════════
    // template interactive dry-run endpoints
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * {@code POST /api/pulse/templates/dry-run} — execute a pipeline
     * end-to-end against a sample payload and return the per-hop trail
     * plus the assertion verdict. Expects ADMIN or MEMBER.
     *
     * <p>Request body shape:
     * <pre>{@code
     * {
     *   "nodes": [ ... pipeline JSON nodes ... ],
     *   "input": "{ \"amount\": 500 }",        // optional; defaults to "{}"
     *   "expectations": { "sink-id": {"_routedTo": "Y", "status": "ok"} },
     *   "deepCheck": false,
     *   "mockMode": false
     * }
     * }</pre>
     *
     * <p>Response: {@link DryRunExecutor.DryRunResult#toJson()}. Assertion
     * failures return 200 with {@code success=false} — the HTTP status
     * tracks transport sanity, the verdict tracks correctness.
     */
    @SuppressWarnings("unchecked")
    private void handleTemplateDryRun(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Requires `pipeline.read`, or one of the legacy ADMIN/MEMBER roles.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "pipeline.read", "/api/pulse/templates/dry-run",
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) return;

        DryRunExecutor executor = dryRunExecutor;
        if (executor == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template dry-run not available in this deployment"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> payload;
        try {
            payload = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        Object nodesObj = payload.get("nodes");
        if (!(nodesObj instanceof List<?> list) || list.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Request must have a non-empty 'nodes' array"));
            return;
        }
        List<Map<String, Object>> nodes = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) nodes.add((Map<String, Object>) m);
            else {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Every node must be a JSON object"));
                return;
            }
        }

        // Input may arrive as a raw JSON string or nested object — accept both.
        String input;
        Object raw = payload.get("input");
        if (raw == null || (raw instanceof String s && s.isBlank())) {
            input = "{}";
        } else if (raw instanceof String s) {
            input = s;
        } else {
            try {
                input = MAPPER.writeValueAsString(raw);
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Could not serialise 'input' to JSON: " + e.getMessage()));
                return;
            }
        }

        Map<String, Map<String, Object>> expectations = parseExpectations(payload);
        boolean deepCheck = Boolean.TRUE.equals(payload.get("deepCheck"));
        boolean mockMode = Boolean.TRUE.equals(payload.get("mockMode"));

        DryRunExecutor.DryRunResult result;
        try {
            result = executor.execute(new DryRunExecutor.DryRunRequest(nodes, input, expectations, deepCheck, mockMode));
        } catch (Exception e) {
            log.error("Dry-run execution failed", e);
            auditLog.record(user.userId(), "TEMPLATE_DRY_RUN_ERROR",
                    "nodes=" + nodes.size(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Dry-run failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_DRY_RUN_OK" : "TEMPLATE_DRY_RUN_FAIL",
                "nodes=" + nodes.size() + (mockMode ? ",mockMode" : ""), result.success());
        Map<String, Object> response = new LinkedHashMap<>(result.toJson());
        response.put("mockMode", mockMode);
        // Attach the lint report to the dry-run response when a static
        // analyser is available; otherwise the field is omitted.
        TemplateStaticAnalyzer analyzer = this.staticAnalyzer;
        if (analyzer != null) {
            Map<String, Object> lint = analyzer.analyse(nodes).toJson();
            // When mock mode is active, downgrade missing-plugin errors to
            // infos so the user doesn't see a red flag for a plugin they're
            // intentionally simulating.
            if (mockMode) {
                lint = downgradeMissingPluginErrors(lint);
            }
            response.put("lint", lint);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Walks the lint JSON and demotes ERROR issues whose code mentions
     * MCP_PLUGIN, PLUGIN_NOT_INSTALLED or PLUGIN_DISCONNECTED to INFO when
     * the dry-run is in mock mode. Adjusts the error and info totals
     * accordingly.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> downgradeMissingPluginErrors(Map<String, Object> lint) {
        if (lint == null) return null;
        Object issuesObj = lint.get("issues");
        if (!(issuesObj instanceof List<?> rawIssues)) return lint;
        int errorCount = lint.get("errorCount") instanceof Number n ? n.intValue() : 0;
        int infoCount = lint.get("infoCount") instanceof Number m ? m.intValue() : 0;
        List<Map<String, Object>> updated = new ArrayList<>(rawIssues.size());
        int demoted = 0;
        for (Object raw : rawIssues) {
            if (!(raw instanceof Map<?, ?> m)) continue;
            Map<String, Object> issue = new LinkedHashMap<>((Map<String, Object>) m);
            String code = String.valueOf(issue.getOrDefault("code", ""));
            String severity = String.valueOf(issue.getOrDefault("severity", ""));
            boolean isPluginMissing = "ERROR".equals(severity) && (
                    code.contains("MCP_PLUGIN")
                    || code.contains("PLUGIN_NOT_INSTALLED")
                    || code.contains("PLUGIN_DISCONNECTED"));
            if (isPluginMissing) {
                issue.put("severity", "INFO");
                String msg = String.valueOf(issue.getOrDefault("message", ""));
                if (!msg.contains("[mock-mode]")) {
                    issue.put("message", "[mock-mode] " + msg);
                }
                demoted++;
            }
            updated.add(issue);
        }
        Map<String, Object> out = new LinkedHashMap<>(lint);
        out.put("issues", updated);
        out.put("errorCount", Math.max(0, errorCount - demoted));
        out.put("infoCount", infoCount + demoted);
        return out;
    }

    /** Pull expectations out either as {@code expectations:{...}} or nested under {@code testCase}. */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> parseExpectations(Map<String, Object> payload) {
        Object direct = payload.get("expectations");
        if (direct instanceof Map<?, ?> m) return toExpectationMap((Map<String, Object>) m);
        Object tc = payload.get("testCase");
        if (tc instanceof Map<?, ?> tcm) {
            Object exp = ((Map<String, Object>) tcm).get("expectations");
            if (exp instanceof Map<?, ?> em) return toExpectationMap((Map<String, Object>) em);
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> toExpectationMap(Map<String, Object> raw) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> inner) {
                out.put(e.getKey(), new LinkedHashMap<>((Map<String, Object>) inner));
            }
        }
        return out;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Lint — static pre-flight
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * {@code POST} — run the static analyser against a pipeline body and
     * return a structured list of issues.
     */
    @SuppressWarnings("unchecked")
    private void handleTemplateLint(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateStaticAnalyzer analyzer = this.staticAnalyzer;
        if (analyzer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template lint not available in this deployment"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> payload;
        try {
            payload = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        Object nodesObj = payload.get("nodes");
        if (!(nodesObj instanceof List<?> list)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Request must have a 'nodes' array"));
            return;
        }
        List<Map<String, Object>> nodes = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) nodes.add((Map<String, Object>) m);
            else {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Every node must be a JSON object"));
                return;
            }
        }

        TemplateStaticAnalyzer.Report report = analyzer.analyse(nodes);
        auditLog.record(user.userId(), "TEMPLATE_LINT",
                "nodes=" + nodes.size() + " errors=" + report.errorCount(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, report.toJson());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Shadow deploy — disposable clones for smoke testing
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * {@code POST} — clone the template onto a short-lived agent set under a
     * private topic prefix (a random {@code shadow-<short>-} one if none is
     * given). Auto-tears down after {@code durationSeconds} (0 = manual only).
     * Expects {@code pipeline.deploy} or legacy ADMIN.
     *
     * <p>Tracks the shadow in {@link #activeShadows} so the operator can
     * list/tear it down; the optional auto-teardown runs on
     * {@link #shadowScheduler} so a forgotten shadow doesn't keep running
     * indefinitely.
     */
    private void handleShadowDeploy(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "pipeline.deploy", "template:" + templateId)) return;

        ShadowDeployer deployer = this.shadowDeployer;
        if (deployer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Shadow deploy not available in this deployment"));
            return;
        }
        Map<String, Object> template = templateRegistry.byId(templateId);
        if (template == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found"));
            return;
        }
        List<Map<String, Object>> nodes = templateRegistry.nodesOf(templateId);
        if (nodes == null || nodes.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Template has no nodes to deploy"));
            return;
        }

        // Request body is optional. If empty we pick a short-lived prefix.
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = body == null || body.isBlank() ? Map.of() : MAPPER.readValue(body,
                    new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        String prefix = req.get("prefix") instanceof String s ? s.trim() : "";
        if (prefix.isEmpty()) {
            // Short-hex prefix so concurrent shadows don't collide.
            prefix = "shadow-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        }
        // Light-touch format check on the prefix.
        if (!prefix.matches("^[a-z0-9][a-z0-9-]*[-_]$")) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Prefix must be lowercase alphanumeric + dashes and end with '-' or '_'"));
            return;
        }

        // Reject duplicate prefix against any live shadow — avoids concurrent
        // shadows on the same namespace colliding.
        final String prefixFinal = prefix;
        for (ShadowRecord existing : shadowRecords.values()) {
            if (prefixFinal.equals(existing.prefix())) {
                PulseHttpServer.sendJsonResponse(exchange, 409,
                        Map.of("error", "A shadow is already running on prefix '"
                                + prefixFinal + "' (shadowId=" + existing.shadowId() + ")"));
                return;
            }
        }

        // Optional auto-teardown window. 0 / missing → manual only. Negative
        // values count as 0 and the window is capped at 24h.
        long durationSeconds = 0L;
        Object durationObj = req.get("durationSeconds");
        if (durationObj instanceof Number n) durationSeconds = n.longValue();
        else if (durationObj instanceof String s && !s.isBlank()) {
            try { durationSeconds = Long.parseLong(s.trim()); } catch (NumberFormatException ignored) {}
        }
        if (durationSeconds < 0) durationSeconds = 0;
        if (durationSeconds > 24 * 3600) durationSeconds = 24 * 3600; // 24h cap

        ShadowDeployer.ShadowHandle handle;
        try {
            handle = deployer.deploy(templateId, nodes, prefix);
        } catch (Exception e) {
            log.warn("Shadow deploy failed for template {}: {}", templateId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Shadow deploy failed: " + e.getMessage()));
            return;
        }

        // Track for list/teardown.
        String shadowId = UUID.randomUUID().toString();
        long startedAtMillis = System.currentTimeMillis();
        long expiresAtMillis = durationSeconds > 0 ? startedAtMillis + durationSeconds * 1000L : 0L;
        activeShadows.put(shadowId, handle);
        shadowRecords.put(shadowId, new ShadowRecord(
                shadowId, templateId, prefix, user.userId(),
                startedAtMillis, expiresAtMillis));

        // Schedule auto-teardown if requested. The task cleans up the
        // tracking maps too.
        if (durationSeconds > 0) {
            ShadowDeployer finalDeployer = deployer;
            ScheduledFuture<?> future = shadowScheduler.schedule(
                    () -> runAutoTeardown(shadowId, finalDeployer),
                    durationSeconds, TimeUnit.SECONDS);
            scheduledTeardowns.put(shadowId, future);
        }

        auditLog.record(user.userId(), "TEMPLATE_SHADOW_DEPLOY",
                "template:" + templateId + " prefix:" + prefix
                        + " shadowId:" + shadowId + " durationSec:" + durationSeconds, true);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("shadowId", shadowId);
        response.put("templateId", templateId);
        response.put("prefix", prefix);
        response.put("agentIds", handle.agentIds());
        response.put("forwardedTopics", handle.forwardedTopics());
        response.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString());
        if (expiresAtMillis > 0) {
            response.put("expiresAt", Instant.ofEpochMilli(expiresAtMillis).toString());
            response.put("durationSeconds", durationSeconds);
        }
        response.put("message", "Shadow deployment started. Traffic is mirrored onto " + prefix
                + "* topics; sinks are neutralised." + (expiresAtMillis > 0
                        ? " Auto-teardown in " + durationSeconds + "s." : ""));
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * Scheduler-fired path: drop the shadow from tracking maps + invoke the
     * deployer's teardown. Catches and logs exceptions, since a scheduled
     * task that throws would otherwise fail silently. Audit-logged for
     * operator visibility.
     */
    private void runAutoTeardown(String shadowId, ShadowDeployer deployer) {
        ShadowDeployer.ShadowHandle handle = activeShadows.remove(shadowId);
        ShadowRecord rec = shadowRecords.remove(shadowId);
        scheduledTeardowns.remove(shadowId);
        if (handle == null) return; // manual teardown already handled it
        try {
            deployer.teardown(handle);
            log.info("Shadow auto-teardown: {} (template={} prefix={})",
                    shadowId,
                    rec == null ? "?" : rec.templateId(),
                    rec == null ? "?" : rec.prefix());
            auditLog.record(rec == null ? "system" : rec.startedBy(),
                    "TEMPLATE_SHADOW_AUTO_TEARDOWN",
                    "shadowId:" + shadowId, true);
        } catch (Exception e) {
            log.warn("Auto-teardown failed for {}: {}", shadowId, e.getMessage());
        }
    }

    /**
     * {@code GET} — list active shadow deployments launched via the deploy
     * endpoint.
     */
    private void handleShadowList(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (this.shadowDeployer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Shadow deploy not available in this deployment"));
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ShadowRecord rec : shadowRecords.values()) {
            ShadowDeployer.ShadowHandle h = activeShadows.get(rec.shadowId());
            if (h == null) continue; // raced with teardown; skip
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("shadowId", rec.shadowId());
            row.put("templateId", rec.templateId());
            row.put("prefix", rec.prefix());
            row.put("startedBy", rec.startedBy());
            row.put("startedAt", Instant.ofEpochMilli(rec.startedAtMillis()).toString());
            if (rec.expiresAtMillis() > 0) {
                row.put("expiresAt", Instant.ofEpochMilli(rec.expiresAtMillis()).toString());
            }
            row.put("agentIds", h.agentIds());
            row.put("forwardedTopics", h.forwardedTopics());
            rows.add(row);
        }
        auditLog.record(user.userId(), "TEMPLATE_SHADOW_LIST", "count=" + rows.size(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("shadows", rows));
    }

    /**
     * {@code DELETE} — tear down a live shadow deployment. Cancels any
     * pending auto-teardown timer so the scheduler doesn't stack up no-op
     * entries.
     */
    private void handleShadowTeardown(HttpExchange exchange, JwtClaims user, String shadowId) throws IOException {
        if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "pipeline.deploy", "shadowId:" + shadowId)) return;
        ShadowDeployer deployer = this.shadowDeployer;
        if (deployer == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Shadow deploy not available in this deployment"));
            return;
        }
        if (shadowId == null || shadowId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "shadowId required"));
            return;
        }
        ShadowDeployer.ShadowHandle handle = activeShadows.remove(shadowId);
        ShadowRecord record = shadowRecords.remove(shadowId);
        ScheduledFuture<?> scheduled = scheduledTeardowns.remove(shadowId);
        if (scheduled != null) scheduled.cancel(false);
        if (handle == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Shadow not found: " + shadowId));
            return;
        }
        try {
            deployer.teardown(handle);
        } catch (Exception e) {
            log.warn("Shadow teardown failed for {}: {}", shadowId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Teardown failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(), "TEMPLATE_SHADOW_TEARDOWN",
                "shadowId:" + shadowId + (record == null ? "" : " template:" + record.templateId()), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("shadowId", shadowId, "status", "torn-down"));
    }

}
