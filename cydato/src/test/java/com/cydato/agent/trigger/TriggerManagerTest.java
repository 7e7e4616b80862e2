/*
 * Tests that TriggerManager subscribes a registered agent to its trigger topics through an
 * EventConsumer. Each event is passed to the agent's rule engine, and any resulting actions go to
 * the executor. Metrics, the event journal and the agent's checkpoint are updated as events are
 * processed. The fake consumer keeps each topic's handler in a map, so tests can push events
 * directly and see subscriptions. Results may arrive after onEvent returns, so the first test
 * polls the processed count before asserting.
 */
package com.cydato.agent.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.metrics.AgentRuntimeMetrics;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.replay.EventJournal;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.ToolRegistry;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TriggerManagerTest {

    @Test
    void triggeredAgentReasonsActsAndCheckpoints() throws Exception {
        Map<String, EventConsumer.EventHandler> topics = new ConcurrentHashMap<>();
        EventConsumer consumer = recordingConsumer(topics);
        AgentDefinition def = fraudOnPayments();
        RuleBasedReasoningEngine rules = new RuleBasedReasoningEngine();
        // The rule is named like the agent. It matches only events whose type is payment and emits
        // to "alerts", so of e1 and e2 only e1 qualifies.
        rules.addJsonRule("fraud", "event_type == payment", "emit", "alerts");
        InMemoryStateStore state = new InMemoryStateStore();
        AgentInstance agent = new AgentInstance(def, rules,
                new ToolGateway(new ToolRegistry(), new RbacManager()), state);

        List<AgentAction> executed = new CopyOnWriteArrayList<>();
        TriggerManager manager = new TriggerManager(consumer);
        AgentRuntimeMetrics metrics = new AgentRuntimeMetrics();
        EventJournal journal = new EventJournal(10);
        manager.setMetrics(metrics);
        manager.setEventJournal(journal);
        // The executor ignores the agent name and collects every action list it receives.
        manager.setActionExecutor((name, actions) -> executed.addAll(actions));
        try {
            // Registering subscribes the agent to "payments", which puts the handler in the map.
            // The topics.get calls below need this to have happened first.
            manager.registerAgent(agent);
            topics.get("payments").onEvent(StreamEvent.builder().id("e1").topic("payments").type("payment")
                    .offset(41).payload("{\"amount\":5}".getBytes(StandardCharsets.UTF_8)).build());
            topics.get("payments").onEvent(StreamEvent.builder().id("e2").topic("payments").type("refund")
                    .offset(42).payload("{}".getBytes(StandardCharsets.UTF_8)).build());

            // Waits for up to ten seconds until both events are counted. If the deadline passes,
            // the assertions below fail instead of the test hanging.
            long deadline = System.currentTimeMillis() + 10_000;
            while (metrics.getProcessed("fraud") < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20);

            assertEquals(1, executed.size(), "only the payment matches the rule");
            assertEquals("emit_event", executed.get(0).type());
            assertEquals("alerts", executed.get(0).target());
            // The checkpoint holds the offset of the last processed event, 42 from the refund,
            // even though that event produced no action.
            assertEquals(42, state.getCheckpoint("fraud").orElseThrow().lastOffset());
            // Both events are journaled, matched or not, and a capacity of 10 holds both.
            assertEquals(2, journal.entries("fraud").size());
            assertTrue(manager.checkHealth().healthy());
        } finally {
            // Closing in finally shuts the manager down even when an assertion fails.
            manager.close();
        }
    }

    @Test
    void restartedAgentIsSubscribedToItsTriggersAgain() {
        Map<String, EventConsumer.EventHandler> topics = new ConcurrentHashMap<>();
        EventConsumer consumer = recordingConsumer(topics);
        AgentDefinition def = fraudOnPayments();
        TriggerManager manager = new TriggerManager(consumer);
        try {
            manager.registerAgent(new AgentInstance(def, new RuleBasedReasoningEngine(),
                    new ToolGateway(new ToolRegistry(), new RbacManager()), new InMemoryStateStore()));
            // The topic map holding "payments" after the restart shows that the restart leaves the
            // agent subscribed.
            assertTrue(manager.restartAgent("fraud"));
            assertTrue(topics.containsKey("payments"), "the restarted agent gets its topic's events");
        } finally {
            manager.close();
        }
    }

    /**
     * Subscribing again to the same topic replaces its handler, and unsubscribing removes it. The
     * map is the fake's only state.
     */
    private static EventConsumer recordingConsumer(Map<String, EventConsumer.EventHandler> topics) {
        return new EventConsumer() {
            @Override public void subscribe(String topic, EventHandler handler) { topics.put(topic, handler); }
            @Override public void unsubscribe(String topic) { topics.remove(topic); }
        };
    }

    /**
     * Builds agent "fraud" with a single trigger on "payments", matching the keys both tests look
     * up.
     */
    private static AgentDefinition fraudOnPayments() {
        AgentDefinition def = new AgentDefinition();
        def.setName("fraud");
        AgentDefinition.TriggerConfig trigger = new AgentDefinition.TriggerConfig();
        trigger.setTopic("payments");
        def.setTriggers(List.of(trigger));
        return def;
    }
}
