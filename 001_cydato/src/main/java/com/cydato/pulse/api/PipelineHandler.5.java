package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.QuickStartService;
import com.cydato.pulse.api.template.TemplateWizardService;
import com.cydato.pulse.chat.TemplateHealthChecker;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AuditStore auditLog;
    private final PipelineTemplateRegistry templateRegistry;
    private volatile TemplateWizardService wizardService;
    private volatile QuickStartService quickStartService;
    private volatile FeatureGate featureGate;

    private PulseHttpServer server;

    // ── /api/pulse/templates dispatcher ────────────────────────────────────

    private void handleTemplates(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/templates";
        String tail = path.length() <= prefix.length() ? "" : path.substring(prefix.length());
        if (tail.startsWith("/")) tail = tail.substring(1);

        if (tail.isEmpty()) {
            // /api/pulse/templates — GET list or POST create.
            String method = exchange.getRequestMethod();
            if ("POST".equalsIgnoreCase(method)) {
                handleTemplateCreate(exchange, user);
                return;
            }
            if (!"GET".equalsIgnoreCase(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            // Every template carries a `tier` field plus a pre-computed
            // `accessible` flag:
            //   - tier "basic"      → accessible
            //   - user templates    → accessible
            //   - no feature gate   → accessible
            //   - otherwise         → whatever the feature gate allows
            List<Map<String, Object>> decorated = new java.util.ArrayList<>();
            com.cydato.pulse.license.FeatureGate gate = featureGate;
            for (Map<String, Object> tpl : templateRegistry.all()) {
                Map<String, Object> copy = new java.util.LinkedHashMap<>(tpl);
                Object idObj = tpl.get("id");
                String tplId = idObj instanceof String s ? s : "";
                boolean isUser = !tplId.isEmpty() && templateRegistry.isUserTemplate(tplId);
                // Only fills in "source" when the template doesn't carry one already.
                copy.putIfAbsent("source", isUser ? "user" : "builtin");
                boolean isBasic = com.cydato.pulse.license.TemplateTierPolicy.isBasic(tplId);
                copy.put("tier", isBasic ? "basic" : "premium");
                // Per-template price in US cents plus its display label.
                int cents = com.cydato.pulse.license.TemplateTierPolicy.priceUsdCents(tplId);
                copy.put("priceCents", cents);
                copy.put("priceLabel", com.cydato.pulse.license.TemplateTierPolicy.priceLabel(tplId));
                boolean accessible = isUser
                        || isBasic
                        || gate == null
                        || gate.canUseTemplate(tplId, false);
                copy.put("accessible", accessible);
                // Derived prerequisite signals so clients don't have to walk the nodes themselves.
                copy.put("derivedPrerequisites", TemplateHealthChecker.derivePrerequisites(tpl));
                // Pre-deploy manifest URL, surfaced for every template with an id.
                if (!tplId.isEmpty()) {
                    copy.put("manifestUrl", "/api/pulse/pipelines/manifest?template=" + tplId);
                }
                decorated.add(copy);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("templates", decorated));
            return;
        }

        // MCP packs. Note: the fixed routes below MUST be checked before the
        // generic "{id}/sub" routes so they match first.
        if ("mcp-packs".equals(tail)) { handleMcpPacksList(exchange); return; }
        if (tail.startsWith("mcp-packs/") && tail.endsWith("/install")) {
            String packId = tail.substring("mcp-packs/".length(),
                    tail.length() - "/install".length());
            handleMcpPackInstall(exchange, user, packId);
            return;
        }
        // Template search.
        if ("search".equals(tail)) { handleTemplateSearch(exchange, user); return; }
        // Recommendations for the caller.
        if ("recommendations".equals(tail)) {
            handleRecommendationsForUser(exchange, user); return;
        }
        // Dry run.
        if ("dry-run".equals(tail)) {
            handleTemplateDryRun(exchange, user); return;
        }
        // Template lint.
        if ("lint".equals(tail)) {
            handleTemplateLint(exchange, user); return;
        }
        // List shadow deploys.
        if ("shadow-deploys".equals(tail)) {
            handleShadowList(exchange, user); return;
        }
        // Combined deploy and its dry run.
        if ("combine-deploy".equals(tail)) {
            handleCombineDeploy(exchange, user);
            return;
        }
        if ("combine-dry-run".equals(tail)) {
            handleCombineDryRun(exchange, user);
            return;
        }
        // shadow-deploys/{id} — tear down a shadow deploy.
        if (tail.startsWith("shadow-deploys/")) {
            String shadowId = tail.substring("shadow-deploys/".length());
            handleShadowTeardown(exchange, user, shadowId);
            return;
        }

        // /{id} or /{id}/quick-start ...
        int firstSlash = tail.indexOf('/');
        String templateId = firstSlash < 0 ? tail : tail.substring(0, firstSlash);
        String rest = firstSlash < 0 ? "" : tail.substring(firstSlash + 1);

        if (templateId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Template id required"));
            return;
        }
        switch (rest) {
            case "" -> handleTemplateGet(exchange, user, templateId);
            case "quick-start" -> handleTemplateQuickStart(exchange, user, templateId);
            case "wizard"          -> handleWizardState(exchange, user, templateId);
            case "wizard/deploy"   -> handleWizardDeploy(exchange, user, templateId);
            case "wizard/deploy/stream" -> handleWizardDeployStream(exchange, user, templateId);
            case "wizard/test"     -> handleWizardTest(exchange, user, templateId);
            case "mcp-check"       -> handleTemplateMcpCheck(exchange, user, templateId);
            case "mcp-install-all" -> handleTemplateMcpInstallAll(exchange, user, templateId);
            case "deploy"          -> handleTemplateDeploy(exchange, user, templateId);
            case "shadow-deploy"   -> handleShadowDeploy(exchange, user, templateId);
            case "similar"         -> handleSimilarTemplates(exchange, user, templateId);
            case "combinations"    -> handleTemplateCombinations(exchange, user, templateId);
            case "pairs"           -> handlePairsTemplates(exchange, user, templateId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown template sub-resource: " + rest));
        }
    }

    /**
     * {@code POST /api/pulse/templates/{id}/quick-start} — one-click demo
     * deployment through {@link QuickStartService}. Requires the
     * {@code pipeline.deploy} permission on the template and answers 503 when
     * no quick-start service is wired.
     */
    private void handleTemplateQuickStart(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null
                && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) {
            return;
        }
        QuickStartService service = quickStartService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Quick Start needs the mock-plugin runtime — ask your admin to enable it in PulseApplication.",
                            "code", "QUICK_START_DISABLED"));
            return;
        }
        QuickStartService.Result result;
        try {
            result = service.quickStart(templateId, user.userId());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Quick-start failed for {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Quick start failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(), "TEMPLATE_QUICKSTART",
                "template:" + templateId + " pipeline:" + result.pipelineId(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, result.toJson());
    }

    private void handleTemplateGet(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, Object> template = templateRegistry.byId(templateId);
        if (template == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found"));
            return;
        }
        auditLog.record(user.userId(), "TEMPLATE_READ", "template:" + templateId, true);
        // Annotate with source: "user" for user templates, "builtin" otherwise.
        Map<String, Object> decorated = new java.util.LinkedHashMap<>(template);
        decorated.putIfAbsent("source", templateRegistry.isUserTemplate(templateId)
                ? "user" : "builtin");
        // Surface derived prerequisite signals alongside the template.
        decorated.put("derivedPrerequisites",
                TemplateHealthChecker.derivePrerequisites(template));
        PulseHttpServer.sendJsonResponse(exchange, 200, decorated);
    }

    /**
     * POST /api/pulse/templates — saves a user template.
     *
     * <p>Parses the request body as a template JSON object, validates the bare
     * minimum (id present, non-empty nodes list), persists it as a custom user
     * template, and surfaces it on subsequent {@code GET /api/pulse/templates}
     * calls.</p>
     *
     * <p>Response codes:
     * <ul>
     *   <li>201 Created + the persisted template.</li>
     *   <li>400 Bad Request — body invalid / id missing or won't slug / no nodes / wrong-shaped nodes.</li>
     *   <li>409 Conflict — a template with that id already exists.</li>
     *   <li>500 Internal — persisting failed.</li>
     * </ul>
     */
    private void handleTemplateCreate(HttpExchange exchange, JwtClaims user) throws IOException {
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> payload;
        try {
            payload = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // Slugify the id so a typed "My ETL Demo" maps to "my-etl-demo" and stays
        // addressable via /api/pulse/templates/{id} afterwards.
        Object idObj = payload.get("id");
        if (!(idObj instanceof String) || ((String) idObj).isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Template id is required"));
            return;
        }
        String normalisedId = ((String) idObj).trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9-]+", "-")
                .replaceAll("^-+|-+$", "");
        if (normalisedId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Template id must contain at least one alphanumeric character"));
            return;
        }
        payload.put("id", normalisedId);

        // Minimal structural checks on the nodes.
        Object nodes = payload.get("nodes");
        if (!(nodes instanceof java.util.List<?>) || ((java.util.List<?>) nodes).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Template must have at least one node"));
            return;
        }
        for (Object n : (java.util.List<?>) nodes) {
            if (!(n instanceof Map<?, ?> m)) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Every node must be a JSON object"));
                return;
            }
            Object type = m.get("type");
            Object label = m.get("label");
            if (!(type instanceof String) || !java.util.Set.of("source", "agent", "sink").contains((String) type)) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Node type must be one of source|agent|sink"));
                return;
            }
            if (!(label instanceof String) || ((String) label).isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Every node must have a non-empty label"));
                return;
            }
            if (!(m.get("config") instanceof Map<?, ?>)) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Every node must have a config object"));
                return;
            }
        }

        // Refuse if a built-in or existing custom template already uses that id.
        if (templateRegistry.byId(normalisedId) != null) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "A template with id '" + normalisedId + "' already exists"));
            return;
        }

        Map<String, Object> persisted;
        try {
            persisted = templateRegistry.add(payload);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist template: " + e.getMessage()));
            return;
        }

        auditLog.record(user.userId(), "TEMPLATE_CREATE",
                "template:" + normalisedId, true);
        Map<String, Object> response = new java.util.LinkedHashMap<>(persisted);
        response.put("source", "user");
        response.put("derivedPrerequisites",
                TemplateHealthChecker.derivePrerequisites(persisted));
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * {@code GET /api/pulse/templates/{id}/mcp-check} — per-template plugin
     * readiness. Returns one row per plugin the template requires:
     *
     * <ul>
     *   <li>{@code installed} / {@code connected} — the plugin's current state</li>
     *   <li>{@code autoInstallable}  — true when the plugin has no required
     *       config fields</li>
     *   <li>{@code signupUrl} + {@code cost} — taken from the plugin requirement</li>
     *   <li>{@code requiredConfigFields} — keys of the required config fields</li>
     * </ul>
     *
     * <p>The endpoint is read-only.</p>
     */
    private void handleTemplateMcpCheck(HttpExchange exchange, JwtClaims user,
                                        String templateId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "MCP check not available in this deployment"));
            return;
        }
        Optional<TemplateWizardService.WizardState> stateOpt = service.describe(templateId);
        if (stateOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown template: " + templateId));
            return;
        }
        TemplateWizardService.WizardState state = stateOpt.get();

        // Project each PluginRequirement to {installed, connected, autoInstallable}
        // and account the "ready" tally for the top-level summary.
        List<Map<String, Object>> plugins = new java.util.ArrayList<>(state.plugins().size());
        boolean allReady = true;
        boolean allRemainingAutoInstallable = true;
        int missingCount = 0;
        int needsCredsCount = 0;
        for (TemplateWizardService.PluginRequirement p : state.plugins()) {
            // Auto-installable = no required config fields.
            boolean autoInstallable = p.configFields() == null
                    || p.configFields().stream().noneMatch(TemplateWizardService.ConfigField::required);
            boolean ready = p.installed() && p.connected();
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("pluginId", p.pluginId());
            row.put("displayName", p.displayName());
            row.put("installed", p.installed());
            row.put("connected", p.connected());
            row.put("autoInstallable", autoInstallable);
            row.put("signupUrl", p.signupUrl());
            row.put("cost", p.cost());
            row.put("requiredConfigFields", p.configFields() == null ? List.of() : p.configFields().stream()
                    .filter(TemplateWizardService.ConfigField::required)
                    .map(TemplateWizardService.ConfigField::key).toList());
            plugins.add(row);
            if (!ready) {
                allReady = false;
                missingCount++;
                if (!autoInstallable) {
                    allRemainingAutoInstallable = false;
                    needsCredsCount++;
                }
            }
        }

        auditLog.record(user.userId(), "TEMPLATE_MCP_CHECK",
                "template:" + templateId + " missing=" + missingCount, true);
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("templateId", templateId);
        // allReady       = every required plugin is installed AND connected.
        // allRemainingAutoInstallable = every plugin that is still missing has
        //                  no required config fields (true when there are no
        //                  plugins at all).
        resp.put("allReady", allReady);
        resp.put("allRemainingAutoInstallable", plugins.isEmpty() || allRemainingAutoInstallable);
        resp.put("missingCount", missingCount);
        resp.put("needsCredentialsCount", needsCredsCount);
        resp.put("plugins", plugins);
        PulseHttpServer.sendJsonResponse(exchange, 200, resp);
    }

    /**
     * {@code POST /api/pulse/templates/{id}/mcp-install-all} — auto-install
     * the template's plugins and seed its content feeds. Backed by
     * {@link TemplateWizardService#autoInstallPluginsAndSeedFeeds}.
     *
     * <p>Plugins the service skips because they need configuration remain in
     * the response with {@code skippedReason: "NEEDS_CONFIG"}.</p>
     */
    private void handleTemplateMcpInstallAll(HttpExchange exchange, JwtClaims user,
                                             String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Require the mcp.install permission on this template.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "mcp.install", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "MCP install not available in this deployment"));
            return;
        }
        // The caller's org is the tenant; falls back to "default" when absent.
        String tenantId = user.orgId() != null && !user.orgId().isBlank() ? user.orgId() : "default";
        List<TemplateWizardService.PluginResult> results;
        Map<String, Object> seedSummary;
        try {
            Map<String, Object> combined = service.autoInstallPluginsAndSeedFeeds(templateId, tenantId);
            @SuppressWarnings("unchecked")
            List<TemplateWizardService.PluginResult> r =
                    (List<TemplateWizardService.PluginResult>) combined.get("plugins");
            results = r;
            seedSummary = combined;
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Auto-install failed for template {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Install failed: " + e.getMessage()));
            return;
        }

        // Roll up to {installed, connected, skipped, failed} totals alongside
        // the per-plugin rows.
        List<Map<String, Object>> arr = new java.util.ArrayList<>(results.size());
        int installed = 0, connected = 0, skippedNeedsConfig = 0, failed = 0;
        for (TemplateWizardService.PluginResult r : results) {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("pluginId", r.pluginId());
            row.put("installed", r.installed());
            row.put("connected", r.connected());
            if ("SKIPPED_NEEDS_CONFIG".equals(r.error())) {
                row.put("skippedReason", "NEEDS_CONFIG");
                skippedNeedsConfig++;
            } else if (r.error() != null) {
                row.put("error", r.error());
                failed++;
            }
            arr.add(row);
            if (r.installed()) installed++;
            if (r.connected()) connected++;
        }
        boolean allGood = failed == 0;
        auditLog.record(user.userId(), "TEMPLATE_MCP_INSTALL",
                "template:" + templateId + " installed=" + installed
                        + " skipped=" + skippedNeedsConfig + " failed=" + failed
                        + " total=" + results.size(), allGood);
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("templateId", templateId);
        resp.put("total", results.size());
        resp.put("installed", installed);
        resp.put("connected", connected);
        resp.put("skippedNeedsConfig", skippedNeedsConfig);
        resp.put("failed", failed);
        resp.put("plugins", arr);
        // Surface the content-feed seeding summary alongside the plugin
        // install rollup.
        if (seedSummary != null) {
            resp.put("contentFeedsSeeded", seedSummary.getOrDefault("contentFeedsSeeded", 0));
            resp.put("contentFeedsSkipped", seedSummary.getOrDefault("contentFeedsSkipped", 0));
            if (seedSummary.containsKey("contentFeedsErrors")) {
                resp.put("contentFeedsErrors", seedSummary.get("contentFeedsErrors"));
            }
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, resp);
    }

}
