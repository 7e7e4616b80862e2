/*
 * Checks that StandbyAgentManager promotes a standby when the active region stops heartbeating,
 * and records a fencing token in the state store. One heartbeat from us makes us the active
 * region, and then none follow. Within the wait eu becomes active, the first replica turns ACTIVE,
 * one promotion is counted and the token for the agent is 1.
 */
package com.cydato.agent.standby;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.common.event.EventConsumer;
import com.cydato.core.geo.RegionRegistry;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StandbyAgentManagerTest {

    private static final EventConsumer NO_EVENTS = new EventConsumer() {
        @Override public void subscribe(String topic, EventHandler handler) { }
        @Override public void unsubscribe(String topic) { }
    };

    @Test
    void standbyTakesOverWithFencingTokenWhenPrimaryGoesSilent() throws Exception {
        InMemoryStateStore state = new InMemoryStateStore();
        // The short 20 ms and 150 ms durations let failover happen inside the five-second wait.
        StandbyAgentManager manager = new StandbyAgentManager(new RegionRegistry("eu"), state,
                new TriggerManager(NO_EVENTS), new StandbyAgentConfig(1, Duration.ofMillis(20),
                Duration.ofMillis(150), StandbyAgentConfig.StateReplicationMode.ASYNC, true,
                StandbyAgentConfig.PromotionStrategy.CLOSEST_REGION));
        try {
            manager.registerStandbyReplica("sensor", "us");
            manager.onHeartbeatReceived("sensor", "us", 10);
            assertEquals("us", manager.getActiveRegion("sensor"));

            // Poll until eu is active, capped at 5 s so a missing promotion fails the assertion
            // instead of hanging.
            long deadline = System.currentTimeMillis() + 5_000;
            while (!"eu".equals(manager.getActiveRegion("sensor")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("eu", manager.getActiveRegion("sensor"));
            assertEquals(StandbyState.ACTIVE, manager.getReplicas("sensor").get(0).getState());
            // The token is 1 after the single promotion counted on the next line.
            assertEquals(1, state.currentFencingToken("sensor"));
            assertEquals(1, manager.getTotalPromotions());
        } finally {
            manager.close();
        }
    }
}
