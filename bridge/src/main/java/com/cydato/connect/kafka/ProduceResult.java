package com.cydato.connect.kafka;

/** Where a produced record landed. */
public record ProduceResult(String topic, int partition, long offset, long timestamp) { }
