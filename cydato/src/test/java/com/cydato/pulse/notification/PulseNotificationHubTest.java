/*
 * A loopback HttpServer puts each webhook body into a queue, and the config points the hub at it.
 * An alert agent deployed on an event bus backed by in-memory H2 reacts to a critical monitoring
 * event, and the hub forwards the resulting alert to the webhook and counts it. The test then
 * turns notifications off on the same config object and checks that a second event produces
 * neither a webhook call nor a new count. Hub, agents and HTTP server are closed in the finally
 * block whatever the outcome.
 */
package com.cydato.pulse.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.agent.builtin.AlertAgent;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PulseNotificationHubTest {

    @Test
    void agentAlertsReachTheConfiguredWebhookOnlyWhileNotificationsAreEnabled() throws Exception {
        // A blocking queue lets the test thread wait with a timeout for bodies posted on the
        // server's handler thread.
        LinkedBlockingQueue<String> hooks = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notify", ex -> {
            hooks.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // The random suffix keeps both in-memory H2 databases private to this run, and
        // DB_CLOSE_DELAY=-1 keeps them alive even when no connection is open.
        String db = UUID.randomUUID().toString();
        PulseConfig config = new PulseConfig();
        config.setNotificationsEnabled(true);
        config.setWebhookUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/notify");
        PulseEventBus bus = new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:hub-bus-" + db + ";DB_CLOSE_DELAY=-1"));
        PulseAgentManager agents = new PulseAgentManager(bus,
                DriverManager.getConnection("jdbc:h2:mem:hub-agents-" + db + ";DB_CLOSE_DELAY=-1"), config);
        PulseNotificationHub hub = new PulseNotificationHub(config, bus);
        try {
            hub.start();
            agents.start(agents.deploy(AlertAgent.create()));
            bus.publish("pulse.monitoring", "db", "{\"level\":\"critical\",\"msg\":\"db down\"}");
            String body = hooks.poll(10, TimeUnit.SECONDS);
            assertNotNull(body, "the alert is forwarded to the webhook");
            assertTrue(body.contains("\"recipient\":\"agent:pulse-alert\""), body);
            assertTrue(body.contains("Agent Alert: pulse-alert"), body);
            // The counter may lag behind the webhook call, so this polls up to 100 × 50 ms = 5 s
            // for it to leave zero, then waits another 500 ms for any further sends to land.
            for (int i = 0; i < 100 && hub.getNotificationsSentCount() == 0; i++) Thread.sleep(50);
            Thread.sleep(500);
            long sent = hub.getNotificationsSentCount();
            // The one body already taken plus any still queued must equal the counter, so every
            // delivered notification is counted exactly once.
            assertEquals(sent, 1 + hooks.size(), "each delivered notification is counted once");

            // The hub holds this same config object, so the change takes effect without restarting
            // anything.
            config.setNotificationsEnabled(false);
            hooks.clear();
            bus.publish("pulse.monitoring", "db", "{\"level\":\"critical\",\"msg\":\"still down\"}");
            // A 1.5 s window with no webhook body, together with the unchanged counter, shows the
            // disabled hub dropped the alert.
            assertNull(hooks.poll(1500, TimeUnit.MILLISECONDS));
            assertEquals(sent, hub.getNotificationsSentCount());
        } finally {
            hub.close();
            agents.close();
            server.stop(0);
        }
    }
}
