/*
 * Holds the outcome of one reasoning step: free-text reasoning, the tool calls and actions it asks
 * for, and a confidence value stored as given with no range check.
 */
package com.cydato.agent.reasoning;

import com.cydato.agent.lifecycle.AgentAction;

import java.util.List;
import java.util.Map;

/** Outcome of one reasoning step. */
public class ReasoningResult {

    private final String reasoning;
    private final List<ToolCall> toolCalls;
    private final List<AgentAction> actions;
    private final double confidence;

    public ReasoningResult(String reasoning, List<ToolCall> toolCalls, List<AgentAction> actions, double confidence) {
        this.reasoning = reasoning;
        // Null lists become empty ones, so the getters never return null for tool calls or
        // actions.
        this.toolCalls = toolCalls != null ? toolCalls : List.of();
        this.actions = actions != null ? actions : List.of();
        this.confidence = confidence;
    }

    public String getReasoning() { return reasoning; }
    public List<ToolCall> getToolCalls() { return toolCalls; }
    public List<AgentAction> getActions() { return actions; }
    public double getConfidence() { return confidence; }

    /** A tool the reasoning asks to run, with its input. */
    public record ToolCall(String toolName, Map<String, Object> input) {}
}
