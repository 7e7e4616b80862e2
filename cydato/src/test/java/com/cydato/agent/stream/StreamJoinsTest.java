/*
 * Checks the join operators that enrich order events from reference data. A test-driven CDC feed
 * pushes row changes into a cdc_join pipeline whose rows are mirrored in a named state backend, so
 * a rebuilt pipeline sees them. The broadcast join is looked up and reloaded through a
 * process-wide registry keyed by agent and name. Closing the operator must remove it from that
 * registry.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.operators.BroadcastJoinOperator;
import com.cydato.agent.stream.operators.BroadcastJoinRegistry;
import com.cydato.agent.stream.operators.BroadcastRefreshSource.BroadcastRecord;
import com.cydato.agent.stream.state.InMemoryStateBackend;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class StreamJoinsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A CDC feed driven by the test. */
    private static final class TestFeed implements CdcStreamSource {
        /**
         * Holds the handler passed to subscribe, so the test can push records by calling it;
         * isRunning turns true only after subscription.
         */
        Consumer<CdcStreamRecord> handler;
        @Override public void subscribe(Consumer<CdcStreamRecord> h) { handler = h; }
        @Override public boolean isRunning() { return handler != null; }
        @Override public long deliveredCount() { return 0; }
        @Override public String subscriptionId() { return "test"; }
        @Override public String modeLabel() { return "test"; }
        @Override public void close() { handler = null; }
    }

    /**
     * Builds an event that has only a topic, a type and a JSON body, which is where the join key
     * is read from.
     */
    private static StreamEvent order(String json) {
        return StreamEvent.builder().topic("orders").type("order").payloadDirect(json.getBytes(StandardCharsets.UTF_8)).build();
    }

    /**
     * Parses the first output event's JSON body, so it fails on an empty output list.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(List<StreamEvent> out) throws Exception {
        return MAPPER.readValue(out.get(0).payloadDirect(), Map.class);
    }

    @Test
    void cdcJoinEnrichesFromChangeFeedAndRestoresFromBackend() throws Exception {
        StateBackend backend = new InMemoryStateBackend();
        TestFeed feed = new TestFeed();
        // The YAML below refers to the feed as pg and the backend as store, so both names must be
        // registered before the pipeline is built.
        StreamAgentLoader loader = new StreamAgentLoader(new InMemoryStateStore())
                .registerCdcSource("pg", feed).registerStateBackend("store", backend);
        Map<String, Object> yaml = Map.of("operators", List.of(Map.of("type", "cdc_join", "source", "pg",
                "table", "customers", "joinKey", "customerId", "stateBackend", "store")));
        var pipeline = loader.buildPipeline(loader.loadStreamConfig(yaml), "orders");

        // An INSERT for customer c1 whose new image has name Ada; the next order with that
        // customerId gets it as _table_name.
        feed.handler.accept(new CdcStreamRecord(CdcStreamRecord.Op.INSERT, "customers", "c1", null,
                Map.of("name", "Ada"), 1L));
        assertEquals("Ada", payload(pipeline.execute(order("{\"customerId\":\"c1\"}"))).get("_table_name"));

        // A new pipeline over the same backend starts with the row already known.
        TestFeed feed2 = new TestFeed();
        // Registering under pg again replaces feed, and the rebuilt pipeline subscribes to feed2,
        // which is why feed2.handler is set.
        loader.registerCdcSource("pg", feed2);
        var restarted = loader.buildPipeline(loader.loadStreamConfig(yaml), "orders");
        assertEquals("Ada", payload(restarted.execute(order("{\"customerId\":\"c1\"}"))).get("_table_name"));

        // A DELETE that carries only the old image and a higher sequence removes c1, so later
        // orders are no longer enriched.
        feed2.handler.accept(new CdcStreamRecord(CdcStreamRecord.Op.DELETE, "customers", "c1",
                Map.of("name", "Ada"), null, 2L));
        assertFalse(payload(restarted.execute(order("{\"customerId\":\"c1\"}"))).containsKey("_table_name"));
    }

    @Test
    void broadcastJoinIsReloadedThroughTheRegistry() throws Exception {
        // Building the operator registers it under agent shop and name countries, which is how the
        // registry lookup below finds it.
        BroadcastJoinOperator op = BroadcastJoinOperator.builder().agentId("shop").name("countries")
                .joinKeyField("country").stateBackend(new InMemoryStateBackend()).build();
        try {
            HashMap<String, Object> france = new HashMap<>(Map.of("vat", 20));
            BroadcastJoinRegistry.getInstance().forAgent("shop").get("countries")
                    .reload(List.of(BroadcastRecord.upsert("FR", france)));
            // Matched columns are added with a _dim_ prefix, while an unknown key such as DE
            // leaves the payload without them.
            assertEquals(20, payload(op.process(order("{\"country\":\"FR\"}"))).get("_dim_vat"));
            assertFalse(payload(op.process(order("{\"country\":\"DE\"}"))).containsKey("_dim_vat"));
        } finally {
            op.close();
        }
        // After close the agent has no entries left, so a leaked registration would fail here.
        assertEquals(Map.of(), BroadcastJoinRegistry.getInstance().forAgent("shop"));
    }

    @Test
    void broadcastReloadCountsAKeyRepeatedInOneBatchOnce() {
        BroadcastJoinOperator op = BroadcastJoinOperator.builder().agentId("shop").name("notes").maxBytes(1024)
                .joinKeyField("country").stateBackend(new InMemoryStateBackend()).build();
        try {
            String note = "x".repeat(500);
            // Two 500-character upserts for FR under a 1024-byte cap; a size of 1 shows the second
            // replaced the first instead of adding.
            op.reload(List.of(BroadcastRecord.upsert("FR", note), BroadcastRecord.upsert("FR", note)));
            assertEquals(1, op.size());
        } finally {
            op.close();
        }
    }
}
