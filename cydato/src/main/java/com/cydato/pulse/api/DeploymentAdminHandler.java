/*
 * Serves admin HTTP requests that report and change the cluster deployment topology. Each request
 * first resolves the caller through PulseHttpServer. The status route combines three sources: the
 * persisted config from the store, the live coordinator and transport, and the license
 * eligibility. The config routes require the ADMIN role before they read or write. A write goes
 * through JSON parsing, field normalisation in the static parse helpers, and cross-field
 * validation. Two license checks follow, and only then do the store save and the success audit
 * happen. Saving changes only the persisted config, never the coordinator or transport, and
 * responses use insertion-ordered maps so JSON field order stays stable.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.cluster.ClusterCoordinator;
import com.cydato.pulse.cluster.ClusterMember;
import com.cydato.pulse.cluster.ClusterRole;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.deployment.DeploymentConfig;
import com.cydato.pulse.deployment.DeploymentConfigStore;
import com.cydato.pulse.deployment.DeploymentMode;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.license.LicensePlan;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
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
 * Admin endpoints for deployment mode, HA and Hybrid topology.
 *
 * <ul>
 *   <li>{@code GET  /api/admin/deployment/status} -- returns the persisted
 *       desired config, the runtime coordinator/transport view and the
 *       license eligibility. Allowed for any authenticated user.</li>
 *   <li>{@code GET  /api/admin/deployment/config} -- ADMIN-only; returns
 *       the persisted desired config.</li>
 *   <li>{@code PUT  /api/admin/deployment/config} -- ADMIN-only; persists
 *       the new config + audits {@code DEPLOYMENT_CONFIG_UPDATED}.
 *       Returns {@code requiresRestart=true} so operators know the
 *       topology flip itself happens at the next Pulse restart.</li>
 * </ul>
 *
 * <p>Audit rows: {@code DEPLOYMENT_CONFIG_DENIED} when a non-admin calls
 * the config route, {@code DEPLOYMENT_CONFIG_LICENSE_BLOCKED} when the
 * plan does not allow the requested HA or Hybrid topology, and
 * {@code DEPLOYMENT_CONFIG_UPDATED} after a successful PUT.
 */
