/*
 * Connects a GitLab server's REST API v4 to the plugin system as a set of tools that list, read
 * and create projects, issues, merge requests, pipelines, files and branches. initialize stores
 * the token and base URL and builds the shared HttpClient. The tool objects are inner classes that
 * read those three fields when they run, so initialize must succeed before any tool executes, and
 * shutdown clears them again. Each execute checks its parameters, builds an API path through
 * projectPath and enc, and calls glGet or glPost. It then pulls values out of the raw JSON text
 * with regular expressions (j, webUrl or its own pattern) instead of parsing it, and returns
 * formatted text; any exception becomes a failure result.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GitLab DevOps plugin — manage projects, issues, merge requests,
 * CI/CD pipelines and code browsing.
 *
 * <p>Supports GitLab.com or self-hosted instances via REST API v4.
 *
 * <p>Tools:
 * <ul>
 *   <li>{@code gitlab.list_projects} — browse repos</li>
 *   <li>{@code gitlab.get_project} — project details</li>
 *   <li>{@code gitlab.search_code} — search code in a project</li>
 *   <li>{@code gitlab.list_issues} — list issues</li>
 *   <li>{@code gitlab.create_issue} — create an issue</li>
 *   <li>{@code gitlab.list_mrs} — list merge requests</li>
 *   <li>{@code gitlab.create_mr} — create a merge request</li>
 *   <li>{@code gitlab.get_mr} — MR details + pipeline status</li>
 *   <li>{@code gitlab.list_pipelines} — CI/CD pipeline runs</li>
 *   <li>{@code gitlab.get_file} — read a file from a repo</li>
 *   <li>{@code gitlab.list_branches} — list branches</li>
 * </ul>
 *
 * <h3>Authentication</h3>
 * Uses Personal Access Token in the PRIVATE-TOKEN header:
 * <pre>
 * PRIVATE-TOKEN: glpat-xxxxxxxxxxxx
 * </pre>
 */
