/*
 * Exposes a OneDrive drive through the Microsoft Graph REST API as a set of agent tools for
 * listing, inspecting, reading, moving, renaming, creating, searching, deleting and uploading
 * items. initialize must run first: it reads the credentials, works out the Graph and token
 * endpoints, builds the shared HttpClient and proves the refresh token by fetching an access
 * token. Every tool is an inner class that calls the graphGet, graphPatch, graphPost and
 * graphDelete helpers, or sends its own PUT. Those helpers all share one cached bearer token,
 * which getAccessToken renews shortly before it expires. Responses are read either with the
 * regex-based extractJson or, for item lists, with a Jackson tree in extractOneDriveItems, and
 * each tool turns its result or failure into a ToolResult instead of throwing.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * MCP plugin for Microsoft OneDrive/SharePoint — agentic file management.
 *
 * <p>Agents can browse directories, move files, rename, create folders,
 * read file content, search, and request deletions (always with user approval).
 *
 * <p>Auth: OAuth2 refresh token.
 */
public final class OneDrivePlugin implements McpPlugin {

  private static final Logger log = LoggerFactory.getLogger(OneDrivePlugin.class);
  /**
   * Used for the connect timeout and for each Graph and token request; the upload PUT uses its own
   * 120-second timeout instead.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(30);
  private static final String DEFAULT_GRAPH_API = "https://graph.microsoft.com/v1.0";

  /**
   * Null until initialize succeeds, and null again after a failed initialize or after shutdown;
   * isConnected relies on this.
   */
  private HttpClient client;
  private String clientId;
  private String clientSecret;
  private String tenantId;
  /**
   * May be replaced at runtime when the token endpoint returns a rotated refresh token, so later
   * refreshes use the newest one held in this field.
   */
  private String refreshToken;
  /**
   * Volatile so that tool threads calling getAccessToken see a token written under the lock in
   * refreshAccessToken.
   */
  private volatile String accessToken;
  /**
   * Epoch milliseconds at which the cached token counts as expired; it is set one minute before
   * the real expiry so that a request never starts with a token about to lapse.
   */
  private volatile long tokenExpiresAt;
  /** Microsoft Graph API base URL. Defaults to the public Graph endpoint;
   *  may be overridden via {@code apiBaseUrl}. No trailing slash.
   */
  private String graphApi = DEFAULT_GRAPH_API;
  /** Token endpoint. Uses the configured {@code tenantId} on the default
   *  login host, or the host of an overridden {@link #graphApi}.
   */
  private String tokenEndpoint;

  @Override public String pluginId() { return "onedrive"; }
  @Override public String displayName() { return "Microsoft OneDrive"; }
  @Override public String description() {
    return "Browse, organize, classify, and manage files in Microsoft OneDrive and SharePoint. "
        + "Agents can list, move, rename, create folders, read content, search, "
        + "and request deletions (with user approval).";
  }
  /**
   * True only when a client exists and the stored refresh token is non-blank, which holds after a
   * successful initialize and before shutdown.
   */
  @Override public boolean isConnected() { return client != null && !refreshToken.isBlank(); }

  @Override
  public List<ConfigField> getConfigFields() {
    // Four fields come from the ConfigField factories; apiBaseUrl is built directly with its
    // required flag false, so a blank value keeps the default Graph endpoint.
    return List.of(
        ConfigField.text("clientId", "OAuth2 Client ID (Application ID)",
            "From Azure Portal → App registrations",
            "https://portal.azure.com/#blade/Microsoft_AAD_RegisteredApps/ApplicationsListBlade"),
        ConfigField.password("clientSecret", "OAuth2 Client Secret",
            "https://portal.azure.com/#blade/Microsoft_AAD_RegisteredApps/ApplicationsListBlade"),
        ConfigField.text("tenantId", "Tenant ID",
            "Azure AD Tenant ID (or 'common' for multi-tenant)",
            "https://learn.microsoft.com/en-us/azure/active-directory/fundamentals/active-directory-how-to-find-tenant"),
        ConfigField.password("refreshToken", "OAuth2 Refresh Token",
            "https://learn.microsoft.com/en-us/graph/auth-v2-user"),
        // Optional override — for testing or a reverse proxy.
        // Leave blank for the default Graph endpoint.
        new ConfigField("apiBaseUrl",
            "Graph API base URL (optional — for testing / proxies)",
            "text", false, "https://graph.microsoft.com/v1.0"));
  }

