/*
 * Builds one event of type admin.test from the given fields, publishes it through the router and
 * blocks up to ten seconds for the partition and offset it was stored at.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.component.admin.ProducedRecordMetadata;
import com.cydato.pulse.component.admin.TestProducer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Produces one record through the engine's router and waits for it to be stored. */
final class BridgeTestProducer implements TestProducer {

    private static final long TIMEOUT_SECONDS = 10;

    private final AdminBridgeContextSupplier supplier;

    BridgeTestProducer(AdminBridgeContextSupplier supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public ProducedRecordMetadata produce(String topic, String key, byte[] payload, Map<String, String> headers) {
        // Checked before the topic, so a stopped engine reports IllegalStateException even for a
        // blank topic.
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        if (topic == null || topic.isBlank()) throw new IllegalArgumentException("topic must not be blank");
        StreamEvent event = StreamEvent.builder()
                .topic(topic).type("admin.test").key(key).payload(payload).headers(headers)
                .build();
        try {
            EventPublisher.EventMetadata m = ctx.router().publish(event).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // The timestamp comes from the event built here, not from the publish result.
            return new ProducedRecordMetadata(m.topic(), m.partition(), m.offset(), event.getTimestampEpochMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Keeps the interrupt flag set for the caller.
            throw new IllegalStateException("interrupted while producing to " + topic, e);
        } catch (TimeoutException e) {
            throw new IllegalStateException("produce to " + topic + " timed out", e);
        } catch (java.util.concurrent.ExecutionException e) {
            // The publish failure is rethrown unchecked with its original cause instead of the
            // ExecutionException wrapper.
            throw new CompletionException(e.getCause());
        }
    }
}
