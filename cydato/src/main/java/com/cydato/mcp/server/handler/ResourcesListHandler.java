/*
 * Answers resources/list with whatever the registry's listResources returns, under the resources
 * key. Request params are ignored.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.Map;

/**
 * Handles resources/list.
 */
public class ResourcesListHandler {

    private final ResourceRegistry registry;

    public ResourcesListHandler(ResourceRegistry registry) {
        this.registry = registry;
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        return JsonRpcMessage.response(request.getId(), Map.of("resources", registry.listResources()));
    }
}
