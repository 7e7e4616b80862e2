package com.cydato.pulse.pvcs;

/**
 * Agent types.
 *
 * <ul>
 *   <li>{@link #RULE_BASED} — A deterministic rule-based agent.</li>
 *   <li>{@link #LLM} — An LLM-backed agent.</li>
 *   <li>{@link #MCP} — An agent that executes tools via the
 *       Model Context Protocol.</li>
 * </ul>
 */
public enum AgentType {
    /** Deterministic rule-based agent. */
    RULE_BASED,

    /** LLM-backed agent. */
    LLM,

    /** MCP tool-use agent — executes tools via Model Context Protocol. */
    MCP
}
