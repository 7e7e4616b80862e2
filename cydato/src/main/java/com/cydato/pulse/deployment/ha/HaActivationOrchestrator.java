package com.cydato.pulse.deployment.ha;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs HA-activation stages in order, persists state after every step,
 * and honours cooperative cancellation + rollback.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #start(StageContext)} — generates a new activation id, resets
 *       state, and runs the first stage. Subsequent stages run until one
 *       pauses, fails, or the list completes.</li>
 *   <li>{@link #confirm(String, StageContext)} — called after the operator
 *       completes a BLOCKED / NEEDS_OPERATOR stage to resume at the next stage.</li>
 *   <li>{@link #cancel(StageContext)} — walks the run log in reverse and invokes
 *       {@link UpgradeStage#rollback} on each stage that succeeded.</li>
 * </ol>
 *
 * <p>All state mutations + persistence happen under a single coarse lock.
 * Readers pull from {@link #current()} which returns an immutable snapshot.</p>
 */
public final class HaActivationOrchestrator {

    private static final Logger LOG = LoggerFactory.getLogger(HaActivationOrchestrator.class);

    /**
     * List order is run order. Ids should be unique, since both stageById and nextStageIdAfter
     * take the first match.
     */
    private final List<UpgradeStage> stages;
    private final HaActivationStateStore stateStore;
    private final ReentrantLock lock = new ReentrantLock();

    public HaActivationOrchestrator(List<UpgradeStage> stages, HaActivationStateStore stateStore) {
        this.stages = List.copyOf(Objects.requireNonNull(stages, "stages"));
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        // Checked after List.copyOf, which already rejects a null list or null elements.
        if (stages.isEmpty()) {
            throw new IllegalArgumentException("orchestrator needs at least one stage");
        }
    }

    public List<UpgradeStage> stages() {
        return stages;
    }

    /** Snapshot of the most recent activation, or empty if none has ever run. */
    public Optional<HaActivationState> current() {
        // Reads the store directly without the lock, so it may observe a state that is about to
        // change.
        return stateStore.load();
    }

    /**
     * Start a fresh activation. Overwrites any previous state and runs
     * from the first stage. Returns the resulting state after the sweep
     * either completes or pauses for an operator step.
     */
    public HaActivationState start(StageContext context) throws IOException {
        Objects.requireNonNull(context, "context");
        lock.lock();
        try {
            // A new id every time. The previous state is overwritten without rolling back any
            // stages it applied.
            String activationId = UUID.randomUUID().toString();
            Instant startedAt = Instant.now();
            HaActivationState fresh = new HaActivationState(
                    activationId,
                    startedAt,
                    HaActivationState.Status.RUNNING,
                    stages.get(0).id(),
                    List.of(),
                    Map.of());
            // Persisted before the first stage runs, so even a crash mid-stage leaves a RUNNING
            // record.
            stateStore.save(fresh);
            return drive(fresh, context);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Confirm that the operator has completed the manual step for a
     * paused stage. The supplied stage id must match the one we're
     * waiting on. {@link #drive} then resumes at the NEXT stage.
     */
    public HaActivationState confirm(String stageId, StageContext context) throws IOException {
        Objects.requireNonNull(stageId, "stageId");
        Objects.requireNonNull(context, "context");
        lock.lock();
        try {
            HaActivationState state = stateStore
                    .load()
                    .orElseThrow(() -> new IllegalStateException("no active HA activation to confirm"));
            // Only a paused run can be confirmed. A repeated confirm fails because the status has
            // already moved on.
            if (state.status() != HaActivationState.Status.PAUSED) {
                throw new IllegalStateException("activation is not paused, current status=" + state.status());
            }
            if (!stageId.equals(state.currentStageId())) {
                throw new IllegalStateException("cannot confirm '"
                        + stageId + "', orchestrator is waiting on '"
                        + state.currentStageId() + "'");
            }
            Map<String, Boolean> confirmations = new LinkedHashMap<>(state.confirmations());
            confirmations.put(stageId, true);

            // Append an "operator confirmed" completion so the run log reflects
            // the manual step was acknowledged, then move on to the next stage.
            String next = nextStageIdAfter(stageId);
            HaActivationState.Status resumeStatus =
                    next == null ? HaActivationState.Status.COMPLETED : HaActivationState.Status.RUNNING;
            HaActivationState resumed =
                    new HaActivationState(state.activationId(), state.startedAt(), resumeStatus, next, state.completed(), confirmations);

            // The confirmed stage now has two records, the pause and this SUCCESS. A later cancel
            // or failure therefore calls rollback on it too.
            HaActivationState advanced = appendCompleted(
                    resumed,
                    stageId,
                    stageById(stageId).label(),
                    StageResult.success("Operator confirmed manual step."));
            // Persisted before resuming, so the confirmation survives even if a later stage save
            // throws.
            stateStore.save(advanced);

            return drive(advanced, context);
        } finally {
            lock.unlock();
        }
    }

    /** Roll back every successful stage in reverse and mark the activation ROLLED_BACK. */
    public HaActivationState cancel(StageContext context) throws IOException {
        Objects.requireNonNull(context, "context");
        lock.lock();
        try {
            HaActivationState state =
                    stateStore.load().orElseThrow(() -> new IllegalStateException("no active HA activation"));
            // Works from any status, including COMPLETED or ROLLED_BACK. Cancelling twice calls
            // rollback on the successful stages again.
            HaActivationState rolledBack = rollback(state, context);
            stateStore.save(rolledBack);
            return rolledBack;
        } finally {
            lock.unlock();
        }
    }

    /** Wipe persisted state. */
    public void clear() throws IOException {
        lock.lock();
        try {
            stateStore.clear();
        } finally {
            lock.unlock();
        }
    }

    /* ----------------------------- internals ----------------------------- */

    /**
     * Run stages sequentially until the list completes or one pauses /
     * fails. Persists the state snapshot after every stage result.
     */
    private HaActivationState drive(HaActivationState state, StageContext context) throws IOException {
        HaActivationState current = state;
        // Ends on any non-RUNNING status or when no stage remains.
        while (current.status() == HaActivationState.Status.RUNNING && current.currentStageId() != null) {
            UpgradeStage stage = stageById(current.currentStageId());
            LOG.info("HA activation {} → stage '{}'", current.activationId(), stage.id());
            StageResult result;
            try {
                // A throwing stage counts as FAILED and triggers rollback. An Error is not caught
                // and leaves the last saved state in place.
                result = stage.execute(context);
            } catch (RuntimeException ex) {
                LOG.warn("Stage '{}' threw", stage.id(), ex);
                result = StageResult.failed(
                        "Stage threw " + ex.getClass().getSimpleName() + ": " + ex.getMessage(),
                        Map.of("exception", ex.getClass().getName()));
            }

            // Always record what happened before deciding what to do.
            current = appendCompleted(current, stage.id(), stage.label(), result);

            switch (result.verdict()) {
                // NOT_APPLICABLE moves on like success but is never rolled back.
                case SUCCESS, NOT_APPLICABLE -> current = advance(current);
                // currentStageId stays on the paused stage, which confirm() checks against.
                case BLOCKED, NEEDS_OPERATOR -> current = pause(current, HaActivationState.Status.PAUSED, stage.id());
                case FAILED -> {
                    // Roll back everything we've done so far so the operator
                    // can retry from scratch without leaving half-applied
                    // state behind.
                    HaActivationState rolledBack = rollback(current, context);
                    stateStore.save(rolledBack);
                    return rolledBack;
                }
            }
            // Saved after every stage, so the persisted state is at most one stage behind.
            stateStore.save(current);
        }
        return current;
    }

    private HaActivationState appendCompleted(
            HaActivationState state, String stageId, String label, StageResult result) {
        // The state's list is immutable, so appending needs a fresh copy.
        List<HaActivationState.StageRecord> updated = new ArrayList<>(state.completed());
        updated.add(new HaActivationState.StageRecord(
                stageId, label, result.verdict(), result.message(), result.details(), result.completedAt()));
        return new HaActivationState(
                state.activationId(),
                state.startedAt(),
                state.status(),
                state.currentStageId(),
                List.copyOf(updated),
                state.confirmations());
    }

    private HaActivationState advance(HaActivationState state) {
        String next = nextStageIdAfter(state.currentStageId());
        HaActivationState.Status status =
                next == null ? HaActivationState.Status.COMPLETED : HaActivationState.Status.RUNNING;
        return new HaActivationState(
                state.activationId(),
                state.startedAt(),
                status,
                next,
                state.completed(),
                state.confirmations());
    }

    private HaActivationState pause(HaActivationState state, HaActivationState.Status status, String currentStageId) {
        return new HaActivationState(
                state.activationId(),
                state.startedAt(),
                status,
                currentStageId,
                state.completed(),
                state.confirmations());
    }

    /**
     * currentStageId is cleared so drive() stops, and the run log is kept intact for inspection.
     */
    private HaActivationState rollback(HaActivationState state, StageContext context) {
        // Walk the completed list in reverse and call rollback on each SUCCESS
        // stage. Failed / blocked / NA stages weren't "applied", so they have
        // nothing to unwind.
        List<HaActivationState.StageRecord> reversed = new ArrayList<>(state.completed());
        Collections.reverse(reversed);
        for (HaActivationState.StageRecord done : reversed) {
            // A stage with several SUCCESS records, such as a confirmed pause, is rolled back once
            // per record.
            if (done.verdict() != StageVerdict.SUCCESS) continue;
            try {
                stageById(done.stageId()).rollback(context);
            } catch (RuntimeException ex) {
                // One failing rollback must not stop the others from unwinding.
                LOG.warn("Rollback of stage '{}' threw — continuing unwind", done.stageId(), ex);
            }
        }
        return new HaActivationState(
                state.activationId(),
                state.startedAt(),
                HaActivationState.Status.ROLLED_BACK,
                null,
                state.completed(),
                state.confirmations());
    }

    private String nextStageIdAfter(String stageId) {
        // Stops one short, so the last stage maps to null, meaning done. E.g. with [a, b, c], "b"
        // gives "c" and "c" gives null. An unknown id also gives null.
        for (int i = 0; i < stages.size() - 1; i++) {
            if (stages.get(i).id().equals(stageId)) {
                return stages.get(i + 1).id();
            }
        }
        return null;
    }

    /**
     * Throws for an id that is not in the list, e.g. a persisted state naming a stage that was
     * removed.
     */
    private UpgradeStage stageById(String stageId) {
        return stages.stream()
                .filter(s -> s.id().equals(stageId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Unknown stage id: " + stageId));
    }

    /** Convenience factory with the standard 5-stage sequence. */
    public static List<UpgradeStage> defaultStages(Supplier<DataSource> dataSourceSupplier) {
        // Order matters: the advisory-lock probe needs the DataSource set up by the
        // storage-backend stage before it.
        return List.of(
                new LicenseCheckStage(),
                new StorageBackendStage(),
                new PeerReachabilityStage(),
                new AdvisoryLockProbeStage(dataSourceSupplier),
                new LbConfigStage());
    }
}
