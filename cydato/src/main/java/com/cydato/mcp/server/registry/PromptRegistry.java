/*
 * Keeps prompts in a concurrent map keyed by name. Registering the same name again replaces the
 * earlier prompt, and list() returns a fresh copy in no set order.
 */
package com.cydato.mcp.server.registry;

import com.cydato.mcp.server.protocol.McpPrompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The prompts the MCP server offers, by name.
 */
public class PromptRegistry {

    private final Map<String, McpPrompt> prompts = new ConcurrentHashMap<>();

    public void register(McpPrompt prompt) {
        prompts.put(prompt.name(), prompt);
    }

    public Optional<McpPrompt> get(String name) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        return name == null ? Optional.empty() : Optional.ofNullable(prompts.get(name));
    }

    public List<McpPrompt> list() {
        return new ArrayList<>(prompts.values());
    }

    public int size() {
        return prompts.size();
    }
}
