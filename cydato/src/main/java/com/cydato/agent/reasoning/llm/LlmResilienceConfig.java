package com.cydato.agent.reasoning.llm;

import java.util.Set;

/** Retry and circuit-breaker settings of the LLM reasoning engine. */
public record LlmResilienceConfig(int maxRetries, long initialBackoffMs, int circuitBreakerThreshold,
                                  long circuitBreakerResetMs, Set<Integer> retryableStatusCodes) {

    public static final LlmResilienceConfig DEFAULT =
            new LlmResilienceConfig(3, 500, 5, 60_000, Set.of(429, 500, 502, 503, 504));
}
