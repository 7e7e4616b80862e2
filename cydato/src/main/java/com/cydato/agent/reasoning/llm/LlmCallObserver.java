package com.cydato.agent.reasoning.llm;

/** Receives an accounting record for each LLM call (never prompt or reply text). */
public interface LlmCallObserver {

    void onLlmCall(LlmCallRecord record);

    record LlmCallRecord(String agentName, String provider, String model, long latencyMs,
                         long tokensIn, long tokensOut, boolean success, String error) {}
}
