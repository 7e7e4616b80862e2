/*
 * Serves the journey REST API over PulseHttpServer. registerRoutes stores the server and binds the
 * bare journeys path to handleRoot and the slash-terminated prefix to handleSubpath. handleSubpath
 * rejects requests without a current user, then splits the path and method to dispatch to the
 * catalog, run-list, run-detail, start, advance or cancel handler. Catalog data comes from
 * JourneyRegistry and run data from JourneyService. The start, advance and cancel handlers check
 * permissions through the stored server, call the service, write audit entries on success, and
 * turn service exceptions into 404, 409 or 500 responses.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.journey.Journey;
import com.cydato.pulse.api.journey.JourneyRegistry;
import com.cydato.pulse.api.journey.JourneyRun;
import com.cydato.pulse.api.journey.JourneyService;
import com.cydato.pulse.api.journey.JourneyStep;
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
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST routes for Journeys. Sits on top of {@link JourneyService}.
 *
 * <pre>
 *   GET  /api/pulse/journeys/catalog        — list journeys + steps
 *   GET  /api/pulse/journeys/runs           — list all runs, newest first
 *   GET  /api/pulse/journeys/runs/{runId}   — single run detail
 *   POST /api/pulse/journeys/{journeyId}/start
 *        body: {"initialInput": {...}} → 200 JourneyRun
 *   POST /api/pulse/journeys/runs/{runId}/advance
 *        body: {"approvalPayload": {...}?} → 200 JourneyRun
 *   POST /api/pulse/journeys/runs/{runId}/cancel
 * </pre>
 */
public class JourneyHandler {

    private static final Logger log = LoggerFactory.getLogger(JourneyHandler.class);
    /**
     * One static mapper is shared by all requests; ignoring unknown properties lets clients send
     * extra body fields without the parse failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final JourneyService service;
    private final JourneyRegistry registry;
    private final AuditStore auditLog;
    /**
     * Volatile because it is assigned in registerRoutes and then read from request-handling
     * threads.
     */
    private volatile PulseHttpServer server;

    /**
     * Each dependency is checked eagerly, so a missing one fails construction with a
     * NullPointerException naming the parameter.
     */
    public JourneyHandler(JourneyService service,
                          JourneyRegistry registry,
                          AuditStore auditLog) {
        this.service = Objects.requireNonNull(service, "service");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Needs to be called before permission checks can run, since the three mutating handlers only
     * consult the server stored here.
     */
    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/journeys", this::handleRoot);
        server.addRoute("/api/pulse/journeys/", this::handleSubpath);
    }

