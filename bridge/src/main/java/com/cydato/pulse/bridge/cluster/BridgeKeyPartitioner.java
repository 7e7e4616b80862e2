/*
 * Maps keys to partitions per topic and works out which partitions of each topic the local node
 * owns, notifying subscribers when that set changes. Both partitionFor and the ownership
 * calculation go through partitionCount, which resolves a count from tombstones, host
 * registrations, the engine's topic map and finally the configured default. Ownership is
 * round-robin over the sorted member list: partition p goes to the member at index p mod member
 * count. pollOwnership runs on a daemon scheduler when the interval is positive, and must be
 * called by the host otherwise; it compares each known topic's ownership with the last snapshot
 * and fires an event when they differ. close stops the scheduler, makes later polls return at once
 * and drops all listeners.
 */
package com.cydato.pulse.bridge.cluster;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.ShardOwnershipEvent;
import com.cydato.core.partition.PartitionManager;
import com.cydato.pulse.bridge.dataplane.EmbeddedStreamFlowEngine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BridgeKeyPartitioner implements KeyPartitioner, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(BridgeKeyPartitioner.class);

    /**
     * Sentinel value for shuffleTombstones; only whether a key is present matters, never the
     * value.
     */
    private static final Object TOMBSTONE = new Object();

    private final EmbeddedStreamFlowEngine engine;
    private final Supplier<List<String>> memberIdsSupplier;
    private final Supplier<String> localNodeIdSupplier;
    private final Supplier<Long> epochSupplier;
    private final PartitionManager partitionManager;
    private final int defaultPartitions;

    /**
     * Holds counts from registerTopic and createShuffleTopic, and also caches the first positive
     * engine-derived count that partitionCount sees for a topic.
     */
    private final ConcurrentMap<String, Integer> partitionsByTopic = new ConcurrentHashMap<>();

    /**
     * While a name is present here, partitionCount skips partitionsByTopic and caches nothing, and
     * knownTopics leaves the topic out of polling.
     */
    private final ConcurrentMap<String, Object> shuffleTombstones = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<Consumer<ShardOwnershipEvent>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Updated only by a poll that gets through every topic without throwing.
     */
    private final AtomicLong lastObservedEpoch = new AtomicLong(-1L);

    /**
     * Owned partitions per topic as of the last poll; a topic missing here counts as owning
     * nothing, so its first poll fires an event if it owns any partition.
     */
    private final ConcurrentMap<String, Set<Integer>> lastObservedOwnership = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public BridgeKeyPartitioner(
            EmbeddedStreamFlowEngine engine,
            Supplier<List<String>> memberIdsSupplier,
            Supplier<String> localNodeIdSupplier,
            Supplier<Long> epochSupplier,
            long pollIntervalMillis) {

        this.engine = Objects.requireNonNull(engine, "engine");
        this.memberIdsSupplier = Objects.requireNonNull(memberIdsSupplier, "memberIdsSupplier");
        this.localNodeIdSupplier = Objects.requireNonNull(localNodeIdSupplier, "localNodeIdSupplier");
        this.epochSupplier = Objects.requireNonNull(epochSupplier, "epochSupplier");

        // Default-partition count for topics without a registered count.
        this.defaultPartitions = engine.config().embeddedDefaultPartitions();
        this.partitionManager = new PartitionManager(defaultPartitions);

        // The first run comes one full interval after construction, because the initial delay
        // equals the period.
        if (pollIntervalMillis > 0) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "bridge-key-partitioner-poll");
                // Daemon thread, so the poller alone does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            });
            this.scheduler.scheduleAtFixedRate(
                    this::pollOwnership,
                    pollIntervalMillis,
                    pollIntervalMillis,
                    TimeUnit.MILLISECONDS);
        } else {
            this.scheduler = null; // pollOwnership must then be called explicitly
        }

        LOG.info("BridgeKeyPartitioner initialised: defaultPartitions={} pollMs={}",
                defaultPartitions, pollIntervalMillis);
    }

    @Override
    public int partitionFor(String key, String topic) {
        Objects.requireNonNull(topic, "topic");
        int p = partitionCount(topic);
        // The count is resolved on every call, so a later registerTopic with a new count can move
        // the same key to a different partition.
        return partitionManager.partitionForKey(key, p);
    }

    public Set<Integer> shardsForThisNode(String topic) {
        return computeOwnership(topic, currentMemberIds(), currentLocalNodeId());
    }

    public int partitionCount(String topic) {
        Objects.requireNonNull(topic, "topic");
        // Checked before the registration map, and this branch never caches the engine count, so a
        // deleted shuffle topic stays unregistered until createShuffleTopic is called again.
        if (shuffleTombstones.containsKey(topic)) {
            // Tombstoned topic — fall back to the engine-registered count,
            // or the defaults if absent.
            Integer engineCount = engine.engine().getTopicPartitions().get(topic);
            return engineCount != null ? engineCount : defaultPartitions;
        }
        // Host-registered counts win over engine-derived counts.
        Integer registered = partitionsByTopic.get(topic);
        if (registered != null) return registered;

        // Fall back to engine's internally-tracked partition count.
        Integer engineCount = engine.engine().getTopicPartitions().get(topic);
        if (engineCount != null && engineCount > 0) {
            // putIfAbsent returns whichever value landed first, so concurrent callers agree; once
            // cached, later engine changes are not seen unless registerTopic overwrites it.
            Integer prior = partitionsByTopic.putIfAbsent(topic, engineCount);
            return prior != null ? prior : engineCount;
        }

        // Default.
        return defaultPartitions;
    }

    public void registerTopic(String topic, int partitions) {
        Objects.requireNonNull(topic, "topic");
        if (partitions < 1) {
            throw new IllegalArgumentException(
                    "partitions must be >= 1 for topic " + topic);
        }
        // Overwrites any earlier or cached count, and the next poll reports any ownership change
        // this causes.
        partitionsByTopic.put(topic, partitions);
    }

    public String createShuffleTopic(String name, int partitions, long retentionMs) {
        Objects.requireNonNull(name, "name");
        if (partitions < 1) {
            throw new IllegalArgumentException("shuffle partitions must be >= 1, got " + partitions);
        }
        if (retentionMs <= 0) {
            throw new IllegalArgumentException("shuffle retentionMs must be > 0, got " + retentionMs);
        }
        // Assign each partition id on the engine so the topic gets the requested
        // count. retentionMs is only validated and logged here.
        for (int p = 0; p < partitions; p++) {
            // Assigns ids 0 to partitions - 1, e.g. 0, 1, 2 for partitions = 3.
            engine.engine().assignPartition(name, p);
        }
        partitionsByTopic.put(name, partitions);
        // Tombstone-reset: if a previous deleteShuffleTopic() left this name in
        // the set, clear it so partitionCount picks up the new value.
        shuffleTombstones.remove(name);
        LOG.info("BridgeKeyPartitioner created shuffle topic name='{}' partitions={} retentionMs={}",
                name, partitions, retentionMs);
        return name;
    }

    public void deleteShuffleTopic(String name) {
        if (name == null) return;
        // The tombstone goes in before the registration is removed; in the other order a
        // concurrent partitionCount could find neither and cache the engine count again via
        // putIfAbsent.
        shuffleTombstones.put(name, TOMBSTONE);
        partitionsByTopic.remove(name);
        LOG.info("BridgeKeyPartitioner tombstoned shuffle topic name='{}'", name);
    }

    public Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback) {
        Objects.requireNonNull(callback, "callback");
        // Subscribing the same callback twice registers it twice, so it is invoked twice per
        // event; each unsubscribe removes one occurrence.
        listeners.add(callback);
        // The handle is the callback itself — unsubscribeShardOwnershipChanges
        // removes it from the registered list by equality.
        return callback;
    }

    public void unsubscribeShardOwnershipChanges(Object handle) {
        // Handles that are not Consumers are silently ignored.
        if (handle instanceof Consumer<?> c) {
            listeners.remove(c);
        }
    }

    @Override
    public String name() {
        return "bridge";
    }

    public void pollOwnership() {
        // After close, polls return at once, including explicit calls from the host.
        if (closed.get()) return;
        try {
            // Read once, so every event from one poll carries the same epoch.
            long epoch = epochSupplier.get();
            List<String> members = currentMemberIds();
            String local = currentLocalNodeId();

            // Iterate over every known topic. Both registered + engine-derived,
            // minus shuffle tombstones.
            for (String topic : knownTopics()) {
                Set<Integer> current = computeOwnership(topic, members, local);
                // The snapshot is replaced before firing; topics handled before a later failure in
                // this loop keep their new snapshot and their events are already sent.
                Set<Integer> previous = lastObservedOwnership.put(topic, current);
                if (previous == null) previous = Set.of();

                // Example: 4 partitions, members [b, a], local a, so sorted [a, b] gives a index 0
                // and ownership {0, 2}; an event fires only when that set differs from the
                // previous one.
                if (!previous.equals(current)) {
                    ShardOwnershipEvent event = new ShardOwnershipEvent(
                            topic, previous, current, epoch);
                    fire(event);
                }
            }
            lastObservedEpoch.set(epoch);
        } catch (RuntimeException ex) {
            // Failures must not stop the scheduled poll.
            LOG.warn("BridgeKeyPartitioner ownership poll threw — keeping previous assignment", ex);
        }
    }

    private Set<String> knownTopics() {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        // Registered topics come first, then the engine's; a name in both appears once.
        all.addAll(partitionsByTopic.keySet());
        for (Map.Entry<String, Integer> e :
                engine.engine().getTopicPartitions().entrySet()) {
            all.add(e.getKey());
        }
        // Exclude tombstoned (deleted-shuffle) topics.
        all.removeAll(shuffleTombstones.keySet());
        return all;
    }

    private List<String> currentMemberIds() {
        List<String> raw = memberIdsSupplier.get();
        // With a null or empty member list the local node stands alone and so owns every
        // partition.
        if (raw == null || raw.isEmpty()) {
            // Degenerate: single-node fallback so we don't emit void assignments.
            return List.of(localNodeIdSupplier.get());
        }
        return raw;
    }

    private String currentLocalNodeId() {
        String id = localNodeIdSupplier.get();
        return Objects.requireNonNull(id, "localNodeId must not be null");
    }

    private Set<Integer> computeOwnership(String topic, List<String> members, String local) {
        int partitions = partitionCount(topic);

        // Sort for stability, then index by member position.
        TreeSet<String> sorted = new TreeSet<>(members);
        // If local isn't in memberIds, treat it as if it were a member.
        if (!sorted.contains(local)) {
            sorted.add(local);
        }
        List<String> sortedList = List.copyOf(sorted);
        int memberCount = sortedList.size();

        int localIndex = sortedList.indexOf(local);
        if (localIndex < 0) {
            return Set.of();
        }

        // Example: 3 members, local index 1, 7 partitions gives {1, 4}; p is never negative, so
        // floorMod equals p % memberCount here.
        IntFunction<Boolean> owns = partition -> Math.floorMod(partition, memberCount) == localIndex;

        LinkedHashSet<Integer> owned = new LinkedHashSet<>();
        for (int p = 0; p < partitions; p++) {
            if (owns.apply(p)) {
                owned.add(p);
            }
        }
        // Set.copyOf gives an unmodifiable set whose iteration order is unspecified, so the
        // ascending order built above is not kept.
        return Set.copyOf(owned);
    }

    private void fire(ShardOwnershipEvent event) {
        // Listeners run one after another on the polling thread over a snapshot of the list, so
        // one subscribing during a fan-out first sees the next event.
        for (Consumer<ShardOwnershipEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException ex) {
                LOG.warn("Shard-ownership listener threw — continuing fan-out", ex);
            }
        }
    }

    @Override
    public void close() {
        // Only the first call does any work; later calls return at once.
        if (!closed.compareAndSet(false, true)) return;
        ScheduledExecutorService s = this.scheduler;
        if (s != null) {
            // Cancels the periodic task and interrupts a poll that is running.
            s.shutdownNow();
            try {
                if (!s.awaitTermination(2, TimeUnit.SECONDS)) {
                    LOG.warn("BridgeKeyPartitioner scheduler did not stop within 2s");
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, since the wait was cut short.
                Thread.currentThread().interrupt();
            }
        }
        // Cleared after the scheduler stop, so a poll still finishing during the wait may fire to
        // the listeners, while one outliving the 2s wait finds the list empty.
        listeners.clear();
        LOG.info("BridgeKeyPartitioner closed");
    }
}
