/*
 * Sends a job application to an HTTP(S) endpoint as one blocking POST, exposed as a single MCP
 * tool. The plugin's initialize builds a shared HttpClient and raises the connected flag, and
 * shutdown clears both. Each call to the tool's execute reads and checks the url, payload,
 * headers, timeout and an optional CV file. It then hands them to the JSON builder when there is
 * no file and to the multipart builder when there is one. The request goes out on the shared
 * client, and the outcome becomes a JSON result envelope on a 2xx status or a failure message
 * otherwise.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JobApplyWebhookPlugin — MCP tool that POSTs a job application to a generic HTTP(S)
 * endpoint. Designed for the {@code job-matcher-auto-apply} workflow as the terminal
 * sink for ATS systems (Greenhouse Harvest API, Ashby, plain webhook consumers).
 *
 * <h3>Tool: {@code jobApply.submit_webhook}</h3>
 * <p>Inputs:
 * <ul>
 *   <li>{@code url} &mdash; full http(s) URL to POST to (required)</li>
 *   <li>{@code payload} &mdash; map of application fields to send (required). When
 *       {@code cvPath} is also supplied the payload is sent as
 *       {@code multipart/form-data} where each key becomes a form field; otherwise
 *       it is sent as {@code application/json}.</li>
 *   <li>{@code cvPath} &mdash; OS-native absolute path to a CV file (optional). When
 *       present the request becomes multipart and the file is uploaded under the
 *       {@code cv} field name.</li>
 *   <li>{@code headers} &mdash; extra HTTP headers (optional JSON object). Useful
 *       for API keys / bearer auth (e.g. {@code Authorization: Bearer &hellip;}).</li>
 *   <li>{@code timeoutMs} &mdash; request timeout (optional, default 30000,
 *       clamped to 120000).</li>
 * </ul>
 *
 * <p>Returns a JSON envelope:
 * <pre>{@code {
 *   "delivered": true,
 *   "status":    200,
 *   "durationMs": 412,
 *   "contentType": "multipart/form-data",
 *   "url": "https://...",
 *   "responseSnippet": "...first 2 KB of body..."
 * }}</pre>
 *
 * <p>Uses {@link java.net.http.HttpClient}.
 */
public final class JobApplyWebhookPlugin implements McpPlugin {

    private static final Logger       log     = LoggerFactory.getLogger(JobApplyWebhookPlugin.class);
    /**
     * Shared by every call: it writes the JSON body, the result envelope and nested multipart
     * values, and reads in the test helper.
     */
    private static final ObjectMapper MAPPER  = new ObjectMapper();

    /**
     * Used when timeoutMs is absent, not a Number, or not positive; MAX_TIMEOUT is the upper clamp
     * for any positive value.
     */
    private static final Duration DEFAULT_TIMEOUT    = Duration.ofSeconds(30);
    private static final Duration MAX_TIMEOUT        = Duration.ofMinutes(2);
    /** Maximum CV attachment size (25 MiB). */
    private static final long     MAX_ATTACHMENT_BYTES = 25L * 1024 * 1024;
    /** Cap the size of {@code responseSnippet} echoed back into the result map. */
    private static final int      RESPONSE_BODY_SNIPPET_MAX = 2048;

    /**
     * Built by initialize and set to null by shutdown; execute only reaches it after the connected
     * check passes.
     */
    private HttpClient client;
    /**
     * Volatile so that a change made by initialize or shutdown on one thread is seen by threads
     * running execute.
     */
    private volatile boolean connected;

    @Override public String pluginId()   { return "job-apply-webhook"; }
    @Override public String displayName() { return "Job Apply (HTTP webhook)"; }
    @Override public String description() {
        return "POSTs a job application to an HTTP webhook. Multipart/form-data when a CV path "
             + "is supplied, application/json otherwise. Used as the terminal sink of the "
             + "job-matcher-auto-apply template for ATS systems (Greenhouse Harvest, Ashby) or "
             + "generic company career-page endpoints.";
    }

    @Override public boolean isConnected() { return connected; }
    /**
     * There are no config fields, and initialize does not read its config map.
     */
    @Override public List<ConfigField> getConfigFields() { return List.of(); }

    @Override
    public void initialize(Map<String, String> config) {
        // The 10-second connect timeout applies to opening connections; the per-request timeout
        // chosen in execute covers the whole exchange. NORMAL redirect handling follows redirects
        // but not a downgrade from https to http.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.connected = true;
        log.info("JobApplyWebhook plugin initialised");
    }