    /**
     * Authentication is checked before the method, so an unauthenticated caller gets 401 for any
     * verb; an authenticated GET gets a 404 that points to the real list routes.
     */
    private void handleRoot(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                "error", "Use /api/pulse/journeys/catalog for the journey list, "
                      + "or /api/pulse/journeys/runs for run history."));
    }

    private void handleSubpath(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // Everything after the prefix drives dispatch, e.g. "/api/pulse/journeys/runs/r1/advance"
        // gives "runs/r1/advance".
        String remainder = path.substring("/api/pulse/journeys/".length());
        // Upper-casing lets the later exact string comparisons match any letter case the client
        // used.
        String method = exchange.getRequestMethod().toUpperCase();

        if ("catalog".equals(remainder) && "GET".equals(method)) {
            handleCatalog(exchange);
            return;
        }
        if ("runs".equals(remainder) && "GET".equals(method)) {
            handleListRuns(exchange);
            return;
        }
        // Splits the run id from an optional action: "runs/r1/advance" gives runId "r1" and action
        // "advance", "runs/r1" gives action "", and "runs/" gives an empty id and a 400.
        if (remainder.startsWith("runs/")) {
            String runTail = remainder.substring("runs/".length());
            int slash = runTail.indexOf('/');
            String runId = slash > 0 ? runTail.substring(0, slash) : runTail;
            String action = slash > 0 ? runTail.substring(slash + 1) : "";
            if (runId.isEmpty()) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing runId"));
                return;
            }
            if (action.isEmpty() && "GET".equals(method)) {
                handleGetRun(exchange, runId);
                return;
            }
            if ("advance".equals(action) && "POST".equals(method)) {
                handleAdvance(exchange, user, runId);
                return;
            }
            if ("cancel".equals(action) && "POST".equals(method)) {
                handleCancel(exchange, user, runId);
                return;
            }
            // Any other method or action under runs/, such as "runs/r1/foo" or a DELETE, ends here
            // with 405 rather than 404.
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // {journeyId}/start
        int slash = remainder.indexOf('/');
        // Only the form "{journeyId}/start" with POST matches: "wf/start" yields journeyId "wf",
        // while "a/b/start" compares "b/start" to "start", fails, and falls through to 404.
        if (slash > 0 && "start".equals(remainder.substring(slash + 1))
                && "POST".equals(method)) {
            String journeyId = remainder.substring(0, slash);
            handleStart(exchange, user, journeyId);
            return;
        }

        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown journey route"));
    }

    // --- GET /catalog ------------------------------------------------------

    private void handleCatalog(HttpExchange exchange) throws IOException {
        // Builds one map per registered journey, each with its steps nested in registry order.
        ArrayList<Map<String, Object>> entries = new ArrayList<>();
        for (Journey j : registry.all()) {
            ArrayList<Map<String, Object>> stepsJson = new ArrayList<>(j.steps().size());
            for (JourneyStep s : j.steps()) {
                stepsJson.add(new LinkedHashMap<>(Map.of(
                        "id", s.id(),
                        "name", s.name(),
                        "templateId", s.templateId(),
                        "requiresApproval", s.requiresApproval())));
            }
            // Optional text fields are replaced with "" because Map.of throws on null values; id,
            // name and the step fields are passed through without that guard.
            entries.add(new LinkedHashMap<>(Map.of(
                    "id", j.id(),
                    "name", j.name(),
                    "description", j.description() == null ? "" : j.description(),
                    "category", j.category() == null ? "" : j.category(),
                    "icon", j.icon() == null ? "" : j.icon(),
                    "steps", stepsJson)));
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("journeys", entries));
    }

    // --- GET /runs/{id} and /runs ------------------------------------------

    private void handleListRuns(HttpExchange exchange) throws IOException {
        // Comparing b to a reverses the natural order of startedAt, so the newest run comes first.
        List<Map<String, Object>> runs = service.allRuns().stream()
                .sorted((a, b) -> b.startedAt().compareTo(a.startedAt()))
                .map(JourneyRun::toJson)
                .toList();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("runs", runs));
    }

    private void handleGetRun(HttpExchange exchange, String runId) throws IOException {
        // The 404 body echoes the requested runId so the client can see which lookup failed.
        Optional<JourneyRun> run = service.getRun(runId);
        if (run.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Run not found", "runId", runId));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, run.get().toJson());
    }

    // --- POST /{journeyId}/start -------------------------------------------

    private void handleStart(HttpExchange exchange, JwtClaims user, String journeyId)
            throws IOException {
        // Allowed by the "journey.run" permission scoped to "journey:<id>" or by the ADMIN or
        // MEMBER role; on a false result this handler returns without writing anything itself.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "journey.run", "journey:" + journeyId,
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) return;

        // A null result means the body could not be read or parsed; an empty body arrives as an
        // empty map, so starting with no body uses an empty initial input.
        Map<String, Object> body = readJsonBody(exchange);
        if (body == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        // A missing initialInput, or one that is a list, string or number, becomes an empty map
        // instead of an error.
        Object init = body.getOrDefault("initialInput", Map.of());
        Map<String, Object> initialInput = init instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();

        try {
            // The audit entry is written only after the service returns a run. An
            // IllegalArgumentException becomes 404, and any other failure is logged, audited as a
            // failed start and returned as 500 with the exception message.
            JourneyRun run = service.start(journeyId, initialInput, user.userId());
            auditLog.record(user.userId(), "JOURNEY_STARTED",
                    "journey:" + journeyId + " run:" + run.id(), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, run.toJson());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            log.error("Journey start failed for {}", journeyId, e);
            auditLog.record(user.userId(), "JOURNEY_START_FAILED",
                    "journey:" + journeyId, false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                    "error", "Failed to start journey: " + e.getMessage()));
        }
    }

    // --- POST /runs/{runId}/advance ----------------------------------------

    private void handleAdvance(HttpExchange exchange, JwtClaims user, String runId)
            throws IOException {
        // The permission scope here is the run, "journey-run:<runId>", not the journey it belongs
        // to.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "journey.run", "journey-run:" + runId,
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) return;

        Map<String, Object> body = readJsonBody(exchange);
        if (body == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        // An absent approvalPayload, or one that is not a JSON object, is passed to the service as
        // null.
        Object payload = body.get("approvalPayload");
        Map<String, Object> approvalPayload = payload instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;

        try {
            // An IllegalArgumentException from the service becomes 404 and an
            // IllegalStateException becomes 409; anything else is logged and returned as 500 with
            // no audit entry.
            JourneyRun run = service.advance(runId, approvalPayload);
            // The audited step is the run's currentStepIndex after the advance has been applied.
            auditLog.record(user.userId(), "JOURNEY_ADVANCED",
                    "run:" + runId + " step:" + run.currentStepIndex(), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, run.toJson());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (IllegalStateException e) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            log.error("Journey advance failed for run {}", runId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                    "error", "Failed to advance: " + e.getMessage()));
        }
    }

    // --- POST /runs/{runId}/cancel -----------------------------------------

    private void handleCancel(HttpExchange exchange, JwtClaims user, String runId)
            throws IOException {
        // Cancel reads no request body; it uses the same run-scoped permission as advance.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "journey.run", "journey-run:" + runId,
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER)) return;

        try {
            // Only IllegalArgumentException is mapped to 404 here; an IllegalStateException falls
            // into the generic branch and becomes 500.
            JourneyRun run = service.cancel(runId);
            auditLog.record(user.userId(), "JOURNEY_CANCELLED", "run:" + runId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, run.toJson());
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            log.error("Journey cancel failed for run {}", runId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                    "error", "Failed to cancel: " + e.getMessage()));
        }
    }

    /**
     * Returns an empty map for a null or blank body, the parsed object otherwise, and null for any
     * read or parse failure, including a top-level JSON array or scalar that cannot bind to a Map.
     */
    private Map<String, Object> readJsonBody(HttpExchange exchange) {
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            if (body == null || body.isBlank()) return Map.of();
            return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }
}