  @Override
  public void initialize(Map<String, String> config) throws Exception {
    // Missing keys become empty strings, which the check below rejects; only tenantId has a real
    // default, "common".
    clientId = config.getOrDefault("clientId", "");
    clientSecret = config.getOrDefault("clientSecret", "");
    tenantId = config.getOrDefault("tenantId", "common");
    refreshToken = config.getOrDefault("refreshToken", "");
    // tenantId is not validated here, because it has a default and is ignored when apiBaseUrl is
    // overridden.
    if (clientId.isBlank() || clientSecret.isBlank() || refreshToken.isBlank()) {
      throw new IllegalArgumentException(
          "OneDrive requires clientId, clientSecret, and refreshToken. "
          + "Get these from Azure Portal → App registrations.");
    }
    // If a non-default Graph endpoint is configured, the token endpoint
    // is taken from that same host.
    String override = config.getOrDefault("apiBaseUrl", "").trim();
    // The override drives both URLs: Graph calls go to the override, and tokens come from the same
    // scheme and host.
    if (!override.isBlank()) {
      // Strip trailing slash so concatenation is clean.
      graphApi = override.replaceAll("/+$", "");
      // Scheme + host part of the override URL.
      int slash = graphApi.indexOf('/', graphApi.indexOf("://") + 3);
      String host = slash < 0 ? graphApi : graphApi.substring(0, slash);
      tokenEndpoint = host + "/oauth2/token";
    } else {
      // The default token URL puts the tenant id, or "common", into the path of the login host.
      tokenEndpoint = "https://login.microsoftonline.com/"
          + tenantId + "/oauth2/v2.0/token";
    }
    // The client must exist before refreshAccessToken runs, since the refresh sends through it. If
    // that first refresh throws, the client is set back to null and the exception is rethrown, so
    // a plugin with bad credentials never reports itself connected.
    client = HttpClient.newBuilder()
        .connectTimeout(TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    // Verify by refreshing token
    try { refreshAccessToken(); } catch (Exception e) { client = null; throw e; }
    log.info("OneDrive plugin initialized (tenant: {})", tenantId);
  }

  /**
   * Builds a fresh list of the ten tool instances each time; the tools hold no state of their own
   * and share this plugin's client and token fields.
   */
  @Override
  public List<McpTool> getTools() {
    return List.of(
        new ListFilesTool(), new GetFileTool(), new ReadContentTool(),
        new MoveFileTool(), new CreateFolderTool(), new RenameTool(),
        new SearchTool(), new RequestDeleteTool(), new DeleteFileTool(),
        new UploadTool());
  }

  /**
   * After shutdown, tool calls reach client.send on a null client; the resulting
   * NullPointerException is caught by each tool's catch block and reported as a failure.
   */
  @Override
  public void shutdown() { client = null; accessToken = null; log.info("OneDrive plugin shut down"); }

  // ── OAuth2 ──────────────────────────────────────────────────

  private synchronized void refreshAccessToken() throws Exception {
    // Runs the refresh-token grant and updates the access token, its expiry and possibly the
    // refresh token. It is synchronized, so concurrent callers refresh one after another instead
    // of interleaving their writes to these fields.
    String tokenUrl = tokenEndpoint;
    // Every credential is form-encoded with enc, so characters such as '&' or '=' in a secret
    // cannot split the form body; the scope asks for Graph's default permissions plus
    // offline_access.
    String body = "client_id=" + enc(clientId)
        + "&client_secret=" + enc(clientSecret)
        + "&refresh_token=" + enc(refreshToken)
        + "&grant_type=refresh_token"
        + "&scope=" + enc("https://graph.microsoft.com/.default offline_access");

    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(tokenUrl))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .timeout(TIMEOUT)
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build();

    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    // Any status other than exactly 200 is treated as a failure, and the endpoint's body is placed
    // in the exception message.
    if (response.statusCode() != 200) {
      throw new RuntimeException("OAuth2 token refresh failed: " + response.body());
    }

    String json = response.body();
    // If the response has no access_token, extractJson returns an empty string and that becomes
    // the cached token.
    accessToken = extractJson(json, "access_token");
    String expiresIn = extractJson(json, "expires_in");
    // expires_in is in seconds; with 3600, or with no value, the token is used for 3600*1000 -
    // 60000 = 3,540,000 ms, which is 59 minutes.
    tokenExpiresAt = System.currentTimeMillis()
        + (expiresIn.isBlank() ? 3600 : Long.parseLong(expiresIn)) * 1000 - 60000;

    // Update refresh token if a new one was issued
    String newRefresh = extractJson(json, "refresh_token");
    // A blank value means no rotation, and the current refresh token is kept.
    if (!newRefresh.isBlank()) refreshToken = newRefresh;
  }

  /**
   * Returns the cached token, refreshing first when none is cached or the adjusted expiry time has
   * passed. The check is not locked, so two threads can both see an expired token and refresh one
   * after another.
   */
  private String getAccessToken() throws Exception {
    if (accessToken == null || System.currentTimeMillis() >= tokenExpiresAt) {
      refreshAccessToken();
    }
    return accessToken;
  }

  // ── Microsoft Graph API Helpers ─────────────────────────────

