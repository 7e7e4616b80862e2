package com.cydato.pulse.component.admin;

import java.util.Map;

/**
 * Test-producer SPI — sends a single test message and returns the
 * assignment metadata.
 */
public interface TestProducer {

    /**
     * Produces {@code payload} into {@code topic}.
     *
     * @param topic    target topic
     * @param key      optional message key
     * @param payload  raw bytes
     * @param headers  optional headers
     * @return produce-ack metadata
     */
    ProducedRecordMetadata produce(String topic, String key, byte[] payload, Map<String, String> headers);
}
