/*
 * Connects agents to the Tavily web-search HTTP API through two tools, search and extract.
 * initialize needs an API key and an optional base URL, which falls back to the public endpoint,
 * and then builds the shared HttpClient. Each tool turns loosely typed agent parameters into a
 * normalised JSON body, coercing and clamping values with coerceInt and asBool. jsonPost then
 * wraps the body in an authenticated POST, exec sends it and maps error statuses to messages with
 * hints, and parseJson plus okJson return the reply. Exceptions in a tool, including those thrown
 * by exec, come back as failed results through fail.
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
 * Tavily MCP integration — web search + extract, tuned for LLM consumption.
 *
 * <p>Calls the Tavily REST API directly over HTTP.
 */
public class TavilyPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TavilyPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Used when the baseUrl setting is absent or blank.
     */
    private static final String DEFAULT_BASE = "https://api.tavily.com";

    /**
     * Set by initialize and nulled by shutdown; isConnected only checks this field.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;

    @Override public String pluginId()    { return "tavily"; }
    @Override public String displayName() { return "Tavily Web Search"; }
    @Override public String description() {
        return "LLM-optimised web search + clean content extraction. Agents "
                + "can search the open web, pull article bodies, and cite "
                + "sources — the #1 primitive for research and up-to-date "
                + "question answering.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey", "API key", "password", true,
                        "tvly-… (tavily.com → dashboard → API keys)"),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false,
                        DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require throws before any field is assigned, so a missing key leaves the plugin's state
        // unchanged.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // Trailing slashes are stripped so that paths such as "/search" can be appended directly;
        // a blank value falls back to DEFAULT_BASE.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        // Built last, so the plugin only reports itself connected after both settings are
        // resolved.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Tavily plugin initialised (baseUrl={})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new Search(), new Extract());
    }

    @Override
    public void shutdown() {
        this.client = null;
        // baseUrl is kept; the next initialize recomputes it.
        this.apiKey = null;
        log.info("Tavily plugin shut down");
    }

    // ── Shared helpers ──────────────────────────────────────────────────

    private String exec(HttpRequest request) throws Exception {
        // Statuses of 400 and above throw; five listed codes get a hint placed between the code
        // and the body. For example, 429 yields "Tavily API 429 (rate-limited …): <body>", and
        // other codes get no hint.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // Add a hint for known status codes and surface the response body.
            String hint = switch (res.statusCode()) {
                case 401 -> " (API key is invalid or revoked)";
                case 403 -> " (API key lacks the scope for this endpoint, or the monthly quota is exhausted)";
                case 429 -> " (rate-limited — Tavily throttles per-key per-minute)";
                case 432 -> " (plan limit reached — upgrade on tavily.com to raise the quota)";
                case 433 -> " (request rejected — query or url list violates Tavily policy)";
                default -> "";
            };
            throw new RuntimeException("Tavily API " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // Expects a top-level JSON object; any other shape throws, and the calling tool reports
        // that throw as a failure.
        return MAPPER.readValue(body, new TypeReference<>() {});
    }

    /**
     * Serialisation errors propagate to the tool's catch. The path is appended to baseUrl, so it
     * must start with "/".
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
     * Returns the trimmed value; null or blank input throws IllegalArgumentException with the key
     * name.
     */
    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return v.trim();
    }

    /**
     * Null becomes "" so emptiness checks cover missing parameters.
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    private static McpTool.ToolResult okJson(Object payload) {
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            // An encoding failure becomes a failed result rather than an exception.
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the exception's simple class name when its message is null.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    // ── Tool 1: search ──────────────────────────────────────────────────

    final class Search implements McpTool {
        @Override public String name() { return "tavily.search"; }
        @Override public String description() {
            return "Search the web. Returns a ranked list of "
                    + "{title, url, content, score} results optimised for LLM "
                    + "consumption — snippets are already cleaned of HTML chrome "
                    + "and trimmed to the relevant passage. Optionally includes "
                    + "a synthesised direct answer when include_answer=true, "
                    + "and domain allow/deny lists when the agent must scope "
                    + "the search (e.g. only arxiv.org).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string",
                            "Search query — natural language, not a URL", true),
                    new ParameterDef("max_results", "integer",
                            "1..20, default 5. Higher = broader context, slower + more tokens.", false),
                    new ParameterDef("search_depth", "string",
                            "basic (default, 1 credit) | advanced (2 credits, better recall)", false),
                    new ParameterDef("topic", "string",
                            "general (default) | news — news biases toward recent articles", false),
                    new ParameterDef("days", "integer",
                            "For topic=news only: limit to the last N days (default 3)", false),
                    new ParameterDef("include_answer", "boolean",
                            "When true, Tavily synthesises a direct answer from the top results", false),
                    new ParameterDef("include_raw_content", "boolean",
                            "When true, each result includes the full article body", false),
                    new ParameterDef("include_domains", "array",
                            "Restrict results to these domains (['arxiv.org','nature.com'])", false),
                    new ParameterDef("exclude_domains", "array",
                            "Hide results from these domains", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = asString(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");
            // A LinkedHashMap keeps the JSON keys in insertion order.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("query", query);
            // A numeric string "10" gives 10, 50 is clamped to 20, and an absent or unparsable
            // value gives 5.
            body.put("max_results", coerceInt(params.get("max_results"), 5, 1, 20));
            String depth = asString(params.get("search_depth"));
            // Any value other than "advanced", in any letter case, becomes "basic", so only the
            // two known depths are sent.
            body.put("search_depth", "advanced".equalsIgnoreCase(depth) ? "advanced" : "basic");
            String topic = asString(params.get("topic"));
            // topic is sent only for news, and days only with it; a non-numeric days value is
            // dropped, and 2.7 is truncated to 2.
            if ("news".equalsIgnoreCase(topic)) {
                body.put("topic", "news");
                Object days = params.get("days");
                if (days instanceof Number n) body.put("days", n.intValue());
            }
            // The flags are sent only when true; a false or missing value omits the key.
            if (asBool(params.get("include_answer")))     body.put("include_answer", true);
            if (asBool(params.get("include_raw_content"))) body.put("include_raw_content", true);
            Object include = params.get("include_domains");
            // Domain lists are forwarded as given when non-empty; their elements are not checked.
            if (include instanceof List<?> l && !l.isEmpty()) {
                body.put("include_domains", l);
            }
            Object exclude = params.get("exclude_domains");
            if (exclude instanceof List<?> l && !l.isEmpty()) {
                body.put("exclude_domains", l);
            }
            try {
                String res = exec(jsonPost("/search", body));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── Tool 2: extract ─────────────────────────────────────────────────

    final class Extract implements McpTool {
        @Override public String name() { return "tavily.extract"; }
        @Override public String description() {
            return "Extract the clean article body from one or more URLs. "
                    + "Better than a raw fetch because Tavily strips "
                    + "navigation, ads and boilerplate — what you get is what "
                    + "the LLM should read. Use when an agent needs to quote "
                    + "or summarise a specific page rather than the search "
                    + "snippet.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("urls", "array",
                            "List of URLs to extract. Up to 20.", true),
                    new ParameterDef("extract_depth", "string",
                            "basic (default) | advanced — advanced handles JS-heavy pages", false),
                    new ParameterDef("include_images", "boolean",
                            "When true, each result also lists detected image URLs", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            Object urls = params.get("urls");
            // urls must be a List, so a single URL passed as a plain string is rejected.
            if (!(urls instanceof List<?> l) || l.isEmpty()) {
                return ToolResult.fail("urls is required and must be a non-empty list");
            }
            // The 20-URL cap is enforced here, before any request is sent.
            if (l.size() > 20) {
                return ToolResult.fail(
                        "Tavily extract accepts at most 20 URLs per call (got " + l.size() + ")");
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("urls", l);
            String depth = asString(params.get("extract_depth"));
            // Same normalisation as search_depth: anything other than "advanced" becomes "basic".
            body.put("extract_depth", "advanced".equalsIgnoreCase(depth) ? "advanced" : "basic");
            if (asBool(params.get("include_images"))) body.put("include_images", true);
            try {
                String res = exec(jsonPost("/extract", body));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── Coercion helpers ────────────────────────────────────────────────

    private static int coerceInt(Object v, int def, int min, int max) {
        // Numbers are truncated by intValue (3.9 becomes 3), and numeric strings are parsed after
        // trimming. An unparsable string keeps the default, and the result is then clamped to
        // [min, max].
        int n = def;
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignore) {}
        }
        return Math.max(min, Math.min(max, n));
    }

    private static boolean asBool(Object v) {
        // Only Boolean values or the strings "true" (any case) and "1" count as true; a numeric 1
        // is false.
        if (v instanceof Boolean b) return b;
        if (v instanceof String s)  return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        return false;
    }
}
