/*
 * Exposes two image-generation tools that send a prompt as JSON to one configured fal.ai model
 * endpoint and return the image URLs it reports, packed into a JSON string. initialize must run
 * first: it resolves the API key, base URL and model path into fields and builds the shared
 * HttpClient. Both tool classes read those fields through invoke, and shutdown clears the client
 * and key so later calls fail early. The tools differ only in the aspect default and mode label
 * they pass to invoke, which checks the parameters, sends one POST and maps the response's images
 * and safety flags into a result.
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
 * fal.ai Flux Pro image-generation plugin.
 *
 * <h3>Two tools, one endpoint</h3>
 *
 * Both tools post to the same configured model endpoint with the same
 * auth header; they differ only in their aspect-ratio default:
 *
 * <ul>
 *   <li>{@code flux.generate_hero} — 16:9 default, for hero sections and
 *       OG social cards.</li>
 *   <li>{@code flux.generate_image} — 1:1 default, general purpose.</li>
 * </ul>
 *
 * The plugin returns the image URLs fal.ai reports; it stores nothing.
 * The model path is taken from plugin config, so another fal.ai model
 * can be used without a code change.
 */
public class FluxProPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(FluxProPlugin.class);

    /**
     * Shared by all instances; it serializes request bodies, parses responses and writes the
     * result JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Connect and request timeout for fal.ai calls. */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private static final String DEFAULT_BASE = "https://fal.run";
    private static final String DEFAULT_MODEL_PATH = "fal-ai/flux-pro/v1.1";
    private static final String DEFAULT_HERO_ASPECT = "16:9";
    private static final String DEFAULT_IMAGE_ASPECT = "1:1";

    /**
     * Null until initialize runs and again after shutdown; isConnected and invoke both treat null
     * as not ready.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    private String modelPath;

    @Override public String pluginId()   { return "flux-pro"; }
    @Override public String displayName() { return "Flux Pro 1.1 (via fal.ai)"; }
    @Override public String description() {
        return "State-of-the-art photorealistic image generation via fal.ai. "
                + "Used by business-identity / business-web for hero photography and "
                + "OG social cards — the visuals where AI-image signature is most painful "
                + "for a brand. Two tools: flux.generate_hero (16:9 marketing default) "
                + "and flux.generate_image (1:1 general).";
    }
    /**
     * Reflects only whether initialize built a client; no request is made to check that the key
     * works.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey", "fal.ai API key", "password", true,
                        "fal.ai key from fal.ai/dashboard/keys (format 'fal_…')"),
                new ConfigField("modelPath", "Model path (optional)",
                        "text", false,
                        "fal-ai/flux-pro/v1.1 — alternatives: fal-ai/flux/dev (cheaper), fal-ai/flux-pro (older v1)"),
                new ConfigField("baseUrl", "fal.ai base URL (optional)",
                        "text", false, "https://fal.run")
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Throws IllegalArgumentException on a missing or blank key before any other field is set,
        // so a failed initialize leaves the plugin unconnected.
        this.apiKey    = require(config, "apiKey");
        String base    = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // Trailing slashes are stripped because invoke joins base and model path with a single
        // "/"; a configured "host/api//" becomes "host/api", and a blank value falls back to the
        // default.
        this.baseUrl   = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m       = config.getOrDefault("modelPath", "").trim();
        // Leading slashes are stripped for the same join, so "/a/b" becomes "a/b" and the request
        // URI has exactly one separator between base and path.
        this.modelPath = m.isEmpty() ? DEFAULT_MODEL_PATH : m.replaceAll("^/+", "");
        // The same timeout bounds the connection here and each whole request in invoke.
        this.client    = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Flux Pro plugin initialised (baseUrl={}, modelPath={})", baseUrl, modelPath);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new GenerateHero(), new GenerateImage());
    }

    @Override
    public void shutdown() {
        // The key is cleared as well; invoke checks both fields, so tool instances obtained
        // earlier return a "not initialised" failure instead of throwing.
        client = null;
        apiKey = null;
        log.info("Flux Pro plugin shut down");
    }

    /**
     * A non-static inner class, so execute reaches the enclosing plugin's current client, key and
     * model path through invoke.
     */
    final class GenerateHero implements McpTool {
        @Override public String name() { return "flux.generate_hero"; }
        @Override public String description() {
            return "Generate N hero / OG / lifestyle images. Defaults to 16:9 aspect ratio + "
                    + "photoreal mode — what landing pages and social cards typically need. "
                    + "For square / portrait use flux.generate_image and pass the aspect explicitly.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string",
                            "Full image prompt — describe subject, lighting, composition, mood", true),
                    new ParameterDef("variantCount", "integer",
                            "How many distinct variants (1-4, default 1)", false),
                    new ParameterDef("aspectRatio", "string",
                            "'16:9' (default for hero), '1:1', '9:16', '4:3', '3:4', '21:9'", false),
                    new ParameterDef("safetyTolerance", "integer",
                            "1 (strictest) to 6 (most permissive). Default 2 — "
                                    + "lets photoreal humans through but blocks anything fal flags as adult content",
                            false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The "hero" label appears in log lines and in the result's mode field.
            return invoke(params, DEFAULT_HERO_ASPECT, "hero");
        }
    }

    final class GenerateImage implements McpTool {
        @Override public String name() { return "flux.generate_image"; }
        @Override public String description() {
            return "Generate N image variants. Defaults to 1:1 aspect — for product shots, profile "
                    + "photos, illustrations. Use flux.generate_hero for landing-page / OG-card "
                    + "hero imagery (different aspect default).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string", "Full image prompt", true),
                    new ParameterDef("variantCount", "integer", "1-4 (default 1)", false),
                    new ParameterDef("aspectRatio", "string",
                            "'1:1' (default), '16:9', '9:16', '4:3', '3:4'", false),
                    new ParameterDef("safetyTolerance", "integer",
                            "1 (strictest) to 6 (most permissive), default 2", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Same path as the hero tool, with a square default and the "image" label.
            return invoke(params, DEFAULT_IMAGE_ASPECT, "image");
        }
    }

    /** Shared call path. The two tools differ only in their aspect-ratio default and mode label. */
    private McpTool.ToolResult invoke(Map<String, Object> params, String defaultAspect, String mode) {
        // This guard comes first so calls made before initialize or after shutdown get a failed
        // result rather than a NullPointerException.
        if (client == null || apiKey == null) {
            return McpTool.ToolResult.fail("Flux Pro plugin not initialised — install with a fal.ai API key first");
        }
        // Any non-null value is turned into text, so a numeric prompt is accepted; only null or
        // whitespace-only input is rejected.
        String prompt = stringOrNull(params, "prompt");
        if (prompt == null || prompt.isBlank()) {
            return McpTool.ToolResult.fail("Missing required 'prompt' parameter");
        }
        // An unparsable value such as "two" falls back to 1 through intOr rather than failing, and
        // a Number like 2.9 truncates to 2; 0 or 5 are then rejected.
        int n = intOr(params, "variantCount", 1);
        if (n < 1 || n > 4) {
            return McpTool.ToolResult.fail("variantCount must be between 1 and 4 (got " + n + ")");
        }
        // A missing or blank aspect takes the tool's default; the value is not checked against the
        // listed ratios and goes to fal.ai as given.
        String aspect = strOr(params, "aspectRatio", defaultAspect);
        // Non-numeric text also becomes the default of 2 rather than an error, before the 1 to 6
        // range check.
        int safetyTolerance = intOr(params, "safetyTolerance", 2);
        if (safetyTolerance < 1 || safetyTolerance > 6) {
            return McpTool.ToolResult.fail("safetyTolerance must be between 1 and 6 (got " + safetyTolerance + ")");
        }

        try {
            // LinkedHashMap keeps the keys in insertion order in the serialized JSON.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("prompt", prompt);
            body.put("aspect_ratio", aspect);
            body.put("num_images", n);
            // The tolerance is sent as text, so 2 becomes "2" in the body.
            body.put("safety_tolerance", String.valueOf(safetyTolerance));
            body.put("output_format", "jpeg");

            byte[] payload = MAPPER.writeValueAsBytes(body);
            // The URI is the base, a slash and the model path; the key goes in the Authorization
            // header after the "Key " prefix. A malformed configured URI makes URI.create throw,
            // which lands in the generic catch below.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/" + modelPath))
                    .timeout(TIMEOUT)
                    .header("Authorization", "Key " + apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                    .build();

            // Blocks the calling thread until a response arrives or the timeout expires.
            HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // Any status outside 200 to 299 becomes a failure; the body is cut to 400 characters
            // plus an ellipsis, so a 1,000-character error page keeps only its first 400.
            if (res.statusCode() < 200 || res.statusCode() >= 300) {
                String snippet = new String(res.body()).strip();
                if (snippet.length() > 400) snippet = snippet.substring(0, 400) + "…";
                log.warn("Flux Pro {} failed: HTTP {} {}", mode, res.statusCode(), snippet);
                return McpTool.ToolResult.fail("fal.ai API returned HTTP " + res.statusCode() + ": " + snippet);
            }

            // The response must be a JSON object; invalid JSON or a top-level array throws an
            // IOException, handled below.
            Map<String, Object> parsed = MAPPER.readValue(res.body(),
                    new TypeReference<Map<String, Object>>() {});
            Object images = parsed.get("images");
            // The pattern binds arr only when images is a list, so a missing, null, non-list or
            // empty value all fail, quoting the response's top-level keys for diagnosis.
            if (!(images instanceof List<?> arr) || arr.isEmpty()) {
                return McpTool.ToolResult.fail("fal.ai returned no images (response keys: "
                        + parsed.keySet() + ")");
            }
            List<String> urls = new ArrayList<>(arr.size());
            // Entries that are not objects or lack a string url are skipped without error; three
            // entries where one has no url yield two URLs.
            for (Object item : arr) {
                if (item instanceof Map<?, ?> m && m.get("url") instanceof String url) {
                    urls.add(url);
                }
            }
            if (urls.isEmpty()) {
                return McpTool.ToolResult.fail("fal.ai response had no usable URLs in 'images'");
            }
            // Surface the safety-filter verdict so the calling agent can drop
            // any image fal flagged.
            List<Boolean> nsfw = new ArrayList<>();
            // A missing or non-list has_nsfw_concepts leaves the list empty; any entry other than
            // Boolean true, including null, counts as not flagged.
            Object nsfwObj = parsed.get("has_nsfw_concepts");
            if (nsfwObj instanceof List<?> nl) {
                for (Object b : nl) nsfw.add(Boolean.TRUE.equals(b));
            }

            List<Boolean> isImageSafe = new ArrayList<>(nsfw.size());
            // Each flag is inverted, so [true, false] becomes [false, true]; an empty flag list
            // gives an empty isImageSafe.
            for (Boolean b : nsfw) isImageSafe.add(!b);

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("urls", urls);
            out.put("isImageSafe", isImageSafe);
            // Reports the number of URLs actually returned, which can be fewer than the count
            // requested.
            out.put("variantCount", urls.size());
            out.put("aspectRatio", aspect);
            out.put("safetyTolerance", safetyTolerance);
            out.put("modelPath", modelPath);
            out.put("mode", mode);
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(out));
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption after the failure result is returned.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.warn("Flux Pro {} failed: {}", mode, e.getMessage());
            return McpTool.ToolResult.fail("fal.ai call failed: " + e.getMessage());
        } catch (Exception e) {
            // Runtime exceptions, such as a bad configured URI, are logged with their stack trace
            // and turned into a failed result instead of escaping execute.
            log.warn("Flux Pro {} unexpected error: {}", mode, e.getMessage(), e);
            return McpTool.ToolResult.fail("fal.ai call failed: " + e.getMessage());
        }
    }

    // ---- helpers ----

    private static String require(Map<String, String> config, String key) {
        // A null config map is treated the same as a missing key.
        String v = config == null ? null : config.get(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required config: " + key);
        }
        return v;
    }

    private static String stringOrNull(Map<String, Object> params, String key) {
        Object v = params.get(key);
        // Non-string values become their String.valueOf text and are not trimmed, unlike strOr.
        return v == null ? null : String.valueOf(v);
    }

    private static String strOr(Map<String, Object> params, String key, String def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Input is trimmed, so " 4:3 " gives "4:3", and whitespace-only input returns the default.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? def : s;
    }

    private static int intOr(Map<String, Object> params, String key, int def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Numbers truncate through intValue, so 3.7 gives 3; other values are trimmed and parsed,
        // so " 3 " gives 3, while "3.5" returns the default.
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException nfe) { return def; }
    }
}
