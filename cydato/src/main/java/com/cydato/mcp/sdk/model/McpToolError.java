/*
 * Models each tool-call failure as one of nine records in a sealed interface, so a switch over
 * them, such as the error-code mapping, must cover every case. Only BackendDown and Timeout report
 * retryable as true. ToolNotFound builds its message from requestedName instead of storing one.
 */
package com.cydato.mcp.sdk.model;

/**
 * The typed errors of a tool call.
 */
public sealed interface McpToolError {

    String toolName();

    String message();

    /** Whether the caller may retry the same call. */
    default boolean retryable() {
        return false;
    }

    record ToolNotFound(String toolName, String requestedName) implements McpToolError {
        /**
         * The message quotes requestedName, not toolName, so it shows the name the caller asked
         * for.
         */
        public String message() { return "Tool '%s' not found".formatted(requestedName); }
    }

    record ToolInactive(String toolName, String message) implements McpToolError {
    }

    record ToolRetired(String toolName, String message) implements McpToolError {
    }

    record PolicyDenied(String toolName, String message, String reason) implements McpToolError {
    }

    record BackendDown(String toolName, String message, String backend) implements McpToolError {
        public boolean retryable() { return true; }
    }

    record Timeout(String toolName, String message, long timeoutMs) implements McpToolError {
        public boolean retryable() { return true; }
    }

    record InvalidInput(String toolName, String message) implements McpToolError {
    }

    record InvalidOutput(String toolName, String message) implements McpToolError {
    }

    record AdapterFailure(String toolName, String message) implements McpToolError {
    }
}
