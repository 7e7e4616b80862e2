package com.cydato.pulse.dataplane;

import com.cydato.pulse.persistence.stores.AuditStore;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates live switches between two {@link DataPlaneTransport} backends
 * with a bounded drain window.
 *
 * <p><b>Lifecycle.</b> A switch is a four-phase pipeline:</p>
 * <ol>
 *   <li><b>Lock</b> — acquire the switch lock so only one switch is in flight
 *       at a time. Concurrent requests are rejected.</li>
 *   <li><b>Drain</b> — flip the {@link SwitchableDataPlaneTransport} to drain
 *       and poll until {@code inFlightCount() == 0} or the configured
 *       timeout elapses. On timeout, abort the switch and emit
 *       {@code outcome=aborted, reason=in_flight_timeout}.</li>
 *   <li><b>Swap</b> — bootstrap the target backend and replace the delegate,
 *       then dispose of the previous one.</li>
 *   <li><b>Audit</b> — record {@code DATA_PLANE_SWITCH} via
 *       {@link DataPlaneAuditEvents}, observe the duration on
 *       {@link DataPlaneMetrics}, and return a {@link SwitchOutcome}.</li>
 * </ol>
 *
 * <p><b>Thread safety.</b> The switch lock is acquired with {@code tryLock},
 * so a concurrent call fails fast instead of waiting. Per-call data
 * structures are stack-local.</p>
 */
public final class DataPlaneSwitcher {

    private static final Logger LOG = LoggerFactory.getLogger(DataPlaneSwitcher.class);

    /** Default drain timeout — 30 seconds. */
    public static final long DEFAULT_DRAIN_TIMEOUT_MS = 30_000L;

    /** Poll interval inside the drain window (5 ms). */
    static final long DRAIN_POLL_MS = 5L;

    /** Reason code on a drain timeout. */
    public static final String REASON_IN_FLIGHT_TIMEOUT = "in_flight_timeout";

    /** Reason code when source == target (operator asked to switch to current). */
    public static final String REASON_ALREADY_ON_TARGET = "already_on_target";

    /** Reason code when target backend bootstrap failed. */
    public static final String REASON_BOOTSTRAP_FAILED = "bootstrap_failed";

    /** Reason code when the operator cancels mid-drain. */
    public static final String REASON_OPERATOR_CANCELLED = "operator_cancelled";

    private final SwitchableDataPlaneTransport transport;
    private final DataPlaneMetrics metrics;
    private final AuditStore auditStore;
    /**
     * Kept in an AtomicReference so setBackendFactory can run during a switch. switchTo reads it
     * once for create and again for dispose, so the two calls may reach different factories.
     */
    private final AtomicReference<BackendFactory> backendFactory;
    // Cutover migration hook; never null — setter rejects null.
    private final AtomicReference<CutoverMigrationHook> migrationHook =
            new AtomicReference<>(CutoverMigrationHook.NOOP);
    /**
     * Only ever taken with tryLock, so a second caller gets IllegalStateException instead of
     * waiting in a queue.
     */
    private final ReentrantLock switchLock = new ReentrantLock();
    /**
     * With 0, a drain succeeds only if nothing is in flight at the first check.
     */
    private final long drainTimeoutMs;

    /**
     * Construct a switcher with the default drain timeout and the
     * {@link DefaultBackendFactory}.
     *
     * @param transport       the live transport to swap; never {@code null}
     * @param metrics         metrics wiring; never {@code null}
     * @param auditStore      audit sink; may be {@code null} (switches still
     *                        run, audit events are dropped)
     */
    public DataPlaneSwitcher(SwitchableDataPlaneTransport transport,
                             DataPlaneMetrics metrics,
                             AuditStore auditStore) {
        // The default factory returns a LocalDataPlaneTransport whichever target is named.
        this(transport, metrics, auditStore, DEFAULT_DRAIN_TIMEOUT_MS, new DefaultBackendFactory());
    }

