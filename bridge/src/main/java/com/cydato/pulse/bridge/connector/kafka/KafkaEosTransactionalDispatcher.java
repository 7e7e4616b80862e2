package com.cydato.pulse.bridge.connector.kafka;

import com.cydato.connect.kafka.ProduceResult;
import com.cydato.connect.kafka.TopicPartition;
import com.cydato.connect.kafka.TransactionalKafkaProducer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal helper that owns a {@link TransactionalKafkaProducer} and orchestrates
 * the EOS commit dance for a single sink event:
 *
 * <pre>
 *   beginTransaction();
 *   try {
 *       produce(destTopic, key, value, headers);
 *       sendOffsetsToTransaction({sourceTP → sourceOffset + 1}, consumerGroupId);
 *       commitTransaction();
 *   } catch (Exception ex) {
 *       try { abortTransaction(); } catch (Exception inner) { log; }
 *       throw ex;
 *   }
 * </pre>
 *
 * <p>A delegate constructor lets the transactional commit dance run against
 * an in-memory delegate without a Kafka broker.
 *
 * <h3>One transaction per event</h3>
 *
 * <p>The (produce + sendOffsets + commit) triplet commits or aborts as a
 * unit, so the source's offset commit stays in step with the sink's produce.
 *
 * <h3>Source offset marker</h3>
 *
 * <p>The {@link KafkaEosSession.SourceOffsetMarker} carries
 * {@code (sourceTopic, sourcePartition, sourceOffset, consumerGroupId)}.
 * We use {@code sourceOffset + 1} as the committed offset — Kafka's
 * convention is "the next offset to consume from", so a record at offset
 * 42 commits offset 43.
 */
