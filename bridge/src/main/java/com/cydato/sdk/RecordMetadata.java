package com.cydato.sdk;

/** Where a produced record landed. */
public record RecordMetadata(String topic, int partition, long offset, long timestamp) {}
