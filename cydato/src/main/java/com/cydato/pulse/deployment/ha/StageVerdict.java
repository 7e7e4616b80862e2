package com.cydato.pulse.deployment.ha;

/** The verdict a {@link UpgradeStage} can return. */
public enum StageVerdict {
    SUCCESS,
    BLOCKED,
    /**
     * Returned when the operator must act, such as installing config, fixing the network or
     * migrating, before a retry.
     */
    NEEDS_OPERATOR,
    FAILED,
    /** Stage doesn't apply — pure skip. */
    NOT_APPLICABLE
}
