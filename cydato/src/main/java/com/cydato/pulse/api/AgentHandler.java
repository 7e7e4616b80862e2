package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.chat.PulseConversationEngine;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for AI agent management endpoints.
 * <p>
 * Provides CRUD + lifecycle operations on agents:
 * <ul>
 *   <li>GET    /api/pulse/agents           — list all agents</li>
 *   <li>POST   /api/pulse/agents           — create/deploy a new agent</li>
 *   <li>GET    /api/pulse/agents/{id}      — get agent details</li>
 *   <li>PUT    /api/pulse/agents/{id}      — update agent configuration</li>
 *   <li>DELETE /api/pulse/agents/{id}      — delete an agent</li>
 *   <li>POST   /api/pulse/agents/{id}/start  — start an agent</li>
 *   <li>POST   /api/pulse/agents/{id}/stop   — stop an agent</li>
 *   <li>GET    /api/pulse/agents/{id}/metrics — agent metrics</li>
 * </ul>
 * All endpoints require JWT authentication.
 */
public class AgentHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentHandler.class);
    /**
     * One shared instance, configured once at class load; ObjectMapper can be shared across
     * request threads as long as it is not reconfigured. FAIL_ON_UNKNOWN_PROPERTIES only affects
     * bean targets, and every read here is into a Map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;

    /** Optional — the Builder Agent's ConversationEngine. If absent,
     *  /api/pulse/agents/review-rules returns {warnings:[], reviewed:false}. */
    private volatile PulseConversationEngine conversationEngine;
    private PulseHttpServer server;

    public AgentHandler(PulseAgentManager agentManager, AuditStore auditLog) {
        // Both dependencies must be present at construction. The conversation engine is optional
        // and is wired later.
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Wire the Builder Agent's conversation engine so the wizard can
     * call {@code POST /api/pulse/agents/review-rules} for an AI
     * cross-rule sanity check before deploy. Optional — when unset,
     * the endpoint returns an empty warning list with {@code reviewed=false}.
     */
    public void setConversationEngine(PulseConversationEngine engine) {
        // The field is volatile so an engine wired after startup is seen by request threads
        // without further locking.
        this.conversationEngine = engine;
    }

    /**
     * Register routes on the HTTP server.
     */
    public void registerRoutes(PulseHttpServer server) {
        // This must be set before requests arrive, because every permission gate in this class is
        // skipped while it is null.
        this.server = server;
        server.addRoute("/api/pulse/agents", this::handleAgents);
        server.addRoute("/api/pulse/agents/", this::handleAgentById);
    }

    // ── Route handlers ───────────────────────────────────────────────────

    private void handleAgents(HttpExchange exchange) throws IOException {
        // Upper-casing lets "get" route the same as "GET".
        String method = exchange.getRequestMethod().toUpperCase();
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        switch (method) {
            case "GET" -> list(exchange, user);
            case "POST" -> create(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    private void handleAgentById(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // This is everything after the prefix, e.g. "/api/pulse/agents/abc/start" gives
        // "abc/start". A bare "/api/pulse/agents/" gives "", which ends in the blank-id 400
        // further down.
        String remainder = path.substring("/api/pulse/agents/".length());

        // The reserved names "import" and "review-rules" are tested before any id parsing, so an
        // agent whose id equals one of them can never be fetched, updated or deleted through this
        // route.
        String method = exchange.getRequestMethod().toUpperCase();

        // The path "import" is the YAML import endpoint, never an agent id.
        // Only POST is defined; other verbs get 405.
        if ("import".equals(remainder)) {
            if ("POST".equals(method)) importAgent(exchange, user);
            else PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // Proactive rule review — POST /api/pulse/agents/review-rules
        // Sits under /agents/... because it needs the same auth context,
        // but is not scoped to an existing agentId. Only POST is defined.
        if ("review-rules".equals(remainder)) {
            if ("POST".equals(method)) reviewRules(exchange, user);
            else PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // If the path contains a sub-resource (e.g. /start, /stop, /clone, /export),
        // extract the agent ID and sub-action.
        if (remainder.contains("/")) {
            // The limit of 2 keeps every later slash in the action. For example,
            // "abc/revisions/3/restore" splits into id "abc" and action "revisions/3/restore", and
            // the restore branch below depends on that.
            String[] parts = remainder.split("/", 2);
            String agentId = parts[0];
            String action = parts[1];

            // Each action is bound to exactly one verb. A known action sent with the wrong verb
            // falls through to the 404 branch, not to a 405.
            if ("start".equals(action) && "POST".equals(method)) {
                startAgent(exchange, user, agentId);
            } else if ("stop".equals(action) && "POST".equals(method)) {
                stopAgent(exchange, user, agentId);
            } else if ("clone".equals(action) && "POST".equals(method)) {
                cloneAgent(exchange, user, agentId);
            } else if ("export".equals(action) && "GET".equals(method)) {
                exportAgent(exchange, user, agentId);
            } else if ("metrics".equals(action) && "GET".equals(method)) {
                getMetrics(exchange, user, agentId);
            } else if ("test".equals(action) && "POST".equals(method)) {
                testAgent(exchange, user, agentId);
            } else if ("revisions".equals(action) && "GET".equals(method)) {
                listRevisions(exchange, user, agentId);
            } else if ("repair".equals(action) && "POST".equals(method)) {
                repairAgent(exchange, user, agentId);
            } else if (action.startsWith("revisions/") && action.endsWith("/restore") && "POST".equals(method)) {
                // /api/pulse/agents/{id}/revisions/{rev}/restore
                String middle = action.substring("revisions/".length(), action.length() - "/restore".length());
                // For the action "revisions/3/restore" the middle is "3". parseInt also accepts a
                // leading sign, so "-1" reaches restoreRevision, while anything non-numeric gets
                // the 400 below.
                try {
                    int revision = Integer.parseInt(middle);
                    restoreRevision(exchange, user, agentId, revision);
                } catch (NumberFormatException nfe) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Revision number must be an integer"));
                }
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            }
            return;
        }

        // Simple /api/pulse/agents/{id}
        String agentId = remainder;
        if (agentId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Agent ID required"));
            return;
        }

        switch (method) {
            case "GET" -> getAgent(exchange, user, agentId);
            case "PUT" -> updateAgent(exchange, user, agentId);
            case "DELETE" -> deleteAgent(exchange, user, agentId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    // ── CRUD operations ──────────────────────────────────────────────────

    public void list(HttpExchange exchange, JwtClaims user) throws IOException {
        // Record before reading so the audit entry lands even if the
        // caller aborts mid-flight.
        auditLog.record(user.userId(), "AGENT_LIST", "/api/pulse/agents", true);

        List<Map<String, Object>> agents = agentManager.list();

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
            "agents", agents,
            "count", agents.size()
        ));
    }

    public void create(HttpExchange exchange, JwtClaims user) throws IOException {
        // While server is null, which is the case until registerRoutes runs, no permission check
        // is made here.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.create", "/api/pulse/agents")) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String name = (String) request.get("name");
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Agent name is required"));
            return;
        }

        // UI sends "engineType" (e.g. "stream", "rule-based", "openai");
        // older API clients send "engine". Accept either, prefer engineType.
        String engine = (String) request.getOrDefault("engineType",
                request.getOrDefault("engine", "rule-based"));

        // Default inputTopic and outputTopic from agent name when not specified.
        // Use "pulse.<slug>.out" for the default output topic (not the bare slug)
        // so a new agent can never accidentally self-loop with its own input.
        String slug = name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // Example: the name " My Agent #1! " gives the slug "my-agent-1", so inputTopic defaults
        // to "my-agent-1" and outputTopic to "pulse.my-agent-1.out". A name with no ASCII letters
        // or digits gives an empty slug, so the defaults become "" and "pulse..out".
        String inputTopic = (String) request.getOrDefault("inputTopic", slug);
        String outputTopic = (String) request.getOrDefault("outputTopic", "pulse." + slug + ".out");
        // getOrDefault returns null when the key is present with a JSON null, so these two lines
        // cover null as well as blank topics. With an empty slug the input topic stays "".
        if (inputTopic == null || inputTopic.isBlank()) inputTopic = slug;
        if (outputTopic == null || outputTopic.isBlank()) outputTopic = "pulse." + slug + ".out";

        // Fail-fast self-loop guard — reject before we even build
        // PulseAgentConfig so the error is immediate and user-visible.
        if (inputTopic.equals(outputTopic)) {
            // The comparison is exact and case-sensitive. Defaults alone never trigger it, because
            // the default output always adds "pulse." and ".out" around the slug.
            auditLog.record(user.userId(), "AGENT_CREATE_SELF_LOOP", "agent:" + name + " topic:" + inputTopic, false);
            Map<String, Object> errBody = new java.util.LinkedHashMap<>();
            errBody.put("error", "Agent would self-loop: outputTopic == inputTopic");
            errBody.put("message", "Agent '" + name + "' has outputTopic == inputTopic == '"
                    + inputTopic + "'. The agent would re-read every event it publishes, "
                    + "growing the payload until the database rejects it. Pick a different "
                    + "output topic (canonical: pulse." + slug + ".out).");
            errBody.put("unsafeFields", java.util.List.of("outputTopic"));
            errBody.put("suggestedOutputTopic", "pulse." + slug + ".out");
            // No openInCanvasHint here: the agent has no id yet.
            PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
            return;
        }

        String description = (String) request.getOrDefault("description", "");
        // intValue truncates a fractional count, e.g. 2.9 becomes 2.
        int instances = request.containsKey("instances") ? ((Number) request.get("instances")).intValue() : 1;
        double monthlyBudget = request.containsKey("monthlyBudget") ? ((Number) request.get("monthlyBudget")).doubleValue() : 0.0;
        @SuppressWarnings("unchecked")
        Map<String, Object> agentCfg = request.containsKey("config")
                ? (Map<String, Object>) request.get("config")
                : Map.of();

        // For streaming agents, validate the operators[] chain at deploy
        // time so the wizard gets a clean 400 BEFORE the agent is persisted.
        // 400 matches the rest of this handler's config validation.
        if (isStreamingEngine(engine)) {
            // Operator validation runs before the duplicate-name check, so a request with both an
            // invalid chain and a taken name gets this 400, not the 409.
            com.cydato.pulse.streaming.StreamingOperatorValidator.Result validation =
                    com.cydato.pulse.streaming.StreamingOperatorValidator.validate(
                            agentCfg == null ? null : agentCfg.get("operators"));
            if (!validation.ok()) {
                auditLog.record(user.userId(), "AGENT_CREATE_INVALID_OPERATORS", "agent:" + name, false);
                java.util.LinkedHashMap<String, Object> errBody = new java.util.LinkedHashMap<>();
                errBody.put("error", "Invalid streaming operators[] configuration");
                errBody.put("message", com.cydato.pulse.streaming.StreamingOperatorValidator.formatIssues(validation.issues()));
                java.util.List<Map<String, Object>> issueList = new java.util.ArrayList<>();
                for (com.cydato.pulse.streaming.StreamingOperatorValidator.Issue issue : validation.issues()) {
                    java.util.LinkedHashMap<String, Object> entry = new java.util.LinkedHashMap<>();
                    entry.put("index", issue.index());
                    entry.put("type", issue.type());
                    entry.put("message", issue.message());
                    issueList.add(entry);
                }
                errBody.put("issues", issueList);
                PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
                return;
            }
        }

        PulseAgentConfig config = new PulseAgentConfig(name, engine, inputTopic, outputTopic,
                description, instances, monthlyBudget, agentCfg);

        // Pre-flight name uniqueness check — produces a clean 409 for the UI
        // before the deploy attempt. The conflict exception below covers the
        // window between this check and the deploy.
        var existing = agentManager.getAgentByName(name);
        if (existing != null) {
            auditLog.record(user.userId(), "AGENT_CREATE_CONFLICT", "agent:" + name, false);
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                "error", "An agent named '" + name + "' already exists",
                "field", "name"
            ));
            return;
        }

        try {
            // Reached only after the pre-flight check passes. A concurrent create under the same
            // name surfaces as the AgentNameConflictException handled below.
            String agentId = agentManager.deploy(config);

            auditLog.record(user.userId(), "AGENT_CREATED", "agent:" + agentId, true);

            // Return a flat AgentDetails-shaped object so the UI doesn't have to unwrap
            var response = new java.util.LinkedHashMap<String, Object>();
            response.put("id", agentId);
            response.put("name", name);
            response.put("description", description);
            // The response echoes the request instead of reading the agent back. "status" is
            // always "stopped", and "createdAt" comes from this handler's clock, not from a stored
            // value.
            response.put("status", "stopped");
            response.put("engineType", engine);
            response.put("inputTopic", inputTopic);
            response.put("outputTopic", outputTopic);
            // config is left out of the response when empty. The null test covers a body that sent
            // "config": null.
            if (agentCfg != null && !agentCfg.isEmpty()) {
                response.put("config", agentCfg);
            }
            response.put("createdAt", Instant.now().toString());

            PulseHttpServer.sendJsonResponse(exchange, 201, response);
        } catch (PulseAgentManager.AgentNameConflictException conflict) {
            // Race window: a sibling insert succeeded between our pre-flight
            // check and our deploy attempt. Same 409 as the pre-flight check.
            auditLog.record(user.userId(), "AGENT_CREATE_CONFLICT", "agent:" + name, false);
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                "error", "An agent named '" + conflict.agentName() + "' already exists",
                "field", "name"
            ));
        } catch (PulseAgentManager.SelfLoopException selfLoop) {
            // Manager-level guard caught a self-loop the handler-level check
            // above missed. Emit the same 400 body shape.
            auditLog.record(user.userId(), "AGENT_CREATE_SELF_LOOP",
                    "agent:" + name + " topic:" + selfLoop.topic(), false);
            Map<String, Object> errBody = new java.util.LinkedHashMap<>();
            errBody.put("error", "Agent would self-loop: outputTopic == inputTopic");
            errBody.put("message", selfLoop.getMessage());
            errBody.put("unsafeFields", java.util.List.of("outputTopic"));
            errBody.put("suggestedOutputTopic", "pulse." + slug + ".out");
            PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
        } catch (Exception e) {
            auditLog.record(user.userId(), "AGENT_CREATE_FAILED", "agent:" + name, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to deploy agent: " + e.getMessage()));
        }
    }

    private void getAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Agent not found"));
            return;
        }

        // Audited only when the agent is found; the 404 path leaves no audit record.
        auditLog.record(user.userId(), "AGENT_GET", "agent:" + agentId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, agent);
    }

    private void updateAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.edit.config", "agent:" + agentId)) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String name = (String) request.get("name");
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Agent name is required"));
            return;
        }

        String engine = (String) request.getOrDefault("engineType",
                request.getOrDefault("engine", "rule-based"));
        String slug = name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String inputTopic = (String) request.getOrDefault("inputTopic", slug);
        String outputTopic = (String) request.getOrDefault("outputTopic", "pulse." + slug + ".out");
        if (inputTopic == null || inputTopic.isBlank()) inputTopic = slug;
        if (outputTopic == null || outputTopic.isBlank()) outputTopic = "pulse." + slug + ".out";

        // Fail-fast self-loop guard — reject before persisting.
        if (inputTopic.equals(outputTopic)) {
            // This check runs before the agent is looked up, so an unknown id with equal topics
            // gets 400 rather than 404.
            auditLog.record(user.userId(), "AGENT_UPDATE_SELF_LOOP",
                    "agent:" + agentId + " topic:" + inputTopic, false);
            Map<String, Object> errBody = new java.util.LinkedHashMap<>();
            errBody.put("error", "Agent would self-loop: outputTopic == inputTopic");
            errBody.put("message", "Agent '" + name + "' would have outputTopic == inputTopic == '"
                    + inputTopic + "'. The agent would re-read every event it publishes, "
                    + "growing the payload until the database rejects it. Pick a different "
                    + "output topic (canonical: pulse." + slug + ".out).");
            errBody.put("unsafeFields", java.util.List.of("outputTopic"));
            errBody.put("suggestedOutputTopic", "pulse." + slug + ".out");
            errBody.put("openInCanvasHint", "/pipelines?focusAgent=" + agentId);
            PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
            return;
        }

        String description = (String) request.getOrDefault("description", "");
        // Omitted instances and monthlyBudget fall back to 1 and 0.0, as on create, not to the
        // stored values. intValue truncates a fractional count, e.g. 2.9 becomes 2.
        int instances = request.containsKey("instances") ? ((Number) request.get("instances")).intValue() : 1;
        double monthlyBudget = request.containsKey("monthlyBudget") ? ((Number) request.get("monthlyBudget")).doubleValue() : 0.0;
        @SuppressWarnings("unchecked")
        Map<String, Object> agentCfg = request.containsKey("config")
                ? (Map<String, Object>) request.get("config")
                : Map.of();

        // Streaming agents must not be edited through this generic form —
        // only name / description / topics are safe. Reread the existing
        // agent BEFORE we permit an engineType change; 404 if it is gone.
        Map<String, Object> existing = agentManager.getAgent(agentId);
        if (existing == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Agent not found"));
            return;
        }

        // engineType is preferred over engine, matching the request side. A record with neither
        // counts as rule-based.
        String existingEngine = String.valueOf(existing.getOrDefault("engineType",
                existing.getOrDefault("engine", "rule-based")));

        // Case 1: EXISTING agent is streaming — reject any attempt to
        // change engineType, config.operators, or any other field under
        // config (those are edited on the canvas). Allowed safe paths:
        // name / description / inputTopic / outputTopic.
        if (isStreamingEngine(existingEngine)) {
            java.util.List<String> unsafeChanges = computeUnsafeStreamingChanges(existing, request);
            if (!unsafeChanges.isEmpty()) {
                auditLog.record(user.userId(), "AGENT_UPDATE_STREAMING_UNSAFE",
                        "agent:" + agentId + " fields:" + String.join(",", unsafeChanges), false);
                Map<String, Object> errBody = new java.util.LinkedHashMap<>();
                errBody.put("error", "Streaming agents are configured on the pipeline canvas");
                errBody.put("message", "The following changes can only be made on the pipeline canvas: "
                        + String.join(", ", unsafeChanges) + ". Open the agent in the canvas to edit "
                        + "operators / engine kind.");
                errBody.put("unsafeFields", unsafeChanges);
                errBody.put("safeFields", java.util.List.of("name", "description", "inputTopic", "outputTopic"));
                errBody.put("openInCanvasHint", "/pipelines?focusAgent=" + agentId);
                PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
                return;
            }
            // Only safe fields changed → stamp engine back to the existing
            // value so a streaming agent can't be flipped out of the
            // streaming engine through this path.
            engine = existingEngine;
            // Keep the EXISTING config (caller can't have changed it
            // under this path — we'd have 400'd above).
            @SuppressWarnings("unchecked")
            Map<String, Object> existingCfg = existing.get("config") instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : new java.util.LinkedHashMap<>();
            // The request's config is dropped here. computeUnsafeStreamingChanges has already
            // shown that every config key the caller sent equals the stored value. A stored config
            // that is not a map becomes an empty mutable map.
            agentCfg = existingCfg;
        }
        // Case 2: EXISTING agent is non-streaming but caller is switching
        // TO streaming. That conversion is only supported on the canvas.
        else if (isStreamingEngine(engine)) {
            auditLog.record(user.userId(), "AGENT_UPDATE_TO_STREAMING_BLOCKED",
                    "agent:" + agentId, false);
            Map<String, Object> errBody = new java.util.LinkedHashMap<>();
            errBody.put("error", "Converting an agent to the streaming engine must happen on the canvas");
            errBody.put("message", "Streaming agents require an operators[] chain. Use the pipeline "
                    + "canvas to convert this agent.");
            errBody.put("unsafeFields", java.util.List.of("engineType"));
            errBody.put("openInCanvasHint", "/pipelines?focusAgent=" + agentId);
            PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
            return;
        }

        // Validate operators[] when the engine is streaming.
        if (isStreamingEngine(engine)) {
            com.cydato.pulse.streaming.StreamingOperatorValidator.Result validation =
                    com.cydato.pulse.streaming.StreamingOperatorValidator.validate(agentCfg.get("operators"));
            if (!validation.ok()) {
                auditLog.record(user.userId(), "AGENT_UPDATE_INVALID_OPERATORS", "agent:" + agentId, false);
                java.util.LinkedHashMap<String, Object> errBody = new java.util.LinkedHashMap<>();
                errBody.put("error", "Invalid streaming operators[] configuration");
                errBody.put("message", com.cydato.pulse.streaming.StreamingOperatorValidator.formatIssues(validation.issues()));
                java.util.List<Map<String, Object>> issueList = new java.util.ArrayList<>();
                for (com.cydato.pulse.streaming.StreamingOperatorValidator.Issue issue : validation.issues()) {
                    java.util.LinkedHashMap<String, Object> entry = new java.util.LinkedHashMap<>();
                    entry.put("index", issue.index());
                    entry.put("type", issue.type());
                    entry.put("message", issue.message());
                    issueList.add(entry);
                }
                errBody.put("issues", issueList);
                PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
                return;
            }
        }

        PulseAgentConfig config = new PulseAgentConfig(name, engine, inputTopic, outputTopic,
                description, instances, monthlyBudget, agentCfg);

        try {
            agentManager.update(agentId, config);
            auditLog.record(user.userId(), "AGENT_UPDATED", "agent:" + agentId, true);

            // The agent is read back after a successful update so the 200 carries the stored
            // state. A null here means the agent was removed in between.
            Map<String, Object> fresh = agentManager.getAgent(agentId);
            if (fresh == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Agent disappeared during update"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, fresh);
        } catch (PulseAgentManager.SelfLoopException selfLoop) {
            // Manager-level guard caught a self-loop the handler-level check
            // missed. Same body shape as the CREATE path.
            auditLog.record(user.userId(), "AGENT_UPDATE_SELF_LOOP",
                    "agent:" + agentId + " topic:" + selfLoop.topic(), false);
            Map<String, Object> errBody = new java.util.LinkedHashMap<>();
            errBody.put("error", "Agent would self-loop: outputTopic == inputTopic");
            errBody.put("message", selfLoop.getMessage());
            errBody.put("unsafeFields", java.util.List.of("outputTopic"));
            errBody.put("suggestedOutputTopic", "pulse." + slug + ".out");
            errBody.put("openInCanvasHint", "/pipelines?focusAgent=" + agentId);
            PulseHttpServer.sendJsonResponse(exchange, 400, errBody);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            auditLog.record(user.userId(), "AGENT_UPDATE_FAILED", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to update agent: " + e.getMessage()));
        }
    }

    private void deleteAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.delete", "agent:" + agentId)) return;

        try {
            agentManager.remove(agentId);

            auditLog.record(user.userId(), "AGENT_DELETED", "agent:" + agentId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("message", "Agent deleted"));
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            auditLog.record(user.userId(), "AGENT_DELETE_FAILED", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to delete agent: " + e.getMessage()));
        }
    }

    private void startAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        // Starting an agent is an invocation, not a config edit, so it is
        // gated on `agent.invoke` (or the legacy ADMIN / MEMBER roles).
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "agent.invoke", "agent:" + agentId,
                com.cydato.pulse.security.PulseUser.PulseRole.ADMIN,
                com.cydato.pulse.security.PulseUser.PulseRole.MEMBER)) return;

        try {
            // Start is idempotent: if the agent is already running we
            // treat a second POST as a no-op.
            boolean started = agentManager.startIfNotRunning(agentId);

            // The no-op path is audited as a success under its own action name. Both paths answer
            // 200 with status "running".
            auditLog.record(user.userId(), started ? "AGENT_STARTED" : "AGENT_START_NOOP",
                    "agent:" + agentId, true);
            var body = new java.util.LinkedHashMap<String, Object>();
            body.put("id", agentId);
            body.put("status", "running");
            body.put("noop", !started);
            body.put("message", started ? "Agent started" : "Agent was already running — start is idempotent");
            PulseHttpServer.sendJsonResponse(exchange, 200, body);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            auditLog.record(user.userId(), "AGENT_START_FAILED", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to start agent: " + e.getMessage()));
        }
    }

    private void stopAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        // Stop shares the invoke permission with start — both are
        // invocation lifecycle operations.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "agent.invoke", "agent:" + agentId,
                com.cydato.pulse.security.PulseUser.PulseRole.ADMIN,
                com.cydato.pulse.security.PulseUser.PulseRole.MEMBER)) return;

        // There is no 404 branch here; every exception from stop is audited and answered with 500.
        try {
            agentManager.stop(agentId);

            auditLog.record(user.userId(), "AGENT_STOPPED", "agent:" + agentId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "id", agentId,
                "status", "stopped",
                "message", "Agent stopped"
            ));
        } catch (Exception e) {
            auditLog.record(user.userId(), "AGENT_STOP_FAILED", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to stop agent: " + e.getMessage()));
        }
    }

    /**
     * POST /api/pulse/agents/review-rules
     * <p>
     * Asks the Builder Agent to eyeball the agent config and flag
     * cross-rule warnings before the user deploys. Returns 400 for an
     * unparseable body and 200 otherwise.
     *
     * <p>The locale comes from the request's {@code locale} field or,
     * failing that, from the {@code Accept-Language} header, and is
     * passed on to the review call.
     *
     * <p>Request body:
     * <pre>{@code
     * {
     *   "engineType": "rule-based",
     *   "inputTopic": "sensor-events",
     *   "outputTopic": "alerts",
     *   "description": "...",
     *   "rules": [ { "match": {...}, "action": {...} }, ... ],
     *   "stopOnFirstMatch": true
     * }
     * }</pre>
     *
     * <p>Response body: {@code { "warnings": ["..."], "reviewed": true }}</p>
     *
     * <p>When the engine is unavailable or the review fails, this
     * returns {@code { "warnings": [], "reviewed": false }} so the
     * wizard's advisory-only guarantee holds.</p>
     */
    private void reviewRules(HttpExchange exchange, JwtClaims user) throws IOException {
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        // The body is parsed before the engine check, so malformed JSON gets 400 even when no
        // engine is wired. Only authentication is required; this route has no permission gate.
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }

        // An unset engine answers 200 with reviewed=false, the same shape as a failed review.
        if (conversationEngine == null) {
            PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("warnings", java.util.List.of(), "reviewed", false));
            return;
        }

        String engineType = (String) request.get("engineType");
        String inputTopic = (String) request.get("inputTopic");
        String outputTopic = (String) request.get("outputTopic");
        String description = (String) request.get("description");
        Object rules = request.get("rules");
        // A stopOnFirstMatch that is not a JSON boolean is passed on as null.
        Boolean stopOnFirstMatch = request.get("stopOnFirstMatch") instanceof Boolean b ? b : null;

        // Locale resolution — request-body field first, then the
        // Accept-Language header.
        String locale = request.get("locale") instanceof String s ? s.trim() : null;
        // A locale field that is not a string, or is blank after trimming, falls back to the
        // Accept-Language header.
        if (locale == null || locale.isEmpty()) {
            String accept = exchange.getRequestHeaders().getFirst("Accept-Language");
            locale = com.cydato.pulse.api.ChatHandler.parseAcceptLanguageHeader(accept);
        }

        try {
            java.util.List<String> warnings = conversationEngine.reviewAgentConfig(
                engineType, inputTopic, outputTopic, description, rules, stopOnFirstMatch, locale);
            // Only successful reviews are audited. Failures are logged and answered as unreviewed.
            auditLog.record(user.userId(), "AGENT_RULES_REVIEWED",
                "warnings:" + warnings.size(), true);
            PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("warnings", warnings, "reviewed", true));
        } catch (Exception e) {
            // Advisory-only — never block the user on a review failure.
            log.warn("review-rules failed for user {}", user.userId(), e);
            PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("warnings", java.util.List.of(), "reviewed", false));
        }
    }

    /**
     * Import a new agent from an {@code .pulse-agent.yaml} body. The
     * body can be either raw YAML text or a JSON object of the form
     * {@code {"yaml": "..."}}. Returns 409 when an agent with the
     * YAML's name already exists, 201 with the new agent on success.
     */
    private void importAgent(HttpExchange exchange, JwtClaims user) throws IOException {
        // Import is agent creation, so `agent.create` applies.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.create", "/api/pulse/agents/import")) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        if (body == null || body.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "YAML body is required"));
            return;
        }

        String yamlText;
        // Accept either raw YAML or a {"yaml":"..."} envelope
        String trimmed = body.stripLeading();
        // Leading whitespace is ignored for this test, so any body whose first non-blank character
        // is "{" is parsed as a JSON envelope. That includes a YAML document written in flow
        // style, which therefore has to be sent inside the envelope.
        if (trimmed.startsWith("{")) {
            try {
                Map<String, Object> envelope = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
                Object y = envelope.get("yaml");
                if (!(y instanceof String s) || s.isBlank()) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "JSON envelope must contain a 'yaml' string field"));
                    return;
                }
                yamlText = s;
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON envelope: " + e.getMessage()));
                return;
            }
        } else {
            yamlText = body;
        }

        PulseAgentConfig config;
        try {
            // Only an IllegalArgumentException from the mapper becomes 400.
            config = AgentYamlMapper.fromYaml(yamlText);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
            return;
        }

        // Pre-flight: if the YAML's name already exists, return 409 with a
        // clean message instead of failing inside deploy.
        if (agentManager.getAgentByName(config.name()) != null) {
            auditLog.record(user.userId(), "AGENT_IMPORT_CONFLICT", "agent:" + config.name(), false);
            // Unlike create, this 409 body has no "field" key.
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                "error", "An agent named '" + config.name() + "' already exists"
            ));
            return;
        }

        try {
            String newId = agentManager.deploy(config);
            auditLog.record(user.userId(), "AGENT_IMPORTED", "agent:" + newId, true);

            // The agent is read back from the manager, so the 201 carries the stored agent rather
            // than the parsed YAML.
            Map<String, Object> response = agentManager.getAgent(newId);
            if (response == null) {
                PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Import succeeded but agent could not be read back"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 201, response);
        } catch (PulseAgentManager.AgentNameConflictException conflict) {
            // A same-named agent appeared between the pre-flight check and deploy.
            auditLog.record(user.userId(), "AGENT_IMPORT_CONFLICT", "agent:" + conflict.agentName(), false);
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                "error", "An agent named '" + conflict.agentName() + "' already exists"
            ));
        } catch (Exception e) {
            log.error("Import failed", e);
            auditLog.record(user.userId(), "AGENT_IMPORT_FAILED", "agent:" + config.name(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to import agent: " + e.getMessage()));
        }
    }

    /**
     * List revision history for an agent. Call
     * {@code GET /api/pulse/agents/{id}} for the current config. Use
     * {@code POST /api/pulse/agents/{id}/revisions/{rev}/restore} to roll back.
     */
    private void listRevisions(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        // There is no permission gate beyond authentication. An empty history is answered with 200
        // and count 0.
        java.util.List<PulseAgentManager.Revision> revisions = agentManager.listRevisions(agentId);
        var list = new java.util.ArrayList<Map<String, Object>>();
        for (var rev : revisions) {
            var map = new java.util.LinkedHashMap<String, Object>();
            map.put("revision", rev.revision());
            map.put("config", rev.configJson());
            map.put("note", rev.note());
            // Serialise as epoch-millis so the UI can do its own time-zone
            // formatting.
            map.put("createdAt", rev.createdAtMs());
            list.add(map);
        }
        auditLog.record(user.userId(), "AGENT_REVISIONS_READ", "agent:" + agentId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
            "agentId", agentId,
            "revisions", list,
            "count", list.size()
        ));
    }

    /**
     * Roll an agent back to the given historical revision. Returns the
     * full agent map so the UI can refresh without a second GET.
     */
    private void restoreRevision(HttpExchange exchange, JwtClaims user, String agentId, int revision) throws IOException {
        // Restore is an edit-config operation.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.edit.config", "agent:" + agentId)) return;

        try {
            // revision is any int parsed from the path, including zero or negative values.
            agentManager.restoreRevision(agentId, revision);
            auditLog.record(user.userId(), "AGENT_REVISION_RESTORED",
                "agent:" + agentId + " revision:" + revision, true);

            Map<String, Object> agent = agentManager.getAgent(agentId);
            if (agent == null) {
                PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Restore succeeded but agent could not be read back"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, agent);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            log.error("Restore revision {} failed for agent {}", revision, agentId, e);
            auditLog.record(user.userId(), "AGENT_REVISION_RESTORE_FAILED",
                "agent:" + agentId + " revision:" + revision, false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                Map.of("error", "Failed to restore revision: " + e.getMessage()));
        }
    }

    /**
     * POST /api/pulse/agents/{id}/repair
     *
     * <p>Asks the agent manager to restore the agent's config from its
     * revision history. On success returns the repaired agent and the
     * revision it was restored from. Otherwise returns 404 for
     * {@code agent_not_found} and 422 for any other reason (e.g.
     * {@code no_valid_revision}/{@code no_revisions}) so the UI can explain
     * why auto-repair is impossible.
     */
    private void repairAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        // Repair is an edit-config operation.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.edit.config", "agent:" + agentId)) return;

        try {
            com.cydato.pulse.agent.PulseAgentManager.RepairResult result =
                    agentManager.repairAgent(agentId);

            if (!result.repaired()) {
                String reason = result.reason();
                // Only the exact reason "agent_not_found" yields 404; any other reason, including
                // null, yields 422. Reasons other than the three named below get no "message" key.
                int status = "agent_not_found".equals(reason) ? 404 : 422;
                auditLog.record(user.userId(), "AGENT_REPAIR_FAILED",
                    "agent:" + agentId + " reason:" + reason, false);
                // Map.of would throw on a null reason. The LinkedHashMap accepts a null reason and
                // keeps the keys in insertion order.
                java.util.Map<String, Object> err = new java.util.LinkedHashMap<>();
                err.put("repaired", false);
                err.put("reason", reason);
                if ("no_valid_revision".equals(reason)) {
                    err.put("message", "No revision in the agent's history has engine-appropriate "
                        + "non-empty config. Either the agent was always deployed with empty "
                        + "engine-config, or the history table is corrupted. Delete and re-create "
                        + "the agent via the Deploy New Agent wizard.");
                } else if ("no_revisions".equals(reason)) {
                    err.put("message", "Agent has no revision history — nothing to repair from. "
                        + "Delete and re-create the agent via the Deploy New Agent wizard.");
                } else if ("agent_not_found".equals(reason)) {
                    err.put("message", "Agent not found or not visible to this organisation.");
                }
                PulseHttpServer.sendJsonResponse(exchange, status, err);
                return;
            }

            auditLog.record(user.userId(), "AGENT_REPAIRED",
                "agent:" + agentId + " fromRevision:" + result.fromRevision(), true);

            Map<String, Object> agent = agentManager.getAgent(agentId);
            if (agent == null) {
                PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Repair succeeded but agent could not be read back"));
                return;
            }

            java.util.Map<String, Object> resp = new java.util.LinkedHashMap<>();
            resp.put("repaired", true);
            resp.put("fromRevision", result.fromRevision());
            resp.put("agent", agent);
            PulseHttpServer.sendJsonResponse(exchange, 200, resp);

        } catch (Exception e) {
            log.error("Repair failed for agent {}", agentId, e);
            auditLog.record(user.userId(), "AGENT_REPAIR_FAILED",
                "agent:" + agentId + " exception:" + e.getClass().getSimpleName(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                Map.of("error", "Failed to repair agent: " + e.getMessage()));
        }
    }

    /**
     * Test-run an agent against a user-supplied sample payload.
     * <p>
     * Request body accepts one of:
     * <ul>
     *   <li>{@code {"payload": "<raw json string>"}} — a pre-stringified payload</li>
     *   <li>{@code {"payload_json": <object>}} — the payload already parsed as JSON;
     *       it will be re-stringified before being handed to the engine.</li>
     * </ul>
     * Returns the result of the manager's test run.
     */
    private void testAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        // Agent testing is an invocation path, not a config edit, so it is
        // gated on `agent.invoke` and on the per-org
        // AGENT_INVOCATIONS_PER_MINUTE quota bucket.
        if (server != null && !server.requirePermission(
                exchange, "agent.invoke", "agent:" + agentId)) return;
        // The quota bucket is checked after the strict permission check and before the body is
        // read, so a request with an unparseable body still goes through the quota check.
        if (server != null && !server.requireQuotaBucket(
                exchange, com.cydato.pulse.security.quota.QuotaDimension.AGENT_INVOCATIONS_PER_MINUTE)) return;

        // All three gates must pass. Because requirePermission runs first, the ADMIN/MEMBER
        // fallback in this check can never admit a caller that the first check refused.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "agent.invoke", "agent:" + agentId,
                com.cydato.pulse.security.PulseUser.PulseRole.ADMIN,
                com.cydato.pulse.security.PulseUser.PulseRole.MEMBER)) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = body == null || body.isBlank()
                    ? Map.of()
                    : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String payload;
        Object payloadStr = request.get("payload");
        // "payload" wins when it is a string. A non-string "payload" is ignored and "payload_json"
        // is tried instead. For example, {"payload_json": {"t": 1}} hands the engine the string
        // {"t":1}. A JSON null payload_json counts as missing.
        if (payloadStr instanceof String s) {
            payload = s;
        } else if (request.get("payload_json") != null) {
            try {
                payload = MAPPER.writeValueAsString(request.get("payload_json"));
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Could not serialise payload_json: " + e.getMessage()));
                return;
            }
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing 'payload' (string) or 'payload_json' (object) in request body"));
            return;
        }

        try {
            var result = agentManager.testRun(agentId, payload);
            if (result == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Agent not found"));
                return;
            }
            // A result carrying an "error" key is audited as a failed test but is still answered
            // with 200 and the result body, so callers have to inspect the body.
            boolean errored = result.containsKey("error");
            auditLog.record(user.userId(), errored ? "AGENT_TEST_FAILED" : "AGENT_TEST_RAN",
                    "agent:" + agentId, !errored);
            PulseHttpServer.sendJsonResponse(exchange, 200, result);
        } catch (Exception e) {
            log.error("Test run failed for agent {}", agentId, e);
            auditLog.record(user.userId(), "AGENT_TEST_FAILED", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Test run failed: " + e.getMessage()));
        }
    }

    private void getMetrics(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        Map<String, Object> metrics = agentManager.getMetrics(agentId);
        if (metrics == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Agent not found"));
            return;
        }

        // As with getAgent, only a found agent is audited.
        auditLog.record(user.userId(), "AGENT_METRICS_READ", "agent:" + agentId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, metrics);
    }

    /**
     * Export an agent to YAML (GET /api/pulse/agents/{id}/export).
     * <p>
     * Returns {@code application/x-yaml} with the agent's current config
     * serialized by {@link AgentYamlMapper}, as an attachment download.
     */
    private void exportAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Agent not found"));
            return;
        }

        String yaml;
        try {
            // An IllegalArgumentException from the mapper is answered with 409. Any other failure
            // is logged and gets 500.
            yaml = AgentYamlMapper.toYaml(agent);
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("Failed to serialize agent {} to YAML", agentId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to serialize: " + e.getMessage()));
            return;
        }

        // Audited once serialisation has succeeded, before the bytes are written.
        auditLog.record(user.userId(), "AGENT_EXPORTED", "agent:" + agentId, true);

        byte[] bytes = yaml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Unlike the create slug, there is no trimming and no dash stripping. "Temp Sensor" gives
        // "temp-sensor", and "!!!" gives "-". For an id starting "3f9a1c2e" the file becomes
        // "temp-sensor-3f9a1c2e.pulse-agent.yaml". Math.min covers ids shorter than eight
        // characters.
        String slug = String.valueOf(agent.getOrDefault("name", "agent"))
            .toLowerCase().replaceAll("[^a-z0-9]+", "-");
        if (slug.isBlank()) slug = "agent";
        // Headers have to be set before sendResponseHeaders; anything set after it is not sent.
        exchange.getResponseHeaders().set("Content-Type", "application/x-yaml; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Disposition",
            "attachment; filename=\"" + slug + "-" + agentId.substring(0, Math.min(8, agentId.length()))
            + ".pulse-agent.yaml\"");
        // The exact length is declared up front. With HttpExchange a length of 0 means chunked
        // encoding, so an empty YAML string would be sent chunked.
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the body stream completes the exchange.
        try (java.io.OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Duplicate an agent under a new name. Returns 404 on missing source,
     * 409 on collision with the target name, 201 on success.
     * <p>
     * Request body: {@code {"name": "new agent name"}}.
     */
    @SuppressWarnings("unchecked")
    private void cloneAgent(HttpExchange exchange, JwtClaims user, String agentId) throws IOException {
        // Clone creates a new agent, so `agent.create` applies. The body
        // is read after the permission gate.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "agent.create", "agent:" + agentId)) return;

        // The permission gate runs before the body is read. An empty body becomes an empty map, so
        // it gets the name-required 400 rather than a parse error.
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = (body == null || body.isBlank())
                    ? Map.of()
                    : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        String newName = (String) request.get("name");
        if (newName == null || newName.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "New agent name is required"));
            return;
        }

        try {
            String newId = agentManager.clone(agentId, newName);
            auditLog.record(user.userId(), "AGENT_CLONED",
                "source:" + agentId + " clone:" + newId, true);

            Map<String, Object> response = agentManager.getAgent(newId);
            if (response == null) {
                PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Clone succeeded but agent could not be read back"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 201, response);

        } catch (IllegalArgumentException e) {
            // Map.of rejects null values, so a null exception message is first turned into "". An
            // empty message then maps to 404.
            String msg = e.getMessage() == null ? "" : e.getMessage();
            // The status is chosen by the message text alone: only a message containing "already
            // exists" gives 409, and every other IllegalArgumentException gives 404. Neither case
            // is audited.
            int code = msg.contains("already exists") ? 409 : 404;
            PulseHttpServer.sendJsonResponse(exchange, code, Map.of("error", msg));
        } catch (Exception e) {
            log.error("Clone failed for agent {}", agentId, e);
            auditLog.record(user.userId(), "AGENT_CLONE_FAILED", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to clone agent: " + e.getMessage()));
        }
    }

    // ── Streaming agent helpers ────────────────────────────────────────
    //
    // Streaming agents are owned by the pipeline canvas. The generic
    // agent-edit form is only safe for the cosmetic fields
    // (name / description / inputTopic / outputTopic). Any change to
    // engineType or config.* (including operators[]) must go through the
    // canvas editor.

    /**
     * Returns true when {@code engineType} identifies the streaming
     * operator-chain engine. Accepts both {@code "stream"} and
     * {@code "streaming"}, case-insensitively. Null-safe.
     */
    static boolean isStreamingEngine(String engineType) {
        if (engineType == null) return false;
        // Example: " Streaming " and "STREAM" both return true, while "streams" returns false.
        String norm = engineType.trim().toLowerCase(java.util.Locale.ROOT);
        return norm.equals("stream") || norm.equals("streaming");
    }

    /**
     * Return the list of field paths on the PUT body that would change a
     * streaming agent's operator-chain configuration relative to
     * {@code existing}. Empty list = the request is safe (only cosmetic
     * fields were touched). ANY change to engineType or any config.*
     * value (including operators[]) is a canvas-only edit. Cosmetic
     * top-level fields (name, description, inputTopic, outputTopic) are
     * explicitly allowed.
     *
     * <p>We only inspect fields that the caller actually sent (i.e. key
     * is present in the request JSON); absence means "leave as is".
     */
    @SuppressWarnings("unchecked")
    static java.util.List<String> computeUnsafeStreamingChanges(
            Map<String, Object> existing, Map<String, Object> request) {
        // Result order is engineType, then config.operators, then the other config keys in the
        // request's key order. The list is returned as unsafeFields and joined into the error
        // message unchanged.
        java.util.List<String> unsafe = new java.util.ArrayList<>();

        // engineType / engine divergence — we treat any attempt to change
        // the engine KIND of a streaming agent as unsafe. We compare the
        // NORMALISED pair so echoing back "stream" when the stored value
        // is "streaming" (or vice versa) isn't spuriously rejected.
        String existingEngine = String.valueOf(existing.getOrDefault("engineType",
                existing.getOrDefault("engine", "")));
        if (request.containsKey("engineType") || request.containsKey("engine")) {
            // engineType is preferred over engine when both are sent, matching create and update.
            String requestedEngine = String.valueOf(request.getOrDefault("engineType",
                    request.getOrDefault("engine", "")));
            // Normalising both sides first means "stream" echoed back for a stored "streaming", or
            // a difference only in case or spacing, is not flagged. A request engineType that is
            // present but JSON null becomes the string "null" and is flagged.
            if (!normaliseEngineKind(existingEngine).equals(normaliseEngineKind(requestedEngine))) {
                unsafe.add("engineType");
            }
        }

        // Any value under config.* that differs from the stored config is
        // unsafe; the whole config map is locked to the canvas.
        Map<String, Object> existingCfg = existing.get("config") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        // A config that is absent or is not a JSON object skips the whole config comparison.
        Map<String, Object> requestedCfg = request.get("config") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        if (requestedCfg != null) {
            // The operators[] chain is reported first.
            if (requestedCfg.containsKey("operators")) {
                Object existingOps = existingCfg.get("operators");
                Object requestedOps = requestedCfg.get("operators");
                if (!java.util.Objects.equals(existingOps, requestedOps)) {
                    unsafe.add("config.operators");
                }
            }
            // Also flag any OTHER key under config that differs, e.g. a
            // caller flipping an engine-specific knob while omitting
            // operators[].
            for (Map.Entry<String, Object> entry : requestedCfg.entrySet()) {
                String key = entry.getKey();
                if ("operators".equals(key)) continue; // already handled
                Object existingVal = existingCfg.get(key);
                // This is plain Java equals on whatever Jackson produced, so nested maps and lists
                // compare by content, but 1 and 1.0 are different values. Only keys the caller
                // sent are compared; a stored key left out of the request is never flagged.
                if (!java.util.Objects.equals(existingVal, entry.getValue())) {
                    unsafe.add("config." + key);
                }
            }
        }

        return unsafe;
    }

    /**
     * Normalise the engine-kind string so equivalent aliases ({@code
     * "stream"} + {@code "streaming"}) compare equal. Any other value
     * is returned lower-cased + trimmed. Null-safe.
     */
    private static String normaliseEngineKind(String raw) {
        if (raw == null) return "";
        String norm = raw.trim().toLowerCase(java.util.Locale.ROOT);
        // Both aliases collapse to "streaming", e.g. " STREAM " becomes "streaming". Locale.ROOT
        // keeps lower-casing independent of the server's default locale.
        if (norm.equals("stream") || norm.equals("streaming")) return "streaming";
        return norm;
    }
}
