/*
 * Serves the cost JSON endpoints over the JDK HTTP server under one path prefix. A single router
 * handler splits the path after "/api/pulse/cost/" and dispatches to per-route methods. Each route
 * checks the HTTP method, reads query parameters or a JSON body, queries the cost event store or
 * the forecaster, and replies through sendJson. Time windows come from computeFrom, which turns a
 * range string into a start instant ending at the request's current time. Any exception escaping a
 * route is caught in the router and turned into a 500 response.
 */
package com.cydato.pulse.cost;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP routes for the cost feature.
 *
 * <ul>
 *   <li><b>GET</b> /api/pulse/cost/pipelines/{id}?range=24h|7d|30d</li>
 *   <li><b>GET</b> /api/pulse/cost/pipelines/{id}/nodes/{nodeId}</li>
 *   <li><b>GET</b> /api/pulse/cost/dashboard?range=...</li>
 *   <li><b>POST</b> /api/pulse/cost/forecast</li>
 *   <li><b>PUT</b>  /api/pulse/cost/pipelines/{id}/alerts</li>
 *   <li><b>GET</b>  /api/pulse/cost/pipelines/{id}/alerts</li>
 *   <li><b>DELETE</b> /api/pulse/cost/pipelines/{id}/alerts?ruleKind=...&vendor=...</li>
 * </ul>
 */
public final class CostHandler {

    private static final Logger log = LoggerFactory.getLogger(CostHandler.class);
    /**
     * One static mapper both parses request bodies and serialises every response. It is never
     * reconfigured after construction, so concurrent exchanges can share it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CostEventStore store;
    private final CostForecaster forecaster;

    public CostHandler(CostEventStore store, CostForecaster forecaster) {
        this.store = Objects.requireNonNull(store, "store");
        this.forecaster = Objects.requireNonNull(forecaster, "forecaster");
    }

    /**
     * Installs the same router under the same prefix as registerForTesting, but through the
     * project's server wrapper instead of a plain JDK HttpServer.
     */
    public void register(PulseHttpServer server) {
        server.addRoute("/api/pulse/cost/", costRouter());
    }

    public void registerForTesting(HttpServer server) {
        server.createContext("/api/pulse/cost/", costRouter());
    }

