/*
 * Tests that stream-agent window state is tied to partitions. When a partition is revoked from one
 * instance and assigned to another that shares the state store, its open windows move with it and
 * later close normally. It also checks skipping of events for partitions not owned here, keys
 * containing a slash, and that removed state does not come back. Instances use a one-hour tumbling
 * window over a shared InMemoryStateStore.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.ToolRegistry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PartitionRebalanceTest {

    /**
     * One hour in milliseconds, the size of the tumbling window.
     */
    private static final long HOUR = 3_600_000;
    private static final PartitionStateManager.TopicPartition ORDERS_0 = new PartitionStateManager.TopicPartition("orders", 0);

    /**
     * Builds a "meter" agent with a single tumbling(1h) window that emits to "out"; sharing the
     * store lets a later instance restore what an earlier one saved.
     */
    private static StreamAgentInstance instance(InMemoryStateStore store) {
        AgentDefinition def = new AgentDefinition();
        def.setName("meter");
        StreamAgentLoader loader = new StreamAgentLoader(store);
        var pipeline = loader.buildPipeline(loader.loadStreamConfig(Map.of("operators",
                List.of(Map.of("type", "window", "spec", "tumbling(1h)")))), "meter");
        return new StreamAgentInstance(def, pipeline, store, new ToolGateway(new ToolRegistry(), new RbacManager()), "out");
    }

    /**
     * Every event uses key "k", so all events in the same hour share one window.
     */
    private static StreamEvent event(String id, int partition, long ts) {
        return StreamEvent.builder().id(id).topic("orders").type("order").key("k").partition(partition)
                .timestampEpochMillis(ts).build();
    }

    @Test
    void openWindowsMoveWithTheirPartitionOnRebalance() {
        InMemoryStateStore store = new InMemoryStateStore();
        // Rounds down to the start of the current hour: with a time of 10,000,000, 10,000,000 /
        // 3,600,000 = 2, times 3,600,000 gives 7,200,000; start + 1 and start + 2 then share a
        // window, and start + HOUR falls in the next.
        long start = System.currentTimeMillis() / HOUR * HOUR;

        StreamAgentInstance first = instance(store);
        first.onPartitionsAssigned(List.of(ORDERS_0));
        first.processEvent(event("e1", 0, start + 1));
        first.processEvent(event("e2", 0, start + 2));
        // Revoking must hand off the open window holding e1 and e2 and leave no owned partitions.
        first.onPartitionsRevoked(List.of(ORDERS_0));
        assertTrue(first.partitionStateManager().ownedPartitions().isEmpty());
        first.close();

        StreamAgentInstance second = instance(store);
        second.setKeyPartitioner(new LocalKeyPartitioner(2));
        // With shard ownership enforced, an event on partition 5, which was not assigned here, is
        // skipped and counted.
        second.setEnforceShardOwnership(true);
        second.onPartitionsAssigned(List.of(ORDERS_0));
        assertTrue(second.processEvent(event("foreign", 5, start + HOUR)).isEmpty());
        assertEquals(1, second.getForeignShardSkips());

        // An event in the next hour closes the window restored from the first instance, and its
        // payload reports eventCount 2 for e1 and e2.
        List<AgentAction> fired = second.processEvent(event("e3", 0, start + HOUR));
        assertEquals(1, fired.size(), "the restored window closes");
        String payload = (String) ((Map<?, ?>) fired.get(0).parameters().get("data")).get("payload");
        assertTrue(payload.contains("\"eventCount\":2"), payload);
        second.close();
    }

    @Test
    void windowOfAKeyWithASlashIsRestored() {
        InMemoryStateStore store = new InMemoryStateStore();
        long start = System.currentTimeMillis() / HOUR * HOUR;
        StreamAgentInstance first = instance(store);
        first.onPartitionsAssigned(List.of(ORDERS_0));
        // The key "eu/de" contains a slash, and the window must still be restored under it on the
        // next assignment.
        first.processEvent(StreamEvent.builder().id("e1").topic("orders").type("order").key("eu/de").partition(0)
                .timestampEpochMillis(start + 1).build());
        first.onPartitionsRevoked(List.of(ORDERS_0));
        first.close();

        StreamAgentInstance second = instance(store);
        second.onPartitionsAssigned(List.of(ORDERS_0));
        assertEquals(1, second.getActiveWindowCount());
        second.close();
    }

    @Test
    void keyRemovedAfterAFlushIsNotRestoredOnTheNextAssignment() {
        // Drives PartitionStateManager directly: put, revoke and reassign, remove, then revoke and
        // reassign again; the removal must hold, so no keys come back.
        PartitionStateManager psm = new PartitionStateManager("meter", new InMemoryStateStore());
        psm.onPartitionsAssigned(List.of(ORDERS_0));
        psm.putState("orders", 0, "window/k/1", 2);
        psm.onPartitionsRevoked(List.of(ORDERS_0));
        psm.onPartitionsAssigned(List.of(ORDERS_0));
        // The next revoke must record this removal instead of leaving the earlier saved copy to be
        // restored.
        psm.removeState("orders", 0, "window/k/1");
        psm.onPartitionsRevoked(List.of(ORDERS_0));
        psm.onPartitionsAssigned(List.of(ORDERS_0));
        assertTrue(psm.stateKeys("orders", 0).isEmpty());
    }
}
