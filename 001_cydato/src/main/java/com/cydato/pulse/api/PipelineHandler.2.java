package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.pipeline.PipelineDraftStore;
import com.cydato.pulse.pipeline.PipelineLifecycleManager;
import com.cydato.pulse.pipeline.PipelineVersionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHandler {
    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    /**
     * Unknown JSON properties are ignored rather than rejected when reading request bodies and
     * stored JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;
    private final DataSource dataSource;

    private final PipelineVersionStore versionStore;
    private final PipelineDraftStore draftStore;
    /** Optional lifecycle hook; when null, lifecycle transitions are skipped. */
    private volatile PipelineLifecycleManager lifecycleManager;

    /**
     * Used for resource permission checks; those checks run only when this is set.
     */
    private PulseHttpServer server;

    /** How a node deploy pass treats failures and which context it logs under. */
    private record NodeDeployPolicy(String logContext, boolean webhookFailureIsFatal, boolean sourceFailureIsFatal,
            boolean useB89LabelCollision, boolean agentFailureIsFatal) {}

    /** Outcome of a node deploy pass. */
    private static final class NodeDeployResult {
        /**
         * Filled by a node deploy pass. The caller reads agentIds from it once the pass returns.
         */
        final List<String> agentIds = new ArrayList<>();
        final List<String> mountedWebhookRoutes = new ArrayList<>();
        final List<Map<String, Object>> failedComponentMounts = new ArrayList<>();
        int agentDeployFailures = 0;
        String lastDeployFailure;
    }

    /** Thrown by a node deploy pass when a failure is fatal under its policy. */
    private static final class NodeDeployFatalException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Status the caller should answer with when it writes the failure into a response.
         */
        final int httpStatus;

        NodeDeployFatalException(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    public String createPipelineFromMap(Map<String, Object> body, JwtClaims user) {
        // A "name" key present with a null value yields the text "null", not the default.
        String name = String.valueOf(body.getOrDefault("name", "pipeline"));
        String description = String.valueOf(body.getOrDefault("description", ""));
        // A present key holding a non-list value fails at first use as a list. A present null
        // yields null rather than an empty list.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> nodes = body.containsKey("nodes") ? (List<Map<String, Object>>) body.get("nodes") : List.of();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> edges = body.containsKey("edges") ? (List<Map<String, Object>>) body.get("edges") : List.of();

        String pipelineId = UUID.randomUUID().toString();
        // Every run of characters outside a-z and 0-9 becomes one '-': "My Pipeline!" becomes
        // "my-pipeline-". An empty name gives an empty slug.
        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");

        // Shared node deploy pass with a soft policy (only webhook failures are fatal); a fatal
        // outcome is rethrown as a RuntimeException, nothing is written into a response here.
        NodeDeployResult deploy;
        try {
            // The policy makes only webhook failures fatal; source and agent failures are
            // tolerated. A fatal outcome is raised before the insert below, so no pipeline row is
            // written for it.
            deploy = deployPipelineNodes(pipelineId, name, slugName, user, nodes,
                    new NodeDeployPolicy("Quick-start pipeline '" + name + "'", true, false, false, false));
        } catch (NodeDeployFatalException fatal) {
            // The HTTP status carried by the fatal exception is dropped here; callers only see a
            // RuntimeException carrying its message.
            throw new RuntimeException(fatal.getMessage(), fatal);
        }
        List<String> agentIds = deploy.agentIds;

        // The same timestamp fills both created_at and last_state_changed_at.
        var now = Instant.now().toString();
        String agentIdsJson;
        try {
            agentIdsJson = MAPPER.writeValueAsString(agentIds);
        } catch (Exception e) {
            // On a serialization failure the row records no agent ids, even though agents were
            // deployed.
            agentIdsJson = "[]";
        }

        // Store the graph
        String graphJson;
        try {
            graphJson = MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges));
        } catch (Exception e) {
            graphJson = "{\"nodes\":[],\"edges\":[]}";
        }

        String sql = "INSERT INTO pulse_pipelines (id, name, description, agent_ids, graph_json, created_at, org_id, " +
                "lifecycle_state, last_state_changed_at, state_changed_by) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The node deploy pass has already run by now, so a failure here throws after agents were
        // deployed.
        try (var conn = dataSource.getConnection(); var ps = conn.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, name);
            ps.setString(3, description);
            ps.setString(4, agentIdsJson);
            ps.setString(5, graphJson);
            ps.setString(6, now);
            ps.setString(7, OrgContext.currentOrDefault());
            // The row is written directly in RUNNING state. The transition below therefore passes
            // null as the prior state rather than reading it back.
            ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
            ps.setString(9, now);
            // Unauthenticated creation is attributed to "system" here and in the lifecycle
            // transition.
            ps.setString(10, user == null ? "system" : user.userId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to persist pipeline: " + name, e);
        }

        // An audit entry is written only when a caller is known.
        if (user != null) {
            auditLog.record(user.userId(), "PIPELINE_CREATED", "pipeline:" + pipelineId, true);
        }

        // The volatile field is read once so the null check and the call use the same instance.
        var lm = lifecycleManager;
        if (lm != null) {
            lm.transition(pipelineId, null, PipelineLifecycleManager.State.RUNNING,
                    "pipeline created (quickstart/template)", user == null ? "system" : user.userId());
        }

        return pipelineId;
    }

    /**
     * Snapshot the pipeline definition into the version store and mark it deployed. Returns the
     * allocated version number, or null if the snapshot couldn't be persisted (logged, never fatal).
     */
    private Integer recordPipelineVersion(String pipelineId, String name, String description,
                                          String agentIdsJson, String graphJson,
                                          String note, String author, Integer parentVersion) {
        try {
            String orgId = OrgContext.currentOrDefault();
            // parentVersion may be null for a version with no predecessor.
            int v = versionStore.recordVersion(pipelineId, orgId, name, description,
                    graphJson, agentIdsJson, note, author, parentVersion);
            // The version just written becomes the currently deployed one.
            versionStore.markDeployed(pipelineId, orgId, v);
            return v;
        } catch (RuntimeException ex) {
            log.warn("Failed to record pipeline version for {} (deploy still succeeded): {}",
                    pipelineId, ex.toString());
            return null;
        }
    }

    /** Read {@code pulse_pipelines.deployed_version} for the given pipeline; {@code null} when unset or not found. */
    private Integer readDeployedVersion(String pipelineId) {
        try (var c = dataSource.getConnection();
             var ps = c.prepareStatement("SELECT deployed_version FROM pulse_pipelines WHERE id=? AND org_id=?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, OrgContext.currentOrDefault());
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    int v = rs.getInt(1);
                    // getInt returns 0 for SQL NULL, so wasNull is what tells "never deployed"
                    // apart from version 0.
                    return rs.wasNull() ? null : v;
                }
            }
        } catch (SQLException e) {
            // A read failure is reported the same way as a missing row: null, with a warning.
            log.warn("Could not read deployed_version for {}: {}", pipelineId, e.toString());
        }
        return null;
    }

    /** GET /api/pulse/pipelines/{id}/versions — version history. */
    private void listPipelineVersions(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Resource-level permission check.
        if (server != null && !server.requirePermission(exchange, "pipeline.read",
                "pipeline:" + pipelineId)) return;

        String orgId = OrgContext.currentOrDefault();
        // The deployed version comes from the pipeline row, not the version store, so it can name
        // a version that is absent from this list.
        Integer deployed = readDeployedVersion(pipelineId);
        var versions = versionStore.list(pipelineId, orgId);
        var rows = new ArrayList<Map<String, Object>>(versions.size());
        for (var v : versions) {
            rows.add(versionSummary(v, deployed));
        }
        var body = new LinkedHashMap<String, Object>();
        body.put("pipelineId", pipelineId);
        body.put("deployedVersion", deployed);
        body.put("versions", rows);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /** GET /api/pulse/pipelines/{id}/versions/{v} — read a specific version's full body. */
    private void getPipelineVersion(HttpExchange exchange, JwtClaims user, String pipelineId, int version) throws IOException {
        // Resource-level permission check.
        if (server != null && !server.requirePermission(exchange, "pipeline.read",
                "pipeline:" + pipelineId)) return;

        String orgId = OrgContext.currentOrDefault();
        var maybe = versionStore.get(pipelineId, orgId, version);
        if (maybe.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Version " + version + " not found for pipeline " + pipelineId));
            return;
        }
        var v = maybe.get();
        Integer deployed = readDeployedVersion(pipelineId);
        var body = versionSummary(v, deployed);
        body.put("graph", parseJsonOrEmpty(v.graphJson()));
        body.put("agentIds", parseAgentIds(v.agentIds()));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private static Map<String, Object> versionSummary(PipelineVersionStore.PipelineVersion v,
                                                       Integer deployedVersion) {
        var m = new LinkedHashMap<String, Object>();
        m.put("version", v.version());
        m.put("name", v.name());
        m.put("description", v.description());
        m.put("note", v.note());
        m.put("author", v.author());
        m.put("parentVersion", v.parentVersion());
        m.put("createdAt", v.createdAt());
        // The null check must come first: with no deployed version nothing is flagged, so every
        // row reports deployed as false.
        m.put("deployed", deployedVersion != null && deployedVersion == v.version());
        return m;
    }

    private static Object parseJsonOrEmpty(String json) {
        // A null, blank or unparseable graph all give the same empty nodes/edges shape. Parsable
        // JSON is returned as is, even without those keys.
        if (json == null || json.isBlank()) return Map.of("nodes", List.of(), "edges", List.of());
        try { return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {}); }
        catch (Exception e) { return Map.of("nodes", List.of(), "edges", List.of()); }
    }

    private static List<String> parseAgentIds(String json) {
        if (json == null || json.isBlank()) return List.of();
        try { return MAPPER.readValue(json, new TypeReference<List<String>>() {}); }
        catch (Exception e) { return List.of(); }
    }

    // ── Drafts ────────────────────────────────────────────────────────────

    /** /api/pulse/pipelines/draft?key=__new__ — GET load / PUT save / DELETE wipe. */
    private void handleDraft(HttpExchange exchange, JwtClaims user) throws IOException {
        String orgId = OrgContext.currentOrDefault();
        // A null request method is handled as GET.
        String method = exchange.getRequestMethod() == null ? "GET" : exchange.getRequestMethod().toUpperCase();
        switch (method) {
            case "GET" -> {
                String key = draftKeyFromQuery(exchange);
                // Drafts are scoped by user and org. The caller is non-null here because
                // handlePipelineById rejects unauthenticated requests before dispatching.
                var maybe = draftStore.load(key, user.userId(), orgId);
                var body = new LinkedHashMap<String, Object>();
                body.put("key", key);
                if (maybe.isEmpty()) {
                    body.put("exists", false);
                } else {
                    var d = maybe.get();
                    body.put("exists", true);
                    body.put("name", d.name());
                    body.put("description", d.description());
                    body.put("graph", parseJsonOrEmpty(d.graphJson()));
                    body.put("loadedPipelineId", d.loadedPipelineId());
                    body.put("updatedAt", d.updatedAt());
                }
                PulseHttpServer.sendJsonResponse(exchange, 200, body);
            }
            case "PUT" -> {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req;
                try { req = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {}); }
                catch (Exception e) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage())); return; }
                // A missing, non-string or blank key falls back to "__new__", the same default
                // draftKeyFromQuery uses. GET, PUT and DELETE therefore all address the same draft
                // when no key is given.
                String key = req.get("key") instanceof String s && !s.isBlank() ? s : "__new__";
                String name = req.get("name") instanceof String s ? s : null;
                String desc = req.get("description") instanceof String s ? s : null;
                String loadedId = req.get("loadedPipelineId") instanceof String s ? s : null;
                // A present but null "nodes" or "edges" makes Map.of throw, which the catch turns
                // into an empty graph. A body of {"nodes": null} therefore saves a draft with no
                // nodes.
                Object nodes = req.getOrDefault("nodes", List.of());
                Object edges = req.getOrDefault("edges", List.of());
                String graph;
                try { graph = MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges)); }
                catch (Exception e) { graph = "{\"nodes\":[],\"edges\":[]}"; }
                draftStore.save(key, user.userId(), orgId, name, desc, graph, loadedId);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("key", key, "saved", true));
            }
            case "DELETE" -> {
                String key = draftKeyFromQuery(exchange);
                draftStore.delete(key, user.userId(), orgId);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("key", key, "deleted", true));
            }
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /** Pull a `key` query param or default to "__new__". */
    private static String draftKeyFromQuery(HttpExchange exchange) {
        // The raw query is split before decoding, so an encoded '&' or '=' inside the value
        // survives; "key=a%26b" yields "a&b".
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs like "=x" or a bare "key". A blank "key=" does not stop the
                // scan, so a later non-blank key still wins, and the first non-blank one is
                // returned.
                if (eq > 0 && "key".equals(pair.substring(0, eq))) {
                    String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    if (!v.isBlank()) return v;
                }
            }
        }
        return "__new__";
    }

    private void handlePipelineById(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // The tail is everything after the collection prefix;
        // "/api/pulse/pipelines/abc/versions/3" gives "abc/versions/3".
        String tail = path.substring("/api/pulse/pipelines/".length());
        if (tail.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Pipeline ID required"));
            return;
        }

        // ── Drafts —— handle FIRST so the literal `draft` segment can't
        //    collide with a real pipeline id.
        if (tail.equals("draft")) {
            handleDraft(exchange, user);
            return;
        }

        // ── Template manifest —— the literal `manifest` segment is consumed here
        //    before the pipeline-id dispatch below.
        if (tail.equals("manifest")) {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            getTemplateManifest(exchange);
            return;
        }

        // ── GET /api/pulse/pipelines/{id}/manifest —— per-pipeline manifest.
        if (tail.endsWith("/manifest")) {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String pipelineId = tail.substring(0, tail.length() - "/manifest".length());
            getManifest(exchange, user, pipelineId);
            return;
        }

        // ── GET /api/pulse/pipelines/{id}/export —— pipeline export.
        if (tail.endsWith("/export")) {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String pipelineId = tail.substring(0, tail.length() - "/export".length());
            exportPipeline(exchange, user, pipelineId);
            return;
        }

        // ── POST /api/pulse/pipelines/{id}/clone-as-template —— clone as template.
        if (tail.endsWith("/clone-as-template")) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String pipelineId = tail.substring(0, tail.length() - "/clone-as-template".length());
            cloneAsTemplate(exchange, user, pipelineId);
            return;
        }

        // ── Pipeline version history ──
        if (tail.endsWith("/versions")) {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            listPipelineVersions(exchange, user, tail.substring(0, tail.length() - "/versions".length()));
            return;
        }
        // versionsIdx > 0 requires a non-empty id before "/versions/". A tail starting with
        // "versions/" falls through and is dispatched as a plain pipeline id.
        int versionsIdx = tail.indexOf("/versions/");
        if (versionsIdx > 0) {
            String pid = tail.substring(0, versionsIdx);
            String rest = tail.substring(versionsIdx + "/versions/".length());
            // The "/deploy" suffix is stripped before parsing, so "abc/versions/3/deploy" gives
            // pid "abc" and version 3. Anything else left over, such as "3/x" or "", is answered
            // with 400.
            boolean deploy = rest.endsWith("/deploy");
            if (deploy) rest = rest.substring(0, rest.length() - "/deploy".length());
            int version;
            try { version = Integer.parseInt(rest); }
            catch (NumberFormatException nfe) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid version number: " + rest));
                return;
            }
            if (deploy) {
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                    return;
                }
                deployPipelineVersion(exchange, user, pid, version);
            } else {
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                    return;
                }
                getPipelineVersion(exchange, user, pid, version);
            }
            return;
        }

        // Whatever remains is used whole as the id and may still contain slashes.
        String pipelineId = tail;

        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> getPipeline(exchange, user, pipelineId);
            case "PUT" -> updatePipeline(exchange, user, pipelineId);
            case "DELETE" -> deletePipeline(exchange, user, pipelineId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    private void getPipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Resource-level permission check.
        if (server != null && !server.requirePermission(exchange, "pipeline.read",
                "pipeline:" + pipelineId)) return;

        String sql = "SELECT id, name, description, agent_ids, graph_json, created_at, " +
                "lifecycle_state, last_state_changed_at, last_failure_reason " +
                "FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection(); var ps = conn.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, OrgContext.currentOrDefault());
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<String, Object> pipeline = new LinkedHashMap<>();
                    pipeline.put("id", rs.getString("id"));
                    pipeline.put("name", rs.getString("name"));
                    pipeline.put("description", rs.getString("description"));

                    // Parse agent ids from JSON
                    String agentIdsJson = rs.getString("agent_ids");
                    List<String> agentIds;
                    try {
                        // A null or malformed agent_ids value gives an empty list instead of
                        // failing the request.
                        agentIds = MAPPER.readValue(agentIdsJson, new TypeReference<List<String>>() {});
                    } catch (Exception e) {
                        agentIds = List.of();
                    }
                    pipeline.put("agentIds", agentIds);
                    pipeline.put("createdAt", rs.getString("created_at"));
                    // Persisted lifecycle state, "draft" when unset.
                    String lcState = rs.getString("lifecycle_state");
                    // An unset or blank lifecycle state is reported as "draft".
                    pipeline.put("lifecycleState", lcState == null || lcState.isBlank() ? "draft" : lcState);
                    pipeline.put("lastStateChangedAt", rs.getString("last_state_changed_at"));
                    String lastFailure = rs.getString("last_failure_reason");
                    if (lastFailure != null && !lastFailure.isBlank()) {
                        pipeline.put("lastFailureReason", lastFailure);
                    }

                    // Parse the graph from stored JSON
                    String graphJson = rs.getString("graph_json");
                    if (graphJson != null && !graphJson.isBlank()) {
                        try {
                            Map<String, Object> graph = MAPPER.readValue(graphJson, new TypeReference<Map<String, Object>>() {});
                            pipeline.put("nodes", graph.getOrDefault("nodes", List.of()));
                            pipeline.put("edges", graph.getOrDefault("edges", List.of()));
                        } catch (Exception e) {
                            pipeline.put("nodes", List.of());
                            pipeline.put("edges", List.of());
                        }
                    } else {
                        pipeline.put("nodes", List.of());
                        pipeline.put("edges", List.of());
                    }

                    List<Map<String, Object>> agents = new ArrayList<>();
                    for (String agentId : agentIds) {
                        var agent = agentManager.getAgent(agentId);
                        // Agents the manager no longer knows are left out, so "agents" can be
                        // shorter than "agentIds".
                        if (agent != null) agents.add(agent);
                    }
                    pipeline.put("agents", agents);

                    // The audit entry is written only when a row was found.
                    auditLog.record(user.userId(), "PIPELINE_GET", "pipeline:" + pipelineId, true);

                    // Reading the pipeline counts as usage of the workspace packs its nodes reference.
                    @SuppressWarnings("unchecked")
                    var nodesList = (List<Map<String, Object>>) pipeline.get("nodes");
                    touchActiveWorkspacePacks(user.userId(), nodesList);

                    PulseHttpServer.sendJsonResponse(exchange, 200, pipeline);
                    return;
                }
            }
        } catch (SQLException e) {
            // A database failure falls through to the 404 below rather than producing a 500.
            log.error("Failed to get pipeline: {}", pipelineId, e);
        }
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
    }

}
