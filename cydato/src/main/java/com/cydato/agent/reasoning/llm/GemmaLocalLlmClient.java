package com.cydato.agent.reasoning.llm;

import java.util.Objects;

/**
 * Local small-model client for the smart router's simple tier: sends the request to a
 * locally-served Gemma model (through the given client, e.g. an Ollama {@link HttpLlmClient}) and
 * marks a reply as escalated when the local model gives up, so the router moves on to a cloud model.
 */
public class GemmaLocalLlmClient implements LlmClient {

    /** Stop reason of a reply the local model could not answer. */
    public static final String ESCALATE = "escalate";

    private final LlmClient delegate;
    private final String model;

    public GemmaLocalLlmClient(LlmClient delegate, String model) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.model = Objects.requireNonNull(model, "model");
    }

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        LlmResponse response = delegate.chatCompletion(new LlmRequest(model, request.messages(),
                request.tools(), request.temperature(), request.maxTokens()));
        if (response == null || response.content() == null || response.content().isBlank()) {
            return new LlmResponse("", java.util.List.of(), ESCALATE, response != null ? response.usage() : null);
        }
        return response;
    }

    /** Rough token estimate: about four characters per token. */
    public static int estimateTokenCount(String text) {
        return text == null || text.isEmpty() ? 0 : (text.length() + 3) / 4;
    }

    /** True when the local model handed the request on. */
    public static boolean isEscalated(LlmResponse response) {
        return response == null || ESCALATE.equals(response.stopReason());
    }
}
