/*
 * Exposes HTTP endpoints that turn a free-text intent into a proposed pipeline graph, let a client
 * read that proposal back by id, and let an admin turn it into a real pipeline. registerRoutes
 * must be called first: it stores the server used for the permission check and binds the exact
 * root path to handleRoot and the trailing-slash prefix to handleById. handleRoot parses the
 * request and delegates to the intent service's propose. handleById reads a stored proposal with
 * peek or hands off to applyProposal, which obtains it with take and passes its nodes and edges to
 * the pipeline handler. Successful proposals and applications are written to the audit store.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST surface for the pipeline studio: turn a natural-language intent into a
 * proposed graph, review it, and apply it once to create a real Pulse pipeline.
 *
 * <pre>
 *   POST /api/pulse/studio/intent              -> propose
 *   GET  /api/pulse/studio/intent/{proposalId} -> inspect the pending proposal
 *   POST /api/pulse/studio/intent/{id}/apply   -> create the real pipeline (ADMIN)
 * </pre>
 *
 * <p>Write gate: the apply step requires ADMIN. Proposing needs
 * {@code pipeline.create} (or legacy admin).
 */
public final class StudioIntentHandler {

    private static final Logger log = LoggerFactory.getLogger(StudioIntentHandler.class);
    /**
     * One shared mapper parses every request body as a string-keyed map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StudioIntentService intentService;
    private final PipelineHandler pipelineHandler;
    private final AuditStore auditLog;
    /**
     * Written by registerRoutes and read by request handlers, hence volatile; while it is still
     * null, handleRoot skips the permission check.
     */
    private volatile PulseHttpServer server;

    public StudioIntentHandler(StudioIntentService intentService,
                                PipelineHandler pipelineHandler,
                                AuditStore auditLog) {
        this.intentService = Objects.requireNonNull(intentService, "intentService");
        this.pipelineHandler = Objects.requireNonNull(pipelineHandler, "pipelineHandler");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/studio/intent", this::handleRoot);
        // handleById expects paths that start with this prefix and cuts it off to get the id.
        server.addRoute("/api/pulse/studio/intent/", this::handleById);
    }

