package com.cydato.pulse.observability;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-second aggregator of agent activity. Instead of one event per processed
 * message, each agent gets one {@link PlatformEventCategory#AGENT_PROCESSED}
 * sample per second with count, success/error counts and latency figures.
 *
 * <p>Each agent owns one accumulator; a background scheduler flushes them
 * onto the platform bus every second and resets the counters. Agents with no
 * activity in a window produce no event.
 *
 * <p>Thread safety: the hot path ({@link #record}) is lock-free per agent
 * (one accumulator per agent, updated with atomics and CAS). The cold path
 * ({@link #flush}) runs on a dedicated daemon scheduler and resets each
 * counter as it reads it.
 */
public final class AgentProcessedSampler implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(AgentProcessedSampler.class);

    /** Flush interval. */
    public static final long TICK_INTERVAL_MS = 1000L;

    private final PlatformEventPublisher publisher;
    private final ScheduledExecutorService scheduler;
    // Per-agent accumulator — keyed by agent name.
    private final ConcurrentHashMap<String, AgentAccumulator> accumulators = new ConcurrentHashMap<>();

    private volatile boolean started;

    public AgentProcessedSampler(PlatformEventPublisher publisher) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        // Daemon thread, so a sampler that is never closed does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-agent-processed-sampler");
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        // The first flush runs one interval after start. The started flag under synchronized keeps
        // a repeated start from scheduling a second flush loop.
        scheduler.scheduleAtFixedRate(this::flush, TICK_INTERVAL_MS, TICK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        LOG.info("AgentProcessedSampler started — flush every {} ms", TICK_INTERVAL_MS);
    }

    /**
     * Record one processing event for an agent. Lock-free per agent.
     *
     * @param agentName   agent identifier
     * @param engineType  engine the agent runs on
     * @param success     outcome
     * @param latencyMs   end-to-end round-trip duration
     */
    public void record(String agentName, String engineType, boolean success, long latencyMs) {
        // Null or blank agent names are dropped without being counted.
        if (agentName == null || agentName.isBlank()) return;
        // engineType is fixed by the first record for an agent; later calls with a different
        // engine type do not change it.
        AgentAccumulator acc = accumulators.computeIfAbsent(agentName,
                k -> new AgentAccumulator(engineType));
        acc.count.incrementAndGet();
        if (success) acc.successCount.incrementAndGet();
        else acc.errorCount.incrementAndGet();
        // Non-positive latencies still count toward count and success/error, but are left out of
        // the average and the maximum.
        if (latencyMs > 0) {
            acc.latencySumMs.addAndGet(latencyMs);
            acc.latencyCount.incrementAndGet();
            // Simple max tracking via CAS loop.
            while (true) {
                // Retries only when another thread raised the max between get and compareAndSet;
                // stops once the stored max is already at least latencyMs.
                long current = acc.latencyMaxMs.get();
                if (latencyMs <= current) break;
                if (acc.latencyMaxMs.compareAndSet(current, latencyMs)) break;
            }
        }
    }

    /** Flush every accumulator to the bus and reset the window. */
    void flush() {
        for (Map.Entry<String, AgentAccumulator> entry : accumulators.entrySet()) {
            String name = entry.getKey();
            AgentAccumulator acc = entry.getValue();
            // count is read and zeroed first. An idle agent skips the rest, and its entry stays in
            // the map until dropAgent.
            long count = acc.count.getAndSet(0L);
            if (count == 0L) continue; // agent idle this window
            long success = acc.successCount.getAndSet(0L);
            long error = acc.errorCount.getAndSet(0L);
            long latencySum = acc.latencySumMs.getAndSet(0L);
            long latencyCount = acc.latencyCount.getAndSet(0L);
            long latencyMax = acc.latencyMaxMs.getAndSet(0L);
            // Integer average over positive latencies only, truncating: 10, 11 and 12 ms give 33 /
            // 3 = 11; 10 and 11 ms give 21 / 2 = 10.
            long latencyAvg = latencyCount > 0 ? (latencySum / latencyCount) : 0L;
            // Publish failures are caught here, so one agent's failure neither stops the loop nor
            // cancels the fixed-rate schedule.
            try {
                publisher.publish(
                        PlatformEventCategory.AGENT_PROCESSED,
                        name,
                        PlatformEvent.dataBuilder()
                                .put("engineType", acc.engineType)
                                .put("count", count)
                                .put("successCount", success)
                                .put("errorCount", error)
                                .put("latencyAvgMs", latencyAvg)
                                .put("latencyMaxMs", latencyMax)
                                .build());
            } catch (RuntimeException ex) {
                // Best-effort — a failed publish only loses this sample.
                LOG.debug("AgentProcessedSampler: publish failed for agent={}: {}", name, ex.getMessage());
            }
        }
    }

    /** Best-effort forget for an undeployed agent — idempotent. */
    public void dropAgent(String agentName) {
        if (agentName == null) return;
        // Unflushed counts for this agent are discarded; a later record for the same name starts a
        // fresh accumulator.
        accumulators.remove(agentName);
    }

    /** Diagnostic snapshot — number of tracked agents. */
    public int trackedAgentCount() { return accumulators.size(); }

    @Override
    public void close() {
        // Interrupts the flush thread. Counts recorded since the last tick are not published. If
        // the wait is interrupted, the interrupt flag is restored.
        scheduler.shutdownNow();
        try {
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                LOG.debug("AgentProcessedSampler did not terminate cleanly");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Per-agent per-window mutable state. The hot-path uses {@link AtomicLong}s. */
    private static final class AgentAccumulator {
        final String engineType;
        final AtomicLong count = new AtomicLong(0);
        final AtomicLong successCount = new AtomicLong(0);
        final AtomicLong errorCount = new AtomicLong(0);
        final AtomicLong latencySumMs = new AtomicLong(0);
        final AtomicLong latencyCount = new AtomicLong(0);
        final AtomicLong latencyMaxMs = new AtomicLong(0);

        AgentAccumulator(String engineType) {
            this.engineType = engineType == null ? "unknown" : engineType;
        }
    }
}
