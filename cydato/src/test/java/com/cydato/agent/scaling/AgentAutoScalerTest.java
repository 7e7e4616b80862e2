/*
 * Checks that AgentAutoScaler raises an agent's instance count when its error rate is high,
 * without going past the configured maximum. Agents whose reasoning always throws are registered
 * with a TriggerManager fed by a consumer that delivers nothing, so each agent's only event is the
 * one processed up front. The scaler passes each new count to the applied callback and records it
 * in getStates.
 */
package com.cydato.agent.scaling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.ToolRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class AgentAutoScalerTest {

    /**
     * A consumer that never delivers, so no events other than the one fed by failingAgent reach
     * the agents.
     */
    private static final EventConsumer NO_EVENTS = new EventConsumer() {
        @Override public void subscribe(String topic, EventHandler handler) { }
        @Override public void unsubscribe(String topic) { }
    };

    /**
     * One event and a throwing engine leave the agent with one error out of one event, a 100%
     * error rate.
     */
    private static AgentInstance failingAgent(String name) {
        AgentDefinition def = new AgentDefinition();
        def.setName(name);
        AgentInstance agent = new AgentInstance(def, (definition, context) -> {
            throw new IllegalStateException("model down");
        }, new ToolGateway(new ToolRegistry(), new RbacManager()), new InMemoryStateStore());
        agent.processEvent(StreamEvent.builder().id(name + "-1").topic("in").type("x").build());
        return agent;
    }

    @Test
    void errorRateDoublesInstancesUpToTheMaximum() throws Exception {
        TriggerManager triggers = new TriggerManager(NO_EVENTS);
        triggers.registerAgent(failingAgent("scorer"));
        triggers.registerAgent(failingAgent("capped"));
        Map<String, Integer> applied = new ConcurrentHashMap<>();
        // applied::put records each id and instance count the scaler applies; the trigger manager
        // is closed in finally, after the scaler.
        try (AgentAutoScaler scaler = new AgentAutoScaler(triggers, applied::put)) {
            // Both agents start at one instance; the second value, 3 for scorer and 1 for capped,
            // is the ceiling the assertions check against.
            scaler.register("a1", "scorer", 1, new AgentAutoScaler.AutoScaleConfig(1, 3, 5000, 100, 60_000, 5.0, 0));
            scaler.register("a2", "capped", 1, new AgentAutoScaler.AutoScaleConfig(1, 1, 5000, 100, 60_000, 5.0, 0));
            scaler.start(1);

            long deadline = System.currentTimeMillis() + 5_000;
            while (applied.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // The extra 200 ms gives further evaluations time to run, so the exact map check would
            // catch a second scale step.
            Thread.sleep(200);

            // Only a1 appears: its one instance doubled to 2, while a2, already at its ceiling of
            // 1, produced no callback.
            assertEquals(Map.of("a1", 2), applied);
            var state = scaler.getStates().get("a1");
            assertEquals(2, state.currentInstances);
            assertTrue(state.lastAction.startsWith("scale-up: error rate 100.0%"), state.lastAction);
            assertEquals(1, scaler.getStates().get("a2").currentInstances);
        } finally {
            triggers.close();
        }
    }
}
