/*
 * Serves read-only GET requests for one organisation's per-agent streaming metrics. dispatch
 * checks the method, the permission and the caller's orgId in that order, then uses the path after
 * the route prefix to pick either the org-wide list or a single agent. Both handlers read
 * snapshots from the registry and ask the supervisor for its last restore time and hook state.
 * snapshotToJson builds the same JSON shape for both. The permission check only runs once
 * registerRoutes has stored the server.
 */
package com.cydato.pulse.streaming;

import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * REST endpoint registrar for the per-agent streaming metrics dashboard
 * feed. Two GET routes are exposed:
 *
 * <ul>
 *   <li>{@code GET /api/pulse/streaming/metrics} — list every agent this
 *       org has metrics for.</li>
 *   <li>{@code GET /api/pulse/streaming/metrics/{agentId}} — return the
 *       current snapshot for a single agent.</li>
 * </ul>
 *
 * <p>Every request requires the {@code org.observability.read}
 * permission and is scoped to the caller's orgId; lookups go through the
 * {@link StreamingMetricsRegistry} keyed by that orgId.
 */
public final class StreamingMetricsHandler {

    private final StreamingMetricsRegistry registry;
    private final StreamingAgentSupervisor supervisor;
    /**
     * Written by registerRoutes and read by dispatch on request threads; while it is null,
     * dispatch skips the permission check.
     */
    private volatile PulseHttpServer server;

    public StreamingMetricsHandler(StreamingMetricsRegistry registry,
                                   StreamingAgentSupervisor supervisor) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.supervisor = Objects.requireNonNull(supervisor, "supervisor");
    }

    /**
     * Register the metrics routes, which serve both endpoints, on the
     * shared {@link PulseHttpServer} instance.
     */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Two prefixes route to the same dispatcher, which reparses the path: the bare path is for
        // the list, and the trailing-slash form is for single agents.
        server.addRoute("/api/pulse/streaming/metrics", this::dispatch);
        server.addRoute("/api/pulse/streaming/metrics/", this::dispatch);
    }

    /** Sub-routes under {@code /api/pulse/streaming/metrics}. */
    public void dispatch(HttpExchange exchange) throws IOException {
        // A missing method is treated as GET, and the value is upper-cased so that "get" also
        // passes.
        String method = exchange.getRequestMethod() == null
                ? "GET"
                : exchange.getRequestMethod().toUpperCase();
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed", "allow", "GET"));
            return;
        }

        // Copying the volatile field once means the null check and the call use the same
        // reference.
        PulseHttpServer srv = server;
        // When the permission check fails, dispatch returns without sending a response of its own.
        if (srv != null && !srv.requirePermission(exchange, "org.observability.read", "streaming-metrics")) {
            return;
        }

        JwtClaims caller = PulseHttpServer.currentUser();
        // An orgId is required because every registry and supervisor lookup below is keyed by it.
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/streaming/metrics";
        if (!path.startsWith(prefix)) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Not found", "path", path));
            return;
        }
        // For example, "/api/pulse/streaming/metrics/abc" gives the tail "/abc" and the agentId
        // "abc". The bare path and the form with a trailing slash both give the list.
        String tail = path.substring(prefix.length());
        if (tail.isEmpty() || "/".equals(tail)) {
            handleListForOrg(exchange, caller.orgId());
            return;
        }
        // Single-agent route: {@code /api/pulse/streaming/metrics/{agentId}}.
        if (tail.startsWith("/")) {
            String agentId = tail.substring(1);
            // Blank ids and nested paths are rejected: "/a/b" gives 400. A tail that does not
            // start with "/", such as "metricsx", reaches the 404 below.
            if (agentId.isBlank() || agentId.contains("/")) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Invalid agent id"));
                return;
            }
            handleSingleAgent(exchange, caller.orgId(), agentId);
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 404,
                Map.of("error", "Unknown metrics endpoint", "tail", tail));
    }

    private void handleSingleAgent(HttpExchange exchange, String orgId, String agentId) throws IOException {
        // An agent that was never published reads as Snapshot.EMPTY, so it returns 200 with zero
        // values rather than 404.
        StreamingMetricsRegistry.Snapshot snap = registry.snapshot(orgId, agentId);
        long lastRestore = supervisor.lastRestoreEpochMillis(orgId, agentId);
        // The later of the two times wins. For example, a snapshot value of 1000 and a supervisor
        // restore at 2500 report 2500.
        long lastRecovery = Math.max(snap.lastRecoveryEpochMillis(), lastRestore);
        Map<String, Object> body = snapshotToJson(agentId, snap, lastRecovery,
                supervisor.hasHook(orgId, agentId));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private void handleListForOrg(HttpExchange exchange, String orgId) throws IOException {
        // Only agents that have a registry entry for this org are listed. The supervisor is
        // consulted per entry, so it adds no agents of its own.
        Map<String, StreamingMetricsRegistry.Snapshot> all = registry.snapshotsForOrg(orgId);
        List<Map<String, Object>> list = new ArrayList<>(all.size());
        for (Map.Entry<String, StreamingMetricsRegistry.Snapshot> e : all.entrySet()) {
            String agentId = e.getKey();
            StreamingMetricsRegistry.Snapshot snap = e.getValue();
            long lastRestore = supervisor.lastRestoreEpochMillis(orgId, agentId);
            long lastRecovery = Math.max(snap.lastRecoveryEpochMillis(), lastRestore);
            list.add(snapshotToJson(agentId, snap, lastRecovery,
                    supervisor.hasHook(orgId, agentId)));
        }
        // Map.of rejects null values, and orgId was checked as non-null earlier. The count always
        // equals the length of the agents list.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "orgId", orgId,
                "agents", list,
                "count", list.size()
        ));
    }

    private static Map<String, Object> snapshotToJson(String agentId,
                                                     StreamingMetricsRegistry.Snapshot snap,
                                                     long lastRecoveryMillis,
                                                     boolean hookRegistered) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("agentId", agentId);
        body.put("hotBytes", snap.hotBytes());
        body.put("coldBytes", snap.coldBytes());
        // Integer division truncates: 1,572,864 bytes reports as 1 MB.
        body.put("hotMb", snap.hotBytes() / (1024L * 1024L));
        body.put("coldMb", snap.coldBytes() / (1024L * 1024L));
        body.put("snapshotLagSeconds", snap.snapshotLagSeconds());
        body.put("lastRecoveryEpochMillis", lastRecoveryMillis);
        body.put("activeShards", snap.activeShards());
        // The running flag comes from supervisor.hasHook, not from the snapshot.
        body.put("running", hookRegistered);
        return body;
    }
}
