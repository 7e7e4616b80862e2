package com.cydato.pulse.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.stream.WindowEngine;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.learning.LearningEngine;
import com.cydato.pulse.metrics.StreamingMetricsCollector;
import com.cydato.pulse.observability.AgentProcessedSampler;
import com.cydato.pulse.pvcs.AgentPool;
import com.cydato.pulse.pvcs.PvscRuntime;
import com.cydato.pulse.security.OrgContext;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralised lifecycle manager for PulseAgents.
 *
 * <p>Agents subscribe directly to topics on the {@link PulseEventBus}.
 */
public class PulseAgentManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);
    /**
     * Unknown JSON properties are skipped instead of failing the read, so stored configs with
     * extra fields still parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final PulseEventBus eventBus;

    /**
     * One entry per running agent. The handler must be the same instance that was subscribed,
     * because stop and remove unsubscribe by that instance.
     */
    private record RunningAgent(
            ReasoningEngine engine,
            Consumer<StreamEvent> handler,
            PulseAgentConfig config,
            /** Consecutive reasoning failures since the last success. */
            AtomicInteger consecutiveFailures
    ) {
        /**
         * A new record starts with a failure count of zero.
         */
        RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler, PulseAgentConfig config) {
            this(engine, handler, config, new AtomicInteger(0));
        }
    }

    /**
     * Keyed by agent id. The watermark maps below are keyed by agent name, so every cleanup step
     * must use the matching key.
     */
    private final ConcurrentHashMap<String, RunningAgent> runningAgents = new ConcurrentHashMap<>();
    /** Per-agent watermark trackers for streaming agents, keyed by agent name. Cleared on stop. */
    private final ConcurrentHashMap<String, WindowEngine.WatermarkTracker>
            streamingWatermarks = new ConcurrentHashMap<>();
    /** Per-agent watermark generators for streaming agents, keyed by agent name. Cleared on stop. */
    private final ConcurrentHashMap<String, WindowEngine.WatermarkGenerator>
            streamingWatermarkGenerators = new ConcurrentHashMap<>();
    // Optional learning engine; its per-agent data is cleaned up on remove.
    private volatile LearningEngine learningEngine;
    // Optional PVSC runtime; on remove the agent is unregistered from its pool
    // and the bootstrap is recomputed.
    private volatile PvscRuntime pvscRuntime;
    // Per-agent tally of cognitive decision modes, surfaced through getMetrics.
    private final CognitiveFeedback cognitiveFeedback = new CognitiveFeedback(1);
    // Optional collector for streaming metrics; agents are unregistered on stop.
    private volatile StreamingMetricsCollector streamingMetricsCollector;
    // Optional live counter sampler; the agent's slot is dropped on stop.
    private volatile AgentProcessedSampler agentProcessedSampler;
    private final DataSource dataSource;

    /**
     * Start the agent only if it isn't already running.
     *
     * @return false if the agent was already running; otherwise whether it is running after the start
     */
    public boolean startIfNotRunning(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // An agent that is already running returns false without start being called.
        if (runningAgents.containsKey(agentId)) return false;
        start(agentId);
        // The result comes from the map, not from start, so a start that ends without registering
        // the agent returns false.
        return runningAgents.containsKey(agentId);
    }

    /**
     * Stop the agent — release the running-agent record, drop its streaming
     * watermarks, CDC sources and metrics registration, unsubscribe the handler
     * from the input topic and mark it STOPPED.
     *
     * <p>The {@code pulse_agents} row is kept; for a delete use {@link #remove(String)}.
     */
    public void stop(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Removing the record first makes a second concurrent stop take the not-running branch
        // below, so the teardown runs only once.
        RunningAgent running = runningAgents.remove(agentId);
        if (running == null) {
            log.warn("Agent {} is not running", agentId);
            // The status is written even when nothing was in memory, so a row left as RUNNING is
            // still set to STOPPED.
            updateStatus(agentId, "STOPPED");
            return;
        }
        // These maps are keyed by name, not by id.
        streamingWatermarks.remove(running.config().name());
        streamingWatermarkGenerators.remove(running.config().name());
        // Close any CDC sources this agent had open.
        closeCdcSources(running.config().name());
        // Drop streaming-metrics state for this agent.
        StreamingMetricsCollector mc = streamingMetricsCollector;
        if (mc != null) {
            // A failure here is logged and the rest of the stop still runs.
            try { mc.unregisterAgent(agentId); }
            catch (RuntimeException ex) { log.warn("streaming metrics: failed to unregister agent {}: {}", agentId, ex.getMessage()); }
        }
        // The return value is the number of subscribers left on the input topic, and it is used
        // only for logging.
        int totalAfter = eventBus.unsubscribe(running.config().inputTopic(), running.handler());
        log.info("Agent '{}' UNSUBSCRIBED from topic '{}' (id={}, total subscribers on topic={})",
                running.config().name(), running.config().inputTopic(), agentId, totalAfter);
        updateStatus(agentId, "STOPPED");
        log.info("Agent stopped: {} (id: {})", running.config().name(), agentId);
        emitLifecycle(running.config().name(), "stop", running.config().engine(), true, null);
        // Drop the in-memory counter slot for this agent.
        AgentProcessedSampler dropSampler = agentProcessedSampler;
        // The sampler slot is keyed by name, while the metrics collector above is keyed by id.
        if (dropSampler != null) dropSampler.dropAgent(running.config().name());
    }

    /**
     * Stop the agent (if running), unregister it from the PVSC pool, delete the
     * row and its pipeline links, and clear its state and learning data.
     * Use when the agent should disappear from the system completely.
     *
     * @param agentId the agent to remove
     */
    public void remove(String agentId) {
        Objects.requireNonNull(agentId, "agentId");

        // 1) Stop (unsubscribe handler)
        RunningAgent running = runningAgents.remove(agentId);
        // This placeholder appears in the logs when the agent was not running.
        String agentName = "unknown";
        if (running != null) {
            agentName = running.config().name();
            int totalAfter = eventBus.unsubscribe(
                    running.config().inputTopic(), running.handler());
            log.info("Agent '{}' UNSUBSCRIBED from topic '{}' (id={}, total subscribers on topic={}, reason=remove)",
                    agentName, running.config().inputTopic(), agentId, totalAfter);
            log.info("Agent stopped for removal: {} (id: {}, input: {})",
                    agentName, agentId, running.config().inputTopic());
        }

        // 2) Unregister from PVSC pool + recompute bootstrap
        PvscRuntime pvsc = pvscRuntime;
        if (pvsc != null) {
            AgentPool pool = pvsc.getAgentPool();
            // The bootstrap is recomputed only when the agent was actually in the pool.
            if (pool.getAgent(agentId) != null) {
                pool.unregister(agentId);
                pvsc.recomputeBootstrap();
                log.info("Agent unregistered from PVSC pool: {} (id: {})", agentName, agentId);
            }
        }

        // 3) Snapshot pipeline-link state before the link rows are deleted, so the
        //    affected pipelines can be reported.
        List<String> affectedPipelineIds = listLinkedPipelineIds(agentId);

        // 4) Remove from H2 + clear state
        String sql = "DELETE FROM pulse_agents WHERE id = ? AND org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, OrgContext.currentOrDefault());
            int deleted = ps.executeUpdate();
            // The handler is already unsubscribed and the pool entry already removed at this
            // point, and the throw does not undo them. The join rows, agent state and learning
            // data are left in place.
            if (deleted == 0) {
                throw new IllegalArgumentException("Agent not found: " + agentId);
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, with the agent id in the message.
            throw new RuntimeException("Failed to remove agent: " + agentId, e);
        }
        // Drop join rows for this agent; failures are ignored.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_pipeline_agents WHERE agent_id = ?")) {
            // The delete filters on agent_id alone, with no org_id condition.
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException ignored) { }
        // Nothing is logged here when the snapshot is empty, whether that is because there were no
        // links or because the query failed.
        if (!affectedPipelineIds.isEmpty()) {
            log.info("Agent removed: {} (id: {}) was linked to {} pipeline(s): {} "
                    + "— join rows cascaded; pipeline-side agent_ids JSON cleanup "
                    + "happens on next pipeline edit.",
                    agentName, agentId, affectedPipelineIds.size(),
                    String.join(", ", affectedPipelineIds));
        }
        // State and learning data are cleared only after the row delete succeeds.
        clearAgentState(agentId);
        LearningEngine le = this.learningEngine;
        if (le != null) le.cleanup(agentId);
        log.info("Agent removed: {} (id: {}) — stopped, unregistered from PVSC, state cleared, "
                        + "learning data cleaned, deleted from H2", agentName, agentId);
    }

    /**
     * Insert a row into {@code pulse_pipeline_agents} linking {@code pipelineId}
     * to {@code agentId}. Repeat calls with the same pair trip the integrity
     * constraint and are ignored.
     */
    public void recordPipelineAgentLink(String pipelineId, String agentId) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(agentId, "agentId");
        // The org is resolved once and stored on the link row.
        String org = OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_pipeline_agents "
                             + "(pipeline_id, agent_id, org_id, linked_at) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, pipelineId);
            ps.setString(2, agentId);
            ps.setString(3, org);
            // linked_at holds epoch milliseconds.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException dup) {
            // SQLState class 23 is an integrity-constraint violation (repeat link) — ignored silently.
            String state = dup.getSQLState();
            // Any other failure, including one with a null SQLState, is only logged at debug
            // level. The caller never sees an exception.
            if (state == null || !state.startsWith("23")) {
                log.debug("recordPipelineAgentLink({}, {}) failed: {}",
                        pipelineId, agentId, dup.getMessage());
            }
        }
    }

    /**
     * Drop every join row that links {@code pipelineId} to any agent.
     *
     * @return number of rows deleted (0 if none or on failure)
     */
    public int removePipelineAgentLinks(String pipelineId) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_pipeline_agents WHERE pipeline_id = ?")) {
            ps.setString(1, pipelineId);
            // The delete is not scoped by org, so it removes every link row for this pipeline id.
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.debug("removePipelineAgentLinks({}) failed: {}", pipelineId, e.getMessage());
            return 0;
        }
    }

    /**
     * Every pipeline that currently references {@code agentId}.
     */
    public List<String> listLinkedPipelineIds(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        List<String> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT pipeline_id FROM pulse_pipeline_agents WHERE agent_id = ?")) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // Forgiving: a failed query yields an empty list.
        }
        // An empty list means either no links or a failed query, and callers cannot tell the two
        // apart.
        return out;
    }

    // --- Query ---

    /**
     * List all agents with their current status.
     */
    public List<Map<String, Object>> list() {
        // Admin: see every org's agents. Tenant: scoped to the resolved org id.
        boolean bypass = OrgContext.isBypassed();
        // Only the tenant branch has a parameter, so the binding below must stay in step with this
        // choice.
        String sql = bypass
                ? "SELECT id, name, config, status, created_at FROM pulse_agents ORDER BY created_at DESC"
                : "SELECT id, name, config, status, created_at FROM pulse_agents WHERE org_id = ? ORDER BY created_at DESC";
        List<Map<String, Object>> agents = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (!bypass) {
                stmt.setString(1, OrgContext.currentOrDefault());
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> agent = new LinkedHashMap<>();
                    String agentId = rs.getString("id");
                    agent.put("id", agentId);
                    agent.put("name", rs.getString("name"));
                    String configJson = rs.getString("config");
                    // Config column holds a PulseAgentConfig record: { name, description, engine, inputTopic, outputTopic, config: {...}, ... }
                    Map<String, Object> recordMap = Map.of();
                    try {
                        // A null or malformed config, or JSON that is not an object, leaves
                        // recordMap empty.
                        recordMap = MAPPER.readValue(configJson, new TypeReference<Map<String, Object>>() {});
                    } catch (Exception ignored) {}

                    // Detail config is the nested 'config' field
                    Map<String, Object> engineConfig = recordMap.get("config") instanceof Map
                            ? (Map<String, Object>) recordMap.get("config") : Map.of();
                    // Fallback: unparseable or empty record → surface the raw JSON
                    if (configJson != null && recordMap.isEmpty()) {
                        // In this branch "config" is a raw String rather than a Map, so consumers
                        // must handle both types. For example, a stored "{}" parses to an empty
                        // map and comes back as the string "{}".
                        agent.put("config", configJson);
                    } else {
                        agent.put("config", engineConfig);
                    }

                    // Extract top-level fields from the record wrapper
                    agent.put("description", recordMap.getOrDefault("description", ""));
                    // The "engine" key takes precedence over "engineType". If neither is present,
                    // the value is "rule-based".
                    agent.put("engineType", recordMap.getOrDefault("engine",
                            recordMap.getOrDefault("engineType", "rule-based")));
                    agent.put("inputTopic", recordMap.getOrDefault("inputTopic", ""));
                    agent.put("outputTopic", recordMap.getOrDefault("outputTopic", ""));

                    // The in-memory running state overrides the stored status. Listed statuses are
                    // lowercase.
                    agent.put("status", runningAgents.containsKey(agentId) ? "running" : rs.getString("status").toLowerCase());
                    agent.put("createdAt", rs.getString("created_at"));
                    // system column may be missing from the result — fall back to false.
                    try { agent.put("system", rs.getBoolean("system")); } catch (SQLException e) { agent.put("system", false); }
                    agents.add(agent);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to list agents", e);
        }
        return agents;
    }

    /**
     * Get a single agent by name. Returns the agent map or null if not found.
     */
    public Map<String, Object> getAgentByName(String name) {
        Objects.requireNonNull(name, "name");
        // The lookup is scoped to the caller's org.
        String sql = "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE name = ? AND org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is returned.
                if (rs.next()) {
                    Map<String, Object> agent = new LinkedHashMap<>();
                    String agentId = rs.getString("id");
                    agent.put("id", agentId);
                    agent.put("name", rs.getString("name"));
                    String configJson = rs.getString("config");
                    Map<String, Object> recordMap = Map.of();
                    try { recordMap = MAPPER.readValue(configJson, new TypeReference<Map<String, Object>>() {}); }
                    catch (Exception ignored) {}
                    // No record wrapper → use the raw JSON.
                    if (configJson != null && recordMap.isEmpty()) {
                        agent.put("config", configJson);
                    } else {
                        agent.put("config", recordMap.get("config") instanceof Map ? recordMap.get("config") : Map.of());
                    }
                    agent.put("engineType", recordMap.getOrDefault("engine", recordMap.getOrDefault("engineType", "rule-based")));
                    agent.put("inputTopic", recordMap.getOrDefault("inputTopic", ""));
                    agent.put("outputTopic", recordMap.getOrDefault("outputTopic", ""));
                    agent.put("description", recordMap.getOrDefault("description", ""));
                    // Here the value is uppercase "RUNNING" and the stored status keeps its
                    // original case, unlike list(), which lowercases it.
                    agent.put("status", runningAgents.containsKey(agentId) ? "RUNNING" : rs.getString("status"));
                    agent.put("createdAt", rs.getString("created_at"));
                    // system column may not exist on older schemas — guard with try/catch
                    try { agent.put("system", rs.getBoolean("system")); } catch (SQLException e) { agent.put("system", false); }
                    return agent;
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get agent by name: {}", name, e);
        }
        return null;
    }

    // --- Test Run ---

    /**
     * Test Run an agent using its saved configuration. Runs reasoning once
     * against a synthetic event without publishing anything.
     *
     * <p>If the agent is running its live engine is reused; otherwise a fresh
     * engine is built from the saved config. The synthetic event's {@code topic}
     * is set to the agent's {@code inputTopic}.
     *
     * @param agentId the persisted agent id
     * @param payload synthetic-event payload (string); null → empty payload
     * @return the engine result map, or {@code null} if the agent can't be loaded
     */
    public Map<String, Object> testRun(String agentId, String payload) {
        PulseAgentConfig agentConfig = loadConfig(agentId);
        // An agent whose config cannot be loaded yields null, not an error map.
        if (agentConfig == null) return null;
        return runAgainstEngine(agentConfig, payload, agentId);
    }

    /**
     * Test Run against an unsaved config. A fresh engine is always built, no
     * agent state is added to the context, and {@code usedRunningEngine} is
     * always {@code false}.
     *
     * @param ephemeralConfig parsed config
     * @param payload         synthetic event payload
     * @return engine result map
     */
    public Map<String, Object> testRunEphemeral(PulseAgentConfig ephemeralConfig, String payload) {
        Objects.requireNonNull(ephemeralConfig, "ephemeralConfig");
        // A null id means no stored state is added and the running engine is never reused.
        return runAgainstEngine(ephemeralConfig, payload, /*agentId*/ null);
    }

    /**
     * Shared Test Run logic. Builds (or reuses) the engine for
     * {@code agentConfig}, runs it once against a synthetic event, and returns
     * a flat result map (or an error map if reasoning throws).
     *
     * <p>{@code agentIdForState} may be {@code null} when the config was never
     * persisted — context {@code state} map is omitted in that case.
     */
    private Map<String, Object> runAgainstEngine(PulseAgentConfig agentConfig,
                                                  String payload,
                                                  String agentIdForState) {
        long now = System.currentTimeMillis();
        // A null payload becomes zero bytes.
        byte[] payloadBytes = payload == null
                ? new byte[0]
                : payload.getBytes(StandardCharsets.UTF_8);
        StreamEvent event = StreamEvent.builder()
                .id("test-" + UUID.randomUUID())
                .topic(agentConfig.inputTopic())
                .type("test")
                .key("test")
                .payload(payloadBytes)
                .timestampEpochMillis(now)
                .build();

        AgentDefinition definition = buildAgentDefinition(agentConfig);
        Map<String, Object> context = buildEventContext(event);
        if (agentIdForState != null) {
            // Only non-empty state is added, and it is added as a shallow copy.
            Map<String, Object> state = getAgentState(agentIdForState);
            if (!state.isEmpty()) context.put("state", new LinkedHashMap<>(state));
        }

        // Engine selection: reuse the running agent's engine if alive,
        // else build a fresh one from the config.
        RunningAgent running = agentIdForState != null
                ? runningAgents.get(agentIdForState) : null;
        // When the agent is running, the test uses the same engine instance that handles live
        // events.
        ReasoningEngine engine = running != null
                ? running.engine()
                : createEngine(agentConfig);

        long startNs = System.nanoTime();
        ReasoningResult result;
        try {
            // Only Exception is caught. Errors propagate to the caller.
            result = engine.reason(definition, context);
        } catch (Exception e) {
            // Integer division truncates. For example, 1_999_999 ns reports as 1 ms.
            long durationMs = (System.nanoTime() - startNs) / 1_000_000;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("agentId", agentIdForState);
            // The class name is used when the message is null, so "error" is never null.
            err.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            err.put("durationMs", durationMs);
            return err;
        }
        long durationMs = (System.nanoTime() - startNs) / 1_000_000;

        // Flatten into plain maps for the response.
        List<Map<String, Object>> actions = new ArrayList<>();
        if (result.getActions() != null) {
            for (AgentAction a : result.getActions()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("type", a.type());
                if (a.target() != null) m.put("target", a.target());
                if (a.parameters() != null) m.put("parameters", a.parameters());
                actions.add(m);
            }
        }
        List<Map<String, Object>> toolCalls = new ArrayList<>();
        if (result.getToolCalls() != null) {
            for (ReasoningResult.ToolCall tc : result.getToolCalls()) {
                toolCalls.add(Map.of("toolName", tc.toolName(), "input", tc.input()));
            }
        }

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("agentId", agentIdForState);
        resp.put("reasoning", result.getReasoning());
        resp.put("actions", actions);
        resp.put("toolCalls", toolCalls);
        resp.put("confidence", result.getConfidence());
        resp.put("durationMs", durationMs);
        // This flag tells the caller whether the result came from the live engine or a fresh one.
        resp.put("usedRunningEngine", running != null);
        return resp;
    }

    /**
     * Per-agent metrics. Reads the agent's input/output topics from the
     * persisted record and asks the event bus for counts within the last 24h
     * plus the latest write timestamp on each.
     */
    public Map<String, Object> getMetrics(String agentId) {
        Map<String, Object> agent = getAgent(agentId);
        // An unknown agent returns null rather than zeroed metrics.
        if (agent == null) return null;
        String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
        String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));

        long now = System.currentTimeMillis();
        // The window is 86_400_000 ms.
        long windowMs = 24L * 60L * 60L * 1000L;  // 24h
        long since = now - windowMs;

        long eventsIn  = eventBus.countSince(inputTopic, since);
        long eventsOut = eventBus.countSince(outputTopic, since);
        long lastIn    = eventBus.latestTimestamp(inputTopic);
        long lastOut   = eventBus.latestTimestamp(outputTopic);
        // The last activity is whichever topic was written most recently.
        long lastActivity = Math.max(lastIn, lastOut);

        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("agentId", agentId);
        metrics.put("running", runningAgents.containsKey(agentId));
        metrics.put("windowMs", windowMs);
        metrics.put("eventsInWindow", eventsIn);
        metrics.put("eventsOutWindow", eventsOut);
        metrics.put("lastActivityMs", lastActivity);
        metrics.put("inputTopic", inputTopic);
        metrics.put("outputTopic", outputTopic);
        metrics.put("computedAtMs", now);

        // Cognitive feedback — decision-mode tally + per-mode reliability,
        // only included when the snapshot is non-empty.
        Map<String, CognitiveFeedback.ModeStats> fb = cognitiveFeedback.snapshot(agentId);
        if (!fb.isEmpty()) {
            Map<String, Object> fbView = new LinkedHashMap<>();
            for (Map.Entry<String, CognitiveFeedback.ModeStats> e : fb.entrySet()) {
                CognitiveFeedback.ModeStats s = e.getValue();
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("allow", s.allow());
                row.put("reflect", s.reflect());
                row.put("escalate", s.escalate());
                row.put("suppress", s.suppress());
                row.put("total", s.total());
                row.put("reliability", s.reliability());
                fbView.put(e.getKey(), row);
            }
            metrics.put("cognitiveFeedback", fbView);
        }

        return metrics;
    }
}
