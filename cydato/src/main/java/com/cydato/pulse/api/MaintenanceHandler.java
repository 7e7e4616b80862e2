/*
 * Serves the maintenance endpoint. GET returns the service's status JSON to any signed-in user.
 * POST runs a maintenance pass only for holders of the ADMIN role. Each POST outcome (denial,
 * success or failure) is written to the audit store, and a successful run responds with its
 * summary plus the status read afterwards.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.maintenance.DataMaintenanceService;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for the data maintenance job:
 *
 * <ul>
 *   <li>{@code GET /api/pulse/maintenance} — last-pass status.</li>
 *   <li>{@code POST /api/pulse/maintenance} — operator-triggered on-demand run. Admin-only.</li>
 * </ul>
 */
public final class MaintenanceHandler {

    private static final Logger log = LoggerFactory.getLogger(MaintenanceHandler.class);

    private final DataMaintenanceService service;
    private final AuditStore auditLog;

    public MaintenanceHandler(DataMaintenanceService service, AuditStore auditLog) {
        this.service = Objects.requireNonNull(service, "service");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/maintenance", this::handle);
    }

    /**
     * Authentication is checked before the method switch, so an unauthenticated request gets 401
     * even when its method is unsupported.
     */
    void handle(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Upper-casing makes method matching case-insensitive, so a request with method "post"
        // still triggers a run.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> PulseHttpServer.sendJsonResponse(exchange, 200, service.statusJson());
            case "POST" -> runNow(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    private void runNow(HttpExchange exchange, JwtClaims user) throws IOException {
        // Maintenance is operator-ops, not a per-user action — Admin role only.
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            // The denial is audited with success=false before the 403 is sent.
            auditLog.record(user.userId(), "MAINTENANCE_RUN_DENIED", "insufficient_role", false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
            return;
        }
        try {
            // The run happens on the request thread, so the response waits for the pass to finish;
            // the returned summary doubles as the audit detail.
            String summary = service.runMaintenance();
            auditLog.record(user.userId(), "MAINTENANCE_RUN", summary, true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("summary", summary);
            // Status is fetched after the run rather than before it.
            out.put("status", service.statusJson());
            PulseHttpServer.sendJsonResponse(exchange, 200, out);
        } catch (Exception e) {
            log.warn("Manual maintenance run failed for {}: {}", user.userId(), e.getMessage());
            auditLog.record(user.userId(), "MAINTENANCE_RUN_FAILED", e.getMessage(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Maintenance failed: " + e.getMessage()));
        }
    }
}
