/*
 * Publishes one event through the "amqp" sink and one through the "rabbitmq" sink into the same
 * queue. It checks that the "amqp-source" reads both, passes each to the SourceContext callback as
 * JSON, and acknowledges them so the queue ends empty. Reachability is checked first by declaring
 * and purging the queue; if the broker cannot be reached, the test is skipped.
 */
package com.cydato.pulse.bridge.connector.amqp;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Needs RabbitMQ: PULSE_TEST_AMQP_HOST / PULSE_TEST_AMQP_PORT (default localhost:5672, guest/guest). */
class AmqpBridgesTest {

    static final String HOST = System.getenv().getOrDefault("PULSE_TEST_AMQP_HOST", "localhost");
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("PULSE_TEST_AMQP_PORT", "5672"));
    static final String QUEUE = "pulse-conn-test";

    @Test
    void amqpAndRabbitMqSinksPublishWhatTheQueueSourceReadsAndAcks() throws Exception {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost(HOST);
        f.setPort(PORT);
        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            // The purge removes messages left from earlier runs, so the counts only reflect this
            // run.
            ch.queueDeclare(QUEUE, false, false, false, null);
            ch.queuePurge(QUEUE);
        } catch (Exception e) {
            assumeTrue(false, "AMQP broker not reachable: " + e.getMessage());
        }
        List<String> published = new CopyOnWriteArrayList<>();
        SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("amqp-source");
        // The callback adds the JSON string the source emits for each message to published.
        source.initialize(new SourceContext("m", null, null, "out", (t, k, json) -> published.add(json)),
                Map.of("amqp.host", HOST, "amqp.port", PORT, "amqp.queue", QUEUE));
        SinkConnector amqp = new EnterpriseConnectorBridgeFactory().createSink("amqp");
        SinkConnector rabbit = new EnterpriseConnectorBridgeFactory().createSink("rabbitmq");
        try {
            source.start();
            // Both sinks use the queue name as their routing key.
            amqp.initialize(Map.of("amqp.host", HOST, "amqp.port", PORT, "amqp.routing.key", QUEUE));
            amqp.deliver(new SinkEvent("t", 0, 1, Map.of("n", 1), Map.of("h", "v")));
            rabbit.initialize(Map.of("rabbitmq.host", HOST, "rabbitmq.port", PORT, "rabbitmq.routing.key", QUEUE));
            rabbit.deliver(new SinkEvent("t", 1, 2, Map.of("n", 2), Map.of()));
            // Waits up to 5 seconds for two messages, then 200 ms more, so a late extra message
            // would break the exact count of 2.
            long deadline = System.currentTimeMillis() + 5_000;
            while (published.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20);
            Thread.sleep(200);
        } finally {
            amqp.close();
            rabbit.close();
            source.close();
        }
        assertEquals(2, published.size());
        // The event payload appears as an escaped JSON string inside the published JSON, while the
        // header "h" appears as a plain field.
        assertTrue(published.get(0).contains("{\\\"n\\\":1}") && published.get(0).contains("\"h\":\"v\""), published.get(0));
        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            // A passive declare reads the message count without creating the queue. A count of 0
            // means both messages were acknowledged.
            assertEquals(0, ch.queueDeclarePassive(QUEUE).getMessageCount(), "both messages were acknowledged");
        }
    }
}
