package com.cydato.pulse.pipeline;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.PipelineWebhookSourceMounter;
import com.cydato.pulse.persistence.stores.AuditStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks pipeline lifecycle state transitions in the persistence store
 * and provides a resumer that walks pipelines left in {@code RUNNING} /
 * {@code DEPLOYING}.
 *
 * Each transition writes to both:
 * <ul>
 *   <li>{@code pulse_pipelines.lifecycle_state} + {@code last_state_changed_at}</li>
 *   <li>the audit log (best-effort)</li>
 * </ul>
 *
 * <h3>Concurrency</h3>
 * <p>
 * A transition with an expected source state reads the current state and
 * updates the row inside one transaction; if the current state doesn't
 * match, the transition is rejected instead of overwriting.
 *
 * <h3>Resume</h3>
 * <p>
 * {@link #resumeAll} scans every persisted pipeline for
 * {@code lifecycle_state ∈ {RUNNING, DEPLOYING}} and redeploys them
 * concurrently via the supplied {@link PipelineRedeployer}.
 * <p>
 * <b>Failures don't abort the resume.</b> If a single pipeline fails to
 * redeploy, we:
 * <ol>
 *   <li>Flip that pipeline to FAILED with a descriptive reason</li>
 *   <li>Log a warning</li>
 *   <li>Continue with the rest of the list</li>
 * </ol>
 * <p>
 * <b>State-transition sweep: {@link #sweepStuckTransitions}</b>
 * identifies DEPLOYING and STOPPING pipelines whose last state change is
 * older than {@link #STUCK_TRANSITION_THRESHOLD} (or has no parseable
 * timestamp) and flips them to FAILED with reason
 * {@code jvm_exit_during_transition}.
 */
public final class PipelineLifecycleManager {

    private static final Logger log = LoggerFactory.getLogger(PipelineLifecycleManager.class);

    /** Canonical state wire names. */
    public enum State {
        DRAFT("draft"),
        DEPLOYING("deploying"),
        RUNNING("running"),
        STOPPING("stopping"),
        STOPPED("stopped"),
        FAILED("failed");

        private final String wire;
        State(String wire) { this.wire = wire; }

        /** Wire name persisted in {@code pulse_pipelines.lifecycle_state}. */
        public String wire() { return wire; }

        /** Inverse of {@link #wire()}; tolerant of unknown strings → DRAFT. */
        public static State fromWire(String s) {
            // A null wire value maps to DRAFT, the same fallback used for unrecognised strings.
            if (s == null) return DRAFT;
            // Input is trimmed and lower-cased with Locale.ROOT, so " RUNNING " matches "running"
            // and the default locale's case rules cannot change the comparison.
            String norm = s.trim().toLowerCase(Locale.ROOT);
            for (State v : values()) if (v.wire.equals(norm)) return v;
            return DRAFT;
        }
    }

    /**
     * A single shared mapper is used from every resume worker thread. Jackson's ObjectMapper is
     * thread-safe once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Default resume parallelism. {@link #resumeAll} fans pipeline
     *  redeploy across this many concurrent workers. Override via the
     *  5-arg constructor. */
    public static final int DEFAULT_RESUME_PARALLELISM = 8;

    private final DataSource dataSource;
    private final PulseAgentManager agentManager;
    private final AuditStore auditLog;
    private final PipelineWebhookSourceMounter webhookMounter;
    private final int resumeParallelism;

    /**
     * @param dataSource       Pulse persistence DataSource
     * @param agentManager     agent lookup for resume redeploy
     * @param auditLog         audit trail for transitions (required)
     * @param webhookMounter   webhook routing table (nullable)
     */
    public PipelineLifecycleManager(DataSource dataSource, PulseAgentManager agentManager,
                                    AuditStore auditLog, PipelineWebhookSourceMounter webhookMounter) {
        this(dataSource, agentManager, auditLog, webhookMounter, DEFAULT_RESUME_PARALLELISM);
    }

    /**
     * @param resumeParallelism number of concurrent workers for
     *                          resume. Must be positive. Set to 1 for
     *                          deterministic dispatch.
     */
    public PipelineLifecycleManager(DataSource dataSource, PulseAgentManager agentManager,
                                    AuditStore auditLog,
                                    PipelineWebhookSourceMounter webhookMounter,
                                    int resumeParallelism) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.webhookMounter = webhookMounter; // nullable
        // The value sizes the fixed resume thread pool, which needs at least one thread, so zero
        // and negative values are rejected here.
        if (resumeParallelism <= 0) {
            throw new IllegalArgumentException("resumeParallelism must be positive, got " + resumeParallelism);
        }
        this.resumeParallelism = resumeParallelism;
    }

    /**
     * Transition the pipeline from {@code from} to {@code to}.
     * <p>
     * If {@code from} doesn't match the current persisted state, the call
     * no-ops (returns false). If {@code from} is {@code null}, the
     * transition is unconditional.
     *
     * @param pipelineId pipeline id (PK on {@code pulse_pipelines})
     * @param from       expected current state, or {@code null} for unconditional
     * @param to         target state
     * @param reason     operator-readable reason; written to
     *                   {@code last_failure_reason} only when {@code to=FAILED}
     * @param actor      who initiated the transition (blank → "system");
     *                   recorded to {@code state_changed_by} + audit log
     * @return true if the transition applied; false on state mismatch,
     *         pipeline-not-found or SQL failure
     */
    public boolean transition(String pipelineId, State from, State to, String reason, String actor) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(to, "toState");
        String safeReason = reason == null ? "" : reason;
        String safeActor = (actor == null || actor.isBlank()) ? "system" : actor;
        // The timestamp is taken once, before the connection opens, and stored in
        // Instant.toString() ISO-8601 form. parseLastChangedAt reads that form back with
        // Instant.parse.
        String now = Instant.now().toString();

        try (Connection c = dataSource.getConnection()) {
            // The caller's autocommit mode is saved so it can be put back after the commit.
            boolean prevAuto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                // Only flip if the current persisted state matches `from`.
                // null = unconditional.
                if (from != null) {
                    String current = readCurrentState(c, pipelineId);
                    if (current == null) {
                        // pipeline row gone — nothing to transition
                        c.rollback();
                        return false;
                    }
                    if (!from.wire().equals(current)) {
                        log.debug("Pipeline {} transition {} → {} rejected: current state is '{}'",
                                pipelineId, from.wire(), to.wire(), current);
                        c.rollback();
                        return false;
                    }
                }

                // Apply the state change. last_failure_reason only meaningful
                // for FAILED — clear it on every other transition.
                String sql;
                // The two statements differ in placeholder count. For FAILED, the reason binds at
                // 4 and the id at 5; otherwise the id binds at 4. An expected state binds last. Keep
                // the setString indexes below in step with these strings.
                if (to == State.FAILED) {
                    sql = "UPDATE pulse_pipelines SET lifecycle_state = ?, last_state_changed_at = ?, "
                            + "    state_changed_by = ?, last_failure_reason = ? WHERE id = ?";
                } else {
                    sql = "UPDATE pulse_pipelines SET lifecycle_state = ?, last_state_changed_at = ?, "
                            + "    state_changed_by = ?, last_failure_reason = NULL WHERE id = ?";
                }
                // With an expected state, the row must still hold it when the UPDATE runs.
                if (from != null) sql += " AND lifecycle_state = ?";
                int rows;
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setString(1, to.wire());
                    ps.setString(2, now);
                    ps.setString(3, safeActor);
                    if (to == State.FAILED) {
                        ps.setString(4, safeReason);
                        ps.setString(5, pipelineId);
                    } else {
                        ps.setString(4, pipelineId);
                    }
                    if (from != null) ps.setString(to == State.FAILED ? 6 : 5, from.wire());
                    rows = ps.executeUpdate();
                }
                // Zero rows means no row has this id, or its state changed after the read. The
                // unconditional path (from == null) only learns of a missing row here, because it
                // skips the read.
                if (rows == 0) {
                    c.rollback();
                    return false;
                }

                c.commit();
                c.setAutoCommit(prevAuto);
            } catch (SQLException e) {
                // A failed rollback is swallowed so the original SQLException reaches the outer
                // catch, which logs it and returns false.
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            }
        } catch (SQLException e) {
            log.error("Pipeline {} transition to {} failed: {}", pipelineId, to.wire(), e.getMessage(), e);
            return false;
        }

        // Audit log write — best-effort. Persisted state already flipped
        // above; an audit-store hiccup must not retroactively mark the
        // transition as failed.
        try {
            // For example, from=DEPLOYING, to=RUNNING, reason "boot resume succeeded" gives action
            // PIPELINE_LIFECYCLE_RUNNING and detail "deploying -> running (boot resume
            // succeeded)". An unconditional transition shows "?" as the source.
            String action = "PIPELINE_LIFECYCLE_" + to.name();
            String detail = (from == null ? "?" : from.wire()) + " -> " + to.wire()
                    + (safeReason.isEmpty() ? "" : " (" + safeReason + ")");
            auditLog.record(safeActor, action, "pipeline:" + pipelineId, true, detail);
        } catch (Exception e) {
            log.warn("Pipeline {} audit-log write failed (state change still persisted): {}",
                    pipelineId, e.getMessage());
        }
        return true;
    }

    /**
     * Returns the raw column text, or null when no row matches. A row whose lifecycle_state is SQL
     * NULL also yields null, and transition treats it the same as a missing row.
     */
    private String readCurrentState(Connection c, String pipelineId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT lifecycle_state FROM pulse_pipelines WHERE id = ?")) {
            ps.setString(1, pipelineId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return rs.getString(1);
            }
        }
    }

    /**
     * Read the persisted state without mutating anything. Returns
     * {@link State#DRAFT} when the row is missing, carries an unknown
     * state, or the read fails.
     */
    public State getState(String pipelineId) {
        try (Connection c = dataSource.getConnection()) {
            String wire = readCurrentState(c, pipelineId);
            return wire == null ? State.DRAFT : State.fromWire(wire);
        } catch (SQLException e) {
            log.warn("Read state for {} failed: {}", pipelineId, e.getMessage());
            return State.DRAFT;
        }
    }

    /** Threshold past which a DEPLOYING or STOPPING pipeline is treated
     *  as stuck. */
    public static final Duration STUCK_TRANSITION_THRESHOLD = Duration.ofMinutes(5);

    /**
     * Stuck-state sweep — flips DEPLOYING and STOPPING pipelines whose
     * last state change is older than {@link #STUCK_TRANSITION_THRESHOLD}
     * to FAILED with reason {@code jvm_exit_during_transition}.
     *
     * @return count of pipelines flipped to FAILED.
     */
    public int sweepStuckTransitions() {
        final String sql = "SELECT id, name, lifecycle_state, last_state_changed_at "
                + "FROM pulse_pipelines WHERE lifecycle_state IN ('deploying', 'stopping')";
        int flipped = 0;
        // 5 minutes is 300000 ms.
        long thresholdMs = STUCK_TRANSITION_THRESHOLD.toMillis();
        long now = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // Each flip goes through transition(), which opens its own connection while this
            // result set's connection is still open. A sweep therefore holds two pooled
            // connections at once.
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                String lastAt = rs.getString("last_state_changed_at");
                long lastMs = parseLastChangedAt(lastAt);
                // Rows changed within the last 300000 ms are left alone. A change 120000 ms ago is
                // skipped; one 400000 ms ago is flipped.
                if (lastMs != 0L && now - lastMs < thresholdMs) continue;
                // lastMs == 0 means the row was written without a parseable
                // timestamp (or the column is null) — flip it too.
                boolean applied = transition(id, State.fromWire(rs.getString("lifecycle_state")),
                        State.FAILED, "jvm_exit_during_transition", "system");
                // Only applied flips are counted. The state shown in the log comes from the
                // SELECT, so it is the pre-flip value.
                if (applied) {
                    log.warn("Pipeline {} ({}) was stuck in '{}' for >{}s — flipped to FAILED "
                                    + "with reason jvm_exit_during_transition",
                            name, id, rs.getString("lifecycle_state"),
                            STUCK_TRANSITION_THRESHOLD.toSeconds());
                    flipped++;
                }
            }
        } catch (SQLException e) {
            log.warn("sweepStuckTransitions read failed: {}", e.getMessage());
        }
        return flipped;
    }

    /** Parse the {@code last_state_changed_at} ISO-8601 timestamp to epoch
     *  millis. Returns 0 on null / unparseable input so the caller treats
     *  it as overdue. */
    private static long parseLastChangedAt(String at) {
        // Null, blank, or non-ISO text (such as raw epoch digits) all return 0, which the sweep
        // treats as overdue.
        if (at == null || at.isBlank()) return 0L;
        try {
            return Instant.parse(at).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    // =========================================================
    // Resume
    // =========================================================

    /**
     * Callback into the runtime layer used during resume. Each pipeline
     * persisted as {@code RUNNING} or {@code DEPLOYING} is replayed through
     * this callback to reconstruct its executor.
     */
    @FunctionalInterface
    public interface PipelineRedeployer {
        /** Re-deploy the pipeline. Throw to flip the row to FAILED with
         *  the exception's message recorded as {@code last_failure_reason}. */
        void redeploy(PipelineSnapshot snapshot) throws Exception;
    }

    /**
     * Snapshot of a persisted pipeline — passed to the
     * {@link PipelineRedeployer} so it can reconstruct the spec.
     *
     * @param id                pipeline id (PK)
     * @param name              human-friendly name
     * @param orgId             tenant tag
     * @param agentIds          agent ids parsed from the {@code agent_ids} column
     * @param graph             full graph JSON parsed to a nested map
     * @param persistedState    persisted state when the snapshot was read
     */
    public record PipelineSnapshot(
            String id,
            String name,
            String orgId,
            List<String> agentIds,
            Map<String, Object> graph,
            State persistedState) {}

    /**
     * Result of a resume pass.
     *
     * @param resumedNames pipelines that successfully redeployed
     * @param failed       pipelines that failed to redeploy, with the
     *                     failure reason
     */
    public record ResumeSummary(
            List<String> resumedNames,
            List<FailedPipeline> failed) {
        public int restoredCount() { return resumedNames.size(); }
        public int failedCount() { return failed.size(); }
        /** One-line summary string for the log. */
        public String toLogLine() {
            StringBuilder sb = new StringBuilder();
            sb.append("Resumed ").append(restoredCount()).append(" pipelines");
            if (!resumedNames.isEmpty()) {
                sb.append(": ");
                for (int i = 0; i < resumedNames.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(resumedNames.get(i));
                }
            }
            sb.append("; Failed ").append(failedCount()).append(" pipelines");
            if (!failed.isEmpty()) {
                sb.append(": ");
                for (int i = 0; i < failed.size(); i++) {
                    if (i > 0) sb.append(", ");
                    FailedPipeline f = failed.get(i);
                    sb.append(f.name()).append(" (").append(f.reason()).append(")");
                }
            }
            return sb.toString();
        }
    }

    /** A pipeline that didn't come back. */
    public record FailedPipeline(String id, String name, String reason) {}

    /**
     * Walk every persisted pipeline whose state is {@code RUNNING} or
     * {@code DEPLOYING} and redeploy it through the supplied callback.
     *
     * <p>Redeploy fans out across up to {@link #resumeParallelism} workers.
     * Each pipeline transitions to {@code RUNNING} or {@code FAILED}
     * independently — failures don't cascade.
     *
     * <p>The order within the resulting lists is non-deterministic
     * (depends on which task completes first).
     *
     * @param redeploy callback that performs the actual redeploy. Must be
     *                 thread-safe — it can be invoked concurrently from
     *                 up to {@code resumeParallelism} threads.
     * @return summary for the log
     */
    public ResumeSummary resumeAll(PipelineRedeployer redeploy) {
        Objects.requireNonNull(redeploy, "redeploy");
        List<PipelineSnapshot> candidates = readResumeCandidates();
        if (candidates.isEmpty()) {
            log.info("Pipeline lifecycle resume: 0 pipelines to resume");
            return new ResumeSummary(List.of(), List.of());
        }

        // The pool never exceeds the candidate count. For example, 3 candidates with parallelism 8
        // start 3 threads. Daemon threads cannot keep the JVM alive if a redeploy hangs.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(resumeParallelism, candidates.size()),
                r -> { Thread t = new Thread(r, "pipeline-resume"); t.setDaemon(true); return t; });
        // Workers append concurrently, so both result lists are synchronized.
        List<String> resumedIds = Collections.synchronizedList(new ArrayList<>());
        List<FailedPipeline> failedList = Collections.synchronizedList(new ArrayList<>());
        // This counter is read only for the interrupted-resume log line.
        AtomicInteger inFlight = new AtomicInteger(candidates.size());

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PipelineSnapshot snap : candidates) {
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    // The unconditional flip rewrites last_state_changed_at, so
                    // sweepStuckTransitions treats this row as fresh for the next 5 minutes. A
                    // RUNNING row also passes through DEPLOYING before the guarded DEPLOYING →
                    // RUNNING step.
                    transition(snap.id(), null, State.DEPLOYING, "boot resume started", "system");
                    redeploy.redeploy(snap);
                    if (transition(snap.id(), State.DEPLOYING, State.RUNNING, "boot resume succeeded", "system")) {
                        resumedIds.add(snap.name() == null ? snap.id() : snap.name());
                    } else {
                        failedList.add(new FailedPipeline(snap.id(),
                                snap.name() == null ? snap.id() : snap.name(),
                                "running transition not applied"));
                    }
                } catch (Throwable t) {
                    // A message-less exception is recorded by its simple class name, e.g.
                    // "NullPointerException".
                    String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                    log.warn("Pipeline {} ({}) failed to resume: {}", snap.id(), snap.name(), msg);
                    // The FAILED flip is unconditional so it lands whatever state the row reached
                    // before the failure.
                    transition(snap.id(), null, State.FAILED, "boot resume: " + msg, "system");
                    failedList.add(new FailedPipeline(snap.id(),
                            snap.name() == null ? snap.id() : snap.name(), msg));
                } finally {
                    inFlight.decrementAndGet();
                }
            }, pool));
        }

        // The 5-minute bound covers the whole fan-out, not each pipeline. On timeout, the summary
        // holds only the tasks that finished. The pool then gets 5 s to drain before shutdownNow
        // interrupts the remaining workers.
        try {
            // 5-minute upper bound on the whole resume fan-out.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(5, TimeUnit.MINUTES);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            log.warn("Pipeline resume interrupted with {} still in flight", inFlight.get());
        } catch (ExecutionException | TimeoutException e) {
            log.warn("Pipeline resume did not complete cleanly: {}", e.getMessage());
        } finally {
            pool.shutdown();
            try {
                if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
            } catch (InterruptedException ie) {
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // The copies are taken after the pool shutdown, so the returned summary does not change if
        // a straggling worker appends later.
        ResumeSummary summary = new ResumeSummary(List.copyOf(resumedIds), List.copyOf(failedList));
        log.info("Pipeline lifecycle resume: {}", summary.toLogLine());
        return summary;
    }

    /**
     * Rows are submitted in query order, but completion order is still non-deterministic. Any
     * SQLException from the ordered query, not just a dialect error, triggers the unordered retry.
     */
    private List<PipelineSnapshot> readResumeCandidates() {
        List<PipelineSnapshot> out = new ArrayList<>();
        // ORDER BY last_state_changed_at gives a stable, time-ordered
        // resume; rows without a timestamp come last.
        String sql = "SELECT id, name, org_id, agent_ids, graph_json, lifecycle_state "
                + "FROM pulse_pipelines WHERE lifecycle_state IN ('running', 'deploying') "
                + "ORDER BY last_state_changed_at NULLS LAST";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Unparseable agent_ids or graph_json does not drop the pipeline. The redeployer
                // receives an empty list or map instead.
                List<String> agentIds = parseAgentIds(rs.getString("agent_ids"));
                Map<String, Object> graph = parseGraph(rs.getString("graph_json"));
                out.add(new PipelineSnapshot(
                        rs.getString("id"),
                        rs.getString("name"),
                        rs.getString("org_id"),
                        agentIds,
                        graph,
                        State.fromWire(rs.getString("lifecycle_state"))));
            }
        } catch (SQLException e) {
            out.clear();
            // NULLS LAST is not supported by every dialect; fall back to
            // the query without an ORDER BY.
            try (Connection c1 = dataSource.getConnection();
                 PreparedStatement ps1 = c1.prepareStatement(
                         "SELECT id, name, org_id, agent_ids, graph_json, lifecycle_state "
                                 + "FROM pulse_pipelines WHERE lifecycle_state IN ('running', 'deploying')");
                 ResultSet rs1 = ps1.executeQuery()) {
                while (rs1.next()) {
                List<String> agentIds = parseAgentIds(rs1.getString("agent_ids"));
                Map<String, Object> graph = parseGraph(rs1.getString("graph_json"));
                out.add(new PipelineSnapshot(
                        rs1.getString("id"),
                        rs1.getString("name"),
                        rs1.getString("org_id"),
                        agentIds,
                        graph,
                        State.fromWire(rs1.getString("lifecycle_state"))));
                }
            } catch (SQLException retryEx) {
                log.error("Pipeline lifecycle resume: candidate read failed", retryEx);
            }
        }
        return out;
    }

    /**
     * Blank or invalid input yields an immutable empty list. parseGraph returns a mutable
     * LinkedHashMap instead.
     */
    private static List<String> parseAgentIds(String json) {
        if (json == null || json.isBlank()) return List.of();
        try {
            return MAPPER.readValue(json, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    private static Map<String, Object> parseGraph(String json) {
        if (json == null || json.isBlank()) return new LinkedHashMap<>();
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /** Convenience accessor — resume callbacks usually want this. */
    public PulseAgentManager agentManager() { return agentManager; }

    /** Accessor for the webhook mount table. Nullable. */
    public PipelineWebhookSourceMounter webhookMounter() { return webhookMounter; }
}
