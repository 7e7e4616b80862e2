/*
 * Exposes a search-results web API as four agent tools. Each tool turns caller parameters into an
 * ordered query map, sends it as one GET to the configured base plus /search.json, and returns the
 * parsed JSON body. initialize must run before any tool executes, because it stores the key, the
 * normalised base URL and the HTTP client that the non-static tool classes read from this outer
 * instance at call time. Every tool follows the same path of searchRequest, exec, parseJson and
 * okJson, and any exception on that path becomes a failed ToolResult rather than propagating.
 * shutdown clears the client and key, so isConnected reports false until initialize runs again.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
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
 * SerpAPI — structured SERP data (Google, Bing, DuckDuckGo, Baidu, Yandex,
 * Youtube, Google Maps, Google News, Google Scholar…). Complements the
 * Tavily plugin: Tavily returns LLM-curated content clips, SerpAPI returns
 * exactly what the search engine serves up — rankings, answer boxes, locals
 * packs, shopping data, etc.
 *
 * Surface: one HTTP GET per call, API key in query param. Per-tool
 * `engine` field so a single installation can reach every engine.
 * No OAuth, no refresh loop.
 */
public class SerpApiPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SerpApiPlugin.class);
    /**
     * One shared mapper serves both for parsing responses in parseJson and for re-encoding them in
     * okJson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout when the client is built and as the timeout on every
     * request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://serpapi.com";

    /**
     * Null until initialize runs and again after shutdown; isConnected reads it directly.
     */
    private HttpClient client;
    private String apiKey;
    /**
     * Stored without trailing slashes so that appending the request path never produces a double
     * slash.
     */
    private String baseUrl;

    @Override public String pluginId() { return "serpapi"; }
    @Override public String displayName() { return "SerpAPI"; }
    @Override public String description() {
        return "Raw Google / Bing / DuckDuckGo / Baidu SERP with ranking, answer box, "
                + "knowledge graph, sitelinks, maps, news and shopping results. Pairs with "
                + "Tavily (LLM-curated) when an agent needs the unfiltered SERP.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override public List<ConfigField> getConfigFields() {
        // baseUrl may be omitted, because initialize falls back to DEFAULT_BASE when it is absent
        // or blank.
        return List.of(
            new ConfigField("apiKey", "API key", "password", true,
                    "Copy from serpapi.com → Dashboard → API Key"),
            new ConfigField("baseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require throws IllegalArgumentException for a missing or blank key, so initialize stops
        // before the base URL or client is set.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // A blank value also falls back to the default. Otherwise every trailing slash is
        // stripped, so a base ending in "//" loses both slashes.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("SerpAPI plugin initialised (baseUrl={})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are built on each call. Being inner classes, they read client,
        // apiKey and baseUrl when they execute, not when they are created.
        return List.of(
            new GoogleSearch(),
            new GoogleNews(),
            new GoogleMaps(),
            new GenericSearch()
        );
    }

    @Override
    public void shutdown() {
        client = null;
        apiKey = null;
        log.info("SerpAPI plugin shut down");
    }

    // ── Tools ────────────────────────────────────────────────────────────

    /** Raw Google web search — the broadest surface. */
    final class GoogleSearch implements McpTool {
        @Override public String name() { return "serpapi.google_search"; }
        @Override public String description() {
            return "Google Search organic results. Returns the full SERP shape: "
                    + "organic_results[], ads[], answer_box, knowledge_graph, "
                    + "related_searches, pagination. Use when an agent needs to reason "
                    + "about ranking / sitelinks / snippets as Google renders them, not an "
                    + "LLM-curated summary.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query", "string", "Search query", true),
                new ParameterDef("location", "string",
                        "Geographic bias, e.g. 'Paris, France' or 'Austin, Texas'", false),
                new ParameterDef("num", "integer",
                        "Results per page, 1..100 (default 10)", false),
                new ParameterDef("start", "integer",
                        "Result offset for pagination (default 0 — first page)", false),
                new ParameterDef("device", "string",
                        "desktop (default) | tablet | mobile", false),
                new ParameterDef("hl", "string",
                        "Interface language (e.g. 'en', 'fr')", false),
                new ParameterDef("gl", "string",
                        "Country code (e.g. 'us', 'fr', 'uk')", false),
                new ParameterDef("google_domain", "string",
                        "Regional Google domain, e.g. 'google.co.uk'", false),
                new ParameterDef("safe", "string",
                        "active | off (default off)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // asString maps a missing query to "", so missing and empty are rejected the same way.
            // A whitespace-only query is not empty and is sent as is.
            String query = asString(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");

            // LinkedHashMap keeps insertion order, so the query string starts with engine and q,
            // and the other parameters follow in the order they are put here.
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("engine", "google");
            q.put("q", query);
            putIfNonBlank(q, "location", params.get("location"));
            // With a null default, a missing num is left out of the request entirely. Out-of-range
            // values are clamped rather than rejected, and an unparsable string also leaves num
            // out.
            Integer num = coerceInt(params.get("num"), null, 1, 100);
            if (num != null) q.put("num", num.toString());
            // start is floored at 0 and capped at 10000, so -5 is sent as 0.
            Integer start = coerceInt(params.get("start"), null, 0, 10000);
            if (start != null) q.put("start", start.toString());
            String device = asString(params.get("device"));
            if (!device.isEmpty()) {
                // Matching is case-insensitive, and any value other than mobile or tablet, for
                // example "laptop", is sent as desktop.
                q.put("device", switch (device.toLowerCase()) {
                    case "mobile" -> "mobile";
                    case "tablet" -> "tablet";
                    default       -> "desktop";
                });
            }
            putIfNonBlank(q, "hl", params.get("hl"));
            putIfNonBlank(q, "gl", params.get("gl"));
            putIfNonBlank(q, "google_domain", params.get("google_domain"));
            // safe is forwarded as given, with no check against active or off.
            putIfNonBlank(q, "safe", params.get("safe"));

            try {
                // A status of 400 or more, a network error or a body that is not a JSON object all
                // land in the catch below and become a failed result.
                String body = exec(searchRequest(q));
                return okJson(parseJson(body));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Google News — same shape as Search but news-focused ranking + date filter. */
    final class GoogleNews implements McpTool {
        @Override public String name() { return "serpapi.google_news"; }
        @Override public String description() {
            return "Google News results with date and source filters. Returns news_results[] "
                    + "with {title, link, source, date, snippet, thumbnail}. Use for news "
                    + "triage, monitoring, and press coverage tracking.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query", "string", "News query", true),
                new ParameterDef("location", "string", "Geographic bias", false),
                new ParameterDef("hl", "string", "Interface language", false),
                new ParameterDef("gl", "string", "Country code", false),
                new ParameterDef("tbs", "string",
                        "Time filter, e.g. 'qdr:d' (24h), 'qdr:w' (week), 'qdr:m' (month), "
                                + "'qdr:y' (year). Google's internal format.", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = asString(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");

            Map<String, Object> q = new LinkedHashMap<>();
            // Same request path as the web search tool, but with no numeric or device parameters.
            q.put("engine", "google_news");
            q.put("q", query);
            putIfNonBlank(q, "location", params.get("location"));
            putIfNonBlank(q, "hl", params.get("hl"));
            putIfNonBlank(q, "gl", params.get("gl"));
            // tbs is forwarded without any parsing or validation.
            putIfNonBlank(q, "tbs", params.get("tbs"));

            try {
                String body = exec(searchRequest(q));
                return okJson(parseJson(body));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Google Maps — place results with ratings / address / phone. */
    final class GoogleMaps implements McpTool {
        @Override public String name() { return "serpapi.google_maps"; }
        @Override public String description() {
            return "Google Maps places search. Returns local_results[] with {title, address, "
                    + "phone, rating, reviews, hours, place_id}. Use for local discovery "
                    + "flows — 'pizza places near me', competitor scouting, city guides.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query", "string", "Place query", true),
                new ParameterDef("ll", "string",
                        "Coordinates + zoom in Google's '@lat,lng,zoom' format "
                                + "(e.g. '@48.8566,2.3522,13z')", false),
                new ParameterDef("type", "string",
                        "'search' (default) — full results. "
                                + "'place' — single place by data id.", false),
                new ParameterDef("place_id", "string",
                        "When type=place, the Google place id (e.g. "
                                + "'ChIJE9on3F3HwoAR9AhGJW_fL-I')", false),
                new ParameterDef("hl", "string", "Interface language", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = asString(params.get("query"));
            String type = asString(params.get("type"));
            // The type check is case-insensitive, so "PLACE" also allows an empty query. Any other
            // type, including none, still needs a query.
            if (query.isEmpty() && !"place".equalsIgnoreCase(type)) {
                return ToolResult.fail("query is required (or pass type=place with a place_id)");
            }

            Map<String, Object> q = new LinkedHashMap<>();
            q.put("engine", "google_maps");
            if (!query.isEmpty()) q.put("q", query);
            putIfNonBlank(q, "ll", params.get("ll"));
            // place_id is sent only for a place lookup and is dropped in search mode. Any type
            // other than place is sent as search. type=place with an empty query and no place_id
            // sends neither q nor place_id.
            if ("place".equalsIgnoreCase(type)) {
                q.put("type", "place");
                putIfNonBlank(q, "place_id", params.get("place_id"));
            } else {
                q.put("type", "search");
            }
            putIfNonBlank(q, "hl", params.get("hl"));

            try {
                String body = exec(searchRequest(q));
                return okJson(parseJson(body));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Generic fallback for every engine not explicitly wrapped above. */
    final class GenericSearch implements McpTool {
        @Override public String name() { return "serpapi.search"; }
        @Override public String description() {
            return "Generic SerpAPI search — pick any engine the account supports "
                    + "(google_scholar, google_jobs, google_shopping, bing, duckduckgo, "
                    + "yandex, baidu, yahoo, youtube, walmart, …) and pass engine-specific "
                    + "params verbatim via the params object. Escape hatch for anything the "
                    + "dedicated tools above don't cover.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("engine", "string",
                        "SerpAPI engine id (see serpapi.com/search-api)", true),
                new ParameterDef("query", "string",
                        "Search query (optional — some engines like "
                                + "'google_trends_trending_now' need none)", false),
                new ParameterDef("params", "object",
                        "Extra engine-specific params, e.g. {\"tbm\":\"isch\",\"num\":20}",
                        false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String engine = asString(params.get("engine"));
            if (engine.isEmpty()) return ToolResult.fail("engine is required");

            Map<String, Object> q = new LinkedHashMap<>();
            // The engine id is forwarded as given, with no check against a list of engines.
            q.put("engine", engine);
            String query = asString(params.get("query"));
            if (!query.isEmpty()) q.put("q", query);
            Object extra = params.get("params");
            // Extras are read only when params arrives as a map; a value of any other type is
            // silently ignored.
            if (extra instanceof Map<?, ?> m) {
                for (var e : m.entrySet()) {
                    String k = asString(e.getKey());
                    // Skipping engine and api_key keeps an extra from replacing the chosen engine
                    // or adding a second key, since searchRequest appends api_key itself. Other
                    // keys, q included, can overwrite earlier entries, and LinkedHashMap keeps the
                    // original position while replacing the value.
                    if (!k.equals("engine") && !k.equals("api_key") && !k.isEmpty()) {
                        // Values are stringified with String.valueOf, so {"num":20} sends num=20,
                        // while nested maps or lists are sent as their toString text.
                        String v = asString(e.getValue());
                        if (!v.isEmpty()) q.put(k, v);
                    }
                }
            }

            try {
                String body = exec(searchRequest(q));
                return okJson(parseJson(body));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────

    /** Build a GET request with the api_key + params appended as query string. */
    private HttpRequest searchRequest(Map<String, Object> params) {
        // Entries whose values stringify to "" are skipped, so a blank never produces a bare
        // "key=" in the URL.
        StringBuilder q = new StringBuilder();
        for (var e : params.entrySet()) {
            String v = asString(e.getValue());
            if (v.isEmpty()) continue;
            if (q.length() > 0) q.append('&');
            q.append(enc(e.getKey())).append('=').append(enc(v));
        }
        // api_key always goes last, and the separator is added only when at least one parameter
        // came before it. Example: engine=google and q "a b" give engine=google&q=a+b&api_key=
        // followed by the encoded key.
        if (q.length() > 0) q.append('&');
        q.append("api_key=").append(enc(apiKey));

        // URI.create throws IllegalArgumentException for a malformed base. The calling tool's
        // catch turns that into a failed result like any other error.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/search.json?" + q))
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .GET()
                .build();
    }

    private String exec(HttpRequest request) throws Exception {
        // The body is read fully as a string whatever the status, so error responses can be quoted
        // in the exception.
        HttpResponse<String> res = client.send(request,
                HttpResponse.BodyHandlers.ofString());
        // Statuses below 400 return the body unchanged and leave it to parseJson.
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401 -> " (API key is invalid or revoked)";
                case 402 -> " (plan credits exhausted — top up on serpapi.com)";
                case 429 -> " (rate-limited — SerpAPI throttles concurrent searches per key)";
                default -> "";
            };
            // For example, a 429 gives "SerpAPI 429 (rate-limited …): " followed by the response
            // body, and fail passes that message on to the caller.
            throw new RuntimeException("SerpAPI " + res.statusCode() + hint
                    + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // The anonymous TypeReference infers Map<String, Object>, so a JSON array or scalar body
        // fails to bind and throws.
        return MAPPER.readValue(body, new TypeReference<>() {});
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static String require(Map<String, String> config, String key) {
        // Returns the trimmed value, so stray spaces around a pasted key never reach the query
        // string.
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return v.trim();
    }

    private static String asString(Object v) {
        // Numbers, booleans and maps become their String.valueOf text; only null maps to "".
        return v == null ? "" : String.valueOf(v);
    }

    private static String enc(String s) {
        // Form encoding: spaces become '+', and characters outside the unreserved set are
        // percent-encoded as UTF-8 bytes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static McpTool.ToolResult okJson(Object payload) {
        try {
            // Re-serialising the parsed map returns compact JSON rather than the raw response
            // text.
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the simple class name, for example NullPointerException, when the
        // exception has no message, so the failure text is never null.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    private static void putIfNonBlank(Map<String, Object> dest, String key, Object value) {
        // Stores the string form, so a numeric value such as 2 is put as "2".
        String s = asString(value);
        if (!s.isEmpty()) dest.put(key, s);
    }

    /** Accept a param that may arrive as a JSON number or string. Returns the
     *  supplied default when the param is missing or fails to parse. Bounds
     *  enforced via min/max. */
    private static Integer coerceInt(Object v, Integer def, int min, int max) {
        // A null v returns def unchanged, with no clamping applied.
        if (v == null) return def;
        // Starting value for inputs that are neither numbers nor non-blank strings. A blank string
        // or any other type keeps it, so with a null default and min 1 a num of "" yields 1.
        int n = def == null ? min : def.intValue();
        // Number values are truncated by intValue, so 12.7 becomes 12.
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
        }
        // Clamps into [min, max]. With min 1 and max 100, 0 becomes 1 and 250 becomes 100.
        return Math.max(min, Math.min(max, n));
    }
}
