package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.TemplateSearchService;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.pipeline.PipelineLifecycleManager;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.workspace.PluginPackIndex;
import com.cydato.pulse.workspace.WorkspacePackStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    /**
     * Unknown JSON properties are ignored rather than rejected when binding to typed classes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;
    private final DataSource dataSource;

    private final PipelineTemplateRegistry templateRegistry;
    private PulseSinkMountManager sinkMountManager;
    /**
     * The fields below are read into locals before use, and each may be null.
     */
    private volatile TemplateSearchService searchService;
    private volatile PipelineWebhookSourceMounter webhookSourceMounter;
    private volatile PipelineLifecycleManager lifecycleManager;
    private volatile WorkspacePackStore workspacePackStore;
    private volatile PluginPackIndex pluginPackIndex;

    // Server reference used to gate endpoints behind the permission check.
    private PulseHttpServer server;

    /** How deployPipelineNodes treats failures for a given caller. */
    private record NodeDeployPolicy(String logContext, boolean webhookFailureIsFatal, boolean sourceFailureIsFatal,
            boolean useB89LabelCollision, boolean agentFailureIsFatal) {}

    /** Outcome of deploying a pipeline's nodes. */
    private static final class NodeDeployResult {
        final List<String> agentIds = new ArrayList<>();
        final List<String> mountedWebhookRoutes = new ArrayList<>();
        final List<Map<String, Object>> failedComponentMounts = new ArrayList<>();
        int agentDeployFailures = 0;
        String lastDeployFailure;
    }

    /** Raised when a node deploy failure aborts the whole deploy. */
    private static final class NodeDeployFatalException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * handleImport always answers 500 on this exception and does not read this status.
         */
        final int httpStatus;

        NodeDeployFatalException(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    /**
     * Lists the webhook-source topics currently mounted. Any authenticated user
     * may call it. Response shape: {@code {webhookTopics: [...]}}; empty when no
     * webhook mounter is set.
     */
    private void handleSources(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Read the volatile field once so the null check and the call see the same mounter.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        // Copied so the response holds a snapshot, not the mounter's own collection.
        List<String> webhookTopics = mounter != null ? new ArrayList<>(mounter.getMountedTopics()) : List.of();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("webhookTopics", webhookTopics));
    }

    /**
     * Returns a pipeline as portable YAML. The response includes a
     * {@code Content-Disposition: attachment} header so a browser triggers a download.
     */
    private void exportPipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.read", "pipeline:" + pipelineId)) return;
        Map<String, Object> pipelineRow = loadPipelineRow(pipelineId);
        if (pipelineRow == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> agentIds = (List<String>) pipelineRow.getOrDefault("agentIds", List.of());
        // Agents that no longer exist are skipped silently, so the export may list fewer agents
        // than the row.
        List<Map<String, Object>> agents = new ArrayList<>(agentIds.size());
        for (String agentId : agentIds) {
            Map<String, Object> agent = agentManager.getAgent(agentId);
            if (agent != null) agents.add(agent);
        }

        String yaml;
        try {
            yaml = PipelineYamlMapper.toYaml(pipelineRow, agents);
        } catch (Exception e) {
            log.error("Failed to serialize pipeline {} to YAML", pipelineId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to serialize: " + e.getMessage()));
            return;
        }

        // The export is audited before the body is written, so a client that disconnects still
        // leaves an audit entry.
        auditLog.record(user.userId(), "PIPELINE_EXPORTED", "pipeline:" + pipelineId, true);

        byte[] bytes = yaml.getBytes(StandardCharsets.UTF_8);
        String slug = String.valueOf(pipelineRow.getOrDefault("name", "pipeline"))
            .toLowerCase()
            .replaceAll("[^a-z0-9]+", "-");
        // Only an empty name is blank here. A name made only of symbols becomes "-".
        if (slug.isBlank()) slug = "pipeline";
        exchange.getResponseHeaders().set("Content-Type", "application/x-yaml; charset=utf-8");
        exchange.getResponseHeaders().set(
            "Content-Disposition",
            "attachment; filename=\"" + slug + "-" + pipelineId.substring(0, Math.min(8, pipelineId.length())) + ".pulse.yaml\"");
        // The exact byte length is sent, so the body is not chunked.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * POST /api/pulse/pipelines/import — parse YAML, deploy all nodes, register a new pipeline.
     * The import is all-or-nothing: any agent deploy or component mount failure rolls back
     * everything deployed so far.
     */
    private void handleImport(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.create", "/api/pulse/pipelines/import")) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        PipelineYamlMapper.Parsed parsed;
        try {
            parsed = PipelineYamlMapper.fromYaml(body);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        }

        // Build the node list from the specs. The pipeline is always deployed under
        // a fresh UUID so re-importing the same bundle doesn't collide with the original.
        String pipelineId = UUID.randomUUID().toString();
        List<Map<String, Object>> nodes = new ArrayList<>(parsed.agents().size());
        for (PipelineYamlMapper.AgentSpec spec : parsed.agents()) {
            Map<String, Object> node = new LinkedHashMap<>();
            // A spec without a node type deploys as a plain agent.
            node.put("type", spec.nodeType() == null ? "agent" : spec.nodeType());
            if (spec.subType() != null && !spec.subType().isEmpty()) node.put("subType", spec.subType());
            node.put("label", spec.label());
            Map<String, Object> cfg = new LinkedHashMap<>(spec.config());
            // These keys are written after the spec config is copied, so they replace any
            // inputTopic or outputTopic set inside config.
            cfg.put("inputTopic", spec.inputTopic());
            cfg.put("outputTopic", spec.outputTopic());
            node.put("config", cfg);
            nodes.add(node);
        }

        // Slug handed to the shared deploy helper.
        String slugName = parsed.name() == null
            ? "import"
            : parsed.name().toLowerCase().replaceAll("[^a-z0-9]+", "-");

        // Read once so that both rollback paths below use the same mount manager instance.
        PulseSinkMountManager sinkMgr = sinkMountManager;

        NodeDeployResult deployResult;
        try {
            deployResult = deployPipelineNodes(pipelineId, parsed.name(), slugName, user, nodes,
                new NodeDeployPolicy("Pipeline import '" + parsed.name() + "'",
                    true, true, false, true));
        } catch (NodeDeployFatalException deployError) {
            log.error("Pipeline import '{}': fatal failure, rolling back", parsed.name());
            // The exception leaves no deploy result, so no agent ids are passed. Rollback then
            // works only from the pipeline id and the sink mount manager.
            rollbackImportedDeploy(pipelineId, sinkMgr, List.of());
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error",
                "Import failed: " + deployError.getMessage()));
            return;
        }
        // Import path: strict all-or-nothing. Agent-deploy failures and mount
        // failures both trigger rollback, with failedComponentMounts surfaced.
        if (deployResult.failedComponentMounts.isEmpty() && deployResult.agentDeployFailures <= 0) {
            List<String> agentIds = deployResult.agentIds;
            Map<String, String> labelToAgentId = new LinkedHashMap<>();
            // Pairs the i-th spec with the i-th deployed agent id, stopping at the shorter list.
            // If two specs share a label, the later one's id wins.
            for (int i = 0; i < parsed.agents().size() && i < agentIds.size(); i++) {
                labelToAgentId.put(parsed.agents().get(i).label(), agentIds.get(i));
            }
            // ── Persist the pipeline record ──
            String now = Instant.now().toString();
            String agentIdsJson;
            // If serialization fails, the row stores an empty list rather than aborting the
            // import.
            try { agentIdsJson = MAPPER.writeValueAsString(agentIds); } catch (Exception e) { agentIdsJson = "[]"; }
            String graphJson = buildGraphJsonFromYamlSpecs(parsed.agents(), labelToAgentId);
            String sql = "INSERT INTO pulse_pipelines (id, name, description, agent_ids, graph_json, created_at, org_id, lifecycle_state, last_state_changed_at, state_changed_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (Connection c = dataSource.getConnection();
                 PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, pipelineId);
                ps.setString(2, parsed.name());
                ps.setString(3, parsed.description());
                ps.setString(4, agentIdsJson);
                ps.setString(5, graphJson);
                ps.setString(6, now);
                // Stored under the caller's org. loadPipelineRow filters on the same value, so the
                // pipeline is only visible within that org.
                ps.setString(7, OrgContext.currentOrDefault());
                // Freshly imported pipelines are RUNNING immediately.
                ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
                ps.setString(9, now);
                ps.setString(10, user.userId());
                ps.executeUpdate();
            } catch (SQLException e) {
                // Remove the deployed agents if the pipeline record fails to persist.
                log.error("Pipeline import '{}': persistence failed, rolling back agents", parsed.name(), e);
                // Each removal has its own try, so one failing remove does not stop the rest.
                for (String rollbackId : agentIds) {
                    try { agentManager.remove(rollbackId); } catch (Exception ignored) {}
                }

                PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to persist pipeline: " + e.getMessage()));
                return;
            }

            auditLog.record(user.userId(), "PIPELINE_IMPORTED", "pipeline:" + pipelineId, true);
            // Record the RUNNING transition for the imported pipeline.
            PipelineLifecycleManager lifecycle = lifecycleManager;
            if (lifecycle != null) {
                // A null previous state marks this as the pipeline's first transition.
                lifecycle.transition(pipelineId, null,
                    PipelineLifecycleManager.State.RUNNING,
                    "pipeline imported", user.userId());
            }

            PulseHttpServer.sendJsonResponse(exchange, 201, Map.of(
                "pipelineId", pipelineId,
                "name", parsed.name() == null ? "" : parsed.name(),
                "agentIds", agentIds,
                "agentsByLabel", labelToAgentId,
                "message", "Pipeline imported successfully"
            ));
            return;
        }

        // Partial failure — either some agents didn't deploy OR some component
        // mounts failed. Roll back everything we touched so the caller gets a
        // clean slate.
        log.error("Pipeline import '{}': partial failure ({} component mount(s) failed, {} agent deploy(s) failed), rolling back to honour all-or-nothing",
            parsed.name(), deployResult.failedComponentMounts.size(), deployResult.agentDeployFailures);
        rollbackImportedDeploy(pipelineId, sinkMgr, deployResult.agentIds);
        // Reports the first failed mount if there is one. Otherwise it reports the message of the
        // last agent failure.
        String summary = deployResult.failedComponentMounts.isEmpty()
            ? ("agent deploy failed: " + deployResult.lastDeployFailure)
            : ("component mount failed: "
                + String.valueOf(deployResult.failedComponentMounts.get(0)));
        PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
            "error", "Import failed: " + summary,
            "rolledBackAgents", deployResult.agentIds.size(),
            "componentMountFailures", deployResult.failedComponentMounts));
    }

    /**
     * JDBC read of a single pipeline record. Returns null if missing.
     */
    private Map<String, Object> loadPipelineRow(String pipelineId) {
        // Filtering by org means a pipeline from another org looks the same as a missing one.
        String sql = "SELECT id, name, description, agent_ids, created_at FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Map<String, Object> pipeline = new LinkedHashMap<>();
                pipeline.put("id", rs.getString("id"));
                pipeline.put("name", rs.getString("name"));
                pipeline.put("description", rs.getString("description"));
                String agentIdsJson = rs.getString("agent_ids");
                List<String> ids;
                // A null or malformed agent_ids column yields an empty list instead of failing the
                // load.
                try { ids = MAPPER.readValue(agentIdsJson, new TypeReference<List<String>>() {}); }
                catch (Exception e) { ids = List.of(); }
                pipeline.put("agentIds", ids);
                pipeline.put("createdAt", rs.getString("created_at"));
                return pipeline;
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline row: {}", pipelineId, e);
            // A database error also returns null, so callers answer 404 rather than 500.
            return null;
        }
    }

    // ── Pipeline → template ────────────────────────────────────────────

    /**
     * One-click pipeline-to-template. Body (all fields optional):
     *   {"name":"...", "description":"...", "category":"...", "icon":"...",
     *    "tags":[...], "id":"slug-override"}
     *
     * Resolves the live pipeline, strips secrets from every node's config via
     * {@link PipelineYamlMapper#stripSecretsDeep}, then adds it to the template
     * registry and reindexes the search service.
     */
    private void cloneAsTemplate(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.create", "pipeline:" + pipelineId)) return;
        Map<String, Object> pipelineRow = loadPipelineRow(pipelineId);
        if (pipelineRow == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
            return;
        }

        Map<String, Object> req;
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            // An empty or blank body is allowed and gives every field its default.
            req = (body == null || body.isBlank()) ? Map.of() : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String rawName = asString(req.get("name"));
        if (rawName == null || rawName.isBlank()) {
            rawName = String.valueOf(pipelineRow.getOrDefault("name", "pipeline"));
        }
        String description = asString(req.get("description"));
        // Only a missing description falls back to the pipeline's. An explicit empty string is
        // kept, unlike the name.
        if (description == null) {
            description = String.valueOf(pipelineRow.getOrDefault("description", ""));
        }
        String category = asString(req.get("category"));
        if (category == null || category.isBlank()) category = "Custom";
        String icon = asString(req.get("icon"));
        List<String> tags = new ArrayList<>();
        if (req.get("tags") instanceof List<?> tagsList) {
            for (Object t : tagsList) if (t instanceof String s && !s.isBlank()) tags.add(s);
        }
        String desiredId = asString(req.get("id"));

        // Slug base: explicit override > name-derived. Ensure uniqueness against
        // the registry so we don't clobber an existing template.
        String baseSlug;
        if (desiredId != null && !desiredId.isBlank()) {
            // The override keeps hyphens it already has. "My--ID" stays "my--id", while spaces and
            // symbols each collapse to one dash.
            baseSlug = desiredId.toLowerCase().replaceAll("[^a-z0-9-]+", "-");
        } else {
            baseSlug = rawName.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        }
        // Trims edge dashes: "--Sales Feed!" becomes "sales-feed".
        baseSlug = baseSlug.replaceAll("^-+|-+$", "");
        if (baseSlug.isBlank()) baseSlug = "template";
        String templateId = baseSlug;
        int suffix = 2;
        // Probes "sales-feed", then "sales-feed-2", "sales-feed-3", and so on until an unused id
        // is found. A template added between this check and the add below surfaces as the 409
        // path.
        while (templateRegistry.byId(templateId) != null) {
            templateId = baseSlug + "-" + (suffix++);
        }

        // Build sanitised node list from the stored pipeline. Each agent becomes
        // one canvas node; node type is inferred from graph position (source/
        // sink/agent). Sensitive config keys are stripped recursively.
        @SuppressWarnings("unchecked")
        List<String> agentIds = (List<String>) pipelineRow.getOrDefault("agentIds", List.of());
        List<Map<String, Object>> agents = new ArrayList<>(agentIds.size());
        // Topic sets across the whole pipeline, used below to classify each agent by graph
        // position.
        Set<String> producedTopics = new HashSet<>();
        Set<String> consumedTopics = new HashSet<>();
        for (String agentId : agentIds) {
            Map<String, Object> agent = agentManager.getAgent(agentId);
            if (agent == null) continue;
            agents.add(agent);
            String in = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String out = String.valueOf(agent.getOrDefault("outputTopic", ""));
            if (!in.isBlank()) consumedTopics.add(in);
            if (!out.isBlank()) producedTopics.add(out);
        }
        // Missing agents were skipped above, so a pipeline whose agents were all removed is
        // rejected here.
        if (agents.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Pipeline has no agents to clone"));
            return;
        }

        List<Map<String, Object>> nodes = new ArrayList<>(agents.size());
        for (Map<String, Object> agent : agents) {
            String label = String.valueOf(agent.getOrDefault("name", "agent"));
            String in = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String out = String.valueOf(agent.getOrDefault("outputTopic", ""));
            // A source reads a topic no agent in this pipeline writes. A sink writes a topic no
            // agent here reads. With A (raw→clean) and B (clean→alerts), A is a source and B is a
            // sink. An agent that is both, or neither, becomes "agent".
            boolean isSource = !in.isBlank() && !producedTopics.contains(in);
            boolean isSink = !out.isBlank() && !consumedTopics.contains(out);
            String nodeType = (isSource && !isSink) ? "source"
                : (isSink && !isSource) ? "sink"
                : "agent";
            @SuppressWarnings("unchecked")
            Map<String, Object> rawConfig = agent.get("config") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            // Only the top-level config map is copied. Nested maps are still the agent's own
            // objects.
            Object sanitised = PipelineYamlMapper.stripSecretsDeep(new LinkedHashMap<>(rawConfig));
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("type", nodeType);
            node.put("label", label);
            // If stripping returns anything other than a map, the node gets an empty config.
            node.put("config", sanitised instanceof Map<?, ?> mm ? mm : Map.of());
            nodes.add(node);
        }

        Map<String, Object> template = new LinkedHashMap<>();
        template.put("id", templateId);
        template.put("name", rawName);
        template.put("description", description);
        template.put("category", category);
        if (icon != null && !icon.isBlank()) template.put("icon", icon);
        if (!tags.isEmpty()) template.put("tags", tags);
        template.put("nodes", nodes);
        template.put("source", "user");
        template.put("createdAt", Instant.now().toString());
        template.put("createdBy", user.userId());
        template.put("clonedFromPipelineId", pipelineId);

        Map<String, Object> registered;
        try {
            registered = templateRegistry.add(template);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", e.getMessage()));
            return;
        } catch (IOException e) {
            log.error("Failed to persist cloned template {}", templateId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to persist template: " + e.getMessage()));
            return;
        }

        TemplateSearchService search = searchService;
        if (search != null) {
            try {
                // The template is already registered, so a reindex failure is only logged and the
                // response is still 201.
                search.reindex();
            } catch (Exception e) {
                log.warn("Reindex after clone failed for {}: {}", templateId, e.getMessage());
            }
        }

        auditLog.record(user.userId(), "PIPELINE_CLONED_AS_TEMPLATE",
            "pipeline:" + pipelineId + "->template:" + templateId, true);

        PulseHttpServer.sendJsonResponse(exchange, 201, registered);
    }

    // ── Pipeline count helper ─────────────────────────────────────────

    /** Count pipelines for an org_id; 0 when the org is null or the query fails. */
    private long countPipelinesForOrg(String orgId) {
        // A null org, no row and a SQL error all return 0, so callers cannot tell an error from an
        // empty org.
        if (orgId == null) return 0L;
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT COUNT(*) FROM pulse_pipelines WHERE org_id = ?")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            return 0L;
        }
    }

    // ── Workspace pack touch-on-deploy ────────────────────────────────

    /**
     * Refreshes {@code last_used_at} on every active workspace pack that provides
     * at least one plugin referenced by the pipeline's nodes. No-op when the pack
     * store or plugin index is unset, when the user id is blank, or when the nodes
     * carry no plugin references; runtime errors are swallowed so the deploy never
     * fails because of this bookkeeping.
     *
     * <p>Plugin ids are extracted from each node's {@code config.mcpTools}, given
     * as {@code <pluginId>.<toolName>} or as a bare plugin id. At most five plugin
     * ids are collected.
     */
    void touchActiveWorkspacePacks(String userId,
                                   List<Map<String, Object>> nodes) {
        WorkspacePackStore store = workspacePackStore;
        PluginPackIndex idx = pluginPackIndex;
        if (store == null || idx == null) return;
        if (userId == null || userId.isBlank()) return;
        if (nodes == null || nodes.isEmpty()) return;
        try {
            LinkedHashSet<String> pluginIds = new LinkedHashSet<>();
            for (Map<String, Object> node : nodes) {
                if (node == null) continue;
                Object cfg = node.get("config");
                if (!(cfg instanceof Map<?, ?> cfgMap)) continue;
                Object tools = cfgMap.get("mcpTools");
                if (!(tools instanceof List<?> toolList)) continue;
                for (Object t : toolList) {
                    if (!(t instanceof String s) || s.isBlank()) continue;
                    int dot = s.indexOf('.');
                    // "slack.send" gives "slack". A bare "slack" is used as is. ".send" has its
                    // dot at index 0, so the whole string is kept.
                    String pluginId = dot > 0 ? s.substring(0, dot) : s;
                    if (pluginId.isBlank()) continue;
                    pluginIds.add(pluginId);
                    // Stops at five ids. The outer check below ends the node loop as well.
                    if (pluginIds.size() >= 5) break;
                }
                if (pluginIds.size() >= 5) break;
            }
            if (pluginIds.isEmpty()) return;
            LinkedHashSet<String> touched = new LinkedHashSet<>();
            for (String pluginId : pluginIds) {
                List<String> packs = idx.packsContainingPlugin(pluginId);
                for (String packId : packs) {
                    // Each pack is checked at most once, even when several plugins map to it, and
                    // even if it turns out inactive.
                    if (!touched.add(packId)) continue;
                    if (!store.isActive(userId, packId)) continue;
                    store.touchLastUsed(userId, packId);
                }
            }
        } catch (RuntimeException e) {
            log.debug("Workspace pack touch swallowed: {}", e.getMessage());
        }
    }
}
