package com.cydato.pulse.event;

import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.topic.PulseTopicMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens mesh consumers for every subscribed logical topic and dispatches
 * the records they receive into the local {@link PulseEventBus} via
 * {@link PulseEventBus#dispatchFromMesh}.
 *
 * <h2>Strategy</h2>
 *
 * <p>Polls {@link PulseEventBus#subscribedTopics()} on a fixed interval
 * and reconciles open mesh consumers against it — opening any that are
 * needed but missing, closing any that are no longer in demand.
 *
 * <pre>
 *   ┌──────────────────────────────────────────────┐
 *   │  MeshSubscriptionManager                     │
 *   │  ┌────────────────────────────────────────┐  │
 *   │  │  every {@link #RECONCILE_PERIOD_MS}    │  │
 *   │  │  → subscribedTopics()                  │  │
 *   │  │  → for each topic without consumer:    │  │
 *   │  │      subscribeMesh(physical, group,    │  │
 *   │  │                    deliver)            │  │
 *   │  │  → for each consumer without topic:    │  │
 *   │  │      close()                           │  │
 *   │  └────────────────────────────────────────┘  │
 *   └──────────────────────────────────────────────┘
 * </pre>
 *
 * <p>In pool mode ({@code poolSize > 0}) the manager instead opens one
 * consumer-group subscription per shard of physical topics via
 * {@link DataPlaneTransport#subscribeGroup}, falling back to the
 * per-pair path when the transport does not support it.
 *
 * <h2>Failure semantics</h2>
 *
 * <p>Per-topic consumer open failures are logged at WARN and skipped —
 * the next reconcile retries. A per-topic close failure is logged at
 * DEBUG and the consumer is dropped regardless (best-effort).
 * The reconcile loop itself is exception-protected per cycle so a
 * transient transport hiccup does not stop the manager.
 *
 * <h2>Physical topic naming</h2>
 *
 * <p>Logical → physical mapping delegates to {@link PulseTopicMapper}.
 *
 * <h2>Group ID scheme</h2>
 *
 * <p>Each per-pair consumer is registered on the transport under
 * {@code <prefix>.<org>.<logical>}; each pool shard under
 * {@code <prefix>.pool.<shard>}. The prefix defaults to
 * {@code pulse-mesh-consumer}.
 */
public final class MeshSubscriptionManager implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(MeshSubscriptionManager.class);

    /** How often the manager reconciles topic demand against open consumers. */
    static final long RECONCILE_PERIOD_MS = 2_000L;

    /**
     * Mesh record headers carrying the logical topic, the event id and the
     * origin timestamp of a record.
     */
    static final String HDR_LOGICAL_TOPIC = "pulse.logical.topic";
    static final String HDR_EVENT_ID = "pulse.event.id";
    static final String HDR_TS = "pulse.ts";

    /** Identity for one mesh-consumer registration: {@code (org, logical)}. */
    private record ConsumerKey(UUID org, String logical) {}

    private final PulseEventBus eventBus;
    private final Supplier<DataPlaneTransport> transportSupplier;
    private final PulseTopicMapper topicMapper;
    private final Supplier<Set<UUID>> orgsSupplier;
    private final String groupIdPrefix;

    /**
     * Fixed consumer-group pool size K. When &gt; 0 the manager runs in
     * <strong>pool mode</strong>: it subscribes via the transport's
     * consumer-group primitive
     * ({@link DataPlaneTransport#subscribeGroup}) rather than one
     * consumer per {@code (org, logical)}, with attribution recovered from
     * each record. {@code 0} selects the per-pair path.
     */
    private final int poolSize;

    /** Logical shard count — {@code floorMod(physical.hashCode(), shards)}. */
    private final int shards;

    /** Open consumers — guarded by {@code synchronized(this)}. Per-pair path. */
    private final Map<ConsumerKey, DataPlaneTransport.MeshSubscription> consumers = new HashMap<>();

    /**
     * Open pool shards, keyed by shard index. Pool path only. A shard
     * exists iff ≥1 physical topic hashes to it. Guarded by {@code this}.
     */
    private final Map<Integer, DataPlaneTransport.MeshSubscription> poolSubs = new HashMap<>();

    /**
     * Physical topics currently assigned to each pool shard, so the
     * reconciler can detect membership change and update or recreate the
     * shard's subscription. Guarded by {@code this}.
     */
    private final Map<Integer, Set<String>> poolShardTopics = new HashMap<>();

    private volatile ScheduledExecutorService scheduler;
    private volatile boolean closed = false;

    /**
     * Full constructor — explicit org source + pool sizing.
     *
     * @param orgsSupplier        the org set to consume for. Must not be
     *                            {@code null}.
     * @param poolSize            consumer-group pool size K; {@code 0}
     *                            selects the per-pair path.
     * @param shards              logical shard count (clamped to ≥ 1);
     *                            only used in pool mode.
     */
    public MeshSubscriptionManager(PulseEventBus eventBus,
                                   Supplier<DataPlaneTransport> transportSupplier,
                                   PulseTopicMapper topicMapper,
                                   Supplier<Set<UUID>> orgsSupplier,
                                   String groupIdPrefix,
                                   int poolSize,
                                   int shards) {
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.transportSupplier = Objects.requireNonNull(transportSupplier, "transportSupplier");
        this.topicMapper = Objects.requireNonNull(topicMapper, "topicMapper");
        this.orgsSupplier = Objects.requireNonNull(orgsSupplier, "orgsSupplier");
        // A null or blank prefix falls back to the default, so group ids never begin with an empty
        // segment.
        this.groupIdPrefix = (groupIdPrefix == null || groupIdPrefix.isBlank())
            ? "pulse-mesh-consumer" : groupIdPrefix;
        this.poolSize = poolSize;
        // shards is the floorMod divisor. A count of 0 would throw ArithmeticException, and a
        // negative count would give negative shard indexes.
        this.shards = Math.max(1, shards);
    }

    /** Pinned-org convenience constructor → per-pair mode. */
    public MeshSubscriptionManager(PulseEventBus eventBus,
                                   Supplier<DataPlaneTransport> transportSupplier,
                                   PulseTopicMapper topicMapper,
                                   UUID orgId,
                                   String groupIdPrefix) {
        this(eventBus, transportSupplier, topicMapper,
             () -> Set.of(Objects.requireNonNull(orgId, "orgId")), groupIdPrefix);
    }

    /** Org-set constructor → per-pair mode with a single shard. */
    public MeshSubscriptionManager(PulseEventBus eventBus,
                                   Supplier<DataPlaneTransport> transportSupplier,
                                   PulseTopicMapper topicMapper,
                                   Supplier<Set<UUID>> orgsSupplier,
                                   String groupIdPrefix) {
        // A poolSize of 0 selects the per-pair path, and a shard count of 1 is never consulted
        // there.
        this(eventBus, transportSupplier, topicMapper, orgsSupplier, groupIdPrefix, 0, 1);
    }

    /** {@code true} when the manager should run the consumer-group pool path. */
    private boolean poolMode() {
        return poolSize > 0;
    }

    /**
     * Starts the background reconcile loop. Idempotent; does nothing once
     * the manager is closed.
     */
    public synchronized void start() {
        // A closed manager never restarts, and a second start keeps the existing scheduler.
        if (closed || scheduler != null) return;
        ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-mesh-subscription-manager");
            // This is a daemon thread, so a manager that is never closed does not keep the JVM
            // alive.
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, each cycle starts 2000 ms after the previous one ends, so a slow
        // reconcile never overlaps or queues up. The first cycle runs after 2000 ms, not at once.
        s.scheduleWithFixedDelay(this::reconcileQuietly,
            RECONCILE_PERIOD_MS, RECONCILE_PERIOD_MS, TimeUnit.MILLISECONDS);
        scheduler = s;
        LOG.info("MeshSubscriptionManager started (orgs={}, reconcile={}ms)",
            safeOrgs(), RECONCILE_PERIOD_MS);
    }

    /** Reads the org set defensively — a supplier hiccup must not kill a cycle. */
    private Set<UUID> safeOrgs() {
        try {
            Set<UUID> orgs = orgsSupplier.get();
            // Null and empty results both become an empty set, which makes every reconcile path
            // want nothing.
            return (orgs == null || orgs.isEmpty()) ? Set.of() : orgs;
        } catch (RuntimeException ex) {
            // A failing supplier yields no orgs for this cycle, so reconcile closes every open
            // consumer rather than leaving them alone.
            LOG.debug("orgsSupplier threw: {}", ex.getMessage());
            return Set.of();
        }
    }

    /** Per-cycle exception guard — keep the scheduler alive on transient failure. */
    private void reconcileQuietly() {
        try {
            reconcile();
        } catch (RuntimeException ex) {
            LOG.warn("MeshSubscriptionManager reconcile failed (will retry): {}", ex.getMessage());
        }
    }

    /**
     * Reconciles the open mesh consumer set against the desired set —
     * the {@code (org × logical topic)} cross product in per-pair mode,
     * or the union of physical topics hashed into the pool
     * shards in pool mode. Diff drives open/close.
     */
    synchronized void reconcile() {
        // close() sets closed under the same lock. A cycle that was waiting on the monitor
        // therefore exits here instead of reopening consumers.
        if (closed) return;
        // The transport is re-read every cycle. If it is null or lacks mesh publish, everything is
        // torn down until it returns.
        DataPlaneTransport transport = transportSupplier.get();
        boolean meshLive = transport != null && transport.supportsMeshPublish();
        if (!meshLive) {
            // No mesh support — close any leftovers and wait.
            if (!consumers.isEmpty()) closeAllConsumers();
            if (!poolSubs.isEmpty()) closeAllPoolSubs();
            return;
        }

        Set<String> wantedTopics = eventBus.subscribedTopics();
        Set<UUID> orgs = safeOrgs();

        // reconcilePool runs only in pool mode. A false result means it has already closed all its
        // own shards.
        if (poolMode() && reconcilePool(transport, wantedTopics, orgs)) {
            // Pool path handled it; close any leftover per-pair consumers
            // rather than double-deliver.
            if (!consumers.isEmpty()) closeAllConsumers();
            return;
        }
        // Per-pair mode, or the pool attempt declared itself unsupported:
        // degrade to per-pair rather than deliver nothing.
        reconcilePerPair(transport, wantedTopics, orgs);
    }

    /**
     * Pool reconcile — keeps ≤{@code shards} subscriptions alive, one per
     * touched physical-topic shard, on a stable shared consumer-group id.
     * Returns {@code true} when the transport handled it via the shared
     * group primitive; {@code false} when a shard could not be opened
     * so the caller degrades to per-pair rather than silently delivering
     * nothing.
     *
     * <p>When an open shard's <em>set</em> of physical topics changes, its
     * subscription is updated in place if it supports that, otherwise it
     * is closed and reopened.
     */
    private boolean reconcilePool(DataPlaneTransport transport, Set<String> wantedTopics, Set<UUID> orgs) {
        // shard index → physical topics wanted on that shard this cycle.
        Map<Integer, Set<String>> shardTopics = new HashMap<>();
        for (UUID org : orgs) {
            for (String logical : wantedTopics) {
                if (logical.startsWith("__")) continue; // system topics
                final String physical;
                try {
                    physical = topicMapper.physicalTopicName(org, logical);
                } catch (RuntimeException ex) {
                    LOG.debug("cannot resolve physical topic org={} logical='{}': {}",
                        org, logical, ex.getMessage());
                    continue;
                }
                // floorMod keeps negative hash codes in range. For example, hashCode -7 with 4
                // shards gives shard 1, where % would give -3.
                int shard = Math.floorMod(physical.hashCode(), shards);
                shardTopics.computeIfAbsent(shard, s -> new HashSet<>()).add(physical);
            }
        }

        // No demand counts as handled. All shards close, and reconcile then closes the per-pair
        // consumers too, so nothing keeps consuming.
        if (shardTopics.isEmpty()) {
            if (!poolSubs.isEmpty()) closeAllPoolSubs();
            return true;
        }

        // Open new shards / update shards whose topic set changed.
        for (Map.Entry<Integer, Set<String>> e : shardTopics.entrySet()) {
            final int shard = e.getKey();
            final Set<String> topics = e.getValue();
            DataPlaneTransport.MeshSubscription existing = poolSubs.get(shard);
            // An existing subscription that is no longer active falls through to the stale-entry
            // close below.
            if (existing != null && existing.isActive()) {
                // Already open. Act only if the topic SET changed —
                // otherwise this is the steady-state no-op.
                if (!topics.equals(poolShardTopics.get(shard))) {
                    if (existing instanceof DataPlaneTransport.MeshGroupSubscription grp) {
                        // Resize in place.
                        grp.updateTopics(topics);
                        poolShardTopics.put(shard, new HashSet<>(topics));
                        LOG.info("MeshSubscriptionManager: pool shard {} topics updated → {} topic(s)",
                            shard, topics.size());
                    } else {
                        // Subscription can't be resized: close and reopen
                        // on the new topic set.
                        closePoolSub(shard, existing);
                        // The result is not checked here. If reopening fails, the shard is simply
                        // absent, and the next cycle takes the open path below, which can trigger
                        // the fallback.
                        openPoolShard(transport, shard, topics);
                    }
                }
                continue;
            }
            // close-if-present: a subscription that closed since last
            // cycle leaves a stale map entry.
            if (existing != null) closePoolSub(shard, existing);
            boolean opened = openPoolShard(transport, shard, topics);
            // One shard that cannot open abandons the whole pool, including shards opened earlier
            // in this cycle. Pool mode is tried again next cycle, and once it succeeds the
            // per-pair consumers are closed.
            if (!opened && poolSubs.get(shard) == null) {
                // subscribeGroup unsupported or failing — close the pool
                // and degrade to per-pair mode.
                LOG.debug("MeshSubscriptionManager: subscribeGroup unsupported by transport '{}' — "
                    + "falling back to legacy per-pair path", transport.name());
                closeAllPoolSubs();
                return false;
            }
        }

        // Close shards with no remaining demand.
        Iterator<Map.Entry<Integer, DataPlaneTransport.MeshSubscription>> it =
            poolSubs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, DataPlaneTransport.MeshSubscription> entry = it.next();
            int shard = entry.getKey();
            DataPlaneTransport.MeshSubscription sub = entry.getValue();
            // Shards that went inactive are closed here as well. The next cycle reopens them if
            // they are still demanded.
            boolean wanted = shardTopics.containsKey(shard) && sub.isActive();
            if (wanted) continue;
            // closePoolSub would remove from poolSubs during iteration and throw
            // ConcurrentModificationException. So the entry is closed directly and removed through
            // the iterator.
            closeConsumerSub(sub, "pool shard " + shard);
            poolShardTopics.remove(shard);
            it.remove();
        }
        return true;
    }

    /** Opens shard {@code shard} on its fixed group id; returns {@code true} if a live sub was registered. */
    private boolean openPoolShard(DataPlaneTransport transport, int shard, Set<String> topics) {
        // The group id depends only on the shard index, e.g. "pulse-mesh-consumer.pool.3".
        // Changing the shard count moves topics onto different groups.
        String groupId = groupIdPrefix + ".pool." + shard;
        try {
            DataPlaneTransport.MeshSubscription sub =
                transport.subscribeGroup(topics, groupId, poolSize, this::deliverPooled);
            // null and NOOP both mean the transport lacks the group primitive, and nothing is
            // recorded.
            if (sub == null || sub == DataPlaneTransport.MeshSubscription.NOOP) {
                // Unsupported — caller decides whether to degrade to per-pair.
                return false;
            }
            poolSubs.put(shard, sub);
            poolShardTopics.put(shard, new HashSet<>(topics));
            LOG.info("MeshSubscriptionManager: opened consumer-group pool shard={} group='{}' poolSize={} topics={}",
                shard, groupId, poolSize, topics.size());
            return true;
        } catch (RuntimeException ex) {
            LOG.warn("MeshSubscriptionManager: failed to open pool shard={} group='{}': {}",
                shard, groupId, ex.getMessage());
            return false;
        }
    }

    /** Legacy per-pair reconcile — one consumer per {@code (org, logical)}. */
    private void reconcilePerPair(DataPlaneTransport transport, Set<String> wantedTopics, Set<UUID> orgs) {
        // Compute the desired (org, logicalTopic) set, skipping system
        // topics (`__*`).
        Set<ConsumerKey> wanted = new HashSet<>();
        for (UUID org : orgs) {
            for (String logical : wantedTopics) {
                if (logical.startsWith("__")) continue;
                wanted.add(new ConsumerKey(org, logical));
            }
        }

        // Open new consumers for anything wanted but not currently open.
        for (ConsumerKey key : wanted) {
            // A consumer whose open failed left no entry, so it is retried on every cycle.
            if (!consumers.containsKey(key)) {
                openConsumer(transport, key);
            }
        }

        // Close consumers no longer wanted or no longer active.
        Iterator<Map.Entry<ConsumerKey, DataPlaneTransport.MeshSubscription>> it =
            consumers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ConsumerKey, DataPlaneTransport.MeshSubscription> entry = it.next();
            ConsumerKey key = entry.getKey();
            DataPlaneTransport.MeshSubscription sub = entry.getValue();
            boolean wantedNow = wanted.contains(key);
            boolean active = sub.isActive();
            // Inactive consumers are removed now and reopened next cycle if still wanted, so
            // recovery takes one period.
            if (wantedNow && active) continue;
            closeConsumer(key, sub);
            it.remove();
        }
    }

    private void openConsumer(DataPlaneTransport transport, ConsumerKey key) {
        final String physical;
        try {
            // Resolve the physical topic this consumer reads from.
            physical = topicMapper.physicalTopicName(key.org(), key.logical());
        } catch (RuntimeException ex) {
            LOG.debug("cannot resolve physical topic for org={} logical='{}': {}",
                key.org(), key.logical(), ex.getMessage());
            // A mapping failure skips this pair for the current cycle only.
            return;
        }
        // With prefix "pulse-mesh-consumer" and logical "orders", this gives
        // "pulse-mesh-consumer.<org uuid>.orders".
        String groupId = groupIdPrefix + "." + key.org() + "." + key.logical();
        try {
            DataPlaneTransport.MeshSubscription sub = transport.subscribeMesh(
                physical, groupId, rec -> deliver(key, rec));
            if (sub == null || sub == DataPlaneTransport.MeshSubscription.NOOP) {
                LOG.debug("mesh subscribe returned NOOP for org={} logical='{}' physical='{}'",
                    key.org(), key.logical(), physical);
                // NOOP leaves no entry, so the open is attempted again on the next cycle.
                return;
            }
            consumers.put(key, sub);
            LOG.info("MeshSubscriptionManager: opened mesh consumer org={} logical='{}' physical='{}' group='{}'",
                key.org(), key.logical(), physical, groupId);
        } catch (RuntimeException ex) {
            LOG.warn("MeshSubscriptionManager: failed to open consumer org={} logical='{}' physical='{}': {}",
                key.org(), key.logical(), physical, ex.getMessage());
        }
    }

    /**
     * Dispatch one inbound record from a per-pair consumer into the local bus.
     *
     * <p>The logical topic comes from the {@link #HDR_LOGICAL_TOPIC} header,
     * falling back to the consumer's own logical topic; the event id and
     * origin timestamp come from {@link #HDR_EVENT_ID} and {@link #HDR_TS}.
     */
    private void deliver(ConsumerKey key, DataPlaneTransport.MeshRecord rec) {
        Map<String, String> headers = rec.headers();
        // Only an absent header falls back here. A header that is present but blank is passed
        // through as is, unlike in deliverPooled.
        String logical = headers.getOrDefault(HDR_LOGICAL_TOPIC, key.logical());
        String eventId = headers.get(HDR_EVENT_ID);
        // Origin epoch ms; 0 when absent or malformed.
        long ts = parseTs(headers.get(HDR_TS));
        try {
            // Bus exceptions are caught per record, so they never propagate into the transport's
            // delivery callback.
            eventBus.dispatchFromMesh(key.org().toString(), logical,
                eventId, rec.key(), rec.value(), ts);
        } catch (RuntimeException ex) {
            LOG.warn("MeshSubscriptionManager: dispatchFromMesh threw for org={} logical='{}': {}",
                key.org(), logical, ex.getMessage());
        }
    }

    /**
     * Dispatch one inbound record from a consumer-group <em>pool</em> shard.
     *
     * <p>One pool consumer serves many {@code (org, logical)} pairs, so
     * unlike {@link #deliver} the attribution is recovered from the record
     * itself:
     *
     * <ul>
     *   <li>{@code org} &lt;- the physical topic, via
     *       {@link PulseTopicMapper#orgOf}; records whose topic yields no
     *       org are dropped;</li>
     *   <li>{@code logical} &lt;- the {@link #HDR_LOGICAL_TOPIC} header,
     *       else {@link #logicalFromPhysical}; records with neither are
     *       dropped;</li>
     *   <li>{@code eventId} and origin {@code timestamp} &lt;- the
     *       {@link #HDR_EVENT_ID} and {@link #HDR_TS} headers.</li>
     * </ul>
     */
    private void deliverPooled(DataPlaneTransport.MeshRecord rec) {
        // A record whose topic orgOf cannot parse is dropped rather than attributed to some other
        // org.
        Optional<UUID> org = PulseTopicMapper.orgOf(rec.topic());
        if (org.isEmpty()) {
            LOG.debug("pool: dropping record on un-parseable physical topic '{}'", rec.topic());
            return;
        }
        Map<String, String> headers = rec.headers();
        String logical = headers.get(HDR_LOGICAL_TOPIC);
        // A blank header is treated the same as an absent one.
        if (logical == null || logical.isBlank()) {
            // No header: recover the logical topic from the physical name.
            logical = logicalFromPhysical(rec.topic());
        }
        if (logical == null || logical.isBlank()) {
            LOG.debug("pool: dropping record on '{}' — no logical topic recoverable", rec.topic());
            return;
        }
        String eventId = headers.get(HDR_EVENT_ID);
        long ts = parseTs(headers.get(HDR_TS));
        try {
            eventBus.dispatchFromMesh(org.get().toString(), logical, eventId, rec.key(), rec.value(), ts);
        } catch (RuntimeException ex) {
            LOG.warn("MeshSubscriptionManager: pool dispatchFromMesh threw for org={} logical='{}': {}",
                org.get(), logical, ex.getMessage());
        }
    }

    /**
     * Derives the logical topic from a physical topic — the portion
     * after its second {@code '.'}. Returns {@code null} when the topic
     * is {@code null}, has fewer than two dots, or ends right after the
     * second dot. Used only when the logical-topic header is absent.
     */
    static String logicalFromPhysical(String physicalTopic) {
        if (physicalTopic == null) return null;
        int firstDot = physicalTopic.indexOf('.');
        if (firstDot < 0) return null;
        int secondDot = physicalTopic.indexOf('.', firstDot + 1);
        // "x.y.orders" gives "orders" and "x.y.a.b" gives "a.b". Both "x.y" and "x.y." give null.
        if (secondDot < 0 || secondDot + 1 >= physicalTopic.length()) return null;
        return physicalTopic.substring(secondDot + 1);
    }

    /** Parses the {@link #HDR_TS} millis header; 0 when absent / malformed. */
    private static long parseTs(String raw) {
        if (raw == null || raw.isBlank()) return 0L;
        try {
            // " 42 " parses as 42. "abc" or a value outside long range gives 0.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private void closeConsumer(ConsumerKey key, DataPlaneTransport.MeshSubscription sub) {
        try {
            sub.close();
            LOG.info("MeshSubscriptionManager: closed mesh consumer org={} logical='{}'",
                key.org(), key.logical());
        } catch (RuntimeException ex) {
            LOG.debug("closing mesh consumer org={} logical='{}' threw: {}",
                key.org(), key.logical(), ex.getMessage());
        }
    }

    private void closeAllConsumers() {
        for (Map.Entry<ConsumerKey, DataPlaneTransport.MeshSubscription> e : consumers.entrySet()) {
            closeConsumer(e.getKey(), e.getValue());
        }
        // The map is cleared after the loop, because removing entries inside the for-each would
        // throw ConcurrentModificationException. Entries whose close failed are dropped too.
        consumers.clear();
    }

    private void closePoolSub(int shard, DataPlaneTransport.MeshSubscription sub) {
        closeConsumerSub(sub, "pool shard " + shard);
        poolSubs.remove(shard);
        poolShardTopics.remove(shard);
    }

    private void closeAllPoolSubs() {
        for (Map.Entry<Integer, DataPlaneTransport.MeshSubscription> e : poolSubs.entrySet()) {
            closeConsumerSub(e.getValue(), "pool shard " + e.getKey());
        }
        poolSubs.clear();
        poolShardTopics.clear();
    }

    private void closeConsumerSub(DataPlaneTransport.MeshSubscription sub, String what) {
        try {
            sub.close();
            LOG.info("MeshSubscriptionManager: closed {}", what);
        } catch (RuntimeException ex) {
            LOG.debug("closing {} threw: {}", what, ex.getMessage());
        }
    }

    /** Snapshot of open consumer count — pool shards in pool mode, per-pair consumers otherwise. */
    public synchronized int liveConsumerCount() {
        // In pool mode only pool shards are counted, even while per-pair fallback consumers are
        // open.
        return poolMode() ? poolSubs.size() : consumers.size();
    }

    /** Snapshot of open pool-shard count — observability + tests. */
    public synchronized int livePoolShardCount() {
        return poolSubs.size();
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        // This is set before shutdown, so a cycle blocked on the lock sees it and returns.
        closed = true;
        ScheduledExecutorService s = scheduler;
        if (s != null) {
            // shutdownNow cancels future cycles. No cycle can be mid-reconcile here, because this
            // method holds the same lock.
            s.shutdownNow();
            scheduler = null;
        }
        closeAllConsumers();
        closeAllPoolSubs();
        LOG.info("MeshSubscriptionManager closed");
    }
}
