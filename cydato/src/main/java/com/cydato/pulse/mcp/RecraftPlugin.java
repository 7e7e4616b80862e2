/*
 * Registers two image-generation tools that both lead to one HTTP POST to the Recraft images
 * endpoint and return the image URLs it hands back, as a JSON string. initialize must run first:
 * it reads the API key, base URL and model into fields and builds the shared HttpClient. generate
 * refuses to call out while the client or key is null, which is also the state after shutdown.
 * Each tool's execute checks the prompt and variant count, fills in the style and size defaults
 * for its mode, then hands off to generate. generate builds the request body, checks the HTTP
 * status and collects every string url from the response's data array.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recraft V3 image-generation MCP provider.
 *
 * <p>Exposes two tools:
 * <ul>
 *   <li><b>{@code recraft.generate_logo}</b> — produces 1+ vector logo variants
 *       from a brand prompt. Used by the business-identity template.
 *       Returns URLs only.</li>
 *   <li><b>{@code recraft.generate_image}</b> — generic image generation for any
 *       other use-case (OG cards, hero photos, decorations). Returns URLs.</li>
 * </ul>
 *
 * <p>Design constraints:
 * <ul>
 *   <li>The URLs are returned as Recraft hands them back; nothing is
 *       downloaded or re-hosted, keeping the integration thin.</li>
 *   <li>Style is constrained per mode: {@code generate_logo} defaults to
 *       {@code vector_illustration}; {@code generate_image} defaults to
 *       {@code realistic_image}. The agent can override via {@code style}.</li>
 * </ul>
 */
