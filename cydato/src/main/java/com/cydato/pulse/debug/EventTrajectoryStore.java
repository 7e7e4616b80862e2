/*
 * Keeps a record of each pipeline event's path through its nodes, one table row per trajectory,
 * over a single shared JDBC connection. The constructor creates the table and indexes unless the
 * backend is Postgres. recordReplay redacts the hops, takes the time span from the first and last
 * hop, and stores the hops as a JSON array. recent and get read rows back: recent only counts the
 * hops, while get rebuilds every hop through fromMap. diff and purge are built on those reads and
 * on plain deletes, and SQL failures outside schema setup are logged and turned into null, empty,
 * zero or partial results instead of being thrown.
 */
package com.cydato.pulse.debug;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.exception.PulseConfigException;
import com.cydato.pulse.persistence.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists Event Trajectories over a JDBC connection.
 *
 * <p><b>Caps and purge.</b> {@link #purge(Duration, int)} removes
 * trajectories older than the given retention and trims each pipeline to at
 * most {@code maxPerPipeline} rows.
 */
public final class EventTrajectoryStore {

    private static final Logger log = LoggerFactory.getLogger(EventTrajectoryStore.class);

    /**
     * One mapper is shared by every instance; record uses it to serialise hop maps, and
     * readSummary and readFull use it to parse them back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Parses the stored blob as a list of string-keyed maps, the same shape that NodeHop.toMap
     * produces.
     */
    private static final TypeReference<List<Map<String, Object>>> HOP_LIST_TYPE =
        new TypeReference<>() {};

    /**
     * Used only by the no-argument purge overload, as is the retention below.
     */
    public static final int DEFAULT_MAX_PER_PIPELINE = 1_000;
    public static final Duration DEFAULT_RETENTION = Duration.ofDays(7);

    /**
     * Every method uses this one connection, and nothing in this class closes it, so the caller
     * keeps ownership of it.
     */
    private final Connection connection;

    public EventTrajectoryStore(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
        // Schema setup runs during construction, so a DDL failure surfaces as a
        // PulseConfigException from the constructor itself.
        initSchema();
    }

    private boolean isPostgres() {
        // Detection by the dialect's backend id rather than the raw product name.
        try {
            // Any exception here, including one from the metadata call, yields false, so
            // initSchema then runs the generic DDL.
            return "postgresql".equals(
                SqlDialect.forProduct(
                    connection.getMetaData().getDatabaseProductName()).backend());
        } catch (Exception e) {
            return false;
        }
    }

    private void initSchema() {
        // The DDL below is not Postgres-flavoured (CLOB), so it is skipped there.
        if (isPostgres()) return;
        try (Statement stmt = connection.createStatement()) {
            // IF NOT EXISTS lets a second store built on the same database reuse the table. Times
            // are epoch-millisecond BIGINTs so that ordering and purge compare them as numbers;
            // created_at holds an Instant.toString text.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_event_trajectories (
                      trajectory_id         VARCHAR(64) PRIMARY KEY,
                      event_id              VARCHAR(64) NOT NULL,
                      pipeline_id           VARCHAR(64) NOT NULL,
                      user_id               VARCHAR(128),
                      started_at_millis     BIGINT NOT NULL,
                      ended_at_millis       BIGINT NOT NULL,
                      outcome               VARCHAR(32),
                      original_trajectory_id VARCHAR(64),
                      replay_mode           VARCHAR(16),
                      trajectory_json       CLOB NOT NULL,
                      created_at            VARCHAR(64) NOT NULL
                    )
                """);
            // Matches the pipeline filter with newest-first ordering that recent and capPipeline
            // use.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_event_trajectories_pipeline_started
                    ON pulse_event_trajectories (pipeline_id, started_at_millis DESC)
                """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_event_trajectories_event
                    ON pulse_event_trajectories (event_id)
                """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_event_trajectories_original
                    ON pulse_event_trajectories (original_trajectory_id)
                """);
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to initialize event trajectory store", e);
        }
    }

    public String record(String pipelineId, String eventId, String userId,
                         List<NodeHop> hops, String outcome) {
        // A live run gets an id of "tj-" plus a random UUID, 39 characters in all, which fits
        // VARCHAR(64), and it has no original trajectory or replay mode.
        return recordReplay("tj-" + UUID.randomUUID(), pipelineId, eventId, userId, hops, outcome,
                null, null);
    }

    /**
     * Records a trajectory under {@code trajectoryId}, optionally linked back to the trajectory it
     * replays.
     * {@code originalTrajectoryId} may be null for live executions.
     */
    public String recordReplay(String trajectoryId, String pipelineId, String eventId, String userId,
                               List<NodeHop> hops, String outcome,
                               String originalTrajectoryId, String replayMode) {
        // userId, outcome, originalTrajectoryId and replayMode may be null; a null outcome is
        // stored as "ok".
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(hops, "hops");
        // The id comes from the caller rather than the database. It is returned even when the
        // insert below fails and is only logged, so get() can return null for it.
        List<NodeHop> scrubbed = scrubHops(hops);
        // The span assumes the hops are in time order: it starts at the first hop's start and ends
        // at the last hop's end. With no hops the start is now and the end is 0, so readSummary
        // later reports a duration of 0.
        long startedAt = scrubbed.isEmpty() ? Instant.now().toEpochMilli()
                                            : scrubbed.get(0).startedAtMillis();
        long endedAt = scrubbed.isEmpty() ? 0
                                          : scrubbed.get(scrubbed.size() - 1).endedAtMillis();
        String json;
        try {
            // Going through toMap makes the JSON use the same keys that fromMap reads back.
            List<Map<String, Object>> mapped = new ArrayList<>(scrubbed.size());
            for (NodeHop h : scrubbed) mapped.add(h.toMap());
            json = MAPPER.writeValueAsString(mapped);
        } catch (Exception e) {
            // The row is still written with "[]", so get returns no hops, while the start and end
            // columns still reflect the real hops.
            log.error("Failed to serialise trajectory hops; persisting empty array", e);
            json = "[]";
        }
        String sql = """
                INSERT INTO pulse_event_trajectories
                  (trajectory_id, event_id, pipeline_id, user_id,
                   started_at_millis, ended_at_millis, outcome,
                   original_trajectory_id, replay_mode,
                   trajectory_json, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, trajectoryId);
            ps.setString(2, eventId);
            ps.setString(3, pipelineId);
            ps.setString(4, userId);
            ps.setLong(5, startedAt);
            ps.setLong(6, endedAt);
            ps.setString(7, outcome == null ? "ok" : outcome);
            ps.setString(8, originalTrajectoryId);
            ps.setString(9, replayMode);
            ps.setString(10, json);
            // Wall-clock time of the insert, separate from the hop timestamps that ordering and
            // purging use.
            ps.setString(11, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Persistence failures are logged, not rethrown to the caller.
            log.error("Failed to insert trajectory for pipeline={}, event={}", pipelineId, eventId, e);
        }
        // Returned even when the insert failed; a later get on this id then yields null.
        return trajectoryId;
    }

    /** Redact every snapshot, LLM call and MCP call before persisting. */
    private static List<NodeHop> scrubHops(List<NodeHop> hops) {
        // Builds new hop copies and leaves the caller's list alone. Only the snapshot, prompt,
        // response, argument and result text passes through PiiRedactor; ids, timings, tokens,
        // cost, consensus and error are copied unchanged.
        List<NodeHop> out = new ArrayList<>(hops.size());
        for (NodeHop h : hops) {
            List<NodeHop.LlmCall> scrubbedLlm = new ArrayList<>(h.llmCalls().size());
            for (NodeHop.LlmCall c : h.llmCalls()) {
                scrubbedLlm.add(new NodeHop.LlmCall(
                    c.provider(), c.model(), c.promptTokens(), c.completionTokens(),
                    c.latencyMs(),
                    PiiRedactor.redact(c.prompt()),
                    PiiRedactor.redact(c.response()),
                    c.estimatedCostUsd()));
            }
            List<NodeHop.McpCall> scrubbedMcp = new ArrayList<>(h.mcpCalls().size());
            for (NodeHop.McpCall c : h.mcpCalls()) {
                scrubbedMcp.add(new NodeHop.McpCall(
                    c.pluginId(), c.toolName(),
                    PiiRedactor.redact(c.arguments()),
                    PiiRedactor.redact(c.result()),
                    c.success(), c.latencyMs()));
            }
            out.add(new NodeHop(h.nodeId(), h.label(), h.engine(),
                h.startedAtMillis(), h.endedAtMillis(), h.durationMs(),
                PiiRedactor.redact(h.inputSnapshot()),
                PiiRedactor.redact(h.outputSnapshot()),
                scrubbedLlm, scrubbedMcp, h.pvscConsensus(), h.error()));
        }
        return out;
    }

    /** Most-recent trajectories first. */
    public List<TrajectorySummary> recent(String pipelineId, int limit) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        // Clamps the row count to between 1 and 5,000: a limit of 0 or -3 becomes 1, and 10,000
        // becomes 5,000.
        int cap = Math.max(1, Math.min(limit, 5_000));
        String sql = """
                SELECT trajectory_id, event_id, pipeline_id, user_id,
                       started_at_millis, ended_at_millis, outcome,
                       original_trajectory_id, replay_mode, trajectory_json
                FROM pulse_event_trajectories
                WHERE pipeline_id = ?
                ORDER BY started_at_millis DESC
                LIMIT ?
                """;
        // If a read fails partway through, the rows collected so far are still returned.
        List<TrajectorySummary> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setInt(2, cap);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each summary parses the whole JSON blob just to count its hops.
                    out.add(readSummary(rs));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to load recent trajectories for pipeline={}", pipelineId, e);
        }
        return out;
    }

    /** Full trajectory including every NodeHop record. */
    public Trajectory get(String trajectoryId) {
        Objects.requireNonNull(trajectoryId, "trajectoryId");
        String sql = """
                SELECT trajectory_id, event_id, pipeline_id, user_id,
                       started_at_millis, ended_at_millis, outcome,
                       original_trajectory_id, replay_mode, trajectory_json
                FROM pulse_event_trajectories
                WHERE trajectory_id = ?
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, trajectoryId);
            try (ResultSet rs = ps.executeQuery()) {
                // trajectory_id is the primary key, so at most one row matches.
                if (rs.next()) return readFull(rs);
            }
        } catch (SQLException e) {
            log.error("Failed to load trajectory {}", trajectoryId, e);
        }
        // Reached both when no row matches and when the query fails, and callers cannot tell these
        // two cases apart.
        return null;
    }

    /**
     * Delete trajectories older than {@code retention} and trim each pipeline
     * to the most-recent {@code maxPerPipeline} rows.
     *
     * @return total rows deleted across both passes
     */
    public int purge(Duration retention, int maxPerPipeline) {
        // Age is measured by started_at_millis, not created_at. With the 7-day default, a row
        // whose first hop started 8 days ago is deleted.
        long cutoff = Instant.now().minus(retention).toEpochMilli();
        int totalDeleted = 0;
        try (PreparedStatement byAge = connection.prepareStatement(
                "DELETE FROM pulse_event_trajectories WHERE started_at_millis < ?")) {
            byAge.setLong(1, cutoff);
            totalDeleted += byAge.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to purge old trajectories", e);
        }
        // Per-pipeline cap.
        List<String> pipelines = new ArrayList<>();
        // Pipelines are listed after the age pass, so a pipeline that the age pass emptied is not
        // visited.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT DISTINCT pipeline_id FROM pulse_event_trajectories");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) pipelines.add(rs.getString(1));
        } catch (SQLException e) {
            log.error("Failed to list pipelines for purge", e);
            // If listing fails, only the count from the age pass is returned.
            return totalDeleted;
        }
        // Each pipeline is capped with its own select and delete. No transaction is opened here,
        // so rows inserted in between can shift the cutoff.
        for (String pipelineId : pipelines) {
            totalDeleted += capPipeline(pipelineId, maxPerPipeline);
        }
        return totalDeleted;
    }

    /**
     * With maxPerPipeline 1000, OFFSET 1000 picks the start time of the 1001st newest row, and
     * that row plus every older one is deleted. Rows that share that exact start time are deleted
     * even when they fall within the newest 1000, so fewer than the cap can remain. A cap of 0 or
     * below selects the newest row, which deletes the whole pipeline.
     */
    private int capPipeline(String pipelineId, int maxPerPipeline) {
        // Find the cut-off row: skip maxPerPipeline newest, then that row and
        // everything older is deleted.
        String selectCutoff = """
                SELECT started_at_millis FROM pulse_event_trajectories
                WHERE pipeline_id = ?
                ORDER BY started_at_millis DESC
                LIMIT 1 OFFSET ?
                """;
        Long cutoff = null;
        try (PreparedStatement ps = connection.prepareStatement(selectCutoff)) {
            ps.setString(1, pipelineId);
            ps.setInt(2, Math.max(0, maxPerPipeline));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) cutoff = rs.getLong(1);
            }
        } catch (SQLException e) {
            log.error("Failed to compute cap cutoff for pipeline={}", pipelineId, e);
            return 0;
        }
        // A null cutoff means the offset found no row, that is, the pipeline has at most
        // maxPerPipeline rows.
        if (cutoff == null) return 0;  // at most maxPerPipeline rows
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM pulse_event_trajectories WHERE pipeline_id = ? AND started_at_millis <= ?")) {
            ps.setString(1, pipelineId);
            ps.setLong(2, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to cap pipeline={}", pipelineId, e);
            return 0;
        }
    }

    /** Convenience overload using defaults (7d retention, 1k cap per pipeline). */
    public int purge() { return purge(DEFAULT_RETENTION, DEFAULT_MAX_PER_PIPELINE); }

    /** Total trajectories stored. */
    public long size() {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pulse_event_trajectories")) {
            // Returns 0 on failure, the same value as for an empty table.
            if (rs.next()) return rs.getLong(1);
        } catch (SQLException e) {
            log.error("Failed to count trajectories", e);
        }
        return 0;
    }

    private TrajectorySummary readSummary(ResultSet rs) throws SQLException {
        // hopCount stays 0 when the blob is null or cannot be parsed, so such a row looks like an
        // empty trajectory.
        int hopCount = 0;
        try {
            String json = rs.getString("trajectory_json");
            List<Map<String, Object>> hops = MAPPER.readValue(json, HOP_LIST_TYPE);
            hopCount = hops.size();
        } catch (Exception ignored) { /* leave 0 on parse error */ }
        long started = rs.getLong("started_at_millis");
        long ended = rs.getLong("ended_at_millis");
        return new TrajectorySummary(
            rs.getString("trajectory_id"),
            rs.getString("event_id"),
            rs.getString("pipeline_id"),
            rs.getString("user_id"),
            started, ended,
            ended > started ? ended - started : 0,
            rs.getString("outcome"),
            hopCount,
            rs.getString("original_trajectory_id"),
            rs.getString("replay_mode"));
    }

    private Trajectory readFull(ResultSet rs) throws SQLException {
        List<NodeHop> hops = new ArrayList<>();
        try {
            String json = rs.getString("trajectory_json");
            List<Map<String, Object>> raw = MAPPER.readValue(json, HOP_LIST_TYPE);
            // Hops parsed before a failing entry are kept. The error is caught below and only
            // logged, so a partly decoded trajectory is still returned.
            for (Map<String, Object> m : raw) hops.add(fromMap(m));
        } catch (Exception e) {
            log.warn("Failed to parse trajectory hops blob for {}",
                rs.getString("trajectory_id"), e);
        }
        return new Trajectory(
            rs.getString("trajectory_id"),
            rs.getString("event_id"),
            rs.getString("pipeline_id"),
            rs.getString("user_id"),
            rs.getLong("started_at_millis"),
            rs.getLong("ended_at_millis"),
            rs.getString("outcome"),
            rs.getString("original_trajectory_id"),
            rs.getString("replay_mode"),
            hops);
    }

    /**
     * Reconstruct a {@link NodeHop} from the map shape persisted in
     * {@code trajectory_json}. Inverse of {@link NodeHop#toMap()}.
     */
    @SuppressWarnings("unchecked")
    private static NodeHop fromMap(Map<String, Object> m) {
        // Jackson reads JSON integers as Integer or Long depending on their size, so the value
        // goes through Number. A non-numeric value throws ClassCastException, which readFull
        // catches.
        long started = ((Number) m.getOrDefault("startedAt", 0L)).longValue();
        long ended = ((Number) m.getOrDefault("endedAt", 0L)).longValue();
        // A missing durationMs is rebuilt from the timestamps: with start 100 and end 250 it
        // becomes 150, and with end at or before start it becomes 0.
        long duration = ((Number) m.getOrDefault("durationMs",
            ended > started ? ended - started : 0L)).longValue();

        List<NodeHop.LlmCall> llm = new ArrayList<>();
        Object llmList = m.get("llmCalls");
        // Entries that are not a list, or items that are not maps, are skipped silently rather
        // than failing the hop.
        if (llmList instanceof List<?> llmEntries) {
            for (Object o : llmEntries) {
                if (o instanceof Map<?, ?> mm) llm.add(llmFromMap((Map<String, Object>) mm));
            }
        }
        List<NodeHop.McpCall> mcp = new ArrayList<>();
        Object mcpList = m.get("mcpCalls");
        if (mcpList instanceof List<?> mcpEntries) {
            for (Object o : mcpEntries) {
                if (o instanceof Map<?, ?> mm) mcp.add(mcpFromMap((Map<String, Object>) mm));
            }
        }
        NodeHop.PvscConsensus consensus = null;
        Object cObj = m.get("pvscConsensus");
        if (cObj instanceof Map<?, ?> cMap) {
            Map<String, Object> cm = (Map<String, Object>) cMap;
            int accepts = ((Number) cm.getOrDefault("accepts", 0)).intValue();
            int rejects = ((Number) cm.getOrDefault("rejects", 0)).intValue();
            int quorum = ((Number) cm.getOrDefault("quorum", 0)).intValue();
            // Only a JSON boolean true counts; a missing key, a null or the string "true" all give
            // false.
            boolean committed = Boolean.TRUE.equals(cm.get("committed"));
            List<String> dissent = new ArrayList<>();
            Object d = cm.get("dissentReasons");
            if (d instanceof List<?> dissentEntries) {
                // String.valueOf turns a null reason into the text "null".
                for (Object x : dissentEntries) dissent.add(String.valueOf(x));
            }
            consensus = new NodeHop.PvscConsensus(accepts, rejects, quorum, committed, dissent);
        }
        // getOrDefault falls back only for absent keys. toMap always writes nodeId, label and
        // engine, so a stored null comes back as the text "null". Input, output and error go
        // through strOrNull, so they stay null.
        return new NodeHop(
            String.valueOf(m.getOrDefault("nodeId", "")),
            String.valueOf(m.getOrDefault("label", "")),
            String.valueOf(m.getOrDefault("engine", "")),
            started, ended, duration,
            strOrNull(m.get("input")),
            strOrNull(m.get("output")),
            llm, mcp, consensus,
            strOrNull(m.get("error")));
    }

    /**
     * Uses the same Number casts and defaults as fromMap; a missing cost reads as 0.0, and missing
     * token counts and latency read as 0.
     */
    private static NodeHop.LlmCall llmFromMap(Map<String, Object> m) {
        return new NodeHop.LlmCall(
            String.valueOf(m.getOrDefault("provider", "")),
            String.valueOf(m.getOrDefault("model", "")),
            ((Number) m.getOrDefault("promptTokens", 0)).intValue(),
            ((Number) m.getOrDefault("completionTokens", 0)).intValue(),
            ((Number) m.getOrDefault("latencyMs", 0)).longValue(),
            strOrNull(m.get("prompt")),
            strOrNull(m.get("response")),
            ((Number) m.getOrDefault("estimatedCostUsd", 0.0)).doubleValue());
    }

    private static NodeHop.McpCall mcpFromMap(Map<String, Object> m) {
        return new NodeHop.McpCall(
            String.valueOf(m.getOrDefault("pluginId", "")),
            String.valueOf(m.getOrDefault("toolName", "")),
            strOrNull(m.get("arguments")),
            strOrNull(m.get("result")),
            Boolean.TRUE.equals(m.get("success")),
            ((Number) m.getOrDefault("latencyMs", 0)).longValue());
    }

    private static String strOrNull(Object o) {
        // Unlike a bare String.valueOf, this keeps a null as null instead of turning it into
        // "null".
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Diff two trajectories. Walks {@code a} and {@code b} hop-by-hop in
     * parallel and returns a per-hop comparison plus the trajectory meta. If
     * one trajectory has more hops than the other, the missing side is
     * rendered as {@code null}.
     *
     * <p>Returns a structure of the form:
     * <pre>
     * {
     *   "a": {trajectoryId, eventId, outcome, durationMs},
     *   "b": {...},
     *   "rows": [
     *     {index, a: NodeHop map, b: NodeHop map, diverges: bool}
     *   ]
     * }
     * </pre>
     * If either trajectory is missing, an error map with
     * {@code missingA}/{@code missingB} flags is returned instead.
     */
    public Map<String, Object> diff(String trajectoryA, String trajectoryB) {
        // Both sides load through get, so a SQL error on either one is reported as that trajectory
        // being missing.
        Trajectory a = get(trajectoryA);
        Trajectory b = get(trajectoryB);
        if (a == null || b == null) {
            return Map.of(
                "error", "trajectory not found",
                "missingA", a == null,
                "missingB", b == null);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows run to the longer list. With 3 hops against 5, rows 3 and 4 have a null "a" side
        // and always diverge.
        int n = Math.max(a.hops().size(), b.hops().size());
        for (int i = 0; i < n; i++) {
            NodeHop ha = i < a.hops().size() ? a.hops().get(i) : null;
            NodeHop hb = i < b.hops().size() ? b.hops().get(i) : null;
            // A LinkedHashMap is used because the "a" or "b" value can be null, which Map.of
            // rejects, and it keeps the keys in insertion order.
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("index", i);
            row.put("a", ha == null ? null : ha.toMap());
            row.put("b", hb == null ? null : hb.toMap());
            row.put("diverges", diverges(ha, hb));
            rows.add(row);
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("a", Map.of(
            "trajectoryId", a.trajectoryId(),
            "eventId", a.eventId(),
            "outcome", a.outcome(),
            "durationMs", a.durationMs()));
        out.put("b", Map.of(
            "trajectoryId", b.trajectoryId(),
            "eventId", b.eventId(),
            "outcome", b.outcome(),
            "durationMs", b.durationMs()));
        out.put("rows", rows);
        return out;
    }

    /**
     * Only nodeId, output snapshot and error are compared. Label, input, timings and the LLM and
     * MCP calls are ignored, so a hop that differs only in latency is not marked as diverging.
     */
    private static boolean diverges(NodeHop a, NodeHop b) {
        if (a == null || b == null) return true;
        if (!Objects.equals(a.nodeId(), b.nodeId())) return true;
        if (!Objects.equals(a.outputSnapshot(), b.outputSnapshot())) return true;
        if (!Objects.equals(a.error(), b.error())) return true;
        return false;
    }
}
