package com.cydato.pulse.cluster;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-active execution gate driven by a {@link ClusterCoordinator}.
 *
 * <p>Gives the rest of the codebase a central place to ask "am I the leader right now?" that:
 *
 * <ul>
 *   <li>Reads the coordinator's leadership state without locks;
 *   <li>Can be injected into runtimes / schedulers / sinks as a {@link BooleanSupplier};
 *   <li>Can be observed via a Listener for acquire / lose transitions;
 *   <li>Detaches from the underlying {@link ClusterCoordinator} on {@link #close()} so no
 *       listener registration is leaked.
 * </ul>
 */
public final class LeaderGate implements BooleanSupplier, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(LeaderGate.class);

    /** Listener invoked on acquire / loss. Both default to no-op so callers can pick. */
    public interface Listener {
        /** Called when this node enters the leader role. */
        default void onAcquireLeadership() {}

        /** Called when this node leaves the leader role. */
        default void onLoseLeadership() {}
    }

    private final ClusterCoordinator coordinator;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ClusterEventListener bridge = this::onClusterEvent;
    /**
     * Used to detect transitions in onClusterEvent and to decide the immediate callback in
     * addListener. isLeader() always reads the coordinator directly.
     */
    private volatile boolean lastKnownLeader;
    private volatile boolean attached;

    private LeaderGate(ClusterCoordinator coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        // Seeded from the coordinator before the bridge is registered. The first event fires
        // listeners only if leadership differs from the state seen here.
        this.lastKnownLeader = coordinator.isLeader();
    }

    /** Builds a gate over the given coordinator and starts listening for events. */
    public static LeaderGate over(ClusterCoordinator coordinator) {
        LeaderGate gate = new LeaderGate(coordinator);
        // The bridge is registered after construction so the constructor never hands out this.
        // attached is set afterwards, so close() detaches only a bridge that was actually added.
        coordinator.addListener(gate.bridge);
        gate.attached = true;
        return gate;
    }

    /** Builds a gate that returns constant {@code true}. */
    public static LeaderGate alwaysLeader() {
        // The stub coordinator ignores listeners and never emits events. The only acquire callback
        // a listener gets is the immediate one in addListener.
        return over(new AlwaysLeaderCoordinator());
    }

    /** Returns whether this node is currently the single-active leader. */
    public boolean isLeader() {
        return coordinator.isLeader();
    }

    @Override
    public boolean getAsBoolean() {
        return isLeader();
    }

    /** Returns the underlying coordinator's epoch. */
    public long currentEpoch() {
        return coordinator.currentEpoch();
    }

    /** Returns the underlying coordinator's name — for observability. */
    public String coordinatorName() {
        return coordinator.name();
    }

    /** Registers a listener. Listeners may be called on the cluster event thread; do not block. */
    public synchronized void addListener(Listener listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.add(listener);
        // If the transition to leader was already processed, fire acquire immediately so a
        // listener that registers after the transition still sees it.
        if (lastKnownLeader) {
            safeAcquire(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Any event kind triggers a re-read of isLeader(). Listeners fire only when the value differs
     * from lastKnownLeader, so repeated events without a role change fire nothing.
     */
    private synchronized void onClusterEvent(ClusterEvent event) {
        boolean nowLeader = coordinator.isLeader();
        boolean was = lastKnownLeader;
        if (nowLeader == was) {
            return;
        }
        lastKnownLeader = nowLeader;
        if (nowLeader) {
            LOG.info(
                    "LeaderGate: this node ACQUIRED leadership (coordinator={}, epoch={})",
                    coordinator.name(),
                    coordinator.currentEpoch());
            for (Listener l : listeners) {
                safeAcquire(l);
            }
        } else {
            LOG.info(
                    "LeaderGate: this node LOST leadership (coordinator={}, epoch={}) — pausing single-active work",
                    coordinator.name(),
                    coordinator.currentEpoch());
            for (Listener l : listeners) {
                safeLose(l);
            }
        }
    }

    /**
     * Only RuntimeException is swallowed, so one failing listener does not stop the fan-out to the
     * rest. Errors still propagate.
     */
    private void safeAcquire(Listener l) {
        try {
            l.onAcquireLeadership();
        } catch (RuntimeException ex) {
            LOG.warn("LeaderGate listener onAcquireLeadership threw — continuing fan-out", ex);
        }
    }

    private void safeLose(Listener l) {
        try {
            l.onLoseLeadership();
        } catch (RuntimeException ex) {
            LOG.warn("LeaderGate listener onLoseLeadership threw — continuing fan-out", ex);
        }
    }

    @Override
    public void close() {
        // The attached flag makes repeated close() calls detach the bridge only once.
        if (attached) {
            coordinator.removeListener(bridge);
            attached = false;
        }
        // Registered listeners are dropped on close, so no callbacks reach them afterwards.
        listeners.clear();
    }

    /** Trivial coordinator that always reports leadership. */
    private static final class AlwaysLeaderCoordinator implements ClusterCoordinator {
        @Override
        public String name() {
            return "always-leader";
        }

        @Override
        public ClusterMember self() {
            return new ClusterMember("local", "127.0.0.1:0", ClusterRole.LEADER, 1L, Instant.now());
        }

        @Override
        public Collection<ClusterMember> members() {
            return List.of(self());
        }

        @Override
        public boolean isLeader() {
            return true;
        }

        @Override
        public long currentEpoch() {
            return 1L;
        }

        @Override
        public void addListener(ClusterEventListener listener) {}

        @Override
        public void removeListener(ClusterEventListener listener) {}

        @Override
        public void start() {}

        @Override
        public void shutdown() {}
    }
}
