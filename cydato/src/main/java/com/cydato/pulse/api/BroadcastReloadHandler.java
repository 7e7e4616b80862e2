/*
 * Reloads the broadcast-join operators registered for one agent with records sent as JSON.
 * handleReload checks login and POST, takes the agent id from between the route prefix and suffix,
 * and checks pipeline:operate on that agent. It then parses the body into upsert and delete
 * records via parseRecords and calls reload on one named operator or on each of the agent's
 * operators from the BroadcastJoinRegistry. toSerializable turns parsed JSON values into
 * Serializable copies the records can carry. A bounded-size failure stops the work and reports
 * which operators were already reloaded.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.operators.BroadcastJoinOperator;
import com.cydato.agent.stream.operators.BroadcastJoinRegistry;
import com.cydato.agent.stream.operators.BroadcastRefreshSource;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint that reloads an agent's broadcast-join operators.
 *
 * <h3>Endpoint</h3>
 * {@code POST /api/pulse/streaming/{agentId}/broadcast/reload}
 *
 * <h3>Body</h3>
 * <pre>
 * {
 *   "records": [
 *     { "key": "merchantA-2026-01-01", "value": { "rate": 1.25 } },
 *     { "key": "merchantA-2026-01-02", "value": { "rate": 1.27 } },
 *     { "key": "merchantA-2026-01-03", "tombstone": true }
 *   ],
 *   "operator": "fx-rates"   // optional — defaults to "every operator on this agent"
 * }
 * </pre>
 *
 * <h3>Permission</h3>
 * Requires {@code pipeline:operate} on the target agent.
 *
 * <h3>Bounded-size</h3>
 * If a reload would exceed an operator's bounded size the endpoint returns
 * {@code 413 Payload Too Large}, listing the operators already reloaded.
 */
public final class BroadcastReloadHandler {

    private static final Logger log = LoggerFactory.getLogger(BroadcastReloadHandler.class);
    /**
     * Shared by all requests; an ObjectMapper is thread-safe once configured, and this one is
     * never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String ROUTE_PREFIX = "/api/pulse/streaming/";
    private static final String ROUTE_SUFFIX = "/broadcast/reload";

    /** The permission the caller must hold to issue a reload. */
    private static final String PERMISSION = "pipeline:operate";

    /**
     * Looked up per request for the name-to-operator map of one agent.
     */
    private final BroadcastJoinRegistry registry;
    /**
     * Written by registerRoutes or attachServer; while it is null the permission check is skipped.
     */
    private volatile PulseHttpServer server;

    public BroadcastReloadHandler() {
        // Falls back to the process-wide registry instance.
        this(BroadcastJoinRegistry.getInstance());
    }

    /** Uses the given registry instead of the shared instance. */
    BroadcastReloadHandler(BroadcastJoinRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /** Register the {@code /api/pulse/streaming/} route prefix with the server. */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // The whole /api/pulse/streaming/ prefix is routed here, so handleReload itself must
        // reject paths that don't end in the reload suffix.
        server.addRoute(ROUTE_PREFIX, this::handleReload);
    }

    /** Attach a server reference for permission checks. */
    public void attachServer(PulseHttpServer server) {
        // Unlike registerRoutes, this adds no route and accepts null, which turns the permission
        // check off.
        this.server = server;
    }

    /**
     * Handle POST /api/pulse/streaming/{agentId}/broadcast/reload.
     */
    public void handleReload(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(ROUTE_PREFIX) || !path.endsWith(ROUTE_SUFFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Use POST " + ROUTE_PREFIX + "{agentId}" + ROUTE_SUFFIX));
            return;
        }
        // For /api/pulse/streaming/agent-7/broadcast/reload the id is "agent-7". The length guard
        // covers a prefix and suffix that overlap: /api/pulse/streaming/broadcast/reload is 37
        // characters, below 21 + 17 = 38, so the id becomes empty instead of substring throwing,
        // and the next check answers 400.
        String agentId = path.length() < ROUTE_PREFIX.length() + ROUTE_SUFFIX.length() ? ""
                : path.substring(ROUTE_PREFIX.length(), path.length() - ROUTE_SUFFIX.length());
        // Ids spanning more than one segment, such as "a/b", are rejected.
        if (agentId.isBlank() || agentId.contains("/")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid agentId in path"));
            return;
        }

        // Auth — pipeline:operate on the agent.
        PulseHttpServer srv = server;
        // The volatile field is read once into a local. The resource checked is "agent:" plus the
        // id.
        if (srv != null && !srv.requirePermission(exchange, PERMISSION, "agent:" + agentId)) {
            return;
        }

        Map<String, Object> body;
        try (InputStream is = exchange.getRequestBody()) {
            byte[] raw = is.readAllBytes();
            if (raw.length == 0) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Empty body"));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = MAPPER.readValue(raw, Map.class);
            if (parsed == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Body must be a JSON object"));
                return;
            }
            body = parsed;
        } catch (Exception ioe) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed JSON: " + ioe.getMessage()));
            return;
        }

        Object recordsObj = body.get("records");
        // "records" must be a JSON array; the pattern variable exposes it as a raw list for
        // parseRecords.
        if (!(recordsObj instanceof List<?> rawList)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Body must contain a 'records' array"));
            return;
        }

