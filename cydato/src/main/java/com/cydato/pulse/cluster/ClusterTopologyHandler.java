package com.cydato.pulse.cluster;

import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for the cluster-topology surface. Registers
 * {@code GET /api/pulse/cluster/topology} and returns a single JSON envelope built by
 * {@link ClusterTopologyAggregator}.
 *
 * <ul>
 *   <li>{@code GET} — return the cluster topology snapshot.
 * </ul>
 *
 * <p>Authorization: once registered with a server, requires {@code org.admin.streaming-config}
 * on the current caller. The topology surface reveals mesh internals (peer addresses,
 * replication counters, publisher tags). A request without an authenticated caller gets 401.
 */
public final class ClusterTopologyHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterTopologyHandler.class);

    private static final String PATH = "/api/pulse/cluster/topology";

    private final ClusterTopologyAggregator aggregator;
    private volatile PulseHttpServer server;

    public ClusterTopologyHandler(ClusterTopologyAggregator aggregator) {
        this.aggregator = Objects.requireNonNull(aggregator, "aggregator");
    }

    /** Registers the {@code /api/pulse/cluster/topology} path with the shared HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PATH, this::dispatch);
    }

    /** Dispatches one HTTP exchange. */
    public void dispatch(HttpExchange exchange) throws IOException {
        // A missing method is treated as GET, and the method is upper-cased, so a lowercase "get"
        // is accepted.
        String method = exchange.getRequestMethod() == null ? "GET" : exchange.getRequestMethod().toUpperCase();
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed", "allow", "GET"));
            return;
        }
        PulseHttpServer srv = this.server;
        // Before registerRoutes has set the server, this permission check is skipped and only the
        // caller check below applies. A false result ends the exchange here without this handler
        // writing a response.
        if (srv != null && !srv.requirePermission(exchange, "org.admin.streaming-config", "cluster:topology")) {
            return;
        }
        // This runs only after the permission check, so a 401 is sent only when the permission
        // step passed or was skipped.
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        try {
            Map<String, Object> body = aggregator.snapshotAsMap();
            PulseHttpServer.sendJsonResponse(exchange, 200, body);
        } catch (RuntimeException ex) {
            LOG.warn("cluster topology aggregation failed", ex);
            PulseHttpServer.sendJsonResponse(
                    exchange,
                    500,
                    Map.of("error", "Failed to compute cluster topology", "detail", String.valueOf(ex.getMessage())));
        }
    }
}
