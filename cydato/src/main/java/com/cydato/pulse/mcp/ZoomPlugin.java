/*
 * Connects an MCP host to the Zoom REST API through three tools: schedule a meeting, list cloud
 * recordings, and resolve a meeting's recording files to download URLs. initialize checks the
 * credentials, builds the HTTP client and fetches a first OAuth token, so the tools work only
 * after it succeeds. Each tool call goes through send and sendOnce. These attach a bearer token
 * from token(), refresh it on expiry or on a 401, and turn any status of 400 or more into an
 * exception that the tool reports as a failed result. Request bodies are built by string
 * concatenation with esc, and responses are read with the regex-based extractJson.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zoom MCP plugin. Authenticates with a Server-to-Server OAuth app
 * (account_credentials grant) and drives the Zoom REST API:
 *  <ul>
 *   <li>{@code zoom.create_meeting}     — POST /users/me/meetings</li>
 *   <li>{@code zoom.list_recordings}    — GET /users/me/recordings (date window)</li>
 *   <li>{@code zoom.download_recording} — GET /meetings/{id}/recordings → file URLs</li>
 *  </ul>
 *
 * The download tool returns the recording file URLs rather than their bytes;
 * the caller appends {@code ?access_token=} to fetch them.
 *
 * Config: accountId, clientId, clientSecret (Zoom S2S OAuth app),
 * optional apiBaseUrl override (default https://api.zoom.us/v2); the token
 * URL is then derived from the override's host.
 */
