package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming agent instance that wraps an {@link AgentInstance}
 * with a stream processing pipeline.
 *
 * <p>This wrapper uses a {@link StreamReasoningEngine} internally
 * and routes events through a composable operator pipeline, turning
 * pipeline outputs into {@link AgentAction}s.</p>
 */
public final class StreamAgentInstance {

    private static final Logger log = LoggerFactory.getLogger(StreamAgentInstance.class);

    private final AgentInstance delegate;
    private final StreamOperators.StreamPipeline pipeline;
    private final StreamReasoningEngine streamEngine;
    private final String outputTopic;
    private final String agentName;
    private final AgentStateStore stateStore;

    /** Window engines discovered from pipeline operators. */
    private final List<WindowEngine> windowEngines = new ArrayList<>();

    /** CEP engines discovered from pipeline operators. */
    private final List<CEPEngine> cepEngines = new ArrayList<>();

    /** Partition-aware state manager for rebalance protocol. */
    private final PartitionStateManager partitionStateManager;

    // Metrics
    private final AtomicLong eventsIn = new AtomicLong(0);
    private final AtomicLong eventsOut = new AtomicLong(0);
    private final AtomicLong patternsMatched = new AtomicLong(0);
    private final AtomicLong totalProcessingNanos = new AtomicLong(0);
    private final AtomicLong foreignShardSkips = new AtomicLong(0);

    /** Counters of processed and emitted events for the state changelog. */
    private final Map<String, AtomicLong> stateChanges = new ConcurrentHashMap<>();

    /**
     * Key partitioner used to decide whether the local node owns an event's
     * shard before it is processed through the pipeline. Defaults to
     * {@link LocalKeyPartitioner}.
     */
    private volatile KeyPartitioner keyPartitioner = new LocalKeyPartitioner();

    /**
     * When true, {@link #processEvent(StreamEvent)} skips events whose shard
     * is not owned by this node.
     */
    private final AtomicBoolean enforceShardOwnership = new AtomicBoolean(false);

    public StreamAgentInstance(AgentDefinition definition,
                                StreamOperators.StreamPipeline pipeline,
                                AgentStateStore stateStore,
                                ToolGateway toolGateway,
                                String outputTopic) {
        this.agentName = definition.getName();
        this.outputTopic = outputTopic;
        this.stateStore = stateStore;
        // The pipeline is checked before registerPipeline and discoverEngines use it. A null
        // definition fails one line earlier, on getName().
        this.pipeline = Objects.requireNonNull(pipeline);

        // Create stream reasoning engine
        this.streamEngine = new StreamReasoningEngine();
        this.streamEngine.registerPipeline(agentName, pipeline, outputTopic);

        // Create delegate AgentInstance with the stream engine
        this.delegate = new AgentInstance(definition, streamEngine, toolGateway, stateStore);

        // Create partition state manager for rebalance protocol
        this.partitionStateManager = new PartitionStateManager(agentName, stateStore);

        // Discover stateful engines from pipeline operators
        discoverEngines();

        log.info("StreamAgentInstance '{}' created: {} operators, outputTopic='{}'",
                agentName, pipeline.size(), outputTopic);
    }

    // ---- Core Processing ----

