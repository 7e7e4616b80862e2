/*
 * Serves the tenant endpoints under one URL prefix. dispatch strips the prefix, runs the
 * permission and caller checks, and then picks a handler from the remaining path and the HTTP
 * method. Handlers read query strings or JSON bodies through the shared parsers and call the
 * TenantBridge. After each change succeeds they write an audit record and reply with maps built by
 * toJson or hpaToJson. Bridge and input failures come up as runtime exceptions, which dispatch
 * turns into 501, 404, 400 or 503 replies. registerRoutes stores the server that the permission
 * check uses, so that check applies only after it has run.
 */
package com.cydato.pulse.dataplane.tenant;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.tenant.ClusterDefinition;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for per-tenant cluster + HPA mutations. Routes:
 *
 * <pre>
 * GET    /api/pulse/tenant/status                       — bridge impl + enabled flag
 * GET    /api/pulse/tenant/clusters?tenantId=...        — list clusters for caller tenant (tenantId must match)
 * GET    /api/pulse/tenant/clusters/{id}                — get one cluster
 * POST   /api/pulse/tenant/clusters/{id}/scale          — body: { "nodeCount": N }
 * POST   /api/pulse/tenant/clusters/{id}/stop           — no body
 * POST   /api/pulse/tenant/clusters/{id}/start          — no body
 * GET    /api/pulse/tenant/hpa?namespace=&name=         — read HPA
 * PUT    /api/pulse/tenant/hpa?namespace=&name=         — body: { minReplicas, maxReplicas, targetCpuUtilization }
 * </pre>
 *
 * <p>Auth: requires {@code org.admin.tenant-configure} per-route.
 * Routes 401 for anonymous callers.
 */
public final class TenantConfigHandler {

    private static final Logger log = LoggerFactory.getLogger(TenantConfigHandler.class);
    /**
     * One shared Jackson mapper is used for every request body; it is used here only for reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The trailing slash matters: both the prefix test and the tail cut in dispatch depend on it,
     * so a request for "/api/pulse/tenant" without the slash gets the 404 branch.
     */
    private static final String PREFIX = "/api/pulse/tenant/";

    private final TenantBridge bridge;
    private final AuditStore auditLog;
    /**
     * volatile because registerRoutes writes it on one thread while request threads read it;
     * dispatch copies it once into a local so the null check and the use see the same value.
     */
    private volatile PulseHttpServer server;

