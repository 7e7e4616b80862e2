package com.cydato.mcp.sdk;

import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;

/**
 * A tool that the MCP server exposes: it describes itself and executes calls.
 */
public interface McpToolAdapter {

    /** The tool's descriptor (name, version, input schema). */
    ToolDescriptor descriptor();

    /** Executes one tool call. */
    ToolCallResponse execute(ToolCallRequest request);

    /** Called when the server starts or the tool is registered at runtime. */
    default void initialize() {
    }

    /** Called when the server stops. */
    default void shutdown() {
    }
}
