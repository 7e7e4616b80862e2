package com.cydato.mcp.observability;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * One entry of the tool-call audit trail.
 */
public record ToolCallRecord(
        String callId,
        String toolName,
        String graphId,
        String executionId,
        String environment,
        String nodeId,
        String correlationId,
        boolean success,
        Duration duration,
        String errorMessage,
        Instant timestamp,
        Map<String, String> metadata
) {
}
