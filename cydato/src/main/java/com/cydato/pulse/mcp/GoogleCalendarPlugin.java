/*
 * Exposes Google Calendar as six MCP tools that call the Calendar v3 REST API with a bearer token
 * obtained from an OAuth2 refresh token. initialize checks the three config values, builds the
 * shared HttpClient and fetches a first access token. Each tool, an inner class sharing the
 * plugin's client and token fields, then calls calGet, calPost, calPatch or calDelete, and each of
 * those asks token() for an access token that is refreshed when it is missing or expired.
 * Responses are read with regular expressions instead of a JSON parser, request bodies are
 * assembled by hand with esc, and exceptions inside each tool's try block become failed
 * ToolResults.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Calendar MCP Plugin -- Google Calendar REST API via HttpClient + OAuth2.
 *
 * <p>Tools:
 * <ul>
 *   <li>gcalendar.list_events -- List upcoming events from a calendar</li>
 *   <li>gcalendar.get_event -- Get full details for an event by ID</li>
 *   <li>gcalendar.create_event -- Create a new calendar event</li>
 *   <li>gcalendar.update_event -- Update an existing event</li>
 *   <li>gcalendar.delete_event -- Delete a calendar event</li>
 *   <li>gcalendar.list_calendars -- List all accessible calendars</li>
 * </ul>
 */
