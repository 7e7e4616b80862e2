package com.cydato.mcp.sdk.model;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The result of a tool call: content blocks, an error flag, the duration and metadata.
 */
public record ToolCallResponse(
        String callId,
        String toolName,
        List<ContentBlock> content,
        boolean isError,
        Duration duration,
        Map<String, String> metadata
) {

    public static ToolCallResponse success(String callId, String toolName, List<ContentBlock> content, Duration duration) {
        return new ToolCallResponse(callId, toolName, List.copyOf(content), false, duration, Map.of());
    }

    public static ToolCallResponse error(String callId, String toolName, String message, Duration duration) {
        return new ToolCallResponse(callId, toolName, List.of(ContentBlock.text(message)), true, duration, Map.of());
    }

    /** A content block; the data sits under the key named by its type. */
    public record ContentBlock(String type, Object data) {
        public static ContentBlock text(String text) {
            return new ContentBlock("text", text);
        }
    }
}
