package com.cydato.sdk;

import java.util.Map;

/** One consumed record. */
public record StreamFlowRecord(String topic, int partition, long offset, String key, byte[] value,
                               Map<String, String> headers, long timestamp) {}
