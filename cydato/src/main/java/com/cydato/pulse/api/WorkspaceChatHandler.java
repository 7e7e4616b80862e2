/*
 * Serves the workspace assistant chat over HTTP: it creates sessions, runs one reasoning turn for
 * each user message, replays transcripts, and completes or cancels deploy actions that a user must
 * confirm. Every route checks authentication and permission first, then derives an org id from the
 * JWT and sets OrgContext until the response is sent. A message turn stores the user text, builds
 * an org-pinned tool executor and a provider-specific engine, and runs the tool calls the engine
 * returns. Any deploy_pipeline call is parked in the session store until the confirm route
 * consumes it. All persistence goes through WorkspaceChatSessionStore, and the audit store records
 * each session creation, message and deploy decision.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.chat.ChatTooling;
import com.cydato.pulse.chat.WorkspaceChatSessionStore;
import com.cydato.pulse.chat.WorkspaceChatToolExecutor;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP endpoints for the workspace assistant chat surface.
 *
 * <ul>
 *   <li>{@code POST /api/pulse/workspace/chat/sessions} — create a session bound to the caller's org
 *       and the resolved LLM provider (first credentialed entry of {@link #PROVIDER_PRIORITY}).</li>
 *   <li>{@code POST /api/pulse/workspace/chat/sessions/{id}/messages} — append a user message,
 *       run {@link ReasoningEngine#reason}, return the assistant text + tool calls + any pending
 *       deploy action awaiting confirmation, and persist everything.</li>
 *   <li>{@code GET  /api/pulse/workspace/chat/sessions/{id}/history} — render full transcript.</li>
 *   <li>{@code POST /api/pulse/workspace/chat/sessions/{id}/confirm} — caller-confirms (or
 *       cancels) a {@code deploy_pipeline} pending action.</li>
 * </ul>
 *
 * <p>Sessions are keyed by org + user + sessionId.
 */
public final class WorkspaceChatHandler {

    /**
     * Only runReasoning logs, at warn level, and availableProviders logs at debug level, so
     * resolver failures stay quiet by default.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkspaceChatHandler.class);

    /**
     * One mapper is shared by all handler threads, which Jackson supports once configuration is
     * finished. Every body is read into a Map, so the unknown-property setting only matters if
     * typed targets are added later.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Caps how many stored messages go to the engine as context. For example, 25 stored messages
     * are cut to the last 20, indices 5 to 24.
     */
    private static final int MAX_HISTORY = 20;

    /** Provider priority list — order matters: first matching credential wins. */
    public static final List<String> PROVIDER_PRIORITY =
            List.of("anthropic", "openai", "gemini", "mistral", "ollama");

    /**
     * Owns sessions, messages and pending actions. Every read is keyed by org, user and session
     * id, so a caller only reaches its own sessions.
     */
    private final WorkspaceChatSessionStore store;
    /**
     * Held for the test accessor only; no route calls it.
     */
    private final ChatTooling globalDelegate;
    /**
     * Builds a fresh executor for each message turn and each confirmed deploy, so no tool state
     * carries over between requests.
     */
    private final WorkspaceChatExecutorFactory executorFactory;
    /**
     * Turns a provider name into a ReasoningEngine for one turn.
     */
    private final ReasoningEngineFactory engineFactory;
    /**
     * Reports which providers have credentials for an org. resolveProvider and the
     * availableProviders list in the create response depend on it.
     */
    private final ProviderResolver providerResolver;
    /**
     * Receives one record per session creation, message, and deploy approval, denial or failure.
     */
    private final AuditStore auditLog;

    /**
     * Stays null until registerRoutes runs; until then authorized checks authentication only and
     * skips the permission check. It is volatile so that handler threads see the value set at
     * registration.
     */
    private volatile PulseHttpServer server;

