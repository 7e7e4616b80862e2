package com.cydato.pulse.observability;

import com.cydato.agent.reasoning.llm.LlmCallObserver;

import java.util.Objects;

/**
 * {@link LlmCallObserver} implementation that forwards each LLM call accounting
 * record onto the platform observability bus as a
 * {@link PlatformEventCategory#LLM_CALL} event.
 *
 * <p>The bridge emits at most one event per LLM call — accounting fields
 * only, never the prompt or response text.
 */
public final class LlmCallPlatformEventBridge implements LlmCallObserver {

    private final PlatformEventPublisher publisher;

    public LlmCallPlatformEventBridge(PlatformEventPublisher publisher) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
    }

    @Override
    public void onLlmCall(LlmCallRecord record) {
        if (record == null) return;
        PlatformEvent.DataBuilder data = PlatformEvent.dataBuilder()
                .put("provider", record.provider())
                .put("model", record.model())
                .put("latencyMs", record.latencyMs())
                .put("tokensIn", record.tokensIn())
                .put("tokensOut", record.tokensOut())
                .put("success", record.success());
        // error is added only when non-blank, so consumers see the key absent rather than empty.
        if (record.error() != null && !record.error().isBlank()) {
            data.put("error", record.error());
        }
        try {
            // A null agent name is published under the source "unknown". Publisher exceptions are
            // swallowed so the calling LLM path never sees them.
            publisher.publish(
                    PlatformEventCategory.LLM_CALL,
                    record.agentName() != null ? record.agentName() : "unknown",
                    data.build());
        } catch (RuntimeException ignored) {
            // best-effort — accounting must never throw
        }
    }
}
