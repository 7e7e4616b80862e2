package com.cydato.pulse.component.admin;

import java.util.List;

/**
 * Per-partition lag projection of a consumer group.
 *
 * @param groupId        consumer group id
 * @param topic          topic the describe was scoped to
 * @param totalLag       total lag of the group on the topic
 * @param partitions     per-partition committed offset / log-end / lag
 */
public record ConsumerGroupDescription(
        String groupId,
        String topic,
        long totalLag,
        List<PartitionState> partitions) {

    /**
     * partitions becomes an unmodifiable copy; totalLag is not checked against the sum of the
     * partition lags.
     */
    public ConsumerGroupDescription {
        if (groupId == null || groupId.isBlank()) throw new IllegalArgumentException("groupId must not be blank");
        if (topic == null || topic.isBlank())     throw new IllegalArgumentException("topic must not be blank");
        if (totalLag < 0)                          throw new IllegalArgumentException("totalLag must be >= 0, was " + totalLag);
        partitions = (partitions == null) ? List.of() : List.copyOf(partitions);
    }

    /** Single-partition lag projection. */
    public record PartitionState(
            int partition,
            long committedOffset,
            long logEndOffset,
            long lag) {
        /**
         * Only partition and lag are range-checked; lag is not recomputed from the committed and
         * log-end offsets, which are taken as given.
         */
        public PartitionState {
            if (partition < 0) throw new IllegalArgumentException("partition must be >= 0, was " + partition);
            if (lag < 0)        throw new IllegalArgumentException("lag must be >= 0, was " + lag);
        }
    }
}
