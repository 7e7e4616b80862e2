/*
 * Connects a plugin host to the Google Drive v3 REST API and exposes ten agent tools for browsing,
 * organizing, reading, deleting and uploading files. initialize must succeed first: it reads the
 * OAuth2 credentials, builds the shared HttpClient and swaps the refresh token for a bearer token.
 * That token is cached in volatile fields and refreshed lazily by every Drive helper. Each tool
 * checks its parameters, calls the driveGet, drivePatch, drivePost or driveDelete helpers, pulls
 * values out of the response text with regex helpers instead of a JSON parser, and returns a
 * formatted ToolResult. Failures are caught and returned as failed results rather than thrown.
 * Uploads take inline base64 bytes or a fetched public URL, check them against a size cap, and
 * send one multipart request.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin for Google Drive file management and classification.
 *
 * <p>Configuration:
 * <ul>
 *   <li><b>clientId</b> — OAuth2 Client ID from Google Cloud Console</li>
 *   <li><b>clientSecret</b> — OAuth2 Client Secret</li>
 *   <li><b>refreshToken</b> — OAuth2 Refresh Token (obtain via OAuth Playground or consent flow)</li>
 *   <li><b>apiBaseUrl</b> — optional Drive API base URL override</li>
 * </ul>
 *
 * <p>Tools exposed:
 * <ul>
 *   <li><b>gdrive.list_files</b> — list files in a folder with name, type, size, modified date</li>
 *   <li><b>gdrive.get_file</b> — get metadata for a file or folder</li>
 *   <li><b>gdrive.read_content</b> — read text content of a file (works with Google Docs, text files)</li>
 *   <li><b>gdrive.move_file</b> — move a file to a different folder</li>
 *   <li><b>gdrive.create_folder</b> — create a new folder</li>
 *   <li><b>gdrive.rename</b> — rename a file or folder</li>
 *   <li><b>gdrive.search</b> — search files by name, type, or modified date</li>
 *   <li><b>gdrive.request_delete</b> — propose files for deletion (does NOT delete — returns list for user approval)</li>
 *   <li><b>gdrive.delete_file</b> — permanently delete a file (ONLY call after user confirms)</li>
 *   <li><b>gdrive.upload</b> — upload a file from base64 content or a URL</li>
 * </ul>
 *
 * <p>Delete operations are meant to follow explicit user confirmation via the request_delete tool.
 */
