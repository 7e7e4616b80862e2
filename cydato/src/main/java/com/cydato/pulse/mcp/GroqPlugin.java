/*
 * Sends chat completion requests to Groq's OpenAI-compatible API through a single tool. initialize
 * must run first. It requires a non-blank apiKey, normalises the base URL and default model and
 * builds the HTTP client, which isConnected reports and shutdown clears along with the key.
 * Chat.execute validates messages and copies optional sampling values only when they parse. It
 * then chains jsonPost to build an authorised POST, exec to send it and turn HTTP errors into
 * hinted exceptions, and parseJson to decode the reply before okJson re-serialises it. Every
 * exception ends as a failed ToolResult through fail.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groq — LLM inference over an OpenAI-compatible API.
 *
 * <p>Config: {@code apiKey} (required, {@code gsk_…}), optional
 * {@code defaultModel} (defaults to {@code llama-3.3-70b-versatile})
 * and {@code baseUrl} override.
 *
 * <p>HTTP errors are surfaced with a status-specific hint; nothing is retried.
 */
public class GroqPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GroqPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Serves as both the client's connect timeout and the per-request timeout in jsonPost.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final String DEFAULT_BASE = "https://api.groq.com/openai/v1";
    private static final String DEFAULT_MODEL = "llama-3.3-70b-versatile";

    /**
     * Set by initialize; client and apiKey return to null on shutdown.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    private String defaultModel;

    @Override public String pluginId()     { return "groq"; }
    @Override public String displayName() { return "Groq"; }
    @Override
    public String description() {
        return "Ultra-fast LLM inference (500+ tokens/sec) over open-weight models — Llama 3.3, Llama 3.1, "
             + "Mixtral, Gemma. OpenAI-compatible wire format. Use when real-time latency matters more "
             + "than frontier quality: voice agents, live coding assist, high-throughput batch.";
    }

    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey", "API key", "password", true,
                "gsk_… (console.groq.com → API Keys)"),
            new ConfigField("defaultModel", "Default model (optional)", "text", false, DEFAULT_MODEL),
            new ConfigField("baseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.apiKey = require(config, "apiKey");
        // A blank value falls back to the default, and trailing slashes are stripped because
        // jsonPost appends "/chat/completions".
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        // An empty setting means DEFAULT_MODEL; a per-call "model" parameter still overrides it in
        // Chat.
        String m = config.getOrDefault("defaultModel", "").trim();
        this.defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        // No redirect policy is set, so the JDK default applies and redirects are not followed.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Groq plugin initialised (baseUrl={}, defaultModel={})", baseUrl, defaultModel);
    }

    @Override public List<McpTool> getTools() {
        return List.of(new Chat());
    }

    @Override
    public void shutdown() {
        client = null;
        apiKey = null;
        log.info("Groq plugin shut down");
    }

    /**
     * Serialises the body before building the request, so a value Jackson cannot encode fails
     * here, before any network call. The API key goes out as a Bearer token on every request.
     */
    private HttpRequest jsonPost(String path, Map<String, Object> body) throws Exception {
        String payload = MAPPER.writeValueAsString(body);
        return HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + apiKey)
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();
    }

    /**
     * Any status of 400 or more throws with the status, a hint for known codes and the full
     * response body; nothing is retried. A 429, for example, reads "Groq 429 (rate-limited …): "
     * followed by the body, and fail passes that text on as the tool's failure.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key invalid or revoked — regenerate on console.groq.com)";
                case 404      -> " (model not found — Groq retires older models quickly; check the catalog)";
                case 413      -> " (request too large — Llama 3.1 context is 128k, Mixtral 32k)";
                case 429      -> " (rate-limited — Groq throttles RPM + TPM per key; bursts are OK, "
                                 + "sustained high load requires paid tier)";
                case 503      -> " (Groq queue saturated — retry with backoff)";
                default       -> "";
            };
            throw new RuntimeException("Groq " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * A blank body or a JSON null becomes an empty map, so a success with no content is reported
     * as "{}".
     */
    private static Map<String, Object> parseJson(String body) throws Exception {
        if (body == null || body.isBlank()) return Map.of();
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        return m == null ? Map.of() : m;
    }

    /**
     * Missing or whitespace-only values throw IllegalArgumentException, aborting initialize before
     * a client is built; the value is returned trimmed.
     */
    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * Accepts numbers or numeric strings such as " 0.7 "; anything else, including unparseable
     * text, yields null, so the field is left out of the request.
     */
    private static Double asDoubleOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    /**
     * Number.intValue truncates, so 256.9 becomes 256, while the string "256.9" fails
     * Integer.parseInt and gives null.
     */
    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    /**
     * Catches encoding errors so they become a failed result instead of escaping the tool.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    /**
     * Falls back to the exception's simple class name when there is no message, so the failure
     * text is never null.
     */
    private static McpTool.ToolResult fail(Throwable t) {
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    // ── Tools ────────────────────────────────────────────────────────────

    final class Chat implements McpTool {
        @Override public String name()        { return "groq.chat"; }
        @Override
        public String description() {
            return "Chat completion over a Groq-hosted model. OpenAI-compatible response shape. Because "
                 + "inference is hardware-accelerated on Groq's LPU, expect 5-10x lower time-to-first-token "
                 + "than equivalent GPU hosts — ideal for interactive agents.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("messages", "array",
                    "Conversation messages [{role, content}] — system, user, assistant", true),
                new ParameterDef("model", "string",
                    "Model id (falls back to defaultModel). Recent: llama-3.3-70b-versatile, "
                  + "llama-3.1-8b-instant, mixtral-8x7b-32768, gemma2-9b-it", false),
                new ParameterDef("temperature", "number", "0..2, default model-specific", false),
                new ParameterDef("max_tokens", "integer", "Cap output length", false),
                new ParameterDef("top_p", "number", "Nucleus sampling (0..1)", false),
                new ParameterDef("seed", "integer",
                    "Deterministic decoding seed (Groq supports reproducible outputs)", false)
            );
        }
        /**
         * messages is forwarded unchanged; its entries' roles and contents are not checked here.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            Object messagesRaw = params.get("messages");
            // A missing, non-list or empty messages value is rejected before any HTTP call.
            if (!(messagesRaw instanceof List<?> list) || list.isEmpty()) {
                return ToolResult.fail("messages must be a non-empty array");
            }
            // An absent model becomes "" through asString and then falls back to defaultModel.
            String model = asString(params.get("model"));
            if (model.isEmpty()) model = defaultModel;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("model", model);
            body.put("messages", list);
            // Optional values are added only when they parse, so the API applies its own defaults;
            // temperature and top_p are not range-checked.
            Double temp = asDoubleOrNull(params.get("temperature"));
            if (temp != null) body.put("temperature", temp);
            Integer maxTokens = asIntOrNull(params.get("max_tokens"));
            if (maxTokens != null) body.put("max_tokens", maxTokens);
            Double topP = asDoubleOrNull(params.get("top_p"));
            if (topP != null) body.put("top_p", topP);
            Integer seed = asIntOrNull(params.get("seed"));
            if (seed != null) body.put("seed", seed);

            try {
                // The parsed reply is re-encoded whole, so the caller gets the provider's full
                // response shape rather than just the message text.
                return okJson(parseJson(exec(jsonPost("/chat/completions", body))));
            } catch (Exception e) { return fail(e); }
        }
    }
}
