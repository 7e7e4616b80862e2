/*
 * Connects an MCP plugin host to the Google Cloud Storage JSON API over HTTP and exposes six tools
 * that list, read, write and delete buckets and objects. initialize stores the bearer token and
 * default project and builds the shared HttpClient. Each tool's execute checks its parameters,
 * builds a URL with enc and calls one of the gcs* helpers, which attach the token and turn any
 * status of 400 or above into an exception that the tool's catch reports as a failure. Responses
 * are scanned with regular expressions instead of being parsed, and results come back as Markdown
 * text in a ToolResult. Tools depend on state set by initialize, and shutdown nulls the client and
 * token again.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Cloud Storage plugin for bucket and object management.
 *
 * <p>Requires a config with:
 * <ul>
 *   <li><b>accessToken</b> — OAuth2 Bearer token</li>
 *   <li><b>projectId</b> — default GCP project ID</li>
 * </ul>
 *
 * <b>Tools provided</b>:
 * <ul>
 *   <li><b>gcs.list_buckets</b> — list buckets in a project</li>
 *   <li><b>gcs.list_objects</b> — list objects in a bucket</li>
 *   <li><b>gcs.get_object</b> — download object content</li>
 *   <li><b>gcs.upload_object</b> — upload text content</li>
 *   <li><b>gcs.delete_object</b> — delete an object</li>
 *   <li><b>gcs.get_bucket_info</b> — get bucket metadata</li>
 * </ul>
 */
