package com.cydato.connect.kafka;

/** A topic partition, free of the Kafka client types. */
public record TopicPartition(String topic, int partition) { }
