package com.cydato.core.partition;

import org.apache.kafka.common.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Key-to-partition mapping: murmur2 of the key's UTF-8 bytes modulo the partition count (the same
 * rule Kafka's default partitioner uses); keyless records are spread round-robin.
 */
public final class PartitionManager {

    private final int defaultPartitions;
    private final AtomicInteger roundRobin = new AtomicInteger();

    public PartitionManager(int defaultPartitions) {
        this.defaultPartitions = Math.max(1, defaultPartitions);
    }

    public int partitionForKey(String key, int numPartitions) {
        int n = numPartitions > 0 ? numPartitions : defaultPartitions;
        if (key == null) {
            return Math.floorMod(roundRobin.getAndIncrement(), n);
        }
        return Utils.toPositive(Utils.murmur2(key.getBytes(StandardCharsets.UTF_8))) % n;
    }
}
