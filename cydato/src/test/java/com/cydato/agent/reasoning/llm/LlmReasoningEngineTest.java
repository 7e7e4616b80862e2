/*
 * Tests the LLM reasoning engine against a FakeOllamaServer: how a reply becomes a
 * ReasoningResult, what request goes out, and how retries and the circuit breaker limit calls to a
 * failing provider. Engines are built either through ReasoningEngineFactory or through the engine
 * helper with an explicit LlmResilienceConfig. The number of requests the fake server recorded
 * shows how many calls were really made. Failed calls come back as results with zero confidence
 * and readable reasoning, not as exceptions.
 */
package com.cydato.agent.reasoning.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningEngineFactory;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.reasoning.llm.provider.FakeOllamaServer;
import com.cydato.common.model.AgentDefinition;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LlmReasoningEngineTest {

    /**
     * A minimal definition with only a name and description; each test passes event fields as the
     * context map.
     */
    private static AgentDefinition agent() {
        AgentDefinition def = new AgentDefinition();
        def.setName("fraud-detector");
        def.setDescription("Flags suspicious payments");
        return def;
    }

    /**
     * The client points at the fake server with a five-second timeout; model gemma3, temperature
     * 0.0 and 100 are fixed, and only the resilience settings vary.
     */
    private static LlmReasoningEngine engine(FakeOllamaServer ollama, LlmResilienceConfig resilience) {
        return new LlmReasoningEngine(new HttpLlmClient("ollama", null, ollama.baseUrl(), Duration.ofSeconds(5)),
                "gemma3", 0.0, 100, resilience);
    }

    @Test
    void reasonsThroughOllamaAndTurnsReplyIntoActions() throws Exception {
        try (FakeOllamaServer ollama = new FakeOllamaServer()) {
            // The stub reads the second message (index 1, after the system message) and returns an
            // emit_event action only when it contains 9999, which also proves the event payload
            // reaches that message.
            ollama.respondWith(req -> req.path("messages").get(1).path("content").asText().contains("9999")
                    ? "{\"reasoning\":\"amount too high\",\"confidence\":0.9,\"actions\":[{\"type\":\"emit_event\","
                      + "\"target\":\"alerts\",\"parameters\":{\"level\":\"high\"},\"reason\":\"big\"}]}"
                    : "{\"reasoning\":\"fine\",\"confidence\":0.7,\"actions\":[]}");
            // The 1000 passed last shows up in the request as options.num_predict.
            ReasoningEngine engine = ReasoningEngineFactory.create("llm", "ollama", "gemma3", null,
                    ollama.baseUrl(), 0.2, 1000);

            ReasoningResult result = engine.reason(agent(), Map.of("event_type", "payment", "payload", "{\"amount\":9999}"));

            assertEquals("amount too high", result.getReasoning());
            assertEquals(0.9, result.getConfidence());
            assertEquals(1, result.getActions().size());
            assertEquals("alerts", result.getActions().get(0).target());
            assertEquals("high", result.getActions().get(0).parameters().get("level"));
            // requests() holds the JSON bodies the fake server received, in arrival order.
            var sent = ollama.requests().get(0);
            assertEquals("gemma3", sent.path("model").asText());
            assertEquals("system", sent.path("messages").get(0).path("role").asText());
            assertEquals(1000, sent.path("options").path("num_predict").asInt());
            // The cast is needed because the factory returns the ReasoningEngine interface.
            assertEquals(1, ((LlmReasoningEngine) engine).getTotalRequests());
        }
    }

    @Test
    void failingProviderRetriesThenOpensCircuitBreaker() throws Exception {
        try (FakeOllamaServer ollama = new FakeOllamaServer()) {
            ollama.failWith(503);
            // With 503 in the retryable set, the first reason call makes two requests, the second
            // makes two more and leaves the breaker open, and the third makes none.
            LlmReasoningEngine engine = engine(ollama, new LlmResilienceConfig(1, 1, 2, 60_000, Set.of(503)));

            ReasoningResult first = engine.reason(agent(), Map.of("event_type", "x"));
            assertEquals(0.0, first.getConfidence());
            assertTrue(first.getActions().isEmpty());
            assertEquals(2, ollama.requests().size(), "one call plus one retry");

            engine.reason(agent(), Map.of("event_type", "x"));
            assertTrue(engine.isCircuitBreakerOpen());
            ReasoningResult blocked = engine.reason(agent(), Map.of("event_type", "x"));
            // Still four requests: the blocked call returns a "temporarily paused" result without
            // touching the server.
            assertEquals(4, ollama.requests().size(), "an open breaker makes no call");
            assertTrue(blocked.getReasoning().contains("temporarily paused"));
        }
    }

    @Test
    void failedProbeKeepsBreakerOpenForAnotherResetWindow() throws Exception {
        try (FakeOllamaServer ollama = new FakeOllamaServer()) {
            ollama.failWith(503);
            // Zero retries and a 300 ms value: the first call makes one request, the 400 ms sleep
            // passes the window so the second sends exactly one probe, and after that probe fails
            // the third call sends nothing.
            LlmReasoningEngine engine = engine(ollama, new LlmResilienceConfig(0, 1, 1, 300, Set.of(503)));
            engine.reason(agent(), Map.of("event_type", "x"));
            Thread.sleep(400);
            engine.reason(agent(), Map.of("event_type", "x"));
            assertEquals(2, ollama.requests().size(), "one probe after the reset window");
            engine.reason(agent(), Map.of("event_type", "x"));
            assertEquals(2, ollama.requests().size(), "a failed probe reopens the breaker");
        }
    }

    @Test
    void localRateLimitIsNotReportedAsProviderThrottling() {
        // humanizeLlmError is static, so no server is needed; a message starting "Rate limited"
        // must be blamed on the local limiter, not on the provider.
        String text = LlmReasoningEngine.humanizeLlmError("a",
                "Rate limited — too many LLM calls for agent 'a'");
        assertTrue(text.contains("local rate limiter"), text);
    }

    @Test
    void nonRetryableStatusIsNotRetried() throws Exception {
        try (FakeOllamaServer ollama = new FakeOllamaServer()) {
            ollama.failWith(401);
            // 401 is not in the retryable set {503}, so despite three allowed retries only one
            // request goes out, and the result explains that authentication failed.
            LlmReasoningEngine engine = engine(ollama, new LlmResilienceConfig(3, 1, 5, 60_000, Set.of(503)));
            ReasoningResult result = engine.reason(agent(), Map.of("event_type", "x"));
            assertEquals(1, ollama.requests().size());
            assertTrue(result.getReasoning().contains("couldn't authenticate"));
        }
    }
}