    /**
     * A fresh router lambda is built per registration. For example,
     * "/api/pulse/cost/pipelines/p1/nodes/n9" gives rest "pipelines/p1/nodes/n9", pipelineId "p1",
     * suffix "nodes/n9" and nodeId "n9".
     */
    private HttpHandler costRouter() {
        return exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                // Assumes the path starts with the registered prefix. A shorter path makes
                // substring throw, which the catch below reports as a 500.
                String rest = path.substring("/api/pulse/cost/".length());
                // dashboard + forecast are top-level
                if (rest.equals("dashboard")) {
                    dashboardHandler().handle(exchange);
                    return;
                }
                if (rest.equals("forecast")) {
                    forecastHandler().handle(exchange);
                    return;
                }
                if (rest.startsWith("pipelines/")) {
                    String tail = rest.substring("pipelines/".length());
                    int slash = tail.indexOf('/');
                    // Splits only at the first slash. Both "pipelines/p1" and "pipelines/p1/"
                    // yield id "p1" with an empty suffix, so both reach the summary route.
                    String pipelineId = slash < 0 ? tail : tail.substring(0, slash);
                    String suffix = slash < 0 ? "" : tail.substring(slash + 1);
                    // "pipelines/" with nothing after it, or "pipelines//x", leaves a blank id and
                    // is rejected before any store call.
                    if (pipelineId.isBlank()) {
                        sendJson(exchange, 400, Map.of("error", "pipelineId required"));
                        return;
                    }
                    if (suffix.isEmpty()) {
                        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                            sendJson(exchange, 405, Map.of("error", "Method not allowed"));
                            return;
                        }
                        handleCostSummary(exchange, pipelineId);
                        return;
                    }
                    if (suffix.equals("alerts")) {
                        handleAlerts(exchange, pipelineId);
                        return;
                    }
                    if (suffix.startsWith("nodes/")) {
                        // The node id is the whole remainder, so it may be empty or contain
                        // further slashes.
                        String nodeId = suffix.substring("nodes/".length());
                        handleNodeCost(exchange, pipelineId, nodeId);
                        return;
                    }
                }
                // Reached by every unmatched path, including unknown suffixes under a valid
                // pipeline id.
                sendJson(exchange, 404, Map.of("error", "Unknown cost route: " + path));
            } catch (Exception e) {
                // Only the exception message is logged, and the same message is echoed in the 500
                // body.
                log.warn("CostHandler.costRouter failed: {}", e.getMessage());
                sendJson(exchange, 500, Map.of("error", "internal: " + e.getMessage()));
            }
        };
    }

    private void handleCostSummary(HttpExchange exchange, String pipelineId) throws IOException {
        // Defaults to "7d". An unrecognised range also yields 7 days inside computeFrom, but the
        // response echoes the raw string as given.
        String range = queryParam(exchange.getRequestURI().getRawQuery(), "range", "7d");
        Instant to = Instant.now();
        Instant from = computeFrom(to, range);
        // Four separate store queries cover the same [from, to] window. Top events are limited to
        // 10.
        long total = store.totalCents(pipelineId, from, to);
        Map<String, Long> byVendor = store.byVendor(pipelineId, from, to);
        List<CostEventStore.DailyTotal> daily = store.dailySeries(pipelineId, from, to);
        List<CostEvent> top = store.topEvents(pipelineId, from, to, 10);
        // A LinkedHashMap keeps the JSON keys in insertion order, which Map.of does not define.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("pipelineId", pipelineId);
        body.put("range", range);
        body.put("from", from.toString());
        body.put("to", to.toString());
        body.put("totalUsdCents", total);
        body.put("byVendor", byVendor);
        body.put("dailySeries",
                daily.stream().map(d -> Map.of("date", d.date().toString(), "costUsdCents", d.costUsdCents())).toList());
        body.put("topEvents", top.stream().map(this::eventToView).toList());
        sendJson(exchange, 200, body);
    }

    private HttpHandler dashboardHandler() {
        return exchange -> {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendJson(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            // The dashboard defaults to 30 days, unlike the 7-day default of the pipeline summary.
            String range = queryParam(exchange.getRequestURI().getRawQuery(), "range", "30d");
            Instant to = Instant.now();
            Instant from = computeFrom(to, range);
            List<CostEventStore.PipelineTotal> totals = store.pipelinesByCost(from, to);
            // The grand total is summed from the same rows that are listed, so it always matches
            // the pipelines array.
            long grand = totals.stream().mapToLong(CostEventStore.PipelineTotal::costUsdCents).sum();
            sendJson(exchange, 200, Map.of(
                    "range", range,
                    "from", from.toString(),
                    "to", to.toString(),
                    "grandTotalUsdCents", grand,
                    "pipelines", totals.stream().map(t -> Map.of(
                            "pipelineId", t.pipelineId(),
                            "totalUsdCents", t.costUsdCents(),
                            "eventCount", t.eventCount()
                    )).toList()));
        };
    }

    private HttpHandler forecastHandler() {
        return exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendJson(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            try {
                Map<String, Object> body = readBody(exchange);
                // The body may wrap the graph as {"proposedGraph": ..., "anchorPipelineId": ...}
                // or be the graph itself. Without proposedGraph, the whole body, including any
                // anchor key, is passed as the graph. An empty body gives a null graph and a null
                // anchor. A non-object proposedGraph throws ClassCastException, which the router
                // turns into a 500.
                Map<String, Object> graph = body == null ? null : (Map<String, Object>) body.get("proposedGraph");
                if (graph == null) {
                    graph = body;
                }
                String anchor = body == null ? null : str(body.get("anchorPipelineId"));
                CostForecaster.Forecast f = forecaster.forecast(graph, anchor);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("perEventEstimatedUsdCents", f.perEventEstimatedUsdCents());
                out.put("breakdownByVendor", f.breakdownByVendor());
                out.put("breakdownByNode", f.breakdownByNode());
                out.put("confidence", f.confidence());
                out.put("perEventActualUsdCents", f.perEventActualUsdCents());
                out.put("historicalEvents", f.historicalEvents());
                out.put("warnings", f.warnings());
                sendJson(exchange, 200, out);
            } catch (IOException e) {
                // Only IOExceptions, which include Jackson parse errors, become a 400 here. Other
                // failures propagate to the router's 500 handling.
                sendJson(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            }
        };
    }

    private void handleAlerts(HttpExchange exchange, String pipelineId) throws IOException {
        // Upper-casing with Locale.ROOT keeps the method comparison independent of the default
        // locale.
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        if ("GET".equals(method)) {
            List<CostEventStore.AlertRule> alerts = store.listAlerts(pipelineId);
            List<Map<String, Object>> view = new ArrayList<>(alerts.size());
            for (CostEventStore.AlertRule r : alerts) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ruleKind", r.ruleKind());
                m.put("vendor", r.vendor());
                m.put("thresholdValue", r.thresholdValue());
                m.put("enabled", r.enabled());
                m.put("updatedAt", r.updatedAt().toString());
                view.add(m);
            }
            sendJson(exchange, 200, Map.of("pipelineId", pipelineId, "alerts", view));
            return;
        }
        if ("PUT".equals(method)) {
            Map<String, Object> body = readBody(exchange);
            if (body == null) {
                sendJson(exchange, 400, Map.of("error", "body required"));
                return;
            }
            String ruleKind = str(body.get("ruleKind"));
            String vendor = str(body.get("vendor"));
            Object threshold = body.get("thresholdValue");
            // Enabled defaults to true, and only a JSON boolean false disables the rule. The
            // string "false" is not equal to Boolean.FALSE, so it leaves the rule enabled.
            boolean enabled = !Boolean.FALSE.equals(body.get("enabled"));
            if (ruleKind == null || ruleKind.isBlank()) {
                sendJson(exchange, 400, Map.of("error", "ruleKind required"));
                return;
            }
            if (!isValidRuleKind(ruleKind)) {
                sendJson(exchange, 400, Map.of("error",
                        "ruleKind must be one of daily_limit_usd_cents, "
                      + "vendor_daily_cap_usd_cents, percent_change_trigger"));
                return;
            }
            // Numbers are truncated by longValue (12.9 becomes 12), a missing value becomes 0, and
            // strings are parsed ("500" becomes 500). A non-numeric string throws
            // NumberFormatException, which ends as a 500.
            long thresholdValue = threshold instanceof Number n ? n.longValue()
                    : threshold == null ? 0L : Long.parseLong(threshold.toString());
            // Vendor may be null when stored. The response substitutes "" because Map.of rejects
            // null values.
            store.upsertAlert(pipelineId, ruleKind, vendor, thresholdValue, enabled);
            sendJson(exchange, 200, Map.of(
                    "pipelineId", pipelineId,
                    "ruleKind", ruleKind,
                    "vendor", vendor == null ? "" : vendor,
                    "thresholdValue", thresholdValue,
                    "enabled", enabled
            ));
            return;
        }
        if ("DELETE".equals(method)) {
            // DELETE takes its keys from the query string, not the body. Vendor defaults to ""
            // when absent.
            String ruleKind = queryParam(exchange.getRequestURI().getRawQuery(), "ruleKind", null);
            String vendor = queryParam(exchange.getRequestURI().getRawQuery(), "vendor", "");
            // Only the presence of ruleKind is checked on this path.
            if (ruleKind == null) {
                sendJson(exchange, 400, Map.of("error", "ruleKind query param required"));
                return;
            }
            store.deleteAlert(pipelineId, ruleKind, vendor);
            sendJson(exchange, 200, Map.of("deleted", true));
            return;
        }
        sendJson(exchange, 405, Map.of("error", "Method not allowed"));
    }

    private void handleNodeCost(HttpExchange exchange, String pipelineId, String nodeId) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Both lookups use a fixed 7-day window, and the response reports that same window as
        // windowDays.
        long avg = store.avgCostPerEventOnNode(pipelineId, nodeId, 7);
        long events = store.eventsObserved(pipelineId, 7);
        sendJson(exchange, 200, Map.of(
                "pipelineId", pipelineId,
                "nodeId", nodeId,
                "avgUsdCentsPerEvent", avg,
                "windowDays", 7,
                "historicalEvents", events
        ));
    }

    /**
     * Builds the JSON view of one event: "estimated" carries the costEstimate flag, and the
     * timestamp is rendered as an ISO-8601 string.
     */
    private Map<String, Object> eventToView(CostEvent e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eventId", e.eventId());
        m.put("nodeId", e.nodeId());
        m.put("vendor", e.vendor());
        m.put("operation", e.operation());
        m.put("quantity", e.quantity());
        m.put("unit", e.unit());
        m.put("costUsdCents", e.costUsdCents());
        m.put("estimated", e.costEstimate());
        m.put("ts", e.timestamp().toString());
        return m;
    }

    /**
     * The input is trimmed and lower-cased first. "24h", "1d" and "day" go back 86400 seconds.
     * "7d" and "week" go back 604800 seconds, and "30d" goes back 2592000 seconds. "month" snaps
     * to midnight UTC on day 1 of to's month, so the 17th at 15:00 UTC gives the 1st at 00:00 UTC.
     * Null or unknown input falls back to 7 days.
     */
    public static Instant computeFrom(Instant to, String range) {
        String r = range == null ? "7d" : range.trim().toLowerCase(Locale.ROOT);
        return switch (r) {
            case "24h", "1d", "day" -> to.minusSeconds(86400);
            case "7d", "week" -> to.minusSeconds(7 * 86400);
            case "30d" -> to.minusSeconds(30L * 86400);
            case "month" -> to.atZone(ZoneOffset.UTC)
                            .withDayOfMonth(1)
                            .toLocalDate()
                            .atStartOfDay(ZoneOffset.UTC)
                            .toInstant();
            default -> to.minusSeconds(7 * 86400);
        };
    }

    /**
     * An exact, case-sensitive match against the three accepted kinds. It is used only by the PUT
     * path.
     */
    public static boolean isValidRuleKind(String kind) {
        return "daily_limit_usd_cents".equals(kind)
                || "vendor_daily_cap_usd_cents".equals(kind)
                || "percent_change_trigger".equals(kind);
    }

    /**
     * An empty body returns null so callers can tell "no body" apart from "{}". Non-object JSON,
     * such as an array, fails in readValue with an IOException subclass.
     */
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (raw.length == 0) return null;
        return MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Any non-null value becomes its text, so a JSON number 42 becomes "42".
     */
    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    /**
     * The first matching key wins. Keys are compared undecoded, while values are URL-decoded as
     * UTF-8. For example, "ruleKind=x&vendor=a%20b" gives "a b" for vendor. Parts without '=' are
     * skipped, so a bare "?range" falls back to the default.
     */
    static String queryParam(String rawQuery, String name, String fallback) {
        if (rawQuery == null || rawQuery.isBlank()) return fallback;
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq);
            if (key.equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return fallback;
    }

    /**
     * The body is serialised first so its exact byte length can be sent as the response length.
     * Try-with-resources closes the response stream, which completes the exchange.
     */
    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] payload = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, payload.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(payload);
        }
    }
}
