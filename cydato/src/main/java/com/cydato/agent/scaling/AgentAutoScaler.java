package com.cydato.agent.scaling;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.trigger.TriggerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic horizontal scaler for processing agents.
 *
 * <p>Monitors each agent's real-time metrics and adjusts instance count:
 *
 * <pre>{@code
 * Every eval_interval:
 *   For each registered agent:
 *     queue_depth = sum of all instance queue sizes
 *     avg_latency = average of instance average latencies
 *     error_rate  = errors / (processed + errors)
 *
 *     If queue, latency or error rate is above its limit and cooldown has passed:
 *       scale up (double capacity, respecting max_instances)
 *
 *     If all are well below their limits for > 3x cooldown:
 *       scale down (halve capacity, respecting min_instances)
 * }</pre>
 *
 * <h3>Latency target</h3>
 * <p>Each agent has a {@code latency_target_ms}. The scaler will
 * add instances when measured latency exceeds this, and remove
 * instances when latency stays below half of it.
 *
 * <h3>Queue-based scaling</h3>
 * <p>If the average queue depth per instance grows beyond a high-water
 * mark, scale up. If it stays below the low-water mark for a sustained
 * period, scale down.
 *
 * <h3>Cooldown</h3>
 * <p>After any scale action, a cooldown period prevents thrashing.
 * Scale-down requires sustained low utilization for three times the
 * cooldown window.
 */