final class KafkaEosTransactionalDispatcher implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(KafkaEosTransactionalDispatcher.class);

    /**
     * Every delivery goes through this one producer, and Kafka keeps at most one open transaction
     * per transactional producer.
     */
    private final TransactionalKafkaProducer txProducer;

    /**
     * Construct from a real Kafka producer Properties bag.
     *
     * @param kafkaProps Kafka producer config — must include
     *                    {@code transactional.id}; construction fails
     *                    with {@link IllegalArgumentException} when the
     *                    property is missing.
     */
    KafkaEosTransactionalDispatcher(Properties kafkaProps) {
        this(buildDelegateFromProps(kafkaProps));
    }

    /** Test seam — accept any delegate (in-memory fake). */
    KafkaEosTransactionalDispatcher(TransactionalKafkaProducer.TransactionalDelegate delegate) {
        Objects.requireNonNull(delegate, "delegate");
        this.txProducer = new TransactionalKafkaProducer(delegate);
        log.info("KafkaEosTransactionalDispatcher initialised");
    }

    private static TransactionalKafkaProducer.TransactionalDelegate buildDelegateFromProps(Properties kafkaProps) {
        Objects.requireNonNull(kafkaProps, "kafkaProps");
        // Only presence is checked, and Properties.containsKey ignores a defaults table. The value
        // is handed to Kafka as is.
        if (!kafkaProps.containsKey("transactional.id")) {
            throw new IllegalArgumentException(
                    "KafkaEosTransactionalDispatcher requires 'transactional.id' in the "
                            + "Kafka producer properties");
        }
        // The delegate takes this producer; this class keeps no other reference to it.
        KafkaProducer<String, byte[]> producer = new KafkaProducer<>(kafkaProps);
        return new ApacheTransactionalDelegate(producer);
    }

    /**
     * Run the produce + sendOffsets + commit dance for a single downstream
     * record. On success, the tx is committed and function returns. On
     * failure, {@code abortTransaction} is fired (best-effort) and the
     * original failure is re-thrown.
     *
     * @param destTopic           the destination Kafka topic
     * @param key                 the destination Kafka message key (may be null)
     * @param value               the destination Kafka payload bytes
     * @param headers             header key→value pairs to forward downstream
     * @param marker              the source-half offset marker — required for
     *                             the EOS commit to land atomically. If null,
     *                             throws {@link NullPointerException}.
     */
    void deliverInTransaction(String destTopic, String key, byte[] value,
                              Map<String, String> headers,
                              KafkaEosSession.SourceOffsetMarker marker) throws Exception {
        Objects.requireNonNull(destTopic, "destTopic");
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(marker, "marker — sink EOS path requires a source offset");

        // The transaction begins before the send so the produced record belongs to it.
        txProducer.beginTransaction();
        try {
            CompletableFuture<ProduceResult> sendFuture =
                    txProducer.send(destTopic, key, value, headers == null ? Map.of() : headers);
            // Wait for broker ack before committing — without this the
            // commit could race with a still-pending produce ack.
            sendFuture.get();

            // Each transaction carries exactly one source partition.
            Map<TopicPartition, Long> offsets = new HashMap<>(1);
            // The committed offset is sourceOffset + 1, because Kafka stores the next offset to
            // read: a record at 42 commits 43.
            offsets.put(new TopicPartition(marker.sourceTopic(), marker.sourcePartition()),
                    marker.sourceOffset() + 1L);
            // The group comes from the marker taken from the event headers, not from the session's
            // current consumerGroupId.
            txProducer.sendOffsetsToTransaction(offsets, marker.consumerGroupId());

            // The commit is reached only after the produce ack and the offset hand-off both
            // succeed. Any failure goes to the abort, so neither becomes visible to read_committed
            // consumers.
            txProducer.commitTransaction();
            if (log.isTraceEnabled()) {
                log.trace("EOS tx committed: dest={} sourceTP={}-{}@{} group={}",
                        destTopic, marker.sourceTopic(), marker.sourcePartition(),
                        marker.sourceOffset(), marker.consumerGroupId());
            }
        } catch (Exception e) {
            try {
                // A failed abort is only logged, so the caller still sees the original error.
                txProducer.abortTransaction();
            } catch (Exception abortFailure) {
                log.warn("KafkaEosTransactionalDispatcher: abort failed after produce/commit error: {}",
                        abortFailure.getMessage());
            }
            // This is the original exception, including the ExecutionException that get() raises
            // when the send failed.
            throw e;
        }
    }

    /** Test accessor — true when {@code beginTransaction} has fired without subsequent commit/abort. */
    boolean isInTransaction() {
        return txProducer.isInTransaction();
    }

    @Override
    public void close() {
        try {
            // Close errors are logged and swallowed, so close() never throws.
            txProducer.close();
        } catch (Exception e) {
            log.warn("KafkaEosTransactionalDispatcher: error closing producer: {}", e.getMessage());
        }
    }

    /**
     * Adapter from Apache's transactional {@link KafkaProducer} to the
     * SPI's {@link TransactionalKafkaProducer.TransactionalDelegate}.
     * The translation is straightforward — most methods are 1:1 — except
     * {@code sendOffsetsToTransaction} (the SPI uses a String groupId;
     * Apache wants a {@link ConsumerGroupMetadata}) and {@code send}
     * (the SPI returns a CompletableFuture; Apache's producer reports
     * completion through a callback).
     */
    static final class ApacheTransactionalDelegate implements TransactionalKafkaProducer.TransactionalDelegate {

        private final KafkaProducer<String, byte[]> producer;

        ApacheTransactionalDelegate(KafkaProducer<String, byte[]> producer) {
            this.producer = Objects.requireNonNull(producer);
        }

        @Override
        public void initTransactions() {
            producer.initTransactions();
        }

        @Override
        public void beginTransaction() {
            producer.beginTransaction();
        }

        @Override
        public void commitTransaction() {
            producer.commitTransaction();
        }

        @Override
        public void abortTransaction() {
            producer.abortTransaction();
        }

        @Override
        public void sendOffsetsToTransaction(Map<TopicPartition, Long> offsets, String consumerGroupId) {
            // Each SPI TopicPartition maps to Kafka's own type with the same topic and partition
            // number.
            Map<org.apache.kafka.common.TopicPartition, OffsetAndMetadata> kafkaOffsets =
                    new HashMap<>(offsets.size());
            for (var e : offsets.entrySet()) {
                kafkaOffsets.put(
                        new org.apache.kafka.common.TopicPartition(e.getKey().topic(), e.getKey().partition()),
                        new OffsetAndMetadata(e.getValue()));
            }
            // The group metadata is built from the group id alone, without generation or member
            // id.
            producer.sendOffsetsToTransaction(kafkaOffsets,
                    new ConsumerGroupMetadata(consumerGroupId));
        }

        @Override
        public CompletableFuture<ProduceResult> send(String topic, String key, byte[] payload,
                                                      Map<String, String> headers) {
            ProducerRecord<String, byte[]> rec = new ProducerRecord<>(topic, key, payload);
            if (headers != null) {
                for (var h : headers.entrySet()) {
                    // Headers with a null value are dropped rather than sent empty. Values are
                    // encoded as UTF-8.
                    if (h.getValue() != null) {
                        rec.headers().add(new RecordHeader(
                                h.getKey(), h.getValue().getBytes(StandardCharsets.UTF_8)));
                    }
                }
            }
            CompletableFuture<ProduceResult> result = new CompletableFuture<>();
            // The callback runs on the producer's I/O thread and only completes the future that
            // deliverInTransaction waits on.
            producer.send(rec, (metadata, exception) -> {
                if (exception != null) {
                    result.completeExceptionally(exception);
                } else {
                    // When the broker metadata has no timestamp, local wall-clock time at ack is
                    // used.
                    result.complete(new ProduceResult(
                            metadata.topic(),
                            metadata.partition(),
                            metadata.offset(),
                            metadata.hasTimestamp() ? metadata.timestamp() : System.currentTimeMillis()));
                }
            });
            return result;
        }

        @Override
        public void flush() {
            producer.flush();
        }

        @Override
        public void close() {
            producer.close();
        }
    }
}
