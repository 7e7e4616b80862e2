/*
 * Exposes an OpenAI-compatible HTTP API as eight MCP tools: image generation, transcription,
 * text-to-speech, moderation, two embedding variants, audio chat and vision. `initialize` fills
 * the shared `apiKey`, `apiBase` and `client` fields, and every inner tool class reads them when
 * it executes, so `initialize` must succeed before any tool runs. `shutdown` nulls the client and
 * key again. Request bodies are built either by string concatenation with `esc` or as maps
 * serialized by Jackson. Responses are read either with the regex helpers `j`/`jStr` or with
 * Jackson. Each tool catches its exceptions and returns them as `ToolResult.fail` messages rather
 * than throwing.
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
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OpenAIPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(OpenAIPlugin.class);
    /**
     * Used as the connect timeout and as the per-request timeout for every call except
     * transcription, which sets its own 120-second request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    // Default OpenAI endpoint — overridden by the plugin config's
    // `baseUrl` field (see getConfigFields / initialize). Lets the
    // same plugin connect to OpenAI, vLLM, SGLang, Together AI, Groq,
    // LM Studio, etc.
    private static final String DEFAULT_API = "https://api.openai.com/v1";

    /**
     * These three fields are set by initialize and read by every tool; they are null (apiBase
     * holds the default) until initialize runs.
     */
    private HttpClient client;
    private String apiKey;
    private String apiBase = DEFAULT_API;
    /** Maximum inputs per single HTTP call to /v1/embeddings. OpenAI allows 2048, we stay conservative. */
    static final int MAX_BATCH_SIZE = 256;

    @Override public String pluginId() { return "openai"; }
    @Override public String displayName() { return "OpenAI"; }
    @Override public String description() { return "Generate images (DALL-E), transcribe audio (Whisper), text-to-speech, content moderation, and embeddings via the OpenAI API."; }
    /**
     * The client is tested first, so the null apiKey before initialize or after shutdown is never
     * dereferenced and the method returns false instead of throwing.
     */
    @Override public boolean isConnected() { return client != null && !apiKey.isBlank(); }

    /**
     * initialize reads config under these same two keys, "apiKey" and "baseUrl".
     */
    @Override public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.password("apiKey", "OpenAI API Key (sk-...)"),
            new ConfigField("baseUrl",
                    "Base URL (optional — override for vLLM / SGLang / "
                    + "Together / Groq / LM Studio)",
                    "text", false, DEFAULT_API));
    }

    @Override public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes "", which the blank check rejects, so the plugin cannot be
        // initialized without a key.
        apiKey = config.getOrDefault("apiKey", "");
        if (apiKey.isBlank()) throw new IllegalArgumentException("OpenAI requires an API key (sk-...).");
        // getOrDefault still returns null when the key is present but mapped to null, which is why
        // null is checked as well as blank.
        String configuredBase = config.getOrDefault("baseUrl", DEFAULT_API);
        if (configuredBase == null || configuredBase.isBlank()) {
            configuredBase = DEFAULT_API;
        }
        apiBase = configuredBase.endsWith("/")
                ? configuredBase.substring(0, configuredBase.length() - 1)
                : configuredBase;
        // This shared client follows redirects for API calls; downloads of user-supplied URLs go
        // through fetchPublic, which uses its own non-redirecting client instead.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("OpenAI plugin initialized (base={})", apiBase);
    }

    @Override public List<McpTool> getTools() {
        return List.of(new GenerateImageTool(), new TranscribeTool(), new TextToSpeechTool(),
            new ModerateTool(), new EmbeddingsTool(), new CreateEmbeddingTool(),
            new AudioChatTool(), new VisionTool());
    }

    /**
     * A single Jackson mapper is shared by all tools and static helpers; it is only used for
     * reading and writing, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Nulling the client makes isConnected return false; any tool executed afterwards fails inside
     * its try block and reports the error as a failed result.
     */
    @Override public void shutdown() { client = null; apiKey = null; log.info("OpenAI plugin shut down"); }

    // ── HTTP + JSON helpers ──────────────────────────────────────────────────

    private String postJson(String path, String jsonBody) throws Exception {
        // Each call builds a fresh request against the configured base URL with a Bearer token
        // taken from the current apiKey field.
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(apiBase + path))
            .header("Authorization", "Bearer " + apiKey).header("Content-Type", "application/json")
            .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // For status 400 or above, the first "message" string anywhere in the body is used, which
        // matches the usual {"error":{"message":...}} shape; if none is found, the whole body is
        // used. The thrown message therefore contains the upstream text, and AudioChatTool matches
        // substrings in it.
        if (res.statusCode() >= 400) {
            String err = jStr(res.body(), "message");
            throw new RuntimeException("OpenAI API error (" + res.statusCode() + "): " + (err.isBlank() ? res.body() : err));
        }
        return res.body();
    }

    /**
     * Regex lookup of the first occurrence of the field anywhere in the text, quoted or not. The
     * value runs up to the next quote, whitespace, comma, brace or bracket; for example
     * "total_tokens": 8} yields "8". Returns "" when the field is absent.
     */
    private static String j(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Captures the first quoted string value for the field, allowing escaped characters inside it.
     * Escapes are kept as written rather than decoded, so \n comes back as two characters. DOTALL
     * lets the value span raw line breaks. Returns "" when there is no match.
     */
    private static String jStr(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** Downloads a public http(s) URL, checking the target of every redirect hop. */
    private HttpResponse<byte[]> fetchPublic(String url) throws Exception {
        // Redirects are handled by hand with a non-redirecting client, so that every hop's target
        // passes HttpSsrfGuard.check before it is requested.
        HttpClient noRedirect = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NEVER).build();
        URI uri = URI.create(url);
        // Up to 5 redirects, the same as the shared client's NORMAL policy default.
        for (int hop = 0; hop <= 5; hop++) {
            // The loop runs at most six times, hops 0 through 5, so the initial request plus up to
            // five redirects are checked and sent; a sixth redirect ends in the exception below.
            HttpSsrfGuard.Decision d = HttpSsrfGuard.check(uri.toString());
            if (!d.ok()) throw new IllegalArgumentException("Refused by SSRF policy: " + d.reason());
            // The request is sent through the client that the guard's decision returns from pin,
            // not directly through noRedirect.
            HttpResponse<byte[]> res = d.pin(noRedirect, uri).send(HttpRequest.newBuilder().uri(uri).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
            int sc = res.statusCode();
            String loc = res.headers().firstValue("Location").orElse("");
            // The response is returned as-is for any non-3xx status, for 304, and for a 3xx
            // without a Location header, so callers must check the status themselves.
            if (sc < 300 || sc >= 400 || sc == 304 || loc.isBlank()) return res;
            uri = uri.resolve(loc);
        }
        throw new IllegalArgumentException("too many redirects");
    }

    private static String esc(String s) {
        // Backslashes are doubled first; doing this later would double the backslashes added by
        // the quote and control-character replacements.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns def when the key is absent, when the value is null (String.valueOf gives "null"),
     * when the value is the literal string "null", or when it is blank. Any other object is turned
     * into a string with String.valueOf.
     */
    private static String p(Map<String, Object> params, String key, String def) {
        if (!params.containsKey(key)) return def;
        String v = String.valueOf(params.get(key));
        return (v.isBlank() || "null".equals(v)) ? def : v;
    }

    // ── Tools ────────────────────────────────────────────────────────────────

    private class GenerateImageTool implements McpTool {
        @Override public String name() { return "openai.generate_image"; }
        @Override public String description() { return "Generate an image with DALL-E 3. Sizes: 1024x1024, 1792x1024, 1024x1792."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("prompt", "string", "Image description prompt", true),
            new ParameterDef("size", "string", "1024x1024 | 1792x1024 | 1024x1792 (default: 1024x1024)", false),
            new ParameterDef("quality", "string", "standard | hd (default: standard)", false)); }

        /**
         * A blank prompt fails before any HTTP call; size and quality are sent as given, and the
         * API is left to reject unsupported values.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String prompt = p(params, "prompt", "");
            if (prompt.isBlank()) return ToolResult.fail("prompt is required");
            String size = p(params, "size", "1024x1024");
            String quality = p(params, "quality", "standard");
            try {
                // The JSON is assembled by hand, so every user value goes through esc to keep it
                // inside its string literal.
                String json = postJson("/images/generations", "{"
                    + "\"model\":\"dall-e-3\",\"prompt\":\"" + esc(prompt) + "\",\"n\":1,"
                    + "\"size\":\"" + esc(size) + "\",\"quality\":\"" + esc(quality) + "\"}");
                // Each jStr call takes the first match in the response, which here is the single
                // image requested with n=1. An absent revised_prompt simply omits that line from
                // the result.
                String url = jStr(json, "url");
                String revised = jStr(json, "revised_prompt");
                log.info("openai.generate_image: size={}, quality={}", size, quality);
                return ToolResult.ok("Image generated.\n\n"
                    + "**URL**: " + url + (revised.isBlank() ? "" : "\n**Revised prompt**: " + revised));
            } catch (Exception e) { return ToolResult.fail("Image generation failed: " + e.getMessage()); }
        }
    }

    private class TranscribeTool implements McpTool {
        @Override public String name() { return "openai.transcribe"; }
        @Override public String description() { return "Transcribe audio with Whisper. Downloads audio from URL, sends to /audio/transcriptions."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("audio_url", "string", "URL of the audio file to transcribe", true),
            new ParameterDef("language", "string", "ISO-639-1 code (e.g. en, fr). Auto-detected if omitted.", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String audioUrl = p(params, "audio_url", "");
            String language = p(params, "language", "");
            if (audioUrl.isBlank()) return ToolResult.fail("audio_url is required");
            try {
                // Download audio file
                HttpResponse<byte[]> dlRes = fetchPublic(audioUrl);
                // fetchPublic can still return a 3xx (304, or a redirect without Location), so any
                // status of 300 or above counts as a failed download, not only 4xx and 5xx.
                if (dlRes.statusCode() >= 300) return ToolResult.fail("Download failed (HTTP " + dlRes.statusCode() + ")");

                byte[] audio = dlRes.body();
                // The filename is taken from the last path segment with its query string removed;
                // for example ".../clip.wav?sig=1" gives "clip.wav". A segment without a dot, or
                // an empty one as in ".../", falls back to "audio.mp3".
                String fname = audioUrl.substring(audioUrl.lastIndexOf('/') + 1);
                if (fname.contains("?")) fname = fname.substring(0, fname.indexOf('?'));
                if (fname.isBlank() || !fname.contains(".")) fname = "audio.mp3";

                // Build multipart body
                String bnd = "----SFBoundary" + System.nanoTime();
                // The multipart body is laid out as the model part, an optional language part, the
                // file part header, the raw audio bytes and then the closing boundary. The
                // boundary is made unique per call from nanoTime.
                StringBuilder pre = new StringBuilder("--").append(bnd)
                    .append("\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nwhisper-1\r\n");
                if (!language.isBlank()) {
                    pre.append("--").append(bnd).append("\r\nContent-Disposition: form-data; name=\"language\"\r\n\r\n")
                       .append(language).append("\r\n");
                }
                byte[] hdr = ("--" + bnd + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fname
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                byte[] preamble = pre.toString().getBytes(StandardCharsets.UTF_8);
                byte[] footer = ("\r\n--" + bnd + "--\r\n").getBytes(StandardCharsets.UTF_8);

                // The text parts are encoded to UTF-8 first, so the binary audio can be copied
                // between them without any charset conversion.
                byte[] body = new byte[preamble.length + hdr.length + audio.length + footer.length];
                System.arraycopy(preamble, 0, body, 0, preamble.length);
                System.arraycopy(hdr, 0, body, preamble.length, hdr.length);
                System.arraycopy(audio, 0, body, preamble.length + hdr.length, audio.length);
                System.arraycopy(footer, 0, body, preamble.length + hdr.length + audio.length, footer.length);

                // This request is built by hand rather than through postJson because it needs a
                // multipart content type and a longer 120-second timeout for the upload.
                HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(apiBase + "/audio/transcriptions"))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "multipart/form-data; boundary=" + bnd)
                    .timeout(Duration.ofSeconds(120))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() >= 400) {
                    String err = jStr(res.body(), "message");
                    return ToolResult.fail("Transcription failed: " + (err.isBlank() ? res.body() : err));
                }
                log.info("openai.transcribe: {} bytes, lang={}", audio.length, language.isBlank() ? "auto" : language);
                // Jackson's path returns a missing node when "text" is absent, and asText on that
                // node gives "", so a response without text still succeeds with an empty
                // transcription.
                return ToolResult.ok("**Transcription**:\n\n" + MAPPER.readTree(res.body()).path("text").asText());
            } catch (Exception e) { return ToolResult.fail("Transcription failed: " + e.getMessage()); }
        }
    }

    private class TextToSpeechTool implements McpTool {
        @Override public String name() { return "openai.text_to_speech"; }
        @Override public String description() { return "Convert text to speech. Voices: alloy, echo, fable, onyx, nova, shimmer. Models: tts-1, tts-1-hd."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("input", "string", "Text to convert to speech", true),
            new ParameterDef("voice", "string", "alloy|echo|fable|onyx|nova|shimmer (default: alloy)", false),
            new ParameterDef("model", "string", "tts-1 | tts-1-hd (default: tts-1)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String input = p(params, "input", "");
            if (input.isBlank()) return ToolResult.fail("input text is required");
            String voice = p(params, "voice", "alloy");
            String model = p(params, "model", "tts-1");
            try {
                HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(apiBase + "/audio/speech"))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .timeout(TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"model\":\"" + esc(model)
                        + "\",\"input\":\"" + esc(input) + "\",\"voice\":\"" + esc(voice) + "\"}"))
                    .build();
                // The body is read as bytes because success returns audio; only on failure is it
                // decoded as UTF-8 to look for an error message, and the status code is reported
                // if none is found.
                HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() >= 400) {
                    String err = jStr(new String(res.body(), StandardCharsets.UTF_8), "message");
                    return ToolResult.fail("TTS failed: " + (err.isBlank() ? "HTTP " + res.statusCode() : err));
                }
                // Falls back to "audio/mpeg" when the server sends no Content-Type; the audio
                // itself is returned inline as Base64 in the result text.
                String ct = res.headers().firstValue("Content-Type").orElse("audio/mpeg");
                log.info("openai.text_to_speech: voice={}, model={}, {} bytes", voice, model, res.body().length);
                return ToolResult.ok("Audio generated.\n\n"
                    + "**Voice**: " + voice + "\n"
                    + "**Model**: " + model + "\n"
                    + "**Format**: " + ct + "\n"
                    + "**Size**: " + res.body().length + " bytes\n"
                    + "**Base64**: " + Base64.getEncoder().encodeToString(res.body()));
            } catch (Exception e) { return ToolResult.fail("TTS failed: " + e.getMessage()); }
        }
    }

    private class ModerateTool implements McpTool {
        @Override public String name() { return "openai.moderate"; }
        @Override public String description() { return "Check text for content policy violations. Returns flagged categories."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("text", "string", "Text to check", true)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String text = p(params, "text", "");
            if (text.isBlank()) return ToolResult.fail("text is required");
            try {
                String json = postJson("/moderations", "{\"input\":\"" + esc(text) + "\"}");
                // The overall flag is detected by substring, and both compact and single-space
                // JSON formatting are accepted.
                boolean flagged = json.contains("\"flagged\":true") || json.contains("\"flagged\": true");
                StringBuilder sb = new StringBuilder(flagged
                    ? "**FLAGGED** — Content violates policy.\n\n" : "**CLEAN** — No violations detected.\n\n");
                String[] cats = {"hate","hate/threatening","harassment","harassment/threatening",
                    "self-harm","self-harm/intent","self-harm/instructions","sexual","sexual/minors",
                    "violence","violence/graphic"};
                // Extract only categories section (before category_scores)
                int scoresIdx = json.indexOf("category_scores");
                // Category booleans are searched only in the text before "category_scores", so
                // only the categories object is matched. If that key is absent (indexOf returns
                // -1), the whole response is searched.
                String catSection = scoresIdx > 0 ? json.substring(0, scoresIdx) : json;
                ArrayList<String> flaggedCats = new ArrayList<>();
                // Pattern.quote keeps names such as "self-harm/intent" literal; each listed
                // category whose value is true is collected in list order.
                for (String cat : cats) {
                    // Escape regex chars in category name (forward slash is fine, but be safe)
                    if (Pattern.compile("\"" + Pattern.quote(cat) + "\"\\s*:\\s*true").matcher(catSection).find()) {
                        flaggedCats.add(cat);
                    }
                }
                if (!flaggedCats.isEmpty()) {
                    sb.append("**Flagged**: ").append(String.join(", ", flaggedCats));
                }
                log.info("openai.moderate: flagged={}", flagged);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Moderation failed: " + e.getMessage()); }
        }
    }

    private class EmbeddingsTool implements McpTool {
        @Override public String name() { return "openai.embeddings"; }
        @Override public String description() { return "Generate a vector embedding. Returns a human-readable preview only. For RAG ingestion use openai.create_embedding which returns the full vector(s) as JSON."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("text", "string", "Text to embed", true),
            new ParameterDef("model", "string", "text-embedding-3-small | text-embedding-3-large (default: small)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String text = p(params, "text", "");
            if (text.isBlank()) return ToolResult.fail("text is required");
            String model = p(params, "model", "text-embedding-3-small");
            try {
                String json = postJson("/embeddings", "{\"input\":\"" + esc(text) + "\",\"model\":\"" + esc(model) + "\"}");
                // The non-greedy match takes the first "embedding" array only, and its contents
                // are split on commas without parsing the numbers.
                Matcher m = Pattern.compile("\"embedding\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(json);
                if (!m.find()) return ToolResult.fail("No embedding in response");
                String[] vals = m.group(1).trim().split(",");
                int dim = vals.length;
                // Only the first ten values are shown; for example a 1536-value vector displays 10
                // values and then "... (1526 more)".
                int show = Math.min(10, dim);
                StringBuilder preview = new StringBuilder("[");
                for (int i = 0; i < show; i++) { if (i > 0) preview.append(", "); preview.append(vals[i].trim()); }
                if (dim > show) preview.append(", ... (").append(dim - show).append(" more)");
                preview.append("]");
                // total_tokens is an unquoted number, so the lenient j helper is used instead of
                // jStr.
                String tokens = j(json, "total_tokens");
                log.info("openai.embeddings: model={}, dim={}", model, dim);
                return ToolResult.ok("Embedding generated.\n\n"
                    + "**Model**: " + model + "\n"
                    + "**Dimension**: " + dim
                    + (tokens.isBlank() ? "" : "\n**Tokens**: " + tokens) + "\n"
                    + "**Preview**: " + preview);
            } catch (Exception e) { return ToolResult.fail("Embedding failed: " + e.getMessage()); }
        }
    }

    /**
     * Batch-capable embedding tool. Unlike
     * {@link EmbeddingsTool openai.embeddings}, this returns the FULL
     * float vector as JSON — one entry per input text.
     *
     * <p>Accepts a single {@code text} or an {@code inputs} array; at most
     * {@value #MAX_BATCH_SIZE} texts are sent per HTTP call. Larger inputs are
     * automatically chunked into successive batches and concatenated.
     */
    class CreateEmbeddingTool implements McpTool {
        @Override public String name() { return "openai.create_embedding"; }
        @Override public String description() {
            return "Create vector embedding(s) for one or more texts. "
                 + "Accepts either a 'text' (string) or 'inputs' (array of strings). "
                 + "Returns JSON with full float vectors, model, dimension and token usage. "
                 + "Automatically batches calls to stay under the provider's per-request limit.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text", "string", "Single text to embed (use this OR inputs)", false),
                new ParameterDef("inputs", "array", "Array of texts to embed in one call (up to 2048)", false),
                new ParameterDef("model", "string", "text-embedding-3-small | text-embedding-3-large | text-embedding-ada-002 (default: small)", false),
                new ParameterDef("dimensions", "int", "Optional output dimension (3-small/3-large only). If omitted, uses the model default.", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // "inputs" takes precedence over "text"; collectInputs has already dropped null and
            // blank entries.
            List<String> inputs = collectInputs(params);
            if (inputs.isEmpty()) {
                return ToolResult.fail("text or inputs is required");
            }
            // The 2048 ceiling applies to the whole call, even though requests are later split
            // into batches of MAX_BATCH_SIZE.
            if (inputs.size() > 2048) {
                return ToolResult.fail("inputs exceeds OpenAI limit of 2048 per request");
            }
            for (int i = 0; i < inputs.size(); i++) {
                if (inputs.get(i).isEmpty()) {
                    return ToolResult.fail("inputs[" + i + "] is empty");
                }
            }

            String model = p(params, "model", "text-embedding-3-small");
            // dimensions is null when absent or unparsable, and buildEmbeddingRequest then omits
            // it so the model default applies.
            Integer dimensions = asInt(params.get("dimensions"));

            try {
                // Vectors are appended batch by batch in input order, so the position of each
                // vector in allVectors matches the position of its text in inputs.
                List<float[]> allVectors = new ArrayList<>(inputs.size());
                long promptTokens = 0L;
                long totalTokens = 0L;
                int dim = -1;

                // Batches cover [from, to); for example 600 inputs with a batch size of 256 give
                // three calls covering 0–256, 256–512 and 512–600.
                for (int from = 0; from < inputs.size(); from += MAX_BATCH_SIZE) {
                    int to = Math.min(inputs.size(), from + MAX_BATCH_SIZE);
                    List<String> batch = inputs.subList(from, to);
                    // Any HTTP or parse failure in a batch throws to the catch below, and the
                    // vectors from batches that already succeeded are discarded.
                    String responseJson = postJson("/embeddings", buildEmbeddingRequest(batch, model, dimensions));
                    BatchResponse parsed = parseEmbeddingResponse(responseJson, batch.size());
                    // The first batch fixes the dimension, and each later batch must report the
                    // same value or the whole call fails.
                    if (dim < 0) dim = parsed.dimension;
                    if (dim != parsed.dimension) {
                        return ToolResult.fail(
                            "inconsistent embedding dimension across batches: " + dim + " vs " + parsed.dimension);
                    }
                    allVectors.addAll(parsed.vectors);
                    promptTokens += parsed.promptTokens;
                    totalTokens += parsed.totalTokens;
                }

                // The output is built from LinkedHashMaps so that the JSON keys keep this order:
                // model, dimension, count, usage, embeddings.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("model", model);
                out.put("dimension", dim);
                out.put("count", allVectors.size());
                Map<String, Object> usage = new LinkedHashMap<>();
                usage.put("promptTokens", promptTokens);
                usage.put("totalTokens", totalTokens);
                out.put("usage", usage);
                List<Map<String, Object>> items = new ArrayList<>(allVectors.size());
                for (int i = 0; i < allVectors.size(); i++) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    // index is the position in the combined output across all batches, not the
                    // per-batch index returned by the API.
                    item.put("index", i);
                    item.put("vector", floatArrayToList(allVectors.get(i)));
                    items.add(item);
                }
                out.put("embeddings", items);

                log.info("openai.create_embedding: model={}, count={}, dim={}, totalTokens={}",
                    model, allVectors.size(), dim, totalTokens);

                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Embedding failed: " + e.getMessage());
            }
        }

        /**
         * Accepts "inputs" as a collection, or as a string holding a JSON array, and falls back to
         * the single "text" parameter only when neither of those forms applies.
         */
        private List<String> collectInputs(Map<String, Object> params) {
            Object inputsObj = params.get("inputs");
            // Null and blank elements are skipped and other elements are converted with toString.
            // A collection whose elements are all blank returns an empty list and does not fall
            // back to "text".
            if (inputsObj instanceof Collection<?> c) {
                List<String> out = new ArrayList<>(c.size());
                for (Object o : c) {
                    if (o == null) continue;
                    String s = o.toString();
                    if (!s.isBlank()) out.add(s);
                }
                return out;
            }
            // Tolerate JSON-encoded arrays passed as strings by parsing on demand.
            if (inputsObj instanceof String s) {
                try {
                    // A string that parses as a JSON array is handled like a collection; one that
                    // does not parse, such as plain text, drops through to the "text" fallback.
                    List<Object> parsed = MAPPER.readValue(s, new TypeReference<List<Object>>() {});
                    List<String> out = new ArrayList<>(parsed.size());
                    for (Object o : parsed) {
                        if (o == null) continue;
                        String v = o.toString();
                        if (!v.isBlank()) out.add(v);
                    }
                    return out;
                } catch (Exception ignore) {
                    // fall through to the single `text` param below
                }
            }
            // Fall back to single `text` param
            String text = p(params, "text", "");
            // An empty list tells execute that nothing was supplied.
            if (text.isBlank()) return List.of();
            return List.of(text);
        }

        /**
         * Serializing through Jackson escapes the batch texts, unlike the hand-built bodies in the
         * other tools; a non-positive dimensions value is left out.
         */
        private String buildEmbeddingRequest(List<String> batch, String model, Integer dimensions) {
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("model", model);
                body.put("input", batch);
                if (dimensions != null && dimensions > 0) {
                    body.put("dimensions", dimensions);
                }
                return MAPPER.writeValueAsString(body);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to serialize embedding request", e);
            }
        }
    }

    /**
     * Holds one batch's parsed vectors, their common length, and the token counts reported for
     * that batch.
     */
    record BatchResponse(int dimension, List<float[]> vectors, long promptTokens, long totalTokens) {}

    /**
     * Parse OpenAI's /embeddings response into vectors. Expected shape is
     *
     *   {
     *     "data": [ {"index": 0, "embedding": [...]}, {"index": 1, ...} ],
     *     "usage": { "prompt_tokens": N, "total_tokens": M }
     *   }
     *
     * Data is assumed to arrive sorted by index; the count must match the
     * number of inputs sent.
     */
    @SuppressWarnings("unchecked")
    static BatchResponse parseEmbeddingResponse(String json, int expectedCount) {
        // Bad JSON is turned into an IllegalStateException, which the caller's catch reports as an
        // embedding failure.
        Map<String, Object> root;
        try {
            root = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new IllegalStateException("Embedding response is not valid JSON: " + e.getMessage());
        }

        Object dataObj = root.get("data");
        if (!(dataObj instanceof List<?> data)) {
            throw new IllegalStateException("Embedding response missing 'data' array");
        }
        // A count mismatch fails the whole call, so no vector can be assigned to the wrong input.
        if (data.size() != expectedCount) {
            throw new IllegalStateException(
                "Embedding count mismatch: expected " + expectedCount + ", got " + data.size());
        }
        List<float[]> vectors = new ArrayList<>(data.size());
        int dim = -1;
        for (Object row : data) {
            // Rows are taken in array order and each row's "index" field is not read; a row that
            // is not an object, or an element that is not a number, throws a ClassCastException.
            Map<String, Object> r = (Map<String, Object>) row;
            Object embObj = r.get("embedding");
            if (!(embObj instanceof List<?> arr)) {
                throw new IllegalStateException("Embedding row missing 'embedding' array");
            }
            float[] v = new float[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                v[i] = ((Number) arr.get(i)).floatValue();
            }
            // The first row fixes the dimension for the response; it stays -1 only if data is
            // empty, which a non-empty batch with a matching count cannot produce.
            if (dim < 0) dim = v.length;
            if (dim != v.length) {
                throw new IllegalStateException("Inconsistent embedding dimension inside single response");
            }
            vectors.add(v);
        }

        // Token counts default to 0 when "usage" is missing or not an object, so summing them
        // across batches still works.
        long promptTokens = 0L;
        long totalTokens = 0L;
        Object usageObj = root.get("usage");
        if (usageObj instanceof Map<?, ?> usageRaw) {
            Map<String, Object> usage = (Map<String, Object>) usageRaw;
            promptTokens = asLongSafe(usage.get("prompt_tokens"));
            totalTokens = asLongSafe(usage.get("total_tokens"));
        }
        return new BatchResponse(dim, vectors, promptTokens, totalTokens);
    }

    private static long asLongSafe(Object v) {
        // Numbers are truncated to long, null gives 0, and a string is parsed; any other value
        // that does not parse also gives 0.
        if (v instanceof Number n) return n.longValue();
        if (v == null) return 0L;
        try { return Long.parseLong(v.toString()); } catch (NumberFormatException e) { return 0L; }
    }

    /**
     * Unlike asLongSafe, this returns null for missing or unparsable input so the caller can tell
     * that no value was given; for example 512.7 becomes 512 and " 256 " becomes 256.
     */
    private static Integer asInt(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Widens each float to a Double for Jackson output, so a value stored as 0.1f is written as
     * 0.10000000149011612.
     */
    private static List<Double> floatArrayToList(float[] v) {
        List<Double> out = new ArrayList<>(v.length);
        for (float f : v) out.add((double) f);
        return out;
    }

    // ── Vision Tool ───────────────────────────────────────────────────────────
    // OpenAI's gpt-4o / gpt-4o-mini accept either a public URL or a
    // base64-encoded data URI in the same `image_url` field.

    /**
     * OpenAI vision: {@code POST /chat/completions} with an {@code image_url}
     * content block. Returns the model's text response plus echo of the model
     * + usage tokens. Uses gpt-4o by default; gpt-4o-mini is the cheap option.
     */
    private class VisionTool implements McpTool {
        @Override public String name() { return "openai.vision"; }
        @Override public String description() {
            return "Describe or reason over an image with OpenAI's vision-capable "
                + "chat models (gpt-4o, gpt-4o-mini). Accepts a public URL OR a "
                + "data:image/...;base64,... URI in image_url. Returns the model "
                + "response text.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("image_url", "string",
                    "Public image URL (https://…) OR data:image/png;base64,… URI", true),
                new ParameterDef("prompt", "string",
                    "Instruction for the vision task "
                        + "(e.g. 'Describe the image' or 'Extract all math equations as LaTeX')",
                    true),
                new ParameterDef("model", "string", "gpt-4o (default) | gpt-4o-mini (cheap)", false),
                new ParameterDef("max_tokens", "int", "Cap on output tokens (default 1024)", false),
                new ParameterDef("detail", "string",
                    "low | high | auto — controls how much detail OpenAI extracts (default: auto)", false));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            // image_url is placed in the request unchanged and is never downloaded here; the API
            // fetches it, or decodes it if it is a data URI.
            String imageUrl = p(params, "image_url", "");
            if (imageUrl.isBlank()) return ToolResult.fail("image_url is required");
            String prompt = p(params, "prompt", "");
            if (prompt.isBlank()) return ToolResult.fail("prompt is required");
            String model = p(params, "model", "gpt-4o");
            String detail = p(params, "detail", "auto");
            // A missing, non-numeric, zero or negative max_tokens falls back to 1024.
            int maxTokens = parsePositiveInt(params.get("max_tokens"), 1024);
            try {
                // The image block comes before the text block in the user message's content list.
                Map<String, Object> imageBlock = new LinkedHashMap<>();
                imageBlock.put("type", "image_url");
                imageBlock.put("image_url", Map.of("url", imageUrl, "detail", detail));
                Map<String, Object> textBlock = Map.of("type", "text", "text", prompt);

                Map<String, Object> userMsg = new LinkedHashMap<>();
                userMsg.put("role", "user");
                userMsg.put("content", List.of(imageBlock, textBlock));

                Map<String, Object> body = new LinkedHashMap<>();
                body.put("model", model);
                body.put("messages", List.of(userMsg));
                body.put("max_tokens", maxTokens);

                // The mapped-error variant is used so that failures read as hints, such as an
                // invalid key or a rate limit, rather than bare status codes.
                String json = postJsonWithMappedErrors("/chat/completions",
                    MAPPER.writeValueAsString(body));

                // An unexpected response shape yields "" here instead of an error, so a success
                // result can carry empty text.
                String text = extractFirstChoiceContent(json);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("text", text);
                out.put("model", model);
                // The body is parsed a second time only to copy the provider's "usage" object into
                // the output, when it is present.
                Map<String, Object> root = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
                if (root.get("usage") instanceof Map<?, ?> u) out.put("usage", u);
                log.info("openai.vision: model={}, promptLen={}, textLen={}",
                    model, prompt.length(), text.length());
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("OpenAI vision failed: " + e.getMessage());
            }
        }
    }

    /**
     * Variant of {@link #postJson} that maps HTTP error statuses to
     * user-facing messages:
     *   - 401 → "API key invalid"
     *   - 403 → "API key lacks permission for this endpoint or model"
     *   - 404 → "model not found — try gpt-4o or gpt-4o-mini"
     *   - 429 → "rate limit hit, retry in N seconds" (N from Retry-After),
     *           or "rate limit hit, retry shortly" without that header
     *   - other → "HTTP <code>"
     * The upstream message, if any, is appended after " — ".
     *
     * Any of these throws a {@link RuntimeException} carrying the mapped
     * message.
     */
    private String postJsonWithMappedErrors(String path, String jsonBody) throws Exception {
        // The request is built the same way as in postJson; only the error handling differs.
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(apiBase + path))
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "application/json")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String upstreamMsg = jStr(res.body(), "message");
            // Known statuses get a fixed hint; the upstream "message" string, if any, is appended
            // after " — ".
            String hint = switch (res.statusCode()) {
                case 401 -> "API key invalid";
                case 403 -> "API key lacks permission for this endpoint or model";
                case 404 -> "model not found — try gpt-4o or gpt-4o-mini";
                case 429 -> {
                    // java.net.http header lookups ignore case, so the lowercase name still
                    // matches a Retry-After header.
                    String retry = res.headers().firstValue("retry-after").orElse("");
                    yield retry.isBlank()
                        ? "rate limit hit, retry shortly"
                        : "rate limit hit, retry in " + retry + " seconds";
                }
                default -> "HTTP " + res.statusCode();
            };
            throw new RuntimeException(hint + (upstreamMsg.isBlank() ? "" : " — " + upstreamMsg));
        }
        return res.body();
    }

    /** Extract {@code choices[0].message.content} from an OpenAI chat-completions JSON response. */
    private static String extractFirstChoiceContent(String json) {
        // Each step checks the type of the node before descending, and any parse error is caught,
        // so every malformed or unexpected response returns "" and nothing is thrown.
        try {
            Map<String, Object> root = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
            Object choices = root.get("choices");
            if (!(choices instanceof List<?> list) || list.isEmpty()) return "";
            Object first = list.get(0);
            if (!(first instanceof Map<?, ?> firstMap)) return "";
            Object msg = firstMap.get("message");
            if (!(msg instanceof Map<?, ?> msgMap)) return "";
            Object content = msgMap.get("content");
            // Non-string content is converted with toString; null content becomes "".
            return content == null ? "" : content.toString();
        } catch (Exception e) { return ""; }
    }

    private static int parsePositiveInt(Object v, int def) {
        if (v == null) return def;
        try {
            // Numbers are truncated and strings are trimmed before parsing; for example " 300"
            // gives 300, while "0", "-5" and "abc" all give def.
            int n = (v instanceof Number num) ? num.intValue() : Integer.parseInt(v.toString().trim());
            return n > 0 ? n : def;
        } catch (NumberFormatException e) { return def; }
    }

    // ── Audio Chat Tool ───────────────────────────────────────────────────────
    // Sends a base64-encoded audio clip + text prompt to /chat/completions
    // (messages[].content[].input_audio) using the gpt-4o-audio-preview model
    // by default. Upstream access errors are surfaced with a hint rather than
    // swallowed.

    private class AudioChatTool implements McpTool {
        @Override public String name() { return "openai.audio_chat"; }
        @Override public String description() {
            return "Send a base64-encoded audio clip + text prompt to GPT-4o's "
                 + "audio-input chat completion endpoint. Returns the assistant's "
                 + "text response — used by the music tutor for pitch detection "
                 + "and intonation feedback. Requires API key access to "
                 + "gpt-4o-audio-preview; supports WAV and MP3 input.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("audio_base64", "string",
                    "Raw base64 of the audio clip (no data: URI prefix)", true),
                new ParameterDef("prompt", "string",
                    "Text prompt accompanying the audio (e.g. 'Analyze the pitch "
                    + "of this trumpet note and tell me how flat/sharp it is')", true),
                new ParameterDef("audio_format", "string",
                    "'wav' or 'mp3' — the actual encoding of audio_base64. Default 'wav'.", false),
                new ParameterDef("model", "string",
                    "Audio-capable chat model. Default 'gpt-4o-audio-preview'.", false),
                new ParameterDef("system_prompt", "string",
                    "Optional system instructions (sent as a leading system message).", false),
                new ParameterDef("max_tokens", "number",
                    "Cap on the response length. Default 512.", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String audioB64 = p(params, "audio_base64", "");
            String prompt = p(params, "prompt", "");
            if (audioB64.isBlank()) return ToolResult.fail("audio_base64 is required");
            if (prompt.isBlank()) return ToolResult.fail("prompt is required");

            // The format is lowercased before checking, so "WAV" is accepted and sent as "wav".
            String format = p(params, "audio_format", "wav").toLowerCase();
            if (!"wav".equals(format) && !"mp3".equals(format)) {
                return ToolResult.fail("audio_format must be 'wav' or 'mp3' — got '" + format + "'");
            }
            String model = p(params, "model", "gpt-4o-audio-preview");
            String systemPrompt = p(params, "system_prompt", "");
            // Only a numeric max_tokens is used; a string such as "300" falls back to 512, unlike
            // VisionTool, which parses strings.
            int maxTokens = (params.get("max_tokens") instanceof Number n) ? n.intValue() : 512;

            try {
                // The optional system message is added first, so it leads the conversation before
                // the user turn.
                List<Map<String, Object>> messages = new ArrayList<>();
                if (!systemPrompt.isBlank()) {
                    Map<String, Object> sys = new LinkedHashMap<>();
                    sys.put("role", "system");
                    sys.put("content", systemPrompt);
                    messages.add(sys);
                }

                Map<String, Object> user = new LinkedHashMap<>();
                user.put("role", "user");

                // The user content holds the text prompt first and then the input_audio part,
                // which carries the raw base64 data and its format.
                List<Map<String, Object>> contentParts = new ArrayList<>();
                Map<String, Object> textPart = new LinkedHashMap<>();
                textPart.put("type", "text");
                textPart.put("text", prompt);
                contentParts.add(textPart);

                Map<String, Object> audioPart = new LinkedHashMap<>();
                audioPart.put("type", "input_audio");
                Map<String, Object> audioInner = new LinkedHashMap<>();
                audioInner.put("data", audioB64);
                audioInner.put("format", format);
                audioPart.put("input_audio", audioInner);
                contentParts.add(audioPart);
                user.put("content", contentParts);
                messages.add(user);

                Map<String, Object> body = new LinkedHashMap<>();
                body.put("model", model);
                body.put("messages", messages);
                body.put("max_tokens", maxTokens);

                // Jackson escapes the prompt and the base64 data; the audio is not decoded or
                // checked here.
                String jsonBody = MAPPER.writeValueAsString(body);
                String response;
                try {
                    // postJson signals HTTP errors as RuntimeException with the upstream message
                    // in its text; IO and interrupt failures are checked exceptions that go past
                    // this inner catch to the outer one.
                    response = postJson("/chat/completions", jsonBody);
                } catch (RuntimeException upstream) {
                    // Substrings that suggest the key lacks access to the audio model turn into a
                    // dedicated hint; any other HTTP error is rethrown and reported by the outer
                    // catch as "Audio chat failed".
                    String msg = upstream.getMessage();
                    // Surface a clear hint when the key lacks access to the audio-input model.
                    if (msg != null && (msg.contains("model_not_found")
                        || msg.contains("does not have access")
                        || msg.contains("gpt-4o-audio"))) {
                        return ToolResult.fail(
                            "OpenAI rejected gpt-4o-audio-preview — the API key likely lacks "
                          + "access to the audio-input model. See "
                          + "https://platform.openai.com/docs/guides/audio for current "
                          + "availability. Upstream error: " + msg);
                    }
                    throw upstream;
                }

                Map<String, Object> parsed;
                try {
                    parsed = MAPPER.readValue(response, new TypeReference<Map<String, Object>>() {});
                } catch (Exception e) {
                    return ToolResult.fail("Failed to parse audio_chat response: " + e.getMessage());
                }
                // Unlike VisionTool, each missing level of choices[0].message fails with the raw
                // response attached instead of returning empty text.
                Object choicesObj = parsed.get("choices");
                if (!(choicesObj instanceof List<?> choices) || choices.isEmpty()) {
                    return ToolResult.fail("OpenAI returned no choices: " + response);
                }
                Object first = choices.get(0);
                if (!(first instanceof Map<?, ?> firstMap)) {
                    return ToolResult.fail("OpenAI choice[0] is not an object: " + response);
                }
                Object messageObj = firstMap.get("message");
                if (!(messageObj instanceof Map<?, ?> messageMap)) {
                    return ToolResult.fail("OpenAI choice[0].message missing: " + response);
                }
                Object content = messageMap.get("content");
                // A present message with null content yields empty text, not a failure.
                String text = content == null ? "" : String.valueOf(content);

                Object usage = parsed.get("usage");
                log.info("openai.audio_chat: model={}, format={}, audioBytesB64={}, responseChars={}",
                    model, format, audioB64.length(), text.length());

                StringBuilder sb = new StringBuilder("**Audio analysis**\n\n").append(text);
                // usage is appended in the Java Map toString form, for example {prompt_tokens=12,
                // ...}, not as JSON.
                if (usage != null) sb.append("\n\n**Usage**: ").append(usage);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Audio chat failed: " + e.getMessage());
            }
        }
    }
}
