package com.cydato.pulse.dataplane;

import java.time.Duration;
import java.util.Optional;

/**
 * Read-only engine handle exposed by a {@link DataPlaneSession}.
 *
 * <p><b>Health is point-in-time.</b> {@link #health()} returns a snapshot
 * taken at call time.</p>
 */
public interface EngineHandle {

    /**
     * Human-readable description for rendering and log lines.
     *
     * @return description
     */
    String describe();

    /**
     * Snapshot of the engine's health as observed at call time.
     *
     * @return current health
     */
    HealthStatus health();

    /**
     * Optional: the most-recently-applied log index.
     *
     * <p>Default returns {@code empty()}.</p>
     *
     * @return the index, if known.
     */
    default Optional<Long> lastAppliedIndex() {
        // Empty means the index is unknown, not index 0. Callers must not read absence as zero.
        return Optional.empty();
    }

    /**
     * Optional: replication lag of the engine.
     *
     * <p>Default returns {@code empty()}.</p>
     *
     * @return the lag, if known.
     */
    default Optional<Duration> replicationLag() {
        // Empty means no lag is reported, which is not the same as zero lag.
        return Optional.empty();
    }
}
