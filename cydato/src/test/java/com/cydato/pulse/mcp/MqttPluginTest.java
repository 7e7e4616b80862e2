/*
 * Publishes two messages through the MQTT plug-in to a broker named by environment variables and
 * then polls the plug-in's devices tool until both topics show their payloads. When the broker
 * cannot be reached at install, the test is skipped rather than failed.
 */
package com.cydato.pulse.mcp;

import org.junit.jupiter.api.Test;

import java.net.ConnectException;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * MQTT plug-in against a local broker (PULSE_TEST_MQTT_HOST / PULSE_TEST_MQTT_PORT, default
 * localhost:1883); skipped when none answers.
 */
class MqttPluginTest {

    @Test
    void publishesAtQos1And2WithALongPasswordAndSeesThePayloadsBack() throws Exception {
        String host = System.getenv().getOrDefault("PULSE_TEST_MQTT_HOST", "localhost");
        String port = System.getenv().getOrDefault("PULSE_TEST_MQTT_PORT", "1883");
        EmbeddedMcpServer server = new EmbeddedMcpServer(null);
        McpPlugin plugin = new DefaultMcpPluginFactory(null, null, null, server).create("mqtt");
        try {
            // A 300-character password is longer than one byte can count, so its length must be
            // written in full when connecting.
            server.installPlugin(plugin, Map.of("host", host, "port", port, "username", "pulse", "password", "p".repeat(300)));
        } catch (ConnectException e) {
            // A failed assumption marks the test as skipped when nothing listens at the broker
            // address.
            assumeTrue(false, "MQTT broker not reachable at " + host + ":" + port + ": " + e.getMessage());
        }
        try {
            // A time-based topic prefix keeps retained or concurrent messages from earlier runs
            // out of the check.
            String topic = "pulse-test/" + System.nanoTime();
            McpTool.ToolResult sent = server.executeTool("mqtt.publish", Map.of("topic", topic + "/light", "payload", "ON", "qos", 1));
            assertTrue(sent.success(), sent.error());
            assertTrue(server.executeTool("mqtt.publish", Map.of("topic", topic + "/heater", "payload", "OFF", "qos", 2)).success());
            String devices = "";
            // Delivery back to the plug-in is asynchronous, so the devices list is polled every 20
            // ms for up to five seconds.
            long deadline = System.currentTimeMillis() + 5_000;
            while (!(devices.contains(topic + "/light") && devices.contains(topic + "/heater"))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                devices = server.executeTool("mqtt.devices", Map.of()).output();
            }
            // Each device line reads topic = payload and ends with a newline.
            assertTrue(devices.contains(topic + "/light = ON\n"), devices);
            assertTrue(devices.contains(topic + "/heater = OFF\n"), devices);
        } finally {
            plugin.shutdown();
        }
    }
}
