/*
 * Turns a chat request into a Messages API body, posts it, and maps the reply back into the
 * client's response record. System-role messages are lifted out of the message list into the
 * top-level system field, and tool specs become tools with an input schema. Text blocks of the
 * reply are concatenated, and tool-use blocks become tool calls. Every failure leaves as an
 * LlmException: error statuses keep their code, while timeouts and other errors carry -1.
 */
package com.cydato.agent.reasoning.llm.provider;

import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Provider speaking Anthropic's {@code POST /messages} API. */
public class AnthropicProvider implements LlmProvider {

    private static final String DEFAULT_BASE_URL = "https://api.anthropic.com/v1";

    private final String apiKey;
    private final String baseUrl;

    public AnthropicProvider(String apiKey, String baseUrl) {
        this.apiKey = apiKey;
        this.baseUrl = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl.replaceAll("/$", "") : DEFAULT_BASE_URL;
    }

    @Override public String name() { return "anthropic"; }

    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // The key header is sent only when a key exists, while the version header is always sent.
        if (apiKey != null) builder.header("x-api-key", apiKey);
        builder.header("anthropic-version", "2023-06-01");
    }

    @Override
    @SuppressWarnings("unchecked")
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                                ObjectMapper mapper, Duration timeout) {
        try {
            ObjectNode body = mapper.createObjectNode();
            body.put("model", request.model());
            // A zero or negative limit is replaced by 4096 rather than omitted.
            body.put("max_tokens", request.maxTokens() > 0 ? request.maxTokens() : 4096);
            body.put("temperature", request.temperature());
            ArrayNode messages = body.putArray("messages");
            for (LlmClient.LlmRequest.Message m : request.messages()) {
                // Each system message overwrites the field, so with several only the last one is
                // sent.
                if ("system".equals(m.role())) body.put("system", m.content());
                else messages.addObject().put("role", m.role()).put("content", m.content());
            }
            if (request.tools() != null && !request.tools().isEmpty()) {
                ArrayNode tools = body.putArray("tools");
                for (LlmClient.LlmRequest.ToolSpec t : request.tools()) {
                    ObjectNode tool = tools.addObject().put("name", t.name()).put("description", t.description());
                    tool.set("input_schema", mapper.valueToTree(t.inputSchema()));
                }
            }
            HttpRequest.Builder b = HttpRequest.newBuilder().uri(URI.create(baseUrl + "/messages"))
                    .header("Content-Type", "application/json").timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            addAuthHeaders(apiKey, b);
            HttpResponse<String> resp = httpClient.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // Any status of 400 or above becomes an exception carrying the status and the raw
            // response body.
            if (resp.statusCode() >= 400) {
                throw new LlmClient.LlmException("Anthropic API error " + resp.statusCode() + ": " + resp.body(),
                        resp.statusCode());
            }
            JsonNode root = mapper.readTree(resp.body());
            StringBuilder text = new StringBuilder();
            List<LlmClient.LlmResponse.ToolCallResponse> calls = new ArrayList<>();
            // A missing content array iterates as empty, giving empty text and no tool calls.
            for (JsonNode block : root.path("content")) {
                if ("text".equals(block.path("type").asText())) text.append(block.path("text").asText());
                if ("tool_use".equals(block.path("type").asText())) {
                    // A block without an id gives a null id, not an empty string.
                    calls.add(new LlmClient.LlmResponse.ToolCallResponse(block.path("id").asText(null),
                            block.path("name").asText(), mapper.convertValue(block.path("input"), Map.class)));
                }
            }
            // A missing stop reason defaults to end_turn, and missing usage counts default to
            // zero.
            return new LlmClient.LlmResponse(text.toString(), calls, root.path("stop_reason").asText("end_turn"),
                    new LlmClient.LlmResponse.Usage(root.path("usage").path("input_tokens").asInt(0),
                            root.path("usage").path("output_tokens").asInt(0)));
        } catch (LlmClient.LlmException e) {
            // Rethrown as is, so the generic handler below does not wrap it and lose its status
            // code.
            throw e;
        } catch (HttpTimeoutException e) {
            throw new LlmClient.LlmException("Anthropic request timed out after " + timeout.toSeconds() + "s", -1);
        } catch (Exception e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new LlmClient.LlmException("Anthropic API call failed: " + e.getMessage(), e);
        }
    }
}
