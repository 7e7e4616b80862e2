package com.cydato.pulse.metrics;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.JwtClaims;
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
 * {@code GET /api/pulse/streaming/agents/{agentId}/metrics} and the
 * {@code GET /api/pulse/streaming/agents/metrics} index.
 *
 * <p>This is the consumer-facing surface that pairs with
 * {@link StreamingMetricsCollector}: a caller fetches a snapshot for one
 * agent's output topic, with per-field time series and top keys.
 *
 * <p><b>Path strategy</b> — the handler is registered on the prefix
 * {@code /api/pulse/streaming/agents/}. The per-agent form carries an explicit
 * {@code /metrics} terminator; any other tail under the prefix gets a 404.
 *
 * <p><b>Auth</b>:
 * <ul>
 *   <li>The {@code org.admin.streaming-config} permission is checked through
 *       {@link PulseHttpServer#requirePermission} once the server is registered.</li>
 *   <li>401 when there's no caller on the exchange.</li>
 * </ul>
 *
 * <p>The handler does NOT expose DELETE / reset; this surface is read-only.
 * A {@code ?range=...} query param selects the response window and is parsed by
 * {@link StreamingMetricsCollector.RangeMinutes#parse}.
 */
public final class StreamingMetricsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(StreamingMetricsHandler.class);

    private static final String PREFIX = "/api/pulse/streaming/agents/";

    private final StreamingMetricsCollector collector;
    /** May be {@code null} — when this or {@link #activityProbe} is
     *  null, the per-agent endpoint is "streaming-collector only" and
     *  returns 404 for any agent the collector has no snapshot for. */
    private final PulseAgentManager agentManager;
    /** May be {@code null} — same fallback semantics as
     *  {@link #agentManager}. */
    private final AgentActivityProbe activityProbe;
    /** The shared {@link PulseHttpServer}; used to enforce permissions at the routing
     *  boundary (see {@link #registerRoutes}). */
    private volatile PulseHttpServer server;

    /** Streaming-collector data only, no activity-probe fallback. */
    public StreamingMetricsHandler(StreamingMetricsCollector collector) {
        this(collector, null, null);
    }

    public StreamingMetricsHandler(StreamingMetricsCollector collector,
                                   PulseAgentManager agentManager,
                                   AgentActivityProbe activityProbe) {
        this.collector = Objects.requireNonNull(collector, "collector");
        this.agentManager = agentManager;
        this.activityProbe = activityProbe;
    }

    /** Register the per-agent metrics route on the shared HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PREFIX, this::dispatch);
    }

    // ── Dispatcher ────────────────────────────────────────────────────────

    void dispatch(HttpExchange exchange) throws IOException {
        // A request with no method is treated as GET, so only an explicit non-GET method gets the
        // 405.
        String method = exchange.getRequestMethod() == null
                ? "GET" : exchange.getRequestMethod().toUpperCase();
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed",
                            "allow", "GET"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Guards against being handed a path outside the prefix; the substring below relies on the
        // path starting with PREFIX.
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Not found", "path", path));
            return;
        }
        // For "/api/pulse/streaming/agents/a1/metrics" the tail is "a1/metrics"; for
        // ".../agents/metrics" it is just "metrics".
        String tail = path.substring(PREFIX.length());
        // Permission gate; skipped until a server has been registered.
        PulseHttpServer srv = server;
        // The resource string carries the raw tail, e.g. "streaming-metrics:a1/metrics". When the
        // check returns false, this handler writes nothing further.
        if (srv != null && !srv.requirePermission(exchange,
                "org.admin.streaming-config", "streaming-metrics:" + tail)) {
            return;
        }
        // Runs after the permission gate, so without a registered server the caller check is the
        // only auth step.
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }
        // Both the bare and the trailing-slash form reach the index. An agent whose id is
        // "metrics" is still reachable as ".../metrics/metrics".
        if (tail.equals("metrics") || tail.equals("metrics/")) {
            handleIndex(exchange);
            return;
        }
        if (tail.endsWith("/metrics")) {
            // Strips the "/metrics" suffix, so "a1/metrics" gives "a1" and a tail of "/metrics"
            // gives a blank id.
            String agentId = tail.substring(0, tail.length() - "/metrics".length());
            // A slash in the id means extra path segments such as "a/b/metrics". These are refused
            // rather than treated as one id.
            if (agentId.isBlank() || agentId.contains("/")) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Invalid agent id"));
                return;
            }
            handlePerAgent(exchange, agentId);
            return;
        }
        // Any other tail under the prefix, including a bare agent id with no "/metrics", ends
        // here.
        PulseHttpServer.sendJsonResponse(exchange, 404,
                Map.of("error", "Unknown streaming-metrics endpoint",
                        "tail", tail));
    }

    /**
     * Aggregate summary across every streaming agent the collector knows about.
     *
     * <p>This is intentionally a SUMMARY ({@link
     * StreamingMetricsCollector#indexAll()} = running total counts + shape
     * cardinalities), NOT the full per-field time-series that
     * {@link #handlePerAgent} returns. Auth is the shared {@code dispatch} gate above.
     */
    private void handleIndex(HttpExchange exchange) throws IOException {
        // Builds one row per agent, with keys kept in insertion order. The top-level count always
        // equals the number of rows.
        java.util.List<StreamingMetricsCollector.AgentMetricsIndex> idx =
                collector.indexAll();
        java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>(idx.size());
        for (StreamingMetricsCollector.AgentMetricsIndex row : idx) {
            Map<String, Object> r = new java.util.LinkedHashMap<>();
            r.put("agentId", row.agentId());
            r.put("agentName", row.agentName());
            r.put("outputTopic", row.outputTopic());
            r.put("totalEvents", row.totalEvents());
            r.put("distinctFieldCount", row.distinctFieldCount());
            r.put("distinctKeyCount", row.distinctKeyCount());
            rows.add(r);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "count", rows.size(),
                "agents", rows));
    }

    private void handlePerAgent(HttpExchange exchange, String agentId) throws IOException {
        // A missing or malformed query gives null, and the null is passed on to RangeMinutes.parse
        // as-is.
        String rangeRaw = parseRangeParam(exchange.getRequestURI().getQuery());
        StreamingMetricsCollector.RangeMinutes range =
                StreamingMetricsCollector.RangeMinutes.parse(rangeRaw);
        StreamingMetricsCollector.AgentMetricsSnapshot snap =
                collector.snapshotFor(agentId, range);
        // The collector always wins. The probe is consulted only when the collector has no
        // snapshot for this agent id.
        if (snap != null) {
            // Headers must be added before sendJsonResponse sends the response headers, or they
            // are not delivered.
            exchange.getResponseHeaders().add("X-Pulse-Metrics-Source", "streaming-collector");
            PulseHttpServer.sendJsonResponse(exchange, 200, toJson(snap));
            return;
        }
        // Streaming collector has nothing — fall back to the activity probe,
        // looked up by the agent's name.
        if (activityProbe != null && agentManager != null) {
            String agentName = resolveAgentName(agentId);
            if (agentName != null) {
                // The probe is keyed by agent name, not id, and gets the parsed range as whole
                // minutes.
                AgentActivityProbe.AgentActivitySnapshot probeSnap =
                        activityProbe.snapshotForAgent(agentName, range.minutes);
                if (probeSnap != null) {
                    exchange.getResponseHeaders().add("X-Pulse-Metrics-Source",
                            "platform-events");
                    PulseHttpServer.sendJsonResponse(exchange, 200,
                            fromProbe(agentId, probeSnap));
                    return;
                }
            }
        }
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                "error", "No streaming metrics for this agent",
                "agentId", agentId,
                "hint", "Agent is not a streaming agent, or hasn't been deployed yet."));
    }

    /** Resolve an agent's display name via {@link #agentManager}.
     *  Returns null when the agent isn't known, has no name, or the lookup fails. */
    private String resolveAgentName(String agentId) {
        try {
            // Every failure path returns null, so a lookup error turns into the 404 below instead
            // of failing the request.
            Map<String, Object> row = agentManager.getAgent(agentId);
            if (row == null) return null;
            Object name = row.get("name");
            // A missing, non-string or blank name counts as unknown.
            return (name instanceof String s && !s.isBlank()) ? s : null;
        } catch (Exception ex) {
            LOG.debug("StreamingMetricsHandler: agent lookup failed for {}: {}",
                    agentId, ex.getMessage());
            return null;
        }
    }

    /** Render {@code snap} in the same shape {@link #toJson} produces, so
     *  the consumer-facing schema doesn't branch on the metrics source.
     *  The {@code source} field tells which path produced the response. */
    private static Map<String, Object> fromProbe(String agentId,
                                                 AgentActivityProbe.AgentActivitySnapshot snap) {
        Map<String, Object> root = new java.util.LinkedHashMap<>();
        root.put("agentId", agentId);
        root.put("agentName", snap.agentName());
        // The probe snapshot has no topic. The key stays present with an empty value so both
        // response shapes share the same keys.
        root.put("outputTopic", "");
        root.put("rangeStartMs", snap.rangeStartMs());
        root.put("rangeEndMs", snap.rangeEndMs());
        root.put("rangeMinutes", snap.rangeMinutes());
        root.put("totalEventsInRange", snap.totalEventsInRange());
        root.put("totalEventsAllTime", snap.totalEventsInRange());
        root.put("eventsPerMinute", snap.eventsPerMinute());
        // The probe tracks no keys, so the key count is 0 and topKeys is empty. fields holds the
        // single throughput series.
        root.put("trackedKeyCount", 0);
        root.put("fields", java.util.List.<Object>of(snap.throughputFieldJson()));
        root.put("topKeys", java.util.List.of());
        root.put("source", "platform-events");
        // Extras only the probe provides.
        root.put("successCount", snap.totalSuccessInRange());
        root.put("errorCount", snap.totalErrorInRange());
        root.put("latencyAvgMs", snap.latencyAvgMs());
        root.put("latencyMaxMs", snap.latencyMaxMs());
        return root;
    }

    private static String parseRangeParam(String query) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            // eq <= 0 skips pairs with no "=" and pairs with an empty name such as "=x".
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            // The first "range" pair wins: "a=1&range=x&range=y" gives "x". The value is returned
            // without URL decoding, and "range=" gives "".
            if ("range".equals(pair.substring(0, eq))) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    // ── JSON shape ────────────────────────────────────────────────────────

    /** Hand-rolled so we control the wire schema independently of the
     *  collector's domain records. */
    private static Map<String, Object> toJson(StreamingMetricsCollector.AgentMetricsSnapshot snap) {
        Map<String, Object> root = new java.util.LinkedHashMap<>();
        root.put("agentId", snap.agentId());
        root.put("agentName", snap.agentName());
        root.put("outputTopic", snap.outputTopic());
        root.put("rangeStartMs", snap.rangeStartMs());
        root.put("rangeEndMs", snap.rangeEndMs());
        root.put("rangeMinutes", snap.rangeMinutes());
        root.put("totalEventsInRange", snap.totalEventsInRange());
        root.put("totalEventsAllTime", snap.totalEventsAllTime());
        root.put("eventsPerMinute", snap.eventsPerMinute());
        root.put("trackedKeyCount", snap.trackedKeyCount());

        java.util.List<Map<String, Object>> fieldRows = new java.util.ArrayList<>(snap.fields().size());
        for (StreamingMetricsCollector.FieldTimeSeries fs : snap.fields()) {
            Map<String, Object> fieldRow = new java.util.LinkedHashMap<>();
            fieldRow.put("field", fs.field());
            fieldRow.put("provenance", fs.provenance());
            fieldRow.put("sumOverRange", fs.sumOverRange());
            fieldRow.put("maxOverRange", fs.maxOverRange());
            fieldRow.put("minOverRange", fs.minOverRange());
            fieldRow.put("countOverRange", fs.countOverRange());
            java.util.List<Map<String, Object>> pts = new java.util.ArrayList<>(fs.points().size());
            for (StreamingMetricsCollector.FieldPoint p : fs.points()) {
                Map<String, Object> pt = new java.util.LinkedHashMap<>();
                pt.put("epochMs", p.epochMs());
                pt.put("sum", p.sum());
                pt.put("min", p.min());
                pt.put("max", p.max());
                pt.put("count", p.count());
                pts.add(pt);
            }
            fieldRow.put("points", pts);
            fieldRows.add(fieldRow);
        }
        root.put("fields", fieldRows);

        java.util.List<Map<String, Object>> topK = new java.util.ArrayList<>(snap.topKeys().size());
        for (StreamingMetricsCollector.TopKey k : snap.topKeys()) {
            Map<String, Object> kr = new java.util.LinkedHashMap<>();
            kr.put("key", k.key());
            kr.put("count", k.count());
            topK.add(kr);
        }
        root.put("topKeys", topK);

        // Marks which source produced the response.
        root.put("source", "streaming-collector");
        return root;
    }
}
