package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;

import java.time.Instant;
import java.util.List;

/** The last event an agent fully processed, with the actions it took. */
public record AgentCheckpoint(String agentName, String lastEventId, long lastOffset,
                              List<AgentAction> lastActions, Instant timestamp) {

    public static AgentCheckpoint of(String agentName, String lastEventId, long lastOffset, List<AgentAction> actions) {
        return new AgentCheckpoint(agentName, lastEventId, lastOffset,
                actions != null ? List.copyOf(actions) : List.of(), Instant.now());
    }
}
