/*
 * Enforces call order on a transactional client using three flags: initialised, inTransaction and
 * closed. initTransactions runs lazily, on the first beginTransaction only. send,
 * sendOffsetsToTransaction, commitTransaction and abortTransaction each require an open
 * transaction and throw IllegalStateException without one. The methods that change state
 * synchronize on the instance, so each check and its delegate call happen together.
 */
package com.cydato.connect.kafka;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Transactional producer for exactly-once delivery: initialises transactions
 * once, then runs begin → send → sendOffsetsToTransaction → commit (or abort),
 * refusing calls out of that order.
 */
public class TransactionalKafkaProducer implements AutoCloseable {

    /** The transactional operations of the underlying Kafka client. */
    public interface TransactionalDelegate {
        void initTransactions();

        void beginTransaction();

        void commitTransaction();

        void abortTransaction();

        void sendOffsetsToTransaction(Map<TopicPartition, Long> offsets, String consumerGroupId);

        CompletableFuture<ProduceResult> send(String topic, String key, byte[] payload, Map<String, String> headers);

        void flush();

        void close();
    }

    private final TransactionalDelegate delegate;
    private boolean initialised;
    /**
     * volatile so that the unsynchronized isInTransaction reads the latest value.
     */
    private volatile boolean inTransaction;
    private boolean closed;

    public TransactionalKafkaProducer(TransactionalDelegate delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    public synchronized void beginTransaction() {
        if (closed) throw new IllegalStateException("producer is closed");
        if (inTransaction) throw new IllegalStateException("a transaction is already open");
        if (!initialised) {
            delegate.initTransactions();
            // initialised is set only after initTransactions returns, so a failure there is tried
            // again on the next begin.
            initialised = true;
        }
        delegate.beginTransaction();
        // inTransaction is set only if the delegate's begin succeeded.
        inTransaction = true;
    }

    public synchronized CompletableFuture<ProduceResult> send(String topic, String key, byte[] value,
                                                              Map<String, String> headers) {
        requireTransaction();
        return delegate.send(topic, key, value, headers);
    }

    public synchronized void sendOffsetsToTransaction(Map<TopicPartition, Long> offsets, String consumerGroupId) {
        requireTransaction();
        delegate.sendOffsetsToTransaction(offsets, consumerGroupId);
    }

    public synchronized void commitTransaction() {
        requireTransaction();
        delegate.commitTransaction();
        // If the delegate's commit throws, the flag stays true, so the caller can still call
        // abortTransaction.
        inTransaction = false;
    }

    public synchronized void abortTransaction() {
        requireTransaction();
        try {
            delegate.abortTransaction();
        } finally {
            // The flag is cleared even when the delegate's abort throws, so a new transaction can
            // begin.
            inTransaction = false;
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    private void requireTransaction() {
        if (!inTransaction) throw new IllegalStateException("no open transaction");
    }

    @Override
    public synchronized void close() {
        // A second close does nothing.
        if (closed) return;
        closed = true;
        if (inTransaction) {
            // An abort failure is ignored so that the delegate is still closed.
            try { delegate.abortTransaction(); } catch (RuntimeException ignored) { /* closing anyway */ }
            inTransaction = false;
        }
        delegate.close();
    }
}
