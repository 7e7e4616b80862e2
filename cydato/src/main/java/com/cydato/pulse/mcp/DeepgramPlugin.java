/*
 * Exposes two MCP tools that send audio to the Deepgram /v1/listen endpoint and return its JSON
 * reply. initialize must run first, because it sets the API key, base URL, default model and HTTP
 * client that every request reads; isConnected reports true once that client exists. Each tool's
 * execute checks its audio input and picks the caller's model or the configured default. It then
 * turns the remaining parameters into a query string with buildQuery, builds an authenticated POST
 * with requestBuilder, and passes the reply through exec, parseJson and okJson. Any exception
 * along that path comes back as a failed ToolResult.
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
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin wrapping the Deepgram REST API under {@code /v1/listen} with
 * two tool variants:
 * <ul>
 *   <li>{@code deepgram.transcribe} – submit a publicly-fetchable audio URL.
 *       Deepgram pulls the file server-side, so the agent never uploads bytes.</li>
 *   <li>{@code deepgram.transcribe_bytes} – submit inline base64-encoded audio
 *       bytes. Each call decodes base64 and posts the raw bytes to the same
 *       endpoint.</li>
 * </ul>
 *
 * <p>Common knobs (model, diarize, detect_language) are modelled as
 * first-class tool parameters and sent to Deepgram as query parameters.
 */
