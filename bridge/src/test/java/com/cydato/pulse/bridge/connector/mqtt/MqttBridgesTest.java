/*
 * Relays one message through a real MQTT broker, skipping when none is reachable. The MQTT sink
 * publishes an event to a topic under a root, and a stream source subscribed to that root's
 * wildcard publishes what it receives into a list. The source is started before the sink delivers.
 * Its publisher can be made to throw for the first few calls to check redelivery.
 */
package com.cydato.pulse.bridge.connector.mqtt;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Needs an MQTT broker (mosquitto): PULSE_TEST_MQTT_URL (default tcp://localhost:1883). */
class MqttBridgesTest {

    static final String URL = System.getenv().getOrDefault("PULSE_TEST_MQTT_URL", "tcp://localhost:1883");

    @Test
    void sinkPublishesWhatTheSubscribedSourcePublishesOn() throws Exception {
        // The published JSON names the full MQTT topic, and it holds the message body as an
        // escaped string.
        List<String> published = relayOneMessage("pulse-conn-test", 0);
        assertEquals(1, published.size());
        assertTrue(published.get(0).contains("\"topic\":\"pulse-conn-test/a\"") && published.get(0).contains("{\\\"v\\\":1}"),
                published.get(0));
    }

    @Test
    void sourcePublishesAMessageAgainAfterAFailedPublish() throws Exception {
        // A separate root keeps this test's subscription from matching the first test's topic.
        assertEquals(1, relayOneMessage("pulse-conn-retry", 1).size());
    }

    /** Sends one message to {@code root}/a through the sink and returns what a source on {@code root}/# published; its first {@code failures} publishes throw. */
    private static List<String> relayOneMessage(String root, int failures) throws Exception {
        java.net.URI u = java.net.URI.create(URL);
        try (Socket s = new Socket()) {
            // A plain TCP connect with a 1 s timeout decides whether the broker is up. Failure
            // skips the test.
            s.connect(new InetSocketAddress(u.getHost(), u.getPort()), 1000);
        } catch (Exception e) {
            assumeTrue(false, "MQTT broker not reachable: " + e.getMessage());
        }
        AtomicInteger left = new AtomicInteger(failures);
        List<String> published = new CopyOnWriteArrayList<>();
        SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("mqtt-stream");
        // The first `failures` publishes throw, and only later ones are recorded.
        source.initialize(new SourceContext("m", null, null, "out", (t, k, json) -> {
                    if (left.getAndDecrement() > 0) throw new IllegalStateException("store unavailable");
                    published.add(json);
                }),
                Map.of("mqtt.broker.url", URL, "mqtt.topics", root + "/#"));
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("mqtt");
        try {
            // The source is started before the sink connects and sends, so that its subscription
            // on root/# can already be in place when the message goes out.
            source.start();
            sink.initialize(Map.of("mqtt.broker.url", URL));
            // The event's topic, root/a, is the topic the sink publishes to, and it falls under
            // the source's root/# filter.
            sink.deliver(new SinkEvent(root + "/a", 0, 1, Map.of("v", 1), Map.of()));
            long deadline = System.currentTimeMillis() + 5_000;
            while (published.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        } finally {
            sink.close();
            source.close();
        }
        return published;
    }
}
