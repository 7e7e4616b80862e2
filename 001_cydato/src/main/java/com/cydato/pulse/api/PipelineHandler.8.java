package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.DryRunExecutor;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.TemplateGraphMerger;
import com.cydato.pulse.api.template.TemplateRecommendationService;
import com.cydato.pulse.api.template.TemplateWizardService;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.license.TemplateTierPolicy;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for AI Pipeline management.
 */
public class PipelineHandler {
    
    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    
    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;
    private final PipelineTemplateRegistry templateRegistry;
    /** Optional wizard service; {@code null} when not available in this deployment. */
    private volatile TemplateWizardService wizardService;
    /** Optional dry-run executor and licence gate; {@code null} when not wired. */
    private volatile DryRunExecutor dryRunExecutor;
    private volatile FeatureGate featureGate;
    private PulseHttpServer server;
    
    /**
     * POST /api/pulse/templates/combine-dry-run.
     *
     * <p>Stateless preview of a multi-template pipeline: the caller sends an
     * ordered {@code templateIds} list, the server merges their node graphs
     * via {@link TemplateGraphMerger}, and the {@link DryRunExecutor} runs
     * the merged graph. No pipeline is persisted.</p>
     *
     * <p>Body:</p>
     *   <pre>{ "templateIds": ["rag-core", "approval-flows", ...], "input": "...", "mockMode": true }</pre>
     *
     * <p>{@code mockMode} defaults to {@code true}; {@code deepCheck} defaults to
     * {@code false}; {@code input} defaults to {@code "{}"}.</p>
     */
    @SuppressWarnings("unchecked")
    private void handleCombineDryRun(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyRoles(exchange, "pipeline.read", "/api/pulse/templates/combine-dry-run",
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) {
            return;
        }
        // The volatile field is read once, so the null check and the later use see the same
        // executor.
        DryRunExecutor executor = dryRunExecutor;
        if (executor == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Template dry-run not available in this deployment"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        Object idsObj = request.get("templateIds");
        if (!(idsObj instanceof List<?> rawIds) || rawIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "templateIds is required (non-empty array)"));
            return;
        }
        List<String> templateIds = new ArrayList<>(rawIds.size());
        for (Object o : rawIds) {
            // Ids are trimmed before lookup and before being echoed in the audit detail and
            // response.
            if (o instanceof String s && !s.isBlank()) templateIds.add(s.trim());
            else {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "templateIds must be non-blank strings"));
                return;
            }
        }
        // This count is checked only after every element passed validation. Duplicate ids are not
        // removed here, so ["a","a"] passes.
        if (templateIds.size() < 2) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "combine-dry-run needs at least 2 templates; got " + templateIds.size()));
            return;
        }
        List<Map<String, Object>> templates = new ArrayList<>(templateIds.size());
        // Lookup stops at the first unknown id, and the 404 names only that id.
        for (String tid : templateIds) {
            Map<String, Object> tpl = templateRegistry.byId(tid);
            if (tpl == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found: " + tid));
                return;
            }
            templates.add(tpl);
        }
        TemplateGraphMerger.MergedGraph merged;
        try {
            // The merger reports graph conflicts as IllegalArgumentException, which is returned to
            // the caller as 400.
            merged = TemplateGraphMerger.merge(templateIds, templates);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        }

        // mockMode defaults to true unless explicitly false; deepCheck defaults to false.
        boolean mockMode = !Boolean.FALSE.equals(request.get("mockMode"));
        boolean deepCheck = Boolean.TRUE.equals(request.get("deepCheck"));
        // A missing, non-string or blank input becomes "{}".
        String input = (request.get("input") instanceof String s && !s.isBlank()) ? s : "{}";

        DryRunExecutor.DryRunResult result;
        try {
            result = executor.execute(new DryRunExecutor.DryRunRequest(
                    merged.nodes(), input, Map.of(), deepCheck, mockMode));
        } catch (Exception e) {
            log.error("combine-dry-run execution failed", e);
            // The failure is audited before the 500 is sent. Its detail lists the requested ids
            // without a node count.
            auditLog.record(user.userId(), "TEMPLATE_COMBINE_DRY_RUN_ERROR",
                    "templates=" + String.join(",", templateIds), false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Combined dry-run failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_COMBINE_DRY_RUN_OK" : "TEMPLATE_COMBINE_DRY_RUN_FAIL",
                "templates=" + String.join(",", templateIds) + ",nodes=" + merged.nodes().size(),
                result.success());
        // Augment the standard dry-run JSON with the merged provenance.
        Map<String, Object> response = new java.util.LinkedHashMap<>(result.toJson());
        response.put("mockMode", mockMode);
        response.put("templateIds", templateIds);
        response.put("nodeOrigin", merged.nodeOrigin());
        // Walk the trace list and annotate each step with its template of origin.
        Object tracesObj = response.get("traces");
        if (tracesObj instanceof List<?> traceList) {
            List<Map<String, Object>> timeline = new ArrayList<>(traceList.size());
            int idx = 0;
            for (Object t : traceList) {
                // Non-map trace entries are dropped from the timeline. stepIndex counts only kept
                // entries, so indexes stay contiguous from 0.
                if (t instanceof Map<?, ?> tm) {
                    Map<String, Object> entry = new java.util.LinkedHashMap<>((Map<String, ?>) tm);
                    // A trace without nodeLabel uses "" as its lookup key.
                    String label = String.valueOf(entry.getOrDefault("nodeLabel", ""));
                    // Values in nodeOrigin must be strings or null for this cast to hold. A label
                    // with no recorded origin yields an empty templateOrigin.
                    String origin = (String) merged.nodeOrigin().get(label);
                    entry.put("templateOrigin", origin == null ? "" : origin);
                    entry.put("stepIndex", idx++);
                    timeline.add(entry);
                }
            }
            response.put("timeline", timeline);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Serialize a list of {@link TemplateRecommendationService.Recommendation}
     * to JSON maps. Score is rounded to 3 decimals.
     */
    private static List<Map<String, Object>> toRecommendationJson(
            List<TemplateRecommendationService.Recommendation> recommendations) {
        List<Map<String, Object>> out = new ArrayList<>(recommendations.size());
        for (TemplateRecommendationService.Recommendation r : recommendations) {
            // Example: 0.87654 * 1000 = 876.54, which rounds to 877, giving 0.877.
            double rounded = Math.round(r.score() * 1000.0) / 1000.0;
            Map<String, Object> entry = new java.util.LinkedHashMap<>();
            entry.put("templateId", r.templateId());
            entry.put("score", rounded);
            entry.put("reason", r.reason());
            out.add(entry);
        }
        return out;
    }

    /**
     * Parse the {@code ?k=N} query parameter for the recommendation endpoints.
     *
     * <p>Values are clamped to the range 1..25; a missing or unparseable value
     * yields {@code defaultK}.</p>
     */
    private static int parseKQueryParam(String rawQuery, int defaultK) {
        if (rawQuery == null || rawQuery.isBlank()) return defaultK;
        // The first pair whose decoded key is "k" decides the result. Pairs without '=' are
        // skipped.
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8);
            if (!"k".equals(key)) continue;
            try {
                // "k=" or "k=abc" gives defaultK. So does a value beyond int range such as
                // "k=99999999999": it throws NumberFormatException instead of clamping to 25.
                int parsed = Integer.parseInt(java.net.URLDecoder.decode(pair.substring(eq + 1),
                        java.nio.charset.StandardCharsets.UTF_8));
                // Example: k=0 returns 1 and k=100 returns 25.
                if (parsed < 1) return 1;
                if (parsed > 25) return 25;
                return parsed;
            } catch (NumberFormatException ignored) {
                return defaultK;
            }
        }
        return defaultK;
    }

    /**
     * Returns the wizard's view of a template.
     */
    private void handleWizardState(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        java.util.Optional<TemplateWizardService.WizardState> stateOpt = service.describe(templateId);
        if (stateOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Template not found"));
            return;
        }
        // Only successful lookups are audited; a 404 leaves no audit record.
        auditLog.record(user.userId(), "TEMPLATE_WIZARD_VIEW", "template:" + templateId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, TemplateWizardService.toJson(stateOpt.get()));
    }

    /**
     * Licence gate for template deploys.
     *
     * <p>Returns {@code true} when the deploy may proceed; returns {@code false}
     * after writing a {@code 402} response with the unlock price. User-authored
     * templates and basic templates bypass this gate. A {@code null}
     * {@link FeatureGate} is treated as permissive.</p>
     */
    private boolean enforceTemplateLicense(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        // User-authored templates are allowed before the gate is consulted, so they never reach
        // the 402 path.
        if (templateRegistry.isUserTemplate(templateId)) return true;
        FeatureGate gate = featureGate;
        boolean isBasic = TemplateTierPolicy.isBasic(templateId);
        // No active pack is passed here, so only the gate's own entitlement decides non-basic
        // templates.
        if (gate == null || isBasic || gate.canUseTemplate(templateId, /*hasActivePack*/ false)) return true;
        // The denied attempt is audited before the 402 is written. The caller must return without
        // writing anything further.
        auditLog.record(user.userId(), "TEMPLATE_DEPLOY_LOCKED", "template:" + templateId, false);
        int cents = TemplateTierPolicy.priceUsdCents(templateId);
        PulseHttpServer.sendJsonResponse(exchange, 402, Map.of(
                "error", "Template '" + templateId + "' requires PRO or a per-template unlock.",
                "feature", "TEMPLATE_PREMIUM",
                "templateId", templateId,
                "priceCents", cents,
                "priceLabel", TemplateTierPolicy.priceLabel(templateId)));
        return false;
    }

    /**
     * Applies prerequisites for a template and returns the per-step result.
     * Licence-gated via {@link #enforceTemplateLicense}.
     */
    private void handleWizardDeploy(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        // The licence check runs before the body is read, so a locked template gets 402 even when
        // the body is malformed.
        if (!enforceTemplateLicense(exchange, user, templateId)) return;
        TemplateWizardService.DeployRequest wizardRequest;
        try {
            wizardRequest = parseDeployRequest(exchange);
        } catch (IOException | RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        TemplateWizardService.DeployResult result;
        try {
            // The non-streaming variant passes a no-op listener, so per-step events appear only in
            // the final result.
            result = service.applyPrerequisites(templateId, wizardRequest, event -> { }, user.userId());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Wizard deploy failed for {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Wizard deploy failed: " + e.getMessage()));
            return;
        }
        // The audit success flag is true even for a partial result; the event name tells the two
        // apart.
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_WIZARD_DEPLOYED" : "TEMPLATE_WIZARD_PARTIAL",
                "template:" + templateId, true);
        // A partial result is reported as 422 with the per-step details in the body.
        int code = result.success() ? 200 : 422;
        PulseHttpServer.sendJsonResponse(exchange, code, TemplateWizardService.toJson(result));
    }

    /**
     * Streaming variant of {@link #handleWizardDeploy}. Emits one JSON object
     * per line (NDJSON) for each deploy event, then closes with a
     * {@code {"type":"complete","result":...}} or {@code {"type":"error",...}}
     * envelope.
     */
    private void handleWizardDeployStream(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        if (!enforceTemplateLicense(exchange, user, templateId)) return;
        TemplateWizardService.DeployRequest wizardRequest;
        try {
            wizardRequest = parseDeployRequest(exchange);
        } catch (IOException | RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // A response length of 0 makes the server stream the body in chunks. From here on the
        // status is fixed at 200, so every check that may reject the request (permission, licence,
        // body parsing) must run above this line. Later failures can only be reported through the
        // final NDJSON envelope.
        exchange.sendResponseHeaders(200, 0);
        // Closing the body stream ends the chunked response, so the client sees end of stream only
        // after the final envelope.
        try (OutputStream out = exchange.getResponseBody()) {
            // A write failure is swallowed so that a disconnected client does not abort the
            // deploy. The prerequisites keep being applied and the remaining events are dropped.
            java.util.function.Consumer<Map<String, Object>> listener = event -> {
                try {
                    out.write(MAPPER.writeValueAsBytes(event));
                    out.write('\n');
                    out.flush();
                } catch (IOException ignored) { /* client gone */ }
            };
            Map<String, Object> finalEvent = new java.util.LinkedHashMap<>();
            try {
                TemplateWizardService.DeployResult result =
                        service.applyPrerequisites(templateId, wizardRequest, listener, user.userId());
                // As in the non-streaming variant, a partial result is audited with success true
                // and only the event name differs.
                auditLog.record(user.userId(),
                        result.success() ? "TEMPLATE_WIZARD_DEPLOYED" : "TEMPLATE_WIZARD_PARTIAL",
                        "template:" + templateId, true);
                finalEvent.put("type", "complete");
                finalEvent.put("result", TemplateWizardService.toJson(result));
            } catch (IllegalArgumentException e) {
                finalEvent.put("type", "error");
                finalEvent.put("status", 404);
                finalEvent.put("error", e.getMessage());
            } catch (Exception e) {
                log.error("Wizard deploy stream failed for {}", templateId, e);
                finalEvent.put("type", "error");
                finalEvent.put("status", 500);
                finalEvent.put("error", e.getMessage());
            }
            // The closing envelope is always attempted, whether the deploy completed or threw. Its
            // "status" field stands in for the HTTP code that can no longer be sent.
            try {
                out.write(MAPPER.writeValueAsBytes(finalEvent));
                out.write('\n');
                out.flush();
            } catch (IOException ignored) { /* client gone */ }
        }
    }

    private TemplateWizardService.DeployRequest parseDeployRequest(HttpExchange exchange) throws IOException {
        TemplateWizardService.LlmCredentials llm = null;
        String body = PulseHttpServer.readRequestBody(exchange);
        // An empty or blank body yields all defaults: no LLM credentials, no plugins, empty config
        // and rollback off. A JSON body that is not an object fails here, and the callers map that
        // to 400.
        Map<String, Object> req = (body == null || body.isBlank())
                ? Map.of()
                : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        // Credentials are built only when "llm" is an object. Non-string fields inside it become
        // null.
        if (req.get("llm") instanceof Map<?, ?> llmMap) {
            llm = new TemplateWizardService.LlmCredentials(
                    asString(llmMap.get("provider")),
                    asString(llmMap.get("apiKey")),
                    asString(llmMap.get("model")));
        }
        Map<String, Map<String, String>> plugins = new java.util.LinkedHashMap<>();
        Object pluginsObj = req.get("plugins");
        if (pluginsObj instanceof Map<?, ?> pMap) {
            for (Map.Entry<?, ?> e : pMap.entrySet()) {
                if (!(e.getKey() instanceof String pluginId) || pluginId.isBlank()) continue;
                Map<String, String> pc = new java.util.LinkedHashMap<>();
                // A plugin whose value is not an object is still recorded, with an empty field
                // map.
                if (e.getValue() instanceof Map<?, ?> fields) {
                    for (Map.Entry<?, ?> f : fields.entrySet()) {
                        // Fields with null values are dropped. Other values are stringified, e.g.
                        // 5432 becomes "5432".
                        if (f.getKey() instanceof String k && f.getValue() != null) {
                            pc.put(k, String.valueOf(f.getValue()));
                        }
                    }
                }
                plugins.put(pluginId, pc);
            }
        }
        // Accept both real booleans (JSON native) and string "true"/"false".
        boolean rollbackOnFailure = false;
        Object rollbackObj = req.get("rollbackOnFailure");
        if (rollbackObj instanceof Boolean b) {
            rollbackOnFailure = b;
        } else if (rollbackObj instanceof String s) {
            // " TRUE " enables rollback. Any other string, or a non-boolean value, leaves it off.
            rollbackOnFailure = "true".equalsIgnoreCase(s.trim());
        }
        // Free-form structured template config.
        Map<String, Object> templateConfig = Map.of();
        Object templateConfigObj = req.get("templateConfig");
        if (templateConfigObj instanceof Map<?, ?> tm) {
            Map<String, Object> tc = new java.util.LinkedHashMap<>();
            for (Map.Entry<?, ?> e : tm.entrySet()) {
                // Keys are stringified and null keys dropped. Values, including nulls and nested
                // structures, are kept as parsed.
                if (e.getKey() != null) tc.put(String.valueOf(e.getKey()), e.getValue());
            }
            templateConfig = tc;
        }
        return new TemplateWizardService.DeployRequest(llm, plugins, templateConfig, rollbackOnFailure);
    }

    /**
     * Ad-hoc per-plugin / per-connector credential test. Exactly one of
     * {@code pluginId} or {@code connectorType} must be provided.
     */
    private void handleWizardTest(HttpExchange exchange, JwtClaims user, String templateId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.deploy", "template:" + templateId)) return;
        TemplateWizardService service = wizardService;
        if (service == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template wizard not available in this deployment"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = (body == null || body.isBlank())
                    ? Map.of()
                    : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        String pluginId = asString(req.get("pluginId"));
        String connectorType = asString(req.get("connectorType"));
        Map<String, String> config = new java.util.LinkedHashMap<>();
        if (req.get("config") instanceof Map<?, ?> cMap) {
            for (Map.Entry<?, ?> e : cMap.entrySet()) {
                if (e.getKey() instanceof String k && e.getValue() != null) {
                    config.put(k, String.valueOf(e.getValue()));
                }
            }
        }
        boolean hasPlugin   = pluginId != null && !pluginId.isBlank();
        boolean hasConnector = connectorType != null && !connectorType.isBlank();
        // Equality rejects both cases at once: both ids given, or neither given.
        if (hasPlugin == hasConnector) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error",
                    "Provide exactly one of pluginId or connectorType"));
            return;
        }
        TemplateWizardService.TestResult result;
        try {
            result = hasPlugin
                    ? service.testPlugin(pluginId, config)
                    : service.testConnector(connectorType, config);
        } catch (Exception e) {
            log.error("Wizard test failed for template {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Test failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(),
                result.success() ? "TEMPLATE_WIZARD_TEST_OK" : "TEMPLATE_WIZARD_TEST_FAIL",
                "template:" + templateId, result.success());
        // A failed credential test still returns 200. The outcome is in the body's success flag
        // and the audit event.
        PulseHttpServer.sendJsonResponse(exchange, 200, TemplateWizardService.toJson(result));
    }

    private static String asString(Object o) {
        // Non-strings, including numbers and booleans, become null rather than being stringified.
        return o instanceof String s ? s : null;
    }

    /** Returns the trimmed string, or {@code null} for non-strings and blank strings. */
    static String asTopicString(Object value) {
        if (value instanceof String s) {
            String trimmed = s.trim();
            // Example: "  a " gives "a" and "   " gives null.
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Pure resolution of a template node's input topic. Order of precedence:
     *
     *   1. Explicit {@code inputTopic} declaration on the node.
     *   2. Previous node's effective output.
     *   3. {@code pulse.<slug>.in} default.
     */
    static String resolveInputTopic(String declaredInput, String previousOutputTopic, String slugName) {
        return resolveInputTopic(declaredInput, previousOutputTopic, slugName, false);
    }

    /**
     * Precedence-aware variant. When {@code declaredFromPersona} is
     * {@code true} and a {@code previousOutputTopic} exists, the chained
     * topic wins over the declared one.
     *
     * @param declaredInput       the template's {@code inputTopic}.
     * @param previousOutputTopic the effective output of the predecessor, or
     *                            {@code null} when there is none.
     * @param slugName            the template slug, used as a last-resort
     *                            fallback when neither declared nor chained
     *                            topics exist.
     * @param declaredFromPersona {@code true} when {@code declaredInput} came
     *                            from a persona mapping rather than the
     *                            template author.
     */
    static String resolveInputTopic(String declaredInput, String previousOutputTopic,
                                    String slugName, boolean declaredFromPersona) {
        // A persona-supplied input yields to chaining. It is used only when there is no
        // predecessor.
        if (declaredFromPersona && previousOutputTopic != null) {
            return previousOutputTopic;
        }
        if (declaredInput != null) return declaredInput;
        if (previousOutputTopic != null) return previousOutputTopic;
        // Example: slug "orders" with nothing declared or chained gives "pulse.orders.in".
        return "pulse." + slugName + ".in";
    }

    /** Companion to {@link #resolveInputTopic} for output topics. Adds a per-node label fallback. */
    static String resolveOutputTopic(String declaredOutput, String slugName, String label) {
        if (declaredOutput != null) return declaredOutput;
        // Runs of characters outside a-z0-9 collapse to one '-', and leading or trailing dashes
        // are kept. Example: "Fraud Check!" gives "pulse.fraud-check-.out"; a null label gives
        // "pulse.node.out".
        String labelSlug = label == null ? "node" : label.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        return "pulse." + labelSlug + ".out";
    }

    /**
     * GET /api/pulse/topics
     */
    private void handleTopics(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        // Authentication is checked before the method, so an unauthenticated non-GET request gets
        // 401 rather than 405.
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        
        List<Map<String, Object>> topics = agentManager.getTopics();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("topics", topics));
    }
}
