package com.cydato.pulse.api;

import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.quota.QuotaService;
import com.cydato.pulse.security.quota.QuotaUsage;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Read-only quota usage view.
 *
 * <ul>
 *   <li>{@code GET /api/pulse/admin/quota/usage} — the effective plan plus every quota
 *       dimension's current usage in one response: each dimension's name, kind, {@code used},
 *       {@code cap}, {@code remaining}, window, and whether it is a hard limit or a soft signal;
 *       an unlimited cap renders as the literal string {@code "unlimited"}. Gated by the
 *       permission {@code quota.read} (or the legacy admin check); unauthenticated → 401.
 * </ul>
 */
public final class QuotaHandler {

    private static final String UNLIMITED = "unlimited";

    private final QuotaService quotaService;
    private final AuditStore auditLog;
    private volatile PulseHttpServer server;

    public QuotaHandler(QuotaService quotaService, AuditStore auditLog) {
        this.quotaService = Objects.requireNonNull(quotaService, "quotaService");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/admin/quota/usage", this::handleUsage);
    }

    void handleUsage(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "quota.read", "/api/pulse/admin/quota/usage")) {
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, render());
    }

    /** Snapshot — plan + per-dimension usage rows. */
    Map<String, Object> render() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("plan", quotaService.effectivePlan().name());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (QuotaUsage u : quotaService.usageSnapshot()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", u.dimension().name());
            row.put("kind", u.dimension().kind().name());
            row.put("cap", u.cap() == Long.MAX_VALUE ? UNLIMITED : u.cap());
            row.put("used", u.used());
            row.put("remaining", u.remaining() == Long.MAX_VALUE ? UNLIMITED : u.remaining());
            row.put("windowSeconds", u.windowSeconds());
            row.put("enforcement", u.dimension().isHard() ? "hard" : "soft");
            rows.add(row);
        }
        root.put("dimensions", rows);
        return root;
    }
}