public final class GoogleDrivePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GoogleDrivePlugin.class);
    /**
     * Used as the connect timeout and per-request timeout for token, Drive and URL-fetch requests;
     * only the multipart upload request uses its own longer 120-second timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_DRIVE_API = "https://www.googleapis.com/drive/v3";
    private static final String DEFAULT_DRIVE_UPLOAD_API = "https://www.googleapis.com/upload/drive/v3";
    private static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";

    /**
     * Upload hard cap for the multipart path (100 MB). Larger files are rejected,
     * since they would need a resumable upload session, which is not implemented.
     */
    static final long UPLOAD_MAX_BYTES = 100L * 1024 * 1024;

    /**
     * Null until initialize builds it, and set back to null by shutdown or by a failed credential
     * check; isConnected treats null as not connected.
     */
    private HttpClient client;
    private String clientId;
    private String clientSecret;
    private String refreshToken;
    /**
     * Bearer token shared by all tools; volatile because getAccessToken reads it outside the lock
     * that refreshAccessToken holds while writing it.
     */
    private volatile String accessToken;
    /**
     * Epoch milliseconds after which getAccessToken refreshes; set one minute before the
     * server-reported expiry.
     */
    private volatile long tokenExpiresAt;
    /**
     * Defaults for the Drive, upload and token endpoints; initialize replaces all three together
     * when apiBaseUrl is given.
     */
    private String driveApi = DEFAULT_DRIVE_API;
    private String driveUploadApi = DEFAULT_DRIVE_UPLOAD_API;
    private String tokenUrl = DEFAULT_TOKEN_URL;

    @Override public String pluginId() { return "google-drive"; }
    @Override public String displayName() { return "Google Drive"; }
    @Override public String description() {
        return "Browse, organize, classify, and manage files in Google Drive. "
             + "Agents can list, move, rename, create folders, read content, search, "
             + "and request deletions (with user approval).";
    }

    /**
     * Before initialize, client is null, so the check short-circuits before it reads the
     * still-null refreshToken; after a successful initialize both parts are true until shutdown.
     */
    @Override public boolean isConnected() {
        return client != null && !refreshToken.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The three credential fields must be filled for initialize to pass; the apiBaseUrl field
        // drives the endpoint derivation in initialize.
        return List.of(
            ConfigField.text("clientId", "OAuth2 Client ID",
                    "From Google Cloud Console → Credentials",
                    "https://console.cloud.google.com/apis/credentials"),
            ConfigField.password("clientSecret", "OAuth2 Client Secret",
                    "https://console.cloud.google.com/apis/credentials"),
            ConfigField.password("refreshToken", "OAuth2 Refresh Token (from OAuth2 Playground or your app)",
                    "https://developers.google.com/oauthplayground/"),
            // Optional override of the Drive API base URL. Overriding it also overrides
            // the OAuth refresh endpoint (same host + /oauth2/token).
            new ConfigField("apiBaseUrl",
                    "Drive API base URL (optional — for testing / proxies)",
                    "text", false, "https://www.googleapis.com/drive/v3")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys become empty strings, so the blank check below rejects both absent and
        // whitespace-only credentials before any network call.
        this.clientId = config.getOrDefault("clientId", "");
        this.clientSecret = config.getOrDefault("clientSecret", "");
        this.refreshToken = config.getOrDefault("refreshToken", "");

        if (clientId.isBlank() || clientSecret.isBlank() || refreshToken.isBlank()) {
            throw new IllegalArgumentException(
                    "Google Drive requires clientId, clientSecret, and refreshToken. "
                  + "Get these from Google Cloud Console → APIs & Services → Credentials.");
        }

        String override = config.getOrDefault("apiBaseUrl", "").trim();
        if (!override.isBlank()) {
            // Removes every trailing slash, so "…/v3///" ends as "…/v3" and later path
            // concatenation never yields a double slash.
            String trimmed = override.replaceAll("/+$", "");
            this.driveApi = trimmed;
            // Mirror the version suffix on the upload path.
            this.driveUploadApi = trimmed.replace("/drive/v3", "/upload/drive/v3");
            // Derive the OAuth token endpoint from the same host.
            int slash = trimmed.indexOf("/", trimmed.indexOf("://") + 3);
            String host = slash < 0 ? trimmed : trimmed.substring(0, slash);
            // With an override, the token endpoint becomes that host plus "/oauth2/token" instead
            // of the default OAuth host.
            this.tokenUrl = host + "/oauth2/token";
        }

        // This client follows normal redirects and serves token and Drive calls. The refresh that
        // follows checks the credentials; if it throws, client is reset to null, so isConnected
        // reports false and the exception reaches the caller.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // Validate credentials by refreshing the access token
        try { refreshAccessToken(); } catch (Exception e) { client = null; throw e; }
        log.info("Google Drive plugin initialized (token valid)");
    }

    @Override
    public List<McpTool> getTools() {
        // Each call builds fresh tool instances. As inner classes they share this plugin's client,
        // token and endpoint fields, so they only work after initialize.
        return List.of(
            new ListFilesTool(),
            new GetFileTool(),
            new ReadContentTool(),
            new MoveFileTool(),
            new CreateFolderTool(),
            new RenameTool(),
            new SearchTool(),
            new RequestDeleteTool(),
            new DeleteFileTool(),
            new UploadTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing the token makes the next use refresh, but with client null that refresh fails,
        // and each tool returns it as a failed result.
        this.client = null;
        this.accessToken = null;
        log.info("Google Drive plugin shut down");
    }

    // ── OAuth2 ───────────────────────────────────────────────────────────────

    private synchronized void refreshAccessToken() throws Exception {
        // Form-encodes each credential with enc, so characters such as "&" or "=" in a secret
        // cannot split the body into extra fields.
        String body = "client_id=" + enc(clientId)
                + "&client_secret=" + enc(clientSecret)
                + "&refresh_token=" + enc(refreshToken)
                + "&grant_type=refresh_token";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(tokenUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 aborts with the server's body in the message; initialize
        // relies on this throw to reject bad credentials.
        if (response.statusCode() != 200) {
            throw new RuntimeException("OAuth2 token refresh failed: " + response.body());
        }
        String json = response.body();
        // extractJson reads the first matching key anywhere in the body and returns an empty
        // string when it is absent.
        this.accessToken = extractJson(json, "access_token");
        String expiresIn = extractJson(json, "expires_in");
        // Example: expires_in 3599 gives now + 3,599,000 − 60,000 ms, so the token is renewed
        // about a minute early; a missing value counts as 3600 seconds.
        this.tokenExpiresAt = System.currentTimeMillis()
                + (expiresIn.isBlank() ? 3600 : Long.parseLong(expiresIn)) * 1000L - 60_000L;
    }

    private String getAccessToken() throws Exception {
        // Refreshes lazily on first use or after expiry. The check runs outside the lock, so the
        // lock in refreshAccessToken serializes refreshes but does not stop more than one from
        // running.
        if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
            refreshAccessToken();
        }
        return accessToken;
    }

    // ── Drive API helpers ────────────────────────────────────────────────────

    private String driveGet(String path) throws Exception {
        // Callers may pass a full URL starting with "http"; otherwise the path is appended to the
        // configured Drive base.
        String url = path.startsWith("http") ? path : driveApi + path;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getAccessToken())
                .timeout(TIMEOUT).GET().build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // A 401 triggers one forced refresh and a single retry with the new token; a second 401
        // falls through to the error check below.
        if (response.statusCode() == 401) {
            refreshAccessToken();
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .timeout(TIMEOUT).GET().build();
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        // Any status of 400 or higher throws with the response body; every tool catches this and
        // turns it into a failed ToolResult.
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Drive API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private String drivePatch(String path, String jsonBody) throws Exception {
        // Unlike driveGet, there is no refresh-and-retry on 401 here; the expiry check in
        // getAccessToken is the only token renewal before the request.
        String url = driveApi + path;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getAccessToken())
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Drive API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private String drivePost(String path, String jsonBody) throws Exception {
        // Same contract as drivePatch: the path is relative to driveApi, the body is sent as JSON,
        // and a status of 400 or more throws.
        String url = driveApi + path;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getAccessToken())
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Drive API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private void driveDelete(String fileId) throws Exception {
        // The file id is appended as given; a status of 400 or more throws, and any success status
        // returns normally with the body ignored.
        String url = driveApi + "/files/" + fileId;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getAccessToken())
                .timeout(TIMEOUT).DELETE().build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400 && response.statusCode() != 204) {
            throw new RuntimeException("Drive API delete error " + response.statusCode() + ": " + response.body());
        }
    }

    // ── Tool: List Files ─────────────────────────────────────────────────────

    private class ListFilesTool implements McpTool {
        @Override public String name() { return "gdrive.list_files"; }
        @Override public String description() {
            return "List files and folders in a Google Drive directory. "
                 + "Returns name, type, size, and last modified date for each item.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("folder_id", "string", "Folder ID to list (default: 'root' for top-level)", false),
                new ParameterDef("max_results", "number", "Maximum items to return (default: 50)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Falls back to "root", the alias Drive accepts for the top-level folder, when
            // folder_id is absent.
            String folderId = params.containsKey("folder_id") ? String.valueOf(params.get("folder_id")) : "root";

            try {
                // max_results must arrive as a Number; any other type throws ClassCastException
                // inside the try and is reported as a list failure.
                int maxResults = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 50;
                // Drive query syntax, form-encoded. Example: folder "root" gives "'root' in
                // parents and trashed = false", which excludes trashed items.
                String query = enc("'" + folderId + "' in parents and trashed = false");
                // orderBy=folder,name lists folders before files, each group sorted by name, and
                // pageSize limits a single page; no further pages are requested.
                String json = driveGet("/files?q=" + query
                        + "&fields=files(id,name,mimeType,size,modifiedTime,parents)&pageSize=" + maxResults
                        + "&orderBy=folder,name");

                // Parse and format results
                return formatFileList(json);
            } catch (Exception e) {
                log.error("gdrive.list_files failed: {}", e.getMessage());
                return ToolResult.fail("Failed to list files: " + e.getMessage());
            }
        }

        private ToolResult formatFileList(String json) {
            // Entries are gathered first and the summary header is prepended afterward, because
            // the folder and file counts are only known after the loop.
            StringBuilder sb = new StringBuilder();
            // Extract file entries via regex
            List<Map<String, String>> files = extractFileEntries(json);

            // Also reached when the response holds no object containing an "id" key, since
            // extractFileEntries finds nothing then.
            if (files.isEmpty()) return ToolResult.ok("Folder is empty.");

            int folders = 0, docs = 0;
            for (var f : files) {
                // Only the exact Drive folder MIME type counts as a folder; every other type,
                // including Google Docs, is counted and shown as a file.
                boolean isFolder = "application/vnd.google-apps.folder".equals(f.get("mimeType"));
                if (isFolder) folders++; else docs++;
                sb.append(isFolder ? "📁" : "📄").append(" **").append(f.get("name")).append("**");
                if (!isFolder && f.containsKey("size")) {
                    // Size is parsed only when the response included one; a non-numeric value
                    // would throw NumberFormatException and end in the caller's failure result.
                    long size = Long.parseLong(f.get("size"));
                    sb.append(" (").append(formatSize(size)).append(")");
                }
                sb.append("\n   ID: ").append(f.get("id"));
                if (f.containsKey("modifiedTime")) {
                    // The first ten characters of an RFC 3339 timestamp are the YYYY-MM-DD date
                    // part.
                    sb.append(" | Modified: ").append(f.get("modifiedTime").substring(0, 10));
                }
                sb.append("\n");
            }

            // Example: three entries with one folder give the header "3 items (1 folders, 2
            // files):" followed by a blank line.
            sb.insert(0, files.size() + " items (" + folders + " folders, " + docs + " files):\n\n");
            return ToolResult.ok(sb.toString());
        }
    }

    // ── Tool: Get File ───────────────────────────────────────────────────────

    private class GetFileTool implements McpTool {
        @Override public String name() { return "gdrive.get_file"; }
        @Override public String description() {
            return "Get metadata for a specific file or folder: name, type, size, "
                 + "parent folder, creation date, last modified date.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("file_id", "string", "File or folder ID", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing parameter into the literal "null", which is why the
            // next line rejects that text as well as blanks.
            String fileId = String.valueOf(params.get("file_id"));
            if (fileId.isBlank() || "null".equals(fileId)) return ToolResult.fail("file_id is required");

            try {
                // Asks Drive for only the listed fields, so the response stays small and
                // extractJson finds each key at top level.
                String json = driveGet("/files/" + fileId
                        + "?fields=id,name,mimeType,size,modifiedTime,createdTime,parents,description");
                StringBuilder sb = new StringBuilder();
                sb.append("**").append(extractJson(json, "name")).append("**\n");
                sb.append("Type: ").append(extractJson(json, "mimeType")).append("\n");
                String size = extractJson(json, "size");
                // Size is omitted for items whose metadata has no size field; otherwise it is
                // shown in human-readable units.
                if (!size.isBlank()) sb.append("Size: ").append(formatSize(Long.parseLong(size))).append("\n");
                sb.append("Created: ").append(extractJson(json, "createdTime")).append("\n");
                sb.append("Modified: ").append(extractJson(json, "modifiedTime")).append("\n");
                sb.append("ID: ").append(fileId).append("\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get file: " + e.getMessage());
            }
        }
    }

    // ── Tool: Read Content ───────────────────────────────────────────────────

    private class ReadContentTool implements McpTool {
        @Override public String name() { return "gdrive.read_content"; }
        @Override public String description() {
            return "Read the text content of a Google Drive file. "
                 + "Works with Google Docs (exported as plain text), text files, and other readable formats.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("file_id", "string", "File ID to read", true),
                new ParameterDef("max_length", "number", "Maximum characters to return (default: 5000)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileId = String.valueOf(params.get("file_id"));
            if (fileId.isBlank() || "null".equals(fileId)) return ToolResult.fail("file_id is required");

            try {
                int maxLength = params.containsKey("max_length") ? ((Number) params.get("max_length")).intValue() : 5000;
                // First get file metadata to determine type
                String meta = driveGet("/files/" + fileId + "?fields=mimeType,name");
                // The metadata call runs first because the MIME type decides which download
                // endpoint is used below.
                String mimeType = extractJson(meta, "mimeType");
                String name = extractJson(meta, "name");

                String content;
                // Google Docs are exported as plain text and Sheets as CSV through the export
                // endpoint; every other type is downloaded raw with alt=media and decoded as a
                // string.
                if (mimeType.startsWith("application/vnd.google-apps.document")) {
                    // Export Google Doc as plain text
                    content = driveGet("/files/" + fileId + "/export?mimeType=text/plain");
                } else if (mimeType.startsWith("application/vnd.google-apps.spreadsheet")) {
                    content = driveGet("/files/" + fileId + "/export?mimeType=text/csv");
                } else {
                    // Download the raw file content (text files, etc.)
                    content = driveGet("/files/" + fileId + "?alt=media");
                }

                // Example: max_length 5000 on a 12,000-character body keeps the first 5000
                // characters and adds a truncation note, so the returned text exceeds 5000
                // characters slightly.
                if (content.length() > maxLength) {
                    content = content.substring(0, maxLength) + "\n\n[truncated at " + maxLength + " chars]";
                }

                log.info("gdrive.read_content: {} ({}) → {} chars", name, mimeType, content.length());
                // The header uses the name and MIME type from the metadata call, not from the
                // downloaded content.
                return ToolResult.ok("**" + name + "** (" + mimeType + "):\n\n" + content);
            } catch (Exception e) {
                return ToolResult.fail("Failed to read file: " + e.getMessage());
            }
        }
    }

    // ── Tool: Move File ──────────────────────────────────────────────────────

    private class MoveFileTool implements McpTool {
        @Override public String name() { return "gdrive.move_file"; }
        @Override public String description() {
            return "Move a file or folder to a different parent folder. "
                 + "Use this to organize and classify files.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("file_id", "string", "File or folder ID to move", true),
                new ParameterDef("destination_folder_id", "string", "Target folder ID", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileId = String.valueOf(params.get("file_id"));
            String destId = String.valueOf(params.get("destination_folder_id"));
            if (fileId.isBlank() || "null".equals(fileId)) return ToolResult.fail("file_id is required");
            if (destId.isBlank() || "null".equals(destId)) return ToolResult.fail("destination_folder_id is required");

            try {
                // Get current parents
                String meta = driveGet("/files/" + fileId + "?fields=parents,name");
                // Extract first parent ID from the parents array
                Matcher parentMatch = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(meta);
                // Only the first id in the parents array is captured; an item with no parents gets
                // an empty string and skips the removeParents step.
                String removeParent = parentMatch.find() ? parentMatch.group(1) : "";

                // Move: add new parent, remove old
                String url = "/files/" + fileId + "?addParents=" + destId;
                // Example: parents ["A","B"] moving to "C" sends addParents=C&removeParents=A, so
                // the item ends in both B and C.
                if (!removeParent.isBlank()) {
                    url += "&removeParents=" + removeParent;
                }
                // The move is done entirely through query parameters, so the PATCH body is an
                // empty JSON object.
                drivePatch(url, "{}");

                String name = extractJson(meta, "name");
                log.info("gdrive.move_file: {} → folder {}", name, destId);
                return ToolResult.ok("**" + name + "** moved to folder `" + destId + "`.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to move file: " + e.getMessage());
            }
        }
    }

    // ── Tool: Create Folder ──────────────────────────────────────────────────

    private class CreateFolderTool implements McpTool {
        @Override public String name() { return "gdrive.create_folder"; }
        @Override public String description() {
            return "Create a new folder in Google Drive. "
                 + "Returns the new folder's ID for use in move operations.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("name", "string", "Folder name", true),
                new ParameterDef("parent_id", "string", "Parent folder ID (default: root)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String name = String.valueOf(params.get("name"));
            if (name.isBlank() || "null".equals(name)) return ToolResult.fail("name is required");
            // Defaults to the Drive root alias when no parent is given; the value is placed in the
            // request body as given.
            String parentId = params.containsKey("parent_id") ? String.valueOf(params.get("parent_id")) : "root";

            try {
                // Backslashes are escaped before quotes so the quote's own added backslash is not
                // doubled. Example: name a"b becomes a\"b inside the JSON string.
                String body = "{\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"mimeType\":\"application/vnd.google-apps.folder\""
                        + ",\"parents\":[\"" + parentId + "\"]}";
                String json = drivePost("/files", body);
                // The new folder's id comes from Drive's response and is returned so agents can
                // pass it to move_file.
                String folderId = extractJson(json, "id");
                log.info("gdrive.create_folder: {} in {} → {}", name, parentId, folderId);
                return ToolResult.ok("Folder **" + name + "** created. ID: `" + folderId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create folder: " + e.getMessage());
            }
        }
    }

    // ── Tool: Rename ─────────────────────────────────────────────────────────

    private class RenameTool implements McpTool {
        @Override public String name() { return "gdrive.rename"; }
        @Override public String description() {
            return "Rename a file or folder in Google Drive.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("file_id", "string", "File or folder ID", true),
                new ParameterDef("new_name", "string", "New name", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileId = String.valueOf(params.get("file_id"));
            String newName = String.valueOf(params.get("new_name"));
            if (fileId.isBlank() || "null".equals(fileId)) return ToolResult.fail("file_id is required");
            if (newName.isBlank() || "null".equals(newName)) return ToolResult.fail("new_name is required");

            try {
                // Uses the same backslash-then-quote escaping as create_folder; a PATCH with only
                // "name" changes nothing else about the file.
                String body = "{\"name\":\"" + newName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                drivePatch("/files/" + fileId, body);
                log.info("gdrive.rename: {} → {}", fileId, newName);
                return ToolResult.ok("Renamed to **" + newName + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to rename: " + e.getMessage());
            }
        }
    }

    // ── Tool: Search ─────────────────────────────────────────────────────────

    private class SearchTool implements McpTool {
        @Override public String name() { return "gdrive.search"; }
        @Override public String description() {
            return "Search Google Drive by name, file type, or modification date. "
                 + "Useful for finding duplicates, old files, or specific documents.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query", "string", "Search text (matches file names)", false),
                new ParameterDef("mime_type", "string", "Filter by MIME type (e.g. image/jpeg, application/pdf, application/vnd.google-apps.folder)", false),
                new ParameterDef("modified_after", "string", "Only files modified after this date (YYYY-MM-DD)", false),
                new ParameterDef("modified_before", "string", "Only files modified before this date (YYYY-MM-DD)", false),
                new ParameterDef("max_results", "number", "Maximum results (default: 20)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Conditions are collected and AND-joined; "trashed = false" is always present, so
                // a call with no filters lists recent untrashed files.
                int maxResults = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
                var conditions = new ArrayList<String>();
                conditions.add("trashed = false");

                if (params.containsKey("query")) {
                    String q = String.valueOf(params.get("query"));
                    // Backslashes are doubled, then single quotes are backslash-escaped for
                    // Drive's query string literal. Example: O'Brien becomes name contains
                    // 'O\'Brien'.
                    if (!q.isBlank() && !"null".equals(q))
                        conditions.add("name contains '" + q.replace("\\", "\\\\").replace("'", "\\'") + "'");
                }
                if (params.containsKey("mime_type")) {
                    String mt = String.valueOf(params.get("mime_type"));
                    if (!mt.isBlank() && !"null".equals(mt))
                        conditions.add("mimeType = '" + mt.replace("\\", "\\\\").replace("'", "\\'") + "'");
                }
                if (params.containsKey("modified_after")) {
                    String d = String.valueOf(params.get("modified_after"));
                    // Date-only input is widened to the start of that day for modified_after and
                    // to 23:59:59 for modified_before; the value is not validated as a date.
                    if (!d.isBlank() && !"null".equals(d))
                        conditions.add("modifiedTime > '" + d + "T00:00:00'");
                }
                if (params.containsKey("modified_before")) {
                    String d = String.valueOf(params.get("modified_before"));
                    if (!d.isBlank() && !"null".equals(d))
                        conditions.add("modifiedTime < '" + d + "T23:59:59'");
                }

                // The whole joined query is form-encoded once, so spaces, quotes and "=" are
                // escaped together.
                String query = enc(String.join(" and ", conditions));
                // Results are sorted newest-modified first, and the page size caps the count at
                // max_results.
                String json = driveGet("/files?q=" + query
                        + "&fields=files(id,name,mimeType,size,modifiedTime)"
                        + "&pageSize=" + maxResults + "&orderBy=modifiedTime%20desc");

                List<Map<String, String>> files = extractFileEntries(json);
                if (files.isEmpty()) return ToolResult.ok("No files found matching your criteria.");

                StringBuilder sb = new StringBuilder(files.size() + " file(s) found:\n\n");
                // Results are numbered from 1 so a user can refer to an item by position.
                for (int i = 0; i < files.size(); i++) {
                    var f = files.get(i);
                    boolean isFolder = "application/vnd.google-apps.folder".equals(f.get("mimeType"));
                    sb.append(i + 1).append(". ").append(isFolder ? "📁" : "📄")
                      .append(" **").append(f.get("name")).append("**");
                    if (!isFolder && f.containsKey("size"))
                        sb.append(" (").append(formatSize(Long.parseLong(f.get("size")))).append(")");
                    if (f.containsKey("modifiedTime"))
                        sb.append(" — ").append(f.get("modifiedTime").substring(0, 10));
                    sb.append("\n   ID: `").append(f.get("id")).append("`\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Search failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: Request Delete ─────────────────────────────────────────────────

    private class RequestDeleteTool implements McpTool {
        @Override public String name() { return "gdrive.request_delete"; }
        @Override public String description() {
            return "PROPOSE files for deletion. Does NOT delete anything. "
                 + "Returns a formatted list of files for the user to review and approve. "
                 + "You MUST show this list to the user and wait for explicit confirmation "
                 + "before calling gdrive.delete_file.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("file_ids", "string", "Comma-separated file IDs to propose for deletion", true),
                new ParameterDef("reason", "string", "Why these files should be deleted (shown to user)", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing reason becomes an empty string through getOrDefault, but an explicit null
            // becomes "null", which the reason check below also ignores.
            String fileIdsStr = String.valueOf(params.get("file_ids"));
            String reason = String.valueOf(params.getOrDefault("reason", ""));
            if (fileIdsStr.isBlank() || "null".equals(fileIdsStr))
                return ToolResult.fail("file_ids is required");

            // The header count is the number of comma-separated pieces, including empty ones, not
            // the number found in Drive.
            String[] fileIds = fileIdsStr.split(",");
            StringBuilder sb = new StringBuilder();
            sb.append("**Proposed for deletion** (").append(fileIds.length).append(" files):\n\n");

            // Fetch metadata for each file so the user can see what they're deleting
            for (String fid : fileIds) {
                String id = fid.trim();
                try {
                    // Each lookup failure is caught per id, so one bad id adds a "could not fetch
                    // details" line instead of failing the whole proposal.
                    String meta = driveGet("/files/" + id + "?fields=name,mimeType,size");
                    String name = extractJson(meta, "name");
                    String size = extractJson(meta, "size");
                    // Any MIME type containing "folder" gets the folder icon here, a looser test
                    // than the exact match used when listing.
                    boolean isFolder = extractJson(meta, "mimeType").contains("folder");
                    sb.append("- ").append(isFolder ? "📁" : "📄").append(" **").append(name).append("**");
                    if (!size.isBlank()) sb.append(" (").append(formatSize(Long.parseLong(size))).append(")");
                    sb.append(" — ID: `").append(id).append("`\n");
                } catch (Exception e) {
                    sb.append("- ❓ ID: `").append(id).append("` (could not fetch details)\n");
                }
            }

            // The reason is echoed only when supplied, so the user sees why the deletion is
            // proposed.
            if (!reason.isBlank() && !"null".equals(reason))
                sb.append("\n**Reason**: ").append(reason).append("\n");

            // No Drive write happens in this tool; it only reads metadata and ends with a
            // confirmation prompt for the user.
            sb.append("\n⚠️ **Please confirm**: Do you want me to permanently delete these files?");
            return ToolResult.ok(sb.toString());
        }
    }

    // ── Tool: Delete File ────────────────────────────────────────────────────

    private class DeleteFileTool implements McpTool {
        @Override public String name() { return "gdrive.delete_file"; }
        @Override public String description() {
            return "Permanently delete a file from Google Drive. "
                 + "ONLY call this after the user has explicitly confirmed deletion "
                 + "via gdrive.request_delete. NEVER call without user approval.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("file_id", "string", "File ID to delete", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileId = String.valueOf(params.get("file_id"));
            if (fileId.isBlank() || "null".equals(fileId)) return ToolResult.fail("file_id is required");

            try {
                // Get name for logging before deletion
                String meta = driveGet("/files/" + fileId + "?fields=name");
                // The metadata fetch comes first, so an unknown id fails here and the delete
                // request is never sent.
                String name = extractJson(meta, "name");

                // This calls Drive's delete endpoint, which removes the file outright rather than
                // moving it to the trash.
                driveDelete(fileId);
                log.info("gdrive.delete_file: {} ({})", name, fileId);
                return ToolResult.ok("**" + name + "** deleted permanently.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete: " + e.getMessage());
            }
        }
    }

    // ── Tool: Upload ─────────────────────────────────────────────────────────

    /**
     * Upload a binary file into Google Drive.
     *
     * <p>The agent passes either a base64-encoded payload ({@code content_base64}) or a
     * fetchable URL ({@code content_url}).
     *
     * <p>Strategy: <b>multipart upload</b> only (metadata + body in one request).
     * Anything &gt; {@link #UPLOAD_MAX_BYTES} is rejected with a tool error.
     */
    private class UploadTool implements McpTool {
        @Override public String name() { return "gdrive.upload"; }
        @Override public String description() {
            return "Upload a binary file into Google Drive. Pass content_base64 (inline bytes) "
                 + "OR content_url (the plugin fetches via HttpClient before uploading). Returns "
                 + "the created file's id, name and webViewLink. Files larger than 100 MB are "
                 + "rejected — they need a resumable upload session, not supported by this tool yet.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("filename", "string", "Filename including extension (e.g. report.pdf)", true),
                new ParameterDef("content_base64", "string", "Base64-encoded file bytes (use this OR content_url)", false),
                new ParameterDef("content_url", "string", "Public URL — plugin fetches the bytes and uploads them", false),
                new ParameterDef("folder_id", "string", "Parent folder id (default: My Drive root)", false),
                new ParameterDef("mime_type", "string", "MIME type — sniffed from filename extension if absent", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // asTrimmedString maps null, blank and the literal "null" to an empty string, so one
            // isEmpty check covers all missing cases.
            String filename = asTrimmedString(params.get("filename"));
            if (filename.isEmpty()) return ToolResult.fail("filename is required");

            String contentB64 = asTrimmedString(params.get("content_base64"));
            String contentUrl = asTrimmedString(params.get("content_url"));
            // At least one content source is required; when both are given, content_base64 wins
            // and content_url is ignored.
            if (contentB64.isEmpty() && contentUrl.isEmpty()) {
                return ToolResult.fail("either content_base64 or content_url is required");
            }

            String folderId = asTrimmedString(params.get("folder_id"));
            String mimeType = asTrimmedString(params.get("mime_type"));
            // An explicit mime_type is used as given; otherwise the file extension decides, with
            // application/octet-stream as the fallback.
            if (mimeType.isEmpty()) mimeType = sniffMimeType(filename);

            byte[] bytes;
            try {
                if (!contentB64.isEmpty()) {
                    bytes = Base64.getDecoder().decode(contentB64);
                } else {
                    bytes = fetchUrlBytes(contentUrl);
                }
            } catch (IllegalArgumentException e) {
                // Base64.getDecoder rejects malformed input with IllegalArgumentException, which
                // this catch turns into a base64-specific message.
                return ToolResult.fail("content_base64 is not valid base64: " + e.getMessage());
            } catch (Exception e) {
                // Any other exception is reported as a URL fetch failure, including non-public
                // hosts, bad status codes and too many redirects.
                return ToolResult.fail("failed to fetch content_url: " + e.getMessage());
            }

            // A zero-length payload, from empty decoded base64 or an empty download, is rejected
            // before any Drive request.
            if (bytes.length == 0) return ToolResult.fail("upload payload is empty");
            // The size cap is checked after the payload has been decoded, or downloaded up to one
            // byte past the cap.
            if (bytes.length > UPLOAD_MAX_BYTES) {
                // fetchUrlBytes reads at most the cap plus one byte, so an oversized download ends
                // up here with a length one past the cap.
                return ToolResult.fail("file too large; raise the upload-session-based path "
                        + "as a future iteration (received " + bytes.length
                        + " bytes, cap " + UPLOAD_MAX_BYTES + ")");
            }

            try {
                // Insertion order is kept, so the metadata part is serialized as name, mimeType
                // and then parents when a folder id was given.
                Map<String, Object> meta = new LinkedHashMap<>();
                meta.put("name", filename);
                meta.put("mimeType", mimeType);
                if (!folderId.isEmpty()) {
                    meta.put("parents", List.of(folderId));
                }

                // The upload response is requested with id, name, mimeType, size and webViewLink
                // fields; only id and webViewLink are read back.
                String json = uploadMultipart(meta, mimeType, bytes);
                String id = extractJson(json, "id");
                String webViewLink = extractJson(json, "webViewLink");

                // The reported size is the local byte count, and webViewLink is included only when
                // Drive returned one.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", id);
                out.put("name", filename);
                out.put("mimeType", mimeType);
                out.put("size", bytes.length);
                if (!webViewLink.isBlank()) out.put("webViewLink", webViewLink);

                log.info("gdrive.upload: {} ({} bytes, mime={}) → id={}",
                        filename, bytes.length, mimeType, id);
                // Unlike the other tools, upload returns a JSON object string rather than
                // formatted text.
                return ToolResult.ok(new ObjectMapper().writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Upload failed: " + e.getMessage());
            }
        }
    }

    // ── Upload helpers ───────────────────────────────────────────────────────

    private byte[] fetchUrlBytes(String url) throws Exception {
        // A separate client with redirects disabled, so the loop below can check every redirect
        // target before connecting to it.
        HttpClient fetcher = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        URI uri = URI.create(url);
        // Hops 0 to 5 allow the first request plus at most five redirects; a sixth redirect leaves
        // the loop and hits the too-many-redirects error.
        for (int hop = 0; hop <= 5; hop++) {
            // The host of each hop, including every redirect target, is resolved and must map only
            // to public addresses before a request is sent.
            InetAddress addr = requirePublicHttpUri(uri);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            // The request goes through the client returned by HttpSsrfGuard.pinned, given the
            // address checked just above, and the body is read as a stream so only up to the cap
            // is loaded.
            HttpResponse<InputStream> res = HttpSsrfGuard.pinned(fetcher, uri, addr).send(req, HttpResponse.BodyHandlers.ofInputStream());
            int status = res.statusCode();
            // Redirect statuses other than 304 close the unused body first; a 304 is not treated
            // as a redirect and its body is returned like a success.
            if (status >= 300 && status < 400 && status != 304) {
                res.body().close();
                String location = res.headers().firstValue("Location").orElse(null);
                if (location != null) {
                    // A relative Location header is resolved against the current hop's URI, so
                    // "/file.bin" keeps the current scheme and host.
                    URI next = uri.resolve(location);
                    // An https-to-http redirect is not followed; it is reported as an HTTP error
                    // with the original URL, as is a redirect without a Location header.
                    boolean downgrade = "https".equalsIgnoreCase(uri.getScheme())
                            && "http".equalsIgnoreCase(next.getScheme());
                    if (!downgrade) {
                        uri = next;
                        continue;
                    }
                }
                throw new RuntimeException("HTTP " + status + " from " + url);
            }
            // Error statuses close the stream before throwing so the connection is not left
            // holding an unread body.
            if (status >= 400) {
                res.body().close();
                throw new RuntimeException("HTTP " + status + " from " + url);
            }
            try (InputStream in = res.body()) {
                // Reading one byte past the cap lets the caller detect oversize: 100 MB gives
                // 104,857,601 bytes at most, and the stream is closed by try-with-resources.
                return in.readNBytes((int) UPLOAD_MAX_BYTES + 1);
            }
        }
        // Reached only after the sixth redirect response in a row.
        throw new RuntimeException("too many redirects from " + url);
    }

    /** Returns the first address the host resolves to, the one a plain-http fetch connects to. */
    private static InetAddress requirePublicHttpUri(URI uri) throws Exception {
        // Only http and https are accepted, compared case-insensitively; a URI with no scheme is
        // rejected as well.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new RuntimeException("unsupported URL scheme: " + uri);
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new RuntimeException("URL has no host: " + uri);
        }
        // Every address the name resolves to is checked, so a host with one public and one private
        // address is rejected.
        InetAddress[] addrs = InetAddress.getAllByName(host);
        for (InetAddress a : addrs) {
            // IPv6 unique-local addresses lie in fc00::/7; masking the first byte with 0xfe maps
            // both 0xfc and 0xfd to 0xfc.
            boolean uniqueLocal = a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
            if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                    || a.isSiteLocalAddress() || a.isMulticastAddress() || uniqueLocal) {
                throw new RuntimeException("URL host is not a public address: " + host);
            }
        }
        // Only reached when the checks above passed for every resolved address.
        return addrs[0];
    }

    /**
     * POST a multipart/related upload to Drive. Builds the body by hand with a time-based
     * boundary. The metadata part is a JSON object (name + mimeType + optional parents);
     * the media part carries the raw bytes.
     */
    private String uploadMultipart(Map<String, Object> metadata, String mimeType, byte[] content) throws Exception {
        // The boundary ends with System.nanoTime(), which changes between uploads, and the same
        // string goes into the Content-Type header below.
        String boundary = "gdriveBoundary" + System.nanoTime();
        // Jackson serializes the metadata, so quotes in the filename are escaped properly, unlike
        // the hand-built JSON in the folder and rename tools.
        String metaJson = new ObjectMapper().writeValueAsString(metadata);

        // Part layout: boundary line, JSON part header, blank line, metadata, then the second
        // boundary and the media part's Content-Type, ending in the blank line before the raw
        // bytes.
        StringBuilder pre = new StringBuilder()
                .append("--").append(boundary).append("\r\n")
                .append("Content-Type: application/json; charset=UTF-8\r\n")
                .append("\r\n")
                .append(metaJson).append("\r\n")
                .append("--").append(boundary).append("\r\n")
                .append("Content-Type: ").append(mimeType).append("\r\n")
                .append("\r\n");
        // CRLF ends the media bytes, and the closing delimiter carries a trailing "--" to mark the
        // last part.
        String post = "\r\n--" + boundary + "--\r\n";

        byte[] preBytes = pre.toString().getBytes(StandardCharsets.UTF_8);
        byte[] postBytes = post.getBytes(StandardCharsets.UTF_8);
        // Text framing is UTF-8 encoded and the raw content is copied between the two text pieces
        // unchanged, so binary bytes never pass through a String.
        byte[] body = new byte[preBytes.length + content.length + postBytes.length];
        System.arraycopy(preBytes, 0, body, 0, preBytes.length);
        System.arraycopy(content, 0, body, preBytes.length, content.length);
        System.arraycopy(postBytes, 0, body, preBytes.length + content.length, postBytes.length);

        // The upload base differs from driveApi; uploadType=multipart tells Drive to read metadata
        // and media from one body.
        String url = driveUploadApi + "/files?uploadType=multipart"
                + "&fields=id,name,mimeType,size,webViewLink";
        // Uploads get 120 seconds instead of the shared 30-second timeout, since a body may be up
        // to 100 MB.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getAccessToken())
                .header("Content-Type", "multipart/related; boundary=" + boundary)
                .timeout(Duration.ofSeconds(120))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();

        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // As in driveGet, a 401 forces one refresh and one retry; the same body array and boundary
        // are sent again.
        if (res.statusCode() == 401) {
            refreshAccessToken();
            req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + getAccessToken())
                    .header("Content-Type", "multipart/related; boundary=" + boundary)
                    .timeout(Duration.ofSeconds(120))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            res = client.send(req, HttpResponse.BodyHandlers.ofString());
        }
        // Any status of 400 or higher throws with Drive's message, which UploadTool reports as an
        // upload failure.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Drive upload error " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    /** Minimal extension → MIME type lookup. Falls back to {@code application/octet-stream}. */
    private static String sniffMimeType(String filename) {
        // Matching is case-insensitive on the final extension. Example: "Report.PDF" gives
        // application/pdf and "archive.tar.gz" falls through to octet-stream.
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".csv")) return "text/csv";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".md")) return "text/markdown";
        if (lower.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static String asTrimmedString(Object v) {
        // Example: "  report.pdf " becomes "report.pdf", and a value whose toString is "null"
        // counts as missing.
        if (v == null) return "";
        String s = v.toString();
        if (s.isBlank() || "null".equals(s)) return "";
        return s.trim();
    }

    // ── JSON parsing helpers (minimal, no dependency) ────────────────────────

    private List<Map<String, String>> extractFileEntries(String json) {
        // Each match is the smallest brace-delimited object that contains an "id" key and no
        // nested braces, which fits the flat file objects requested by the list and search fields.
        List<Map<String, String>> files = new ArrayList<>();
        // Find all file objects in the JSON array
        Matcher fileMatcher = Pattern.compile("\\{[^{}]*\"id\"[^{}]*\\}").matcher(json);
        while (fileMatcher.find()) {
            String entry = fileMatcher.group();
            Map<String, String> file = new LinkedHashMap<>();
            // Only these six keys are copied; keys whose value comes back blank are left out, so
            // containsKey checks in the callers mean the field was present.
            for (String field : List.of("id", "name", "mimeType", "size", "modifiedTime", "createdTime")) {
                String val = extractJson(entry, field);
                if (!val.isBlank()) file.put(field, val);
            }
            // Objects yielding no id value are dropped, so every returned entry has an id.
            if (file.containsKey("id")) files.add(file);
        }
        return files;
    }

    // Matches either a quoted string value (may contain spaces and commas) or a bare value.
    private static String extractJson(String json, String field) {
        // Example: "name": "a, b" yields "a, b" through the quoted branch, while "expires_in":
        // 3599, yields "3599" through the bare branch. Escape sequences are returned as written,
        // not decoded.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))")
                .matcher(json);
        if (!m.find()) return "";
        // The first match anywhere in the text wins, even inside a nested object; an absent key
        // gives an empty string rather than null.
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String formatSize(long bytes) {
        // Binary units with one decimal in the default locale. Example: 1023 gives "1023 B", 1536
        // gives "1.5 KB" and 5,242,880 gives "5.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private static String enc(String s) {
        // Form-style UTF-8 encoding, so spaces become "+". Example: "trashed = false" encodes to
        // "trashed+%3D+false".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
