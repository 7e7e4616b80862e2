/*
 * Immutable row of one content submission, with its status stored as a plain string taken from the
 * constants below. Nothing here checks that status is one of those constants or enforces an order
 * between them. As with any record, the two lists are stored as given, without a copy.
 */
package com.cydato.pulse.resonance;

import java.util.List;

/**
 * A Resonance submission as persisted, across its whole lifecycle.
 *
 * <p>{@code hashtags} and {@code targetPlatforms} are stored as JSON columns.
 */
public record ResonanceSubmission(
        String id,
        String orgId,
        String creatorId,
        String niche,
        String text,
        String format,
        int durationSec,
        List<String> hashtags,
        boolean hasCta,
        List<String> targetPlatforms,
        String status,
        long createdAt,
        long updatedAt)
{
    // ── Lifecycle ───────────────────────────────────────────────────────
    public static final String SUBMITTED  = "SUBMITTED";
    public static final String SCORED     = "SCORED";
    public static final String OPTIMIZED  = "OPTIMIZED";
    public static final String READY      = "READY";
    public static final String HELD       = "HELD";
    public static final String ROUTED     = "ROUTED";
    public static final String PUBLISHED  = "PUBLISHED";
    public static final String AWAITING_APPROVAL = "AWAITING_APPROVAL";
    public static final String APPROVED   = "APPROVED";
    public static final String REJECTED   = "REJECTED";
}