public final class GoogleCalendarPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GoogleCalendarPlugin.class);
    /**
     * One value serves as the connect timeout of the client and as the per-request timeout of
     * every call, including the token refresh.
     */
    private static final java.time.Duration TIMEOUT = java.time.Duration.ofSeconds(30);
    private static final String API = "https://www.googleapis.com/calendar/v3";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    /**
     * Null until initialize succeeds, and null again after a failed initialize or after shutdown;
     * isConnected depends on it.
     */
    private HttpClient client;
    private String clientId, clientSecret, refreshToken;
    /**
     * Volatile so that token() and the API helpers see a token written by refreshAccessToken
     * without taking its lock.
     */
    private volatile String accessToken;
    /**
     * Epoch milliseconds, already moved one minute earlier than the real expiry by
     * refreshAccessToken.
     */
    private volatile long tokenExpiresAt;

    @Override public String pluginId() { return "google-calendar"; }
    @Override public String displayName() { return "Google Calendar"; }
    @Override public String description() { return "Manage Google Calendar events: list, create, update, delete events and list calendars."; }
    /**
     * The client test comes first, so refreshToken is only read once initialize has assigned it.
     */
    @Override public boolean isConnected() { return client != null && !refreshToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.text("clientId", "OAuth2 Client ID", "From Google Cloud Console",
                "https://console.cloud.google.com/apis/credentials"),
            ConfigField.password("clientSecret", "OAuth2 Client Secret",
                "https://console.cloud.google.com/apis/credentials"),
            ConfigField.password("refreshToken", "OAuth2 Refresh Token",
                "https://developers.google.com/identity/protocols/oauth2/web-server#offline")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // getOrDefault turns a missing key into an empty string, so the blank check below rejects
        // missing and empty values alike.
        clientId = config.getOrDefault("clientId", "");
        clientSecret = config.getOrDefault("clientSecret", "");
        refreshToken = config.getOrDefault("refreshToken", "");
        if (clientId.isBlank() || clientSecret.isBlank() || refreshToken.isBlank())
            throw new IllegalArgumentException("Google Calendar requires clientId, clientSecret, and refreshToken.");
        // Redirects are followed so a redirected API or token response still reaches the status
        // checks below.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        // Fetching a token here makes bad credentials fail at setup time; nulling the client keeps
        // isConnected false, and the original exception is rethrown unchanged.
        try { refreshAccessToken(); } catch (Exception e) { client = null; throw e; }
        log.info("Google Calendar plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
            new ListEventsTool(),
            new GetEventTool(),
            new CreateEventTool(),
            new UpdateEventTool(),
            new DeleteEventTool(),
            new ListCalendarsTool()
        );
    }

    /**
     * After shutdown a tool call reaches client.send on a null client; the NullPointerException is
     * caught in execute and reported as a failed result until initialize runs again.
     */
    @Override
    public void shutdown() { client = null; accessToken = null; log.info("Google Calendar plugin shut down"); }

    // ── OAuth2 Helpers ──────────────────────────────────────────────────────────

    private synchronized void refreshAccessToken() throws Exception {
        // synchronized serializes refreshes, but token() checks expiry outside the lock, so
        // several threads that see an expired token each post their own refresh in turn. Every
        // value is form-encoded with enc before being joined.
        String body = "client_id=" + enc(clientId) + "&client_secret=" + enc(clientSecret)
            + "&refresh_token=" + enc(refreshToken) + "&grant_type=refresh_token";
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(TOKEN_URL))
            .header("Content-Type", "application/x-www-form-urlencoded").timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; the error body goes into the exception, which initialize
        // rethrows and the tools turn into a failed result.
        if (res.statusCode() != 200) throw new RuntimeException("OAuth2 token refresh failed: " + res.body());
        String json = res.body();
        accessToken = jv(json, "access_token");
        String exp = jv(json, "expires_in");
        // expires_in is in seconds; for 3599 the expiry is now + 3599000 − 60000 = now + 3539000
        // ms, and a missing value falls back to 3600 s, giving now + 3540000 ms. The minute of
        // margin makes a refresh happen before the server rejects the token.
        tokenExpiresAt = System.currentTimeMillis() + (exp.isBlank() ? 3600L : Long.parseLong(exp)) * 1000L - 60000L;
    }

    private String token() throws Exception {
        // Refreshes when no token has been fetched yet (also after shutdown) or when the clock has
        // passed the shortened expiry.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) refreshAccessToken();
        return accessToken;
    }

    // ── Calendar API HTTP ───────────────────────────────────────────────────────

    private String calGet(String path) throws Exception {
        // The path is appended to the API base as given, so callers must URL-encode the ids they
        // put in it.
        String url = API + path;
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
            .header("Authorization", "Bearer " + token()).timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // A 401 forces one refresh, even if the cached token had not reached its expiry, and the
        // request is rebuilt with the new token and sent once more; a second 401 falls through to
        // the error check.
        if (res.statusCode() == 401) { refreshAccessToken();
            req = HttpRequest.newBuilder().uri(URI.create(url)).header("Authorization", "Bearer " + token())
                .timeout(TIMEOUT).GET().build();
            res = client.send(req, HttpResponse.BodyHandlers.ofString());
        }
        // Any status of 400 or above becomes an exception carrying the status and body.
        if (res.statusCode() >= 400) throw new RuntimeException("Calendar API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Unlike calGet, a 401 here is not retried and surfaces directly as an exception; the body is
     * sent as JSON exactly as the caller built it.
     */
    private String calPost(String path, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
            .header("Authorization", "Bearer " + token()).header("Content-Type", "application/json")
            .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Calendar API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * HttpRequest.Builder has no PATCH shortcut, so the method name is passed to method(); the
     * JSON body is sent unchanged.
     */
    private String calPatch(String path, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
            .header("Authorization", "Bearer " + token()).header("Content-Type", "application/json")
            .timeout(TIMEOUT).method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Calendar API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * The response body is ignored; any status below 400 counts as success.
     */
    private void calDelete(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
            .header("Authorization", "Bearer " + token()).timeout(TIMEOUT).DELETE().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400 && res.statusCode() != 204)
            throw new RuntimeException("Calendar API " + res.statusCode() + ": " + res.body());
    }

    // ── JSON Helpers ────────────────────────────────────────────────────────────

    private static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * Reads a scalar value, quoted or not, by capturing up to the next quote, whitespace, comma or
     * closing brace, so it yields whole values only for tokens, numbers and ids without those
     * characters. The first match anywhere in the text wins, nested objects included, and a
     * missing field gives an empty string.
     */
    private static String jv(String json, String f) {
        var m = java.util.regex.Pattern.compile("\"" + f + "\"\\s*:\\s*\"?([^\"\\s,}]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }
    /**
     * Reads a quoted string value while allowing escaped characters inside it, then undoes only
     * the \" and \n escapes; other escapes stay as written. The first match anywhere wins and a
     * missing field gives an empty string.
     */
    private static String js(String json, String f) {
        var m = java.util.regex.Pattern.compile("\"" + f + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\n", "\n") : "";
    }
    /**
     * Backslashes are doubled first, so the backslashes added for quotes and newlines are not
     * doubled again. CR and tab are escaped too.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"); }

    /** Default calendarId to "primary" if blank or null. */
    private String calId(Map<String, Object> p) {
        // A present key whose value is null becomes the string "null" through String.valueOf,
        // which the next line maps back to "primary" along with blank values.
        String c = p.containsKey("calendarId") ? String.valueOf(p.get("calendarId")) : "primary";
        return ("null".equals(c) || c.isBlank()) ? "primary" : c;
    }
    /**
     * Null becomes "null" through String.valueOf, so null, whitespace-only and the literal text
     * "null" are all treated as blank.
     */
    private static boolean blank(Object o) { String s = String.valueOf(o); return s.isBlank() || "null".equals(s); }

    // ── ListEventsTool ──────────────────────────────────────────────────────────

    private class ListEventsTool implements McpTool {
        @Override public String name() { return "gcalendar.list_events"; }
        @Override public String description() { return "List upcoming events from a Google Calendar."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("calendarId", "string", "Calendar ID (default: primary)", false),
                new ParameterDef("timeMin", "string", "Start of range ISO 8601", false),
                new ParameterDef("timeMax", "string", "End of range ISO 8601", false),
                new ParameterDef("maxResults", "number", "Max events (default: 25)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // A maxResults that is not a Number returns a failed result.
                int max = params.containsKey("maxResults") ? ((Number) params.get("maxResults")).intValue() : 25;
                // The calendar id is URL-encoded because ids such as email addresses contain
                // characters like @ that would otherwise be raw in the path; the results are
                // requested as single event instances ordered by start time.
                StringBuilder qb = new StringBuilder("/calendars/").append(enc(calId(params))).append("/events?maxResults=").append(max)
                    .append("&singleEvents=true&orderBy=startTime");
                // timeMin and timeMax are added only when present and not blank, and are
                // URL-encoded since ISO 8601 offsets contain + and : characters.
                if (params.containsKey("timeMin") && !blank(params.get("timeMin")))
                    qb.append("&timeMin=").append(enc(String.valueOf(params.get("timeMin"))));
                if (params.containsKey("timeMax") && !blank(params.get("timeMax")))
                    qb.append("&timeMax=").append(enc(String.valueOf(params.get("timeMax"))));
                String json = calGet(qb.toString());

                // Parse events: split on calendar#event objects, extract fields
                StringBuilder sb = new StringBuilder();
                // Splitting on each object that opens with the calendar#event kind leaves the text
                // before the first event in items[0], which is why the loop starts at 1; each
                // later chunk runs up to the next event.
                String[] items = json.split("\\{\\s*\"kind\"\\s*:\\s*\"calendar#event\"");
                java.util.regex.Pattern sumP = java.util.regex.Pattern.compile("\"summary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
                java.util.regex.Pattern dtP = java.util.regex.Pattern.compile("\"dateTime\"\\s*:\\s*\"([^\"]+)\"");
                java.util.regex.Pattern idP = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
                int count = 0;
                // Stops at max even if more chunks exist; for maxResults 10 and three returned
                // events the split gives four items and count ends at 3.
                for (int i = 1; i < items.length && count < max; i++) {
                    count++;
                    var sm = sumP.matcher(items[i]); String s = sm.find() ? sm.group(1).replace("\\\"","\"") : "(no title)";
                    // The first dateTime in the chunk is shown as the start; a chunk without any
                    // dateTime is labeled all-day.
                    var dm = dtP.matcher(items[i]); String d = dm.find() ? dm.group(1) : "all-day";
                    var im = idP.matcher(items[i]); String id = im.find() ? im.group(1) : "";
                    sb.append(count).append(". **").append(s).append("**\n")
                      .append("   Start: ").append(d).append(" | ID: `").append(id).append("`\n");
                }
                // An empty response, or one with no event objects, leaves count at 0 and gives a
                // successful result with a message, not a failure.
                if (count == 0) return ToolResult.ok("No events found.");
                return ToolResult.ok(count + " event(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list events: " + e.getMessage());
            }
        }
    }

    // ── GetEventTool ─────────────────────────────────────────────────────────────

    private class GetEventTool implements McpTool {
        @Override public String name() { return "gcalendar.get_event"; }
        @Override public String description() { return "Get full details for a calendar event."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("calendarId", "string", "Calendar ID (default: primary)", false),
                new ParameterDef("eventId", "string", "Event ID", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A missing eventId becomes "null" through String.valueOf and is rejected by blank
            // before any request is made.
            String eventId = String.valueOf(params.get("eventId"));
            if (blank(eventId)) return ToolResult.fail("eventId is required");
            try {
                String json = calGet("/calendars/" + enc(calId(params)) + "/events/" + enc(eventId));
                StringBuilder sb = new StringBuilder()
                    .append("**").append(js(json, "summary")).append("**\n");
                var desc = js(json, "description");
                if (!desc.isBlank()) sb.append("Description: ").append(desc).append("\n");
                var loc = js(json, "location");
                if (!loc.isBlank()) sb.append("Location: ").append(loc).append("\n");
                // Read with jv, which captures a single token, not a quoted string with escapes.
                sb.append("Status: ").append(jv(json, "status")).append("\n");
                // Extract dateTime pairs
                java.util.regex.Matcher dtM = java.util.regex.Pattern.compile("\"dateTime\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                // The first dateTime in the response is shown as Start and the second as End, so
                // the labels follow the order in which the fields appear.
                if (dtM.find()) sb.append("Start: ").append(dtM.group(1)).append("\n");
                if (dtM.find()) sb.append("End: ").append(dtM.group(1)).append("\n");
                // Extract attendees emails, from the attendees array only: creator and organizer
                // carry an email too
                java.util.regex.Matcher attArr = java.util.regex.Pattern.compile("\"attendees\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
                // The email search runs only inside the attendees array, ending at its first
                // closing bracket; with no array it runs over an empty string and finds nothing.
                java.util.regex.Matcher attM = java.util.regex.Pattern.compile("\"email\"\\s*:\\s*\"([^\"]+)\"").matcher(attArr.find() ? attArr.group(1) : "");
                java.util.ArrayList<String> att = new java.util.ArrayList<>();
                while (attM.find()) att.add(attM.group(1));
                if (!att.isEmpty()) sb.append("Attendees: ").append(String.join(", ", att)).append("\n");
                // Shows the id as passed in, not a value read back from the response.
                sb.append("Event ID: `").append(eventId).append("`\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get event: " + e.getMessage());
            }
        }
    }

    // ── CreateEventTool ──────────────────────────────────────────────────────────

    private class CreateEventTool implements McpTool {
        @Override public String name() { return "gcalendar.create_event"; }
        @Override public String description() { return "Create a new calendar event. Start/end in ISO 8601."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("calendarId", "string", "Calendar ID (default: primary)", false),
                new ParameterDef("summary", "string", "Event title", true),
                new ParameterDef("startDateTime", "string", "Start ISO 8601", true),
                new ParameterDef("endDateTime", "string", "End ISO 8601", true),
                new ParameterDef("description", "string", "Event description", false),
                new ParameterDef("attendees", "string", "Comma-separated attendee emails", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Missing values become "null" and are rejected by blank, so these three checks return
            // before any request.
            String summary = String.valueOf(params.get("summary"));
            String startDt = String.valueOf(params.get("startDateTime"));
            String endDt = String.valueOf(params.get("endDateTime"));
            if (blank(summary)) return ToolResult.fail("summary is required");
            if (blank(startDt)) return ToolResult.fail("startDateTime is required");
            if (blank(endDt)) return ToolResult.fail("endDateTime is required");
            try {
                // The body is built by hand; esc escapes each user value so quotes, backslashes
                // and line breaks cannot end the JSON string early.
                StringBuilder b = new StringBuilder("{\"summary\":\"").append(esc(summary)).append("\"")
                    .append(",\"start\":{\"dateTime\":\"").append(esc(startDt)).append("\"}")
                    .append(",\"end\":{\"dateTime\":\"").append(esc(endDt)).append("\"}");
                String desc = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
                if (!blank(desc)) b.append(",\"description\":\"").append(esc(desc)).append("\"");
                String att = params.containsKey("attendees") ? String.valueOf(params.get("attendees")) : "";
                if (!blank(att)) {
                    b.append(",\"attendees\":[");
                    String[] emails = att.split(",");
                    for (int i = 0; i < emails.length; i++) {
                        if (i > 0) b.append(",");
                        b.append("{\"email\":\"").append(esc(emails[i].trim())).append("\"}");
                    }
                    b.append("]");
                }
                b.append("}");
                String json = calPost("/calendars/" + enc(calId(params)) + "/events", b.toString());
                // The id comes from the first "id" field jv finds in the created event's JSON, and
                // the link is read with js so its escapes are undone.
                String id = jv(json, "id");
                String link = js(json, "htmlLink");
                log.info("gcalendar.create_event: {} -> {}", summary, id);
                // The summary is echoed as the caller gave it, not as stored by the server.
                return ToolResult.ok("Event **" + summary + "** created.\nID: `" + id + "`\nLink: " + link);
            } catch (Exception e) {
                return ToolResult.fail("Failed to create event: " + e.getMessage());
            }
        }
    }

    // ── UpdateEventTool ──────────────────────────────────────────────────────────

    private class UpdateEventTool implements McpTool {
        @Override public String name() { return "gcalendar.update_event"; }
        @Override public String description() { return "Update an event. Provide fields as a JSON object."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("calendarId", "string", "Calendar ID (default: primary)", false),
                new ParameterDef("eventId", "string", "Event ID", true),
                new ParameterDef("fields_json", "string", "JSON with fields to update", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String eventId = String.valueOf(params.get("eventId"));
            // fields_json is sent as the PATCH body without parsing or validation, so malformed
            // JSON is reported by the API as an error status.
            String fj = String.valueOf(params.get("fields_json"));
            if (blank(eventId)) return ToolResult.fail("eventId is required");
            if (blank(fj)) return ToolResult.fail("fields_json is required");
            try {
                // The response body is discarded; success means only that the status was below
                // 400.
                calPatch("/calendars/" + enc(calId(params)) + "/events/" + enc(eventId), fj);
                log.info("gcalendar.update_event: {}", eventId);
                return ToolResult.ok("Event `" + eventId + "` updated.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to update event: " + e.getMessage());
            }
        }
    }

    // ── DeleteEventTool ──────────────────────────────────────────────────────────

    private class DeleteEventTool implements McpTool {
        @Override public String name() { return "gcalendar.delete_event"; }
        @Override public String description() { return "Delete a calendar event permanently."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("calendarId", "string", "Calendar ID (default: primary)", false),
                new ParameterDef("eventId", "string", "Event ID to delete", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String eventId = String.valueOf(params.get("eventId"));
            if (blank(eventId)) return ToolResult.fail("eventId is required");
            try {
                // Any status below 400 from the delete request counts as deleted.
                calDelete("/calendars/" + enc(calId(params)) + "/events/" + enc(eventId));
                log.info("gcalendar.delete_event: {}", eventId);
                return ToolResult.ok("Event `" + eventId + "` deleted.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete event: " + e.getMessage());
            }
        }
    }

    // ── ListCalendarsTool ────────────────────────────────────────────────────────

    private class ListCalendarsTool implements McpTool {
        @Override public String name() { return "gcalendar.list_calendars"; }
        @Override public String description() { return "List all calendars accessible to the authenticated user."; }
        @Override
        public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The calendar list is read in one request; paging is not followed.
                String json = calGet("/users/me/calendarList");
                StringBuilder sb = new StringBuilder();
                // Same split approach as list_events: the text before the first calendarListEntry
                // object lands in items[0] and is skipped by starting the loop at 1.
                String[] items = json.split("\\{\\s*\"kind\"\\s*:\\s*\"calendar#calendarListEntry\"");
                // DOTALL lets the lazy .*? span line breaks between id and summary; the pattern
                // needs id to appear before summary within the chunk, otherwise both stay empty.
                var p = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\".*?\"summary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", java.util.regex.Pattern.DOTALL);
                var rp = java.util.regex.Pattern.compile("\"accessRole\"\\s*:\\s*\"([^\"]+)\"");
                int count = 0;
                for (int i = 1; i < items.length; i++) {
                    count++;
                    var pm = p.matcher(items[i]); String id = "", summary = "";
                    if (pm.find()) { id = pm.group(1); summary = pm.group(2).replace("\\\"","\""); }
                    var rm = rp.matcher(items[i]); String role = rm.find() ? rm.group(1) : "";
                    // The summary is shown when present, otherwise the id, so an entry whose
                    // pattern did not match prints an empty title and an empty ID.
                    sb.append(count).append(". **").append(summary.isBlank() ? id : summary).append("**\n");
                    sb.append("   ID: `").append(id).append("`");
                    if (!role.isBlank()) sb.append(" | Role: ").append(role);
                    sb.append("\n");
                }
                if (count == 0) return ToolResult.ok("No calendars found.");
                return ToolResult.ok(count + " calendar(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list calendars: " + e.getMessage());
            }
        }
    }
}
