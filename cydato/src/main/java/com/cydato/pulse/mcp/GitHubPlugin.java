/*
 * Wraps the GitHub REST API as eleven plugin tools that list, read and create repositories,
 * issues, pull requests, workflow runs, files and branches. `initialize` stores the token and
 * optional default owner and builds one shared `HttpClient`. It must run before any tool executes,
 * because every request goes through `ghGet` or `ghPost`, which read those fields from the
 * enclosing instance. Each inner tool class does the same steps: it checks its parameters and
 * completes the repository name with `resolveRepo`. It then sends one or two HTTP calls, pulls
 * fields out of the response text with regular expressions rather than a JSON parser, and builds
 * Markdown-style text. Errors thrown inside a tool's try block become `ToolResult.fail` with the
 * exception message.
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
 * GitHub MCP plugin — manage repositories, issues, pull requests, and CI/CD.
 *
 * No SDK — uses the GitHub REST API via Java HttpClient.
 * Authenticates with a PAT (Personal Access Token).
 *
 * Tools:
 *   - list_repos:  List repositories for an org or user
 *   - get_repo:    Get repository details (stars, forks, language, description)
 *   - search_code: Search code across repositories
 *   - list_issues: List issues (open/closed) for a repo
 *   - create_issue: Create a new issue
 *   - list_prs:    List pull requests for a repo
 *   - create_pr:   Create a pull request
 *   - get_pr:      Get PR details (checks, status, diff stats)
 *   - list_actions: List recent GitHub Actions runs
 *   - get_file:    Read a file from the repository
 *   - list_branches: List branches
 */
