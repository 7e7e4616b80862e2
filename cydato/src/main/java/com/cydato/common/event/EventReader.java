package com.cydato.common.event;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Contract for reading events back from storage.
 */
public interface EventReader {

    /**
     * Read events from a topic starting at a specific offset.
     *
     * @param topic       the topic to read from
     * @param partition   the partition to read from
     * @param startOffset beginning offset
     * @param maxEvents   maximum number of events to return
     * @return list of events
     */
    List<StreamEvent> read(String topic, int partition, long startOffset, int maxEvents);

    /**
     * Returns the latest (newest) offset for a topic/partition.
     *
     * @param topic     topic name
     * @param partition partition number
     * @return latest offset
     */
    long getLatestOffset(String topic, int partition);

    /**
     * Returns the earliest (oldest) offset still available.
     *
     * @param topic     topic name
     * @param partition partition number
     * @return earliest offset
     */
    long getEarliestOffset(String topic, int partition);

    /**
     * Read raw event data starting at a byte offset.
     * <p>Default implementation returns {@code null} (not supported).
     *
     * @param topic       topic/segment name
     * @param partition   partition number
     * @param startOffset byte offset to start reading
     * @param maxBytes    maximum number of bytes to read
     * @return ByteBuffer containing raw event bytes, or null if unavailable
     */
    default ByteBuffer readRaw(String topic, int partition, long startOffset, int maxBytes) {
        // Null means raw reads are unsupported. Callers must check for it before using the buffer.
        return null;
    }

    /**
     * Find the absolute offset of the first event at or after the given timestamp.
     * <p>Default implementation returns -1 (not supported).
     *
     * @param topic                  topic name
     * @param partition              partition number
     * @param targetTimestampMillis  epoch millisecond timestamp to find
     * @return absolute offset of first matching event, or -1 if not found
     */
    default long findOffsetByTimestamp(String topic, int partition, long targetTimestampMillis) {
        // -1 means both "unsupported" and "no event at or after the timestamp". Callers cannot
        // tell these two cases apart from the return value.
        return -1;
    }
}
