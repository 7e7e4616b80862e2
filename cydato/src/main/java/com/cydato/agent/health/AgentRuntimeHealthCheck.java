/*
 * Builds a health report by checking each configured agent name against the trigger manager, then
 * the LLM engine's circuit breaker and the state store's replication leadership, collecting one
 * message per problem found. The report is healthy only when no message was collected. It also
 * carries the configured agent count and the trigger manager's dropped-event count.
 */
package com.cydato.agent.health;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.state.DistributedAgentStateStore;
import com.cydato.agent.trigger.TriggerManager;

import java.util.ArrayList;
import java.util.List;

/** Health of the agent runtime: registered agents, LLM circuit breaker and state store. */
public class AgentRuntimeHealthCheck {

    private final TriggerManager triggerManager;
    private final DistributedAgentStateStore stateStore;
    private final LlmReasoningEngine llmEngine;
    private final List<String> agentNames;

    public AgentRuntimeHealthCheck(TriggerManager triggerManager, DistributedAgentStateStore stateStore,
                                   LlmReasoningEngine llmEngine, List<String> agentNames) {
        this.triggerManager = triggerManager;
        this.stateStore = stateStore;
        this.llmEngine = llmEngine;
        // Snapshot of the names, so later changes to the caller's list do not change what is
        // checked.
        this.agentNames = List.copyOf(agentNames);
    }

    /** Checks each known agent is still registered, the LLM breaker is closed and the store is usable. */
    public HealthReport check() {
        List<String> problems = new ArrayList<>();
        for (String name : agentNames) {
            AgentInstance agent = triggerManager.getAgent(name);
            if (agent == null) problems.add("agent '" + name + "' is not registered");
        }
        // A null engine here, or a null store below, skips that check.
        if (llmEngine != null && llmEngine.isCircuitBreakerOpen()) {
            problems.add("LLM circuit breaker is open (" + llmEngine.getConsecutiveFailures() + " consecutive failures)");
        }
        // Leadership is only checked when replication is on; with replication off, a non-leader
        // store is not a problem.
        if (stateStore != null && stateStore.getConfig().isReplicationEnabled() && !stateStore.isLeader()) {
            problems.add("state store is not the replication leader");
        }
        return new HealthReport(problems.isEmpty(), agentNames.size(), triggerManager.getDroppedEventCount(),
                List.copyOf(problems));
    }

    public record HealthReport(boolean healthy, int agentCount, long droppedEvents, List<String> problems) {}
}
