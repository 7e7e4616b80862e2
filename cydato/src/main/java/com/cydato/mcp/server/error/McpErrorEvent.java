/*
 * Turns a typed tool error plus caller context into a flat event. from takes the code, tool name,
 * message and retryable flag from the error and stamps the current time. toMap then gives an
 * ordered map ready for publishing. mapErrorCode pairs each of the nine error records with one
 * code.
 */
package com.cydato.mcp.server.error;

import com.cydato.mcp.sdk.model.McpToolError;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tool-call error with its caller context, published to the error topic.
 */
public record McpErrorEvent(
        McpErrorCode errorCode,
        String toolName,
        String message,
        boolean retryable,
        String callId,
        String graphId,
        String executionId,
        String nodeId,
        String correlationId,
        String environment,
        Instant timestamp
) {

    /** The JSON-RPC error code of each typed tool error. */
    public static McpErrorCode mapErrorCode(McpToolError error) {
        // There is no default branch. Because McpToolError is sealed, adding a new error record
        // stops this switch compiling until the record is mapped here.
        return switch (error) {
            case McpToolError.ToolNotFound e -> McpErrorCode.TOOL_NOT_FOUND;
            case McpToolError.ToolInactive e -> McpErrorCode.TOOL_INACTIVE;
            case McpToolError.ToolRetired e -> McpErrorCode.TOOL_RETIRED;
            case McpToolError.PolicyDenied e -> McpErrorCode.POLICY_DENIED;
            case McpToolError.BackendDown e -> McpErrorCode.BACKEND_UNAVAILABLE;
            case McpToolError.Timeout e -> McpErrorCode.TIMEOUT;
            case McpToolError.InvalidInput e -> McpErrorCode.INVALID_INPUT;
            case McpToolError.InvalidOutput e -> McpErrorCode.INVALID_OUTPUT;
            case McpToolError.AdapterFailure e -> McpErrorCode.ADAPTER_FAILURE;
        };
    }

    public static McpErrorEvent from(McpToolError error, String callId, String graphId, String executionId,
                                     String nodeId, String correlationId, String environment) {
        // The timestamp is taken when the event is built, not when the error happened. retryable
        // comes from the error, so for example a Timeout yields true and an InvalidInput yields
        // false.
        return new McpErrorEvent(mapErrorCode(error), error.toolName(), error.message(), error.retryable(),
                callId, graphId, executionId, nodeId, correlationId, environment, Instant.now());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Both the enum constant name and its numeric code are written, so readers can match on
        // either one.
        map.put("errorCode", errorCode.name());
        map.put("code", errorCode.code());
        // A LinkedHashMap accepts null values, so missing context such as a null nodeId is kept as
        // a null entry instead of failing as Map.of would. It also keeps the keys in insertion
        // order.
        map.put("toolName", toolName);
        map.put("message", message);
        map.put("retryable", retryable);
        map.put("callId", callId);
        map.put("graphId", graphId);
        map.put("executionId", executionId);
        map.put("nodeId", nodeId);
        map.put("correlationId", correlationId);
        map.put("environment", environment);
        // Instant.toString gives ISO-8601 text, for example 2024-01-01T00:00:00Z.
        map.put("timestamp", timestamp.toString());
        return map;
    }
}
