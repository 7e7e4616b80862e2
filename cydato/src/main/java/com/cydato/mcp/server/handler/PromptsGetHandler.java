/*
 * Answers prompts/get in three steps: it looks up the prompt by name, checks that every required
 * argument is present, and returns the rendered prompt as a single user text message together with
 * the prompt's description. Each failure is answered with error -32602.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.registry.PromptRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Handles prompts/get: renders the named prompt with the given arguments.
 */
public class PromptsGetHandler {

    private final PromptRegistry registry;

    public PromptsGetHandler(PromptRegistry registry) {
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        Object name = params == null ? null : params.get("name");
        if (name == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing prompt name");
        }
        Optional<McpPrompt> prompt = registry.get(name.toString());
        if (prompt.isEmpty()) {
            return JsonRpcMessage.error(request.getId(), -32602, "Unknown prompt: " + name);
        }
        // An arguments value that is missing or is not a map becomes an empty map, so any required
        // argument then fails the check below. The cast is unchecked and assumes string keys.
        Map<String, Object> args = params.get("arguments") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        for (McpPrompt.Argument a : prompt.get().arguments()) {
            // A key that is present with a null value counts as missing.
            if (a.required() && args.get(a.name()) == null) {
                return JsonRpcMessage.error(request.getId(), -32602, "Missing required argument: " + a.name());
            }
        }
        Map<String, Object> message = Map.of("role", "user",
                "content", Map.of("type", "text", "text", prompt.get().render(args)));
        // Map.of rejects null values, which is why a null description is replaced with an empty
        // string.
        return JsonRpcMessage.response(request.getId(), Map.of(
                "description", prompt.get().description() == null ? "" : prompt.get().description(),
                "messages", List.of(message)));
    }
}