  private String graphGet(String path) throws Exception {
    // A path that already starts with "http" is used as a full URL; any other path is appended to
    // graphApi, for example "/me/drive/root/children".
    String url = path.startsWith("http") ? path : graphApi + path;
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("Authorization", "Bearer " + getAccessToken())
        .timeout(TIMEOUT)
        .GET().build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    // A 401 forces one refresh even if the token looked unexpired, then rebuilds the request with
    // the new bearer header and sends it once more; a second 401 falls through to the error check
    // below.
    if (response.statusCode() == 401) {
      refreshAccessToken();
      request = HttpRequest.newBuilder()
          .uri(URI.create(url))
          .header("Authorization", "Bearer " + getAccessToken())
          .timeout(TIMEOUT)
          .GET().build();
      response = client.send(request, HttpResponse.BodyHandlers.ofString());
    }
    // Any 4xx or 5xx status becomes a RuntimeException carrying the status and body, which the
    // calling tool turns into a failed ToolResult.
    if (response.statusCode() >= 400) {
      throw new RuntimeException("Graph API error " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  private String graphPatch(String path, String jsonBody) throws Exception {
    // Unlike graphGet, this helper does not refresh and retry on 401; it relies on
    // getAccessToken's expiry check alone, and the path is always relative to graphApi.
    String url = graphApi + path;
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("Authorization", "Bearer " + getAccessToken())
        .header("Content-Type", "application/json")
        .timeout(TIMEOUT)
        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody))
        .build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() >= 400) {
      throw new RuntimeException("Graph API error " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  private String graphPost(String path, String jsonBody) throws Exception {
    // Same flow as graphPatch, but sends a POST with a JSON body and returns the response body,
    // for example a newly created item.
    String url = graphApi + path;
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("Authorization", "Bearer " + getAccessToken())
        .header("Content-Type", "application/json")
        .timeout(TIMEOUT)
        .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
        .build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() >= 400) {
      throw new RuntimeException("Graph API error " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  private void graphDelete(String path) throws Exception {
    // Sends a DELETE and returns nothing; callers only learn of failures through the exception.
    String url = graphApi + path;
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("Authorization", "Bearer " + getAccessToken())
        .timeout(TIMEOUT)
        .DELETE().build();
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    // Statuses below 400, such as 204 No Content, count as success.
    if (response.statusCode() >= 400 && response.statusCode() != 204) {
      throw new RuntimeException("Graph API delete error " + response.statusCode() + ": " + response.body());
    }
  }

  /**
   * URLEncoder does form encoding, so spaces become '+'; callers that put the result into a URL
   * path or query change '+' to "%20" themselves.
   */
  private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

  private static String extractJson(String json, String field) {
    // Matches the first occurrence of the field anywhere in the text, nested objects included. The
    // surrounding quotes are optional, so numbers come back as well as strings. A quoted value runs
    // to its closing quote; an unquoted one stops at the first whitespace, comma or closing brace.
    // A missing field yields "", never null.
    Matcher m = Pattern.compile("\"" + field
        + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))").matcher(json);
    if (!m.find()) return "";
    // Group 1 holds a quoted value and group 2 an unquoted one. A quoted value is returned with
    // its JSON escape sequences as written, because no unescaping is done.
    return m.group(1) != null ? m.group(1) : m.group(2);
  }

  /**
   * The id is inserted without encoding, so callers pass it exactly as Graph returned it.
   */
  private String itemPath(String itemId) {
    return "/me/drive/items/" + itemId;
  }

  // ── Tool: List Files ────────────────────────────────────────

  private class ListFilesTool implements McpTool {
    @Override public String name() { return "onedrive.list_files"; }
    @Override public String description() {
      return "List files and folders in a OneDrive directory. Returns name, type, size, and last modified date.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("folder_id", "string", "Folder ID to list (default: 'root' for top-level)", false),
          new ParameterDef("max_results", "number", "Maximum items to return (default: 50)", false));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      // With no folder_id the drive root is listed; any given value, even "root", is turned into a
      // string with String.valueOf.
      String folderId = params.containsKey("folder_id") ? String.valueOf(params.get("folder_id")) : "root";
      try {
        // max_results must arrive as a Number; any other type fails the call.
        int maxResults = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 50;
        // For the defaults this builds "/me/drive/root/children?$top=50&$orderby=name&$select=..."
        // and a folder id produces "/me/drive/items/{id}/children...". Only the first page is
        // read, since no next link is followed.
        String path = "/me/drive/" + (folderId.equals("root") ? "root" : "items/" + folderId)
            + "/children?$top=" + maxResults + "&$orderby=name&$select=id,name,size,lastModifiedDateTime,folder,file";
        String json = graphGet(path);
        // Formatting runs inside the try, so a malformed response or a short timestamp also ends
        // as a failed result instead of an exception.
        return formatFileList(json);
      } catch (Exception e) {
        log.error("onedrive.list_files failed: {}", e.getMessage());
        return ToolResult.fail("Failed to list files: " + e.getMessage());
      }
    }

    /**
     * Builds one entry per item, counting folders and files during the same pass, then prepends
     * the summary line once the counts are known.
     */
    private ToolResult formatFileList(String json) {
      List<Map<String, String>> files = extractOneDriveItems(json);
      if (files.isEmpty()) return ToolResult.ok("Folder is empty.");
      int folders = 0, docs = 0;
      var sb = new StringBuilder();
      for (var f : files) {
        // The isFolder key exists only when extractOneDriveItems saw a "folder" facet on the item;
        // its value is never read.
        boolean isFolder = f.containsKey("isFolder");
        if (isFolder) folders++; else docs++;
        sb.append(isFolder ? "📁" : "📄").append(" **").append(f.get("name")).append("**");
        // Sizes are shown only for files, because a folder's size is an aggregate and it gets the
        // folder icon instead.
        if (!isFolder && f.containsKey("size"))
          sb.append(" (").append(formatSize(Long.parseLong(f.get("size")))).append(")");
        sb.append("\n   ID: ").append(f.get("id"));
        // Keeps the first ten characters, the year-month-day part of an ISO 8601 timestamp.
        if (f.containsKey("lastModifiedDateTime"))
          sb.append(" | Modified: ").append(f.get("lastModifiedDateTime").substring(0, 10));
        sb.append("\n");
      }
      // Inserting at index 0 puts the header before the entries, for example "3 items (1 folders,
      // 2 files):".
      sb.insert(0, files.size() + " items (" + folders + " folders, " + docs + " files):\n\n");
      return ToolResult.ok(sb.toString());
    }
  }

  // ── Tool: Get File Info ─────────────────────────────────────

  private class GetFileTool implements McpTool {
    @Override public String name() { return "onedrive.get_file"; }
    @Override public String description() { return "Get metadata for a specific file or folder in OneDrive."; }
    @Override public List<ParameterDef> parameters() {
      return List.of(new ParameterDef("file_id", "string", "File or folder ID", true));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      // String.valueOf turns a missing value into the text "null", which is why that literal is
      // rejected together with blank input.
      String fileId = String.valueOf(params.get("file_id"));
      if (fileId.isBlank() || "null".equals(fileId))
        return ToolResult.fail("file_id is required");
      try {
        // The $select limits the response to the fields printed below, plus the file, folder and
        // parentReference facets.
        String json = graphGet(itemPath(fileId)
            + "?$select=id,name,size,createdDateTime,lastModifiedDateTime,file,folder,parentReference");
        var sb = new StringBuilder();
        sb.append("**").append(extractJson(json, "name")).append("**\n");
        String size = extractJson(json, "size");
        // A missing size is skipped; a value that is not a number makes parseLong throw, and that
        // is reported as a failure.
        if (!size.isBlank()) sb.append("Size: ").append(formatSize(Long.parseLong(size))).append("\n");
        sb.append("Created: ").append(extractJson(json, "createdDateTime")).append("\n");
        sb.append("Modified: ").append(extractJson(json, "lastModifiedDateTime")).append("\n");
        // Any appearance of the quoted key "folder" anywhere in the body counts as a folder,
        // including inside nested objects.
        boolean isFolder = json.contains("\"folder\"");
        sb.append("Type: ").append(isFolder ? "Folder" : "File").append("\n");
        sb.append("ID: ").append(fileId).append("\n");
        return ToolResult.ok(sb.toString());
      } catch (Exception e) { return ToolResult.fail("Failed to get file: " + e.getMessage()); }
    }
  }

  // ── Tool: Read File Content ─────────────────────────────────

  private class ReadContentTool implements McpTool {
    @Override public String name() { return "onedrive.read_content"; }
    @Override public String description() {
      return "Read the text content of a OneDrive file. Downloads the file and returns its content as text. "
          + "Best for text, CSV, JSON, code files.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("file_id", "string", "File ID to read", true),
          new ParameterDef("max_length", "number", "Maximum characters to return (default: 5000)", false));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String fileId = String.valueOf(params.get("file_id"));
      if (fileId.isBlank() || "null".equals(fileId))
        return ToolResult.fail("file_id is required");
      try {
        // The default is 5000 characters; a value of a non-numeric type fails the cast, which the
        // catch block reports.
        int maxLength = params.containsKey("max_length") ? ((Number) params.get("max_length")).intValue() : 5000;
        // Get file name first
        String meta = graphGet(itemPath(fileId) + "?$select=name");
        String name = extractJson(meta, "name");
        // Download content
        String content = graphGet(itemPath(fileId) + "/content");
        // With maxLength 5000 and an 8000-character body, the first 5000 characters are kept and a
        // truncation marker naming 5000 is appended.
        if (content.length() > maxLength)
          content = content.substring(0, maxLength) + "\n\n[truncated at " + maxLength + " chars]";
        log.info("onedrive.read_content: {} → {} chars", name, content.length());
        return ToolResult.ok("**" + name + "**:\n\n" + content);
      } catch (Exception e) { return ToolResult.fail("Failed to read file: " + e.getMessage()); }
    }
  }

  // ── Tool: Move File ─────────────────────────────────────────

  private class MoveFileTool implements McpTool {
    @Override public String name() { return "onedrive.move_file"; }
    @Override public String description() {
      return "Move a file or folder to a different parent folder in OneDrive.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("file_id", "string", "File or folder ID to move", true),
          new ParameterDef("destination_folder_id", "string", "Target folder ID", true));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String fileId = String.valueOf(params.get("file_id"));
      String destId = String.valueOf(params.get("destination_folder_id"));
      if (fileId.isBlank() || "null".equals(fileId))
        return ToolResult.fail("file_id is required");
      if (destId.isBlank() || "null".equals(destId))
        return ToolResult.fail("destination_folder_id is required");
      try {
        // Backslashes are escaped before quotes. In the opposite order, the backslash added in
        // front of each quote would itself be doubled, and the JSON string would end early.
        String body = "{\"parentReference\":{\"id\":\""
            + destId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
        // A PATCH with a new parentReference id moves the item; the PATCH response is ignored.
        graphPatch(itemPath(fileId), body);
        // Get the name for confirmation
        String meta = graphGet(itemPath(fileId) + "?$select=name");
        String name = extractJson(meta, "name");
        log.info("onedrive.move_file: {} → folder {}", name, destId);
        return ToolResult.ok("**" + name + "** moved to folder `" + destId + "`.");
      } catch (Exception e) { return ToolResult.fail("Failed to move file: " + e.getMessage()); }
    }
  }

  // ── Tool: Create Folder ─────────────────────────────────────

  private class CreateFolderTool implements McpTool {
    @Override public String name() { return "onedrive.create_folder"; }
    @Override public String description() {
      return "Create a new folder in OneDrive. Returns the folder ID.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("name", "string", "Folder name", true),
          new ParameterDef("parent_id", "string", "Parent folder ID (default: root)", false));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String name = String.valueOf(params.get("name"));
      if (name.isBlank() || "null".equals(name))
        return ToolResult.fail("name is required");
      // Without parent_id the folder is created under the drive root. An explicit "root" takes the
      // same path, while any other value is treated as an item id.
      String parentId = params.containsKey("parent_id") ? String.valueOf(params.get("parent_id")) : "root";
      try {
        // The root and a parent item use different Graph paths: "/me/drive/root/children" against
        // "/me/drive/items/{id}/children".
        String parentPath = "root".equals(parentId)
            ? "/me/drive/root/children"
            : itemPath(parentId) + "/children";
        // conflictBehavior "rename" asks Graph to choose a different name when the parent already
        // holds an item with this name, instead of failing; the confirmation below echoes the
        // requested name.
        String body = "{\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"")
            + "\",\"folder\":{},\"@microsoft.graph.conflictBehavior\":\"rename\"}";
        String json = graphPost(parentPath, body);
        // extractJson returns the first "id" key in the response text.
        String folderId = extractJson(json, "id");
        log.info("onedrive.create_folder: {} in {} → {}", name, parentId, folderId);
        return ToolResult.ok("Folder **" + name + "** created. ID: `" + folderId + "`");
      } catch (Exception e) { return ToolResult.fail("Failed to create folder: " + e.getMessage()); }
    }
  }

