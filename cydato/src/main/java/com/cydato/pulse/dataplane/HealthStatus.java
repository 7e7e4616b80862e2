package com.cydato.pulse.dataplane;

import java.util.Map;
import java.util.Objects;

/**
 * Point-in-time health snapshot for an {@link EngineHandle} or session.
 *
 * <p><b>Severity ordering.</b> {@link Severity#OK} is up with no known
 * degradation. {@link Severity#DEGRADED} is up with a known degradation.
 * {@link Severity#DOWN} is not reachable for this snapshot.</p>
 *
 * <p>The {@code components} map is opaque per-engine key/value state; a null
 * map becomes empty.</p>
 */
public record HealthStatus(Severity severity, String detail, Map<String, String> components) {

    public HealthStatus {
        // Severity is required.
        Objects.requireNonNull(severity, "severity");
        // Detail is required too. Every factory passes detail straight through, so a null detail
        // fails at construction.
        Objects.requireNonNull(detail, "detail");
        // Stored as an immutable copy, so a snapshot cannot change after it is built. Map.copyOf
        // throws on null keys or values.
        components = components == null ? Map.of() : Map.copyOf(components);
    }

    /** Convenience factory: OK status with no per-component detail. */
    public static HealthStatus ok(String detail) {
        return new HealthStatus(Severity.OK, detail, Map.of());
    }

    /** Convenience factory: OK status with per-component detail. */
    public static HealthStatus ok(String detail, Map<String, String> components) {
        return new HealthStatus(Severity.OK, detail, components);
    }

    /** Convenience factory: DEGRADED status with no per-component detail. */
    public static HealthStatus degraded(String detail) {
        return new HealthStatus(Severity.DEGRADED, detail, Map.of());
    }

    /** Convenience factory: DEGRADED status with per-component detail. */
    public static HealthStatus degraded(String detail, Map<String, String> components) {
        return new HealthStatus(Severity.DEGRADED, detail, components);
    }

    /** Convenience factory: DOWN status with no per-component detail. */
    public static HealthStatus down(String detail) {
        return new HealthStatus(Severity.DOWN, detail, Map.of());
    }

    /** Convenience factory: DOWN status with per-component detail. */
    public static HealthStatus down(String detail, Map<String, String> components) {
        return new HealthStatus(Severity.DOWN, detail, components);
    }

    /** Severity bucket. */
    public enum Severity {
        /**
         * Declaration order makes compareTo rank OK below DEGRADED below DOWN. Reordering the
         * constants changes any comparison by severity.
         */
        OK,
        DEGRADED,
        DOWN
    }
}
