package com.cydato.pulse.component.sink;

import java.util.Map;
import java.util.Objects;

/**
 * The decoded, JSON-representable event a sink receives, so the sink is free to
 * interpret payload fields by name.
 *
 * <p>The source {@code offset} is passed through for idempotency / dedupe on the
 * sink side.
 */
public record SinkEvent(
    String topic,
    long offset,
    long timestamp,
    Map<String, Object> payload,
    Map<String, String> headers
) {
    /**
     * topic, payload and headers must be non-null. offset and timestamp are unchecked, and the
     * maps are stored as passed.
     */
    public SinkEvent {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(headers, "headers");
    }
}
