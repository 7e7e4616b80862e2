package com.cydato.agent.reasoning.llm;

import java.util.List;
import java.util.Map;

/** A chat-completion client for a large language model. */
@FunctionalInterface
public interface LlmClient {

    LlmResponse chatCompletion(LlmRequest request);

    /** A chat request: model, messages, optional tools, sampling settings. */
    record LlmRequest(String model, List<Message> messages, List<ToolSpec> tools,
                      double temperature, int maxTokens) {

        public record Message(String role, String content) {}

        public record ToolSpec(String name, String description, Map<String, Object> inputSchema) {}
    }

    /** A chat reply: text content, native tool calls, stop reason and token usage. */
    record LlmResponse(String content, List<ToolCallResponse> toolCalls, String stopReason, Usage usage) {

        public record ToolCallResponse(String id, String name, Map<String, Object> arguments) {}

        public record Usage(int inputTokens, int outputTokens) {}
    }

    /** A failed LLM call; status code -1 when no HTTP status applies (timeouts, I/O). */
    class LlmException extends RuntimeException {
        private final int statusCode;

        public LlmException(String message, int statusCode) {
            super(message);
            this.statusCode = statusCode;
        }

        public LlmException(String message, Throwable cause) {
            super(message, cause);
            this.statusCode = -1;
        }

        public int getStatusCode() { return statusCode; }
    }
}
