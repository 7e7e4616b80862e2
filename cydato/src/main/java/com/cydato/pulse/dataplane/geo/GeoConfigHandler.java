/*
 * Serves the geo-replication admin HTTP API by turning requests under one path prefix into calls
 * on a GeoBridge. registerRoutes stores the server and mounts dispatch. dispatch checks permission
 * and the caller's identity, matches the path tail and method, and hands off to one handler.
 * Mutating handlers parse a JSON body with readJson and the require helpers, call the bridge,
 * record an audit entry, then reply with the new value. Handlers write only success responses;
 * exceptions from the bridge or the parsers are turned into HTTP statuses by a single catch chain
 * in dispatch.
 */
package com.cydato.pulse.dataplane.geo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geo-replication configuration routes under {@code /api/pulse/geo/*}.
 *
 * <p>Routes:
 * <ul>
 *   <li>{@code GET /api/pulse/geo/status} — bridge name, enabled flag, local region id, mode,
 *       conflict strategy, pending events, resolved conflicts, replication lag per region</li>
 *   <li>{@code GET /api/pulse/geo/regions} — list known regions with node count, primary and local flags, host/port</li>
 *   <li>{@code POST /api/pulse/geo/regions} — register a new region (host/port for dial)</li>
 *   <li>{@code DELETE /api/pulse/geo/regions/{regionId}} — drop a region</li>
 *   <li>{@code POST /api/pulse/geo/regions/{regionId}/promote} — promote a region as primary</li>
 *   <li>{@code PUT /api/pulse/geo/mode} — body {@code {"mode":"ACTIVE_ACTIVE"}}</li>
 *   <li>{@code PUT /api/pulse/geo/strategy} — body {@code {"strategy":"VECTOR_CLOCK"}}</li>
 * </ul>
 *
 * <p>All endpoints require the caller to hold
 * {@code org.admin.geo-configure}. With {@link NoopGeoBridge} linked,
 * mutation calls return HTTP 501 and the {@code GEO_ENTERPRISE_ONLY} error
 * code; GET endpoints continue to serve the disabled placeholders.
 */
public final class GeoConfigHandler {

    private static final Logger log = LoggerFactory.getLogger(GeoConfigHandler.class);

    /**
     * Shared by all requests and used only to read request bodies into maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The trailing slash matters: tails are cut at exactly this length, so /api/pulse/geo/status
     * yields the tail status.
     */
    private static final String PREFIX = "/api/pulse/geo/";

    private final GeoBridge bridge;
    private final AuditStore auditLog;
    /**
     * Written by registerRoutes and read by request threads; volatile makes the assignment visible
     * to them, and dispatch copies it to a local before testing it.
     */
    private volatile PulseHttpServer server;

    public GeoConfigHandler(GeoBridge bridge, AuditStore auditLog) {
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Stores the server before mounting the route, so dispatch can consult it for permission
     * checks as soon as requests arrive.
     */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PREFIX, this::dispatch);
    }

    public void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A missing method is treated as GET, and others are upper-cased so the matching below
        // ignores case.
        String method = exchange.getRequestMethod() == null ? "GET" : exchange.getRequestMethod().toUpperCase();
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found", "path", path));
            return;
        }
        // For /api/pulse/geo/regions/eu-west/promote the tail is regions/eu-west/promote.
        String tail = path.substring(PREFIX.length());
        PulseHttpServer srv = server;
        // The resource label is geo: plus the tail, e.g. geo:regions/eu-west/promote; when the
        // check returns false, dispatch stops without writing a response of its own.
        if (srv != null && !srv.requirePermission(exchange, "org.admin.geo-configure", "geo:" + tail)) {
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        // Audit entries below need the caller, and a caller without an org id is rejected the same
        // way as no caller at all.
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        // Routes are tested in order; the first match handles the request and returns, and
        // anything unmatched falls through to the 404 at the end.
        try {
            if (tail.equals("status") && "GET".equals(method)) {
                handleStatus(exchange);
                return;
            }
            if (tail.equals("regions") && "GET".equals(method)) {
                handleListRegions(exchange);
                return;
            }
            if (tail.equals("regions") && "POST".equals(method)) {
                handleRegisterRegion(exchange, caller);
                return;
            }
            // A single-segment tail such as regions/eu-west only accepts DELETE; a multi-segment
            // tail is only valid when it ends in /promote.
            if (tail.startsWith("regions/")) {
                String rest = tail.substring("regions/".length());
                // The tail regions/ with nothing after it also lands here and gets the 400,
                // because it cannot end with /promote.
                if (rest.isBlank() || rest.contains("/")) {
                    if (rest.endsWith("/promote")) {
                        // For regions/eu-west/promote, rest is eu-west/promote and regionId
                        // becomes eu-west.
                        String regionId = rest.substring(0, rest.length() - "/promote".length());
                        if ("POST".equals(method)) {
                            handlePromote(exchange, caller, regionId);
                            return;
                        }
                        PulseHttpServer.sendJsonResponse(exchange, 405,
                                Map.of("error", "Method not allowed", "allow", "POST"));
                        return;
                    }
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid region path", "tail", tail));
                    return;
                }
                if ("DELETE".equals(method)) {
                    handleUnregisterRegion(exchange, caller, rest);
                    return;
                }
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed", "allow", "DELETE"));
                return;
            }
            if (tail.equals("mode") && "PUT".equals(method)) {
                handleSetMode(exchange, caller);
                return;
            }
            if (tail.equals("strategy") && "PUT".equals(method)) {
                handleSetStrategy(exchange, caller);
                return;
            }
            // Unknown tails and known tails with the wrong method both end here, e.g. GET on mode.
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown geo endpoint", "tail", tail, "method", method));
        } catch (GeoBridgeUnsupportedException unsupported) {
            // Bridges that lack replication support throw this from their mutators, and the 501
            // tells the client the feature is absent rather than that the request was malformed.
            PulseHttpServer.sendJsonResponse(exchange, 501,
                    Map.of("error", unsupported.getMessage(), "errorCode", "GEO_ENTERPRISE_ONLY"));
        } catch (IllegalStateException notAttached) {
            // An IllegalStateException raised during handling is reported as 503 with the
            // GEO_NOT_READY code.
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", notAttached.getMessage(), "errorCode", "GEO_NOT_READY"));
        } catch (IllegalArgumentException badInput) {
            // Covers validation failures from requireString, requireIntInRange and the enum
            // parsing, plus any IllegalArgumentException from the bridge. Malformed JSON is not
            // caught here: Jackson raises an IOException, which propagates out of dispatch.
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badInput.getMessage()));
        }
    }

    /**
     * LinkedHashMap keeps the insertion order in the JSON output. getMode and getConflictStrategy
     * must return non-null values, or name() throws.
     */
    private void handleStatus(HttpExchange exchange) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("implementation", bridge.name());
        body.put("enabled", bridge.isEnabled());
        body.put("localRegionId", bridge.localRegionId());
        body.put("mode", bridge.getMode().name());
        body.put("conflictStrategy", bridge.getConflictStrategy().name());
        body.put("totalPendingEvents", bridge.totalPendingEvents());
        body.put("totalConflictsResolved", bridge.totalConflictsResolved());
        body.put("replicationLagMsByRegion", bridge.replicationLagMsByRegion());
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private void handleListRegions(HttpExchange exchange) throws IOException {
        List<GeoBridge.RegionInfo> regions = bridge.listRegions();
        // Rows use LinkedHashMap rather than Map.of because host and port may be null, which
        // Map.of rejects.
        List<Map<String, Object>> out = new ArrayList<>(regions.size());
        for (GeoBridge.RegionInfo r : regions) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("regionId", r.regionId());
            row.put("nodeCount", r.nodeCount());
            row.put("primary", r.primary());
            row.put("local", r.local());
            row.put("host", r.host());
            row.put("port", r.port());
            out.add(row);
        }
        // Map.of here needs a non-null localRegionId; count is the number of rows, e.g. 0 when the
        // bridge knows no regions.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "localRegionId", bridge.localRegionId(),
                "count", Integer.valueOf(out.size()),
                "regions", out));
    }

    private void handleRegisterRegion(HttpExchange exchange, JwtClaims caller) throws IOException {
        // An empty body parses to an empty map, so the first requireString call reports regionId
        // as missing.
        Map<String, Object> body = readJson(exchange);
        String regionId = requireString(body, "regionId");
        String host = requireString(body, "host");
        int port = requireIntInRange(body, "port", 1, 65535);
        // The audit entry is written only after the bridge call returns; if the call throws,
        // nothing is recorded and the catch chain in dispatch picks the status.
        bridge.registerRegion(regionId, host, port);
        auditLog.record(caller.userId(), "GEO_REGION_REGISTERED",
                "regionId=" + regionId + " host=" + host + " port=" + port, true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("regionId", regionId, "host", host, "port", Integer.valueOf(port), "outcome", "OK"));
    }

    /**
     * The regionId is the raw path segment; it is not trimmed or validated here.
     */
    private void handleUnregisterRegion(HttpExchange exchange, JwtClaims caller, String regionId) throws IOException {
        bridge.unregisterRegion(regionId);
        auditLog.record(caller.userId(), "GEO_REGION_UNREGISTERED",
                "regionId=" + regionId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("regionId", regionId, "outcome", "OK"));
    }

    /**
     * The regionId is the path text before /promote; this handler follows the same call, audit,
     * respond order as the other mutators.
     */
    private void handlePromote(HttpExchange exchange, JwtClaims caller, String regionId) throws IOException {
        bridge.promotePrimary(regionId);
        auditLog.record(caller.userId(), "GEO_PRIMARY_PROMOTED",
                "regionId=" + regionId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("regionId", regionId, "outcome", "OK"));
    }

    private void handleSetMode(HttpExchange exchange, JwtClaims caller) throws IOException {
        Map<String, Object> body = readJson(exchange);
        String raw = requireString(body, "mode");
        GeoBridge.Mode parsed;
        try {
            // valueOf is exact and case-sensitive, so active_active fails; the rethrown message
            // lists the accepted names and reaches the client as a 400.
            parsed = GeoBridge.Mode.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid mode: " + raw
                    + " (allowed: DISABLED, ACTIVE_PASSIVE, ACTIVE_ACTIVE)");
        }
        bridge.setMode(parsed);
        auditLog.record(caller.userId(), "GEO_MODE_CHANGED",
                "mode=" + parsed, true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("mode", parsed.name(), "outcome", "OK"));
    }

    private void handleSetStrategy(HttpExchange exchange, JwtClaims caller) throws IOException {
        Map<String, Object> body = readJson(exchange);
        String raw = requireString(body, "strategy");
        GeoBridge.ConflictStrategy parsed;
        try {
            // Same exact-name parsing as the mode handler, e.g. vector_clock is rejected with the
            // list of allowed values.
            parsed = GeoBridge.ConflictStrategy.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid strategy: " + raw
                    + " (allowed: LAST_WRITER_WINS, VECTOR_CLOCK)");
        }
        bridge.setConflictStrategy(parsed);
        auditLog.record(caller.userId(), "GEO_STRATEGY_CHANGED",
                "strategy=" + parsed, true);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("strategy", parsed.name(), "outcome", "OK"));
    }

    /**
     * Reads the whole body and returns an empty map for zero bytes. Otherwise it decodes the bytes
     * as UTF-8 and requires a JSON object, so an array or bad syntax raises an IOException. The
     * try-with-resources closes the request stream in both cases.
     */
    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            if (raw.length == 0) {
                return Map.of();
            }
            return MAPPER.readValue(new String(raw, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
        }
    }

    /**
     * Accepts only non-blank string values and returns them trimmed, so " eu-west " becomes
     * eu-west; numbers, null and absent keys are rejected with a 400.
     */
    private static String requireString(Map<String, Object> body, String key) {
        Object v = body.get(key);
        if (v instanceof String s && !s.isBlank()) {
            return s.trim();
        }
        throw new IllegalArgumentException("Missing or blank required field: " + key);
    }

    private static int requireIntInRange(Map<String, Object> body, String key, int min, int max) {
        Object v = body.get(key);
        int n;
        // JSON numbers are narrowed with intValue, so 443.7 becomes 443 before the range check.
        if (v instanceof Number num) {
            n = num.intValue();
        } else if (v instanceof String s) {
            try {
                n = Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid integer for field " + key + ": " + s);
            }
        } else {
            throw new IllegalArgumentException("Missing required integer field: " + key);
        }
        // Bounds are inclusive: with 1 and 65535, port 0 fails with the message port out of range
        // [1,65535]: 0.
        if (n < min || n > max) {
            throw new IllegalArgumentException(key + " out of range [" + min + "," + max + "]: " + n);
        }
        return n;
    }
}
