/*
 * Answers resources/templates/list with the registry's listTemplates result under the
 * resourceTemplates key. Request params are ignored.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.Map;

/**
 * Handles resources/templates/list.
 */
public class ResourcesTemplatesListHandler {

    private final ResourceRegistry registry;

    public ResourcesTemplatesListHandler(ResourceRegistry registry) {
        this.registry = registry;
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        return JsonRpcMessage.response(request.getId(), Map.of("resourceTemplates", registry.listTemplates()));
    }
}
