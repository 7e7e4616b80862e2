package com.cydato.mcp.tool;

import com.cydato.common.model.ToolResult;

import java.util.Map;

/**
 * A tool that agents call through the {@link com.cydato.mcp.gateway.ToolGateway}.
 */
public interface Tool {

    String getName();

    String getDescription();

    ToolResult execute(Map<String, Object> input);
}
