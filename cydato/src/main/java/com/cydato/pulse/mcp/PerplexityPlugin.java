/*
 * Exposes one MCP tool that sends a chat request to Perplexity's /chat/completions endpoint and
 * returns the parsed JSON reply. initialize must run first: it stores the API key, a trimmed base
 * URL without trailing slashes and a default model, then builds the HttpClient that isConnected
 * checks for. Chat.execute copies only the parameters it recognises into an ordered body. jsonPost
 * serialises that body with bearer auth, exec sends it and throws on error statuses, and parseJson
 * yields a map that okJson re-encodes. shutdown clears the client and key, so later tool calls end
 * in a failure result.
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
 * MCP plugin for <a href="https://www.perplexity.ai/">Perplexity</a>'s
 * hosted chat completions API. Every answer ships with live web-search
 * citations baked in — there's no separate "search the web" step; the model
 * consults the open web during generation and returns the URLs it used.
 *
 * <p>Shape-wise the response mirrors the OpenAI-compatible chat/completions
 * response with these Perplexity-specific differences:
 * <ul>
 *   <li>response includes a top-level {@code citations: [url, ...]} array
 *       (not part of OpenAI's shape) — surfaced verbatim</li>
 *   <li>search steering knobs: {@code search_recency_filter},
 *       {@code search_domain_filter}, {@code return_related_questions}</li>
 * </ul>
 *
 * <p>This plugin exposes one tool: {@code perplexity.chat}.
 */
