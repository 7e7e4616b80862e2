package com.cydato.pulse.bridge.cluster;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;
import com.cydato.core.geo.GeoNodeInfo;
import com.cydato.core.geo.GeoRegion;
import com.cydato.core.geo.RegionRegistry;
import com.cydato.pulse.bridge.dataplane.EmbeddedStreamFlowEngine;
import com.cydato.pulse.bridge.geo.GeoBridgeBootstrap;
import com.cydato.pulse.cluster.ClusterConfigBundle;
import com.cydato.pulse.cluster.ClusterCoordinator;
import com.cydato.pulse.cluster.ClusterEvent;
import com.cydato.pulse.cluster.ClusterEventListener;
import com.cydato.pulse.cluster.ClusterMember;
import com.cydato.pulse.cluster.ClusterRole;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise {@link ClusterCoordinator}: Postgres-advisory-lock leader
 * election, reported with priority 100.
 *
 * <h2>Lifecycle</h2>
 * <pre>
 *   NEW → start()    → STARTED (begin heartbeats + acquire loop)
 *   STARTED → shutdown() → STOPPED (release lock, emit departure events)
 * </pre>
 *
 * <h2>Membership model</h2>
 * <p>The member set returned by {@link #members()} contains this node
 * plus any other nodes registered in the in-process {@link RegionRegistry}.
 * Postgres advisory locks provide mutual exclusion but not membership
 * metadata. Exactly one live node becomes LEADER and holds the
 * advisory lock; all other nodes see themselves as FOLLOWER and attempt
 * to acquire the lock every heartbeat.
 *
 * <p>Operators running multiple Pulse instances on the same database
 * should configure each node with its own {@link EnterpriseClusterConfig#nodeId()}
 * — the lock serialises across them.
 */
public final class EnterpriseClusterCoordinator implements ClusterCoordinator {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseClusterCoordinator.class);

    /**
     * Listeners may be added or removed while fire() is iterating. The copy-on-write list gives
     * each fan-out a stable snapshot and throws no ConcurrentModificationException.
     */
    private final List<ClusterEventListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicReference<State> state = new AtomicReference<>(State.NEW);
    /**
     * Starts at 0. The first active-mode promotion moves it to 1, and passive start sets it to 1
     * directly, so 0 means no leadership has been taken yet.
     */
    private final AtomicLong epoch = new AtomicLong(0L);
    private final AtomicReference<ClusterMember> selfRef = new AtomicReference<>();

    private volatile EnterpriseClusterConfig config;
    private volatile RegionRegistry regions;
    private volatile PostgresAdvisoryLock lock;
    private volatile ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> leaseTask;
    private volatile Clock clock = Clock.systemUTC();

    /** Implementation name returned by {@link #name()}. */
    private static final String IMPLEMENTATION_NAME = "enterprise";

    /**
     * Installs the runtime config. Must be called <em>before</em>
     * {@link #start()}. {@link #configure(ClusterConfigBundle)} translates
     * the SPI-level bundle and delegates here.
     */
    public void configure(EnterpriseClusterConfig config) {
        Objects.requireNonNull(config, "config");
        // start() and the heartbeat read config without locking, so it may only change while the
        // coordinator is still NEW.
        if (state.get() != State.NEW) {
            throw new IllegalStateException(
                    "Cannot configure after start — current state " + state.get());
        }
        this.config = config;
        // Pre-seed selfRef so `self()` returns the configured identity
        // even before `start()` runs.
        this.selfRef.set(new ClusterMember(
                config.nodeId(), config.address(), ClusterRole.FOLLOWER, 0L,
                Clock.systemUTC().instant()));
    }

    /**
     * Configures the coordinator from the platform-agnostic
     * {@link ClusterConfigBundle} by translating it to an
     * {@link EnterpriseClusterConfig}.
     */
    public void configure(ClusterConfigBundle bundle) {
        Objects.requireNonNull(bundle, "bundle");
        EnterpriseClusterConfig enterpriseConfig = EnterpriseClusterConfig.builder()
                .nodeId(bundle.nodeId())
                .address(bundle.address())
                .regionId(bundle.regionId())
                .dataSource(bundle.dataSource())
                .lockName(bundle.lockName())
                .leaseHeartbeat(bundle.leaseHeartbeat())
                .peerHeartbeatTimeout(bundle.peerHeartbeatTimeout())
                .build();
        configure(enterpriseConfig);
    }

    /** Test hook — replaces the default system clock. */
    void clock(Clock value) { this.clock = Objects.requireNonNull(value, "clock"); }

    @Override public int priority() { return 100; }

    @Override public String name() { return IMPLEMENTATION_NAME; }

    @Override
    public boolean electionActive() {
        // A real Postgres-advisory-lock election runs iff configure() was
        // called. The passive path (no config) returns false.
        return config != null;
    }

    @Override
    public ClusterMember self() {
        ClusterMember m = selfRef.get();
        // Null only when neither configure() nor start() has run. The placeholder is built fresh
        // on each call and never stored.
        if (m == null) {
            // Unconfigured and not started — no identity yet. Return an
            // UNAVAILABLE placeholder.
            return new ClusterMember(
                    "unconfigured", "0.0.0.0:0", ClusterRole.UNAVAILABLE, 0L,
                    clock.instant());
        }
        return m;
    }

    @Override
    public Collection<ClusterMember> members() {
        List<ClusterMember> snapshot = new ArrayList<>();
        ClusterMember me = selfRef.get();
        if (me != null) {
            snapshot.add(me);
        }
        // Enumerate additional members from the in-process RegionRegistry.
        // The leader-election layer itself doesn't participate in peer
        // discovery here — see class javadoc.
        RegionRegistry r = this.regions;
        // regions is set only by an active start(). Before that, and in passive mode, the result
        // holds self alone.
        if (r != null) {
            for (String regionId : r.getRegionIds()) {
                GeoRegion region = r.getRegion(regionId);
                if (region == null) continue;
                for (String nodeId : region.getNodeIds()) {
                    // Self already sits first in the snapshot with its real role. Skipping it here
                    // keeps it from appearing a second time as a FOLLOWER.
                    if (me != null && nodeId.equals(me.nodeId())) continue;
                    GeoNodeInfo endpoint = r.getNodeEndpoint(nodeId);
                    String address = endpoint != null
                            ? endpoint.host() + ":" + endpoint.port()
                            : "unknown";
                    // The registry carries no role or epoch, so peers are always reported as
                    // FOLLOWER with this node's epoch.
                    snapshot.add(new ClusterMember(
                            nodeId, address, ClusterRole.FOLLOWER, epoch.get(),
                            clock.instant()));
                }
            }
        }
        // Unmodifiable copy, so callers cannot change the snapshot.
        return List.copyOf(snapshot);
    }

    @Override
    public boolean isLeader() {
        ClusterMember m = selfRef.get();
        // The state check makes a stopped or not-yet-started node report false, even when the last
        // stored role is LEADER.
        return m != null && m.role() == ClusterRole.LEADER
                && state.get() == State.STARTED;
    }

    @Override
    public long currentEpoch() {
        return epoch.get();
    }

    @Override
    public void addListener(ClusterEventListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void removeListener(ClusterEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the coordinator. Two modes:
     *
     * <ul>
     *   <li><b>Active</b> — when {@link #configure(EnterpriseClusterConfig)}
     *       was called before this method. Spawns a background
     *       scheduler that acquires the Postgres advisory lock and
     *       emits LEADER/FOLLOWER transitions. Requires a reachable
     *       {@link javax.sql.DataSource}.</li>
     *   <li><b>Passive</b> — when {@code configure()} was never called.
     *       This node is treated as the sole LEADER with epoch 1,
     *       behaving like a standalone coordinator.</li>
     * </ul>
     *
     * <p>A stopped coordinator cannot be restarted.
     */
    @Override
    public void start() {
        // The CAS makes a second start() on a running coordinator a no-op and makes start() after
        // shutdown an error, so a second scheduler is never spawned.
        if (!state.compareAndSet(State.NEW, State.STARTED)) {
            if (state.get() == State.STARTED) return;
            throw new IllegalStateException(
                    "EnterpriseClusterCoordinator cannot be restarted after shutdown");
        }
        EnterpriseClusterConfig cfg = config;
        if (cfg == null) {
            startPassive();
            return;
        }
        // The registry holds this node before the geo bridge is told it is ready, so the bridge
        // never sees an empty registry.
        this.regions = new RegionRegistry(cfg.regionId());
        regions.registerNode(
                cfg.nodeId(), cfg.regionId(),
                splitHost(cfg.address()), splitPort(cfg.address()));
        // Notify the geo bridge now that the registry is populated.
        GeoBridgeBootstrap.onRegionRegistryReady(regions);
        this.lock = new PostgresAdvisoryLock(cfg.dataSource(), cfg.lockName());

        // Emit MemberJoined for self so listeners can bootstrap their view.
        ClusterMember joiningMember = selfRef.get();
        // This fires before the scheduler exists, so MemberJoined always precedes any RoleChanged
        // from the first tick.
        fire(new ClusterEvent.MemberJoined(joiningMember, clock.instant()));

        long initialMillis = cfg.leaseHeartbeat().toMillis();
        // Daemon thread, so the election loop alone does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-enterprise-leader-election");
            t.setDaemon(true);
            return t;
        });
        // With zero initial delay the first election attempt runs at once. A 2 s heartbeat then
        // retries at 2 s, 4 s, 6 s.
        leaseTask = scheduler.scheduleAtFixedRate(
                this::tick, 0, initialMillis, TimeUnit.MILLISECONDS);

        LOG.info("EnterpriseClusterCoordinator started: node={} region={} lock={} heartbeat={}ms",
                cfg.nodeId(), cfg.regionId(), cfg.lockName(), initialMillis);
    }

    @Override
    public void shutdown() {
        // Only a STARTED coordinator does shutdown work. Calling it while NEW, or a second time,
        // does nothing.
        if (!state.compareAndSet(State.STARTED, State.STOPPED)) return;
        // The heartbeat is cancelled, and a running tick gets up to 5 s to finish, before the lock
        // is released below.
        ScheduledFuture<?> task = leaseTask;
        if (task != null) task.cancel(false);
        ScheduledExecutorService sched = scheduler;
        if (sched != null) {
            sched.shutdownNow();
            try {
                if (!sched.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOG.warn("Leader-election scheduler did not stop within 5s");
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller. Shutdown still goes on to release
                // the lock.
                Thread.currentThread().interrupt();
            }
        }
        PostgresAdvisoryLock l = lock;
        if (l != null) l.release();
        // Close any key-partitioner we created.
        BridgeKeyPartitioner kp = partitionerRef.getAndSet(null);
        if (kp != null) {
            try { kp.close(); } catch (RuntimeException ex) {
                LOG.warn("BridgeKeyPartitioner close threw", ex);
            }
        }

        // The role becomes UNAVAILABLE but the last epoch is kept, so listeners see which epoch
        // the departing node last held.
        ClusterMember last = selfRef.get();
        if (last != null) {
            ClusterMember leaving = new ClusterMember(last.nodeId(), last.address(),
                    ClusterRole.UNAVAILABLE, last.epoch(), clock.instant());
            selfRef.set(leaving);
            fire(new ClusterEvent.MemberLeft(leaving, clock.instant()));
        }
        GeoBridgeBootstrap.reset();
        LOG.info("EnterpriseClusterCoordinator stopped");
    }

    /** One leader-election heartbeat. Non-public for direct test invocation. */
    void tick() {
        // Every exception is caught here because a fixed-rate task that throws is never run again,
        // which would end the election loop.
        try {
            PostgresAdvisoryLock l = lock;
            if (l == null) return;
            boolean wasLeader = isLeader();
            boolean stillConnected = l.stillConnected();
            boolean acquired;
            if (wasLeader && stillConnected) {
                acquired = true;
            } else {
                // A leader whose pinned connection died has already lost the Postgres lock.
                // Releasing clears that dead connection. Without it, tryAcquire would see the
                // pinned reference and return true without asking Postgres.
                if (wasLeader && !stillConnected) {
                    // Silent loss — transition to FOLLOWER then try reacquire.
                    transitionTo(ClusterRole.FOLLOWER);
                    l.release();
                }
                // After a silent loss, a successful reacquire still leaves the role FOLLOWER for
                // this tick. On the next tick wasLeader is false and tryAcquire returns true from
                // the pinned connection, and that tick promotes.
                acquired = l.tryAcquire();
            }

            if (acquired && !wasLeader) {
                // Just became leader — advance epoch and emit events.
                long previous = epoch.getAndIncrement();
                ClusterMember promoted = withRole(ClusterRole.LEADER, epoch.get());
                selfRef.set(promoted);
                // RoleChanged always fires before EpochAdvanced, and both carry the promoted
                // member.
                fire(new ClusterEvent.RoleChanged(promoted, ClusterRole.FOLLOWER, clock.instant()));
                fire(new ClusterEvent.EpochAdvanced(promoted, previous, clock.instant()));
                LOG.info("Promoted to LEADER: node={} epoch={}", promoted.nodeId(), epoch.get());
            } else if (!acquired && wasLeader) {
                // Lost the lock — demote to FOLLOWER. Epoch does NOT
                // advance on loss; only on gain.
                transitionTo(ClusterRole.FOLLOWER);
            }
            // else: steady state either way.
        } catch (SQLException ex) {
            // A failed query leaves selfRef untouched, so a leader stays LEADER until a later tick
            // finds the connection gone.
            LOG.warn("Leader-election heartbeat failed — keeping previous role", ex);
        } catch (RuntimeException ex) {
            LOG.warn("Leader-election heartbeat threw — keeping previous role", ex);
        }
    }

    private void transitionTo(ClusterRole newRole) {
        ClusterMember before = selfRef.get();
        // No event fires when the role is unchanged, so repeated demotions produce a single
        // RoleChanged.
        if (before != null && before.role() != newRole) {
            ClusterMember after = withRole(newRole, before.epoch());
            selfRef.set(after);
            fire(new ClusterEvent.RoleChanged(after, before.role(), clock.instant()));
        }
    }

    private ClusterMember withRole(ClusterRole role, long epochValue) {
        ClusterMember current = selfRef.get();
        if (current == null) {
            return new ClusterMember(config.nodeId(), config.address(),
                    role, epochValue, clock.instant());
        }
        return new ClusterMember(current.nodeId(), current.address(),
                role, epochValue, clock.instant());
    }

    /**
     * Passive-mode start — see {@link #start()}. Seeds self as a
     * permanent LEADER with epoch 1 and fires
     * {@link ClusterEvent.MemberJoined} + {@link ClusterEvent.RoleChanged}
     * so listeners see the same bootstrap sequence as in active mode.
     */
    private void startPassive() {
        // The passive identity comes from PULSE_NODE_ID when it is set and non-blank. Otherwise it
        // is a random "pulse-<uuid>" generated on each passive start.
        String nodeId = passiveNodeId();
        String address = passiveAddress();
        Instant now = clock.instant();
        ClusterMember passive = new ClusterMember(
                nodeId, address, ClusterRole.LEADER, 1L, now);
        selfRef.set(passive);
        // Matches the epoch a first active promotion reaches.
        epoch.set(1L);
        fire(new ClusterEvent.MemberJoined(passive, now));
        // The previous role is reported as FOLLOWER, so listeners see the same FOLLOWER-to-LEADER
        // transition as in active mode.
        fire(new ClusterEvent.RoleChanged(passive, ClusterRole.FOLLOWER, now));
        LOG.info("EnterpriseClusterCoordinator started in PASSIVE mode (no configure() — HA toggle disabled or bridge bundled with a non-HA install). Behaves as StandaloneCoordinator.");
    }

    /** True when this coordinator runs a real election (vs. the passive fallback). */
    public boolean isActiveMode() {
        return config != null;
    }

    private static String passiveNodeId() {
        String envId = System.getenv("PULSE_NODE_ID");
        if (envId != null && !envId.isBlank()) return envId;
        return "pulse-" + UUID.randomUUID();
    }

    private static String passiveAddress() {
        String host = System.getenv().getOrDefault("PULSE_BIND_HOST", "127.0.0.1");
        String port = System.getenv().getOrDefault("PULSE_BIND_PORT", System.getProperty("pulse.port", "9090"));
        return host + ":" + port;
    }

    /** The data-plane engine bound via {@link #bindDataPlaneEngine}. */
    private final java.util.concurrent.atomic.AtomicReference<EmbeddedStreamFlowEngine>
            boundEngine = new java.util.concurrent.atomic.AtomicReference<>();
    private final java.util.concurrent.atomic.AtomicReference<BridgeKeyPartitioner>
            partitionerRef = new java.util.concurrent.atomic.AtomicReference<>();

    /**
     * Optional override for the known-members supplier used by
     * {@link BridgeKeyPartitioner}. If unset, the partitioner pulls
     * from {@link #members()}.
     */
    private volatile java.util.function.Supplier<java.util.List<String>>
            membersOverride;

    /**
     * Binds the data-plane {@link EmbeddedStreamFlowEngine} used by
     * {@link #keyPartitioner()}.
     *
     * <p>Safe to call multiple times — the latest engine instance
     * wins; any earlier {@link BridgeKeyPartitioner} is closed.
     */
    public void bindDataPlaneEngine(EmbeddedStreamFlowEngine engine) {
        Objects.requireNonNull(engine, "engine");
        boundEngine.set(engine);
        // Dropping the cached partitioner makes the next keyPartitioner() call build one against
        // the new engine.
        BridgeKeyPartitioner prev = partitionerRef.getAndSet(null);
        if (prev != null) {
            try { prev.close(); } catch (RuntimeException ex) {
                LOG.warn("Previous BridgeKeyPartitioner close threw", ex);
            }
        }
    }

    public void setMembersOverride(java.util.function.Supplier<java.util.List<String>> supplier) {
        this.membersOverride = supplier;
        // Same invalidation as bindDataPlaneEngine, because the cached partitioner captured the
        // previous member supplier.
        BridgeKeyPartitioner prev = partitionerRef.getAndSet(null);
        if (prev != null) {
            try { prev.close(); } catch (RuntimeException ex) {
                LOG.warn("Previous BridgeKeyPartitioner close threw", ex);
            }
        }
    }

    /**
     * Returns a {@link KeyPartitioner} bound to this cluster. When a
     * data-plane engine has been bound via {@link #bindDataPlaneEngine}
     * this is a live {@link BridgeKeyPartitioner} that re-evaluates
     * key ownership on every cluster event. Before the engine is bound,
     * a new {@link LocalKeyPartitioner} is returned so callers never
     * see a {@code null} reference.
     *
     * <p>The returned partitioner is cached; repeated calls return the
     * same instance until {@link #bindDataPlaneEngine} or
     * {@link #setMembersOverride} invalidates it.
     */
    @Override
    public KeyPartitioner keyPartitioner() {
        EmbeddedStreamFlowEngine engine = boundEngine.get();
        if (engine == null) {
            // This result is not cached. Until an engine is bound, every call returns a new
            // LocalKeyPartitioner.
            return new LocalKeyPartitioner();
        }
        BridgeKeyPartitioner existing = partitionerRef.get();
        if (existing != null) return existing;

        // The supplier is chosen once, here. A later override takes effect only through the
        // invalidation in setMembersOverride.
        java.util.function.Supplier<java.util.List<String>> memberSupplier =
                membersOverride != null
                        ? membersOverride
                        : () -> members().stream()
                                .map(ClusterMember::nodeId)
                                .toList();

        BridgeKeyPartitioner built = new BridgeKeyPartitioner(
                engine,
                memberSupplier,
                () -> self().nodeId(),
                this::currentEpoch,
                500L);
        // Only the thread that wins the CAS registers the listener, so the cached partitioner is
        // subscribed once.
        if (partitionerRef.compareAndSet(null, built)) {
            // Subscribe a listener so role/epoch/membership changes
            // trigger re-evaluation.
            addListener(new ClusterEventListener() {
                @Override
                public void onEvent(ClusterEvent evt) {
                    // A partitioner that is no longer cached has been closed, so the listener
                    // unsubscribes itself rather than polling it.
                    if (partitionerRef.get() != built) { removeListener(this); return; }
                    built.pollOwnership();
                }
            });
            return built;
        }
        // Race: another thread built one first; close ours + return theirs.
        try { built.close(); } catch (RuntimeException ignored) {}
        return partitionerRef.get();
    }

    // ---- helpers ----

    private void fire(ClusterEvent event) {
        for (ClusterEventListener listener : listeners) {
            // A listener that throws is logged and skipped, so the rest still receive the event.
            try { listener.onEvent(event); }
            catch (RuntimeException ex) {
                LOG.warn("Cluster event listener threw — continuing fan-out", ex);
            }
        }
    }

    private static String splitHost(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? address : address.substring(0, colon);
    }

    private static int splitPort(String address) {
        int colon = address.lastIndexOf(':');
        // Missing, empty or non-numeric ports yield 0: "host", "host:" and "host:abc" all give 0,
        // while "host:9090" gives 9090.
        if (colon < 0 || colon == address.length() - 1) return 0;
        try { return Integer.parseInt(address.substring(colon + 1)); }
        catch (NumberFormatException ex) { return 0; }
    }

    private enum State { NEW, STARTED, STOPPED }
}