  // ── Tool: Rename ────────────────────────────────────────────

  private class RenameTool implements McpTool {
    @Override public String name() { return "onedrive.rename"; }
    @Override public String description() { return "Rename a file or folder in OneDrive."; }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("file_id", "string", "File or folder ID", true),
          new ParameterDef("new_name", "string", "New name", true));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String fileId = String.valueOf(params.get("file_id"));
      String newName = String.valueOf(params.get("new_name"));
      if (fileId.isBlank() || "null".equals(fileId))
        return ToolResult.fail("file_id is required");
      if (newName.isBlank() || "null".equals(newName))
        return ToolResult.fail("new_name is required");
      try {
        // A rename is a PATCH of the name alone, escaped the same way as in MoveFileTool; the
        // response is not read, and the log line records the id with the new name.
        String body = "{\"name\":\"" + newName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        graphPatch(itemPath(fileId), body);
        log.info("onedrive.rename: {} → {}", fileId, newName);
        return ToolResult.ok("Renamed to **" + newName + "**.");
      } catch (Exception e) { return ToolResult.fail("Failed to rename: " + e.getMessage()); }
    }
  }

  // ── Tool: Search ─────────────────────────────────────────────

  private class SearchTool implements McpTool {
    @Override public String name() { return "onedrive.search"; }
    @Override public String description() {
      return "Search OneDrive by file name. Useful for finding documents, duplicates, or specific files across all folders.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("query", "string", "Search text (matches file names and content)", true),
          new ParameterDef("max_results", "number", "Maximum results (default: 20)", false));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String query = String.valueOf(params.get("query"));
      if (query.isBlank() || "null".equals(query))
        return ToolResult.fail("query is required");
      try {
        // The default is 20 results; as in the other tools, max_results must be a Number.
        int maxResults = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
        // enc already turns a quote character into %27, so the query cannot close the q='...'
        // literal; the '+' to "%20" step keeps spaces as spaces in the URL, so "q1 report" is sent
        // as "q1%20report".
        String json = graphGet("/me/drive/root/search(q='" + enc(query).replace("+", "%20") + "')?$top="
            + maxResults + "&$select=id,name,size,lastModifiedDateTime,file,folder");
        List<Map<String, String>> files = extractOneDriveItems(json);
        // An empty list covers both no matches and results that all lacked an id, since
        // extractOneDriveItems drops those.
        if (files.isEmpty()) return ToolResult.ok("No files found for: " + query);
        var sb = new StringBuilder(files.size() + " result(s):\n\n");
        for (int i = 0; i < files.size(); i++) {
          var f = files.get(i);
          boolean isFolder = f.containsKey("isFolder");
          sb.append(i + 1).append(". ").append(isFolder ? "📁" : "📄")
              .append(" **").append(f.get("name")).append("**");
          if (!isFolder && f.containsKey("size"))
            sb.append(" (").append(formatSize(Long.parseLong(f.get("size")))).append(")");
          if (f.containsKey("lastModifiedDateTime"))
            sb.append(" — ").append(f.get("lastModifiedDateTime").substring(0, 10));
          sb.append("\n   ID: `").append(f.get("id")).append("`\n");
        }
        return ToolResult.ok(sb.toString());
      } catch (Exception e) { return ToolResult.fail("Search failed: " + e.getMessage()); }
    }
  }

  // ── Tool: Request Delete (proposal only — requires user approval) ──

  private class RequestDeleteTool implements McpTool {
    @Override public String name() { return "onedrive.request_delete"; }
    @Override public String description() {
      return "PROPOSE files for deletion. Does NOT delete anything. "
          + "Returns a formatted list for the user to review. "
          + "You MUST wait for explicit user confirmation before calling onedrive.delete_file.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("file_ids", "string", "Comma-separated file IDs to propose for deletion", true),
          new ParameterDef("reason", "string", "Why these files should be deleted (shown to user)", true));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String fileIdsStr = String.valueOf(params.get("file_ids"));
      // Only decides whether a Reason line is added; like the ids, a missing reason becomes the
      // text "null", which is filtered later.
      String reason = String.valueOf(params.getOrDefault("reason", ""));
      if (fileIdsStr.isBlank() || "null".equals(fileIdsStr))
        return ToolResult.fail("file_ids is required");

      // String.split drops trailing empty strings, so "a,b," yields two ids, while "a,,b" yields
      // three, one of them blank, and the header count includes it.
      String[] fileIds = fileIdsStr.split(",");
      var sb = new StringBuilder();
      sb.append("**Proposed for deletion** (").append(fileIds.length).append(" files):\n\n");

      // Each id is looked up on its own, so one bad id does not stop the others from being listed.
      for (String fid : fileIds) {
        fid = fid.trim();
        try {
          // Only name, size and folder are fetched, which is enough for the proposal line; nothing
          // here changes the drive.
          String meta = graphGet(itemPath(fid) + "?$select=name,size,folder");
          String name = extractJson(meta, "name");
          String size = extractJson(meta, "size");
          boolean isFolder = meta.contains("\"folder\"");
          sb.append("- ").append(isFolder ? "📁" : "📄")
              .append(" **").append(name).append("**");
          if (!size.isBlank()) sb.append(" (").append(formatSize(Long.parseLong(size))).append(")");
          sb.append(" — ID: `").append(fid).append("`\n");
        } catch (Exception e) {
          sb.append("- ❓ ID: `").append(fid).append("` (could not fetch details)\n");
        }
      }

      // Skips both a blank reason and the "null" text that String.valueOf produces for a null
      // value.
      if (!reason.isBlank() && !"null".equals(reason))
        sb.append("\n**Reason**: ").append(reason).append("\n");
      sb.append("\n⚠️ **Please confirm**: Do you want me to permanently delete these files?");

      return ToolResult.ok(sb.toString());
    }
  }

  // ── Tool: Delete File (only after user approval) ────────────

  private class DeleteFileTool implements McpTool {
    @Override public String name() { return "onedrive.delete_file"; }
    @Override public String description() {
      return "Permanently delete a file from OneDrive. "
          + "ONLY call this after the user has explicitly confirmed deletion via onedrive.request_delete. "
          + "NEVER call without user approval.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(new ParameterDef("file_id", "string", "File ID to delete", true));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      String fileId = String.valueOf(params.get("file_id"));
      if (fileId.isBlank() || "null".equals(fileId))
        return ToolResult.fail("file_id is required");
      try {
        // Get name before deleting
        String meta = graphGet(itemPath(fileId) + "?$select=name");
        String name = extractJson(meta, "name");
        // Once this call returns without an exception, the item is reported as deleted
        // permanently.
        graphDelete(itemPath(fileId));
        log.info("onedrive.delete_file: {} ({})", name, fileId);
        return ToolResult.ok("**" + name + "** deleted permanently.");
      } catch (Exception e) { return ToolResult.fail("Failed to delete: " + e.getMessage()); }
    }
  }

  // ── Tool: Upload a small file (≤ 4 MB) to a OneDrive folder ──────────────

  /** Simple upload — single PUT for files up to {@link #UPLOAD_MAX_BYTES}.
   *  Accepts the file content as either a URL (pulled by the plugin) or
   *  inline base64. The result is JSON with {@code id}, {@code name},
   *  {@code mimeType}, {@code size} and, when present, {@code webUrl}. */
  static final long UPLOAD_MAX_BYTES = 4L * 1024 * 1024;  // 4 MB

  /**
   * Uploads bytes taken from inline base64 or from a fetched URL with one PUT to a path built from
   * the file name, retrying once after a 401, and returns a small JSON summary.
   */
  private class UploadTool implements McpTool {
    @Override public String name() { return "onedrive.upload"; }
    @Override public String description() {
      return "Upload a small binary file (≤ 4 MB) into OneDrive. "
          + "Pass content_base64 (inline bytes) OR content_url (the plugin "
          + "fetches the bytes before uploading). Returns id, name, webUrl "
          + "and size. Files larger than 4 MB are rejected — they need an "
          + "upload session, not supported by this tool yet.";
    }
    @Override public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("filename", "string",
              "Filename including extension", true),
          new ParameterDef("content_base64", "string",
              "Base64-encoded file bytes (use this OR content_url)", false),
          new ParameterDef("content_url", "string",
              "Public URL — plugin fetches bytes before upload", false),
          new ParameterDef("folder_id", "string",
              "Parent folder id (default: drive root)", false),
          new ParameterDef("mime_type", "string",
              "MIME type — sniffed from filename if absent", false));
    }

    @Override
    public ToolResult execute(Map<String, Object> params) {
      // asTrimmedString maps null, blank input and the literal "null" to "", so one isEmpty check
      // covers all three.
      String filename = asTrimmedString(params.get("filename"));
      if (filename.isEmpty()) return ToolResult.fail("filename is required");

      String contentB64 = asTrimmedString(params.get("content_base64"));
      String contentUrl = asTrimmedString(params.get("content_url"));
      // When both sources are given, content_base64 wins, as the decoding step below shows.
      if (contentB64.isEmpty() && contentUrl.isEmpty())
        return ToolResult.fail("either content_base64 or content_url is required");

      String folderId = asTrimmedString(params.get("folder_id"));
      String mimeType = asTrimmedString(params.get("mime_type"));
      // An explicit mime_type is used as given; otherwise the type is guessed from the file name's
      // extension.
      if (mimeType.isEmpty()) mimeType = sniffMimeType(filename);

      byte[] bytes;
      try {
        // The decoder's IllegalArgumentException is reported as bad base64, and any other
        // exception as a failed URL fetch.
        bytes = !contentB64.isEmpty()
            ? Base64.getDecoder().decode(contentB64)
            : fetchUrlBytes(contentUrl);
      } catch (IllegalArgumentException e) {
        return ToolResult.fail("content_base64 is not valid base64: " + e.getMessage());
      } catch (Exception e) {
        return ToolResult.fail("failed to fetch content_url: " + e.getMessage());
      }

      // Zero bytes, from an empty base64 string after decoding or an empty URL response, are
      // rejected before any Graph call.
      if (bytes.length == 0) return ToolResult.fail("upload payload is empty");
      // The cap is 4 * 1024 * 1024 = 4,194,304 bytes, checked only after the whole payload is in
      // memory.
      if (bytes.length > UPLOAD_MAX_BYTES) {
        return ToolResult.fail("file too large; raise the upload-session-based path as a future iteration "
            + "(received " + bytes.length + " bytes, cap " + UPLOAD_MAX_BYTES + ")");
      }

      try {
        // Path-style upload: /me/drive/root:/<filename>:/content  (no folder)
        //                    /me/drive/items/{parent}:/<filename>:/content
        String encName = enc(filename).replace("+", "%20");
        // The path form addresses the item by name under its parent, either the root or the
        // folder_id item, and the PUT writes its content there.
        String path = folderId.isEmpty()
            ? "/me/drive/root:/" + encName + ":/content"
            : "/me/drive/items/" + folderId + ":/" + encName + ":/content";
        String url = graphApi + path;

        // Built directly rather than through a helper, because the body is binary and needs the
        // file's own Content-Type and a longer 120-second timeout.
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer " + getAccessToken())
            .header("Content-Type", mimeType)
            .timeout(Duration.ofSeconds(120))
            .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
            .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // On a 401 the token is refreshed and the same bytes are sent once more with the new
        // token; a second failure falls to the status check below.
        if (res.statusCode() == 401) {
          refreshAccessToken();
          req = HttpRequest.newBuilder()
              .uri(URI.create(url))
              .header("Authorization", "Bearer " + getAccessToken())
              .header("Content-Type", mimeType)
              .timeout(Duration.ofSeconds(120))
              .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
              .build();
          res = client.send(req, HttpResponse.BodyHandlers.ofString());
        }
        // Upload errors are returned as a failed result with the status and body, not thrown.
        if (res.statusCode() >= 400) {
          return ToolResult.fail("Upload failed: HTTP " + res.statusCode()
              + " — " + res.body());
        }

        String json = res.body();
        // The id and webUrl are read from the upload response by text matching; the name and size
        // reported are the local file name and byte count, not values read back.
        String id = extractJson(json, "id");
        String webUrl = extractJson(json, "webUrl");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("name", filename);
        out.put("mimeType", mimeType);
        out.put("size", bytes.length);
        if (!webUrl.isBlank()) out.put("webUrl", webUrl);
        log.info("onedrive.upload: {} ({} bytes, mime={}) → id={}",
            filename, bytes.length, mimeType, id);
        // Jackson serialization gives correct JSON escaping for names containing quotes or
        // backslashes.
        return ToolResult.ok(new ObjectMapper()
            .writeValueAsString(out));
      } catch (Exception e) {
        return ToolResult.fail("Upload failed: " + e.getMessage());
      }
    }
  }

  /**
   * Fetches a URL's bytes with redirects followed by hand, so that every hop's target is checked
   * by requirePublicHttpUri before it is contacted.
   */
  private byte[] fetchUrlBytes(String url) throws Exception {
    HttpClient fetcher = HttpClient.newBuilder()
        .connectTimeout(TIMEOUT)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    URI target = URI.create(url);
    // Hop 0 is the first request. Redirects are followed while hop is 0 to 4, so at most five are
    // followed, and a redirect returned on hop 5 throws.
    for (int hop = 0; ; hop++) {
      // Checks the scheme, the host and every resolved address, and returns the address that this
      // hop's request is handed.
      InetAddress addr = requirePublicHttpUri(target);
      HttpRequest req = HttpRequest.newBuilder()
          .uri(target)
          .timeout(TIMEOUT)
          .GET()
          .build();
      // The request goes through the client returned by HttpSsrfGuard.pinned, which receives both
      // the target and the address just checked.
      HttpResponse<byte[]> res = HttpSsrfGuard.pinned(fetcher, target, addr).send(req, HttpResponse.BodyHandlers.ofByteArray());
      int status = res.statusCode();
      // Only these five redirect statuses are followed; 300 and 304, for instance, go straight to
      // the status check.
      boolean redirect = status == 301 || status == 302 || status == 303
          || status == 307 || status == 308;
      String location = res.headers().firstValue("Location").orElse(null);
      if (redirect && location != null) {
        // A relative Location is resolved against the current target, so "/next" on any page of a
        // host stays on that host.
        URI next = target.resolve(location);
        // A redirect from https to http is not followed. Like a redirect with no Location header,
        // it falls through to the status check, which rejects the 3xx response.
        boolean downgrade = "https".equalsIgnoreCase(target.getScheme())
            && "http".equalsIgnoreCase(next.getScheme());
        if (!downgrade) {
          if (hop >= 5) throw new RuntimeException("Too many redirects from " + url);
          target = next;
          continue;
        }
      }
      // Any remaining 3xx, 4xx or 5xx status fails the fetch; only status codes below 300 return a
      // body.
      if (status >= 300) {
        throw new RuntimeException("HTTP " + status + " from " + url);
      }
      return res.body();
    }
  }

  /** Returns the first address the host resolves to, the one a plain-http fetch connects to. */
  private static InetAddress requirePublicHttpUri(URI uri) throws Exception {
    String scheme = uri.getScheme();
    // A URL with no scheme, or with a scheme such as ftp or file, is rejected before any lookup.
    if (scheme == null
        || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
      throw new RuntimeException("only http and https URLs are supported: " + uri);
    }
    String host = uri.getHost();
    if (host == null || host.isBlank()) {
      throw new RuntimeException("URL has no host: " + uri);
    }
    // A host that cannot be resolved makes getAllByName throw UnknownHostException, which the
    // upload reports as a failed fetch.
    InetAddress[] addrs = InetAddress.getAllByName(host);
    for (InetAddress a : addrs) {
      // For IPv6, a first byte whose top seven bits are 1111110 lies in the unique-local range
      // fc00::/7, which InetAddress has no method to test.
      boolean uniqueLocal = a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
      // One non-public address among several rejects the whole URL, so a name that resolves to
      // both a public and a private address is refused.
      if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
          || a.isSiteLocalAddress() || a.isMulticastAddress() || uniqueLocal) {
        throw new RuntimeException("URL does not point to a public address: " + uri);
      }
    }
    // getAllByName returns at least one address or throws, so index 0 always exists here.
    return addrs[0];
  }

  private static String sniffMimeType(String filename) {
    // Locale.ROOT keeps the lowercasing the same under every default locale, so "REPORT.PDF"
    // always becomes ".pdf" and matches.
    String lower = filename.toLowerCase(Locale.ROOT);
    // Suffixes are tested in order against the lowercased name, so "photo.JPEG" gives image/jpeg,
    // and a name with an unlisted or missing extension falls through to application/octet-stream.
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".gif")) return "image/gif";
    if (lower.endsWith(".pdf")) return "application/pdf";
    if (lower.endsWith(".txt")) return "text/plain";
    if (lower.endsWith(".csv")) return "text/csv";
    if (lower.endsWith(".json")) return "application/json";
    if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
    if (lower.endsWith(".md")) return "text/markdown";
    if (lower.endsWith(".docx"))
      return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    if (lower.endsWith(".xlsx"))
      return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    if (lower.endsWith(".pptx"))
      return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    if (lower.endsWith(".zip")) return "application/zip";
    if (lower.endsWith(".mp3")) return "audio/mpeg";
    if (lower.endsWith(".mp4")) return "video/mp4";
    return "application/octet-stream";
  }

  /**
   * Converts any parameter value with toString, so numbers are accepted as strings too.
   */
  private static String asTrimmedString(Object v) {
    if (v == null) return "";
    String s = v.toString();
    // The "null" check runs before trimming, so only the exact text "null" is mapped to empty, and
    // surrounding whitespace is removed from every other value.
    return s.isBlank() || "null".equals(s) ? "" : s.trim();
  }

  // ── JSON Parsing ────────────────────────────────────────────

  private List<Map<String, String>> extractOneDriveItems(String json) {
    // Parses the list response with Jackson, unlike extractJson, so that fields nested inside one
    // item cannot be mixed up with another item's fields.
    var items = new ArrayList<Map<String, String>>();
    // Each element of the top-level "value" array is one item. Fields are then read only from
    // that element's own top-level keys.
    JsonNode root;
    try {
      root = new ObjectMapper().readTree(json);
    } catch (Exception e) {
      // A body that is not JSON is rethrown with the parse error as its cause; the calling tool
      // reports it as a failure.
      throw new RuntimeException("Invalid Graph response: " + e.getMessage(), e);
    }
    // path returns a missing node when there is no "value" key, and iterating it yields nothing,
    // so such a response gives an empty list.
    for (JsonNode entry : root.path("value")) {
      var item = new LinkedHashMap<String, String>();
      for (String field : List.of("id", "name", "size", "lastModifiedDateTime", "createdDateTime")) {
        JsonNode v = entry.get(field);
        // Only scalar nodes are read: a numeric size such as 1234 comes back as "1234", while an
        // object or array in one of these fields is treated as absent.
        String val = v != null && v.isValueNode() ? v.asText() : "";
        if (!val.isBlank()) item.put(field, val);
      }
      // The folder facet's contents are ignored; only its presence marks the entry as a folder.
      if (entry.has("folder")) item.put("isFolder", "true");
      // Items without an id value are dropped, so the list holds only entries that can be
      // addressed later.
      if (item.containsKey("id")) items.add(item);
    }
    return items;
  }

  /**
   * Uses binary units with one decimal, for example 1536 bytes gives "1.5 KB" and 5,242,880 gives
   * "5.0 MB"; String.format follows the default locale, so the decimal separator can differ.
   */
  private static String formatSize(long bytes) {
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
    // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so this comparison does not
    // overflow.
    if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
    return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
  }
}
