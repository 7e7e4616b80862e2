package com.cydato.pulse.pvcs;

/**
 * PVSC cycle states, each with a description and a terminal flag.
 */
public enum PvscCycleState {

    /** Full consensus >= 2/3 */
    COMMITTED("Full consensus >= 2/3", true),

    /** Consensus with timeout, post-validation in progress */
    COMMITTED_DEGRADED("Consensus with timeout, post-validation in progress", false),

    /** Critical rejection, Sentinel analyzing */
    ESCALATED("Critical rejection, Sentinel analyzing", false),

    /** Sentinel has viable options */
    RESOLUTION_PROPOSED("Sentinel has viable options", false),

    /** Sentinel has no solution */
    RESOLUTION_FAILED("Sentinel has no solution", false),

    /** Awaiting human decision */
    HUMAN_PENDING("Awaiting human decision", false),

    /** Human did not respond within deadline */
    HUMAN_TIMEOUT("Human did not respond within deadline", false),

    /** Minimal survival action, EMERGENCY flag */
    EMERGENCY_COMMITTED("Minimal survival action, EMERGENCY flag", false),

    /** Post-validation invalidated a degraded commit */
    ROLLED_BACK("Post-validation invalidated a degraded commit", true),

    /** No guardian available, retry at next sweep */
    QUARANTINED("No guardian available, retry at next sweep", false),

    /** Cognitive TTL expired, no resolution */
    ABANDONED("Cognitive TTL expired, no resolution", true);

    private final String description;
    private final boolean terminal;

    PvscCycleState(String description, boolean terminal) {
        this.description = description;
        this.terminal = terminal;
    }

    public String description() { return description; }
    public boolean isTerminal() { return terminal; }

    /** Whether the cycle resulted in a successful commit. */
    public boolean isSuccessful() {
        // Two of these states are not terminal, so a successful state does not mean the cycle is
        // over; a COMMITTED_DEGRADED cycle may still end as ROLLED_BACK.
        return this == COMMITTED || this == COMMITTED_DEGRADED || this == EMERGENCY_COMMITTED;
    }

    /** Whether the cycle failed. */
    public boolean isFailure() {
        // Only the terminal failures count; RESOLUTION_FAILED and HUMAN_TIMEOUT are not failures
        // here.
        return this == ROLLED_BACK || this == ABANDONED;
    }

    /** Whether human intervention is required. */
    public boolean requiresHuman() {
        // EMERGENCY_COMMITTED is both successful and in need of a human.
        return this == HUMAN_PENDING || this == HUMAN_TIMEOUT || this == EMERGENCY_COMMITTED;
    }

    /** Whether this state indicates degradation. */
    public boolean isDegraded() {
        // QUARANTINED counts as degraded even though nothing was committed.
        return this == COMMITTED_DEGRADED || this == EMERGENCY_COMMITTED || this == QUARANTINED;
    }
}