    @Override public List<McpTool> getTools() { return List.of(new SubmitTool()); }
    /**
     * After this, connected is false, so any later execute fails at its first check instead of
     * touching the null client.
     */
    @Override public void shutdown()           { this.connected = false; this.client = null; }

    // ── Tool implementation ───────────────────────────────────────────────────
    private final class SubmitTool implements McpTool {

        @Override public String name() { return "jobApply.submit_webhook"; }

        @Override
        public String description() {
            return "POST an application to an HTTP(S) URL. When cvPath is set, sends "
                 + "multipart/form-data with the CV as a file part and every payload key as a "
                 + "form field. Otherwise sends the payload as application/json.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("url",       "string", "Full http(s) webhook URL", true),
                new ParameterDef("payload",   "object",
                        "Application fields to send. Keys become form fields (multipart) "
                        + "or the JSON body (json).", true),
                new ParameterDef("cvPath",    "string",
                        "Absolute path to the CV file. When present the request becomes multipart/form-data.", false),
                new ParameterDef("headers",   "object",
                        "Extra HTTP headers (e.g. {\"Authorization\": \"Bearer …\"}).", false),
                new ParameterDef("timeoutMs", "number",
                        "Request timeout in milliseconds (default 30000, max 120000)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Guards against use before initialize or after shutdown, both of which leave
            // connected false.
            if (!connected) return ToolResult.fail("JobApplyWebhook plugin not initialised");

            // ── url ────────────────────────────────────────────────────────
            String urlStr = asString(params.get("url"));
            // asString trims its input and maps null to empty, so a missing, null or
            // whitespace-only url all stop here.
            if (urlStr.isEmpty()) return ToolResult.fail("'url' is required");
            URI uri;
            try { uri = new URI(urlStr); }
            catch (URISyntaxException e) { return ToolResult.fail("Invalid url: " + e.getMessage()); }
            // A value with no scheme, such as "example.com/apply", parses as a relative URI with a
            // null scheme and is rejected. The comparison ignores case, so "HTTPS" is accepted.
            if (uri.getScheme() == null
                    || (!"http".equalsIgnoreCase(uri.getScheme())
                        && !"https".equalsIgnoreCase(uri.getScheme()))) {
                return ToolResult.fail("url must be http(s)");
            }

            // ── payload ────────────────────────────────────────────────────
            Object payloadObj = params.get("payload");
            if (payloadObj == null) return ToolResult.fail("'payload' is required");
            if (!(payloadObj instanceof Map<?, ?>)) {
                return ToolResult.fail("'payload' must be an object");
            }
            // Copies into an insertion-ordered map with String keys, dropping null keys. Keys that
            // stringify the same, such as 1 and "1", collapse into one entry and the later value
            // wins. Multipart fields are written in this order.
            Map<String, Object> payload = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) payloadObj).entrySet()) {
                if (e.getKey() != null) payload.put(String.valueOf(e.getKey()), e.getValue());
            }

            // ── headers ────────────────────────────────────────────────────
            Map<String, String> headers = new LinkedHashMap<>();
            Object headersObj = params.get("headers");
            // A headers value that is not a map is ignored without error, and entries with a null
            // key or value are skipped.
            if (headersObj instanceof Map<?, ?> hm) {
                for (Map.Entry<?, ?> e : hm.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) continue;
                    headers.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }

            // ── timeout ────────────────────────────────────────────────────
            Duration timeout = DEFAULT_TIMEOUT;
            Object tObj = params.get("timeoutMs");
            // longValue truncates fractions, so 1500.9 becomes 1500 ms and 500000 is clamped to
            // 120000 ms. A numeric string such as "5000" is not a Number and leaves the 30 s
            // default.
            if (tObj instanceof Number n) {
                long ms = n.longValue();
                if (ms > 0) timeout = Duration.ofMillis(Math.min(ms, MAX_TIMEOUT.toMillis()));
            }

