/*
 * Registers a Google Sheets plugin whose tools read, write, append, clear, describe and create
 * spreadsheets through the Sheets REST API. initialize must run first: it checks the three OAuth2
 * credentials, builds the HTTP client and fetches an access token, which token() then reuses until
 * shortly before it expires. Each tool turns its parameters into a request through sGet, sPost or
 * sPut. It pulls the fields it needs out of the JSON reply with small regex and bracket-scanning
 * helpers instead of a JSON library. It returns either a Markdown-formatted ToolResult.ok or a
 * ToolResult.fail carrying the exception message.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Sheets MCP plugin -- exposes spreadsheet operations
 * (read, write, append, create, clear, metadata) for agents.
 *
 * Uses the Google Sheets API v4 with OAuth2 refresh-token authentication.
 * java.net.http.HttpClient, no external JSON libs.
 */
public final class GoogleSheetsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GoogleSheetsPlugin.class);
    /**
     * Used both as the connect timeout of the client and as the per-request timeout of every call.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String API = "https://sheets.googleapis.com/v4/spreadsheets";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    private HttpClient client;
    private String clientId, clientSecret, refreshToken;
    /**
     * Volatile so token() can read the current token and expiry without taking the lock that
     * refreshAccessToken holds while writing them.
     */
    private volatile String accessToken;
    /**
     * Epoch milliseconds after which token() forces a refresh; set one minute before the real
     * expiry reported by the server.
     */
    private volatile long tokenExpiresAt;

    @Override public String pluginId()    { return "google-sheets"; }
    @Override public String displayName() { return "Google Sheets"; }
    @Override public String description() {
        return "Read, write, and manage Google Sheets spreadsheets via the Sheets API v4.";
    }
    /**
     * Before initialize, client is null, so the check short-circuits and refreshToken is never
     * dereferenced.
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
                        "https://developers.google.com/identity/protocols/oauth2/web-server#offline"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys default to empty strings so the blank check below rejects them together
        // with explicitly blank values.
        clientId = config.getOrDefault("clientId", "");
        clientSecret = config.getOrDefault("clientSecret", "");
        refreshToken = config.getOrDefault("refreshToken", "");
        if (clientId.isBlank() || clientSecret.isBlank() || refreshToken.isBlank())
            throw new IllegalArgumentException(
                    "Google Sheets requires clientId, clientSecret, and refreshToken.");
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        // A failed first token fetch resets client to null, so isConnected reports false and the
        // exception still reaches the caller.
        try { refreshAccessToken(); } catch (Exception e) { client = null; throw e; }
        log.info("Google Sheets plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new ReadRangeTool(), new WriteRangeTool(), new AppendRowTool(),
                new GetSpreadsheetTool(), new CreateSpreadsheetTool(), new ClearRangeTool());
    }

    /**
     * Dropping accessToken means any later token() call starts with a fresh refresh rather than
     * reusing the old token.
     */
    @Override public void shutdown() { client = null; accessToken = null; log.info("Google Sheets plugin shut down"); }

    // ── OAuth2 refresh ───────────────────────────────────────────────

    private synchronized void refreshAccessToken() throws Exception {
        // Each credential is form-encoded so characters such as '&' or '=' in a secret cannot
        // split the body into extra fields.
        String body = "client_id=" + enc(clientId) + "&client_secret=" + enc(clientSecret)
                + "&refresh_token=" + enc(refreshToken) + "&grant_type=refresh_token";
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(TOKEN_URL))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than exactly 200 is treated as failure, and the server's error body
        // becomes the exception message.
        if (res.statusCode() != 200)
            throw new RuntimeException("OAuth2 token refresh failed: " + res.body());
        String json = res.body();
        accessToken = jv(json, "access_token");
        String exp = jv(json, "expires_in");
        // Worked example: with expires_in 3599, the expiry becomes now + 3,599,000 - 60,000 = now
        // + 3,539,000 ms. If the field is absent, 3600 s is assumed, giving now + 3,540,000 ms.
        tokenExpiresAt = System.currentTimeMillis()
                + (exp.isBlank() ? 3600L : Long.parseLong(exp)) * 1000 - 60_000;
    }

    private String token() throws Exception {
        // The refresh happens on first use or once the safety-margined expiry has passed.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) refreshAccessToken();
        return accessToken;
    }

    // ── HTTP helpers ─────────────────────────────────────────────────

    private String sGet(String path) throws Exception {
        String url = API + path;
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + token()).timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // A 401 here triggers one forced refresh and a single retry with the new bearer token; a
        // second failure falls through to the generic error check.
        if (res.statusCode() == 401) {
            refreshAccessToken();
            req = HttpRequest.newBuilder().uri(URI.create(url))
                    .header("Authorization", "Bearer " + token()).timeout(TIMEOUT).GET().build();
            res = client.send(req, HttpResponse.BodyHandlers.ofString());
        }
        // Any 4xx or 5xx status, including a repeated 401, is turned into a RuntimeException
        // carrying the status and body.
        if (res.statusCode() >= 400)
            throw new RuntimeException("Sheets API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    private String sPost(String path, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
                .header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json").timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // A 401 here is reported as an error directly; no refresh-and-retry happens in this
        // helper.
        if (res.statusCode() >= 400)
            throw new RuntimeException("Sheets API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    private String sPut(String path, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
                .header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json").timeout(TIMEOUT)
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400)
            throw new RuntimeException("Sheets API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    // ── JSON helpers ─────────────────────────────────────────────────

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String jv(String json, String f) {
        // Captures an unquoted or quoted scalar up to the next quote, whitespace, comma or closing
        // brace. For example, "expires_in": 3599, yields "3599". Only the first occurrence of the
        // key anywhere in the JSON is used, and an absent key gives "".
        Matcher m = Pattern.compile("\"" + f + "\"\\s*:\\s*\"?([^\"\\s,}]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }
    private static String js(String json, String f) {
        // Matches a full quoted string, allowing backslash escapes inside it, then unescapes only
        // \" and \n; any other escape sequences stay as written.
        Matcher m = Pattern.compile("\"" + f + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\n", "\n") : "";
    }
    private static String esc(String s) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // escaped a second time.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
    private static boolean blank(Object o) {
        // String.valueOf turns a missing map entry (null) into the text "null", so both absent
        // parameters and the literal string "null" count as blank.
        String s = String.valueOf(o); return s.isBlank() || "null".equals(s);
    }

    /**
     * Extract 2D values array: "values": [["A1","B1"],["A2","B2"]]
     */
    private List<List<String>> extractRows(String json) {
        List<List<String>> rows = new ArrayList<>();
        // Scanning starts at the first "values" key; without that key or a following '[', the
        // result is an empty list and callers report no data.
        int vi = json.indexOf("\"values\"");
        if (vi < 0) return rows;
        int as = json.indexOf('[', vi);
        if (as < 0) return rows;
        int depth = 0;
        int rowStart = -1;
        // Depth 1 is the outer array and depth 2 is one row. For [["A1","B1"],["A2"]], the inner
        // brackets produce ["A1","B1"] and ["A2"], and the outer closing bracket drops depth to 0
        // and ends the scan. Only quoted entries inside a row are collected, and an empty row []
        // becomes an empty list.
        for (int pos = as; pos < json.length(); pos++) {
            char c = json.charAt(pos);
            if (c == '[') {
                depth++;
                if (depth == 2) { rowStart = pos + 1; }
            } else if (c == ']') {
                if (depth == 2 && rowStart >= 0) {
                    List<String> vals = new ArrayList<>();
                    Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"")
                            .matcher(json.substring(rowStart, pos));
                    while (m.find()) vals.add(m.group(1).replace("\\\"", "\"").replace("\\n", "\n"));
                    rows.add(vals);
                    rowStart = -1;
                }
                depth--;
                // Stopping at depth 0 keeps later arrays in the response from being read as more
                // rows.
                if (depth == 0) break;
            }
        }
        return rows;
    }

    // ── Tool implementations ─────────────────────────────────────────

    private class ReadRangeTool implements McpTool {
        @Override public String name()        { return "gsheets.read_range"; }
        @Override public String description()  { return "Read cell values from a range (A1 notation)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("spreadsheetId", "string", "Spreadsheet ID", true),
                    new ParameterDef("range", "string", "Range in A1 notation (e.g. Sheet1!A1:D10)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Parameters are stringified before the blank check, so a missing key arrives there as
            // "null".
            String ssId = String.valueOf(params.get("spreadsheetId"));
            String range = String.valueOf(params.get("range"));
            if (blank(ssId)) return ToolResult.fail("spreadsheetId is required");
            if (blank(range)) return ToolResult.fail("range is required");
            try {
                // URLEncoder writes spaces as '+', which a path segment does not treat as a space.
                // Replacing it gives, for example, "Sheet 1!A1:B2" -> "Sheet%201%21A1%3AB2".
                String json = sGet("/" + ssId + "/values/" + enc(range).replace("+", "%20"));
                List<List<String>> rows = extractRows(json);
                if (rows.isEmpty()) return ToolResult.ok("No data in range " + range);
                // The heading uses the range echoed back by the API, which may differ in form from
                // the range the caller passed in.
                StringBuilder sb = new StringBuilder("Range: **").append(js(json, "range")).append("**\n\n");
                for (int r = 0; r < rows.size(); r++) {
                    List<String> row = rows.get(r);
                    // Rendered as a Markdown table. For rows [["Name","Age"],["Ann","30"]], the
                    // output is "| Name | Age |", then "| --- | --- |", then "| Ann | 30 |". The
                    // separator width follows the number of cells in the first row.
                    sb.append("| ").append(String.join(" | ", row)).append(" |\n");
                    if (r == 0) sb.append("| ").append(String.join(" | ",
                            row.stream().map(c -> "---").toList())).append(" |\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to read range: " + e.getMessage());
            }
        }
    }

    private class WriteRangeTool implements McpTool {
        @Override public String name()        { return "gsheets.write_range"; }
        @Override public String description()  { return "Write values to a range. Provide a 2D JSON array."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("spreadsheetId", "string", "Spreadsheet ID", true),
                    new ParameterDef("range", "string", "Range in A1 notation", true),
                    new ParameterDef("values_json", "string", "2D JSON array of values", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String ssId = String.valueOf(params.get("spreadsheetId"));
            String range = String.valueOf(params.get("range"));
            String vj   = String.valueOf(params.get("values_json"));
            if (blank(ssId)) return ToolResult.fail("spreadsheetId is required");
            if (blank(range)) return ToolResult.fail("range is required");
            if (blank(vj)) return ToolResult.fail("values_json is required");
            try {
                // values_json is inserted into the body unchanged, so the caller must supply a
                // valid JSON 2D array; only the range string is escaped.
                String body = "{\"range\":\"" + esc(range) + "\","
                        + "\"majorDimension\":\"ROWS\","
                        + "\"values\":" + vj + "}";
                // USER_ENTERED makes the API parse each value as if typed into the sheet, so text
                // like "=SUM(A1:A3)" becomes a formula and "42" a number.
                String json = sPut("/" + ssId + "/values/" + enc(range).replace("+", "%20")
                        + "?valueInputOption=USER_ENTERED", body);
                // updatedCells comes back as a number, which is why the scalar extractor jv is
                // used here rather than js.
                String updated = jv(json, "updatedCells");
                log.info("gsheets.write_range: {} cells in {}", updated, range);
                return ToolResult.ok("Written to **" + range + "** ("
                        + updated + " cells updated).");
            } catch (Exception e) {
                return ToolResult.fail("Failed to write range: " + e.getMessage());
            }
        }
    }

    private class AppendRowTool implements McpTool {
        @Override public String name()        { return "gsheets.append_row"; }
        @Override public String description()  { return "Append row(s) after existing data in a range."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("spreadsheetId", "string", "Spreadsheet ID", true),
                    new ParameterDef("range", "string", "Range to search for data (e.g. Sheet1!A:D)", true),
                    new ParameterDef("values_json", "string", "2D JSON array of row values", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String ssId = String.valueOf(params.get("spreadsheetId"));
            String range = String.valueOf(params.get("range"));
            String vj   = String.valueOf(params.get("values_json"));
            if (blank(ssId)) return ToolResult.fail("spreadsheetId is required");
            if (blank(range)) return ToolResult.fail("range is required");
            if (blank(vj)) return ToolResult.fail("values_json is required");
            try {
                String body = "{\"range\":\"" + esc(range) + "\","
                        + "\"majorDimension\":\"ROWS\","
                        + "\"values\":" + vj + "}";
                // INSERT_ROWS inserts new rows for the appended data instead of overwriting cells
                // below the table. The reply body is not read; success is inferred from the status
                // check in sPost.
                sPost("/" + ssId + "/values/" + enc(range).replace("+", "%20")
                        + ":append?valueInputOption=USER_ENTERED"
                        + "&insertDataOption=INSERT_ROWS", body);
                log.info("gsheets.append_row: appended to {}", range);
                return ToolResult.ok("Row(s) appended to **" + range + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to append row: " + e.getMessage());
            }
        }
    }

    private class GetSpreadsheetTool implements McpTool {
        @Override public String name()        { return "gsheets.get_spreadsheet"; }
        @Override public String description()  { return "Get spreadsheet title and sheet names."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("spreadsheetId", "string", "Spreadsheet ID", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String ssId = String.valueOf(params.get("spreadsheetId"));
            if (blank(ssId)) return ToolResult.fail("spreadsheetId is required");
            try {
                // The fields mask limits the reply to the title and per-sheet properties, which
                // keeps the regex scanning below small.
                String json = sGet("/" + ssId + "?fields=properties.title,sheets.properties");
                // The first "title" key in the reply is used as the spreadsheet title.
                StringBuilder sb = new StringBuilder("**").append(js(json, "title"))
                        .append("**\nID: `").append(ssId).append("`\n\nSheets:\n");
                // Parse sheet titles from the sheets array
                Pattern tp = Pattern.compile(
                        "\"sheetId\"\\s*:\\s*(\\d+).*?\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"",
                        Pattern.DOTALL);
                // With DOTALL and the lazy .*?, each sheetId is paired with the nearest following
                // "title", giving one numbered line per sheet.
                Matcher m = tp.matcher(json);
                int c = 0;
                while (m.find()) {
                    c++;
                    sb.append(c).append(". **")
                      .append(m.group(2).replace("\\\"", "\"")).append("** (sheetId: ")
                      .append(m.group(1)).append(")\n");
                }
                // A reply with no sheetId/title pairs still succeeds, with an explicit note
                // instead of an empty list.
                if (c == 0) sb.append("(no sheets found)\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get spreadsheet: " + e.getMessage());
            }
        }
    }

    private class CreateSpreadsheetTool implements McpTool {
        @Override public String name()        { return "gsheets.create_spreadsheet"; }
        @Override public String description()  { return "Create a new empty Google Sheets spreadsheet."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("title", "string", "Spreadsheet title", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String title = String.valueOf(params.get("title"));
            if (blank(title)) return ToolResult.fail("title is required");
            try {
                // An empty path posts to the collection URL itself, which creates a spreadsheet.
                // Only the title is sent, and esc keeps quotes or newlines in it from breaking the
                // JSON body.
                String json = sPost("", "{\"properties\":{\"title\":\"" + esc(title) + "\"}}");
                // spreadsheetId is read with jv because it contains no characters that end that
                // pattern early, while the URL is read with js because its slashes and colons need
                // the full quoted-string match.
                String ssId = jv(json, "spreadsheetId");
                String url = js(json, "spreadsheetUrl");
                log.info("gsheets.create_spreadsheet: {} -> {}", title, ssId);
                return ToolResult.ok("Spreadsheet **" + title + "** created.\nID: `"
                        + ssId + "`\nURL: " + url);
            } catch (Exception e) {
                return ToolResult.fail("Failed to create spreadsheet: " + e.getMessage());
            }
        }
    }

    private class ClearRangeTool implements McpTool {
        @Override public String name()        { return "gsheets.clear_range"; }
        @Override public String description()  { return "Clear all values in a range. Formatting is preserved."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("spreadsheetId", "string", "Spreadsheet ID", true),
                    new ParameterDef("range", "string", "Range in A1 notation", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String ssId = String.valueOf(params.get("spreadsheetId"));
            String range = String.valueOf(params.get("range"));
            if (blank(ssId)) return ToolResult.fail("spreadsheetId is required");
            if (blank(range)) return ToolResult.fail("range is required");
            try {
                // The clear endpoint takes an empty JSON object as its body; the range to clear is
                // carried only in the URL path.
                sPost("/" + ssId + "/values/" + enc(range).replace("+", "%20") + ":clear", "{}");
                log.info("gsheets.clear_range: {} in {}", range, ssId);
                return ToolResult.ok("Range **" + range + "** cleared.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to clear range: " + e.getMessage());
            }
        }
    }
}
