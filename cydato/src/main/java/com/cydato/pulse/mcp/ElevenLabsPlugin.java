/*
 * Exposes ElevenLabs speech synthesis and voice management as nine tools. initialize must run
 * first: it stores the API key and base URL and builds two HttpClients, one for API calls and one
 * for sample downloads. Each tool reads its arguments through stringParam, calls an api* helper,
 * and pulls fields out of the JSON reply with regular expressions rather than a JSON parser. Each
 * api* helper throws a RuntimeException carrying the server's message on any status of 400 or
 * above. The clone and edit tools first download every sample URL through fetchBytes, enforce the
 * size caps, then build a multipart body by hand. shutdown clears the clients and key, so
 * isConnected then reports false.
 */
package com.cydato.pulse.mcp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ElevenLabs — Text-to-speech and voice management via ElevenLabs API.
 * <p>
 * Tools:
 * <ul>
 *   <li>text_to_speech — Generate speech from text (returns the synthesized audio as base64)</li>
 *   <li>list_voices — List available voices</li>
 *   <li>get_voice — Get voice details by ID</li>
 *   <li>get_usage — Check character usage/quota</li>
 *   <li>clone_voice — Create a voice from audio samples</li>
 *   <li>delete_voice — Delete a voice by ID</li>
 *   <li>edit_voice — Rename, relabel or add samples to a voice</li>
 *   <li>voice_settings — Read a voice's generation settings</li>
 *   <li>update_voice_settings — Change a voice's generation settings</li>
 * </ul>
 */
