package com.cydato.pulse.dataplane;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * In-process {@link EngineHandle}. The local "engine" is the Pulse runtime
 * itself, fronted by a Supplier that produces a point-in-time
 * {@link HealthStatus} on demand.
 *
 * <p><b>Why a Supplier.</b> The Supplier defers computation to call time so
 * the snapshot stays current.</p>
 */
final class LocalEngineHandle implements EngineHandle {

    private final String label;
    /**
     * volatile, so a supplier installed by setHealthSupplier is seen by health() on other threads
     * without locking.
     */
    private volatile Supplier<HealthStatus> healthSupplier;

    LocalEngineHandle(String label) {
        this.label = Objects.requireNonNull(label, "label");
        this.healthSupplier = () -> HealthStatus.ok("in-process Pulse runtime",
                Map.of("engine", "pulse-runtime"));
    }

    /**
     * Install the live health supplier. Null is rejected.
     */
    void setHealthSupplier(Supplier<HealthStatus> supplier) {
        this.healthSupplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public String describe() {
        return label;
    }

    @Override
    public HealthStatus health() {
        // A throwing supplier yields DEGRADED. getMessage may be null, and String.valueOf turns
        // that into "null" because Map.of rejects null values.
        try {
            HealthStatus snapshot = healthSupplier.get();
            // A null snapshot becomes DEGRADED, so health() never returns null.
            return snapshot != null ? snapshot : HealthStatus.degraded(
                    "health supplier returned null",
                    Map.of("engine", label));
        } catch (RuntimeException ex) {
            // A failing supplier degrades the status instead of propagating.
            return HealthStatus.degraded(
                    "health supplier threw: " + ex.getClass().getSimpleName(),
                    Map.of("engine", label, "error", String.valueOf(ex.getMessage())));
        }
    }
}
