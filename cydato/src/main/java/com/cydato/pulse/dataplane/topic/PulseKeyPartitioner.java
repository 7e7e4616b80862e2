package com.cydato.pulse.dataplane.topic;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;
import com.cydato.agent.stream.cluster.ShardOwnershipEvent;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Org-aware {@link KeyPartitioner} that consults a {@link PulseTopicMappingStore}
 * for the partition count of a logical topic.
 *
 * <p>Shuffle-topic and shard-ownership calls delegate to an embedded
 * {@link LocalKeyPartitioner}. Only the partition-count path carries the
 * org context.
 *
 * <h3>Caching</h3>
 *
 * <p>Partition counts are cached per-topic in a {@link ConcurrentHashMap}
 * because {@code partitionCount} is on the hot path. Invalidation is
 * driven by {@link #invalidate(String)} and {@link #invalidateAll()}.
 *
 * <h3>Thread safety</h3>
 *
 * <p>Safe for concurrent callers, provided the store itself is
 * thread-safe. The cache is a {@link ConcurrentHashMap} whose atomic
 * {@code computeIfAbsent} guards double-load on first-read.
 */
public final class PulseKeyPartitioner implements KeyPartitioner {

    private static final Logger log = LoggerFactory.getLogger(PulseKeyPartitioner.class);

    private final PulseTopicMappingStore store;
    private final UUID orgId;
    private final int defaultPartitions;
    private final LocalKeyPartitioner delegate;
    /**
     * This holds every loaded count, fallbacks included, keyed by logical topic. Entries change
     * only through the invalidate methods.
     */
    private final Map<String, Integer> cache = new ConcurrentHashMap<>();

    /**
     * Constructs a partitioner scoped to one org. {@code defaultPartitions}
     * is the fallback returned when a topic has no mapping row — same
     * role as
     * {@link com.cydato.pulse.dataplane.topic.PulseTopicMapper#DEFAULT_PARTITIONS}
     * but applied lazily at read time.
     */
    public PulseKeyPartitioner(PulseTopicMappingStore store, UUID orgId, int defaultPartitions) {
        this.store = Objects.requireNonNull(store, "store");
        this.orgId = Objects.requireNonNull(orgId, "orgId");
        if (defaultPartitions < 1) {
            throw new IllegalArgumentException(
                    "defaultPartitions must be >= 1, got " + defaultPartitions);
        }
        this.defaultPartitions = defaultPartitions;
        // The delegate is built once per instance with the same fallback count. All SPI calls that
        // do not use mappings go here.
        this.delegate = new LocalKeyPartitioner(defaultPartitions);
    }

    /** Convenience ctor — defaults to a single partition per unknown topic. */
    public PulseKeyPartitioner(PulseTopicMappingStore store, UUID orgId) {
        this(store, orgId, PulseTopicMapper.DEFAULT_PARTITIONS);
    }

    // ──────────────────────────────────────────────────────────────
    // Core KeyPartitioner
    // ──────────────────────────────────────────────────────────────

    @Override
    public int partitionFor(String key, String topic) {
        // Route against the *current* partition count so a resize in
        // flight doesn't pin us to a stale modulus. The count lookup
        // is cached so the cost here is the MurmurHash2 + a floorMod.
        Objects.requireNonNull(topic, "topic");
        int partitions = partitionCount(topic);
        // Null or empty keys pick a partition from the calling thread's id, so one thread keeps
        // hitting the same partition while the count holds.
        if (key == null || key.isEmpty()) {
            // Fall back to the thread id for null or empty keys.
            long tid = Thread.currentThread().threadId();
            // threadId() needs Java 19 or later. floorMod keeps the result in [0, partitions).
            return Math.floorMod(tid, partitions);
        }
        // The hash runs over the UTF-8 bytes, so the same string always hashes the same way
        // regardless of platform charset.
        int hash = LocalKeyPartitioner.murmur2(key.getBytes(StandardCharsets.UTF_8));
        // murmur2 may return a negative int, and floorMod keeps the index non-negative. Example:
        // hash -7 with 3 partitions gives 2, where % would give -1.
        return Math.floorMod(hash, partitions);
    }

    @Override
    public Set<Integer> shardsForThisNode(String topic) {
        // Pulse does not consult cluster membership here; every
        // partition of the topic is reported.
        int partitions = partitionCount(topic);
        // This lists 0 to partitions-1; a count of 4 yields {0, 1, 2, 3}.
        var all = new LinkedHashSet<Integer>(partitions);
        for (int i = 0; i < partitions; i++) all.add(i);
        // Set.copyOf returns an unmodifiable set and does not keep insertion order.
        return Set.copyOf(all);
    }

    /**
     * Looks up the mapping for {@code (orgId, topic)}; if absent,
     * returns the default partition count.
     *
     * <p>Thread-safe and cached. A failing store call falls back to the
     * default so the partition-count path never stalls — we log at
     * WARN and move on.
     */
    @Override
    public int partitionCount(String topic) {
        Objects.requireNonNull(topic, "topic");
        // A plain get on a hit avoids entering computeIfAbsent on every hot-path call.
        Integer cached = cache.get(topic);
        if (cached != null) return cached;
        // Whatever loadPartitionCount returns stays cached until invalidated, fallbacks included.
        // A failed store lookup returns the default without caching it, so the next call retries.
        try {
            return cache.computeIfAbsent(topic, this::loadPartitionCount);
        } catch (RuntimeException ex) {
            return defaultPartitions;
        }
    }

    private int loadPartitionCount(String topic) {
        try {
            Optional<PulseTopicMapping> m = store.find(orgId, topic);
            if (m.isPresent()) {
                int p = m.get().partitions();
                if (p < 1) {
                    // Defensive — shouldn't happen because the mapping
                    // ctor throws, but a store backend that bypassed
                    // the ctor could return zero.
                    log.warn("Pulse topic mapping for org={} logical={} has bad partition count {}, " +
                            "falling back to default {}", orgId, topic, p, defaultPartitions);
                    return defaultPartitions;
                }
                return p;
            }
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught, and the message is logged without the stack trace.
            log.warn("Pulse topic mapping lookup failed for org={} logical={}: {} — " +
                    "falling back to default {}", orgId, topic, ex.getMessage(), defaultPartitions);
            throw ex;
        }
        // With no mapping row the default is returned, and it is cached like a real count.
        return defaultPartitions;
    }

    // ──────────────────────────────────────────────────────────────
    // Cache invalidation
    // ──────────────────────────────────────────────────────────────

    /**
     * Drops the cached partition count for {@code topic}. Call from
     * any path that mutates {@link PulseTopicMapping}.
     */
    public void invalidate(String topic) {
        if (topic == null) return;
        // The next partitionCount call reloads this topic from the store.
        cache.remove(topic);
    }

    /** Drops all cached entries. Use for bulk admin operations. */
    public void invalidateAll() {
        cache.clear();
    }

    /** Visible-for-test: the cached partition count for {@code topic}. */
    Integer cachedPartitionCount(String topic) {
        return cache.get(topic);
    }

    // ──────────────────────────────────────────────────────────────
    // Delegate the rest of the SPI.
    // ──────────────────────────────────────────────────────────────

    @Override
    public String createShuffleTopic(String name, int partitions, long retentionMs) {
        // Shuffle topics are not org-scoped; delegate to the generic
        // partitioner.
        return delegate.createShuffleTopic(name, partitions, retentionMs);
    }

    @Override
    public void deleteShuffleTopic(String name) {
        delegate.deleteShuffleTopic(name);
    }

    @Override
    public Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback) {
        return delegate.subscribeShardOwnershipChanges(callback);
    }

    @Override
    public void unsubscribeShardOwnershipChanges(Object handle) {
        delegate.unsubscribeShardOwnershipChanges(handle);
    }

    @Override
    public String name() {
        return "pulse-mapping";
    }
}
