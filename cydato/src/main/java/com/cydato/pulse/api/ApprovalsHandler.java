/*
 * Serves the approval queue over HTTP: handleCollection lists approvals, and handleItem either
 * fetches one approval or, for a trailing "respond" segment, hands off to respondToApproval. Every
 * handler first requires a signed-in user from PulseHttpServer.currentUser(), then checks the
 * method, then calls HumanApprovalPlugin. The plugin owns the approval rows, and this class only
 * parses requests and maps the plugin's results to status codes. A successful resolution is also
 * written to the AuditStore under the responding user's id.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.mcp.HumanApprovalPlugin;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read + resolve endpoints for the human-in-the-loop approval queue.
 *
 * <ul>
 *   <li>{@code GET  /api/pulse/approvals} &mdash; list approvals
 *       (filterable by status, limited).</li>
 *   <li>{@code GET  /api/pulse/approvals/{id}} &mdash; fetch one approval.</li>
 *   <li>{@code POST /api/pulse/approvals/{id}/respond} &mdash; resolve a
 *       pending approval with {@code approved: bool} and optional
 *       free-text {@code feedback}.</li>
 * </ul>
 *
 * <p>Every response routes through {@link PulseHttpServer#sendJsonResponse}.
 *
 * <p>Auth model: any authenticated user can list and resolve; the audit
 * log records who responded.
 */
public final class ApprovalsHandler {

    private static final Logger log = LoggerFactory.getLogger(ApprovalsHandler.class);
    /**
     * One shared mapper serves all requests; it is never reconfigured after construction, so
     * concurrent reads are fine.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HumanApprovalPlugin plugin;
    private final AuditStore auditLog;

    public ApprovalsHandler(HumanApprovalPlugin plugin, AuditStore auditLog) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/approvals", this::handleCollection);
        // The trailing-slash prefix carries every per-item path; handleItem strips exactly this
        // prefix, so the two strings must stay in step.
        server.addRoute("/api/pulse/approvals/", this::handleItem);
    }

    /** GET /api/pulse/approvals?status=&limit= */
    void handleCollection(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String statusFilter = queryParam(query, "status");
        // Without a limit parameter the list is capped at 50, and a non-numeric value also falls
        // back to 50.
        int limit = 50;
        String rawLimit = queryParam(query, "limit");
        if (rawLimit != null) {
            // Any integer that parses, including zero or a negative, goes to listApprovals
            // unchanged and is echoed back in the response.
            try { limit = Integer.parseInt(rawLimit); } catch (NumberFormatException ignored) {}
        }
        List<Map<String, Object>> rows = plugin.listApprovals(statusFilter, limit);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("approvals", rows, "limit", limit));
    }

    /** GET /api/pulse/approvals/{id} or POST /api/pulse/approvals/{id}/respond */
    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Splits the remainder at the first slash: "a1" gives id "a1" and no action; "a1/respond"
        // gives id "a1" and action "respond"; "a1/" gives action "", which is treated like no
        // action.
        String tail = path.substring("/api/pulse/approvals/".length());
        String action = null;
        int slash = tail.indexOf('/');
        String id;
        if (slash < 0) {
            id = URLDecoder.decode(tail, StandardCharsets.UTF_8);
        } else {
            id = URLDecoder.decode(tail.substring(0, slash), StandardCharsets.UTF_8);
            action = tail.substring(slash + 1);
        }
        // A bare "/api/pulse/approvals/" leaves an empty id and is rejected here, before any
        // plugin call.
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing approval id"));
            return;
        }

        // Respond endpoint — POST /api/pulse/approvals/{id}/respond
        if ("respond".equalsIgnoreCase(action)) {
            respondToApproval(exchange, user, id);
            return;
        }
        // Any other non-blank action, such as "a1/foo", is a 404 before the method is looked at.
        if (action != null && !action.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown action"));
            return;
        }

        // GET /api/pulse/approvals/{id}
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, Object> row = plugin.getApproval(id);
        if (row == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Approval not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, row);
    }

    /**
     * POST /api/pulse/approvals/{id}/respond
     * <pre>
     * { "approved": true, "feedback": "Ship it." }
     * </pre>
     */
    private void respondToApproval(HttpExchange exchange, JwtClaims user, String id) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        Object approvedObj = req.get("approved");
        // Only a JSON boolean passes; the string "true" or the number 1 is rejected with 400.
        if (!(approvedObj instanceof Boolean)) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "'approved' boolean is required"));
            return;
        }
        boolean approved = (Boolean) approvedObj;
        // A feedback value that is missing or not a string is passed on as null.
        String feedback = req.get("feedback") instanceof String s ? s : null;

        Map<String, Object> row;
        try {
            // The plugin signals an unknown id by returning null, which becomes 404, while any
            // thrown failure becomes 500 with only its message logged.
            row = plugin.resolve(id, approved, user.userId(), feedback);
        } catch (Exception e) {
            log.warn("Failed to resolve approval {}: {}", id, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Could not resolve approval"));
            return;
        }
        if (row == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Approval not found"));
            return;
        }
        // The audit entry is written only after the plugin returns a row, so rejected, missing or
        // failed requests leave no record.
        auditLog.record(user.userId(), approved ? "APPROVAL_GRANTED" : "APPROVAL_REJECTED",
                "id=" + id, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, row);
    }

    /**
     * Returns the decoded value of the first pair whose decoded key equals key, so
     * "status=a&status=b" yields "a". Pairs with no '=' or an empty key are skipped, and a '+'
     * decodes to a space.
     */
    private static String queryParam(String query, String key) {
        if (query == null || query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                if (k.equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
