/*
 * Answers resources/read by fetching both the metadata and the text for the given URI. It returns
 * one content entry holding the URI, the MIME type when one is set, and the text.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpResource;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Handles resources/read: the text content of one resource.
 */
public class ResourcesReadHandler {

    private final ResourceRegistry registry;

    public ResourcesReadHandler(ResourceRegistry registry) {
        this.registry = registry;
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        Map<String, Object> params = request.getParams();
        Object uri = params == null ? null : params.get("uri");
        if (uri == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing 'uri' in params");
        }
        Optional<McpResource> resource = registry.get(uri.toString());
        // Both lookups run before either result is checked. The resource counts as found only when
        // the metadata and the text are both present; otherwise the reply is error -32002.
        Optional<String> text = registry.read(uri.toString());
        if (resource.isEmpty() || text.isEmpty()) {
            return JsonRpcMessage.error(request.getId(), -32002, "Resource not found: " + uri);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("uri", uri.toString());
        // When the MIME type is null, the mimeType key is left out rather than sent with a null
        // value.
        if (resource.get().mimeType() != null) {
            content.put("mimeType", resource.get().mimeType());
        }
        content.put("text", text.get());
        return JsonRpcMessage.response(request.getId(), Map.of("contents", List.of(content)));
    }
}
