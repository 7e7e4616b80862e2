/*
 * Polls the event log directly from per-partition read positions kept in a local array, appending
 * records until the message cap is reached, the deadline passes or the thread is interrupted;
 * nothing is committed for any consumer group.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;
import com.cydato.pulse.component.admin.ConsumedRecord;
import com.cydato.pulse.component.admin.ConsumerOptions;
import com.cydato.pulse.component.admin.TestConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One-shot read of a topic: from the beginning or only what arrives after the call, over one
 * partition or all, until {@code maxMessages} records are in or the timeout passes.
 */
final class BridgeTestConsumer implements TestConsumer {

    private static final long IDLE_WAIT_MS = 10;

    private final AdminBridgeContextSupplier supplier;

    BridgeTestConsumer(AdminBridgeContextSupplier supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public List<ConsumedRecord> consume(String topic, ConsumerOptions options) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        EventLog log = ctx.eventLog();
        Integer count = topic == null ? null : log.getTopicPartitions().get(topic);
        if (count == null) throw new IllegalArgumentException("Unknown topic: " + topic);
        ConsumerOptions opts = options == null ? ConsumerOptions.defaults() : options;
        // A negative partition selects all partitions; only values at or above the partition count
        // are rejected.
        if (opts.partition() >= count) {
            throw new IllegalArgumentException("partition " + opts.partition() + " out of range for topic " + topic);
        }
        int first = opts.partition() >= 0 ? opts.partition() : 0;
        int last = opts.partition() >= 0 ? opts.partition() : count - 1;
        // Positions are indexed by p - first: with 4 partitions and partition -1 this covers 0..3,
        // with partition 2 it is a single slot for partition 2.
        long[] next = new long[last - first + 1];
        for (int p = first; p <= last; p++) {
            next[p - first] = opts.fromBeginning()
                    ? Math.max(0, log.getEarliestOffset(topic, p))
                    : log.getLatestOffset(topic, p) + 1;
        }
        List<ConsumedRecord> out = new ArrayList<>();
        long deadline = System.currentTimeMillis() + opts.timeoutMillis();
        while (true) {
            // Each pass reads the partitions in order, asking only for the records still allowed
            // under maxMessages, and moves each position past the last record read.
            for (int p = first; p <= last && out.size() < opts.maxMessages(); p++) {
                for (StreamEvent e : log.read(topic, p, next[p - first], opts.maxMessages() - out.size())) {
                    out.add(new ConsumedRecord(topic, p, e.getOffset(), e.getKey(), e.getPayload(), e.getHeaders(),
                            e.getTimestampEpochMillis()));
                    next[p - first] = e.getOffset() + 1;
                }
            }
            // Checked after a pass, so a zero timeout still reads once, and a cap of zero returns
            // an empty list at once.
            if (out.size() >= opts.maxMessages() || System.currentTimeMillis() >= deadline) return out;
            try {
                Thread.sleep(IDLE_WAIT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns what was read so far.
                Thread.currentThread().interrupt();
                return out;
            }
        }
    }
}
