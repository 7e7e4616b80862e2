package com.cydato.pulse.component.sink;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data plane — bridges input on a Streamflow topic to one {@link SinkConnector}.
 *
 * <p>The sink-mount subscribes to its input topic and hands each event to the
 * connector for the chosen destination.
 *
 * <p>Stopping the mount unsubscribes from {@link PulseEventBus} immediately and
 * stops delivery.
 *
 * <h2>Retry + dead-letter</h2>
 * <p>Each inbound record gets up to {@link RetryPolicy#maxAttempts()} delivery
 * attempts with capped exponential backoff. After the final attempt fails, the
 * record is published to {@code __pulse.dlq.sink.<inputTopic>} with the original
 * payload + failure cause and {@link #deadLetteredCount()} is incremented.
 */
public final class SinkMount implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SinkMount.class);
    /**
     * One mapper is shared by every mount, both for parsing payloads and for writing DLQ
     * envelopes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The DLQ topic name is this prefix plus the input topic, e.g. "orders" gives
     * "__pulse.dlq.sink.orders".
     */
    public static final String DLQ_TOPIC_PREFIX = "__pulse.dlq.sink.";

    /**
     * Retry policy for a single inbound record. Attempt 1 is the initial delivery
     * (no backoff); after failed attempt {@code n} (when more attempts remain) the
     * mount sleeps for {@code backoffForAttempt(n)} milliseconds. Once all attempts
     * fail, the record is published to the sink's DLQ topic.
     *
     * <p>Defaults are read from system properties:
     * {@code pulse.sink.retry.maxAttempts=3} /
     * {@code pulse.sink.retry.baseBackoffMs=200} /
     * {@code pulse.sink.retry.maxBackoffMs=5000}.
     */
    public record RetryPolicy(int maxAttempts, long baseBackoffMillis,
                              long maxBackoffMillis) {
        public RetryPolicy {
            // Out-of-range values are clamped rather than rejected. For example, 0 attempts
            // becomes 1, and (3, 500, 100) becomes a max of 500.
            if (maxAttempts < 1) maxAttempts = 1;
            if (baseBackoffMillis < 0) baseBackoffMillis = 0;
            if (maxBackoffMillis < baseBackoffMillis)
                maxBackoffMillis = baseBackoffMillis;
        }

        /** Read defaults from system properties — per-call for easy test override. */
        public static RetryPolicy fromSystemProps() {
            // A missing or unparseable property falls back to the default shown.
            return new RetryPolicy(
                Integer.getInteger("pulse.sink.retry.maxAttempts", 3),
                Long.getLong("pulse.sink.retry.baseBackoffMs", 200L),
                Long.getLong("pulse.sink.retry.maxBackoffMs", 5000L));
        }

        /**
         * Exponential-backoff schedule for attempt {@code n} (1-based).
         *
         * <p>Cap behaviour: once the doubled value reaches or exceeds
         * {@code maxBackoffMillis}, we stop doubling and return
         * {@code maxBackoffMillis}, so the shift never overflows.
         */
        long backoffForAttempt(int n) {
            // Values of 1 or less all get the base delay.
            if (n <= 1) n = 1;
            long shift = baseBackoffMillis;
            // With base 200 and max 5000: n=1→200, 2→400, 3→800, 4→1600, 5→3200, 6→6400, which is
            // capped to 5000. A base of 0 stays 0.
            for (int i = 1; i < n && shift < maxBackoffMillis; i++) {
                shift = shift << 1;
            }
            // This caps the single doubling that may overshoot the maximum.
            return Math.min(shift, maxBackoffMillis);
        }
    }

    private final String id;
    private final String label;
    private final String inputTopic;
    private final SinkConnector connector;
    private final PulseEventBus eventBus;
    private final RetryPolicy retryPolicy;

    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong retried = new AtomicLong();
    private final AtomicLong deadLettered = new AtomicLong();
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The handler is stored once so subscribe and unsubscribe get the same object. A fresh
     * this::onEvent is not guaranteed to be identical.
     */
    private final Consumer<StreamEvent> handler = this::onEvent;

    public SinkMount(String id, String label, String inputTopic, SinkConnector connector,
                     PulseEventBus eventBus) {
        this(id, label, inputTopic, connector, eventBus, RetryPolicy.fromSystemProps());
    }

    public SinkMount(String id, String label, String inputTopic, SinkConnector connector,
                     PulseEventBus eventBus, RetryPolicy retryPolicy) {
        this.id = Objects.requireNonNull(id, "id");
        this.label = Objects.requireNonNull(label, "label");
        this.inputTopic = Objects.requireNonNull(inputTopic, "inputTopic");
        this.connector = Objects.requireNonNull(connector, "connector");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.retryPolicy = Objects.requireNonNull(retryPolicy, "retryPolicy");
    }

    public String id() { return id; }
    public String label() { return label; }
    public String inputTopic() { return inputTopic; }
    public String connectorType() { return connector.connectorType(); }
    public long deliveredCount() { return delivered.get(); }
    /** Total records that never reached the destination even after retries. */
    public long failedCount() { return failed.get(); }
    /** Count of retry attempts issued (failed + eventually succeeded). */
    public long retriedCount() { return retried.get(); }
    /** Count of records published to the DLQ topic after retries exhausted. */
    public long deadLetteredCount() { return deadLettered.get(); }
    /** DLQ topic name for this mount — derived from the input topic. */
    public String dlqTopic() { return DLQ_TOPIC_PREFIX + inputTopic; }
    public boolean isRunning() { return running.get(); }

    /** One-time subscribe. Idempotent. */
    public void start() {
        // The compare-and-set ensures a repeated start() never subscribes the handler twice.
        if (running.compareAndSet(false, true)) {
            eventBus.subscribe(inputTopic, handler);
            log.info("SinkMount '{}' [{}] subscribed to '{}'", label, connector.connectorType(), inputTopic);
        }
    }

    /** Unsubscribe; events on inputTopic stop flowing to this sink. */
    public void stop() {
        // The handler is unsubscribed only if this mount was running, so close() after stop() is
        // harmless.
        if (running.compareAndSet(true, false)) {
            eventBus.unsubscribe(inputTopic, handler);
            log.info("SinkMount '{}' [{}] unsubscribed from '{}' (delivered={}, failed={})",
                label, connector.connectorType(), inputTopic, delivered.get(), failed.get());
        }
    }

    @Override
    public void close() {
        // Unsubscribing first stops the bus from handing new events to a connector that is about
        // to close.
        stop();
        try { connector.close(); } catch (Exception e) {
            log.warn("SinkMount '{}' connector close failed: {}", label, e.getMessage());
        }
    }

    /** Decode, deliver, count. Failures are logged + counted but never rethrown. */
    private void onEvent(StreamEvent event) {
        Map<String, Object> payload = parsePayload(event);
        Map<String, String> headers = buildHeaders(event);
        // A negative offset is sent to the sink as 0.
        long offset = nonNegativeOffset(event.getOffset());
        SinkEvent sinkEvent = new SinkEvent(
            event.getTopic(),
            offset,
            event.getTimestampEpochMillis(),
            payload,
            headers
        );

        // Retry loop. attempt is 1-based; attempt #1 is the initial delivery.
        // Exceptions from connector.deliver() count as a failed attempt. After
        // the last attempt, dead-letter to `dlqTopic()`.
        Exception last = null;
        // Retries run on the thread that invoked the handler. With defaults of 3 attempts, 200 ms
        // and 400 ms, one failing record blocks it for about 600 ms plus delivery time.
        for (int attempt = 1; attempt <= retryPolicy.maxAttempts; attempt++) {
            try {
                connector.deliver(sinkEvent);
                delivered.incrementAndGet();
                return;
            } catch (Exception e) {
                last = e;
                // There is no sleep after the final attempt; control falls through to
                // dead-lettering.
                boolean moreAttempts = attempt < retryPolicy.maxAttempts;
                if (moreAttempts) {
                    // This counts each failed attempt that is followed by a retry. A record that
                    // succeeds on attempt 3 adds 2.
                    retried.incrementAndGet();
                    long backoff = retryPolicy.backoffForAttempt(attempt);
                    log.warn("SinkMount '{}' [{}] deliver attempt {}/{} for event {} failed: {} — retrying in {}ms",
                        label, connector.connectorType(), attempt, retryPolicy.maxAttempts,
                        event.getId(), e.getMessage(), backoff);
                    if (backoff > 0) {
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // This exits to dead-lettering even if attempts remain. The envelope
                            // still records maxAttempts.
                            break; // give up on remaining attempts on interrupt.
                        }
                    }
                }
            }
        }

        // All attempts exhausted — route the record to the DLQ topic.
        failed.incrementAndGet();
        log.error("SinkMount '{}' [{}] exhausted {} attempt(s) for event {}: {} — dead-lettering to '{}'",
            label, connector.connectorType(), retryPolicy.maxAttempts, event.getId(),
            last == null ? "unknown" : last.getMessage(), dlqTopic(), last);
        // failed counts every exhausted record, but deadLettered rises only on a successful
        // publish. So failed is always at least deadLettered.
        deadLetter(event, last);
    }

    /**
     * Publish a failed event to the sink's DLQ topic. The DLQ payload wraps
     * the ORIGINAL event bytes under {@code payload} alongside metadata
     * describing the failure (sink id, original topic, retry count, error).
     * Operators can inspect {@code __pulse.dlq.sink.<topic>} to replay
     * failed records after fixing the destination.
     */
    private void deadLetter(StreamEvent event, Exception cause) {
        try {
            // The envelope carries the raw bytes decoded as UTF-8, not the parsed map, so non-JSON
            // bodies are kept as-is.
            byte[] raw = event.payloadDirect();
            String originalPayload = raw == null || raw.length == 0 ? "" :
                new String(raw, StandardCharsets.UTF_8);
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("sinkId", id);
            envelope.put("sinkLabel", label);
            envelope.put("connectorType", connector.connectorType());
            envelope.put("originalTopic", event.getTopic());
            envelope.put("originalEventId", event.getId());
            envelope.put("attempts", retryPolicy.maxAttempts);
            envelope.put("error", cause == null ? "unknown" : cause.toString());
            // This holds the event's own timestamp.
            envelope.put("failedAtEpochMillis", event.getTimestampEpochMillis());
            envelope.put("payload", originalPayload);
            // Falls back to the event id so a DLQ record still has a key when the source had none.
            String key = event.getKey() != null ? event.getKey() : event.getId();
            eventBus.publish(dlqTopic(), key, MAPPER.writeValueAsString(envelope));
            deadLettered.incrementAndGet();
        } catch (Exception dlqEx) {
            // Last-resort: the DLQ publish itself failed. Logged at ERROR; the
            // record is lost but the exception is not propagated.
            log.error("SinkMount '{}' [{}] FAILED to dead-letter event {} to '{}' — event lost: {}",
                label, connector.connectorType(), event.getId(), dlqTopic(),
                dlqEx.getMessage(), dlqEx);
        }
    }

    /** Clamps a (possibly negative) StreamEvent offset to zero. */
    static long nonNegativeOffset(long raw) {
        return Math.max(0L, raw);
    }

    private static Map<String, Object> parsePayload(StreamEvent event) {
        byte[] bytes = event.payloadDirect();
        // An absent or empty payload yields an empty immutable map.
        if (bytes == null || bytes.length == 0) return Map.of();
        try {
            return MAPPER.readValue(new String(bytes, StandardCharsets.UTF_8),
                new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            Map<String, Object> wrap = new LinkedHashMap<>();
            wrap.put("body", new String(bytes, StandardCharsets.UTF_8));
            return wrap;
        }
    }

    private static Map<String, String> buildHeaders(StreamEvent event) {
        Map<String, String> h = new LinkedHashMap<>();
        // Incoming headers go in first, so event_id, source_topic and source_key override
        // same-named incoming headers.
        if (event.getHeaders() != null) h.putAll(event.getHeaders());
        if (event.getId() != null) h.put("event_id", event.getId());
        if (event.getTopic() != null) h.put("source_topic", event.getTopic());
        if (event.getKey() != null) h.put("source_key", event.getKey());
        return h;
    }

    /** Unique id suitable for use as a sink-mount id. */
    public static String newId() {
        // Ids look like "sink-" followed by a random UUID.
        return "sink-" + UUID.randomUUID();
    }
}
