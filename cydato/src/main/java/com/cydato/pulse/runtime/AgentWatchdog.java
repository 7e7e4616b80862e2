package com.cydato.pulse.runtime;

import com.cydato.pulse.agent.PulseAgentManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic health check over the agent fleet.
 *
 * <p>Runs on a single-threaded {@link ScheduledExecutorService} at the
 * configured check interval. On each tick it:</p>
 * <ol>
 *   <li>Snapshots the agents (persisted intent + in-memory liveness)</li>
 *   <li>Skips all recovery work when this node isn't the leader; the
 *       snapshot is still kept for monitoring</li>
 *   <li>If any agent's <em>intent</em> is {@code RUNNING} but has no
 *       live subscription, treats it as drift &mdash; logs it and, when
 *       {@code autoRecover=true}, re-subscribes by calling
 *       {@link PulseAgentManager#start(String)}</li>
 *   <li>For agents in {@code MISCONFIGURED} or {@code BLOCKED}, re-validates
 *       the configuration when {@code autoRecover=true} and flips them to
 *       {@code STOPPED} (optionally starting them) once it is valid</li>
 * </ol>
 *
 * <p>The watchdog is {@link AutoCloseable} so its scheduler can be shut
 * down cleanly on exit.</p>
 */
public final class AgentWatchdog implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AgentWatchdog.class);

    private final PulseAgentManager manager;
    private final Duration checkInterval;
    private final boolean autoRecover;
    /**
     * When {@code true}, a successful re-validation of a MISCONFIGURED/BLOCKED
     * agent also starts it (STOPPED &rarr; RUNNING). When {@code false}, the
     * watchdog stops at STOPPED and notifies the operator that the agent is
     * ready.
     */
    private final boolean autoStartFixed;
    /**
     * Returns {@code true} when this node is the cluster leader. On a
     * non-leader the watchdog still refreshes {@link #last} (monitoring keeps
     * working) but skips autoRecover, re-validation and the operator-ready
     * notification.
     *
     * <p>Default = {@code () -> true} (standalone semantics). Replaced via
     * {@link #setLeaderCheck(java.util.function.BooleanSupplier)}.</p>
     */
    private volatile java.util.function.BooleanSupplier isLeader = () -> true;

    private final ScheduledExecutorService scheduler;
    /**
     * Starts as an empty list so lastSnapshot() never returns null before the first tick. The
     * atomic swap lets dashboard threads read a whole list while the tick thread replaces it.
     */
    private final AtomicReference<List<PulseAgentManager.AgentHealth>> last =
            new AtomicReference<>(List.of());
    /**
     * Only read or written inside the synchronized start() and close().
     */
    private ScheduledFuture<?> task;
    /**
     * Once set, start() never arms the schedule again.
     */
    private volatile boolean closed = false;

    public AgentWatchdog(PulseAgentManager manager, Duration checkInterval, boolean autoRecover) {
        // The 3-arg form leaves autoStartFixed off. The daemon thread means a scheduler left open
        // cannot keep the JVM alive.
        this(manager, checkInterval, autoRecover, false,
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "pulse-agent-watchdog");
                    t.setDaemon(true);
                    return t;
                }));
    }

    /**
     * Exposes the auto-start-after-recovery flag. The 3-arg ctor defaults
     * the flag to {@code false}.
     */
    public AgentWatchdog(PulseAgentManager manager,
                         Duration checkInterval,
                         boolean autoRecover,
                         boolean autoStartFixed) {
        this(manager, checkInterval, autoRecover, autoStartFixed,
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "pulse-agent-watchdog");
                    t.setDaemon(true);
                    return t;
                }));
    }

    /** Supply your own scheduler so tick() can be driven manually. */
    AgentWatchdog(PulseAgentManager manager,
                  Duration checkInterval,
                  boolean autoRecover,
                  ScheduledExecutorService scheduler) {
        this(manager, checkInterval, autoRecover, false, scheduler);
    }

    /**
     * Full-arg ctor &mdash; explicit scheduler + auto-start flag.
     */
    AgentWatchdog(PulseAgentManager manager,
                  Duration checkInterval,
                  boolean autoRecover,
                  boolean autoStartFixed,
                  ScheduledExecutorService scheduler) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.checkInterval = Objects.requireNonNull(checkInterval, "checkInterval");
        // scheduleAtFixedRate rejects a period of zero or less, so it is refused here instead of
        // failing later in start().
        if (checkInterval.isNegative() || checkInterval.isZero()) {
            throw new IllegalArgumentException("checkInterval must be > 0");
        }
        this.autoRecover = autoRecover;
        this.autoStartFixed = autoStartFixed;
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * Plugs the leader check in. The snapshot still runs on every node,
     * but recovery and the operator-ready notification are gated on it.
     *
     * <p>Writes to a volatile field; the supplier is re-invoked on every
     * tick, so a change of leadership takes effect on the next tick. It may
     * be set before or after {@link #start()}.</p>
     */
    public void setLeaderCheck(java.util.function.BooleanSupplier isLeader) {
        this.isLeader = Objects.requireNonNull(isLeader, "isLeader");
    }

    public synchronized void start() {
        // start() is idempotent: a second call, or a call after close(), does nothing.
        if (task != null || closed) return;
        // The initial delay equals the period, so the first check runs one full interval after
        // start(). For example, 30s becomes 30000 ms and the first tick comes 30 s later.
        long ms = checkInterval.toMillis();
        // At a fixed rate, a tick that overruns delays the next one rather than overlapping it.
        task = scheduler.scheduleAtFixedRate(this::tickSafe, ms, ms, TimeUnit.MILLISECONDS);
        log.info("Agent watchdog armed — check every {}s, autoRecover={}, autoStartFixed={}",
                checkInterval.toSeconds(), autoRecover, autoStartFixed);
    }

    /** Triggers an immediate check cycle. */
    public List<String> checkNow() {
        // Runs tick() on the caller's thread. Unlike the scheduled path, exceptions reach the
        // caller.
        return tick();
    }

    /** Last snapshot for the dashboard. Empty list until the first tick completes. */
    public List<PulseAgentManager.AgentHealth> lastSnapshot() {
        return last.get();
    }

    private void tickSafe() {
        // This catch is required because an exception escaping a fixed-rate task cancels all later
        // runs.
        try { tick(); } catch (RuntimeException e) {
            log.warn("Agent watchdog tick failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Two responsibilities, baked into one tick:
     *
     * <ol>
     *   <li><b>Liveness drift</b>: intent says RUNNING but no live subscription
     *       &rarr; re-subscribe.</li>
     *   <li><b>Stuck agents</b>: for agents in MISCONFIGURED or BLOCKED state,
     *       re-run config validation. Once valid, flip the agent to STOPPED
     *       and notify the operator. Gated by the per-agent backoff window.</li>
     * </ol>
     *
     * <p>Only the leader does this recovery work; the {@link #last} snapshot
     * still refreshes on every node.</p>
     *
     * @return ids of the agents found adrift
     */
    private List<String> tick() {
        // The snapshot is stored before the leader check so standby nodes still refresh
        // lastSnapshot().
        List<PulseAgentManager.AgentHealth> snap = manager.healthSnapshot();
        last.set(snap);

        // Standby nodes skip recovery.
        if (!isLeader.getAsBoolean()) {
            log.debug("Agent watchdog: standby node — {} agent(s) snapshotted, "
                    + "recovery suppressed (leader-only)", snap.size());
            // On a standby node, checkNow() reports no drift even when agents are adrift.
            return List.of();
        }

        List<String> drifts = new ArrayList<>();
        // One timestamp per tick, so every agent is compared against the same instant.
        long now = System.currentTimeMillis();
        // May be null. In that case there is no backoff and nothing is recorded, so eligible
        // agents are retried on every tick.
        com.cydato.pulse.lifecycle.AgentLifecycleManager lifecycle =
                manager.getLifecycleManager();
        for (PulseAgentManager.AgentHealth h : snap) {
            // A null status becomes "", which matches no branch, so the agent is skipped. ROOT
            // locale keeps the upper-casing independent of the default locale.
            String status = h.persistedStatus() == null ? "" : h.persistedStatus().toUpperCase(Locale.ROOT);

            // (1) Drift detection — RUNNING intent without live consumer.
            if ("RUNNING".equals(status)) {
                // RUNNING and live is healthy; nothing to do.
                if (h.liveInMemory()) continue;
                // Honour the per-agent backoff window so a persistent drift
                // doesn't trigger a recovery attempt on every tick.
                if (lifecycle != null && now < lifecycle.nextRecoveryAt(h.id())) {
                    log.debug("Agent '{}' ({}) RUNNING-drift suppressed by backoff "
                                    + "until {} (now={})",
                            h.name(), h.id(),
                            lifecycle.nextRecoveryAt(h.id()), now);
                    continue;
                }
                // The id is reported even with autoRecover off. In that case no attempt is
                // recorded, so the backoff never advances and this warning repeats every tick.
                drifts.add(h.id());
                log.warn("Agent '{}' ({}) is marked RUNNING but has no live "
                        + "subscription — attempting {}recovery",
                        h.name(), h.id(), autoRecover ? "" : "NO ");
                if (autoRecover) {
                    tryRecover(h, lifecycle);
                }
                // This continue keeps RUNNING agents out of the re-validation branch below.
                continue;
            }

            // (2) MISCONFIGURED / BLOCKED — re-validate and flip to STOPPED.
            if (!"MISCONFIGURED".equals(status) && !"BLOCKED".equals(status)) continue;
            // Stuck agents share the same per-agent backoff window as drift recovery.
            if (lifecycle != null && now < lifecycle.nextRecoveryAt(h.id())) continue;

            tryRevalidateStuck(h, status, lifecycle);
        }
        if (drifts.isEmpty()) {
            log.debug("Agent watchdog: {} agent(s) observed, none adrift", snap.size());
        }
        return drifts;
    }

    /**
     * Every outcome is recorded so the lifecycle manager can set the next backoff window. The
     * catch keeps one failing agent from aborting the loop over the rest.
     */
    private void tryRecover(PulseAgentManager.AgentHealth h,
                            com.cydato.pulse.lifecycle.AgentLifecycleManager lifecycle) {
        try {
            manager.start(h.id());
            log.info("Agent '{}' ({}) recovered by watchdog — live subscription re-armed",
                    h.name(), h.id());
            if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), true);
        } catch (Exception e) {
            log.warn("Agent '{}' ({}) recovery failed: {}", h.name(), h.id(), e.getMessage());
            if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), false);
        }
    }

    /**
     * Re-run the config validation for a stuck agent. Does nothing unless
     * {@code autoRecover} is on.
     *
     * <p>When validation now succeeds:</p>
     * <ul>
     *   <li>forceTransition to STOPPED ({@code actor=system}) and emit
     *       {@link PulseAgentManager#emitOperatorReady}.</li>
     *   <li>If {@code autoStartFixed=true}: additionally start the agent.</li>
     *   <li>If {@code autoStartFixed=false}: leave it STOPPED until the
     *       operator clicks Start.</li>
     * </ul>
     */
    private void tryRevalidateStuck(PulseAgentManager.AgentHealth h, String status,
                                    com.cydato.pulse.lifecycle.AgentLifecycleManager lifecycle) {
        // With autoRecover off, stuck agents stay as they are and no attempt is recorded.
        if (!autoRecover) return;
        boolean fixed;
        try {
            fixed = manager.isAgentConfigurationValid(h.id());
        } catch (Exception e) {
            log.debug("Agent '{}' ({}) re-validation failed: {}", h.name(), h.id(), e.getMessage());
            // A validation that throws counts as a failed attempt, the same as an invalid config.
            if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), false);
            return;
        }
        if (!fixed) {
            // Still wrong — back off and try again at the next window.
            if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), false);
            return;
        }
        // Step 1: force MISCONFIGURED/BLOCKED -> STOPPED.
        if (lifecycle != null) {
            // Without a lifecycle manager no state is forced, but the notification and the
            // optional start below still run.
            try {
                lifecycle.forceTransition(h.id(), com.cydato.pulse.agent.AgentState.STOPPED,
                        "watchdog re-validation after " + status, "system");
            } catch (Exception e) {
                log.warn("Agent '{}' ({}) transition to STOPPED failed: {}",
                        h.name(), h.id(), e.getMessage());
                lifecycle.recordRecoveryAttempt(h.id(), false);
                return;
            }
        }
        // Step 2: tell the operator the agent is ready.
        try {
            // Runs after the forced transition, so the operator is told only once the agent is
            // STOPPED. A failure here is swallowed and does not block the start.
            manager.emitOperatorReady(h.id(), "Agent '" + h.name() + "' is now "
                    + "ready — " + (autoStartFixed
                            ? "auto-Started by the watchdog"
                            : "click Start to resume"));
        } catch (Exception ignored) { /* best-effort */ }
        // Step 3 (optional): auto-start.
        if (autoStartFixed) {
            // A failed auto-start is recorded as a failed attempt even though re-validation
            // succeeded, so the next try waits for the backoff window.
            try {
                manager.start(h.id());
                log.info("Agent '{}' ({}) auto-Started by watchdog after "
                        + "recovery from {}", h.name(), h.id(), status);
                if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), true);
            } catch (Exception e) {
                log.warn("Agent '{}' ({}) auto-Start after {} failed: {}",
                        h.name(), h.id(), status, e.getMessage());
                if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), false);
            }
        } else {
            // Count the successful re-validation as a recovery.
            if (lifecycle != null) lifecycle.recordRecoveryAttempt(h.id(), true);
            log.info("Agent '{}' ({}) re-validated and flipped to STOPPED; "
                    + "awaiting operator Start", h.name(), h.id());
        }
    }

    @Override
    public synchronized void close() {
        // Set first so any later start() is a no-op. cancel(false) lets an in-flight tick
        // continue, and shutdownNow() then interrupts it and drops pending runs. An injected
        // scheduler is shut down too.
        closed = true;
        if (task != null) task.cancel(false);
        scheduler.shutdownNow();
    }
}
