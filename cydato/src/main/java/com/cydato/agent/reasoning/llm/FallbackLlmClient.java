package com.cydato.agent.reasoning.llm;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link LlmClient} that wraps multiple LLM providers with automatic fallback.
 *
 * <p>When a provider throws, the client tries the next provider in the list.
 * If all providers fail, the last failure is thrown as a
 * {@link LlmClient.LlmException}.
 */
public class FallbackLlmClient implements LlmClient {

    private static final Logger log = LoggerFactory.getLogger(FallbackLlmClient.class);

    /** Ordered list of providers: first is primary, subsequent are fallbacks. */
    private final List<LlmClient> clients;

    /**
     * Creates a FallbackLlmClient with the given providers in priority order.
     *
     * @param clients the providers in order (first = primary, rest = fallbacks)
     * @throws NullPointerException     if clients is null
     * @throws IllegalArgumentException if clients is empty
     */
    public FallbackLlmClient(List<LlmClient> clients) {
        Objects.requireNonNull(clients, "clients");
        if (clients.isEmpty()) {
            throw new IllegalArgumentException("At least one LLM client is required");
        }
        // A snapshot: later changes to the caller's list do not affect the fallback order.
        // List.copyOf also rejects null elements.
        this.clients = List.copyOf(clients);
    }

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        LlmException lastException = null;

        for (int i = 0; i < clients.size(); i++) {
            LlmClient client = clients.get(i);
            // Only HttpLlmClient instances report a provider name; others are logged by position.
            String clientName = client instanceof HttpLlmClient http
                    ? http.getProviderName() : "provider-" + i;

            try {
                log.debug("Trying LLM provider '{}' (attempt {}/{})",
                        clientName, i + 1, clients.size());
                // Providers are tried strictly in order with the same request, each at most once.
                // The first success returns and later providers are not called.
                LlmResponse response = client.chatCompletion(request);
                if (i > 0) {
                    log.info("LLM fallback succeeded on provider '{}' after {} failed attempts",
                            clientName, i);
                }
                return response;

            } catch (LlmException e) {
                // Kept as thrown so the caller sees the provider's status code.
                lastException = e;
                log.warn("LLM provider '{}' failed (status: {}): {}. {}",
                        clientName,
                        e.getStatusCode(),
                        e.getMessage(),
                        i < clients.size() - 1 ? "Trying next provider..." : "No more providers.");
            } catch (Exception e) {
                // Other exceptions are wrapped so callers only handle LlmException. Errors are not
                // caught and stop the fallback at once.
                lastException = new LlmException("Provider error: " + e.getMessage(), e);
                log.warn("LLM provider '{}' error: {}. {}",
                        clientName,
                        e.getMessage(),
                        i < clients.size() - 1 ? "Trying next provider..." : "No more providers.");
            }
        }

        // Only the last provider's failure is thrown; earlier failures appear only in the warn
        // logs.
        throw lastException != null
                ? lastException
                : new LlmException("All LLM providers failed", -1);
    }

    /** Returns the number of registered providers. */
    public int getProviderCount() {
        return clients.size();
    }
}
