/*
 * Turns each send into a StreamEvent stamped with RECORD_TYPE, publishes it, and maps the
 * publisher's result to RecordMetadata using the event's own timestamp. Each returned future stays
 * in inFlight until it completes, so flush and close can wait on every pending send.
 */
package com.cydato.sdk;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Sends records through the client's {@link EventPublisher}. */
public final class StreamFlowProducer implements AutoCloseable {

    /** Event type stamped on records sent through the SDK. */
    static final String RECORD_TYPE = "streamflow.record";

    private final EventPublisher publisher;
    private final Set<CompletableFuture<?>> inFlight = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    StreamFlowProducer(EventPublisher publisher) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
    }

    public CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value,
                                                  Map<String, String> headers) {
        if (closed) {
            // After close, a send fails through the returned future instead of throwing.
            return CompletableFuture.failedFuture(new IllegalStateException("StreamFlowProducer is closed"));
        }
        StreamEvent event = StreamEvent.builder()
                .topic(topic).type(RECORD_TYPE).key(key).payload(value).headers(headers)
                .build();
        CompletableFuture<RecordMetadata> f = publisher.publish(event).thenApply(m ->
                new RecordMetadata(m.topic(), m.partition(), m.offset(), event.getTimestampEpochMillis()));
        // The future is added before whenComplete is attached. If it has already completed, the
        // removal runs at once, so the entry never lingers.
        inFlight.add(f);
        f.whenComplete((m, ex) -> inFlight.remove(f));
        return f;
    }

    /** Waits until every record sent so far is stored (or failed). */
    public void flush() {
        // Iterates over a snapshot, so futures that remove themselves during the loop do not
        // disturb it. Sends made after the snapshot are not waited for.
        for (CompletableFuture<?> f : inFlight.toArray(CompletableFuture[]::new)) {
            try {
                f.join();
            } catch (RuntimeException ignored) {
                // the failure is reported through the record's own future
            }
        }
    }

    @Override
    public void close() {
        if (closed) return;
        // flush runs before closed is set, so sends made while it waits are still accepted.
        flush();
        closed = true;
    }
}
