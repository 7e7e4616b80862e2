package com.cydato.agent.stream;

import com.cydato.agent.state.AgentStateStore;
import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Broadcast state: events of a broadcast topic (rules, reference data) update named key/value
 * maps that every other event can read. The maps are kept in the agent's state store memory, so
 * they survive with the agent's state.
 */
public final class BroadcastState {

    private BroadcastState() {}

    /** Names one broadcast map. */
    public record BroadcastStateDescriptor<K, V>(String name) {}

    /** Read access to the broadcast maps, given to regular events. */
    public interface ReadOnlyContext {
        <K, V> Map<K, V> getBroadcastState(BroadcastStateDescriptor<K, V> descriptor);
    }

    /** Write access to the broadcast maps, given to broadcast events. */
    public interface Context extends ReadOnlyContext {
    }

    /** User logic: regular events read the broadcast state, broadcast events update it. */
    public interface BroadcastProcessFunction {
        List<StreamEvent> processElement(StreamEvent event, ReadOnlyContext ctx);

        void processBroadcastElement(StreamEvent event, Context ctx);
    }

    /** Routes broadcast-topic events to state updates and all other events to processing. */
    public static final class BroadcastOperator implements StreamOperators.StreamOperator {

        private static final String MEMORY_PREFIX = "__broadcast/";

        private final String broadcastTopic;
        private final BroadcastProcessFunction processFunction;
        private final AgentStateStore stateStore;
        private final String agentName;
        private final Map<String, Map<Object, Object>> states = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public BroadcastOperator(String broadcastTopic, BroadcastProcessFunction processFunction,
                                 AgentStateStore stateStore, String agentName,
                                 List<BroadcastStateDescriptor<?, ?>> descriptors) {
            this.broadcastTopic = Objects.requireNonNull(broadcastTopic, "broadcastTopic");
            this.processFunction = Objects.requireNonNull(processFunction, "processFunction");
            this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
            this.agentName = Objects.requireNonNull(agentName, "agentName");
            Map<String, Object> memory = stateStore.getMemory(agentName);
            for (BroadcastStateDescriptor<?, ?> d : descriptors) {
                Map<Object, Object> map = new ConcurrentHashMap<>();
                if (memory != null && memory.get(MEMORY_PREFIX + d.name()) instanceof Map<?, ?> saved) {
                    map.putAll((Map<Object, Object>) saved);
                }
                states.put(d.name(), map);
            }
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            if (broadcastTopic.equals(event.getTopic())) {
                processFunction.processBroadcastElement(event, new StateContext());
                states.forEach((name, map) -> stateStore.putMemory(agentName, MEMORY_PREFIX + name, Map.copyOf(map)));
                return List.of();
            }
            return processFunction.processElement(event, new StateContext());
        }

        private final class StateContext implements Context {
            @Override
            @SuppressWarnings("unchecked")
            public <K, V> Map<K, V> getBroadcastState(BroadcastStateDescriptor<K, V> descriptor) {
                Map<Object, Object> map = states.get(descriptor.name());
                if (map == null) throw new IllegalArgumentException("Unknown broadcast state: " + descriptor.name());
                return (Map<K, V>) map;
            }
        }
    }
}
