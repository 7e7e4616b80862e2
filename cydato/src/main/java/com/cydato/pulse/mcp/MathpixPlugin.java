/*
 * Connects agents to the Mathpix HTTP API through four tools: single-image OCR, asynchronous PDF
 * submission, PDF job polling and similarity search. initialize must run first. It validates and
 * stores the app id, key and base URL, and builds the HttpClient that every inner tool reads
 * through the enclosing instance. shutdown clears that state, so isConnected turns false and every
 * tool refuses to run. Each tool checks its arguments, sends a request through postJson or get,
 * parses the reply into a map, and returns JSON built from a fixed set of keys. HTTP errors and
 * other exceptions become failed ToolResults rather than propagating.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mathpix OCR — specialist OCR for math / scientific / handwritten notation.
 *
 * Auth: two headers on every request — {@code app_id} + {@code app_key},
 * both issued from accounts.mathpix.com.
 *
 * Endpoints:
 *   • POST /v3/text     → image OCR, returns latex_styled/text/html/mathml/asciimath
 *   • POST /v3/pdf      → submit PDF, returns pdf_id for polling
 *   • GET  /v3/pdf/{id} → poll status, returns conversion artifacts
 *   • POST /v3/search   → query math-similarity corpus (needs uploaded corpus)
 */