public final class ElevenLabsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ElevenLabsPlugin.class);
    /**
     * Used both as the connect timeout of each client and as the per-request timeout, so a slow
     * download or synthesis fails after 60 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * Used when config has no "baseUrl" entry or when that entry is blank after trimming.
     */
    private static final String DEFAULT_API = "https://api.elevenlabs.io/v1";

    /**
     * ElevenLabs Instant Voice Cloning caps, enforced client-side before the upload.
     */
    private static final int SAMPLES_MAX = 25;
    /**
     * 26,214,400 bytes, checked against the running sum of all downloaded samples for one call.
     */
    private static final long SAMPLE_MAX_BYTES = 25L * 1024L * 1024L;  // 25 MB total
    /**
     * 11,534,336 bytes; fetchBytes reads at most one byte past this so it can tell an oversized
     * sample from one exactly at the cap.
     */
    private static final long SAMPLE_PER_FILE_BYTES = 11L * 1024L * 1024L; // 11 MB per file

    /** Redirect hops followed when downloading a sample (matches the HttpClient default). */
    private static final int SAMPLE_MAX_REDIRECTS = 5;

    /**
     * Follows redirects and serves every api* helper; it is null before initialize and after
     * shutdown.
     */
    private HttpClient client;
    /**
     * Never follows redirects on its own, so fetchBytes can check each hop before requesting it.
     */
    private HttpClient sampleClient;
    /**
     * Sent as the xi-api-key header on every API request; it is never sent on sample downloads.
     */
    private String apiKey;
    /**
     * Base URL with trailing slashes removed, so the helpers can append paths that begin with "/"
     * directly.
     */
    private String api;

    @Override public String pluginId() { return "elevenlabs"; }
    @Override public String displayName() { return "ElevenLabs"; }
    @Override public String description() {
        return "Text-to-speech synthesis, instant voice cloning, voice management, and usage monitoring via ElevenLabs API.";
    }
    /**
     * True only between a successful initialize and shutdown; a blank key also counts as not
     * connected.
     */
    @Override public boolean isConnected() { return client != null && apiKey != null && !apiKey.isBlank(); }

    /**
     * Only the key is declared as a field, although initialize also reads an optional "baseUrl"
     * entry.
     */
    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("apiKey", "ElevenLabs API Key (from elevenlabs.io)")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes the empty string, which fails the blank check below before either
        // client is built.
        this.apiKey = config.getOrDefault("apiKey", "");
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException("ElevenLabs requires an API key.");
        }
        String base = config.getOrDefault("baseUrl", DEFAULT_API).trim();
        this.api = base.isEmpty() ? DEFAULT_API : base.replaceAll("/+$", "");
        // API client: NORMAL redirect handling follows redirects except from https to http.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Sample client: redirects are returned as ordinary responses, and fetchBytes follows them
        // itself.
        this.sampleClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        log.info("ElevenLabs plugin initialized (api={})", api);
    }

    /**
     * Returns new tool instances on each call; they are inner classes that read this plugin's
     * fields when executed, so they only work after initialize.
     */
    @Override
    public List<McpTool> getTools() {
        return List.of(
                new TextToSpeechTool(),
                new ListVoicesTool(),
                new GetVoiceTool(),
                new GetUsageTool(),
                new CloneVoiceTool(),
                new DeleteVoiceTool(),
                new EditVoiceTool(),
                new VoiceSettingsTool(),
                new UpdateVoiceSettingsTool()
        );
    }

    @Override
    public void shutdown() {
        // With client null, any tool that later calls an api* helper throws inside its own try
        // block and returns a failure result instead of a response.
        this.client = null;
        this.sampleClient = null;
        this.apiKey = null;
        log.info("ElevenLabs plugin shut down");
    }

    // ── HTTP Helpers ──────────────────────────────────────────────────────

    private String apiGet(String path) throws Exception {
        // Every API request carries the key header and the shared timeout; the path is appended to
        // the base URL as given.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(api + path))
                .header("xi-api-key", apiKey)
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status below 400 returns the body as success; most 3xx responses have already been
        // followed by the client at this point.
        if (res.statusCode() >= 400) {
            String err = extractErrorMessage(res.body());
            // Prefers the message extracted from the error JSON and falls back to the raw body
            // when none is found, e.g. a plain-text or HTML error page.
            throw new RuntimeException("ElevenLabs API error (" + res.statusCode() + "): " +
                    (err.isBlank() ? res.body() : err));
        }
        return res.body();
    }

    /**
     * Returns the whole response rather than just the body, so the caller can read the
     * Content-Type header that goes with the audio bytes.
     */
    private HttpResponse<byte[]> apiPostBinary(String path, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(api + path))
                .header("xi-api-key", apiKey)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() >= 400) {
            // The binary error body is decoded as UTF-8 only so the usual message extraction can
            // run on it.
            String body = new String(res.body(), java.nio.charset.StandardCharsets.UTF_8);
            String err = extractErrorMessage(body);
            throw new RuntimeException("ElevenLabs API error (" + res.statusCode() + "): " +
                    (err.isBlank() ? body : err));
        }
        return res;
    }

    /** Generic JSON POST — used for update_voice_settings. */
    private String apiPostJson(String path, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(api + path))
                .header("xi-api-key", apiKey)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        // Same error handling as apiGet; the caller receives the response body text on success.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String err = extractErrorMessage(res.body());
            throw new RuntimeException("ElevenLabs API error (" + res.statusCode() + "): " +
                    (err.isBlank() ? res.body() : err));
        }
        return res.body();
    }

    /** DELETE — returns the raw response body. */
    private String apiDelete(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(api + path))
                .header("xi-api-key", apiKey)
                .timeout(TIMEOUT)
                .DELETE()
                .build();
        // Success returns whatever body the server sends, which may be empty; callers may ignore
        // it.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String err = extractErrorMessage(res.body());
            throw new RuntimeException("ElevenLabs API error (" + res.statusCode() + "): " +
                    (err.isBlank() ? res.body() : err));
        }
        return res.body();
    }

    /**
     * Multipart POST used by clone / edit.
     * {@code body} is a fully-built multipart byte sequence (caller provides
     * boundary + parts); {@code boundary} is the same string used inside it.
     */
    private String apiPostMultipart(String path, byte[] body, String boundary) throws Exception {
        // The boundary in the Content-Type header must match the one used inside body, or the
        // server cannot split the parts.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(api + path))
                .header("xi-api-key", apiKey)
                .header("Accept", "application/json")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String err = extractErrorMessage(res.body());
            throw new RuntimeException("ElevenLabs API error (" + res.statusCode() + "): " +
                    (err.isBlank() ? res.body() : err));
        }
        return res.body();
    }

    /** A downloaded audio sample: raw bytes, content type and file name. */
    record FetchedSample(byte[] bytes, String contentType, String filename) {}

    /** Download a sample URL fully into memory. */
    private FetchedSample fetchBytes(String url) throws Exception {
        // A malformed URL makes URI.create throw IllegalArgumentException, which the calling
        // tool's catch turns into a failure result.
        URI uri = URI.create(url);
        HttpResponse<InputStream> res;
        // Counts redirects followed so far for this one sample.
        int hops = 0;
        while (true) {
            // Runs on every pass of the loop, so the first URL and every redirect target must be
            // http(s) and resolve only to public addresses.
            InetAddress addr = requirePublicHttpUri(uri);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            // The sample client never follows redirects on its own, so this loop follows each hop
            // itself. That way every target goes through requirePublicHttpUri before a request is
            // sent to it, and a plain-http request goes to the address that check passed.
            res = HttpSsrfGuard.pinned(sampleClient, uri, addr).send(req, HttpResponse.BodyHandlers.ofInputStream());
            int sc = res.statusCode();
            // Only these five codes count as redirects; any other 3xx ends the loop and then fails
            // the status check below.
            boolean redirect = sc == 301 || sc == 302 || sc == 303 || sc == 307 || sc == 308;
            String location = redirect ? res.headers().firstValue("Location").orElse("") : "";
            // A redirect with no usable Location header is treated as the final response, and the
            // status check below rejects it.
            if (!redirect || location.isBlank()) break;
            // The redirect's body is closed before the next hop so its connection is released.
            res.body().close();
            // Pre-increment makes the sixth redirect throw, so at most five hops are followed,
            // i.e. at most six requests for one sample.
            if (++hops > SAMPLE_MAX_REDIRECTS) {
                throw new RuntimeException("Failed to fetch sample from " + url + " — too many redirects");
            }
            uri = uri.resolve(location.trim());
        }
        // A 3xx that was not followed as a redirect fails like an error status, so its body is
        // never read as the sample.
        if (res.statusCode() >= 300) {
            res.body().close();
            throw new RuntimeException("Failed to fetch sample from " + url + " — HTTP " + res.statusCode());
        }
        byte[] bytes;
        try (InputStream in = res.body()) {
            // Reads at most the cap plus one byte (11,534,337, which fits in an int); anything
            // beyond that is left unread and discarded when the stream is closed.
            bytes = in.readNBytes((int) (SAMPLE_PER_FILE_BYTES + 1));
        }
        // Only a read that reached cap plus one bytes can pass this test, so a sample of exactly
        // 11 MB is accepted.
        if (bytes.length > SAMPLE_PER_FILE_BYTES) {
            throw new RuntimeException("Sample from " + url + " exceeds the "
                    + (SAMPLE_PER_FILE_BYTES / (1024 * 1024)) + " MB per-file ElevenLabs cap.");
        }
        // The header value wins; without one, the type is guessed from the extension of the
        // original URL.
        String ct = res.headers().firstValue("Content-Type").orElse(guessContentType(url));
        // Drops parameters, e.g. "audio/mpeg; charset=x" becomes "audio/mpeg", so only the bare
        // type goes into the multipart part.
        if (ct.contains(";")) ct = ct.substring(0, ct.indexOf(';')).trim();
        // A header that is blank after stripping, such as "; x", also falls back to the guess.
        if (ct.isBlank()) ct = guessContentType(url);
        // The file name comes from the URL the caller passed, not from the last redirect target.
        return new FetchedSample(bytes, ct, filenameFromUrl(url));
    }

    /**
     * Sample URLs must be http(s) and resolve only to public addresses. Returns the first of them,
     * the one the fetch connects to.
     */
    private static InetAddress requirePublicHttpUri(URI uri) throws Exception {
        String scheme = uri.getScheme();
        // Rejects non-http(s) schemes and URIs without a host before any lookup; the scheme
        // comparison ignores case.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                || uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException("Sample URL must be an http(s) URL: " + uri);
        }
        // Throws UnknownHostException when the host cannot be resolved, which the tool reports as
        // a failure.
        InetAddress[] addrs = InetAddress.getAllByName(uri.getHost());
        // Every resolved address must pass, not just the first, so a host that mixes public and
        // private addresses is rejected.
        for (InetAddress a : addrs) {
            // Matches IPv6 fc00::/7: masking the first byte with 0xfe maps both 0xfc and 0xfd to
            // 0xfc.
            boolean uniqueLocal = a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
            if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                    || a.isSiteLocalAddress() || a.isMulticastAddress() || uniqueLocal) {
                throw new IllegalArgumentException("Sample URL must point to a public host: " + uri);
            }
        }
        // The first address is the one handed to HttpSsrfGuard.pinned for the request.
        return addrs[0];
    }

    private static String filenameFromUrl(String url) {
        if (url == null || url.isEmpty()) return "sample.mp3";
        int q = url.indexOf('?');
        String clean = q >= 0 ? url.substring(0, q) : url;
        int slash = clean.lastIndexOf('/');
        String name = slash >= 0 ? clean.substring(slash + 1) : clean;
        return name.isBlank() ? "sample.mp3" : name;
    }

    /**
     * Matches the extension case-insensitively at the very end of the URL, so "a.mp3?x=1" matches
     * nothing and falls back to audio/mpeg, as does any unknown extension.
     */
    private static String guessContentType(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) return "audio/mp4";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".ogg") || lower.endsWith(".oga")) return "audio/ogg";
        if (lower.endsWith(".webm")) return "audio/webm";
        return "audio/mpeg";
    }

    /**
     * Build the multipart body for the voice-clone / voice-edit endpoints:
     * text fields first (name, description, labels), then one {@code files}
     * part per sample. Hand-rolled since {@link HttpClient} has no built-in
     * multipart helper.
     */
    static byte[] buildVoiceMultipart(String boundary,
                                      List<FetchedSample> samples,
                                      Map<String, String> scalarFields) throws Exception {
        // The buffer starts at 64 KB and grows as needed; the whole body is held in memory, up to
        // the 25 MB sample cap plus headers.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        String lineEnd = "\r\n";
        // Text parts are written in the map's iteration order; both callers pass a LinkedHashMap,
        // so the order is name, description, labels.
        for (Map.Entry<String, String> e : scalarFields.entrySet()) {
            // A null value emits no part at all, rather than an empty one.
            if (e.getValue() == null) continue;
            out.write(("--" + boundary + lineEnd).getBytes(StandardCharsets.UTF_8));
            // Each text part is: boundary line, disposition header, blank line, value, CRLF; the
            // value is not escaped, so it must not contain the boundary.
            out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + lineEnd
                    + lineEnd).getBytes(StandardCharsets.UTF_8));
            out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            out.write(lineEnd.getBytes(StandardCharsets.UTF_8));
        }
        // Every sample is sent under the same part name "files", so the server receives them as
        // one repeated field.
        for (FetchedSample s : samples) {
            out.write(("--" + boundary + lineEnd).getBytes(StandardCharsets.UTF_8));
            // The file name is inserted between quotes as it stands.
            out.write(("Content-Disposition: form-data; name=\"files\"; filename=\""
                    + s.filename() + "\"" + lineEnd).getBytes(StandardCharsets.UTF_8));
            out.write(("Content-Type: " + s.contentType() + lineEnd + lineEnd)
                    .getBytes(StandardCharsets.UTF_8));
            // Raw audio bytes follow the blank line directly; the trailing CRLF below ends the
            // part.
            out.write(s.bytes());
            out.write(lineEnd.getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter, "--" plus the boundary plus "--", marks the end of the form;
        // without it the body is incomplete.
        out.write(("--" + boundary + "--" + lineEnd).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    // ── JSON Helpers ──────────────────────────────────────────────────────

    private static String jsonValue(String json, String field) {
        // Returns the first occurrence of the field anywhere in the text, quoted or not, cut at a
        // quote, whitespace, comma, brace or bracket. For example, "stability": 0.5, gives "0.5",
        // while "name":"My Voice" gives only "My", which is why text fields use jsonString. The
        // field name goes into the pattern unescaped, so callers pass only plain literal names.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String jsonString(String json, String field) {
        // Captures a quoted value that may contain backslash escapes, e.g. "a\"b" inside quotes is
        // read whole, but the escapes are returned as written, not decoded. DOTALL lets an escaped
        // newline character match. Only the first occurrence anywhere in the text is returned,
        // including one inside a nested object.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Looks for "message" first, at any nesting depth, then "detail" when it is a string. For
     * example, {"detail":{"status":"x","message":"Invalid key"}} yields "Invalid key", because the
     * nested message is found first.
     */
    private static String extractErrorMessage(String body) {
        if (body == null || body.isBlank()) return "";
        // When the body is not JSON, neither pattern matches, and the "" result makes the caller
        // fall back to the raw body.
        String nested = jsonString(body, "message");
        if (!nested.isBlank()) return nested;
        String detail = jsonString(body, "detail");
        if (!detail.isBlank()) return detail;
        return "";
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; other control characters pass through unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns def when the key is absent, when its value is null (String.valueOf gives "null"), or
     * when it is blank. Otherwise the value is returned untrimmed, and a Number or Boolean becomes
     * its toString form, e.g. 0.5 becomes "0.5".
     */
    private static String stringParam(Map<String, Object> params, String key, String def) {
        if (!params.containsKey(key)) return def;
        String v = String.valueOf(params.get(key));
        return v.isBlank() || "null".equals(v) ? def : v;
    }

    /** Coerce an MCP string-list param (which arrives as either a List or a comma-separated string) to List<String>. */
    private static List<String> asStringList(Object v) {
        if (v == null) return List.of();
        // Null and blank entries are dropped and the rest are trimmed, e.g. [" a.mp3", null, ""]
        // gives ["a.mp3"].
        if (v instanceof List<?> list) {
            ArrayList<String> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o == null) continue;
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }
        if (v instanceof String s) {
            if (s.isBlank()) return List.of();
            ArrayList<String> out = new ArrayList<>();
            // Splits a comma string, e.g. "a.mp3, ,b.mp3" gives ["a.mp3", "b.mp3"]; a URL that
            // itself contains a comma would be split too.
            for (String part : s.split(",")) {
                String t = part.trim();
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        }
        // Any other type yields an empty list, which clone_voice reports as missing sample_urls.
        return List.of();
    }

    /** Render a labels JSON object like {"accent":"..."} from optional accent/age/gender args (blank skipped). */
    private static String buildLabelsJson(String accent, String age, String gender) {
        // Keys are emitted in the order accent, age, gender, with blank ones skipped. For example,
        // accent "british" and gender "male" give {"accent":"british","gender":"male"}. With all
        // three blank the result is "{}", which the callers test for so they can leave out the
        // labels part.
        ArrayList<String> entries = new ArrayList<>();
        if (!accent.isBlank()) entries.add("\"accent\":\"" + escapeJson(accent) + "\"");
        if (!age.isBlank()) entries.add("\"age\":\"" + escapeJson(age) + "\"");
        if (!gender.isBlank()) entries.add("\"gender\":\"" + escapeJson(gender) + "\"");
        return "{" + String.join(",", entries) + "}";
    }

    // ── Tool: text_to_speech ──────────────────────────────────────────────

    private class TextToSpeechTool implements McpTool {
        @Override public String name() { return "elevenlabs.text_to_speech"; }
        @Override public String description() {
            return "Synthesize speech from text. Default model: eleven_multilingual_v2 (29 languages).";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("text", "string", "Text to synthesize into speech", true),
                    new ParameterDef("voice_id", "string", "Voice ID (use list_voices to find). Default: 21m00Tcm4TlvDq8ikWAM (Rachel)", false),
                    new ParameterDef("model_id", "string", "eleven_multilingual_v2 | eleven_monolingual_v1 | eleven_turbo_v2", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Only a missing or blank text is rejected; there is no length limit on this side.
            String text = stringParam(params, "text", "");
            if (text.isBlank()) return ToolResult.fail("text is required");

            // The fixed default voice ID is used when voice_id is absent, null or blank.
            String voiceId = stringParam(params, "voice_id", "21m00Tcm4TlvDq8ikWAM");
            String modelId = stringParam(params, "model_id", "eleven_multilingual_v2");

            try {
                // The voice ID is appended to the path as given; the JSON body always sends
                // stability 0.5 and similarity_boost 0.75, whatever settings the voice has stored.
                var res = apiPostBinary("/text-to-speech/" + voiceId,
                        "{\"text\":\"" + escapeJson(text) + "\",\"model_id\":\"" + escapeJson(modelId) +
                                "\",\"voice_settings\":{\"stability\":0.5,\"similarity_boost\":0.75}}");
                // The result carries the audio bytes as base64 after a text summary.
                byte[] audio = res.body();
                // Without a Content-Type header the format is reported as audio/mpeg; the bytes
                // themselves are passed through untouched.
                String ct = res.headers().firstValue("Content-Type").orElse("audio/mpeg");

                log.info("elevenlabs.tts: voice={}, model={}, {} bytes", voiceId, modelId, audio.length);
                // The entire audio goes into the result text as base64, about four characters for
                // every three bytes.
                return ToolResult.ok("Speech synthesized.\n\n" +
                        "**Voice ID**: " + voiceId + "\n" +
                        "**Model**: " + modelId + "\n" +
                        "**Format**: " + ct + "\n" +
                        "**Size**: " + audio.length + " bytes\n" +
                        "**Text length**: " + text.length() + " chars\n" +
                        "**Base64**: " + Base64.getEncoder().encodeToString(audio));
            } catch (Exception e) {
                // Covers HTTP errors raised by apiPostBinary as well as I/O and interruption
                // failures from send.
                return ToolResult.fail("TTS failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: list_voices ─────────────────────────────────────────────────

    private class ListVoicesTool implements McpTool {
        @Override public String name() { return "elevenlabs.list_voices"; }
        @Override public String description() {
            return "List available voices. Shows name, voice_id, and labels (accent, gender, age). " +
                    "Optional `category` filter: cloned | generated | premade | professional.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("category", "string",
                            "Optional filter: cloned | generated | premade | professional", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A blank or absent category means no filter; the comparison below ignores case but
            // must match the whole category.
            String category = stringParam(params, "category", "").trim();
            try {
                String json = apiGet("/voices");

                StringBuilder sb = new StringBuilder();
                int count = 0;
                int kept = 0;
                // Splits the reply into chunks that each run from one "voice_id" key to the next,
                // so each voice's fields are read only from the text between its key and the
                // following one.
                int idx = json.indexOf("\"voice_id\"");
                while (idx >= 0) {
                    // Searching from idx + 1 skips the key just found; -1 means this chunk runs to
                    // the end of the reply.
                    int next = json.indexOf("\"voice_id\"", idx + 1);
                    String chunk = next < 0 ? json.substring(idx) : json.substring(idx, next);
                    // Counts every voice_id key seen, including voices the filter skips, so the
                    // no-match message can report the total.
                    count++;

                    String vid = jsonString(chunk, "voice_id");
                    if (vid.isBlank()) {
                        // A second, simpler pattern is tried when the escape-aware pattern found
                        // nothing.
                        Matcher vm = Pattern.compile("\"voice_id\"\\s*:\\s*\"([^\"]+)\"").matcher(chunk);
                        if (vm.find()) vid = vm.group(1);
                    }
                    String name = jsonString(chunk, "name");
                    String cat = jsonString(chunk, "category");

                    // A voice with no category never matches a non-empty filter.
                    if (!category.isEmpty() && !category.equalsIgnoreCase(cat)) {
                        // Advancing to next before continue is what ends the loop on the last
                        // chunk, since next is then -1.
                        idx = next;
                        continue;
                    }
                    kept++;

                    ArrayList<String> labels = new ArrayList<>();
                    // Only these five label keys are picked up, and only when their values are
                    // non-empty strings without quotes.
                    Matcher lm = Pattern.compile(
                            "\"(accent|gender|age|description|use case)\"\\s*:\\s*\"([^\"]+)\"").matcher(chunk);
                    while (lm.find()) labels.add(lm.group(1) + ": " + lm.group(2));

                    // A voice without a readable name is listed under its ID.
                    sb.append("- **").append(name.isBlank() ? vid : name).append("** — `").append(vid).append("`");
                    if (!cat.isBlank()) sb.append(" [").append(cat).append("]");
                    if (!labels.isEmpty()) sb.append(" (").append(String.join(", ", labels)).append(")");
                    sb.append("\n");

                    idx = next;
                }

                // Separates an empty account ("No voices found.") from a filter that matched none
                // of the voices seen.
                if (kept == 0) {
                    return ToolResult.ok(count == 0 ? "No voices found."
                            : "No voices match category=" + category + " (of " + count + " total).");
                }
                log.info("elevenlabs.list_voices: {} of {} voices (filter={})", kept, count, category);
                return ToolResult.ok(kept + " voice(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list voices: " + e.getMessage());
            }
        }
    }

    // ── Tool: get_voice ───────────────────────────────────────────────────

    private class GetVoiceTool implements McpTool {
        @Override public String name() { return "elevenlabs.get_voice"; }
        @Override public String description() {
            return "Get detailed information about a voice by ID, including sample list (useful for the operator's voice-management UI).";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("voice_id", "string", "Voice ID to look up", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String voiceId = stringParam(params, "voice_id", "");
            // A blank ID is rejected before any request; otherwise the ID is appended to the path
            // as given.
            if (voiceId.isBlank()) return ToolResult.fail("voice_id is required");

            try {
                String json = apiGet("/voices/" + voiceId);
                String name = jsonString(json, "name");
                String desc = jsonString(json, "description");
                // Category and the two settings use jsonValue, so they come from the first
                // occurrence of each key anywhere in the reply.
                String cat = jsonValue(json, "category");
                String stability = jsonValue(json, "stability");
                String simBoost = jsonValue(json, "similarity_boost");

                ArrayList<String> labels = new ArrayList<>();
                // Same five label keys as list_voices; "description" may match the voice's own
                // description as well as a label.
                Matcher lm = Pattern.compile(
                        "\"(accent|gender|age|description|use case)\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                while (lm.find()) labels.add(lm.group(1) + ": " + lm.group(2));

                int sampleCount = 0;
                // Counts every sample_id occurrence in the reply as one sample.
                Matcher sm = Pattern.compile("\"sample_id\"\\s*:\\s*\"[^\"]+\"").matcher(json);
                while (sm.find()) sampleCount++;

                // Uses the voice ID as the heading when no name was read.
                StringBuilder sb = new StringBuilder("**").append(name.isBlank() ? voiceId : name).append("**\n\n");
                sb.append("**Voice ID**: `").append(voiceId).append("`\n");
                if (!cat.isBlank()) sb.append("**Category**: ").append(cat).append("\n");
                if (!desc.isBlank()) sb.append("**Description**: ").append(desc).append("\n");
                if (!labels.isEmpty()) sb.append("**Labels**: ").append(String.join(", ", labels)).append("\n");
                if (!stability.isBlank()) sb.append("**Stability**: ").append(stability).append("\n");
                if (!simBoost.isBlank()) sb.append("**Similarity boost**: ").append(simBoost).append("\n");
                sb.append("**Samples**: ").append(sampleCount).append("\n");

                log.info("elevenlabs.get_voice: {} ({}) samples={}", name, voiceId, sampleCount);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get voice: " + e.getMessage());
            }
        }
    }

    // ── Tool: get_usage ───────────────────────────────────────────────────

    private class GetUsageTool implements McpTool {
        @Override public String name() { return "elevenlabs.get_usage"; }
        @Override public String description() {
            return "Get subscription usage: character count, limit, tier, remaining quota.";
        }
        @Override
        public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                String json = apiGet("/user/subscription");
                // Each field is read from its first occurrence in the reply; a missing field gives
                // "" and its line is left out.
                String tier = jsonString(json, "tier");
                String charCount = jsonValue(json, "character_count");
                String charLimit = jsonValue(json, "character_limit");
                String voiceCount = jsonValue(json, "voice_count");
                String voiceLimit = jsonValue(json, "voice_limit");
                String resetUnix = jsonValue(json, "next_character_count_reset_unix");

                StringBuilder sb = new StringBuilder("**ElevenLabs Subscription Usage**\n\n");
                if (!tier.isBlank()) sb.append("**Tier**: ").append(tier).append("\n");
                if (!charCount.isBlank() && !charLimit.isBlank()) {
                    // A value that is not a whole number makes parseLong throw, and the catch
                    // below reports it as a failure.
                    long used = Long.parseLong(charCount);
                    long limit = Long.parseLong(charLimit);
                    // For example, used 12000 and limit 30000 print as "12,000 / 30,000 (40.0%)";
                    // a limit of 0 prints 0.0% instead of a NaN or infinite percentage.
                    sb.append("**Characters**: ").append(String.format("%,d / %,d (%.1f%%)", used, limit, limit > 0 ? used * 100.0 / limit : 0.0))
                            .append("\n");
                    // Goes negative when usage exceeds the limit.
                    sb.append("**Remaining**: ").append(String.format("%,d", limit - used)).append("\n");
                }
                if (!voiceCount.isBlank() && !voiceLimit.isBlank()) {
                    sb.append("**Custom voices**: ").append(voiceCount).append(" / ").append(voiceLimit).append("\n");
                }
                if (!resetUnix.isBlank()) {
                    // The reset time is treated as epoch seconds and printed in ISO-8601 UTC form.
                    sb.append("**Next reset**: ").append(Instant.ofEpochSecond(Long.parseLong(resetUnix))).append("\n");
                }

                log.info("elevenlabs.get_usage: tier={}, chars={}/{}", tier, charCount, charLimit);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get usage: " + e.getMessage());
            }
        }
    }

    // ── Tool: clone_voice ─────────────────────────────────────────────────
    //
    // POST /v1/voices/add — "Instant Voice Cloning" endpoint. Accepts 1–25
    // audio samples hosted at URLs we can fetch, builds a multipart form,
    // and returns a freshly-minted voice_id. The operator pastes that
    // voice_id into any voice template config (voice-customer-support-
    // agent, voice-sales-rep, math-tutor, etc.).

    private class CloneVoiceTool implements McpTool {
        @Override public String name() { return "elevenlabs.clone_voice"; }
        @Override public String description() {
            return "Clone a voice from 1-25 audio samples (Instant Voice Cloning). " +
                    "Each sample ≤ 11 MB, total ≤ 25 MB, formats: mp3 / wav / m4a / flac / ogg. " +
                    "Use clean recordings — single speaker, 30s-3min each, varied prosody, no background noise. " +
                    "Returns a `voice_id` to paste into any voice template's voiceId config field. " +
                    "The Pulse flow: a webhook source accepts the operator's sample upload, routes here, " +
                    "and the returned voice_id is appended to the template config.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string",
                            "Display name for the cloned voice, e.g. 'Marie Curie French Female' or 'My Boss'", true),
                    new ParameterDef("sample_urls", "array",
                            "Public URLs to 1-25 audio samples. Each ≤ 11 MB. Total ≤ 25 MB. Use clean recordings " +
                                    "with no background noise — single speaker, 30s-3min of speech each, varied prosody.",
                            true),
                    new ParameterDef("description", "string",
                            "Optional short description of the voice (helps the operator remember what they cloned).", false),
                    new ParameterDef("accent", "string", "Optional label, e.g. 'american', 'british', 'french'.", false),
                    new ParameterDef("age", "string", "Optional label, e.g. 'young', 'middle-aged', 'old'.", false),
                    new ParameterDef("gender", "string", "Optional label, e.g. 'male', 'female', 'non-binary'.", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Name is the only required text field; the other fields may be blank.
            String name = stringParam(params, "name", "");
            if (name.isBlank()) return ToolResult.fail("name is required");

            List<String> urls = asStringList(params.get("sample_urls"));
            // An absent, empty or unsupported sample_urls value fails before any download.
            if (urls.isEmpty()) return ToolResult.fail("sample_urls is required (1-25 audio URLs)");
            // More than 25 URLs are rejected before anything is fetched.
            if (urls.size() > SAMPLES_MAX) {
                return ToolResult.fail("Too many samples: " + urls.size() + " (ElevenLabs Instant Voice Cloning accepts at most " + SAMPLES_MAX + ")");
            }

            String description = stringParam(params, "description", "");
            String accent = stringParam(params, "accent", "");
            String age = stringParam(params, "age", "");
            String gender = stringParam(params, "gender", "");

            try {
                // Samples are downloaded one after another, and any failed download or cap breach
                // ends the call before anything is uploaded.
                ArrayList<FetchedSample> samples = new ArrayList<>(urls.size());
                long total = 0L;
                for (int i = 0; i < urls.size(); i++) {
                    FetchedSample s = fetchBytes(urls.get(i));
                    if (s.bytes().length > SAMPLE_PER_FILE_BYTES) {
                        return ToolResult.fail("Sample " + (i + 1) + " is " + s.bytes().length
                                + " bytes — exceeds the " + (SAMPLE_PER_FILE_BYTES / (1024 * 1024))
                                + " MB per-file ElevenLabs cap.");
                    }
                    total += s.bytes().length;
                    // The running total is checked after each sample, e.g. three 10 MB samples
                    // each pass the per-file cap, but the third brings the total to 30 MB and
                    // fails.
                    if (total > SAMPLE_MAX_BYTES) {
                        return ToolResult.fail("Total sample payload " + total + " bytes exceeds the " +
                                (SAMPLE_MAX_BYTES / (1024 * 1024)) + " MB ElevenLabs cap. Drop or trim samples.");
                    }
                    samples.add(s);
                }

                // The boundary is built from the current time in milliseconds; the same string
                // goes into the body and into the Content-Type header.
                String boundary = "----StreamFlowPulseBoundary" + System.currentTimeMillis();
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                // Name is always sent, description and labels only when they are set.
                fields.put("name", name);
                if (!description.isBlank()) fields.put("description", description);
                String labelsJson = buildLabelsJson(accent, age, gender);
                // The labels object is sent as a JSON string inside a single text part.
                if (!"{}".equals(labelsJson)) fields.put("labels", labelsJson);

                byte[] body = buildVoiceMultipart(boundary, samples, fields);
                String json = apiPostMultipart("/voices/add", body, boundary);

                // Tries the quoted form first, then the bare-token form.
                String voiceId = jsonString(json, "voice_id");
                if (voiceId.isBlank()) voiceId = jsonValue(json, "voice_id");
                if (voiceId.isBlank()) {
                    // A successful status with no readable voice_id is still reported as a
                    // failure, with the raw reply included.
                    return ToolResult.fail("Clone succeeded (HTTP 2xx) but no voice_id in response: " + json);
                }

                log.info("elevenlabs.clone_voice: name={} samples={} bytes={} → voice_id={}",
                        name, samples.size(), total, voiceId);
                return ToolResult.ok("Voice cloned successfully.\n\n" +
                        "**Name**: " + name + "\n" +
                        "**Voice ID**: `" + voiceId + "`\n" +
                        "**Samples uploaded**: " + samples.size() + "\n" +
                        "**Total audio**: " + total + " bytes\n\n" +
                        "Paste the Voice ID into any voice template's `voiceId` config field " +
                        "(voice-customer-support-agent, voice-sales-rep, math-tutor, etc.).");
            } catch (Exception e) {
                // Download, size, HTTP and lookup errors all end up here as one failure message.
                return ToolResult.fail("Clone failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: delete_voice ────────────────────────────────────────────────

    private class DeleteVoiceTool implements McpTool {
        @Override public String name() { return "elevenlabs.delete_voice"; }
        @Override public String description() {
            return "Delete a cloned voice by ID. Only voices in the 'cloned' / 'generated' category can be removed — built-in premade voices are not deletable.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("voice_id", "string", "Voice ID to delete", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String voiceId = stringParam(params, "voice_id", "");
            if (voiceId.isBlank()) return ToolResult.fail("voice_id is required");
            try {
                // The response body is ignored; any status below 400 counts as deleted.
                apiDelete("/voices/" + voiceId);
                log.info("elevenlabs.delete_voice: {}", voiceId);
                return ToolResult.ok("Voice deleted: `" + voiceId + "`\n\n**Status**: ok");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete voice: " + e.getMessage());
            }
        }
    }

    // ── Tool: edit_voice ──────────────────────────────────────────────────
    //
    // POST /v1/voices/{voice_id}/edit — body shape matches clone_voice
    // (multipart): new samples and name/description/labels in the same call.

    private class EditVoiceTool implements McpTool {
        @Override public String name() { return "elevenlabs.edit_voice"; }
        @Override public String description() {
            return "Edit an existing cloned voice — rename, change labels/description, or " +
                    "append additional samples to improve the clone. All fields except voice_id are optional; " +
                    "only the fields you set are updated. Same 1-25 / 11 MB / 25 MB sample limits as clone_voice.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("voice_id", "string", "Voice ID to edit", true),
                    new ParameterDef("name", "string", "New display name (optional)", false),
                    new ParameterDef("description", "string", "New description (optional)", false),
                    new ParameterDef("sample_urls", "array",
                            "Optional new audio samples to append. Same limits as clone_voice.", false),
                    new ParameterDef("accent", "string", "Optional new accent label", false),
                    new ParameterDef("age", "string", "Optional new age label", false),
                    new ParameterDef("gender", "string", "Optional new gender label", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String voiceId = stringParam(params, "voice_id", "");
            if (voiceId.isBlank()) return ToolResult.fail("voice_id is required");

            String name = stringParam(params, "name", "");
            String description = stringParam(params, "description", "");
            String accent = stringParam(params, "accent", "");
            String age = stringParam(params, "age", "");
            String gender = stringParam(params, "gender", "");

            // sample_urls is optional here, so an absent value gives an empty list and no files
            // parts are sent.
            List<String> urls = asStringList(params.get("sample_urls"));
            if (urls.size() > SAMPLES_MAX) {
                return ToolResult.fail("Too many samples: " + urls.size() + " (max " + SAMPLES_MAX + ")");
            }

            // At least one field must be set, so a request that would change nothing never reaches
            // the server.
            if (name.isBlank() && description.isBlank() && accent.isBlank()
                    && age.isBlank() && gender.isBlank() && urls.isEmpty()) {
                return ToolResult.fail(
                        "edit_voice needs at least one field to change (name, description, sample_urls, accent, age, or gender).");
            }

            try {
                ArrayList<FetchedSample> samples = new ArrayList<>(urls.size());
                long total = 0L;
                // Same download and cap checks as clone_voice; the total covers only the new
                // samples, not the ones the voice already has.
                for (int i = 0; i < urls.size(); i++) {
                    FetchedSample s = fetchBytes(urls.get(i));
                    if (s.bytes().length > SAMPLE_PER_FILE_BYTES) {
                        return ToolResult.fail("Sample " + (i + 1) + " is " + s.bytes().length +
                                " bytes — exceeds the " + (SAMPLE_PER_FILE_BYTES / (1024 * 1024)) + " MB per-file cap.");
                    }
                    total += s.bytes().length;
                    if (total > SAMPLE_MAX_BYTES) {
                        return ToolResult.fail("Total sample payload exceeds " + (SAMPLE_MAX_BYTES / (1024 * 1024)) + " MB cap.");
                    }
                    samples.add(s);
                }

                String boundary = "----StreamFlowPulseBoundary" + System.currentTimeMillis();
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                // Unlike clone_voice, name is sent only when given, so the server receives only
                // the fields being changed.
                if (!name.isBlank()) fields.put("name", name);
                if (!description.isBlank()) fields.put("description", description);
                String labelsJson = buildLabelsJson(accent, age, gender);
                if (!"{}".equals(labelsJson)) fields.put("labels", labelsJson);

                // With no new samples the body holds only text parts and the closing delimiter.
                byte[] body = buildVoiceMultipart(boundary, samples, fields);
                String json = apiPostMultipart("/voices/" + voiceId + "/edit", body, boundary);

                log.info("elevenlabs.edit_voice: {} (samples_added={})", voiceId, samples.size());
                // A non-blank server reply is echoed back as it stands; an empty reply is shown as
                // "Status: ok".
                return ToolResult.ok("Voice updated.\n\n" +
                        "**Voice ID**: `" + voiceId + "`\n" +
                        (samples.isEmpty() ? "" : "**Samples added**: " + samples.size() + "\n") +
                        (json.isBlank() ? "**Status**: ok" : "**Server response**: " + json));
            } catch (Exception e) {
                return ToolResult.fail("Failed to edit voice: " + e.getMessage());
            }
        }
    }

    // ── Tool: voice_settings ──────────────────────────────────────────────
    //
    // GET /v1/voices/{voice_id}/settings — non-destructive readback of the
    // stability, similarity_boost, style and use_speaker_boost settings.

    private class VoiceSettingsTool implements McpTool {
        @Override public String name() { return "elevenlabs.voice_settings"; }
        @Override public String description() {
            return "Read the per-voice generation parameters: stability, similarity_boost, style, use_speaker_boost. " +
                    "Use this to inspect what update_voice_settings will change.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("voice_id", "string", "Voice ID to inspect", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String voiceId = stringParam(params, "voice_id", "");
            if (voiceId.isBlank()) return ToolResult.fail("voice_id is required");

            try {
                // The settings are read from the voice's own settings endpoint, not from the
                // get_voice reply.
                String json = apiGet("/voices/" + voiceId + "/settings");
                // Each value is the first bare token after its key, e.g. true for
                // use_speaker_boost or 0.75 for similarity_boost.
                String stability = jsonValue(json, "stability");
                String simBoost = jsonValue(json, "similarity_boost");
                String style = jsonValue(json, "style");
                String speakerBoost = jsonValue(json, "use_speaker_boost");

                StringBuilder sb = new StringBuilder("**Voice settings for `").append(voiceId).append("`**\n\n");
                if (!stability.isBlank()) sb.append("**Stability**: ").append(stability).append("\n");
                if (!simBoost.isBlank()) sb.append("**Similarity boost**: ").append(simBoost).append("\n");
                if (!style.isBlank()) sb.append("**Style**: ").append(style).append("\n");
                if (!speakerBoost.isBlank()) sb.append("**Use speaker boost**: ").append(speakerBoost).append("\n");

                log.info("elevenlabs.voice_settings: {} stability={} simBoost={}", voiceId, stability, simBoost);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get voice settings: " + e.getMessage());
            }
        }
    }

    // ── Tool: update_voice_settings ───────────────────────────────────────
    //
    // POST /v1/voices/{voice_id}/settings/edit — JSON body with optional
    // stability / similarity_boost / style / use_speaker_boost overrides.

    private class UpdateVoiceSettingsTool implements McpTool {
        @Override public String name() { return "elevenlabs.update_voice_settings"; }
        @Override public String description() {
            return "Tune a cloned voice's generation parameters. " +
                    "`stability` (0.0-1.0): too low → tone drifts between sentences; too high → sounds robotic / monotone. " +
                    "0.5 is a safe default. " +
                    "`similarity_boost` (0.0-1.0): how close to the source samples — high values can over-emphasise " +
                    "sample artifacts. 0.75 is typical. " +
                    "`style` (0.0-1.0): style exaggeration (v2+ models only). " +
                    "`use_speaker_boost` (bool): extra clarity at small CPU cost.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("voice_id", "string", "Voice ID to update", true),
                    new ParameterDef("stability", "number", "0.0-1.0; lower → more expression, higher → more consistent", false),
                    new ParameterDef("similarity_boost", "number", "0.0-1.0; higher → closer to the source samples", false),
                    new ParameterDef("style", "number", "0.0-1.0; style exaggeration, v2+ models only (optional)", false),
                    new ParameterDef("use_speaker_boost", "boolean", "Extra clarity at small CPU cost (optional)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String voiceId = stringParam(params, "voice_id", "");
            if (voiceId.isBlank()) return ToolResult.fail("voice_id is required");

            // Number and boolean arguments arrive as objects and become strings through
            // String.valueOf in stringParam.
            String stability = stringParam(params, "stability", "");
            String simBoost = stringParam(params, "similarity_boost", "");
            String style = stringParam(params, "style", "");
            String speakerBoost = stringParam(params, "use_speaker_boost", "");

            // At least one setting is required, so an empty JSON object is never sent.
            if (stability.isBlank() && simBoost.isBlank() && style.isBlank() && speakerBoost.isBlank()) {
                return ToolResult.fail("update_voice_settings needs at least one of stability, similarity_boost, style, use_speaker_boost.");
            }

            ArrayList<String> jsonFields = new ArrayList<>();
            try {
                // parseUnit throws IllegalArgumentException for a bad value, which is returned as
                // a failure before any request is made.
                if (!stability.isBlank())     jsonFields.add("\"stability\":" + parseUnit("stability", stability));
                if (!simBoost.isBlank())      jsonFields.add("\"similarity_boost\":" + parseUnit("similarity_boost", simBoost));
                if (!style.isBlank())         jsonFields.add("\"style\":" + parseUnit("style", style));
                if (!speakerBoost.isBlank()) {
                    // Case-insensitive: "true", "1" and "yes" give true, and any other value, e.g.
                    // "on", gives false rather than an error.
                    String v = speakerBoost.trim().toLowerCase();
                    boolean b = v.equals("true") || v.equals("1") || v.equals("yes");
                    jsonFields.add("\"use_speaker_boost\":" + b);
                }
            } catch (IllegalArgumentException iae) {
                return ToolResult.fail(iae.getMessage());
            }

            // Only the settings that were supplied appear, e.g. stability "0.3" with
            // use_speaker_boost "yes" gives {"stability":0.3,"use_speaker_boost":true}.
            String body = "{" + String.join(",", jsonFields) + "}";
            try {
                apiPostJson("/voices/" + voiceId + "/settings/edit", body);
                // The body sent to the server is logged and echoed in the result so the caller can
                // see the exact change.
                log.info("elevenlabs.update_voice_settings: {} → {}", voiceId, body);
                return ToolResult.ok("Voice settings updated for `" + voiceId + "`.\n\n" +
                        "**Body sent**: " + body + "\n" +
                        "**Status**: ok");
            } catch (Exception e) {
                return ToolResult.fail("Failed to update voice settings: " + e.getMessage());
            }
        }

        /**
         * Accepts 0.0 through 1.0 inclusive, after trimming, and returns the parsed double, which
         * is printed in Java's double form, so "1" becomes 1.0 in the body.
         */
        private double parseUnit(String name, String raw) {
            double d;
            try { d = Double.parseDouble(raw.trim()); }
            catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(name + " must be a number 0.0-1.0 (got '" + raw + "')");
            }
            // Values outside the range are rejected here rather than left to the server, e.g.
            // "1.5" fails with "must be 0.0-1.0 (got 1.5)".
            if (d < 0.0 || d > 1.0) {
                throw new IllegalArgumentException(name + " must be 0.0-1.0 (got " + d + ")");
            }
            return d;
        }
    }
}
