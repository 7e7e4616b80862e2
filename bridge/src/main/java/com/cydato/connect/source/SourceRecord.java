package com.cydato.connect.source;

import java.util.Map;

/**
 * One record read by a source connector, with the partition and offset that let
 * the source resume after it once committed.
 */
public record SourceRecord(
        Map<String, Object> sourcePartition,
        Map<String, Object> sourceOffset,
        String topic,
        String key,
        byte[] value,
        Map<String, String> headers,
        long timestamp) {

    public SourceRecord {
        headers = headers == null ? Map.of() : headers;
    }
}
