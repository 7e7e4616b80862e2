package com.cydato.agent.stream.metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Process-wide registry of per-agent streaming runtime metrics (state sizes, checkpoint lag,
 * watermark, throughput). Each streaming agent registers a supplier that reads its live values.
 */
public final class StreamingMetricsRegistry {

    private static final StreamingMetricsRegistry GLOBAL = new StreamingMetricsRegistry();

    private final Map<String, Supplier<Snapshot>> sources = new ConcurrentHashMap<>();

    public static StreamingMetricsRegistry global() {
        return GLOBAL;
    }

    public void register(String agentId, Supplier<Snapshot> source) {
        sources.put(agentId, source);
    }

    public void unregister(String agentId) {
        sources.remove(agentId);
    }

    /** The agent's current values; all zero for an unknown agent. */
    public Snapshot snapshot(String agentId) {
        Supplier<Snapshot> source = sources.get(agentId);
        return source != null ? source.get() : new Snapshot(agentId, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Current values of every registered agent, by agent id. */
    public Map<String, Snapshot> snapshotAll() {
        Map<String, Snapshot> out = new TreeMap<>();
        sources.forEach((agentId, source) -> out.put(agentId, source.get()));
        return out;
    }

    /** One agent's metrics; checkpointLagMillis is -1 before the first checkpoint. */
    public record Snapshot(String agentId, long hotSizeBytes, long coldSizeBytes, long checkpointLagMillis,
                           long watermarkNow, long eventsProcessed, long lateDroppedCount, int activeShards) {

        public String toJson() {
            return "{\"agentId\":\"" + agentId.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                    + ",\"hotSizeBytes\":" + hotSizeBytes
                    + ",\"coldSizeBytes\":" + coldSizeBytes
                    + ",\"checkpointLagMillis\":" + checkpointLagMillis
                    + ",\"watermarkNow\":" + watermarkNow
                    + ",\"eventsProcessed\":" + eventsProcessed
                    + ",\"lateDroppedCount\":" + lateDroppedCount
                    + ",\"activeShards\":" + activeShards + "}";
        }
    }
}