        List<BroadcastRefreshSource.BroadcastRecord> records;
        try {
            records = parseRecords(rawList);
        } catch (IllegalArgumentException iae) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid record: " + iae.getMessage()));
            return;
        }

        // "operator" is used only when it is a string; any other type, or its absence, means every
        // operator on the agent.
        String opName = body.get("operator") instanceof String s ? s : null;

        Map<String, BroadcastJoinOperator> operators = registry.forAgent(agentId);
        if (operators.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "No broadcast operators registered for agent", "agentId", agentId));
            return;
        }

        // Names are added only after each reload succeeds, so a 413 can report partial progress.
        List<String> reloaded = new ArrayList<>();
        try {
            if (opName != null) {
                BroadcastJoinOperator op = operators.get(opName);
                if (op == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 404,
                            Map.of("error", "No broadcast operator named '" + opName + "' on agent " + agentId,
                                   "available", operators.keySet()));
                    return;
                }
                op.reload(records);
                reloaded.add(opName);
            } else {
                // Every operator gets the same record list, one at a time; a failure stops the
                // loop and leaves the earlier operators reloaded.
                for (Map.Entry<String, BroadcastJoinOperator> entry : operators.entrySet()) {
                    entry.getValue().reload(records);
                    reloaded.add(entry.getKey());
                }
            }
        } catch (BroadcastJoinOperator.BoundedSizeExceededException e) {
            log.warn("Broadcast reload refused for agent {}: {}", agentId, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 413,
                    Map.of("error", "Reload would exceed the operator's bounded size",
                            "agentId", agentId,
                            "attemptedBytes", e.attemptedBytes(),
                            "maxBytes", e.maxBytesAllowed(),
                            "reloaded", reloaded));
            return;
        }

        log.info("Broadcast reload OK — agent={} operators={} records={}", agentId, reloaded, records.size());
        // "operators" lists the reloaded names, while "reloaded" is their count and "records" the
        // number of parsed records.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "agentId", agentId,
                "operators", reloaded,
                "reloaded", reloaded.size(),
                "records", records.size()));
    }

    // ── Parsing helpers ──────────────────────────────────────────────────────

    /**
     * Parse the body's records array into
     * {@link BroadcastRefreshSource.BroadcastRecord} values. Supports two forms:
     *
     *   {@code { "key": "K", "value": {...} }} → upsert
     *   {@code { "key": "K", "tombstone": true }} → delete
     */
    static List<BroadcastRefreshSource.BroadcastRecord> parseRecords(List<?> raw) {
        // Entry index i appears in each error message, e.g. "entry[2].key missing or not a
        // string". The first bad entry aborts the whole parse, so nothing is reloaded.
        List<BroadcastRefreshSource.BroadcastRecord> out = new ArrayList<>(raw.size());
        int i = 0;
        for (Object obj : raw) {
            if (!(obj instanceof Map<?, ?> map)) {
                throw new IllegalArgumentException("entry[" + i + "] is not a JSON object");
            }
            Object keyObj = map.get("key");
            // The key must be a non-blank string; a numeric key is rejected.
            if (!(keyObj instanceof String key) || key.isBlank()) {
                throw new IllegalArgumentException("entry[" + i + "].key missing or not a string");
            }
            // Only a JSON true counts as a tombstone; false or the string "true" makes the entry
            // an upsert, which then needs "value".
            boolean tombstone = Boolean.TRUE.equals(map.get("tombstone"));
            if (tombstone) {
                out.add(BroadcastRefreshSource.BroadcastRecord.delete(key));
            } else {
                Object value = map.get("value");
                // A missing "value" and an explicit JSON null both fail here.
                if (value == null) {
                    throw new IllegalArgumentException(
                            "entry[" + i + "].value required for non-tombstone records");
                }
                Serializable ser = toSerializable(value);
                out.add(BroadcastRefreshSource.BroadcastRecord.upsert(key, ser));
            }
            i++;
        }
        return out;
    }

    /**
     * Coerce an arbitrary JSON-parsed object into something Serializable. Maps
     * and Lists are recursed so nested JSON ends up as HashMap / ArrayList copies
     * with String keys.
     */
    private static Serializable toSerializable(Object value) {
        // Null values nested inside maps and lists stay null in the copy.
        if (value == null) return null;
        // Maps and lists are excluded even when Serializable, so their contents are copied
        // recursively; strings, numbers and booleans pass through unchanged.
        if (value instanceof Serializable s
                && !(value instanceof Map<?, ?>) && !(value instanceof List<?>)) {
            return s;
        }
        if (value instanceof Map<?, ?> m) {
            HashMap<String, Object> copy = new HashMap<>(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Keys are converted with String.valueOf, and the HashMap copy does not keep the
                // JSON field order.
                copy.put(String.valueOf(e.getKey()), toSerializable(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> l) {
            ArrayList<Object> copy = new ArrayList<>(l.size());
            for (Object o : l) copy.add(toSerializable(o));
            return copy;
        }
        // Last-ditch — anything non-serializable becomes its toString().
        return String.valueOf(value);
    }

    /** Decodes a body as UTF-8 text. */
    String charset(byte[] body) {
        // The String constructor replaces malformed UTF-8 sequences with the replacement character
        // rather than throwing.
        return new String(body, StandardCharsets.UTF_8);
    }
}
