/*
 * Keeps, per agent id, the live broadcast join operators keyed by operator name. Agent entries are
 * created on first registration and dropped when their last operator is removed.
 */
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
        // compute creates the inner map atomically; registering a second operator with the same
        // name replaces the first.
        byAgent.compute(agentId, (k, ops) -> {
            Map<String, BroadcastJoinOperator> m = ops != null ? ops : new ConcurrentHashMap<>();
            m.put(operator.name(), operator);
            return m;
        });
    }

    public void unregister(String agentId, String name) {
        byAgent.computeIfPresent(agentId, (k, ops) -> {
            ops.remove(name);
            // Returning null removes the agent's entry once it has no operators left.
            return ops.isEmpty() ? null : ops;
        });
    }

    /** The agent's operators by name; empty when none. */
    public Map<String, BroadcastJoinOperator> forAgent(String agentId) {
        Map<String, BroadcastJoinOperator> ops = byAgent.get(agentId);
        // An immutable copy, so later registrations don't change what the caller holds.
        return ops != null ? Map.copyOf(ops) : Map.of();
    }
}
