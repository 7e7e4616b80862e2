package com.cydato.common.model;

import java.time.Duration;
import java.util.Map;

/**
 * Represents the outcome of a tool invocation, including
 * the result data, success status, and execution metadata.
 */
public record ToolResult(
        String toolName,
        boolean success,
        Object data,
        String errorMessage,
        Duration executionTime,
        Map<String, String> metadata
) {

    /**
     * Creates a successful result with the given data.
     */
    public static ToolResult success(String toolName, Object data, Duration executionTime) {
        // A success carries no error message and an empty, immutable metadata map.
        return new ToolResult(toolName, true, data, null, executionTime, Map.of());
    }

    /**
     * Creates a failed result with an error message.
     */
    public static ToolResult failure(String toolName, String errorMessage, Duration executionTime) {
        // A failure carries null data, so read data only when success is true.
        return new ToolResult(toolName, false, null, errorMessage, executionTime, Map.of());
    }
}
