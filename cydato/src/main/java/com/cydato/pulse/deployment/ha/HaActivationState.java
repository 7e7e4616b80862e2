package com.cydato.pulse.deployment.ha;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Observable snapshot of a single HA-activation run, persisted after every
 * stage transition.
 *
 * <p>The orchestrator is append-only over {@link #completed}; a separate
 * {@link #currentStageId} names the next stage to run. A fresh activation
 * gets a different {@link #activationId}.</p>
 */
public record HaActivationState(
        String activationId,
        Instant startedAt,
        Status status,
        String currentStageId,
        List<StageRecord> completed,
        Map<String, Boolean> confirmations) {

    public enum Status {
        /** Orchestrator is actively running (or momentarily between stages). */
        RUNNING,
        /** Stopped on a BLOCKED or NEEDS_OPERATOR stage awaiting operator input. */
        PAUSED,
        /** All stages cleared. */
        COMPLETED,
        FAILED,
        /** Cancelled or a stage failed; rollback() has been called on every successful stage. */
        ROLLED_BACK
    }

    /**
     * currentStageId may be null, which happens after completion or rollback. Everything else
     * named here is required.
     */
    public HaActivationState {
        Objects.requireNonNull(activationId, "activationId");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(status, "status");
        // Null becomes empty, so older persisted states without these fields still load. The
        // copies reject null elements, keys and values.
        completed = completed == null ? List.of() : List.copyOf(completed);
        confirmations = confirmations == null ? Map.of() : Map.copyOf(confirmations);
    }

    /** One row in the orchestrator's run log — append-only. */
    public record StageRecord(
            String stageId,
            String label,
            StageVerdict verdict,
            String message,
            Map<String, String> details,
            Instant completedAt) {
        /**
         * message and completedAt are required, so appending a StageResult that lacks either
         * throws.
         */
        public StageRecord {
            Objects.requireNonNull(stageId, "stageId");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(verdict, "verdict");
            Objects.requireNonNull(message, "message");
            // Null becomes an empty map, and the copy is immutable.
            details = details == null ? Map.of() : Map.copyOf(details);
            Objects.requireNonNull(completedAt, "completedAt");
        }
    }
}
