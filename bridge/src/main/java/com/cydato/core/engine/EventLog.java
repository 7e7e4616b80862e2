package com.cydato.core.engine;

import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;

import java.io.Closeable;
import java.util.Map;

/**
 * Append-only event storage: one ordered log per (topic, partition), each record addressed by
 * its offset. {@link #getLatestOffset} returns the offset of the last record, {@code -1} when the
 * partition holds none.
 */
public interface EventLog extends EventReader, Closeable {

    boolean topicExists(String topic);

    /** Creates partitions {@code 0..partitions-1} of the topic; existing ones are kept. */
    void createTopic(String topic, int partitions);

    /** Creates one partition of the topic if it does not exist yet. */
    void ensurePartition(String topic, int partition);

    /** Appends the event and returns the offset it was stored at. */
    long append(String topic, int partition, StreamEvent event);

    /** Partition count per topic (highest partition number + 1). */
    Map<String, Integer> getTopicPartitions();

    /** Removes the topic and every record it holds. */
    void deleteTopic(String topic);
}
