/*
 * Exposes Gemini text generation, text embedding and image description as three MCP tools that
 * turn tool parameters into JSON POSTs against the Generative Language REST API. initialize must
 * run first: it fills the shared fields (HTTP client, API key, base URL, default model) that every
 * tool reads when it executes, and shutdown clears the client and key again. Each tool validates
 * its parameters and builds a request body of ordered maps. It sends the body through jsonPost and
 * exec, then reshapes the parsed reply into a smaller JSON result. Vision first turns its image
 * into inline base64, either by decoding a data: URI or by downloading from a public http(s) host.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Gemini via the public Generative Language API.
 *
 * Config:
 *   - {@code apiKey}        — aistudio.google.com → Get API key.
 *   - {@code defaultModel}  — e.g. {@code gemini-2.5-pro} / {@code gemini-2.5-flash}
 *     (default: gemini-2.5-flash).
 *   - {@code baseUrl}       — optional, defaults to
 *     {@code https://generativelanguage.googleapis.com}.
 *
 * Gemini quirks documented inline:
 *   <ul>
 *     <li>Gemini uses {@code role: "user" | "model"}. We translate
 *         OpenAI's {@code assistant} → {@code model} so the caller can pass the
 *         same {@code [{role, content}]} shape they'd feed to ChatGPT.</li>
 *     <li>System messages go in a top-level {@code systemInstruction}, not in
 *         the {@code contents} array.</li>
 *     <li>Text content is wrapped in {@code parts: [{text}]} (multi-part
 *         messages allowed but we expose a single string).</li>
 *     <li>Auth always goes in the {@code x-goog-api-key} header.</li>
 *   </ul>
 */
