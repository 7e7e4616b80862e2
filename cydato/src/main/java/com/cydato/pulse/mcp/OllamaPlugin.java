/*
 * Exposes a running Ollama server as MCP tools for embeddings, text generation and model listing,
 * and wraps its HTTP API for them. initialize stores a base URL with one trailing slash removed
 * and builds an HttpClient; the four inner tool classes read both fields through the enclosing
 * instance each time they run. Each tool's execute validates its params, builds a JSON body with
 * the shared ObjectMapper, calls postJson or getJson, and parses the reply. Any exception inside
 * execute, including HTTP error statuses and malformed JSON, is returned as ToolResult.fail
 * instead of being thrown. initialize must run before any tool executes, and shutdown clears the
 * fields again.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ollama MCP plugin -- self-hosted text + embedding generation.
 *
 * <p>Ollama ships open-weight models (nomic-embed-text, mxbai-embed-large for
 * embeddings; llama3, gemma2, qwen2.5, mistral for generation) that can run
 * fully on-prem. This plugin turns the Ollama HTTP API into four MCP tools:
 *
 * <ul>
 *   <li>{@link EmbedTool embed} -- single-text embedding via {@code /api/embeddings}
 *   <li>{@link EmbedBatchTool embed_batch} -- batch embeddings
 *   <li>{@link GenerateTool generate} -- single-turn text generation via {@code /api/generate}
 *   <li>{@link ListModelsTool list_models} -- enumerate installed models via {@code /api/tags}
 * </ul>
 *
 * <p>Call {@link #initialize(Map)} with {@code {"baseUrl": "http://localhost:11434"}}
 * before invoking any tool.
 */