public final class GitHubPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GitHubPlugin.class);
    /**
     * One duration serves as the connect timeout on the client and as the per-request timeout in
     * both HTTP helpers.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Relative API paths are appended to this base; `ghGet` leaves a value that already starts
     * with "http" unchanged.
     */
    private static final String API = "https://api.github.com";

    /**
     * Stays null until `initialize` succeeds and is set back to null by `shutdown`; `isConnected`
     * checks it first.
     */
    private HttpClient client;
    /**
     * Sent as a Bearer credential on every request; it is an empty string when the config has no
     * token key.
     */
    private String token;
    /**
     * Read only by `resolveRepo` to turn a bare repository name into owner/name; an empty value
     * turns that completion off.
     */
    private String defaultOwner;

    @Override public String pluginId() { return "github"; }
    @Override public String displayName() { return "GitHub"; }
    @Override public String description() {
        return "Manage GitHub repositories: issues, pull requests, actions, code search. " +
               "Create issues, open PRs, check CI status, read files.";
    }
    /**
     * The null check on the client comes first and short-circuits, so after `shutdown` nulls both
     * fields, `isBlank` is never called on the null token.
     */
    @Override public boolean isConnected() { return client != null && !token.isBlank(); }

    /**
     * The field keys "token" and "defaultOwner" are the same keys that `initialize` reads from the
     * config map.
     */
    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.password("token", "GitHub Personal Access Token (with repo, read:org scopes)",
                    "https://github.com/settings/tokens"),
            ConfigField.text("defaultOwner", "Default owner (user or org)", "e.g. your-username or your-org",
                    "https://docs.github.com/en/account-and-profile/setting-up-and-managing-your-personal-account-on-github/managing-personal-account-settings/changing-your-github-username")
        );
    }

    /**
     * A missing key is read as an empty string, so only the token check can reject the config.
     * When it throws, the client is not built on this call.
     */
    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.token = config.getOrDefault("token", "");
        this.defaultOwner = config.getOrDefault("defaultOwner", "");

        if (token.isBlank()) throw new IllegalArgumentException("GitHub requires a Personal Access Token.");

        // `Redirect.NORMAL` follows redirects except those that go from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // Only the owner is logged, and "not set" is printed when it is blank.
        log.info("GitHub plugin initialized (owner: {})", defaultOwner.isBlank() ? "not set" : defaultOwner);
    }

    @Override
    public List<McpTool> getTools() {
        // New tool objects are built on each call. As inner classes, they read the plugin's
        // current client, token and default owner when they execute.
        return List.of(
            new ListReposTool(),
            new GetRepoTool(),
            new SearchCodeTool(),
            new ListIssuesTool(),
            new CreateIssueTool(),
            new ListPrsTool(),
            new CreatePrTool(),
            new GetPrTool(),
            new ListActionsTool(),
            new GetFileTool(),
            new ListBranchesTool()
        );
    }

    /**
     * After this, any tool that reaches `ghGet` or `ghPost` hits a NullPointerException on the
     * null client. The tool's catch block returns that as a failure result.
     */
    @Override
    public void shutdown() { this.client = null; this.token = null; log.info("GitHub plugin shut down"); }

    // ══════════════════════════════════════════════════════════════════════
    // GitHub API helpers
    // ══════════════════════════════════════════════════════════════════════

    private String ghGet(String path) throws Exception {
        // A path must begin with "/" so that it joins the base URL correctly, for example
        // "/repos/o/r" becomes the full repository endpoint.
        String url = path.startsWith("http") ? path : API + path;
        // Every GET carries the Bearer token, GitHub's JSON media type and a pinned API version
        // header, the same set `ghPost` sends.
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .timeout(TIMEOUT)
                .GET().build();
        // The call blocks until the whole body has been read as a String, or until the request
        // timeout fires.
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Redirects are already followed by the client, so any status of 400 or above is final. A
        // 404, for example, becomes "GitHub API 404: " plus the response body, which the calling
        // tool puts into its failure message.
        if (response.statusCode() >= 400) {
            throw new RuntimeException("GitHub API " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * The base URL is always prefixed here, and the body must already be a complete JSON object.
     * The tools build it by hand with `esc`.
     */
    private String ghPost(String path, String jsonBody) throws Exception {
        var request = HttpRequest.newBuilder()
                .uri(URI.create(API + path))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/vnd.github+json")
                .header("Content-Type", "application/json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("GitHub API " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * Backslashes are doubled first, so the backslashes added by the later replacements are not
     * doubled again. For example, the text a"b becomes a\"b inside a JSON string.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"); }
    /**
     * This is form encoding, so a space becomes "+". Only query-string values pass through it;
     * repository names and file paths are placed into URL paths as given.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** Extract a field from JSON (simple flat extraction). */
    private static String j(String json, String field) {
        // Returns the first occurrence of the field anywhere in the document, nested objects
        // included, or "" when absent. A quoted value runs to its closing quote; an unquoted value
        // stops at the first whitespace, comma, brace or bracket, and a JSON null comes back as
        // the four-letter string "null". Callers compare against "null" for that reason.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // Group 1 holds a quoted value and group 2 an unquoted one. For example, "forks_count": 7,
        // yields "7", and "state":"open" yields "open".
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /** Resolve repo — uses default owner if not specified. */
    private String resolveRepo(Map<String, Object> params) {
        // A key that is present but maps to null turns into the text "null" through
        // `String.valueOf`, and the next check treats that as absent.
        String repo = params.containsKey("repo") ? String.valueOf(params.get("repo")) : "";
        // An empty result means no repository was given, and every caller then returns a "repo is
        // required" failure.
        if (repo.isBlank() || "null".equals(repo)) return "";
        // Any slash counts as an owner already being present, so the value is used unchanged.
        if (repo.contains("/")) return repo; // already full: owner/repo
        // With default owner "team" and repo "web" the result is "team/web". With no default owner
        // it stays "web", and the request path becomes "/repos/web".
        return (defaultOwner != null && !defaultOwner.isBlank()) ? defaultOwner + "/" + repo : repo;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tools
    // ══════════════════════════════════════════════════════════════════════

    private class ListReposTool implements McpTool {
        /**
         * Every tool name has the "github." prefix, which matches `pluginId`.
         */
        @Override public String name() { return "github.list_repos"; }
        @Override public String description() { return "List repositories for the authenticated user or a specific owner."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("owner", "string", "User or org (default: authenticated user)", false),
                new ParameterDef("max_results", "number", "Max repos (default: 10)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing owner and a null owner ("null") both lead to the authenticated user's
            // repositories below.
            String owner = params.containsKey("owner") ? String.valueOf(params.get("owner")) : "";

            try {
                // max_results must arrive as a Number; any other type becomes a failure result.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                // `max` is used twice, as the page size sent to the API and as the cap on the
                // matching loop. For example, max 3 asks for three repos and formats at most
                // three.
                String path = (owner.isBlank() || "null".equals(owner))
                        ? "/user/repos?sort=updated&per_page=" + max
                        : "/users/" + owner + "/repos?sort=updated&per_page=" + max;

                String json = ghGet(path);
                StringBuilder sb = new StringBuilder();
                // Parse JSON array
                var repoPattern = Pattern.compile("\"full_name\"\\s*:\\s*\"([^\"]+)\".*?\"description\"\\s*:\\s*\"?([^\"]*?)\"?,.*?\"stargazers_count\"\\s*:\\s*(\\d+).*?\"language\"\\s*:\\s*\"?([^\"\\s,}]+)\"?", Pattern.DOTALL);
                var m = repoPattern.matcher(json);
                int count = 0;
                // The loop stops at `max` even if the text holds further matches.
                while (m.find() && count < max) {
                    count++;
                    String fullName = m.group(1);
                    String desc = m.group(2);
                    String stars = m.group(3);
                    String lang = m.group(4);
                    // Each entry reads like "1. **owner/name** (Java) ⭐12", followed by an
                    // indented description when one is present.
                    sb.append(count).append(". **").append(fullName).append("**");
                    if (!"null".equals(lang)) sb.append(" (").append(lang).append(")");
                    sb.append(" ⭐").append(stars);
                    if (!desc.isBlank() && !"null".equals(desc)) sb.append("\n   ").append(desc);
                    sb.append("\n\n");
                }
                // Zero matches covers both an empty array and a body that the pattern does not
                // fit.
                if (count == 0) return ToolResult.ok("No repositories found.");
                return ToolResult.ok(count + " repo(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list repos: " + e.getMessage());
            }
        }
    }

    private class GetRepoTool implements McpTool {
        @Override public String name() { return "github.get_repo"; }
        @Override public String description() { return "Get repository details: description, stars, forks, language, open issues count."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo or just repo if default owner set)", true)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            if (repo.isBlank()) return ToolResult.fail("repo is required (e.g. owner/repo)");

            try {
                // The response is a single repository object, and each `j` call takes the first
                // occurrence of its key in it.
                String json = ghGet("/repos/" + repo);
                StringBuilder sb = new StringBuilder();
                sb.append("**").append(j(json, "full_name")).append("**\n\n");
                String desc = j(json, "description");
                if (!desc.isBlank() && !"null".equals(desc)) sb.append(desc).append("\n\n");
                // A repository with no language shows the text "null" here, because `j` returns
                // JSON null that way.
                sb.append("Language: ").append(j(json, "language")).append("\n");
                sb.append("Stars: ").append(j(json, "stargazers_count")).append(" | ");
                sb.append("Forks: ").append(j(json, "forks_count")).append(" | ");
                sb.append("Open issues: ").append(j(json, "open_issues_count")).append("\n");
                sb.append("Default branch: ").append(j(json, "default_branch")).append("\n");
                // The link is built from the resolved repository name, not from a field of the
                // response.
                sb.append("URL: https://github.com/").append(repo);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get repo: " + e.getMessage());
            }
        }
    }

    private class SearchCodeTool implements McpTool {
        @Override public String name() { return "github.search_code"; }
        @Override public String description() { return "Search code across GitHub repositories. Find functions, classes, config files, or any code pattern."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("query", "string", "Search query (e.g. 'className language:java')", true),
                new ParameterDef("repo", "string", "Limit to a specific repo (optional)", false),
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing query key gives null, which `String.valueOf` turns into "null" and which
            // is then rejected.
            String query = String.valueOf(params.get("query"));
            if (query.isBlank() || "null".equals(query)) return ToolResult.fail("query is required");

            String repo = resolveRepo(params);
            // The repository filter becomes part of the query before encoding. For example, "foo"
            // with repo "o/r" is sent as q=foo+repo%3Ao%2Fr.
            if (!repo.isBlank()) query += " repo:" + repo;

            try {
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                String json = ghGet("/search/code?q=" + enc(query) + "&per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // Parse items
                var filePattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\".*?\"path\"\\s*:\\s*\"([^\"]+)\".*?\"full_name\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = filePattern.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    sb.append(count).append(". **").append(m.group(1)).append("**\n");
                    sb.append("   ").append(m.group(3)).append("/").append(m.group(2)).append("\n\n");
                }
                // The message echoes the query after any repo qualifier was added.
                if (count == 0) return ToolResult.ok("No code found for: " + query);
                return ToolResult.ok(count + " result(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Code search failed: " + e.getMessage());
            }
        }
    }

    private class ListIssuesTool implements McpTool {
        @Override public String name() { return "github.list_issues"; }
        @Override public String description() { return "List issues for a repository. Filter by state (open/closed) and labels."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("state", "string", "open, closed, or all (default: open)", false),
                new ParameterDef("labels", "string", "Comma-separated labels to filter", false),
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            if (repo.isBlank()) return ToolResult.fail("repo is required");

            // The state value goes into the URL as given, without encoding; only a missing key
            // falls back to "open".
            String state = params.containsKey("state") ? String.valueOf(params.get("state")) : "open";

            try {
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                String path = "/repos/" + repo + "/issues?state=" + state + "&per_page=" + max;
                String labels = params.containsKey("labels") ? String.valueOf(params.get("labels")) : "";
                // The whole comma list is encoded as one labels parameter, so "bug,ui" is sent as
                // bug%2Cui.
                if (!labels.isBlank() && !"null".equals(labels)) path += "&labels=" + enc(labels);

                String json = ghGet(path);
                StringBuilder sb = new StringBuilder();
                // The regex matches number, title and state in that order for each issue in the
                // array.
                var issuePattern = Pattern.compile("\"number\"\\s*:\\s*(\\d+).*?\"title\"\\s*:\\s*\"([^\"]+)\".*?\"state\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = issuePattern.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    String num = m.group(1);
                    String title = m.group(2).replace("\\\"", "\"");
                    String st = m.group(3);
                    // Only the exact state "open" gets the green marker; every other state gets
                    // the purple one.
                    String icon = "open".equals(st) ? "🟢" : "🟣";
                    sb.append(icon).append(" #").append(num).append(" ").append(title).append("\n");
                }
                // The empty message repeats the requested state, for example "No closed issues in
                // o/r".
                if (count == 0) return ToolResult.ok("No " + state + " issues in " + repo);
                return ToolResult.ok(count + " issue(s) in " + repo + ":\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list issues: " + e.getMessage());
            }
        }
    }

    private class CreateIssueTool implements McpTool {
        @Override public String name() { return "github.create_issue"; }
        @Override public String description() { return "Create a new issue in a GitHub repository."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("title", "string", "Issue title", true),
                new ParameterDef("body", "string", "Issue body (supports markdown)", false),
                new ParameterDef("labels", "string", "Comma-separated labels", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            // The title is read before the repo check. A missing title becomes "null" and is
            // rejected below.
            String title = String.valueOf(params.get("title"));
            if (repo.isBlank()) return ToolResult.fail("repo is required");
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");

            try {
                // The request JSON is assembled by hand, and each user string passes through
                // `esc`. For example, the title Fix "x" becomes {"title":"Fix \"x\"".
                StringBuilder body = new StringBuilder("{\"title\":\"" + esc(title) + "\"");
                String desc = params.containsKey("body") ? String.valueOf(params.get("body")) : "";
                if (!desc.isBlank() && !"null".equals(desc)) body.append(",\"body\":\"").append(esc(desc)).append("\"");
                String labels = params.containsKey("labels") ? String.valueOf(params.get("labels")) : "";
                if (!labels.isBlank() && !"null".equals(labels)) {
                    body.append(",\"labels\":[");
                    // Labels are split on commas and trimmed, so "bug, ui" becomes the JSON array
                    // ["bug","ui"].
                    String[] labelArr = labels.split(",");
                    for (int i = 0; i < labelArr.length; i++) {
                        if (i > 0) body.append(",");
                        body.append("\"").append(esc(labelArr[i].trim())).append("\"");
                    }
                    body.append("]");
                }
                body.append("}");

                // The POST returns the created issue, and its number and html_url are read from
                // that response for the reply.
                String json = ghPost("/repos/" + repo + "/issues", body.toString());
                String number = j(json, "number");
                String url = j(json, "html_url");
                log.info("github.create_issue: {}#{}", repo, number);
                return ToolResult.ok("Issue **#" + number + "** created: " + title + "\n" + url);
            } catch (Exception e) {
                return ToolResult.fail("Failed to create issue: " + e.getMessage());
            }
        }
    }

    private class ListPrsTool implements McpTool {
        @Override public String name() { return "github.list_prs"; }
        @Override public String description() { return "List pull requests for a repository."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("state", "string", "open, closed, or all (default: open)", false),
                new ParameterDef("max_results", "number", "Max results (default: 10)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            if (repo.isBlank()) return ToolResult.fail("repo is required");
            // As with issues, the state goes into the URL verbatim, and "open" is used only when
            // the key is missing.
            String state = params.containsKey("state") ? String.valueOf(params.get("state")) : "open";

            try {
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                String json = ghGet("/repos/" + repo + "/pulls?state=" + state + "&per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // The pattern is the same one used for issues: number, then title, then state,
                // matched once for each pull request.
                var prPattern = Pattern.compile("\"number\"\\s*:\\s*(\\d+).*?\"title\"\\s*:\\s*\"([^\"]+)\".*?\"state\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = prPattern.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    // The green marker appears only for "open"; closed pull requests get the
                    // purple one.
                    String icon = "open".equals(m.group(3)) ? "🟢" : "🟣";
                    sb.append(icon).append(" #").append(m.group(1)).append(" ").append(m.group(2)).append("\n");
                }
                if (count == 0) return ToolResult.ok("No " + state + " PRs in " + repo);
                return ToolResult.ok(count + " PR(s) in " + repo + ":\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list PRs: " + e.getMessage());
            }
        }
    }

    private class CreatePrTool implements McpTool {
        @Override public String name() { return "github.create_pr"; }
        @Override public String description() { return "Create a pull request in a GitHub repository."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("title", "string", "PR title", true),
                new ParameterDef("head", "string", "Source branch", true),
                new ParameterDef("base", "string", "Target branch (default: main)", false),
                new ParameterDef("body", "string", "PR description (markdown)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            String title = String.valueOf(params.get("title"));
            String head = String.valueOf(params.get("head"));
            if (repo.isBlank()) return ToolResult.fail("repo is required");
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");
            if (head.isBlank() || "null".equals(head)) return ToolResult.fail("head branch is required");

            // A missing base and a null base ("null") both fall back to "main"; any other value,
            // including a blank one, is sent as given.
            String base = params.containsKey("base") ? String.valueOf(params.get("base")) : "main";
            if ("null".equals(base)) base = "main";

            try {
                // Title, head and base are always present in the body, each escaped with `esc`;
                // the description is appended only when it is non-blank.
                StringBuilder body = new StringBuilder("{\"title\":\"" + esc(title) + "\",\"head\":\"" + esc(head) + "\",\"base\":\"" + esc(base) + "\"");
                String desc = params.containsKey("body") ? String.valueOf(params.get("body")) : "";
                if (!desc.isBlank() && !"null".equals(desc)) body.append(",\"body\":\"").append(esc(desc)).append("\"");
                body.append("}");

                String json = ghPost("/repos/" + repo + "/pulls", body.toString());
                String number = j(json, "number");
                String url = j(json, "html_url");
                log.info("github.create_pr: {}#{}", repo, number);
                // The reply shows the branch direction as head → base, followed by the link
                // returned by the API.
                return ToolResult.ok("PR **#" + number + "** created: " + title + "\n" + head + " → " + base + "\n" + url);
            } catch (Exception e) {
                return ToolResult.fail("Failed to create PR: " + e.getMessage());
            }
        }
    }

    private class GetPrTool implements McpTool {
        @Override public String name() { return "github.get_pr"; }
        @Override public String description() { return "Get pull request details: title, status, CI checks, reviewers, diff stats."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("pr_number", "number", "PR number", true)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            if (repo.isBlank()) return ToolResult.fail("repo is required");
            Object prObj = params.get("pr_number");
            // Both a real null and a value whose text is "null" count as missing.
            if (prObj == null || "null".equals(String.valueOf(prObj))) return ToolResult.fail("pr_number is required");

            int prNumber;
            // A Number is cut to an int, so 12.0 becomes 12. A string such as "12" is parsed,
            // while "abc" or "12.0" gives the failure below.
            try { prNumber = prObj instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(prObj)); }
            catch (NumberFormatException e) { return ToolResult.fail("pr_number must be a number"); }

            try {
                String json = ghGet("/repos/" + repo + "/pulls/" + prNumber);
                // Unlike `j`, this pattern steps over backslash escapes. A title containing
                // \"quoted\" text is kept whole, and the escaped quotes are then turned back into
                // plain ones.
                Matcher tm = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
                String title = tm.find() ? tm.group(1).replace("\\\"", "\"") : "";
                String state = j(json, "state");
                // Mergeable is an unquoted JSON value, so it comes back as the text true, false or
                // null.
                String mergeable = j(json, "mergeable");
                String additions = j(json, "additions");
                String deletions = j(json, "deletions");
                String changedFiles = j(json, "changed_files");
                j(json, "ref");
                String url = j(json, "html_url");

                // Get check runs for the first commit SHA in the PR response
                String checksJson = ghGet("/repos/" + repo + "/commits/" + j(json, "sha") + "/check-runs");
                // Each check's name is paired with the next conclusion after it. A pending check
                // has a JSON null conclusion, which is captured as "null".
                var checkPattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\".*?\"conclusion\"\\s*:\\s*\"?([^\"\\s,}]+)\"?", Pattern.DOTALL);
                var cm = checkPattern.matcher(checksJson);
                ArrayList<String> checks = new ArrayList<>();
                while (cm.find()) {
                    String conclusion = cm.group(2);
                    // success and failure get their own icons, a null conclusion gets the
                    // hourglass, and every other conclusion falls to the neutral circle.
                    String icon = switch (conclusion) {
                        case "success" -> "✅";
                        case "failure" -> "❌";
                        case "null" -> "⏳";
                        default -> "⚪";
                    };
                    checks.add(icon + " " + cm.group(1));
                }

                StringBuilder sb = new StringBuilder();
                sb.append("**#").append(prNumber).append(" ").append(title).append("**\n\n");
                sb.append("State: ").append(state).append(" | Mergeable: ").append(mergeable).append("\n");
                sb.append("Changes: +").append(additions).append(" -").append(deletions).append(" (").append(changedFiles).append(" files)\n");
                // The CI section is left out entirely when no check run was matched.
                if (!checks.isEmpty()) {
                    sb.append("\nCI Checks:\n");
                    for (String c : checks) sb.append("  ").append(c).append("\n");
                }
                sb.append("\n").append(url);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get PR: " + e.getMessage());
            }
        }
    }

    private class ListActionsTool implements McpTool {
        @Override public String name() { return "github.list_actions"; }
        @Override public String description() { return "List recent GitHub Actions workflow runs with status."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("max_results", "number", "Max results (default: 5)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            if (repo.isBlank()) return ToolResult.fail("repo is required");

            try {
                // The default for this tool is 5, not 10.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 5;
                String json = ghGet("/repos/" + repo + "/actions/runs?per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // For each run the regex matches name, status, conclusion and created_at, in that
                // order. A run still in progress has a null conclusion, captured as "null".
                var runPattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\".*?\"status\"\\s*:\\s*\"([^\"]+)\".*?\"conclusion\"\\s*:\\s*\"?([^\"\\s,}]+)\"?.*?\"created_at\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = runPattern.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    String conclusion = m.group(3);
                    // A cancelled run gets a stop-button emoji written as Unicode escapes; a null
                    // conclusion gets the hourglass, as in `get_pr`.
                    String icon = switch (conclusion) { case "success" -> "✅"; case "failure" -> "❌"; case "cancelled" -> "\u23f9\ufe0f"; case "null" -> "⏳"; default -> "⚪"; };
                    sb.append(icon).append(" **").append(m.group(1)).append("**");
                    // The first 16 characters of the timestamp keep the date and hours:minutes,
                    // and the "T" separator becomes a space. A value shorter than 16 characters
                    // throws, and the catch below turns that into a failure.
                    sb.append(" — ").append(m.group(4).substring(0, 16).replace("T", " ")).append("\n");
                }
                if (count == 0) return ToolResult.ok("No workflow runs in " + repo);
                return ToolResult.ok(count + " recent run(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list actions: " + e.getMessage());
            }
        }
    }

    private class GetFileTool implements McpTool {
        @Override public String name() { return "github.get_file"; }
        @Override public String description() { return "Read a file from a GitHub repository. Returns the file content."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("path", "string", "File path (e.g. src/main/App.java)", true),
                new ParameterDef("branch", "string", "Branch (default: main)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            String path = String.valueOf(params.get("path"));
            if (repo.isBlank()) return ToolResult.fail("repo is required");
            if (path.isBlank() || "null".equals(path)) return ToolResult.fail("path is required");

            String branch = params.containsKey("branch") ? String.valueOf(params.get("branch")) : "";
            try {
                // The path is appended unencoded, so its slashes still separate directories in the
                // contents endpoint.
                String url = "/repos/" + repo + "/contents/" + path;
                // Without a branch, no ref parameter is sent, and the API picks the branch.
                if (!branch.isBlank() && !"null".equals(branch)) url += "?ref=" + enc(branch);
                String json = ghGet(url);

                // The file data arrives as one JSON string whose line breaks are the two-character
                // escape \n. `j` returns it with those escapes still in place.
                String content = j(json, "content");
                String encoding = j(json, "encoding");
                if ("base64".equals(encoding) && !content.isBlank()) {
                    // The literal \n escapes are removed before decoding, and the MIME decoder
                    // skips any other characters outside the base64 alphabet. The bytes are then
                    // read as UTF-8. Any encoding other than base64 leaves the content as
                    // returned.
                    content = new String(Base64.getMimeDecoder().decode(content.replace("\\n", "")), StandardCharsets.UTF_8);
                }

                // Truncate if too long
                if (content.length() > 5000) content = content.substring(0, 5000) + "\n\n[truncated at 5000 chars]";
                // The content is wrapped in a code fence under a heading with the path and
                // repository.
                return ToolResult.ok("**" + path + "** (" + repo + "):\n\n```\n" + content + "\n```");
            } catch (Exception e) {
                return ToolResult.fail("Failed to read file: " + e.getMessage());
            }
        }
    }

    private class ListBranchesTool implements McpTool {
        @Override public String name() { return "github.list_branches"; }
        @Override public String description() { return "List branches in a repository."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("repo", "string", "Repository (owner/repo)", true),
                new ParameterDef("max_results", "number", "Max results (default: 20)", false)); }

        @Override public ToolResult execute(Map<String, Object> params) {
            String repo = resolveRepo(params);
            if (repo.isBlank()) return ToolResult.fail("repo is required");

            try {
                // The default for this tool is 20 branches.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
                String json = ghGet("/repos/" + repo + "/branches?per_page=" + max);
                StringBuilder sb = new StringBuilder();
                // Every "name" key in the response is collected, in document order, up to `max`.
                var branchPattern = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
                var m = branchPattern.matcher(json);
                int count = 0;
                // Each match becomes one "- name" line, and the count stops at `max`.
                while (m.find() && count < max) {
                    count++;
                    sb.append("- ").append(m.group(1)).append("\n");
                }
                if (count == 0) return ToolResult.ok("No branches found in " + repo);
                return ToolResult.ok(count + " branch(es) in " + repo + ":\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list branches: " + e.getMessage());
            }
        }
    }
}