public class DeepgramPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(DeepgramPlugin.class);
    /**
     * One shared mapper serves both directions: it encodes the URL-mode request body and decodes
     * and re-encodes Deepgram's reply.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same 120 seconds is used as the connect timeout of the client and as the whole-request
     * timeout set in requestBuilder.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);

    private static final String DEFAULT_BASE = "https://api.deepgram.com";
    private static final String DEFAULT_MODEL = "nova-3";

    /**
     * Stays null until initialize builds it and goes back to null in shutdown; isConnected simply
     * tests it.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    /**
     * Used whenever a caller leaves the model parameter missing or empty; initialize ensures it is
     * non-empty.
     */
    private String defaultModel;

    @Override public String pluginId()      { return "deepgram"; }
    @Override public String displayName()   { return "Deepgram"; }
    @Override public String description()   {
        return "Fast, accurate speech-to-text. Nova-3 for English, Nova-2 for multilingual. "
                + "Free tier: $200 credit. Stands out for real-time diarization and language detection.";
    }
    @Override public boolean isConnected()  { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey",
                        "API key", "password", true,
                        "console.deepgram.com → API Keys"),
                new ConfigField("defaultModel",
                        "Default model (optional)", "text", false, DEFAULT_MODEL),
                new ConfigField("baseUrl",
                        "API base URL (optional)", "text", false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require throws before anything else is set, so a missing or blank key makes initialize
        // fail with no client built and isConnected still false.
        this.apiKey = require(config, "apiKey");
        // Strip any trailing slash — we concat "/v1/listen" directly so we don't
        // want the URL ending with "//v1/listen" if the user typed one.
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // The regex removes every trailing slash, so a base ending in "//" loses both; a blank
        // value falls back to DEFAULT_BASE rather than producing a relative URI.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m = config.getOrDefault("defaultModel", "").trim();
        // A missing or whitespace-only defaultModel falls back to nova-3.
        this.defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Deepgram plugin initialised (baseUrl={}, defaultModel={})", baseUrl, defaultModel);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new TranscribeUrl(), new TranscribeBytes());
    }

    @Override
    public void shutdown() {
        client = null;
        apiKey = null;
        log.info("Deepgram plugin shut down");
    }

    /**
     * Parameters are emitted in this fixed order, and each one appears only if the caller supplied
     * it. For example, model "nova-3" with params {language: "fr", diarize: "1"} yields
     * "model=nova-3&language=fr&diarize=true". Because absent booleans are skipped, punctuate and
     * smart_format are simply not sent unless given, and Deepgram's own defaults apply.
     */
    private String buildQuery(Map<String, Object> params, String effectiveModel) {
        StringBuilder q = new StringBuilder();
        appendParam(q, "model", effectiveModel);
        appendParam(q, "language", asString(params.get("language")));
        appendParam(q, "tier", asString(params.get("tier")));
        appendBoolParam(q, "punctuate", params.get("punctuate"), true);
        appendBoolParam(q, "diarize", params.get("diarize"), false);
        appendBoolParam(q, "smart_format", params.get("smart_format"), true);
        appendBoolParam(q, "detect_language", params.get("detect_language"), false);
        appendBoolParam(q, "paragraphs", params.get("paragraphs"), false);
        appendBoolParam(q, "summarize", params.get("summarize"), false);
        appendBoolParam(q, "detect_topics", params.get("detect_topics"), false);
        appendBoolParam(q, "filler_words", params.get("filler_words"), false);
        appendBoolParam(q, "profanity_filter", params.get("profanity_filter"), false);
        appendParam(q, "keywords", asString(params.get("keywords")));
        appendParam(q, "redact", asString(params.get("redact")));
        return q.toString();
    }

    /**
     * Only the value is URL-encoded, and keys are written literally. For example, keywords
     * "a:5,b:5" becomes "keywords=a%3A5%2Cb%3A5", and spaces become '+'. Null and empty values are
     * dropped, and the '&' separator is added only after the first entry.
     */
    private static void appendParam(StringBuilder q, String k, String v) {
        if (v == null || v.isEmpty()) return;
        if (q.length() > 0) q.append('&');
        q.append(k).append('=')
         .append(URLEncoder.encode(v, StandardCharsets.UTF_8));
    }

    private static void appendBoolParam(StringBuilder q, String k, Object v, boolean ignoreDefault) {
        if (v == null) return;
        // Accept Java booleans or strings ("true" / "1" mean true); anything else is skipped.
        boolean bv;
        if (v instanceof Boolean b) {
            bv = b;
        } else if (v instanceof String s) {
            // Any other string, such as "yes" or "false", is still sent, as "=false". Non-string,
            // non-boolean values such as the number 1 fall to the next branch and are omitted
            // entirely.
            bv = "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        } else {
            return;
        }
        if (q.length() > 0) q.append('&');
        q.append(k).append('=').append(bv);
        // ignoreDefault currently has no effect.
    }

    /**
     * The path is concatenated directly onto baseUrl, so callers pass it with a leading "/".
     * Deepgram expects the "Token" scheme in the Authorization header.
     */
    private HttpRequest.Builder requestBuilder(String path) {
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("Authorization", "Token " + apiKey)
                .timeout(TIMEOUT);
    }

    /**
     * Any status below 400 counts as success and its body is returned unchanged. For 400 and
     * above, the thrown RuntimeException carries the status, a hint and Deepgram's error body, and
     * the tool's catch turns it into a failed result.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // The hint is chosen only for the listed statuses. For example, a 429 reply yields the
            // message "Deepgram 429 (rate-limited …): <body>", while an unlisted status such as
            // 500 gets no hint.
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key invalid — Deepgram uses `Token <key>`, not Bearer)";
                case 400      -> " (bad payload — most often an unreachable audio URL or unsupported format)";
                case 429      -> " (rate-limited — Deepgram caps concurrent requests per project)";
                case 413      -> " (audio too large — URL mode has no size cap, but inline bytes max out at a few hundred MB)";
                default       -> "";
            };
            throw new RuntimeException("Deepgram " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * A null or blank body and a literal JSON null both become an empty map. A reply that is valid
     * JSON but not an object throws, and the caller reports that as a failure.
     */
    private static Map<String, Object> parseJson(String body) throws Exception {
        if (body == null || body.isBlank()) return Map.of();
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        return m == null ? Map.of() : m;
    }

    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    /**
     * Maps null to "", which is why the empty checks elsewhere also catch missing keys. Other
     * types go through String.valueOf, so a numeric model value 3 becomes "3".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * The reply is parsed and then serialised again, so the tool returns Jackson's re-encoding of
     * Deepgram's object rather than the raw body text. An encoding error becomes a failed result
     * instead of an exception.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Some exceptions carry no message, and the simple class name then keeps the failure text
        // from being empty.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    // ── tools ────────────────────────────────────────────────────

    /**
     * Shared parameter block for both Deepgram tool variants. URL mode reads
     * {@code audio_url}; byte mode reads {@code audio_base64}. Everything
     * else is identical between the two.
     */
    abstract class BaseTranscribe implements McpTool {
        /**
         * Each subclass supplies its required audio parameter, which parameters() lists first.
         */
        abstract ParameterDef audioParam();

        @Override
        public List<ParameterDef> parameters() {
            // Apart from the audio entry, these names must match the keys buildQuery reads from
            // params; a renamed entry here would no longer reach the query string.
            return List.of(
                    audioParam(),
                    new ParameterDef("model",            "string",  "Model id — nova-3 (default), nova-2, nova-2-general, enhanced, base", false),
                    new ParameterDef("language",         "string",  "Force a language (e.g. 'en', 'fr'). Prefer detect_language=true for mixed content.", false),
                    new ParameterDef("tier",             "string",  "Inference tier (nova | enhanced | base) — model name already implies it in Nova-3.", false),
                    new ParameterDef("punctuate",        "boolean", "Default true", false),
                    new ParameterDef("smart_format",     "boolean", "Format dates / phone numbers / emails etc. (default true)", false),
                    new ParameterDef("diarize",          "boolean", "Tag each word / utterance with a speaker id", false),
                    new ParameterDef("detect_language",  "boolean", "Auto-detect the spoken language", false),
                    new ParameterDef("paragraphs",       "boolean", "Group the transcript into paragraphs", false),
                    new ParameterDef("summarize",        "boolean", "Produce a short summary alongside the transcript", false),
                    new ParameterDef("detect_topics",    "boolean", "Tag each segment with detected topics", false),
                    new ParameterDef("filler_words",     "boolean", "Include ums / uhs — useful for coaching use-cases", false),
                    new ParameterDef("profanity_filter", "boolean", "Mask profanity with '****'", false),
                    new ParameterDef("keywords",         "string",  "Comma-separated vocabulary bias — e.g. 'pulse:5,streamflow:5'", false),
                    new ParameterDef("redact",           "string",  "Redaction categories — e.g. 'pci,ssn' to mask card numbers and SSNs", false)
            );
        }
    }

    final class TranscribeUrl extends BaseTranscribe {
        @Override public String name()        { return "deepgram.transcribe"; }
        @Override public String description() {
            return "Transcribe a publicly-fetchable audio URL. Deepgram fetches it server-side "
                    + "so no upload from the agent — ideal for Twilio recordings, S3 signed URLs, "
                    + "hosted podcasts.";
        }
        @Override ParameterDef audioParam() {
            return new ParameterDef("audio_url", "string",
                    "Publicly-fetchable audio URL (Deepgram pulls it)", true);
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // The URL is not checked locally beyond being non-empty. Deepgram fetches it itself,
            // so an unreachable URL shows up as an HTTP error from exec.
            String url = asString(params.get("audio_url"));
            if (url.isEmpty()) return ToolResult.fail("audio_url is required");
            String model = asString(params.get("model"));
            if (model.isEmpty()) model = defaultModel;

            try {
                // URL mode sends a JSON body {"url": "..."} with the
                // model/options as query parameters.
                String payload = MAPPER.writeValueAsString(Map.of("url", url));
                // Options go in the query string while the body holds only the URL, so both tools
                // share buildQuery.
                String q = buildQuery(params, model);
                HttpRequest req = requestBuilder("/v1/listen" + (q.isEmpty() ? "" : "?" + q))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                // Status checking, JSON parsing and re-encoding happen in that order; a failure at
                // any step is caught below.
                return okJson(parseJson(exec(req)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class TranscribeBytes extends BaseTranscribe {
        @Override public String name()        { return "deepgram.transcribe_bytes"; }
        @Override public String description() {
            return "Transcribe inline base64-encoded audio bytes. Use when the audio isn't "
                    + "publicly reachable — e.g. secured on-prem files, short clips from a "
                    + "voice agent's memory buffer, air-gapped environments.";
        }
        @Override ParameterDef audioParam() {
            return new ParameterDef("audio_base64", "string",
                    "Base64-encoded audio bytes (mp3 / wav / m4a / webm / flac)", true);
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String base64 = asString(params.get("audio_base64"));
            if (base64.isEmpty()) return ToolResult.fail("audio_base64 is required");
            String model = asString(params.get("model"));
            if (model.isEmpty()) model = defaultModel;

            byte[] audio;
            try {
                // trim removes only surrounding whitespace. The basic decoder rejects line breaks
                // inside the text and the URL-safe alphabet, and either case produces the failure
                // below.
                audio = Base64.getDecoder().decode(base64.trim());
            } catch (IllegalArgumentException e) {
                return ToolResult.fail("audio_base64 is not valid base64: " + e.getMessage());
            }
            // Reachable with whitespace-only input: "   " passes the empty check above, trims to
            // "", and decodes to a zero-length array.
            if (audio.length == 0) return ToolResult.fail("audio_base64 decoded to zero bytes");

            // Content type defaults to audio/wav when the caller doesn't supply one.
            String contentType = asString(params.get("content_type"));
            // The caller's content_type is passed straight into the Content-Type header without
            // checking.
            if (contentType.isEmpty()) contentType = "audio/wav";

            try {
                String q = buildQuery(params, model);
                // The raw decoded bytes form the whole body, so the audio format is known only
                // from the Content-Type header set here.
                HttpRequest req = requestBuilder("/v1/listen" + (q.isEmpty() ? "" : "?" + q))
                        .header("Content-Type", contentType)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(audio))
                        .build();
                // The reply goes through the same exec, parseJson and okJson path as URL mode, so
                // both tools return results in the same form.
                return okJson(parseJson(exec(req)));
            } catch (Exception e) { return fail(e); }
        }
    }
}
