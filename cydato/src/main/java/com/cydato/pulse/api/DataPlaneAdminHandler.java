package com.cydato.pulse.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.dataplane.DataPlaneMetrics;
import com.cydato.pulse.dataplane.DataPlaneRuntime;
import com.cydato.pulse.dataplane.DataPlaneSwitcher;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.SwitchableDataPlaneTransport;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.rbac.PermissionEnforcer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP surface for switching the data plane between the Lite and StreamFlow
 * backends.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>{@code POST /api/pulse/admin/data-plane/switch} — body
 *       {@code {"target": "lite" | "streamflow"}}; delegates to
 *       {@link DataPlaneSwitcher}; success returns 200 with a structured
 *       outcome body, a switch in progress or a failed outcome returns 409.</li>
 *   <li>{@code POST /api/pulse/admin/data-plane/configure-remote} — a
 *       {@code {bootstrap, tls, saslMechanism?, saslUsername?, saslPassword?}}
 *       body that activates the remote backend
 *       ({@link DataPlaneTransport#activateRemote}) and then switches to it.
 *       200 on success (a structured outcome body), 409 on
 *       remote-unavailable / switch-in-progress / failed outcome, 502 when
 *       activation fails.</li>
 *   <li>{@code GET /api/pulse/admin/data-plane/status} — returns active
 *       backend, state, transport info, metrics and the current license
 *       summary.</li>
 * </ul>
 *
 * <h3>License gate</h3>
 * The mutating endpoints are gated by {@link FeatureGate#canUseEventMesh()}.
 * A denied call returns HTTP 402 with body
 * {@code {"error": "event_mesh_requires_enterprise"}}.
 *
 * <h3>Auth</h3>
 * Every endpoint requires a logged-in caller with the {@code eventmesh.switch}
 * permission. Resource strings passed to {@link PermissionEnforcer} are
 * {@code dataplane:switch}, {@code dataplane:configure} and
 * {@code dataplane:status}.
 */
public final class DataPlaneAdminHandler {

    private static final Logger log = LoggerFactory.getLogger(DataPlaneAdminHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static final String PATH_SWITCH = "/api/pulse/admin/data-plane/switch";
    static final String PATH_STATUS = "/api/pulse/admin/data-plane/status";
    static final String PATH_CONFIGURE_REMOTE = "/api/pulse/admin/data-plane/configure-remote";

    private static final Set<String> VALID_TARGETS = Set.of("lite", "streamflow");

    private final FeatureGate featureGate;
    private PulseHttpServer server;
    private DataPlaneRuntime runtimeOverride;

    public DataPlaneAdminHandler(FeatureGate featureGate) {
        this.featureGate = Objects.requireNonNull(featureGate, "featureGate");
    }

    /**
     * Pins a specific runtime. Without an override the handler resolves
     * {@link DataPlaneRuntime#ensureInstalled()} lazily on each request.
     */
    public void setRuntime(DataPlaneRuntime runtime) {
        this.runtimeOverride = runtime;
    }

    private DataPlaneRuntime runtime() {
        return runtimeOverride != null
                ? runtimeOverride
                : DataPlaneRuntime.ensureInstalled();
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PATH_SWITCH, this::handleSwitch);
        server.addRoute(PATH_STATUS, this::handleStatus);
        server.addRoute(PATH_CONFIGURE_REMOTE, this::handleConfigureRemote);
    }

    // ── POST /api/pulse/admin/data-plane/switch ─────────────────────────────

    void handleSwitch(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        // License gate — non-Enterprise tenants see HTTP 402 before the
        // RBAC check.
        if (!featureGate.canUseEventMesh()) {
            PulseHttpServer.sendJsonResponse(exchange, 402, Map.of("error", "event_mesh_requires_enterprise"));
            return;
        }

        // RBAC. 403 on miss.
        if (!checkPermission(exchange, caller, "dataplane:switch")) return;

        Map<String, Object> body = readJsonBody(exchange);
        if (body == null) return; // readJsonBody already wrote a 400.
        String target = stringField(body, "target");
        if (target == null || target.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "target is required", "validTargets", VALID_TARGETS));
            return;
        }
        if (!VALID_TARGETS.contains(target)) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "invalid target",
                            "validTargets", VALID_TARGETS));
            return;
        }

        DataPlaneRuntime rt = runtime();
        if (rt == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "data_plane_runtime_unavailable"));
            return;
        }
        DataPlaneSwitcher switcher = rt.switcher();
        DataPlaneSwitcher.SwitchOutcome outcome;
        try {
            outcome = switcher.switchTo(target, caller.userId());
        } catch (IllegalStateException busy) {
            // Another switch is in progress; report it directly rather
            // than waiting.
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "switch_in_progress", "detail", busy.getMessage()));
            return;
        } catch (IllegalArgumentException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "invalid_argument", "detail", bad.getMessage()));
            return;
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "switch_completed");
        response.put("outcome", outcome.outcome());
        response.put("sourceBackend", outcome.sourceBackend());
        response.put("targetBackend", outcome.targetBackend());
        response.put("durationMs", outcome.durationMs());
        response.put("drainedCount", outcome.drainedCount());
        response.put("inFlightAtCutover", outcome.inFlightAtCutover());
        if (outcome.reason() != null) response.put("reason", outcome.reason());

        // 200 when the switch landed, 409 when the switcher reported a
        // structured failure.
        int status = outcome.isSuccess() ? 200 : 409;
        log.info("data-plane switch user={} org={} source={} target={} outcome={} durationMs={} reason={}",
                caller.userId(), caller.orgId(), outcome.sourceBackend(),
                outcome.targetBackend(), outcome.outcome(), outcome.durationMs(),
                outcome.reason());
        PulseHttpServer.sendJsonResponse(exchange, status, response);
    }

    // ── POST /api/pulse/admin/data-plane/configure-remote ───────────────────

    /**
     * One-call remote activation. Body is a flat object —
     * {@code {bootstrap, tls?, saslMechanism?, saslUsername?, saslPassword?}} —
     * and the action is: activate the remote mesh
     * ({@link DataPlaneTransport#activateRemote}), then switch to
     * {@code streamflow}.
     *
     * <p>Gating mirrors {@link #handleSwitch}: POST-only, auth, then the
     * {@link FeatureGate#canUseEventMesh()} license gate (HTTP 402), then the
     * RBAC check for the {@code dataplane:configure} resource.
     *
     * <p>Status codes: 200 on a successful activate + switch (body carries the
     * {@link DataPlaneSwitcher.SwitchOutcome}); 409 if the enterprise bridge is
     * not on the classpath ({@code remote_unavailable}), a switch is already
     * in progress, or the switch outcome is a failure; 400 on a
     * malformed/invalid body; 502 when activation fails; 503 when no runtime
     * is available.
     */
    void handleConfigureRemote(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        // License gate — same as /switch: non-Enterprise -> 402.
        if (!featureGate.canUseEventMesh()) {
            PulseHttpServer.sendJsonResponse(exchange, 402, Map.of("error", "event_mesh_requires_enterprise"));
            return;
        }

        // RBAC — the configure resource. 403 on miss.
        if (!checkPermission(exchange, caller, "dataplane:configure")) return;

        Map<String, Object> body = readJsonBody(exchange);
        if (body == null) return; // readJsonBody already wrote a 400.

        String bootstrap = stringField(body, "bootstrap");
        if (bootstrap == null || bootstrap.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "bootstrap is required"));
            return;
        }
        boolean tls = booleanField(body, "tls", false);
        String saslMechanism = stringField(body, "saslMechanism");
        String saslUsername = stringField(body, "saslUsername");
        String saslPassword = stringField(body, "saslPassword");

        DataPlaneTransport.RemoteMeshActivation activation;
        try {
            activation = new DataPlaneTransport.RemoteMeshActivation(
                    bootstrap.trim(), tls, saslMechanism, saslUsername, saslPassword);
        } catch (IllegalArgumentException | NullPointerException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "invalid_argument", "detail", String.valueOf(bad.getMessage())));
            return;
        }

        DataPlaneRuntime rt = runtime();
        if (rt == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503,
                    Map.of("error", "data_plane_runtime_unavailable"));
            return;
        }

        // Step 1: activate the connection. A false result means the
        // enterprise bridge is absent, which is reported as a 409.
        boolean activated;
        try {
            activated = rt.transport().activateRemote(activation);
        } catch (IllegalArgumentException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "invalid_argument", "detail", String.valueOf(bad.getMessage())));
            return;
        } catch (RuntimeException ex) {
            log.warn("data-plane configure-remote failed user={} bootstrap={}",
                    caller.userId(), bootstrap, ex);
            PulseHttpServer.sendJsonResponse(exchange, 502,
                    Map.of("error", "remote_activation_failed",
                            "detail", String.valueOf(ex.getMessage())));
            return;
        }
        if (!activated) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "remote_unavailable",
                            "detail", "enterprise data-plane bridge is not on the classpath"));
            return;
        }

        // Step 2: switch to streamflow.
        DataPlaneSwitcher.SwitchOutcome outcome;
        try {
            outcome = rt.switcher().switchTo("streamflow", caller.userId());
        } catch (IllegalStateException busy) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "switch_in_progress", "detail", busy.getMessage(),
                            "configured", true));
            return;
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "remote_configured");
        response.put("configured", true);
        response.put("bootstrap", bootstrap.trim());
        response.put("tls", tls);
        response.put("outcome", outcome.outcome());
        response.put("sourceBackend", outcome.sourceBackend());
        response.put("targetBackend", outcome.targetBackend());
        response.put("durationMs", outcome.durationMs());
        if (outcome.reason() != null) response.put("reason", outcome.reason());

        int status = outcome.isSuccess() ? 200 : 409;
        log.info("data-plane configure-remote user={} org={} bootstrap={} tls={} sasl={} switchOutcome={}",
                caller.userId(), caller.orgId(), bootstrap, tls,
                (saslMechanism != null && !saslMechanism.isBlank()) ? saslMechanism : "none",
                outcome.outcome());
        PulseHttpServer.sendJsonResponse(exchange, status, response);
    }

    // ── GET /api/pulse/admin/data-plane/status ──────────────────────────────

    void handleStatus(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        // Status uses the same permission as the switch, with its own
        // resource string.
        if (!checkPermission(exchange, caller, "dataplane:status")) return;

        Map<String, Object> license = new LinkedHashMap<>();
        license.put("eventMeshEnabled", featureGate.canUseEventMesh());

        Map<String, Object> body = new LinkedHashMap<>();
        DataPlaneRuntime rt = runtime();
        if (rt == null) {
            // No runtime wired: report a minimal Lite body rather than
            // failing the request.
            body.put("backend", "lite");
            body.put("mode", "compatibility");
            body.put("state", "ACTIVE");
            body.put("inFlight", 0);
            body.put("partitions", 0);
            body.put("rf", 0);
            body.put("nodes", 0);
            body.put("health", "ok");
        } else {
            SwitchableDataPlaneTransport t = rt.transport();
            DataPlaneMetrics m = rt.metrics();
            DataPlaneTransport.DataPlaneInfo info = t.info();
            body.put("backend", t.activeBackendName());
            body.put("mode", info.mode());
            body.put("state", t.state().name());
            body.put("inFlight", t.inFlightCount());
            body.put("partitions", info.partitions());
            body.put("rf", info.rf());
            body.put("nodes", info.nodes());
            body.put("security", info.security());
            if (info.bootstrap() != null) body.put("bootstrap", info.bootstrap());
            if (info.leader() != null) body.put("leader", info.leader());
            body.put("health", "ok");

            Map<String, Object> metrics = new LinkedHashMap<>();
            metrics.put("backendGauge", m.backendGaugeSnapshot());
            metrics.put("eventsDrained", m.eventsDrainedCount());
            metrics.put("eventsDropped", m.eventsDroppedCount());
            metrics.put("lagMs", m.lagMs());
            metrics.put("switchDurationSamples", m.switchDurationSampleCount());
            metrics.put("abortedByReason", m.abortedByReason());
            body.put("metrics", metrics);
        }

        body.put("license", license);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Delegate the RBAC decision to the shared {@link PermissionEnforcer}.
     * Returns false (and writes a 403 response) on deny or when an authenticated
     * caller arrives without an org context. Allows the call, with a warning,
     * when no enforcer is wired.
     */
    private boolean checkPermission(HttpExchange exchange, JwtClaims caller, String resource)
            throws IOException {
        PermissionEnforcer enforcer = server.permissionEnforcer();
        if (enforcer == null) {
            // No enforcer wired: fall back to a permissive check.
            log.warn("PermissionEnforcer not wired; allowing {} for user {} on {}",
                    "eventmesh.switch", caller.userId(), resource);
            return true;
        }
        // Tenant-less callers are denied.
        if (caller.orgId() == null || caller.orgId().isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "missing_permission", "required", "eventmesh.switch"));
            return false;
        }
        // Use isAllowed first so we can serialize a structured response
        // without going through requireAllowed's exception path.
        if (!enforcer.isAllowed(caller.orgId(), caller.userId(), "eventmesh.switch")) {
            // Call requireAllowed so the enforcer's deny path runs for
            // this resource; its exception is expected and ignored.
            try {
                enforcer.requireAllowed(caller.orgId(), caller.userId(),
                        "eventmesh.switch", resource);
            } catch (PermissionEnforcer.ForbiddenException e) {
                // Expected — the 403 response is written below.
            }
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "missing_permission", "required", "eventmesh.switch"));
            return false;
        }
        return true;
    }

    private static Map<String, Object> readJsonBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            if (raw.length == 0) return Map.of();
            Map<String, Object> parsed = MAPPER.readValue(new String(raw, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
            if (parsed == null) PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "invalid JSON body"));
            return parsed;
        } catch (JsonProcessingException jpe) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "invalid JSON body"));
            return null;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "invalid JSON body"));
            return null;
        }
    }

    private static String stringField(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v instanceof String s ? s : null;
    }

    /** Reads a boolean field, accepting a JSON boolean or a "true"/"false" string; absent/other → {@code dflt}. */
    private static boolean booleanField(Map<String, Object> body, String key, boolean dflt) {
        Object v = body.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return "true".equalsIgnoreCase(s.trim());
        return dflt;
    }
}
