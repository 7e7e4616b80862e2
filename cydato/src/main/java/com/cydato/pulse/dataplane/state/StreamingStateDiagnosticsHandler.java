/*
 * Serves read-only JSON diagnostics about streaming-state backends over HTTP. registerRoutes
 * stores the server and mounts dispatch under the shared prefix. dispatch rejects non-GET methods,
 * runs the permission check when a server has been stored, requires a caller with an org id, and
 * then sends the path tail to one of three handlers. The handlers read either the factory's
 * identity or the registry's snapshots, and toJson and replicationToJson turn those into maps that
 * keep insertion order, so the JSON keys come out in a fixed order. Nothing is cached between
 * requests, so each response reflects the registry at the time of the call.
 */
package com.cydato.pulse.dataplane.state;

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
 * HTTP diagnostics for streaming-state backends. Exposes which factory
 * implementation is active on the Pulse node + a per-agent snapshot of
 * hot/cold sizes, eviction count, checkpoint id, and the replication
 * counters.
 *
 * <p><b>Endpoints</b> (every one requires {@code org.admin.streaming-config}):
 * <ul>
 *   <li>{@code GET /api/pulse/streaming/state/implementation} — factory name
 *       + implementation tag. Visible even if no backends are currently open.</li>
 *   <li>{@code GET /api/pulse/streaming/state/diagnostics} — list of every
 *       currently-open backend across every agent on this Pulse.</li>
 *   <li>{@code GET /api/pulse/streaming/state/diagnostics/{agentName}} — for
 *       one agent. 404 if the agent has no backend registered.</li>
 * </ul>
 */
public final class StreamingStateDiagnosticsHandler {

    private static final Logger log = LoggerFactory.getLogger(StreamingStateDiagnosticsHandler.class);
    /**
     * The trailing slash matters: dispatch strips exactly this text, so the tail begins directly
     * with "implementation" or "diagnostics".
     */
    private static final String PREFIX = "/api/pulse/streaming/state/";

    private final StreamingStateBackendRegistry registry;
    private final StateBackendFactory factory;
    /**
     * Set by registerRoutes and read once per request in dispatch; volatile so request threads see
     * the assignment. While it is still null, dispatch skips the permission check entirely.
     */
    private volatile PulseHttpServer server;

