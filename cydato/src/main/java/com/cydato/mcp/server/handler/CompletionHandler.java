package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@code completion/complete} JSON-RPC requests.
 *
 * <p>Returns best-effort completion suggestions for prompt arguments
 * and resource template URI parameters.</p>
 */
public class CompletionHandler {

    private static final Logger log = LoggerFactory.getLogger(CompletionHandler.class);

    private final PromptRegistry promptRegistry;
    private final ResourceRegistry resourceRegistry;

    public CompletionHandler(PromptRegistry promptRegistry, ResourceRegistry resourceRegistry) {
        this.promptRegistry = promptRegistry;
        this.resourceRegistry = resourceRegistry;
    }

    /**
     * Handles a {@code completion/complete} request.
     *
     * @param request the JSON-RPC request
     * @return the completion response
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        var params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing params");
        }

        Map<String, Object> ref = (Map<String, Object>) params.get("ref");
        if (ref == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing 'ref' in params");
        }

        String refType = (String) ref.get("type");
        String refName = (String) ref.get("name");

        Map<String, Object> argument = (Map<String, Object>) params.get("argument");
        if (argument == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing 'argument' in params");
        }

        String argName = (String) argument.get("name");
        String argValue = (String) argument.get("value");
        if (argValue == null) argValue = "";

        List<String> values;

        if ("ref/prompt".equals(refType)) {
            values = completePromptArgument(refName, argName, argValue);
        } else if ("ref/resource".equals(refType)) {
            values = completeResourceTemplate(refName, argName, argValue);
        } else {
            values = List.of();
        }

        Map<String, Object> completion = new LinkedHashMap<>();
        completion.put("values", values);
        int total = "ref/resource".equals(refType) ? countResourceMatches(argValue) : values.size();
        completion.put("total", total);
        completion.put("hasMore", total > values.size());

        log.debug("completion/complete returning {} values for {}/{}", values.size(), refType, argName);

        return JsonRpcMessage.response(request.getId(), Map.of("completion", completion));
    }

    /**
     * Returns completion suggestions for a prompt argument.
     */
    private List<String> completePromptArgument(String promptName, String argName, String prefix) {
        Optional<McpPrompt> prompt = promptRegistry.get(promptName);
        if (prompt.isEmpty()) {
            return List.of();
        }

        // Best-effort: return empty list (no dynamic completions available without descriptor lookup)
        return List.of();
    }

    /**
     * Returns completion suggestions for a resource template URI parameter.
     */
    private List<String> completeResourceTemplate(String templateName, String argName, String prefix) {
        // Best-effort: return matching resource URIs
        return resourceRegistry.listResources().stream()
                .map(r -> r.uri())
                .filter(uri -> uri.contains(prefix))
                .limit(20)
                .toList();
    }

    /**
     * Counts all resource URIs that match the typed value, without the suggestion cap.
     */
    private int countResourceMatches(String prefix) {
        return (int) resourceRegistry.listResources().stream()
                .map(r -> r.uri())
                .filter(uri -> uri.contains(prefix))
                .count();
    }
}
