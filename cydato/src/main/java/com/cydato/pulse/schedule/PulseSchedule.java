package com.cydato.pulse.schedule;

import java.time.Instant;
import java.util.Objects;

/**
 * Model representing a persisted pulse schedule row in the {@code pulse_schedules}
 * table.
 *
 * <p>Schedules wrap {@link com.cydato.pulse.mcp.SchedulerPlugin} registrations
 * with metadata (name, topic, expression, timezone) that we can:
 * <ul>
 *   <li>Display in the UI/CLI when listing schedules</li>
 *   <li>Persist across engine restarts</li>
 *   <li>Pause/resume without losing the cron expression</li>
 *   <li>Show "next run" / "last run" timestamps</li>
 * </ul>
 *
 * <p>The {@link #kind} field determines how {@link #expression} is parsed.
 */
public record PulseSchedule(
        String id,
        String name,
        String pipelineId,        // nullable — standalone schedule when null
        String topic,
        Kind kind,
        String expression,        // see {@link Kind} for format
        String timezone,          // IANA zone id (e.g. "America/Chicago")
        String payload,           // optional JSON-ish payload delivered when fired
        String status,            // "active" | "paused"
        Instant createdAt,
        Instant updatedAt,
        Instant nextRunAt,        // nullable until first calculation
        Instant lastRunAt         // nullable on never-run
) {

    /**
     * Compact constructor. id, name, topic, kind and expression must be non-null. Blank or null
     * timezone and status get defaults, but any other status string is kept as given.
     */
    public PulseSchedule {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(expression, "expression");
        // This is the same UTC default that PulseScheduleService.create applies to the request.
        if (timezone == null || timezone.isBlank()) timezone = "UTC";
        if (status == null || status.isBlank()) status = STATUS_ACTIVE;
        if (createdAt == null) createdAt = Instant.now();
        // A new schedule built without timestamps gets an equal createdAt and updatedAt.
        if (updatedAt == null) updatedAt = createdAt;
    }

    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_PAUSED = "paused";

    /** Convenience copy-modifier — change status. */
    public PulseSchedule withStatus(String newStatus, Instant nextRun) {
        // Stamps updatedAt with the current time. Passing null for nextRun clears nextRunAt, which
        // pause() relies on.
        return new PulseSchedule(id, name, pipelineId, topic, kind, expression, timezone, payload,
                newStatus, createdAt, Instant.now(), nextRun, lastRunAt);
    }

    /** Convenience copy-modifier — record a fire. */
    public PulseSchedule withFired(Instant fireTime, Instant nextRun) {
        // The fire time becomes lastRunAt, and updatedAt is stamped with the current time.
        return new PulseSchedule(id, name, pipelineId, topic, kind, expression, timezone, payload,
                status, createdAt, Instant.now(), nextRun, fireTime);
    }

    /**
     * Unlike the other copy-modifiers, this one keeps updatedAt unchanged.
     */
    public PulseSchedule withNextRun(Instant nextRun) {
        return new PulseSchedule(id, name, pipelineId, topic, kind, expression, timezone, payload,
                status, createdAt, updatedAt, nextRun, lastRunAt);
    }

    /** Schedule kinds. Persisted as VARCHAR via {@link Kind#name()}. */
    public enum Kind {
        /**
         * One-shot, fires once at the given ISO datetime. Format: {@code 2026-06-15T14:30}.
         */
        ONCE,
        /**
         * Recurring at a fixed interval. Format: {@code every 30 seconds},
         * {@code every 5 minutes}, {@code every 2 hours}, {@code every 1 days}.
         */
        INTERVAL,
        /** Daily at HH:MM. Format: {@code 09:00}. */
        DAILY,
        /**
         * Weekly on a given day-of-week at HH:MM. Format: {@code MON 09:00}
         * or {@code MONDAY 09:00}.
         */
        WEEKLY,
        /**
         * Monthly on a given day-of-month at HH:MM. Format: {@code 1 09:00}
         * (fires on the 1st of each month at 09:00).
         */
        MONTHLY,
        /**
         * Full 5-field UNIX cron expression. Adapted to {@code hourly/interval}
         * approximations by {@link PulseScheduleService}, since the underlying
         * scheduler doesn't parse full cron. Format: {@code 0 *&#47;3 * * *}.
         */
        CRON
    }
}
