package com.cydato.pulse.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.state.StateReplicationConsumer;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.learning.LearningEngine;
import com.cydato.pulse.mcp.McpToolValidator;
import com.cydato.pulse.security.OrgContext;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse Agent Manager — the runtime that tracks and runs Pulse agents.
 *
 * This manager keeps running agents, their per-agent state, state replication
 * consumers and CDC sources, restores running agents per org and tears
 * everything down on close.
 */
public class PulseAgentManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);
    /**
     * One mapper is shared by every call; it is thread-safe once configured, and unknown JSON
     * properties are ignored instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseEventBus eventBus;

    /** Tracked running agents: id → (reasoning engine + handler + config). */
    private final ConcurrentHashMap<String, RunningAgent> runningAgents = new ConcurrentHashMap<>();

    /**
     * In-memory state map per agent, mirrored to the database.
     * Agents use SET_STATE DSL blocks to keep counters and context.
     * Operations: set, increment, decrement, clear.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> agentState =
            new ConcurrentHashMap<>();

    /**
     * State replication consumers per agent name. Torn down on {@link #close()}.
     */
    private final ConcurrentHashMap<String, StateReplicationConsumer> replicationConsumers =
            new ConcurrentHashMap<>();

    /**
     * Active CDC stream sources bound to running Pulse agents, keyed by agent name.
     * Each agent can carry zero or more {@link CdcStreamSource} instances.
     */
    private final ConcurrentHashMap<String, List<CdcStreamSource>> cdcSourcesByAgent =
            new ConcurrentHashMap<>();

    private final DataSource dataSource;

    /**
     * Handle SET_STATE DSL operation.
     * Supported operations: set, increment/+1, decrement/-1, clear.
     */
    private void executeSetState(String agentId, Map<String, Object> params) {
        // A missing or blank key makes the whole call a no-op, so nothing is stored or persisted.
        String key = String.valueOf(params.getOrDefault("key", ""));
        if (key.isBlank()) return;

        // The operation defaults to set and is matched case-insensitively below, so "SET" and
        // "Set" behave like "set".
        String operation = String.valueOf(params.getOrDefault("operation", "set"));
        Object rawValue = params.getOrDefault("value", "");

        // The per-agent map is created lazily on the first write, so agents that never use state
        // have no entry.
        ConcurrentHashMap<String, Object> state = agentState.computeIfAbsent(agentId,
                k -> new ConcurrentHashMap<>());

        switch (operation.toLowerCase()) {
            case "set" -> {
                // Try to parse numeric values
                try {
                    String strVal = String.valueOf(rawValue);
                    // A value containing a dot becomes a Double and anything else is tried as a
                    // Long. For example, "3.5" gives 3.5, "42" gives 42L, and "abc" is stored
                    // unchanged as the raw value.
                    if (strVal.contains(".")) {
                        state.put(key, Double.parseDouble(strVal));
                    } else {
                        state.put(key, Long.parseLong(strVal));
                    }
                } catch (NumberFormatException e) {
                    state.put(key, rawValue);
                }
                // The value read back from the map is persisted, so the database gets the parsed
                // number rather than the raw text.
                persistStateEntry(agentId, key, state.get(key));
            }
            case "increment", "+1" -> {
                // An absent key counts from 0L, so the first increment with no value stores 1.
                Object current = state.getOrDefault(key, 0L);
                long increment = 1L;
                // A missing or non-numeric value falls back to a step of 1. A value of "5" on a
                // current 3 gives 8.
                try { increment = Long.parseLong(String.valueOf(rawValue)); } catch (Exception ignored) {}
                long newVal = ((Number) current).longValue() + increment;
                state.put(key, newVal);
                persistStateEntry(agentId, key, newVal);
            }
            case "decrement", "-1" -> {
                Object current = state.getOrDefault(key, 0L);
                long decrement = 1L;
                // The same step rule as increment applies. A value of "2" on a current 3 gives 1,
                // and results may go below zero.
                try { decrement = Long.parseLong(String.valueOf(rawValue)); } catch (Exception ignored) {}
                long newVal = ((Number) current).longValue() - decrement;
                state.put(key, newVal);
                persistStateEntry(agentId, key, newVal);
            }
            case "clear" -> {
                // The in-memory entry is removed before the database delete, so a failed delete
                // only logs a warning while the key is already gone from memory.
                state.remove(key);
                // Remove from database as well
                try (var conn = dataSource.getConnection();
                     var ps = conn.prepareStatement(
                         "DELETE FROM pulse_agent_state WHERE agent_id = ? AND state_key = ?")) {
                    ps.setString(1, agentId);
                    ps.setString(2, key);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    log.warn("Failed to clear state key {} for agent {}", key, agentId, e);
                }
            }
            default -> log.warn("Unknown state operation '{}' for agent {}", operation, agentId);
        }
    }

    /**
     * Get the current state for an agent (used to build event context).
     */
    public Map<String, Object> getAgentState(String agentId) {
        // A known agent gets its live map, so later updates are visible to the caller. An unknown
        // agent gets a fresh empty map that is not registered, so writes to it are not kept.
        return agentState.getOrDefault(agentId, new ConcurrentHashMap<>());
    }

    /**
     * Build event context map from a stream event with rich payload data.
     */
    private Map<String, Object> buildEventContext(StreamEvent event) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("event_id", event.getId());
        context.put("event_topic", event.getTopic());
        context.put("event_type", event.getType());
        context.put("event_key", event.getKey());
        context.put("timestamp", event.getTimestampEpochMillis());

        // Extract payload data — raw text plus the parsed JSON object when it parses
        byte[] payload = event.payloadDirect();
        // An empty payload adds neither "payload" nor "payload_json" to the context.
        if (payload.length > 0) {
            String payloadStr = new String(payload, StandardCharsets.UTF_8);
            context.put("payload", payloadStr);
            // Try to parse the payload as a JSON object
            try {
                // Only a JSON object maps to Map. Arrays, scalars and plain text fail here and
                // leave just the raw "payload" string.
                var jsonPayload = MAPPER.readValue(payloadStr, new TypeReference<Map<String, Object>>() {});
                context.put("payload_json", jsonPayload); // whole parsed JSON
            } catch (Exception ignored) {
                // Not JSON — payload is raw text, fine
            }
        }

        return context;
    }

    /** Optional learning engine. */
    private volatile LearningEngine learningEngine;

    /**
     * Set the learning engine.
     */
    public void setLearningEngine(LearningEngine learningEngine) {
        this.learningEngine = learningEngine;
    }

    /**
     * Snapshot of a persisted agent joined against the in-memory
     * {@link #runningAgents} map. {@code liveInMemory} is true only when a
     * {@code RunningAgent} object exists for the agent.
     */
    public record AgentHealth(String id, String name, String persistedStatus, boolean liveInMemory) {}

    /**
     * Returns a point-in-time snapshot of every known agent with its persisted
     * status and whether it is currently running in memory.
     *
     * <p>Only reads pulse_agents + the in-memory map — no writes.</p>
     */
    public List<AgentHealth> healthSnapshot() {
        List<AgentHealth> out = new ArrayList<>();
        // Running ids are copied before the query, so liveInMemory reflects the moment the
        // snapshot started, not each row's read time.
        Set<String> live = new HashSet<>(runningAgents.keySet());
        String sql = "SELECT id, name, status FROM pulse_agents";
        try (var conn = dataSource.getConnection();
             var stmt = conn.createStatement();
             var rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String id = rs.getString("id");
                out.add(new AgentHealth(id, rs.getString("name"),
                        rs.getString("status"), live.contains(id)));
            }
        } catch (SQLException e) {
            // On a database error the rows read so far are returned, possibly none, instead of
            // throwing.
            log.warn("healthSnapshot failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Returns true if an agent is currently running in the live runtime.
     */
    public boolean isLiveInMemory(String agentId) {
        return runningAgents.containsKey(agentId);
    }

    /**
     * Returns true when the agent's config loads, its input and output topics
     * differ, and no MCP tools or plugins are missing.
     */
    public boolean isAgentConfigurationValid(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        PulseAgentConfig cfg;
        try {
            cfg = loadConfig(agentId);
        } catch (Exception ignored) {
            return false;
        }
        if (cfg == null) {
            return false;
        }
        // The same-topic check applies only when both topics are set and the input topic is not
        // blank.
        if (cfg.inputTopic() != null && cfg.outputTopic() != null && !cfg.inputTopic().isBlank()
                && cfg.inputTopic().equals(cfg.outputTopic())) {
            return false;
        }
        try {
            McpToolValidator.ValidationResult v = validateMcpTools(cfg);
            if (v.hasMissingTools()) {
                return false;
            }
            // The config is valid only when there are no missing tools and no missing plugins. Any
            // exception during validation also counts as invalid.
            if (v.missingPlugins().isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.debug("isAgentConfigurationValid({}) failed: {}", agentId, e.getMessage());
            return false;
        }
    }

    /**
     * Publishes an "Agent ready" notification for the agent on the notifications topic.
     */
    public void emitOperatorReady(String agentId, String message) {
        Objects.requireNonNull(agentId, "agentId");
        try {
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("channel", "all");
            notification.put("title", "Agent ready");
            notification.put("message", message);
            notification.put("agentId", agentId);
            notification.put("severity", "info");
            notification.put("timestamp", System.currentTimeMillis());
            String notificationJson = MAPPER.writeValueAsString(notification);
            // Failures to serialise or publish are logged at debug level and never reach the
            // caller.
            eventBus.publish("pulse.notifications", "agent:" + agentId, notificationJson);
        } catch (Exception e) {
            log.debug("emitOperatorReady for {} failed: {}", agentId, e.getMessage());
        }
    }

    @Override
    public void close() {
        // Flush streaming windows first, once per distinct engine instance
        Set<StreamReasoningEngine> streamEngines = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RunningAgent ra : runningAgents.values()) {
            if (ra != null && ra.engine() instanceof StreamReasoningEngine sre) {
                streamEngines.add(sre);
            }
        }
        int totalWindowsFlushed = 0;
        // Windows are flushed while handlers are still subscribed, so their results can still be
        // emitted. Unsubscribing first would drop them.
        for (StreamReasoningEngine sre : streamEngines) {
            try {
                totalWindowsFlushed += sre.flushAllWindows();
            } catch (Exception e) {
                log.warn("flushAllWindows on streaming engine failed during close: {}", e.getMessage());
            }
        }
        if (totalWindowsFlushed > 0) {
            log.info("Shutdown flush: emitted {} streaming window result(s) before tearing down subscriptions",
                    totalWindowsFlushed);
        }
        // Keys are copied so entries can be removed while iterating. Each agent is removed before
        // it is unsubscribed, so a failing unsubscribe still drops it from tracking.
        for (String agentId : new ArrayList<>(runningAgents.keySet())) {
            try {
                RunningAgent running = runningAgents.remove(agentId);
                if (running != null) {
                    int totalAfter = eventBus.unsubscribe(running.config().inputTopic(), running.handler());
                    log.info("Agent '{}' UNSUBSCRIBED from topic '{}' (id={}, total subscribers on topic={}, reason=shutdown)",
                            running.config().name(), running.config().inputTopic(), agentId, totalAfter);
                }
            } catch (Exception e) {
                log.warn("Error unsubscribing agent {} during close", agentId, e);
            }
        }
        // Each consumer is removed before closing, so a consumer whose close throws is not closed
        // again.
        for (String agentName : new ArrayList<>(replicationConsumers.keySet())) {
            StateReplicationConsumer c = replicationConsumers.remove(agentName);
            if (c == null) {
                continue;
            }
            try {
                c.close();
            } catch (RuntimeException ex) {
                log.warn("Error closing replication consumer for agent {} during close", agentName, ex);
            }
        }
        for (String agentName : new ArrayList<>(cdcSourcesByAgent.keySet())) {
            closeCdcSources(agentName);
        }
        log.info("PulseAgentManager closed");
    }

    /**
     * Restarts every agent persisted as running, org by org.
     */
    public void restoreRunningAgents() {
        List<String> orgIds = listDistinctAgentOrgIds();
        int totalRestored = 0;
        int totalSkipped = 0;
        int totalFailed = 0;
        int totalOrphan = 0;
        for (String orgId : orgIds) {
            // restored, skipped, failed, orphan_recovery
            int[] counters = {0, 0, 0, 0};
            OrgContext.scoped(orgId, () -> {
                // Rows are listed inside the org scope, so each pass sees only that org's agents.
                for (Map<String, Object> row : list()) {
                    String agentId = String.valueOf(row.get("id"));
                    String status = String.valueOf(row.get("status"));
                    // A missing status becomes the string "null" and counts as skipped.
                    if (!"running".equalsIgnoreCase(status)) {
                        counters[1]++;
                        continue;
                    }
                    // Agents already live are skipped, so calling restore again does not start
                    // duplicates.
                    if (runningAgents.containsKey(agentId)) {
                        counters[1]++;
                        continue;
                    }
                    try {
                        start(agentId);
                        counters[0]++;
                    } catch (IllegalArgumentException orphan) {
                        counters[3]++;
                        log.warn("Agent restore: orphan_recovery org={} agent={} ({}): {}", orgId, agentId,
                                row.get("name"), orphan.getMessage());
                    } catch (Exception e) {
                        counters[2]++;
                        log.warn("Failed to restore agent {} ({}) in org {}: {}", row.get("name"), agentId, orgId,
                                e.getMessage());
                    }
                }
            });
            totalRestored += counters[0];
            totalSkipped += counters[1];
            totalFailed += counters[2];
            totalOrphan += counters[3];
            log.info("Agent runtime restore (org {}): {} restored, {} skipped, {} failed, {} orphan_recovery", orgId,
                    counters[0], counters[1], counters[2], counters[3]);
        }
        log.info("Agent runtime restore: {} orgs scanned, {} restored, {} skipped, {} failed, {} orphan_recovery",
                orgIds.size(), totalRestored, totalSkipped, totalFailed, totalOrphan);
    }

    /**
     * Returns the default org plus every org that owns agents; ids that are not UUIDs are skipped.
     */
    public Set<UUID> meshConsumerOrgIds() {
        Set<UUID> out = new LinkedHashSet<>();
        // The default org always comes first. The ordered set keeps it first and drops it if the
        // database list repeats it.
        out.add(UUID.fromString("00000000-0000-0000-0000-000000000001"));
        for (String id : listDistinctAgentOrgIds()) {
            try {
                out.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * Distinct org ids that own agents; falls back to the default org when none are found.
     */
    private List<String> listDistinctAgentOrgIds() {
        List<String> orgIds = new ArrayList<>();
        OrgContext.scopedToBootstrap(() -> {
            try (var conn = dataSource.getConnection();
                 var ps = conn.prepareStatement(
                         "SELECT DISTINCT org_id FROM pulse_agents WHERE org_id IS NOT NULL");
                 var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    // Null and blank org ids are left out of the result.
                    if (id != null && !id.isBlank()) {
                        orgIds.add(id);
                    }
                }
            } catch (SQLException e) {
                log.warn("listDistinctAgentOrgIds failed, falling back to default org: {}", e.getMessage());
            }
        });
        // A database error and an empty table both fall back to the default org, so restore always
        // scans at least one org. This id must match the one in meshConsumerOrgIds.
        if (orgIds.isEmpty()) {
            orgIds.add("00000000-0000-0000-0000-000000000001");
        }
        return orgIds;
    }

    /** Internal record for tracking a running agent. */
    private record RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler,
                                 PulseAgentConfig config,
                                 AtomicInteger consecutiveFailures) {
        /**
         * New agents start with a failure count of zero.
         */
        RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler, PulseAgentConfig config) {
            this(engine, handler, config, new AtomicInteger(0));
        }
    }
}