public final class OllamaPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(OllamaPlugin.class);

    /**
     * One Jackson mapper is shared by every request and response in the plugin, including the
     * static parsing helpers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Connecting may take at most 5 seconds, and each request may take at most 120 seconds to
     * complete, which leaves room for slow generation.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

    /**
     * Both fields stay null until initialize and return to null after shutdown, so a tool run
     * outside that window cannot build or send a request, and execute reports the resulting
     * exception as a failure.
     */
    private HttpClient client;
    private String baseUrl;

    // --- McpPlugin identity ---

    @Override
    public String pluginId() {
        return "ollama";
    }

    @Override
    public String displayName() {
        return "Ollama";
    }

    @Override
    public String description() {
        return "Self-hosted embeddings and text generation via the Ollama HTTP API. "
                + "Use with open-weight models (nomic-embed-text, mxbai-embed-large, llama3, gemma2, qwen2.5, mistral) "
                + "for on-prem / air-gapped RAG.";
    }

    @Override
    public boolean isConnected() {
        // Only checks that initialize has stored state; it does not contact the server.
        return client != null && baseUrl != null && !baseUrl.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The single key "baseUrl" is the same key that initialize reads.
        return List.of(
                ConfigField.text("baseUrl",
                        "Ollama Base URL (e.g. http://localhost:11434)",
                        "http://localhost:11434")
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        // The default applies only when the key is absent; a key mapped to null or to a blank
        // string still reaches the check below and throws.
        String raw = config.getOrDefault("baseUrl", "http://localhost:11434");
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Ollama baseUrl is required");
        }
        // Trim trailing slash so endpoint paths can be appended cleanly.
        this.baseUrl = raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP, so a server that answers a
        // path with a redirect still returns the final body.
        this.client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("Ollama plugin initialized at {}", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool objects are created on each call, but as inner classes they read client and
        // baseUrl when they execute, so a later initialize or shutdown also affects tools handed
        // out earlier.
        return List.of(
                new EmbedTool(),
                new EmbedBatchTool(),
                new GenerateTool(),
                new ListModelsTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing both fields makes isConnected false, and initialize can be called again to
        // reconnect.
        this.client = null;
        this.baseUrl = null;
        log.info("Ollama plugin shut down");
    }

    // --- HTTP helpers ---

    /**
     * Issues a POST to the Ollama API endpoint (relative path) with the given JSON body.
     * Returns the response body when the status is below 400. Otherwise throws
     * {@link RuntimeException} with the status and (truncated) response body.
     */
    private String postJson(String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .timeout(REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Both 4xx and 5xx statuses throw; statuses below 400 return the raw body, and the caller
        // parses it.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Ollama API error (" + res.statusCode() + "): "
                    + truncate(res.body(), 500));
        }
        return res.body();
    }

    /**
     * Works like postJson, but sends a bodiless GET without a Content-Type header, with the same
     * timeout and the same error rule for statuses of 400 and above.
     */
    private String getJson(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Ollama API error (" + res.statusCode() + "): "
                    + truncate(res.body(), 500));
        }
        return res.body();
    }

    private static String truncate(String s, int max) {
        // A null body becomes an empty string. A 600-character body is cut to its first 500
        // characters plus an ellipsis, 501 characters in all.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Parse an Ollama {@code /api/embeddings} response into a flat float[] vector.
     *
     * <p>Ollama's response shape is {@code {"embedding":[0.1,0.2,...]}}. Anything
     * else (missing field, wrong type, empty array) is a contract violation and
     * must surface as {@link IllegalStateException} -- never a 0-dim vector.
     */
    static float[] parseEmbeddingVector(String responseJson) {
        Map<String, Object> root;
        try {
            // Any parse failure, such as HTML returned by a proxy, becomes an
            // IllegalStateException that carries only Jackson's message.
            root = MAPPER.readValue(responseJson, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new IllegalStateException("Ollama response is not valid JSON: " + e.getMessage());
        }
        Object emb = root.get("embedding");
        // The pattern match rejects a missing key, a JSON null, an object or a string, as well as
        // an empty array, so every returned vector has at least one element.
        if (!(emb instanceof List<?> arr) || arr.isEmpty()) {
            throw new IllegalStateException("Ollama response missing non-empty 'embedding' array");
        }
        float[] v = new float[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            Object n = arr.get(i);
            if (!(n instanceof Number num)) {
                throw new IllegalStateException(
                        "Ollama embedding element is not numeric at index " + i);
            }
            // Jackson yields Double or Integer elements; floatValue narrows them to float
            // precision, so an element of 1 becomes 1.0f.
            v[i] = num.floatValue();
        }
        return v;
    }

    private static String asString(Object v) {
        // Non-string params, such as a number given as model, are passed on as their toString
        // text, so 3 becomes "3"; null stays null.
        return v == null ? null : v.toString();
    }

    private static String buildEmbedRequest(String model, String prompt) {
        try {
            // A LinkedHashMap keeps the keys in insertion order, so the body serializes as
            // {"model":…,"prompt":…}.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("model", model);
            body.put("prompt", prompt);
            return MAPPER.writeValueAsString(body);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize embed request", e);
        }
    }

    private static List<Double> toDoubleList(float[] v) {
        // Widening each float to double keeps the float's exact value, so 0.1f is serialized as
        // 0.10000000149011612 rather than 0.1.
        List<Double> out = new ArrayList<>(v.length);
        for (float f : v) out.add((double) f);
        return out;
    }

    // --- Tools ---

    private class GenerateTool implements McpTool {

        @Override
        public String name() {
            return "ollama.generate";
        }

        @Override
        public String description() {
            return "Generate text from a prompt. Returns the model's response as a string. "
                    + "Streaming is disabled so the full response arrives in one JSON.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string",
                            "Prompt to send the model", true),
                    new ParameterDef("model", "string",
                            "Model name (default: llama3.2)", false),
                    new ParameterDef("system", "string",
                            "Optional system prompt", false),
                    new ParameterDef("temperature", "number",
                            "Sampling temperature (0..2)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A missing, null or blank prompt returns a failure before any request is made.
            String prompt = asString(params.get("prompt"));
            if (prompt == null || prompt.isBlank()) {
                return ToolResult.fail("prompt is required");
            }
            // The default applies only when "model" is absent; an explicit null passes through
            // asString as null and is sent as "model":null.
            String model = asString(params.getOrDefault("model", "llama3.2"));
            String system = asString(params.get("system"));
            Object tempObj = params.get("temperature");

            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("model", model);
                body.put("prompt", prompt);
                // With streaming off the server replies with one JSON object, which the single
                // readValue below needs.
                body.put("stream", false);
                if (system != null && !system.isBlank()) {
                    body.put("system", system);
                }
                // Temperature is added only when it is a Number, so a string such as "0.7" is left
                // out without an error, and no range check is made here.
                if (tempObj instanceof Number n) {
                    Map<String, Object> options = new LinkedHashMap<>();
                    options.put("temperature", n.doubleValue());
                    body.put("options", options);
                }
                String response = postJson("/api/generate", MAPPER.writeValueAsString(body));
                Map<String, Object> root = MAPPER.readValue(response, new TypeReference<Map<String, Object>>() {});
                // A missing "response" key gives an empty string, while a key present with a JSON
                // null gives the text "null" through String.valueOf.
                String text = String.valueOf(root.getOrDefault("response", ""));
                log.info("ollama.generate: model={}, responseChars={}", model, text.length());
                return ToolResult.ok(text);
            } catch (Exception e) {
                return ToolResult.fail("Ollama generate failed: " + e.getMessage());
            }
        }
    }

    private class EmbedTool implements McpTool {

        @Override
        public String name() {
            return "ollama.embed";
        }

        @Override
        public String description() {
            return "Embed a single text. Returns JSON with model, dimension and full float vector.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("text", "string",
                            "Text to embed", true),
                    new ParameterDef("model", "string",
                            "Embedding model (default: nomic-embed-text)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // The text must be non-blank; otherwise the tool fails before contacting the server.
            String text = asString(params.get("text"));
            if (text == null || text.isBlank()) {
                return ToolResult.fail("text is required");
            }
            String model = asString(params.getOrDefault("model", "nomic-embed-text"));
            try {
                // One request, whose reply is then checked by parseEmbeddingVector, so a malformed
                // or empty embedding ends in the catch below.
                String response = postJson("/api/embeddings", buildEmbedRequest(model, text));
                float[] vector = parseEmbeddingVector(response);
                // The output keeps key order, for example
                // {"model":"nomic-embed-text","dimension":3,"vector":[0.5,0.25,1.0]} for a
                // three-element vector.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("model", model);
                out.put("dimension", vector.length);
                out.put("vector", toDoubleList(vector));
                log.info("ollama.embed: model={}, dim={}", model, vector.length);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Ollama embed failed: " + e.getMessage());
            }
        }
    }

    private class EmbedBatchTool implements McpTool {

        @Override
        public String name() {
            return "ollama.embed_batch";
        }

        @Override
        public String description() {
            return "Embed multiple texts in one call. Ollama does not accept batched input "
                    + "natively; this tool issues sequential /api/embeddings requests and "
                    + "aggregates them. Response schema matches openai.create_embedding.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("inputs", "array",
                            "Array of texts to embed", true),
                    new ParameterDef("model", "string",
                            "Embedding model (default: nomic-embed-text)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Blank and null entries are removed before the requests, and an input list that is
            // empty after filtering, or that cannot be read, fails here.
            List<String> inputs = collectInputs(params.get("inputs"));
            if (inputs.isEmpty()) {
                return ToolResult.fail("inputs is required and must contain at least one non-blank text");
            }
            String model = asString(params.getOrDefault("model", "nomic-embed-text"));

            try {
                // The requests run one at a time in input order; the first HTTP or parse error
                // ends the whole batch through the catch, and no partial results are returned.
                List<float[]> vectors = new ArrayList<>(inputs.size());
                // The value -1 marks that no dimension is known yet; since inputs is non-empty and
                // parsed vectors are never empty, dim is at least 1 after the loop.
                int dim = -1;
                for (int i = 0; i < inputs.size(); i++) {
                    String response = postJson("/api/embeddings", buildEmbedRequest(model, inputs.get(i)));
                    float[] v = parseEmbeddingVector(response);
                    if (dim < 0) {
                        dim = v.length;
                    }
                    // Every vector must match the first one. If a 768-element vector comes first
                    // and index 2 returns 1024 elements, the tool fails with "expected 768, got
                    // 1024".
                    if (dim != v.length) {
                        // This failure is returned directly, so unlike errors in the catch its
                        // message lacks the "Ollama embed_batch failed" prefix.
                        return ToolResult.fail(
                                "Inconsistent embedding dimension at batch index " + i
                                        + ": expected " + dim + ", got " + v.length);
                    }
                    vectors.add(v);
                }

                Map<String, Object> out = new LinkedHashMap<>();
                out.put("model", model);
                out.put("dimension", dim);
                out.put("count", vectors.size());
                List<Map<String, Object>> items = new ArrayList<>(vectors.size());
                for (int i = 0; i < vectors.size(); i++) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    // The index counts positions in the filtered list, so for inputs ["a", "",
                    // "b"] the vector for "b" is given index 1, not 2.
                    item.put("index", i);
                    item.put("vector", toDoubleList(vectors.get(i)));
                    items.add(item);
                }
                out.put("embeddings", items);
                log.info("ollama.embed_batch: model={}, count={}, dim={}",
                        model, vectors.size(), dim);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Ollama embed_batch failed: " + e.getMessage());
            }
        }

        // Accepts either a collection or a JSON array string; null and blank entries are skipped.
        private List<String> collectInputs(Object inputsObj) {
            // Non-string elements are kept as their toString text, so the number 42 is embedded as
            // "42".
            if (inputsObj instanceof Collection<?> c) {
                List<String> out = new ArrayList<>(c.size());
                for (Object o : c) {
                    if (o == null) continue;
                    String s = o.toString();
                    if (!s.isBlank()) out.add(s);
                }
                return out;
            }
            // A string is accepted only if it parses as a JSON array, such as "[\"a\",\"b\"]"; a
            // plain string such as "hello" fails to parse and yields an empty list.
            if (inputsObj instanceof String s) {
                try {
                    List<Object> parsed = MAPPER.readValue(s, new TypeReference<List<Object>>() {});
                    List<String> out = new ArrayList<>(parsed.size());
                    for (Object o : parsed) {
                        if (o == null) continue;
                        String v = o.toString();
                        if (!v.isBlank()) out.add(v);
                    }
                    return out;
                } catch (Exception ignored) {
                    // Returning an empty list rather than throwing lets execute report the
                    // standard "inputs is required" message.
                    return List.of();
                }
            }
            // Any other type, such as a Map or a number, yields no inputs.
            return List.of();
        }
    }

    private class ListModelsTool implements McpTool {

        @Override
        public String name() {
            return "ollama.list_models";
        }

        @Override
        public String description() {
            return "List models installed on the Ollama server. Returns the JSON from /api/tags.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of();
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The body from /api/tags is returned as it arrives, without parsing or reshaping.
                String response = getJson("/api/tags");
                return ToolResult.ok(response);
            } catch (Exception e) {
                return ToolResult.fail("Ollama list_models failed: " + e.getMessage());
            }
        }
    }
}
