package com.cydato.connect.sink;

import java.util.Map;

/** One record handed to a sink connector: the value is the serialised event (UTF-8 JSON). */
public record SinkRecord(
        String topic,
        int partition,
        String key,
        byte[] value,
        Map<String, String> headers,
        long offset,
        long timestamp) {

    public SinkRecord {
        headers = headers == null ? Map.of() : headers;
    }
}
