/*
 * Routes HTTP requests under /api/pulse/streaming/ to three jobs: reading or changing one agent's
 * streaming settings, asking the supervisor to restore an agent, and passing a broadcast reload to
 * a shared BroadcastReloadHandler. registerRoutes must run first. It stores the server used for
 * permission checks and mounts dispatch, which splits the path tail and picks a handler by tail
 * and HTTP method. Each of the three local handlers checks permission for "agent:{agentId}" when a
 * server is attached, and takes the organisation from the caller's claims rather than the URL. It
 * then calls the store or the supervisor and, for PUT and restore, records an audit entry. Bodies
 * and replies are JSON maps sent through PulseHttpServer.sendJsonResponse.
 */
package com.cydato.pulse.streaming;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.BroadcastReloadHandler;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator-facing HTTP handler for streaming engine per-agent
 * configuration.
 *
 * <h3>Endpoints (registered under {@code /api/pulse/streaming/})</h3>
 * <ul>
 *   <li><b>{@code GET  /config/{agentId}}</b> — read the per-agent
 *       override row. When no row exists the response carries
 *       {@link StreamingConfig#defaultFor} values.
 *       Permission: {@code org.admin.streaming-config}.</li>
 *   <li><b>{@code PUT  /config/{agentId}}</b> — upsert the per-agent
 *       override. Body shape:
 *       <pre>{"hotBudgetMb":<long>, "retentionSeconds":<long>,
 *              "snapshotIntervalSeconds":<int>, "parallelism":<int|null>}</pre>
 *       Hard bounds enforced server-side via {@link StreamingConfigStore}.
 *       Permission: {@code org.admin.streaming-config}.</li>
 *   <li><b>{@code POST /{agentId}/restore}</b> — ask the engine to
 *       restore this agent. Calls {@link StreamingAgentSupervisor#requestRestore}.
 *       Permission: {@code org.admin.streaming-config}.</li>
 *   <li><b>{@code * /{agentId}/broadcast/reload}</b> — handed to
 *       {@link BroadcastReloadHandler#handleReload}.</li>
 * </ul>
 */
public final class StreamingConfigHandler {

    private static final Logger log = LoggerFactory.getLogger(StreamingConfigHandler.class);
    /**
     * One shared Jackson mapper, used here only to parse PUT bodies into maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StreamingConfigStore store;
    private final StreamingAgentSupervisor supervisor;
    private final StreamingMetricsRegistry metrics;
    private final AuditStore auditLog;
    /**
     * A single reload handler is reused across all requests, and dispatch attaches the current
     * server to it before each call.
     */
    private final BroadcastReloadHandler broadcastReload = new BroadcastReloadHandler();
    /**
     * Volatile because registerRoutes writes it while request threads read it. It stays null until
     * registerRoutes runs, and while it is null the handlers skip their permission checks.
     */
    private volatile PulseHttpServer server;

    public StreamingConfigHandler(StreamingConfigStore store,
                                    StreamingAgentSupervisor supervisor,
                                    StreamingMetricsRegistry metrics,
                                    AuditStore auditLog) {
        this.store = Objects.requireNonNull(store, "store");
        this.supervisor = Objects.requireNonNull(supervisor, "supervisor");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /** Register the {@code /api/pulse/streaming/} subtree. */
    public void registerRoutes(PulseHttpServer server) {
        // Must run before any request arrives, because the handlers read this field for their
        // permission checks.
        this.server = Objects.requireNonNull(server, "server");
        // The trailing slash lets this one route cover the whole subtree, and dispatch does the
        // finer matching.
        server.addRoute("/api/pulse/streaming/", this::dispatch);
    }

    /** Dispatcher leaf — picks the right sub-handler from the URI tail. */
    public void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A missing method is treated as GET, and upper-casing lets "put" or "Post" match the
        // cases below.
        String method = exchange.getRequestMethod() == null
                ? "GET" : exchange.getRequestMethod().toUpperCase();

        // Path layout under /api/pulse/streaming/:
        //   config/{agentId}              GET / PUT
        //   {agentId}/restore             POST
        //   {agentId}/broadcast/reload    any method
        String prefix = "/api/pulse/streaming/";
        // The substring below assumes the prefix is present, so any other path is answered with
        // 404 first.
        if (!path.startsWith(prefix)) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Not found", "path", path));
            return;
        }
        // Example: "/api/pulse/streaming/config/a1" gives tail "config/a1", and
        // "/api/pulse/streaming/a1/restore" gives "a1/restore".
        String tail = path.substring(prefix.length());
        if (tail.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Streaming endpoint missing", "path", path));
            return;
        }

        // This branch is tested first, so a tail such as "config/restore" means GET or PUT on an
        // agent named "restore", not a restore request.
        if (tail.startsWith("config/")) {
            String agentId = tail.substring("config/".length());
            // Rejects "config/" (blank id) and nested tails like "config/a/b", so from here on
            // agentId is always exactly one non-blank path segment.
            if (agentId.isBlank() || agentId.contains("/")) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "Invalid agent id"));
                return;
            }
            // The default case gives every method other than GET and PUT a 405, with the allowed
            // methods listed in the body.
            switch (method) {
                case "GET" -> handleGetConfig(exchange, agentId);
                case "PUT" -> handlePutConfig(exchange, agentId);
                default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed",
                                "allow", "GET, PUT"));
            }
            return;
        }

        // Example: tail "a1/restore" gives slash 2, agentId "a1" and action "restore". A tail with
        // no slash gives -1 and one starting with "/" gives 0, and both fall through to 404.
        int slash = tail.indexOf('/');
        if (slash > 0) {
            String agentId = tail.substring(0, slash);
            // action keeps everything after the first slash, so "a1/broadcast/reload" matches
            // below with agentId "a1". That agentId is not passed on to the reload handler.
            String action = tail.substring(slash + 1);
            if ("restore".equals(action)) {
                if (!"POST".equals(method)) {
                    PulseHttpServer.sendJsonResponse(exchange, 405,
                            Map.of("error", "Method not allowed",
                                    "allow", "POST"));
                    return;
                }
                handlePostRestore(exchange, agentId);
                return;
            }
            if ("broadcast/reload".equals(action)) {
                // Hands over the server captured by registerRoutes before delegating the whole
                // exchange.
                broadcastReload.attachServer(server);
                broadcastReload.handleReload(exchange);
                return;
            }
        }
        // Reached for an unknown action, a tail with no slash, or a known action with an empty
        // agent id.
        PulseHttpServer.sendJsonResponse(exchange, 404,
                Map.of("error", "Unknown streaming endpoint",
                        "tail", tail));
    }

    // -------------------------------------------------------------------------
    // GET /config/{agentId}
    // -------------------------------------------------------------------------

    private void handleGetConfig(HttpExchange exchange, String agentId) throws IOException {
        // Reads the volatile field once, so the null test and the call below use the same
        // reference.
        PulseHttpServer srv = server;
        // When requirePermission returns false, this handler sends nothing more and returns.
        if (srv != null && !srv.requirePermission(exchange,
                "org.admin.streaming-config",
                "agent:" + agentId)) {
            return;
        }
        // The store lookup is keyed by the org in the caller's claims plus the agent id from the
        // URL. Missing claims or a missing orgId give 401.
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }
        Optional<StreamingConfig> existing = store.find(caller.orgId(), agentId);
        // With no stored row, the reply carries defaults built for this org and agent instead of a
        // 404.
        StreamingConfig out = existing.orElseGet(
                () -> StreamingConfig.defaultFor(caller.orgId(), agentId));
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(out));
    }

    // -------------------------------------------------------------------------
    // PUT /config/{agentId}
    // -------------------------------------------------------------------------

    private void handlePutConfig(HttpExchange exchange, String agentId) throws IOException {
        PulseHttpServer srv = server;
        if (srv != null && !srv.requirePermission(exchange,
                "org.admin.streaming-config",
                "agent:" + agentId)) {
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }

        // An empty body parses to an empty map, so a bare PUT stores the default value for every
        // field. Malformed JSON makes Jackson throw an IOException out of this method.
        Map<String, Object> body = readJson(exchange);
        // Missing or unparseable fields fall back to the StreamingConfig defaults rather than
        // being rejected. Range checks happen only inside store.upsert.
        long hot = readLong(body, "hotBudgetMb", StreamingConfig.DEFAULT_HOT_BUDGET_MB);
        long retention = readLong(body, "retentionSeconds", StreamingConfig.DEFAULT_RETENTION_SECONDS);
        // The long is narrowed to int to match the store's int parameter, and the store validates
        // it afterwards.
        int snap = (int) readLong(body, "snapshotIntervalSeconds", StreamingConfig.DEFAULT_SNAPSHOT_INTERVAL_SECONDS);
        Integer parallelism = null;
        Object raw = body.get("parallelism");
        // Only a JSON number sets parallelism. An absent, null or string value leaves it null,
        // which the audit entry shows as "auto". A fractional number is truncated, e.g. 3.7
        // becomes 3.
        if (raw instanceof Number n) parallelism = n.intValue();

        StreamingConfig saved;
        // upsert reports blank ids or out-of-range values with IllegalArgumentException, which
        // becomes a 400 carrying its message. Other exceptions propagate.
        try {
            saved = store.upsert(caller.orgId(), agentId, hot, retention, snap, parallelism);
        } catch (IllegalArgumentException badInput) {
            // Rejected edits are audited with success=false and the validation message as the
            // detail.
            auditLog.record(caller.userId(),
                    "STREAMING_CONFIG_DENIED", "agent:" + agentId,
                    false, badInput.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", badInput.getMessage()));
            return;
        }

        // The detail is built from the saved row, e.g. hotBudgetMb 256, retention 3600, interval
        // 30 and null parallelism give "hotMb=256 retentionSec=3600 snapSec=30 parallelism=auto".
        auditLog.record(caller.userId(),
                "STREAMING_CONFIG_UPDATED", "agent:" + agentId,
                true,
                "hotMb=" + saved.hotBudgetMb()
                        + " retentionSec=" + saved.retentionSeconds()
                        + " snapSec=" + saved.snapshotIntervalSeconds()
                        + " parallelism=" + (saved.parallelism() == null ? "auto" : saved.parallelism()));

        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(saved));
    }

    // -------------------------------------------------------------------------
    // POST /{agentId}/restore
    // -------------------------------------------------------------------------

    private void handlePostRestore(HttpExchange exchange, String agentId) throws IOException {
        PulseHttpServer srv = server;
        if (srv != null && !srv.requirePermission(exchange,
                "org.admin.streaming-config",
                "agent:" + agentId)) {
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Authentication required"));
            return;
        }

        StreamingAgentSupervisor.RestoreOutcome outcome;
        try {
            // Any exception from the supervisor is logged with its stack trace, audited as
            // STREAMING_RESTORE_FAILED, and returned as a 500 carrying the exception message.
            outcome = supervisor.requestRestore(caller.orgId(), agentId);
        } catch (Exception ex) {
            log.error("Restore failed for org={} agent={}",
                    caller.orgId(), agentId, ex);
            auditLog.record(caller.userId(),
                    "STREAMING_RESTORE_FAILED", "agent:" + agentId,
                    false, ex.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Restore failed: " + ex.getMessage()));
            return;
        }

        // Only OK counts as success, and every other outcome is reported as 409 NOT_RUNNING.
        if (outcome == StreamingAgentSupervisor.RestoreOutcome.OK) {
            auditLog.record(caller.userId(),
                    "STREAMING_RESTORE_REQUESTED", "agent:" + agentId,
                    true,
                    "lastRestoreMillis=" + supervisor.lastRestoreEpochMillis(
                            caller.orgId(), agentId));
            // Republish the previous metrics with the new restore timestamp.
            StreamingMetricsRegistry.Snapshot prev =
                    metrics.snapshot(caller.orgId(), agentId);
            // The arguments follow the Snapshot field order. Only the fourth, the restore time
            // read again from the supervisor, differs from prev.
            metrics.publish(caller.orgId(), agentId,
                    new StreamingMetricsRegistry.Snapshot(
                            prev.hotBytes(),
                            prev.coldBytes(),
                            prev.snapshotLagSeconds(),
                            supervisor.lastRestoreEpochMillis(caller.orgId(), agentId),
                            prev.activeShards()));
            PulseHttpServer.sendJsonResponse(exchange, 202,
                    Map.of("outcome", "OK", "agentId", agentId));
        } else {
            // The not-running case is audited with success=true and a null detail, unlike the 500
            // path.
            auditLog.record(caller.userId(),
                    "STREAMING_RESTORE_NOT_RUNNING", "agent:" + agentId,
                    true, null);
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("outcome", "NOT_RUNNING",
                            "agentId", agentId,
                            "error", "Agent is not currently loaded by the streaming engine"));
        }
    }

    // -------------------------------------------------------------------------
    // JSON helpers
    // -------------------------------------------------------------------------

    private static Map<String, Object> toJson(StreamingConfig cfg) {
        // LinkedHashMap keeps the JSON field order stable. Unlike Map.of, it also accepts the null
        // that parallelism holds when unset.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", cfg.id());
        out.put("orgId", cfg.orgId());
        out.put("agentId", cfg.agentId());
        out.put("hotBudgetMb", cfg.hotBudgetMb());
        out.put("retentionSeconds", cfg.retentionSeconds());
        out.put("snapshotIntervalSeconds", cfg.snapshotIntervalSeconds());
        out.put("parallelism", cfg.parallelism());
        out.put("createdAt", cfg.createdAt());
        out.put("updatedAt", cfg.updatedAt());
        out.put("persisted", cfg.isPersisted());
        // Bounds mirror the limits validated by StreamingConfigStore.
        out.put("bounds", Map.of(
                "hotBudgetMbMin", StreamingConfig.MIN_HOT_BUDGET_MB,
                "hotBudgetMbMax", StreamingConfig.MAX_HOT_BUDGET_MB,
                "retentionSecondsMin", StreamingConfig.MIN_RETENTION_SECONDS,
                "retentionSecondsMax", StreamingConfig.MAX_RETENTION_SECONDS,
                "snapshotIntervalSecondsMin", StreamingConfig.MIN_SNAPSHOT_INTERVAL_SECONDS,
                "snapshotIntervalSecondsMax", StreamingConfig.MAX_SNAPSHOT_INTERVAL_SECONDS,
                "parallelismMin", StreamingConfig.MIN_PARALLELISM,
                "parallelismMax", StreamingConfig.MAX_PARALLELISM));
        return out;
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8, and closes the stream through
     * try-with-resources.
     */
    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            if (raw.length == 0) return Map.of();
            // A JSON body that is not an object, such as an array, cannot bind to a Map and
            // throws.
            return MAPPER.readValue(new String(raw, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
        }
    }

    /**
     * Accepts JSON numbers or numeric strings. Examples: 60 or 60.9 give 60, " 60 " gives 60, and
     * "abc", "" or a missing key give the fallback.
     */
    private static long readLong(Map<String, Object> body, String key, long fallback) {
        Object v = body.get(key);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Long.parseLong(s.trim()); }
            catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }

}
