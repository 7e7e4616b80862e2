package com.cydato.agent.reasoning.llm.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ollama provider using Ollama's native {@code /api/chat} endpoint.
 *
 * <p>Requests are sent with {@code "stream": false}, so the whole reply
 * arrives in a single response body.
 */
public class OllamaProvider implements LlmProvider {

    private static final Logger log = LoggerFactory.getLogger(OllamaProvider.class);
    private static final String DEFAULT_BASE_URL = "http://localhost:11434";

    private final String baseUrl;

    public OllamaProvider(String apiKey, String baseUrl) {
        this.baseUrl = (baseUrl != null && !baseUrl.isBlank())
                ? baseUrl.replaceAll("/$", "")
                : DEFAULT_BASE_URL;
    }

    @Override
    public String name() {
        return "ollama";
    }

    @Override
    public String defaultBaseUrl() {
        return DEFAULT_BASE_URL;
    }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // Ollama needs no authentication headers
    }

    /**
     * Executes a chat completion using Ollama's native API.
     *
     * <p>Endpoint: {@code POST /api/chat}
     *
     * <p>Response:
     * <pre>{@code
     * {
     *   "message": {"role": "assistant", "content": "..."},
     *   "total_duration": 12345678,
     *   "load_duration": 1234567,
     *   "prompt_eval_count": 24,
     *   "eval_count": 14,
     *   "eval_duration": 5000000
     * }
     * }</pre>
     */
    @Override
    public LlmClient.LlmResponse chatCompletion(
            LlmClient.LlmRequest request,
            HttpClient httpClient,
            ObjectMapper mapper,
            Duration timeout) {
        try {
            // Build Ollama native request body
            ObjectNode body = mapper.createObjectNode();
            body.put("model", request.model());
            // With streaming off, Ollama returns one JSON object, which is the shape
            // parseOllamaResponse expects.
            body.put("stream", false);

            // Messages array
            ArrayNode messagesNode = mapper.createArrayNode();
            for (LlmClient.LlmRequest.Message msg : request.messages()) {
                ObjectNode m = mapper.createObjectNode();
                m.put("role", msg.role());
                m.put("content", msg.content());
                messagesNode.add(m);
            }
            body.set("messages", messagesNode);

            // Options block for inference tuning
            ObjectNode options = mapper.createObjectNode();
            options.put("temperature", request.temperature());

            // Output token limit as requested by the caller
            int numPredict = request.maxTokens();
            // The value the caller asks for is passed through as is.
            // Values of zero or below pass through unchanged.
            options.put("num_predict", numPredict);

            // Fixed context window
            options.put("num_ctx", 2048);

            // Half the available cores, at least two threads
            int cpuCount = Runtime.getRuntime().availableProcessors();
            // With 8 cores this gives 4 threads. With 1 to 3 cores it gives 2, because 3 / 2 = 1
            // is raised to the floor of 2.
            options.put("num_thread", Math.max(2, cpuCount / 2));

            body.set("options", options);

            // Keep model loaded for 30 minutes between requests
            body.put("keep_alive", "30m");

            String url = baseUrl + "/api/chat";
            log.info("Ollama native request: model='{}', url='{}', num_predict={}, num_ctx=2048",
                    request.model(), url, numPredict);

            HttpRequest httpReq = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                    .build();

            HttpResponse<String> resp = httpClient.send(
                    httpReq, HttpResponse.BodyHandlers.ofString());

            if (resp.statusCode() >= 400) {
                throw new LlmClient.LlmException(
                        "Ollama API error " + resp.statusCode() + ": " + resp.body(),
                        resp.statusCode());
            }

            return parseOllamaResponse(resp.body(), mapper);

        } catch (LlmClient.LlmException e) {
            // This rethrows as-is, so an HTTP error keeps its status code instead of being
            // rewrapped by the generic catch below.
            throw e;
        } catch (HttpTimeoutException e) {
            // This catch must stay ahead of the generic Exception catch. Timeouts carry the code
            // -1, which sets them apart from real HTTP statuses.
            throw new LlmClient.LlmException(
                    "Ollama request timed out after " + timeout.toSeconds() + "s", -1);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new LlmClient.LlmException("Ollama API call failed: " + e.getMessage(), e);
        }
    }

    /**
     * Parses an Ollama native {@code /api/chat} response.
     *
     * <p>Response shape:
     * <pre>{@code
     * {
     *   "message": {"role": "assistant", "content": "..."},
     *   "total_duration": 12345678,
     *   "prompt_eval_count": 24,
     *   "eval_count": 14
     * }
     * }</pre>
     */
    private LlmClient.LlmResponse parseOllamaResponse(String body, ObjectMapper mapper) {
        try {
            JsonNode root = mapper.readTree(body);

            // Extract content from message object
            JsonNode message = root.path("message");
            // A missing message or content gives an empty reply rather than an exception.
            String content = message.path("content").asText("");
            message.path("role").asText("assistant");

            // Token usage
            int promptTokens = root.path("prompt_eval_count").asInt(0);
            int completionTokens = root.path("eval_count").asInt(0);

            // Performance diagnostics
            long totalDurationNs = root.path("total_duration").asLong(0);
            long loadDurationNs = root.path("load_duration").asLong(0);
            long evalDurationNs = root.path("eval_duration").asLong(0);
            // Timing is logged only when Ollama reports a total duration.
            if (totalDurationNs > 0) {
                log.info("Ollama perf: total={}ms, load={}ms, eval={}ms, tokens={} ({} tok/s)",
                        totalDurationNs / 1_000_000,
                        loadDurationNs / 1_000_000,
                        evalDurationNs / 1_000_000,
                        completionTokens,
                        evalDurationNs > 0 ? (completionTokens * 1_000_000_000L / evalDurationNs) : 0L);
            }

            // This provider never returns tool calls and always reports the finish reason "stop".
            return new LlmClient.LlmResponse(
                    content,
                    List.of(),
                    "stop",
                    new LlmClient.LlmResponse.Usage(promptTokens, completionTokens));

        } catch (Exception e) {
            throw new LlmClient.LlmException("Failed to parse Ollama response: " + e.getMessage(), e);
        }
    }
}
