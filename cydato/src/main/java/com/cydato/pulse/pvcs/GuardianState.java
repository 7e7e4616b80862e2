package com.cydato.pulse.pvcs;

/**
 * Guardian agent lifecycle states.
 * Each guardian progresses through these states based on voting behavior.
 */
public enum GuardianState {

    DEPLOYED("Agent deployed, Contract Hash registered"),
    ACTIVE_GUARDIAN("Participates in votes normally"),
    WARNING("Minority rate > 50%, dashboard alert"),
    INVESTIGATION("Minority rate > 70%, Sentinel analyzing legitimacy"),
    SUSPENSION_PROPOSED("Sentinel recommends suspension, awaiting human approval"),
    SUSPENDED("Removed from pool, retroactive audit in progress"),
    SHADOW_MODE("Votes without impact during 5-cycle probation"),
    REINSTATED("Reinstated, enhanced monitoring for 30 days");

    private final String description;

    GuardianState(String description) {
        this.description = description;
    }

    /** Human-readable description of this state. */
    public String description() { return description; }

    /** Whether this state allows the guardian to vote at all. */
    public boolean canVote() {
        // The switch has no default, so adding a constant without listing it here fails to
        // compile.
        return switch (this) {
            // SHADOW_MODE returns false even though its description says it votes. isShadow
            // identifies it separately.
            case ACTIVE_GUARDIAN, WARNING, REINSTATED -> true;
            case DEPLOYED, INVESTIGATION, SUSPENSION_PROPOSED, SUSPENDED,
                 SHADOW_MODE -> false;
        };
    }

    /** Whether votes from this state count toward consensus. */
    public boolean voteCountsForConsensus() {
        // Tied to canVote, so changing which states vote also changes which votes count.
        return canVote();
    }

    /** Whether this state is shadow mode, where votes have no impact. */
    public boolean isShadow() {
        return this == SHADOW_MODE;
    }

    /** Whether this state is being investigated or reviewed. */
    public boolean isUnderReview() {
        return this == INVESTIGATION || this == SUSPENSION_PROPOSED;
    }

    /** Whether this state removes the guardian from the active pool. */
    public boolean isRemoved() {
        return this == SUSPENDED;
    }

    /**
     * Validate a state transition. Returns true if the transition is legal
     * per the guardian lifecycle state machine.
     */
    public boolean canTransitionTo(GuardianState target) {
        // No state may move to itself, and a null target always gives false. ACTIVE_GUARDIAN may
        // go straight to SUSPENDED. SUSPENDED returns only through SHADOW_MODE, and REINSTATED
        // only back to ACTIVE_GUARDIAN.
        return switch (this) {
            case DEPLOYED          -> target == ACTIVE_GUARDIAN;
            case ACTIVE_GUARDIAN   -> target == WARNING || target == SUSPENDED;
            case WARNING           -> target == INVESTIGATION || target == ACTIVE_GUARDIAN;
            case INVESTIGATION     -> target == SUSPENSION_PROPOSED || target == ACTIVE_GUARDIAN;
            case SUSPENSION_PROPOSED -> target == SUSPENDED || target == ACTIVE_GUARDIAN;
            case SUSPENDED         -> target == SHADOW_MODE;
            case SHADOW_MODE       -> target == REINSTATED || target == SUSPENDED;
            case REINSTATED        -> target == ACTIVE_GUARDIAN;
        };
    }
}