    /**
     * Process an event through the stream pipeline.
     *
     * <p>Routes the event directly through the pipeline and converts
     * results to actions.</p>
     *
     * @param event the input event
     * @return list of output actions to route downstream
     */
    public List<AgentAction> processEvent(StreamEvent event) {
        // The count and start time are taken before the shard gate, so skipped events still add to
        // eventsIn and to totalProcessingNanos. That lowers the reported average latency.
        long start = System.nanoTime();
        eventsIn.incrementAndGet();

        // Shard ownership gate: events from a shard not owned by this node
        // are skipped. If the event has no shard info, fall through to
        // normal processing.
        if (enforceShardOwnership.get()) {
            String topic = event.getTopic();
            int partition = event.getPartition();
            // Events with a null topic or a negative partition carry no shard info and always pass
            // the gate, even when enforcement is on.
            if (topic != null && partition >= 0) {
                var mine = keyPartitioner.shardsForThisNode(topic);
                if (!mine.contains(partition)) {
                    foreignShardSkips.incrementAndGet();
                    // This early return bypasses the finally block below, so the elapsed time is
                    // added here instead.
                    totalProcessingNanos.addAndGet(System.nanoTime() - start);
                    return List.of();
                }
            }
        }

        // Set partition context for stateful operators
        PartitionContext.set(event.getTopic(), event.getPartition());
        try {
            // Execute the stream pipeline directly
            List<StreamEvent> outputs = pipeline.execute(event);

            // Convert outputs to actions
            List<AgentAction> actions = new ArrayList<>();
            for (StreamEvent output : outputs) {
                // An output with no topic of its own goes to the instance's outputTopic.
                String topic = output.getTopic() != null ? output.getTopic() : outputTopic;
                Map<String, Object> data = buildActionData(output);

                actions.add(AgentAction.emitEvent(
                        topic, output.getType(), data,
                        "Stream pipeline output"));

                eventsOut.incrementAndGet();

                if ("pattern_match".equals(output.getType())) {
                    patternsMatched.incrementAndGet();
                }
            }

            // Write state changelog
            writeStateChangelog(event, outputs.size());

            // Checkpoint
            stateStore.checkpoint(agentName, event, actions);

            return actions;
        } catch (Exception e) {
            log.error("StreamAgentInstance '{}' failed to process event {}",
                    agentName, event.getId(), e);
            return List.of();
        } finally {
            // Clearing here runs on success, failure and exception alike, so a pooled thread does
            // not carry this event's topic and partition into the next one.
            PartitionContext.clear();
            totalProcessingNanos.addAndGet(System.nanoTime() - start);
        }
    }

    /**
     * Process through the full delegate AgentInstance.
     */
    public List<AgentAction> processEventFull(StreamEvent event) {
        // This path skips the shard gate and the partition context, but its delegate time is
        // added to the latency total alongside its count in eventsIn.
        long start = System.nanoTime();
        eventsIn.incrementAndGet();
        try {
            return delegate.processEvent(event);
        } finally {
            totalProcessingNanos.addAndGet(System.nanoTime() - start);
        }
    }

    // ---- State Recovery ----

    /**
     * Recover state from a changelog replay.
     *
     * <p>Each changelog payload is read as a JSON map and its entries are
     * written back into the agent's memory in the state store.</p>
     *
     * @param changelogEvents events from the changelog topic
     */
    public void recoverState(List<StreamEvent> changelogEvents) {
        if (changelogEvents == null || changelogEvents.isEmpty()) {
            log.info("StreamAgentInstance '{}': no changelog events for recovery", agentName);
            return;
        }

        int recovered = 0;
        for (StreamEvent event : changelogEvents) {
            // Events with an empty payload are skipped and not counted.
            if (event.payloadLength() > 0) {
                try {
                    String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                    // Restore agent memory state from changelog
                    ObjectMapper mapper = new ObjectMapper();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> state = (Map<String, Object>) mapper.readValue(payload, Map.class);
                    // Events are applied in list order, so a key repeated in later events
                    // overwrites the earlier value.
                    for (var entry : state.entrySet()) {
                        stateStore.putMemory(agentName, entry.getKey(), entry.getValue());
                    }
                    // This counts changelog events applied, not map entries written, despite the
                    // wording of the log line below.
                    recovered++;
                } catch (Exception e) {
                    log.warn("Failed to restore state from changelog event {}", event.getId(), e);
                }
            }
        }

        log.info("StreamAgentInstance '{}': recovered {} state entries from changelog",
                agentName, recovered);
    }

    // ---- Partition State Lifecycle ----

    /**
     * Returns the partition state manager for this agent.
     */
    public PartitionStateManager partitionStateManager() {
        return partitionStateManager;
    }