public final class GitLabPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GitLabPlugin.class);
    /**
     * One limit used twice: as the connect timeout of the client and as the per-request timeout in
     * glGet and glPost, so a single call can wait up to about 30 seconds to connect and 30 more
     * for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Shared plugin state. initialize sets all three, and shutdown nulls client and token. The
     * inner tool classes read them on every call, so they always see the current values.
     */
    private HttpClient client;
    private String token;
    private String baseUrl;

    @Override public String pluginId() { return "gitlab"; }
    @Override public String displayName() { return "GitLab"; }

    @Override
    public String description() {
        return "Manage GitLab projects: issues, merge requests, CI/CD pipelines, code search. " +
            "Works with GitLab.com and self-hosted instances.";
    }

    /**
     * initialize throws before building the client when the token is blank. So a non-null client
     * means a non-blank token was accepted. After shutdown, client is null and the check stops
     * there, before it ever reads the token.
     */
    @Override public boolean isConnected() { return client != null && !token.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The two keys returned here, "token" and "baseUrl", are the keys initialize reads from
        // its config map.
        return List.of(
            ConfigField.password("token",
                "GitLab Personal Access Token (api scope)",
                "https://gitlab.com/-/profile/personal_access_tokens"),
            ConfigField.text("baseUrl", "GitLab URL",
                "https://gitlab.com (or self-hosted URL)", "https://docs.gitlab.com/ee/install/")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        token = config.getOrDefault("token", "");
        baseUrl = config.getOrDefault("baseUrl", "https://gitlab.com").replaceAll("/$", "");

        // The check runs before the client is built. On a first call with a blank token, client
        // stays null and isConnected keeps returning false.
        if (token.isBlank()) throw new IllegalArgumentException("GitLab requires a Personal Access Token.");

        // With Redirect.NORMAL the client follows redirects except from HTTPS to HTTP. So glGet
        // and glPost normally see the final response, not a 3xx.
        client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        log.info("GitLab plugin initialized ({})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // A new set of tool objects is built on each call. Because they are inner classes, they
        // hold no copy of the token or URL and read the plugin's fields at execute time.
        return List.of(
            new ListProjectsTool(),
            new GetProjectTool(),
            new SearchCodeTool(),
            new ListIssuesTool(),
            new CreateIssueTool(),
            new ListMrsTool(),
            new CreateMrTool(),
            new GetMrTool(),
            new ListPipelinesTool(),
            new GetFileTool(),
            new ListBranchesTool()
        );
    }

    @Override
    public void shutdown() {
        // Once client is null, a tool's glGet or glPost throws when it calls send. That exception
        // is caught in execute and returned as a failure result.
        client = null;
        token = null;
        log.info("GitLab plugin shut down");
    }

    // ── Internal helpers ─────────────────────────────────────────────────

    private String api(String path) { return baseUrl + "/api/v4" + path; }

    /**
     * Any status of 400 or more becomes a RuntimeException carrying the status and response body.
     * The calling tool's catch turns that into "Failed: GitLab 404: ..." style text, and any other
     * status returns the body unchanged.
     */
    private String glGet(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(api(path)))
            .header("PRIVATE-TOKEN", token)
            .timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("GitLab " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Same error rule as glGet. The caller must pass a complete JSON object already escaped with
     * esc, because the string is sent as is.
     */
    private String glPost(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(api(path)))
            .header("PRIVATE-TOKEN", token)
            .header("Content-Type", "application/json")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("GitLab " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Form encoding: a space becomes "+" and "/" becomes "%2F". That is why GetFileTool rewrites
     * "+" to "%20" for a path segment.
     */
    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        // Backslash must be replaced first; otherwise the backslashes added for quotes and
        // newlines would be doubled again. Example: a"b becomes a\"b. Backslash, double quote,
        // newline, carriage return and tab are escaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns the first value for the key anywhere in the body, nested objects included, or ""
     * when the key is absent. A quoted value is captured up to its closing quote, escapes left as
     * they are; an unquoted one stops at whitespace, comma, '}' or ']', so
     * "iid": 42, gives "42" and "state":"opened" gives "opened". A JSON null comes back as the
     * text "null", which is why callers also test for "null". The field name is placed into the
     * pattern as regex text.
     */
    private static String j(String json, String field) {
        // Possessive quantifiers keep the quoted branch from backtracking into an escape pair, so
        // a value like a\"b is captured whole. With find, the first match in text order wins. In
        // an array response that is the first element's field, or a nested object's field if that
        // appears earlier in the text.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]++|\\\\.)*+)\"|([^\"\\s,}\\]]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /** Returns the web_url whose value ends in /kind/iid, or "" when none does. */
    private static String webUrl(String json, String kind, String iid) {
        // kind goes in as pattern text, while iid is quoted so it matches literally. The match
        // must end exactly at the closing quote, so other web_url values such as a user's profile
        // are skipped. With iid "7", a URL ending in /issues/17 does not match, because "7" must
        // follow "issues/" directly.
        Matcher m = Pattern.compile("\"web_url\"\\s*:\\s*\"([^\"]*/" + kind + "/" + Pattern.quote(iid) + ")\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** URL-encode the project path (owner/repo → owner%2Frepo). */
    private String projectPath(String project) {
        // Digits only are passed through as a project ID. Any other value is encoded into a single
        // path segment, so "group/sub/repo" is sent as "group%2Fsub%2Frepo".
        if (project.matches("\\d+")) return project; // numeric ID
        return enc(project); // owner%2Frepo
    }

    // ── Tool implementations ─────────────────────────────────────────────

    private class ListProjectsTool implements McpTool {
        @Override public String name() { return "gitlab.list_projects"; }
        @Override public String description() { return "List your GitLab projects."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // max_results must arrive as a Number; any other type throws ClassCastException
                // inside the try and ends in a failure result. The same value sets per_page and
                // caps the loop below.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                // membership=true limits the list to projects the token's user belongs to, and
                // order_by=updated_at is passed to sort them by their updated_at value.
                String json = glGet("/projects?membership=true&order_by=updated_at&per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // DOTALL lets the reluctant .*? run across line breaks. Each path_with_namespace
                // is paired with the first star_count after it in the text, and the next find
                // resumes after that star_count.
                Pattern p = Pattern.compile("\"path_with_namespace\"\\s*:\\s*\"([^\"]+)\".*?\"star_count\"\\s*:\\s*(\\d+)",
                    Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                // The count check stops output at max even if the text yields more matches than
                // per_page asked for.
                while (m.find() && count < max) {
                    count++;
                    sb.append(count).append(". **").append(m.group(1)).append("** ⭐").append(m.group(2)).append("\n");
                }
                // A successful request whose body has no matching pair also gives this message,
                // not a failure.
                if (count == 0) return ToolResult.ok("No projects found.");
                return ToolResult.ok(count + " project(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class GetProjectTool implements McpTool {
        @Override public String name() { return "gitlab.get_project"; }
        @Override public String description() { return "Get GitLab project details."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("project", "string", "Project path (namespace/project) or ID", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing or null parameter into the text "null". That is why
            // every required parameter is checked against "null" as well as blank.
            String project = String.valueOf(params.get("project"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");

            try {
                String json = glGet("/projects/" + projectPath(project));
                StringBuilder sb = new StringBuilder();
                // Each field below is the first occurrence of that key in the response text, as j
                // returns it. A missing key prints as an empty value.
                sb.append("**").append(j(json, "path_with_namespace")).append("**\n\n");
                String desc = j(json, "description");
                // A JSON null description comes back from j as the text "null". Like an empty one,
                // it is left out of the output.
                if (!desc.isBlank() && !"null".equals(desc)) sb.append(desc).append("\n\n");
                sb.append("Stars: ").append(j(json, "star_count"))
                  .append(" | Forks: ").append(j(json, "forks_count")).append("\n");
                sb.append("Open issues: ").append(j(json, "open_issues_count")).append("\n");
                sb.append("Default branch: ").append(j(json, "default_branch")).append("\n");
                sb.append("URL: ").append(j(json, "web_url"));
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class SearchCodeTool implements McpTool {
        @Override public String name() { return "gitlab.search_code"; }
        @Override public String description() { return "Search code in a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("query", "string", "Search query", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            String query = String.valueOf(params.get("query"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            if (query.isBlank() || "null".equals(query)) return ToolResult.fail("query is required");

            try {
                // scope=blobs asks the project search for file contents. The query is encoded, so
                // spaces and symbols reach the server as one parameter value.
                String json = glGet("/projects/" + projectPath(project) + "/search?scope=blobs&search=" + enc(query));
                StringBuilder sb = new StringBuilder();
                // Each filename is paired with the first ref that follows it. The output is capped
                // at a fixed 10 results, because this tool has no max_results parameter.
                Pattern p = Pattern.compile("\"filename\"\\s*:\\s*\"([^\"]+)\".*?\"ref\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find() && count < 10) {
                    count++;
                    sb.append(count).append(". **").append(m.group(1)).append("** (").append(m.group(2)).append(")\n");
                }
                if (count == 0) return ToolResult.ok("No code found for: " + query);
                return ToolResult.ok(count + " result(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ListIssuesTool implements McpTool {
        @Override public String name() { return "gitlab.list_issues"; }
        @Override public String description() { return "List issues for a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("state", "string", "opened, closed, or all (default: opened)", false),
                new ParameterDef("labels", "string", "Comma-separated labels", false),
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");

            // The state is not checked here. Any text, "null" included, is encoded and sent, so
            // the server decides what it accepts.
            String state = params.containsKey("state") ? String.valueOf(params.get("state")) : "opened";

            try {
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                String path = "/projects/" + projectPath(project) + "/issues?state=" + enc(state) + "&per_page=" + max;
                var labels = params.containsKey("labels") ? String.valueOf(params.get("labels")) : "";
                // enc turns the commas into %2C, and the server decodes them back to commas in the
                // query value.
                if (!labels.isBlank() && !"null".equals(labels)) path += "&labels=" + enc(labels);

                String json = glGet(path);
                StringBuilder sb = new StringBuilder();
                // Each match is an iid followed, further on, by the first title and then the first
                // state after it. DOTALL lets those gaps span lines.
                Pattern p = Pattern.compile("\"iid\"\\s*:\\s*(\\d+).*?\"title\"\\s*:\\s*\"([^\"]+)\".*?\"state\"\\s*:\\s*\"([^\"]+)\"",
                    Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    // Any state other than "opened" gets the second icon, for example "closed".
                    String icon = "opened".equals(m.group(3)) ? "🟢" : "🟣";
                    sb.append(icon).append(" #").append(m.group(1)).append(" ").append(m.group(2)).append("\n");
                }
                // The requested state is put into the message, so state "closed" with no matches
                // gives "No closed issues.".
                if (count == 0) return ToolResult.ok("No " + state + " issues.");
                return ToolResult.ok(count + " issue(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class CreateIssueTool implements McpTool {
        @Override public String name() { return "gitlab.create_issue"; }
        @Override public String description() { return "Create an issue in a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("title", "string", "Issue title", true),
                new ParameterDef("description", "string", "Issue description (markdown)", false),
                new ParameterDef("labels", "string", "Comma-separated labels", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            String title = String.valueOf(params.get("title"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");

            try {
                // The request body is built by hand, and each value is passed through esc.
                // Example: the title Fix "x" is sent as {"title":"Fix \"x\""}.
                StringBuilder body = new StringBuilder("{\"title\":\"" + esc(title) + "\"");
                var desc = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
                if (!desc.isBlank() && !"null".equals(desc)) body.append(",\"description\":\"").append(esc(desc)).append("\"");
                var labels = params.containsKey("labels") ? String.valueOf(params.get("labels")) : "";
                // Labels go as one comma-separated string value, not as a JSON array.
                if (!labels.isBlank() && !"null".equals(labels)) body.append(",\"labels\":\"").append(esc(labels)).append("\"");
                body.append("}");

                String json = glPost("/projects/" + projectPath(project) + "/issues", body.toString());
                // The iid is taken from the response of the create call, and webUrl then picks the
                // URL ending in /issues/<iid>. If no iid is found, both are empty and the message
                // still reports success.
                String iid = j(json, "iid");
                String url = webUrl(json, "issues", iid);
                return ToolResult.ok("Issue **#" + iid + "** created: " + title + "\n" + url);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ListMrsTool implements McpTool {
        @Override public String name() { return "gitlab.list_mrs"; }
        @Override public String description() { return "List merge requests for a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("state", "string", "opened, closed, merged, or all (default: opened)", false),
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            String state = params.containsKey("state") ? String.valueOf(params.get("state")) : "opened";

            try {
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                // Same per_page and cap rule as the issue list. The state text is also passed on
                // unchecked.
                String json = glGet("/projects/" + projectPath(project) + "/merge_requests?state=" + enc(state) + "&per_page=" + max);
                StringBuilder sb = new StringBuilder();
                Pattern p = Pattern.compile("\"iid\"\\s*:\\s*(\\d+).*?\"title\"\\s*:\\s*\"([^\"]+)\".*?\"state\"\\s*:\\s*\"([^\"]+)\"",
                    Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    // The three-way mapping: opened, merged, and every other state (such as
                    // closed) each get their own icon.
                    String icon = "opened".equals(m.group(3)) ? "🟢" : "merged".equals(m.group(3)) ? "🟣" : "⚪";
                    // Merge requests are shown with "!" before the iid, where issues use "#".
                    sb.append(icon).append(" !").append(m.group(1)).append(" ").append(m.group(2)).append("\n");
                }
                if (count == 0) return ToolResult.ok("No " + state + " MRs.");
                return ToolResult.ok(count + " MR(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class CreateMrTool implements McpTool {
        @Override public String name() { return "gitlab.create_mr"; }
        @Override public String description() { return "Create a merge request in a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("title", "string", "MR title", true),
                new ParameterDef("source_branch", "string", "Source branch", true),
                new ParameterDef("target_branch", "string", "Target branch (default: main)", false),
                new ParameterDef("description", "string", "MR description", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            String title = String.valueOf(params.get("title"));
            String source = String.valueOf(params.get("source_branch"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");
            if (source.isBlank() || "null".equals(source)) return ToolResult.fail("source_branch is required");

            String target = params.containsKey("target_branch") ? String.valueOf(params.get("target_branch")) : "main";
            // An explicit null falls back to "main". A blank string is kept and sent as an empty
            // target_branch.
            if ("null".equals(target)) target = "main";

            try {
                // title, source_branch and target_branch are always in the body; description is
                // added only when it is present and non-blank.
                StringBuilder body = new StringBuilder("{\"title\":\"" + esc(title)
                    + "\",\"source_branch\":\"" + esc(source) + "\",\"target_branch\":\"" + esc(target) + "\"");
                var desc = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
                if (!desc.isBlank() && !"null".equals(desc)) body.append(",\"description\":\"").append(esc(desc)).append("\"");
                body.append("}");

                String json = glPost("/projects/" + projectPath(project) + "/merge_requests", body.toString());
                String iid = j(json, "iid");
                String url = webUrl(json, "merge_requests", iid);
                // Source and target are echoed from the request values, not read back from the
                // response.
                return ToolResult.ok("MR **!" + iid + "** created: " + title + "\n" + source + " → " + target + "\n" + url);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class GetMrTool implements McpTool {
        @Override public String name() { return "gitlab.get_mr"; }
        @Override public String description() { return "Get merge request details and pipeline status."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("mr_iid", "number", "MR number", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            Object mrObj = params.get("mr_iid");
            // A missing key and an explicit null both give this failure, before any parsing is
            // tried.
            if (mrObj == null || "null".equals(String.valueOf(mrObj))) return ToolResult.fail("mr_iid is required");
            int mrIid;
            // A Number is truncated by intValue (3.9 becomes 3). Text must parse as an int, so
            // "12" gives 12 and "abc" gives the "must be a number" failure.
            try { mrIid = mrObj instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(mrObj)); }
            catch (NumberFormatException e) { return ToolResult.fail("mr_iid must be a number"); }

            try {
                // Two GET calls run one after the other: the merge request itself, then its
                // pipelines. A failure in either returns one failure result, and nothing from the
                // first call is shown.
                String json = glGet("/projects/" + projectPath(project) + "/merge_requests/" + mrIid);
                String title = j(json, "title");
                String state = j(json, "state");
                String source = j(json, "source_branch");
                String target = j(json, "target_branch");
                String mergeStatus = j(json, "merge_status");
                // The URL is matched against the iid as sent, so the merge request's own web_url
                // is chosen over nested ones.
                String url = webUrl(json, "merge_requests", String.valueOf(mrIid));

                // Pipeline
                String pipelineJson = glGet("/projects/" + projectPath(project) + "/merge_requests/" + mrIid + "/pipelines");
                // The pipelines response is an array, so j gives the status of the first pipeline
                // in the text. An empty array gives "", which hits the default case and is then
                // left out of the output.
                String pipelineStatus = j(pipelineJson, "status");
                String pipelineIcon = switch (pipelineStatus) {
                    case "success" -> "✅";
                    case "failed" -> "❌";
                    case "running" -> "⏳";
                    case "pending" -> "🕐";
                    default -> "⚪";
                };

                StringBuilder sb = new StringBuilder();
                sb.append("**!").append(mrIid).append(" ").append(title).append("**\n\n");
                sb.append("State: ").append(state).append(" | Merge status: ").append(mergeStatus).append("\n");
                sb.append(source).append(" → ").append(target).append("\n");
                // The pipeline line appears only when some status was found.
                if (!pipelineStatus.isBlank()) sb.append("Pipeline: ").append(pipelineIcon).append(" ").append(pipelineStatus).append("\n");
                sb.append(url);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ListPipelinesTool implements McpTool {
        @Override public String name() { return "gitlab.list_pipelines"; }
        @Override public String description() { return "List recent CI/CD pipeline runs."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("max_results", "number", "Max results (default: 5)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");

            try {
                // The default here is 5, not 10. It sets per_page and caps the loop.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 5;
                String json = glGet("/projects/" + projectPath(project) + "/pipelines?per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // Each match takes the first "id" of a pipeline object, then the next status and
                // ref after it. For example, id 42 with status failed on ref main prints "❌ #42
                // (main)".
                Pattern p = Pattern.compile("\"id\"\\s*:\\s*(\\d+).*?\"status\"\\s*:\\s*\"([^\"]+)\".*?\"ref\"\\s*:\\s*\"([^\"]+)\"",
                    Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    // Only success, failed and running get their own icon here. Every other
                    // status, pending included, gets the default.
                    String icon = switch (m.group(2)) {
                        case "success" -> "✅"; case "failed" -> "❌"; case "running" -> "⏳"; default -> "⚪";
                    };
                    sb.append(icon).append(" #").append(m.group(1)).append(" (").append(m.group(3)).append(")\n");
                }
                if (count == 0) return ToolResult.ok("No pipelines found.");
                return ToolResult.ok(count + " pipeline(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class GetFileTool implements McpTool {
        @Override public String name() { return "gitlab.get_file"; }
        @Override public String description() { return "Read a file from a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("path", "string", "File path", true),
                new ParameterDef("branch", "string", "Branch (default: main)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            String path = String.valueOf(params.get("path"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");
            if (path.isBlank() || "null".equals(path)) return ToolResult.fail("path is required");
            String branch = params.containsKey("branch") ? String.valueOf(params.get("branch")) : "main";
            if ("null".equals(branch)) branch = "main";

            try {
                // The file path must be a single encoded segment. After enc, "+" is turned back
                // into "%20", so "docs/my file.md" is sent as "docs%2Fmy%20file.md". The branch
                // sits in the query string, where "+" already means a space.
                String json = glGet("/projects/" + projectPath(project) + "/repository/files/" + enc(path).replace("+", "%20") + "?ref=" + enc(branch));
                String content = j(json, "content");
                // GitLab returns base64-encoded content
                if (!content.isBlank()) {
                    // j keeps JSON escapes as text, so encoded line breaks arrive as the two
                    // characters backslash and n. They are removed, and the MIME decoder, which
                    // skips characters outside the base64 alphabet, decodes the rest; the bytes
                    // are read as UTF-8.
                    content = new String(java.util.Base64.getMimeDecoder().decode(content.replace("\\n", "")),
                        StandardCharsets.UTF_8);
                }
                // The cut is made on decoded characters. A 7000-character file is shown as its
                // first 5000 characters followed by the "[truncated]" marker.
                if (content.length() > 5000) content = content.substring(0, 5000) + "\n\n[truncated]";
                // The content is wrapped in a fenced block after the path. A file with no content
                // key gives an empty block, not a failure.
                return ToolResult.ok("**" + path + "**:\n\n```\n" + content + "\n```");
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ListBranchesTool implements McpTool {
        @Override public String name() { return "gitlab.list_branches"; }
        @Override public String description() { return "List branches in a GitLab project."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("project", "string", "Project path or ID", true),
                new ParameterDef("max_results", "number", "Max results (default: 20)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String project = String.valueOf(params.get("project"));
            if (project.isBlank() || "null".equals(project)) return ToolResult.fail("project is required");

            try {
                // The default is 20. It sets per_page and also caps the list.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
                String json = glGet("/projects/" + projectPath(project) + "/repository/branches?per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // Every "name" key in the body is listed, in text order, up to max. That includes
                // any "name" inside nested objects, not only the branch's own name.
                Pattern p = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    sb.append("- ").append(m.group(1)).append("\n");
                }
                if (count == 0) return ToolResult.ok("No branches found.");
                return ToolResult.ok(count + " branch(es):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }
}
