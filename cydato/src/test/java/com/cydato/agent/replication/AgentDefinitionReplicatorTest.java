/*
 * Checks two AgentDefinitionReplicator instances, for regions eu and us, that share one
 * DirectIOSegmentedLog. Polling must deliver only changes published by the other region, while
 * replay returns every event in the topic, the replicator's own included. eu creates an agent, us
 * replays and polls while both publish, and each side's callback collects the DefinitionEvents it
 * gets.
 */
package com.cydato.agent.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.core.storage.DirectIOSegmentedLog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentDefinitionReplicatorTest {

    @Test
    void remoteRegionReceivesOnlyForeignChangesAndReplaysAll(@TempDir Path dir) throws Exception {
        // Both replicators write to one log, so each sees the other's events; try-with-resources
        // closes them before the log.
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64);
             AgentDefinitionReplicator eu = new AgentDefinitionReplicator(log, "eu");
             AgentDefinitionReplicator us = new AgentDefinitionReplicator(log, "us")) {
            eu.createTopicIfNeeded();
            eu.publishCreated("fraud", Map.of("name", "fraud", "instances", 1));

            List<AgentDefinitionReplicator.DefinitionEvent> seenInUs = new CopyOnWriteArrayList<>();
            us.setOnDefinitionReceived(seenInUs::add);
            // replay returns how many events it passed to the callback; only eu's created event
            // exists so far.
            assertEquals(1, us.replay());
            us.startPolling(1);

            // us must not receive its own scaled event, so its list ends with created from replay
            // and deleted from polling.
            us.publishScaled("fraud", 3);
            eu.publishDeleted("fraud");
            long deadline = System.currentTimeMillis() + 5_000;
            while (seenInUs.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // The extra 1.2 s after the loop gives a wrongly delivered third event time to arrive,
            // which the exact list check would then catch.
            Thread.sleep(1_200);

            assertEquals(List.of("agent.created", "agent.deleted"),
                    seenInUs.stream().map(AgentDefinitionReplicator.DefinitionEvent::type).toList());
            assertEquals("eu", seenInUs.get(1).sourceRegion());
            assertEquals(Map.of("name", "fraud", "instances", 1), seenInUs.get(0).payload());

            List<AgentDefinitionReplicator.DefinitionEvent> cold = new CopyOnWriteArrayList<>();
            eu.setOnDefinitionReceived(cold::add);
            // Replay on eu returns all three events, including us's scaled change with instances 3
            // at index 1.
            assertEquals(3, eu.replay());
            assertEquals(3, cold.get(1).payload().get("instances"));
        }
    }
}
