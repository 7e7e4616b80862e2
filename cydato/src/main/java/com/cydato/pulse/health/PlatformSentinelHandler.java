/*
 * Serves the self-healing feed through one prefix route: dispatch checks the path, permission and
 * caller, then picks a leaf by tail and HTTP method. handleActivity and handleObserve query the
 * provider and build ordered JSON maps, converting each report through reportToJson. The
 * permission check only runs once registerRoutes has stored the server. Before that, dispatch
 * relies solely on currentUser. Runtime failures from the provider or the projection become a 500
 * carrying the exception message.
 */
package com.cydato.pulse.health;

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
 * HTTP surface for the platform self-healing feed exposed by a
 * {@link PlatformSentinelProvider}. Two endpoints:
 *
 * <ul>
 *   <li><b>{@code GET /api/pulse/cluster/self-healing/activity?history=N}</b> —
 *       returns the latest report plus up to N captured reports.
 *       Bounded 1&hellip;100, defaulting to 50. Permission
 *       {@code org.observability.read}.</li>
 *   <li><b>{@code POST /api/pulse/cluster/self-healing/observe}</b> — asks the
 *       provider to capture a fresh report via
 *       {@link PlatformSentinelProvider#observeNow()} and returns it. Permission
 *       {@code org.observability.read}.</li>
 * </ul>
 *
 * <p>{@code /activity} and {@code /observe} are the registered leaves; any
 * other tail under {@code /self-healing/} returns 404.</p>
 */
public final class PlatformSentinelHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformSentinelHandler.class);

    private static final String PREFIX = "/api/pulse/cluster/self-healing/";

    private final PlatformSentinelProvider provider;
    /**
     * Written by registerRoutes and read once per request in dispatch; while it is null,
     * requirePermission is skipped.
     */
    private volatile PulseHttpServer server;

    public PlatformSentinelHandler(PlatformSentinelProvider provider) {
        this.provider = Objects.requireNonNull(provider, "provider");
    }

    /** Wire the prefix route into the PULSE HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PREFIX, this::dispatch);
    }

    void dispatch(HttpExchange exchange) throws IOException {
        // A missing method is treated as GET, and upper-casing lets "get" or "post" match the
        // checks below.
        String method = (exchange.getRequestMethod() == null ? "GET" : exchange.getRequestMethod()).toUpperCase();
        String path = exchange.getRequestURI().getPath();
        // The prefix ends in a slash, so the bare "/api/pulse/cluster/self-healing" fails this
        // test and gets a 404.
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Not found", "path", path));
            return;
        }
        // For example, "/api/pulse/cluster/self-healing/activity/" leaves the tail "activity/".
        String tail = path.substring(PREFIX.length());

        // Reads the volatile field once, so the null test and the call use the same reference.
        PulseHttpServer srv = server;
        // The resource string carries the tail, e.g. "self-healing:observe". A false result ends
        // handling here without writing a further response.
        if (srv != null && !srv.requirePermission(exchange, "org.observability.read", "self-healing:" + tail)) {
            return;
        }
        // Still checked after the permission gate, because that gate is skipped when no server is
        // registered.
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        // Only RuntimeException is caught here; an IOException from writing the response
        // propagates to the caller.
        try {
            // A trailing slash is accepted on each leaf, so "activity" and "activity/" route the
            // same way.
            if ("activity".equals(tail) || "activity/".equals(tail)) {
                if (!"GET".equals(method)) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed", "allow", "GET"));
                    return;
                }
                handleActivity(exchange);
                return;
            }
            if ("observe".equals(tail) || "observe/".equals(tail)) {
                if (!"POST".equals(method)) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed", "allow", "POST"));
                    return;
                }
                handleObserve(exchange);
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Unknown self-healing endpoint",
                    "tail", tail));
        } catch (RuntimeException ex) {
            // Logs only the message, without the stack trace. String.valueOf turns a null message
            // into "null", because Map.of rejects null values.
            LOG.warn("self-healing endpoint failed: {}", ex.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Self-healing query failed",
                            "detail", String.valueOf(ex.getMessage())));
        }
    }

    private void handleActivity(HttpExchange exchange) throws IOException {
        // The history cap is parsed from the raw query string (see parseHistoryParam).
        int historyCap = parseHistoryParam(exchange.getRequestURI().getQuery());
        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("providerName", provider.name());
        body.put("priority", provider.priority());
        body.put("active", provider.isActive());
        body.put("latest", reportToJson(provider.latestReport()));
        // The provider gets the already clamped cap, and the handler does not truncate the list
        // again.
        List<PlatformSentinelProvider.HealthReportView> history = provider.reportHistory(historyCap);
        List<Map<String, Object>> historyJson = new ArrayList<>(history.size());
        for (PlatformSentinelProvider.HealthReportView r : history) {
            historyJson.add(reportToJson(r));
        }
        body.put("history", historyJson);
        // Counts what the provider returned, which may be fewer than the requested cap.
        body.put("historyCount", historyJson.size());
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private void handleObserve(HttpExchange exchange) throws IOException {
        // The snapshot is taken before the name and active flag are read for the response.
        PlatformSentinelProvider.HealthReportView report = provider.observeNow();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("providerName", provider.name());
        body.put("active", provider.isActive());
        body.put("report", reportToJson(report));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── parsing ────────────────────────────────────────────────────────────────

    private static int parseHistoryParam(String query) {
        // With no query string at all, the default of 50 applies.
        if (query == null) {
            return 50;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // The check eq > 0 skips pairs with an empty key such as "=5", and pairs with no '='
            // at all. The first history pair wins.
            if (eq > 0 && "history".equals(pair.substring(0, eq))) {
                try {
                    int n = Integer.parseInt(pair.substring(eq + 1));
                    // Clamps to 1 to 100: "history=500" gives 100, while "history=0" and
                    // "history=-3" give 1.
                    return Math.max(1, Math.min(100, n));
                } catch (NumberFormatException ignored) {
                    // A non-numeric value such as "history=abc" falls back to 50 rather than
                    // scanning for a later pair.
                    return 50;
                }
            }
        }
        return 50;
    }

    // ── JSON projection ────────────────────────────────────────────────────────

    private static Map<String, Object> reportToJson(PlatformSentinelProvider.HealthReportView r) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Sent as epoch milliseconds; the empty report's Instant.EPOCH becomes 0.
        out.put("timestamp", r.timestamp().toEpochMilli());
        out.put("status", r.status());
        PlatformSentinelProvider.PlatformMetricsView m = r.metrics();
        // Metrics become a nested object using the record's component names as keys.
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("heapUsedBytes", m.heapUsedBytes());
        metrics.put("heapMaxBytes", m.heapMaxBytes());
        metrics.put("heapUsagePercent", m.heapUsagePercent());
        metrics.put("activeThreads", m.activeThreads());
        metrics.put("throughputEventsPerSec", m.throughputEventsPerSec());
        metrics.put("avgLatencyMs", m.avgLatencyMs());
        metrics.put("consumerLag", m.consumerLag());
        metrics.put("errorRate", m.errorRate());
        metrics.put("replicationLagMs", m.replicationLagMs());
        metrics.put("diskUsedBytes", m.diskUsedBytes());
        out.put("metrics", metrics);
        PlatformSentinelProvider.DiagnosisView d = r.diagnosis();
        // Diagnosis fields are nested the same way under "diagnosis".
        Map<String, Object> diag = new LinkedHashMap<>();
        diag.put("issue", d.issue());
        diag.put("description", d.description());
        diag.put("severity", d.severity());
        diag.put("confidence", d.confidence());
        diag.put("recommendation", d.recommendation());
        out.put("diagnosis", diag);
        // Each prediction becomes a row with label, description, confidence and horizon, kept in
        // list order.
        List<Map<String, Object>> preds = new ArrayList<>(r.predictions().size());
        for (PlatformSentinelProvider.PredictionView p : r.predictions()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("label", p.label());
            row.put("description", p.description());
            row.put("confidence", p.confidence());
            row.put("horizon", p.horizon());
            preds.add(row);
        }
        out.put("predictions", preds);
        return out;
    }
}
