/*
 * Checks that GeoAgentCoordinator, with an active-passive GeoReplicationManager, moves an agent to
 * its standby region when the primary region goes silent and moves it back on recovery. The
 * registry is built for eu with nodes in eu and us, and us is set as primary, so an agent deployed
 * through the coordinator starts active in us with one replica in standby. No heartbeats are sent,
 * so within the wait the primary switches to eu. onPrimaryRegionRecovered then returns both the
 * registry and the agent to us.
 */
package com.cydato.agent.standby;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.common.event.EventConsumer;
import com.cydato.common.model.AgentDefinition;
import com.cydato.core.geo.GeoReplicationConfig;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationMode;
import com.cydato.core.geo.RegionRegistry;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.ToolRegistry;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoAgentCoordinatorTest {

    /**
     * A consumer that never delivers events.
     */
    private static final EventConsumer NO_EVENTS = new EventConsumer() {
        @Override public void subscribe(String topic, EventHandler handler) { }
        @Override public void unsubscribe(String topic) { }
    };

    @Test
    void failoverMovesThePrimaryRegionAndRecoveryMovesItBack(@TempDir Path dir) throws Exception {
        RegionRegistry regions = new RegionRegistry("eu");
        regions.registerNode("n1", "eu", "localhost", 9001);
        regions.registerNode("n2", "us", "localhost", 9002);
        // us starts as primary, but nothing in this test sends heartbeats for it.
        regions.setPrimaryRegion("us");
        AgentDefinition def = new AgentDefinition();
        def.setName("sensor");
        InMemoryStateStore state = new InMemoryStateStore();
        AgentInstance instance = new AgentInstance(def, new RuleBasedReasoningEngine(),
                new ToolGateway(new ToolRegistry(), new RbacManager()), state);

        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64)) {
            // The manager is built with the disabled config, and ACTIVE_PASSIVE mode is then set
            // on it explicitly.
            GeoReplicationManager geo = new GeoReplicationManager(log, regions, GeoReplicationConfig.disabled());
            geo.setMode(GeoReplicationMode.ACTIVE_PASSIVE);
            // The standby config uses 20 ms and 150 ms durations so a silent primary is noticed
            // well inside the five-second wait below.
            GeoAgentCoordinator coordinator = GeoAgentCoordinator.builder().regionRegistry(regions)
                    .geoReplicationManager(geo).stateStore(state).triggerManager(new TriggerManager(NO_EVENTS))
                    .standbyConfig(new StandbyAgentConfig(1, Duration.ofMillis(20), Duration.ofMillis(150),
                            StandbyAgentConfig.StateReplicationMode.ASYNC, false,
                            StandbyAgentConfig.PromotionStrategy.CLOSEST_REGION))
                    .build();
            try {
                // Deploying makes the agent active in the primary region, us, with its one replica
                // in standby.
                coordinator.deployAgent("sensor", instance);
                var status = coordinator.getStatus().get("sensor");
                assertEquals("us", status.activeRegion());
                assertEquals(StandbyState.STANDBY, status.replicas().get(0).state());

                // Poll until the primary becomes eu, capped at 5 s so a missing failover fails the
                // assertion instead of hanging.
                long deadline = System.currentTimeMillis() + 5_000;
                while (!"eu".equals(regions.getPrimaryRegion().getRegionId()) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
                assertEquals("eu", regions.getPrimaryRegion().getRegionId(), "the standby took over");
                assertEquals("eu", coordinator.getStatus().get("sensor").activeRegion());

                // The effect is checked at once with no wait, so the move back to us happens
                // inside this call.
                coordinator.onPrimaryRegionRecovered("us");
                assertEquals("us", regions.getPrimaryRegion().getRegionId());
                status = coordinator.getStatus().get("sensor");
                assertEquals("us", status.activeRegion());
                assertEquals(StandbyState.STANDBY, status.replicas().get(0).state());
            } finally {
                // close and shutdown run in finally so background work stops even when an
                // assertion fails.
                coordinator.close();
                geo.shutdown();
            }
        }
    }
}
