/*
 * Builds pipelines from operator maps through the loader and runs JSON order events through them
 * to check each operator's effect on the output. One chain covers filter, dedup, a keyed sum and
 * non-exclusive branches. Another covers an event-time process timer that emits an alert for a key
 * that stays silent past its timeout. Unknown operator types and reduce functions must be rejected
 * when the pipeline is built.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamOperatorsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final StreamAgentLoader loader = new StreamAgentLoader(new InMemoryStateStore());

    @SafeVarargs
    private final StreamOperators.StreamPipeline pipeline(Map<String, Object>... operators) {
        return loader.buildPipeline(loader.loadStreamConfig(Map.of("operators", List.of(operators))), "ops");
    }

    private static StreamEvent event(long ts, String json) {
        return StreamEvent.builder().topic("orders").type("order").timestampEpochMillis(ts)
                .payloadDirect(json.getBytes(StandardCharsets.UTF_8)).build();
    }

    private static List<String> topics(List<StreamEvent> out) {
        return out.stream().map(StreamEvent::getTopic).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterDedupReduceAndBranchChain() throws Exception {
        // Trace: o1 with amount 5 fails the filter. o2 makes ada's sum 60, so only the true branch
        // fires. The repeated o2 is dropped by dedup. o3 raises the sum to 110, so both branches
        // emit in list order. Bob's first order sums to 20 only.
        var p = pipeline(Map.of("type", "filter", "condition", "amount > 10"),
                Map.of("type", "dedup", "key", "orderId"),
                Map.of("type", "reduce", "field", "amount", "function", "sum", "key", "customer", "outputField", "spent"),
                Map.of("type", "branch", "branches", List.of(Map.of("condition", "spent > 100", "topic", "vip"),
                        Map.of("condition", "true", "topic", "all"))));

        assertTrue(p.execute(event(1, "{\"orderId\":\"o1\",\"customer\":\"ada\",\"amount\":5}")).isEmpty());
        assertEquals(List.of("all"), topics(p.execute(event(2, "{\"orderId\":\"o2\",\"customer\":\"ada\",\"amount\":60}"))));
        assertTrue(p.execute(event(3, "{\"orderId\":\"o2\",\"customer\":\"ada\",\"amount\":60}")).isEmpty(), "duplicate");
        List<StreamEvent> out = p.execute(event(4, "{\"orderId\":\"o3\",\"customer\":\"ada\",\"amount\":50}"));
        assertEquals(List.of("vip", "all"), topics(out));
        assertEquals(110.0, MAPPER.readValue(out.get(0).payloadDirect(), Map.class).get("spent"));
        assertEquals(List.of("all"), topics(p.execute(event(5, "{\"orderId\":\"o4\",\"customer\":\"bob\",\"amount\":20}"))));

        // Both failures surface while the pipeline is built, before any event runs.
        assertThrows(IllegalArgumentException.class, () -> pipeline(Map.of("type", "reduce", "field", "x", "function", "median")));
        assertThrows(IllegalArgumentException.class, () -> pipeline(Map.of("type", "nope")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void eventTimeProcessTimerFiresForSilentKeys() throws Exception {
        // With event time, timers advance by event timestamps: A at 1 s times out at 1 s + 30 s =
        // 31 s, and B at 20 s would fire at 50 s.
        var p = pipeline(Map.of("type", "process", "key", "orderId", "timeout", "30s", "timer", "event",
                "stateFields", "status", "outputType", "order_timeout", "outputTopic", "alerts"));
        p.execute(event(1_000, "{\"orderId\":\"A\",\"status\":\"created\"}"));
        p.execute(event(20_000, "{\"orderId\":\"B\",\"status\":\"created\"}"));

        // C at 40 s moves event time past 31 s, so A's alert is emitted ahead of C, which itself
        // passes through on its own topic.
        List<StreamEvent> out = p.execute(event(40_000, "{\"orderId\":\"C\"}"));
        assertEquals(List.of("alerts", "orders"), topics(out), "A timed out, B not yet, C passes through");
        Map<String, Object> fired = MAPPER.readValue(out.get(0).payloadDirect(), Map.class);
        assertEquals("A", fired.get("key"));
        assertEquals("created", fired.get("status"));
        assertEquals(31_000, ((Number) fired.get("firedAt")).intValue());
        assertEquals("order_timeout", out.get(0).getType());
    }
}
