package com.cydato.connect.kafka;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The producer side the Kafka sink writes through. */
public interface KafkaProducerAdapter extends AutoCloseable {

    CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers);

    void flush();

    @Override
    void close();
}
