/*
 * Exposes the Asana REST API as a plugin offering five tools that list projects and tasks, create
 * and update tasks, and post comments. initialize must run first: it stores the trimmed token,
 * builds the shared HttpClient, and makes one verifying request. The tool classes are inner
 * classes, so they all use that client and token. Each execute call reads its parameters through
 * asString, builds a request with req, and sends it through exec. It then parses the reply with
 * json and re-serialises it with okJson, turning any exception into a failed result through fail.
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
 * Asana integration via personal access token. Model work on Asana
 * without a Jira license.
 */
public class AsanaPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AsanaPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://app.asana.com/api/1.0";

    private HttpClient client;
    private String token;

    /**
     * Called by req on every request, so a subclass can override it to send all calls to another
     * base URL.
     */
    protected String apiBase() { return DEFAULT_BASE; }

    @Override public String pluginId()    { return "asana"; }
    @Override public String displayName() { return "Asana"; }
    @Override public String description() {
        return "Read / create / update tasks on Asana. Agents manage backlogs "
                + "and move work through sections without a Jira license.";
    }
    /**
     * Only checks that initialize built a client; it does not re-check the token.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiToken", "Personal access token", "password", true,
                        "asana.com → Developer Console → Personal Access Tokens"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing, empty or whitespace-only token is rejected before any network call is made.
        String t = config.get("apiToken");
        if (t == null || t.trim().isEmpty())
            throw new IllegalArgumentException("apiToken is required");
        this.token = t.trim();
        // The client must exist before the next line, because exec sends through this field.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // Verify
        exec(req("/users/me").GET().build());
        log.info("Asana plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new ListProjects(), new ListTasks(), new CreateTask(),
                new UpdateTask(), new AddComment());
    }

    @Override
    public void shutdown() { client = null; token = null; }

    /* ── HTTP ── */

    private HttpRequest.Builder req(String path) {
        // The path is appended to the base without encoding, so callers encode each path segment
        // with enc and may include a query string in path.
        return HttpRequest.newBuilder(URI.create(apiBase() + path))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    private String exec(HttpRequest r) throws Exception {
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Error bodies are kept in the exception message, and each tool returns that message
        // through fail.
        if (res.statusCode() >= 400)
            throw new RuntimeException("Asana HTTP " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /* ── helpers ── */

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Uses form encoding, so a space becomes "+", for example "a b" becomes "a+b".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * The reply must be a JSON object at the top level; any other shape makes readValue throw, and
     * the tool reports that as a failure.
     */
    private static Map<String, Object> json(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }
    /**
     * Serialisation errors are returned as a failed result with a "JSON: " prefix instead of being
     * thrown.
     */
    private static McpTool.ToolResult okJson(Object p) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    /**
     * Falls back to the exception's simple class name when it carries no message.
     */
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    /* ── tools ── */

    final class ListProjects implements McpTool {
        public String name() { return "asana.list_projects"; }
        public String description() { return "List projects in a workspace."; }
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("workspace_gid", "string", "Workspace GID", true));
        }
        public ToolResult execute(Map<String, Object> p) {
            String w = asString(p.get("workspace_gid"));
            // The check happens before any request, so an empty workspace GID never reaches the
            // API.
            if (w.isEmpty()) return ToolResult.fail("workspace_gid is required");
            try {
                return okJson(json(exec(req("/workspaces/" + enc(w) + "/projects")
                        .GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class ListTasks implements McpTool {
        public String name() { return "asana.list_tasks"; }
        public String description() { return "List tasks in a project."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("project_gid", "string", "Project GID", true),
                    new ParameterDef("completed_since", "string",
                            "ISO-8601 or 'now' to return only open; default null = all", false));
        }
        public ToolResult execute(Map<String, Object> p) {
            String proj = asString(p.get("project_gid"));
            if (proj.isEmpty()) return ToolResult.fail("project_gid is required");
            // opt_fields limits which task fields the reply carries. The builder starts with "?",
            // so later parameters are joined with "&".
            StringBuilder q = new StringBuilder("?opt_fields=name,completed,assignee.name,due_on,notes,modified_at");
            String cs = asString(p.get("completed_since"));
            // Added only when given. For example, "now" appends "&completed_since=now"; without it
            // the URL holds only opt_fields.
            if (!cs.isEmpty()) q.append("&completed_since=").append(enc(cs));
            try {
                // Concatenation calls q.toString(), putting the query straight after the encoded
                // project GID.
                return okJson(json(exec(req("/projects/" + enc(proj) + "/tasks" + q)
                        .GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class CreateTask implements McpTool {
        public String name() { return "asana.create_task"; }
        public String description() { return "Create a task in a project."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("project_gid", "string", "Project GID", true),
                    new ParameterDef("name", "string", "Task name", true),
                    new ParameterDef("notes", "string", "Task description / notes", false),
                    new ParameterDef("assignee_gid", "string", "Assignee user GID", false),
                    new ParameterDef("due_on", "string", "Due date (YYYY-MM-DD)", false));
        }
        public ToolResult execute(Map<String, Object> p) {
            String proj = asString(p.get("project_gid"));
            String name = asString(p.get("name"));
            if (proj.isEmpty() || name.isEmpty())
                return ToolResult.fail("project_gid and name are required");
            // LinkedHashMap keeps insertion order, so name and projects come first in the
            // serialised body.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", name);
            // The task is attached to exactly one project, the one passed in.
            data.put("projects", List.of(proj));
            // Optional fields are sent only when non-empty. An empty notes value is therefore the
            // same as leaving it out.
            if (!asString(p.get("notes")).isEmpty())    data.put("notes", asString(p.get("notes")));
            if (!asString(p.get("assignee_gid")).isEmpty())
                data.put("assignee", asString(p.get("assignee_gid")));
            if (!asString(p.get("due_on")).isEmpty())   data.put("due_on", asString(p.get("due_on")));
            try {
                // The fields are wrapped as {"data": {...}} before posting.
                String body = exec(req("/tasks")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(Map.of("data", data)),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(body));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateTask implements McpTool {
        public String name() { return "asana.update_task"; }
        public String description() {
            return "Patch name / notes / completed / due_on on a task.";
        }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("task_gid", "string", "Task GID", true),
                    new ParameterDef("name", "string", "New name", false),
                    new ParameterDef("notes", "string", "New notes", false),
                    new ParameterDef("completed", "boolean", "Mark completed/uncompleted", false),
                    new ParameterDef("due_on", "string", "New due date", false));
        }
        public ToolResult execute(Map<String, Object> p) {
            String id = asString(p.get("task_gid"));
            if (id.isEmpty()) return ToolResult.fail("task_gid is required");
            // Only fields that were given go into data, so the PUT changes just those.
            Map<String, Object> data = new LinkedHashMap<>();
            // An empty string is skipped, so this tool cannot set name, notes or due_on to an
            // empty value.
            if (!asString(p.get("name")).isEmpty())     data.put("name", asString(p.get("name")));
            if (!asString(p.get("notes")).isEmpty())    data.put("notes", asString(p.get("notes")));
            // Only a real Boolean is accepted; a string such as "true" is silently ignored.
            if (p.get("completed") instanceof Boolean b) data.put("completed", b);
            if (!asString(p.get("due_on")).isEmpty())   data.put("due_on", asString(p.get("due_on")));
            // Refuses to send a request that would change nothing, for example when only task_gid
            // is passed.
            if (data.isEmpty()) return ToolResult.fail("pass at least one field");
            try {
                String body = exec(req("/tasks/" + enc(id))
                        .header("Content-Type", "application/json")
                        .method("PUT", HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(Map.of("data", data)),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(body));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class AddComment implements McpTool {
        public String name() { return "asana.add_comment"; }
        public String description() { return "Post a comment ('story') on a task."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("task_gid", "string", "Task GID", true),
                    new ParameterDef("text", "string", "Comment body", true));
        }
        public ToolResult execute(Map<String, Object> p) {
            String id = asString(p.get("task_gid"));
            String text = asString(p.get("text"));
            if (id.isEmpty() || text.isEmpty())
                return ToolResult.fail("task_gid and text are required");
            try {
                // A comment is posted as a story on the task, with the text wrapped as {"data":
                // {"text": ...}}.
                String body = exec(req("/tasks/" + enc(id) + "/stories")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(Map.of("data", Map.of("text", text))),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(body));
            } catch (Exception e) { return fail(e); }
        }
    }
}
