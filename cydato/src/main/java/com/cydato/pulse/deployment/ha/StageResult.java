/*
 * Records one stage outcome: the verdict, an operator message, a details map and the completion
 * time. The static factories pick the verdict and stamp Instant.now(), and all construction passes
 * through the compact constructor, which rejects a null verdict, message or timestamp.
 */
package com.cydato.pulse.deployment.ha;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Outcome of one {@link UpgradeStage#execute(StageContext)}.
 *
 * <p>The details map is copied; a null map becomes empty.
 */
public record StageResult(
        StageVerdict verdict,
        String message,
        Map<String, String> details,
        Instant completedAt) {

    public StageResult {
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(message, "message");
        // Map.copyOf gives an unmodifiable copy, so later changes to the caller's map do not show
        // here; it throws on any null key or value.
        details = details == null ? Map.of() : Map.copyOf(details);
        Objects.requireNonNull(completedAt, "completedAt");
    }

    public static StageResult success(String message) {
        return success(message, Map.of());
    }

    public static StageResult success(String message, Map<String, String> details) {
        return new StageResult(StageVerdict.SUCCESS, message, details, Instant.now());
    }

    public static StageResult blocked(String message) {
        return blocked(message, Map.of());
    }

    public static StageResult blocked(String message, Map<String, String> details) {
        return new StageResult(StageVerdict.BLOCKED, message, details, Instant.now());
    }

    /**
     * Unlike the other verdicts, needsOperator has no message-only overload, so callers pass a
     * details map or null.
     */
    public static StageResult needsOperator(String message, Map<String, String> details) {
        return new StageResult(StageVerdict.NEEDS_OPERATOR, message, details, Instant.now());
    }

    public static StageResult failed(String message) {
        return failed(message, Map.of());
    }

    public static StageResult failed(String message, Map<String, String> details) {
        return new StageResult(StageVerdict.FAILED, message, details, Instant.now());
    }

    public static StageResult notApplicable(String message) {
        return new StageResult(StageVerdict.NOT_APPLICABLE, message, Map.of(), Instant.now());
    }
}
