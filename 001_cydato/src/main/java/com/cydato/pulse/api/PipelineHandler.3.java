package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.pipeline.PipelineLifecycleManager;
import com.cydato.pulse.pipeline.PipelineVersionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API handler for pipeline CRUD operations.
 */
@SuppressWarnings("unchecked")
public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    /**
     * One mapper shared across requests. ObjectMapper is thread-safe once configured, and no code
     * here reconfigures it after this initializer.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;
    private final DataSource dataSource;
    private final PipelineTemplateRegistry templateRegistry;
    private final PipelineVersionStore versionStore;
    private PulseSinkMountManager sinkMountManager;
    private PulseSourceMountManager sourceMountManager;
    /**
     * These two are volatile. Readers copy them to a local before the null check so that the check
     * and the call use the same reference.
     */
    private volatile PipelineWebhookSourceMounter webhookSourceMounter;
    private volatile PipelineLifecycleManager lifecycleManager;
    private PulseHttpServer server;

    /** Controls which node-deploy failures abort the whole deploy. */
    private record NodeDeployPolicy(String logContext, boolean webhookFailureIsFatal, boolean sourceFailureIsFatal,
            boolean useB89LabelCollision, boolean agentFailureIsFatal) {}

    /** Outcome of deploying a list of DAG nodes to a pipeline. */
    private static final class NodeDeployResult {
        final List<String> agentIds = new ArrayList<>();
        final List<String> mountedWebhookRoutes = new ArrayList<>();
        final List<Map<String, Object>> failedComponentMounts = new ArrayList<>();
        int agentDeployFailures = 0;
        /**
         * Stays null when no agent deploy failed. The FAILED lifecycle message then leaves out the
         * "last error" suffix.
         */
        String lastDeployFailure;
    }

    /** Aborts a node deploy; carries the HTTP status to answer with. */
    private static final class NodeDeployFatalException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int httpStatus;

        NodeDeployFatalException(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    @SuppressWarnings("unchecked")
    private void getTemplateManifest(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String templateId = null;
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                // eq > 0 skips pairs with an empty key. The key is compared undecoded, and a
                // repeated 'template' keeps the last value. For example, "template=a%20b" yields
                // "a b".
                if (eq > 0 && "template".equals(kv.substring(0, eq))) {
                    templateId = URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        if (templateId == null || templateId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Query parameter 'template' is required"));
            return;
        }
        var tpl = templateRegistry.byId(templateId);
        if (tpl == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown template: " + templateId));
            return;
        }
        // A missing or non-list "nodes" gives an empty manifest. The input example comes from the
        // first test case, and only when that entry is a map.
        List<Map<String, Object>> nodes = (tpl.get("nodes") instanceof List<?> l)
                ? (List<Map<String, Object>>) l : List.of();
        Object inputExample = null;
        if (tpl.get("testCases") instanceof List<?> tc && !tc.isEmpty()
                && tc.get(0) instanceof Map<?, ?> first) {
            inputExample = first.get("input");
        }
        PulseHttpServer.sendJsonResponse(exchange, 200,
                PipelineManifest.build(templateId, asString(tpl.get("name")), nodes, false, inputExample));
    }

    /** Build a pipeline manifest declaring its source transport(s), sink, and wiring. */
    @SuppressWarnings("unchecked")
    private void getManifest(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // The permission check runs only when a server is attached.
        if (server != null && !server.requirePermission(exchange, "pipeline.read", "pipeline:" + pipelineId)) return;
        String sql = "SELECT name, graph_json FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, pipelineId);
            // Scoping by org makes a pipeline of another org read as not found.
            stmt.setString(2, OrgContext.currentOrDefault());
            try (var rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
                    return;
                }
                String name = rs.getString("name");
                String graphJson = rs.getString("graph_json");
                List<Map<String, Object>> nodes = List.of();
                if (graphJson != null && !graphJson.isBlank()) {
                    try {
                        Map<String, Object> graph = MAPPER.readValue(graphJson,
                                new TypeReference<Map<String, Object>>() {});
                        // The cast to List is checked at runtime. A non-list "nodes" therefore
                        // throws here and lands in the catch below, keeping nodes empty.
                        nodes = (List<Map<String, Object>>) graph.getOrDefault("nodes", List.of());
                    } catch (Exception ignore) {
                        // malformed graph — manifest just omits node-driven fields
                    }
                }
                PulseHttpServer.sendJsonResponse(exchange, 200,
                        PipelineManifest.build(pipelineId, name, nodes));
                return;
            }
        } catch (SQLException e) {
            log.error("Failed to build manifest for pipeline: {}", pipelineId, e);
        }
        // A database error is answered with the same 404 as a missing row.
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
    }

    /**
     * Update an existing pipeline. Accepts either (or both):
     * <ul>
     *   <li>Pipeline metadata (name, description)</li>
     *   <li>A Forge flow graph (nodes, edges — same shape as deploy)</li>
     * </ul>
     * The handler stops every existing agent on this pipeline, unmounts its
     * components, and re-deploys the supplied nodes.
     */
    @SuppressWarnings("unchecked")
    private void updatePipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        // Reading the current row first gives a 404 before the body is parsed.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.edit.metadata", "pipeline:" + pipelineId)) return;

        String currentName;
        String currentAgentIdsJson;
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "SELECT name, agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
                    return;
                }
                currentName = rs.getString("name");
                currentAgentIdsJson = rs.getString("agent_ids");
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline {} for update", pipelineId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Database error"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // An absent name keeps the stored one. An absent description becomes "", so every update
        // overwrites the stored description.
        String name = request.containsKey("name") ? (String) request.get("name") : currentName;
        String description = (String) request.getOrDefault("description", "");

        // Absent nodes means an empty graph. applyPipelineGraph still stops and removes every
        // existing agent, so a metadata-only update leaves the pipeline with no agents.
        List<Map<String, Object>> nodes = request.containsKey("nodes")
                ? (List<Map<String, Object>>) request.get("nodes")
                : List.of();
        List<Map<String, Object>> edges = request.containsKey("edges")
                ? (List<Map<String, Object>>) request.get("edges")
                : List.of();

        // This is the version live before this update, read before applyPipelineGraph records a
        // new one. The new row uses it as its parent.
        Integer parentVersion = readDeployedVersion(pipelineId);
        ApplyResult applied;
        try {
            applied = applyPipelineGraph(
                    user, pipelineId, currentAgentIdsJson, name, description, nodes, edges,
                    "updated", parentVersion);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
            return;
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pipelineId", pipelineId);
        response.put("name", name);
        response.put("agentIds", applied.agentIds());
        // newVersion is null when no version was recorded, and the key is then omitted.
        if (applied.newVersion() != null) response.put("version", applied.newVersion());
        if (!applied.mountedWebhookRoutes().isEmpty()) {
            response.put("webhookRoutes", applied.mountedWebhookRoutes());
        }
        if (!applied.failedComponentMounts().isEmpty()) {
            response.put("componentMountFailures", applied.failedComponentMounts());
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Result of applying a pipeline graph to an existing pipeline row: the
     * deployed agents, mounted webhook routes, failed component mounts and
     * the recorded version (if any).
     */
    private record ApplyResult(
            List<String> agentIds, List<String> mountedWebhookRoutes,
            List<Map<String, Object>> failedComponentMounts, Integer newVersion) {}

    @SuppressWarnings("unchecked")
    private ApplyResult applyPipelineGraph(JwtClaims user, String pipelineId,
                                            String currentAgentIdsJson, String name, String description,
                                            List<Map<String, Object>> nodes, List<Map<String, Object>> edges,
                                            String versionNote,
                                            Integer parentVersion) throws NodeDeployFatalException {
        // Stop all existing agents on this pipeline.
        List<String> oldAgentIds;
        // Null or malformed agent_ids parses to an empty list, so no old agents are stopped.
        try { oldAgentIds = MAPPER.readValue(currentAgentIdsJson, new TypeReference<List<String>>() {}); }
        catch (Exception e) { oldAgentIds = List.of(); }
        for (String agentId : oldAgentIds) {
            // Stop and remove sit in separate try blocks. A failed stop still attempts the remove,
            // and one bad agent never blocks the rest.
            try { agentManager.stop(agentId); } catch (Exception ignored) { }
            try { agentManager.remove(agentId); } catch (Exception ignored) { }
        }
        // Teardown happens before any new deploy, so old and new mounts never coexist for this
        // pipeline.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        if (mounter != null) mounter.unmountAll(pipelineId);
        PulseSinkMountManager sinkMgrForUpdate = sinkMountManager;
        if (sinkMgrForUpdate != null) sinkMgrForUpdate.unmountAll(pipelineId);
        PulseSourceMountManager srcMgrForUpdate = sourceMountManager;
        if (srcMgrForUpdate != null) srcMgrForUpdate.unmountAll(pipelineId);
        PipelineLifecycleManager lifecycleStart = lifecycleManager;
        if (lifecycleStart != null) {
            lifecycleStart.transition(pipelineId, null,
                    PipelineLifecycleManager.State.DEPLOYING,
                    "pipeline update started", user.userId());
        }

        // Runs of anything outside a-z0-9 collapse to one dash, and leading or trailing dashes are
        // kept. For example, "My Pipeline v2!" becomes "my-pipeline-v2-".
        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        // A fatal webhook failure propagates from here before the row update. At that point the
        // teardown above has already run, while the stored agent_ids and graph_json keep their
        // previous values.
        NodeDeployResult deployResult = deployPipelineNodes(pipelineId, name, slugName, user, nodes,
                new NodeDeployPolicy(
                        "Pipeline '" + name + "' update",
                        /* webhookFailureIsFatal */ true,
                        /* sourceFailureIsFatal */ false,
                        /* useB89LabelCollision */ false,
                        /* agentFailureIsFatal */ false));
        List<String> agentIds = deployResult.agentIds;
        int agentDeployFailures = deployResult.agentDeployFailures;
        String lastDeployFailure = deployResult.lastDeployFailure;

        String agentIdsJson;
        // A serialization failure stores an empty list rather than aborting the update.
        try { agentIdsJson = MAPPER.writeValueAsString(agentIds); }
        catch (Exception e) { agentIdsJson = "[]"; }
        String graphJson;
        // The stored graph is the graph as submitted, not the subset that deployed. Failed nodes
        // stay in graph_json.
        try { graphJson = MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges)); }
        catch (Exception e) { graphJson = "{\"nodes\":[],\"edges\":[]}"; }

        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "UPDATE pulse_pipelines SET name=?, description=?, agent_ids=?, graph_json=? "
                             + "WHERE id=? AND org_id=?")) {
            stmt.setString(1, name);
            stmt.setString(2, description);
            stmt.setString(3, agentIdsJson);
            stmt.setString(4, graphJson);
            stmt.setString(5, pipelineId);
            stmt.setString(6, OrgContext.currentOrDefault());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update pipeline: " + pipelineId, e);
        }
        auditLog.record(user.userId(), "PIPELINE_UPDATED",
                "pipeline:" + pipelineId, true);

        // Version history: record the applied graph as a version of this pipeline.
        Integer newVersion = recordPipelineVersion(
                pipelineId, name, description, agentIdsJson, graphJson, versionNote,
                user.userId(), parentVersion);

        PipelineLifecycleManager lifecycleEnd = lifecycleManager;
        if (lifecycleEnd != null) {
            // An empty graph counts as success. Otherwise at least one deployed agent is needed to
            // reach RUNNING.
            boolean anySuccess = !agentIds.isEmpty() || nodes.isEmpty();
            if (anySuccess) {
                lifecycleEnd.transition(pipelineId,
                        PipelineLifecycleManager.State.DEPLOYING,
                        PipelineLifecycleManager.State.RUNNING,
                        "pipeline update succeeded", user.userId());
            } else {
                lifecycleEnd.transition(pipelineId,
                        PipelineLifecycleManager.State.DEPLOYING,
                        PipelineLifecycleManager.State.FAILED,
                        "pipeline update: all " + agentDeployFailures
                                + " agent deploy(s) failed"
                                + (lastDeployFailure == null ? "" : "; last error: " + lastDeployFailure),
                        user.userId());
            }
        }
        return new ApplyResult(agentIds, deployResult.mountedWebhookRoutes,
                deployResult.failedComponentMounts, newVersion);
    }

    /** Roll back a pipeline to a prior version's snapshot. Re-runs the
     *  graph deploy path with the version's nodes/edges (also records a
     *  fresh version row tagged "rollback to v{N}"). */
    @SuppressWarnings("unchecked")
    private void deployPipelineVersion(HttpExchange exchange, JwtClaims user, String pipelineId, int version) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.edit.metadata", "pipeline:" + pipelineId)) return;
        String orgId = OrgContext.currentOrDefault();
        Optional<PipelineVersionStore.PipelineVersion> snapshotOpt = versionStore.get(pipelineId, orgId, version);
        if (snapshotOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Version " + version + " not found for pipeline " + pipelineId));
            return;
        }
        // Read the current state so the apply helper can stop existing agents
        // before deploying the snapshot.
        String currentAgentIdsJson = "[]";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement("SELECT agent_ids FROM pulse_pipelines WHERE id=? AND org_id=?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, orgId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Pipeline not found"));
                    return;
                }
                currentAgentIdsJson = rs.getString("agent_ids");
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline {} for version deploy", pipelineId, e);
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Database error"));
            return;
        }

        PipelineVersionStore.PipelineVersion v = snapshotOpt.get();
        // A snapshot whose graph is not a JSON object, or has non-list nodes or edges, deploys as
        // an empty graph.
        Object graph = parseJsonOrEmpty(v.graphJson());
        List<Map<String, Object>> nodes = List.of();
        List<Map<String, Object>> edges = List.of();
        if (graph instanceof Map<?, ?> m) {
            Object n = m.get("nodes");
            Object e = m.get("edges");
            if (n instanceof List<?> nl) nodes = (List<Map<String, Object>>) nl;
            if (e instanceof List<?> el) edges = (List<Map<String, Object>>) el;
        }

        ApplyResult applied;
        try {
            // The parent passed here is the target version, not the one currently deployed. The
            // note reads, for example, "rollback to v3".
            applied = applyPipelineGraph(user, pipelineId, currentAgentIdsJson,
                    v.name(), v.description(), nodes, edges,
                    "rollback to v" + version, version);
        } catch (NodeDeployFatalException e) {
            PulseHttpServer.sendJsonResponse(exchange, e.httpStatus, Map.of("error", e.getMessage()));
            return;
        }

        // This is recorded in addition to the PIPELINE_UPDATED row written inside
        // applyPipelineGraph.
        auditLog.record(user.userId(), "PIPELINE_VERSION_DEPLOYED",
                "pipeline:" + pipelineId + ":v" + version, true);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pipelineId", pipelineId);
        response.put("name", v.name());
        response.put("deployedFromVersion", version);
        // Put even when null, so the key is always present in a rollback response.
        response.put("newVersion", applied.newVersion());
        response.put("agentIds", applied.agentIds());
        if (!applied.failedComponentMounts().isEmpty()) {
            response.put("componentMountFailures", applied.failedComponentMounts());
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /** Remove a pipeline and its agents. */
    private void deletePipeline(HttpExchange exchange, JwtClaims user, String pipelineId) throws IOException {
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.delete", "pipeline:" + pipelineId)) return;

        // Remove all agents from this pipeline
        String selectSql = "SELECT agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        // If the lookup fails or the row is missing, this stays empty and no agents are removed.
        // The unmounts and the DELETE below still run.
        List<String> agentIds = List.of();
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(selectSql)) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String agentIdsJson = rs.getString("agent_ids");
                    try {
                        agentIds = MAPPER.readValue(agentIdsJson,
                                new TypeReference<List<String>>() {});
                    } catch (Exception ignored) {}
                }
            }
        } catch (SQLException e) {
            log.error("Failed to load pipeline agents for deletion: {}", pipelineId, e);
        }

        for (String agentId : agentIds) {
            try {
                // Agents are removed without a prior stop call, unlike in applyPipelineGraph.
                agentManager.remove(agentId);
            } catch (Exception e) {
                log.warn("Failed to remove agent {} from pipeline {}", agentId, pipelineId, e);
            }
        }

        // Unmount any webhook sources so a deleted pipeline stops receiving traffic.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        // Each unmount has its own try, so one failing manager does not skip the others or the row
        // delete.
        if (mounter != null) {
            try { mounter.unmountAll(pipelineId); } catch (Exception ex) {
                log.warn("Failed to unmount webhook sources for pipeline {}", pipelineId, ex);
            }
        }
        // Unregister every sink + source route this pipeline owned.
        PulseSinkMountManager sinkMgrForDelete = sinkMountManager;
        if (sinkMgrForDelete != null) {
            try { sinkMgrForDelete.unmountAll(pipelineId); } catch (Exception ex) {
                log.warn("Failed to unmount sinks for pipeline {}", pipelineId, ex);
            }
        }
        PulseSourceMountManager srcMgrForDelete = sourceMountManager;
        if (srcMgrForDelete != null) {
            try { srcMgrForDelete.unmountAll(pipelineId); } catch (Exception ex) {
                log.warn("Failed to unmount sources for pipeline {}", pipelineId, ex);
            }
        }

        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            // The STOPPING transition is recorded before the row delete, so it is written even
            // when the delete then fails or finds no row.
            lifecycle.transition(pipelineId, null, PipelineLifecycleManager.State.STOPPING,
                    "pipeline delete requested", user.userId());
        }

        String deleteSql = "DELETE FROM pulse_pipelines WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(deleteSql)) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, OrgContext.currentOrDefault());
            int deleted = stmt.executeUpdate();
            // Zero rows means no matching pipeline in this org. The removals and unmounts above
            // have already run by then.
            if (deleted == 0) {
                PulseHttpServer.sendJsonResponse(exchange, 404,
                        java.util.Map.of("error", "Pipeline not found"));
                return;
            }
        } catch (SQLException e) {
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    java.util.Map.of("error", "Failed to delete pipeline"));
            return;
        }

        auditLog.record(user.userId(), "PIPELINE_DELETED",
                "pipeline:" + pipelineId, true);

        PulseHttpServer.sendJsonResponse(exchange, 200,
                java.util.Map.of("message", "Pipeline deleted"));
    }

    /**
     * Deletes a pipeline without an HTTP request: performs the same side
     * effects as {@link #deletePipeline} minus the response and the
     * permission check. Failures are logged or ignored, never thrown.
     *
     * @param user principal the audit rows credit for the delete
     */
    public void deletePipelineById(String pipelineId, JwtClaims user) {
        // Org comes from the current context, as in the HTTP path. Callers need the same org
        // context set.
        String orgId = OrgContext.currentOrDefault();
        List<String> agentIds = List.of();
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "SELECT agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, orgId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    try {
                        agentIds = MAPPER.readValue(rs.getString("agent_ids"),
                                new TypeReference<List<String>>() {});
                    } catch (Exception ignored) {}
                }
            }
        } catch (SQLException e) {
            // Only the message is logged, not the stack trace. Processing continues with an empty
            // agent list.
            log.warn("deletePipelineById: could not load agents for {}: {}", pipelineId, e.getMessage());
        }
        for (String agentId : agentIds) {
            try { agentManager.remove(agentId); }
            catch (Exception e) { log.warn("deletePipelineById: remove agent {} failed: {}", agentId, e.getMessage()); }
        }
        if (webhookSourceMounter != null) {
            try { webhookSourceMounter.unmountAll(pipelineId); } catch (Exception ignored) {}
        }
        if (sinkMountManager != null) {
            try { sinkMountManager.unmountAll(pipelineId); } catch (Exception ignored) {}
        }
        if (sourceMountManager != null) {
            try { sourceMountManager.unmountAll(pipelineId); } catch (Exception ignored) {}
        }
        if (lifecycleManager != null) {
            try {
                lifecycleManager.transition(pipelineId, null,
                        PipelineLifecycleManager.State.STOPPING,
                        "pipeline deprovisioned", user.userId());
            } catch (Exception ignored) {}
        }
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(
                     "DELETE FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            stmt.setString(1, pipelineId);
            stmt.setString(2, orgId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.warn("deletePipelineById: delete row {} failed: {}", pipelineId, e.getMessage());
        }
        // Recorded after the delete attempt whether or not it removed a row.
        auditLog.record(user.userId(), "PIPELINE_DELETED",
                "pipeline:" + pipelineId, true);
    }

}