    public WorkspaceChatHandler(
            WorkspaceChatSessionStore store,
            ChatTooling globalDelegate,
            WorkspaceChatExecutorFactory executorFactory,
            ReasoningEngineFactory engineFactory,
            ProviderResolver providerResolver,
            AuditStore auditLog) {
        // Rejecting nulls here keeps later handler code free of null checks on these
        // collaborators.
        this.store = Objects.requireNonNull(store, "store");
        this.globalDelegate = Objects.requireNonNull(globalDelegate, "globalDelegate");
        this.executorFactory = Objects.requireNonNull(executorFactory, "executorFactory");
        this.engineFactory = Objects.requireNonNull(engineFactory, "engineFactory");
        this.providerResolver = Objects.requireNonNull(providerResolver, "providerResolver");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    // ─── Route registration ──────────────────────────────────────

    public void registerRoutes(PulseHttpServer server) {
        // Storing the server before adding the routes means any request reaching a handler finds
        // the permission check enabled.
        this.server = server;
        // The exact collection path takes only POST, which creates a session.
        server.addRoute("/api/pulse/workspace/chat/sessions", this::handleSessionsRoot);
        // The trailing-slash route covers every per-session path. handleSessionPath assumes the
        // request path starts with this prefix when it strips it.
        server.addRoute("/api/pulse/workspace/chat/sessions/", this::handleSessionPath);
    }

    // ─── Sessions root ───────────────────────────────────────────

    private void handleSessionsRoot(HttpExchange exchange) throws IOException {
        // If authorization fails, it has already answered or refused the request, so the handler
        // just returns.
        if (!authorized(exchange)) return;

        // Locale.ROOT keeps the upper-casing independent of the server's default locale.
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        if ("POST".equals(method)) {
            handleCreateSession(exchange);
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    // ─── Session sub-paths ───────────────────────────────────────

    private void handleSessionPath(HttpExchange exchange) throws IOException {
        // Authorization runs before any path parsing, so even malformed paths need an
        // authenticated caller.
        if (!authorized(exchange)) return;

        // For "/api/pulse/workspace/chat/sessions/abc/messages" this yields "abc/messages".
        String rest = exchange.getRequestURI().getPath()
                .substring("/api/pulse/workspace/chat/sessions/".length());
        // A bare trailing slash leaves rest empty and is rejected before any session lookup.
        if (rest.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "sessionId required"));
            return;
        }

        // rest is either "{id}" or "{id}/messages|history|confirm"
        int slash = rest.indexOf('/');
        // Requiring slash > 0 means a leading slash is never split off. "abc/history" gives id
        // "abc" and tail "history", while "/history" gives id "/history" and an empty tail.
        String sessionId = slash > 0 ? rest.substring(0, slash) : rest;
        // With no slash the tail is empty, so a bare "{id}" falls to the default branch and
        // returns 404. A deeper path such as "abc/messages/x" keeps "messages/x" and also returns
        // 404.
        String tail = slash > 0 ? rest.substring(slash + 1) : "";

        // Each branch checks its own HTTP method, because this switch matches only the tail.
        switch (tail) {
            case "messages" -> handleSendMessage(exchange, sessionId);
            case "history" -> handleHistory(exchange, sessionId);
            case "confirm" -> handleConfirm(exchange, sessionId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown sub-path: " + tail));
        }
    }

    // ─── POST /api/pulse/workspace/chat/sessions ─────────────────

    private void handleCreateSession(HttpExchange exchange) throws IOException {
        // authorized has already rejected requests without claims, so user is non-null here.
        JwtClaims user = PulseHttpServer.currentUser();
        String orgId = effectiveOrgId(user);
        String userId = user.userId();

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            // An empty or blank body counts as an empty request. Both fields then take their
            // defaults: the first credentialed provider and the stock title.
            req = body == null || body.isBlank() ? Map.of() : MAPPER.readValue(body,
                    new TypeReference<>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed request body"));
            return;
        }

        // The requested provider is trimmed and lower-cased to match entries like "openai". A
        // non-string value is ignored.
        String requestedProvider = req.get("provider") instanceof String s
                ? s.trim().toLowerCase(Locale.ROOT) : null;
        // A missing, non-string or blank title falls back to the stock title.
        String title = req.get("title") instanceof String s && !s.isBlank()
                ? s : "New workspace conversation";

        // The org is set only after parsing, and the finally block clears it, so a pooled thread
        // never carries this org into another request.
        OrgContext.set(orgId);
        try {
            // An unavailable requested provider is not an error. For example, a request for
            // "gemini" when only ["openai","ollama"] have credentials yields "openai", the first
            // available entry in PROVIDER_PRIORITY.
            String provider = resolveProvider(orgId, requestedProvider);
            if (provider == null) {
                // 409 tells the client that configuration is missing. ctaPath points the UI at the
                // credentials screen.
                PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                        "error", "no_provider_configured",
                        "message",
                        "No LLM provider has credentials. Configure one in Settings → Credentials.",
                        "ctaPath", "/settings/credentials"));
                return;
            }

            String sessionId = store.createSession(orgId, userId, title, provider);
            // The audit record is written only after the store has returned an id.
            auditLog.record(userId, "WORKSPACE_CHAT_SESSION_CREATED",
                    "session:" + sessionId + " org:" + orgId, true);

            // Both sessionId and id carry the same value. availableProviders queries the resolver
            // a second time to fill the picker list.
            PulseHttpServer.sendJsonResponse(exchange, 201, Map.of(
                    "sessionId", sessionId,
                    "id", sessionId,
                    "title", title,
                    "provider", provider,
                    "orgId", orgId,
                    "availableProviders", availableProviders(orgId)));
        } finally {
            OrgContext.clear();
        }
    }

