package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;

import java.io.IOException;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TelaSlot — A bidirectional mapping between an agent and its output channel.
 *
 * <p>Each slot binds (agentId → inputTopic → outputTopic → TelaProducer).
 *
 * <p>Janitor Trap: {@link #deallocate()} invalidates the TelaProducer and removes
 * the subscription to the input topic, so the agent no longer receives events and
 * further publish attempts through its producer are rejected.
 */
public final class TelaSlot {

    private static final Logger log = LoggerFactory.getLogger(TelaSlot.class);

    private final String agentId;
    private final String inputTopic;
    private final String outputTopic;
    private final LiteEventLog broker;
    private final BiConsumer<String, LiteSegment.LiteEvent> consumer;
    private final TelaProducer producer;
    /**
     * Volatile so a deallocation on one thread is seen by readers on other threads.
     */
    private volatile boolean active;

    /**
     * Does not subscribe; allocate() registers the consumer.
     */
    TelaSlot(String agentId, String inputTopic, String outputTopic,
             LiteEventLog broker, BiConsumer<String, LiteSegment.LiteEvent> consumer) {
        this.agentId = agentId;
        this.inputTopic = inputTopic;
        this.outputTopic = outputTopic;
        this.broker = broker;
        this.consumer = consumer;
        this.producer = new TelaProducer(outputTopic, broker, agentId);
        this.active = true;
    }

    /**
     * Allocates a slot: registers the input subscriber on the broker.
     */
    static TelaSlot allocate(String agentId, String inputTopic, String outputTopic,
                              LiteEventLog broker,
                              BiConsumer<String, LiteSegment.LiteEvent> consumer) {
        TelaSlot slot = new TelaSlot(agentId, inputTopic, outputTopic, broker, consumer);
        // The slot and its producer exist before any event can be delivered. If subscribe throws,
        // no slot is returned.
        broker.subscribe(inputTopic, consumer);
        log.debug("TelaSlot allocated: agent={} in={} out={}", agentId, inputTopic, outputTopic);
        return slot;
    }

    /**
     * Deallocates the slot: removes the subscriber and invalidates the producer.
     * This is the Janitor Trap — the agent will no longer receive events and any
     * messages it tries to send through its producer will be rejected.
     */
    void deallocate() {
        // Inactive and invalidated before unsubscribing. A delivery still in flight that tries to
        // publish therefore gets IllegalStateException. Nothing here ever sets either flag back to
        // true.
        this.active = false;
        producer.invalidate();
        broker.unsubscribe(inputTopic, consumer);
        log.debug("TelaSlot deallocated: agent={} in={} out={}", agentId, inputTopic, outputTopic);
    }

    // --- Accessors ---

    public String agentId() { return agentId; }
    public String inputTopic() { return inputTopic; }
    public String outputTopic() { return outputTopic; }
    public TelaProducer producer() { return producer; }
    public boolean isActive() { return active; }

    /**
     * Telaproducer — Output channel injector.
     *
     * <p>Grants an agent scoped access to publish to its assigned output topic.
     * Once this producer is invalidated, any further publish attempts throw
     * {@link IllegalStateException}.
     */
    public static final class TelaProducer {

        /**
         * One mapper is shared by every producer.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private final String topic;
        private final LiteEventLog broker;
        private final String agentId;

        /** Once false, all publish calls are rejected (the Janitor Trap). */
        private volatile boolean valid;

        TelaProducer(String topic, LiteEventLog broker, String agentId) {
            this.topic = topic;
            this.broker = broker;
            this.agentId = agentId;
            this.valid = true;
        }

        /**
         * Publishes an output event on behalf of the agent.
         *
         * @param payload the output event as a map
         * @throws IOException on serialization failure
         * @throws IllegalStateException if this producer has been invalidated (Janitor Trap active)
         */
        public void publish(Map<String, Object> payload) throws IOException {
            if (!valid) {
                throw new IllegalStateException(
                        "TelaProducer for agent " + agentId + " is invalidated (dehydrated)");
            }
            // A serialization failure surfaces as IOException, and nothing is published.
            broker.publish(topic, MAPPER.writeValueAsBytes(payload));
        }

        /**
         * Publishes a raw byte payload.
         *
         * @param data raw bytes
         * @throws IOException on write failure
         * @throws IllegalStateException if this producer has been invalidated
         */
        public void publishRaw(byte[] data) throws IOException {
            if (!valid) {
                throw new IllegalStateException(
                        "TelaProducer for agent " + agentId + " is invalidated (dehydrated)");
            }
            // Bytes go to the broker as given, without JSON encoding.
            broker.publish(topic, data);
        }

        /** Invalidates this producer — all future publishes are rejected. */
        void invalidate() { this.valid = false; }

        public String topic() { return topic; }
        public String agentId() { return agentId; }
        public boolean isValid() { return valid; }
    }
}
