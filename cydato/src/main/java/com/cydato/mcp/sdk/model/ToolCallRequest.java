package com.cydato.mcp.sdk.model;

import java.util.Map;

/**
 * One tools/call invocation with its caller context.
 */
public record ToolCallRequest(
        String callId,
        String toolName,
        Map<String, Object> arguments,
        String callerGraph,
        String executionId,
        String environment,
        String nodeId,
        String correlationId
) {
}
