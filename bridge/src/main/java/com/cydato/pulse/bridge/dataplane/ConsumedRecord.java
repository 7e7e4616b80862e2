package com.cydato.pulse.bridge.dataplane;

import java.util.Map;

/**
 * One record consumed by a {@link SubscriptionHandle}.
 */
public record ConsumedRecord(
        String topic,
        int partition,
        long offset,
        String key,
        byte[] value,
        Map<String, String> headers,
        long timestampMs) {}
