package com.cydato.pulse.bridge.dataplane;

/**
 * Metadata about a published record, returned to the caller once the
 * underlying transport has accepted the write.
 *
 * @param topic     the topic the record landed on
 * @param partition the partition the record landed on
 * @param offset    the broker-assigned offset within that partition
 */
public record PublishedRecord(String topic, int partition, long offset) {
}
