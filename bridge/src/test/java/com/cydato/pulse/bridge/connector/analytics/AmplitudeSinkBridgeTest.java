/*
 * Runs the Amplitude and Segment sinks against a local HttpServer on a free port. The server
 * parses each request body as JSON and replies with the next status from a queue, or 200 once the
 * queue is empty. Tests queue statuses before delivering to script the responses: a 503 is retried
 * and the retry's body is checked, and a 400 fails at once. A third test shows Segment's userId
 * falling back to the "source_key" header.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The Amplitude sink against a stand-in of its HTTP API on localhost. */
class AmplitudeSinkBridgeTest {

    private HttpServer server;
    /**
     * Filled on the server's thread and read on the test thread, in arrival order.
     */
    private final List<JsonNode> bodies = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Integer> statuses = new ConcurrentLinkedQueue<>();

    @BeforeEach
    void startStandIn() throws IOException {
        // Port 0 picks a free port, which is read later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/httpapi", ex -> {
            bodies.add(new ObjectMapper().readTree(ex.getRequestBody()));
            Integer status = statuses.poll();
            // An empty queue gives null from poll and therefore 200. A length of -1 sends no
            // response body.
            ex.sendResponseHeaders(status == null ? 200 : status, -1);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private SinkConnector sink() {
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("amplitude");
        // Allows up to 2 retries, takes the user id from the "customer_id" payload field, and
        // sends to the local server.
        sink.initialize(Map.of("amplitude.api.key", "k1", "amplitude.user.id.field", "customer_id",
                "amplitude.retry.max", 2,
                "amplitude.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/2/httpapi"));
        return sink;
    }

    @Test
    void deliversTheEventAndRetriesA503() throws Exception {
        // The first request gets 503 and the retry gets 200, so two bodies are recorded.
        statuses.add(503);
        SinkConnector sink = sink();
        try {
            sink.deliver(new SinkEvent("orders", 5, 1_700_000_000_000L, Map.of("customer_id", "c-9", "total", 3), Map.of()));
        } finally {
            sink.close();
        }
        assertEquals(2, bodies.size());
        // The second body is the retried request. It carries the api key, event type, user id and
        // properties.
        JsonNode event = bodies.get(1).get("events").get(0);
        assertEquals("k1", bodies.get(1).get("api_key").asText());
        assertEquals("pulse_event", event.get("event_type").asText());
        assertEquals("c-9", event.get("user_id").asText());
        assertEquals(3, event.get("event_properties").get("total").asInt());
    }

    @Test
    void aClientErrorFailsWithoutRetrying() {
        statuses.add(400);
        SinkConnector sink = sink();
        try {
            // A 400 response makes deliver throw IOException without a second request, so only one
            // body is recorded.
            assertThrows(IOException.class, () -> sink.deliver(new SinkEvent("orders", 0, 1, Map.of(), Map.of())));
        } finally {
            sink.close();
        }
        assertEquals(1, bodies.size());
    }

    @Test
    void segmentFallsBackToTheEventKeyWhenThePayloadHasNoUserId() throws Exception {
        // The Segment path replies 200 every time and does not take from the status queue.
        server.createContext("/v1/batch", ex -> {
            bodies.add(new ObjectMapper().readTree(ex.getRequestBody()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("segment");
        sink.initialize(Map.of("segment.write.key", "wk", "segment.user.id.field", "customer_id",
                "segment.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/batch"));
        try {
            // The payload has no "customer_id", so userId falls back to the "source_key" header
            // value "user-42".
            sink.deliver(new SinkEvent("orders", 5, 1L, Map.of("total", 3), Map.of("source_key", "user-42")));
        } finally {
            sink.close();
        }
        assertEquals("user-42", bodies.get(0).get("batch").get(0).get("userId").asText());
    }
}
