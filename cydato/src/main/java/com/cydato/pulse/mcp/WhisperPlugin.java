/*
 * Provides speech-to-text tools: each call downloads audio from a URL, packs it with scalar form
 * fields into a hand-built multipart/form-data body, and POSTs it with a bearer key to an
 * OpenAI-style audio endpoint. Transcribe and Translate differ only in the endpoint path they hand
 * to runAudio, which chains fetchAudio, filenameFromUrl, uploadAudio and buildMultipart and wraps
 * the reply as JSON. The fields client, apiKey, baseUrl and defaultModel are set by initialize and
 * read by every tool call, so initialize must run first. Without a client, client.send throws and
 * runAudio turns that into a failed result.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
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

public class WhisperPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(WhisperPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One value serves as the connect timeout of the client and as the per-request timeout of both
     * the audio download and the upload.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);
    private static final String DEFAULT_BASE = "https://api.openai.com/v1";
    private static final String DEFAULT_MODEL = "whisper-1";

    /**
     * Non-null only between a successful initialize and shutdown; isConnected reports exactly
     * this.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    private String defaultModel;

    @Override public String pluginId() { return "whisper"; }
    @Override public String displayName() { return "Whisper (OpenAI)"; }
    @Override
    public String description() {
        return "Speech-to-text via OpenAI's Whisper / gpt-4o-transcribe endpoints. Takes audio URLs, handles multipart upload internally, supports 99 languages and a translate-to-English mode.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey", "API key", "password", true, "sk-… (OpenAI — reuses the same key if you have OpenAI installed)"),
            new ConfigField("defaultModel", "Default model (optional)", "text", false, "whisper-1"),
            new ConfigField("baseUrl", "API base URL (optional — OpenAI-compatible endpoints welcome)", "text", false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // The key is read first, so a missing key throws before any other field or the client is
        // assigned.
        apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String m = config.getOrDefault("defaultModel", "").trim();
        defaultModel = m.isEmpty() ? DEFAULT_MODEL : m;
        // NORMAL redirect handling lets fetchAudio follow 3xx responses from the audio host,
        // except from HTTPS to HTTP.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("Whisper plugin initialised (baseUrl={}, defaultModel={})", baseUrl, defaultModel);
    }

    @Override
    public List<McpTool> getTools() {
        // The inner tool instances read the outer fields at execute time, so they see the current
        // configuration and client.
        return List.of(new Transcribe(), new Translate());
    }

    @Override
    public void shutdown() {
        // Only client and apiKey are cleared; baseUrl and defaultModel keep their values until the
        // next initialize.
        client = null;
        apiKey = null;
        log.info("Whisper plugin shut down");
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Tools
    // ═══════════════════════════════════════════════════════════════════════════

    final class Transcribe implements McpTool {
        @Override public String name() { return "whisper.transcribe"; }
        @Override
        public String description() {
            return "Transcribe an audio file to text in its source language. Pass a URL the plugin can fetch. Supports 99 languages; pass `language` as an ISO-639-1 code to bias detection (`en`, `fr`, `ja`). Optional `prompt` primes vocabulary (names, jargon, product SKUs) — Whisper obeys it like a system message.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("audio_url", "string", "Publicly-fetchable URL of the audio file (mp3 / mp4 / wav / m4a / webm / flac / ogg — 25 MB cap)", true),
                new ParameterDef("model", "string", "whisper-1 (default) | gpt-4o-transcribe | gpt-4o-mini-transcribe", false),
                new ParameterDef("language", "string", "ISO-639-1 code (en, fr, ja, …) — omit for auto-detect", false),
                new ParameterDef("prompt", "string", "Vocabulary primer — names, jargon, product SKUs", false),
                new ParameterDef("response_format", "string", "json (default) | text | srt | verbose_json | vtt", false),
                new ParameterDef("temperature", "number", "0..1 sampling randomness (default 0 = most deterministic)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) { return runAudio(params, "/audio/transcriptions"); }
    }

    final class Translate implements McpTool {
        @Override public String name() { return "whisper.translate"; }
        @Override
        public String description() {
            return "Transcribe an audio file and translate to English. Same inputs as whisper.transcribe except `language` has no effect — output is always English.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("audio_url", "string", "Audio URL (25 MB cap)", true),
                new ParameterDef("model", "string", "Transcription model", false),
                new ParameterDef("prompt", "string", "Vocabulary primer (in English — Whisper translates)", false),
                new ParameterDef("response_format", "string", "json (default) | text | srt | verbose_json | vtt", false),
                new ParameterDef("temperature", "number", "0..1", false)
            );
        }
        /**
         * runAudio checks this path's suffix, so a language parameter is dropped for translations.
         */
        @Override public ToolResult execute(Map<String, Object> params) { return runAudio(params, "/audio/translations"); }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Shared plumbing
    // ═══════════════════════════════════════════════════════════════════════════

    private McpTool.ToolResult runAudio(Map<String, Object> params, String path) {
        // asString maps null to "" and anything else through String.valueOf, so a missing
        // audio_url fails here before any network call.
        String url = asString(params.get("audio_url"));
        if (url.isEmpty()) return McpTool.ToolResult.fail("audio_url is required");
        String model = asString(params.get("model"));
        if (model.isEmpty()) model = defaultModel;

        // Insertion order is kept so the multipart parts are written as model, language, prompt,
        // response_format, temperature.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("model", model);

        String language = asString(params.get("language"));
        if (!language.isEmpty() && path.endsWith("/transcriptions")) fields.put("language", language);

        String prompt = asString(params.get("prompt"));
        if (!prompt.isEmpty()) fields.put("prompt", prompt);

        String format = asString(params.get("response_format"));
        if (!format.isEmpty()) fields.put("response_format", format);

        Double temp = asDoubleOrNull(params.get("temperature"));
        // The double is re-rendered with String.valueOf, so 0 or "0" is sent as "0.0"; no range
        // check is applied to it.
        if (temp != null) fields.put("temperature", String.valueOf(temp));

        // Fetch, upload and JSON parsing errors all end in the catch and become a failed
        // ToolResult carrying the exception message.
        try {
            byte[] audio = fetchAudio(url);
            String filename = filenameFromUrl(url);
            String res = uploadAudio(path, audio, filename, fields);
            // `verbose_json` and `json` return JSON; `text`/`srt`/`vtt` return a raw string.
            if (res != null && !res.isBlank() && res.trim().startsWith("{")) {
                // A JSON reply is parsed into a map and re-serialised; any other reply, e.g. an
                // srt body, is returned as {"text": "<raw body>"}.
                return okJson(parseJson(res));
            }
            return okJson(Map.of("text", res == null ? "" : res));
        } catch (Exception e) {
            return fail(e);
        }
    }

    /**
     * The whole response body is held in memory; any final status of 400 or above throws with the
     * URL and code.
     */
    private byte[] fetchAudio(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(TIMEOUT)
            .GET()
            .build();
        HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Failed to fetch audio from " + url + " — HTTP " + res.statusCode());
        }
        return res.body();
    }

    private String uploadAudio(String path, byte[] audio, String filename, Map<String, String> fields) throws Exception {
        // The same boundary string goes into both the Content-Type header and the body, which must
        // agree for the server to split the parts.
        String boundary = "----StreamFlowPulseBoundary" + System.currentTimeMillis();
        byte[] body = buildMultipart(boundary, audio, filename, guessContentType(filename), fields);

        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();

        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // The hint is spliced between the status and the raw body, e.g. a 413 yields "Whisper
            // 413 (audio too large ...): <body>".
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key invalid — Whisper reuses your OpenAI key)";
                case 413 -> " (audio too large — OpenAI caps Whisper uploads at 25 MB; use FFmpeg to split)";
                case 415 -> " (unsupported audio format — Whisper accepts mp3, mp4, mpeg, mpga, m4a, wav, webm)";
                case 429 -> " (rate-limited — add client-side backoff)";
                default -> "";
            };
            throw new RuntimeException("Whisper " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Build a multipart/form-data body.
     */
    static byte[] buildMultipart(String boundary, byte[] fileBytes, String filename,
                                 String fileContentType, Map<String, String> fields) throws Exception {
        // Presizes the buffer to the audio length plus 512 bytes for the part headers and the
        // scalar fields.
        ByteArrayOutputStream out = new ByteArrayOutputStream(fileBytes.length + 512);
        String lineEnd = "\r\n";

        // file part
        out.write(("--" + boundary + lineEnd).getBytes(StandardCharsets.UTF_8));
        // The filename is inserted into the header without escaping.
        out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"" + lineEnd).getBytes(StandardCharsets.UTF_8));
        // The blank line ending this write separates the part headers from the raw audio bytes.
        out.write(("Content-Type: " + fileContentType + lineEnd + lineEnd).getBytes(StandardCharsets.UTF_8));
        out.write(fileBytes);
        out.write(lineEnd.getBytes(StandardCharsets.UTF_8));

        // scalar parts
        for (Map.Entry<String, String> e : fields.entrySet()) {
            out.write(("--" + boundary + lineEnd).getBytes(StandardCharsets.UTF_8));
            out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + lineEnd + lineEnd).getBytes(StandardCharsets.UTF_8));
            out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            out.write(lineEnd.getBytes(StandardCharsets.UTF_8));
        }

        // closing boundary
        out.write(("--" + boundary + "--" + lineEnd).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * Matching is case-insensitive by extension; a null name, an unknown extension or no extension
     * all fall back to audio/mpeg.
     */
    private static String guessContentType(String filename) {
        String lower = filename == null ? "" : filename.toLowerCase();
        if (lower.endsWith(".mp3") || lower.endsWith(".mpga") || lower.endsWith(".mpeg")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) return "audio/mp4";
        if (lower.endsWith(".webm")) return "audio/webm";
        if (lower.endsWith(".ogg") || lower.endsWith(".oga")) return "audio/ogg";
        if (lower.endsWith(".flac")) return "audio/flac";
        return "audio/mpeg";
    }

    /**
     * A blank body, or a body Jackson maps to null such as the literal "null", yields an empty
     * immutable map.
     */
    private static Map<String, Object> parseJson(String body) throws Exception {
        if (body == null || body.isBlank()) return Map.of();
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        return m == null ? Map.of() : m;
    }

    /**
     * Returns the trimmed value; null or whitespace-only throws IllegalArgumentException naming
     * the key, e.g. "apiKey is required".
     */
    private static String require(Map<String, String> c, String k) {
        String v = c.get(k);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(k + " is required");
        return v.trim();
    }
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * Serialisation errors are turned into a failed result instead of escaping to the caller.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }
    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the exception class's simple name when it carries no message.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }
    /**
     * Numbers are widened, numeric strings are parsed after trimming, and anything else, including
     * unparseable text, gives null so the temperature field is left out.
     */
    private static Double asDoubleOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /** Infer a filename from the URL's last path segment, falling back to "audio.mp3". */
    private static String filenameFromUrl(String url) {
        if (url == null || url.isEmpty()) return "audio.mp3";
        int q = url.indexOf('?');
        String clean = q >= 0 ? url.substring(0, q) : url;
        int slash = clean.lastIndexOf('/');
        String name = slash >= 0 ? clean.substring(slash + 1) : clean;
        if (name.isBlank()) return "audio.mp3";
        return name;
    }
}