public final class DeploymentAdminHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentAdminHandler.class);

    private final DeploymentConfigStore configStore;
    private final FeatureGate featureGate;
    private final ClusterCoordinator coordinator;
    private final DataPlaneTransport transport;
    private final AuditStore auditLog;
    /**
     * Shared by every PUT and used only to read the body into a plain Map. Keys that parseConfig
     * never looks up are therefore ignored instead of rejected.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public DeploymentAdminHandler(
            DeploymentConfigStore configStore,
            FeatureGate featureGate,
            ClusterCoordinator coordinator,
            DataPlaneTransport transport,
            AuditStore auditLog) {
        // Construction fails at once with a NullPointerException that names the missing
        // dependency, so the handlers never need their own null checks.
        this.configStore = Objects.requireNonNull(configStore, "configStore");
        this.featureGate = Objects.requireNonNull(featureGate, "featureGate");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/admin/deployment/status", this::handleStatus);
        server.addRoute("/api/admin/deployment/config", this::handleConfig);
    }

    // ── Routes ────────────────────────────────────────────────────

    void handleStatus(HttpExchange exchange) throws IOException {
        // A null user is answered with 401 before the method check. An unauthenticated POST
        // therefore gets 401, not 405.
        final JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // The store is read on every request, so a config saved by a PUT shows up here
        // immediately, even though the runtime view still reflects the old topology.
        final DeploymentConfig persisted = configStore.load();
        final FeatureGate.DeploymentEligibility eligibility = featureGate.deploymentEligibility();

        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("desired", toMap(persisted));
        body.put("runtime", runtimeView());
        body.put("license", eligibilityMap(eligibility));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    void handleConfig(HttpExchange exchange) throws IOException {
        final JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // The role check comes before the method switch, so a non-admin sending any method gets
        // 403. It also leaves a DEPLOYMENT_CONFIG_DENIED row that names the attempted method.
        if (!user.roles().contains(PulseUser.PulseRole.ADMIN)) {
            auditLog.record(user.userId(), "DEPLOYMENT_CONFIG_DENIED",
                "insufficient_role method=" + exchange.getRequestMethod(), false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
            return;
        }

        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> readConfig(exchange);
            case "PUT" -> writeConfig(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    private void readConfig(HttpExchange exchange) throws IOException {
        PulseHttpServer.sendJsonResponse(exchange, 200, toMap(configStore.load()));
    }

    private void writeConfig(HttpExchange exchange, JwtClaims user) throws IOException {
        // Any Jackson failure maps to one generic 400, including a top-level array or scalar that
        // cannot become a Map. A literal JSON null parses to null, and requireNonNull routes it
        // into the same 400.
        final String body = PulseHttpServer.readRequestBody(exchange);
        final Map<?, ?> parsed;
        try {
            parsed = mapper.readValue(body, Map.class);
            Objects.requireNonNull(parsed, "body");
        } catch (Exception ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed JSON body"));
            return;
        }
        final DeploymentConfig requested;
        try {
            // parseConfig reports every validation problem as an IllegalArgumentException, and its
            // message is sent back to the client unchanged. Its wording is therefore part of the
            // API.
            requested = parseConfig(parsed);
        } catch (IllegalArgumentException ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", ex.getMessage()));
            return;
        }

        // The HA check runs before the topology check. A request that needs both, on a plan that
        // allows neither, gets only the HA error and a single audit row.
        if (requested.haEnabled() && !featureGate.haEnabled()) {
            auditLog.record(user.userId(), "DEPLOYMENT_CONFIG_LICENSE_BLOCKED",
                "ha_requested plan=" + featureGate.snapshot().plan(), false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of(
                "error", "HA requires ENTERPRISE plan",
                "feature", "HA_DEPLOYMENT"));
            return;
        }
        // Any mode other than ALL_LOCAL counts as a hybrid request here, so every non-local mode
        // needs hybridEnabled.
        if (requested.mode() != DeploymentMode.ALL_LOCAL && !featureGate.hybridEnabled()) {
            auditLog.record(user.userId(), "DEPLOYMENT_CONFIG_LICENSE_BLOCKED",
                "hybrid_requested plan=" + featureGate.snapshot().plan(), false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of(
                "error", "Hybrid topology requires PRO or ENTERPRISE plan",
                "feature", "HYBRID_DEPLOYMENT"));
            return;
        }

        try {
            // The save comes before the success audit. A failed save returns 500 and writes no
            // DEPLOYMENT_CONFIG_UPDATED row.
            configStore.save(requested);
        } catch (IOException ex) {
            LOG.warn("Failed to persist deployment-config", ex);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Failed to persist config"));
            return;
        }
        // The audit detail keeps only the number of peers, not their addresses.
        auditLog.record(user.userId(), "DEPLOYMENT_CONFIG_UPDATED",
            "mode=" + requested.mode() + " haEnabled=" + requested.haEnabled()
                + " peers=" + requested.peers().size(), true);

        final Map<String, Object> response = new LinkedHashMap<>();
        // Echoes the normalised config with trimmed values and defaults filled in, not the raw
        // body. An omitted advisoryLockKey therefore comes back as pulse-cluster-leader.
        response.put("applied", toMap(requested));
        response.put("requiresRestart", true);
        response.put("hint", "Restart Pulse to activate the new topology. "
            + "Hot-swap landing in a follow-up release.");
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    // ── Parsing ───────────────────────────────────────────────────

    private static DeploymentConfig parseConfig(Map<?, ?> raw) {
        // Each field is parsed on its own first, and any type error throws before the cross-field
        // rules below are checked.
        final DeploymentMode mode = parseMode(raw.get("mode"));
        final boolean haEnabled = parseBool(raw.get("haEnabled"));
        final List<String> peers = parseStringList(raw.get("peers"));
        // A missing, empty or whitespace-only key falls back, so "   " becomes
        // pulse-cluster-leader. The other three strings fall back to the empty string.
        final String lockKey = parseString(raw.get("advisoryLockKey"), "pulse-cluster-leader");
        final String replica = parseString(raw.get("replicaJdbcUrl"), "");
        final String controlUrl = parseString(raw.get("controlPlaneUrl"), "");
        final String bootstrapRef = parseString(raw.get("bootstrapTokenRef"), "");

        // Peers are counted after blank entries are dropped. For example, haEnabled=true with
        // peers ["", " "] yields an empty list and is rejected.
        if (haEnabled && peers.isEmpty()) {
            throw new IllegalArgumentException(
                "haEnabled=true requires at least one peer in 'peers'");
        }
        // Because a missing controlPlaneUrl defaults to "", any non-local mode sent without it
        // fails here.
        if (mode != DeploymentMode.ALL_LOCAL && controlUrl.isBlank()) {
            throw new IllegalArgumentException(
                "Hybrid and Cloud-Only modes require 'controlPlaneUrl'");
        }
        return new DeploymentConfig(mode, haEnabled, peers, lockKey, replica, controlUrl, bootstrapRef);
    }

    private static DeploymentMode parseMode(Object raw) {
        if (raw == null) {
            return DeploymentMode.ALL_LOCAL;
        }
        try {
            // Matching ignores surrounding spaces and case, so " all_local " resolves to
            // ALL_LOCAL. A JSON number is turned into its string form first and then fails the
            // lookup.
            return DeploymentMode.valueOf(String.valueOf(raw).trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            // Rewraps the enum lookup failure so that the client sees the raw value it sent.
            throw new IllegalArgumentException("Unknown deployment mode '" + raw + "'");
        }
    }

    private static boolean parseBool(Object raw) {
        // A JSON boolean arrives as Boolean. Strings go through Boolean.parseBoolean, so "TRUE" is
        // true while "yes" or the number 1 is false.
        if (raw instanceof Boolean b) {
            return b;
        }
        if (raw == null) {
            return false;
        }
        return Boolean.parseBoolean(String.valueOf(raw).trim());
    }

    private static String parseString(Object raw, String fallback) {
        if (raw == null) {
            return fallback;
        }
        // Trimming happens before the empty check, which makes whitespace-only input the same as a
        // missing field.
        final String s = String.valueOf(raw).trim();
        return s.isEmpty() ? fallback : s;
    }

    private static List<String> parseStringList(Object raw) {
        if (raw == null) {
            return List.of();
        }
        // A non-array value such as "a,b" is rejected instead of being split.
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException("'peers' must be an array of strings");
        }
        final List<String> out = new ArrayList<>(list.size());
        for (Object item : list) {
            // Null and blank items are dropped and other values are stringified. Order and
            // duplicates are kept, so [" n1:9000 ", null, 7] becomes ["n1:9000", "7"].
            final String s = item == null ? "" : String.valueOf(item).trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    // ── JSON helpers ──────────────────────────────────────────────

    private static Map<String, Object> toMap(DeploymentConfig config) {
        final Map<String, Object> m = new LinkedHashMap<>();
        // The enum constant name is written, which parseMode accepts again. Output from the GET
        // route can therefore be sent back through PUT unchanged.
        m.put("mode", config.mode().name());
        m.put("haEnabled", config.haEnabled());
        m.put("peers", config.peers());
        m.put("advisoryLockKey", config.advisoryLockKey());
        m.put("replicaJdbcUrl", config.replicaJdbcUrl());
        m.put("controlPlaneUrl", config.controlPlaneUrl());
        m.put("bootstrapTokenRef", config.bootstrapTokenRef());
        return m;
    }

    private Map<String, Object> runtimeView() {
        final Map<String, Object> view = new LinkedHashMap<>();
        view.put("coordinator", coordinator.name());
        view.put("coordinatorPriority", coordinator.priority());
        view.put("transport", transport.name());
        view.put("transportPriority", transport.priority());
        view.put("transportInProcess", transport.isInProcess());
        view.put("currentEpoch", coordinator.currentEpoch());
        view.put("isLeader", coordinator.isLeader());

        // Self is reported on its own, and the loop below skips any member with the same nodeId so
        // the node is not listed twice under peers.
        final ClusterMember self = coordinator.self();
        final Map<String, Object> selfMap = new LinkedHashMap<>();
        selfMap.put("nodeId", self.nodeId());
        selfMap.put("address", self.address());
        selfMap.put("role", self.role().name());
        selfMap.put("epoch", self.epoch());
        view.put("self", selfMap);

        final List<Map<String, Object>> peers = new ArrayList<>();
        for (ClusterMember member : coordinator.members()) {
            if (member.nodeId().equals(self.nodeId())) {
                continue;
            }
            final Map<String, Object> peer = new LinkedHashMap<>();
            peer.put("nodeId", member.nodeId());
            peer.put("address", member.address());
            // A member with no role yet is shown as FOLLOWER instead of failing the whole status
            // response.
            peer.put("role", member.role() == null ? ClusterRole.FOLLOWER.name() : member.role().name());
            peer.put("epoch", member.epoch());
            peers.add(peer);
        }
        view.put("peers", peers);
        return view;
    }

    private static Map<String, Object> eligibilityMap(FeatureGate.DeploymentEligibility e) {
        final Map<String, Object> m = new LinkedHashMap<>();
        // Plans are written by enum name, so the client can compare currentPlan with the minimum
        // plan for each feature.
        m.put("currentPlan", e.currentPlan().name());
        m.put("haAllowed", e.haAllowed());
        m.put("haMinimumPlan", e.haMinimumPlan().name());
        m.put("hybridAllowed", e.hybridAllowed());
        m.put("hybridMinimumPlan", e.hybridMinimumPlan().name());
        return m;
    }

    /** Routes a request to the matching handler by exact path. */
    void dispatch(HttpExchange exchange) throws IOException {
        // Matches on the exact path only, so a trailing slash or any extra segment gets 404. The
        // query string is not part of getPath and does not affect matching.
        final String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/admin/deployment/status")) {
            handleStatus(exchange);
        } else if (path.equals("/api/admin/deployment/config")) {
            handleConfig(exchange);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown path"));
        }
    }

    /** Current license plan, for diagnostics. */
    public LicensePlan currentPlanForDiagnostics() {
        // Reads a fresh snapshot on every call instead of caching the plan.
        return featureGate.snapshot().plan();
    }
}
