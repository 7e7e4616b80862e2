/*
 * Runs the kafka plug-in against an EmbeddedKafkaBroker shared by every test in the class, started
 * once before all tests and closed once after. The plug-in is created by DefaultMcpPluginFactory,
 * installed with the broker's bootstrap address, and its tools are called by name through
 * EmbeddedMcpServer.executeTool.
 */
package com.cydato.pulse.mcp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Kafka plug-in, created by the factory and called through the MCP server, against an in-JVM broker. */
class KafkaPluginTest {

    private static EmbeddedKafkaBroker broker;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = EmbeddedKafkaBroker.start();
    }

    @AfterAll
    static void stopBroker() {
        // Guarded because a failed start leaves the field null; without the check a
        // NullPointerException would be added on top of the start error.
        if (broker != null) broker.close();
    }

    @Test
    void producesThenConsumesARecord() throws Exception {
        EmbeddedMcpServer server = new EmbeddedMcpServer(null);
        McpPlugin plugin = new DefaultMcpPluginFactory(null, null, null, server).create("kafka");
        server.installPlugin(plugin, Map.of("bootstrapServers", broker.bootstrapServers()));
        try {
            McpTool.ToolResult sent = server.executeTool("kafka.produce",
                    Map.of("topic", "orders", "key", "order-1", "value", "{\"total\":42}"));
            assertTrue(sent.success(), sent.error());
            // An explicit offset is meaningless without a partition, so the call is refused rather
            // than guessed.
            assertFalse(server.executeTool("kafka.consume_once", Map.of("topic", "orders", "from_offset", 0)).success(),
                    "from_offset without partition is refused");
            McpTool.ToolResult got = server.executeTool("kafka.consume_once", Map.of("topic", "orders"));
            assertTrue(got.success(), got.error());
            assertTrue(got.output().contains("\"count\":1"), got.output());
            // The record value is embedded as a JSON string in the output, so its quotes appear
            // escaped and are matched as backslash-quote.
            assertTrue(got.output().contains("order-1") && got.output().contains("{\\\"total\\\":42}"), got.output());
            McpTool.ToolResult all = server.executeTool("kafka.list_topics", Map.of("include_internal", true));
            // The internal __consumer_offsets topic is listed only when include_internal is true;
            // the default call omits it.
            assertTrue(all.output().contains("__consumer_offsets"), all.output());
            assertFalse(server.executeTool("kafka.list_topics", Map.of()).output().contains("__consumer_offsets"));
        } finally {
            // In finally so the plug-in's clients are shut down even when an assertion fails.
            plugin.shutdown();
        }
    }
}
