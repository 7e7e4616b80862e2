package com.cydato.pulse.chat;

import java.util.List;
import java.util.Map;

/**
 * Abstraction over the tool catalogue a chat client exposes to the LLM:
 * enumerate tools, describe them, and dispatch calls.
 * {@link AgentScopedToolExecutor} is an implementation that only exposes
 * tools reading a single agent's config, history, and metrics.
 */
public interface ChatTooling {

    /** Return the names of every tool the LLM should know about. */
    List<String> getToolNames();

    /** Return a human-readable description for every tool name in
     *  {@link #getToolNames()}. */
    Map<String, String> getToolDescriptions();

    /** Return the JSON-schema spec for the tools the executor accepts. */
    Map<String, Map<String, Object>> getToolSchemas();

    /** Execute a tool by name with the LLM-supplied arguments. The return
     *  value is fed back to the model as a tool result. */
    String execute(String toolName, Map<String, Object> args);
}
