package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHandler {

    private static final Logger log = LoggerFactory.getLogger(PipelineHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;
    private final DataSource dataSource;

    // Sink mount manager; sink nodes mount through it only when the sink new-runtime flag is on.
    private PulseSinkMountManager sinkMountManager;
    private boolean componentsSinkNewRuntimeEnabled = false;

    // Source mount manager; source nodes mount through it only when the source new-runtime flag is on.
    private PulseSourceMountManager sourceMountManager;
    // Defaults to false.
    private boolean componentsSourceNewRuntimeEnabled = false;

    // Webhook-source mounter. Nullable: webhook source nodes are then deployed like other nodes.
    private volatile PipelineWebhookSourceMounter webhookSourceMounter;

    /**
     * Returns the first candidate whose text is neither blank nor the literal "null", so a value
     * that prints as "null" counts as missing. Returns "" when none qualifies, so callers can test
     * isBlank instead of null. Example: (null, "  ", "t1") gives "t1".
     */
    private static String firstNonBlank(Object... candidates) {
        for (Object c : candidates) {
            if (c != null) {
                String s = String.valueOf(c);
                if (!s.isBlank() && !"null".equals(s)) {
                    return s;
                }
            }
        }
        return "";
    }

    /**
     * Returns true if {@code agentId} is referenced by any OTHER pipeline
     * (i.e., the deploy must NOT delete this agent — it belongs elsewhere).
     *
     * <p>Queries the {@code pulse_pipelines} table for any row of the current
     * org whose {@code agent_ids} column contains the agent id literally.
     * On any query failure, returns {@code false}.
     */
    private boolean isAgentReferencedByAnotherPipeline(String agentId, String currentPipelineId) {
        // A blank id would make the pattern "%%", which matches every row, so it is answered false
        // without querying.
        if (agentId == null || agentId.isBlank()) return false;
        // Substring match on the textual representation of agent_ids.
        final String sql = "SELECT id FROM pulse_pipelines WHERE agent_ids LIKE ? AND org_id = ?";
        // Wrapping the id in % makes this a contains-match on the stored text of agent_ids.
        // Example: id "a1" gives pattern "%a1%".
        final String pattern = "%" + agentId + "%";
        try (var c = dataSource.getConnection();
             var ps = c.prepareStatement(sql)) {
            ps.setString(1, pattern);
            ps.setString(2, OrgContext.currentOrDefault());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String otherPipelineId = rs.getString(1);
                    // The current pipeline's own row is skipped, so only a different pipeline
                    // counts. The first such row is enough to answer true.
                    if (otherPipelineId == null || otherPipelineId.equals(currentPipelineId)) continue;
                    return true;
                }
            }
        } catch (SQLException e) {
            log.debug("isAgentReferencedByAnotherPipeline({}) failed, falling back to false: {}",
                    agentId, e.getMessage());
            // A query failure reads as "not referenced", so the deploy caller then stops and
            // removes the existing agent.
            return false;
        }
        return false;
    }

    /**
     * Appends a short random suffix (8 chars of a UUID) to the label, so a
     * same-named agent owned by a different pipeline can be left in place.
     * A null or blank label is replaced by "agent".
     */
    private String uniqueLabelForCurrentPipeline(String original) {
        String safeBase = (original == null || original.isBlank()) ? "agent" : original;
        // The first 8 characters of a UUID string are hex digits, since the first hyphen comes
        // after them. Example: "enricher" becomes "enricher-3f9a1c2b". The suffix is random and is
        // not checked against existing names.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        return safeBase + "-" + suffix;
    }

    /** Undoes a (possibly partial) deploy: removes the deployed agents and unmounts sinks and webhook sources. */
    private void rollbackImportedDeploy(String pipelineId, PulseSinkMountManager sinkMgr,
                                        List<String> deployedAgentIds) {
        // Each step has its own try, so one failed removal or unmount does not stop the rest of
        // the rollback.
        for (String rollbackId : deployedAgentIds) {
            try {
                agentManager.remove(rollbackId);
            } catch (Exception e) {
                log.warn("Rollback failed for agent {}: {}", rollbackId, e.getMessage());
            }
        }
        if (sinkMgr != null) {
            try {
                sinkMgr.unmountAll(pipelineId);
            } catch (Exception e) {
                log.warn("Sink rollback failed for pipeline {}: {}", pipelineId, e.getMessage());
            }
        }
        // Also drop any webhook source mount registered for this pipeline.
        PipelineWebhookSourceMounter wm = webhookSourceMounter;
        if (wm != null) {
            try {
                wm.unmountAll(pipelineId);
            } catch (Exception e) {
                log.warn("Webhook rollback failed for pipeline {}: {}", pipelineId, e.getMessage());
            }
        }
    }

    /**
     * Failure handling of one call path of {@link #deployPipelineNodes}: which
     * failures are fatal and whether label collisions with agents of other
     * pipelines are resolved by renaming.
     */
    private record NodeDeployPolicy(String logContext, boolean webhookFailureIsFatal,
                                    boolean sourceFailureIsFatal, boolean useB89LabelCollision,
                                    boolean agentFailureIsFatal) {}

    /**
     * Mutable collector for one deployPipelineNodes run. Non-fatal failures are recorded here
     * instead of being thrown.
     */
    private static final class NodeDeployResult {
        final List<String> agentIds = new ArrayList<>();
        final List<String> mountedWebhookRoutes = new ArrayList<>();
        final List<Map<String, Object>> failedComponentMounts = new ArrayList<>();
        int agentDeployFailures = 0;
        String lastDeployFailure;
    }

    /** Thrown by deployPipelineNodes when the policy marks a failure as fatal; carries the HTTP status. */
    private static final class NodeDeployFatalException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int httpStatus;
        NodeDeployFatalException(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    /**
     * Deploy the agent / source / sink nodes of one pipeline in order, chaining
     * each node's input topic to the previous node's output topic.
     *
     * <p>Non-fatal failures are recorded in the returned {@link NodeDeployResult};
     * failures the policy marks as fatal are thrown as
     * {@link NodeDeployFatalException}.
     */
    private NodeDeployResult deployPipelineNodes(String pipelineId, String pipelineName,
                                                 String slugName, JwtClaims user,
                                                 List<Map<String, Object>> nodes,
                                                 NodeDeployPolicy policy) {
        NodeDeployResult result = new NodeDeployResult();
        String previousOutputTopic = null;
        // The manager fields are read once, so every node of this deploy sees the same managers,
        // even if a field changes meanwhile.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        PulseSourceMountManager srcMgr = sourceMountManager;
        PulseSinkMountManager sinkMgr = sinkMountManager;

        for (int i = 0; i < nodes.size(); i++) {
            Map<String, Object> node = nodes.get(i);
            String nodeType = String.valueOf(node.getOrDefault("type", "agent"));
            String subType = String.valueOf(node.getOrDefault("subType", ""));
            String label = String.valueOf(node.getOrDefault("label", "agent-" + i));
            Map<String, Object> nodeConfig = node.containsKey("config")
                    ? (Map<String, Object>) node.get("config") : Map.of();
            // A source node without a subType uses its config "engine" as the subType. The
            // mount-manager checks below go by subType. Example: {type: "source", config: {engine:
            // "x"}} is handled as subType "x".
            if (subType.isBlank() && "source".equalsIgnoreCase(nodeType)) {
                Object eng = nodeConfig.get("engine");
                if (eng != null && !String.valueOf(eng).isBlank()) {
                    subType = String.valueOf(eng);
                }
            }

            String declaredInput = asTopicString(nodeConfig.get("inputTopic"));
            String declaredOutput = asTopicString(nodeConfig.get("outputTopic"));
            boolean topicsAreFromPersona = Boolean.TRUE.equals(nodeConfig.get("topicsAreFromPersona"));
            String inputTopic = resolveInputTopic(declaredInput, previousOutputTopic, slugName, topicsAreFromPersona);
            String outputTopic = resolveOutputTopic(declaredOutput, slugName, label);

            // Source sub-types supported by the source mount manager, with the
            // new-runtime flag on, mount as source components publishing to outputTopic.
            if ("source".equalsIgnoreCase(nodeType)
                    && componentsSourceNewRuntimeEnabled
                    && srcMgr != null
                    && srcMgr.supports(subType)) {
                try {
                    String mountId = srcMgr.mount(
                            pipelineId,
                            user == null ? null : user.orgId(),
                            label, subType, outputTopic, nodeConfig);
                    log.info("{}: mounted source '{}' [{}] → topic '{}' (mountId={})",
                            policy.logContext(), label, subType, outputTopic, mountId);
                } catch (Exception e) {
                    if (policy.sourceFailureIsFatal()) {
                        // Before the fatal exception, every source mount of this pipeline is
                        // removed. Agents, sinks and webhook routes deployed earlier in this run
                        // are not undone here.
                        srcMgr.unmountAll(pipelineId);
                        throw new NodeDeployFatalException(400, "Source '" + label + "' [" + subType
                                + "] failed to mount: " + e.getMessage());
                    }
                    log.error("{}: source '{}' [{}] failed to mount; continuing. Cause: {}",
                            policy.logContext(), label, subType, e.getMessage(), e);
                    result.failedComponentMounts.add(Map.of("label", label, "subType", subType,
                            "kind", "source", "error", e.getMessage() == null
                                    ? e.getClass().getSimpleName() : e.getMessage()));
                }
                // The chain advances even when the mount failed, so the next node still reads this
                // node's output topic.
                previousOutputTopic = outputTopic;
            }
            // A webhook source node is mounted as a webhook route publishing to
            // its topic instead of being deployed as an agent.
            else if (mounter != null
                    && PipelineWebhookSourceMounter.isWebhookSource(nodeType, subType)) {
                // A node that declares only an inputTopic binds the route to that input topic.
                String webhookTopic = (declaredOutput == null && declaredInput != null
                        && !declaredInput.isBlank()) ? declaredInput : outputTopic;
                try {
                    String route = mounter.mount(pipelineId,
                            user == null ? null : user.orgId(),
                            webhookTopic, nodeConfig, label);
                    result.mountedWebhookRoutes.add(route);
                    log.info("{}: mounted webhook source '{}' at {} → topic {}",
                            policy.logContext(), label, route, webhookTopic);
                } catch (Exception e) {
                    if (policy.webhookFailureIsFatal()) {
                        // Undo the webhook mounts already registered for this pipeline.
                        mounter.unmountAll(pipelineId);
                        throw new NodeDeployFatalException(400,
                                "Webhook source '" + label + "' failed to mount: " + e.getMessage());
                    }
                    log.error("{}: webhook source '{}' failed to mount; continuing. Cause: {}",
                            policy.logContext(), label, e.getMessage(), e);
                    result.failedComponentMounts.add(Map.of("label", label, "kind", "source",
                            "error", e.getMessage() == null
                                    ? e.getClass().getSimpleName() : e.getMessage()));
                }
                // The next node chains from the topic the webhook actually publishes to, not from
                // outputTopic.
                previousOutputTopic = webhookTopic;
            }
            // Sink sub-types with sink mount manager present and sink new-runtime flag
            // opted-in mount as Pulse Sink components on inputTopic.
            else if ("sink".equalsIgnoreCase(nodeType)
                    && componentsSinkNewRuntimeEnabled
                    && sinkMgr != null
                    && sinkMgr.supports(subType)) {
                try {
                    String mountId = sinkMgr.mount(pipelineId, label, subType, inputTopic, nodeConfig);
                    log.info("{}: mounted sink '{}' [{}] on topic '{}' (mountId={})",
                            policy.logContext(), label, subType, inputTopic, mountId);
                } catch (Exception e) {
                    // Sink mount failures are non-fatal: the failure is recorded
                    // and the remaining nodes still deploy.
                    log.error("{}: sink '{}' [{}] failed to mount; remaining nodes still deploy. Cause: {}",
                            policy.logContext(), label, subType, e.getMessage(), e);
                    result.failedComponentMounts.add(Map.of(
                            "label", label, "subType", subType, "kind", "sink",
                            "error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                }
                previousOutputTopic = outputTopic;
            }
            // A sink node with a set subType that the mount manager does not
            // support is NOT deployed as an agent (that would forward nothing);
            // it is recorded as a failed mount.
            else if ("sink".equalsIgnoreCase(nodeType)
                    && !subType.isBlank()
                    && componentsSinkNewRuntimeEnabled
                    && sinkMgr != null) {
                String reason = "sink connector '" + subType + "' is not registered "
                        + "(the bridge or plugin that provides it may not be active)";
                log.error("{}: sink '{}' [{}] cannot mount — {}; NOT deploying it as a pass-through agent (that would silently drop events)",
                        policy.logContext(), label, subType, reason);
                result.failedComponentMounts.add(Map.of(
                        "label", label, "subType", subType, "kind", "sink", "error", reason));
                previousOutputTopic = outputTopic;
            } else {
                // Default: deploy as an agent (engine defaults to rule-based).
                String engine = nodeConfig.containsKey("engine")
                        ? String.valueOf(nodeConfig.get("engine"))
                        : "rule-based";

                // This config is rebuilt below if the label is changed to avoid a collision.
                var agentConfig = new PulseAgentConfig(label, engine,
                        inputTopic, outputTopic, "Pipeline: " + pipelineName + " - " + nodeType,
                        1, 0.0, nodeConfig);

                // Collisions are detected by agent name only. The existing agent's pipeline is
                // checked only when the policy enables it.
                Map<String, Object> existing = agentManager.getAgentByName(label);
                if (existing != null) {
                    String existingId = String.valueOf(existing.get("id"));
                    // If another pipeline references the existing agent, deploy under a
                    // fresh label; otherwise stop and replace the existing agent.
                    if (policy.useB89LabelCollision() && isAgentReferencedByAnotherPipeline(existingId, pipelineId)) {
                        String deduped = uniqueLabelForCurrentPipeline(label);
                        log.warn("{}: label '{}' collides with agent {} owned by another pipeline; "
                                + "deploying as '{}' to preserve the existing owner (B89)",
                                policy.logContext(), label, existingId, deduped);
                        label = deduped;
                        // The config is rebuilt with the deduplicated label so that the deployed
                        // agent carries the new name. The later log line and failure message also
                        // use it.
                        agentConfig = new PulseAgentConfig(label, engine,
                                inputTopic, outputTopic, "Pipeline: " + pipelineName + " - " + nodeType,
                                1, 0.0, nodeConfig);
                    } else {
                        // Stop comes before remove. Failures of either are ignored, and the deploy
                        // goes ahead.
                        try { agentManager.stop(existingId); } catch (Exception ignored) {}
                        try { agentManager.remove(existingId); } catch (Exception ignored) {}
                        if (policy.useB89LabelCollision()) {
                            log.info("{}: replaced pre-existing orphaned agent '{}' (old id: {})",
                                    policy.logContext(), label, existingId);
                        }
                    }
                }

                try {
                    String agentId = agentManager.deploy(agentConfig);
                    agentManager.start(agentId);
                    result.agentIds.add(agentId);
                    log.info("{}: deployed agent '{}' (id: {}, in={}, out={})",
                            policy.logContext(), label, agentId, inputTopic, outputTopic);
                } catch (Exception e) {
                    if (policy.agentFailureIsFatal()) {
                        // Agent deploy failures map to 500, while fatal source and webhook mount
                        // failures map to 400.
                        throw new NodeDeployFatalException(500, "Agent '" + label
                                + "' failed to deploy: " + e.getMessage());
                    }
                    log.error("{}: failed to deploy agent '{}'", policy.logContext(), label, e);
                    // In the non-fatal case, only a count and the last message are kept; earlier
                    // messages are overwritten.
                    result.agentDeployFailures++;
                    result.lastDeployFailure = e.getMessage();
                }

                // The chain advances even after a failed deploy, so the following nodes keep their
                // expected input topic.
                previousOutputTopic = outputTopic;
            }
        }
        return result;
    }

    /**
     * Serialize parsed agent specs into a linear graph JSON: one node per spec,
     * in spec order, and an edge between each consecutive pair.
     *
     * <p>Never throws: serialization failure is logged at WARN and produces
     * the empty-graph fallback.
     */
    String buildGraphJsonFromYamlSpecs(List<PipelineYamlMapper.AgentSpec> specs,
                                              Map<String, String> labelToAgentId) {
        List<Map<String, Object>> nodes = new ArrayList<>(specs.size());
        for (PipelineYamlMapper.AgentSpec spec : specs) {
            Map<String, Object> node = new LinkedHashMap<>();
            // Non-agent entries are persisted with their own node type and subType.
            String specNodeType = spec.nodeType() == null ? "agent" : spec.nodeType();
            String resolvedType;
            String resolvedSubType;
            if (!"agent".equalsIgnoreCase(specNodeType)) {
                resolvedType = specNodeType.toLowerCase(Locale.ROOT);
                resolvedSubType = spec.subType() == null ? "" : spec.subType();
            } else if ("webhook".equalsIgnoreCase(spec.engine())) {
                // An agent with engine "webhook" is persisted as a webhook source node.
                resolvedType = "source";
                resolvedSubType = "webhook";
            } else {
                // Other agents stay agent nodes.
                resolvedType = "agent";
                resolvedSubType = spec.subType() == null ? "" : spec.subType();
            }
            // The node id is the deployed agent id when the label is in the map, otherwise the
            // label itself. Edges below use the same rule, so they line up with the node ids.
            node.put("id", labelToAgentId.getOrDefault(spec.label(), spec.label()));
            node.put("label", spec.label());
            node.put("type", resolvedType);
            // An empty subType is left out of the node instead of being stored as "".
            if (!resolvedSubType.isEmpty()) {
                node.put("subType", resolvedSubType);
            }
            node.put("engine", spec.engine());
            // Top-level inputTopic/outputTopic are read by extractTopicsFromGraph.
            node.put("inputTopic", spec.inputTopic() == null ? "" : spec.inputTopic());
            node.put("outputTopic", spec.outputTopic() == null ? "" : spec.outputTopic());
            node.put("config", spec.config() == null ? Map.of() : new LinkedHashMap<>(spec.config()));
            nodes.add(node);
        }

        // The capacity is clamped to 0, because an empty specs list would otherwise give -1, and
        // ArrayList rejects a negative capacity.
        List<Map<String, Object>> edges = new ArrayList<>(Math.max(specs.size() - 1, 0));
        for (int i = 1; i < specs.size(); i++) {
            String src = labelToAgentId.getOrDefault(specs.get(i - 1).label(),
                    specs.get(i - 1).label());
            String tgt = labelToAgentId.getOrDefault(specs.get(i).label(),
                    specs.get(i).label());
            // Edges link each spec to the next. Example: three specs give edge-1 (spec 0 to spec
            // 1) and edge-2 (spec 1 to spec 2).
            edges.add(Map.of("id", "edge-" + i, "source", src, "target", tgt));
        }

        try {
            return MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges));
        } catch (Exception e) {
            log.warn("buildGraphJsonFromYamlSpecs: serialisation failed, persisting empty graph (B80 webhook re-mount disabled for this pipeline): {}",
                    e.getMessage());
            // This fallback has no nodes, so extractTopicsFromGraph returns an empty list for it.
            return "{\"nodes\":[],\"edges\":[]}";
        }
    }

    /**
     * Collect the distinct, trimmed inputTopic / outputTopic strings of the
     * nodes of a graph JSON, and the inputTopic / outputTopic / topic strings
     * of their config maps. Tolerant of malformed JSON — returns an empty list
     * and logs at DEBUG.
     */
    static List<String> extractTopicsFromGraph(String graphJson) {
        if (graphJson == null || graphJson.isBlank()) return List.of();
        try {
            Map<String, Object> root = MAPPER.readValue(
                    graphJson, new TypeReference<Map<String, Object>>() {});
            Object nodesObj = root.get("nodes");
            // A missing or non-list "nodes" yields no topics. List entries that are not maps are
            // skipped below.
            if (!(nodesObj instanceof List<?> nodesList)) return List.of();
            LinkedHashSet<String> topics = new LinkedHashSet<>();
            for (Object n : nodesList) {
                if (!(n instanceof Map<?, ?> raw)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> node = (Map<String, Object>) raw;
                collectTopic(topics, node.get("inputTopic"));
                collectTopic(topics, node.get("outputTopic"));
                Object cfg = node.get("config");
                if (cfg instanceof Map<?, ?> cfgMap) {
                    collectTopic(topics, cfgMap.get("inputTopic"));
                    collectTopic(topics, cfgMap.get("outputTopic"));
                    collectTopic(topics, cfgMap.get("topic"));
                }
            }
            // The LinkedHashSet keeps first-seen order and drops repeats. Example: nodes with (in
            // "a", out "b") and (in "b", out "c") give [a, b, c].
            return List.copyOf(topics);
        } catch (Exception e) {
            log.debug("extractTopicsFromGraph: ignored malformed graph_json: {}", e.getMessage());
            return List.of();
        }
    }

    private static void collectTopic(Set<String> sink, Object value) {
        // Non-string values, such as numbers or nested maps, are ignored. Only trimmed, non-empty
        // strings are kept.
        if (!(value instanceof String s)) return;
        String trimmed = s.trim();
        if (trimmed.isEmpty()) return;
        sink.add(trimmed);
    }

    // ─── GET /api/pulse/graph — visual graph of agents + connections ────

    private void handleGraph(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        // Authentication is checked before the method, so an unauthenticated request gets 401 even
        // for a wrong method.
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        var allAgents = agentManager.list();

        // Build topic → agents relationship maps
        // Agents producing to each topic (sources of data)
        var topicProducers = new LinkedHashMap<String, List<Map<String, Object>>>();
        // Agents consuming from each topic (sinks of data)
        var topicConsumers = new LinkedHashMap<String, List<Map<String, Object>>>();

        for (var agent : allAgents) {
            // Topics + engine may live at top level or inside the "config" map.
            var cfg = agent.get("config") instanceof Map ? (Map<String, Object>) agent.get("config") : Map.<String, Object>of();
            // A top-level value wins over the one inside "config". Engine falls back to
            // "rule-based" when both are missing or blank.
            String inputTopic = firstNonBlank(agent.get("inputTopic"), cfg.get("inputTopic"));
            String outputTopic = firstNonBlank(agent.get("outputTopic"), cfg.get("outputTopic"));
            String engine = firstNonBlank(agent.get("engineType"), cfg.get("engine"), "rule-based");

            // Normalize: always expose inputTopic/outputTopic/engine at top-level of the
            // agent map so the logic below can read a flat shape.
            agent.put("engine", engine);
            agent.put("inputTopic", inputTopic);
            agent.put("outputTopic", outputTopic);

            // Agents with a blank topic are not indexed. Such an agent can never be a source or
            // sink below, and it gets no edges on that side.
            if (!outputTopic.isBlank()) {
                topicProducers.computeIfAbsent(outputTopic, k -> new ArrayList<>()).add(agent);
            }
            if (!inputTopic.isBlank()) {
                topicConsumers.computeIfAbsent(inputTopic, k -> new ArrayList<>()).add(agent);
            }
        }

        // These are key views of the maps. They hold every topic that has at least one producer,
        // and at least one consumer, respectively.
        Set<String> producedTopics = topicProducers.keySet();
        Set<String> consumedTopics = topicConsumers.keySet();

        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> edges = new ArrayList<>();
        Set<String> addedNodeIds = new HashSet<>();

        // Layout: three columns (x=50 sources, x=300 agents, x=550 sinks)
        // so edges flow left-to-right. Sources are agents with no upstream
        // producer; sinks are agents with no downstream consumer. A pure
        // middle agent lands in the centre column and edges naturally
        // connect as source→agent→sink along the X axis.
        int xSource    = 50;
        int xAgent     = 300;
        int xSink      = 550;
        int ySpacing   = 100;
        int ySourceIdx = 0;
        int yAgentIdx  = 0;
        int ySinkIdx   = 0;

        for (var agent : allAgents) {
            String agentId   = String.valueOf(agent.get("id"));
            String agentName = String.valueOf(agent.get("name"));
            String engine    = String.valueOf(agent.getOrDefault("engine", "rule-based"));
            String status    = String.valueOf(agent.getOrDefault("status", "STOPPED")).toLowerCase();
            String inputTopic  = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));

            // A source reads a topic no listed agent writes to. A sink writes a topic no listed
            // agent reads. Example: A (in "raw", out "mid") and B (in "mid", out "done") make A a
            // source and B a sink.
            boolean isSource = !inputTopic.isBlank() && !producedTopics.contains(inputTopic);
            boolean isSink   = !outputTopic.isBlank() && !consumedTopics.contains(outputTopic);

            String nodeType;
            int x;
            int y;
            // An agent that is both is isolated from the others, so it is placed in the centre
            // column.
            if (isSource && isSink) {
                // Both unfed and unconsumed: drop in centre column.
                nodeType = "agent";
                x = xAgent;
                // Each column stacks from y = 50 in steps of 100. Example: the third agent in a
                // column gets y = 50 + 2 × 100 = 250.
                y = 50 + yAgentIdx * ySpacing;
                yAgentIdx++;
            } else if (isSource) {
                nodeType = "source";
                x = xSource;
                y = 50 + ySourceIdx * ySpacing;
                ySourceIdx++;
            } else if (isSink) {
                nodeType = "sink";
                x = xSink;
                y = 50 + ySinkIdx * ySpacing;
                ySinkIdx++;
            } else {
                // Middle of a chain: centre column so edges fan out
                // both ways from it.
                nodeType = "agent";
                x = xAgent;
                y = 50 + yAgentIdx * ySpacing;
                yAgentIdx++;
            }

            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", agentId);
            node.put("type", nodeType);
            node.put("label", agentName);
            node.put("engine", engine);
            node.put("status", status);
            node.put("x", x);
            node.put("y", y);
            nodes.add(node);
            addedNodeIds.add(agentId);
        }

        // Edges: for each topic, connect every producer to every consumer,
        // skipping self-loops.
        Set<String> allTopics = new LinkedHashSet<>();
        allTopics.addAll(producedTopics);
        allTopics.addAll(consumedTopics);
        // Each topic connects every producer to every consumer. Example: 2 producers and 3
        // consumers on one topic give 6 edges, fewer if one agent is on both sides, because
        // self-loops are skipped.
        for (var topic : allTopics) {
            List<Map<String, Object>> producers = topicProducers.getOrDefault(topic, List.of());
            List<Map<String, Object>> consumers = topicConsumers.getOrDefault(topic, List.of());
            for (var producer : producers) {
                for (var consumer : consumers) {
                    String sourceId = String.valueOf(producer.get("id"));
                    String targetId = String.valueOf(consumer.get("id"));
                    if (!sourceId.equals(targetId)) {
                        Map<String, Object> edge = new LinkedHashMap<>();
                        edge.put("source", sourceId);
                        edge.put("target", targetId);
                        edge.put("topic", topic);
                        edges.add(edge);
                    }
                }
            }
        }

        // The view is audited only when the response is a 200. The 401 and 405 paths return before
        // this line.
        auditLog.record(user.userId(), "GRAPH_VIEW", "/api/pulse/graph", true);

        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("nodes", nodes, "edges", edges));
    }

}
