package com.cydato.pulse.debug;

/** Browse-view row, kept light so the trajectory browser doesn't ship full hop arrays. */
public record TrajectorySummary(
        String trajectoryId,
        String eventId,
        String pipelineId,
        String userId,
        long startedAtMillis,
        long endedAtMillis,
        long durationMs,
        String outcome,
        int hopCount,
        String originalTrajectoryId,
        String replayMode) {}
