package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.template.McpPack;
import com.cydato.pulse.api.template.McpPackRegistry;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.TemplateCombinationRecommender;
import com.cydato.pulse.api.template.TemplatePairsIndex;
import com.cydato.pulse.api.template.TemplateRecommendationService;
import com.cydato.pulse.api.template.TemplateSearchService;
import com.cydato.pulse.api.template.TemplateWizardService;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for Pulse pipeline and template API endpoints.
 */
public class PipelineHandler  {
    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AuditStore auditLog;
    private final PipelineTemplateRegistry templateRegistry;
    private volatile TemplateWizardService wizardService;
    private volatile TemplateSearchService searchService;
    private volatile McpPackRegistry mcpPackRegistry;
    private volatile TemplatePairsIndex pairsIndex;
    private volatile com.cydato.pulse.api.template.TemplateRecommendationService recommendationService;

    /**
     * Used by handlers like {@link #handleCombineDeploy} to check
     * per-permission gates ({@code pipeline.deploy}) via
     * `server.requirePermissionOrLegacyAdmin`. The check is skipped
     * while this is null.
     */
    private PulseHttpServer server;

    /** GET — return the packs catalog (no plugin instances). */
    private void handleMcpPacksList(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        McpPackRegistry r = mcpPackRegistry;
        List<Map<String, Object>> out = new ArrayList<>();
        if (r != null) {
            for (McpPack p : r.all()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", p.id());
                m.put("name", p.name());
                m.put("icon", p.icon());
                m.put("description", p.description());
                m.put("industries", p.industries() == null ? List.of() : p.industries());
                List<Map<String, Object>> ps = new ArrayList<>();
                if (p.plugins() != null) {
                    for (McpPack.PackPlugin pp : p.plugins()) {
                        Map<String, Object> pm = new LinkedHashMap<>();
                        pm.put("pluginId",          pp.pluginId());
                        pm.put("displayName",       pp.displayName());
                        pm.put("role",              pp.role());
                        pm.put("required",          pp.required());
                        pm.put("credentialDocsUrl", pp.credentialDocsUrl());
                        ps.add(pm);
                    }
                }
                m.put("plugins", ps);
                out.add(m);
            }
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("packs", out));
    }

