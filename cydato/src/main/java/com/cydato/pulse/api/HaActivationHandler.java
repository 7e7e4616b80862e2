package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.deployment.DeploymentConfig;
import com.cydato.pulse.deployment.DeploymentConfigStore;
import com.cydato.pulse.deployment.ha.HaActivationOrchestrator;
import com.cydato.pulse.deployment.ha.HaActivationState;
import com.cydato.pulse.deployment.ha.StageContext;
import com.cydato.pulse.deployment.ha.UpgradeStage;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for the HA activation orchestrator.
 *
 * <h3>Endpoints (admin only)</h3>
 * <pre>
 *   GET  /api/admin/deployment/ha-activate
 *   POST /api/admin/deployment/ha-activate/start
 *   POST /api/admin/deployment/ha-activate/confirm        {"stageId":"…"}
 *   POST /api/admin/deployment/ha-activate/cancel
 *   POST /api/admin/deployment/ha-activate/clear
 *   POST /api/admin/deployment/ha-activate/migrate-storage {"targetUrl":"…"}
 * </pre>
 *
 * Mount via {@link #registerRoutes(PulseHttpServer)}. Every handler
 * returns JSON describing the orchestrator's state shape
 * ({@link #stateToMap(HaActivationState)}), with the full stage list
 * at {@code plan} where applicable.
 */
public final class HaActivationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(HaActivationHandler.class);

    private final HaActivationOrchestrator orchestrator;
    private final DeploymentConfigStore configStore;
    private final FeatureGate featureGate;
    private final PulseStore pulseStore;
    private final AuditStore auditLog;

    /**
     * Source JDBC URL that started this boot. May be null, in which
     * case the migrate-storage endpoint refuses with a clear error
     * rather than trying to invent a source.
     */
    private final String sourceJdbcUrl;

    /**
     * A single mapper is shared by all requests handled by this instance.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public HaActivationHandler(HaActivationOrchestrator orchestrator,
                               DeploymentConfigStore configStore,
                               FeatureGate featureGate,
                               PulseStore pulseStore,
                               AuditStore auditLog) {
        this(orchestrator, configStore, featureGate, pulseStore, auditLog, null);
    }

    /**
     * Pass the live source JDBC URL so the in-app migration endpoint
     * can name it as the migration source.
     */
    public HaActivationHandler(HaActivationOrchestrator orchestrator,
                               DeploymentConfigStore configStore,
                               FeatureGate featureGate,
                               PulseStore pulseStore,
                               AuditStore auditLog,
                               String sourceJdbcUrl) {
        this.orchestrator = Objects.requireNonNull(orchestrator, "orchestrator");
        this.configStore = Objects.requireNonNull(configStore, "configStore");
        this.featureGate = Objects.requireNonNull(featureGate, "featureGate");
        // pulseStore is not null-checked, unlike its neighbours. It is passed as-is into every
        // StageContext.
        this.pulseStore = pulseStore;
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.sourceJdbcUrl = sourceJdbcUrl;
    }

    /** Add the six HA-activation routes to the HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        // These paths must match the cases in dispatch, which routes by the same strings.
        server.addRoute("/api/admin/deployment/ha-activate", this::handleStatus);
        server.addRoute("/api/admin/deployment/ha-activate/start", this::handleStart);
        server.addRoute("/api/admin/deployment/ha-activate/confirm", this::handleConfirm);
        server.addRoute("/api/admin/deployment/ha-activate/cancel", this::handleCancel);
        server.addRoute("/api/admin/deployment/ha-activate/clear", this::handleClear);
        server.addRoute("/api/admin/deployment/ha-activate/migrate-storage", this::handleMigrateStorage);
    }

    /**
     * GET: return the current orchestrator state + the full stage
     * plan. Returns {@code state: null} when no activation has been
     * started.
     */
    void handleStatus(HttpExchange exchange) throws IOException {
        // Authentication is checked before the method, so an unauthenticated request gets 401 even
        // with the wrong verb.
        JwtClaims user = requireAdmin(exchange);
        if (user == null) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, buildStatusBody());
    }

    /**
     * POST: kick off an activation run. Requires {@code haEnabled=true}
     * in the deployment config.
     */
    void handleStart(HttpExchange exchange) throws IOException {
        JwtClaims user = requireAdmin(exchange);
        if (user == null) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        // The config is reloaded on every request, so the check uses the latest saved haEnabled.
        DeploymentConfig desired = configStore.load();
        if (!desired.haEnabled()) {
            // Refuse to even start the orchestrator: a deployment with
            // haEnabled=false has nothing to activate.
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "Set haEnabled=true in deployment config before activating."));
            return;
        }
        StageContext ctx = new StageContext(desired, featureGate, pulseStore);
        try {
            HaActivationState state = orchestrator.start(ctx);
            // The audit entry is written only after start returns. A failed start reaches the log
            // but not the audit store.
            auditLog.record(user.userId(), "HA_ACTIVATION_STARTED",
                    "activationId=" + state.activationId()
                            + " status=" + state.status(),
                    true);
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("state", stateToMap(state));
            body.put("plan", planToList());
            PulseHttpServer.sendJsonResponse(exchange, 200, body);
        } catch (IOException ex) {
            LOG.warn("HA activation start failed", ex);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist activation state"));
        } catch (RuntimeException ex) {
            LOG.warn("HA activation start threw", ex);
            // Map.of rejects null values, so the exception class name stands in for a null
            // message.
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                    "error", ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
        }
    }

    /**
     * POST {@code {"stageId":"…"}}: confirm the given stage with the
     * orchestrator.
     */
    void handleConfirm(HttpExchange exchange) throws IOException {
        JwtClaims user = requireAdmin(exchange);
        if (user == null) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<?, ?> parsed;
        try {
            // Any parse failure, whatever its type, maps to 400.
            parsed = mapper.readValue(body, Map.class);
        } catch (Exception ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed JSON body"));
            return;
        }
        Object rawId = parsed.get("stageId");
        if (rawId == null || rawId.toString().isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing 'stageId'"));
            return;
        }
        // stageId need not be a JSON string. Its toString form is trimmed and sent to the
        // orchestrator.
        String stageId = rawId.toString().trim();
        DeploymentConfig desired = configStore.load();
        StageContext ctx = new StageContext(desired, featureGate, pulseStore);
        try {
            HaActivationState state = orchestrator.confirm(stageId, ctx);
            auditLog.record(user.userId(), "HA_ACTIVATION_CONFIRMED",
                    "stage=" + stageId + " status=" + state.status(), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("state", stateToMap(state)));
        } catch (IllegalStateException ex) {
            // The orchestrator signals a stage that cannot be confirmed in the current state with
            // IllegalStateException, which maps to 409.
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", ex.getMessage()));
        } catch (IOException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist activation state"));
        }
    }

    /**
     * POST: cancel the activation.
     */
    void handleCancel(HttpExchange exchange) throws IOException {
        JwtClaims user = requireAdmin(exchange);
        if (user == null) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        DeploymentConfig desired = configStore.load();
        StageContext ctx = new StageContext(desired, featureGate, pulseStore);
        try {
            HaActivationState state = orchestrator.cancel(ctx);
            auditLog.record(user.userId(), "HA_ACTIVATION_CANCELLED",
                    "activationId=" + state.activationId(), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("state", stateToMap(state)));
        } catch (IllegalStateException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", ex.getMessage()));
        } catch (IOException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to persist rollback state"));
        }
    }

    /** POST: clear the activation state. */
    void handleClear(HttpExchange exchange) throws IOException {
        JwtClaims user = requireAdmin(exchange);
        if (user == null) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        try {
            orchestrator.clear();
            auditLog.record(user.userId(), "HA_ACTIVATION_CLEARED", "", true);
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            // A LinkedHashMap is needed because Map.of rejects a null value. The client sees an
            // explicit "state": null.
            body.put("state", null);
            PulseHttpServer.sendJsonResponse(exchange, 200, body);
        } catch (IOException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to clear activation state"));
        }
    }

    /**
     * POST {@code {"targetUrl":"….."}}: in-app storage migration that
     * copies data from the currently-active source backend to the
     * backend accepting the supplied URL, via
     * {@link com.cydato.pulse.persistence.migration.PulseMigrationTool}.
     *
     * <p>Refuses when:
     * <ul>
     *   <li>the HA feature is not licensed (402),</li>
     *   <li>no source URL was tracked at boot (400),</li>
     *   <li>the source backend is already HA-capable (400),</li>
     *   <li>the body is malformed or {@code targetUrl} is missing / blank
     *       (400),</li>
     *   <li>no registered provider accepts {@code targetUrl}, or the one
     *       that does is not HA-capable (400).</li>
     * </ul>
     *
     * <p>The endpoint blocks while the migration runs and returns the
     * per-table row counts on success. Start, success and failure are
     * audit-logged, with passwords redacted from the URLs. The handler
     * does not restart the instance; the response tells the operator
     * to set {@code PULSE_DB_URL} to the target URL and restart.
     */
    void handleMigrateStorage(HttpExchange exchange) throws IOException {
        JwtClaims user = requireAdmin(exchange);
        if (user == null) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        // HA is enterprise-gated.
        try {
            // The license check runs before the source checks and before the body is read. An
            // unlicensed instance answers 402 even for a malformed body.
            featureGate.requireHa();
        } catch (FeatureGate.FeatureLockedException ex) {
            auditLog.record(user.userId(), "HA_MIGRATE_STORAGE_DENIED_LICENSE",
                    "feature=" + ex.feature(), false);
            PulseHttpServer.sendJsonResponse(exchange, 402, Map.of(
                    "error", "ha_requires_enterprise",
                    "feature", String.valueOf(ex.feature())));
            return;
        }
        if (sourceJdbcUrl == null || sourceJdbcUrl.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "no_source_url",
                    "message", "Pulse was booted without a tracked source URL; "
                            + "cannot run in-app migration. Use the CLI tool: "
                            + "java -cp pulse.jar com.cydato.pulse.persistence.migration.PulseMigrationTool "
                            + "--source <source-url> --target <target-url>"));
            return;
        }
        // Resolve the source provider so we can refuse the no-op
        // case (source backend is already HA-capable).
        com.cydato.pulse.persistence.PulseStoreProvider sourceProvider = null;
        for (com.cydato.pulse.persistence.PulseStoreProvider p :
                com.cydato.pulse.persistence.PulseStore.registeredProviders()) {
            // The first accepting provider wins. If none accepts the source URL, sourceProvider
            // stays null and the migration is not refused on this ground.
            if (p.accepts(sourceJdbcUrl)) { sourceProvider = p; break; }
        }
        if (sourceProvider != null && sourceProvider.supportsHa()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "already_on_ha_capable_backend",
                    "message", "Pulse is already running on '" + sourceProvider.backendId()
                            + "', which is HA-capable. No migration needed.",
                    "currentBackend", sourceProvider.backendId()));
            return;
        }
        // Parse and validate the JSON body.
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> parsed;
        try {
            parsed = mapper.readValue(body, Map.class);
        } catch (Exception ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed JSON body"));
            return;
        }
        Object rawTarget = parsed.get("targetUrl");
        if (rawTarget == null || rawTarget.toString().isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing 'targetUrl'"));
            return;
        }
        String targetUrl = rawTarget.toString().trim();
        // Pre-flight: confirm a registered provider accepts the target URL
        // and collect the HA-capable backends for the error messages.
        com.cydato.pulse.persistence.PulseStoreProvider targetProvider = null;
        java.util.List<String> haCapable = new java.util.ArrayList<>();
        // This loop has no break, so haCapable lists every HA backend. If several providers accept
        // targetUrl, the last one in iteration order is used.
        for (com.cydato.pulse.persistence.PulseStoreProvider p :
                com.cydato.pulse.persistence.PulseStore.registeredProviders()) {
            if (p.supportsHa()) haCapable.add(p.backendId());
            if (p.accepts(targetUrl)) targetProvider = p;
        }
        if (targetProvider == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "invalid_target_url",
                    "message", "No PulseStoreProvider on the classpath accepts targetUrl. "
                            + "Add the backend's JAR or pick a URL one of the registered "
                            + "HA-capable backends accepts.",
                    "haCapableBackends", haCapable,
                    "received_prefix", targetUrl.substring(0, Math.min(targetUrl.length(), 16))));
            return;
        }
        if (!targetProvider.supportsHa()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "target_not_ha_capable",
                    "message", "Target backend '" + targetProvider.backendId()
                            + "' is not HA-capable (PulseStoreProvider.supportsHa()=false). "
                            + "Pick one of " + haCapable + " instead.",
                    "targetBackend", targetProvider.backendId(),
                    "haCapableBackends", haCapable));
            return;
        }

        // The start entry is written before the copy begins, so an attempt is recorded even if
        // migrate throws. Both URLs pass through redactDbUrl.
        auditLog.record(user.userId(), "HA_MIGRATE_STORAGE_STARTED",
                "source=" + redactDbUrl(sourceJdbcUrl)
                        + " target=" + redactDbUrl(targetUrl),
                true);

        try {
            // The copy runs on the request thread, and the response is sent only after it
            // finishes.
            com.cydato.pulse.persistence.migration.PulseMigrationTool.Result result =
                    com.cydato.pulse.persistence.migration.PulseMigrationTool.migrate(
                            sourceJdbcUrl, targetUrl);
            auditLog.record(user.userId(), "HA_MIGRATE_STORAGE_OK",
                    "rows=" + result.totalRows()
                            + " tables=" + result.tables().size()
                            + " elapsedMs=" + result.elapsed().toMillis(),
                    true);
            // Flat per-table list of row counts.
            java.util.List<Map<String, Object>> tableStats = new java.util.ArrayList<>();
            for (com.cydato.pulse.persistence.migration.PulseMigrationTool.TableStats ts :
                    result.tables()) {
                Map<String, Object> entry = new java.util.LinkedHashMap<>();
                entry.put("concern", ts.concern());
                entry.put("table", ts.table());
                entry.put("rowsCopied", ts.rowsCopied());
                tableStats.add(entry);
            }
            Map<String, Object> response = new java.util.LinkedHashMap<>();
            response.put("status", "ok");
            response.put("totalRows", result.totalRows());
            response.put("elapsedMs", result.elapsed().toMillis());
            response.put("tables", tableStats);
            response.put("targetBackend", targetProvider.backendId());
            response.put("restartInstructions",
                    "Migration succeeded. To switch to the new backend, set "
                            + "PULSE_DB_URL to the targetUrl you submitted and restart "
                            + "the Pulse process. The HA orchestrator's storage-backend "
                            + "stage will detect '" + targetProvider.backendId()
                            + "' on the next boot and advance.");
            PulseHttpServer.sendJsonResponse(exchange, 200, response);
        } catch (com.cydato.pulse.persistence.migration.PulseMigrationTool.MigrationException ex) {
            auditLog.record(user.userId(), "HA_MIGRATE_STORAGE_FAILED",
                    "message=" + ex.getMessage(), false);
            // Surface enough for the operator to fix and retry.
            Map<String, Object> err = new java.util.LinkedHashMap<>();
            err.put("error", "migration_failed");
            err.put("message", ex.getMessage());
            if (ex.getCause() != null) {
                err.put("cause", ex.getCause().getMessage());
            }
            PulseHttpServer.sendJsonResponse(exchange, 500, err);
        } catch (RuntimeException ex) {
            LOG.error("Unexpected error during storage migration", ex);
            // Unexpected errors record only the exception class in the audit detail. The message
            // goes to the response and the stack trace to the log.
            auditLog.record(user.userId(), "HA_MIGRATE_STORAGE_FAILED",
                    "unexpected=" + ex.getClass().getSimpleName(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                    "error", "migration_failed",
                    "message", ex.getMessage() == null
                            ? ex.getClass().getSimpleName()
                            : ex.getMessage()));
        }
    }

    /** Strip the password from a JDBC URL for the audit log. */
    private static String redactDbUrl(String url) {
        if (url == null) return "null";
        // A "password=" pair (any case) is masked, up to the next & or whitespace, as is the
        // password in a "//user:pass@host" user-info part. For example,
        // "a?user=u&password=pw&ssl=1" becomes "a?user=u&password=***&ssl=1".
        return url.replaceAll("(?i)(password=)[^&\\s]+", "$1***")
                .replaceAll("(//[^/@\\s:]*:)[^/\\s]*@", "$1***@");
    }

    /**
     * Read the current user's JWT claims. Responds 401 if no user is
     * authenticated; responds 403 if the user is present but lacks the
     * ADMIN role. Returns null in either error case (callers should
     * {@code if (user == null) return;}).
     */
    private JwtClaims requireAdmin(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return null;
        }
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            // Only the 403 case is audited, because the 401 case has no user id to record.
            auditLog.record(user.userId(), "HA_ACTIVATION_DENIED",
                    "insufficient_role path=" + exchange.getRequestURI().getPath(),
                    false);
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required"));
            return null;
        }
        return user;
    }

    private Map<String, Object> buildStatusBody() {
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("plan", planToList());
        // "plan" is inserted before "state", so the JSON keeps that key order.
        orchestrator.current().ifPresentOrElse(
                state -> body.put("state", stateToMap(state)),
                () -> body.put("state", null));
        return body;
    }

    private List<Map<String, Object>> planToList() {
        List<Map<String, Object>> plan = new ArrayList<>();
        for (UpgradeStage stage : orchestrator.stages()) {
            Map<String, Object> entry = new java.util.LinkedHashMap<>();
            entry.put("id", stage.id());
            entry.put("label", stage.label());
            entry.put("description", stage.description());
            plan.add(entry);
        }
        return plan;
    }

    /**
     * Expects non-null startedAt, status, verdict and completedAt, since each is dereferenced.
     */
    static Map<String, Object> stateToMap(HaActivationState state) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("activationId", state.activationId());
        map.put("startedAt", state.startedAt().toString());
        map.put("status", state.status().name());
        map.put("currentStageId", state.currentStageId());
        List<Map<String, Object>> completed = new ArrayList<>();
        for (HaActivationState.StageRecord record : state.completed()) {
            Map<String, Object> r = new java.util.LinkedHashMap<>();
            r.put("stageId", record.stageId());
            r.put("label", record.label());
            r.put("verdict", record.verdict().name());
            r.put("message", record.message());
            r.put("details", record.details());
            r.put("completedAt", record.completedAt().toString());
            completed.add(r);
        }
        map.put("completed", completed);
        map.put("confirmations", state.confirmations());
        return map;
    }

    /**
     * Routes a request by path to the matching handler; unknown paths
     * get a 404.
     */
    void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Matching is on the exact path, so a trailing slash or extra segment falls through to
        // 404.
        switch (path) {
            case "/api/admin/deployment/ha-activate" -> handleStatus(exchange);
            case "/api/admin/deployment/ha-activate/start" -> handleStart(exchange);
            case "/api/admin/deployment/ha-activate/confirm" -> handleConfirm(exchange);
            case "/api/admin/deployment/ha-activate/cancel" -> handleCancel(exchange);
            case "/api/admin/deployment/ha-activate/clear" -> handleClear(exchange);
            case "/api/admin/deployment/ha-activate/migrate-storage" -> handleMigrateStorage(exchange);
            default -> PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown path"));
        }
    }
}