public class AgentAutoScaler implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(AgentAutoScaler.class);

    private final TriggerManager triggerManager;
    private final BiConsumer<String, Integer> scaleCallback; // (agentId, newInstanceCount) → apply
    private final Map<String, AutoScaleConfig> configs = new ConcurrentHashMap<>();
    private final Map<String, ScaleState> states = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;

    public AgentAutoScaler(TriggerManager triggerManager,
                            BiConsumer<String, Integer> scaleCallback) {
        this.triggerManager = triggerManager;
        this.scaleCallback = scaleCallback;
    }

    /** Register an agent for auto-scaling. */
    public void register(String agentId, String agentName, int currentInstances, AutoScaleConfig config) {
        // Re-registering replaces the state, which resets the cooldown and the under-utilization
        // window.
        configs.put(agentId, config);
        states.put(agentId, new ScaleState(agentName, currentInstances));
        log.info("AutoScaler: registered '{}' (min={}, max={}, latencyTarget={}ms, queueHigh={})",
                agentName, config.minInstances, config.maxInstances,
                config.latencyTargetMs, config.queueHighWatermark);
    }

    /** Unregister an agent. */
    public void unregister(String agentId) {
        configs.remove(agentId);
        states.remove(agentId);
    }

    /** Start the evaluation loop. */
    public void start(int evalIntervalSeconds) {
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-autoscaler");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(this::evaluate,
                evalIntervalSeconds, evalIntervalSeconds, TimeUnit.SECONDS);
        log.info("AgentAutoScaler started (eval every {}s)", evalIntervalSeconds);
    }

    @Override
    public void close() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            log.info("AgentAutoScaler stopped");
        }
    }

    /** Get current scale state for dashboard display. */
    public Map<String, ScaleState> getStates() {
        return Map.copyOf(states);
    }

    public AutoScaleConfig getConfig(String agentId) {
        return configs.get(agentId);
    }

    // ═══════════════════════════════════════════════════════════════
    // Evaluation loop
    // ═══════════════════════════════════════════════════════════════

    private void evaluate() {
        for (var entry : configs.entrySet()) {
            String agentId = entry.getKey();
            AutoScaleConfig config = entry.getValue();
            // Config and state live in separate maps, so an unregister between the two lookups can
            // leave state missing.
            ScaleState state = states.get(agentId);
            if (state == null) continue;

            try {
                evaluateAgent(agentId, config, state);
            } catch (Exception e) {
                log.warn("AutoScaler error for {}: {}", agentId, e.getMessage());
            }
        }
    }

    private void evaluateAgent(String agentId, AutoScaleConfig config, ScaleState state) {
        // Collect metrics from all instances
        long totalQueueDepth = 0;
        long totalProcessed = 0;
        long totalErrors = 0;
        long maxLatency = 0;
        long sumLatency = 0;
        int liveCount = 0;

        // One instance is looked up by the bare agent name, several by "name/i". The count is the
        // last target, so instances not yet started are skipped.
        for (int i = 0; i < state.currentInstances; i++) {
            String instanceName = state.currentInstances == 1
                    ? state.agentName : state.agentName + "/" + i;
            var inst = triggerManager.getAgent(instanceName);
            if (inst == null) continue;

            totalQueueDepth += triggerManager.getQueueSize(instanceName);
            totalProcessed += inst.getTotalProcessed();
            totalErrors += inst.getTotalErrors();
            long avgLat = inst.getAvgLatencyMs();
            sumLatency += avgLat;
            maxLatency = Math.max(maxLatency, avgLat);
            liveCount++;
        }

        // With no live instance, no decision is made and the last metrics stay unchanged.
        if (liveCount == 0) return;

        // Integer division, e.g. queue 10001 over 2 instances gives 5000, which does not exceed
        // the default high watermark of 5000.
        long avgQueuePerInstance = totalQueueDepth / liveCount;
        long avgLatency = sumLatency / liveCount;
        // A percentage from 0 to 100, e.g. 5 errors and 95 processed give 5.0.
        double errorRate = totalProcessed + totalErrors > 0
                ? totalErrors * 100.0 / (totalProcessed + totalErrors) : 0.0;

        // Update state
        state.lastQueueDepth = totalQueueDepth;
        state.lastAvgLatencyMs = avgLatency;
        state.lastErrorRate = errorRate;
        state.lastEvalMs = System.currentTimeMillis();

        long now = System.currentTimeMillis();
        boolean scaleUp = false;
        String reason = "";

        // ── Scale UP conditions ──
        if (avgQueuePerInstance > config.queueHighWatermark) {
            scaleUp = true;
            reason = "queue depth %d > %d".formatted(avgQueuePerInstance, config.queueHighWatermark);
        } else if (avgLatency > config.latencyTargetMs) {
            scaleUp = true;
            reason = "latency %dms > %dms target".formatted(avgLatency, config.latencyTargetMs);
        } else if (errorRate > config.errorRateThreshold) {
            scaleUp = true;
            reason = "error rate %.1f%% > %.1f%% threshold".formatted(errorRate, config.errorRateThreshold);
        }

        // lastScaleActionMs starts at 0, so the first scale-up is never held back by cooldown.
        if (scaleUp && (now - state.lastScaleActionMs) > config.cooldownMs) {
            // Doubling, e.g. 3 → 6, capped at maxInstances. At the cap, target equals current and
            // nothing happens.
            int target = Math.min(state.currentInstances * 2, config.maxInstances);
            if (target > state.currentInstances) {
                log.info("AutoScaler SCALE UP '{}': {} → {} instances (reason: {})",
                        state.agentName, state.currentInstances, target, reason);
                // State is updated before the callback, so a throwing callback still leaves the
                // new count recorded.
                state.lastScaleActionMs = now;
                state.lastAction = "scale-up: " + reason;
                state.currentInstances = target;
                scaleCallback.accept(agentId, target);
            }
            // Once past cooldown, a scale-up condition always ends evaluation, even with no action
            // at the cap, so scale-down is never considered.
            return;
        }

        // ── Scale DOWN conditions ──
        boolean scaleDown = avgQueuePerInstance < config.queueLowWatermark
                && avgLatency < config.latencyTargetMs / 2
                && errorRate < config.errorRateThreshold / 2;

        if (scaleDown) {
            // Zero means "not currently under-utilized"; this marks the start of the window.
            if (state.underUtilizedSinceMs == 0) {
                state.underUtilizedSinceMs = now;
            }
            long sustainedMs = now - state.underUtilizedSinceMs;

            // Require sustained low utilization for 3x cooldown
            if (sustainedMs > config.cooldownMs * 3 && (now - state.lastScaleActionMs) > config.cooldownMs) {
                // Halving, e.g. 5 → 2, floored at minInstances.
                int target = Math.max(state.currentInstances / 2, config.minInstances);
                if (target < state.currentInstances) {
                    log.info("AutoScaler SCALE DOWN '{}': {} → {} instances (under-utilized for {}s)",
                            state.agentName, state.currentInstances, target, sustainedMs / 1000);
                    state.lastScaleActionMs = now;
                    state.lastAction = "scale-down: sustained under-utilization";
                    state.currentInstances = target;
                    // A fresh full window is required before the next scale-down.
                    state.underUtilizedSinceMs = 0;
                    scaleCallback.accept(agentId, target);
                }
            }
        } else {
            // Any evaluation that is not under-utilized restarts the window.
            state.underUtilizedSinceMs = 0;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Configuration & State
    // ═══════════════════════════════════════════════════════════════

    public record AutoScaleConfig(
            int minInstances,
            int maxInstances,
            int queueHighWatermark,      // Queue depth per instance that triggers scale-up
            int queueLowWatermark,       // Queue depth per instance that allows scale-down
            long latencyTargetMs,        // Target average latency
            double errorRateThreshold,   // Error rate (%) that triggers scale-up
            long cooldownMs              // Minimum time between scale actions
    ) {
        public static AutoScaleConfig defaults() {
            return new AutoScaleConfig(1, 100_000, 5000, 100, 50, 5.0, 30_000);
        }

        public static AutoScaleConfig of(int min, int max, long latencyTargetMs) {
            return new AutoScaleConfig(min, max, 5000, 100, latencyTargetMs, 5.0, 30_000);
        }
    }

    /**
     * Written on the scheduler thread and read by dashboard callers, hence volatile. getStates
     * copies only the map, so these objects are shared live.
     */
    public static class ScaleState {
        public final String agentName;
        public volatile int currentInstances;
        public volatile long lastQueueDepth;
        public volatile long lastAvgLatencyMs;
        public volatile double lastErrorRate;
        public volatile long lastScaleActionMs;
        public volatile long underUtilizedSinceMs;
        public volatile long lastEvalMs;
        public volatile String lastAction = "none";

        ScaleState(String agentName, int currentInstances) {
            this.agentName = agentName;
            this.currentInstances = currentInstances;
        }
    }
}
