package com.cydato.agent.metrics;

import com.cydato.agent.trigger.TriggerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Per-agent processing counters of the agent runtime. */
public class AgentRuntimeMetrics {

    private final Map<String, AtomicLong> succeeded = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failed = new ConcurrentHashMap<>();
    private volatile TriggerManager triggerManager;

    /** Links the trigger manager whose agents these metrics describe. */
    public void registerTriggerManager(TriggerManager triggerManager) {
        this.triggerManager = triggerManager;
    }

    /** Counts one processed event of the agent, successful or not. */
    public void recordAgentProcessing(String agentName, boolean success) {
        (success ? succeeded : failed).computeIfAbsent(agentName, k -> new AtomicLong()).incrementAndGet();
    }

    public long getProcessed(String agentName) {
        AtomicLong c = succeeded.get(agentName);
        return c != null ? c.get() : 0;
    }

    public long getFailed(String agentName) {
        AtomicLong c = failed.get(agentName);
        return c != null ? c.get() : 0;
    }

    public TriggerManager getTriggerManager() {
        return triggerManager;
    }
}
