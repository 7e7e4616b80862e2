package com.cydato.pulse.cluster;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trivial, in-process {@link ClusterCoordinator} that treats the Pulse process as a
 * standalone cluster of one.
 *
 * <p>Properties:
 *
 * <ul>
 *   <li>{@link #isLeader()} is {@code true} while started — there is just one node, so it is
 *       trivially the single-active.
 *   <li>{@link #currentEpoch()} is fixed — there is no election to win.
 *   <li>{@link #start()} fires {@link ClusterEvent.MemberJoined} and {@link ClusterEvent.RoleChanged},
 *       {@link #shutdown()} fires {@link ClusterEvent.MemberLeft}, for the self record.
 *   <li>Once shut down, it cannot be started again.
 * </ul>
 */
public final class StandaloneCoordinator implements ClusterCoordinator {

    private static final Logger LOG = LoggerFactory.getLogger(StandaloneCoordinator.class);
    private static final String IMPLEMENTATION_NAME = "standalone";

    /** Fixed epoch — a single-node cluster never elects anything so its epoch never advances. */
    private static final long FIXED_EPOCH = 1L;

    /** Lifecycle of one {@link StandaloneCoordinator} instance. */
    private enum State {
        NEW,
        STARTED,
        STOPPED
    }

    private final String nodeId;
    private final String address;
    private final Clock clock;

    private final List<ClusterEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The state only moves NEW → STARTED → STOPPED through compareAndSet. Concurrent start or
     * shutdown calls run each transition body once.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.NEW);

    /** Mutable self-record (immutable {@link ClusterMember} — we swap the reference on lifecycle). */
    private final AtomicReference<ClusterMember> selfRef;

    /** Convenience ctor — uses {@code PULSE_NODE_ID} / {@code PULSE_BIND_*} from the env, or
     * a random {@code pulse-${uuid}} id + a {@code 127.0.0.1:9090} loopback address. */
    public StandaloneCoordinator() {
        this(defaultNodeId(), defaultAddress(), Clock.systemUTC());
    }

    /** Ctor that pins every external dependency. */
    StandaloneCoordinator(String nodeId, String address, Clock clock) {
        this.nodeId = Objects.requireNonNull(nodeId, "nodeId");
        this.address = Objects.requireNonNull(address, "address");
        this.clock = Objects.requireNonNull(clock, "clock");
        // The self record starts as FOLLOWER, so start() reports FOLLOWER as the previous role in
        // RoleChanged.
        this.selfRef = new AtomicReference<>(new ClusterMember(nodeId, address, ClusterRole.FOLLOWER, FIXED_EPOCH, clock.instant()));
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public String name() {
        return IMPLEMENTATION_NAME;
    }

    @Override
    public ClusterMember self() {
        return selfRef.get();
    }

    @Override
    public Collection<ClusterMember> members() {
        // The "mesh" of a standalone node is just this node — there are no peers to discover.
        return List.of(selfRef.get());
    }

    @Override
    public boolean isLeader() {
        // Once started, the only node IS the leader. Pre-start and after shutdown it is not.
        return state.get() == State.STARTED;
    }

    @Override
    public long currentEpoch() {
        return FIXED_EPOCH;
    }

    @Override
    public void addListener(ClusterEventListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void removeListener(ClusterEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void start() {
        if (!state.compareAndSet(State.NEW, State.STARTED)) {
            // Already started: no-op. Already shut down: restarting is not supported.
            if (state.get() == State.STARTED) {
                return;
            }
            throw new IllegalStateException("StandaloneCoordinator cannot be restarted after shutdown");
        }

        // Captured before the swap so RoleChanged carries the pre-start role.
        ClusterMember asFollower = selfRef.get();
        // Become the leader at FIXED_EPOCH — we are the only node, so the election trivially
        // succeeds. Emit MEMBER_JOINED + FOLLOWER → LEADER.
        Instant now = clock.instant();
        ClusterMember asLeader = new ClusterMember(nodeId, address, ClusterRole.LEADER, FIXED_EPOCH, now);
        // The state is already STARTED and selfRef is updated before firing. Listeners that call
        // self() or isLeader() during these events therefore see LEADER and true.
        selfRef.set(asLeader);
        fire(new ClusterEvent.MemberJoined(asLeader, now));
        fire(new ClusterEvent.RoleChanged(asLeader, asFollower.role(), now));
        LOG.info("Standalone cluster coordinator started: node={} epoch={}", nodeId, FIXED_EPOCH);
    }

    @Override
    public void shutdown() {
        // Shutdown from NEW or STOPPED is a silent no-op, so a coordinator that was never started
        // never fires MemberLeft.
        if (!state.compareAndSet(State.STARTED, State.STOPPED)) {
            return;
        }
        Instant now = clock.instant();
        // The leaving record keeps FIXED_EPOCH; only the role and timestamp change.
        ClusterMember leaving = new ClusterMember(nodeId, address, ClusterRole.UNAVAILABLE, FIXED_EPOCH, now);
        selfRef.set(leaving);
        // isLeader() already returns false when MemberLeft reaches listeners.
        fire(new ClusterEvent.MemberLeft(leaving, now));
        LOG.info("Standalone cluster coordinator stopped: node={}", nodeId);
    }

    private void fire(ClusterEvent event) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
        // fan-out do not affect this round.
        for (ClusterEventListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException ex) {
                // Only RuntimeException is swallowed, so a failing listener does not stop delivery
                // to the remaining ones.
                LOG.warn("Cluster event listener threw — continuing fan-out", ex);
            }
        }
    }

    private static String defaultNodeId() {
        // An empty or whitespace-only PULSE_NODE_ID falls back to a random id, so each process
        // start gets a different node id.
        String configuredNodeId = System.getenv().getOrDefault("PULSE_NODE_ID", "");
        if (!configuredNodeId.isBlank()) {
            return configuredNodeId;
        }
        return "pulse-" + UUID.randomUUID();
    }

    private static String defaultAddress() {
        String host = System.getenv().getOrDefault("PULSE_BIND_HOST", "127.0.0.1");
        String port = System.getenv().getOrDefault("PULSE_BIND_PORT", "9090");
        return host + ":" + port;
    }
}
