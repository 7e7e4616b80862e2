/*
 * Connects the plugin host to one Jira site over its REST API and offers nine tools that search,
 * read, create, update, comment on, transition and assign issues, list projects and read a board's
 * active sprint. initialize must run first: it stores the base URL, builds the Basic auth header
 * and creates the HttpClient, all of which the inner tool classes read from the enclosing instance
 * at execute time. Each tool checks its parameters, builds a JSON body by string concatenation
 * with esc, sends it through one of the four HTTP helpers, then pulls values out of the response
 * text with regular expressions instead of a JSON parser. Any exception inside a tool's try block,
 * including an HTTP status of 400 or above, becomes a ToolResult.fail message. shutdown drops the
 * client and token, after which isConnected reports false.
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
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the connection state that every tool shares; the fields stay null until initialize
 * succeeds.
 */
public final class JiraPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(JiraPlugin.class);
    /**
     * One value serves as both the connect timeout of the client and the per-request timeout in
     * each helper.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null before initialize and after shutdown; isConnected tests it first.
     */
    private HttpClient client;
    private String baseUrl;
    private String email;
    private String apiToken;
    /**
     * Built once per initialize and sent unchanged on every request.
     */
    private String authHeader;

    @Override public String pluginId() { return "jira"; }
    @Override public String displayName() { return "Jira"; }
    @Override public String description() { return "Manage Jira issues, sprints, and projects. Create, update, transition issues. Search with JQL. Works with Jira Cloud and Server."; }
    /**
     * The client check comes first, so after shutdown (client and apiToken both null) the
     * expression short-circuits and never calls isBlank on a null token.
     */
    @Override public boolean isConnected() { return client != null && !apiToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The keys here are exactly the ones initialize reads from its config map.
        return List.of(
            ConfigField.text("baseUrl", "Jira URL", "https://yoursite.atlassian.net",
                    "https://support.atlassian.com/jira-cloud-administration/docs/what-is-an-atlassian-cloud-site/"),
            ConfigField.text("email", "Email address", "your-email@company.com",
                    "https://id.atlassian.com/manage-profile/profile-and-visibility"),
            ConfigField.password("apiToken", "API Token (from id.atlassian.com/manage-profile/security/api-tokens)",
                    "https://id.atlassian.com/manage-profile/security/api-tokens")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        baseUrl = config.getOrDefault("baseUrl", "").replaceAll("/$", "");
        email = config.getOrDefault("email", "");
        apiToken = config.getOrDefault("apiToken", "");

        // Both checks run before the client is built, so a rejected config never creates a new
        // client.
        if (baseUrl.isBlank()) throw new IllegalArgumentException("Jira requires baseUrl.");
        if (email.isBlank() || apiToken.isBlank()) throw new IllegalArgumentException("Jira requires email and apiToken.");

        // Standard HTTP Basic credentials: the UTF-8 bytes of "email:apiToken" in Base64, prefixed
        // with "Basic ".
        authHeader = "Basic " + Base64.getEncoder().encodeToString(
                (email + ":" + apiToken).getBytes(StandardCharsets.UTF_8));

        // NORMAL follows redirects except those from HTTPS to HTTP.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("Jira plugin initialized ({})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh instances on each call; being inner classes, they use whatever client and baseUrl
        // the plugin holds when execute runs.
        return List.of(
            new SearchIssuesTool(),
            new GetIssueTool(),
            new CreateIssueTool(),
            new UpdateIssueTool(),
            new AddCommentTool(),
            new TransitionIssueTool(),
            new ListProjectsTool(),
            new GetSprintTool(),
            new AssignIssueTool()
        );
    }

    /**
     * Fields are nulled rather than closed; a tool called afterwards gets a NullPointerException
     * from the helper, which its catch block turns into a failure result.
     */
    @Override public void shutdown() { client = null; apiToken = null; log.info("Jira plugin shut down"); }

    // ── HTTP helpers ──

    private String jGet(String path) throws Exception {
        // The path must start with "/" and have its query values already encoded. Status 400 and
        // above throws with the status code and body, and callers catch it and put that text into
        // their failure message.
        var req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/rest/api/3" + path))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .timeout(TIMEOUT).GET().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Jira " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Same as jGet but sends the given text as a JSON POST body; the text is not checked for being
     * valid JSON.
     */
    private String jPost(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/rest/api/3" + path))
                .header("Authorization", authHeader)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Jira " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Sends no Accept header and returns the body as is, which may be empty when the server
     * answers without content.
     */
    private String jPut(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/rest/api/3" + path))
                .header("Authorization", authHeader)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT).PUT(HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Jira " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Targets the agile API base path instead of /rest/api/3; used only for boards and sprints.
     */
    private String jGetAgile(String path) throws Exception {
        var req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/rest/agile/1.0" + path))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .timeout(TIMEOUT).GET().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Jira " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Makes a value fit inside a JSON string literal that the tools build by hand; for example
     * a"b\c becomes a\"b\\c.
     */
    private static String esc(String s) {
        // Backslash is escaped first so the backslashes added for quotes and newlines are not
        // doubled again. Carriage return and tab are escaped too; other control characters pass
        // through unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Form encoding, so a space becomes "+", which a query string reads as a space; used for JQL
     * in the search URL.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Turns an issue key into a single path segment: "/" becomes %2F, and since a literal "+" is
     * first encoded to %2B, the later replace only touches encoded spaces, giving "PROJ 1" →
     * "PROJ%201". A bare "." or ".." would act as a dot segment that changes the request path, so
     * those two are rejected.
     */
    private static String seg(String s) {
        if (".".equals(s) || "..".equals(s)) throw new IllegalArgumentException("Invalid issue key: " + s);
        return enc(s).replace("+", "%20");
    }

    private static String j(String json, String field) {
        // Returns the first occurrence of the field anywhere in the text, at any nesting depth,
        // with or without quotes. A quoted value runs to its closing quote; an unquoted one stops
        // at whitespace, comma, brace or bracket: "key":"PROJ-7" gives PROJ-7 and "total": 42
        // gives 42. Returns "" when the field is absent. The field name goes into the regex
        // unescaped, so it should be a plain identifier.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // The quoted form is returned with its escape sequences left raw, so "a\"b" in the JSON
        // yields a\"b, not a"b.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    private String statusIcon(String status) {
        String s = status.toLowerCase();
        if (s.contains("done") || s.contains("closed") || s.contains("resolved")) return "✅";
        if (s.contains("progress") || s.contains("review")) return "🔵";
        if (s.contains("todo") || s.contains("open") || s.contains("new")) return "⚪";
        return "🔘";
    }

    // ── Tool: Search Issues (JQL) ──

    private class SearchIssuesTool implements McpTool {
        @Override public String name() { return "jira.search_issues"; }
        @Override public String description() { return "Search Jira issues using JQL (Jira Query Language). Examples: 'project = PROJ AND status = Open', 'assignee = currentUser() AND sprint in openSprints()', 'type = Bug AND priority = High'."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("jql", "string", "JQL query", true),
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing or null value into the text "null", which is why that
            // text is rejected as well as a blank one.
            String jql = String.valueOf(params.get("jql"));
            if (jql.isBlank() || "null".equals(jql)) return ToolResult.fail("jql is required");
            try {
                // max_results must arrive as a Number; any other type throws ClassCastException
                // inside the try and ends as "Search failed".
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                // Only five fields are requested, which keeps the response small for the regex
                // scan below.
                String json = jGet("/search?jql=" + enc(jql) + "&maxResults=" + max + "&fields=summary,status,assignee,priority,issuetype");
                var sb = new StringBuilder();
                // Each match pairs a "key" with the nearest "summary" after it, across line breaks
                // because of DOTALL; the lazy gap keeps one issue's key from pairing with a later
                // issue's summary.
                var p = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\".*?\"summary\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                // m.find() runs before the count test, and the count cap keeps the listing to max
                // lines whatever the server returns.
                while (m.find() && count < max) {
                    count++;
                    sb.append(count).append(". **").append(m.group(1)).append("** — ").append(m.group(2)).append("\n");
                }
                // The first "total" anywhere in the response, giving text such as "3 of 57
                // issue(s)"; if absent the number is just left empty.
                var total = j(json, "total");
                // Reports no issues whenever no key/summary pair matched, even if total is
                // nonzero.
                if (count == 0) return ToolResult.ok("No issues found.");
                return ToolResult.ok(count + " of " + total + " issue(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Search failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Get Issue ──

    private class GetIssueTool implements McpTool {
        @Override public String name() { return "jira.get_issue"; }
        @Override public String description() { return "Get full details of a Jira issue: summary, status, assignee, priority, description."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("issue_key", "string", "Issue key (e.g. PROJ-123)", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String key = String.valueOf(params.get("issue_key"));
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("issue_key is required");
            try {
                // seg rejects "." and ".." and encodes the key; a server error such as a missing
                // issue is reported through the catch below.
                String json = jGet("/issue/" + seg(key) + "?fields=summary,status,assignee,priority,issuetype,description,created,updated");
                String summary = j(json, "summary");
                // The first "name" anywhere is only a fallback, replaced whenever the status
                // object match below succeeds.
                String status = j(json, "name"); // simplified
                String priority = "";
                String assignee = "";
                String issueType = "";

                // Parse nested fields
                var statusMatch = Pattern.compile("\"status\"\\s*:\\s*\\{[^}]*\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                if (statusMatch.find()) status = statusMatch.group(1);
                var priorityMatch = Pattern.compile("\"priority\"\\s*:\\s*\\{[^}]*\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                if (priorityMatch.find()) priority = priorityMatch.group(1);
                // The user's avatarUrls object comes before displayName, so the gap may hold
                // whole nested objects but never leaves the assignee object.
                var assigneeMatch = Pattern.compile("\"assignee\"\\s*:\\s*\\{(?:[^{}]|\\{[^{}]*\\})*?\"displayName\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                // A JSON null assignee has no opening brace, so it does not match and the output
                // shows Unassigned.
                if (assigneeMatch.find()) assignee = assigneeMatch.group(1);
                var typeMatch = Pattern.compile("\"issuetype\"\\s*:\\s*\\{[^}]*\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                if (typeMatch.find()) issueType = typeMatch.group(1);

                var sb = new StringBuilder();
                // The icon comes from the parsed status text, so an empty status gets the default
                // icon.
                sb.append(statusIcon(status)).append(" **").append(key).append("** — ").append(summary).append("\n\n");
                sb.append("Type: ").append(issueType).append("\n");
                sb.append("Status: ").append(status).append("\n");
                // Priority is the only line dropped when empty; Type and Status are printed even
                // when blank.
                if (!priority.isBlank()) sb.append("Priority: ").append(priority).append("\n");
                sb.append("Assignee: ").append(assignee.isBlank() ? "Unassigned" : assignee).append("\n");
                // The browse link uses the key as given, not the seg-encoded form used in the
                // request path.
                sb.append("URL: ").append(baseUrl).append("/browse/").append(key);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Create Issue ──

    private class CreateIssueTool implements McpTool {
        @Override public String name() { return "jira.create_issue"; }
        @Override public String description() { return "Create a new Jira issue. Specify project key, summary, type, and optional description."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project key (e.g. PROJ)", true),
                new ParameterDef("summary", "string", "Issue summary/title", true),
                new ParameterDef("issue_type", "string", "Type: Task, Bug, Story, Epic (default: Task)", false),
                new ParameterDef("description", "string", "Issue description", false),
                new ParameterDef("priority", "string", "Priority: Highest, High, Medium, Low, Lowest", false),
                new ParameterDef("labels", "string", "Comma-separated labels", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            String summary = String.valueOf(params.get("summary"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            if (summary.isBlank() || "null".equals(summary)) return ToolResult.fail("summary is required");

            // Missing or explicit-null issue_type both fall back to Task.
            String issueType = params.containsKey("issue_type") ? String.valueOf(params.get("issue_type")) : "Task";
            if ("null".equals(issueType)) issueType = "Task";

            try {
                // For project PROJ, summary Fix "x" and no optional fields the finished body is
                // {"fields":{"project":{"key":"PROJ"},"summary":"Fix
                // \"x\"","issuetype":{"name":"Task"}}}; each optional block below starts with a
                // comma because the issuetype entry is always present before it.
                var body = new StringBuilder("{\"fields\":{");
                body.append("\"project\":{\"key\":\"").append(esc(project)).append("\"},");
                body.append("\"summary\":\"").append(esc(summary)).append("\",");
                body.append("\"issuetype\":{\"name\":\"").append(esc(issueType)).append("\"}");

                var desc = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
                if (!desc.isBlank() && !"null".equals(desc)) {
                    // The description is wrapped in an Atlassian Document Format doc holding one
                    // paragraph with one text node; newlines become \n escapes inside that single
                    // text.
                    body.append(",\"description\":{\"type\":\"doc\",\"version\":1,\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"")
                        .append(esc(desc)).append("\"}]}]}");
                }
                var priority = params.containsKey("priority") ? String.valueOf(params.get("priority")) : "";
                if (!priority.isBlank() && !"null".equals(priority)) {
                    body.append(",\"priority\":{\"name\":\"").append(esc(priority)).append("\"}");
                }
                var labels = params.containsKey("labels") ? String.valueOf(params.get("labels")) : "";
                if (!labels.isBlank() && !"null".equals(labels)) {
                    body.append(",\"labels\":[");
                    // Each entry is trimmed, so "a, b" sends ["a","b"].
                    var labelArr = labels.split(",");
                    for (int i = 0; i < labelArr.length; i++) {
                        // The comma goes before every label except the first, so the array has no
                        // trailing comma.
                        if (i > 0) body.append(",");
                        body.append("\"").append(esc(labelArr[i].trim())).append("\"");
                    }
                    body.append("]");
                }
                // Closes the fields object and then the outer object.
                body.append("}}");

                String json = jPost("/issue", body.toString());
                // The new issue's key is the first "key" value in the response; if none is found
                // the reply shows an empty key.
                var key = j(json, "key");
                log.info("jira.create_issue: {}", key);
                return ToolResult.ok("Issue **" + key + "** created: " + summary + "\n" + baseUrl + "/browse/" + key);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Update Issue ──

    private class UpdateIssueTool implements McpTool {
        @Override public String name() { return "jira.update_issue"; }
        @Override public String description() { return "Update a Jira issue's fields: summary, priority, labels, or custom fields."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("issue_key", "string", "Issue key (e.g. PROJ-123)", true),
                new ParameterDef("fields_json", "string", "JSON fields to update. Example: {\"summary\":\"New title\",\"priority\":{\"name\":\"High\"}}", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String key = String.valueOf(params.get("issue_key"));
            String fields = String.valueOf(params.get("fields_json"));
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("issue_key is required");
            if (fields.isBlank() || "null".equals(fields)) return ToolResult.fail("fields_json is required");
            try {
                // fields_json goes in verbatim, without esc, so it must already be a JSON object;
                // with the parameter's example the body is {"fields":{"summary":"New
                // title","priority":{"name":"High"}}}.
                jPut("/issue/" + seg(key), "{\"fields\":" + fields + "}");
                return ToolResult.ok("Issue **" + key + "** updated.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Add Comment ──

    private class AddCommentTool implements McpTool {
        @Override public String name() { return "jira.add_comment"; }
        @Override public String description() { return "Add a comment to a Jira issue."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("issue_key", "string", "Issue key (e.g. PROJ-123)", true),
                new ParameterDef("comment", "string", "Comment text", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String key = String.valueOf(params.get("issue_key"));
            String comment = String.valueOf(params.get("comment"));
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("issue_key is required");
            if (comment.isBlank() || "null".equals(comment)) return ToolResult.fail("comment is required");
            try {
                // Same single-paragraph document shape as the create tool's description, with the
                // comment text escaped.
                String body = "{\"body\":{\"type\":\"doc\",\"version\":1,\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"" + esc(comment) + "\"}]}]}}";
                jPost("/issue/" + seg(key) + "/comment", body);
                return ToolResult.ok("Comment added to **" + key + "**.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Transition Issue ──

    private class TransitionIssueTool implements McpTool {
        @Override public String name() { return "jira.transition_issue"; }
        @Override public String description() { return "Move a Jira issue to a new status. First lists available transitions, then performs the transition by name or ID."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("issue_key", "string", "Issue key (e.g. PROJ-123)", true),
                new ParameterDef("transition_name", "string", "Target status name (e.g. 'In Progress', 'Done', 'To Do')", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String key = String.valueOf(params.get("issue_key"));
            String targetName = String.valueOf(params.get("transition_name"));
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("issue_key is required");
            if (targetName.isBlank() || "null".equals(targetName)) return ToolResult.fail("transition_name is required");

            try {
                // Get available transitions
                String transJson = jGet("/issue/" + seg(key) + "/transitions");
                // Find matching transition. The gap between id and name may not cross a brace, so
                // the target status id inside "to" is never paired with its category's name.
                var transPattern = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\"[^{}]*?\"name\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = transPattern.matcher(transJson);
                String transitionId = null;
                var available = new ArrayList<String>();
                // Every name is collected so a miss can list the choices; the comparison ignores
                // case, so "done" matches "Done", and when several names match, the last one wins.
                while (m.find()) {
                    available.add(m.group(2));
                    if (m.group(2).equalsIgnoreCase(targetName)) transitionId = m.group(1);
                }

                if (transitionId == null) {
                    return ToolResult.fail("Transition '" + targetName + "' not available. Available: " + String.join(", ", available));
                }

                // The id holds only digits because of the pattern's capture group, so it needs no
                // escaping.
                jPost("/issue/" + seg(key) + "/transitions", "{\"transition\":{\"id\":\"" + transitionId + "\"}}");
                log.info("jira.transition_issue: {} → {}", key, targetName);
                return ToolResult.ok("**" + key + "** moved to **" + targetName + "**.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: List Projects ──

    private class ListProjectsTool implements McpTool {
        @Override public String name() { return "jira.list_projects"; }
        @Override public String description() { return "List Jira projects accessible to you."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Asks for at most 20 projects; the loop below prints every key/name pair it finds
                // in the reply.
                String json = jGet("/project?maxResults=20");
                var sb = new StringBuilder();
                // Pairs each "key" with the next "name" after it, across line breaks.
                var p = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\".*?\"name\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    sb.append("- **").append(m.group(1)).append("** — ").append(m.group(2)).append("\n");
                }
                if (count == 0) return ToolResult.ok("No projects found.");
                return ToolResult.ok(count + " project(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Get Sprint ──

    private class GetSprintTool implements McpTool {
        @Override public String name() { return "jira.get_sprint"; }
        @Override public String description() { return "Get the active sprint for a Jira board with its issues."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("board_id", "number", "Jira board ID", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            var boardIdObj = params.get("board_id");
            // Covers both a missing key and an explicit null, since both give "null" through
            // String.valueOf.
            if (boardIdObj == null || "null".equals(String.valueOf(boardIdObj))) return ToolResult.fail("board_id is required");
            int boardId;
            // A Number is truncated by intValue (3.9 gives 3); a string must parse as an int, so
            // "42" works and "abc" fails. Either way boardId is a plain int, safe to put straight
            // into the path.
            try { boardId = boardIdObj instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(boardIdObj)); }
            catch (NumberFormatException e) { return ToolResult.fail("board_id must be a number"); }

            try {
                // Get active sprint
                String sprintJson = jGetAgile("/board/" + boardId + "/sprint?state=active");
                // Both values come from the first occurrence in the response, so they describe the
                // first active sprint listed.
                var sprintName = j(sprintJson, "name");
                var sprintId = j(sprintJson, "id");

                // An empty id means no "id" field was found, which is taken as no active sprint.
                if (sprintId.isBlank()) return ToolResult.ok("No active sprint for board " + boardId);

                // Get sprint issues
                String issuesJson = jGetAgile("/sprint/" + sprintId + "/issue?maxResults=30&fields=summary,status,assignee");
                var sb = new StringBuilder("**Sprint: " + sprintName + "**\n\n");
                var p = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\".*?\"summary\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(issuesJson);
                int count = 0;
                // Unlike search, this loop has no count cap of its own; it lists every key/summary
                // pair in the reply.
                while (m.find()) {
                    count++;
                    sb.append("- ").append(m.group(1)).append(" — ").append(m.group(2)).append("\n");
                }
                // The count line is written even when zero issues were found.
                sb.append("\n").append(count).append(" issue(s) in sprint.");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Tool: Assign Issue ──

    private class AssignIssueTool implements McpTool {
        @Override public String name() { return "jira.assign_issue"; }
        @Override public String description() { return "Assign a Jira issue to a user. Use accountId or 'me' for self-assign, or '-1' to unassign."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("issue_key", "string", "Issue key (e.g. PROJ-123)", true),
                new ParameterDef("assignee", "string", "Account ID, 'me', or '-1' to unassign", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String key = String.valueOf(params.get("issue_key"));
            String assignee = String.valueOf(params.get("assignee"));
            if (key.isBlank() || "null".equals(key)) return ToolResult.fail("issue_key is required");
            if (assignee.isBlank() || "null".equals(assignee)) return ToolResult.fail("assignee is required");
            try {
                String body;
                // "-1" sends a JSON null accountId, which clears the assignee.
                if ("-1".equals(assignee)) {
                    body = "{\"accountId\":null}";
                } else if ("me".equalsIgnoreCase(assignee)) {
                    String meJson = jGet("/myself");
                    var accountId = j(meJson, "accountId");
                    body = "{\"accountId\":\"" + accountId + "\"}";
                } else {
                    // Any other value is taken as an account ID.
                    body = "{\"accountId\":\"" + esc(assignee) + "\"}";
                }
                jPut("/issue/" + seg(key) + "/assignee", body);
                // The reply echoes the input, so a self-assign prints "me" rather than the
                // resolved account ID.
                return ToolResult.ok("**" + key + "** assigned to " + ("-1".equals(assignee) ? "nobody (unassigned)" : assignee) + ".");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }
}
