package com.cydato.pulse.component.admin;

import java.util.Map;

/**
 * One record returned by the test-consumer SPI.
 *
 * @param topic                source topic
 * @param partition            partition id
 * @param offset               logical offset of the record
 * @param key                  record key (nullable)
 * @param payload              raw bytes
 * @param headers              record headers
 * @param timestampEpochMillis record timestamp
 */
public record ConsumedRecord(
        String topic,
        int partition,
        long offset,
        String key,
        byte[] payload,
        Map<String, String> headers,
        long timestampEpochMillis) {

    public ConsumedRecord {
        // key and the timestamp are not checked; key may stay null.
        if (topic == null || topic.isBlank()) throw new IllegalArgumentException("topic must not be blank");
        if (partition < 0) throw new IllegalArgumentException("partition must be >= 0, was " + partition);
        if (offset < 0)    throw new IllegalArgumentException("offset must be >= 0, was " + offset);
        // Cloned on the way in so the caller can reuse its buffer; a null payload becomes empty.
        payload = (payload == null) ? new byte[0] : payload.clone();
        // Map.copyOf makes headers unmodifiable and rejects null keys or values.
        headers = (headers == null) ? Map.of() : Map.copyOf(headers);
    }

    /**
     * Returns a defensive copy of {@link #payload}. The record stores only a
     * copy and hands out another copy on each call, so mutating the returned
     * array cannot alter this record.
     */
    public byte[] payload() {
        return payload.clone();
    }
}
