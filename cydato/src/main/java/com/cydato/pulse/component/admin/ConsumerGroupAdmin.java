package com.cydato.pulse.component.admin;

import java.util.List;

/**
 * Consumer-group SPI: listing, per-partition lag and offset resets.
 */
public interface ConsumerGroupAdmin {

    /** Consumer-group IDs visible on the cluster. */
    List<String> listConsumerGroups();

    /**
     * Per-partition lag for the {@code groupId}/{@code topic} pair.
     *
     * @param groupId consumer group id
     * @param topic   topic to scope the describe to
     * @return describe response
     */
    ConsumerGroupDescription describeConsumerGroup(String groupId, String topic);

    /**
     * Bulk-resets {@code groupId}'s offsets on {@code topic} partitions.
     *
     * @param groupId  consumer group id
     * @param topic    target topic
     * @param toLatest {@code true} → reset to latest (skip backlog);
     *                 {@code false} → reset to earliest (replay)
     * @return updated describe response after the reset
     */
    ConsumerGroupDescription resetOffsets(String groupId, String topic, boolean toLatest);

    /**
     * Sets {@code groupId}'s offset for a single {@code (topic, partition)}.
     *
     * @param groupId   consumer group id
     * @param topic     target topic
     * @param partition target partition id
     * @param offset    new committed offset
     */
    void resetOffsetForPartition(String groupId, String topic, int partition, long offset);
}