public class PerplexityPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PerplexityPlugin.class);
    /**
     * One shared mapper serialises request bodies and parses responses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same 60 seconds bounds both the connection handshake and each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final String DEFAULT_BASE = "https://api.perplexity.ai";
    private static final String DEFAULT_MODEL = "sonar";

    /**
     * Null until initialize runs and again after shutdown.
     */
    private HttpClient client;
    private String apiKey;
    /**
     * Kept without a trailing slash, so appending "/chat/completions" yields exactly one slash.
     */
    private String baseUrl;
    private String defaultModel;

    @Override public String pluginId() { return "perplexity"; }
    @Override public String displayName() { return "Perplexity"; }
    @Override public String description() {
        return "LLM with live web search and citations baked in. Every answer ships the sources it consulted, "
                + "so agent output is traceable without a separate search step. Best for research / Q&A over the "
                + "open web. Sonar model family.";
    }
    @Override public boolean isConnected() { return client != null; }

    /**
     * Only apiKey is required; blank optional fields fall back to the defaults shown as
     * placeholders.
     */
    @Override public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey",       "API key",                    "password", true,  "pplx-… (perplexity.ai → Settings → API)"),
            new ConfigField("defaultModel", "Default model (optional)",   "text",     false, DEFAULT_MODEL),
            new ConfigField("baseUrl",      "API base URL (optional)",    "text",     false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require throws before any field is assigned, so a missing key leaves the plugin's
        // earlier state untouched.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // A value ending in "//" loses both slashes, and a blank value falls back to DEFAULT_BASE.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m = config.getOrDefault("defaultModel", "").trim();
        // A missing or whitespace-only model becomes "sonar".
        this.defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Perplexity plugin initialised (baseUrl={}, defaultModel={})", baseUrl, defaultModel);
    }

    /**
     * Chat is an inner class that reads the outer fields at execute time, so it sees later
     * re-initialisation.
     */
    @Override public List<McpTool> getTools() { return List.of(new Chat()); }
    @Override public void shutdown() { this.client = null; this.apiKey = null; log.info("Perplexity plugin shut down"); }

    // ── HTTP ───────────────────────────────────────────────────────

    private HttpRequest jsonPost(String path, Map<String, Object> body) throws Exception {
        // Keys are written in the map's insertion order, which execute fixes by using a
        // LinkedHashMap.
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

    private String exec(HttpRequest request) throws Exception {
        // Blocks until the response arrives; timeouts and I/O errors propagate to execute's catch.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above fails, including 5xx, which gets no hint. The raw response
        // body is appended to the message.
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key invalid or revoked — rotate on perplexity.ai Settings)";
                case 404 -> " (model not found — try one of sonar, sonar-pro, sonar-reasoning, sonar-reasoning-pro)";
                case 429 -> " (rate-limited — Perplexity caps per-minute and per-day on the free tier)";
                default -> "";
            };
            throw new RuntimeException("Perplexity " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // An empty 2xx body becomes an empty map, so the tool returns "{}" rather than a parse
        // error.
        if (body == null || body.isBlank()) return Map.of();
        // A top-level JSON array or scalar makes readValue throw, and execute reports that as a
        // failure.
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        return m == null ? Map.of() : m;
    }

    // ── Helpers ────────────────────────────────────────────────────

    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    /**
     * Non-string values become their text, so a numeric model 5 would be sent as "5".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * Accepts numbers or numeric text. For example, "0.7" gives 0.7, while "abc" gives null, and
     * the caller then drops that parameter.
     */
    private static Double asDoubleOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        // Numbers are truncated, so 512.9 becomes 512, but the text "512.9" fails parseInt and
        // yields null.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private static McpTool.ToolResult okJson(Object payload) {
        // A payload Jackson cannot encode is turned into a failure result instead of an exception.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the class name when there is no message, for example
        // "NullPointerException".
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    // ── Tool: perplexity.chat ─────────────────────────────────────

    /**
     * Web-search-grounded chat completion. Perplexity handles the retrieval
     * internally — no separate tool call, no search step in the agent's
     * prompt chain. The agent can bias toward recency via
     * {@code search_recency_filter} (month / week / day / hour) or scope to
     * a domain allow-list via {@code search_domain_filter} for
     * academic-only or docs-only research.
     */
    final class Chat implements McpTool {
        @Override public String name() { return "perplexity.chat"; }
        @Override public String description() {
            return "Chat completion with live web search and citations. Returns the standard OpenAI-compatible "
                    + "shape plus a top-level `citations: [url1, url2, …]` array. Filter queries by recency "
                    + "(`search_recency_filter`) or by domain allow-list (`search_domain_filter`) for scoped "
                    + "research agents.";
        }

        @Override
        public List<ParameterDef> parameters() {
            // These declarations only describe the tool; execute enforces nothing beyond the
            // checks it performs itself, and ranges such as 0..2 are not validated.
            return List.of(
                new ParameterDef("messages", "array",
                    "Conversation messages [{role, content}]", true),
                new ParameterDef("model", "string",
                    "sonar | sonar-pro | sonar-reasoning | sonar-reasoning-pro (falls back to defaultModel)",
                    false),
                new ParameterDef("temperature", "number", "0..2", false),
                new ParameterDef("max_tokens", "integer", "Cap output length", false),
                new ParameterDef("top_p", "number", "Nucleus sampling (0..1)", false),
                new ParameterDef("search_recency_filter", "string",
                    "month | week | day | hour — restrict sources by recency", false),
                new ParameterDef("search_domain_filter", "array",
                    "Allow-list of domains (prefix a domain with '-' to deny) — e.g. "
                    + "['arxiv.org','-reddit.com'] for academic-only research", false),
                new ParameterDef("return_related_questions", "boolean",
                    "Ask Perplexity to suggest follow-up queries (default false)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            Object messagesRaw = params.get("messages");
            // Only the outer shape is checked; the message elements are forwarded exactly as
            // received.
            if (!(messagesRaw instanceof List<?> list) || list.isEmpty()) {
                return ToolResult.fail("messages must be a non-empty array");
            }
            String model = asString(params.get("model"));
            // An absent or empty model uses the one chosen at initialize.
            if (model.isEmpty()) model = defaultModel;

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("model", model);
            body.put("messages", list);
            // Each optional numeric field is added only when it parses, so a bad value is silently
            // omitted rather than rejected.
            Double temp = asDoubleOrNull(params.get("temperature"));
            if (temp != null) body.put("temperature", temp);
            Integer maxTokens = asIntOrNull(params.get("max_tokens"));
            if (maxTokens != null) body.put("max_tokens", maxTokens);
            Double topP = asDoubleOrNull(params.get("top_p"));
            if (topP != null) body.put("top_p", topP);

            String recency = asString(params.get("search_recency_filter"));
            // The recency text is passed through unvalidated, and Perplexity decides what is
            // acceptable.
            if (!recency.isEmpty()) body.put("search_recency_filter", recency);
            Object domains = params.get("search_domain_filter");
            // Only a non-empty list is forwarded; a single domain given as a plain string is
            // ignored.
            if (domains instanceof List<?> l && !l.isEmpty()) body.put("search_domain_filter", l);
            // Only a real Boolean counts; the string "true" is dropped.
            if (params.get("return_related_questions") instanceof Boolean b) {
                body.put("return_related_questions", b);
            }

            try {
                // Any failure along the build, send and parse chain, including an error status
                // from exec, becomes a failed ToolResult instead of escaping to the caller.
                return okJson(parseJson(exec(jsonPost("/chat/completions", body))));
            } catch (Exception e) { return fail(e); }
        }
    }
}
