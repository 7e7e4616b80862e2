/*
 * Exposes three read-only Google Meet tools that list conference records, list a conference's
 * recordings, and return the Drive export details of those recordings. initialize must run first:
 * it reads the OAuth client credentials, optionally redirects the API and token endpoints, builds
 * the HttpClient and fetches the first access token. Each tool then calls get(), which attaches a
 * bearer token from token(), refreshing it when it is near expiry or rejected with 401. The token
 * and its expiry time are shared by all tools. JSON replies are read with a regex field extractor
 * rather than a parser.
 */
package com.cydato.pulse.mcp;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Meet plugin — enumerates Meet conference records and their
 * recordings via the Meet REST API v2, using the standard Google OAuth2
 * refresh-token flow (stdlib HttpClient + a hand-rolled JSON extractor).
 *
 * <p>The download tool returns the recording metadata ({@code exportUri} /
 * {@code file}) so the caller can fetch the file from Google Drive.
 *
 * <p>This plugin is read-only.
 */
public final class GoogleMeetPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GoogleMeetPlugin.class);
    /**
     * Used both as the client's connect timeout and as the per-request timeout for token and API
     * calls.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_API = "https://meet.googleapis.com/v2";
    private static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";

    /**
     * Null until initialize builds it and again after shutdown; isConnected relies on that.
     */
    private HttpClient http;
    private String apiBase = DEFAULT_API;
    private String tokenUrl = DEFAULT_TOKEN_URL;
    private String clientId;
    private String clientSecret;
    private String refreshToken;
    /**
     * Volatile so tool calls on other threads see a token written by the synchronized refresh
     * without taking the lock.
     */
    private volatile String accessToken;
    /**
     * Epoch milliseconds after which token() forces a refresh; set one minute before the real
     * expiry.
     */
    private volatile long tokenExpiresAt;

    @Override public String pluginId() { return "google_meet"; }
    @Override public String displayName() { return "Google Meet"; }
    @Override public String description() {
        return "List Google Meet conference records and retrieve their recordings "
                + "(Drive export URIs) via the Meet REST API v2. Used by meeting-intelligence "
                + "pipelines to pull a Meet recording for transcription.";
    }
    @Override public boolean isConnected() { return http != null && refreshToken != null && !refreshToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("clientId", "OAuth2 Client ID",
                        "Google Cloud Console → APIs & Services → Credentials",
                        "https://console.cloud.google.com/apis/credentials"),
                ConfigField.password("clientSecret", "OAuth2 Client Secret",
                        "https://console.cloud.google.com/apis/credentials"),
                ConfigField.password("refreshToken", "OAuth2 Refresh Token",
                        "https://developers.google.com/identity/protocols/oauth2"),
                new ConfigField("apiBaseUrl", "API base URL (optional — testing / proxies)", "text", false, DEFAULT_API));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys become empty strings so the single blank check below covers both absent and
        // blank values.
        clientId = config.getOrDefault("clientId", "");
        clientSecret = config.getOrDefault("clientSecret", "");
        refreshToken = config.getOrDefault("refreshToken", "");
        if (clientId.isBlank() || clientSecret.isBlank() || refreshToken.isBlank())
            throw new IllegalArgumentException("Google Meet requires clientId, clientSecret, and refreshToken from a Google Cloud OAuth client.");
        String override = config.getOrDefault("apiBaseUrl", "").trim();
        if (!override.isBlank()) {
            apiBase = override.replaceAll("/+$", "");
            // Token endpoint sits at /token on the same host as the overridden API
            int slash = apiBase.indexOf('/', apiBase.indexOf("://") + 3);
            String host = slash < 0 ? apiBase : apiBase.substring(0, slash);
            tokenUrl = host + "/token";
        }
        // The client must exist before refreshAccessToken, which sends through it. An invalid
        // credential therefore makes initialize throw instead of failing later on the first tool
        // call.
        http = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        refreshAccessToken();
        log.info("Google Meet plugin initialized");
    }

    @Override public List<McpTool> getTools() {
        return List.of(new ListConferencesTool(), new ListRecordingsTool(), new DownloadRecordingTool());
    }

    @Override public void shutdown() { http = null; accessToken = null; log.info("Google Meet plugin shut down"); }

    // ── OAuth2 ─────────────────────────────────────────────────

    private synchronized void refreshAccessToken() throws Exception {
        // Each credential is URL-encoded so characters such as '&' or '=' in a secret cannot break
        // the form body.
        String body = "client_id=" + enc(clientId)
                + "&client_secret=" + enc(clientSecret)
                + "&refresh_token=" + enc(refreshToken)
                + "&grant_type=refresh_token";
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(tokenUrl))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 aborts with the server's body in the message; no token fields
        // are changed in that case.
        if (res.statusCode() != 200) throw new RuntimeException("Google token refresh failed: " + res.body());
        accessToken = extractJson(res.body(), "access_token");
        String expiresIn = extractJson(res.body(), "expires_in");
        // With "expires_in": 3600 the token is treated as expired after 3,600,000 − 60,000 =
        // 3,540,000 ms. A missing value defaults to 3600 seconds.
        tokenExpiresAt = System.currentTimeMillis() + (expiresIn.isBlank() ? 3600 : Long.parseLong(expiresIn)) * 1000L - 60_000L;
    }

    private String token() throws Exception {
        // A null token covers the state after shutdown or before any refresh; the time check
        // triggers the early refresh set above.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) refreshAccessToken();
        return accessToken;
    }

    private String get(String path) throws Exception {
        // Absolute URLs are used as given; anything else is treated as a path under apiBase.
        String url = path.startsWith("http") ? path : apiBase + path;
        HttpResponse<String> res = getOnce(url);
        // A 401 forces one refresh and one retry even when the cached token had not reached its
        // expiry. A second 401 falls through to the error below.
        if (res.statusCode() == 401) { refreshAccessToken(); res = getOnce(url); }
        if (res.statusCode() >= 400) throw new RuntimeException("Meet API error " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    private HttpResponse<String> getOnce(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + token()).timeout(TIMEOUT).GET().build();
        return http.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String extractJson(String json, String field) {
        // Finds the first occurrence of the key anywhere in the text, at any nesting depth. The
        // value is either a quoted string, kept raw with escapes intact, or a bare token ending at
        // a comma, brace, bracket or whitespace. For {"expires_in": 3599}, group 2 is "3599".
        Matcher m = Pattern
                .compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^\",}\\]\\s]+))")
                .matcher(json);
        if (!m.find()) return "";
        // Group 1 holds a quoted value and group 2 a bare one, such as a number, true or null. A
        // key that is not found yields an empty string, never null.
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key); if (v == null) return "";
        // A literal "null" string is treated like a missing value, and the result is trimmed.
        String s = v.toString(); return (s.isBlank() || "null".equals(s)) ? "" : s.trim();
    }

    /** Meet resource names are {@code conferenceRecords/…} / {@code recordings/…}; take the last segment. */
    private static String shortId(String raw) {
        int i = raw.lastIndexOf('/');
        return i < 0 ? raw : raw.substring(i + 1);
    }

    // ── Tools ──────────────────────────────────────────────────

    private class ListConferencesTool implements McpTool {
        @Override public String name() { return "google_meet.list_conference_records"; }
        @Override public String description() {
            return "List recent Google Meet conference records. Returns each conference's id and start time "
                    + "— feed an id to list_recordings / download_recording.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("page_size", "number", "Max records (default 25)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Only numeric values are honoured; a string such as "10" or a missing value falls
            // back to 25.
            int pageSize = params.get("page_size") instanceof Number n ? n.intValue() : 25;
            try {
                String json = get("/conferenceRecords?pageSize=" + pageSize);
                List<String> recs = OutlookPlugin.splitObjects(json);
                if (recs.isEmpty()) return ToolResult.ok("No conference records found.");
                // The header counts every object returned by splitObjects, including any skipped
                // below for lacking a name.
                StringBuilder sb = new StringBuilder(recs.size() + " conference record(s):\n\n");
                for (String r : recs) {
                    // A resource name such as "conferenceRecords/abc" is shown as the id "abc";
                    // objects without a name are left out of the list.
                    String nm = extractJson(r, "name"); if (nm.isBlank()) continue;
                    sb.append("- id: `").append(shortId(nm)).append("`");
                    String st = extractJson(r, "startTime");
                    if (!st.isBlank()) sb.append(" — ").append(st);
                    sb.append("\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to list conference records: " + e.getMessage()); }
        }
    }

    private class ListRecordingsTool implements McpTool {
        @Override public String name() { return "google_meet.list_recordings"; }
        @Override public String description() { return "List the recordings of one Meet conference record. Returns recording ids and state."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("conference_record", "string", "Conference record id (from list_conference_records)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String cr = str(params, "conference_record");
            if (cr.isEmpty()) return ToolResult.fail("conference_record is required");
            try {
                // shortId accepts either a bare id or a full "conferenceRecords/…" name; encoding
                // then keeps the id a single path segment.
                String json = get("/conferenceRecords/" + enc(shortId(cr)) + "/recordings");
                List<String> recs = OutlookPlugin.splitObjects(json);
                if (recs.isEmpty()) return ToolResult.ok("No recordings for this conference.");
                StringBuilder sb = new StringBuilder(recs.size() + " recording(s):\n\n");
                for (String r : recs) {
                    // Unlike the conference listing, objects without a name are not skipped; they
                    // are printed with an empty id.
                    sb.append("- id: `").append(shortId(extractJson(r, "name"))).append("`");
                    String state = extractJson(r, "state");
                    if (!state.isBlank()) sb.append(" (").append(state).append(")");
                    sb.append("\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to list recordings: " + e.getMessage()); }
        }
    }

    private class DownloadRecordingTool implements McpTool {
        @Override public String name() { return "google_meet.download_recording"; }
        @Override public String description() {
            return "Get the Drive export URIs of a Meet conference's recordings (the pipeline fetches the file from Drive).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("conference_record", "string", "Conference record id (from list_conference_records)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String cr = str(params, "conference_record");
            if (cr.isEmpty()) return ToolResult.fail("conference_record is required");
            try {
                String json = get("/conferenceRecords/" + enc(shortId(cr)) + "/recordings");
                List<String> recs = OutlookPlugin.splitObjects(json);
                List<Map<String, Object>> out = new ArrayList<>();
                for (String r : recs) {
                    String exportUri = extractJson(r, "exportUri");
                    String fileId = extractJson(r, "file");
                    // Only recordings with at least one of the two fields are reported; the others
                    // are dropped silently.
                    if (exportUri.isBlank() && fileId.isBlank()) continue;
                    // LinkedHashMap keeps recordingId first in the serialised JSON.
                    Map<String, Object> rec = new LinkedHashMap<>();
                    rec.put("recordingId", shortId(extractJson(r, "name")));
                    if (!exportUri.isBlank()) rec.put("exportUri", exportUri);
                    if (!fileId.isBlank()) rec.put("driveFileId", fileId);
                    out.add(rec);
                }
                if (out.isEmpty()) return ToolResult.ok("No downloadable recordings for this conference.");
                log.info("google_meet.download_recording: conference={} recordings={}", cr, out.size());
                // The success result is a JSON array of these maps, not prose, so a pipeline can
                // read the export URI or Drive file id directly.
                return ToolResult.ok(new ObjectMapper().writeValueAsString(out));
            } catch (Exception e) { return ToolResult.fail("Failed to resolve recording: " + e.getMessage()); }
        }
    }
}
