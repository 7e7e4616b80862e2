/*
 * Exposes the tunnel over HTTP as one status read plus start and stop actions that only admins may
 * use. Every response body except the error cases is the tunnel's current status map. Each handler
 * checks authentication before the method, so an unauthenticated caller gets 401 even when the
 * method is wrong. Start and stop then check the ADMIN role. Denials and the outcomes of start and
 * stop are written to the audit store with the user id, an action name, the path and a success
 * flag.
 */
package com.cydato.pulse.tunnel;

import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class TunnelHandler {

    private final TunnelService tunnel;
    private final AuditStore auditLog;

    public TunnelHandler(TunnelService tunnel, AuditStore auditLog) {
        this.tunnel = tunnel;
        this.auditLog = auditLog;
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/tunnel", this::handleStatus);
        server.addRoute("/api/pulse/tunnel/start", this::handleStart);
        server.addRoute("/api/pulse/tunnel/stop", this::handleStop);
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, tunnel.status());
    }

    private void handleStart(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // A denied attempt is audited before the 403 is sent, so refused calls leave a record.
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            auditLog.record(user.userId(), "TUNNEL_START_DENIED", "/api/pulse/tunnel/start", false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
            return;
        }
        // A null URL counts as failure: the attempt is audited as TUNNEL_START_FAILED and a 500 is
        // returned, still carrying the current status.
        String url = tunnel.start();
        boolean ok = url != null;
        auditLog.record(user.userId(), ok ? "TUNNEL_STARTED" : "TUNNEL_START_FAILED",
            "/api/pulse/tunnel/start", ok);
        int code = ok ? 200 : 500;
        PulseHttpServer.sendJsonResponse(exchange, code, tunnel.status());
    }

    private void handleStop(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            auditLog.record(user.userId(), "TUNNEL_STOP_DENIED", "/api/pulse/tunnel/stop", false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
            return;
        }
        // stop gives no result here, so the audit entry always records success.
        tunnel.stop();
        auditLog.record(user.userId(), "TUNNEL_STOPPED", "/api/pulse/tunnel/stop", true);
        PulseHttpServer.sendJsonResponse(exchange, 200, tunnel.status());
    }
}
