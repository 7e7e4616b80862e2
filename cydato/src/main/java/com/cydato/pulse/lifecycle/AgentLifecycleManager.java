package com.cydato.pulse.lifecycle;

import com.cydato.pulse.agent.AgentState;
import com.cydato.pulse.persistence.stores.AuditStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns agent state transitions, the audit trail, the auto-recovery backoff
 * schedule, and the sweep that recovers agents orphaned mid-transition.
 *
 * <p>Holds state in two persistence tables:
 * <ul>
 *   <li><b>{@code pulse_agent_state_transitions}</b> — every applied
 *       transition recorded with an actor + reason.</li>
 *   <li><b>{@code pulse_agent_recovery_attempts}</b> — per agent, the
 *       recovery attempt count + last attempt timestamp so
 *       {@link #nextRecoveryAt} can hand back a wall-clock time past which
 *       the next retry is allowed.</li>
 * </ul>
 *
 * The transition-row and audit-log writes ({@link AuditStore#record}) are
 * best-effort, while the primary {@code status} update is wrapped in a SQL
 * transaction.
 */
public final class AgentLifecycleManager {

    private static final Logger log = LoggerFactory.getLogger(AgentLifecycleManager.class);

    /** Backoff: 1s → 4s → 16s → 60s → 300s, then {@link #BACKOFF_MAX_SECONDS}. */
    private static final long[] BACKOFF_SECONDS = {1, 4, 16, 60, 300};
    /**
     * Cap for attempts beyond the table: the sixth and every later failure waits 3600 s.
     */
    private static final long BACKOFF_MAX_SECONDS = 3600;

    /** Threshold past which a transient state (DEPLOYING / STOPPING) is
     * considered "stuck" by {@link #sweepStuckTransitions()}. */
    public static final Duration STUCK_TRANSITION_THRESHOLD = Duration.ofMinutes(5);

    private final DataSource dataSource;
    private final AuditStore auditLog;

    public AgentLifecycleManager(DataSource dataSource, AuditStore auditLog) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Apply {@code to} to {@code agentId} if the legal transition table
     * allows it. Returns true on success (or when the agent is already in
     * {@code to}); false when the agent is not found, its current state
     * differs from a non-null {@code from}, the transition is illegal, or
     * the update fails.
     *
     * <p>The state update runs inside a SQL transaction; the transition row
     * and audit-log entry are written afterwards on a best-effort basis.
     */
    public boolean transition(String agentId, AgentState from, AgentState to,
                              String reason, String actor) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(to, "to");
        // A null reason becomes "" and a blank actor becomes "system" before either reaches the
        // transition row or the audit log.
        final String safeReason = reason == null ? "" : reason;
        final String safeActor = (actor == null || actor.isBlank()) ? "system" : actor;
        // Taken before the transaction, so the recorded transitioned_at is when the call began.
        final String now = Instant.now().toString();

        AgentState observed;
        try (Connection c = dataSource.getConnection()) {
            // Auto-commit is turned off so the read and the UPDATE share one transaction. Every
            // early return rolls back and restores the caller's setting.
            boolean prev = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                observed = readCurrentState(c, agentId);
                if (observed == null) {
                    c.rollback();
                    c.setAutoCommit(prev);
                    return false;        // agent not found
                }
                // A null from skips this check; forceTransition relies on that.
                if (from != null && from != observed) {
                    log.debug("Agent {} transition {} -> {} rejected: current state is '{}'",
                              agentId, from, to, observed);
                    c.rollback();
                    c.setAutoCommit(prev);
                    return false;
                }
                // The legal table is checked before the no-op case. An agent already in the target
                // state returns true only when canTransition allows moving from that state to
                // itself.
                if (!AgentState.canTransition(observed, to)) {
                    log.warn("Agent {} transition {} -> {} is not in the legal table; rejecting (reason={})",
                             agentId, observed, to, safeReason);
                    c.rollback();
                    c.setAutoCommit(prev);
                    return false;
                }
                // No-op: current state already matches the destination.
                if (observed == to) {
                    c.rollback();
                    c.setAutoCommit(prev);
                    return true;
                }

                int rows;
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE pulse_agents SET status = ? WHERE id = ? AND status = ?")) {
                    ps.setString(1, to.wire());
                    ps.setString(2, agentId);
                    ps.setString(3, observed.wire());
                    rows = ps.executeUpdate();
                }
                // Zero rows means the agent row vanished or its state changed between the read and
                // the UPDATE.
                if (rows == 0) {
                    c.rollback();
                    c.setAutoCommit(prev);
                    return false;
                }
                c.commit();
                c.setAutoCommit(prev);
            } catch (SQLException e) {
                // A rollback failure is swallowed so the original exception is the one rethrown
                // and logged.
                try { c.rollback(); } catch (SQLException ignored) { }
                throw e;
            }
        } catch (SQLException e) {
            log.error("Agent {} transition to {} failed: {}", agentId, to, e.getMessage(), e);
            return false;
        }

        // --- best-effort writes outside the row transaction --------------

        recordTransitionRow(agentId, observed, to, safeReason, safeActor, now);
        // Runs after the commit on separate connections, so a failed transition row or audit write
        // never undoes the status change and the method still returns true.
        try {
            auditLog.record(safeActor, "AGENT_LIFECYCLE_" + to.name(),
                            "agent:" + agentId, true,
                            (observed == null ? "?" : observed.wire()) + " -> "
                                + to.wire() + (safeReason.isEmpty() ? "" : " (" + safeReason + ")"));
        } catch (Exception e) {
            log.debug("Agent {} audit-log write failed (transition still persisted): {}",
                      agentId, e.getMessage());
        }
        log.info("Agent {} state {} -> {} ({})",
                 agentId, observed == null ? "?" : observed.wire(), to.wire(), safeReason);
        return true;
    }

    /**
     * Transition without checking the expected source state. The legal
     * transition table still applies.
     */
    public boolean forceTransition(String agentId, AgentState to, String reason, String actor) {
        // A null from skips only the expected-state check; canTransition and the no-op rule still
        // apply.
        return transition(agentId, null, to, reason, actor);
    }

    /** Current state from persistence. Returns null if the agent is unknown. */
    public AgentState getState(String agentId) {
        // Null covers both an unknown agent and a read failure.
        try (Connection c = dataSource.getConnection()) {
            return readCurrentState(c, agentId);
        } catch (SQLException e) {
            log.warn("Read state for agent {} failed: {}", agentId, e.getMessage());
            return null;
        }
    }

    private AgentState readCurrentState(Connection c, String agentId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT status FROM pulse_agents WHERE id = ?")) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return AgentState.fromWire(rs.getString(1));
            }
        }
    }

    private void recordTransitionRow(String agentId, AgentState from, AgentState to,
                                     String reason, String actor, String at) {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "INSERT INTO pulse_agent_state_transitions "
                 + "(agent_id, from_state, to_state, reason, actor, transitioned_at) "
                 + "VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, agentId);
            ps.setString(2, from == null ? null : from.wire());
            ps.setString(3, to.wire());
            ps.setString(4, reason);
            ps.setString(5, actor);
            ps.setString(6, at);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A missing transition row isn't catastrophic; log at debug to avoid noise.
            log.debug("agent_state_transitions row write failed for {}: {}",
                      agentId, e.getMessage());
        }
    }

    /**
     * Read the agent's transition history, most-recent first. Returns an
     * empty list if the agent has no recorded transitions.
     */
    public List<TransitionRow> history(String agentId) {
        // On a read failure, the rows gathered so far (possibly none) are returned.
        List<TransitionRow> out = new ArrayList<>();
        String sql = "SELECT from_state, to_state, reason, actor, transitioned_at "
                   + "FROM pulse_agent_state_transitions "
                   + "WHERE agent_id = ? ORDER BY transitioned_at DESC";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new TransitionRow(
                        rs.getString("from_state"),
                        rs.getString("to_state"),
                        rs.getString("reason"),
                        rs.getString("actor"),
                        rs.getString("transitioned_at")));
                }
            }
        } catch (SQLException e) {
            log.debug("history() failed for agent {}: {}", agentId, e.getMessage());
        }
        return out;
    }

    /** A row from {@code pulse_agent_state_transitions}. */
    public record TransitionRow(String fromState, String toState, String reason,
                                String actor, String at) { }

    /**
     * Bookkeep a recovery attempt. {@code success=true} resets the counter
     * to 0 and updates {@code last_success_at}; {@code success=false}
     * increments the counter and stamps {@code last_attempt_at}.
     */
    public void recordRecoveryAttempt(String agentId, boolean success) {
        Objects.requireNonNull(agentId, "agentId");
        // Recovery timestamps are epoch millis in BIGINT columns, unlike the ISO-8601 strings used
        // for transitions.
        long now = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection()) {
            // Try INSERT first; if it fails (row already present), UPDATE instead.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO pulse_agent_recovery_attempts "
                    + "(agent_id, attempts, last_attempt_at, last_success_at) "
                    + "VALUES (?, ?, ?, ?)")) {
                ps.setString(1, agentId);
                // A first recorded attempt starts the count at 1 on failure and 0 on success.
                ps.setInt(2, success ? 0 : 1);
                ps.setLong(3, now);
                if (success) ps.setLong(4, now); else ps.setNull(4, Types.BIGINT);
                ps.executeUpdate();
                return;
            } catch (SQLException exists) {
                // Row present — fall through to UPDATE.
            }
            // Any INSERT failure, not only a duplicate key, lands here and is followed by an
            // UPDATE.
            if (success) {
                // Success resets the count and stamps both last_attempt_at and last_success_at.
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE pulse_agent_recovery_attempts "
                        + "SET attempts = 0, last_attempt_at = ?, last_success_at = ? "
                        + "WHERE agent_id = ?")) {
                    ps.setLong(1, now);
                    ps.setLong(2, now);
                    ps.setString(3, agentId);
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE pulse_agent_recovery_attempts "
                        + "SET attempts = attempts + 1, last_attempt_at = ? "
                        + "WHERE agent_id = ?")) {
                    ps.setLong(1, now);
                    ps.setString(2, agentId);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.debug("recordRecoveryAttempt failed for agent {}: {}", agentId, e.getMessage());
        }
    }

    /**
     * Returns the wall-clock millis past which the next recovery attempt is
     * allowed. Returns {@code 0} when no retry is currently owed (success
     * just landed, or the agent has no recorded attempts).
     */
    public long nextRecoveryAt(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT attempts, last_attempt_at FROM pulse_agent_recovery_attempts "
                 + "WHERE agent_id = ?")) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                // Zero is returned for no row, a non-positive count, or a read failure, meaning no
                // wait is owed.
                if (!rs.next()) return 0L;
                int attempts = rs.getInt("attempts");
                long lastAt  = rs.getLong("last_attempt_at");
                if (attempts <= 0) return 0L;
                long delaySeconds;
                // attempts indexes the table from 1. For example, attempts=3 with lastAt=1,000,000
                // gives 1,000,000 + 16 × 1000 = 1,016,000. Beyond five attempts the delay stays at
                // 3600 s.
                if (attempts <= BACKOFF_SECONDS.length) {
                    delaySeconds = BACKOFF_SECONDS[attempts - 1];
                } else {
                    delaySeconds = BACKOFF_MAX_SECONDS;
                }
                // The result may already be in the past, which means the retry is due now.
                return lastAt + delaySeconds * 1000L;
            }
        } catch (SQLException e) {
            log.debug("nextRecoveryAt failed for agent {}: {}", agentId, e.getMessage());
            return 0L;
        }
    }

    /**
     * Sweep agents stuck in a transient state ({@code DEPLOYING} / {@code STOPPING})
     * past {@link #STUCK_TRANSITION_THRESHOLD} and flip them to
     * {@link AgentState#FAILED} with reason {@code jvm_exit_during_transition}.
     *
     * @return number of rows flipped.
     */
    public int sweepStuckTransitions() {
        List<Map<String, String>> stuck = new ArrayList<>();
        // Matches only rows whose stored status is exactly these strings, as written by to.wire()
        // in transition.
        String sql = "SELECT id, name, status, created_at FROM pulse_agents "
                   + "WHERE status = 'DEPLOYING' OR status = 'STOPPING'";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, String> r = new LinkedHashMap<>();
                r.put("id", rs.getString("id"));
                r.put("name", rs.getString("name"));
                r.put("status", rs.getString("status"));
                r.put("created_at", rs.getString("created_at"));
                stuck.add(r);
            }
        } catch (SQLException e) {
            log.warn("sweepStuckTransitions read failed: {}", e.getMessage());
            return 0;
        }
        if (stuck.isEmpty()) return 0;

        // For each candidate, check whether the most recent state change is
        // older than the threshold: use the most recent transition row,
        // falling back to the agent's created_at. An unknown time counts as stuck.
        long nowMs = System.currentTimeMillis();
        long thresholdMs = STUCK_TRANSITION_THRESHOLD.toMillis();
        int flipped = 0;
        for (Map<String, String> row : stuck) {
            long lastChangeMs = readLastTransitionMs(row.get("id"));
            if (lastChangeMs == 0L) {
                // No transition row — fall back to created_at
                try {
                    lastChangeMs = java.time.Instant.parse(row.get("created_at")).toEpochMilli();
                } catch (Exception ignored) {
                    lastChangeMs = 0L;
                }
            }
            // With the 300,000 ms threshold, a change 240,000 ms ago is skipped and one 360,000 ms
            // ago is flipped. A time of 0 (no row, or an unparsable timestamp) always counts as
            // stuck.
            if (lastChangeMs != 0L && (nowMs - lastChangeMs) < thresholdMs) continue;
            // The flip applies only while the agent still holds the state read above, so one that
            // finished its transition meanwhile keeps its new state.
            if (transition(row.get("id"), AgentState.fromWire(row.get("status")), AgentState.FAILED,
                    "jvm_exit_during_transition", "system")) {
                log.warn("Agent {} ({}) was stuck in a transient state for >{}s — flipped to FAILED with reason jvm_exit_during_transition",
                         row.get("name"), row.get("id"), STUCK_TRANSITION_THRESHOLD.toSeconds());
                flipped++;
            }
        }
        return flipped;
    }

    /**
     * Returns the epoch millis of the newest transition row, reading only the first row. It
     * returns 0 when there is no row, the timestamp does not parse, or the query fails.
     */
    private long readLastTransitionMs(String agentId) {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT transitioned_at FROM pulse_agent_state_transitions "
                 + "WHERE agent_id = ? ORDER BY transitioned_at DESC")) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return 0L;
                String s = rs.getString(1);
                try {
                    return java.time.Instant.parse(s).toEpochMilli();
                } catch (Exception e) {
                    return 0L;
                }
            }
        } catch (SQLException e) {
            return 0L;
        }
    }
}