    /**
     * Full-control constructor — allows a custom backend factory and drain
     * timeout.
     */
    public DataPlaneSwitcher(SwitchableDataPlaneTransport transport,
                             DataPlaneMetrics metrics,
                             AuditStore auditStore,
                             long drainTimeoutMs,
                             BackendFactory backendFactory) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        // May be null. emitAudit then returns without recording anything.
        this.auditStore = auditStore;
        this.drainTimeoutMs = drainTimeoutMs;
        this.backendFactory = new AtomicReference<>(
                Objects.requireNonNull(backendFactory, "backendFactory"));
    }

    /** Drain timeout in milliseconds. */
    public long drainTimeoutMs() {
        return drainTimeoutMs;
    }

    /**
     * Swap the backend factory at runtime. Null arguments are rejected.
     */
    public void setBackendFactory(BackendFactory factory) {
        backendFactory.set(Objects.requireNonNull(factory, "factory"));
    }

    /** Current backend factory. */
    public BackendFactory backendFactory() {
        return backendFactory.get();
    }

    /**
     * Install the cutover migration hook, invoked after a successful switch to
     * {@code streamflow}. Null arguments rejected.
     */
    public void setMigrationHook(CutoverMigrationHook hook) {
        migrationHook.set(Objects.requireNonNull(hook, "hook"));
    }

    /** Current cutover migration hook. */
    public CutoverMigrationHook migrationHook() {
        return migrationHook.get();
    }

    /**
     * Switch the data plane to {@code targetBackend}. The {@code operatorId}
     * is recorded on every audit event.
     *
     * @param targetBackend wire-form name (`lite` or `streamflow`)
     * @param operatorId    operator triggering the switch; must not be blank
     * @return the {@link SwitchOutcome} — success carries duration + drained
     *         count, aborted carries reason
     * @throws IllegalArgumentException when the target or operator is invalid
     * @throws IllegalStateException when another switch is in flight
     */
    public SwitchOutcome switchTo(String targetBackend, String operatorId) {
        Objects.requireNonNull(targetBackend, "targetBackend");
        Objects.requireNonNull(operatorId, "operatorId");
        // Validation happens before the lock is tried, so bad input never touches the lock or the
        // transport.
        if (!"lite".equals(targetBackend)
                && !"streamflow".equals(targetBackend)) {
            throw new IllegalArgumentException(
                    "targetBackend must be 'lite' or 'streamflow', got " + targetBackend);
        }
        if (operatorId.isBlank()) {
            throw new IllegalArgumentException("operatorId must not be blank");
        }
        // tryLock sits outside the try block, so the finally unlock runs only when this call holds
        // the lock.
        if (!switchLock.tryLock()) {
            throw new IllegalStateException("a data-plane switch is already in flight");
        }
        long startNanos = System.nanoTime();
        // Read once under the lock. Every outcome and audit row reports this value as the source.
        String sourceBackend = transport.activeBackendName();
        try {
            // This case returns before beginDrain, so a request for the current backend never
            // pauses traffic.
            if (sourceBackend.equals(targetBackend)) {
                long elapsedMs = elapsedMs(startNanos);
                LOG.info("DataPlaneSwitcher: noop — already on {}", targetBackend);
                emitAudit(operatorId, sourceBackend, targetBackend, elapsedMs,
                        "aborted", 0, REASON_ALREADY_ON_TARGET);
                metrics.incrementAborted(REASON_ALREADY_ON_TARGET);
                return SwitchOutcome.aborted(sourceBackend, targetBackend, elapsedMs,
                        0, REASON_ALREADY_ON_TARGET);
            }

            // The count when the drain starts. It is reported as inFlightAtCutover on success and
            // on bootstrap failure.
            int inFlightAtStart = transport.beginDrain();
            // The deadline counts from startNanos, so time spent above this line also uses up the
            // drain window.
            boolean drained = waitForDrain(startNanos);
            if (!drained) {
                long elapsedMs = elapsedMs(startNanos);
                // Read before abortDrain so the audit records what was still in flight when the
                // window closed.
                int leftover = transport.inFlightCount();
                transport.abortDrain();
                LOG.warn("DataPlaneSwitcher: abort target={} reason={} elapsedMs={} leftover={}",
                        targetBackend, REASON_IN_FLIGHT_TIMEOUT, elapsedMs, leftover);
                emitAudit(operatorId, sourceBackend, targetBackend, elapsedMs,
                        "aborted", leftover, REASON_IN_FLIGHT_TIMEOUT);
                metrics.incrementAborted(REASON_IN_FLIGHT_TIMEOUT);
                return SwitchOutcome.aborted(sourceBackend, targetBackend, elapsedMs,
                        leftover, REASON_IN_FLIGHT_TIMEOUT);
            }

            DataPlaneTransport nextDelegate;
            try {
                // The target is built only after a successful drain. A timeout never creates a new
                // delegate.
                nextDelegate = backendFactory.get().create(targetBackend);
            } catch (RuntimeException ex) {
                long elapsedMs = elapsedMs(startNanos);
                // The drain is ended here as well. completeSwapToNewBackend has not run, so the
                // delegate is unchanged.
                transport.abortDrain();
                LOG.error("DataPlaneSwitcher: backend bootstrap failed target={}",
                        targetBackend, ex);
                emitAudit(operatorId, sourceBackend, targetBackend, elapsedMs,
                        "aborted", inFlightAtStart, REASON_BOOTSTRAP_FAILED);
                metrics.incrementAborted(REASON_BOOTSTRAP_FAILED);
                return SwitchOutcome.aborted(sourceBackend, targetBackend, elapsedMs,
                        inFlightAtStart, REASON_BOOTSTRAP_FAILED);
            }

            // beginSwap must precede completeSwapToNewBackend. previous is the delegate just
            // replaced, and it goes to the factory for disposal.
            transport.beginSwap();
            DataPlaneTransport previous = transport.completeSwapToNewBackend(
                    nextDelegate, targetBackend);
            try {
                // A throwing dispose is only logged. The swap has already happened and is not
                // rolled back.
                backendFactory.get().dispose(previous);
            } catch (RuntimeException ex) {
                LOG.warn("DataPlaneSwitcher: dispose of previous delegate threw", ex);
            }

            // Cutover to streamflow runs the migration hook. Best-effort: the
            // swap already completed, so a hook failure is only logged.
            if ("streamflow".equals(targetBackend)) {
                try {
                    // Runs only for streamflow targets and only after dispose. The summary is
                    // logged and does not change the outcome.
                    CutoverMigrationHook.MigrationSummary summary =
                            migrationHook.get().onCutover(sourceBackend, targetBackend, operatorId);
                    LOG.info("DataPlaneSwitcher: cutover migration topics={} eventsReplayed={} failures={}",
                            summary.topicsMigrated(), summary.eventsReplayed(), summary.failures());
                } catch (RuntimeException ex) {
                    LOG.warn("DataPlaneSwitcher: cutover migration hook threw (switch stands, back-fill incomplete)", ex);
                }
            }

            // The duration includes the migration hook, so a slow hook lengthens the recorded
            // switch time.
            long elapsedMs = elapsedMs(startNanos);
            metrics.observeSwitchDuration(elapsedMs);
            metrics.setActiveBackend(targetBackend);
            // Example: 12 in flight at the start and 0 now gives 12. If the count grew, the result
            // is clamped to 0.
            int drainedDelta = Math.max(0, inFlightAtStart - transport.inFlightCount());
            metrics.addEventsDrained(drainedDelta);
            // The audit row carries the start count. The returned outcome carries both
            // drainedDelta and inFlightAtStart.
            emitAudit(operatorId, sourceBackend, targetBackend, elapsedMs,
                    "success", inFlightAtStart, null);
            LOG.info("DataPlaneSwitcher: success {} → {} durationMs={} drained={}",
                    sourceBackend, targetBackend, elapsedMs, drainedDelta);
            return SwitchOutcome.success(sourceBackend, targetBackend, elapsedMs,
                    drainedDelta, inFlightAtStart);
        } finally {
            // Reached on every path after tryLock succeeds, including early aborts and exceptions.
            switchLock.unlock();
        }
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    /** Returns true when in-flight reaches zero within the timeout; false on timeout or interrupt. */
    private boolean waitForDrain(long startNanos) {
        // Example: the default 30_000 ms puts the deadline 30_000_000_000 ns after startNanos.
        long deadlineNanos = startNanos + drainTimeoutMs * 1_000_000L;
        // The count is checked before sleeping, so an already empty transport returns true at
        // once. Otherwise it polls every DRAIN_POLL_MS.
        while (transport.inFlightCount() > 0) {
            if (System.nanoTime() >= deadlineNanos) {
                return false;
            }
            try {
                Thread.sleep(DRAIN_POLL_MS);
            } catch (InterruptedException ex) {
                // The interrupt flag is set again for callers. switchTo reports an interrupt
                // exactly like a timeout, with in_flight_timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private long elapsedMs(long startNanos) {
        // Integer division truncates, so 1_999_999 ns reports as 1 ms. A negative difference
        // reports as 0.
        return Math.max(0L, (System.nanoTime() - startNanos) / 1_000_000L);
    }

    /** Records the switch audit; when source == target a minimal aborted row is written directly. */
    private void emitAudit(String operatorId, String source, String target,
                            long durationMs, String outcome, int inFlight, String reason) {
        if (auditStore == null) {
            return;
        }
        // Within switchTo, only the already-on-target case reaches this branch. A null reason is
        // written as an empty string.
        if (source.equals(target)) {
            // Still emit a row so the audit timeline records the operator's
            // intent — but with a noop transition marker.
            auditStore.record(operatorId, "DATA_PLANE_SWITCH",
                    "dataplane:" + target, false,
                    "{\"event\":\"DATA_PLANE_SWITCH"
                            + "\",\"outcome\":\"aborted\",\"reason\":\""
                            + (reason == null ? "" : reason) + "\"}");
            return;
        }
        try {
            DataPlaneAuditEvents.builder()
                    .operatorId(operatorId)
                    .sourceBackend(source)
                    .targetBackend(target)
                    .durationMs(durationMs)
                    .outcome(outcome)
                    .inFlightAtCutover(inFlight)
                    .reason(reason)
                    .emit(auditStore);
        } catch (RuntimeException ex) {
            // Audit must not unwind a finished switch.
            LOG.warn("audit emit threw for switch {}→{}", source, target, ex);
        }
    }

    // ---------------------------------------------------------------------
    // Outcome + factory SPI
    // ---------------------------------------------------------------------

    /**
     * Outcome of a switch attempt; {@link #isSuccess()} tells success from
     * abort, and {@link #reason()} carries the abort reason.
     */
    public record SwitchOutcome(
            String sourceBackend,
            String targetBackend,
            long durationMs,
            int drainedCount,
            int inFlightAtCutover,
            String outcome,
            String reason
    ) {
        public static SwitchOutcome success(String source, String target, long durationMs,
                                             int drained, int inFlightAtCutover) {
            return new SwitchOutcome(source, target, durationMs, drained,
                    inFlightAtCutover, "success", null);
        }

        public static SwitchOutcome aborted(String source, String target, long durationMs,
                                             int inFlightAtCutover, String reason) {
            // Aborted outcomes always have drainedCount 0. inFlightAtCutover is the leftover count
            // on a timeout and the start count on a bootstrap failure.
            return new SwitchOutcome(source, target, durationMs, 0,
                    inFlightAtCutover, "aborted", reason);
        }

        public boolean isSuccess() {
            // Any outcome string other than "success" counts as not successful.
            return "success".equals(outcome);
        }
    }

    /**
     * Factory that produces a fresh {@link DataPlaneTransport} for the target
     * backend on each switch.
     */
    public interface BackendFactory {
        /**
         * Produce the target backend. The switcher does not call
         * {@link DataPlaneTransport#open} on it.
         *
         * @param targetBackend wire-form name (`lite` / `streamflow`)
         * @return new delegate
         */
        DataPlaneTransport create(String targetBackend);

        /**
         * Dispose of the previous delegate after a successful swap. Default
         * implementation is a no-op.
         */
        default void dispose(DataPlaneTransport transport) {
        }
    }

    /**
     * Default {@link BackendFactory} — always returns a new
     * {@link LocalDataPlaneTransport}.
     */
    public static final class DefaultBackendFactory implements BackendFactory {
        @Override
        public DataPlaneTransport create(String targetBackend) {
            // targetBackend is ignored, so lite and streamflow both get a new
            // LocalDataPlaneTransport.
            return new LocalDataPlaneTransport();
        }
    }
}
