package com.cydato.pulse.bridge.dataplane;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes onto and subscribes from a Kafka-protocol listener via the
 * Apache Kafka Java client
 * ({@link org.apache.kafka.clients.consumer.KafkaConsumer} /
 * {@link org.apache.kafka.clients.producer.KafkaProducer}).
 *
 * <h2>Lifecycle / sharing</h2>
 * One {@link RemoteDataPlaneStrategy} per
 * {@link EnterpriseDataPlaneConfig.Mode#REMOTE} connection. The
 * producer is shared across publishes; each {@link #subscribe} call
 * gets its OWN {@code KafkaConsumer} (the kafka-clients consumer API
 * isn't thread-safe).
 *
 * <h2>Headers round-trip</h2>
 * String headers on the {@link DataPlaneStrategy.Record} are UTF-8
 * encoded into Kafka headers on publish and decoded back into strings
 * on consume.
 */
final class RemoteDataPlaneStrategy implements DataPlaneStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteDataPlaneStrategy.class);
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    private final RemoteStreamFlowConnection connection;
    private final java.util.concurrent.ExecutorService subscriptionExecutor;
    private final Set<RemoteSubscription> liveSubscriptions = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    RemoteDataPlaneStrategy(RemoteStreamFlowConnection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
        // One virtual thread per subscription — KafkaConsumer's
        // poll() blocks up to POLL_TIMEOUT per call, so a vthread per
        // sub is the natural fit.
        this.subscriptionExecutor = java.util.concurrent.Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("pulse-bridge-remote-sub-", 0).factory());
    }

    @Override
    public String mode() {
        return "remote";
    }

    @Override
    public CompletableFuture<PublishedRecord> publish(String topic, String key, byte[] value,
                                                      Map<String, String> headers) {
        ensureOpen();
        ProducerRecord<String, byte[]> record;
        // Partition and timestamp are left unset in both branches, so the producer's partitioner
        // picks the partition from the key.
        if (headers == null || headers.isEmpty()) {
            record = new ProducerRecord<>(topic, key, value);
        } else {
            record = new ProducerRecord<>(topic, null, null, key, value, toHeaders(headers));
        }
        CompletableFuture<PublishedRecord> future = new CompletableFuture<>();
        try {
            KafkaProducer<String, byte[]> p = connection.producer();
            // The callback runs on the producer's I/O thread. Non-async stages chained on the
            // returned future also run there unless it has already completed.
            p.send(record, (metadata, exception) -> {
                if (exception != null) {
                    future.completeExceptionally(exception);
                } else {
                    future.complete(toPublished(metadata));
                }
            });
        } catch (RuntimeException ex) {
            // Producer.send itself can throw. Surface as a failed future
            // so callers have a single error path to attach handlers to
            // rather than two.
            future.completeExceptionally(ex);
        }
        return future;
    }

    @Override
    public CompletableFuture<List<PublishedRecord>> publishBatch(String topic, List<DataPlaneStrategy.Record> records) {
        ensureOpen();
        // An empty batch completes at once without touching the producer.
        if (records.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        // Submit every record individually and return a parent future
        // that joins the lot.
        List<CompletableFuture<PublishedRecord>> futures = new ArrayList<>(records.size());
        for (DataPlaneStrategy.Record r : records) {
            // Each publish catches its own send errors, so one failed record fails the allOf
            // parent. Successful sends in the same batch are not rolled back.
            futures.add(publish(topic, r.key(), r.value(), r.headers()));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(v -> {
                    // The output keeps the input order of records, not the order the broker
                    // acknowledged them.
                    List<PublishedRecord> out = new ArrayList<>(futures.size());
                    for (CompletableFuture<PublishedRecord> f : futures) {
                        // join() does not block here because allOf has already completed
                        // successfully.
                        out.add(f.join());
                    }
                    return out;
                });
    }

    @Override
    public SubscriptionHandle subscribe(String groupId, Collection<String> topics,
                                        Consumer<ConsumedRecord> recordHandler,
                                        Consumer<Collection<String>> rebalanceCallback) {
        ensureOpen();
        Objects.requireNonNull(recordHandler, "recordHandler");
        // The copy removes duplicates and keeps the caller's order. Later changes to the caller's
        // collection do not affect this subscription.
        Set<String> snapshot = new LinkedHashSet<>(topics);
        if (snapshot.isEmpty()) {
            throw new IllegalArgumentException("topics must not be empty");
        }
        // A null group gets a random group id, so it shares no committed offsets with any other
        // subscription. id() returns this value.
        String effectiveGroup = groupId == null
                ? "pulse-bridge-remote-" + UUID.randomUUID()
                : groupId;
        // A fresh KafkaConsumer per subscription — the kafka-clients API
        // is single-thread-only and our poll loop owns the consumer for
        // its entire lifetime.
        KafkaConsumer<String, byte[]> consumer = connection.buildConsumer(effectiveGroup);
        RemoteSubscription sub = new RemoteSubscription(effectiveGroup, snapshot, consumer,
                recordHandler, rebalanceCallback);
        // The subscription is registered before its loop starts, so close() can reach it even if
        // the loop has not run yet.
        liveSubscriptions.add(sub);
        try {
            subscriptionExecutor.execute(sub::runPollLoop);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
            // The strategy was closed concurrently; the loop will never run, so release here.
            sub.close();
            try {
                consumer.close(Duration.ofSeconds(5));
            } catch (RuntimeException closeEx) {
                LOG.debug("consumer.close threw", closeEx);
            }
            throw ex;
        }
        return sub;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Stop all subscriptions first so each poll loop unwinds and
        // closes its consumer.
        for (RemoteSubscription sub : liveSubscriptions) {
            // sub.close() removes itself from liveSubscriptions during this loop.
            // ConcurrentHashMap key-set iteration tolerates that removal.
            sub.close();
        }
        liveSubscriptions.clear();
        subscriptionExecutor.shutdown();
        try {
            // Each loop can spend up to 5 s in consumer.close(), so the 10 s wait covers that
            // before threads are interrupted.
            if (!subscriptionExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                subscriptionExecutor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restore the interrupt flag for the caller, then still force the shutdown.
            Thread.currentThread().interrupt();
            subscriptionExecutor.shutdownNow();
        }
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("RemoteDataPlaneStrategy is closed");
        }
    }

    // ---- helpers ------------------------------------------------------------

    private static List<org.apache.kafka.common.header.Header> toHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return List.of();
        }
        List<org.apache.kafka.common.header.Header> out = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Kafka headers carry byte[] values; UTF-8 encode here so the
            // round-trip via fromHeaders() preserves the original string.
            byte[] val = e.getValue() == null ? null : e.getValue().getBytes(StandardCharsets.UTF_8);
            out.add(new org.apache.kafka.common.header.internals.RecordHeader(e.getKey(), val));
        }
        return out;
    }

    private static Map<String, String> fromHeaders(Iterable<org.apache.kafka.common.header.Header> headers) {
        Map<String, String> out = new java.util.HashMap<>();
        for (org.apache.kafka.common.header.Header h : headers) {
            byte[] v = h.value();
            // A null header value decodes to "", so null and empty values look the same after the
            // round trip. For repeated keys the last header wins.
            out.put(h.key(), v == null ? "" : new String(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static PublishedRecord toPublished(org.apache.kafka.clients.producer.RecordMetadata meta) {
        return new PublishedRecord(meta.topic(), meta.partition(), meta.offset());
    }

    // ---- inner subscription type --------------------------------------------

    private final class RemoteSubscription implements SubscriptionHandle {
        private final String id;
        private final Set<String> topics;
        private final KafkaConsumer<String, byte[]> consumer;
        private final Consumer<ConsumedRecord> handler;
        private final Consumer<Collection<String>> rebalance;
        private final AtomicBoolean running = new AtomicBoolean(true);

        RemoteSubscription(String id, Set<String> topics,
                           KafkaConsumer<String, byte[]> consumer,
                           Consumer<ConsumedRecord> handler,
                           Consumer<Collection<String>> rebalance) {
            this.id = id;
            this.topics = topics;
            this.consumer = consumer;
            this.handler = handler;
            this.rebalance = rebalance;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public boolean isActive() {
            return running.get();
        }

        @Override
        public void close() {
            // Only the first close() wakes the consumer; repeat calls return at once.
            if (!running.compareAndSet(true, false)) return;
            // Wake up the poll() so the executor can return promptly
            // instead of waiting out POLL_TIMEOUT.
            liveSubscriptions.remove(this);
            try {
                // wakeup() is the one KafkaConsumer call allowed from another thread. If the loop
                // is not inside poll() yet, its next poll() throws WakeupException.
                consumer.wakeup();
            } catch (RuntimeException ex) {
                LOG.debug("consumer.wakeup threw", ex);
            }
        }

        void runPollLoop() {
            try {
                // subscribe() runs on the poll-loop thread because the consumer must only be
                // touched by the thread that polls it.
                consumer.subscribe(new ArrayList<>(topics), new RebalanceForwarder());
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    ConsumerRecords<String, byte[]> records;
                    try {
                        records = consumer.poll(POLL_TIMEOUT);
                    } catch (org.apache.kafka.common.errors.WakeupException wakeup) {
                        break;
                    }
                    if (records.isEmpty()) continue;
                    // Next offset to hand over, per partition of this batch.
                    Map<org.apache.kafka.common.TopicPartition, Long> next = new java.util.HashMap<>();
                    for (ConsumerRecord<String, byte[]> r : records) {
                        // After close(), the rest of the current batch is not handed to the
                        // handler. Each partition is sought back to its first undelivered record,
                        // so the auto-commit in consumer.close() leaves that rest to the group.
                        if (!running.get()) {
                            for (org.apache.kafka.common.TopicPartition tp : records.partitions()) {
                                consumer.seek(tp, next.getOrDefault(tp, records.records(tp).get(0).offset()));
                            }
                            break;
                        }
                        try {
                            handler.accept(new ConsumedRecord(
                                    r.topic(),
                                    r.partition(),
                                    r.offset(),
                                    r.key(),
                                    r.value(),
                                    fromHeaders(r.headers()),
                                    r.timestamp()));
                        } catch (RuntimeException ex) {
                            // A failing handler is logged and the loop moves to the next record;
                            // the failed record is not delivered again.
                            LOG.warn("record handler threw on subscription {}", id, ex);
                        }
                        next.put(new org.apache.kafka.common.TopicPartition(r.topic(), r.partition()), r.offset() + 1);
                    }
                }
            } catch (RuntimeException ex) {
                LOG.warn("remote poll loop exited unexpectedly on subscription {}", id, ex);
            } finally {
                // isActive() turns false whenever the loop ends, including after an unexpected
                // exception with no close() call.
                running.set(false);
                try {
                    consumer.close(Duration.ofSeconds(5));
                } catch (RuntimeException ex) {
                    LOG.debug("consumer.close threw", ex);
                }
            }
        }

        private final class RebalanceForwarder
                implements org.apache.kafka.clients.consumer.ConsumerRebalanceListener {
            @Override
            public void onPartitionsRevoked(Collection<org.apache.kafka.common.TopicPartition> partitions) {
                // No-op — only assignments are forwarded.
            }

            @Override
            public void onPartitionsAssigned(Collection<org.apache.kafka.common.TopicPartition> partitions) {
                // The rebalance callback is optional; null skips forwarding.
                if (rebalance == null) return;
                // Partitions collapse to topic names. Assigned t-0, t-1 and u-0 give {t, u}.
                Set<String> topicsAssigned = new LinkedHashSet<>();
                for (org.apache.kafka.common.TopicPartition tp : partitions) {
                    topicsAssigned.add(tp.topic());
                }
                try {
                    // This runs on the poll-loop thread inside poll(), so a slow callback delays
                    // record delivery.
                    rebalance.accept(topicsAssigned);
                } catch (RuntimeException ex) {
                    LOG.warn("rebalance callback threw on subscription {}", id, ex);
                }
            }
        }
    }
}