            // ── CV attachment ──────────────────────────────────────────────
            String cvPathStr = asString(params.get("cvPath"));
            byte[] cvBytes = null;
            String cvFileName = null;
            String cvMime = null;
            // An empty or blank cvPath leaves cvBytes null, which later selects the JSON request.
            if (!cvPathStr.isEmpty()) {
                Path cvPath = Path.of(cvPathStr);
                // Rejects paths that do not exist and paths that are directories.
                if (!Files.isRegularFile(cvPath)) {
                    return ToolResult.fail("cvPath does not point to a readable file: " + cvPathStr);
                }
                try {
                    long size = Files.size(cvPath);
                    // The size is checked before reading, so an oversized file is never loaded
                    // into memory. With the 25 MiB cap the message reads "25 MB limit".
                    if (size > MAX_ATTACHMENT_BYTES) {
                        return ToolResult.fail("CV attachment exceeds "
                                + (MAX_ATTACHMENT_BYTES / (1024 * 1024)) + " MB limit (" + size + " bytes)");
                    }
                    cvBytes = Files.readAllBytes(cvPath);
                } catch (Exception e) {
                    return ToolResult.fail("Failed to read cvPath: " + e.getMessage());
                }
                cvFileName = cvPath.getFileName().toString();
                // The MIME type comes from the file name alone; the file contents are not
                // inspected.
                cvMime = JobApplyEmailPlugin.guessMimeType(cvFileName);
            }

