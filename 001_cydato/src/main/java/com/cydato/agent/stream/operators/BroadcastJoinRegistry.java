package com.cydato.agent.stream.operators;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-wide index of live broadcast join operators by agent and operator name, for API reloads. */
public final class BroadcastJoinRegistry {

    private static final BroadcastJoinRegistry INSTANCE = new BroadcastJoinRegistry();

    private final Map<String, Map<String, BroadcastJoinOperator>> byAgent = new ConcurrentHashMap<>();

    public static BroadcastJoinRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String agentId, BroadcastJoinOperator operator) {
        byAgent.computeIfAbsent(agentId, k -> new ConcurrentHashMap<>()).put(operator.name(), operator);
    }

    public void unregister(String agentId, String name) {
        Map<String, BroadcastJoinOperator> ops = byAgent.get(agentId);
        if (ops != null) {
            ops.remove(name);
            if (ops.isEmpty()) byAgent.remove(agentId, ops);
        }
    }

    /** The agent's operators by name; empty when none. */
    public Map<String, BroadcastJoinOperator> forAgent(String agentId) {
        Map<String, BroadcastJoinOperator> ops = byAgent.get(agentId);
        return ops != null ? Map.copyOf(ops) : Map.of();
    }
}
