package com.cydato.agent.replication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal topic for replicating agent definitions across regions.
 *
 * <p>When an agent is created, updated, deleted or scaled, the change is
 * written to the {@code __agent_definitions} internal topic. A poller reads
 * new events from the topic and hands those published by other regions to
 * the registered listener.
 *
 * <h3>Event types</h3>
 * <ul>
 *   <li>{@code agent.created} — full agent definition</li>
 *   <li>{@code agent.updated} — updated definition</li>
 *   <li>{@code agent.deleted} — agent deletion</li>
 *   <li>{@code agent.scaled} — instance count change</li>
 * </ul>
 */
public class AgentDefinitionReplicator implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(AgentDefinitionReplicator.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    public static final String TOPIC = "__agent_definitions";
    /**
     * The topic is created with one partition, so every definition event lands here in a single
     * total order.
     */
    private static final int PARTITION = 0;

    private final EventLog eventLog;
    private final String localRegionId;
    private ScheduledExecutorService poller;
    private Consumer<DefinitionEvent> onDefinitionReceived;
    private Consumer<StreamEvent> onEventWritten;

    public AgentDefinitionReplicator(EventLog eventLog, String localRegionId) {
        this.eventLog = Objects.requireNonNull(eventLog);
        this.localRegionId = localRegionId;
    }

    /** Set a listener that will receive every event written to the topic. */
    public void setOnEventWritten(Consumer<StreamEvent> listener) {
        this.onEventWritten = listener;
    }

    /**
     * Create the internal topic if it doesn't exist.
     */
    public void createTopicIfNeeded() {
        if (!eventLog.topicExists(TOPIC)) {
            eventLog.createTopic(TOPIC, 1);
            log.info("Created internal topic '{}' for agent definition replication", TOPIC);
        } else {
            log.info("Internal topic '{}' already exists", TOPIC);
        }
    }

    /**
     * Replay all existing definitions from the topic (cold-start).
     */
    public int replay() {
        // The listener must be set before replay; without one, nothing is read and 0 is returned.
        if (onDefinitionReceived == null) {
            log.warn("No listener registered, skipping replay");
            return 0;
        }

        int count = 0;
        long offset = 0;

        while (true) {
            // Reads in batches of up to 100 from offset 0 and stops at the first empty batch.
            var events = eventLog.read(TOPIC, PARTITION, offset, 100);
            if (events.isEmpty()) break;

            // Replay does not filter by source region, so this region's own events are delivered
            // too.
            for (var event : events) {
                try {
                    var defEvent = deserialize(event);
                    if (defEvent != null) {
                        onDefinitionReceived.accept(defEvent);
                        count++;
                    }
                } catch (Exception e) {
                    // The offset still advances after a failure, so a bad event is skipped rather
                    // than retried forever.
                    log.warn("Failed to replay definition event at offset {}: {}", offset, e.getMessage());
                }
                offset++;
            }
        }

        log.info("Replayed {} agent definition events from '{}'", count, TOPIC);
        return count;
    }

    /**
     * Start polling for new definition events.
     * Call this after replay to get real-time replication.
     */
    public void startPolling(int intervalSeconds) {
        // Only the first call starts a poller; later calls are ignored, even with a different
        // interval.
        if (poller != null) return;

        // Starts one past the latest offset at the time of this call; anything at or before it is
        // left to replay. A one-element array lets the scheduled lambda advance the offset, and
        // only the poller thread touches it.
        var lastOffset = new long[]{ eventLog.getLatestOffset(TOPIC, PARTITION) + 1 };

        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-def-replicator");
            t.setDaemon(true);
            return t;
        });

        poller.scheduleAtFixedRate(() -> {
            try {
                var events = eventLog.read(TOPIC, PARTITION, lastOffset[0], 100);
                for (var event : events) {
                    // Skip events from our own region
                    String sourceRegion = event.getHeaders().getOrDefault("source-region", "");
                    if (!sourceRegion.equals(localRegionId) && onDefinitionReceived != null) {
                        var defEvent = deserialize(event);
                        if (defEvent != null) {
                            onDefinitionReceived.accept(defEvent);
                            log.info("Received remote agent definition: {} (from region {})",
                                    defEvent.agentId(), sourceRegion);
                        }
                    }
                    // Advances past local, skipped and undeserializable events. If the listener
                    // throws, this is not reached, so that event is read again on the next tick.
                    lastOffset[0]++;
                }
            } catch (Exception e) {
                // Catching here keeps the fixed-rate schedule alive, since an escaping exception
                // would cancel later runs.
                log.debug("Definition poller error: {}", e.getMessage());
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);

        log.info("Agent definition poller started (every {}s)", intervalSeconds);
    }

    /** Set the listener for definition events. */
    public void setOnDefinitionReceived(Consumer<DefinitionEvent> listener) {
        this.onDefinitionReceived = listener;
    }

    // ═══════════════════════════════════════════════════════════════
    // Publish definition changes
    // ═══════════════════════════════════════════════════════════════

    /** Publish an agent creation to the internal topic. */
    public void publishCreated(String agentId, Map<String, Object> definition) {
        publish(agentId, "agent.created", definition);
    }

    /** Publish an agent update. */
    public void publishUpdated(String agentId, Map<String, Object> definition) {
        publish(agentId, "agent.updated", definition);
    }

    /** Publish an agent deletion. */
    public void publishDeleted(String agentId) {
        publish(agentId, "agent.deleted", Map.of("deleted", true));
    }

    /** Publish a scale change. */
    public void publishScaled(String agentId, int instances) {
        publish(agentId, "agent.scaled", Map.of("instances", instances));
    }

    /**
     * Failures are logged and rethrown, so callers learn when the event was not written.
     */
    private void publish(String agentId, String eventType, Map<String, Object> payload) {
        try {
            byte[] payloadBytes = mapper.writeValueAsBytes(payload);
            var event = StreamEvent.builder()
                    .topic(TOPIC)
                    .type(eventType)
                    .key(agentId)
                    .payload(payloadBytes)
                    .header("source-region", localRegionId)
                    .header("agent-id", agentId)
                    .build();

            // The written-event listener fires only after the append has succeeded.
            eventLog.append(TOPIC, PARTITION, event);

            // Notify the written-event listener
            if (onEventWritten != null) {
                onEventWritten.accept(event);
            }

            log.debug("Published {} for agent '{}' to {}", eventType, agentId, TOPIC);
        } catch (Exception e) {
            log.error("Failed to publish {} for agent '{}': {}", eventType, agentId, e.getMessage());
            throw new IllegalStateException(
                    "Failed to publish " + eventType + " for agent '" + agentId + "'", e);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Deserialization
    // ═══════════════════════════════════════════════════════════════

    @SuppressWarnings("unchecked")
    private DefinitionEvent deserialize(StreamEvent event) {
        try {
            // A missing payload becomes an empty map. Any parse failure returns null, and callers
            // skip the event.
            var payload = event.getPayload() != null
                    ? mapper.readValue(event.getPayload(), Map.class) : Map.of();
            return new DefinitionEvent(
                    event.getType(),
                    event.getKey(),
                    event.getHeaders().getOrDefault("source-region", ""),
                    (Map<String, Object>) payload);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        // The poller field is not cleared, so startPolling after close does nothing.
        if (poller != null) poller.shutdownNow();
    }

    /** A replicated agent definition event. */
    public record DefinitionEvent(
            String type,          // agent.created, agent.updated, agent.deleted, agent.scaled
            String agentId,
            String sourceRegion,
            Map<String, Object> payload
    ) {}
}
