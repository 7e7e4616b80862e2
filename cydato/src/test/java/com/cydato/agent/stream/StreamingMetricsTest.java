/*
 * Registers a streaming agent with an empty pipeline and a state backend, runs one event through
 * reason, and reads the agent's entry in the global metrics registry. Shutdown must drop the
 * entry, because the registry is process-wide and outlives the engine.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cydato.agent.stream.metrics.StreamingMetricsRegistry;
import com.cydato.agent.stream.state.InMemoryStateBackend;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamingMetricsTest {

    @Test
    void streamingAgentPublishesItsMetricsWhileRegistered() {
        StreamReasoningEngine engine = new StreamReasoningEngine();
        engine.registerPipeline("metered", new StreamOperators.StreamPipeline(List.of()), "out");
        engine.registerStateBackend("metered", new InMemoryStateBackend());
        AgentDefinition def = new AgentDefinition();
        def.setName("metered");
        // reason reads the event from the context under CTX_STREAM_EVENT, and the agent name set
        // on the definition matches the registered pipeline.
        engine.reason(def, Map.of(StreamReasoningEngine.CTX_STREAM_EVENT,
                StreamEvent.builder().topic("in").type("t").build()));

        StreamingMetricsRegistry.Snapshot snap = StreamingMetricsRegistry.global().snapshot("metered");
        assertEquals(1, snap.eventsProcessed());
        // After one event on a fresh backend, the checkpoint lag reads -1.
        assertEquals(-1, snap.checkpointLagMillis());
        engine.shutdown();
        assertFalse(StreamingMetricsRegistry.global().snapshotAll().containsKey("metered"));
    }
}
