/*
 * Builds a left join between an orders topic and a payments topic, keyed on the orderId field
 * within a five-minute window, and checks what each arriving event emits. Unmatched orders are
 * emitted alone right away. Payments with no stored order emit nothing. Matches go to the output
 * topic carrying both event ids and both payloads. Events on other topics pass through, and an
 * unknown join type fails at build time.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamStreamJoinTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * No timestamp is set, so all events fall in the same five-minute join window.
     */
    private static StreamEvent event(String id, String topic, String json) {
        return StreamEvent.builder().id(id).topic(topic).type("t").payloadDirect(json.getBytes(StandardCharsets.UTF_8)).build();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(StreamEvent e) throws Exception {
        return MAPPER.readValue(e.payloadDirect(), Map.class);
    }

    @Test
    void leftJoinMatchesPaymentsToOrdersOnAField() throws Exception {
        StreamAgentLoader loader = new StreamAgentLoader(new InMemoryStateStore());
        var pipeline = loader.buildPipeline(loader.loadStreamConfig(Map.of("operators", List.of(Map.of(
                "type", "join", "leftTopic", "orders", "rightTopic", "payments", "on", "orderId",
                "joinType", "left", "window", "5m", "outputTopic", "paid-orders")))), "shop");

        // In a left join an order is emitted at once without a match, with rightEvent null.
        List<StreamEvent> unmatched = pipeline.execute(event("o1", "orders", "{\"orderId\":\"A\",\"total\":9}"));
        assertEquals(1, unmatched.size(), "a left join emits the order alone");
        assertNull(payload(unmatched.get(0)).get("rightEvent"));

        // Payments are the right side, so one with no stored order B is dropped.
        assertTrue(pipeline.execute(event("p0", "payments", "{\"orderId\":\"B\"}")).isEmpty(), "no order B");
        // The payment matches order A. The result holds leftEvent and rightEvent ids, the parsed
        // payloads under left and right, and the outputTopic as its topic.
        List<StreamEvent> joined = pipeline.execute(event("p1", "payments", "{\"orderId\":\"A\",\"paid\":true}"));
        assertEquals(1, joined.size());
        Map<String, Object> result = payload(joined.get(0));
        assertEquals("paid-orders", joined.get(0).getTopic());
        assertEquals("o1", result.get("leftEvent"));
        assertEquals("p1", result.get("rightEvent"));
        assertEquals(9, ((Map<?, ?>) result.get("left")).get("total"));
        assertEquals(true, ((Map<?, ?>) result.get("right")).get("paid"));
        assertEquals("x", pipeline.execute(event("x", "other", "{}")).get(0).getId(), "other topics pass through");

        // joinType cross is rejected while the pipeline is built.
        assertThrows(IllegalArgumentException.class, () -> loader.buildPipeline(loader.loadStreamConfig(Map.of("operators",
                List.of(Map.of("type", "join", "leftTopic", "a", "rightTopic", "b", "window", "5m", "joinType", "cross")))), "shop"));
    }
}
