/*
 * Checks the leader path of DistributedAgentStateStore with two peers, one that accepts entries
 * and one whose transport always fails. With three members, the leader and the reachable follower
 * form a majority, so both writes commit and are shipped. It also checks the JSON command in each
 * shipped entry, that reapplying an already applied index changes nothing, and that writes fail
 * after stepping down.
 */
package com.cydato.agent.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.replication.RaftLogEntry;
import com.cydato.core.replication.RaftTransport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DistributedAgentStateStoreTest {

    @Test
    void leaderCommitsOnMajorityAndShipsTheCommandToFollowers() throws Exception {
        List<RaftLogEntry> shipped = new CopyOnWriteArrayList<>();
        // The follower records every entry it receives and answers success in the leader's term.
        RaftTransport follower = (peer, term, leader, prevIndex, prevTerm, entries, commit) -> {
            shipped.addAll(entries);
            return CompletableFuture.completedFuture(new RaftTransport.AppendEntriesResponse(term, true, commit));
        };
        // The partitioned peer fails every call with an IOException.
        RaftTransport partitioned = (peer, term, leader, prevIndex, prevTerm, entries, commit) ->
                CompletableFuture.failedFuture(new java.io.IOException("unreachable"));

        DistributedAgentStateStore store = new DistributedAgentStateStore(
                new AgentStateReplicationConfig(3, 0, 1_000, false));
        try {
            store.addPeer("p1", follower);
            store.addPeer("p2", partitioned);
            // Leader in term 4, so the first shipped entry has term 4 and index 0.
            store.becomeLeader(4);
            store.putMemory("agent", "k", "v");
            store.checkpoint("agent", StreamEvent.builder().id("e7").topic("t").type("x").offset(7).build(), List.of());

            assertEquals("v", store.getMemory("agent").get("k"));
            assertEquals(7L, store.getResumeOffsets().get("agent"));
            // Two entries: one for putMemory, one for checkpoint.
            assertEquals(2, shipped.size());
            RaftLogEntry first = shipped.get(0);
            assertEquals(4, first.term());
            assertEquals(0, first.index());
            @SuppressWarnings("unchecked")
            Map<String, Object> command = new ObjectMapper().readValue(first.events().get(0).getPayload(), Map.class);
            assertEquals(Map.of("version", 1, "type", "PutMemory", "agentName", "agent", "key", "k", "value", "v"), command);

            // A re-delivered log entry is not applied twice.
            store.getStateMachine().apply(0, 4, new AgentStateCommand.PutMemory("agent", "k", "stale"));
            assertEquals("v", store.getMemory("agent").get("k"));

            store.stepDown();
            assertThrows(DistributedAgentStateStore.AgentStateReplicationException.class,
                    () -> store.putMemory("agent", "k", "w"));
            // Still 2 commits: the write refused after stepDown was not counted.
            assertEquals(2, store.getTotalCommandsCommitted());
        } finally {
            store.close();
        }
    }
}
