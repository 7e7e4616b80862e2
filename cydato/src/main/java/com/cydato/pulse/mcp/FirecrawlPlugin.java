/*
 * Exposes a hosted web-scraping API as four tools (single-page scrape, site map, async crawl start
 * and crawl status) behind the plugin interface. initialize must run first: it stores the key and
 * base URL and builds the shared HttpClient, and each tool reads those outer fields when it
 * executes. Each tool validates its loose parameter map and coerces values with asString, asBool
 * and coerceInt. It then builds a request with jsonPost or get and sends it through exec, which
 * turns HTTP errors into exceptions. Each tool returns the parsed JSON re-serialised as a
 * successful result, or a failed result carrying the exception message.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firecrawl plugin — turn any URL into clean LLM-friendly markdown. This is
 * Pulse's universal ingester: scrape a single page, map a whole site, or kick
 * off an asynchronous crawl and poll the results.
 *
 * <p>Firecrawl renders JavaScript pages, strips ads/nav, and returns clean
 * markdown/HTML/screenshot per URL. Combined with the Tavily plugin it covers
 * the full research loop.</p>
 */
public class FirecrawlPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(FirecrawlPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout when the client is built and as the per-request timeout on
     * every request, so one slow render and one slow connect share the same 60-second limit.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final String DEFAULT_BASE = "https://api.firecrawl.dev";

    /**
     * Null until initialize succeeds and again after shutdown, which is exactly what isConnected
     * reports.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;

    @Override public String pluginId() { return "firecrawl"; }
    @Override public String displayName() { return "Firecrawl"; }
    @Override public String description() {
        return "LLM-ready web scraping. Renders JavaScript, strips ads / navigation, returns clean "
                + "markdown. Handles single pages, site maps and full async crawls. Pairs with Tavily "
                + "for the full research loop.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey", "API key", "password", true, "fc-… (firecrawl.dev → dashboard → API keys)"),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require runs before anything is assigned, so a missing key throws before any field is
        // assigned; on a first call the plugin stays unconnected.
        apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // Trailing slashes are stripped so that appending paths like "/v1/scrape" yields a single
        // slash; a base ending in "//" loses both, and a blank value falls back to the default
        // base.
        baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        // The client is assigned last, so isConnected only turns true once the key and base URL
        // are already in place.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Firecrawl plugin initialised (baseUrl={})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are built on each call; as inner classes they hold no state of
        // their own and read client, apiKey and baseUrl from this plugin at execute time.
        return List.of(new Scrape(), new Map_(), new CrawlStart(), new CrawlStatus());
    }

    @Override
    public void shutdown() { client = null; apiKey = null; log.info("Firecrawl plugin shut down"); }

    // ── HTTP helpers ───────────────────────────────────────────────────────

    private String exec(HttpRequest request) throws Exception {
        // The body is read as a string whatever the status, so error responses can be echoed into
        // the exception message.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above throws; everything below, including non-2xx codes under 400,
        // is returned as a normal body for parseJson to handle.
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401 -> " (API key is invalid or revoked)";
                case 402 -> " (plan credits exhausted — top up on firecrawl.dev)";
                case 403 -> " (API key lacks scope for this endpoint or the target URL is blocked)";
                case 408 -> " (page took too long to render — raise waitFor / timeout)";
                case 429 -> " (rate-limited — Firecrawl throttles concurrent jobs per key)";
                default -> "";
            };
            // The message carries status, an optional hint and the raw body, e.g. "Firecrawl API
            // 429 (rate-limited …): {…}", and every tool surfaces it unchanged through fail.
            throw new RuntimeException("Firecrawl API " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // The response must be a JSON object at the top level; an array or scalar body makes
        // readValue throw, which the calling tool reports as a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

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

    private HttpRequest get(String path) {
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .timeout(TIMEOUT)
                .GET()
                .build();
    }

    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty())
            throw new IllegalArgumentException(key + " is required");
        // The trimmed value is what gets stored, so surrounding whitespace in a pasted key never
        // reaches the Authorization header.
        return v.trim();
    }

    /**
     * Null becomes "", so tools can test for a missing argument with isEmpty; non-strings are
     * stringified, e.g. a numeric job id 42 becomes "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    private static McpTool.ToolResult okJson(Object payload) {
        // Encoding failures are turned into a failed result here instead of escaping, so execute
        // never throws for this step.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }
    private static McpTool.ToolResult fail(Throwable t) {
        // Some exceptions carry no message; the simple class name then keeps the failure text
        // non-empty.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }
    private static boolean asBool(Object v) {
        if (v instanceof Boolean b) return b;
        // Only "true" in any case or "1" count as true after trimming; a Number such as Integer 1
        // falls through to false, as does null.
        if (v instanceof String s) return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        return false;
    }
    private static int coerceInt(Object v, int def, int min, int max) {
        int n = def;
        // Numbers are truncated by intValue, e.g. 2.9 becomes 2.
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            // An unparsable string such as "abc" silently keeps def.
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignore) {}
        }
        // Clamping happens after parsing, so out-of-range input is pulled in rather than rejected:
        // with min 0 and max 30000, "45000" becomes 30000 and -5 becomes 0.
        return Math.max(min, Math.min(max, n));
    }
    private static String enc(String s) {
        // URLEncoder uses form encoding, where a space becomes "+" and a literal "+" becomes
        // "%2B"; replacing "+" therefore only rewrites spaces, e.g. "a b+c" gives "a%20b%2Bc",
        // which is valid inside a URL path.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ── firecrawl.scrape ──────────────────────────────────────────────────

    final class Scrape implements McpTool {
        @Override public String name() { return "firecrawl.scrape"; }
        @Override public String description() {
            return "Scrape a single URL. Default returns clean markdown of the main content. "
                    + "Optionally request html / rawHtml / links / screenshot, or drive a "
                    + "structured extraction by passing a JSON schema + natural-language prompt.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string", "The URL to scrape", true),
                    new ParameterDef("formats", "array", "Any of: markdown (default), html, rawHtml, links, screenshot, extract", false),
                    new ParameterDef("only_main_content", "boolean", "Strip headers, footers, nav, sidebars (default true)", false),
                    new ParameterDef("wait_for", "integer", "ms to wait after page load before extracting (for JS-heavy sites, max 30000)", false),
                    new ParameterDef("timeout", "integer", "Per-page timeout in ms (max 60000)", false),
                    new ParameterDef("include_tags", "array", "CSS selectors whose content to keep (e.g. ['.article-body'])", false),
                    new ParameterDef("exclude_tags", "array", "CSS selectors to drop before extraction (e.g. ['.ad','.cookie-banner'])", false),
                    new ParameterDef("extract_schema", "object", "JSON schema for structured extraction (enables formats=['extract'])", false),
                    new ParameterDef("extract_prompt", "string", "Natural-language instruction to pair with extract_schema", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> p) {
            String url = asString(p.get("url"));
            if (url.isEmpty()) return ToolResult.fail("url is required");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("url", url);
            Object formats = p.get("formats");
            // A non-list or empty list is ignored and markdown is requested instead, so the body
            // always has a formats entry for the extract step below to copy.
            if (formats instanceof List<?> f && !f.isEmpty()) body.put("formats", f);
            else body.put("formats", List.of("markdown"));
            // containsKey decides whether the default applies: an absent key gives true, but a key
            // present with a null value goes through asBool and gives false.
            body.put("onlyMainContent", p.containsKey("only_main_content") ? asBool(p.get("only_main_content")) : true);
            // waitFor is only sent when given; the 0 default applies only to unparsable input, and
            // values are clamped to 0–30000 ms.
            if (p.get("wait_for") != null) body.put("waitFor", coerceInt(p.get("wait_for"), 0, 0, 30_000));
            // An unparsable timeout becomes 30000; otherwise it is clamped to 1000–60000 ms, so
            // "500" is sent as 1000.
            if (p.get("timeout") != null) body.put("timeout", coerceInt(p.get("timeout"), 30_000, 1_000, 60_000));
            Object include = p.get("include_tags");
            if (include instanceof List<?> i && !i.isEmpty()) body.put("includeTags", i);
            Object exclude = p.get("exclude_tags");
            if (exclude instanceof List<?> e && !e.isEmpty()) body.put("excludeTags", e);
            Object schema = p.get("extract_schema");
            String prompt = asString(p.get("extract_prompt"));
            // Either a schema or a non-blank prompt is enough to request structured extraction;
            // the extract object holds only the parts that were supplied.
            if (schema != null || !prompt.isEmpty()) {
                Map<String, Object> ex = new LinkedHashMap<>();
                if (schema != null) ex.put("schema", schema);
                if (!prompt.isEmpty()) ex.put("prompt", prompt);
                body.put("extract", ex);
                // Auto-add "extract" to formats if the caller didn't.
                @SuppressWarnings("unchecked") List<Object> fmts = new ArrayList<>((List<Object>) body.get("formats"));
                // The contains check keeps "extract" from appearing twice, e.g. ["html"] becomes
                // ["html","extract"] while ["extract"] stays unchanged.
                if (!fmts.contains("extract")) fmts.add("extract");
                body.put("formats", fmts);
            }
            try {
                String res = exec(jsonPost("/v1/scrape", body));
                // Parsing and re-serialising means a non-object response is reported as a failure
                // instead of being passed through as raw text.
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── firecrawl.map ─────────────────────────────────────────────────────

    final class Map_ implements McpTool {
        @Override public String name() { return "firecrawl.map"; }
        @Override public String description() {
            return "List every URL reachable from a site. Fast sitemap builder — cheap precursor "
                    + "to a crawl when an agent wants to pick which pages to fetch. Optional search "
                    + "filters the list to URLs containing the term (case-insensitive substring "
                    + "match on Firecrawl's side).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string", "Site root URL", true),
                    new ParameterDef("search", "string", "Optional — restrict to URLs matching this term", false),
                    new ParameterDef("limit", "integer", "Max URLs to return, default 5000", false),
                    new ParameterDef("include_subdomains", "boolean", "Include subdomains in the map (default false)", false),
                    new ParameterDef("ignore_sitemap", "boolean", "Don't seed from sitemap.xml (slower but more thorough, default false)", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> p) {
            String url = asString(p.get("url"));
            if (url.isEmpty()) return ToolResult.fail("url is required");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("url", url);
            String search = asString(p.get("search"));
            if (!search.isEmpty()) body.put("search", search);
            // The 5000 default only applies when limit is present but unparsable; an absent limit
            // is left out of the body. Values are clamped to 1–30000.
            if (p.get("limit") != null) body.put("limit", coerceInt(p.get("limit"), 5_000, 1, 30_000));
            // Both flags are sent only when true, so anything asBool rejects, including the number
            // 1, leaves the service default in effect.
            if (asBool(p.get("include_subdomains"))) body.put("includeSubdomains", true);
            if (asBool(p.get("ignore_sitemap"))) body.put("ignoreSitemap", true);
            try {
                String res = exec(jsonPost("/v1/map", body));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── firecrawl.crawl_start ─────────────────────────────────────────────

    final class CrawlStart implements McpTool {
        @Override public String name() { return "firecrawl.crawl_start"; }
        @Override public String description() {
            return "Launch an asynchronous crawl. Returns a job id — poll it with firecrawl.crawl_status "
                    + "until the job completes. Use for bulk ingestion jobs that need more than a "
                    + "few pages. Individual pages follow the same format contract as firecrawl.scrape.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string", "Site root URL", true),
                    new ParameterDef("limit", "integer", "Max pages to crawl (default 10, max 10000)", false),
                    new ParameterDef("max_depth", "integer", "Max depth from the root URL (default 2)", false),
                    new ParameterDef("include_paths", "array", "Only crawl paths matching these glob patterns", false),
                    new ParameterDef("exclude_paths", "array", "Skip paths matching these glob patterns", false),
                    new ParameterDef("allow_external_links", "boolean", "Follow links off-domain (default false)", false),
                    new ParameterDef("only_main_content", "boolean", "Per-page: strip nav/footer (default true)", false),
                    new ParameterDef("webhook", "string", "Optional URL called with crawl events (completed, failed)", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> p) {
            String url = asString(p.get("url"));
            if (url.isEmpty()) return ToolResult.fail("url is required");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("url", url);
            // Unlike scrape and map, limit is always sent: absent or unparsable input gives 10,
            // and values are clamped to 1–10000.
            body.put("limit", coerceInt(p.get("limit"), 10, 1, 10_000));
            // maxDepth is only sent when given, clamped to 1–100, with 2 used only for unparsable
            // input.
            if (p.get("max_depth") != null) body.put("maxDepth", coerceInt(p.get("max_depth"), 2, 1, 100));
            Object include = p.get("include_paths");
            if (include instanceof List<?> i && !i.isEmpty()) body.put("includePaths", i);
            Object exclude = p.get("exclude_paths");
            if (exclude instanceof List<?> e && !e.isEmpty()) body.put("excludePaths", e);
            if (asBool(p.get("allow_external_links"))) body.put("allowExternalLinks", true);
            String webhook = asString(p.get("webhook"));
            // The webhook string is forwarded unchanged; it is not checked here.
            if (!webhook.isEmpty()) body.put("webhook", webhook);

            // Per-page scrape options.
            Map<String, Object> scrapeOptions = new LinkedHashMap<>();
            // Crawled pages always ask for markdown only; the caller cannot choose formats here as
            // it can with scrape.
            scrapeOptions.put("formats", List.of("markdown"));
            // Same rule as scrape: an absent key gives true, and a present key goes through
            // asBool.
            scrapeOptions.put("onlyMainContent", p.containsKey("only_main_content") ? asBool(p.get("only_main_content")) : true);
            body.put("scrapeOptions", scrapeOptions);

            try {
                String res = exec(jsonPost("/v1/crawl", body));
                // The parsed response is returned as-is; the job id to pass to crawl_status is
                // whatever this JSON contains.
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── firecrawl.crawl_status ────────────────────────────────────────────

    final class CrawlStatus implements McpTool {
        @Override public String name() { return "firecrawl.crawl_status"; }
        @Override public String description() {
            return "Poll an async crawl job. Returns {status, total, completed, data: [{url, markdown, metadata}]}. "
                    + "Status is scraping | completed | failed. For long crawls, expect an agent to "
                    + "loop with backoff.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("job_id", "string", "The id returned by firecrawl.crawl_start", true));
        }

        @Override public ToolResult execute(Map<String, Object> p) {
            String id = asString(p.get("job_id"));
            if (id.isEmpty()) return ToolResult.fail("job_id is required");
            try {
                // The id is percent-encoded so characters such as "/" or spaces stay inside one
                // path segment and cannot change which endpoint is requested.
                String res = exec(get("/v1/crawl/" + enc(id)));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }
}