public final class GoogleCloudStoragePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GoogleCloudStoragePlugin.class);
    /**
     * Serves both as the client's connect timeout and as the per-request timeout in every gcs*
     * helper, so one slow call can block a tool for up to 15 seconds per phase.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Metadata, listing, download and delete calls use this base; only UploadObjectTool goes
     * through UPLOAD_API, because media uploads have their own endpoint.
     */
    private static final String API = "https://storage.googleapis.com/storage/v1";
    private static final String UPLOAD_API = "https://storage.googleapis.com/upload/storage/v1";

    /**
     * Set by initialize and read by every tool through the inner classes; shutdown nulls client
     * and accessToken, which makes isConnected report false again.
     */
    private HttpClient client;
    private String accessToken;
    private String defaultProjectId;

    @Override public String pluginId() { return "gcs"; }
    @Override public String displayName() { return "Google Cloud Storage"; }
    @Override
    public String description() {
        return "Manage Google Cloud Storage buckets and objects. "
             + "List, upload, download, and delete files in GCS. Agents can store and retrieve data from cloud storage.";
    }
    @Override public boolean isConnected() { return client != null && accessToken != null && !accessToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The keys "accessToken" and "projectId" must match the keys initialize reads from its
        // config map.
        return List.of(
                ConfigField.password("accessToken", "OAuth2 Access Token (Bearer)"),
                ConfigField.text("projectId", "Default GCP Project ID", "my-project-123")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Absent keys become empty strings, so the isBlank checks that follow and later in
        // resolveProjectId see a non-null value.
        accessToken = config.getOrDefault("accessToken", "");
        defaultProjectId = config.getOrDefault("projectId", "");
        // A blank token fails before the client is built, so a failed initialize leaves
        // isConnected false.
        if (accessToken.isBlank()) {
            throw new IllegalArgumentException("GCS requires an OAuth2 access token.");
        }
        client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("GCS plugin initialized (project: {})", defaultProjectId.isBlank() ? "not set" : defaultProjectId);
    }

    @Override
    public List<McpTool> getTools() {
        // Returns fresh tool instances on each call; they hold no state of their own and share the
        // outer plugin's client, token and default project.
        return List.of(
                new ListBucketsTool(), new ListObjectsTool(), new GetObjectTool(),
                new UploadObjectTool(), new DeleteObjectTool(),
                new GetBucketInfoTool()
        );
    }

    @Override public void shutdown() { client = null; accessToken = null; log.info("GCS plugin shut down"); }

    /**
     * Sends an authenticated GET and returns the body as a string; any status of 400 or above
     * becomes a RuntimeException carrying the status and body, which the calling tool's catch
     * turns into its failure message.
     */
    private String gcsGet(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken).timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("GCS error (HTTP " + res.statusCode() + "): " + res.body());
        return res.body();
    }

    /**
     * Same error handling as gcsGet, but it posts the given string as a JSON body.
     */
    private String gcsPost(String url, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("GCS error (HTTP " + res.statusCode() + "): " + res.body());
        return res.body();
    }

    /**
     * Posts the text as the raw object bytes with an octet-stream content type; the object name
     * travels in the URL's query string, not in this body.
     */
    private String gcsUpload(String url, String content) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/octet-stream")
                .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(content)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("GCS error (HTTP " + res.statusCode() + "): " + res.body());
        return res.body();
    }

    /**
     * A successful delete normally has an empty body, so the returned string is usually empty and
     * callers ignore it.
     */
    private String gcsDelete(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken).timeout(TIMEOUT).DELETE().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400 && res.statusCode() != 204) throw new RuntimeException("GCS error (HTTP " + res.statusCode() + "): " + res.body());
        return res.body();
    }

    // Spaces become %20 so the result is valid in path segments as well as query values
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
    /**
     * Returns the first non-empty quoted string value of the named field found anywhere in the
     * JSON, at any nesting depth, or "" if none matches. For example, for {"location": "US"} and
     * field "location" it returns "US"; numbers, booleans and values containing a quote never
     * match.
     */
    private static String j(String json, String field) {
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
    /**
     * Collects every match in document order, so the lists built from two different fields line up
     * by index only when each item yields both fields.
     */
    private static List<String> jAll(String json, String field) {
        var items = new ArrayList<String>();
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        while (m.find()) items.add(m.group(1));
        return items;
    }

    /**
     * String.valueOf turns a null map value into the text "null", so that text, a blank value or a
     * missing key all fall back to the default. For example, {projectId: null} gives "null", which
     * is replaced by defaultProjectId.
     */
    private String resolveProjectId(Map<String, Object> params) {
        String pid = params.containsKey("projectId") ? String.valueOf(params.get("projectId")) : "";
        if (pid == null || pid.isBlank() || "null".equals(pid)) pid = defaultProjectId;
        // defaultProjectId is null only before initialize has run, and then an empty string is
        // returned so callers see a blank id.
        return pid != null ? pid : "";
    }

    private class ListBucketsTool implements McpTool {
        @Override public String name() { return "gcs.list_buckets"; }
        @Override public String description() { return "List GCS buckets in a Google Cloud project."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("projectId", "string", "GCP Project ID (uses default if not set)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String projectId = resolveProjectId(params);
            // A blank result means neither the call nor the plugin config named a project, and the
            // list request is never sent.
            if (projectId == null || projectId.isBlank()) return ToolResult.fail("projectId is required (or set a default project)");
            try {
                String json = gcsGet(API + "/b?project=" + enc(projectId));
                // Names and locations are paired by position; if fewer locations match than names,
                // the later buckets are printed without a location because of the size check in
                // the loop.
                List<String> names = jAll(json, "name");
                List<String> locations = jAll(json, "location");
                if (names.isEmpty()) return ToolResult.ok("No buckets found in project **" + projectId + "**.");
                var sb = new StringBuilder();
                for (int i = 0; i < names.size(); i++) {
                    sb.append("- **").append(names.get(i)).append("**");
                    if (i < locations.size()) sb.append(" (").append(locations.get(i)).append(")");
                    sb.append("\n");
                }
                return ToolResult.ok(names.size() + " bucket(s) in **" + projectId + "**:\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to list buckets: " + e.getMessage()); }
        }
    }

    private class ListObjectsTool implements McpTool {
        @Override public String name() { return "gcs.list_objects"; }
        @Override public String description() { return "List objects in a GCS bucket."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("bucket", "string", "Bucket name", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing key also yields the text "null" here, which is why each required check
            // below compares against "null" as well as testing for blank.
            String bucket = String.valueOf(params.get("bucket"));
            if (bucket == null || bucket.isBlank() || "null".equals(bucket))
                return ToolResult.fail("bucket is required");
            try {
                // Asks for at most 50 objects and reads only that first page of results; any
                // further pages are not requested.
                String json = gcsGet(API + "/b/" + enc(bucket) + "/o?maxResults=50");
                List<String> names = jAll(json, "name");
                List<String> sizes = jAll(json, "size");
                if (names.isEmpty()) return ToolResult.ok("No objects found in **" + bucket + "**.");
                var sb = new StringBuilder();
                for (int i = 0; i < names.size(); i++) {
                    sb.append("- `").append(names.get(i)).append("`");
                    // The size arrives as a quoted string in the JSON, so it is parsed here; a
                    // value that is not a number throws and the whole tool returns its failure
                    // message.
                    if (i < sizes.size()) sb.append(" (").append(formatSize(Long.parseLong(sizes.get(i)))).append(")");
                    sb.append("\n");
                }
                return ToolResult.ok(names.size() + " object(s) in **" + bucket + "**:\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to list objects: " + e.getMessage()); }
        }
    }

    private class GetObjectTool implements McpTool {
        @Override public String name() { return "gcs.get_object"; }
        @Override public String description() { return "Download the content of a GCS object (text-based content)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("object", "string", "Object name (path)", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            String object = String.valueOf(params.get("object"));
            if (bucket == null || bucket.isBlank() || "null".equals(bucket))
                return ToolResult.fail("bucket is required");
            if (object == null || object.isBlank() || "null".equals(object))
                return ToolResult.fail("object is required");
            try {
                // alt=media makes the API return the object's raw content instead of its metadata
                // JSON; enc turns "/" into "%2F", so a name such as "logs/a.txt" stays a single
                // path segment.
                String content = gcsGet(API + "/b/" + enc(bucket) + "/o/" + enc(object) + "?alt=media");
                // Caps the text returned to the caller: a 7000-character object yields its first
                // 5000 characters followed by the truncation marker.
                if (content.length() > 5000) content = content.substring(0, 5000) + "\n... (truncated)";
                return ToolResult.ok("**" + object + "** from **" + bucket + "**:\n\n```\n" + content + "\n```");
            } catch (Exception e) { return ToolResult.fail("Failed to get object: " + e.getMessage()); }
        }
    }

    private class UploadObjectTool implements McpTool {
        @Override public String name() { return "gcs.upload_object"; }
        @Override public String description() { return "Upload text content to a GCS bucket."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("object", "string", "Object name (path)", true),
                    new ParameterDef("content", "string", "Content to upload", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            String object = String.valueOf(params.get("object"));
            String content = String.valueOf(params.get("content"));
            if (bucket == null || bucket.isBlank() || "null".equals(bucket))
                return ToolResult.fail("bucket is required");
            if (object == null || object.isBlank() || "null".equals(object))
                return ToolResult.fail("object is required");
            if (content == null || content.isBlank() || "null".equals(content))
                return ToolResult.fail("content is required");
            try {
                // With uploadType=media the object name goes in the name query parameter, so enc
                // is applied there as a query value.
                String url = UPLOAD_API + "/b/" + enc(bucket) + "/o?uploadType=media&name=" + enc(object);
                gcsUpload(url, content);
                log.info("gcs.upload_object: {}/{}", bucket, object);
                // Reports the UTF-8 byte count, not the character count; content "é" is one
                // character but reported as 2 bytes.
                return ToolResult.ok("Uploaded **" + object + "** to **" + bucket + "** (" + content.getBytes(StandardCharsets.UTF_8).length + " bytes).");
            } catch (Exception e) { return ToolResult.fail("Failed to upload object: " + e.getMessage()); }
        }
    }

    private class DeleteObjectTool implements McpTool {
        @Override public String name() { return "gcs.delete_object"; }
        @Override public String description() { return "Delete an object from a GCS bucket."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("bucket", "string", "Bucket name", true),
                    new ParameterDef("object", "string", "Object name (path)", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            String object = String.valueOf(params.get("object"));
            if (bucket == null || bucket.isBlank() || "null".equals(bucket))
                return ToolResult.fail("bucket is required");
            if (object == null || object.isBlank() || "null".equals(object))
                return ToolResult.fail("object is required");
            try {
                // The delete goes through the same single-segment encoding of the object name that
                // GetObjectTool uses.
                gcsDelete(API + "/b/" + enc(bucket) + "/o/" + enc(object));
                log.info("gcs.delete_object: {}/{}", bucket, object);
                return ToolResult.ok("Deleted **" + object + "** from **" + bucket + "**.");
            } catch (Exception e) { return ToolResult.fail("Failed to delete object: " + e.getMessage()); }
        }
    }

    private class GetBucketInfoTool implements McpTool {
        @Override public String name() { return "gcs.get_bucket_info"; }
        @Override public String description() { return "Get metadata for a GCS bucket (location, storage class, versioning)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("bucket", "string", "Bucket name", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String bucket = String.valueOf(params.get("bucket"));
            if (bucket == null || bucket.isBlank() || "null".equals(bucket))
                return ToolResult.fail("bucket is required");
            try {
                String json = gcsGet(API + "/b/" + enc(bucket));
                String location = j(json, "location");
                String storageClass = j(json, "storageClass");
                String timeCreated = j(json, "timeCreated");
                // Versioning is detected by a plain substring search for an "enabled" field set to
                // true, written with or without a space after the colon; any other spacing reads
                // as Disabled.
                boolean versioning = json.contains("\"enabled\":true") || json.contains("\"enabled\": true");
                // Blank fields are shown with fallbacks, and a missing storage class is printed as
                // STANDARD rather than unknown.
                return ToolResult.ok("Bucket **" + bucket + "**:\n"
                        + "- Location: " + (location.isBlank() ? "unknown" : location) + "\n"
                        + "- Storage class: " + (storageClass.isBlank() ? "STANDARD" : storageClass) + "\n"
                        + "- Versioning: " + (versioning ? "Enabled" : "Disabled") + "\n"
                        + "- Created: " + (timeCreated.isBlank() ? "unknown" : timeCreated) + "\n");
            } catch (Exception e) { return ToolResult.fail("Failed to get bucket info: " + e.getMessage()); }
        }
    }

    /**
     * Uses binary units with strict upper bounds, so exactly 1024 bytes prints "1.0 KB". For
     * example, 1536 bytes gives 1536 / 1024.0 = "1.5 KB", and 5242880 bytes gives "5.0 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so this comparison does
        // not overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
