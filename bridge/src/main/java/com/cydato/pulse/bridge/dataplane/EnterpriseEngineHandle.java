package com.cydato.pulse.bridge.dataplane;

import com.cydato.core.cluster.ControllerState;
import com.cydato.pulse.dataplane.EngineHandle;
import com.cydato.pulse.dataplane.HealthStatus;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Pulse-side handle that wraps the embedded {@code streamflow-core} engine.
 *
 * <p>Holds a thin reference to the {@link ControllerState} (so
 * applied index and replication-lag come from the state machine's own
 * counters) and a health probe supplied at construction time. The probe
 * lets the server inject a richer health check without leaking
 * server-internal types across the bridge boundary.
 *
 * <p>This handle is immutable; multiple
 * {@link EnterpriseDataPlaneSession sessions} can share the same instance.
 */
public final class EnterpriseEngineHandle implements EngineHandle {

    private final String label;
    private final ControllerState controllerState;
    private final LongSupplier leaderCommitIndex;
    private final Supplier<HealthStatus> healthProbe;

    /**
     * @param label             human-readable identifier (e.g.
     *                          {@code "streamflow-core"}); surfaces
     *                          in {@link #describe()} and in degraded
     *                          health details
     * @param controllerState   the embedded engine's state machine
     * @param leaderCommitIndex supplier returning the leader's last
     *                          committed index (the lag baseline);
     *                          may return {@code 0} when there is no
     *                          leader cache yet
     * @param healthProbe       live health probe wired by the server
     */
    public EnterpriseEngineHandle(String label,
                                  ControllerState controllerState,
                                  LongSupplier leaderCommitIndex,
                                  Supplier<HealthStatus> healthProbe) {
        this.label = Objects.requireNonNull(label, "label");
        this.controllerState = Objects.requireNonNull(controllerState, "controllerState");
        this.leaderCommitIndex = Objects.requireNonNull(leaderCommitIndex, "leaderCommitIndex");
        this.healthProbe = Objects.requireNonNull(healthProbe, "healthProbe");
    }

    public String describe() {
        return label;
    }

    /**
     * The probe runs on every call, so health is never cached.
     */
    public HealthStatus health() {
        try {
            HealthStatus probed = healthProbe.get();
            // A null from the probe is reported as degraded rather than passed on, so callers
            // never receive null health.
            if (probed == null) {
                return HealthStatus.degraded(
                        "health probe returned null",
                        Map.of("engine", label));
            }
            return probed;
        } catch (RuntimeException ex) {
            return HealthStatus.degraded(
                    "health probe threw: " + ex.getClass().getSimpleName(),
                    Map.of("engine", label, "error", String.valueOf(ex.getMessage())));
        }
    }

    public Optional<Long> lastAppliedIndex() {
        long index = controllerState.getLastAppliedIndex();
        // A negative applied index means nothing has been applied yet, and it is reported as empty
        // rather than as a number.
        return index < 0 ? Optional.empty() : Optional.of(index);
    }

    public Optional<Duration> replicationLag() {
        long leader = leaderCommitIndex.getAsLong();
        // Zero is the default supplier's value before configure() installs a real one, so it means
        // unknown, not zero lag.
        if (leader <= 0) {
            // No leader commit index known yet — no lag can be computed.
            return Optional.empty();
        }
        long applied = controllerState.getLastAppliedIndex();
        if (applied < 0) {
            return Optional.empty();
        }
        // The lag is clamped at zero in case the applied index is ahead of a stale leader value.
        // For example, leader 1200 and applied 1000 give 200 entries, which is reported as 1000
        // ms.
        long behind = Math.max(0, leader - applied);
        // Convert entry-lag to a coarse time estimate at 5 ms per entry.
        return Optional.of(Duration.ofMillis(behind * 5L));
    }

    /** Accessor for the wrapped controller state. */
    public ControllerState controllerState() {
        return controllerState;
    }
}
