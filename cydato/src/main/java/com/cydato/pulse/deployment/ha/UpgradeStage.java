package com.cydato.pulse.deployment.ha;

/**
 * One step in the Single → HA upgrade playbook.
 *
 * <p>Implementations inspect the desired deployment shape and
 * the running license tier through the {@link StageContext}
 * and report a verdict as a {@link StageResult}.
 */
public interface UpgradeStage {

    /** Stable machine id. */
    String id();

    /** Operator-facing display name. */
    String label();

    /**
     * Plain-English description of what this stage checks.
     */
    String description();

    /**
     * Whether the stage requires confirmation from the operator
     * before continuing.
     */
    default boolean requiresConfirmation() { return false; }

    /**
     * Run the stage's check + return a {@link StageResult}.
     */
    StageResult execute(StageContext context);

    /**
     * Undo whatever this stage did. Best-effort.
     *
     * <p>Default implementation is a no-op.
     */
    default void rollback(StageContext context) {
    }
}
