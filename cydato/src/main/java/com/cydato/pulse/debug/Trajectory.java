package com.cydato.pulse.debug;

import java.util.List;

/**
 * One recorded run through a pipeline, with its ordered list of {@link NodeHop}s.
 *
 * <p>Replay fields ({@code originalTrajectoryId}, {@code replayMode}) are blank/null
 * for first-class runs and populated only on entries that were captured by
 * the {@link ReplayEngine}.</p>
 */
public record Trajectory(
        String trajectoryId,
        String eventId,
        String pipelineId,
        String userId,
        long startedAtMillis,
        long endedAtMillis,
        String outcome,
        String originalTrajectoryId,
        String replayMode,
        List<NodeHop> hops) {

    public long durationMs() {
        // A missing timestamp (≤ 0) gives 0 rather than a huge or negative value, and end before
        // start is clamped, e.g. start 1000, end 900 gives 0.
        if (endedAtMillis <= 0 || startedAtMillis <= 0) return 0;
        return Math.max(0, endedAtMillis - startedAtMillis);
    }

    /**
     * hopCount comes from hops.size(), so a null hops list throws here.
     */
    public TrajectorySummary toSummary() {
        return new TrajectorySummary(
                trajectoryId, eventId, pipelineId, userId,
                startedAtMillis, endedAtMillis, durationMs(),
                outcome, hops.size(), originalTrajectoryId, replayMode);
    }
}