public class RecraftPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(RecraftPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Serves both as the client's connect timeout and as the per-request timeout, so each of those
     * phases of a slow generation can hold a tool call for up to 120 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private static final String DEFAULT_BASE = "https://external.api.recraft.ai/v1";
    private static final String DEFAULT_MODEL = "recraftv3";
    private static final String DEFAULT_LOGO_STYLE = "vector_illustration";
    private static final String DEFAULT_IMAGE_STYLE = "realistic_image";
    private static final String DEFAULT_SIZE = "1024x1024";

    /**
     * Set only by initialize and cleared by shutdown; whether it is null is what isConnected
     * reports and what generate checks before any network call.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    /**
     * Resolved once at initialize; every request sends this model, and neither tool accepts a
     * per-call model parameter.
     */
    private String defaultModel;

    @Override public String pluginId() { return "recraft"; }
    @Override public String displayName() { return "Recraft V3 (image generation)"; }
    @Override public String description() {
        return "Designer-grade image generation tuned for branding — vector output with accurate "
                + "typography. Produces logo variants and marketing visuals that don't carry the "
                + "typical AI-image signature. Used by the business-identity template to render "
                + "the four logo directions the brief calls for.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // Only apiKey is marked required; the other two fields show their defaults as hints, and
        // initialize falls back to those same defaults when the values are absent or blank.
        return List.of(
                new ConfigField("apiKey", "API key", "password", true,
                        "Recraft API key from console.recraft.ai → Settings → API"),
                new ConfigField("defaultModel", "Default model (optional)", "text", false,
                        DEFAULT_MODEL),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false,
                        DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Throws IllegalArgumentException when the key is absent or blank, or when config is null,
        // so the client is never built and the plugin stays disconnected.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m = config.getOrDefault("defaultModel", "").trim();
        this.defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Recraft plugin initialised (baseUrl={}, defaultModel={})",
                baseUrl, defaultModel);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new GenerateLogo(), new GenerateImage());
    }

    @Override
    public void shutdown() {
        // Nulling both fields makes isConnected false and makes any later tool call fail fast in
        // generate rather than reach the network.
        this.client = null;
        this.apiKey = null;
        log.info("Recraft plugin shut down");
    }

    // ── Tool: generate_logo ────────────────────────────────────────────────

    /** Produces N variants of a logo prompt, returns all URLs. */
    final class GenerateLogo implements McpTool {
        @Override public String name() { return "recraft.generate_logo"; }
        @Override public String description() {
            return "Generate N logo variants from a prompt. Vector style, designer-quality "
                    + "typography, suitable for the four-direction exploration the "
                    + "business-identity template produces (wordmark / monogram / "
                    + "symbol+wordmark / mascot).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string", "Full logo prompt — "
                            + "include brand name, style, colors, shape language", true),
                    new ParameterDef("variantCount", "integer", "How many distinct "
                            + "variants to generate (1-4, default 1)", false),
                    new ParameterDef("style", "string", "Recraft style id. Default: "
                            + "'vector_illustration'. Other options: "
                            + "'digital_illustration', 'realistic_image', "
                            + "'any'", false),
                    new ParameterDef("size", "string", "Output dimensions. Default "
                            + "'1024x1024'. Other: '1024x1365' (portrait), "
                            + "'1365x1024' (landscape), '2048x2048' (high-res, "
                            + "costs more credits)", false)
            );
        }

        /**
         * Input is checked before generate runs, so bad input never costs an API call; apart from
         * the mode label, the vector-style default is the only difference from the image tool.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String prompt = stringOrNull(params, "prompt");
            if (prompt == null || prompt.isBlank()) return ToolResult.fail("Missing required 'prompt' parameter");
            // A non-numeric string falls back to 1, and intValue truncates fractional numbers,
            // e.g. 2.9 becomes 2; the range check after that rejects 0, negatives and anything
            // above 4.
            int n = intOr(params, "variantCount", 1);
            if (n < 1 || n > 4) return ToolResult.fail("variantCount must be between 1 and 4 (got " + n + ")");
            String style = strOr(params, "style", DEFAULT_LOGO_STYLE);
            String size = strOr(params, "size", DEFAULT_SIZE);
            return generate(prompt, n, style, size, "logo");
        }
    }

    // ── Tool: generate_image ───────────────────────────────────────────────

    /** Generic image generation for non-logo assets. */
    final class GenerateImage implements McpTool {
        @Override public String name() { return "recraft.generate_image"; }
        @Override public String description() {
            return "Generate N image variants from a prompt. Defaults to the "
                    + "realistic-image style suitable for hero photography, OG "
                    + "social cards, lifestyle shots. For logo / brand-mark work "
                    + "use recraft.generate_logo (different default style).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string", "Full image prompt", true),
                    new ParameterDef("variantCount", "integer", "1-4 (default 1)", false),
                    new ParameterDef("style", "string", "Recraft style id. Default "
                            + "'realistic_image'. Use 'digital_illustration' for "
                            + "editorial / blog-header art, 'vector_illustration' "
                            + "for icon sets, 'any' to let Recraft pick.", false),
                    new ParameterDef("size", "string", "Output dimensions, default "
                            + "'1024x1024'", false)
            );
        }

        /**
         * Same checks and hand-off as the logo tool, but an absent or blank style resolves to the
         * realistic-image default and the mode label passed on is "image".
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String prompt = stringOrNull(params, "prompt");
            if (prompt == null || prompt.isBlank()) return ToolResult.fail("Missing required 'prompt' parameter");
            int n = intOr(params, "variantCount", 1);
            if (n < 1 || n > 4) return ToolResult.fail("variantCount must be between 1 and 4 (got " + n + ")");
            String style = strOr(params, "style", DEFAULT_IMAGE_STYLE);
            String size = strOr(params, "size", DEFAULT_SIZE);
            return generate(prompt, n, style, size, "image");
        }
    }

    // ── Core call to Recraft API ───────────────────────────────────────────

    /**
     * Issue the actual image-generation request and return URLs. Same shape
     * for both tools — only the default style and the mode label differ.
     *
     * <p>Endpoint: {@code POST {baseUrl}/images/generations}. Request body:
     * <pre>{@code
     * {
     *   "prompt": "...",
     *   "model": "recraftv3",
     *   "style": "vector_illustration",
     *   "size": "1024x1024",
     *   "n": 4,
     *   "response_format": "url"
     * }
     * }</pre>
     */
    private McpTool.ToolResult generate(String prompt, int variantCount, String style, String size, String mode) {
        // Guards against use before initialize or after shutdown; it returns a failed result
        // instead of throwing, like every other failure path here.
        if (client == null || apiKey == null) {
            return McpTool.ToolResult.fail("Recraft plugin not initialised — install with an API key first");
        }
        try {
            // Build JSON request body.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("prompt", prompt);
            body.put("model", defaultModel);
            body.put("style", style);
            body.put("size", size);
            body.put("n", variantCount);
            body.put("response_format", "url");

            byte[] payload = MAPPER.writeValueAsBytes(body);

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/images/generations"))
                    .timeout(TIMEOUT)
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                    .build();

            HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // Any status outside 200-299 counts as failure; the response body goes into the result
            // so the caller sees the API's own error text.
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                String snippet = new String(res.body()).strip();
                // Caps the echoed body at 400 characters plus an ellipsis so a large error page
                // does not flood the log or the tool result.
                if (snippet.length() > 400) snippet = snippet.substring(0, 400) + "…";
                log.warn("Recraft {} failed: HTTP {} {}", mode, res.statusCode(), snippet);
                return McpTool.ToolResult.fail("Recraft API returned HTTP " + res.statusCode() + ": " + snippet);
            }

            Map<String, Object> parsed = MAPPER.readValue(res.body(), new TypeReference<Map<String, Object>>() {});
            Object data = parsed.get("data");
            // The pattern match both type-checks and binds the list; a missing data key, a
            // non-list value or an empty list all give the same failure, which lists the top-level
            // keys that came back instead.
            if (!(data instanceof List<?> arr) || arr.isEmpty()) {
                return McpTool.ToolResult.fail("Recraft returned no images (response shape: " + parsed.keySet() + ")");
            }
            List<String> urls = new ArrayList<>(arr.size());
            for (Object item : arr) {
                // Items that are not objects, or whose url is absent or not a string, are skipped
                // silently, so the result may hold fewer URLs than were requested.
                if (item instanceof Map<?, ?> m && m.get("url") instanceof String url) {
                    urls.add(url);
                }
            }
            if (urls.isEmpty()) {
                return McpTool.ToolResult.fail("Recraft response had no usable URLs in 'data'");
            }

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("urls", urls);
            // Reports the number of URLs actually collected, not the requested count, e.g. a
            // request for 4 that yields 3 usable items reports 3.
            out.put("variantCount", urls.size());
            out.put("style", style);
            out.put("size", size);
            out.put("model", defaultModel);
            out.put("mode", mode);
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(out));
        } catch (IOException | InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up the thread still see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.warn("Recraft {} failed: {}", mode, e.getMessage());
            return McpTool.ToolResult.fail("Recraft call failed: " + e.getMessage());
        } catch (Exception e) {
            log.warn("Recraft {} unexpected error: {}", mode, e.getMessage(), e);
            return McpTool.ToolResult.fail("Recraft call failed: " + e.getMessage());
        }
    }

    // ── Param helpers ──────────────────────────────────────────────────────

    private static String require(Map<String, String> config, String key) {
        // A null config map is treated like a missing key, so the caller gets the same
        // IllegalArgumentException naming the key.
        String v = config == null ? null : config.get(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required config: " + key);
        }
        return v;
    }

    private static String stringOrNull(Map<String, Object> params, String key) {
        Object v = params.get(key);
        // Non-string values are converted with String.valueOf and not trimmed; callers do their
        // own blank check.
        return v == null ? null : String.valueOf(v);
    }

    private static String strOr(Map<String, Object> params, String key, String def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Whitespace-only values count as absent, so a style of "  " yields the mode's default
        // style rather than an empty one.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? def : s;
    }

    private static int intOr(Map<String, Object> params, String key, int def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Values from a JSON parse can arrive as Integer, Long or Double; the Number check covers
        // all of them before any string parsing is tried.
        if (v instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException nfe) {
            return def;
        }
    }
}
