package com.cydato.pulse.debug;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One step inside an Event Trajectory — i.e. the execution of a single
 * pipeline node (plus any LLM calls, MCP calls and PVSC consensus the node invoked).
 */
public record NodeHop(
    String nodeId,
    String label,
    String engine,
    long startedAtMillis,
    long endedAtMillis,
    long durationMs,
    String inputSnapshot,
    String outputSnapshot,
    List<LlmCall> llmCalls,
    List<McpCall> mcpCalls,
    PvscConsensus pvscConsensus,
    String error
) {

    public record LlmCall(
        String provider, String model,
        int promptTokens, int completionTokens,
        long latencyMs,
        String prompt, String response,
        double estimatedCostUsd) {}

    public record McpCall(
        String pluginId, String toolName,
        String arguments, String result,
        boolean success, long latencyMs) {}

    public record PvscConsensus(
        int accepts, int rejects, int quorum,
        boolean committed, List<String> dissentReasons) {
        /**
         * Quorum is a strict majority: 5 validators give a quorum of 3, and 4 also give 3.
         */
        public static PvscConsensus unanimousAccept(int validators) {
            return new PvscConsensus(validators, 0, validators / 2 + 1, true, List.of());
        }
    }

    /** Convenience for the common "no LLMs, no MCP, no consensus" case. */
    public static NodeHop simple(String nodeId, String label, String engine,
                                 long startedAtMillis, long endedAtMillis,
                                 String input, String output) {
        // Duration is clamped to 0, so an end before the start (100 then 90) gives 0 rather than
        // -10.
        return new NodeHop(nodeId, label, engine,
            startedAtMillis, endedAtMillis, Math.max(0, endedAtMillis - startedAtMillis),
            input, output, List.of(), List.of(), null, null);
    }

    /** Render the hop as a JSON-shaped map. */
    public Map<String, Object> toMap() {
        // These key names are what EventTrajectoryStore.fromMap reads. startedAt and endedAt
        // differ from the component names. Nested records and lists are stored as objects and left
        // to the JSON writer.
        var m = new LinkedHashMap<String, Object>();
        m.put("nodeId", nodeId);
        m.put("label", label);
        m.put("engine", engine);
        m.put("startedAt", startedAtMillis);
        m.put("endedAt", endedAtMillis);
        m.put("durationMs", durationMs);
        m.put("input", inputSnapshot);
        m.put("output", outputSnapshot);
        m.put("llmCalls", llmCalls);
        m.put("mcpCalls", mcpCalls);
        m.put("pvscConsensus", pvscConsensus);
        // error is left out when null, while null snapshots are kept as null entries.
        if (error != null) m.put("error", error);
        return m;
    }
}
