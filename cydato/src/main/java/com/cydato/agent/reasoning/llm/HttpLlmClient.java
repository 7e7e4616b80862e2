/*
 * Routes chat-completion calls through one provider object, chosen once at construction from the
 * lowercased provider name. All calls share a single HTTP client and a JSON mapper that ignores
 * unknown response fields. The same timeout bounds connecting here and is handed to the provider
 * on every call.
 */
package com.cydato.agent.reasoning.llm;

import com.cydato.agent.reasoning.llm.provider.AnthropicProvider;
import com.cydato.agent.reasoning.llm.provider.OllamaProvider;
import com.cydato.agent.reasoning.llm.provider.OpenAiCompatibleProvider;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LlmClient} that calls a provider's HTTP API. The provider name picks the wire protocol:
 * {@code ollama} speaks Ollama's native API, {@code anthropic} the Messages API, and any other name
 * the OpenAI-compatible chat-completions API.
 */
public class HttpLlmClient implements LlmClient {

    private static final Logger log = LoggerFactory.getLogger(HttpLlmClient.class);
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

    private final String providerName;
    private final LlmProvider provider;
    private final Duration timeout;
    private final HttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public HttpLlmClient(String providerName, String apiKey, String baseUrl, Duration timeout) {
        // Lowercasing lets names like "Ollama" or "ANTHROPIC" match the switch below; the
        // lowercased name is also what an unmatched provider reports as its own name.
        this.providerName = Objects.requireNonNull(providerName, "providerName").toLowerCase();
        this.timeout = timeout != null ? timeout : DEFAULT_TIMEOUT;
        this.provider = switch (this.providerName) {
            case "ollama" -> new OllamaProvider(apiKey, baseUrl);
            case "anthropic" -> new AnthropicProvider(apiKey, baseUrl);
            default -> new OpenAiCompatibleProvider(this.providerName, apiKey, baseUrl);
        };
        this.httpClient = HttpClient.newBuilder().connectTimeout(this.timeout).build();
    }

    /** Builds a client whose API key is read from the environment variable {@code apiKeyEnv}. */
    public static HttpLlmClient fromEnv(String providerName, String apiKeyEnv, String baseUrl) {
        // A null or blank variable name yields no key at all rather than a lookup.
        String apiKey = apiKeyEnv != null && !apiKeyEnv.isBlank() ? System.getenv(apiKeyEnv) : null;
        // A missing key only logs a warning, so the client is still built and will send its
        // requests without credentials.
        if (apiKey == null && !"ollama".equalsIgnoreCase(providerName)) {
            log.warn("No API key found in env '{}' for LLM provider '{}'", apiKeyEnv, providerName);
        }
        return new HttpLlmClient(providerName, apiKey, baseUrl, DEFAULT_TIMEOUT);
    }

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        // Delegates with the shared HTTP client, mapper and timeout; no retry or fallback happens
        // at this level.
        return provider.chatCompletion(request, httpClient, mapper, timeout);
    }

    public String getProviderName() {
        return providerName;
    }
}
