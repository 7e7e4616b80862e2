/*
 * Checks how KafkaSinkConnector handles a record whose produce keeps failing, and that a
 * transactional Kafka sink bridge delivers records a read-committed consumer can see.
 * FailingProducer logs each send as its topic plus the dead-letter original-topic header, and it
 * fails every send to "orders", so the logged order shows each retry and then the dead-letter
 * hand-off. The second test runs against an embedded broker. It reads back with isolation level
 * read_committed, so only records from committed transactions count.
 */
package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.pulse.bridge.connector.kafka.KafkaSinkBridge;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.mcp.EmbeddedKafkaBroker;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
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
        /**
         * Each entry has the form "topic:originalTopic". A send without the header gives an empty
         * suffix, as in "orders:". The list is a CopyOnWriteArrayList, so adds from other threads
         * are tolerated.
         */
        final List<String> sends = new CopyOnWriteArrayList<>();

        @Override
        public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers) {
            sends.add(topic + ":" + headers.getOrDefault("x-dlq-original-topic", ""));
            // Failure is reported through a failed future rather than a thrown exception, so it
            // reaches the connector the same way a real asynchronous send error would.
            return topic.equals("orders") ? CompletableFuture.failedFuture(new IllegalStateException("broker down"))
                    : CompletableFuture.completedFuture(new ProduceResult(topic, 0, 0, 0));
        }

        @Override public void flush() { }
        @Override public void close() { }
    }

    /**
     * A single record for topic "orders" whose value is the UTF-8 bytes of "{}".
     */
    private static SinkRecord record() {
        return new SinkRecord("orders", 0, null, "{}".getBytes(StandardCharsets.UTF_8), Map.of(), 0, 0);
    }

    @Test
    void aRecordStillFailingAfterRetriesGoesToTheDeadLetterTopicOrFailsTheFlush() throws Exception {
        FailingProducer producer = new FailingProducer();
        // The factory lambda ignores its argument and always returns the same producer, so the
        // test can inspect every send the connector made.
        KafkaSinkConnector dlq = new KafkaSinkConnector(p -> producer);
        dlq.initialize(new ConnectorConfig("k", Map.of("kafka.bootstrap.servers", "localhost:9092",
                "kafka.max.retries", 2, "kafka.dlq.enabled", true, "kafka.dlq.topic", "orders.dlq")));
        dlq.start();
        dlq.put(List.of(record()));
        dlq.flush(Map.of());
        // With max.retries 2 there is a first attempt and two retries, giving three failed
        // "orders:" sends. The record then goes once to "orders.dlq" with its original topic in
        // the header. Flush returned normally because the dead-letter send succeeded.
        assertEquals(List.of("orders:", "orders:", "orders:", "orders.dlq:orders"), producer.sends);

        KafkaSinkConnector plain = new KafkaSinkConnector(p -> new FailingProducer());
        plain.initialize(new ConnectorConfig("k", Map.of("kafka.bootstrap.servers", "localhost:9092", "kafka.max.retries", 0)));
        plain.start();
        plain.put(List.of(record()));
        // With no dead-letter topic and zero retries, the single failed send makes flush throw
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> plain.flush(Map.of()));
    }

    @Test
    void aSinkWithATransactionalIdDeliversCommittedRecords() throws Exception {
        try (EmbeddedKafkaBroker broker = EmbeddedKafkaBroker.start()) {
            KafkaSinkBridge sink = new KafkaSinkBridge();
            // Setting kafka.transactional.id makes the bridge produce transactionally. The sink is
            // closed in finally before the consumer starts, so reading happens only after the
            // bridge is done.
            sink.initialize(Map.of("kafka.bootstrap.servers", broker.bootstrapServers(),
                    "kafka.topic", "tx-orders", "kafka.transactional.id", "pulse-pipeline-1-producer"));
            try {
                sink.deliver(new SinkEvent("orders", 0, 1, Map.of("total", 3), Map.of()));
            } finally {
                sink.close();
            }
            List<String> got = new ArrayList<>();
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of(
                    "bootstrap.servers", broker.bootstrapServers(), "group.id", "tx-check",
                    "auto.offset.reset", "earliest", "isolation.level", "read_committed",
                    "key.deserializer", StringDeserializer.class.getName(),
                    "value.deserializer", StringDeserializer.class.getName()))) {
                consumer.subscribe(List.of("tx-orders"));
                // At most 100 polls of 200 ms each, about 20 seconds, and the loop stops as soon
                // as anything arrives.
                for (int i = 0; i < 100 && got.isEmpty(); i++) {
                    consumer.poll(Duration.ofMillis(200)).forEach(r -> got.add(r.value()));
                }
            }
            // The map payload {total=3} arrives as the JSON string value {"total":3}.
            assertEquals(List.of("{\"total\":3}"), got);
        }
    }
}
