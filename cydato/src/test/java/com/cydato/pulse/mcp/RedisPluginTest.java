/*
 * Installs the Redis plug-in through the embedded MCP server and drives its set, get, incr and
 * delete tools against a live server, with the whole flow going through executeTool rather than
 * calling the plug-in directly. Any failure during installation turns the test into a skip, and
 * the plug-in is shut down even when an assertion fails.
 */
package com.cydato.pulse.mcp;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Redis plug-in against a local server (PULSE_TEST_REDIS_HOST / PULSE_TEST_REDIS_PORT, default
 * localhost:6379); skipped when none answers.
 */
class RedisPluginTest {

    @Test
    void setsReadsAndCountsKeys() throws Exception {
        String host = System.getenv().getOrDefault("PULSE_TEST_REDIS_HOST", "localhost");
        String port = System.getenv().getOrDefault("PULSE_TEST_REDIS_PORT", "6379");
        EmbeddedMcpServer server = new EmbeddedMcpServer(null);
        McpPlugin plugin = new DefaultMcpPluginFactory(null, null, null, server).create("redis");
        try {
            // Any exception from installPlugin is treated as an unreachable server, and
            // assumeTrue(false) turns it into a skipped test rather than a failure.
            server.installPlugin(plugin, Map.of("host", host, "port", port, "database", "15"));
        } catch (Exception e) {
            assumeTrue(false, "Redis not reachable at " + host + ":" + port + ": " + e.getMessage());
        }
        try {
            // The nanoTime suffix gives each run fresh keys, so leftovers from an earlier run
            // cannot make the counter start above zero.
            String key = "pulse-test:" + System.nanoTime();
            assertTrue(server.executeTool("redis.set", Map.of("key", key, "value", "v1", "ttl_seconds", 60)).success());
            McpTool.ToolResult got = server.executeTool("redis.get", Map.of("key", key));
            assertTrue(got.success(), got.error());
            assertTrue(got.output().contains("v1"), got.output());
            server.executeTool("redis.incr", Map.of("key", key + ":n"));
            // The counter key is new, so the first incr yields 1 and the second yields 2; the
            // check is only a substring match on the tool output.
            assertTrue(server.executeTool("redis.incr", Map.of("key", key + ":n")).output().contains("2"));
            // Cleanup removes both keys and its result is not asserted; the set call's 60-second
            // TTL also expires the first key if this step never runs.
            server.executeTool("redis.delete", Map.of("keys", java.util.List.of(key, key + ":n")));
        } finally {
            plugin.shutdown();
        }
    }
}
