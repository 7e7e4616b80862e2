package com.cydato.pulse.agent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpToolValidator;
import com.cydato.pulse.security.OrgContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central manager for Pulse agents: persists agent configurations, deploys
 * agents and wires them to their topics.
 */
public class PulseAgentManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);
    /**
     * With this setting, reading a stored config that has fields unknown to PulseAgentConfig does
     * not fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseEventBus eventBus;
    /**
     * volatile so a server set after construction is seen by threads calling validateMcpTools().
     */
    private volatile EmbeddedMcpServer mcpServer;
    private final DataSource dataSource;

    // ── Schema ──────────────────────────────────────────────────────────────

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            // pulse_agents must exist before the ALTER statements below modify it.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agents (
                        id VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(255) NOT NULL,
                        config CLOB NOT NULL,
                        status VARCHAR(32) NOT NULL,
                        created_at VARCHAR(64) NOT NULL
                    )
                """);

            // Add system column if missing (backwards-compatible)
            try {
                // Every migration step runs on each boot. Any failure is ignored so boot
                // continues.
                stmt.execute("ALTER TABLE pulse_agents ADD COLUMN IF NOT EXISTS system BOOLEAN DEFAULT FALSE");
            } catch (Exception ignored) {
                // Column may already exist or DB doesn't support IF NOT EXISTS
            }
            // Per-tenant scoping. Existing rows fall under the default org.
            try {
                stmt.execute(
                        "ALTER TABLE pulse_agents ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) "
                       + "NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'");
            } catch (Exception ignored) {
                // already applied
            }

            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_state (
                        agent_id VARCHAR(36) NOT NULL,
                        state_key VARCHAR(255) NOT NULL,
                        state_value CLOB NOT NULL,
                        updated_at BIGINT NOT NULL,
                        PRIMARY KEY (agent_id, state_key)
                    )
                """);

            // Revision history — one row per deploy / update.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_revisions (
                        agent_id VARCHAR(36) NOT NULL,
                        revision INT NOT NULL,
                        config CLOB NOT NULL,
                        note VARCHAR(512),
                        created_at BIGINT NOT NULL,
                        PRIMARY KEY (agent_id, revision)
                    )
                """);
            // Descending order matches the MAX(revision) lookup per agent in recordRevision().
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_agent_revisions
                        ON pulse_agent_revisions (agent_id, revision DESC)
                """);
            // Add org_id to older installs so per-tenant lookups work.
            // Existing rows stay owned by the default tenant.
            try { stmt.execute("ALTER TABLE pulse_agent_state ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) "
                    + "NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'"); } catch (Exception ignored) { }
            try { stmt.execute("ALTER TABLE pulse_agent_revisions ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) "
                    + "NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'"); } catch (Exception ignored) { }
            // Uniqueness of agent name within org. The constraint is
            // added best-effort so older deployments still boot; deploy()
            // maps the resulting SQLException to a typed conflict.
            try {
                // This statement has no IF NOT EXISTS, so it fails on every boot after the first
                // and the failure is swallowed. If the table already holds duplicate (name,
                // org_id) pairs, the constraint is never added. Duplicate names are then accepted
                // and deploy() never raises AgentNameConflictException.
                stmt.execute("ALTER TABLE pulse_agents ADD CONSTRAINT pulse_agents_uq_name_org "
                        + "UNIQUE (name, org_id)");
            } catch (Exception ignored) {
                // already present or contains pre-existing duplicates
            }
            // Many-to-many link between pipelines and agents.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_pipeline_agents (
                        pipeline_id VARCHAR(36) NOT NULL,
                        agent_id    VARCHAR(36) NOT NULL,
                        org_id      VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
                        linked_at   BIGINT NOT NULL,
                        PRIMARY KEY (pipeline_id, agent_id)
                    )
                """);
            try { stmt.execute("CREATE INDEX IF NOT EXISTS idx_pulse_pipeline_agents_pipeline "
                    + "ON pulse_pipeline_agents(pipeline_id)"); } catch (Exception ignored) { }
            // The primary key leads with pipeline_id, so this index serves lookups by agent.
            try { stmt.execute("CREATE INDEX IF NOT EXISTS idx_pulse_pipeline_agents_agent "
                    + "ON pulse_pipeline_agents(agent_id)"); } catch (Exception ignored) { }
            // Ledger of agent status changes.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_state_transitions (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        agent_id        VARCHAR(36) NOT NULL,
                        from_state      VARCHAR(32),
                        to_state        VARCHAR(32) NOT NULL,
                        reason          VARCHAR(1024),
                        actor           VARCHAR(255),
                        transitioned_at VARCHAR(64) NOT NULL
                    )
                """);
            try { stmt.execute("CREATE INDEX IF NOT EXISTS idx_pulse_agent_state_transitions_agent "
                    + "ON pulse_agent_state_transitions(agent_id)"); } catch (Exception ignored) { }

            // Recovery attempt counters, one row per agent.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_recovery_attempts (
                        agent_id         VARCHAR(36) PRIMARY KEY,
                        attempts         INT NOT NULL DEFAULT 0,
                        last_attempt_at  BIGINT NOT NULL,
                        last_success_at  BIGINT
                    )
                """);
        } catch (SQLException e) {
            // A schema failure is fatal. The SQLException is wrapped unchecked.
            throw new RuntimeException("Failed to initialize pulse_agents schema", e);
        }
    }

    // ── Deploy ──────────────────────────────────────────────────────────────

    /** Write a row to {@code pulse_agent_revisions}. Best-effort — a failure
     *  logs but never blocks the underlying deploy/update. */
    private void recordRevision(String agentId, String configJson, String note) {
        try {
            // Scope the revision ladder by the current org unless the org
            // filter is bypassed.
            boolean bypass = OrgContext.isBypassed();
            String orgId = OrgContext.currentOrDefault();
            // When the org filter is bypassed, the ladder counts revisions from every org for this
            // agent id. The row below is still written under currentOrDefault().
            String selectSql = bypass
                    ? "SELECT COALESCE(MAX(revision), 0) + 1 FROM pulse_agent_revisions WHERE agent_id = ?"
                    : "SELECT COALESCE(MAX(revision), 0) + 1 FROM pulse_agent_revisions "
                       + "WHERE agent_id = ? AND org_id = ?";
            int next;
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(selectSql)) {
                ps.setString(1, agentId);
                if (!bypass) ps.setString(2, orgId);
                try (ResultSet rs = ps.executeQuery()) {
                    // COALESCE turns an agent with no revisions into 1. Revisions 1, 2 and 3 give
                    // 4. The rs.next() fallback of 1 covers a driver that returns no row at all.
                    next = rs.next() ? rs.getInt(1) : 1;
                }
            }
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "INSERT INTO pulse_agent_revisions "
                                 + "(agent_id, revision, config, note, created_at, org_id) VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, agentId);
                ps.setInt(2, next);
                ps.setString(3, configJson);
                ps.setString(4, note);
                ps.setLong(5, System.currentTimeMillis());
                ps.setString(6, orgId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            // Only the message is logged, without the stack trace. The deploy or update continues.
            log.warn("Failed to record revision for agent {}: {}", agentId, e.getMessage());
        }
    }

    /**
     * Deploys a new agent, persisting it in STOPPED state.
     *
     * @param agentConfig the agent configuration
     * @return the unique agent ID
     */
    public String deploy(PulseAgentConfig agentConfig) {
        Objects.requireNonNull(agentConfig, "agentConfig");
        // Block self-referential topic wiring before we persist anything.
        // A consumer reading its own output causes infinite
        // publish→read amplification.
        assertNoSelfLoop(agentConfig);
        // A missing MCP tool reference only produces a warning; it does
        // not block the deploy.
        McpToolValidator.ValidationResult mcpValidation = validateMcpTools(agentConfig);
        // Missing MCP tools only log a warning. The agent is still persisted.
        if (!mcpValidation.isValid()) {
            log.warn("Agent '{}' deployed with missing MCP prerequisites: {}",
                    agentConfig.name(), mcpValidation.humanMessage(agentConfig.name()));
        }
        // A random UUID string is exactly 36 characters, matching the VARCHAR(36) id column.
        String agentId = UUID.randomUUID().toString();
        // ISO-8601 text, stored in the VARCHAR(64) created_at column, not as epoch millis.
        String now = Instant.now().toString();

        // Auto-create input and output topics if they don't exist
        autoCreateTopic(agentConfig.inputTopic(), agentConfig.name());
        // Topics are created before the insert below. They stay even if serialization or the
        // insert fails.
        autoCreateTopic(agentConfig.outputTopic(), agentConfig.name());

        // Pre-create every rule target topic as well.
        for (String target : collectRuleTargets(agentConfig)) {
            autoCreateTopic(target, agentConfig.name());
        }

        String configJson;
        String sql;
        try {
            // Jackson serialization happens before a connection is taken. A failure aborts the
            // deploy with no row written.
            configJson = MAPPER.writeValueAsString(agentConfig);
            sql = "INSERT INTO pulse_agents (id, name, config, status, created_at, system, org_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize agent config", e);
        }

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, agentConfig.name());
            ps.setString(3, configJson);
            // Every new agent starts STOPPED. Starting it is a separate step.
            ps.setString(4, AgentState.STOPPED.wire());
            ps.setString(5, now);
            // Always false here. deploySystem() and markSystem() set the flag afterwards.
            ps.setBoolean(6, false);
            ps.setString(7, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLIntegrityConstraintViolationException uniq) {
            // The (name, org_id) uniqueness constraint kicked in — surface
            // a typed exception instead of a generic failure.
            throw new AgentNameConflictException(agentConfig.name());
        } catch (SQLException e) {
            // Some JDBC drivers don't use the standard subclass; match
            // integrity violations by SQLState class too.
            String state = e.getSQLState();
            // SQLState class 23 is the SQL-standard integrity constraint violation class. Any such
            // violation on this insert is reported as a name conflict, not only the uniqueness
            // one.
            if (state != null && state.startsWith("23")) {
                throw new AgentNameConflictException(agentConfig.name());
            }
            throw new RuntimeException("Failed to deploy agent: " + agentConfig.name(), e);
        }

        // Seed the revision history. A failure here is logged but does
        // not abort the deploy.
        recordRevision(agentId, configJson, "deploy");

        log.info("Agent deployed: {} (id: {}, engine: {})", agentConfig.name(), agentId, agentConfig.engine());
        // The lifecycle event goes out after the revision, whether or not the revision was
        // recorded.
        emitLifecycle(agentConfig.name(), "deploy", agentConfig.engine(), true, null);

        return agentId;
    }

    /**
     * Deploys an agent and marks it as system-managed.
     */
    public String deploySystem(PulseAgentConfig agentConfig) {
        // The insert and the system flag are separate statements. If the UPDATE fails, the agent
        // stays deployed as non-system and only an error is logged.
        String agentId = deploy(agentConfig);
        // Mark as system in the database
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE pulse_agents SET system = TRUE WHERE id = ?")) {
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to mark agent {} as system", agentId, e);
        }
        return agentId;
    }

    /**
     * Marks an existing agent as system-managed.
     */
    public void markSystem(String agentId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE pulse_agents SET system = TRUE WHERE id = ?")) {
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Logged at debug here, unlike deploySystem(), which logs at error.
            log.debug("Could not mark agent {} as system", agentId, e);
        }
    }

    /**
     * Validates MCP tool references in an agent config against the
     * embedded MCP server's tool list.
     */
    public McpToolValidator.ValidationResult
            validateMcpTools(PulseAgentConfig agentConfig) {
        // The current value of the volatile mcpServer is passed as is.
        return McpToolValidator.validate(
                agentConfig.config(), mcpServer);
    }

    // ── Self-loop guard ─────────────────────────────────────────────────────

    /**
     * Thrown when an agent's config has {@code outputTopic == inputTopic}.
     * Without this guard the agent subscribes to its own publishes.
     * Carries the agent name and the looping topic.
     */
    public static final class SelfLoopException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        private final String agentName;
        private final String topic;
        public SelfLoopException(String agentName, String topic) {
            // The suggested replacement output topic follows the pulse.<name>.out pattern.
            super("Agent '" + agentName + "' would self-loop: outputTopic == inputTopic == '"
                    + topic + "'. Pick a different output topic "
                    + "(canonical pattern: pulse." + agentName + ".out).");
            this.agentName = agentName;
            this.topic = topic;
        }
        public String agentName() { return agentName; }
        public String topic() { return topic; }
    }

    /**
     * Thrown by {@link #deploy} when a new agent tries to reuse a name
     * already in use in the same org, as reported by the
     * {@code pulse_agents_uq_name_org} constraint.
     */
    public static final class AgentNameConflictException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        private final String agentName;
        public AgentNameConflictException(String agentName) {
            super("An agent named '" + agentName + "' already exists in this organisation");
            this.agentName = agentName;
        }
        public String agentName() { return agentName; }
    }

    /**
     * Throws {@link SelfLoopException} when an agent config wires the
     * same topic to both ends. Null / blank values are not checked here;
     * only the case where both are set to the same value is caught.
     */
    static void assertNoSelfLoop(PulseAgentConfig agentConfig) {
        if (agentConfig == null) return;
        String in = agentConfig.inputTopic();
        String out = agentConfig.outputTopic();
        // Null or blank topics are never treated as a loop, so two empty topics pass.
        if (in != null && out != null
                && !in.isBlank() && !out.isBlank()
                && in.equals(out)) {
            throw new SelfLoopException(agentConfig.name(), in);
        }
    }

    /**
     * Boot audit. Walks every persisted agent and checks for the
     * {@code output == input} self-loop. Offending agents are logged at
     * ERROR, get a {@code MISCONFIGURED} status and an operator notice.
     *
     * @return the number of flagged agents
     */
    public int auditAgentsForSelfLoop() {
        int flagged = 0;
        for (Map<String, Object> agent : list()) {
            String agentId = String.valueOf(agent.get("id"));
            String agentName = String.valueOf(agent.get("name"));
            String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));
            // A blank input topic is skipped, so two empty topics never count as a loop. Missing
            // keys default to "" and so are skipped too.
            if (inputTopic.isBlank() || !inputTopic.equals(outputTopic)) continue;
            log.error("Agent '{}' (id={}) is misconfigured: outputTopic == "
                    + "inputTopic == '{}'. This would create an infinite "
                    + "publish→read loop. The agent will NOT be started. "
                    + "Edit the agent and set a different output topic "
                    + "(canonical pattern: pulse.{}.out).",
                    agentName, agentId, inputTopic, agentName);
            try {
                // Uses the literal "MISCONFIGURED" rather than an AgentState wire value.
                updateStatus(agentId, "MISCONFIGURED");
            } catch (Exception e) {
                // Don't abort the rest of the audit if a single agent's
                // status update fails.
            }
            emitOperatorNotice(
                    "Agent self-loop detected",
                    "Agent '" + agentName + "' has outputTopic == inputTopic == '"
                    + inputTopic + "'. The agent will not start. Open the Edit "
                    + "form and pick a different output topic.",
                    agentId, agentName);
            // The count includes agents whose status update failed, since the notice is still
            // emitted.
            flagged++;
        }
        if (flagged > 0) {
            log.warn("Boot audit: {} agent(s) flagged with self-loop misconfiguration. "
                    + "They were NOT started. Fix via the Edit form.", flagged);
        }
        return flagged;
    }

    /**
     * Runtime guard before publishing to {@code outputTopic}. If the
     * target equals the agent's own {@code inputTopic}, the publish is
     * dropped, a WARNING is logged and an operator notification is emitted.
     *
     * @return {@code true} if the value was published
     */
    private boolean publishIfNotSelfLoop(String outputTopic, String agentKey,
                                          String value, PulseAgentConfig agentConfig,
                                          String agentId) {
        // The check runs only for a non-blank output and a non-null input. In every other case the
        // value goes straight to the bus.
        if (outputTopic != null && !outputTopic.isBlank()
                && agentConfig.inputTopic() != null
                && outputTopic.equals(agentConfig.inputTopic())) {
            log.warn("Agent self-loop detected: '{}' (id={}) tried to "
                    + "publish to its own input topic '{}'. Configure a "
                    + "different output topic via Edit agent. Drop publish "
                    + "to break the loop.",
                    agentConfig.name(), agentId, outputTopic);
            emitOperatorNotice(
                    "Agent self-loop blocked at runtime",
                    "Agent '" + agentConfig.name() + "' tried to publish to its "
                            + "own input topic '" + outputTopic + "'. The publish was "
                            + "dropped to prevent runaway payload growth. Configure a "
                            + "different output topic via Edit agent.",
                    agentId, agentConfig.name());
            // false tells the caller nothing was published. This is not an error.
            return false;
        }
        eventBus.publish(outputTopic, agentKey, value);
        return true;
    }

    /**
     * Publishes an operator-visible notification on
     * {@code pulse.notifications}. Best-effort: a failure here is logged
     * at debug level and swallowed.
     */
    private void emitOperatorNotice(String title, String message,
                                     String agentId, String agentName) {
        try {
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("channel", "all");
            notification.put("title", title);
            notification.put("message", message);
            notification.put("agentId", agentId);
            notification.put("agentName", agentName);
            // Every notice from this method carries error severity.
            notification.put("severity", "error");
            notification.put("timestamp", System.currentTimeMillis());
            String notificationJson = MAPPER.writeValueAsString(notification);
            // The key is "agent:" plus the name, so all notices for one agent share a key.
            eventBus.publish("pulse.notifications", "agent:" + agentName, notificationJson);
        } catch (Exception e) {
            log.debug("Failed to emit operator notice '{}' for agent {}: {}",
                    title, agentId, e.getMessage());
        }
    }

    /**
     * Auto-creates a topic if it does not already exist by publishing a
     * marker message to it.
     */
    private void autoCreateTopic(String topic, String agentName) {
        if (topic == null || topic.isBlank()) {
            return;
        }
        // This is a snapshot of existing topics. The marker publish below is what brings a new
        // topic into existence.
        Map<String, Long> existingTopics = eventBus.getTopics();
        if (!existingTopics.containsKey(topic)) {
            try {
                // The fixed key "system:auto-create" can be rejected by a topic's key policy. That
                // rejection surfaces as an IllegalArgumentException, caught below.
                eventBus.publish(topic, "system:auto-create",
                        "{\"type\":\"topic_created\",\"agent\":\"" + agentName + "\"}");
                log.info("Auto-created topic '{}' for agent '{}'", topic, agentName);
            } catch (IllegalArgumentException policyViolation) {
                // The topic's key policy rejected the marker key. The
                // topic will be created on the first conforming publish.
                log.info("Auto-create marker on '{}' skipped (keyPolicy: {}); "
                        + "topic will materialise on first conforming publish.",
                        topic, policyViolation.getMessage());
            }
        }
    }

    /**
     * Returns a summary of all known topics: topic name, event count, agents using it.
     */
    public List<Map<String, Object>> getTopics() {
        Map<String, Long> busTopics = eventBus.getTopics();
        List<Map<String, Object>> allAgents = list();

        // Build topic → agents mapping
        Map<String, List<Map<String, String>>> topicAgents = new LinkedHashMap<>();
        // Seeding with every bus topic keeps topics that have no agents in the result.
        for (String topic : busTopics.keySet()) {
            topicAgents.put(topic, new ArrayList<>());
        }

        for (Map<String, Object> agent : allAgents) {
            // A config that is not a map falls back to an empty map, so that agent is listed under
            // no topic.
            @SuppressWarnings("unchecked")
            Map<String, Object> cfg = agent.get("config") instanceof Map<?, ?> ? (Map<String, Object>) agent.get("config") : Map.of();
            String inputTopic = cfg.containsKey("inputTopic") ? String.valueOf(cfg.get("inputTopic")) : "";
            String outputTopic = cfg.containsKey("outputTopic") ? String.valueOf(cfg.get("outputTopic")) : "";
            String agentId = String.valueOf(agent.get("id"));
            String agentName = String.valueOf(agent.get("name"));

            // An agent whose input and output are the same topic appears twice under it, once as
            // consumer and once as producer.
            if (!inputTopic.isBlank()) {
                topicAgents.computeIfAbsent(inputTopic, k -> new ArrayList<>())
                        .add(Map.of("id", agentId, "name", agentName, "role", "consumer"));
            }
            if (!outputTopic.isBlank()) {
                topicAgents.computeIfAbsent(outputTopic, k -> new ArrayList<>())
                        .add(Map.of("id", agentId, "name", agentName, "role", "producer"));
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, String>>> entry : topicAgents.entrySet()) {
            Map<String, Object> topicInfo = new LinkedHashMap<>();
            topicInfo.put("topic", entry.getKey());
            // Topics known only from agent configs report 0 events.
            topicInfo.put("eventCount", busTopics.getOrDefault(entry.getKey(), 0L));
            topicInfo.put("agents", entry.getValue());
            result.add(topicInfo);
        }

        return result;
    }

}
