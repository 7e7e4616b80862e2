/*
 * Keeps the roots added through addRoot and returns them for roots/list.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles roots/list: the filesystem or URI roots this server works within.
 */
public class RootsListHandler {

    /**
     * CopyOnWriteArrayList lets addRoot run while handle copies the list, and each reply gets its
     * own snapshot.
     */
    private final List<Map<String, Object>> roots = new CopyOnWriteArrayList<>();

    public void addRoot(String uri, String name) {
        // The name key is left out when name is null, because Map.of rejects null values. A null
        // uri therefore throws.
        roots.add(name == null ? Map.of("uri", uri) : Map.of("uri", uri, "name", name));
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        return JsonRpcMessage.response(request.getId(), Map.of("roots", List.copyOf(roots)));
    }
}
