/*
 * Builds the tools/list reply from the registrations that the registry's listActive returns. Only
 * name, description and input schema are exposed; version and lifecycle are left out of each
 * entry.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.registry.ToolRegistration;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles tools/list: the descriptors of all active tools.
 */
public class ToolsListHandler {

    private final VersionedToolRegistry registry;

    public ToolsListHandler(VersionedToolRegistry registry) {
        this.registry = registry;
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        List<Map<String, Object>> tools = new ArrayList<>();
        for (ToolRegistration reg : registry.listActive()) {
            ToolDescriptor d = reg.descriptor();
            // A LinkedHashMap keeps the keys in a fixed order and allows a null description or
            // schema, which Map.of would refuse.
            Map<String, Object> tool = new LinkedHashMap<>();
            tool.put("name", d.name());
            tool.put("description", d.description());
            tool.put("inputSchema", d.inputSchema());
            tools.add(tool);
        }
        return JsonRpcMessage.response(request.getId(), Map.of("tools", tools));
    }
}