    public StreamingStateDiagnosticsHandler(StreamingStateBackendRegistry registry,
                                            StateBackendFactory factory) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    /** Wire into a {@link PulseHttpServer}. */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PREFIX, this::dispatch);
    }

    public void dispatch(HttpExchange exchange) throws IOException {
        // A null method is treated as GET. Any other method must equal GET after upper-casing, so
        // HEAD and POST both get 405 with the allow hint.
        String method = exchange.getRequestMethod() == null
                ? "GET" : exchange.getRequestMethod().toUpperCase();
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed", "allow", "GET"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Without this guard, the substring below would misread or throw on a path that lacks the
        // prefix.
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Not found", "path", path));
            return;
        }
        // Example: /api/pulse/streaming/state/diagnostics/orders gives the tail
        // diagnostics/orders, which also becomes the permission resource
        // streaming-state:diagnostics/orders.
        String tail = path.substring(PREFIX.length());
        // Local copy so the null check and the permission call use the same value even if
        // registerRoutes runs concurrently.
        PulseHttpServer srv = server;
        if (srv != null && !srv.requirePermission(exchange,
                "org.admin.streaming-config", "streaming-state:" + tail)) {
            // When the check fails, this method returns without writing any response of its own.
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        // A missing user, or a user without an org id, gets 401 even when the permission check
        // passed or was skipped.
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }

        // Routes:
        //   implementation            — factory info
        //   diagnostics               — list every open backend
        //   diagnostics/<agentName>   — one agent
        if (tail.equals("implementation")) {
            handleImplementation(exchange);
            return;
        }
        // Both spellings list every backend; without the second one, the branch below would reject
        // the tail as a blank agent name.
        if (tail.equals("diagnostics") || tail.equals("diagnostics/")) {
            handleListDiagnostics(exchange);
            return;
        }
        if (tail.startsWith("diagnostics/")) {
            String agentName = tail.substring("diagnostics/".length());
            // getPath returns a decoded path, so an encoded space becomes a blank name. A name
            // such as a/b in diagnostics/a/b contains a slash, and both cases are answered with
            // 400.
            if (agentName.isBlank() || agentName.contains("/")) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Invalid agent name"));
                return;
            }
            handleSingleDiagnostics(exchange, agentName);
            return;
        }
        // Any other tail is echoed back in the 404 body.
        PulseHttpServer.sendJsonResponse(exchange, 404,
                Map.of("error", "Unknown streaming-state endpoint", "tail", tail));
    }

    // ── Endpoint handlers ────────────────────────────────────────────

    private void handleImplementation(HttpExchange exchange) throws IOException {
        // Map.of rejects null values, so the factory's name and implementation tag must be
        // non-null here.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "factory", factory.name(),
                "implementationTag", factory.implementationTag(),
                "isEnterprise", factory.isEnterprise()));
    }

    private void handleListDiagnostics(HttpExchange exchange) throws IOException {
        // Each snapshot becomes one row. The map keys are ignored because each row carries its own
        // agentName, and the rows follow the map's iteration order.
        Map<String, StreamingStateBackendRegistry.Snapshot> snaps = registry.snapshot();
        List<Map<String, Object>> rows = new ArrayList<>(snaps.size());
        for (Map.Entry<String, StreamingStateBackendRegistry.Snapshot> e : snaps.entrySet()) {
            rows.add(toJson(e.getValue()));
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "factory", Map.of(
                        "name", factory.name(),
                        "implementationTag", factory.implementationTag(),
                        "isEnterprise", factory.isEnterprise()),
                "count", rows.size(),
                "agents", rows));
    }

    private void handleSingleDiagnostics(HttpExchange exchange, String agentName) throws IOException {
        StreamingStateBackendRegistry.Snapshot snap = registry.snapshotFor(agentName);
        // A null snapshot means the registry has no backend under this name.
        if (snap == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "No streaming backend for this agent",
                    "agentName", agentName));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(snap));
    }

    // ── JSON conversion ────────────────────────────────────────────────

    private static Map<String, Object> toJson(StreamingStateBackendRegistry.Snapshot s) {
        // Unlike Map.of, LinkedHashMap keeps the key order and accepts null values.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("agentName", s.agentName());
        m.put("implementationTag", s.implementationTag());
        m.put("closed", s.closed());
        m.put("hotSize", s.hotSize());
        m.put("hotBytes", s.hotBytes());
        // Integer division truncates: 1,572,864 bytes gives hotMb 1, and anything under 1,048,576
        // bytes gives 0. The same applies to the budget and cold figures.
        m.put("hotMb", s.hotBytes() / (1024L * 1024L));
        m.put("hotBudgetBytes", s.hotBudgetBytes());
        m.put("hotBudgetMb", s.hotBudgetBytes() / (1024L * 1024L));
        m.put("coldSize", s.coldSize());
        m.put("coldBytes", s.coldBytes());
        m.put("coldMb", s.coldBytes() / (1024L * 1024L));
        m.put("evictionCount", s.evictionCount());
        m.put("lastCheckpointId", s.lastCheckpointId());
        // The replication value must be non-null, because replicationToJson calls its accessors
        // directly.
        m.put("replication", replicationToJson(s.replication()));
        return m;
    }

    private static Map<String, Object> replicationToJson(StreamingStateBackendRegistry.Replication r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("active", r.active());
        m.put("publisherTag", r.publisherTag());
        m.put("consumerTag", r.consumerTag());
        m.put("conflictResolverTag", r.conflictResolverTag());
        m.put("publishedCount", r.publishedCount());
        m.put("droppedCount", r.droppedCount());
        m.put("publishFailures", r.publishFailures());
        m.put("appliedCount", r.appliedCount());
        m.put("skippedOwnOriginCount", r.skippedOwnOriginCount());
        m.put("skippedDedupCount", r.skippedDedupCount());
        m.put("skippedConflictCount", r.skippedConflictCount());
        m.put("applyFailureCount", r.applyFailureCount());
        // The vector-clock counters go into a nested map under the vectorClock key. Example: 3
        // concurrent accepts plus 2 concurrent rejects give a concurrentConflictCount of 5.
        Map<String, Object> vc = new LinkedHashMap<>();
        vc.put("appliedAfterCount", r.vcAppliedAfterCount());
        vc.put("appliedConcurrentAcceptCount", r.vcAppliedConcurrentAcceptCount());
        vc.put("skippedBeforeCount", r.vcSkippedBeforeCount());
        vc.put("skippedEqualCount", r.vcSkippedEqualCount());
        vc.put("skippedConcurrentRejectCount", r.vcSkippedConcurrentRejectCount());
        // Concurrent-event volume in either winner direction.
        vc.put("concurrentConflictCount",
                r.vcAppliedConcurrentAcceptCount() + r.vcSkippedConcurrentRejectCount());
        m.put("vectorClock", vc);
        return m;
    }
}
