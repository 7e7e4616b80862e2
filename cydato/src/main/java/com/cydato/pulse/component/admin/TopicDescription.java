package com.cydato.pulse.component.admin;

import java.util.List;
import java.util.Map;

/**
 * Point-in-time snapshot of a topic for the Describe-Topic UI.
 *
 * <p>Combines partition metadata (count, replication) with per-partition
 * offsets and slot ownership.
 */
public record TopicDescription(
    String name,
    int partitions,
    int replicationFactor,
    long totalMessages,
    List<PartitionInfo> partitionInfos,
    Map<String, String> configs
) {

    /**
     * Blank names are rejected, but zero partitions is allowed. Replication must be at least 1.
     */
    public TopicDescription {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("topic name must not be blank");
        }
        if (partitions < 0) {
            throw new IllegalArgumentException("partitions must be >= 0, was " + partitions);
        }
        if (replicationFactor < 1) {
            throw new IllegalArgumentException(
                "replicationFactor must be >= 1, was " + replicationFactor);
        }
        // Defensive copies so the record never aliases the caller's collections.
        partitionInfos = partitionInfos == null ? List.of() : List.copyOf(partitionInfos);
        // A null map becomes an empty immutable map. Map.copyOf throws NullPointerException on any
        // null key or value.
        configs = configs == null ? Map.of() : Map.copyOf(configs);
    }

    /**
     * One row in the partition-breakdown table. A missing {@code slotOwner}
     * is shown as {@code "-"}.
     */
    public record PartitionInfo(int partition, long latestOffset,
                                long messages, String slotOwner) {
        public PartitionInfo {
            if (partition < 0) {
                throw new IllegalArgumentException(
                    "partition must be >= 0, was " + partition);
            }
            // A null owner becomes "-", so table rows never carry null.
            slotOwner = slotOwner == null ? "-" : slotOwner;
        }
    }
}
