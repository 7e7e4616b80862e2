package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KafkaSinkConnectorTest {

    /** A producer whose sends to "orders" always fail. */
    static final class FailingProducer implements KafkaProducerAdapter {
        final List<String> sends = new CopyOnWriteArrayList<>();

        @Override
        public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers) {
            sends.add(topic + ":" + headers.getOrDefault("x-dlq-original-topic", ""));
            return topic.equals("orders") ? CompletableFuture.failedFuture(new IllegalStateException("broker down"))
                    : CompletableFuture.completedFuture(new ProduceResult(topic, 0, 0, 0));
        }

        @Override public void flush() { }
        @Override public void close() { }
    }

    private static SinkRecord record() {
        return new SinkRecord("orders", 0, null, "{}".getBytes(StandardCharsets.UTF_8), Map.of(), 0, 0);
    }

    @Test
    void aRecordStillFailingAfterRetriesGoesToTheDeadLetterTopicOrFailsTheFlush() throws Exception {
        FailingProducer producer = new FailingProducer();
        KafkaSinkConnector dlq = new KafkaSinkConnector(p -> producer);
        dlq.initialize(new ConnectorConfig("k", Map.of("kafka.bootstrap.servers", "localhost:9092",
                "kafka.max.retries", 2, "kafka.dlq.enabled", true, "kafka.dlq.topic", "orders.dlq")));
        dlq.start();
        dlq.put(List.of(record()));
        dlq.flush(Map.of());
        assertEquals(List.of("orders:", "orders:", "orders:", "orders.dlq:orders"), producer.sends);

        KafkaSinkConnector plain = new KafkaSinkConnector(p -> new FailingProducer());
        plain.initialize(new ConnectorConfig("k", Map.of("kafka.bootstrap.servers", "localhost:9092", "kafka.max.retries", 0)));
        plain.start();
        plain.put(List.of(record()));
        assertThrows(ExecutionException.class, () -> plain.flush(Map.of()));
    }
}
