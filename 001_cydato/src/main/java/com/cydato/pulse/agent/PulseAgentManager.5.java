package com.cydato.pulse.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.pulse.lifecycle.AgentLifecycleManager;
import com.cydato.pulse.security.OrgContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseAgentManager implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);

    /**
     * Unknown JSON fields are ignored so stored configs and revisions that carry extra keys still
     * bind to PulseAgentConfig instead of failing the read, load or restore.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Keyed by agent id; presence here is what getAgent and update treat as "running", whatever
     * the DB status column says.
     */
    private final ConcurrentHashMap<String, RunningAgent> runningAgents = new ConcurrentHashMap<>();
    /**
     * Volatile and optional: when null, status changes go straight to the pulse_agents row.
     */
    private volatile AgentLifecycleManager lifecycleManager;
    private final DataSource dataSource;

    /**
     * Returns a flattened view of the row, or null when no row matches or any SQLException occurs,
     * so callers cannot tell missing from failed. Under an org bypass the lookup ignores org_id.
     */
    public Map<String, Object> getAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE id = ?"
                : "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) {
                // Only the scoped query has a second placeholder; binding it under bypass would be
                // out of range.
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<String, Object> agent = new LinkedHashMap<>();
                    agent.put("id", rs.getString("id"));
                    agent.put("name", rs.getString("name"));

                    // Config is stored as PulseAgentConfig JSON:
                    // {"name":"x","engine":"rule-based","inputTopic":"y","outputTopic":"z","config":{...},...}
                    // Unpack it so the API response has top-level engineType/inputTopic/config fields.
                    String configJson = rs.getString("config");
                    Map<String, Object> recordMap = Map.of();
                    try {
                        recordMap = MAPPER.readValue(configJson,
                                new TypeReference<Map<String, Object>>() {});
                    } catch (Exception ignored) {
                        // Malformed JSON — recordMap stays empty and the raw value is exposed below.
                    }
                    // A non-null value that parses to nothing, such as a non-JSON string or "{}",
                    // is passed through as the raw string. A null column falls to the else branch
                    // and yields an empty map.
                    if (configJson != null && recordMap.isEmpty()) {
                        // Freeform string config — preserve as-is.
                        agent.put("config", configJson);
                    } else {
                        // Re-expose the inner engine-specific config map at the "config" key.
                        agent.put("config", recordMap.get("config") instanceof Map<?, ?> m ? m : Map.of());
                    }
                    agent.put("description", recordMap.getOrDefault("description", ""));
                    // The "engine" key wins over "engineType"; with neither, the agent is reported
                    // as rule-based.
                    agent.put("engineType", recordMap.getOrDefault("engine", recordMap.getOrDefault("engineType", "rule-based")));
                    agent.put("inputTopic", recordMap.getOrDefault("inputTopic", ""));
                    agent.put("outputTopic", recordMap.getOrDefault("outputTopic", ""));

                    // Prefer the actual in-memory status over the stale DB value
                    agent.put("status", runningAgents.containsKey(agentId) ? "running" : rs.getString("status").toLowerCase());
                    agent.put("createdAt", rs.getString("created_at"));
                    // system flag; defaults to false when the column can't be read.
                    try {
                        // A SQLException here, for example when the column is absent, reports the
                        // agent as non-system instead of failing the whole lookup.
                        agent.put("system", rs.getBoolean("system"));
                    } catch (SQLException ignored) {
                        agent.put("system", false);
                    }
                    return agent;
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get agent: {}", agentId, e);
        }
        return null;
    }

    /**
     * Clones an existing agent's config under a new name. Input/output topics are
     * namespaced to the new name so they don't collide with the source's.
     */
    public String clone(String sourceId, String newName) {
        Objects.requireNonNull(sourceId, "sourceId");
        // Validation happens before any lookup; the trimmed name is what is checked for uniqueness
        // and stored.
        if (newName == null || newName.isBlank()) {
            throw new IllegalArgumentException("New agent name is required");
        }
        String trimmed = newName.trim();
        Map<String, Object> source = getAgent(sourceId);
        if (source == null) {
            throw new IllegalArgumentException("Source agent not found: " + sourceId);
        }
        if (getAgentByName(trimmed) != null) {
            throw new IllegalArgumentException("An agent named '" + trimmed + "' already exists");
        }
        // Pull the rebuilt config map + engineType + description from the source row
        Object configObj = source.get("config");
        // getAgent puts either the inner engine map or a raw string at "config". A string source
        // clones with an empty payload, one instance and a zero budget.
        @SuppressWarnings("unchecked")
        Map<String, Object> sourceConfig = configObj instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        String engine = String.valueOf(source.getOrDefault("engineType", "rule-based"));
        String description = String.valueOf(source.getOrDefault("description", ""));

        // Namespace the cloned topics to the new name so they don't collide
        // with the source agent's topics. Runs of non-alphanumeric characters
        // collapse to hyphens.
        String slug = trimmed.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String inputTopic = slug.isEmpty() ? "cloned" : slug;
        String outputTopic = inputTopic + ".output";

        int instances = sourceConfig.get("instances") instanceof Number n ? n.intValue() : 1;
        double monthlyBudget = sourceConfig.get("monthlyBudget") instanceof Number n ? n.doubleValue() : 0.0;

        // Copied so the removals below never touch the map taken from the source agent.
        Map<String, Object> enginePayload = new LinkedHashMap<>(sourceConfig);
        // Strip fields that belong on the envelope, not the engine payload
        enginePayload.remove("name");
        enginePayload.remove("engine");
        enginePayload.remove("engineType");
        enginePayload.remove("inputTopic");
        enginePayload.remove("outputTopic");
        enginePayload.remove("description");
        enginePayload.remove("instances");
        enginePayload.remove("monthlyBudget");

        PulseAgentConfig clone = new PulseAgentConfig(
                trimmed, engine, inputTopic, outputTopic, description,
                instances, monthlyBudget, enginePayload);
        return deploy(clone);
    }

    /**
     * Updates an existing agent's config, restarting it if currently running.
     */
    public void update(String agentId, PulseAgentConfig newConfig) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(newConfig, "newConfig");

        // Runs before anything is loaded or stopped, so a rejected config leaves the agent
        // untouched.
        assertNoSelfLoop(newConfig);

        // Null covers both a missing row and a config that fails to load or parse, and both are
        // reported as not found.
        PulseAgentConfig oldConfig = loadConfig(agentId);
        if (oldConfig == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        // Snapshot the OLD config BEFORE we start mutating state. Used to
        // restore agent.config if persistence fails after stop() has
        // already fired.
        String oldConfigJson;
        try {
            oldConfigJson = MAPPER.writeValueAsString(oldConfig);
        } catch (Exception e) {
            // If we can't serialise the old config we have nothing safe
            // to roll back to. Surface the error before touching state.
            throw new RuntimeException("Failed to snapshot existing agent config: " + agentId, e);
        }

        boolean wasRunning = runningAgents.containsKey(agentId);
        if (wasRunning) {
            // The agent is stopped before the write. Every failure path after this point must go
            // through recoverAgentWithOldConfig or leave the agent stopped.
            stop(agentId);
        }

        // From here on, a failure restores the old config and restarts
        // the agent if it was running when we got the request.
        String configJson;
        String sql;
        boolean persisted = false;
        try {
            configJson = MAPPER.writeValueAsString(newConfig);
            // Unlike the reads in this class, this statement always filters by org_id, including
            // under bypass.
            sql = "UPDATE pulse_agents SET name = ?, config = ? WHERE id = ? AND org_id = ?";
        } catch (Exception e) {
            recoverAgentWithOldConfig(agentId, wasRunning, oldConfigJson, "newConfig serialisation failed");
            throw new RuntimeException("Failed to serialize agent config", e);
        }
        try (var conn = dataSource.getConnection()) {
            boolean priorAutoCommit = conn.getAutoCommit();
            // An explicit transaction so that a zero-row match can be rolled back. The caller's
            // auto-commit mode is restored in the finally block below.
            conn.setAutoCommit(false);
            try (var ps = conn.prepareStatement(sql)) {
                ps.setString(1, newConfig.name());
                ps.setString(2, configJson);
                ps.setString(3, agentId);
                ps.setString(4, OrgContext.currentOrDefault());
                // Zero rows means the id does not exist for the current org. It surfaces as
                // IllegalArgumentException, which the outer catch rethrows without recovery.
                int updated = ps.executeUpdate();
                if (updated == 0) {
                    conn.rollback();
                    conn.setAutoCommit(priorAutoCommit);
                    throw new IllegalArgumentException("Agent not found: " + agentId);
                }
                conn.commit();
                persisted = true;
            } catch (SQLException | IllegalArgumentException sqlEx) {
                try { conn.rollback(); } catch (SQLException ignored) {}
                throw sqlEx;
            } finally {
                try { conn.setAutoCommit(priorAutoCommit); } catch (SQLException ignored) {}
            }
        } catch (IllegalArgumentException notFound) {
            // Propagate not-found without triggering the recovery path.
            throw notFound;
        } catch (SQLException e) {
            // Persistence failed — restore the old config so the
            // in-memory agent and the DB row stay coherent, then
            // re-start if the agent was running.
            recoverAgentWithOldConfig(agentId, wasRunning, oldConfigJson, "persistence UPDATE failed: " + e.getMessage());
            throw new RuntimeException("Failed to update agent: " + agentId, e);
        }
        if (!persisted) {
            // Defensive — the inner block should have either committed
            // or thrown. If we get here something silently bypassed the
            // commit/throw paths, so treat it as a failure.
            recoverAgentWithOldConfig(agentId, wasRunning, oldConfigJson, "persistence completed without commit flag");
            throw new IllegalStateException("update() exited without persisting agent " + agentId);
        }

        // Auto-create topics for the new config BEFORE restarting
        autoCreateTopic(newConfig.inputTopic(), newConfig.name());
        autoCreateTopic(newConfig.outputTopic(), newConfig.name());
        for (String target : collectRuleTargets(newConfig)) {
            autoCreateTopic(target, newConfig.name());
        }

        // Capture the new config as a revision.
        recordRevision(agentId, configJson, "update");

        if (wasRunning) {
            // Only agents that were running when the request arrived are restarted; stopped agents
            // stay stopped.
            start(agentId);
        }
        log.info("Agent updated: {} (id: {})", newConfig.name(), agentId);
    }

    /**
     * Best-effort recovery used when update() has already stopped the
     * agent but subsequent persistence work failed. Writes the old
     * config back to the DB row and — if the agent was running
     * before — restarts it.
     *
     * Every step is guarded; a failure here is logged but does not
     * throw so we can propagate the ORIGINAL error up the stack.
     */
    private void recoverAgentWithOldConfig(String agentId, boolean wasRunning,
                                           String oldConfigJson, String reason) {
        log.error("Agent {} update failed ({}). Restoring previous config.", agentId, reason);
        // Only config is written back; update's name change never committed on any path that
        // reaches here.
        String restoreSql = "UPDATE pulse_agents SET config = ? WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(restoreSql)) {
            ps.setString(1, oldConfigJson);
            ps.setString(2, agentId);
            ps.setString(3, OrgContext.currentOrDefault());
            // Zero rows is logged rather than thrown so the caller's original exception is the one
            // that propagates.
            int restored = ps.executeUpdate();
            if (restored == 0) {
                log.error("Recovery for agent {} could not write back old config (no row matched org_id)", agentId);
            }
        } catch (SQLException restoreEx) {
            log.error("Recovery for agent {} could not write back old config: {}",
                    agentId, restoreEx.getMessage(), restoreEx);
        }
        if (wasRunning) {
            try {
                start(agentId);
            } catch (Exception startEx) {
                log.error("Recovery for agent {} could not restart with old config: {}",
                        agentId, startEx.getMessage(), startEx);
            }
        }
    }

    // ─── Revision history ──────────────────

    /** A single agent config revision. */
    public record Revision(int revision, String configJson, String note, long createdAtMs) {}

    /**
     * Self-repair result. Returned by {@link #repairAgent(String)} so
     * callers can see whether a repair applied and from which revision.
     */
    public record RepairResult(boolean repaired, int fromRevision, String reason) {}

    /**
     * Contract for an external verifier that scores an agent's result.
     */
    @FunctionalInterface
    public interface ExternalVerifier {
        /**
         * The boxed Double allows an implementation to return null as well as a score.
         */
        Double score(String agentId, String predictionId, ReasoningResult result, Map<String, Object> input);
    }

    /**
     * Human-in-the-loop checkpoint requester.
     */
    @FunctionalInterface
    public interface HumanApprovalRequester {
        String request(String agentId, String questionForHuman, String contextBlob);
    }

    // ── Self-repair ──────────────────
    //
    // Scans the pulse_agent_revisions history newest-first for a config
    // that looks valid and rolls the agent back to it via restoreRevision.

    /**
     * Tries to auto-repair an agent by rolling back to the most recent
     * revision whose config looks valid for the agent's engine type.
     *
     * @return a {@link RepairResult} describing whether the repair
     *         applied and which revision was selected.
     */
    public RepairResult repairAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Reuses getAgent, so the same org scoping or bypass applies, and a lookup error is
        // reported as agent_not_found.
        Map<String, Object> existing = getAgent(agentId);
        if (existing == null) {
            return new RepairResult(false, -1, "agent_not_found");
        }
        // getAgent always fills engineType. It is lowercased so it matches the lowercase cases in
        // revisionLooksValid.
        String engineType = String.valueOf(existing.getOrDefault("engineType",
                existing.getOrDefault("engine", "rule-based"))).toLowerCase();
        // Newest-first order means the first valid hit is the most recent valid revision. A failed
        // listing also comes back empty and reports no_revisions.
        List<Revision> revisions = listRevisions(agentId);
        if (revisions.isEmpty()) {
            return new RepairResult(false, -1, "no_revisions");
        }
        Revision pick = null;
        for (Revision r : revisions) {
            if (revisionLooksValid(r.configJson(), engineType)) {
                pick = r;
                break;
            }
        }
        if (pick == null) {
            return new RepairResult(false, -1, "no_valid_revision");
        }
        // Exceptions from the restore, including update failures, propagate out of repairAgent
        // uncaught.
        restoreRevision(agentId, pick.revision());
        // Label the newest revision (written by the restore) as a repair
        // so the audit trail shows it explicitly.
        try {
            boolean bypass = OrgContext.isBypassed();
            // Overwrites the "rollback to N" note that restoreRevision just set on the
            // highest-numbered revision. The bypass variant binds 3 parameters; the scoped one
            // binds 5.
            String relabelSql = bypass
                    ? "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ?)"
                    : "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND org_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ? AND org_id = ?)";
            try (var conn = dataSource.getConnection(); var ps = conn.prepareStatement(relabelSql)) {
                ps.setString(1, "repair from " + pick.revision());
                ps.setString(2, agentId);
                if (bypass) ps.setString(3, agentId);
                else { String orgId = OrgContext.currentOrDefault(); ps.setString(3, orgId); ps.setString(4, agentId); ps.setString(5, orgId); }
                ps.executeUpdate();
            }
        } catch (SQLException relabelEx) {
            // A failed relabel does not undo the repair; the result still reports repaired.
            log.warn("Repair revision relabel failed for agent {}: {}", agentId, relabelEx.getMessage());
        }
        return new RepairResult(true, pick.revision(), null);
    }

    /** Validates a candidate revision config against the agent's engine. */
    private static boolean revisionLooksValid(String configJson, String engineType) {
        // Null, blank or unparseable JSON never counts as a valid candidate.
        if (configJson == null || configJson.isBlank()) return false;
        try {
            Map<String, Object> root = MAPPER.readValue(configJson, Map.class);
            Object cfgObj = root.get("config");
            // Envelope-shaped JSON is checked through its inner "config" map. Any other shape is
            // checked at the top level.
            Map<String, Object> cfg = cfgObj instanceof Map ? (Map<String, Object>) cfgObj : root;
            // Example for rule-based: {"config":{"rules":[]}} is rejected and
            // {"config":{"rules":[{}]}} passes. An mcp config passes with either a non-blank
            // mcpServerUrl or a non-empty mcpTools list.
            return switch (engineType) {
                case "rule-based", "rule_based", "rules" -> {
                    Object rules = cfg.get("rules");
                    yield rules instanceof List && !((List<?>) rules).isEmpty();
                }
                case "streaming", "stream" -> {
                    Object ops = cfg.get("operators");
                    yield ops instanceof List && !((List<?>) ops).isEmpty();
                }
                case "llm" -> {
                    Object model = cfg.get("model");
                    yield model instanceof String && !((String) model).isBlank();
                }
                case "mcp" -> {
                    Object url = cfg.get("mcpServerUrl");
                    if (url instanceof String && !((String) url).isBlank()) yield true;
                    Object tools = cfg.get("mcpTools");
                    yield tools instanceof List && !((List<?>) tools).isEmpty();
                }
                // Unrecognised engine types need only a non-empty config map.
                default -> !cfg.isEmpty();
            };
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns revisions newest-first. Empty list if none. */
    public List<Revision> listRevisions(String agentId) {
        // SQL errors are logged and yield an empty list, the same as an agent with no history.
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT revision, config, note, created_at FROM pulse_agent_revisions WHERE agent_id = ? ORDER BY revision DESC"
                : "SELECT revision, config, note, created_at FROM pulse_agent_revisions WHERE agent_id = ? AND org_id = ? ORDER BY revision DESC";
        List<Revision> out = new ArrayList<>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) {
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // created_at is read as a long, matching the epoch-millisecond createdAtMs
                    // field.
                    out.add(new Revision(
                            rs.getInt("revision"),
                            rs.getString("config"),
                            rs.getString("note"),
                            rs.getLong("created_at")));
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to list revisions for agent {}: {}", agentId, e.getMessage());
        }
        return out;
    }

    /**
     * Restores an agent to a previous revision. Triggers update() internally
     * so the restore goes through the same path as a normal edit, and the
     * resulting revision is labelled as a rollback.
     */
    public void restoreRevision(String agentId, int revisionNumber) {
        Objects.requireNonNull(agentId, "agentId");
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT config FROM pulse_agent_revisions WHERE agent_id = ? AND revision = ?"
                : "SELECT config FROM pulse_agent_revisions WHERE agent_id = ? AND revision = ? AND org_id = ?";
        String configJson;
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setInt(2, revisionNumber);
            if (!bypass) {
                ps.setString(3, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // Thrown inside the try, but as an unchecked exception it escapes the
                    // SQLException handler unchanged.
                    throw new IllegalArgumentException("Revision " + revisionNumber + " not found for agent " + agentId);
                }
                configJson = rs.getString("config");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to read revision: " + revisionNumber, e);
        }
        PulseAgentConfig restored;
        try {
            // Parsed before update() is called, so a malformed revision fails without stopping the
            // agent.
            restored = MAPPER.readValue(configJson, PulseAgentConfig.class);
        } catch (Exception e) {
            throw new RuntimeException("Revision " + revisionNumber + " has a malformed config", e);
        }
        // Goes through the full update path: self-loop check, stop, commit, topic creation, a new
        // revision and restart.
        update(agentId, restored);
        // Mark this as a rollback in the audit trail
        boolean labelBypass = OrgContext.isBypassed();
        String orgId = OrgContext.currentOrDefault();
        String labelSql = labelBypass
                ? "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ?)"
                : "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND org_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ? AND org_id = ?)";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(labelSql)) {
            ps.setString(1, "rollback to " + revisionNumber);
            ps.setString(2, agentId);
            if (labelBypass) {
                ps.setString(3, agentId);
            } else {
                ps.setString(3, orgId);
                ps.setString(4, agentId);
                ps.setString(5, orgId);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            // Logged at debug level only; a rollback with an unlabelled revision is still a
            // completed restore.
            log.debug("Could not label rollback revision: {}", e.getMessage());
        }
        log.info("Agent {} rolled back to revision {}", agentId, revisionNumber);
    }

    // ─── Internal helpers ───────────────────

    private PulseAgentConfig loadConfig(String agentId) {
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT config FROM pulse_agents WHERE id = ?"
                : "SELECT config FROM pulse_agents WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) {
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    String configJson = rs.getString("config");
                    // A parse failure is caught below like a SQL failure, so a corrupt row also
                    // returns null.
                    return MAPPER.readValue(configJson, PulseAgentConfig.class);
                }
            }
        } catch (Exception e) {
            log.error("Failed to load agent config for {}", agentId, e);
        }
        return null;
    }

    private void updateStatus(String agentId, String status) {
        // If a lifecycle manager is wired, dispatch via forceTransition.
        AgentLifecycleManager lifecycle = this.lifecycleManager;
        if (lifecycle != null) {
            AgentState target = AgentState.fromWire(status);
            // True means the lifecycle manager handled the change, and no direct write happens.
            if (lifecycle.forceTransition(agentId, target, "updateStatus", "system")) {
                return;
            }
            // Fall through to a direct DB write if the transition was refused.
        }
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "UPDATE pulse_agents SET status = ? WHERE id = ?"
                : "UPDATE pulse_agents SET status = ? WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, agentId);
            if (!bypass) {
                ps.setString(3, OrgContext.currentOrDefault());
            }
            // The number of rows updated is not checked; an unmatched id is silent, and only SQL
            // errors are logged.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to update agent status for {}", agentId, e);
        }
    }

}
