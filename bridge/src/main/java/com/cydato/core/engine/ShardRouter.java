package com.cydato.core.engine;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.partition.PartitionManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Front door of the embedded engine: routes each published event to a partition (the event's own
 * partition when set, otherwise by key through the {@link PartitionManager}) and serves positional
 * reads. A topic is created with the default partition count on its first publish.
 */
public final class ShardRouter implements EventPublisher, EventReader {

    private final ShardedEventEngine engine;
    private final PartitionManager partitionManager;
    private final int defaultPartitions;

    public ShardRouter(ShardedEventEngine engine, PartitionManager partitionManager, int defaultPartitions) {
        this.engine = Objects.requireNonNull(engine, "engine");
        this.partitionManager = Objects.requireNonNull(partitionManager, "partitionManager");
        this.defaultPartitions = Math.max(1, defaultPartitions);
    }

    /** The engine the events are routed to. */
    public ShardedEventEngine engine() {
        return engine;
    }

    @Override
    public CompletableFuture<EventMetadata> publish(StreamEvent event) {
        String topic = event.getTopic();
        int count = partitionCount(topic);
        if (count == 0) {
            for (int p = 0; p < defaultPartitions; p++) {
                engine.assignPartition(topic, p);
            }
            count = defaultPartitions;
        }
        int partition = event.getPartition() >= 0
                ? event.getPartition()
                : partitionManager.partitionForKey(event.getKey(), count);
        if (partition >= count) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "partition " + partition + " out of range for topic " + topic + " (" + count + " partitions)"));
        }
        return engine.append(topic, partition, event);
    }

    /** Partition count of the topic, 0 when it does not exist. */
    public int partitionCount(String topic) {
        Integer n = engine.getTopicPartitions().get(topic);
        return n == null ? 0 : n;
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long startOffset, int maxEvents) {
        return engine.eventLog().read(topic, partition, startOffset, maxEvents);
    }

    /**
     * Offset of the last record; {@code -1} when the partition does not exist. A partition that
     * exists but holds nothing yet answers {@code 0}, so scanners keep going to the next partition
     * and find nothing to read at offset 0.
     */
    @Override
    public long getLatestOffset(String topic, int partition) {
        if (partition >= partitionCount(topic)) return -1L;
        return Math.max(0L, engine.eventLog().getLatestOffset(topic, partition));
    }

    @Override
    public long getEarliestOffset(String topic, int partition) {
        return engine.eventLog().getEarliestOffset(topic, partition);
    }
}
