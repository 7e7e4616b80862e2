/*
 * Lists consumer groups, reports per-partition lag for one group on one topic, and moves a group's
 * committed offsets. Partition ends are read from the event log and positions are stored in the
 * consumer-group manager. Each call resolves the context afresh through the supplier, and every
 * topic-bound call checks the topic first through requirePartitions.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.core.engine.EventLog;
import com.cydato.core.partition.ConsumerGroupManager;
import com.cydato.pulse.component.admin.ConsumerGroupAdmin;
import com.cydato.pulse.component.admin.ConsumerGroupDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Consumer-group administration on the engine's {@link ConsumerGroupManager}. Committed offsets are
 * next-to-read; a partition the group never committed counts from its earliest offset.
 */
final class BridgeConsumerGroupAdmin implements ConsumerGroupAdmin {

    private final AdminBridgeContextSupplier supplier;

    BridgeConsumerGroupAdmin(AdminBridgeContextSupplier supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public List<String> listConsumerGroups() {
        // Copied into a new mutable list.
        return new ArrayList<>(AdminBridgeContext.require(supplier).consumerGroups().getGroups());
    }

    @Override
    public ConsumerGroupDescription describeConsumerGroup(String groupId, String topic) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        EventLog log = ctx.eventLog();
        ConsumerGroupManager groups = ctx.consumerGroups();
        int partitions = requirePartitions(log, topic);
        List<ConsumerGroupDescription.PartitionState> states = new ArrayList<>(partitions);
        long total = 0;
        for (int p = 0; p < partitions; p++) {
            long end = log.getLatestOffset(topic, p) + 1;
            long committed = groups.getCommittedOffset(groupId, topic, p);
            // A negative committed offset means none was stored, so lag counts from the earliest
            // retained offset; e.g. earliest 5, latest 14 and no commit give end 15 and lag 10,
            // while a commit of 12 gives lag 3.
            long from = committed >= 0 ? committed : Math.max(0, log.getEarliestOffset(topic, p));
            // Clamped so a commit past the end never yields a negative lag.
            long lag = Math.max(0, end - from);
            total += lag;
            states.add(new ConsumerGroupDescription.PartitionState(p, committed, end, lag));
        }
        return new ConsumerGroupDescription(groupId, topic, total, states);
    }

    @Override
    public ConsumerGroupDescription resetOffsets(String groupId, String topic, boolean toLatest) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        EventLog log = ctx.eventLog();
        int partitions = requirePartitions(log, topic);
        for (int p = 0; p < partitions; p++) {
            // Latest commits the partition end, leaving lag zero; earliest clamps a negative
            // earliest offset to zero. Partitions are committed one by one, so a failure midway
            // leaves the earlier ones already moved.
            long offset = toLatest ? log.getLatestOffset(topic, p) + 1 : Math.max(0, log.getEarliestOffset(topic, p));
            ctx.consumerGroups().commitOffset(groupId, topic, p, offset);
        }
        return describeConsumerGroup(groupId, topic);
    }

    @Override
    public void resetOffsetForPartition(String groupId, String topic, int partition, long offset) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        int partitions = requirePartitions(ctx.eventLog(), topic);
        if (partition < 0 || partition >= partitions) {
            throw new IllegalArgumentException("partition " + partition + " out of range for topic " + topic);
        }
        long end = ctx.eventLog().getLatestOffset(topic, partition) + 1;
        // The end offset itself is allowed: offsets are next-to-read, so committing the end means
        // nothing is left to consume.
        if (offset < 0 || offset > end) {
            throw new IllegalArgumentException("offset " + offset + " outside 0.." + end);
        }
        ctx.consumerGroups().commitOffset(groupId, topic, partition, offset);
    }

    private static int requirePartitions(EventLog log, String topic) {
        // A null topic and an unknown topic both raise IllegalArgumentException naming the topic.
        Integer n = topic == null ? null : log.getTopicPartitions().get(topic);
        if (n == null) throw new IllegalArgumentException("Unknown topic: " + topic);
        return n;
    }
}