    /**
     * Notify the agent of newly assigned partitions.
     * Passes them to the partition state manager and restores window state
     * for each assigned partition.
     */
    public void onPartitionsAssigned(List<PartitionStateManager.TopicPartition> assigned) {
        // The manager takes the assignment before any window engine restores from it, matching how
        // the engines were wired in discoverEngines.
        partitionStateManager.onPartitionsAssigned(assigned);

        // Restore window state for each assigned partition
        for (var tp : assigned) {
            for (WindowEngine we : windowEngines) {
                we.restoreWindowsFromPartition(tp.topic(), tp.partition());
            }
        }

        log.info("Agent '{}': {} partitions assigned, {} total state entries restored",
                agentName, assigned.size(), partitionStateManager.totalStateEntries());
    }

    /**
     * Notify the agent of partitions being revoked.
     */
    public void onPartitionsRevoked(List<PartitionStateManager.TopicPartition> revoked) {
        // Only the manager is told. The window engines are not called directly on revocation.
        partitionStateManager.onPartitionsRevoked(revoked);
        log.info("Agent '{}': {} partitions revoked, state flushed to changelog",
                agentName, revoked.size());
    }

    /**
     * Notify the agent of lost partitions.
     */
    public void onPartitionsLost(List<PartitionStateManager.TopicPartition> lost) {
        partitionStateManager.onPartitionsLost(lost);
        log.warn("Agent '{}': {} partitions lost, local state discarded",
                agentName, lost.size());
    }

    // ---- Lifecycle ----

    /** Pause processing. */
    public void pause() { delegate.pause(); }

    /** Resume processing. */
    public void resume() { delegate.resume(); }

    /** Check if paused. */
    public boolean isPaused() { return delegate.isPaused(); }

    /** Close the underlying window engines. */
    public void close() {
        for (WindowEngine we : windowEngines) {
            we.close();
        }
        log.info("StreamAgentInstance '{}' closed", agentName);
    }

    // ---- Metrics ----

    /** Get events received. */
    public long getEventsIn() { return eventsIn.get(); }

    /** Get output actions produced. */
    public long getEventsOut() { return eventsOut.get(); }

    /** Get pattern matches. */
    public long getPatternsMatched() { return patternsMatched.get(); }

    /** Get active window count. */
    public int getActiveWindowCount() {
        int total = 0;
        for (WindowEngine we : windowEngines) {
            total += we.activeWindowCount();
        }
        return total;
    }

    /** Get active pattern match count. */
    public int getActivePatternMatchCount() {
        int total = 0;
        for (CEPEngine ce : cepEngines) {
            total += ce.activeMatchCount();
        }
        return total;
    }

    /** Average processing latency in milliseconds. */
    public double getAvgProcessingLatencyMs() {
        long in = eventsIn.get();
        if (in == 0) return 0;
        // Nanoseconds are turned into milliseconds, then averaged over every counted event. For
        // example, 5,000,000 ns over 10 events gives 0.5 ms.
        return (double) totalProcessingNanos.get() / 1_000_000.0 / in;
    }

