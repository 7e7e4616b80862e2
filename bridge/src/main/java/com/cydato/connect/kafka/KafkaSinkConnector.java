/*
 * Sends records through a producer that the factory builds, and settles each send at flush time.
 * initialize must run before start, and start before put. put sends one message per record and
 * stores the record, its resolved topic and its future in pending. flush empties pending in order
 * and waits on each future. A failed future is resent up to maxRetries times, then goes to the
 * dead-letter topic or is rethrown. The mutating methods synchronize on the instance, so put and
 * flush never interleave.
 */
package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces records to Kafka through a {@link KafkaProducerAdapter} made by the
 * given factory from the connector's string settings. Sends are collected and
 * awaited on flush; a record whose send still fails after the configured retries
 * goes to the dead-letter topic when that is enabled, else the flush fails.
 */
public class KafkaSinkConnector {

    private static final Logger log = LoggerFactory.getLogger(KafkaSinkConnector.class);

    /**
     * The factory receives every non-null setting as a string, including settings that are not
     * Kafka settings.
     */
    private final Function<Map<String, String>, KafkaProducerAdapter> producerFactory;
    private Map<String, String> props;
    private String topicOverride;
    private int maxRetries;
    private boolean dlqEnabled;
    private String dlqTopic;
    private KafkaProducerAdapter producer;
    /**
     * Holds the sends issued since the last flush, in put order.
     */
    private final List<Pending> pending = new ArrayList<>();

    private record Pending(SinkRecord record, String topic, CompletableFuture<ProduceResult> future) { }

    public KafkaSinkConnector(Function<Map<String, String>, KafkaProducerAdapter> producerFactory) {
        this.producerFactory = Objects.requireNonNull(producerFactory, "producerFactory");
    }

    public void initialize(ConnectorConfig c) {
        c.require("kafka.bootstrap.servers");
        props = new HashMap<>();
        c.props().forEach((k, v) -> { if (v != null) props.put(k, v.toString()); });
        topicOverride = c.getString("kafka.topic");
        // A negative value becomes 0, so a failed send then goes straight to the dead-letter topic
        // or is thrown.
        maxRetries = Math.max(0, c.getInt("kafka.max.retries", 3));
        dlqEnabled = c.getBoolean("kafka.dlq.enabled", false);
        dlqTopic = c.getString("kafka.dlq.topic");
        // Enabling the dead-letter topic without naming one fails here rather than at the first
        // failed flush.
        if (dlqEnabled && dlqTopic == null) throw new IllegalArgumentException("Kafka sink: DLQ enabled but 'kafka.dlq.topic' is not set");
    }

    public synchronized void start() {
        // Map.copyOf gives the factory an immutable snapshot, and it throws if initialize has not
        // run and props is still null.
        producer = producerFactory.apply(Map.copyOf(props));
    }

    public synchronized void put(Collection<SinkRecord> records) {
        if (producer == null) throw new IllegalStateException("KafkaSinkConnector is not started");
        for (SinkRecord r : records) {
            // When kafka.topic is set, every record goes to that one topic. The chosen topic is
            // stored so that resends and dead-letter headers use the same name.
            String topic = topicOverride != null ? topicOverride : r.topic();
            pending.add(new Pending(r, topic, producer.send(topic, r.key(), r.value(), r.headers())));
        }
    }

    public synchronized void flush(Map<String, Object> offsets) throws Exception {
        if (producer == null) return;
        // Flushing first pushes out sends still buffered in the client, so the waits below are not
        // held up by them.
        producer.flush();
        // pending is copied and cleared before waiting. If a record is rethrown, the entries after
        // it are out of pending and no later flush waits on them.
        List<Pending> batch = new ArrayList<>(pending);
        pending.clear();
        for (Pending p : batch) {
            CompletableFuture<ProduceResult> f = p.future();
            // Each record gets maxRetries + 1 waits. With maxRetries 3, attempts 0 to 2 resend and
            // attempt 3 goes to the dead-letter topic or throws. These resends come on top of any
            // the producer does itself.
            for (int attempt = 0; ; attempt++) {
                try {
                    f.get();
                    break;
                } catch (ExecutionException e) {
                    if (attempt < maxRetries) {
                        log.warn("Kafka sink: send to {} failed, retrying ({}/{}): {}", p.topic(), attempt + 1, maxRetries,
                                e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                        f = producer.send(p.topic(), p.record().key(), p.record().value(), p.record().headers());
                        // The resend is flushed at once so the next get does not wait on a
                        // buffered message.
                        producer.flush();
                    } else if (dlqEnabled) {
                        // The headers are copied so the record's own map is not changed, then the
                        // original topic and the failure message are added.
                        Map<String, String> h = new HashMap<>(p.record().headers());
                        h.put("x-dlq-original-topic", p.topic());
                        h.put("x-dlq-error", String.valueOf(e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
                        // The dead-letter send is awaited here, and if it fails its exception
                        // leaves flush.
                        producer.send(dlqTopic, p.record().key(), p.record().value(), h).get();
                        break;
                    } else {
                        // Rethrowing stops the loop, so the records after this one are not
                        // awaited.
                        throw e;
                    }
                }
            }
        }
    }

    public synchronized void stop() throws Exception {
        // Stopping performs a final flush so that the pending sends are settled; the offsets
        // argument is not read.
        flush(Map.of());
    }

    public synchronized void close() {
        // Unflushed sends are discarded without waiting on their futures.
        pending.clear();
        if (producer != null) {
            producer.close();
            producer = null;
        }
    }
}
