/*
 * Routes authenticated REST calls for schedules to PulseScheduleService and returns the results as
 * JSON. handle checks that a user is present, then dispatches on the exact path
 * /api/pulse/schedules (list, create) or on the id and optional action segment after it (get,
 * delete, pause, resume). Create, delete, pause and resume need the ADMIN role; list and get only
 * need a signed-in user. An IllegalArgumentException thrown anywhere below handle becomes a 400
 * carrying its message and any other exception a 500, so operations report bad input by throwing.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.schedule.PulseSchedule;
import com.cydato.pulse.schedule.PulseScheduleService;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler for {@code /api/pulse/schedules/**}.
 *
 * <p>Business logic lives in {@link PulseScheduleService}; this class only
 * translates HTTP to service calls and serialises the result. Invalid input
 * is answered with 400, any other failure with 500.
 */
public final class ScheduleHandler {

    private static final Logger log = LoggerFactory.getLogger(ScheduleHandler.class);

    /**
     * Unknown JSON fields are ignored rather than rejected, so a create body may carry extra keys.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseScheduleService service;

    public ScheduleHandler(PulseScheduleService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    public void registerRoutes(PulseHttpServer server) {
        // Registered both with and without the trailing slash; handle itself tells the collection
        // path from per-id paths.
        server.addRoute("/api/pulse/schedules", this::handle);
        server.addRoute("/api/pulse/schedules/", this::handle);
    }

    public void handle(HttpExchange exchange) throws IOException {
        // Null means the request is unauthenticated, answered 401 before any routing.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        try {
            if ("/api/pulse/schedules".equals(path)) {
                switch (method) {
                    case "GET" -> listSchedules(exchange);
                    case "POST" -> createSchedule(exchange, user);
                    default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                            Map.of("error", "Method not allowed"));
                }
                return;
            }

            if (path.startsWith("/api/pulse/schedules/")) {
                // E.g. "/api/pulse/schedules/s1/pause" gives id "s1" and action "pause", and
                // "/api/pulse/schedules/s1" gives no action. Segments after the second are
                // ignored, and a bare trailing "/" leaves the id empty.
                String tail = path.substring("/api/pulse/schedules/".length());
                String[] parts = tail.split("/");
                String id = parts[0];
                String action = parts.length > 1 ? parts[1] : null;

                if (action == null) {
                    switch (method) {
                        case "GET" -> getSchedule(exchange, id);
                        case "DELETE" -> deleteSchedule(exchange, id, user);
                        default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                                Map.of("error", "Method not allowed"));
                    }
                    return;
                }

                if ("POST".equals(method)) {
                    // The role check runs before the action is matched, so a non-admin gets 403
                    // for pause or resume, while an unknown action or a non-POST method falls
                    // through to 404.
                    if (("pause".equals(action) || "resume".equals(action))
                            && !user.roles().contains(PulseUser.PulseRole.ADMIN)) {
                        PulseHttpServer.sendJsonResponse(exchange, 403,
                                Map.of("error", "Admin role required"));
                        return;
                    }
                    if ("pause".equals(action)) {
                        pauseSchedule(exchange, id);
                        return;
                    }
                    if ("resume".equals(action)) {
                        resumeSchedule(exchange, id);
                        return;
                    }
                }
                PulseHttpServer.sendJsonResponse(exchange, 404,
                        Map.of("error", "Unknown schedule route"));
                return;
            }

            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown route"));
        } catch (IllegalArgumentException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", bad.getMessage()));
        } catch (Exception e) {
            // method and path are declared before the try, so the log line can name the failing
            // request.
            log.error("Schedule handler failed on {} {}", method, path, e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Internal error: " + e.getMessage()));
        }
    }

    // ── operations ────────────────────────────────────────────────────────────

    private void listSchedules(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> list = service.list().stream()
                .map(ScheduleHandler::toJson)
                .toList();
        // count repeats the list length next to the list itself.
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("schedules", list, "count", list.size()));
    }

    private void getSchedule(HttpExchange exchange, String id) throws IOException {
        Optional<PulseSchedule> maybe = service.get(id);
        if (maybe.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Schedule not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(maybe.get()));
    }

    private void createSchedule(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required"));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Object> json;
        try {
            json = MAPPER.readValue(body,
                    new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            // Input that is not JSON, or JSON that is not an object such as an array, surfaces as
            // 400 through the IllegalArgumentException branch.
            throw new IllegalArgumentException("request body must be a JSON object");
        }
        // A body of the JSON literal null parses to null rather than throwing, so it is checked
        // separately.
        if (json == null) {
            throw new IllegalArgumentException("request body must be a JSON object");
        }

        // A missing kind becomes "", which valueOf rejects. Case is ignored, so "daily" maps to
        // DAILY. Locale.ROOT keeps the upper-casing independent of the default locale.
        String kindStr = String.valueOf(json.getOrDefault("kind", ""));
        PulseSchedule.Kind kind;
        try {
            kind = PulseSchedule.Kind.valueOf(kindStr.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid kind: " + kindStr
                    + " (expected ONCE|INTERVAL|DAILY|WEEKLY|MONTHLY|CRON)");
        }

        // Missing fields are passed as null and non-string values as their string form, e.g. a
        // numeric payload 5 becomes "5". An IllegalArgumentException from service.create also
        // reaches the 400 branch.
        PulseScheduleService.CreateRequest req = new PulseScheduleService.CreateRequest(
                str(json, "name"),
                str(json, "pipelineId"),
                str(json, "topic"),
                kind,
                str(json, "expression"),
                str(json, "timezone"),
                str(json, "payload"));
        PulseSchedule created = service.create(req);
        PulseHttpServer.sendJsonResponse(exchange, 201, toJson(created));
    }

    private void deleteSchedule(HttpExchange exchange, String id, JwtClaims user) throws IOException {
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required"));
            return;
        }
        // false means no schedule had this id, answered 404.
        boolean removed = service.delete(id);
        if (!removed) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Schedule not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("ok", true, "id", id));
    }

    private void pauseSchedule(HttpExchange exchange, String id) throws IOException {
        // An empty Optional means no schedule has this id (404); otherwise the updated schedule is
        // returned.
        Optional<PulseSchedule> maybe = service.pause(id);
        if (maybe.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Schedule not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(maybe.get()));
    }

    private void resumeSchedule(HttpExchange exchange, String id) throws IOException {
        Optional<PulseSchedule> maybe = service.resume(id);
        if (maybe.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Schedule not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(maybe.get()));
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    static Map<String, Object> toJson(PulseSchedule s) {
        // A LinkedHashMap is used because Map.of rejects null values and loses order; timestamps
        // are sent as epoch milliseconds, and nextRunAt and lastRunAt are null when unset.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id());
        m.put("name", s.name());
        m.put("pipelineId", s.pipelineId());
        m.put("topic", s.topic());
        m.put("kind", s.kind().name());
        m.put("expression", s.expression());
        m.put("timezone", s.timezone());
        m.put("payload", s.payload());
        m.put("status", s.status());
        m.put("createdAt", s.createdAt().toEpochMilli());
        m.put("updatedAt", s.updatedAt().toEpochMilli());
        m.put("nextRunAt", s.nextRunAt() == null ? null : s.nextRunAt().toEpochMilli());
        m.put("lastRunAt", s.lastRunAt() == null ? null : s.lastRunAt().toEpochMilli());
        return m;
    }

    private static String str(Map<String, Object> json, String key) {
        // Returns null for a missing key or a JSON null, otherwise String.valueOf of the value.
        Object v = json.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
