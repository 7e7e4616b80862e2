/*
 * Turns a chat request into an OpenAI-style chat-completions body, posts it to the base URL, and
 * maps the first choice of the reply back into the client's response record. Messages keep their
 * roles in one array, system ones included, and each tool spec is wrapped as a function with its
 * schema as parameters. The provider name given at construction labels every error message.
 * Failures leave as LlmException: error statuses keep their code, and everything else carries -1.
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

/** Provider speaking the OpenAI-compatible {@code POST /chat/completions} API. */
public class OpenAiCompatibleProvider implements LlmProvider {

    private static final String DEFAULT_BASE_URL = "https://api.openai.com/v1";

    private final String name;
    private final String apiKey;
    private final String baseUrl;

    public OpenAiCompatibleProvider(String name, String apiKey, String baseUrl) {
        this.name = name;
        this.apiKey = apiKey;
        // A null or blank URL falls back to the default, and one trailing slash is removed before
        // "/chat/completions" is appended.
        this.baseUrl = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl.replaceAll("/$", "") : DEFAULT_BASE_URL;
    }

    @Override public String name() { return name; }

    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // A null or blank key sends no Authorization header at all.
        if (apiKey != null && !apiKey.isBlank()) builder.header("Authorization", "Bearer " + apiKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                                ObjectMapper mapper, Duration timeout) {
        try {
            ObjectNode body = mapper.createObjectNode();
            body.put("model", request.model());
            ArrayNode messages = body.putArray("messages");
            for (LlmClient.LlmRequest.Message m : request.messages()) {
                messages.addObject().put("role", m.role()).put("content", m.content());
            }
            body.put("temperature", request.temperature());
            // Unlike the temperature, max_tokens is left out when the limit is zero or negative,
            // so the body then has no limit field.
            if (request.maxTokens() > 0) body.put("max_tokens", request.maxTokens());
            if (request.tools() != null && !request.tools().isEmpty()) {
                ArrayNode tools = body.putArray("tools");
                for (LlmClient.LlmRequest.ToolSpec t : request.tools()) {
                    ObjectNode fn = tools.addObject().put("type", "function").putObject("function");
                    fn.put("name", t.name()).put("description", t.description());
                    fn.set("parameters", mapper.valueToTree(t.inputSchema()));
                }
            }
            HttpRequest.Builder b = HttpRequest.newBuilder().uri(URI.create(baseUrl + "/chat/completions"))
                    .header("Content-Type", "application/json").timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            addAuthHeaders(apiKey, b);
            HttpResponse<String> resp = httpClient.send(b.build(), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 400) {
                throw new LlmClient.LlmException(name + " API error " + resp.statusCode() + ": " + resp.body(),
                        resp.statusCode());
            }
            JsonNode root = mapper.readTree(resp.body());
            // Only the first choice is read; with no choices, the missing nodes yield empty
            // content, no tool calls and the defaults below.
            JsonNode choice = root.path("choices").path(0);
            JsonNode message = choice.path("message");
            List<LlmClient.LlmResponse.ToolCallResponse> calls = new ArrayList<>();
            for (JsonNode tc : message.path("tool_calls")) {
                // Arguments arrive as a JSON string and are parsed into a map. Absent arguments
                // parse as "{}" into an empty map, while malformed JSON throws and is wrapped by
                // the generic handler.
                String args = tc.path("function").path("arguments").asText("{}");
                calls.add(new LlmClient.LlmResponse.ToolCallResponse(tc.path("id").asText(null),
                        tc.path("function").path("name").asText(), mapper.readValue(args, Map.class)));
            }
            // Missing or null content becomes an empty string, and a missing finish reason becomes
            // stop. The prompt and completion token counts map to input and output usage.
            return new LlmClient.LlmResponse(message.path("content").asText(""), calls,
                    choice.path("finish_reason").asText("stop"),
                    new LlmClient.LlmResponse.Usage(root.path("usage").path("prompt_tokens").asInt(0),
                            root.path("usage").path("completion_tokens").asInt(0)));
        } catch (LlmClient.LlmException e) {
            // Rethrown unchanged, so the generic handler does not rewrap it and drop the status
            // code.
            throw e;
        } catch (HttpTimeoutException e) {
            throw new LlmClient.LlmException(name + " request timed out after " + timeout.toSeconds() + "s", -1);
        } catch (Exception e) {
            // Restores the interrupt flag before wrapping the exception.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new LlmClient.LlmException(name + " API call failed: " + e.getMessage(), e);
        }
    }
}
