/*
 * Exposes a speech-to-text HTTP service as three agent tools that share one HTTP client, API key
 * and base URL. initialize must run first: it fills those fields, and every tool reads them
 * through requestBuilder and exec when it executes. Each tool follows the same path. It turns the
 * agent's parameter map into a JSON body or URL path, sends it through exec, parses the reply with
 * parseJson and returns it re-encoded by okJson, or a failure message from fail. Transcribe chains
 * the submit and fetch requests itself, polling until a final status or its own deadline.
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
 * Native plugin that wraps AssemblyAI's transcription API — speech-to-text
 * with speaker diarization.
 *
 * <h3>API (v2)</h3>
 * Async by design. One submit returns an id; clients poll the id until
 * status flips to {@code completed} or {@code error}.
 * <ul>
 *   <li>{@code POST /transcript} — submit audio, returns {@code {id, status: "queued"}}.</li>
 *   <li>{@code GET  /transcript/{id}} — fetch the current state (and utterances, chapters, summary, etc. when done).</li>
 * </ul>
 *
 * <h3>Auth</h3>
 * Single API key from {@code assemblyai.com → Account → API Keys}, sent
 * verbatim in the {@code Authorization} header (no {@code Bearer} prefix).
 *
 * <h3>Tools</h3>
 * <ol>
 *   <li>{@code assemblyai.submit} — submit an audio URL, returns the transcript id.</li>
 *   <li>{@code assemblyai.get_transcript} — fetch current status + result by id.</li>
 *   <li>{@code assemblyai.transcribe} — submit-and-wait convenience. Polls until completed or timeout.</li>
 * </ol>
 */