public final class ZoomPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ZoomPlugin.class);
    /**
     * Serves as the client's connect timeout and as the timeout of every request, including the
     * token request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_API = "https://api.zoom.us/v2";
    private static final String DEFAULT_TOKEN_URL = "https://zoom.us/oauth/token";

    /**
     * Null until initialize and again after shutdown; isConnected and every request depend on it.
     */
    private HttpClient http;
    private String accountId, clientId, clientSecret;
    /**
     * Written only inside the synchronized refreshToken but read without the lock in token(), so
     * volatile makes a new token visible to other threads.
     */
    private volatile String accessToken;
    /**
     * Epoch milliseconds after which token() refreshes; set one minute before the expiry the
     * server reports.
     */
    private volatile long tokenExpiresAt;
    private String apiBase = DEFAULT_API;
    private String tokenUrl = DEFAULT_TOKEN_URL;

    @Override public String pluginId() { return "zoom"; }
    @Override public String displayName() { return "Zoom"; }

    @Override
    public String description() {
        return "Create Zoom meetings and retrieve cloud recordings via the Zoom REST API. "
                + "Used by meeting-intelligence and voice pipelines to schedule a meeting and "
                + "pull its recording for transcription.";
    }

    /**
     * True only between a successful initialize and shutdown, because initialize obtains the token
     * last and shutdown clears both fields.
     */
    @Override
    public boolean isConnected() { return http != null && accessToken != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("accountId", "Account ID",
                        "Zoom Server-to-Server OAuth app → Account ID",
                        "https://developers.zoom.us/docs/internal-apps/s2s-oauth/"),
                ConfigField.text("clientId", "Client ID",
                        "Zoom S2S OAuth app → Client ID",
                        "https://developers.zoom.us/docs/internal-apps/s2s-oauth/"),
                ConfigField.password("clientSecret", "Client Secret",
                        "https://developers.zoom.us/docs/internal-apps/s2s-oauth/"),
                new ConfigField("apiBaseUrl", "API base URL (optional — testing / proxies)",
                        "text", false, "https://api.zoom.us/v2")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.accountId = config.getOrDefault("accountId", "");
        this.clientId = config.getOrDefault("clientId", "");
        this.clientSecret = config.getOrDefault("clientSecret", "");
        // Missing keys become empty strings via getOrDefault, so absent and blank values are
        // rejected alike, before any network call is made.
        if (accountId.isBlank() || clientId.isBlank() || clientSecret.isBlank()) {
            throw new IllegalArgumentException(
                    "Zoom requires accountId, clientId, and clientSecret from a Server-to-Server OAuth app.");
        }
        String override = config.getOrDefault("apiBaseUrl", "").trim();
        if (!override.isBlank()) {
            // Trailing slashes are stripped so that paths such as "/users/me/meetings" join with a
            // single slash.
            apiBase = override.replaceAll("/+$", "");
            // Derive the token URL from the override's host.
            int slash = apiBase.indexOf("/", apiBase.indexOf("://") + 3);
            String host = slash < 0 ? apiBase : apiBase.substring(0, slash);
            tokenUrl = host + "/oauth/token";
        }
        this.http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Fetching the token here makes bad credentials fail initialize with an exception instead
        // of failing at the first tool call.
        refreshToken();
        log.info("Zoom plugin initialized (account: {})", accountId);
    }

    @Override
    public List<McpTool> getTools() {
        // Each call creates fresh tool objects; as inner classes they share this plugin's client
        // and token state.
        return List.of(new CreateMeetingTool(), new ListRecordingsTool(), new DownloadRecordingTool());
    }

    @Override
    public void shutdown() {
        // Clearing both fields makes isConnected report false.
        http = null;
        accessToken = null;
        log.info("Zoom plugin shut down");
    }

    // ─── OAuth (account_credentials) ─────────────────────────────────

    private synchronized void refreshToken() throws Exception {
        // The client id and secret are sent as HTTP Basic credentials, the Base64 of
        // "clientId:clientSecret". The grant type and the URL-encoded account id travel in the
        // query string, and the POST has no body.
        String basic = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        String url = tokenUrl + "?grant_type=account_credentials&account_id="
                + enc(accountId);
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) {
            // Any non-200 reply aborts with the response body in the message; during initialize
            // this exception propagates out of initialize.
            throw new RuntimeException("Zoom token request failed: " + res.body());
        }
        this.accessToken = extractJson(res.body(), "access_token");
        String expiresIn = extractJson(res.body(), "expires_in");
        // A missing expires_in falls back to one hour. Example: expires_in 3600 gives now +
        // 3,600,000 − 60,000 ms, so the token is renewed after 59 minutes, leaving a minute of
        // slack.
        long ttl = expiresIn.isBlank() ? 3600 : Long.parseLong(expiresIn);
        this.tokenExpiresAt = System.currentTimeMillis() + (ttl * 1000) - 60_000;
    }

    private String token() throws Exception {
        // Lazily refreshes on first use or once the expiry mark has passed; sendOnce calls it
        // while building every API request.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) refreshToken();
        return accessToken;
    }

    private String get(String path) throws Exception { return send("GET", path, null); }

    private String send(String method, String path, String jsonBody) throws Exception {
        HttpResponse<String> res = sendOnce(method, path, jsonBody);
        // A 401 triggers exactly one forced refresh and one retry; a second 401 falls through to
        // the error check below.
        if (res.statusCode() == 401) {
            refreshToken();
            res = sendOnce(method, path, jsonBody);
        }
        // Any 4xx or 5xx becomes a RuntimeException carrying the status and body, which each tool
        // catches and reports as a failed result.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Zoom API error " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    private HttpResponse<String> sendOnce(String method, String path, String jsonBody)
            throws Exception {
        // A path that already starts with "http" is used as an absolute URL; anything else is
        // appended to apiBase.
        String url = path.startsWith("http") ? path : apiBase + path;
        HttpRequest.Builder b = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + token())
                .timeout(TIMEOUT);
        // Content-Type is set only when there is a body; GET and other body-less calls send an
        // empty publisher.
        if (jsonBody != null) b.header("Content-Type", "application/json");
        b.method(method, jsonBody == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(jsonBody));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) {
        // Uses form-style query encoding, so a space becomes "+" and "/" becomes %2F; it is
        // applied to query values and to the meeting id path segment.
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String extractJson(String json, String field) {
        // Matches the first occurrence of "field": followed either by a quoted string, whose
        // escape sequences are kept as written, or by a bare token ending at a quote, comma,
        // brace, bracket or whitespace. For "id":123, group 2 gives "123"; for "topic":"Q3", group
        // 1 gives "Q3". Nesting is ignored, so the first match anywhere in the text wins.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "\"" + java.util.regex.Pattern.quote(field)
                        + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^\",}\\]\\s]+))")
                .matcher(json);
        // An absent field yields an empty string, never null, which callers test with isEmpty or
        // isBlank.
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String esc(String s) {
        // Backslashes are doubled first, so the backslashes added for quotes and control
        // characters are not doubled again; a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    // ─── Tools ───────────────────────────────────────────────────────

    private class CreateMeetingTool implements McpTool {
        @Override public String name() { return "zoom.create_meeting"; }
        @Override public String description() {
            return "Schedule a Zoom meeting for the authenticated user. start_time is ISO-8601 "
                    + "(e.g. 2026-06-10T14:00:00Z). Returns the join URL and meeting id.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic", "string", "Meeting topic", true),
                    new ParameterDef("start_time", "string", "Start time (ISO-8601)", false),
                    new ParameterDef("duration", "number", "Duration in minutes (default 60)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String topic = str(params, "topic");
            if (topic.isEmpty()) return ToolResult.fail("topic is required");
            String start = str(params, "start_time");
            // Only a Number is accepted, and it is truncated, so 45.9 gives 45, while the string
            // "45" or a missing value gives the default of 60.
            int duration = params.get("duration") instanceof Number n ? n.intValue() : 60;
            try {
                // For topic "Sync", no start time and duration 30, the body is
                // {"topic":"Sync","type":2,"duration":30}; start_time is added only when it is
                // given.
                StringBuilder body = new StringBuilder(
                        "{\"topic\":\"" + esc(topic) + "\",\"type\":2,\"duration\":" + duration);
                if (!start.isEmpty()) body.append(",\"start_time\":\"").append(esc(start)).append("\"");
                body.append("}");
                String json = send("POST", "/users/me/meetings", body.toString());
                String joinUrl = extractJson(json, "join_url");
                // Takes the first "id" found anywhere in the response text.
                String id = extractJson(json, "id");
                log.info("zoom.create_meeting: '{}' → {}", topic, id);
                return ToolResult.ok("Meeting **" + topic + "** created.\nJoin URL: " + joinUrl
                        + "\nID: `" + id + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create meeting: " + e.getMessage());
            }
        }
    }

    private class ListRecordingsTool implements McpTool {
        @Override public String name() { return "zoom.list_recordings"; }
        @Override public String description() {
            return "List the authenticated user's Zoom cloud recordings in a date window. "
                    + "Returns meeting topics, ids, and start times.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("from", "string", "Start date YYYY-MM-DD (default: last 30 days)", false),
                    new ParameterDef("to", "string", "End date YYYY-MM-DD", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String from = str(params, "from");
            String to = str(params, "to");
            try {
                // At most 30 recordings are requested; from and to are appended only when
                // supplied, so without them the query carries no date range.
                StringBuilder path = new StringBuilder("/users/me/recordings?page_size=30");
                if (!from.isEmpty()) path.append("&from=").append(enc(from));
                if (!to.isEmpty()) path.append("&to=").append(enc(to));
                String json = get(path.toString());
                List<String> meetings = OutlookPlugin.splitObjects(json);
                if (meetings.isEmpty()) return ToolResult.ok("No recordings in this window.");
                StringBuilder sb = new StringBuilder(meetings.size() + " recorded meeting(s):\n\n");
                for (String m : meetings) {
                    String topic = extractJson(m, "topic");
                    // Objects with no topic are left out of the listing.
                    if (topic.isBlank()) continue;
                    sb.append("- **").append(topic).append("**")
                            .append("\n   meeting id: `").append(extractJson(m, "id")).append("`");
                    String st = extractJson(m, "start_time");
                    // The start time is appended only when the object has one.
                    if (!st.isBlank()) sb.append(" — ").append(st);
                    sb.append("\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list recordings: " + e.getMessage());
            }
        }
    }

    private class DownloadRecordingTool implements McpTool {
        @Override public String name() { return "zoom.download_recording"; }
        @Override public String description() {
            return "Get the download URLs of a meeting's recording files (the pipeline fetches "
                    + "the bytes from those URLs, appending ?access_token= for auth).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("meeting_id", "string",
                    "Meeting id (numeric) or UUID from list_recordings", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String meetingId = str(params, "meeting_id");
            if (meetingId.isEmpty()) return ToolResult.fail("meeting_id is required");
            try {
                // The id is URL-encoded as a single path segment, so a UUID containing a slash
                // cannot split the path.
                String json = get("/meetings/" + enc(meetingId) + "/recordings");
                List<String> files = OutlookPlugin.splitObjects(json);
                List<Map<String, Object>> out = new ArrayList<>();
                for (String f : files) {
                    String dl = extractJson(f, "download_url");
                    // Objects without a download_url are skipped, so only files that can actually
                    // be fetched are reported.
                    if (dl.isBlank()) continue;
                    // LinkedHashMap keeps the keys fileId, fileType and downloadUrl in that order
                    // in the serialized output.
                    Map<String, Object> rec = new LinkedHashMap<>();
                    rec.put("fileId", extractJson(f, "id"));
                    rec.put("fileType", extractJson(f, "file_type"));
                    rec.put("downloadUrl", dl);
                    out.add(rec);
                }
                if (out.isEmpty()) return ToolResult.ok("No downloadable recording files for this meeting.");
                log.info("zoom.download_recording: meeting={} files={}", meetingId, out.size());
                // The result text is a JSON array with one object per downloadable file, meant for
                // the pipeline to parse rather than for display.
                return ToolResult.ok(new ObjectMapper().writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Failed to resolve recording: " + e.getMessage());
            }
        }
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (v == null) return "";
        String s = v.toString();
        // Null, blank values and the literal text "null" all become an empty string; any other
        // value is converted with toString and trimmed, so the number 30 yields "30".
        return (s.isBlank() || "null".equals(s)) ? "" : s.trim();
    }
}
