package com.cydato.mcp.server.transport;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.function.Function;

/**
 * Carries JSON-RPC messages between MCP clients and the server. The handler returns the response,
 * or null for a notification.
 */
public interface McpTransport {

    void start(Function<JsonRpcMessage, JsonRpcMessage> handler);

    void stop();
}
