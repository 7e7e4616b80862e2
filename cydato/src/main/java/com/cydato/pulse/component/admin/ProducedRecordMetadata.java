package com.cydato.pulse.component.admin;

/**
 * Metadata returned by {@link TestProducer#produce}.
 *
 * @param topic                topic the record was published to
 * @param partition            partition id the record landed on
 * @param offset               logical offset of the appended record
 * @param timestampEpochMillis record timestamp
 */
public record ProducedRecordMetadata(
        String topic,
        int partition,
        long offset,
        long timestampEpochMillis) {

    /**
     * All four fields are checked, including a non-negative timestamp, which ConsumedRecord does
     * not require.
     */
    public ProducedRecordMetadata {
        if (topic == null || topic.isBlank()) throw new IllegalArgumentException("topic must not be blank");
        if (partition < 0)                    throw new IllegalArgumentException("partition must be >= 0, was " + partition);
        if (offset < 0)                        throw new IllegalArgumentException("offset must be >= 0, was " + offset);
        if (timestampEpochMillis < 0)          throw new IllegalArgumentException("timestampEpochMillis must be >= 0, was " + timestampEpochMillis);
    }
}
