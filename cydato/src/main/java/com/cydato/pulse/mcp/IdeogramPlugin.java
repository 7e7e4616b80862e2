/*
 * Exposes two image-generation tools that turn tool parameters into a single JSON POST to
 * Ideogram's `/generate` endpoint and return the image URLs as a JSON string. `initialize` must
 * run first: it stores the API key, base URL, model and HTTP client that every later call reads.
 * Both tool classes validate their parameters, fix or default the style and magic-prompt settings,
 * then delegate to the shared `generate` method. That method builds the request, checks the HTTP
 * status, pulls the URLs and per-image safety flags out of the `data` array, and reports every
 * failure as a failed `ToolResult`. `shutdown` clears the client and key, so later calls fail
 * instead of sending requests.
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
 * Ideogram 2.0 image-generation plugin. Primary use case is the
 * {@code "business-identity"} template's logo wordmark step — Ideogram is the
 * only model that consistently renders typography-with-the-literal-brand-name
 * correctly, which is exactly what wordmark logos need. We ship two tools:
 *
 * <ul>
 *   <li>{@code ideogram.generate_wordmark} — sets the systemic
 *       {@code style_type: "DESIGN"} + {@code magic_prompt_option: "OFF"} so
 *       the agent's prompt (which already includes the operator's typography
 *       direction + the literal wordmark text) is honoured verbatim. Returns
 *       a list of image URLs.</li>
 *   <li>{@code ideogram.generate_image} — general-purpose with style_type
 *       exposed as a param and {@code magic_prompt_option: "AUTO"} for the
 *       prompt-enhancement behaviour.</li>
 * </ul>
 *
 * Both wrap the same {@code POST /generate} endpoint and return a JSON object
 * holding the image URLs plus the request settings.
 */
