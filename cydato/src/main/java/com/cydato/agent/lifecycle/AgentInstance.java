package com.cydato.agent.lifecycle;

import com.cydato.agent.reasoning.LlmCallResilience;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.common.model.AgentState;
import com.cydato.common.model.ToolResult;
import com.cydato.mcp.gateway.ToolGateway;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Runtime instance of an agent — receives stream events and executes the observe-think-act loop.
 */
public class AgentInstance {

    private static final Logger log = LoggerFactory.getLogger(AgentInstance.class);
    private static final long DEFAULT_PROCESSING_TIMEOUT_MS = 30_000L;

    private static final Tracer TRACER = GlobalOpenTelemetry.getTracer("com.cydato.agent", "1.0.0");
    private static final int MAX_DLQ_SIZE = 10_000;

    private final AgentDefinition definition;
    private final ReasoningEngine reasoningEngine;
    private final LlmCallResilience llmResilience;
    private final ToolGateway toolGateway;
    private final AgentStateStore stateStore;
    private final AgentDlqStore dlqStore;
    private final long processingTimeoutMs;
    private final AtomicReference<AgentState> currentState = new AtomicReference<>(AgentState.IDLE);
    private final AtomicLong totalProcessed = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);
    /**
     * LinkedList makes dropping the oldest entry cheap. Compound operations synchronize on the
     * list itself, which is the same lock synchronizedList uses internally.
     */
    private final List<FailedEvent> deadLetterQueue = Collections.synchronizedList(new LinkedList<>());
    private volatile boolean paused = false;

    // ── Role awareness ────────────────────────────────────
    public enum Role { ACTIVE, STANDBY }

    private volatile Role role = Role.ACTIVE;
    private volatile long lastHeartbeatMs = System.currentTimeMillis();
    /**
     * -1 means no checkpoint has been committed or received yet.
     */
    private volatile long lastCheckpointOffset = -1L;
    private final AtomicLong inFlightCount = new AtomicLong(0);

    // ── Observability buffers (lock-free, fixed-size ring buffers) ──
    private static final int LATENCY_BUFFER_SIZE = 1024;
    private final long[] latencyBuffer = new long[LATENCY_BUFFER_SIZE];
    private final AtomicLong latencyIndex = new AtomicLong(0);

    private static final int TRACE_BUFFER_SIZE = 50;
    private final ProcessingTrace[] traceBuffer = new ProcessingTrace[TRACE_BUFFER_SIZE];
    private final AtomicLong traceIndex = new AtomicLong(0);

    public AgentInstance(
            AgentDefinition definition,
            ReasoningEngine reasoningEngine,
            ToolGateway toolGateway,
            AgentStateStore stateStore
    ) {
        this(definition, reasoningEngine, toolGateway, stateStore,
                DEFAULT_PROCESSING_TIMEOUT_MS, AgentDlqStore.NOOP);
    }

    public AgentInstance(
            AgentDefinition definition,
            ReasoningEngine reasoningEngine,
            ToolGateway toolGateway,
            AgentStateStore stateStore,
            long processingTimeoutMs
    ) {
        this(definition, reasoningEngine, toolGateway, stateStore,
                processingTimeoutMs, AgentDlqStore.NOOP);
    }

    public AgentInstance(
            AgentDefinition definition,
            ReasoningEngine reasoningEngine,
            ToolGateway toolGateway,
            AgentStateStore stateStore,
            long processingTimeoutMs,
            AgentDlqStore dlqStore
    ) {
        this.definition = Objects.requireNonNull(definition, "definition");
        this.reasoningEngine = Objects.requireNonNull(reasoningEngine, "reasoningEngine");
        this.toolGateway = Objects.requireNonNull(toolGateway, "toolGateway");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.dlqStore = Objects.requireNonNull(dlqStore, "dlqStore");
        // A zero or negative timeout falls back to the 30 s default.
        this.processingTimeoutMs = processingTimeoutMs > 0 ? processingTimeoutMs : DEFAULT_PROCESSING_TIMEOUT_MS;
        // Each instance owns its own LlmCallResilience, shared by the reasoning step and the tool
        // step.
        this.llmResilience = new LlmCallResilience();
    }

    /** Pause this agent — it will not process events. */
    public void pause() {
        this.paused = true;
        currentState.set(AgentState.PAUSED);
        log.info("Agent '{}' PAUSED", definition.getName());
    }

    /** Resume this agent from paused state. */
    public void resume() {
        this.paused = false;
        currentState.set(AgentState.IDLE);
        log.info("Agent '{}' RESUMED", definition.getName());
    }

    /** Check if this agent is paused. */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Process a stream event through the full agent loop (observe-think-act).
     *
     * @return the list of actions the agent decided to emit (empty if paused/error/standby)
     */
    public List<AgentAction> processEvent(StreamEvent event) {
        // Commits the checkpoint as part of processing.
        return processEvent(event, false);
    }

    /**
     * Process a stream event through the full agent loop (observe-think-act).
     *
     * @param deferCheckpoint if true, the caller is responsible for committing the checkpoint.
     *                        If false, checkpoint is committed immediately after processing.
     * @return the list of actions the agent decided to emit (empty if paused/error/standby)
     */
    public List<AgentAction> processEvent(StreamEvent event, boolean deferCheckpoint) {
        // Standby agents skip processing
        if (role == Role.STANDBY) {
            // Returns before inFlightCount is incremented and before MDC is set, so nothing needs
            // undoing on this path.
            return List.of();
        }

        if (paused) {
            return List.of();
        }

        inFlightCount.incrementAndGet();
        String agentName = definition.getName();
        MDC.put("agentName", agentName);
        MDC.put("eventId", event.getId());
        MDC.put("eventType", event.getType());
        log.info("Agent '{}' processing event: {}", agentName, event.getType());

        // ── OpenTelemetry span ──
        Span span = TRACER.spanBuilder("agent.processEvent")
                .setSpanKind(SpanKind.INTERNAL)
                .setAttribute(AttributeKey.stringKey("agent.name"), agentName)
                .setAttribute(AttributeKey.stringKey("event.type"), event.getType())
                .setAttribute(AttributeKey.stringKey("event.id"), event.getId())
                .setAttribute(AttributeKey.stringKey("event.topic"),
                        event.getTopic() != null ? event.getTopic() : "")
                .startSpan();

        AtomicBoolean timedOut = new AtomicBoolean(false);
        try {
            long startNanos = System.nanoTime();
            // The task runs on the common ForkJoinPool, not the caller's thread. MDC values set
            // above are thread-local, so they do not show up in logs written inside
            // doProcessEvent.
            CompletableFuture<List<AgentAction>> future = CompletableFuture.supplyAsync(() -> {
                try {
                    return doProcessEvent(agentName, event, deferCheckpoint, timedOut);
                } finally {
                    // Pairs with the increment above. demoteToStandby waits on this counter, so it
                    // drops only when the task has ended, also when the caller timed out first.
                    inFlightCount.decrementAndGet();
                }
            });
            // The timeout covers the whole loop, including retries inside LlmCallResilience and
            // the checkpoint commit. On timeout timedOut is set, and the task stops once its
            // reasoning or tool step returns, without committing a checkpoint or changing
            // currentState.
            List<AgentAction> actions = future.get(processingTimeoutMs, TimeUnit.MILLISECONDS);

            // Record latency in lock-free ring buffer
            long latencyMs = (System.nanoTime() - startNanos) / 1_000_000;
            // getAndIncrement hands each call its own slot. The modulo is taken on the long before
            // the cast, so the slot always lands in 0..1023. For example, index 1024 writes slot 0
            // and overwrites the oldest sample.
            latencyBuffer[(int) (latencyIndex.getAndIncrement() % LATENCY_BUFFER_SIZE)] = latencyMs;

            // Enrich span with processing results
            span.setAttribute(AttributeKey.longKey("agent.actions.count"), actions.size());
            span.setAttribute(AttributeKey.longKey("agent.latency.ms"), latencyMs);
            span.setStatus(StatusCode.OK);

            return actions;

        } catch (TimeoutException e) {
            timedOut.set(true);
            totalErrors.incrementAndGet();
            log.error("Agent '{}' processing TIMEOUT after {}ms for event {}",
                    agentName, processingTimeoutMs, event.getId());
            span.setStatus(StatusCode.ERROR, "Timeout after " + processingTimeoutMs + "ms");
            // ERROR is only seen briefly and in debug logs. The state always ends at IDLE.
            transition(AgentState.ERROR);
            transition(AgentState.IDLE);
            addToDeadLetterQueue(event, "Timeout after " + processingTimeoutMs + "ms");
            return List.of();

        } catch (InterruptedException e) {
            // Restore the interrupt flag for the caller. Interrupted events are counted as errors
            // but not added to the dead-letter queue.
            Thread.currentThread().interrupt();
            totalErrors.incrementAndGet();
            span.setStatus(StatusCode.ERROR, "Interrupted");
            transition(AgentState.IDLE);
            return List.of();

        } catch (ExecutionException e) {
            totalErrors.incrementAndGet();
            // The cause is what doProcessEvent threw. Its message may be null, and then the DLQ
            // reason is null.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("Agent '{}' error processing event: {}", agentName, cause.getMessage(), cause);
            span.setStatus(StatusCode.ERROR, cause.getMessage());
            transition(AgentState.ERROR);
            transition(AgentState.IDLE);
            addToDeadLetterQueue(event, cause.getMessage());
            return List.of();
        } finally {
            span.end();
            MDC.remove("agentName");
            MDC.remove("eventId");
            MDC.remove("eventType");
        }
    }

    /**
     * Core processing logic — runs within the timeout window.
     * Records per-phase timing for the processing trace.
     *
     * @param deferCheckpoint if true, checkpoint is left to the caller.
     * @param timedOut        set by processEvent once it has given up on this event.
     */
    private List<AgentAction> doProcessEvent(String agentName, StreamEvent event, boolean deferCheckpoint,
                                             AtomicBoolean timedOut) {
        // ── Per-phase timing for processing trace ──
        long t0 = System.nanoTime();

        // 1. EVENT_RECEIVED
        transition(AgentState.EVENT_RECEIVED);
        Map<String, Object> eventContext = extractMetadata(event);
        long t1 = System.nanoTime(); // extraction done

        // 2. CONTEXT_LOADING
        transition(AgentState.CONTEXT_LOADING);
        Map<String, Object> fullContext = loadContext(agentName, eventContext);
        long t2 = System.nanoTime(); // context loaded

        // 3. REASONING (LLM call through LlmCallResilience)
        transition(AgentState.REASONING);
        final Map<String, Object> finalContext = fullContext;
        ReasoningResult reasoning = llmResilience.execute(
                "LLM.reason[" + agentName + "]",
                () -> reasoningEngine.reason(definition, finalContext));
        long t3 = System.nanoTime(); // LLM reasoning done
        if (timedOut.get()) {
            throw new CancellationException("Timed out during reasoning");
        }

        // 4. TOOL_CALLS (if needed, with resilience)
        transition(AgentState.TOOL_CALLS);
        // Tool execution goes through the same resilience wrapper as the LLM call, under its own
        // operation name.
        List<ToolResult> toolResults = llmResilience.execute(
                "tools[" + agentName + "]",
                () -> executeTools(agentName, reasoning.getToolCalls()));
        long t4 = System.nanoTime(); // tools done
        if (timedOut.get()) {
            throw new CancellationException("Timed out during tool calls");
        }

        // 5. DECISION (merge reasoning results and tool results)
        transition(AgentState.DECISION);
        fullContext.put("tool_results", toolResults);

        // Actions come only from the reasoning result. Tool results go into the context map but
        // never change this list.
        List<AgentAction> actions = reasoning.getActions();

        // 6. ACTION
        transition(AgentState.ACTION);
        log.info("Agent '{}' decided on {} action(s)", agentName, actions.size());
        long t5 = System.nanoTime(); // actions ready

        // 7. Checkpoint (skipped if deferred to the caller)
        if (!deferCheckpoint) {
            // The checkpoint runs after t5, so its time is left out of the trace totals. It is
            // still included in the latency recorded by processEvent. If it throws, totalProcessed
            // is not incremented and the event goes to the DLQ.
            commitCheckpoint(event, actions);
        }

        totalProcessed.incrementAndGet();

        // ── Record processing trace ──
        long totalMs = (t5 - t0) / 1_000_000;
        // Only the first action is summarised. The trace keeps just the count of the others.
        String actionSummary = actions.isEmpty() ? "no-action" :
                actions.get(0).type() + ": " + actions.get(0).target();

        ProcessingTrace trace = new ProcessingTrace(
                event.getId(),
                event.getType(),
                event.getTopic(),
                agentName,
                System.currentTimeMillis(),
                totalMs,
                (t1 - t0) / 1_000_000,      // extractMs
                (t2 - t1) / 1_000_000,      // contextLoadMs
                (t3 - t2) / 1_000_000,      // reasoningMs (LLM call)
                (t4 - t3) / 1_000_000,      // toolCallMs
                (t5 - t4) / 1_000_000,      // decisionMs
                reasoning.getReasoning(),
                actionSummary,
                actions.size(),
                toolResults.size(),
                "success"
        );
        // Record in ring buffer (lock-free)
        traceBuffer[(int) (traceIndex.getAndIncrement() % TRACE_BUFFER_SIZE)] = trace;

        transition(AgentState.IDLE);
        return actions;
    }

    /**
     * Commits a checkpoint for the event and records its offset.
     * Called by processEvent() when deferCheckpoint=false,
     * or by the caller when deferCheckpoint=true.
     */
    public void commitCheckpoint(StreamEvent event, List<AgentAction> actions) {
        stateStore.checkpoint(definition.getName(), event, actions);
        // The offset is updated only after the store call returns. A failed checkpoint leaves the
        // previous offset in place.
        lastCheckpointOffset = event.getOffset();
    }

    private Map<String, Object> extractMetadata(StreamEvent event) {
        Map<String, Object> context = new HashMap<>();
        context.put("event_id", event.getId());
        context.put("event_type", event.getType());
        context.put("event_topic", event.getTopic());
        context.put("event_key", event.getKey());
        context.put("event_timestamp", event.getTimestamp().toString());
        context.put("headers", event.getHeaders());

        if (event.getPayload() != null) {
            // With a null payload the "payload" key is left out rather than set to null.
            context.put("payload", new String(event.getPayload(), StandardCharsets.UTF_8));
        }
        return context;
    }

    private Map<String, Object> loadContext(String agentName, Map<String, Object> eventContext) {
        Map<String, Object> fullContext = new HashMap<>(eventContext);
        Map<String, Object> memory = stateStore.getMemory(agentName);
        // The "memory" key is left out when the store has nothing for this agent.
        if (memory != null) {
            fullContext.put("memory", memory);
        }
        fullContext.put("agent_name", agentName);
        fullContext.put("agent_description", definition.getDescription());
        fullContext.put("available_tools", definition.getTools());
        fullContext.put("available_actions", definition.getActions());
        return fullContext;
    }

    private List<ToolResult> executeTools(String agentName, List<ReasoningResult.ToolCall> toolCalls) {
        if (toolCalls == null || toolCalls.isEmpty()) {
            return List.of();
        }
        List<ToolGateway.ToolCall> gatewayCalls = new ArrayList<>(toolCalls.size());
        for (ReasoningResult.ToolCall tc : toolCalls) {
            gatewayCalls.add(new ToolGateway.ToolCall(tc.toolName(), tc.input()));
        }
        // join blocks this pool thread until the whole batch completes.
        return toolGateway.executeBatchAsync(agentName, gatewayCalls).join();
    }

    private void transition(AgentState newState) {
        // A pause that arrives while an event is processed leaves PAUSED, not IDLE, as the resting state.
        if (paused && newState == AgentState.IDLE) {
            newState = AgentState.PAUSED;
        }
        // No transition is rejected. getAndSet is used only so the previous state can be logged.
        AgentState previous = currentState.getAndSet(newState);
        log.debug("Agent '{}': {} -> {}", definition.getName(), previous, newState);
    }

    private void addToDeadLetterQueue(StreamEvent event, String reason) {
        synchronized (deadLetterQueue) {
            // Cap in-memory DLQ to prevent unbounded growth (OOM risk)
            if (deadLetterQueue.size() >= MAX_DLQ_SIZE) {
                // Once the list holds 10,000 entries, each new failure evicts the oldest, so the
                // size stays at 10,000. Eviction affects only memory; the store copy is kept.
                deadLetterQueue.removeFirst(); // remove oldest
            }
            FailedEvent entry = new FailedEvent(
                    event.getId(), event.getType(), event.getTopic(),
                    reason, System.currentTimeMillis()
            );
            deadLetterQueue.add(entry);

            // Write-through to the DLQ store
            dlqStore.save(definition.getName(), entry, event.getPayload());
        }
        // The size is read outside the lock, so it may already include later entries.
        log.warn("Agent '{}' event {} added to dead-letter queue (reason: {}). DLQ size: {}",
                definition.getName(), event.getId(), reason, deadLetterQueue.size());
    }

    /** Get DLQ entries from the DLQ store. */
    public List<AgentDlqStore.StoredDlqEntry> getPersistedDlqEntries() {
        return dlqStore.load(definition.getName());
    }

    /** Remove a single DLQ entry (store + memory). */
    public boolean removeDlqEntry(String eventId) {
        synchronized (deadLetterQueue) {
            // The memory and store removals are independent. The result reflects only the store.
            deadLetterQueue.removeIf(e -> e.eventId().equals(eventId));
        }
        return dlqStore.remove(definition.getName(), eventId);
    }

    /** Clear all DLQ entries (store + memory). */
    public int clearDlq() {
        synchronized (deadLetterQueue) {
            deadLetterQueue.clear();
        }
        return dlqStore.clear(definition.getName());
    }

    /** Emit a heartbeat with the last checkpoint offset. */
    public long emitHeartbeat() {
        this.lastHeartbeatMs = System.currentTimeMillis();
        // On a standby this is the primary's offset, written by onHeartbeatReceived.
        return this.lastCheckpointOffset;
    }

    /**
     * Process a heartbeat from the active instance.
     * Updates the internal checkpoint offset to track replication progress.
     */
    public void onHeartbeatReceived(long primaryOffset) {
        this.lastHeartbeatMs = System.currentTimeMillis();
        // This overwrites the local offset with the primary's. promoteToActive later replaces it
        // with the offset from the state store.
        this.lastCheckpointOffset = primaryOffset;
    }

    /** Get time elapsed since last heartbeat in milliseconds. */
    public long getTimeSinceLastHeartbeatMs() {
        return System.currentTimeMillis() - lastHeartbeatMs;
    }

    /** Set the role of this instance. */
    public void setRole(Role newRole) {
        Role old = this.role;
        this.role = newRole;
        log.info("Agent '{}' role changed: {} → {}", definition.getName(), old, newRole);
    }

    /** Get the current role. */
    public Role getRole() {
        return role;
    }

    /**
     * Promote this instance to ACTIVE and look up the offset to resume from in the last checkpoint.
     *
     * @return the offset to resume from
     */
    public long promoteToActive() {
        this.role = Role.ACTIVE;
        this.paused = false;
        this.lastHeartbeatMs = System.currentTimeMillis();
        this.currentState.set(AgentState.IDLE);

        // Load the last checkpoint to resume from correct offset
        Optional<AgentCheckpoint> checkpoint = stateStore.getCheckpoint(definition.getName());
        // -1 means no checkpoint exists, the same value lastCheckpointOffset starts with.
        long resumeOffset = checkpoint.map(AgentCheckpoint::lastOffset).orElse(-1L);
        this.lastCheckpointOffset = resumeOffset;

        log.info("Agent '{}' PROMOTED to ACTIVE (resumeOffset={})",
                definition.getName(), resumeOffset);
        return resumeOffset;
    }

    /**
     * Demote to STANDBY — drains in-flight processing within the given timeout.
     *
     * @param drainTimeoutMs max time to wait for in-flight events
     * @return true if drained cleanly, false if timeout hit
     */
    public boolean demoteToStandby(long drainTimeoutMs) {
        // Stop accepting new events
        this.paused = true;
        // paused stays true after demotion. Only promoteToActive or resume clears it.
        this.role = Role.STANDBY;

        // Wait for in-flight events to complete (cooperative drain)
        long deadline = System.currentTimeMillis() + drainTimeoutMs;
        // Polls every 10 ms. An interrupt ends the wait early, and the result is false if events
        // are still in flight.
        while (inFlightCount.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        boolean drained = inFlightCount.get() == 0;
        if (drained) {
            log.info("Agent '{}' DEMOTED to STANDBY (drain complete)", definition.getName());
        } else {
            log.warn("Agent '{}' DEMOTED to STANDBY (drain timeout, {} in-flight)",
                    definition.getName(), inFlightCount.get());
        }
        // The state is set to IDLE even when events are still in flight after a timeout.
        this.currentState.set(AgentState.IDLE);
        return drained;
    }

    /** Last committed checkpoint offset. */
    public long getLastCheckpointOffset() { return lastCheckpointOffset; }

    /** Number of events currently being processed. */
    public long getInFlightCount() { return inFlightCount.get(); }

    public AgentState getCurrentState() { return currentState.get(); }
    public AgentDefinition getDefinition() { return definition; }
    public long getTotalProcessed() { return totalProcessed.get(); }
    public long getTotalErrors() { return totalErrors.get(); }
    public LlmCallResilience getLlmResilience() { return llmResilience; }

    public List<FailedEvent> getDeadLetterQueue() {
        synchronized (deadLetterQueue) {
            return List.copyOf(deadLetterQueue);
        }
    }

    public int getDeadLetterQueueSize() {
        return deadLetterQueue.size();
    }

    // ── Observability getters ──────────────────────────────

    /** Get the average processing latency in ms (last 1024 events). */
    public long getAvgLatencyMs() {
        // Until 1024 events have been recorded, only slots 0..count-1 have been written. For
        // example, after 3 events the average is taken over slots 0 to 2. After that, all 1024
        // slots hold the most recent samples in no particular order.
        long count = Math.min(latencyIndex.get(), LATENCY_BUFFER_SIZE);
        if (count == 0) return 0;
        long sum = 0;
        // Writers are not blocked, so the sum can mix samples from before and after a concurrent
        // write.
        for (int i = 0; i < count; i++) {
            sum += latencyBuffer[i];
        }
        return sum / count;
    }

    /** Get the p99 processing latency in ms (last 1024 events). */
    public long getP99LatencyMs() {
        return getLatencyPercentile(0.99);
    }

    /**
     * Get a specific latency percentile (e.g., 0.50 for p50, 0.95 for p95, 0.99 for p99).
     */
    public long getLatencyPercentile(double percentile) {
        int count = (int) Math.min(latencyIndex.get(), LATENCY_BUFFER_SIZE);
        if (count == 0) return 0;
        long[] sorted = new long[count];
        System.arraycopy(latencyBuffer, 0, sorted, 0, count);
        Arrays.sort(sorted);
        // Lower nearest rank, 0-based. With 1024 samples, p99 gives 0.99 * 1024 = 1013.76, so
        // index 1013. The min keeps a percentile of 1.0 on the last element.
        int idx = Math.min((int) (percentile * count), count - 1);
        return sorted[idx];
    }

    /** Get the most recent processing traces (up to TRACE_BUFFER_SIZE, newest first). */
    public List<ProcessingTrace> getRecentTraces() {
        // Slots fill in order up to 50 and are then overwritten cyclically. Slot position says
        // nothing about age, so the list is sorted by timestamp.
        int count = (int) Math.min(traceIndex.get(), TRACE_BUFFER_SIZE);
        List<ProcessingTrace> traces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ProcessingTrace t = traceBuffer[i];
            // The index is claimed before the slot is written, so a reader can briefly find a
            // claimed slot that is still null.
            if (t != null) traces.add(t);
        }
        // Sort newest first by timestamp
        traces.sort((a, b) -> Long.compare(b.timestampMs(), a.timestampMs()));
        return traces;
    }

    // ── Inner types ──────────────────────────────────────────────────

    /**
     * Per-event processing trace with per-phase timing breakdown.
     */
    public record ProcessingTrace(
            String eventId,
            String eventType,
            String eventTopic,
            String agentName,
            long timestampMs,
            long totalDurationMs,
            long extractMs,
            long contextLoadMs,
            long reasoningMs,
            long toolCallMs,
            long decisionMs,
            String reasoning,
            String action,
            int actionCount,
            int toolCallCount,
            String status
    ) {}

    /**
     * In-memory DLQ entry. The payload is kept only in AgentDlqStore.
     */
    public record FailedEvent(
            String eventId,
            String eventType,
            String topic,
            String failureReason,
            long failedAtMs
    ) {}
}
