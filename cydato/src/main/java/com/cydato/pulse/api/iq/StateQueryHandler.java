/*
 * Serves read-only HTTP queries over an agent's state. dispatch checks the method, the caller and
 * the permission, splits the path after the prefix into an agent id and a sub-path, and hands off
 * to one handler per sub-path. Each handler calls the shared InteractiveQueryFacade, writes an
 * audit record under the caller's userId, and answers with a JSON map built in insertion order.
 * The as_of, diff and replay handlers turn time specs into epoch millis through TimeResolver,
 * using one clock reading per request. The POST query handler parses a JSON body, including a
 * recursive filter tree, into a QueryRequest.
 */
package com.cydato.pulse.api.iq;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for the Pulse Interactive Query surface.
 *
 * <h3>Access</h3>
 * Accepts GET and POST, gated by either {@code agent.read} or the legacy
 * admin/member/viewer role set. Every request is recorded in the audit log
 * under the caller's userId.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state} — summary</li>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state/value/{key}} — single
 *       lookup</li>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state/scan?start=&end=&limit=}
 *       — paginated range scan</li>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state/keys?start=&end=&limit=}
 *       — paginated keys-only</li>
 *   <li>{@code POST /api/pulse/iq/agents/{agentId}/state/query} — filtered
 *       range scan + GROUP BY</li>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state/value/{key}?as_of=...}
 *       — point-in-time lookup</li>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state/diff/{key}?from=...&to=...}
 *       — diff for a key inside a time window.
 *       Defaults {@code from=-1h}, {@code to=now}</li>
 *   <li>{@code GET /api/pulse/iq/agents/{agentId}/state/replay/{key}?from=...&to=...&limit=}
 *       — historical events for a key inside a time window</li>
 * </ul>
 *
 * <h3>Response shapes</h3>
 * Every success returns a JSON body. Time-travel success bodies echo the
 * resolved epoch-millis times so callers can confirm what window was queried.
 *
 * <h3>Error responses</h3>
 * <ul>
 *   <li>{@code 404} when the agent has no queryable state.</li>
 *   <li>{@code 404} when reaching {@code as_of}/{@code diff}/{@code replay}
 *       on a server with time-travel disabled.</li>
 *   <li>{@code 400} when an {@code as_of}/{@code from}/{@code to} value
 *       can't be parsed by {@link TimeResolver}.</li>
 * </ul>
 */
public final class StateQueryHandler {

    private static final Logger log = LoggerFactory.getLogger(StateQueryHandler.class);

    /**
     * Route prefix, which ends with a slash. dispatch strips it to find the agent id, so
     * /api/pulse/iq/agents/a1/state leaves the remainder a1/state.
     */
    private static final String PREFIX = "/api/pulse/iq/agents/";

    /**
     * Shared Jackson mapper, used only to parse POST bodies into a plain map. It is never
     * reconfigured here, so concurrent readValue calls can share it.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper();

    /**
     * Source of every state read and of the time-travel switch; the constructor requires it to be
     * non-null.
     */
    private final InteractiveQueryFacade facade;
    /**
     * Gets one record per answered query, with a success flag. Requests rejected before a handler
     * runs write none (bad method, no user, bad path, bad JSON), and neither do time-spec or
     * time-travel rejections inside handlers.
     */
    private final AuditStore auditLog;
    /**
     * Set by registerRoutes. While it is null, dispatch skips the permission call and goes
     * straight to routing.
     */
    private PulseHttpServer server;

