/*
 * Defines what a cluster coordination backend must offer and how one is chosen at runtime. A
 * caller gets an instance from load, may pass settings through configure, then calls start. After
 * that it reads self, members, isLeader and currentEpoch and receives events through registered
 * listeners, and it ends with shutdown or close. Defaults cover the optional parts, so a minimal
 * backend implements only membership, leadership, listeners and lifecycle: priority 0, no election
 * in progress, a no-op configure and a purely local key partitioner.
 */
package com.cydato.pulse.cluster;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Pluggable cluster coordinator — handles membership, leader election, and
 * leadership epochs for Pulse deployments.
 *
 * <h2>Service-loading seam</h2>
 *
 * <p>Backends register via {@code META-INF/services/com.cydato.pulse.cluster.ClusterCoordinator}.
 * Selection is by priority (highest wins); {@link StandaloneCoordinator} is
 * used when no backend is registered.
 *
 * @see ClusterRole
 * @see ClusterMember
 * @see ClusterEvent
 */
public interface ClusterCoordinator extends AutoCloseable {

    /** Higher value wins when multiple backends are on the classpath. */
    default int priority() { return 0; }

    /** Stable name for logs. */
    String name();

    // -------------------------------------------------------------------
    // Membership
    // -------------------------------------------------------------------

    /** This node's current view of itself. */
    ClusterMember self();

    /** Snapshot of the current membership. */
    Collection<ClusterMember> members();

    /** Lookup by node id; empty when the node is not a known member. */
    default Optional<ClusterMember> member(String nodeId) {
        // Scans the members() snapshot linearly. With duplicate ids, the first match in iteration
        // order wins. A null nodeId gives empty, since each member's non-null id is compared to
        // it.
        return members().stream().filter(m -> m.nodeId().equals(nodeId)).findFirst();
    }

    // -------------------------------------------------------------------
    // Leadership
    // -------------------------------------------------------------------

    /** True iff this node currently believes it holds the leader role. */
    boolean isLeader();

    /** Epoch (term number) of the current leader. */
    long currentEpoch();

    /** Advisory election flag; {@code false} unless a backend overrides it. */
    default boolean electionActive() { return false; }

    // -------------------------------------------------------------------
    // Observation
    // -------------------------------------------------------------------

    /** Register an event listener. */
    void addListener(ClusterEventListener listener);

    /** Remove a listener previously registered. */
    void removeListener(ClusterEventListener listener);

    /**
     * Wire backend-specific configuration before {@link #start()}; backends
     * that don't need it can use the no-op default.
     */
    default void configure(ClusterConfigBundle bundle) {}

    // -------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------

    /** Join the cluster. */
    void start();

    /** Leave the cluster. */
    void shutdown();

    /** AutoCloseable — delegates to {@link #shutdown()}. */
    @Override
    default void close() { shutdown(); }

    // -------------------------------------------------------------------
    // Key partitioner
    // -------------------------------------------------------------------

    /**
     * Returns the {@link KeyPartitioner} the active coordinator advertises.
     *
     * <p>Default implementation returns a {@link LocalKeyPartitioner} —
     * backends with peer membership override this.
     */
    default KeyPartitioner keyPartitioner() {
        // A new partitioner is created on every call of this default.
        return new LocalKeyPartitioner();
    }

    // -------------------------------------------------------------------
    // Discovery
    // -------------------------------------------------------------------

    /**
     * Resolve the active coordinator via {@link ServiceLoader}. Returns the
     * highest-{@link #priority() priority} backend found on the classpath;
     * falls back to {@link StandaloneCoordinator} when no SPI is registered.
     */
    static ClusterCoordinator load() {
        // Every registered provider is instantiated before the comparison, so one that fails to
        // construct makes load throw rather than being skipped. Each call builds fresh instances,
        // and StandaloneCoordinator is created only when no provider exists.
        return ServiceLoader.load(ClusterCoordinator.class)
                .stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(ClusterCoordinator::priority))
                .orElseGet(StandaloneCoordinator::new);
    }
}