    public TenantConfigHandler(TenantBridge bridge, AuditStore auditLog) {
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Registers a single dispatcher on the supplied server. Internal
     * routing handles each subpath.
     */
    public void registerRoutes(PulseHttpServer server) {
        this.server = Objects.requireNonNull(server, "server");
        server.addRoute(PREFIX, this::dispatch);
    }

    /** Dispatches by parsed sub-path. */
    public void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A missing method counts as GET, and upper-casing lets "post" match the "POST"
        // comparisons below.
        String method = exchange.getRequestMethod() == null ? "GET"
                : exchange.getRequestMethod().toUpperCase();

        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Not found",
                    "path", path));
            return;
        }
        // For "/api/pulse/tenant/clusters/abc/scale" the tail is "clusters/abc/scale"; the
        // permission resource below then becomes "tenant:clusters/abc/scale".
        String tail = path.substring(PREFIX.length()); // e.g. "clusters/abc/scale"

        PulseHttpServer srv = server;
        // Until registerRoutes has stored a server, no permission check runs; the 401 caller check
        // below runs in either case.
        if (srv != null) {
            if (!srv.requirePermission(exchange, "org.admin.tenant-configure",
                    "tenant:" + tail)) {
                // A false result ends the request here, and this method writes no reply of its
                // own.
                return;
            }
        }
        // The caller must carry an org id because every ownership and tenant comparison below is
        // made against orgId.
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null || caller.orgId() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of(
                    "error", "Authentication required"));
            return;
        }

        // Only the three runtime exception types are caught. An IOException, including a Jackson
        // parse failure from readJson, propagates out of dispatch.
        try {
            // status is answered before any ownership check, so it works for any authenticated
            // caller with the permission.
            if (tail.equals("status") && "GET".equals(method)) {
                handleStatus(exchange);
                return;
            }
            if (tail.equals("clusters") && "GET".equals(method)) {
                handleListClusters(exchange, caller);
                return;
            }
            if (tail.startsWith("clusters/")) {
                String rest = tail.substring("clusters/".length());
                if (rest.isBlank()) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                            "error", "Missing cluster id"));
                    return;
                }
                // Everything after the first slash is the action. "clusters/abc/scale/x" gives the
                // action "scale/x", which falls to the unknown-action 404.
                int slash = rest.indexOf('/');
                // Ownership is checked before the method and the action are validated, so a
                // cluster the caller does not own gets this 404 even for a wrong method.
                String ownedId = slash < 0 ? rest : rest.substring(0, slash);
                // The noop bridge owns no cluster and answers every change with 501, so the
                // ownership check applies only to a bridge that does the work.
                if (bridge.isEnabled() && !ownsCluster(caller, ownedId)) {
                    // A cluster owned by another tenant gets the same 404 body as one that does
                    // not exist.
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                            "error", "Cluster not found",
                            "clusterId", ownedId));
                    return;
                }
                if (slash < 0) {
                    if ("GET".equals(method)) {
                        handleGetCluster(exchange, rest);
                        return;
                    }
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of(
                            "error", "Method not allowed",
                            "allow", "GET"));
                    return;
                }
                String clusterId = rest.substring(0, slash);
                String action = rest.substring(slash + 1);
                // A non-POST call is rejected with 405 before the action name is looked at. For
                // "clusters/abc/" the action is empty: a POST gets the unknown-action 404 and any
                // other method gets 405.
                if (!"POST".equals(method)) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of(
                            "error", "Method not allowed",
                            "allow", "POST"));
                    return;
                }
                switch (action) {
                    case "scale" -> handleScale(exchange, caller, clusterId);
                    case "stop" -> handleStop(exchange, caller, clusterId);
                    case "start" -> handleStart(exchange, caller, clusterId);
                    default -> PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                            "error", "Unknown cluster action",
                            "action", action));
                }
                return;
            }
            if (tail.equals("hpa")) {
                // The namespace check runs only when the parameter is present. Without it, the HPA
                // handlers' requireQuery throws, which gives a 400 through the catch below.
                String hpaNamespace = parseQuery(exchange).get("namespace");
                // The namespace counts as accessible only if one of the caller's own clusters uses
                // it; see ownsNamespace.
                if (hpaNamespace != null && bridge.isEnabled() && !ownsNamespace(caller, hpaNamespace)) {
                    PulseHttpServer.sendJsonResponse(exchange, 403, Map.of(
                            "error", "Namespace not accessible for caller tenant",
                            "namespace", hpaNamespace));
                    return;
                }
                if ("GET".equals(method)) {
                    handleGetHpa(exchange);
                    return;
                }
                if ("PUT".equals(method)) {
                    handlePutHpa(exchange, caller);
                    return;
                }
                // Any method other than GET or PUT reaches this point, but only after the
                // namespace check has passed.
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of(
                        "error", "Method not allowed",
                        "allow", "GET, PUT"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Unknown tenant endpoint",
                    "tail", tail,
                    "method", method));
        } catch (TenantBridgeUnsupportedException unsupported) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of(
                    "error", unsupported.getMessage(),
                    "errorCode", "TENANT_ENTERPRISE_ONLY"));
        } catch (IllegalArgumentException badInput) {
            // The status is chosen from the message text. "Cluster not found" or "unknown pool"
            // gives 404, while "Missing required integer field: nodeCount" gives 400, because
            // neither pattern matches it.
            String msg = badInput.getMessage() != null ? badInput.getMessage() : "Bad request";
            int status = (msg.contains("not found") || msg.startsWith("unknown "))
                    ? 404 : 400;
            PulseHttpServer.sendJsonResponse(exchange, status, Map.of("error", msg));
        } catch (IllegalStateException notReady) {
            // IllegalStateException from the bridge means not ready, and it is reported as 503
            // with its own message when it has one.
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of(
                    "error", notReady.getMessage() != null ? notReady.getMessage() : "Tenant bridge not ready",
                    "errorCode", "TENANT_NOT_READY"));
        }
    }

    // ── GET /tenant/status ──────────────────────────────────────────

    private void handleStatus(HttpExchange exchange) throws IOException {
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "implementation", bridge.name(),
                "enabled", bridge.isEnabled()));
    }

    // ── GET /tenant/clusters ────────────────────────────────────────

    private void handleListClusters(HttpExchange exchange, JwtClaims caller) throws IOException {
        Map<String, String> query = parseQuery(exchange);
        // With no tenantId parameter the caller's own org is used, so "clusters" and
        // "clusters?tenantId=<own org>" give the same result.
        String tenantId = query.getOrDefault("tenantId", caller.orgId());
        // Any other tenant id gets 403 before the bridge is called, so a caller can list only its
        // own org's clusters.
        if (!caller.orgId().equals(tenantId)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of(
                    "error", "Tenant not accessible for caller",
                    "tenantId", tenantId));
            return;
        }
        List<ClusterDefinition> clusters = bridge.listClusters(tenantId);
        List<Map<String, Object>> rows = new ArrayList<>(clusters.size());
        for (ClusterDefinition c : clusters) rows.add(toJson(c));
        // count is the number of rows returned, and an empty list gives count 0 with status 200.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "tenantId", tenantId,
                "count", rows.size(),
                "clusters", rows));
    }

    // ── GET /tenant/clusters/:id ────────────────────────────────────

    private void handleGetCluster(HttpExchange exchange, String clusterId) throws IOException {
        // This is reached only after the ownership check in dispatch; with the bridge disabled
        // that check is skipped, and an empty result here gives 404.
        Optional<ClusterDefinition> c = bridge.getCluster(clusterId);
        if (c.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of(
                    "error", "Cluster not found",
                    "clusterId", clusterId));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(c.get()));
    }

    // ── POST /tenant/clusters/:id/scale ─────────────────────────────

    private void handleScale(HttpExchange exchange, JwtClaims caller, String clusterId)
            throws IOException {
        Map<String, Object> body = readJson(exchange);
        int newCount = requireInt(body, "nodeCount");
        // The state is read before scaling so the audit can show the old node count; if no cluster
        // is found, "from" is written as "?". An example record is "cluster=abc from=3 to=5".
        ClusterDefinition before = bridge.getCluster(clusterId).orElse(null);
        ClusterDefinition after = bridge.scaleCluster(clusterId, newCount);

        // The audit is written only after the bridge call returns. If scaleCluster throws, no
        // record is written and the exception goes to dispatch's mapping.
        auditLog.record(caller.userId(), "TENANT_CLUSTER_SCALED",
                "cluster=" + clusterId
                        + " from=" + (before == null ? "?" : before.nodeCount())
                        + " to=" + after.nodeCount(),
                true);

        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(after));
    }

    // ── POST /tenant/clusters/:id/stop ──────────────────────────────

    private void handleStop(HttpExchange exchange, JwtClaims caller, String clusterId)
            throws IOException {
        // The stop is audited only if stopCluster returns without throwing.
        ClusterDefinition after = bridge.stopCluster(clusterId);
        auditLog.record(caller.userId(), "TENANT_CLUSTER_STOPPED",
                "cluster=" + clusterId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(after));
    }

    // ── POST /tenant/clusters/:id/start ─────────────────────────────

    private void handleStart(HttpExchange exchange, JwtClaims caller, String clusterId)
            throws IOException {
        // The start follows the same order as stop: the bridge call first, then the audit, then
        // the reply.
        ClusterDefinition after = bridge.startCluster(clusterId);
        auditLog.record(caller.userId(), "TENANT_CLUSTER_STARTED",
                "cluster=" + clusterId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(after));
    }

    // ── GET /tenant/hpa?namespace=&name= ────────────────────────────

    private void handleGetHpa(HttpExchange exchange) throws IOException {
        Map<String, String> q = parseQuery(exchange);
        String namespace = requireQuery(q, "namespace");
        String name = requireQuery(q, "name");
        TenantBridge.HpaSnapshot snap = bridge.getHpa(namespace, name);
        PulseHttpServer.sendJsonResponse(exchange, 200, hpaToJson(snap));
    }

    // ── PUT /tenant/hpa?namespace=&name= ────────────────────────────

    private void handlePutHpa(HttpExchange exchange, JwtClaims caller) throws IOException {
        Map<String, String> q = parseQuery(exchange);
        String namespace = requireQuery(q, "namespace");
        String name = requireQuery(q, "name");
        Map<String, Object> body = readJson(exchange);
        // All three fields are required. A missing or non-numeric value throws before updateHpa
        // runs, so a bad request changes nothing and writes no audit record.
        TenantBridge.HpaConfig config = new TenantBridge.HpaConfig(
                requireInt(body, "minReplicas"),
                requireInt(body, "maxReplicas"),
                requireInt(body, "targetCpuUtilization"));

        TenantBridge.HpaSnapshot after = bridge.updateHpa(namespace, name, config);
        // The audit records the requested values from the body, not the fields of the snapshot the
        // bridge returns.
        auditLog.record(caller.userId(), "TENANT_HPA_UPDATED",
                "hpa=" + namespace + "/" + name
                        + " min=" + config.minReplicas()
                        + " max=" + config.maxReplicas()
                        + " targetCpu=" + config.targetCpuUtilization(),
                true);
        PulseHttpServer.sendJsonResponse(exchange, 200, hpaToJson(after));
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private boolean ownsCluster(JwtClaims caller, String clusterId) {
        // An unknown cluster id counts as not owned, and ownership is decided by comparing the
        // caller's org id with the cluster's tenantId.
        return bridge.getCluster(clusterId)
                .map(c -> caller.orgId().equals(c.tenantId()))
                .orElse(false);
    }

    /**
     * Walks the caller's own cluster list for a matching k8sNamespace, making one listClusters
     * call per HPA request. A tenant with no clusters owns no namespace.
     */
    private boolean ownsNamespace(JwtClaims caller, String namespace) {
        for (ClusterDefinition c : bridge.listClusters(caller.orgId())) {
            if (namespace.equals(c.k8sNamespace())) return true;
        }
        return false;
    }

    private static Map<String, Object> toJson(ClusterDefinition c) {
        // A LinkedHashMap accepts null values, which Map.of would reject, and keeps insertion
        // order, so the JSON fields come out in the order they are put here.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id());
        m.put("tenantId", c.tenantId());
        m.put("name", c.name());
        m.put("nodeCount", c.nodeCount());
        // The machine type is flattened into its name plus cpuCores and memoryGb, so clients need
        // not know the type's own form.
        m.put("machineType", c.machineType().name());
        m.put("cpuCores", c.machineType().cpuCores());
        m.put("memoryGb", c.machineType().memoryGb());
        m.put("region", c.region());
        m.put("clusterType", c.clusterType().name());
        m.put("status", c.status().name());
        m.put("k8sNamespace", c.k8sNamespace());
        m.put("k8sStatefulSet", c.k8sStatefulSet());
        m.put("endpoint", c.endpoint());
        m.put("version", c.version());
        // Timestamps are sent as their toString form rather than being handed to the JSON writer
        // as objects.
        m.put("createdAt", c.createdAt().toString());
        m.put("updatedAt", c.updatedAt().toString());
        return m;
    }

    private static Map<String, Object> hpaToJson(TenantBridge.HpaSnapshot s) {
        // The map has the same ordered, null-tolerant shape as toJson, built from the HPA snapshot
        // fields.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("namespace", s.namespace());
        m.put("name", s.name());
        m.put("targetKind", s.targetKind());
        m.put("targetName", s.targetName());
        m.put("minReplicas", s.minReplicas());
        m.put("maxReplicas", s.maxReplicas());
        m.put("currentReplicas", s.currentReplicas());
        m.put("desiredReplicas", s.desiredReplicas());
        m.put("targetCpuUtilization", s.targetCpuUtilization());
        m.put("currentCpuUtilization", s.currentCpuUtilization());
        return m;
    }

    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        // try-with-resources closes the request body stream even when parsing fails.
        try (var in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            // An empty body becomes an empty map, so every requireInt call then fails with a
            // "Missing required integer field" 400 rather than a parse error.
            if (raw.length == 0) return Map.of();
            // A body that is not a JSON object makes Jackson throw, and that exception propagates
            // as an IOException rather than becoming a 400.
            return MAPPER.readValue(new String(raw, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
        }
    }

    /**
     * Tiny query parser for a {@code key=value&key=value} decode.
     */
    private static Map<String, String> parseQuery(HttpExchange exchange) {
        // Insertion order is kept, and a repeated key keeps its last value: "name=a&name=b" gives
        // name=b.
        Map<String, String> out = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty key are skipped, so "a&=x&b=1" yields only {b=1}.
            // "k=" is kept with an empty value.
            if (eq <= 0) continue;
            // Keys and values are split on the raw text before decoding, so an encoded "%26" or
            // "%3D" inside a value stays in that value. URLDecoder also turns '+' into a space.
            String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    private static int requireInt(Map<String, Object> body, String key) {
        Object v = body.get(key);
        // Any JSON number is accepted and narrowed by intValue, so 3.9 becomes 3.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try {
                // Numeric strings are accepted after trimming, so " 4 " gives 4, while "four"
                // throws the "must be an integer" error, which dispatch reports as 400.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Field " + key + " must be an integer, got: " + s);
            }
        }
        // This covers an absent key, a JSON null and non-numeric types such as booleans or
        // objects.
        throw new IllegalArgumentException("Missing required integer field: " + key);
    }

    private static String requireQuery(Map<String, String> q, String key) {
        String v = q.get(key);
        // A value of only spaces counts as missing, so "namespace=%20" gets the same 400 as no
        // namespace at all.
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required query parameter: " + key);
        }
        return v;
    }
}
