package com.cydato.agent.stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateCheckpointer;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoning engine for streaming pipelines.
 *
 * It executes a registered {@link StreamOperators.StreamPipeline} against incoming
 * {@link StreamEvent} instances and converts the pipeline output into
 * {@link AgentAction}s.
 *
 * <p>The engine instance should be reused across invocations.
 * Pipelines are registered per-agent and looked up by agent name.
 *
 * <p>The engine expects the context map to contain:
 * <ul>
 *   <li>{@code "__stream_event"} — a {@link StreamEvent} instance</li>
 *   <li>{@code "__stream_pipeline"} — (optional) a {@link StreamOperators.StreamPipeline} override</li>
 * </ul>
 */
public final class StreamReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(StreamReasoningEngine.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /** Context key for the stream event. */
    public static final String CTX_STREAM_EVENT = "__stream_event";

    /** Context key for the pipeline override. */
    public static final String CTX_PIPELINE = "__stream_pipeline";

    /** Context key for the output topic override. */
    public static final String CTX_OUTPUT_TOPIC = "__output_topic";

    /** Registered pipelines, keyed by agent name. */
    private final Map<String, StreamOperators.StreamPipeline> agentPipelines = new HashMap<>();

    /** Default output topics per agent. */
    private final Map<String, String> agentOutputTopics = new HashMap<>();

    /** Default input topics per agent (used for self-loop output-topic fail-safe). */
    private final Map<String, String> agentInputTopics = new HashMap<>();

    /** Warnings already logged, so each is logged only once per agent. */
    private final Set<String> emptyPipelineWarned = ConcurrentHashMap.newKeySet();

    /** Keyed state backends, one per agent. */
    private final Map<String, StateBackend> agentBackends = new HashMap<>();

    /** Checkpointers for each agent's backend. */
    private final Map<String, StateCheckpointer> agentCheckpointers = new HashMap<>();

    /** Events handed to each agent's pipeline, for the streaming metrics registry. */
    private final Map<String, java.util.concurrent.atomic.AtomicLong> eventsProcessed = new ConcurrentHashMap<>();

    // ===========================================================================
    // Registration
    // ===========================================================================

    /**
     * Registers a stream pipeline for a specific agent.
     *
     * @param agentName    the agent identifier
     * @param pipeline     the pipeline to execute
     * @param outputTopic  the default output topic for this agent
     */
    public void registerPipeline(String agentName, StreamOperators.StreamPipeline pipeline, String outputTopic) {
        registerPipeline(agentName, pipeline, outputTopic, null);
    }

    /**
     * Registers a stream pipeline for a specific agent with input topic tracking.
     *
     * @param agentName    the agent identifier
     * @param pipeline     the pipeline to execute
     * @param outputTopic  the default output topic for this agent
     * @param inputTopic   the agent's primary input topic (nullable). Used to fail-safe
     *                     against self-loop misconfigurations at dispatch time.
     */
    public void registerPipeline(String agentName, StreamOperators.StreamPipeline pipeline,
                                  String outputTopic, String inputTopic) {
        Objects.requireNonNull(agentName);
        Objects.requireNonNull(pipeline);
        agentPipelines.put(agentName, pipeline);
        // A null or blank output topic is not stored, so the per-call fallback applies.
        if (outputTopic != null && !outputTopic.isBlank()) {
            agentOutputTopics.put(agentName, outputTopic);
        }
        if (inputTopic != null && !inputTopic.isBlank()) {
            agentInputTopics.put(agentName, inputTopic);
        }
    }

    /**
     * Registers a keyed state backend for an agent and starts its
     * {@link StateCheckpointer}. Replacing a previous backend closes
     * the previous one (and its checkpointer).
     *
     * @param agentName the agent identifier
     * @param backend   the backend to register; must not be null
     */
    public synchronized void registerStateBackend(String agentName, StateBackend backend) {
        Objects.requireNonNull(agentName);
        Objects.requireNonNull(backend);

        // The map entry is replaced before anything is closed. The same instance registered again
        // is left open, and its old checkpointer is overwritten in the map without being closed.
        StateBackend previous = agentBackends.put(agentName, backend);
        if (previous != null && previous != backend) {
            try {
                previous.close();
            } catch (Exception e) {
                log.warn("Closing previous backend for agent {} failed: {}", agentName, e.toString());
            }
            StateCheckpointer prevCk = agentCheckpointers.remove(agentName);
            if (prevCk != null) prevCk.close();
        }

        // A fresh checkpointer is created and started on every registration, including a
        // re-registration of the same backend.
        StateCheckpointer ck = new StateCheckpointer(agentName, backend);
        ck.start();
        agentCheckpointers.put(agentName, ck);
        com.cydato.agent.stream.metrics.StreamingMetricsRegistry.global()
                .register(agentName, () -> metricsSnapshot(agentName, backend, ck));
    }

    /** Live streaming metrics of one agent for {@link com.cydato.agent.stream.metrics.StreamingMetricsRegistry}. */
    private com.cydato.agent.stream.metrics.StreamingMetricsRegistry.Snapshot metricsSnapshot(
            String agentName, StateBackend backend, StateCheckpointer ck) {
        long watermark = 0L;
        long late = 0L;
        StreamOperators.StreamPipeline pipeline = agentPipelines.get(agentName);
        if (pipeline != null) {
            for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                if (op instanceof StreamOperators.WindowOperator wo) {
                    watermark = Math.max(watermark, wo.engine().currentWatermark());
                    if (wo.engine().getLateEventRouter() != null) {
                        late += wo.engine().getLateEventRouter().lateRoutedCount(agentName);
                    }
                }
            }
        }
        java.util.concurrent.atomic.AtomicLong processed = eventsProcessed.get(agentName);
        return new com.cydato.agent.stream.metrics.StreamingMetricsRegistry.Snapshot(agentName,
                backend.hotSizeBytes(), backend.coldSizeBytes(), ck.snapshotLagMillis(), watermark,
                processed != null ? processed.get() : 0L, late, 1);
    }

    /**
     * Returns the registered backend for {@code agentName}, or null.
     */
    public StateBackend getStateBackend(String agentName) {
        return agentBackends.get(agentName);
    }

    /**
     * Returns the registered checkpointer for {@code agentName}, or null.
     */
    public StateCheckpointer getStateCheckpointer(String agentName) {
        return agentCheckpointers.get(agentName);
    }

    /**
     * Flushes every {@link StreamOperators.WindowOperator} in each registered pipeline.
     *
     * @return total events emitted as window output across all pipelines
     */
    public synchronized int flushAllWindows() {
        // Only operators directly in each pipeline's operator list are checked. A failing flush is
        // logged, the walk continues, and its count is excluded from the total.
        int total = 0;
        for (Map.Entry<String, StreamOperators.StreamPipeline> entry : agentPipelines.entrySet()) {
            StreamOperators.StreamPipeline pipeline = entry.getValue();
            if (pipeline == null) continue;
            // Walk operators looking for WindowOperator instances.
            for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                if (op instanceof StreamOperators.WindowOperator wo) {
                    try {
                        total += wo.engine().flushAll();
                    } catch (Exception e) {
                        log.warn("flushAllWindows: pipeline={} window flush failed: {}",
                                entry.getKey(), e.getMessage());
                    }
                }
            }
        }
        return total;
    }

    /**
     * Closes every registered backend and checkpointer.
     */
    public synchronized void shutdown() {
        // Checkpointers close before the backends they work on. One failing close does not stop
        // the rest.
        for (StateCheckpointer ck : agentCheckpointers.values()) {
            try { ck.close(); } catch (Exception e) {
                log.warn("Closing checkpointer failed: {}", e.toString());
            }
        }
        agentCheckpointers.clear();
        agentBackends.keySet().forEach(com.cydato.agent.stream.metrics.StreamingMetricsRegistry.global()::unregister);
        for (Map.Entry<String, StateBackend> e : agentBackends.entrySet()) {
            try { e.getValue().close(); } catch (Exception ex) {
                log.warn("Closing backend for agent {} failed: {}", e.getKey(), ex.toString());
            }
        }
        agentBackends.clear();
    }

    // ===========================================================================
    // ReasoningEngine implementation
    // ===========================================================================

    /**
     * Executes the streaming pipeline for the current event.
     *
     * <p>Extracts the StreamEvent from the context, processes it through
     * the registered pipeline, and converts each output event into an
     * emit-event action.
     */
    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();

        // Extract the stream event from context
        StreamEvent event = extractStreamEvent(context);
        // With no event, the result has no actions and confidence 0.0.
        if (event == null) {
            log.warn("StreamReasoningEngine: no StreamEvent in context for agent '{}'", agentName);
            return new ReasoningResult(
                    "No stream event in context",
                    List.of(), List.of(), 0.0
            );
        }

        // Determine which pipeline to use
        StreamOperators.StreamPipeline pipeline = agentPipelines.get(agentName);
        if (pipeline == null) {
            // Check context for override
            Object pipelineObj = context.get(CTX_PIPELINE);
            if (pipelineObj instanceof StreamOperators.StreamPipeline p) {
                pipeline = p;
            }
        }

        if (pipeline == null) {
            log.warn("StreamReasoningEngine: no pipeline for agent '{}'", agentName);
            return new ReasoningResult(
                    "No stream pipeline configured",
                    List.of(), List.of(), 0.0
            );
        }

        // Execute pipeline
        eventsProcessed.computeIfAbsent(agentName, k -> new java.util.concurrent.atomic.AtomicLong()).incrementAndGet();
        long startNanos = System.nanoTime();
        List<StreamEvent> outputs;
        try {
            // A pipeline exception becomes a 0.0-confidence result with no actions, not a thrown
            // error.
            outputs = pipeline.execute(event);
        } catch (Exception e) {
            log.error("Pipeline execution failed for agent '{}'", agentName, e);
            return new ReasoningResult(
                    "Pipeline error: " + e.getMessage(),
                    List.of(), List.of(), 0.0
            );
        }
        // Integer division truncates, so runs under one millisecond report 0.
        long durationMs = (System.nanoTime() - startNanos) / 1_000_000;

        // Convert outputs to actions
        List<AgentAction> actions = new ArrayList<>();
        // Precedence is registered topic, then the context's __output_topic, then "output". The
        // context value is cast eagerly, so a non-String there throws even when a registered topic
        // exists.
        String defaultOutputTopic = agentOutputTopics.getOrDefault(agentName,
                (String) context.getOrDefault(CTX_OUTPUT_TOPIC, "output"));
        String agentInputTopic = agentInputTopics.get(agentName);

        for (StreamEvent output : outputs) {
            // An output's own topic wins; only outputs with a null topic get the default.
            String topic = output.getTopic() != null ? output.getTopic() : defaultOutputTopic;

            // Self-loop fail-safe: if the pipeline emitted back to the agent's own
            // input topic, warn once per agent and rewrite the target to the
            // agent's configured output topic.
            if (agentInputTopic != null
                    && agentInputTopic.equals(topic)
                    && !agentInputTopic.equals(defaultOutputTopic)) {
                // This set also holds empty-pipeline warnings keyed by the bare agent name; the
                // "self-loop:" prefix keeps the two kinds separate.
                if (emptyPipelineWarned.add("self-loop:" + agentName)) {
                    log.warn("Streaming agent '{}' operator chain emitted to its own input topic '{}'. "
                            + "Rewriting emit target to configured output topic '{}'. "
                            + "This usually means the pipeline ends in a stateless operator (map/keyBy/filter) "
                            + "— add a window/cep/branch downstream, or set an explicit operator-level outputTopic.",
                            agentName, agentInputTopic, defaultOutputTopic);
                }
                topic = defaultOutputTopic;
            }

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("event_id", output.getId());
            data.put("event_type", output.getType());
            data.put("event_key", output.getKey());
            data.put("timestamp", output.getTimestampEpochMillis());

            Map<String, Object> promotedFields = null;
            // The payload is always kept as a string. Fields are promoted only from a JSON object;
            // a parse failure leaves promotedFields null.
            if (output.payloadLength() > 0) {
                String payloadStr = new String(output.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8);
                data.put("payload", payloadStr);
                // Best-effort: if payload is a JSON object, promote its fields to top-level
                String trimmed = payloadStr.trim();
                // The brace test skips parse attempts on arrays, scalars and plain text.
                if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                    try {
                        promotedFields = MAPPER.readValue(trimmed, MAP_TYPE);
                    } catch (Exception ignored) {
                        // not valid JSON — leave as string only
                    }
                }
            }
            data.put("headers", output.getHeaders());

            actions.add(AgentAction.emitEventWithPromotedFields(
                    topic,
                    output.getType(),
                    data,
                    promotedFields,
                    "Stream pipeline output"
            ));
        }

        // Warn once per agent when the pipeline has no operators.
        if (pipeline.size() == 0) {
            if (emptyPipelineWarned.add(agentName)) {
                log.warn("Streaming agent '{}' has 0 operators in its pipeline — every event flows "
                        + "through unchanged. Did the operators[] block fail to parse, or is it "
                        + "missing from the agent config? Outputs so far for event {}: {}",
                        agentName, event.getId(), outputs.size());
            }
            String reasoning = "Streaming pipeline has no operators configured for agent '"
                    + agentName + "'";
            return new ReasoningResult(reasoning, List.of(), actions, 1.0);
        }

        log.debug("Pipeline processed event {} for agent '{}': {} operator(s), {} output(s), {}ms",
                event.getId(), agentName, pipeline.size(), outputs.size(), durationMs);

        return new ReasoningResult("", List.of(), actions, 1.0);
    }

    // ===========================================================================
    // Private helpers
    // ===========================================================================

    private StreamEvent extractStreamEvent(Map<String, Object> context) {
        // Try direct StreamEvent object
        Object directEvent = context.get(CTX_STREAM_EVENT);
        // Reconstruction needs both event_type and event_topic. The context values are cast to
        // String, so other types throw ClassCastException. The id and key may be null.
        if (directEvent instanceof StreamEvent se) {
            return se;
        }

        // Try reconstructing from context keys
        String eventId = (String) context.get("event_id");
        String eventType = (String) context.get("event_type");
        String eventTopic = (String) context.get("event_topic");
        String eventKey = (String) context.get("event_key");
        Object payloadObj = context.get("payload");

        if (eventType != null && eventTopic != null) {
            StreamEvent.Builder builder = StreamEvent.builder()
                    .id(eventId)
                    .topic(eventTopic)
                    .type(eventType)
                    .key(eventKey);

            // Only a String payload is carried over; other payload types leave the payload unset.
            if (payloadObj instanceof String payloadStr) {
                builder.payload(payloadStr.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }

            // The timestamp must be in Instant.parse's ISO-8601 form. An unparseable value leaves
            // the builder's default timestamp.
            String timestampStr = (String) context.get("event_timestamp");
            if (timestampStr != null) {
                try {
                    builder.timestampEpochMillis(java.time.Instant.parse(timestampStr).toEpochMilli());
                } catch (Exception ignored) {
                    // Use default
                }
            }

            return builder.build();
        }

        // Returning null leads reason() to the 0.0 "No stream event" result.
        return null;
    }
}
