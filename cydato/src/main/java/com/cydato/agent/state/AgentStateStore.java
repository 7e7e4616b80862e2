package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Per-agent state: the last processed-event checkpoint and a key/value memory. */
public interface AgentStateStore {

    /** Memory key under which the failover fencing token is kept. */
    String FENCING_TOKEN_KEY = "__fencing_token";

    void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> actions);

    Optional<AgentCheckpoint> getCheckpoint(String agentName);

    /** The agent's memory, or null when it has none. */
    Map<String, Object> getMemory(String agentName);

    void putMemory(String agentName, String key, Object value);

    void clearMemory(String agentName);

    AgentStateSnapshot snapshot();

    void restore(AgentStateSnapshot snapshot);

    /** Takes the next, strictly higher fencing token for the agent (kept in its memory). */
    default long acquireFencingToken(String agentName) {
        synchronized (this) {
            long next = currentFencingToken(agentName) + 1;
            putMemory(agentName, FENCING_TOKEN_KEY, next);
            return next;
        }
    }

    /** The agent's current fencing token, 0 if none was ever acquired. */
    default long currentFencingToken(String agentName) {
        Map<String, Object> memory = getMemory(agentName);
        Object token = memory != null ? memory.get(FENCING_TOKEN_KEY) : null;
        return token instanceof Number n ? n.longValue() : 0L;
    }

    default void close() {
    }
}
