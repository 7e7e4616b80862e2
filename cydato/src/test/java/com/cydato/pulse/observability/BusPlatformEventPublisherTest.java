/*
 * Publishes one serialisable and one unserialisable event through the publisher onto an H2-backed
 * bus, then reads the platform topic back. Only the first event must arrive, keyed by its category
 * name with source and data in the JSON payload, and the counters must report one published and
 * one dropped.
 */
package com.cydato.pulse.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BusPlatformEventPublisherTest {

    @Test
    void eventsReachThePlatformTopicAndUnserialisableOnesAreDropped() throws Exception {
        // An unnamed in-memory H2 database without DB_CLOSE_DELAY lives only while this connection
        // is open; try-with-resources closes the bus before the connection.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:platform-events");
             PulseEventBus bus = new PulseEventBus(c)) {
            BusPlatformEventPublisher publisher = new BusPlatformEventPublisher(bus);
            publisher.publish(PlatformEventCategory.MCP_INVOKED, "slack.send", Map.of("ok", true));
            // A bare Object is the unserialisable case; publish must not throw, and the event is
            // counted as dropped instead of reaching the topic.
            publisher.publish(PlatformEventCategory.DIAGNOSIS, "x", Map.of("bad", new Object()));

            List<StreamEvent> events = bus.getRecentEvents(PlatformEventCategory.TOPIC, 10);
            assertEquals(1, events.size());
            assertEquals("MCP_INVOKED", events.get(0).getKey());
            JsonNode wire = new ObjectMapper().readTree(events.get(0).getPayload());
            assertEquals("slack.send", wire.get("source").asText());
            assertEquals(true, wire.get("data").get("ok").asBoolean());
            assertEquals(1, publisher.publishedCount());
            assertEquals(1, publisher.droppedCount());
        }
    }
}
