package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;
import com.cydato.pulse.security.OrgContext;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TelaIngress — The intake valve for external events.
 *
 * <p>Subscribes to the pvsc.ingress topic, processes each event through
 * the PVSC Runtime, and routes results to the appropriate output topic.
 *
 * <p>Default routing: results are published to pvsc.output.{sourceId} (Direct Return),
 * echoing the result back to the source. Any consumer can subscribe to pvsc.output
 * topics, or register an output callback, to be fed automatically.
 */
public final class TelaIngress implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TelaIngress.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String INGRESS_TOPIC = "pvsc.ingress";
    public static final String OUTPUT_TOPIC_PREFIX = "pvsc.output.";

    private final LiteEventLog broker;
    private final PvscRuntime runtime;
    private final BiConsumer<String, LiteSegment.LiteEvent> ingressConsumer;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<OutputCallback>> outputSubscribers;
    private final AtomicLong totalIngested = new AtomicLong();
    private final AtomicLong totalProcessed = new AtomicLong();
    private final AtomicLong totalErrors = new AtomicLong();

    /**
     * Callback for output routing — invoked when a PVSC result is ready.
     */
    @FunctionalInterface
    public interface OutputCallback {
        void onResult(String sourceId, String topic, PvscRuntime.ProcessingResult result,
                      Map<String, Object> originalEvent);
    }

    /**
     * Event envelope for ingress events.
     */
    public record IngressEvent(
            String eventId,
            String source,
            String topic,
            byte[] payload,
            long timestamp
    ) {}

    /**
     * Subscribes as soon as it is built, so events can reach processIngressEvent before the
     * constructor returns. The consumer is kept in a field so close() can unsubscribe that same
     * instance.
     */
    public TelaIngress(LiteEventLog broker, PvscRuntime runtime) {
        this.broker = broker;
        this.runtime = runtime;
        this.outputSubscribers = new ConcurrentHashMap<>();

        // Subscribe to the ingress topic
        this.ingressConsumer = (t, event) -> {
            // Stops an exception from escaping into the broker's dispatch. Any failure only counts
            // toward totalErrors.
            try {
                processIngressEvent(event);
            } catch (Exception e) {
                totalErrors.incrementAndGet();
                log.error("Ingress processing error: {}", e.getMessage());
            }
        };
        broker.subscribe(INGRESS_TOPIC, ingressConsumer);

        log.info("TelaIngress started: consuming from '{}', output to '{}<source>'",
                INGRESS_TOPIC, OUTPUT_TOPIC_PREFIX);
    }

    /**
     * Injects an event into the PVSC pipeline via TelaIngress.
     *
     * @param source the event source identifier (used for output routing)
     * @param topic the routing topic for PVSC agent selection
     * @param payload the event payload
     * @return the ingress event ID
     */
    public String ingest(String source, String topic, byte[] payload) {
        // The id is created before the try, but is returned only when publishing succeeds. A failed
        // ingest is counted in totalErrors and returns null.
        String eventId = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis();

        try {
            // Wrap in ingress envelope
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("eventId", eventId);
            envelope.put("source", source);
            envelope.put("topic", topic);
            // The payload travels as UTF-8 text, so only valid UTF-8 bytes come back unchanged at
            // the decode step. A null payload throws here and is counted as an error.
            envelope.put("payload", new String(payload, java.nio.charset.StandardCharsets.UTF_8));
            envelope.put("timestamp", timestamp);
            // The ingesting caller's org, in which the event is routed.
            envelope.put("orgId", OrgContext.currentOrDefault());

            broker.publish(INGRESS_TOPIC, MAPPER.writeValueAsBytes(envelope));
            // Counted only after the publish succeeds.
            totalIngested.incrementAndGet();

            log.debug("Ingested event from {}: topic={} id={}", source, topic, eventId);
        } catch (Exception e) {
            totalErrors.incrementAndGet();
            log.error("Failed to ingest event from {}: {}", source, e.getMessage());
            return null;
        }

        return eventId;
    }

    /**
     * Injects an event into the PVSC pipeline via TelaIngress (Map payload version).
     */
    public String ingest(String source, String eventTopic, Map<String, Object> eventData) {
        try {
            // The map is sent as its JSON text, e.g. {"v":1}. Like the byte version, this
            // returns null when serialization fails.
            return ingest(source, eventTopic, MAPPER.writeValueAsBytes(eventData));
        } catch (Exception e) {
            totalErrors.incrementAndGet();
            log.error("Failed to serialize event from {}: {}", source, e.getMessage());
            return null;
        }
    }

    /**
     * Registers a callback for a specific output source.
     * When a PVSC result is produced for events from this source,
     * the callback is invoked (in addition to the pvsc.output topic publication).
     */
    public void subscribeOutput(String source, OutputCallback callback) {
        // Source "*" receives results from every source. Registering the same callback twice means
        // it is called twice. A null source or callback throws.
        outputSubscribers
                .computeIfAbsent(source, k -> new CopyOnWriteArrayList<>())
                .add(callback);
    }

    /**
     * Processes an ingress event through the PVSC pipeline.
     */
    @SuppressWarnings("unchecked")
    private void processIngressEvent(LiteSegment.LiteEvent event) {
        try {
            // getOrDefault falls back only when a key is absent. A key that is present with a null
            // value, such as a null source, yields null. A non-string value throws
            // ClassCastException, and that event is counted as an error.
            Map<String, Object> envelope = MAPPER.readValue(event.payload(), Map.class);
            String source = (String) envelope.getOrDefault("source", "unknown");
            String topic = (String) envelope.getOrDefault("topic", "default");
            String payloadStr = (String) envelope.getOrDefault("payload", "{}");
            byte[] payload = payloadStr.getBytes(java.nio.charset.StandardCharsets.UTF_8);

            // Process through PVSC Runtime
            PvscRuntime.ProcessingResult[] processed = new PvscRuntime.ProcessingResult[1];
            OrgContext.scoped((String) envelope.getOrDefault("orgId", OrgContext.DEFAULT_ORG_ID),
                    () -> processed[0] = runtime.process(topic, payload));
            PvscRuntime.ProcessingResult result = processed[0];
            // Counted before the output is published. An event whose output publish fails is
            // therefore counted as both processed and an error. Events put on the topic by other
            // publishers are counted too.
            totalProcessed.incrementAndGet();

            // Route result to output topic (Direct Return default)
            String outputTopic = OUTPUT_TOPIC_PREFIX + source;
            Map<String, Object> outputEvent = new LinkedHashMap<>();
            outputEvent.put("eventId", envelope.get("eventId"));
            outputEvent.put("source", source);
            outputEvent.put("topic", topic);
            // A null mode or outcome is written as a placeholder name instead of throwing.
            outputEvent.put("mode", result.mode() != null ? result.mode().name() : "NO_HANDLER");
            outputEvent.put("executor", result.executorAgentId());
            outputEvent.put("outcome", result.outcome() != null ? result.outcome().name() : "N/A");
            outputEvent.put("hFinal", result.hFinal());
            outputEvent.put("canonicalHash", result.canonicalHash());
            outputEvent.put("durationMs", result.consensusDurationMs());
            outputEvent.put("degraded", result.degraded());
            outputEvent.put("reason", result.reason());
            outputEvent.put("timestamp", System.currentTimeMillis());

            // Callbacks run only after this publish succeeds. If it throws, no subscriber is
            // notified.
            broker.publish(outputTopic, MAPPER.writeValueAsBytes(outputEvent));

            // Notify registered output subscribers
            notifyOutputSubscribers(source, topic, result, envelope);

            log.debug("Ingress processed: source={} topic={} outcome={} executor={} duration={}ms",
                    source, topic,
                    result.outcome(),
                    result.executorAgentId(),
                    result.consensusDurationMs());

        } catch (Exception e) {
            totalErrors.incrementAndGet();
            log.error("Failed to process ingress event: {}", e.getMessage());
        }
    }

    /**
     * Source-specific callbacks run before wildcard ones. A callback registered under both is
     * called twice. When source is itself "*", the wildcard list runs twice.
     */
    private void notifyOutputSubscribers(String source, String topic,
                                          PvscRuntime.ProcessingResult result,
                                          Map<String, Object> originalEvent) {
        // Notify source-specific subscribers
        var sourceSubs = outputSubscribers.get(source);
        if (sourceSubs != null) {
            for (var cb : sourceSubs) {
                try {
                    cb.onResult(source, topic, result, originalEvent);
                } catch (Exception e) {
                    // Swallowed so one failing callback neither stops the rest nor counts toward
                    // totalErrors.
                    log.debug("Output subscriber error: {}", e.getMessage());
                }
            }
        }

        // Notify wildcard subscribers (source="*")
        var wildcardSubs = outputSubscribers.get("*");
        if (wildcardSubs != null) {
            for (var cb : wildcardSubs) {
                try {
                    cb.onResult(source, topic, result, originalEvent);
                } catch (Exception e) {
                    log.debug("Wildcard output subscriber error: {}", e.getMessage());
                }
            }
        }
    }

    public long getTotalIngested() { return totalIngested.get(); }
    public long getTotalProcessed() { return totalProcessed.get(); }
    public long getTotalErrors() { return totalErrors.get(); }

    @Override
    public void close() {
        // Stops intake only. Registered output callbacks and counters are kept.
        broker.unsubscribe(INGRESS_TOPIC, ingressConsumer);
        log.info("TelaIngress closed: ingested={}, processed={}, errors={}",
                totalIngested.get(), totalProcessed.get(), totalErrors.get());
    }
}