    private void handleRoot(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // A false result ends the handler without this code writing a response; the check uses the
        // pipeline.create permission and the request path.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "pipeline.create", exchange.getRequestURI().getPath())) {
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            // Any parse failure, including a body that is not a JSON object, becomes 400 with the
            // parser message appended.
            req = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // Only a non-blank string is accepted; a number, null or whitespace-only value gives 400.
        String intent = req.get("intent") instanceof String s ? s : null;
        if (intent == null || intent.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "intent is required"));
            return;
        }

        // Both context fields are optional: a value of the wrong type is treated as absent (null)
        // rather than rejected. Map keys are turned into strings, and list entries into strings
        // with nulls dropped.
        Map<String, Object> currentCanvasGraph = (req.get("currentCanvasGraph") instanceof Map<?, ?> m)
                ? coerceMap(m) : null;
        List<String> conversationContext = (req.get("conversationContext") instanceof List<?> l)
                ? coerceStringList(l) : null;

        try {
            StudioIntentService.ProposalEnvelope env = intentService.propose(
                    new StudioIntentService.ProposalRequest(intent, currentCanvasGraph, conversationContext));
            auditLog.record(user.userId(), "STUDIO_INTENT_PROPOSED",
                    "proposalId:" + env.proposalId(), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, env.toJson());
        } catch (IllegalArgumentException badInput) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badInput.getMessage()));
        } catch (IllegalStateException unavail) {
            // Service unavailable: surfaces as 503.
            log.warn("Studio intent unavailable: {}", unavail.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", unavail.getMessage()));
        } catch (Exception e) {
            log.error("Studio intent propose failed", e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Proposal failed: " + e.getMessage()));
        }
    }

    private void handleById(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // The id is everything after the prefix. For /api/pulse/studio/intent/abc/apply the tail
        // is abc/apply, applyOp is true and proposalId becomes abc, while
        // /api/pulse/studio/intent/abc gives proposalId abc for the read path.
        String tail = path.substring("/api/pulse/studio/intent/".length());
        if (tail.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Proposal id required"));
            return;
        }

        boolean applyOp = tail.endsWith("/apply");
        String proposalId = applyOp ? tail.substring(0, tail.length() - "/apply".length()) : tail;

        // The apply branch accepts only POST and the read branch only GET; both run after the
        // authentication check above, so here an unauthenticated call gets 401 before any method
        // check.
        if (applyOp) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            applyProposal(exchange, user, proposalId);
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Reading uses peek, while applying uses take, so inspecting a proposal goes through a
        // different service call from consuming it; a null result is reported as not found or
        // expired.
        StudioIntentService.StoredProposal stored = intentService.peek(proposalId);
        if (stored == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Proposal not found or expired"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, storedToJson(stored));
    }

    /**
     * The one write operation. Creates a real Pulse pipeline from the proposed
     * graph. The caller may override the name and description; nodes/edges
     * always come from the stored proposal.
     */
    private void applyProposal(HttpExchange exchange, JwtClaims user, String proposalId) throws IOException {
        // The admin check comes before take, so this handler does not touch the stored proposal
        // for a request without the ADMIN role.
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required"));
            return;
        }
        StudioIntentService.StoredProposal stored = intentService.take(proposalId);
        if (stored == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Proposal not found or expired"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> overrides = Map.of();
        // The body is optional; an empty body or one that fails to parse is treated as no
        // overrides instead of an error.
        if (body != null && !body.isBlank()) {
            try {
                overrides = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
            } catch (Exception ignored) {
                overrides = Map.of();
            }
        }
        // The name override must be a non-blank string, but the description override wins whenever
        // it is a string, even an empty one; otherwise the description quotes the intent cut to
        // 140 characters.
        String name = overrides.get("name") instanceof String n && !n.isBlank() ? n : stored.suggestedName();
        String description = overrides.get("description") instanceof String d
                ? d
                : "Created from natural-language intent: " + ellipsis(stored.intent(), 140);

        Map<String, Object> createReq = new LinkedHashMap<>();
        createReq.put("name", name);
        createReq.put("description", description);
        createReq.put("nodes", stored.nodes());
        createReq.put("edges", stored.edges());

        // Any failure from pipeline creation gives 500 with its message; the audit record and the
        // 201 response with the new id and monitor path follow only a successful create.
        try {
            String pipelineId = pipelineHandler.createPipelineFromMap(createReq, user);
            auditLog.record(user.userId(), "STUDIO_INTENT_APPLIED",
                    "pipeline:" + pipelineId + " proposal:" + proposalId, true);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("pipelineId", pipelineId);
            resp.put("proposalId", proposalId);
            resp.put("name", name);
            resp.put("monitorUrl", "/pipelines/" + pipelineId + "/monitor");
            resp.put("requiredPlugins", stored.requiredPlugins());
            resp.put("recommendedPack", stored.recommendedPack());
            PulseHttpServer.sendJsonResponse(exchange, 201, resp);
        } catch (Exception e) {
            log.error("Apply proposal {} failed", proposalId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Apply failed: " + e.getMessage()));
        }
    }

    private static Map<String, Object> storedToJson(StudioIntentService.StoredProposal s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("proposalId", s.proposalId());
        // The nodes and edges are nested under proposedGraph rather than placed at the top level
        // of the response.
        Map<String, Object> graph = new LinkedHashMap<>();
        graph.put("nodes", s.nodes());
        graph.put("edges", s.edges());
        out.put("proposedGraph", graph);
        out.put("recommendedPack", s.recommendedPack());
        out.put("requiredPlugins", s.requiredPlugins());
        out.put("intent", s.intent());
        out.put("createdAtMillis", s.createdAtMillis());
        return out;
    }

    private static Map<String, Object> coerceMap(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are converted with String.valueOf, so a null key becomes "null", and two keys with
        // the same string form collapse to the later one in iteration order.
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    private static List<String> coerceStringList(List<?> raw) {
        List<String> out = new ArrayList<>(raw.size());
        // Null entries are dropped, so the result can be shorter than the input.
        for (Object o : raw) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    private static String ellipsis(String s, int n) {
        // Truncates to the first n characters and appends one ellipsis character, so the result
        // can be n+1 long. With n=140, a 150-character intent becomes 140 characters plus the
        // ellipsis, a 140-character one is returned unchanged, and null becomes an empty string.
        if (s == null) return "";
        if (s.length() <= n) return s;
        return s.substring(0, n) + "\u2026";
    }
}