    // ─── POST /api/pulse/workspace/chat/sessions/{id}/messages ───

    private void handleSendMessage(HttpExchange exchange, String sessionId) throws IOException {
        // Rejecting other methods here stops a GET on .../messages from reaching the body parsing.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        String orgId = effectiveOrgId(user);
        String userId = user.userId();

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            // Unlike session creation, this route does not treat a blank body as an empty request;
            // the parse must yield a map.
            req = MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed payload"));
            return;
        }

        // "content" wins when it is a string. "message" is read only when "content" is absent or
        // not a string.
        String content = req.get("content") instanceof String s ? s
                : req.get("message") instanceof String m ? m : null;
        if (content == null || content.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "content is required"));
            return;
        }

        // Normalized the same way as the create route's provider field, so it can replace the
        // session's stored provider for this turn only.
        String providerOverride = req.get("provider") instanceof String s
                ? s.trim().toLowerCase(Locale.ROOT) : null;

        OrgContext.set(orgId);
        try {
            // A null session covers both an unknown id and an id owned by another user or org, and
            // both return the same 404.
            Map<String, Object> session = store.getSession(orgId, userId, sessionId);
            if (session == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Session not found"));
                return;
            }

            // Resolve provider: explicit override > session record > fallback resolution.
            String sessionProvider = String.valueOf(session.getOrDefault("provider", ""));
            // An override is passed to the engine factory as given. Only the fallback branch below
            // consults the credential list.
            String effectiveProvider = (providerOverride != null && !providerOverride.isBlank())
                    ? providerOverride : sessionProvider;
            if (effectiveProvider == null || effectiveProvider.isBlank()) {
                // This branch runs only when the session record has no provider. It then uses the
                // same priority walk as session creation.
                effectiveProvider = resolveProvider(orgId, null);
            }
            if (effectiveProvider == null) {
                PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                        "error", "no_provider_configured",
                        "ctaPath", "/settings/credentials"));
                return;
            }

            // Append user turn before reasoning.
            store.appendMessage(sessionId, orgId, "USER", content, null, null);

            // Build a turn-bound executor + engine.
            WorkspaceChatToolExecutor executor = executorFactory.build(orgId);
            // runReasoning never throws for engine failures; it returns a canned reply with no
            // tool calls instead.
            ReasoningResult result = runReasoning(
                    executor, sessionId, orgId, userId, content, effectiveProvider);

            // Walk the ReasoningResult, execute tool calls eagerly, and surface the first
            // deploy_pipeline as a pending action requiring confirmation (later calls are skipped).
            String assistantText = result.getReasoning();
            List<Map<String, Object>> executedTools = new ArrayList<>();
            Map<String, Object> pendingActionResp = null;

            // Calls run in the engine's order. Tools before a deploy_pipeline call run and are
            // reported, and tools after it are neither run nor listed.
            for (ReasoningResult.ToolCall call : result.getToolCalls()) {
                if ("deploy_pipeline".equals(call.toolName())) {
                    // The store keeps the tool name and arguments under the returned id, which
                    // handleConfirm later consumes.
                    String actionId = store.storePendingAction(
                            orgId, userId, sessionId, call.toolName(), call.input());
                    pendingActionResp = new LinkedHashMap<>();
                    pendingActionResp.put("actionId", actionId);
                    pendingActionResp.put("toolName", call.toolName());
                    pendingActionResp.put("args", call.input());
                    // Five minutes expressed in milliseconds. The value is a constant sent to the
                    // client and is not read back from the store.
                    pendingActionResp.put("expiresInMs", 300000L);
                    // The UI always gets a prompt to confirm, even when the engine produced only
                    // the tool call.
                    if (assistantText == null || assistantText.isBlank()) {
                        assistantText = "I'd like to deploy this pipeline. Click Deploy to confirm.";
                    }
                    break;
                } else {
                    String toolOutput;
                    try {
                        // A thrown RuntimeException becomes an "Error: ..." string, so one failing
                        // tool neither aborts the turn nor drops the calls already run.
                        toolOutput = executor.execute(call.toolName(), call.input());
                    } catch (RuntimeException ex) {
                        toolOutput = "Error: " + ex.getMessage();
                    }
                    // A tool counts as failed when its output is null or starts with "error" in
                    // any letter case. For example, "Error: timeout" is marked failed.
                    boolean ok = toolOutput != null
                            && !toolOutput.toLowerCase(Locale.ROOT).startsWith("error");
                    Map<String, Object> executed = new LinkedHashMap<>();
                    executed.put("toolName", call.toolName());
                    executed.put("status", ok ? "executed" : "failed");
                    executed.put("result", toolOutput == null ? "" : toolOutput);
                    executedTools.add(executed);
                }
            }

            // If there is still no text, a bullet summary is built. Tools a and b, where b failed,
            // give "- a: executed\n- b: failed", and trim removes the final newline.
            if (assistantText == null || assistantText.isBlank()) {
                if (!executedTools.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, Object> t : executedTools) {
                        sb.append("- ").append(t.get("toolName")).append(": ")
                                .append(t.get("status")).append('\n');
                    }
                    assistantText = sb.toString().trim();
                } else {
                    assistantText = "I processed your message but have no response to give.";
                }
            }

            // An empty tool list is stored as null rather than as an empty list. The pending
            // action, if any, is saved with this assistant turn so it appears in the history.
            store.appendMessage(sessionId, orgId, "ASSISTANT", assistantText,
                    executedTools.isEmpty() ? null : executedTools, pendingActionResp);
            auditLog.record(userId, "WORKSPACE_CHAT_MESSAGE",
                    "session:" + sessionId, true);

            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("sessionId", sessionId);
            resp.put("role", "ASSISTANT");
            resp.put("content", assistantText);
            resp.put("provider", effectiveProvider);
            // Optional keys are left out when empty, so clients should test for their presence
            // instead of expecting empty values.
            if (!executedTools.isEmpty()) resp.put("toolCalls", executedTools);
            if (pendingActionResp != null) resp.put("pendingAction", pendingActionResp);
            PulseHttpServer.sendJsonResponse(exchange, 200, resp);
        } finally {
            OrgContext.clear();
        }
    }

    /**
     * Builds a one-off agent definition from the executor's prompt preamble and tool metadata,
     * then runs the provider's engine over the latest message and up to MAX_HISTORY stored turns.
     */
    private ReasoningResult runReasoning(
            WorkspaceChatToolExecutor executor, String sessionId, String orgId,
            String userId, String userMessage, String provider) {
        ReasoningEngine engine = engineFactory.build(provider);
        AgentDefinition def = new AgentDefinition();
        def.setName("pulse-workspace-assistant");
        def.setDescription(executor.buildSystemPromptPreamble());
        def.setTools(executor.getToolNames());
        def.setToolDescriptions(executor.getToolDescriptions());
        def.setToolSchemas(executor.getToolSchemas());

        // The history is read after the user turn has been appended, and this read is the only
        // source of earlier conversation the engine gets.
        List<Map<String, Object>> history = store.getHistory(orgId, userId, sessionId);
        if (history.size() > MAX_HISTORY) {
            // subList returns a view over the last MAX_HISTORY entries without copying the list.
            history = history.subList(history.size() - MAX_HISTORY, history.size());
        }

        // Insertion order is kept so the context keys reach the engine in a fixed order.
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("user_message", userMessage);
        ctx.put("conversation_history", history);
        ctx.put("session_id", sessionId);
        ctx.put("user_id", userId);
        ctx.put("org_id", orgId);

        try {
            return engine.reason(def, ctx);
        } catch (Exception e) {
            log.warn("Workspace chat reasoning failed for org {} session {}: {}",
                    orgId, sessionId, e.getMessage());
            return new ReasoningResult(
                    "I had trouble reaching the LLM. Please try again.",
                    List.of(), List.of(), 0.0);
        }
    }

    // ─── GET /api/pulse/workspace/chat/sessions/{id}/history ─────

    private void handleHistory(HttpExchange exchange, String sessionId) throws IOException {
        // Only GET is accepted. Reading history never writes to the store.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims user = PulseHttpServer.currentUser();
        String orgId = effectiveOrgId(user);
        OrgContext.set(orgId);
        try {
            // The session lookup enforces ownership before any messages are read. Without it, an
            // unknown id would return an empty transcript instead of a 404.
            Map<String, Object> session = store.getSession(orgId, user.userId(), sessionId);
            if (session == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Session not found"));
                return;
            }
            // The full history is returned here; only runReasoning applies the MAX_HISTORY cap.
            List<Map<String, Object>> history = store.getHistory(orgId, user.userId(), sessionId);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "sessionId", sessionId,
                    "session", session,
                    "messages", history,
                    "count", history.size()));
        } finally {
            OrgContext.clear();
        }
    }

    // ─── POST /api/pulse/workspace/chat/sessions/{id}/confirm ────

    private void handleConfirm(HttpExchange exchange, String sessionId) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims user = PulseHttpServer.currentUser();
        String orgId = effectiveOrgId(user);
        String userId = user.userId();

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed body"));
            return;
        }

        // The camelCase key wins when it is present; the snake_case key is used only when
        // "actionId" is absent. A non-string id is treated as missing.
        String actionId = req.getOrDefault("actionId", req.get("action_id")) instanceof String a ? a : null;
        Object confirmedRaw = req.get("confirmed");
        // confirmed must be a JSON boolean, so the string "true" or the number 1 gets a 400.
        if (actionId == null || actionId.isBlank() || !(confirmedRaw instanceof Boolean)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "actionId (string) and confirmed (boolean) are required"));
            return;
        }
        boolean confirmed = (Boolean) confirmedRaw;

        OrgContext.set(orgId);
        try {
            // Whether the action is cancelled or run, it is taken from the store before the
            // decision is handled. A null result is reported as 410 Gone.
            Map<String, Object> action = store.consumePendingAction(orgId, userId, actionId);
            if (action == null) {
                PulseHttpServer.sendJsonResponse(exchange, 410, Map.of(
                        "status", "expired",
                        "actionId", actionId,
                        "error", "Action expired or already handled."));
                return;
            }

            // A cancel writes an assistant message and a denial audit, runs no tool, and answers
            // 200.
            if (!confirmed) {
                String content = "Cancelled — I won't deploy that pipeline.";
                store.appendMessage(sessionId, orgId, "ASSISTANT", content, null, null);
                auditLog.record(userId, "WORKSPACE_CHAT_DEPLOY_DENIED",
                        "action:" + actionId, true);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "status", "cancelled",
                        "actionId", actionId,
                        "content", content));
                return;
            }

            // A new executor for the caller's org runs the stored call, so the deploy runs under
            // the confirming user's org context.
            WorkspaceChatToolExecutor executor = executorFactory.build(orgId);
            @SuppressWarnings("unchecked")
            Map<String, Object> args = (Map<String, Object>) action.get("args");
            String result;
            try {
                // The tool name is read from the stored action, not from the request body, so the
                // client can only approve or decline what the engine proposed.
                result = executor.execute(String.valueOf(action.get("toolName")), args);
            } catch (RuntimeException ex) {
                result = "Error: " + ex.getMessage();
            }
            // Uses the same "error" prefix rule as the message turn. A failure sets both the audit
            // outcome and the 500 status.
            boolean ok = result != null && !result.toLowerCase(Locale.ROOT).startsWith("error");
            String content = ok ? ("Deployed: " + result) : ("Deploy failed: " + result);
            Map<String, Object> tc = new LinkedHashMap<>();
            tc.put("toolName", action.get("toolName"));
            tc.put("status", ok ? "executed" : "failed");
            tc.put("result", result);
            // The result goes into the transcript as a single tool call, so the history shows the
            // deploy outcome next to the earlier pending action.
            store.appendMessage(sessionId, orgId, "ASSISTANT", content, List.of(tc), null);
            auditLog.record(userId, ok ? "WORKSPACE_CHAT_DEPLOY_APPROVED" : "WORKSPACE_CHAT_DEPLOY_FAILED",
                    "action:" + actionId, ok);

            PulseHttpServer.sendJsonResponse(exchange, ok ? 200 : 500, Map.of(
                    "status", ok ? "executed" : "failed",
                    "actionId", actionId,
                    "content", content,
                    "result", result));
        } finally {
            OrgContext.clear();
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────

    private boolean authorized(HttpExchange exchange) throws IOException {
        // The claims come from the request context that PulseHttpServer holds. authorized writes
        // the 401 itself, but does not write the permission refusal.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return false;
        }
        // This requires the "agent.invoke" permission, or one of the ADMIN or MEMBER legacy roles,
        // for the chat resource. The check is skipped while no server is registered.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "agent.invoke", "/api/pulse/workspace/chat",
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) {
            return false;
        }
        return true;
    }

    /**
     * The org is taken from the JWT claim. A null user or blank claim falls back to a fixed
     * default org id, so every caller resolves to some org.
     */
    private static String effectiveOrgId(JwtClaims user) {
        if (user == null) {
            // Default org when the caller carries none.
            return "00000000-0000-0000-0000-000000000001";
        }
        String fromJwt = user.orgId();
        if (fromJwt != null && !fromJwt.isBlank()) return fromJwt;
        return "00000000-0000-0000-0000-000000000001";
    }

    private String resolveProvider(String orgId, String requested) {
        // The credential list is fetched once per call, and both the requested-provider check and
        // the priority walk use it.
        List<String> available = availableProviders(orgId);
        if (requested != null && !requested.isBlank() && available.contains(requested)) {
            return requested;
        }
        for (String p : PROVIDER_PRIORITY) {
            if (available.contains(p)) return p;
        }
        // A null result here makes both the create route and the message route respond 409
        // no_provider_configured.
        return null;
    }

    private List<String> availableProviders(String orgId) {
        try {
            // Any failure in the resolver is treated as "no providers", so a broken credential
            // lookup shows up as 409 rather than 500.
            return providerResolver.providersWithCredentials(orgId);
        } catch (Exception e) {
            log.debug("providerResolver failed for org {}: {}", orgId, e.getMessage());
            return List.of();
        }
    }

    /** Exposes the global ChatTooling delegate for tests. */
    public ChatTooling globalDelegateForTest() {
        // Returns the same instance that was passed to the constructor.
        return globalDelegate;
    }

    // ─── Functional interfaces ───────────────────────────────────

    /** Factory that builds a per-call executor pinned to the resolved orgId. */
    @FunctionalInterface
    public interface WorkspaceChatExecutorFactory {
        /**
         * Called once per message turn and once per confirmed deploy, with the org id from
         * effectiveOrgId.
         */
        WorkspaceChatToolExecutor build(String orgId);
    }

    /** Factory that resolves a {@link ReasoningEngine} for a given provider name. */
    @FunctionalInterface
    public interface ReasoningEngineFactory {
        /**
         * Called once per reasoning turn with the effective provider, which may be a client
         * override not checked against credentials.
         */
        ReasoningEngine build(String provider);
    }

    /** Resolves the set of providers that have credentials configured for an org. */
    @FunctionalInterface
    public interface ProviderResolver {
        /**
         * Called only through availableProviders, which turns any exception into an empty list.
         */
        List<String> providersWithCredentials(String orgId);
    }
}
