/*
 * Four kinds of state change, as a sealed set: a checkpoint, a memory put and a memory clear, each
 * naming its agent, and a restore that carries a whole snapshot.
 */
package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;

import java.util.List;

/** A state change replicated through the agent-state log. */
public sealed interface AgentStateCommand {

    record Checkpoint(String agentName, String lastEventId, long lastOffset, List<AgentAction> actions)
            implements AgentStateCommand {}

    record PutMemory(String agentName, String key, Object value) implements AgentStateCommand {}

    record ClearMemory(String agentName) implements AgentStateCommand {}

    record Restore(AgentStateSnapshot snapshot) implements AgentStateCommand {}
}
