/*
 * Runs keyed JSON events through window and pattern pipelines built from config maps. It checks
 * per-key count windows, conditional and statistical aggregations, sequence patterns bounded by
 * time, early firing by count, merging of session windows, and restoring open windows from a
 * shared state backend. Each pipeline gets its own loader, so two pipelines share state only
 * through a backend set on both engines.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.state.InMemoryStateBackend;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamPipelineTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static StreamEvent event(String type, String key, long ts, String json) {
        return StreamEvent.builder().topic("orders").type(type).key(key).timestampEpochMillis(ts)
                .payloadDirect(json.getBytes(StandardCharsets.UTF_8)).build();
    }

    /**
     * A fresh loader and state store per call, so every pipeline built here starts empty.
     */
    private static StreamOperators.StreamPipeline pipeline(Map<String, Object> yaml) {
        StreamAgentLoader loader = new StreamAgentLoader(new InMemoryStateStore());
        return loader.buildPipeline(loader.loadStreamConfig(yaml), "orders-agent");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(StreamEvent e) throws Exception {
        return MAPPER.readValue(e.payloadDirect(), Map.class);
    }

    @Test
    void countWindowAggregatesPerKey() throws Exception {
        // count(3) fires a key's window on its third event: alice sends 10, 20 and 30, giving
        // total 60, avg 20 and n 3. Bob's single event never fills a window, so there is one
        // output.
        var p = pipeline(Map.of("operators", List.of(Map.of("type", "window", "spec", "count(3)",
                "aggregations", Map.of("total", "sum:amount", "avg", "avg:amount", "n", "count")))));
        List<StreamEvent> out = new ArrayList<>();
        for (int i = 1; i <= 3; i++) out.addAll(p.execute(event("order", "alice", i, "{\"amount\":" + (i * 10) + "}")));
        out.addAll(p.execute(event("order", "bob", 4, "{\"amount\":5}")));

        assertEquals(1, out.size());
        Map<String, Object> result = payload(out.get(0));
        assertEquals("alice", result.get("key"));
        assertEquals(60.0, ((Number) result.get("total")).doubleValue());
        assertEquals(20.0, ((Number) result.get("avg")).doubleValue());
        assertEquals(3, ((Number) result.get("n")).intValue());
    }

    @Test
    void scaffoldedCallFormAggregationsCountOnlyWhatTheirConditionMeets() throws Exception {
        // With amounts 10 high, 20 low and 30 high: count is 3, countWhere is 2, sumWhere is 10 +
        // 30 = 40, and stddev is the population form, sqrt((100 + 0 + 100) / 3).
        var p = pipeline(Map.of("operators", List.of(Map.of("type", "window", "spec", "count(3)",
                "aggregations", Map.of("n", "count()", "high", "countWhere(level == 'high')",
                        "highTotal", "sumWhere(amount, level == 'high')", "spread", "stddev(amount)")))));
        p.execute(event("order", "a", 1, "{\"amount\":10,\"level\":\"high\"}"));
        p.execute(event("order", "a", 2, "{\"amount\":20,\"level\":\"low\"}"));
        Map<String, Object> result = payload(p.execute(event("order", "a", 3, "{\"amount\":30,\"level\":\"high\"}")).get(0));
        assertEquals(3, ((Number) result.get("n")).intValue());
        assertEquals(2, ((Number) result.get("high")).intValue());
        assertEquals(40.0, ((Number) result.get("highTotal")).doubleValue());
        assertEquals(Math.sqrt(200.0 / 3), ((Number) result.get("spread")).doubleValue(), 1e-9);
        // sumWhere needs both a field and a condition, so a single argument is rejected.
        assertThrows(IllegalArgumentException.class, () -> Aggregators.parse("sumWhere(amount)"));
    }

    @Test
    void cepPatternMatchesSequenceWithinTime() throws Exception {
        // Patterns sit beside the operators list. Each step's match is tested against events of
        // one key, and the whole sequence must finish within one minute of its first step.
        var p = pipeline(Map.of("patterns", List.of(Map.of("name", "login-then-buy", "within", "1m",
                "sequence", List.of(Map.of("match", "type == login"),
                        Map.of("match", "type == purchase", "name", "buy"))))));
        assertTrue(p.execute(event("login", "u1", 1_000, "{}")).isEmpty());
        assertTrue(p.execute(event("browse", "u1", 2_000, "{}")).isEmpty());
        // Another key's purchase does not complete u1's sequence.
        assertTrue(p.execute(event("purchase", "u2", 3_000, "{}")).isEmpty());
        List<StreamEvent> out = p.execute(event("purchase", "u1", 4_000, "{}"));
        assertEquals(1, out.size());
        assertEquals("pattern_match", out.get(0).getType());
        assertEquals("login-then-buy", payload(out.get(0)).get("patternName"));
        // Too late: more than a minute after the login.
        p.execute(event("login", "u3", 10_000, "{}"));
        // u3 buys 90 s after logging in, past the one-minute bound, so no match is emitted.
        assertTrue(p.execute(event("purchase", "u3", 100_000, "{}")).isEmpty());
    }

    @Test
    void countTriggerFiresTumblingWindowEarly() throws Exception {
        // The count trigger fires on the second event, long before the hour closes. Timestamps
        // follow the wall clock so both events fall in the current hour.
        var p = pipeline(Map.of("operators", List.of(Map.of("type", "window", "spec", "tumbling(1h)",
                "trigger", Map.of("type", "count", "threshold", 2)))));
        long now = System.currentTimeMillis();
        assertTrue(p.execute(event("order", "k", now, "{}")).isEmpty());
        List<StreamEvent> out = p.execute(event("order", "k", now + 1, "{}"));
        assertEquals(1, out.size());
        assertEquals(2, ((Number) payload(out.get(0)).get("count")).intValue());
    }

    @Test
    void sessionJoiningTwoSessionsCountsAllTheirEvents() throws Exception {
        var p = pipeline(Map.of("operators", List.of(Map.of("type", "window", "spec", "session(1m)"))));
        // Events arrive out of order at +240 s, +60 s and +180 s. The one at +180 s bridges the
        // other two into one session, whose single output at +600 s reports all three events.
        long t = System.currentTimeMillis() + 3_600_000;
        p.execute(event("order", "k", t + 240_000, "{}"));
        p.execute(event("order", "k", t + 60_000, "{}"));
        assertTrue(p.execute(event("order", "k", t + 180_000, "{}")).isEmpty());
        List<StreamEvent> out = p.execute(event("order", "k", t + 600_000, "{}"));
        assertEquals(1, out.size());
        assertEquals(3, ((Number) payload(out.get(0)).get("eventCount")).intValue());
    }

    @Test
    void windowRestoredFromTheStateBackendStillFires() {
        var yaml = Map.<String, Object>of("operators", List.of(Map.of("type", "window", "spec", "tumbling(1h)")));
        var backend = new InMemoryStateBackend();
        var p = pipeline(yaml);
        ((StreamOperators.WindowOperator) p.getOperators().get(0)).engine().setStateBackend(backend);
        p.execute(event("order", "k", System.currentTimeMillis(), "{}"));

        WindowEngine restored = ((StreamOperators.WindowOperator) pipeline(yaml).getOperators().get(0)).engine();
        restored.setStateBackend(backend);
        // One open window is read back, and flushAll emitting 1 shows the restored window still
        // fires.
        assertEquals(1, restored.restoreFromBackend());
        assertEquals(1, restored.flushAll());
    }

    @Test
    void firedWindowIsNotRestoredFromTheStateBackend() {
        var yaml = Map.<String, Object>of("operators", List.of(Map.of("type", "window", "spec", "count(3)")));
        var backend = new InMemoryStateBackend();
        var p = pipeline(yaml);
        ((StreamOperators.WindowOperator) p.getOperators().get(0)).engine().setStateBackend(backend);
        p.execute(event("order", "k", 1, "{}"));
        p.execute(event("order", "k", 2, "{}"));
        // The third event fires the count window, which removes it from the backend, so nothing is
        // restored.
        assertEquals(1, p.execute(event("order", "k", 3, "{}")).size());

        WindowEngine restored = ((StreamOperators.WindowOperator) pipeline(yaml).getOperators().get(0)).engine();
        restored.setStateBackend(backend);
        assertEquals(0, restored.restoreFromBackend());
    }

    @Test
    void windowOpenedAfterARestoreDoesNotReplaceARestoredWindow() {
        var yaml = Map.<String, Object>of("operators", List.of(Map.of("type", "window", "spec", "tumbling(1h)")));
        var backend = new InMemoryStateBackend();
        long t = System.currentTimeMillis() + 36_000_000;
        var p = pipeline(yaml);
        ((StreamOperators.WindowOperator) p.getOperators().get(0)).engine().setStateBackend(backend);
        p.execute(event("order", "k", t, "{}"));

        var after = pipeline(yaml);
        WindowEngine restored = ((StreamOperators.WindowOperator) after.getOperators().get(0)).engine();
        restored.setStateBackend(backend);
        assertEquals(1, restored.restoreFromBackend());
        // 18,000,000 ms is five hours, so this event opens a different hourly window for key k.
        // The two windows flushed show the restored one was kept alongside it.
        after.execute(event("order", "k", t - 18_000_000, "{}"));
        assertEquals(2, restored.flushAll());
    }

    @Test
    void unknownAggregationIsRejected() {
        // A spec is function:field; median is unknown, and sum without a field is refused, while
        // count alone is allowed.
        assertThrows(IllegalArgumentException.class, () -> Aggregators.validateSpec("median:amount"));
        assertThrows(IllegalArgumentException.class, () -> Aggregators.validateSpec("sum"));
    }
}
