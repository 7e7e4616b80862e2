/*
 * Passes one LLM call record to the bridge, with a list's add method as the sink, and checks the
 * single platform event it emits.
 */
package com.cydato.pulse.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cydato.agent.reasoning.llm.LlmCallObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LlmCallPlatformEventBridgeTest {

    @Test
    void llmCallBecomesAnLlmCallPlatformEvent() {
        List<PlatformEvent> seen = new ArrayList<>();
        new LlmCallPlatformEventBridge(seen::add).onLlmCall(
                new LlmCallObserver.LlmCallRecord(null, "ollama", "llama3", 42, 10, 20, true, ""));
        PlatformEvent e = seen.get(0);
        assertEquals(PlatformEventCategory.LLM_CALL, e.category());
        assertEquals("unknown", e.source());
        assertEquals(42L, e.data().get("latencyMs"));
        assertFalse(e.data().containsKey("error"));
    }
}
