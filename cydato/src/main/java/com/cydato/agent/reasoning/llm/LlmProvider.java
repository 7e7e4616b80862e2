package com.cydato.agent.reasoning.llm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

/** The wire protocol of one LLM provider's HTTP API, used by {@link HttpLlmClient}. */
public interface LlmProvider {

    String name();

    String defaultBaseUrl();

    void addAuthHeaders(String apiKey, HttpRequest.Builder builder);

    LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                         ObjectMapper mapper, Duration timeout);
}
