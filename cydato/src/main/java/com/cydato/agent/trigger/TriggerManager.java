package com.cydato.agent.trigger;

import com.cydato.agent.health.AgentRuntimeHealthCheck;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.lifecycle.EventActionExecutor;
import com.cydato.agent.metrics.AgentRuntimeMetrics;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.replay.EventJournal;
import com.cydato.agent.state.DistributedAgentStateStore;
import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects EventConsumer subscriptions to AgentInstance event processing.
 * When an agent is deployed, this manager subscribes to each of its trigger
 * topics and dispatches incoming events to the agent's processEvent() method.
 *
 * <p>Events are buffered in a bounded per-agent queue so that a slow
 * reasoning engine can never back-pressure the consumer or other agents.
 * If an agent cannot keep up events are dropped (with WARN logging and a
 * dead-letter entry) rather than blocking.
 */
public class TriggerManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TriggerManager.class);

    /**
     * Default per-agent event queue capacity.
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 10_000;

    /**
     * Dead-letter queue capacity.
     */
    private static final int DEFAULT_DLQ_CAPACITY = 10_000;

    /**
     * Shutdown drain timeout in milliseconds. When the TriggerManager is
     * closed, each agent's queue is drained for up to this duration so
     * in-flight events are processed before the drain thread exits.
     */
    private static final long SHUTDOWN_DRAIN_TIMEOUT_MS = 5_000;

    private final EventConsumer eventConsumer;
    private final Map<String, AgentInstance> agentInstances = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<StreamEvent>> agentQueues = new ConcurrentHashMap<>();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private final ExecutorService agentExecutor;
    private final int queueCapacity;
    private final AtomicLong droppedEvents = new AtomicLong(0);
    private volatile boolean running = true;

    /**
     * Per-agent drop counters for alerting granularity.
     */
    private final Map<String, AtomicLong> perAgentDrops = new ConcurrentHashMap<>();

    /**
     * Dead-letter queue for events that could not be enqueued. Entries are
     * stored with metadata for later inspection by operators.
     */
    private final BlockingQueue<DeadLetterEntry> deadLetterQueue;

    /**
     * Optional runtime metrics. Wired via {@link #setMetrics(AgentRuntimeMetrics)}.
     */
    private volatile AgentRuntimeMetrics metrics;

    /**
     * Optional executor for {@link AgentAction}
     * outputs produced during event processing. Defaults to
     * {@link EventActionExecutor#NOOP}.
     */
    private volatile EventActionExecutor actionExecutor = EventActionExecutor.NOOP;

    /**
     * Optional event journal for operator replay debugging.
     * When set, every received event is recorded with agent, id, type,
     * topic, and payload.
     */
    private volatile EventJournal eventJournal;

    /**
     * Optional runtime health check reporter.
     */
    private volatile AgentRuntimeHealthCheck healthCheck;

    public TriggerManager(EventConsumer eventConsumer) {
        this(eventConsumer, DEFAULT_QUEUE_CAPACITY);
    }

    public TriggerManager(EventConsumer eventConsumer, int queueCapacity) {
        this.eventConsumer = eventConsumer;
        // The capacity is used for each per-agent LinkedBlockingQueue. A value of zero or less
        // makes registerAgent throw IllegalArgumentException.
        this.queueCapacity = queueCapacity;
        // Each registered agent gets its own virtual thread, so blocking poll() and sleep() calls
        // stay cheap.
        this.agentExecutor = Executors.newVirtualThreadPerTaskExecutor();
        this.deadLetterQueue = new LinkedBlockingQueue<>(DEFAULT_DLQ_CAPACITY);
    }

    /**
     * Attach an {@link AgentRuntimeMetrics} collector. Pass {@code null} to
     * detach. When attached, this manager is registered with the collector.
     */
    public void setMetrics(AgentRuntimeMetrics metrics) {
        this.metrics = metrics;
        if (metrics != null) {
            metrics.registerTriggerManager(this);
        }
    }

    /** @return the attached runtime metrics, or {@code null} if none. */
    public AgentRuntimeMetrics getMetrics() {
        return metrics;
    }

    /**
     * Wire an {@link EventActionExecutor} that will be invoked with each batch
     * of actions returned by {@link AgentInstance#processEvent}. Pass
     * {@code null} to revert to {@link EventActionExecutor#NOOP}.
     */
    public void setActionExecutor(EventActionExecutor executor) {
        this.actionExecutor = executor != null ? executor : EventActionExecutor.NOOP;
    }

    /** @return the currently wired action executor (never null). */
    public EventActionExecutor getActionExecutor() {
        return actionExecutor;
    }

    /**
     * Attach an {@link EventJournal} for operator replay debugging.
     * Pass {@code null} to detach. When attached, every received
     * event is recorded to the journal before it is enqueued.
     */
    public void setEventJournal(EventJournal journal) {
        this.eventJournal = journal;
    }

    /** @return the attached event journal, or {@code null} if none. */
    public EventJournal getEventJournal() {
        return eventJournal;
    }

    /**
     * Create and attach an {@link AgentRuntimeHealthCheck} using the provided
     * dependencies. Returns the health check instance for direct queries.
     */
    public AgentRuntimeHealthCheck createHealthCheck(
            DistributedAgentStateStore stateStore,
            LlmReasoningEngine llmEngine) {
        this.healthCheck = new AgentRuntimeHealthCheck(
                this, stateStore, llmEngine,
                List.copyOf(agentInstances.keySet()));
        return this.healthCheck;
    }

    /** @return the attached health check, or {@code null} if none. */
    public AgentRuntimeHealthCheck getHealthCheck() {
        return healthCheck;
    }

    /**
     * Run a health check of the agent runtime. If no health check has been
     * configured, one without state store or LLM engine is created first.
     */
    public AgentRuntimeHealthCheck.HealthReport checkHealth() {
        if (healthCheck == null) {
            // The names are copied at first use here, so agents registered afterwards are not
            // included.
            this.healthCheck = new AgentRuntimeHealthCheck(this, null, null,
                    List.copyOf(agentInstances.keySet()));
        }
        return healthCheck.check();
    }

    /**
     * Register an agent and set up event subscriptions based on its triggers.
     *
     * <p>Registering an agent name that is already registered is treated as
     * a re-registration. The existing instance is unregistered first
     * (clearing its queue), then the new instance is registered with an
     * empty queue. Its topic subscriptions are set up again.
     */
    public void registerAgent(AgentInstance agent) {
        AgentDefinition def = agent.getDefinition();
        String agentName = def.getName();

        if (agentInstances.containsKey(agentName)) {
            log.info("Agent '{}' already registered — replacing instance", agentName);
            // Any events still queued for the old instance are discarded by the unregister.
            unregisterAgent(agentName);
        }

        agentInstances.put(agentName, agent);
        // putIfAbsent keeps an agent's drop count across re-registration and restart.
        perAgentDrops.putIfAbsent(agentName, new AtomicLong(0));

        // Create per-agent bounded event queue and drain thread
        BlockingQueue<StreamEvent> queue = new LinkedBlockingQueue<>(queueCapacity);
        agentQueues.put(agentName, queue);
        agentExecutor.submit(() -> drainQueue(agentName, agent, queue));

        // Register trigger subscriptions — the enqueue callback is non-blocking
        if (def.getTriggers() != null) {
            for (AgentDefinition.TriggerConfig trigger : def.getTriggers()) {
                String topic = trigger.getTopic();
                String key = agentName + " " + topic;
                if (subscriptions.add(key)) {
                    // The callback captures only the agent name and looks up the current queue on
                    // every event. After re-registration, events therefore land in the new queue.
                    eventConsumer.subscribe(topic, event -> onEventReceived(agentName, event));
                    log.info("Agent '{}' registered trigger on topic '{}'", agentName, topic);
                } else {
                    log.info("Agent '{}' trigger on topic '{}' reused (already subscribed)", agentName, topic);
                }
            }
        }
    }

    /**
     * Remove an agent and clean up its subscriptions.
     */
    public void unregisterAgent(String agentName) {
        // Removing the instance ends its drain loop, and removing the queue makes onEventReceived
        // ignore new events. Events cleared here are neither counted as drops nor dead-lettered.
        AgentInstance agent = agentInstances.remove(agentName);
        BlockingQueue<StreamEvent> queue = agentQueues.remove(agentName);
        if (queue != null) {
            queue.clear();
        }
        if (agent != null && agent.getDefinition().getTriggers() != null) {
            for (AgentDefinition.TriggerConfig trigger : agent.getDefinition().getTriggers()) {
                eventConsumer.unsubscribe(trigger.getTopic());
                subscriptions.remove(agentName + " " + trigger.getTopic());
            }
            log.info("Agent '{}' unregistered", agentName);
        }
    }

    /**
     * Gracefully pause an agent's event processing. Events continue to be
     * enqueued but the drain thread dispatches nothing until the agent is
     * resumed. Returns false if the agent is not registered.
     */
    public boolean pauseAgent(String agentName) {
        AgentInstance agent = agentInstances.get(agentName);
        if (agent == null) {
            return false;
        }
        agent.pause();
        log.info("TriggerManager: agent '{}' paused (queue depth: {})", agentName, getQueueSize(agentName));
        return true;
    }

    /**
     * Resume a paused agent, letting the drain thread dispatch again.
     */
    public boolean resumeAgent(String agentName) {
        AgentInstance agent = agentInstances.get(agentName);
        if (agent == null) {
            return false;
        }
        agent.resume();
        log.info("TriggerManager: agent '{}' resumed (queue depth: {})", agentName, getQueueSize(agentName));
        return true;
    }

    /**
     * Restart: unregisters the agent (clearing its queue), then
     * re-registers the same instance and resumes processing.
     */
    public boolean restartAgent(String agentName) {
        AgentInstance agent = agentInstances.get(agentName);
        if (agent == null) {
            return false;
        }
        AgentInstance copy = agent;
        unregisterAgent(agentName);
        // Resumed before re-registering, so the new drain thread does not start out sleep-spinning
        // on a paused agent.
        copy.resume();  // ensure not paused before re-registering
        registerAgent(copy);
        log.info("TriggerManager: agent '{}' restarted", agentName);
        return true;
    }

    private void onEventReceived(String agentName, StreamEvent event) {
        BlockingQueue<StreamEvent> queue = agentQueues.get(agentName);
        // Events arriving after unregistration are ignored silently. They are not journaled,
        // counted as drops or dead-lettered.
        if (queue == null) {
            return;
        }
        // Record to journal before enqueue
        EventJournal journal = eventJournal;
        if (journal != null) {
            // A non-null payload is recorded as a UTF-8 string under "data". A null payload is
            // recorded as an empty map.
            journal.record(agentName, event.getId(), event.getType(), event.getTopic(),
                    event.getPayload() != null ? Map.of("data", new String(event.getPayload(), StandardCharsets.UTF_8)) : Map.of());
        }
        // offer() never blocks. It returns false when the queue is at capacity, so the consumer
        // thread never waits on a slow agent.
        if (!queue.offer(event)) {
            long globalDropped = droppedEvents.incrementAndGet();
            long agentDropped = perAgentDrops.computeIfAbsent(agentName, k -> new AtomicLong(0)).incrementAndGet();
            // Warn on first drop and every 1000th per-agent drop
            if (agentDropped == 1 || agentDropped % 1000 == 0) {
                log.warn("Agent '{}' event queue full (capacity={}), dropped {} events for this agent ({} total globally). "
                        + "Agent cannot keep up with event arrival rate.",
                        agentName, queueCapacity, agentDropped, globalDropped);
            }
            // Enqueue to dead-letter queue for offline inspection
            DeadLetterEntry entry = new DeadLetterEntry(agentName, event.getId(), event.getType(),
                    event.getTopic(), "Queue full (capacity=" + queueCapacity + ")",
                    System.currentTimeMillis());
            // The dead-letter queue is shared by all agents and holds at most 10,000 entries
            // regardless of queueCapacity. Beyond that, the only trace of the event is this error
            // and the drop counters incremented above.
            if (!deadLetterQueue.offer(entry)) {
                log.error("Dead-letter queue also full — event {} permanently lost for agent '{}'",
                        event.getId(), agentName);
            }
        }
    }

    /**
     * Drain loop for one agent — one per-agent drain thread drives the
     * agent's processEvent synchronously so events are processed serially.
     * On shutdown, drains remaining queue events with a timeout.
     */
    private void drainQueue(String agentName, AgentInstance agent, BlockingQueue<StreamEvent> queue) {
        Thread.currentThread().setName("agent-trigger-" + agentName);
        log.debug("Started event drain thread for agent '{}'", agentName);

        // The loop ends on close() or once this queue is no longer the agent's registered queue.
        while (running && agentQueues.get(agentName) == queue) {
            try {
                // Respect pause state — sleep-spin while paused so the
                // queue keeps accumulating but nothing is dispatched.
                if (agent.isPaused()) {
                    // The pause check comes before poll(), so a paused agent leaves its events
                    // queued. Resuming can take up to 200 ms to take effect.
                    Thread.sleep(200);
                    continue;
                }
                // The timed poll makes the loop recheck running and registration at least every
                // 100 ms while the queue is idle.
                StreamEvent event = queue.poll(100, TimeUnit.MILLISECONDS);
                if (event != null) {
                    try {
                        // The checkpoint is committed only after the action executor returns. If
                        // processing or execution throws, no checkpoint is committed and a failure
                        // is recorded in the metrics instead.
                        List<AgentAction> actions = agent.processEvent(event, true);
                        if (actions != null && !actions.isEmpty()) {
                            // The volatile field is read once so this batch uses a single executor
                            // even if it is swapped concurrently. It is never null because the
                            // setter falls back to NOOP.
                            EventActionExecutor executor = actionExecutor;
                            executor.execute(agentName, actions);
                        }
                        // Commit the checkpoint for this event.
                        agent.commitCheckpoint(event, actions != null ? actions : List.of());
                        AgentRuntimeMetrics m = metrics;
                        if (m != null) m.recordAgentProcessing(agentName, true);
                    } catch (Exception ex) {
                        AgentRuntimeMetrics m = metrics;
                        if (m != null) m.recordAgentProcessing(agentName, false);
                        // Rethrown so the outer catch logs it. The loop then moves on to the next
                        // event, so one failing event never stops this agent's drain thread.
                        throw ex;
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by poll() or sleep() before leaving the
                // loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("Agent '{}' failed to process event", agentName, e);
            }
        }

        // During graceful shutdown, drain remaining events
        if (!running) {
            drainRemaining(agentName, agent, queue);
        }

        log.debug("Stopped event drain thread for agent '{}'", agentName);
    }

    /**
     * Drain leftover events from an agent's queue during shutdown.
     * Processes events synchronously with a timeout so in-flight work
     * is completed rather than abandoned.
     */
    private void drainRemaining(String agentName, AgentInstance agent, BlockingQueue<StreamEvent> queue) {
        long deadline = System.currentTimeMillis() + SHUTDOWN_DRAIN_TIMEOUT_MS;
        int drained = 0;
        StreamEvent event;
        // Unlike the main loop, events here go only through processEvent(event). No actions are
        // executed and no checkpoint is committed. Once the 5 s deadline passes, the loop stops
        // and the rest stay queued.
        while (System.currentTimeMillis() < deadline && (event = queue.poll()) != null) {
            try {
                agent.processEvent(event);
                drained++;
            } catch (Exception e) {
                log.warn("Agent '{}' failed to process event during shutdown drain", agentName, e);
            }
        }
        // Counts the events left unprocessed when the deadline was reached.
        int remaining = queue.size();
        if (drained > 0 || remaining > 0) {
            log.info("Agent '{}' shutdown drain: processed {}, abandoned {} events",
                    agentName, drained, remaining);
        }
    }

    public AgentInstance getAgent(String name) {
        return agentInstances.get(name);
    }

    public Set<String> getRegisteredAgentNames() {
        // This is a read-only live view, so it reflects agents registered or removed after the
        // call.
        return Collections.unmodifiableSet(agentInstances.keySet());
    }

    /**
     * @return the total number of events dropped because a per-agent queue was full.
     */
    public long getDroppedEventCount() {
        return droppedEvents.get();
    }

    /**
     * @return the number of events dropped for a specific agent.
     */
    public long getDroppedEventCount(String agentName) {
        AtomicLong counter = perAgentDrops.get(agentName);
        return counter != null ? counter.get() : 0;
    }

    /**
     * @return a snapshot of per-agent drop counts, so operators can see which
     *         specific agents are falling behind, not just the global total.
     */
    public Map<String, Long> getPerAgentDropCounts() {
        // Each counter is read separately, so the snapshot is not atomic across agents.
        Map<String, Long> result = new ConcurrentHashMap<>();
        perAgentDrops.forEach((k, v) -> result.put(k, v.get()));
        return result;
    }

    /**
     * @return the current queue depth for a specific agent, or 0 if not registered.
     */
    public int getQueueSize(String agentName) {
        BlockingQueue<StreamEvent> queue = agentQueues.get(agentName);
        return queue != null ? queue.size() : 0;
    }

    // ---- Dead-letter queue management ----

    /**
     * @return an unmodifiable snapshot of the current dead-letter queue.
     */
    public List<DeadLetterEntry> getDeadLetterEntries() {
        return Collections.unmodifiableList(List.copyOf(deadLetterQueue));
    }

    /**
     * @return the number of entries currently in the dead-letter queue.
     */
    public int getDeadLetterQueueSize() {
        return deadLetterQueue.size();
    }

    /**
     * Log the metadata of every dead-letter entry for manual re-injection
     * and remove it from the DLQ.
     *
     * @return the number of entries replayed
     */
    public int replayDeadLetterQueue() {
        int replayed = 0;
        // Iterating over a copy lets new dead-letter entries arrive concurrently. Those entries
        // stay queued for the next call.
        List<DeadLetterEntry> entries = List.copyOf(deadLetterQueue);
        for (DeadLetterEntry entry : entries) {
            // The entry does not carry the event payload, so only its
            // metadata is logged before removal.
            log.info("DLQ replay: agent='{}' eventId='{}' type='{}' topic='{}' reason='{}'",
                    entry.agentName(), entry.eventId(), entry.eventType(),
                    entry.topic(), entry.reason());
            deadLetterQueue.remove(entry);
            replayed++;
        }
        if (replayed > 0) {
            log.info("Replayed {} DLQ entries (metadata logged for manual re-injection)", replayed);
        }
        return replayed;
    }

    /**
     * Clear all entries from the dead-letter queue.
     *
     * @return the number of entries removed
     */
    public int clearDeadLetterQueue() {
        int size = deadLetterQueue.size();
        deadLetterQueue.clear();
        if (size > 0) {
            log.info("Cleared {} entries from trigger manager DLQ", size);
        }
        return size;
    }

    /**
     * Shut down the agent execution pool gracefully. Signals all drain
     * threads to stop, then waits for the executor to terminate with
     * a timeout.
     */
    @Override
    public void close() {
        // Clearing running first lets drain loops exit within about 100 to 200 ms and then spend
        // up to 5 s in drainRemaining, inside the 10 s wait. shutdownNow() interrupts whatever is
        // still running after that.
        running = false;
        agentExecutor.shutdown();
        try {
            if (!agentExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                agentExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            agentExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("TriggerManager stopped. Total dropped events: {}, DLQ size: {}",
                droppedEvents.get(), deadLetterQueue.size());
    }

    /**
     * An entry in the dead-letter queue — captures enough context for
     * operators to diagnose the dropped event.
     */
    public record DeadLetterEntry(
            String agentName,
            String eventId,
            String eventType,
            String topic,
            String reason,
            long droppedAtMs
    ) {}
}
