/*
 * Connects to a Plane workspace over its REST API and offers four MCP tools: list projects, list
 * issues, create an issue and patch an issue. initialize must run first, because it fixes the base
 * URL, workspace slug and API key and builds the HttpClient that every tool call uses. isConnected
 * is true from then until shutdown clears the client. Each tool checks its own parameters, builds
 * a request with req(path), sends it through exec, parses the reply into a map and serialises that
 * map again as the tool result. HTTP errors, I/O errors and parse errors are caught and returned
 * as failed ToolResults instead of being thrown.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plane issue tracker plugin.
 *
 * Works with Plane Cloud and self-hosted installs (set baseUrl).
 *
 * Tools:
 *   - plane.list_projects
 *   - plane.list_issues   (project_id)
 *   - plane.create_issue  (project_id, name, description_html?, priority?)
 *   - plane.update_issue  (project_id, issue_id, patch)
 */
public class PlanePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PlanePlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same 30-second value serves as the client's connect timeout in initialize and as the
     * per-request timeout in req(path).
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null before initialize and after shutdown, and isConnected reports exactly that.
     */
    private HttpClient client;
    private String baseUrl;
    private String apiKey;
    private String workspaceSlug;

    @Override public String pluginId()    { return "plane"; }
    @Override public String displayName() { return "Plane (open-source)"; }
    @Override public String description() {
        return "List / create / update issues on Plane — the open-source Jira " +
               "alternative. Works with Plane Cloud and self-hosted.";
    }
    @Override public boolean isConnected(){ return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // baseUrl is marked not required so initialize can fall back to the cloud host, while
        // apiKey is required and shown as a password field.
        return List.of(
            new McpPlugin.ConfigField("baseUrl",      "Base URL (default https://api.plane.so)", "text",     false, "https://api.plane.so (or your self-hosted host)"),
            McpPlugin.ConfigField.text("workspaceSlug", "Workspace slug",            "The slug in your Plane URLs"),
            new McpPlugin.ConfigField("apiKey",       "API key",                     "password", true,  "Plane → Workspace settings → API tokens")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Strip trailing slashes so appending "/api/v1/..." never yields a double slash.
        String u = config.getOrDefault("baseUrl", "").trim();
        // A missing or blank baseUrl becomes the cloud default, and a value ending in "//" loses
        // both slashes because the pattern removes every trailing slash.
        this.baseUrl       = (u.isEmpty() ? "https://api.plane.so" : u).replaceAll("/+$", "");
        // Both required values are checked before the client is built, so if either is missing the
        // IllegalArgumentException leaves the client unset on a first initialize.
        this.workspaceSlug = req(config, "workspaceSlug");
        this.apiKey        = req(config, "apiKey");
        this.client        = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Plane plugin initialised ({}, workspace={})", baseUrl, workspaceSlug);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new ListProjects(), new ListIssues(), new CreateIssue(), new UpdateIssue());
    }

    /**
     * Only the client and key are cleared while baseUrl and workspaceSlug stay, so isConnected
     * turns false and a later initialize sets everything again.
     */
    @Override public void shutdown() { client = null; apiKey = null; }

    /**
     * This overload reads config and rejects null or blank values, and it returns the value
     * trimmed, so "  abc " becomes "abc".
     */
    private static String req(Map<String, String> c, String k) {
        String v = c.get(k);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(k + " is required");
        return v.trim();
    }

    /**
     * The slug is URL-encoded here, but path is appended as given, so callers must start it with
     * "/" and encode any ids inside it with enc, as every tool does.
     */
    private HttpRequest.Builder req(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/workspaces/" +
                       URLEncoder.encode(workspaceSlug, StandardCharsets.UTF_8) + path))
                .header("X-API-Key", apiKey)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    /**
     * A status of 400 or higher becomes a RuntimeException whose message holds the status and the
     * response body, and the tools' catch blocks turn that message into a failed result.
     */
    private String exec(HttpRequest r) throws Exception {
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Plane HTTP " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Treats null the same as an empty string, so the required-parameter checks reject both, while
     * non-string values are turned into text, so the number 42 becomes "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Used on project and issue ids before they are placed into a request path.
     */
    private static String enc(String s)      { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * Reads the body into a string-keyed map using Jackson's generic type capture.
     */
    private static Map<String, Object> json(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }
    /**
     * Turns the parsed map back into a JSON string for the result, and a serialisation error is
     * reported with the prefix "JSON: ".
     */
    private static McpTool.ToolResult okJson(Object p) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    /**
     * An exception with no message still gives readable text by falling back to its class name,
     * such as "IOException".
     */
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // ── Tools ───────────────────────────────────────────────────────────────

    final class ListProjects implements McpTool {
        @Override public String name() { return "plane.list_projects"; }
        @Override public String description() { return "List projects in the workspace."; }
        @Override public List<McpTool.ParameterDef> parameters() { return List.of(); }
        @Override public McpTool.ToolResult execute(Map<String, Object> params) {
            // Builds a GET, sends it, parses the reply and serialises it again, and any exception
            // along that chain becomes a failed result.
            try { return okJson(json(exec(req("/projects/").GET().build()))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class ListIssues implements McpTool {
        @Override public String name() { return "plane.list_issues"; }
        @Override public String description() { return "List issues in a project."; }
        @Override public List<McpTool.ParameterDef> parameters() {
            return List.of(new McpTool.ParameterDef("project_id", "string", "Project id", true));
        }
        @Override public McpTool.ToolResult execute(Map<String, Object> params) {
            String p = asString(params.get("project_id"));
            // Stops before any network call when the id is missing or empty.
            if (p.isEmpty()) return McpTool.ToolResult.fail("project_id is required");
            try { return okJson(json(exec(req("/projects/" + enc(p) + "/issues/").GET().build()))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class CreateIssue implements McpTool {
        @Override public String name() { return "plane.create_issue"; }
        @Override public String description() { return "Create an issue in a project."; }
        @Override public List<McpTool.ParameterDef> parameters() {
            return List.of(
                new McpTool.ParameterDef("project_id",       "string", "Project id",                                true),
                new McpTool.ParameterDef("name",             "string", "Issue title",                               true),
                new McpTool.ParameterDef("description_html", "string", "HTML description",                          false),
                new McpTool.ParameterDef("priority",         "string", "urgent | high | medium | low | none (default none)", false));
        }
        @Override public McpTool.ToolResult execute(Map<String, Object> params) {
            String project = asString(params.get("project_id"));
            String name    = asString(params.get("name"));
            if (project.isEmpty() || name.isEmpty())
                return McpTool.ToolResult.fail("project_id and name are required");
            // LinkedHashMap keeps the JSON fields in the order name, description_html, priority.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            // An empty or missing description is left out of the body rather than sent as an empty
            // string.
            if (!asString(params.get("description_html")).isEmpty())
                body.put("description_html", asString(params.get("description_html")));
            // "none" is used only when the priority key is absent; any value that is present is
            // sent as given, with no check against the listed values.
            body.put("priority", asString(params.getOrDefault("priority", "none")));
            try {
                // The body is serialised by Jackson and sent as UTF-8 with a JSON content type.
                String raw = exec(req("/projects/" + enc(project) + "/issues/")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                        .build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateIssue implements McpTool {
        @Override public String name() { return "plane.update_issue"; }
        @Override public String description() { return "Patch name / description / priority / state on an issue."; }
        @Override public List<McpTool.ParameterDef> parameters() {
            return List.of(
                new McpTool.ParameterDef("project_id", "string", "Project id",  true),
                new McpTool.ParameterDef("issue_id",   "string", "Issue id",    true),
                new McpTool.ParameterDef("patch",      "object", "Patch map",   true));
        }
        @Override public McpTool.ToolResult execute(Map<String, Object> params) {
            String project = asString(params.get("project_id"));
            String issue   = asString(params.get("issue_id"));
            // The patch object is not inspected beyond a null check; Jackson serialises it as-is,
            // so the keys of a map become JSON fields.
            Object patch   = params.get("patch");
            if (project.isEmpty() || issue.isEmpty() || patch == null)
                return McpTool.ToolResult.fail("project_id, issue_id, patch required");
            try {
                // Both ids are encoded, and the path ends with a slash like the other issue
                // endpoints.
                String raw = exec(req("/projects/" + enc(project) + "/issues/" + enc(issue) + "/")
                        .header("Content-Type", "application/json")
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(patch), StandardCharsets.UTF_8))
                        .build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }
}
