package com.cydato.agent.stream.cluster;

import java.util.Set;
import java.util.function.Consumer;

/** Maps event keys to topic partitions (shards) and tells which shards this node owns. */
public interface KeyPartitioner {

    int partitionFor(String key, String topic);

    /** Partitions of the topic this node processes. */
    Set<Integer> shardsForThisNode(String topic);

    int partitionCount(String topic);

    /** Creates a temporary topic for re-keyed (shuffled) events; returns its name. */
    String createShuffleTopic(String name, int partitions, long retentionMs);

    void deleteShuffleTopic(String name);

    /** Registers a listener for shard ownership changes; returns a handle for unsubscribing. */
    Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback);

    void unsubscribeShardOwnershipChanges(Object handle);

    String name();
}