    /** Get metrics snapshot. */
    public Map<String, Object> getMetrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("eventsIn", eventsIn.get());
        metrics.put("eventsOut", eventsOut.get());
        metrics.put("activeWindows", getActiveWindowCount());
        metrics.put("patternsMatched", patternsMatched.get());
        metrics.put("activePatternMatches", getActivePatternMatchCount());
        metrics.put("avgProcessingLatencyMs", getAvgProcessingLatencyMs());
        metrics.put("foreignShardSkips", foreignShardSkips.get());
        metrics.put("partitioner", keyPartitioner.name());
        metrics.put("enforceShardOwnership", enforceShardOwnership.get());
        return metrics;
    }

    // ---- Accessors ----

    /** The underlying AgentInstance. */
    public AgentInstance getDelegate() { return delegate; }

    /** Get the AgentDefinition (delegates to the wrapped AgentInstance). */
    public AgentDefinition getDefinition() { return delegate.getDefinition(); }

    /** The agent name. */
    public String getAgentName() { return agentName; }

    /** The output topic. */
    public String getOutputTopic() { return outputTopic; }

    /** The pipeline. */
    public StreamOperators.StreamPipeline getPipeline() { return pipeline; }

    // ---- Internal Helpers ----

    /**
     * Discover stateful engines from pipeline operators and wire them
     * to the partition state manager.
     */
    private void discoverEngines() {
        // This runs from the constructor after partitionStateManager is assigned. Called earlier,
        // the engines would be wired to null. An operator that is both kinds lands in both lists.
        for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
            if (op instanceof StreamOperators.WindowOperator wop) {
                WindowEngine we = wop.engine();
                windowEngines.add(we);
                we.setPartitionStateManager(partitionStateManager);
            }
            if (op instanceof StreamOperators.CEPOperator cop) {
                CEPEngine ce = cop.engine();
                cepEngines.add(ce);
                ce.setPartitionStateManager(partitionStateManager);
            }
        }
        if (!windowEngines.isEmpty() || !cepEngines.isEmpty()) {
            log.info("Agent '{}': discovered {} window engines, {} CEP engines — partition state wired",
                    agentName, windowEngines.size(), cepEngines.size());
        }
    }

    private Map<String, Object> buildActionData(StreamEvent output) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("event_id", output.getId());
        data.put("event_type", output.getType());
        data.put("event_key", output.getKey());
        data.put("timestamp", output.getTimestampEpochMillis());
        // The payload key is present only when the payload is non-empty, and it is decoded as
        // UTF-8.
        if (output.payloadLength() > 0) {
            data.put("payload", new String(output.payloadDirect(), StandardCharsets.UTF_8));
        }
        return data;
    }

    private void writeStateChangelog(StreamEvent inputEvent, int outputCount) {
        // These are running totals kept per instance, across all events this instance has
        // processed.
        stateChanges.computeIfAbsent("processed", k -> new AtomicLong(0)).incrementAndGet();
        stateChanges.computeIfAbsent("emitted", k -> new AtomicLong(0)).addAndGet(outputCount);

        // Write streaming-specific state metadata
        String changelogKey = "__agent/" + agentName + "/state";
        Map<String, Object> stateEntry = new LinkedHashMap<>();
        stateEntry.put("lastEventId", inputEvent.getId());
        stateEntry.put("lastEventOffset", inputEvent.getOffset());
        stateEntry.put("lastEventTimestamp", inputEvent.getTimestampEpochMillis());
        // eventsIn also includes foreign-shard skips and processEventFull calls, so this can
        // exceed the number of events that reached the pipeline.
        stateEntry.put("totalProcessed", eventsIn.get());
        stateEntry.put("totalEmitted", eventsOut.get());

        stateStore.putMemory(agentName, changelogKey, stateEntry);
    }

    // ---- Cluster shard ownership API ----

    /**
     * Replace the key partitioner used to gate event processing; the
     * pipeline's keyBy operators are updated to use the same partitioner.
     */
    public void setKeyPartitioner(KeyPartitioner partitioner) {
        // The gate partitioner is swapped before the keyBy operators are updated. A processEvent
        // running concurrently may gate with the new partitioner while keyBy still uses the old
        // one.
        this.keyPartitioner = Objects.requireNonNull(partitioner, "partitioner");
        for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
            if (op instanceof StreamOperators.KeyByOperator kop) {
                kop.setPartitioner(partitioner);
            }
        }
    }

    public KeyPartitioner getKeyPartitioner() {
        return keyPartitioner;
    }

    /**
     * Enable or disable shard-ownership enforcement: when enabled, events
     * whose shard is not owned by this node are skipped before they reach
     * the pipeline.
     */
    public void setEnforceShardOwnership(boolean enforce) {
        // This takes effect from the next processEvent call. Events already past the gate are
        // unaffected.
        enforceShardOwnership.set(enforce);
    }

    /** Number of events skipped because they belong to a foreign shard. */
    public long getForeignShardSkips() {
        return foreignShardSkips.get();
    }

    /** Register a window engine. */
    public void registerWindowEngine(WindowEngine engine) {
        Objects.requireNonNull(engine);
        // Engines added here are not given the partition state manager, unlike discovered ones.
        // They are still restored on assignment and, for window engines, closed on close().
        windowEngines.add(engine);
    }

    /** Register a CEP engine. */
    public void registerCEPEngine(CEPEngine engine) {
        Objects.requireNonNull(engine);
        // Engines added here are not given the partition state manager, unlike discovered ones.
        // They are counted in active pattern matches but are not closed by close().
        cepEngines.add(engine);
    }
}