public class GeminiPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GeminiPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used three ways: as the client's connect timeout, as the per-request timeout on API calls,
     * and as the timeout for image downloads.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final String DEFAULT_BASE = "https://generativelanguage.googleapis.com";
    private static final String DEFAULT_MODEL = "gemini-2.5-flash";
    /**
     * Used by the embed tool only; generate falls back to defaultModel and vision to its own
     * hard-coded id.
     */
    private static final String DEFAULT_EMBED_MODEL = "text-embedding-004";

    /**
     * Null until initialize and again after shutdown. isConnected reports only this, and a tool
     * run while it is null fails inside its try block, so the caller gets a failed ToolResult.
     */
    private HttpClient client;
    /**
     * Sent on every API call in the x-goog-api-key header and never put in the URL.
     */
    private String apiKey;
    private String baseUrl;
    private String defaultModel;

    @Override public String pluginId() { return "gemini"; }
    @Override public String displayName() { return "Google Gemini"; }
    @Override public String description() {
        return "Google's Gemini LLMs (2.5-pro, 2.5-flash, 2.0-*). Generation and "
             + "embeddings via the Generative Language API. Long context window "
             + "(up to 2M tokens on Pro), native multimodal, free Studio tier.";
    }
    /**
     * No network probe is made, so a revoked key still reports connected until a call returns 401
     * or 403.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey",        "API key",                     "password", true,  "AI… (aistudio.google.com → Get API key)"),
            new ConfigField("defaultModel",  "Default model (optional)",    "text",     false, DEFAULT_MODEL),
            new ConfigField("baseUrl",       "API base URL (optional)",     "text",     false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require runs before any field is assigned, so a missing key throws and leaves the
        // plugin's earlier state untouched.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m = config.getOrDefault("defaultModel", "").trim();
        this.defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        // Only the connect timeout is set here; jsonPost and the image download set the
        // per-request timeout themselves.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Gemini plugin initialised (baseUrl={}, defaultModel={})", baseUrl, defaultModel);
    }

    @Override
    public List<McpTool> getTools() {
        // The tools are inner classes, so they read the plugin's fields when they execute rather
        // than when this list is built, and a later initialize or shutdown affects tools already
        // handed out.
        return List.of(new Generate(), new Embed(), new Vision());
    }

    @Override
    public void shutdown() {
        // Dropping the client is what makes isConnected return false.
        this.client = null;
        this.apiKey = null;
        log.info("Gemini plugin shut down");
    }

    // ─── HTTP plumbing ──────────────────────────────────────────────────────

    private HttpRequest jsonPost(String path, Map<String, Object> body) throws Exception {
        // The bodies are LinkedHashMaps, so the JSON keys keep the order in which the tools
        // inserted them.
        String payload = MAPPER.writeValueAsString(body);
        return HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            // Header auth rather than a URL query parameter.
            .header("x-goog-api-key", apiKey)
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();
    }

    /**
     * Any status below 400 is returned as the raw body string. A status of 400 or above throws,
     * with the code, a hint and the full reply body in the message; tools pass that message on
     * through fail.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // For example, a 404 produces "Gemini 404 (model not found — …): <body>", while an
            // unlisted code such as 500 adds no hint.
            String hint = switch (res.statusCode()) {
                case 400 -> " (malformed payload — usually caused by mixing system and user roles incorrectly)";
                case 401, 403 -> " (API key is invalid / revoked, or missing the Generative Language API scope)";
                case 404 -> " (model not found — double-check the model id, e.g. gemini-2.5-flash)";
                case 429 -> " (rate-limited — Gemini's free tier is capped at ~15 RPM per model)";
                case 503 -> " (Gemini overloaded — retry with backoff)";
                default -> "";
            };
            throw new RuntimeException("Gemini " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * A blank body gives an empty map, and so does a JSON literal null, because readValue returns
     * null for it. A top-level array throws, and the calling tool reports that as a failure.
     */
    private static Map<String, Object> parseJson(String body) throws Exception {
        if (body == null || body.isBlank()) return Map.of();
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<>() {});
        return m == null ? Map.of() : m;
    }

    /**
     * A whitespace-only value counts as missing, and the returned value is trimmed.
     */
    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty())
            throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    /**
     * Null maps to the empty string, which the tools treat as "parameter absent". Other values are
     * stringified, so a number 0.5 becomes "0.5".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * Turns a serialization error into a failed result so that execute never throws to its caller.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }
    /**
     * Falls back to the exception's class name so the failure text is never null.
     */
    private static McpTool.ToolResult fail(Throwable t) {
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Accepts a Number or a numeric string, so " 0.7 " gives 0.7. An unparsable string such as
     * "hot" gives null, and the setting is then silently left out of the request.
     */
    private static Double asDoubleOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }
    /**
     * A Number is truncated, so 2.9 gives 2. The string "2.9" fails Integer.parseInt and gives
     * null, and the parameter is then dropped.
     */
    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /**
     * Translate the caller's {@code messages} (OpenAI-style
     * {@code [{role, content}]}) into Gemini's {@code contents} shape.
     * assistant → model, user → user. Throws
     * {@link IllegalArgumentException} on malformed input.
     */
    private static List<Map<String, Object>> translateMessages(List<?> messages) {
        List<Map<String, Object>> contents = new ArrayList<>(messages.size());
        for (int i = 0; i < messages.size(); i++) {
            Object item = messages.get(i);
            if (!(item instanceof Map<?, ?> m)) {
                throw new IllegalArgumentException("messages[" + i + "] must be an object");
            }
            String role = asString(m.get("role"));
            String content = asString(m.get("content"));
            // Content is stringified, so a non-string value such as a list is sent as its toString
            // text rather than rejected.
            if (content.isEmpty()) {
                throw new IllegalArgumentException("messages[" + i + "].content is required");
            }
            // Roles match case-insensitively. A missing role defaults to user, "Assistant" maps to
            // model, and "model" is accepted as already translated.
            String geminiRole = switch (role.toLowerCase()) {
                case "" , "user" -> "user";
                case "assistant", "model" -> "model";
                case "system" -> throw new IllegalArgumentException(
                    "system messages must go in `system_prompt`, not `messages` (Gemini has a dedicated slot)");
                default -> throw new IllegalArgumentException(
                    "messages[" + i + "].role must be 'user' or 'assistant' (got '" + role + "')");
            };
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("role", geminiRole);
            // Each message becomes exactly one text part; multi-part messages cannot be expressed
            // through this input.
            entry.put("parts", List.of(Map.of("text", content)));
            contents.add(entry);
        }
        return contents;
    }

    /**
     * URLEncoder produces form encoding, where a space becomes "+", which is not a space inside a
     * URL path; "my model" therefore becomes "my%20model". Ids such as gemini-2.5-flash pass
     * through unchanged.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ─── Tools ──────────────────────────────────────────────────────────────

    final class Generate implements McpTool {
        /**
         * Tool names carry the plugin id as a prefix, matching pluginId.
         */
        @Override public String name() { return "gemini.generate"; }
        @Override public String description() {
            return "Generate text with Gemini. Pass messages in OpenAI-style "
                 + "[{role: 'user'|'assistant', content: '…'}] — the plugin "
                 + "translates to Gemini's role=model+parts=[{text}] shape. "
                 + "System prompt goes in `system_prompt` (dedicated slot on "
                 + "Gemini, not a message with role=system). Returns the first "
                 + "candidate's {text, finishReason, safetyRatings, usageMetadata}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("messages",          "array",   "Conversation messages [{role, content}] — roles user / assistant", true),
                new ParameterDef("model",             "string",  "Model id (falls back to defaultModel). e.g. gemini-2.5-pro, gemini-2.5-flash", false),
                new ParameterDef("system_prompt",     "string",  "System instruction applied to the whole conversation", false),
                new ParameterDef("temperature",       "number",  "0..2, default model-specific", false),
                new ParameterDef("max_output_tokens", "integer", "Cap output length (null = model default)", false),
                new ParameterDef("top_p",             "number",  "Nucleus sampling (0..1)", false),
                new ParameterDef("top_k",             "integer", "Sample from top-k candidates (Gemini-specific)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            Object messagesRaw = params.get("messages");
            // A missing value, a non-list value and an empty list are all rejected before any
            // translation or network call.
            if (!(messagesRaw instanceof List<?> list) || list.isEmpty()) {
                return ToolResult.fail("messages must be a non-empty array");
            }
            List<Map<String, Object>> contents;
            // Validation errors from translation become the failure text directly, so no request
            // is sent for malformed messages.
            try { contents = translateMessages(list); }
            catch (IllegalArgumentException e) { return ToolResult.fail(e.getMessage()); }

            String model = asString(params.get("model"));
            if (model.isEmpty()) model = defaultModel;

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("contents", contents);
            String systemPrompt = asString(params.get("system_prompt"));
            if (!systemPrompt.isEmpty()) {
                // The system prompt goes into its own top-level systemInstruction field;
                // translateMessages rejects role "system" inside messages.
                body.put("systemInstruction", Map.of("parts", List.of(Map.of("text", systemPrompt))));
            }
            // Only the sampling settings the caller supplied are copied, with snake_case parameter
            // names mapped to the API's camelCase keys.
            Map<String, Object> genConfig = new LinkedHashMap<>();
            Double temp = asDoubleOrNull(params.get("temperature"));
            if (temp != null) genConfig.put("temperature", temp);
            Integer maxTokens = asIntOrNull(params.get("max_output_tokens"));
            if (maxTokens != null) genConfig.put("maxOutputTokens", maxTokens);
            Double topP = asDoubleOrNull(params.get("top_p"));
            if (topP != null) genConfig.put("topP", topP);
            Integer topK = asIntOrNull(params.get("top_k"));
            if (topK != null) genConfig.put("topK", topK);
            // When no setting was given, generationConfig is left out entirely and the model's
            // defaults apply.
            if (!genConfig.isEmpty()) body.put("generationConfig", genConfig);

            try {
                HttpRequest req = jsonPost("/v1beta/models/" + enc(model) + ":generateContent", body);
                String res = exec(req);
                // The flow is: send, fail on status 400 or above, parse to a map, reduce the map
                // to the summary shape, then serialize it back to JSON text.
                return okJson(flattenGenerateResponse(parseJson(res)));
            } catch (Exception e) {
                return GeminiPlugin.fail(e);
            }
        }
    }

    final class Embed implements McpTool {
        @Override public String name() { return "gemini.embed"; }
        @Override public String description() {
            return "Embed a single text into a vector via Gemini's "
                 + "text-embedding-004 (768-d) or compatible model. For "
                 + "batches, call once per text — the Generative Language "
                 + "API exposes a batched endpoint but the quota accounting "
                 + "is identical, so simpler to stay single-shot.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text",      "string", "Text to embed", true),
                new ParameterDef("model",     "string", "Embedding model (default text-embedding-004)", false),
                new ParameterDef("task_type", "string",
                    "RETRIEVAL_QUERY | RETRIEVAL_DOCUMENT | SEMANTIC_SIMILARITY | CLASSIFICATION | CLUSTERING — tunes the embedding for its downstream use (optional but improves retrieval quality)",
                    false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String text = asString(params.get("text"));
            // Empty means either absent or an empty string, because asString maps null to "".
            if (text.isEmpty()) return ToolResult.fail("text is required");
            String model = asString(params.get("model"));
            if (model.isEmpty()) model = DEFAULT_EMBED_MODEL;

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("content", Map.of("parts", List.of(Map.of("text", text))));
            String taskType = asString(params.get("task_type"));
            // The value is upper-cased, so "retrieval_query" becomes "RETRIEVAL_QUERY". It is not
            // checked against the listed values; the API decides whether it is valid.
            if (!taskType.isEmpty()) body.put("taskType", taskType.toUpperCase());

            try {
                // Same path pattern as generate, but the :embedContent method is used and the body
                // carries a single content object instead of a contents list.
                HttpRequest req = jsonPost("/v1beta/models/" + enc(model) + ":embedContent", body);
                String res = exec(req);
                return okJson(flattenEmbedResponse(parseJson(res)));
            } catch (Exception e) {
                return GeminiPlugin.fail(e);
            }
        }
    }

    /**
     * Builds a summary of the reply: the text of the first candidate plus its finishReason and
     * safetyRatings, with the raw candidates, usageMetadata and modelVersion copied through. When
     * there are no candidates, the "text" key is absent rather than empty.
     */
    private static Map<String, Object> flattenGenerateResponse(Map<String, Object> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> candidates = (List<Map<String, Object>>) raw.get("candidates");
        if (candidates != null && !candidates.isEmpty()) {
            Map<String, Object> first = candidates.get(0);
            // Extract concatenated text across all parts in the first candidate.
            Object content = first.get("content");
            // Stays "" when the first candidate has no content map or no parts list.
            String text = "";
            if (content instanceof Map<?, ?> cm) {
                Object parts = cm.get("parts");
                if (parts instanceof List<?> pl) {
                    StringBuilder sb = new StringBuilder();
                    for (Object p : pl) {
                        if (p instanceof Map<?, ?> pm) {
                            Object t = pm.get("text");
                            // Text parts are joined with no separator, so parts "Hel" and "lo"
                            // give "Hello". Parts without text are skipped.
                            if (t != null) sb.append(t);
                        }
                    }
                    text = sb.toString();
                }
            }
            out.put("text", text);
            if (first.get("finishReason") != null)  out.put("finishReason", first.get("finishReason"));
            if (first.get("safetyRatings") != null) out.put("safetyRatings", first.get("safetyRatings"));
        }
        if (raw.get("candidates") != null)    out.put("candidates", raw.get("candidates"));
        if (raw.get("usageMetadata") != null) out.put("usageMetadata", raw.get("usageMetadata"));
        if (raw.get("modelVersion") != null)  out.put("modelVersion", raw.get("modelVersion"));
        return out;
    }

    final class Vision implements McpTool {
        @Override public String name() { return "gemini.vision"; }
        @Override public String description() {
            return "Describe or reason over an image with Gemini's vision-capable "
                 + "models (gemini-1.5-flash for the cheap path, gemini-1.5-pro for "
                 + "high-fidelity). Accepts a public URL OR a data:image/...;base64,... "
                 + "URI in image_url — both are round-tripped into inline_data base64. "
                 + "The Gemini File API (file_uri) is not used: it requires a separate "
                 + "upload+poll flow that the operator's pipeline can rarely afford.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("image_url",  "string", "Public image URL (https://…) OR data:image/png;base64,… URI", true),
                new ParameterDef("prompt",     "string", "Instruction for the vision task", true),
                new ParameterDef("model",      "string", "gemini-1.5-flash (default, cheap) | gemini-1.5-pro (high-fidelity) | any other Gemini vision model id", false),
                new ParameterDef("max_tokens", "int",    "maxOutputTokens cap (null = model default)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String imageUrl = asString(params.get("image_url"));
            if (imageUrl.isEmpty()) return ToolResult.fail("image_url is required");
            String prompt = asString(params.get("prompt"));
            if (prompt.isEmpty()) return ToolResult.fail("prompt is required");
            String model = asString(params.get("model"));
            // The vision tool's default is fixed here and does not use the configured
            // defaultModel.
            if (model.isEmpty()) model = "gemini-1.5-flash";
            Integer maxTokens = asIntOrNull(params.get("max_tokens"));

            // Resolve image → (mime_type, base64). data: URI carries the mime
            // type in its header; otherwise we download and sniff via
            // Content-Type.
            String mimeType;
            String base64;
            try {
                // Any error while loading the image, including a bad URL, a DNS failure or a
                // rejected host, is reported with the "failed to load image" prefix before the API
                // is called.
                InlineImage resolved = resolveInlineImage(imageUrl);
                mimeType = resolved.mimeType;
                base64   = resolved.base64;
            } catch (Exception e) {
                return ToolResult.fail("failed to load image: " + e.getMessage());
            }

            Map<String, Object> imagePart = Map.of("inline_data",
                Map.of("mime_type", mimeType, "data", base64));
            Map<String, Object> textPart = Map.of("text", prompt);
            Map<String, Object> userContent = new LinkedHashMap<>();
            userContent.put("role", "user");
            // The image part comes before the text part in a single user turn; there is no system
            // prompt or conversation history.
            userContent.put("parts", List.of(imagePart, textPart));

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("contents", List.of(userContent));
            if (maxTokens != null) {
                body.put("generationConfig", Map.of("maxOutputTokens", maxTokens));
            }

            try {
                HttpRequest req = jsonPost("/v1beta/models/" + enc(model) + ":generateContent", body);
                String res = exec(req);
                // Reuse the generate-flatten for the {text, finishReason,
                // usageMetadata} shape and tag the model name on.
                Map<String, Object> flat = flattenGenerateResponse(parseJson(res));
                Map<String, Object> out = new LinkedHashMap<>();
                // Defaults to "" because flattenGenerateResponse leaves out "text" when the reply
                // has no candidates.
                out.put("text", flat.getOrDefault("text", ""));
                // Echoes the model actually used, which may be the fallback id rather than
                // anything the caller passed.
                out.put("model", model);
                if (flat.get("usageMetadata") != null) out.put("usageMetadata", flat.get("usageMetadata"));
                if (flat.get("finishReason") != null)  out.put("finishReason", flat.get("finishReason"));
                return okJson(out);
            } catch (Exception e) {
                return GeminiPlugin.fail(e);
            }
        }
    }

    /** Container so the resolve helper can return both mime + base64 at once. */
    private record InlineImage(String mimeType, String base64) {}

    /**
     * Resolve image_url either as:
     * <ul>
     *   <li>a {@code data:<mime>;base64,<payload>} URI (parses mime from header), or</li>
     *   <li>a remote URL we re-fetch over the HTTP client (infers mime from
     *       Content-Type or URL extension).</li>
     * </ul>
     * Returns base64 without the data-URI prefix, ready for the
     * {@code data} field of {@code inline_data}.
     */
    private InlineImage resolveInlineImage(String imageUrl) throws Exception {
        // The data: branch makes no network request and does not use the client.
        if (imageUrl.startsWith("data:")) {
            int comma = imageUrl.indexOf(',');
            if (comma < 0) throw new IllegalArgumentException("malformed data: URI");
            String header = imageUrl.substring("data:".length(), comma);
            int semi = header.indexOf(';');
            // For "data:image/png;base64,AAAA" the header is "image/png;base64", which gives the
            // mime type "image/png" and the payload "AAAA".
            String mime = semi < 0 ? header : header.substring(0, semi);
            // For a bare "data:,..." URI the header is empty, so the mime type defaults to
            // image/png.
            if (mime.isBlank()) mime = "image/png";
            String payload = imageUrl.substring(comma + 1);
            // Payload is either already base64 or URL-encoded raw text.
            String base64 = header.contains("base64")
                ? payload
                : Base64.getEncoder().encodeToString(URLDecoder.decode(payload, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            return new InlineImage(mime, base64);
        }
        // Remote URL → fetch bytes, infer mime.
        URI target = URI.create(imageUrl);
        String scheme = target.getScheme();
        // Schemes such as file: or ftp: are refused before any lookup happens.
        if (scheme == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("image_url must be an http(s) URL or a data: URI");
        }
        String host = target.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("image_url has no host");
        }
        // Every address the host resolves to is checked, and a single non-public address rejects
        // the whole URL. A host that does not resolve throws UnknownHostException here.
        InetAddress[] addrs = InetAddress.getAllByName(host);
        for (InetAddress addr : addrs) {
            if (isNonPublicAddress(addr)) {
                throw new IllegalArgumentException("image_url must point to a public host");
            }
        }
        HttpRequest dl = HttpRequest.newBuilder()
            .uri(target)
            .timeout(TIMEOUT)
            .GET()
            .build();
        // The client keeps HttpClient's default redirect policy, so redirects are not followed. A
        // 3xx response comes back as-is rather than being fetched from another host. A plain-http
        // fetch goes to the first address checked above.
        HttpResponse<byte[]> res = HttpSsrfGuard.pinned(client, target, addrs[0]).send(dl, HttpResponse.BodyHandlers.ofByteArray());
        // Statuses of 400 and above abort the load; anything lower goes on to the byte-count
        // check.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("HTTP " + res.statusCode() + " fetching image");
        }
        byte[] bytes = res.body();
        if (bytes == null || bytes.length == 0) {
            throw new RuntimeException("image fetch returned 0 bytes");
        }
        // Header lookups on java.net.http responses ignore case, so "Content-Type" also matches.
        String mime = res.headers().firstValue("content-type").orElse("");
        // A missing or non-image type such as "application/octet-stream" falls back to guessing
        // from the URL's extension.
        if (mime.isBlank() || !mime.startsWith("image/")) {
            mime = inferMimeFromUrl(imageUrl);
        } else {
            // Strip "; charset=…" style trailers to keep the bare MIME type.
            int semi = mime.indexOf(';');
            // "image/png; charset=binary" becomes "image/png". A semicolon at index 0 is not
            // stripped, because the check requires semi > 0.
            if (semi > 0) mime = mime.substring(0, semi).trim();
        }
        return new InlineImage(mime, Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * Covers the wildcard address, loopback, link-local, the private ranges InetAddress treats as
     * site-local (10/8, 172.16/12 and 192.168/16 for IPv4) and multicast. The last line adds IPv6
     * unique-local addresses.
     */
    private static boolean isNonPublicAddress(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
                || addr.isSiteLocalAddress() || addr.isMulticastAddress()) {
            return true;
        }
        // IPv6 unique local addresses (fc00::/7).
        return addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc;
    }

    private static String inferMimeFromUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png"))  return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif"))  return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".heic")) return "image/heic";
        return "image/jpeg"; // generic default
    }

    /**
     * Copies the vector as "values" and, when it is a list, its length as "dimensions", so a
     * 768-entry vector gives dimensions 768. A reply without "embedding" yields an empty object
     * that is still reported as success.
     */
    private static Map<String, Object> flattenEmbedResponse(Map<String, Object> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        Map<String, Object> embedding = (Map<String, Object>) raw.get("embedding");
        if (embedding != null) {
            Object values = embedding.get("values");
            out.put("values", values);
            if (values instanceof List<?> l) out.put("dimensions", l.size());
        }
        return out;
    }
}
