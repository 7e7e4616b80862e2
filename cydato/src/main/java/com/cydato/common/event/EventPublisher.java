package com.cydato.common.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Contract for publishing events to the StreamFlow event buffer.
 */
public interface EventPublisher {

    /**
     * Metadata returned after successfully appending an event.
     *
     * @param topic     topic the event was written to
     * @param partition partition number
     * @param offset    offset within the partition
     */
    record EventMetadata(String topic, int partition, long offset) {}

    /**
     * Asynchronously publish a single event.
     *
     * @param event the event to publish
     * @return a future that completes with offset metadata on success
     */
    CompletableFuture<EventMetadata> publish(StreamEvent event);

    /**
     * Asynchronously publish a batch of events.
     * <p>The default implementation publishes each event individually and
     * waits for all of them; implementations may override for batch-optimized throughput.
     *
     * @param events the events to publish
     * @return a future that completes with a list of offset metadata, in input order
     */
    default CompletableFuture<List<EventMetadata>> publishBatch(List<StreamEvent> events) {
        if (events.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        // Every publish is started before any result is awaited, so they may run concurrently. A
        // raw array is used because Java cannot create a generic array.
        var futures = new CompletableFuture[events.size()];
        for (int i = 0; i < events.size(); i++) {
            futures[i] = publish(events.get(i));
        }
        // allOf fails if any single publish fails, and then the whole batch fails. join below
        // never blocks because every future is already complete. Results keep the input order.
        return CompletableFuture.allOf(futures).thenApply(v -> {
            var results = new ArrayList<EventMetadata>(futures.length);
            for (var f : futures) {@SuppressWarnings("unchecked") var r = ((CompletableFuture<EventMetadata>) f).join();
            results.add(r);
        }
        return results;
        });
    }
}