public final class MathpixPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MathpixPlugin.class);
    /**
     * One shared mapper serialises request bodies, parses responses and renders every tool's
     * output JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Used both as connect timeout and per-request timeout.
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    /**
     * Null before initialize and after shutdown; isConnected reads this field together with both
     * credentials.
     */
    private HttpClient client;
    private String appId;
    private String appKey;
    /**
     * Keeps its last value after shutdown, because only the client and credentials are cleared
     * there.
     */
    private String apiBase = DEFAULT_API;

    private static final String DEFAULT_API = "https://api.mathpix.com";

    @Override public String pluginId() { return "mathpix"; }
    @Override public String displayName() { return "Mathpix (Math/Scientific OCR)"; }
    @Override public String description() {
        return "Convert images and PDFs of mathematical notation (handwritten or "
             + "typeset) into LaTeX / Markdown / plain text. Purpose-built for "
             + "dense scientific notation — handles multi-line equations, matrices, "
             + "chemistry, and diagrams that generic LLM-vision systems struggle "
             + "with.";
    }

    /**
     * All three must be set and both credentials non-blank; a rejected initialize leaves blank
     * credentials, so this stays false even if a client exists from an earlier call.
     */
    @Override public boolean isConnected() {
        return client != null && appId != null && !appId.isBlank()
                && appKey != null && !appKey.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // Only the base URL field is optional; its placeholder shows the default host used when it
        // is left blank.
        return List.of(
                ConfigField.text("app_id", "Mathpix App ID",
                        "From accounts.mathpix.com → Org settings → API Keys"),
                ConfigField.password("app_key", "Mathpix App Key"),
                new ConfigField("api_base_url", "API base URL (optional)", "text", false,
                        DEFAULT_API)
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Credentials are stored before validation, so a rejected call overwrites any earlier
        // working values with blanks and disables the plugin.
        this.appId = config.getOrDefault("app_id", "").trim();
        this.appKey = config.getOrDefault("app_key", "").trim();
        if (appId.isBlank() || appKey.isBlank()) {
            throw new IllegalArgumentException(
                    "Mathpix requires both app_id and app_key. Get them from "
                  + "https://accounts.mathpix.com → Org Settings → API Keys.");
        }
        String base = config.getOrDefault("api_base_url", DEFAULT_API).trim();
        // Blank falls back to the default; otherwise the "/+$" regex strips every trailing slash
        // so the "/v3/..." paths join cleanly, e.g. "host/api//" becomes "host/api".
        this.apiBase = base.isBlank() ? DEFAULT_API : base.replaceAll("/+$", "");

        // A fresh client is built on each initialize; NORMAL redirects are followed except from
        // HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Logs only the app id length, never either credential.
        log.info("Mathpix plugin initialized (base={}, appIdLen={})", apiBase, appId.length());
    }

    @Override
    public List<McpTool> getTools() {
        // New tool objects on each call; as inner classes they read the plugin's fields when
        // execute runs, not when they are created.
        return List.of(
                new ReadImageTool(),
                new ReadPdfTool(),
                new GetPdfTool(),
                new SearchMathTool()
        );
    }

    @Override
    public void shutdown() {
        // Nulling these makes isConnected false, so tools already handed out fail with "not
        // initialised" instead of sending requests.
        this.client = null;
        this.appId = null;
        this.appKey = null;
        log.info("Mathpix plugin shut down");
    }

    // ─── HTTP helpers ──────────────────────────────────────────────

    /** POST JSON to {@code path}; returns the raw response body. */
    private String postJson(String path, Map<String, Object> body) throws Exception {
        // The body map becomes the JSON request, e.g.
        // {"src":"...","formats":["latex_styled","text"]}.
        String json = MAPPER.writeValueAsString(body);
        // The URI is plain concatenation of apiBase and path, so every path must begin with "/";
        // the credentials travel as two custom headers on each request.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBase + path))
                .header("app_id", appId)
                .header("app_key", appKey)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        // Blocking send; IO and interrupt exceptions propagate through "throws Exception" to the
        // calling tool's catch.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status from 400 up becomes an exception whose message is the hint plus the raw body,
        // e.g. 429 gives "rate limit hit, retry shortly: <body>"; any lower status returns the
        // body unchecked.
        if (res.statusCode() >= 400) {
            throw new RuntimeException(mapStatusToHint(res.statusCode()) + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Same as postJson but a bodiless GET without a Content-Type header; only the PDF poll uses
     * it.
     */
    private String get(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBase + path))
                .header("app_id", appId)
                .header("app_key", appKey)
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException(mapStatusToHint(res.statusCode()) + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Only four statuses get wording; any other, e.g. 500, yields "Mathpix HTTP 500".
     */
    private static String mapStatusToHint(int status) {
        return switch (status) {
            case 401 -> "API key invalid";
            case 403 -> "API key lacks permission for this endpoint";
            case 404 -> "Resource not found (wrong endpoint or PDF id)";
            case 429 -> "rate limit hit, retry shortly";
            default -> "Mathpix HTTP " + status;
        };
    }

    private static Map<String, Object> parseJson(String json) throws Exception {
        // Null or blank bodies give an immutable empty map, so the projections below simply find
        // no keys.
        if (json == null || json.isBlank()) return Map.<String, Object>of();
        // A body that is JSON but not an object, such as an array, makes readValue throw; the
        // calling tool catches that.
        Map<String, Object> m = MAPPER.readValue(json,
                new TypeReference<Map<String, Object>>() {});
        // Jackson returns null for a literal JSON null body; this maps it to an empty map as well.
        return m != null ? m : Map.<String, Object>of();
    }

    /**
     * Normalises loosely typed parameters: null and the literal text "null" both give "", and
     * anything else is trimmed, e.g. "  x^2 " gives "x^2" and the number 42 gives "42".
     */
    private static String asTrimmedString(Object v) {
        if (v == null) return "";
        String s = v.toString();
        return s.isBlank() || "null".equals(s) ? "" : s.trim();
    }

    // ─── mathpix.read_image ────────────────────────────────────────

    private class ReadImageTool implements McpTool {

        @Override public String name() { return "mathpix.read_image"; }

        @Override public String description() {
            return "OCR a single image of math / scientific notation. Returns "
                 + "{latex_styled, text, confidence}. Accepts a public URL or a "
                 + "data:image/...;base64,... URI in src.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("src", "string",
                            "Image URL or data: URI", true),
                    new ParameterDef("formats", "array",
                            "Output formats (default ['latex_styled','text']). "
                          + "Other options: 'mathml', 'asciimath', 'html'.", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            // Checked before any argument parsing, so a plugin that was never initialised or has
            // been shut down fails fast.
            if (!isConnected()) return ToolResult.fail("Mathpix plugin not initialised");
            String src = asTrimmedString(params.get("src"));
            if (src.isEmpty()) return ToolResult.fail("src is required");

            Object formatsObj = params.get("formats");
            List<String> formats;
            // Only a non-empty list is used; each entry is normalised and blanks are dropped, e.g.
            // [" mathml ", null, ""] becomes ["mathml"]. A list of only blanks, or a non-list
            // value such as a single string, falls back to latex_styled and text.
            if (formatsObj instanceof List<?> l && !l.isEmpty()) {
                formats = new ArrayList<>();
                for (Object o : l) {
                    String s = asTrimmedString(o);
                    if (!s.isEmpty()) formats.add(s);
                }
                if (formats.isEmpty()) formats = List.of("latex_styled", "text");
            } else {
                formats = List.of("latex_styled", "text");
            }

            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("src", src);
                body.put("formats", formats);
                // The condition is always false, so the request always goes to "/v3/text".
                String json = postJson("/v3text".isEmpty() ? "" : "/v3/text", body);
                Map<String, Object> parsed = parseJson(json);

                // Project to the canonical output fields.
                Map<String, Object> out = new LinkedHashMap<>();
                // Each key is copied only when present and non-null, so missing fields are left
                // out rather than written as null; LinkedHashMap keeps this key order in the
                // output JSON.
                if (parsed.get("latex_styled") != null) out.put("latex_styled", parsed.get("latex_styled"));
                if (parsed.get("text") != null)          out.put("text",         parsed.get("text"));
                if (parsed.get("confidence") != null)    out.put("confidence",   parsed.get("confidence"));
                if (parsed.get("html") != null)          out.put("html",         parsed.get("html"));
                if (parsed.get("mathml") != null)        out.put("mathml",       parsed.get("mathml"));
                if (parsed.get("asciimath") != null)     out.put("asciimath",    parsed.get("asciimath"));
                if (parsed.get("request_id") != null)    out.put("request_id",   parsed.get("request_id"));

                // Logs the formats and whether LaTeX came back, not src, which may be a large data
                // URI.
                log.info("mathpix.read_image: formats={}, hasLatex={}",
                        formats, out.containsKey("latex_styled"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                // The message carries the status hint and response body from postJson, or the IO
                // or JSON parsing error.
                return ToolResult.fail("Mathpix read_image failed: " + e.getMessage());
            }
        }
    }

    // ─── mathpix.read_pdf (submit) ─────────────────────────────────

    private class ReadPdfTool implements McpTool {

        @Override public String name() { return "mathpix.read_pdf"; }

        @Override public String description() {
            return "Submit a PDF for asynchronous OCR. Returns a pdf_id; "
                 + "poll with mathpix.get_pdf until status='completed'.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string",
                            "Public URL of the PDF to OCR", true),
                    new ParameterDef("conversion_formats", "object",
                            "Optional output formats — Mathpix accepts "
                          + "{mmd, docx, tex.zip, html} mapped to booleans.", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("Mathpix plugin not initialised");
            String url = asTrimmedString(params.get("url"));
            // The URL itself is not checked here; the service receives it as given.
            if (url.isEmpty()) return ToolResult.fail("url is required");

            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("url", url);
                Object conv = params.get("conversion_formats");
                // A non-empty map is forwarded untouched; an empty map or any other type is
                // omitted, so the request then carries only url.
                if (conv instanceof Map<?, ?> cmap && !cmap.isEmpty()) {
                    body.put("conversion_formats", cmap);
                }
                String json = postJson("/v3/pdf", body);
                Map<String, Object> parsed = parseJson(json);

                Map<String, Object> out = new LinkedHashMap<>();
                // Only these three keys survive; pdf_id is the value mathpix.get_pdf takes as its
                // argument.
                if (parsed.get("pdf_id") != null)    out.put("pdf_id",    parsed.get("pdf_id"));
                if (parsed.get("request_id") != null) out.put("request_id", parsed.get("request_id"));
                if (parsed.get("status") != null)    out.put("status",    parsed.get("status"));

                log.info("mathpix.read_pdf: pdf_id={}", out.get("pdf_id"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Mathpix read_pdf failed: " + e.getMessage());
            }
        }
    }

    // ─── mathpix.get_pdf (poll) ────────────────────────────────────

    private class GetPdfTool implements McpTool {

        @Override public String name() { return "mathpix.get_pdf"; }

        @Override public String description() {
            return "Poll a Mathpix PDF OCR job. Returns {status, percent_done, "
                 + "result?, conversion_urls?}.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("pdf_id", "string",
                            "PDF job identifier from mathpix.read_pdf", true)
            );
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("Mathpix plugin not initialised");
            // The id is appended raw to the path; characters not allowed in a URI make URI.create
            // throw IllegalArgumentException, which the catch below reports as a failure.
            String pdfId = asTrimmedString(params.get("pdf_id"));
            if (pdfId.isEmpty()) return ToolResult.fail("pdf_id is required");

            try {
                String json = get("/v3/pdf/" + pdfId);
                Map<String, Object> parsed = parseJson(json);

                Map<String, Object> out = new LinkedHashMap<>();
                // Keys are copied only when present, so a poll before completion returns just the
                // fields the service sent.
                if (parsed.get("status") != null)         out.put("status",         parsed.get("status"));
                if (parsed.get("percent_done") != null)   out.put("percent_done",   parsed.get("percent_done"));
                if (parsed.get("num_pages") != null)      out.put("num_pages",      parsed.get("num_pages"));
                if (parsed.get("num_pages_completed") != null)
                    out.put("num_pages_completed", parsed.get("num_pages_completed"));
                if (parsed.get("conversion_status") != null)
                    out.put("conversion_status", parsed.get("conversion_status"));
                // Surface whatever conversion artifacts came back.
                if (parsed.get("md") != null)     out.put("md",     parsed.get("md"));
                // text is forwarded alongside md and result unchanged.
                if (parsed.get("text") != null)   out.put("text",   parsed.get("text"));
                if (parsed.get("result") != null) out.put("result", parsed.get("result"));

                log.info("mathpix.get_pdf: pdf_id={} status={}", pdfId, out.get("status"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Mathpix get_pdf failed: " + e.getMessage());
            }
        }
    }

    // ─── mathpix.search_math ───────────────────────────────────────

    private class SearchMathTool implements McpTool {

        @Override public String name() { return "mathpix.search_math"; }

        @Override public String description() {
            return "Search Mathpix's math-similarity index for expressions "
                 + "matching a LaTeX or natural-language query. Requires a "
                 + "corpus uploaded via the Mathpix dashboard.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string",
                            "LaTeX expression or natural-language search query", true),
                    new ParameterDef("count", "int",
                            "Max results (default 10)", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("Mathpix plugin not initialised");
            String query = asTrimmedString(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");

            // Accept a number or a numeric string; fall back to 10.
            Object countObj = params.get("count");
            int count;
            // A Number is truncated by intValue, e.g. 2.9 gives 2; a string is trimmed and parsed,
            // e.g. " 15 " gives 15 and "ten" gives 10.
            if (countObj instanceof Number n) count = n.intValue();
            else if (countObj != null) {
                try { count = Integer.parseInt(countObj.toString().trim()); }
                catch (NumberFormatException e) { count = 10; }
            } else count = 10;
            // Zero and negatives, e.g. 0 or -5, also fall back to 10; no upper bound is applied
            // before sending.
            if (count <= 0) count = 10;

            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("query", query);
                body.put("count", count);
                String json = postJson("/v3/search", body);
                Map<String, Object> parsed = parseJson(json);

                Map<String, Object> out = new LinkedHashMap<>();
                // Results are passed through in whatever shape the service returned.
                if (parsed.get("results") != null)    out.put("results",    parsed.get("results"));
                if (parsed.get("request_id") != null) out.put("request_id", parsed.get("request_id"));

                // The query text is logged verbatim inside quotes.
                log.info("mathpix.search_math: query='{}' count={}", query, count);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Mathpix search_math failed: " + e.getMessage());
            }
        }
    }
}
