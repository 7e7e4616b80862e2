/*
 * Maps event keys to partitions for a single node, where this node owns every partition of every
 * topic. Partition counts come from a per-topic map filled by shuffle-topic creation, falling back
 * to the constructor's default for any other topic. Keys are hashed with Kafka's murmur2 and
 * reduced modulo that count.
 */
package com.cydato.agent.stream.cluster;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Single-node partitioner: keys are hashed with murmur2 (the hash Kafka uses), and this node owns
 * every partition, so shard ownership never changes.
 */
public class LocalKeyPartitioner implements KeyPartitioner {

    private static final int DEFAULT_PARTITIONS = 1;

    private final int defaultPartitions;
    private final Map<String, Integer> topicPartitions = new ConcurrentHashMap<>();
    private final Map<Object, Consumer<ShardOwnershipEvent>> listeners = new ConcurrentHashMap<>();

    public LocalKeyPartitioner() {
        this(DEFAULT_PARTITIONS);
    }

    public LocalKeyPartitioner(int defaultPartitions) {
        // A count below one would make the modulo in partitionFor divide by zero.
        if (defaultPartitions < 1) {
            throw new IllegalArgumentException("defaultPartitions must be >= 1, got " + defaultPartitions);
        }
        this.defaultPartitions = defaultPartitions;
    }

    @Override
    public int partitionFor(String key, String topic) {
        // A null key is hashed like an empty key, so all null keys share one partition; floorMod
        // keeps a negative hash in 0..count-1, and with the default count of one every key lands
        // on 0.
        return Math.floorMod(murmur2((key == null ? "" : key).getBytes(StandardCharsets.UTF_8)), partitionCount(topic));
    }

    @Override
    public Set<Integer> shardsForThisNode(String topic) {
        // A new ascending set 0..count-1 on each call, so callers may change it freely.
        Set<Integer> all = new LinkedHashSet<>();
        for (int i = 0; i < partitionCount(topic); i++) all.add(i);
        return all;
    }

    @Override
    public int partitionCount(String topic) {
        return topicPartitions.getOrDefault(topic, defaultPartitions);
    }

    @Override
    public String createShuffleTopic(String name, int partitions, long retentionMs) {
        // Partition counts below one are raised to one; reusing a name replaces its earlier count.
        topicPartitions.put(name, Math.max(1, partitions));
        return name;
    }

    @Override
    public void deleteShuffleTopic(String name) {
        // After removal the topic falls back to the default partition count.
        topicPartitions.remove(name);
    }

    @Override
    public Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback) {
        // A fresh object is the handle, so unsubscribing needs that exact instance.
        Object handle = new Object();
        listeners.put(handle, callback);
        return handle;
    }

    @Override
    public void unsubscribeShardOwnershipChanges(Object handle) {
        if (handle != null) listeners.remove(handle);
    }

    @Override
    public String name() {
        return "local";
    }

    /** Kafka's murmur2 hash of the bytes. */
    public static int murmur2(byte[] data) {
        return org.apache.kafka.common.utils.Utils.murmur2(data);
    }
}
