/*
 * Lists every prompt in the registry as an entry of name, description and arguments, in the order
 * the registry's list returns.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.registry.PromptRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles prompts/list.
 */
public class PromptsListHandler {

    private final PromptRegistry registry;

    public PromptsListHandler(PromptRegistry registry) {
        this.registry = registry;
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        List<Map<String, Object>> prompts = new ArrayList<>();
        for (McpPrompt p : registry.list()) {
            // A LinkedHashMap is used because description may be null, which Map.of would reject.
            // It also keeps the keys in name, description, arguments order.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", p.name());
            entry.put("description", p.description());
            entry.put("arguments", p.arguments());
            prompts.add(entry);
        }
        return JsonRpcMessage.response(request.getId(), Map.of("prompts", prompts));
    }
}
