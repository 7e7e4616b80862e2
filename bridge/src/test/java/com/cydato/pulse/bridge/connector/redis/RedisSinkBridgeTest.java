/*
 * Writes events to a real Redis through the Redis sink and reads them back with a Jedis client,
 * skipping the class when Redis doesn't answer a ping. Each delivery builds, uses and closes its
 * own sink. The test covers the default key-value mode and list mode.
 */
package com.cydato.pulse.bridge.connector.redis;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.RedisClient;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Needs Redis: PULSE_TEST_REDIS_HOST / PULSE_TEST_REDIS_PORT (default localhost:6379). */
class RedisSinkBridgeTest {

    static final String HOST = System.getenv().getOrDefault("PULSE_TEST_REDIS_HOST", "localhost");
    /**
     * A non-numeric port variable makes parseInt throw while the class is being initialized.
     */
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("PULSE_TEST_REDIS_PORT", "6379"));

    /**
     * Runs once before all tests. Any failure to ping turns into a skip of the whole class.
     */
    @BeforeAll
    static void requireRedis() {
        try (RedisClient r = RedisClient.create(HOST, PORT)) {
            r.ping();
        } catch (Exception e) {
            assumeTrue(false, "Redis not reachable: " + e.getMessage());
        }
    }

    /**
     * Creates a new sink for each delivery and closes it even when the delivery fails.
     */
    private static void deliver(Map<String, Object> cfg, SinkEvent event) throws Exception {
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("redis");
        sink.initialize(cfg);
        try {
            sink.deliver(event);
        } finally {
            sink.close();
        }
    }

    @Test
    void kvAndListModesWriteTheEventJson() throws Exception {
        try (RedisClient r = RedisClient.create(HOST, PORT)) {
            // Removes both keys first, so values left by earlier runs cannot affect the exact
            // comparisons below.
            r.del("conn-test:7", "conn-test-list");
            // In the default mode the key is built from the topic and the event's second
            // constructor argument: conn-test plus 7 gives conn-test:7. The value is the event's
            // JSON.
            deliver(Map.of("redis.host", HOST, "redis.port", PORT),
                    new SinkEvent("conn-test", 7, 1, Map.of("a", 1), Map.of()));
            assertEquals("{\"a\":1}", r.get("conn-test:7"));

            // In list mode the event JSON goes into the list named by redis.target. lrange from 0
            // to -1 reads the whole list, which must hold exactly that one entry.
            deliver(Map.of("redis.host", HOST, "redis.port", PORT, "redis.mode", "list", "redis.target", "conn-test-list"),
                    new SinkEvent("conn-test", 8, 1, Map.of("b", 2), Map.of()));
            assertEquals(List.of("{\"b\":2}"), r.lrange("conn-test-list", 0, -1));
        }
    }
}
