package com.cydato.agent.state;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Point-in-time copy of all agents' checkpoints and memories. */
public record AgentStateSnapshot(long version, Map<String, AgentCheckpoint> checkpoints,
                                 Map<String, Map<String, Object>> memories, Instant timestamp) {

    /** Number of distinct agents with a checkpoint or memory. */
    public int agentCount() {
        Set<String> agents = new HashSet<>(checkpoints.keySet());
        agents.addAll(memories.keySet());
        return agents.size();
    }
}
