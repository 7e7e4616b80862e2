package com.cydato.pulse.pvcs;

/**
 * Categorization of guardian rejection reasons.
 *
 * <p>Determines whether a rejection should block consensus,
 * based on the rejection settings in {@link PvscConfig}.
 *
 * <p><b>CRITICAL:</b> Security/safety violations — always reject.
 *
 * <p><b>ADVISORY:</b> Quality advisories — don't block.
 *
 * <p><b>UNKNOWN:</b> Missing or unrecognized reason — doesn't block.
 */
public enum RejectionCategory {

    /** Security/safety violation — always blocks consensus */
    CRITICAL,

    /** Quality advisory — doesn't block */
    ADVISORY,

    /** Missing or unrecognized reason — doesn't block */
    UNKNOWN;

    /**
     * Classify a rejection reason string using the PVSC configuration.
     *
     * <p>Critical rejections are checked before advisory ones.
     *
     * @param reason the rejection reason text (null or blank yields UNKNOWN)
     * @param config PVSC configuration containing the rejection settings
     * @return the matching category, or UNKNOWN if none matches
     */
    public static RejectionCategory classify(String reason, PvscConfig config) {
        // Config is consulted only for non-blank reasons.
        if (reason == null || reason.isBlank()) return UNKNOWN;
        // Critical is checked first, so a reason matching both lists is CRITICAL.
        if (config.isCriticalRejection(reason)) return CRITICAL;
        if (config.isAdvisoryRejection(reason)) return ADVISORY;
        return UNKNOWN;
    }

    /**
     * Whether this category blocks consensus.
     */
    public boolean blocksConsensus() {
        // Only CRITICAL blocks; ADVISORY and UNKNOWN both let consensus proceed.
        return this == CRITICAL;
    }
}