    /**
     * Both collaborators are mandatory; a null fails at once with a NullPointerException that
     * names the argument.
     */
    public StateQueryHandler(InteractiveQueryFacade facade, AuditStore auditLog) {
        this.facade = Objects.requireNonNull(facade, "facade");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Register the prefix route. Path-discriminated children
     * ({@code /state}, {@code /state/value/...}, {@code /state/scan}, etc.)
     * all dispatch through this single handler.
     */
    public void registerRoutes(PulseHttpServer server) {
        // Stored before the route goes live, so the first dispatched request already sees the
        // server for the permission check.
        this.server = server;
        server.addRoute(PREFIX, this::dispatch);
    }

    /**
     * Package-private entry that runs the full dispatch on a hand-built exchange; without
     * registerRoutes the server field stays null and no permission call is made.
     */
    void dispatchForTest(HttpExchange exchange) throws IOException {
        dispatch(exchange);
    }

    /**
     * Checks run in a fixed order: method (405), user (401), permission, path shape (404/400),
     * then routing. Each failure reports the earliest problem, and no handler runs for a rejected
     * request.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        String httpMethod = exchange.getRequestMethod();
        if (!"GET".equalsIgnoreCase(httpMethod) && !"POST".equalsIgnoreCase(httpMethod)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // A null caller means no authenticated identity for this request. It is rejected here
        // because every audit record later uses user.userId().
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Permission check with legacy-role fallback.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, "agent.read", exchange.getRequestURI().getPath(),
                PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER, PulseUser.PulseRole.VIEWER)) {
            // On refusal the handler returns without writing anything itself, so any reply is left
            // to requirePermissionOrLegacyRoles.
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // Any path reaching this handler without the prefix gets 404 before substring is taken
        // from it.
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }

        // <agentId> is the segment immediately after the prefix; anything beyond
        // is the IQ sub-path (/state, /state/value/..., etc.).
        String remainder = path.substring(PREFIX.length());
        // The first slash after the prefix splits agent id from sub-path. For example,
        // a1/state/scan gives slash 2, agentId a1 and sub state/scan. A remainder with no slash
        // (a1) gives -1 and a leading slash (/state) gives 0; both get 400.
        int slash = remainder.indexOf('/');
        if (slash <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Path must be /api/pulse/iq/agents/{agentId}/state[/...]"));
            return;
        }
        String agentId = remainder.substring(0, slash);
        String sub = remainder.substring(slash + 1);
        // A slash at index 1 or later can still leave an id made only of whitespace, such as a
        // single decoded space; isBlank rejects that case.
        if (agentId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Agent ID required"));
            return;
        }

        // The query string is decoded once here for all GET handlers; the POST query handler
        // ignores it and reads the JSON body instead.
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean isPost = "POST".equalsIgnoreCase(httpMethod);

        // /state/query is POST-only (the body carries the filter expression).
        // Reject GET on that path with a 405.
        if ("state/query".equals(sub)) {
            if (!isPost) {
                PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "/state/query requires POST"));
                return;
            }
            handleQuery(exchange, user, agentId);
            return;
        }

        // Reached only when sub is not state/query, so every other POST ends here with 405 before
        // any handler or facade call.
        if (isPost) {
            // POST on any other path is not supported.
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "POST is only supported on /state/query"));
            return;
        }

        // state, state/scan and state/keys need an exact match, so state/ with a trailing slash
        // falls through to 404. The diff, replay and value prefixes take everything after them as
        // the key, slashes included, so state/value/a/b looks up key a/b. The three prefixes do
        // not overlap, so their order does not change which handler runs.
        if ("state".equals(sub)) {
            handleSummary(exchange, user, agentId);
        } else if ("state/scan".equals(sub)) {
            handleScan(exchange, user, agentId, query);
        } else if ("state/keys".equals(sub)) {
            handleKeys(exchange, user, agentId, query);
        } else if (sub.startsWith("state/diff/")) {
            String key = sub.substring("state/diff/".length());
            handleDiff(exchange, user, agentId, key, query);
        } else if (sub.startsWith("state/replay/")) {
            String key = sub.substring("state/replay/".length());
            handleReplay(exchange, user, agentId, key, query);
        } else if (sub.startsWith("state/value/")) {
            String key = sub.substring("state/value/".length());
            handleGet(exchange, user, agentId, key, query);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown IQ sub-path: " + sub));
        }
    }

    // ── /state summary ──────────────────────────────────────────────────

    private void handleSummary(HttpExchange exchange, JwtClaims user, String agentId)
            throws IOException {
        // There is no queryable check here: whatever Summary the facade returns is audited as a
        // success and sent in its own toJson shape.
        InteractiveQueryFacade.Summary summary = facade.summary(agentId);
        auditLog.record(user.userId(), "IQ_SUMMARY", "agent:" + agentId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, summary.toJson());
    }

    // ── /state/value/{key} ──────────────────────────────────────────────

    /**
     * Single-key lookup. When the {@code as_of} query param is supplied,
     * performs a point-in-time read and echoes the resolved time as
     * {@code asOf}; otherwise reads the current state.
     */
    private void handleGet(HttpExchange exchange, JwtClaims user, String agentId,
                            String key, Map<String, String> query) throws IOException {
        // A blank as_of is treated like a missing one and means a current read, not a time-travel
        // read.
        String asOf = query.get("as_of");
        boolean timeTravel = (asOf != null && !asOf.isBlank());
        // Placeholder that is read only when timeTravel is true.
        long asOfMillis = 0L;

        if (timeTravel) {
            try {
                // resolve("now") = now; resolve("-5m") = now - 5min; etc.
                asOfMillis = TimeResolver.resolve(asOf, System.currentTimeMillis());
            } catch (IllegalArgumentException badSpec) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", badSpec.getMessage()));
                return;
            }
            // This is checked after parsing, so a malformed as_of gets 400 even when time travel
            // is off, and a well-formed one then gets 404 on such a server. Neither outcome writes
            // an audit record.
            if (!facade.timeTravelEnabled()) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                        "error", "Time-travel queries are not enabled on this server",
                        "agentId", agentId,
                        "key", key));
                return;
            }
        }

        // Both facade paths return the same Lookup type, so the queryable and present checks below
        // serve current and point-in-time reads alike.
        InteractiveQueryFacade.Lookup lookup = timeTravel
                ? facade.getAsOf(agentId, key, asOfMillis)
                : facade.get(agentId, key);

        // Not queryable is audited with success false, unlike the plain miss below.
        if (!lookup.queryable()) {
            auditLog.record(user.userId(), "IQ_GET_NOT_QUERYABLE",
                    "agent:" + agentId + " key:" + key, false);
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Agent has no queryable state",
                    "agentId", agentId,
                    "reason", "non-streaming or stopped"));
            return;
        }

        // A queryable agent without the key is a normal outcome: the caller gets 404, but the
        // audit records success true under IQ_GET_MISS.
        if (!lookup.present()) {
            auditLog.record(user.userId(), "IQ_GET_MISS",
                    "agent:" + agentId + " key:" + key, true);
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Key not found",
                    "agentId", agentId,
                    "key", key));
            return;
        }

        // Current reads are logged as IQ_GET_HIT and point-in-time reads as IQ_GET_AS_OF, so the
        // audit trail tells them apart.
        auditLog.record(user.userId(),
                timeTravel ? "IQ_GET_AS_OF" : "IQ_GET_HIT",
                "agent:" + agentId + " key:" + key, true);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("agentId", agentId);
        body.put("key", key);
        body.put("value", lookup.value());
        // asOf echoes the resolved millis, not the raw spec, so -5m comes back as the concrete
        // instant that was read.
        if (timeTravel) body.put("asOf", asOfMillis);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── /state/diff/{key} ───────────────────────────────────────────────

    /**
     * Diff for a single key inside a window. Defaults
     * {@code from=-1h}, {@code to=now}. Requires time-travel enabled.
     */
    private void handleDiff(HttpExchange exchange, JwtClaims user, String agentId,
                             String key, Map<String, String> query) throws IOException {
        // Unlike handleGet, the switch is checked before the time specs are parsed, so on a
        // disabled server even malformed from/to values get 404.
        if (!facade.timeTravelEnabled()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Time-travel queries are not enabled on this server"));
            return;
        }
        // One clock reading anchors both specs, so the defaults -1h and now are exactly 3,600,000
        // ms apart. For example, with now = 1,700,000,000,000, from resolves to 1,699,996,400,000
        // and to resolves to 1,700,000,000,000.
        long now = System.currentTimeMillis();
        long from;
        long to;
        try {
            from = TimeResolver.resolve(query.getOrDefault("from", "-1h"), now);
            to = TimeResolver.resolve(query.getOrDefault("to", "now"), now);
        } catch (IllegalArgumentException badSpec) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", badSpec.getMessage()));
            return;
        }

        // The audit is written only after diff returns; if the call throws, the exception leaves
        // dispatch and no record is written.
        InteractiveQueryFacade.Diff diff = facade.diff(agentId, key, from, to);
        auditLog.record(user.userId(), "IQ_DIFF",
                "agent:" + agentId + " key:" + key, true);
        // Starts from a copy of the facade's JSON so the echo fields can be added; any same-named
        // key in diff.toJson() is overwritten by the put calls below.
        Map<String, Object> body = new LinkedHashMap<>(diff.toJson());
        body.put("agentId", agentId);
        body.put("key", key);
        body.put("fromTs", from);
        body.put("toTs", to);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── /state/replay/{key} ─────────────────────────────────────────────

    /**
     * Historical events for a key inside a window.
     * Defaults {@code from=-1h}, {@code to=now}, {@code limit=100}.
     */
    private void handleReplay(HttpExchange exchange, JwtClaims user, String agentId,
                               String key, Map<String, String> query) throws IOException {
        // Same gate and order as handleDiff: a disabled server gets 404 before any spec is parsed.
        if (!facade.timeTravelEnabled()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Time-travel queries are not enabled on this server"));
            return;
        }
        long now = System.currentTimeMillis();
        long from;
        long to;
        try {
            from = TimeResolver.resolve(query.getOrDefault("from", "-1h"), now);
            to = TimeResolver.resolve(query.getOrDefault("to", "now"), now);
        } catch (IllegalArgumentException badSpec) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", badSpec.getMessage()));
            return;
        }
        // A missing, blank or non-numeric limit becomes 100; a negative or very large number is
        // passed to the facade unchanged.
        int limit = parseIntOrDefault(query.get("limit"), 100);

        InteractiveQueryFacade.Replay replay = facade.replay(agentId, key, from, to, limit);
        auditLog.record(user.userId(), "IQ_REPLAY",
                "agent:" + agentId + " key:" + key, true);
        // Same merge as the diff body: facade fields first, then the echoed agentId, key and
        // resolved window.
        Map<String, Object> body = new LinkedHashMap<>(replay.toJson());
        body.put("agentId", agentId);
        body.put("key", key);
        body.put("fromTs", from);
        body.put("toTs", to);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── /state/scan ─────────────────────────────────────────────────────

    private void handleScan(HttpExchange exchange, JwtClaims user, String agentId,
                             Map<String, String> query) throws IOException {
        // A missing start or end is passed to the facade as null and left out of the response
        // body.
        String start = query.get("start");
        String end = query.get("end");
        // A missing or unparseable limit becomes 0; the body echoes page.limitApplied() beside the
        // results, not this requested value.
        int requested = parseIntOrDefault(query.get("limit"), 0);
        // Computed from the caller's request before the facade runs, so the header reflects what
        // was asked for. For example, limit=5000 sets it whenever MAX_PAGE is below 5000.
        boolean clamped = requested > InteractiveQueryFacade.MAX_PAGE;

        InteractiveQueryFacade.Page page = facade.scan(agentId, start, end, requested);
        // Not queryable returns before the header is added, so a 404 never carries
        // X-Pulse-Pagination-Clamped.
        if (!page.queryable()) {
            auditLog.record(user.userId(), "IQ_SCAN_NOT_QUERYABLE", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Agent has no queryable state",
                    "agentId", agentId,
                    "reason", "non-streaming or stopped"));
            return;
        }

        if (clamped) {
            exchange.getResponseHeaders().add("X-Pulse-Pagination-Clamped", "true");
        }
        // Each Entry is turned into a plain map through its toJson, so the body holds only maps
        // and lists.
        List<Map<String, Object>> json = new ArrayList<>(page.entries().size());
        for (InteractiveQueryFacade.Entry e : page.entries()) {
            json.add(e.toJson());
        }
        // The audit detail records how many entries went back, not the limit that was asked for.
        auditLog.record(user.userId(), "IQ_SCAN",
                "agent:" + agentId + " returned:" + json.size(), true);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("agentId", agentId);
        body.put("entries", json);
        body.put("count", json.size());
        body.put("truncated", page.truncated());
        body.put("limitApplied", page.limitApplied());
        if (start != null) body.put("start", start);
        if (end != null) body.put("end", end);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── /state/keys ─────────────────────────────────────────────────────

    private void handleKeys(HttpExchange exchange, JwtClaims user, String agentId,
                             Map<String, String> query) throws IOException {
        String start = query.get("start");
        String end = query.get("end");
        // Same parameter handling as handleScan: absent bounds are null, a bad limit becomes 0,
        // and clamping is judged against MAX_PAGE before the call.
        int requested = parseIntOrDefault(query.get("limit"), 0);
        boolean clamped = requested > InteractiveQueryFacade.MAX_PAGE;

        InteractiveQueryFacade.KeysPage page = facade.keys(agentId, start, end, requested);
        // Same 404 and failure audit as scan, again before any clamp header is added.
        if (!page.queryable()) {
            auditLog.record(user.userId(), "IQ_KEYS_NOT_QUERYABLE", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Agent has no queryable state",
                    "agentId", agentId,
                    "reason", "non-streaming or stopped"));
            return;
        }

        if (clamped) {
            exchange.getResponseHeaders().add("X-Pulse-Pagination-Clamped", "true");
        }
        auditLog.record(user.userId(), "IQ_KEYS",
                "agent:" + agentId + " returned:" + page.keys().size(), true);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("agentId", agentId);
        // The facade's key list goes out as is, with count taken from its size.
        body.put("keys", page.keys());
        body.put("count", page.keys().size());
        body.put("truncated", page.truncated());
        body.put("limitApplied", page.limitApplied());
        if (start != null) body.put("start", start);
        if (end != null) body.put("end", end);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── /state/query (POST) ─────────────────────────────────────────────

    /**
     * Filtered range scan + optional GROUP BY aggregate. Body shape:
     * <pre>
     * {
     *   "start": "...",            // optional key-range lower bound
     *   "end":   "...",            // optional key-range upper bound
     *   "limit": 100,              // optional row cap
     *   "filter": { ... },         // optional FilterExpression tree
     *   "projection": ["a","b"],   // optional output-row fields
     *   "groupBy":    "fieldName"  // optional aggregate field
     * }
     * </pre>
     */
    private void handleQuery(HttpExchange exchange, JwtClaims user, String agentId)
            throws IOException {
        // The body is read before any validation. A null or blank body is treated as an empty
        // object, which gives a query with every option absent: no bounds, limit 0, no filter,
        // projection or groupBy.
        String raw = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> body;
        try {
            body = (raw == null || raw.isBlank())
                    ? Map.of()
                    : MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ex) {
            // Any parse failure, including a top-level array or scalar that cannot map to an
            // object, becomes 400 with the parser message appended.
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON body: " + ex.getMessage()));
            return;
        }

        String start;
        String end;
        try {
            // The casts accept a missing or JSON null value as null. A number, array or object
            // here throws ClassCastException and is answered with 400.
            start = (String) body.get("start");
            end = (String) body.get("end");
        } catch (ClassCastException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "start and end must be strings"));
            return;
        }
        // Only JSON numbers count: 25 gives 25, 12.7 is cut to 12 by intValue, and a string such
        // as "25" or a missing limit gives 0.
        int requested = body.get("limit") instanceof Number n ? n.intValue() : 0;
        // Same clamp test as the GET pages, judged on the requested value.
        boolean clamped = requested > InteractiveQueryFacade.MAX_PAGE;

        InteractiveQueryFacade.FilterExpression filter = null;
        Object filterRaw = body.get("filter");
        // A filter that is not a JSON object, such as a string or array, is ignored and the query
        // runs unfiltered; only an object tree is parsed and can be rejected.
        if (filterRaw instanceof Map<?, ?> filterMap) {
            try {
                filter = parseFilterExpression(filterMap);
            } catch (IllegalArgumentException ex) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", ex.getMessage()));
                return;
            }
        }

        List<String> projection = null;
        Object projRaw = body.get("projection");
        // Non-string elements are dropped silently, so ["a", 1, "b"] becomes [a, b]. An empty
        // array gives an empty list, which differs from the null used when projection is absent or
        // not an array.
        if (projRaw instanceof List<?> projList) {
            projection = new ArrayList<>();
            for (Object o : projList) {
                if (o instanceof String s) projection.add(s);
            }
        }

        String groupBy;
        try {
            // Checked after filter and projection, so a bad filter is reported before a non-string
            // groupBy.
            groupBy = (String) body.get("groupBy");
        } catch (ClassCastException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "groupBy must be a string"));
            return;
        }

        // Each option the body left out reaches the request as null, except limit, which is 0.
        InteractiveQueryFacade.QueryRequest req = new InteractiveQueryFacade.QueryRequest(
                start, end, requested, filter, projection, groupBy);
        InteractiveQueryFacade.QueryResult result = facade.query(agentId, req);

        // Same not-queryable 404 as scan and keys, audited as a failure before any clamp header.
        if (!result.queryable()) {
            auditLog.record(user.userId(), "IQ_QUERY_NOT_QUERYABLE", "agent:" + agentId, false);
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Agent has no queryable state",
                    "agentId", agentId,
                    "reason", "non-streaming or stopped"));
            return;
        }

        if (clamped) {
            exchange.getResponseHeaders().add("X-Pulse-Pagination-Clamped", "true");
        }
        // The action name splits grouped from plain queries, and the detail carries the scanned
        // and matched counts from the result.
        auditLog.record(user.userId(),
                result.grouped() ? "IQ_QUERY_GROUPED" : "IQ_QUERY",
                "agent:" + agentId
                        + " scanned:" + result.totalScanned()
                        + " matched:" + result.matchedCount(),
                true);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("agentId", agentId);
        // Grouped results use groups/groupCount in place of entries/count; the scan statistics
        // after the branch appear in both shapes.
        if (result.grouped()) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (InteractiveQueryFacade.GroupCount g : result.groups()) {
                groups.add(g.toJson());
            }
            response.put("groups", groups);
            response.put("groupCount", groups.size());
        } else {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (InteractiveQueryFacade.Entry e : result.entries()) {
                entries.add(e.toJson());
            }
            response.put("entries", entries);
            response.put("count", entries.size());
        }
        response.put("totalScanned", result.totalScanned());
        response.put("matchedCount", result.matchedCount());
        response.put("truncated", result.truncated());
        response.put("limitApplied", result.limitApplied());
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Lenient integer parse shared by the GET handlers. Null, blank or non-numeric input returns
     * the fallback, surrounding spaces are trimmed, and values beyond int range also fall back.
     * For example, " 25 " gives 25, "abc" gives the fallback and "-3" gives -3.
     */
    private static int parseIntOrDefault(String s, int fallback) {
        if (s == null || s.isBlank()) return fallback;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException nfe) {
            return fallback;
        }
    }

    /**
     * Builds a FilterExpression tree recursively from the decoded JSON map. For example,
     * {and:[{field:x,op:eq,value:1},{not:{field:y}}]} becomes And of Comparison(x, eq, 1) and
     * Not(Comparison(y, null, null)).
     */
    private static InteractiveQueryFacade.FilterExpression parseFilterExpression(Map<?, ?> node) {
        // Disambiguate by the discriminator key. A node that has exactly one of
        // {field, and, or, not} is unambiguous; if zero or multiple are present
        // we reject early to avoid silent surprises.
        boolean hasField = node.containsKey("field");
        boolean hasAnd = node.containsKey("and");
        boolean hasOr = node.containsKey("or");
        boolean hasNot = node.containsKey("not");
        // Presence is tested with containsKey, so a key whose JSON value is null still counts:
        // {field: null, and: []} has two discriminators and is rejected.
        int discriminators = (hasField ? 1 : 0) + (hasAnd ? 1 : 0) + (hasOr ? 1 : 0) + (hasNot ? 1 : 0);
        if (discriminators == 0) {
            throw new IllegalArgumentException(
                    "filter must carry one of: field, and, or, not");
        }
        if (discriminators > 1) {
            throw new IllegalArgumentException(
                    "filter cannot mix discriminators (field/and/or/not) at the same level");
        }

        if (hasField) {
            // This parser does not check op or value; either may be null in the Comparison it
            // returns.
            String field = (String) node.get("field");
            // A field key that is present but null or blank fails here, and handleQuery answers
            // the IllegalArgumentException with 400.
            if (field == null || field.isBlank()) {
                throw new IllegalArgumentException("filter.field is required");
            }
            String op = (String) node.get("op");
            Object value = node.get("value");
            return new InteractiveQueryFacade.FilterExpression.Comparison(field, op, value);
        }
        if (hasAnd) {
            // and/or take a JSON array of sub-filters; parseClauseList recurses into each element.
            return new InteractiveQueryFacade.FilterExpression.And(parseClauseList(node.get("and"), "and"));
        }
        if (hasOr) {
            return new InteractiveQueryFacade.FilterExpression.Or(parseClauseList(node.get("or"), "or"));
        }
        // hasNot
        Object inner = node.get("not");
        // not takes a single object, not an array, and wraps its one parsed child.
        if (!(inner instanceof Map<?, ?> innerMap)) {
            throw new IllegalArgumentException("filter.not must be a JSON object");
        }
        return new InteractiveQueryFacade.FilterExpression.Not(parseFilterExpression(innerMap));
    }

    /**
     * An empty array is accepted and gives an empty clause list. Errors name the position: a
     * string as the second element of an or gives filter.or[1] must be a JSON object.
     */
    private static List<InteractiveQueryFacade.FilterExpression> parseClauseList(Object raw, String discriminator) {
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException("filter." + discriminator + " must be a JSON array");
        }
        List<InteractiveQueryFacade.FilterExpression> clauses = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (!(item instanceof Map<?, ?> itemMap)) {
                throw new IllegalArgumentException(
                        "filter." + discriminator + "[" + i + "] must be a JSON object");
            }
            clauses.add(parseFilterExpression(itemMap));
        }
        return clauses;
    }

    /**
     * Decodes the raw query string into a map kept in order of first appearance. For example,
     * limit=5&flag&start=a%2Fb gives limit 5, flag mapped to an empty string, and start a/b. A
     * repeated name keeps its last value. URLDecoder turns + into a space, so a relative spec like
     * +1h must be sent as %2B1h.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return out;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                // A name with no equals sign is kept with an empty value rather than dropped.
                out.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            } else {
                String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.put(k, v);
            }
        }
        return out;
    }
}