    /**
     * POST — install the plugins of the given MCP pack.
     *
     * Installs the pack's plugins through the wizard service.
     * Returns per-plugin {installed, connected, pending, error} so the UI can
     * surface "credential needed" for plugins that still need user input.
     */
    private void handleMcpPackInstall(HttpExchange exchange, JwtClaims user, String packId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (packId == null || packId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "packId required"));
            return;
        }
        McpPackRegistry r = mcpPackRegistry;
        if (r == null || r.findById(packId).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown MCP pack: " + packId));
            return;
        }
        TemplateWizardService wizard = wizardService;
        if (wizard == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "MCP pack install not available in this deployment"));
            return;
        }
        List<TemplateWizardService.PluginResult> results;
        try {
            results = wizard.autoInstallPackPlugins(packId);
        } catch (Exception e) {
            log.warn("MCP pack install failed for {}: {}", packId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Install failed: " + e.getMessage()));
            return;
        }

        int installed = 0, connected = 0, pending = 0, failed = 0;
        List<Map<String, Object>> pluginRows = new ArrayList<>(results.size());
        for (TemplateWizardService.PluginResult p : results) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pluginId", p.pluginId());
            row.put("installed", p.installed());
            row.put("connected", p.connected());
            row.put("pending", p.pending());
            row.put("error", p.error());
            pluginRows.add(row);
            if (p.installed()) {
                installed++;
                if (p.connected()) connected++;
                if (p.pending()) pending++;
            } else if ("SKIPPED_NEEDS_CONFIG".equals(p.error())) {
                pending++;
            } else {
                failed++;
            }
        }

        auditLog.record(user == null ? "anonymous" : user.userId(),
                "MCP_PACK_INSTALL", "pack:" + packId,
                failed == 0,
                "installed=" + installed + ",connected=" + connected
                        + ",pending=" + pending + ",failed=" + failed);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("packId",        packId);
        body.put("plugins",       pluginRows);
        body.put("installedCount",  installed);
        body.put("connectedCount",  connected);
        body.put("pendingCount",    pending);
        body.put("needsConfigCount",pending);
        body.put("failedCount",     failed);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * GET ?q=<text>&k=<n>
     *
     * Returns up to k template hits for the query from the search service.
     */
    private void handleTemplateSearch(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateSearchService svc = searchService;
        if (svc == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Template search not available in this deployment"));
            return;
        }
        // Parse query string manually.
        String query = exchange.getRequestURI().getRawQuery();
        String q = "";
        int k = 5;
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String val = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if ("q".equals(key)) q = val;
                else if ("k".equals(key)) {
                    try { k = Integer.parseInt(val); } catch (NumberFormatException ignored) {}
                }
            }
        }
        List<TemplateSearchService.SearchHit> hits = svc.search(q, k);
        List<Map<String, Object>> out = new ArrayList<>(hits.size());
        for (TemplateSearchService.SearchHit h : hits) out.add(TemplateSearchService.toJson(h));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("query", q);
        response.put("backend", svc.embeddingServiceName());
        response.put("semantic", svc.isSemantic());
        response.put("results", out);
        auditLog.record(user.userId(), "TEMPLATE_SEARCH",
                "q=" + (q.length() > 80 ? q.substring(0, 80) + "…" : q), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Returns top-K most-similar templates for the seed template.
     * Seed template must exist in the registry; 404 if not.
     */
    private void handleSimilarTemplates(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateRecommendationService svc = recommendationService;
        if (svc == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Recommendations not available in this deployment"));
            return;
        }
        // 404 if the seed doesn't exist.
        if (templateRegistry.byId(templateId) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Template not found: " + templateId));
            return;
        }
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        java.util.List<TemplateRecommendationService.Recommendation> recs =
                svc.recommendSimilar(templateId, k);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("seedTemplateId", templateId);
        response.put("results", toRecommendationJson(recs));
        auditLog.record(user.userId(), "TEMPLATE_SIMILAR",
                "seed=" + templateId + " k=" + k, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Returns top-K pair-complements for the seed template from
     * {@link TemplatePairsIndex}, with the partner template's metadata.
     */
    private void handlePairsTemplates(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplatePairsIndex idx = pairsIndex;
        if (idx == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Pairs index not available in this deployment"));
            return;
        }
        if (templateRegistry.byId(templateId) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Template not found: " + templateId));
            return;
        }
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        java.util.List<TemplatePairsIndex.Pair> pairs = idx.pairsFor(templateId, k);
        List<Map<String, Object>> out = new ArrayList<>(pairs.size());
        for (TemplatePairsIndex.Pair p : pairs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("templateId", p.templateId());
            row.put("score", p.score());
            row.put("reason", p.reason());
            Map<String, Object> meta = templateRegistry.byId(p.templateId());
            if (meta != null) {
                Object name = meta.get("name");          if (name instanceof String s) row.put("name", s);
                Object desc = meta.get("description");   if (desc instanceof String s) row.put("description", s);
                Object icon = meta.get("icon");          if (icon instanceof String s) row.put("icon", s);
                Object ind  = meta.get("industry");       if (ind instanceof String s) row.put("industry", s);
                Object cat  = meta.get("category");       if (cat instanceof String s) row.put("category", s);
                Object wf   = meta.get("workflow");       if (wf instanceof String s) row.put("workflow", s);
            }
            out.add(row);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("seedTemplateId", templateId);
        response.put("results", out);
        auditLog.record(user.userId(), "TEMPLATE_PAIRS",
                "seed=" + templateId + " k=" + k, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Personalized recommendations for the authenticated user, returned
     * in the same shape as the similar-templates response.
     */
    private void handleRecommendationsForUser(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        TemplateRecommendationService svc = recommendationService;
        if (svc == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "Recommendations not available in this deployment"));
            return;
        }
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        java.util.List<TemplateRecommendationService.Recommendation> recs =
                svc.recommendForUser(user.userId(), k);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("results", toRecommendationJson(recs));
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET ?k=<n>
     *
     * Returns up to k recommended stacks that contain the seed
     * template, as computed by {@link TemplateCombinationRecommender}.
     * 404 on unknown seed.
     */
    private void handleTemplateCombinations(HttpExchange exchange, JwtClaims user, String templateId)
            throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (templateRegistry.byId(templateId) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Template not found: " + templateId));
            return;
        }
        int k = parseKQueryParam(exchange.getRequestURI().getRawQuery(), 5);
        TemplateCombinationRecommender recommender =
                new TemplateCombinationRecommender(templateRegistry);
        java.util.List<TemplateCombinationRecommender.Combination> combos =
                recommender.recommend(templateId, k, 30);
        List<Map<String, Object>> out = new ArrayList<>(combos.size());
        for (TemplateCombinationRecommender.Combination c : combos) {
            out.add(c.toJson());
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("seedTemplateId", templateId);
        response.put("combinations", out);
        auditLog.record(user.userId(), "TEMPLATE_COMBINATIONS",
                "seed=" + templateId + " k=" + k, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * POST /api/pulse/templates/combine-deploy
     * Body: { "templateIds": ["id-1", "id-2", ...], "pipelineName": "...",
     *         "description": "..." }
     *
     * Merges two or more templates into a single Pulse pipeline. Each
     * template contributes its nodes + edges; node ids and labels of every
     * template after the first are scoped with the template's position
     * (e.g. `source` → `source-2`) so they don't collide across stacks.
     * The merged graph is created via {@link #createPipelineFromMap}.
     *
     * Permission gate: requires `pipeline.deploy` via
     * {@link PulseHttpServer#requirePermissionOrLegacyAdmin}.
     */
    private void handleCombineDeploy(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "pipeline.deploy",
                "/api/pulse/templates/combine-deploy")) {
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        Object idsObj = request.get("templateIds");
        if (!(idsObj instanceof List<?> rawIds) || rawIds.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "templateIds is required (non-empty array)"));
            return;
        }
        List<String> templateIds = new ArrayList<>(rawIds.size());
        for (Object o : rawIds) {
            if (o instanceof String s && !s.isBlank()) {
                templateIds.add(s.trim());
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "templateIds must be non-blank strings"));
                return;
            }
        }
        if (templateIds.size() < 2) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "combine-deploy needs at least 2 templates; " +
                            "got " + templateIds.size()));
            return;
        }

        // Resolve every template up front so a missing id surfaces 404
        // before the merged pipeline is created.
        List<Map<String, Object>> templates = new ArrayList<>(templateIds.size());
        for (String tid : templateIds) {
            Map<String, Object> tpl = templateRegistry.byId(tid);
            if (tpl == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404,
                        Map.of("error", "Template not found: " + tid));
                return;
            }
            templates.add(tpl);
        }

        // Merge nodes + edges, scoping ids by template position.
        // (templates[0] keeps bare ids; templates[1] gains `-2`; etc.)
        List<Map<String, Object>> mergedNodes = new ArrayList<>();
        List<Map<String, Object>> mergedEdges = new ArrayList<>();
        Set<String> seenNodeIds = new LinkedHashSet<>();
        Set<String> seenLabels = new LinkedHashSet<>();
        for (int tIdx = 0; tIdx < templates.size(); tIdx++) {
            Map<String, Object> tpl = templates.get(tIdx);
            String suffix = tIdx == 0 ? "" : "-" + (tIdx + 1);

            Object nodesObj = tpl.get("nodes");
            List<Map<String, Object>> nodes = (nodesObj instanceof List<?> ln)
                    ? (List<Map<String, Object>>) ln
                    : List.of();

            // Capture each template's id-rename mapping so the edge
            // rewriter below can find the renamed source/target ids.
            Map<String, String> idRewrite = new LinkedHashMap<>();
            for (Map<String, Object> node : nodes) {
                Map<String, Object> copy = new LinkedHashMap<>(node);
                Object rawId = copy.get("id");
                String origId = (rawId instanceof String s) ? s : null;
                String newId = origId == null ? null : origId + suffix;

                // If the scoped id still collides, walk up until we find a free one.
                if (newId != null && seenNodeIds.contains(newId)) {
                    int k = 2;
                    while (seenNodeIds.contains(newId + "-dup" + k)) k++;
                    newId = newId + "-dup" + k;
                }
                if (newId != null) {
                    copy.put("id", newId);
                    seenNodeIds.add(newId);
                    if (origId != null) idRewrite.put(origId, newId);
                }
                // Dedupe labels: "DataFusion Cluster" → "DataFusion Cluster (2)".
                Object label = copy.get("label");
                if (label instanceof String lbl && !lbl.isBlank()) {
                    String baseLabel = lbl;
                    String resolvedLabel = baseLabel;
                    if (tIdx > 0) resolvedLabel = baseLabel + " (" + (tIdx + 1) + ")";
                    int n = 2;
                    while (seenLabels.contains(resolvedLabel)) {
                        resolvedLabel = baseLabel + " (" + (tIdx + 1) + "." + (n++) + ")";
                    }
                    seenLabels.add(resolvedLabel);
                    copy.put("label", resolvedLabel);
                }
                mergedNodes.add(copy);
            }

            Object edgesObj = tpl.get("edges");
            if (edgesObj instanceof List<?> el) {
                for (Object e : el) {
                    if (!(e instanceof Map<?, ?> em)) continue;
                    Map<String, Object> edge = new LinkedHashMap<>((Map<String, Object>) em);
                    Object src = edge.get("source");
                    Object dst = edge.get("target");
                    if (src instanceof String s) edge.put("source", idRewrite.getOrDefault(s, s + suffix));
                    if (dst instanceof String s) edge.put("target", idRewrite.getOrDefault(s, s + suffix));
                    mergedEdges.add(edge);
                }
            }
        }

        // Derive pipeline name + description. The caller can override
        // either; otherwise we stitch the template names together.
        String name = (String) request.getOrDefault("pipelineName", "");
        if (name == null || name.isBlank()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < templates.size(); i++) {
                if (i > 0) sb.append(" + ");
                Object n = templates.get(i).get("name");
                sb.append(n instanceof String s ? s : templateIds.get(i));
            }
            name = sb.toString();
        }
        String description = (String) request.getOrDefault("description",
                "Combined pipeline from templates: " + String.join(", ", templateIds));

        // Hand off to the existing create path with a body shaped like
        // a client-built pipeline definition.
        Map<String, Object> createBody = new LinkedHashMap<>();
        createBody.put("name", name);
        createBody.put("description", description);
        createBody.put("nodes", mergedNodes);
        createBody.put("edges", mergedEdges);
        String createdId = createPipelineFromMap(createBody, user);

        auditLog.record(user.userId(), "TEMPLATE_COMBINE_DEPLOYED",
                "pipeline:" + createdId + " templates=" + String.join(",", templateIds),
                true);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pipelineId", createdId);
        response.put("templateIds", templateIds);
        response.put("name", name);
        response.put("nodeCount", mergedNodes.size());
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

}
