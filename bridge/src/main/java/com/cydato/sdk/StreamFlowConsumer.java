/*
 * Reads the subscribed topics straight from an EventLog through an EventReader, keeping each
 * partition's read position in memory under the key "topic/partition". poll keeps calling fetch
 * until it returns records or the timeout passes, sleeping 5 ms between empty rounds. fetch walks
 * topics in subscription order and partitions in ascending order, and stops at 500 records per
 * call. A partition with no stored position starts at its earliest offset the first time fetch
 * reaches it, unless seek set one first.
 */
package com.cydato.sdk;

import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads subscribed topics partition by partition. Each partition has a position (next offset to
 * read), starting at the partition's earliest offset; {@link #seek} moves it. Not thread-safe, like
 * a Kafka consumer.
 */
public final class StreamFlowConsumer implements AutoCloseable {

    private static final int MAX_RECORDS_PER_POLL = 500;
    private static final long IDLE_WAIT_MS = 5;

    private final EventReader reader;
    private final EventLog log;
    private final Set<String> topics = new LinkedHashSet<>();
    private final Map<String, Long> positions = new ConcurrentHashMap<>();
    private volatile boolean closed;

    StreamFlowConsumer(EventReader reader, EventLog log) {
        this.reader = Objects.requireNonNull(reader, "reader");
        this.log = Objects.requireNonNull(log, "log");
    }

    public void subscribe(String... topicNames) {
        topics.addAll(List.of(topicNames));
    }

    public void seek(String topic, int partition, long offset) {
        // Negative offsets are clamped to 0, so seek("orders", 2, -5) stores 0 under "orders/2".
        // The key must match the one built in fetch, or fetch never sees the seek.
        positions.put(topic + "/" + partition, Math.max(0, offset));
    }

    /** Offset of the last record of the partition, {@code -1} when it holds none. */
    public long latestOffset(String topic, int partition) {
        return log.getLatestOffset(topic, partition);
    }

    public long earliestOffset(String topic, int partition) {
        // Clamps a negative earliest offset to 0, so a position that starts here is never
        // negative.
        return Math.max(0, log.getEarliestOffset(topic, partition));
    }

    /** Returns the records available now, waiting up to {@code timeout} for the first one. */
    public List<StreamFlowRecord> poll(Duration timeout) {
        if (closed) throw new IllegalStateException("StreamFlowConsumer is closed");
        // A zero timeout still makes one fetch attempt before the deadline check returns.
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            List<StreamFlowRecord> out = fetch();
            // Returns as soon as any record arrives, without waiting to fill a batch of 500.
            if (!out.isEmpty() || System.nanoTime() >= deadline) return out;
            try {
                Thread.sleep(IDLE_WAIT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and returns the empty result of the
                // last attempt.
                Thread.currentThread().interrupt();
                return out;
            }
        }
    }

    private List<StreamFlowRecord> fetch() {
        List<StreamFlowRecord> out = new ArrayList<>();
        Map<String, Integer> partitions = log.getTopicPartitions();
        for (String topic : topics) {
            // A topic missing from the log's partition map counts as zero partitions and is
            // skipped until it appears.
            int count = partitions.getOrDefault(topic, 0);
            // The record cap also ends the partition loop. If partition 0 yields 500 records,
            // partitions 1 and up wait for a later poll.
            for (int p = 0; p < count && out.size() < MAX_RECORDS_PER_POLL; p++) {
                String tp = topic + "/" + p;
                int partition = p;
                // Sets the starting position only on a partition's first visit. Later visits reuse
                // the stored position.
                long pos = positions.computeIfAbsent(tp, k -> earliestOffset(topic, partition));
                List<StreamEvent> events = reader.read(topic, p, pos, MAX_RECORDS_PER_POLL - out.size());
                for (StreamEvent e : events) {
                    out.add(new StreamFlowRecord(e.getTopic(), e.getPartition(), e.getOffset(), e.getKey(),
                            e.getPayload(), e.getHeaders(), e.getTimestampEpochMillis()));
                    // Moves the position past the last offset actually returned, not by the count
                    // of records, so gaps in offsets are stepped over.
                    pos = e.getOffset() + 1;
                }
                // Written back even when nothing was read, which leaves the position unchanged.
                positions.put(tp, pos);
            }
        }
        return out;
    }

    @Override
    public void close() {
        closed = true;
    }
}