public class AssemblyAIPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AssemblyAIPlugin.class);
    /**
     * One mapper serves every instance and tool, both for encoding request bodies and for decoding
     * responses into plain maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used as the connect timeout and as the per-request timeout; it does not bound Transcribe's
     * overall wait, which has its own deadline.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://api.assemblyai.com/v2";

    /**
     * Null until initialize succeeds and again after shutdown; isConnected looks only at this
     * field.
     */
    private HttpClient client;
    /**
     * Sent unchanged as the Authorization header on every request built by requestBuilder.
     */
    private String apiKey;
    /**
     * Stored without trailing slashes, so that appending paths that begin with "/" yields exactly
     * one separator.
     */
    private String baseUrl;

    @Override public String pluginId() { return "assemblyai"; }
    @Override public String displayName() { return "AssemblyAI"; }
    @Override public String description() {
        return "Speech-to-text with best-in-class speaker diarization. Async API: "
                + "submit an audio URL, poll the job id. Also ships summarization, "
                + "entity detection, content moderation, sentiment per utterance.";
    }

    /**
     * True once initialize has built the client; the key itself is not checked against the service
     * here.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey", "API key", "password", true,
                        "www.assemblyai.com → Account → API Keys"),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false,
                        DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing or blank key throws here, before any field is assigned, so a failed initialize
        // leaves client null and isConnected false.
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // A value such as ".../v2//" loses both trailing slashes and becomes ".../v2"; an empty or
        // all-whitespace value falls back to DEFAULT_BASE.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("AssemblyAI plugin initialised (baseUrl={})", this.baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are built on each call; as inner classes they read the plugin's
        // client, key and base URL at execute time, not at creation.
        return List.of(new Submit(), new GetTranscript(), new Transcribe());
    }

    @Override public void shutdown() {
        // Tools handed out earlier still point at this plugin, so a later execute throws inside
        // exec and comes back as a failed result from the tool's catch block.
        client = null;
        apiKey = null;
        log.info("AssemblyAI plugin shut down");
    }

    // ── HTTP helpers ────────────────────────────────────────────────────

    private HttpRequest.Builder requestBuilder(String path) {
        // The path is appended verbatim, so callers must start it with "/" and encode any id they
        // embed.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                // AssemblyAI uses the raw key, not a Bearer prefix.
                .header("Authorization", apiKey)
                .timeout(TIMEOUT);
    }

    /**
     * Sends synchronously and returns the raw body for any status below 400. Anything from 400 up
     * becomes a RuntimeException carrying status, hint and body, for example "AssemblyAI 429
     * (rate-limited …): {…}", which each tool's catch turns into a failed result.
     */
    private String exec(HttpRequest req) throws Exception {
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key invalid — AssemblyAI uses the raw key, no `Bearer` prefix)";
                case 404     -> " (transcript id not found — was it from a different account?)";
                case 422     -> " (bad request — often an unreachable audio URL)";
                case 429     -> " (rate-limited — AssemblyAI enforces concurrent transcripts per key)";
                default      -> "";
            };
            throw new RuntimeException("AssemblyAI " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // An empty or blank body yields an empty map rather than a parse error; the null check
        // below covers a body that is the JSON literal null.
        if (body == null || body.isBlank()) return Map.of();
        Map<String, Object> m = MAPPER.readValue(body,
                new TypeReference<Map<String, Object>>() {});
        return m == null ? Map.of() : m;
    }

    // ── Static helpers ──────────────────────────────────────────────────

    private static String require(Map<String, String> m, String k) {
        String v = m.get(k);
        // Blank values count as missing, and the returned value is trimmed.
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(k + " is required");
        return v.trim();
    }

    /**
     * Null maps to "" so callers can test emptiness once; other objects are stringified, so the
     * number 5 becomes "5".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    private static McpTool.ToolResult okJson(Object payload) {
        // An encoding failure becomes a failed result instead of propagating, so tools never throw
        // from here.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Exceptions without a message, such as a bare NullPointerException, are reported by their
        // simple class name.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Numbers are truncated by intValue (2.9 gives 2); a string such as " 90 " parses to 90. A
     * non-numeric string, a boolean or null gives null, so the caller's default applies.
     */
    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    private static String enc(String s) {
        // URLEncoder form-encodes a space as "+", which is rewritten to "%20" for use in a path;
        // "a b/c" becomes "a%20b%2Fc", keeping the id within one path segment.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Build the AssemblyAI submit-body from the agent's parameters. Only
     * propagates the options the agent supplied.
     */
    private static Map<String, Object> buildSubmitBody(Map<String, Object> params) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Always present, even as ""; Submit and Transcribe reject an empty URL before calling
        // this.
        body.put("audio_url", asString(params.get("audio_url")));

        // Boolean flags are forwarded only when the caller passes a boolean.
        if (params.get("speaker_labels") instanceof Boolean b) body.put("speaker_labels", b);
        if (params.get("language_detection") instanceof Boolean b) body.put("language_detection", b);
        // Any non-null value is stringified and forwarded, so a non-string language_code is still
        // sent.
        String lang = asString(params.get("language_code"));
        if (!lang.isEmpty()) body.put("language_code", lang);
        if (params.get("punctuate") instanceof Boolean b) body.put("punctuate", b);
        if (params.get("format_text") instanceof Boolean b) body.put("format_text", b);
        if (params.get("auto_chapters") instanceof Boolean b) body.put("auto_chapters", b);
        if (params.get("sentiment_analysis") instanceof Boolean b) body.put("sentiment_analysis", b);
        if (params.get("entity_detection") instanceof Boolean b) body.put("entity_detection", b);
        if (params.get("auto_highlights") instanceof Boolean b) body.put("auto_highlights", b);
        if (params.get("content_safety") instanceof Boolean b) body.put("content_safety", b);
        if (params.get("iab_categories") instanceof Boolean b) body.put("iab_categories", b);
        if (params.get("summarization") instanceof Boolean b) body.put("summarization", b);

        // Summary model / summary type — forwarded as the agent typed them.
        String summaryModel = asString(params.get("summary_model"));
        if (!summaryModel.isEmpty()) body.put("summary_model", summaryModel);
        String summaryType = asString(params.get("summary_type"));
        if (!summaryType.isEmpty()) body.put("summary_type", summaryType);

        Object wordBoost = params.get("word_boost");
        // Forwarded as given only when it is a non-empty list; element types are not checked.
        if (wordBoost instanceof List<?> l && !l.isEmpty()) body.put("word_boost", l);

        Object redactPii = params.get("redact_pii_policies");
        // Supplying policies also switches redact_pii on, since no separate parameter exists for
        // it; an empty list sends neither key.
        if (redactPii instanceof List<?> l && !l.isEmpty()) {
            body.put("redact_pii", true);
            body.put("redact_pii_policies", l);
        }

        // The LinkedHashMap keeps insertion order, so the JSON fields appear in the order they
        // were added above.
        return body;
    }

    /**
     * Shared by Submit and Transcribe so both advertise the options buildSubmitBody reads; adding
     * an option means changing this list and buildSubmitBody together. Both callers pass true.
     */
    private static List<McpTool.ParameterDef> submitParams(boolean audioRequired) {
        return List.of(
                new McpTool.ParameterDef("audio_url", "string",
                        "Publicly-fetchable audio URL (AssemblyAI pulls it server-side)",
                        audioRequired),
                new McpTool.ParameterDef("speaker_labels", "boolean",
                        "Per-utterance diarization — adds speaker: 'A' | 'B' | … to each utterance", false),
                new McpTool.ParameterDef("language_detection", "boolean",
                        "Auto-detect the spoken language", false),
                new McpTool.ParameterDef("language_code", "string",
                        "Force a language (e.g. 'en_us', 'fr')", false),
                new McpTool.ParameterDef("punctuate", "boolean", "Default true", false),
                new McpTool.ParameterDef("format_text", "boolean", "Default true", false),
                new McpTool.ParameterDef("auto_chapters", "boolean",
                        "Break the transcript into topic chapters", false),
                new McpTool.ParameterDef("sentiment_analysis", "boolean",
                        "Sentiment score per utterance", false),
                new McpTool.ParameterDef("entity_detection", "boolean",
                        "Extract named entities (people, orgs, places)", false),
                new McpTool.ParameterDef("auto_highlights", "boolean",
                        "Pull out key phrases the speaker emphasised", false),
                new McpTool.ParameterDef("content_safety", "boolean",
                        "Flag unsafe content (profanity, violence, NSFW)", false),
                new McpTool.ParameterDef("iab_categories", "boolean",
                        "Tag the audio with IAB content-categorisation taxonomy", false),
                new McpTool.ParameterDef("summarization", "boolean",
                        "Generate a summary of the transcript", false),
                new McpTool.ParameterDef("summary_model", "string",
                        "informative | conversational | catchy", false),
                new McpTool.ParameterDef("summary_type", "string",
                        "bullets | bullets_verbose | gist | headline | paragraph", false),
                new McpTool.ParameterDef("word_boost", "array",
                        "Vocabulary bias — product names, jargon", false),
                new McpTool.ParameterDef("redact_pii_policies", "array",
                        "List of PII categories to redact — person_name, phone_number, "
                        + "email_address, credit_card_number, medical_process, …", false)
        );
    }

    // ── Tools ──────────────────────────────────────────────────────────

    final class Submit implements McpTool {
        @Override public String name() { return "assemblyai.submit"; }
        @Override public String description() {
            return "Submit an audio URL for transcription. Returns "
                    + "{id, status: 'queued'}. Poll with assemblyai.get_transcript or "
                    + "use assemblyai.transcribe for the submit-and-wait helper.";
        }
        @Override public List<McpTool.ParameterDef> parameters() { return submitParams(true); }

        @Override
        public McpTool.ToolResult execute(Map<String, Object> params) {
            String url = asString(params.get("audio_url"));
            // Checked before building the body so a missing URL fails without any network call.
            if (url.isEmpty()) return McpTool.ToolResult.fail("audio_url is required");
            Map<String, Object> body = buildSubmitBody(params);
            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/transcript")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                // The reply is parsed and re-serialized, so the agent receives the service's JSON
                // object as a map round-trip, not the raw body text.
                return okJson(parseJson(exec(req)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /**
     * Fetches one transcript by id with a single GET and returns whatever state it is in; it does
     * not wait or poll.
     */
    final class GetTranscript implements McpTool {
        @Override public String name() { return "assemblyai.get_transcript"; }
        @Override public String description() {
            return "Fetch a transcript by id. status goes queued → processing → "
                    + "completed (or error). When completed, the response includes "
                    + "text, utterances[] with speaker labels, confidence, "
                    + "audio_duration and any enabled enrichments (summary, "
                    + "entities, sentiment).";
        }
        @Override
        public List<McpTool.ParameterDef> parameters() {
            return List.of(
                    new McpTool.ParameterDef("id", "string",
                            "Transcript id returned by assemblyai.submit", true)
            );
        }
        @Override
        public McpTool.ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            if (id.isEmpty()) return McpTool.ToolResult.fail("id is required");
            try {
                HttpRequest req = requestBuilder("/transcript/" + enc(id))
                        .GET().build();
                return okJson(parseJson(exec(req)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /**
     * Submits audio and then polls the same id in a loop until the status is completed or error,
     * the deadline passes, or the thread is interrupted.
     */
    final class Transcribe implements McpTool {
        @Override public String name() { return "assemblyai.transcribe"; }
        @Override public String description() {
            return "Submit and wait — convenience wrapper that polls the transcript "
                    + "until it's ready or a timeout expires. Use for short "
                    + "audio where waiting inside the tool call is fine. For long "
                    + "audio prefer submit + get_transcript so the agent can do "
                    + "other work while waiting.";
        }
        @Override
        public List<McpTool.ParameterDef> parameters() {
            // Copies the shared submit parameters into a mutable list to append the two wait
            // settings, then freezes the result with List.copyOf.
            ArrayList<McpTool.ParameterDef> base = new ArrayList<>(submitParams(true));
            base.add(new McpTool.ParameterDef("timeout_seconds", "integer",
                    "Max seconds to wait (default 120)", false));
            base.add(new McpTool.ParameterDef("poll_interval_ms", "integer",
                    "Poll interval in ms (default 2000)", false));
            return List.copyOf(base);
        }
        @Override
        public McpTool.ToolResult execute(Map<String, Object> params) {
            String url = asString(params.get("audio_url"));
            if (url.isEmpty()) return McpTool.ToolResult.fail("audio_url is required");

            Integer timeoutSec = asIntOrNull(params.get("timeout_seconds"));
            if (timeoutSec == null) timeoutSec = 120;
            // Clamped to 10–3600 seconds: 5 becomes 10, 7200 becomes 3600, and "abc" falls back to
            // 120.
            timeoutSec = Math.max(10, Math.min(3600, timeoutSec));

            Integer pollIntervalMs = asIntOrNull(params.get("poll_interval_ms"));
            if (pollIntervalMs == null) pollIntervalMs = 2000;
            // Clamped to 500–30000 ms, so 100 becomes 500 and a missing value uses 2000.
            pollIntervalMs = Math.max(500, Math.min(30000, pollIntervalMs));

            // buildSubmitBody ignores timeout_seconds and poll_interval_ms, so the wait settings
            // are never sent to the service.
            Map<String, Object> body = buildSubmitBody(params);
            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest submitReq = requestBuilder("/transcript")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                // A submit rejected with status 400 or above throws in exec and ends in the outer
                // catch before any polling starts.
                Map<String, Object> submit = parseJson(exec(submitReq));
                String id = asString(submit.get("id"));
                if (id.isEmpty()) {
                    return McpTool.ToolResult.fail(
                            "AssemblyAI did not return a transcript id: " + submit);
                }

                // The deadline starts after a successful submit, so submit time does not count
                // against it; 1000L makes the multiplication long.
                long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
                // Each pass polls first, then checks the deadline, then sleeps, so there is always
                // at least one poll and the wait can exceed the timeout by up to one interval plus
                // request time. With a 10 s timeout and a 3000 ms interval, polls run at about 0,
                // 3, 6, 9 and 12 s, and the fifth one times out.
                while (true) {
                    HttpRequest pollReq = requestBuilder("/transcript/" + enc(id))
                            .GET().build();
                    Map<String, Object> poll = parseJson(exec(pollReq));
                    // Any other status, including queued, processing or a missing field read as
                    // "", keeps the loop going.
                    String status = asString(poll.get("status"));
                    if ("completed".equals(status)) {
                        return okJson(poll);
                    }
                    if ("error".equals(status)) {
                        return McpTool.ToolResult.fail("AssemblyAI transcription failed: "
                                + asString(poll.get("error")));
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        // The message carries the id so the caller can continue with
                        // get_transcript instead of submitting the audio again.
                        return McpTool.ToolResult.fail("Timed out after " + timeoutSec
                                + "s (status=" + status + ", id=" + id + "). "
                                + "Call assemblyai.get_transcript later to fetch the result.");
                    }
                    try {
                        // Blocks the calling thread for the whole wait.
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so code further up still sees the
                        // interruption after this method returns.
                        Thread.currentThread().interrupt();
                        return McpTool.ToolResult.fail("Interrupted while waiting for transcript " + id);
                    }
                }
            } catch (Exception e) { return fail(e); }
        }
    }
}