public class IdeogramPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(IdeogramPlugin.class);
    /**
     * One shared mapper serves all three JSON jobs: serialising the request body, parsing the
     * response and serialising the result. Jackson's ObjectMapper is thread-safe once configured,
     * so concurrent tool calls can use it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Ideogram image renders can take several seconds.
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private static final String DEFAULT_BASE = "https://api.ideogram.ai";
    private static final String DEFAULT_MODEL = "V_2";
    private static final String DEFAULT_ASPECT = "ASPECT_1_1";

    /**
     * Null until `initialize` succeeds and again after `shutdown`; `isConnected` and `generate`
     * both use it as the "ready" signal.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    /**
     * Sent as `model` on every request and echoed back in the result; neither tool lets a caller
     * override it per call.
     */
    private String defaultModel;

    @Override public String pluginId() { return "ideogram"; }

    @Override public String displayName() { return "Ideogram 2.0 (text-in-image)"; }

    @Override public String description() {
        return "Image generation with industry-leading text rendering. Used by the "
                + "business-identity template for logo wordmarks (brand name baked "
                + "into the image) — the one thing DALL-E and Stable Diffusion still "
                + "get wrong. Two tools: ideogram.generate_wordmark (DESIGN style, "
                + "typography-tuned) and ideogram.generate_image (general).";
    }

    /**
     * Only the client is checked, so an instance whose `initialize` threw on a missing key reports
     * not connected.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey", "API key", "password", true,
                        "Ideogram API key from ideogram.ai → API Dashboard"),
                new ConfigField("defaultModel", "Default model (optional)", "text", false,
                        "V_2 — alternatives: V_2_TURBO (faster, cheaper)"),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false,
                        DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Runs before any other field is set, so a missing key throws while `client` is still null
        // and the plugin stays unready.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m = config.getOrDefault("defaultModel", "").trim();
        this.defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        // The same 120-second duration is also set as the per-request timeout in `generate`.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Ideogram plugin initialised (baseUrl={}, defaultModel={})",
                baseUrl, defaultModel);
    }

    @Override
    public List<McpTool> getTools() {
        // The tool objects are inner (non-static) classes, so they read the outer fields at
        // execute time; tools fetched before `initialize` or after `shutdown` see the current
        // state, not a snapshot.
        return List.of(new GenerateWordmark(), new GenerateImage());
    }

    @Override
    public void shutdown() {
        // Clearing both fields makes `generate` return its "not initialised" failure.
        // `isConnected` turns false at the same time.
        this.client = null;
        this.apiKey = null;
        log.info("Ideogram plugin shut down");
    }

    // ── Tool implementations ──

    final class GenerateWordmark implements McpTool {
        @Override public String name() { return "ideogram.generate_wordmark"; }
        @Override public String description() {
            return "Generate N wordmark / logo-with-text variants. Ideogram is the "
                    + "only model that consistently renders typography correctly — "
                    + "use this for any logo that includes the brand name as readable "
                    + "text. magic_prompt_option is OFF by default so the operator's "
                    + "careful prompt is honoured verbatim.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string",
                            "Full wordmark prompt — must include the exact text the "
                                    + "logo should render in quotes ('a clean wordmark "
                                    + "for \"Acme Coffee\" ...')", true),
                    new ParameterDef("variantCount", "integer",
                            "How many distinct variants (1-8, default 1)", false),
                    new ParameterDef("aspectRatio", "string",
                            "Ideogram aspect enum: ASPECT_1_1 (default — square "
                                    + "logos), ASPECT_3_2 (horizontal), ASPECT_2_3 "
                                    + "(vertical), ASPECT_16_9, ASPECT_9_16, "
                                    + "ASPECT_3_4, ASPECT_4_3", false));
        }
        /**
         * Validation runs in a fixed order: a missing or blank prompt fails first, then the count
         * range. The style is forced to DESIGN and magic prompt to OFF, so the caller's text is
         * sent as written.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String prompt = stringOrNull(params, "prompt");
            if (prompt == null || prompt.isBlank()) return ToolResult.fail("Missing required 'prompt' parameter");
            // A non-numeric string falls back to 1 rather than failing; `"0"` parses and is then
            // rejected by the 1–8 check below.
            int n = intOr(params, "variantCount", 1);
            if (n < 1 || n > 8) return ToolResult.fail("variantCount must be between 1 and 8 (got " + n + ")");
            // The aspect value is not checked against the enum listed in the description, so an
            // unknown value goes to the API as sent and any rejection comes back as an HTTP error.
            String aspect = strOr(params, "aspectRatio", DEFAULT_ASPECT);
            return generate(prompt, n, aspect, "DESIGN", "OFF", "wordmark");
        }
    }

    final class GenerateImage implements McpTool {
        @Override public String name() { return "ideogram.generate_image"; }
        @Override public String description() {
            return "Generate N image variants — general-purpose mode. "
                    + "magic_prompt_option is AUTO so Ideogram's prompt-enhancement "
                    + "pipeline can improve a casual prompt. For typography-heavy "
                    + "logos use ideogram.generate_wordmark instead (different "
                    + "defaults).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string",
                            "Full image prompt", true),
                    new ParameterDef("variantCount", "integer",
                            "1-8 (default 1)", false),
                    new ParameterDef("aspectRatio", "string",
                            "ASPECT_1_1, ASPECT_16_9, ASPECT_9_16, etc.", false),
                    new ParameterDef("style", "string",
                            "Ideogram style: GENERAL (default), REALISTIC, "
                                    + "DESIGN, RENDER_3D, ANIME, AUTO", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String prompt = stringOrNull(params, "prompt");
            if (prompt == null || prompt.isBlank()) return ToolResult.fail("Missing required 'prompt' parameter");
            int n = intOr(params, "variantCount", 1);
            if (n < 1 || n > 8) return ToolResult.fail("variantCount must be between 1 and 8 (got " + n + ")");
            String aspect = strOr(params, "aspectRatio", DEFAULT_ASPECT);
            // Like the aspect ratio, the style is passed through unvalidated; only a missing or
            // blank value becomes GENERAL.
            String style = strOr(params, "style", "GENERAL");
            return generate(prompt, n, aspect, style, "AUTO", "image");
        }
    }

    // ── Shared call ──

    private McpTool.ToolResult generate(String prompt, int variantCount, String aspectRatio,
                                 String styleType, String magicPrompt, String mode) {
        // Guards calls made before `initialize` or after `shutdown`, returning a failure without
        // touching the network.
        if (client == null || apiKey == null) {
            return McpTool.ToolResult.fail("Ideogram plugin not initialised — install with an API key first");
        }
        try {
            // A LinkedHashMap keeps the JSON fields in insertion order; the API nests them all
            // under the single `image_request` key built below.
            Map<String, Object> imageRequest = new LinkedHashMap<>();
            imageRequest.put("prompt", prompt);
            imageRequest.put("aspect_ratio", aspectRatio);
            imageRequest.put("model", defaultModel);
            imageRequest.put("magic_prompt_option", magicPrompt);
            imageRequest.put("style_type", styleType);
            imageRequest.put("num_images", variantCount);
            Map<String, Object> body = Map.of("image_request", imageRequest);

            byte[] payload = MAPPER.writeValueAsBytes(body);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/generate"))
                    .timeout(TIMEOUT)
                    .header("Api-Key", apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                    .build();

            // Blocks the calling thread until the response arrives or the request timeout expires;
            // a timeout surfaces as an IOException handled in the catch below.
            HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                String snippet = new String(res.body()).strip();
                // Keeps failure messages bounded. For example, a 1,000-character error body is cut
                // to its first 400 characters plus an ellipsis, both in the log and in the
                // returned message.
                if (snippet.length() > 400) snippet = snippet.substring(0, 400) + "…";
                log.warn("Ideogram {} failed: HTTP {} {}", mode, res.statusCode(), snippet);
                return McpTool.ToolResult.fail("Ideogram API returned HTTP " + res.statusCode() + ": " + snippet);
            }

            // Malformed JSON raises a Jackson exception, which is an IOException, so it reaches
            // the first catch block rather than the generic one.
            Map<String, Object> parsed = MAPPER.readValue(res.body(), new TypeReference<Map<String, Object>>() {});
            Object data = parsed.get("data");
            // Fails if `data` is missing, is not a list, or is empty. The message lists the
            // top-level keys that did come back, to show the response shape.
            if (!(data instanceof List<?> arr) || arr.isEmpty()) {
                return McpTool.ToolResult.fail("Ideogram returned no images (response shape: "
                        + parsed.keySet() + ")");
            }

            // Each item looks like {url, is_image_safe, ...}. We return
            // both the URL list and a safety list with one entry per returned URL.
            List<String> urls = new ArrayList<>(arr.size());
            // Built in step with `urls`, so index i of both lists refers to the same image.
            List<Boolean> safety = new ArrayList<>(arr.size());
            for (Object item : arr) {
                if (item instanceof Map<?, ?> m) {
                    Object url = m.get("url");
                    // Non-map items and items without a string `url` are skipped before anything
                    // is added, which keeps the two lists the same length.
                    if (!(url instanceof String s)) continue;
                    urls.add(s);
                    Object safe = m.get("is_image_safe");
                    // A missing, null or non-boolean flag counts as false; only an explicit `true`
                    // is reported as true.
                    safety.add(Boolean.TRUE.equals(safe));
                }
            }
            // Reached when `data` held items but none had a string URL.
            if (urls.isEmpty()) {
                return McpTool.ToolResult.fail("Ideogram response had no usable URLs in 'data'");
            }

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("urls", urls);
            out.put("isImageSafe", safety);
            // Reports how many URLs actually came back, which can be fewer than requested if some
            // items were skipped.
            out.put("variantCount", urls.size());
            out.put("aspectRatio", aspectRatio);
            out.put("styleType", styleType);
            out.put("magicPromptOption", magicPrompt);
            out.put("model", defaultModel);
            out.put("mode", mode);
            // The result payload is a JSON string rather than an object, holding the URLs, the
            // safety flags and the settings that were sent.
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(out));
        } catch (IOException | InterruptedException e) {
            // Restores the thread's interrupt flag, which `send` cleared, so callers further up
            // can still see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.warn("Ideogram {} failed: {}", mode, e.getMessage());
            return McpTool.ToolResult.fail("Ideogram call failed: " + e.getMessage());
        } catch (Exception e) {
            // Catches runtime failures such as the IllegalArgumentException `URI.create` throws
            // for a malformed base URL. The stack trace is logged too, because these are not
            // ordinary I/O errors.
            log.warn("Ideogram {} unexpected error: {}", mode, e.getMessage(), e);
            return McpTool.ToolResult.fail("Ideogram call failed: " + e.getMessage());
        }
    }

    private static String require(Map<String, String> config, String key) {
        // A null config map is treated like a missing key and yields the same exception.
        String v = config == null ? null : config.get(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required config: " + key);
        }
        return v;
    }

    private static String stringOrNull(Map<String, Object> params, String key) {
        Object v = params.get(key);
        // A non-string value is converted with `String.valueOf`, so a number 42 becomes the prompt
        // "42".
        return v == null ? null : String.valueOf(v);
    }

    private static String strOr(Map<String, Object> params, String key, String def) {
        Object v = params.get(key);
        if (v == null) return def;
        // A value that is blank after trimming falls back to the default, just as an absent key
        // does.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? def : s;
    }

    private static int intOr(Map<String, Object> params, String key, int def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Any numeric type is truncated toward zero; for example 3.9 becomes 3, and a Long beyond
        // int range wraps.
        if (v instanceof Number n) return n.intValue();
        // Numeric strings are accepted after trimming, for example `" 4 "` gives 4; unparseable
        // text gives the default.
        try { return Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException nfe) { return def; }
    }
}
