/*
 * Adds optional resends and an optional per-attempt timeout around a client delegate. Each send
 * starts at attempt 0. attempt calls the delegate and bounds the future with orTimeout when a
 * timeout is set. While attempts remain, it chains a handler that, on failure, waits
 * retryBackoffMs and calls itself again with n + 1. flush and close pass straight to the delegate,
 * and the settings never change after construction.
 */
package com.cydato.connect.kafka;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KafkaProducerAdapter} over a {@link KafkaProducerDelegate} (the real
 * client's send / flush / close), adding optional resends of failed sends and an
 * optional per-send timeout. Null settings mean no resend and no timeout.
 */
public class DefaultKafkaProducer implements KafkaProducerAdapter {

    private static final Logger log = LoggerFactory.getLogger(DefaultKafkaProducer.class);

    /** The operations of the underlying Kafka client. */
    public interface KafkaProducerDelegate {
        CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers);

        void flush();

        void close();
    }

    private final String clientId;
    private final KafkaProducerDelegate delegate;
    private final int maxRetries;
    private final long retryBackoffMs;
    private final Duration sendTimeout;

    public DefaultKafkaProducer(String clientId, KafkaProducerDelegate delegate, Integer maxRetries,
                                Long retryBackoffMs, Duration sendTimeout) {
        this.clientId = clientId == null ? "pulse-kafka-producer" : clientId;
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // A null or negative retry count becomes 0, so the first attempt's outcome is returned as
        // is.
        this.maxRetries = maxRetries == null ? 0 : Math.max(0, maxRetries);
        this.retryBackoffMs = retryBackoffMs == null ? 100L : retryBackoffMs;
        this.sendTimeout = sendTimeout;
    }

    @Override
    public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value, Map<String, String> headers) {
        return attempt(topic, key, value, headers, 0);
    }

    private CompletableFuture<ProduceResult> attempt(String topic, String key, byte[] value,
                                                     Map<String, String> headers, int n) {
        CompletableFuture<ProduceResult> f = delegate.send(topic, key, value, headers);
        // The timeout bounds each attempt separately. With a 1 s timeout and 2 retries, a send can
        // take about 3 s plus two backoffs before it finally fails.
        if (sendTimeout != null) f = f.orTimeout(sendTimeout.toMillis(), TimeUnit.MILLISECONDS);
        // With maxRetries 2 the delegate is called at most three times (n = 0, 1, 2). The future
        // of the last attempt is returned unchanged, whether it succeeded or failed.
        if (n >= maxRetries) return f;
        // handle yields a future of a future so that success and resend can share one path, and
        // the trailing thenCompose(x -> x) flattens it back into a single result.
        return f.handle((r, ex) -> {
            if (ex == null) return CompletableFuture.completedFuture(r);
            log.warn("{}: send to {} failed (attempt {}), resending: {}", clientId, topic, n + 1, ex.getMessage());
            // Running an empty task on a delayed executor gives a non-blocking pause of
            // retryBackoffMs before the next attempt starts.
            return CompletableFuture.runAsync(() -> { },
                    CompletableFuture.delayedExecutor(retryBackoffMs, TimeUnit.MILLISECONDS))
                    .thenCompose(v -> attempt(topic, key, value, headers, n + 1));
        }).thenCompose(x -> x);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