            try {
                // The timer starts before the body is built, so durationMs also covers multipart
                // assembly and not only network time.
                long start = System.nanoTime();
                HttpRequest req;
                if (cvBytes != null) {
                    req = buildMultipartRequest(uri, payload, headers, timeout, cvFileName, cvMime, cvBytes);
                } else {
                    req = buildJsonRequest(uri, payload, headers, timeout);
                }
                // Blocks until the full response body has been read into a String or the request
                // timeout expires.
                var resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Whole milliseconds, truncated; for example, 412,345,678 ns gives 412.
                long durationMs = (System.nanoTime() - start) / 1_000_000L;
                int status = resp.statusCode();
                String body = resp.body();
                // Only a final status from 200 to 299 counts as delivered; redirects have already
                // been followed by the client.
                boolean ok = status >= 200 && status < 300;

                Map<String, Object> result = new LinkedHashMap<>();
                result.put("delivered", ok);
                result.put("status", status);
                result.put("durationMs", durationMs);
                result.put("contentType",
                        cvBytes != null ? "multipart/form-data" : "application/json");
                // attachmentName is present only for multipart sends, since cvFileName stays null
                // otherwise.
                if (cvFileName != null) result.put("attachmentName", cvFileName);
                result.put("url", urlStr);
                result.put("responseSnippet", snippet(body));

                log.info("jobApply.submit_webhook: url={} status={} duration={}ms",
                        urlStr, status, durationMs);

                // On a non-2xx status the result map is built and the call is logged, but the
                // caller only receives the status and body snippet inside the failure message.
                if (!ok) {
                    String err = "HTTP " + status + ": " + snippet(body);
                    return ToolResult.fail(err);
                }
                return ToolResult.ok(MAPPER.writeValueAsString(result));

            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag, which catching InterruptedException
                // clears, so code further up can still see the interruption.
                Thread.currentThread().interrupt();
                return ToolResult.fail("Request interrupted");
            } catch (Exception e) {
                log.warn("jobApply.submit_webhook failed url={}: {}", urlStr, e.getMessage());
                return ToolResult.fail("HTTP send failed: " + e.getMessage());
            }
        }
    }

    // ── HTTP request builders ─────────────────────────────────────────────────
    private HttpRequest buildJsonRequest(URI uri,
                                          Map<String, Object> payload,
                                          Map<String, String> headers,
                                          Duration timeout) throws Exception {
        // The whole payload map becomes one JSON object, with nested values kept as nested JSON.
        byte[] body = MAPPER.writeValueAsBytes(payload);
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(timeout)
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Accept", "application/json, */*")
                .header("User-Agent", "StreamFlow-Pulse/1.0")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // Caller headers are applied after the defaults. Builder.header adds a value rather than
        // replacing one, so a caller's Accept becomes a second Accept value.
        applyCallerHeaders(b, headers);
        return b.build();
    }

    private HttpRequest buildMultipartRequest(URI uri,
                                               Map<String, Object> payload,
                                               Map<String, String> headers,
                                               Duration timeout,
                                               String fileName,
                                               String mime,
                                               byte[] fileBytes) throws Exception {
        // A random UUID with its dashes removed gives a 32-hex-character boundary that is
        // different on every request.
        String boundary = "----StreamFlow" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // Form fields — values coerced to strings. JSON-serialise nested structures
        // so the receiving backend can parse them back into objects if it wants to.
        for (Map.Entry<String, Object> e : payload.entrySet()) {
            // Each payload entry becomes one text part, in the payload map's insertion order.
            String name = e.getKey();
            String value = stringifyFormValue(e.getValue());
            appendFormField(buf, boundary, name, value);
        }

        // CV file part — uploaded under the stable "cv" field name so receivers can
        // rely on a fixed contract regardless of the user's file name.
        appendFilePart(buf, boundary, "cv", fileName, mime, fileBytes);

        // Closing boundary
        buf.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        // Unlike the JSON request, no Accept header is set here; the Content-Type must carry the
        // same boundary that separates the parts in the body.
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(timeout)
                .header("Content-Type",
                        "multipart/form-data; boundary=" + boundary)
                .header("User-Agent", "StreamFlow-Pulse/1.0")
                .POST(HttpRequest.BodyPublishers.ofByteArray(buf.toByteArray()));
        applyCallerHeaders(b, headers);
        return b.build();
    }

    /**
     * Writes one part: the boundary line, a Content-Disposition header with the field name, a
     * text/plain UTF-8 Content-Type, a blank line, the value, then CRLF before the next boundary.
     */
    private static void appendFormField(ByteArrayOutputStream buf, String boundary,
                                         String name, String value) throws Exception {
        buf.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        buf.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n")
                .getBytes(StandardCharsets.UTF_8));
        buf.write(("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        buf.write(value.getBytes(StandardCharsets.UTF_8));
        buf.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same layout as a text part, with a filename attribute and the given MIME type; the raw file
     * bytes are written unencoded.
     */
    private static void appendFilePart(ByteArrayOutputStream buf, String boundary,
                                        String fieldName, String fileName, String mime,
                                        byte[] bytes) throws Exception {
        buf.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        buf.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        buf.write(("Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        buf.write(bytes);
        buf.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Header names are matched case-insensitively after lowering with Locale.ROOT, so
     * "Content-Type" and "CONTENT-TYPE" are both skipped and the builder's own framing headers
     * stay in place.
     */
    private static void applyCallerHeaders(HttpRequest.Builder b, Map<String, String> headers) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String n = e.getKey();
            if (n == null || n.isBlank()) continue;
            // Block callers from overriding the multipart/json content envelope or
            // disabling body framing — everything else is fair game.
            String lower = n.toLowerCase(Locale.ROOT);
            if (lower.equals("content-type") || lower.equals("content-length")
                    || lower.equals("host") || lower.equals("connection")) continue;
            // A null value is sent as an empty header value; execute has already skipped null
            // values, so this only matters for other callers.
            b.header(n, e.getValue() == null ? "" : e.getValue());
        }
    }

    /** Coerce a payload value to a form-field string. Strings pass through as-is;
     *  other scalars use {@link String#valueOf}; nested structures are JSON-encoded. */
    private static String stringifyFormValue(Object value) {
        // A null value still yields a form field, with an empty body, so the key is not lost.
        if (value == null) return "";
        if (value instanceof String s) return s;
        // For example, 3.5 becomes "3.5" and true becomes "true". A nested map such as {a=1} is
        // JSON-encoded to {"a":1}, and anything Jackson cannot write falls back to toString.
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        try { return MAPPER.writeValueAsString(value); }
        catch (Exception e) { return String.valueOf(value); }
    }

    /**
     * Length is counted in UTF-16 chars, so a 5000-char body yields its first 2048 chars plus the
     * truncation marker. A null body yields an empty string.
     */
    private static String snippet(String body) {
        if (body == null) return "";
        if (body.length() <= RESPONSE_BODY_SNIPPET_MAX) return body;
        return body.substring(0, RESPONSE_BODY_SNIPPET_MAX) + "… [truncated]";
    }

    private static String asString(Object v) {
        // Both null and whitespace-only input become "", which is how execute tells "not supplied"
        // apart from a value.
        return v == null ? "" : String.valueOf(v).trim();
    }

    /** Parses a JSON object string into a map; test helper. */
    static Map<String, Object> parseJsonForTest(String s) throws Exception {
        // The anonymous TypeReference keeps the generic Map<String, Object> type so Jackson builds
        // a map rather than failing on the raw type.
        return MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {});
    }
}
