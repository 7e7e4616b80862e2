package com.cydato.pulse.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.AuditEntry;
import com.cydato.pulse.security.AuditStreamTokenStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST + Server-Sent-Events routes for streaming the audit log to external
 * consumers.
 *
 * <p>Three surfaces:
 *
 * <ul>
 *   <li>{@code GET /api/audit/stream} &mdash; long-lived SSE connection that
 *       replays historical entries the consumer missed (via the
 *       {@code Last-Event-ID} header or {@code ?after=<id>} param) and then
 *       pushes new entries as the audit store reports them.</li>
 *   <li>{@code GET /api/audit/recent} &mdash; one-shot window for collectors
 *       that poll. {@code ?limit=N}.</li>
 *   <li>{@code GET/POST/DELETE /api/admin/audit/stream-tokens} &mdash;
 *       admin routes for issuing + revoking the bearer tokens that authenticate
 *       the consumer. Cleartext is returned only at issue time.</li>
 * </ul>
 *
 * <p>The stream and recent routes authenticate with
 * {@code Authorization: Bearer <token>}, using tokens from
 * {@link AuditStreamTokenStore}.
 *
 * <p>JSON responses go through {@link PulseHttpServer#sendJsonResponse};
 * the SSE stream writes directly to the {@link OutputStream}.
 */
public final class AuditStreamHandler {

    private static final Logger log = LoggerFactory.getLogger(AuditStreamHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long HEARTBEAT_INTERVAL_SECONDS = 25L;
    private static final int MAX_LIMIT = 1000;
    private static final int DEFAULT_LIMIT = 100;
    private static final int MAX_BACKLOG_PER_CONNECTION = 4_096;

    private final AuditStore auditLog;
    private final AuditStreamTokenStore tokens;
    private final ScheduledExecutorService heartbeatPool;
    private volatile PulseHttpServer server;

    public AuditStreamHandler(AuditStore auditLog, AuditStreamTokenStore tokens) {
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.tokens = Objects.requireNonNull(tokens, "tokens");
        this.heartbeatPool = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "pulse-audit-sse-heartbeat");
            t.setDaemon(true);
            return t;
        });
    }

    /** Wires every audit-stream route into the HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/audit/stream", this::handleStream);
        server.addRoute("/api/audit/recent", this::handleRecent);
        server.addRoute("/api/pulse/audit", this::handleQuery);
        server.addRoute("/api/admin/audit/stream-tokens", this::handleTokensRoot);
        server.addRoute("/api/admin/audit/stream-tokens/", this::handleTokenById);
    }

    public void shutdown() {
        heartbeatPool.shutdownNow();
    }

    // ── SSE stream ───────────────────────────────────────────────────────

    void handleStream(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Optional<AuditStreamTokenStore.TokenDescriptor> authed = authenticate(exchange);
        if (authed.isEmpty()) {
            sendUnauthorized(exchange);
            return;
        }

        // SSE requires a streaming body — bypass sendJsonResponse and own
        // the OutputStream directly.
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Connection", "keep-alive");
        exchange.getResponseHeaders().set("X-Accel-Buffering", "no");  // disable nginx reverse-proxy buffering
        exchange.sendResponseHeaders(200, 0);

        OutputStream out = exchange.getResponseBody();
        // First line is a retry hint so the EventSource client back-offs
        // sensibly if the connection drops.
        writeLine(out, "retry: 5000\n\n");

        // Subscribe to live entries first so nothing recorded while the
        // backlog is replayed is missed.
        LinkedBlockingQueue<AuditEntry> queue =
                new LinkedBlockingQueue<>(MAX_BACKLOG_PER_CONNECTION);
        AutoCloseable subscription = auditLog.addLiveListener(entry -> {
            if (!queue.offer(entry)) {
                // Queue is full — drop the oldest entry so the latest
                // signal still reaches the consumer. The dropped entry
                // is recoverable via /api/audit/recent.
                queue.poll();
                queue.offer(entry);
            }
        });

        // Replay any entries after the consumer's Last-Event-ID header,
        // or the ?after= query parameter as a fallback.
        String resumeId = extractResume(exchange);
        if (resumeId != null) {
            try {
                replayBacklog(out, resumeId);
            } catch (RuntimeException e) {
                // A failed backlog read ends the stream, so the client reconnects and asks again.
                try { subscription.close(); } catch (Exception ignored) {}
                throw e;
            }
        }

        ScheduledFuture<?> heartbeat = heartbeatPool.scheduleAtFixedRate(
                () -> sendHeartbeat(out),
                HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);

        try {
            while (!Thread.currentThread().isInterrupted() && !heartbeat.isDone()) {
                AuditEntry entry = queue.poll(HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
                if (entry == null) {
                    continue;  // heartbeat thread handles idle keepalive
                }
                synchronized (out) {
                    writeEvent(out, entry);
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Client disconnected — common path. Quietly fall through.
            log.debug("Audit SSE client {} disconnected: {}", authed.get().label(), e.getMessage());
        } finally {
            heartbeat.cancel(false);
            try { subscription.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (IOException ignored) {}
            exchange.close();
        }
    }

    private void sendHeartbeat(OutputStream out) {
        try {
            synchronized (out) {
                writeLine(out, ":ping\n\n");
                out.flush();
            }
        } catch (IOException e) {
            // A failed ping ends the task; the main loop sees it done and exits.
            throw new UncheckedIOException(e);
        }
    }

    private void replayBacklog(OutputStream out, String resumeId) {
        // Replay is best-effort: fetch a window of recent entries and emit
        // everything that lies strictly after `resumeId`. If the anchor
        // isn't in that window we replay everything it holds.
        List<AuditEntry> recent = auditLog.getRecent(1_000);
        // Store returns newest-first; flip to chronological order.
        Collections.reverse(recent);
        boolean past = false;
        for (AuditEntry e : recent) {
            if (!past) {
                if (resumeId.equals(e.id())) past = true;
                continue;
            }
            try {
                writeEvent(out, e);
            } catch (IOException ioe) {
                return;
            }
        }
        if (!past) {
            // Anchor not found — replay everything we still have.
            for (AuditEntry e : recent) {
                try { writeEvent(out, e); } catch (IOException ioe) { return; }
            }
        }
        try { out.flush(); } catch (IOException ignored) {}
    }

    private static String extractResume(HttpExchange exchange) {
        String last = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        if (last != null && !last.isBlank()) return last.trim();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("after=")) {
                return pair.substring("after=".length());
            }
        }
        return null;
    }

    private static void writeEvent(OutputStream out, AuditEntry entry) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", entry.id());
        body.put("userId", entry.userId());
        body.put("action", entry.action());
        body.put("resource", entry.resource());
        body.put("success", entry.success());
        body.put("timestamp", entry.timestamp());
        if (entry.detail() != null) body.put("detail", entry.detail());
        String json;
        try {
            json = MAPPER.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            return;  // entries that cannot be serialized are skipped
        }
        writeLine(out, "id: " + entry.id() + "\n");
        writeLine(out, "event: audit\n");
        writeLine(out, "data: " + json + "\n\n");
    }

    private static void writeLine(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    // ── REST: one-shot recent window ─────────────────────────────────────

    void handleRecent(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Optional<AuditStreamTokenStore.TokenDescriptor> authed = authenticate(exchange);
        if (authed.isEmpty()) {
            sendUnauthorized(exchange);
            return;
        }
        int limit = parseLimit(exchange.getRequestURI().getRawQuery());
        List<Map<String, Object>> entries = new ArrayList<>(limit);
        for (AuditEntry e : auditLog.getRecent(limit)) {
            entries.add(toRow(e));
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "entries", entries,
                "limit", limit,
                "count", entries.size()));
    }

    /**
     * GET /api/pulse/audit — the signed-in reader's view of the audit log, newest first, filtered
     * by {@code user} (user id), {@code action}, {@code since} (ISO instant or 15m / 1h / 7d;
     * default 24h) and capped at {@code limit}. Requires {@code audit.read}.
     */
    void handleQuery(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "audit.read", "/api/pulse/audit")) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, String> q = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int limit = parseLimit(raw);
        java.time.Instant since;
        String s = q.getOrDefault("since", "24h").trim();
        try {
            since = s.matches("\\d+[smhd]")
                    ? java.time.Instant.now().minus(java.time.Duration.parse(
                            (s.endsWith("d") ? "P" : "PT") + s.toUpperCase(java.util.Locale.ROOT)))
                    : java.time.Instant.parse(s);
        } catch (RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid since: " + s));
            return;
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (AuditEntry e : auditLog.getRecent(MAX_LIMIT)) {
            if (entries.size() >= limit) break;
            if (q.containsKey("user") && !q.get("user").equals(e.userId())) continue;
            if (q.containsKey("action") && !q.get("action").equals(e.action())) continue;
            try {
                if (e.timestamp() != null && java.time.Instant.parse(e.timestamp()).isBefore(since)) continue;
            } catch (RuntimeException ignored) {
                // an unparseable timestamp is kept
            }
            entries.add(toRow(e));
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("audit", entries, "count", entries.size()));
    }

    /** One audit entry as a JSON row; detail only when present. */
    private static Map<String, Object> toRow(AuditEntry e) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", e.id());
        row.put("userId", e.userId());
        row.put("action", e.action());
        row.put("resource", e.resource());
        row.put("success", e.success());
        row.put("timestamp", e.timestamp());
        if (e.detail() != null) row.put("detail", e.detail());
        return row;
    }

    private static int parseLimit(String query) {
        if (query == null) return DEFAULT_LIMIT;
        for (String pair : query.split("&")) {
            if (pair.startsWith("limit=")) {
                try {
                    int n = Integer.parseInt(pair.substring("limit=".length()));
                    if (n < 1) return 1;
                    return Math.min(n, MAX_LIMIT);
                } catch (NumberFormatException ignored) {
                    // Fall through to default.
                }
            }
        }
        return DEFAULT_LIMIT;
    }

    // ── REST: token management (admin) ───────────────────────────────────

    void handleTokensRoot(HttpExchange exchange) throws IOException {
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        // Token management requires the audit.export permission.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "audit.export", "/api/admin/audit/stream-tokens")) return;
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (AuditStreamTokenStore.TokenDescriptor d : tokens.list()) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("id", d.id());
                    r.put("label", d.label());
                    r.put("createdAt", d.createdAt());
                    r.put("createdBy", d.createdBy());
                    r.put("revokedAt", d.revokedAt());
                    r.put("lastUsedAt", d.lastUsedAt());
                    rows.add(r);
                }
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("tokens", rows));
            }
            case "POST" -> {
                Map<String, Object> body = readBody(exchange);
                if (body == null) return;
                Object labelObj = body.get("label");
                if (!(labelObj instanceof String label) || label.isBlank()) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "label is required"));
                    return;
                }
                AuditStreamTokenStore.Issued issued = tokens.issue(label, caller.userId());
                auditLog.record(caller.userId(), "AUDIT_STREAM_TOKEN_ISSUED",
                        "label:" + label, true,
                        "id=" + issued.descriptor().id());
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("id", issued.descriptor().id());
                resp.put("label", issued.descriptor().label());
                resp.put("createdAt", issued.descriptor().createdAt());
                resp.put("token", issued.cleartextToken());
                resp.put("warning", "Save this token now — it cannot be retrieved later.");
                PulseHttpServer.sendJsonResponse(exchange, 201, resp);
            }
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    void handleTokenById(HttpExchange exchange) throws IOException {
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "audit.export", exchange.getRequestURI().getPath())) return;
        if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String id = path.substring("/api/admin/audit/stream-tokens/".length());
        if (id.isBlank() || id.contains("/")) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        boolean revoked = tokens.revoke(id, caller.userId());
        if (!revoked) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Token not found or already revoked"));
            return;
        }
        auditLog.record(caller.userId(), "AUDIT_STREAM_TOKEN_REVOKED",
                "id:" + id, true, null);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Strict bearer-token auth. Returns {@link Optional#empty()} when the
     * {@code Authorization} header is missing or malformed, or when the
     * token store does not resolve the token — the caller is responsible
     * for sending 401.
     */
    private Optional<AuditStreamTokenStore.TokenDescriptor> authenticate(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            String cleartext = auth.substring("Bearer ".length()).trim();
            return tokens.resolve(cleartext);
        }
        return Optional.empty();
    }

    private static void sendUnauthorized(HttpExchange exchange) throws IOException {
        // Set WWW-Authenticate so cooperating clients know what to do and
        // emit a JSON body pointing at the token routes.
        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Pulse audit stream\"");
        PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error",
                "Bearer token required (see /api/admin/audit/stream-tokens)"));
    }

    private static boolean isAdmin(JwtClaims claims) {
        if (claims.roles() == null) return false;
        for (PulseUser.PulseRole r : claims.roles()) {
            if (r == PulseUser.PulseRole.ADMIN) return true;
        }
        return false;
    }

    private Map<String, Object> readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (body.length == 0) {
                PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Empty body"));
                return null;
            }
            Map<String, Object> parsed = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
            if (parsed == null) PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Body must be a JSON object"));
            return parsed;
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(ex, 400,
                    Map.of("error", "Malformed JSON: " + e.getMessage()));
            return null;
        }
    }
}
