/*
 * Exposes six agent tools that read and change Linear issues, comments and teams through one
 * GraphQL endpoint, using a single private POST helper. initialize must run first: it validates
 * and trims the API key and builds the shared HttpClient, which isConnected checks and shutdown
 * clears. The tools are inner classes, so they share the outer client and key. Each tool's execute
 * turns its params map into GraphQL variables and passes them to gql. It then encodes the returned
 * data map as JSON in a ToolResult, and any exception becomes a failed result carrying its
 * message.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linear — modern, developer-centric issue tracker.
 *
 * <p>Config:
 * <ul>
 *   <li>{@code apiKey} — Linear API key (<code>lin_api_…</code>). Generate
 *       at linear.app/settings/api.</li>
 * </ul>
 *
 * <p>One GraphQL endpoint: <code>https://api.linear.app/graphql</code>.
 * All tools are queries / mutations against that endpoint.
 */
public class LinearPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(LinearPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout and as the per-request timeout, so each call can wait up to
     * 30 seconds to connect and 30 seconds for its response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_ENDPOINT = "https://api.linear.app/graphql";

    /**
     * Null until initialize succeeds and again after shutdown. Before initialize, client.send
     * throws inside gql, and each tool's catch turns that into a failed result.
     */
    private HttpClient client;
    private String apiKey;

    /** GraphQL endpoint; subclasses may override it. */
    protected String endpoint() { return DEFAULT_ENDPOINT; }

    @Override public String pluginId() { return "linear"; }
    @Override public String displayName() { return "Linear"; }
    @Override public String description() {
        return "Create / update / list / comment on Linear issues. Modern, developer-centric "
            + "issue tracker — agents file bugs and follow cycles without needing a Jira license.";
    }
    /**
     * Reports connection from whether the client was built; no request is made to check the key.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // The single config field is required and typed "password", and its key must match the
        // "apiKey" lookup in initialize.
        return List.of(
            new ConfigField("apiKey", "API key", "password", true,
                "lin_api_… (linear.app/settings/api)"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key yields null from the map, which the next check rejects along with empty or
        // whitespace-only values.
        this.apiKey = config.get("apiKey");
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("apiKey is required");
        }
        // The trimmed value is what gets sent in the Authorization header, so pasted keys with
        // stray spaces still work. When validation fails, the method throws before this point and
        // no client is built.
        this.apiKey = apiKey.trim();
        this.client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT).build();
        log.info("Linear plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        // Each call returns fresh tool instances; they hold no state of their own beyond the outer
        // plugin's client and key.
        return List.of(new ListIssues(), new GetIssue(), new CreateIssue(),
                       new UpdateIssue(), new AddComment(), new ListTeams());
    }

    /**
     * After this, isConnected returns false and gql can no longer send requests until initialize
     * is called again.
     */
    @Override public void shutdown() { this.client = null; this.apiKey = null; }

    // ----- HTTP -----

    private Map<String, Object> gql(String query, Map<String, Object> variables) throws Exception {
        // The request body is {"query": ..., "variables": ...}; an insertion-ordered map keeps
        // query first, and variables is left out entirely when null.
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("query", query);
        if (variables != null) payload.put("variables", variables);
        // The key is sent as the raw Authorization value with no scheme prefix. The endpoint comes
        // from endpoint(), so an override redirects every tool.
        HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint()))
            .timeout(TIMEOUT)
            .header("Authorization", apiKey)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload), StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Transport-level failures (status 400 and above) throw with the response body included,
        // so the tool result shows the server's explanation.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Linear HTTP " + res.statusCode() + ": " + res.body());
        }
        Map<String, Object> body = MAPPER.readValue(res.body(), new TypeReference<Map<String, Object>>() {});
        // GraphQL can report errors alongside a successful HTTP status, so a non-null "errors"
        // member is also turned into an exception, with the errors re-serialised as JSON.
        if (body.get("errors") != null) {
            throw new RuntimeException("Linear GraphQL error: " + MAPPER.writeValueAsString(body.get("errors")));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) body.get("data");
        // A response with no "data" member yields an empty map, so callers still return "{}"
        // rather than failing.
        return data == null ? Map.of() : data;
    }

    /**
     * Maps null to "" so that every emptiness check below treats missing and empty parameters
     * alike. Non-strings are converted, for example the number 42 becomes "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * A serialisation failure becomes a failed result instead of an exception, so execute methods
     * never throw from here.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the exception's class name when it has no message, for example
        // "NullPointerException", so the failure text is never null.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    // ============================================================
    // Tools
    // ============================================================

    final class ListIssues implements McpTool {
        @Override public String name() { return "linear.list_issues"; }
        @Override public String description() {
            return "List issues. Optionally filter by team id, state name ('In Progress'), assignee id, or query text.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("team_id", "string", "Team id to scope the query", false),
                new ParameterDef("state", "string", "State name: Backlog, Todo, In Progress, Done, Canceled", false),
                new ParameterDef("assignee_id", "string", "Assignee user id", false),
                new ParameterDef("query", "string", "Text search on title / description", false),
                new ParameterDef("limit", "integer", "1..50, default 25", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Only numeric values are honoured and are clamped to 1..50. For example, 0 gives 1
            // and 80 gives 50, while a missing value or a string such as "10" gives the default of
            // 25.
            int limit = params.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 50)) : 25;
            // Each non-empty parameter adds one top-level key; with none given, an empty map is
            // still sent as the filter.
            Map<String, Object> filter = new java.util.LinkedHashMap<>();
            if (!asString(params.get("team_id")).isEmpty()) {
                filter.put("team", Map.of("id", Map.of("eq", asString(params.get("team_id")))));
            }
            if (!asString(params.get("state")).isEmpty()) {
                filter.put("state", Map.of("name", Map.of("eq", asString(params.get("state")))));
            }
            if (!asString(params.get("assignee_id")).isEmpty()) {
                filter.put("assignee", Map.of("id", Map.of("eq", asString(params.get("assignee_id")))));
            }
            if (!asString(params.get("query")).isEmpty()) {
                String text = asString(params.get("query"));
                // The search text is matched case-insensitively against either title or
                // description, via an "or" list placed beside any team, state or assignee keys.
                filter.put("or", List.of(
                    Map.of("title", Map.of("containsIgnoreCase", text)),
                    Map.of("description", Map.of("containsIgnoreCase", text))));
            }
            // Only the first page of up to limit nodes is requested; no cursor or pageInfo is
            // asked for, so larger result sets are cut off.
            String query = "query($filter:IssueFilter,$first:Int){issues(filter:$filter,first:$first){" +
                "nodes{id identifier title description state{name} assignee{id name} priority team{id key} createdAt updatedAt}}}";
            try {
                Map<String, Object> data = gql(query, Map.of("filter", filter, "first", limit));
                return okJson(data);
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetIssue implements McpTool {
        @Override public String name() { return "linear.get_issue"; }
        @Override public String description() { return "Fetch a single issue by id or identifier (e.g. ENG-42)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "Issue id or identifier (e.g. 'ENG-42')", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Both internal ids and human identifiers go into the same String variable; the server
            // decides which form it is.
            String id = asString(params.get("id"));
            if (id.isEmpty()) return ToolResult.fail("id is required");
            String query = "query($id:String!){issue(id:$id){" +
                "id identifier title description state{name} priority assignee{id name} team{id key} " +
                "createdAt updatedAt url}}";
            try { return okJson(gql(query, Map.of("id", id))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class CreateIssue implements McpTool {
        @Override public String name() { return "linear.create_issue"; }
        @Override public String description() { return "Create an issue on a team."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("team_id", "string", "Target team id", true),
                new ParameterDef("title", "string", "Issue title", true),
                new ParameterDef("description", "string", "Markdown description", false),
                new ParameterDef("priority", "integer", "0 (none) – 1 (urgent) – 2 (high) – 3 (medium) – 4 (low)", false),
                new ParameterDef("assignee_id", "string", "User id to assign", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String teamId = asString(params.get("team_id"));
            String title = asString(params.get("title"));
            // Both required fields are checked locally so that a request without them never
            // reaches the server.
            if (teamId.isEmpty() || title.isEmpty()) return ToolResult.fail("team_id and title are required");
            Map<String, Object> input = new java.util.LinkedHashMap<>();
            input.put("teamId", teamId);
            input.put("title", title);
            if (!asString(params.get("description")).isEmpty()) input.put("description", asString(params.get("description")));
            // Only numeric priorities are sent, and they are truncated to int, so 2.7 becomes 2
            // while a string "2" is silently dropped.
            if (params.get("priority") instanceof Number n) input.put("priority", n.intValue());
            // Parameter names are snake_case but the GraphQL input expects camelCase, so each key
            // is renamed here.
            if (!asString(params.get("assignee_id")).isEmpty()) input.put("assigneeId", asString(params.get("assignee_id")));
            String query = "mutation($input:IssueCreateInput!){issueCreate(input:$input){success issue{id identifier title url}}}";
            try { return okJson(gql(query, Map.of("input", input))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateIssue implements McpTool {
        @Override public String name() { return "linear.update_issue"; }
        @Override public String description() { return "Patch title / description / state / priority on an issue."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("id", "string", "Issue id", true),
                new ParameterDef("title", "string", "New title", false),
                new ParameterDef("description", "string", "New description", false),
                new ParameterDef("state_id", "string", "New state id", false),
                new ParameterDef("priority", "integer", "0–4 Linear priority", false),
                new ParameterDef("assignee_id", "string", "New assignee user id", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            if (id.isEmpty()) return ToolResult.fail("id is required");
            Map<String, Object> input = new java.util.LinkedHashMap<>();
            // Empty strings are skipped, so this tool cannot clear a title, description or
            // assignee, only set new values.
            if (!asString(params.get("title")).isEmpty()) input.put("title", asString(params.get("title")));
            if (!asString(params.get("description")).isEmpty()) input.put("description", asString(params.get("description")));
            if (!asString(params.get("state_id")).isEmpty()) input.put("stateId", asString(params.get("state_id")));
            if (params.get("priority") instanceof Number n) input.put("priority", n.intValue());
            if (!asString(params.get("assignee_id")).isEmpty()) input.put("assigneeId", asString(params.get("assignee_id")));
            // Rejects a call that would send an empty patch, before any network request is made.
            if (input.isEmpty()) return ToolResult.fail("pass at least one field to update");
            // The issue id travels as a separate variable, outside the input object.
            String query = "mutation($id:String!,$input:IssueUpdateInput!){issueUpdate(id:$id,input:$input){success issue{id identifier title}}}";
            try { return okJson(gql(query, Map.of("id", id, "input", input))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class AddComment implements McpTool {
        @Override public String name() { return "linear.add_comment"; }
        @Override public String description() { return "Post a markdown comment on an issue."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("issue_id", "string", "Target issue id", true),
                new ParameterDef("body", "string", "Markdown body", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String issueId = asString(params.get("issue_id"));
            String body = asString(params.get("body"));
            if (issueId.isEmpty() || body.isEmpty()) return ToolResult.fail("issue_id and body are required");
            String query = "mutation($input:CommentCreateInput!){commentCreate(input:$input){success comment{id body createdAt}}}";
            try {
                // Both values are known to be non-empty strings at this point, which Map.of
                // requires since it rejects null values.
                return okJson(gql(query, Map.of("input", Map.of("issueId", issueId, "body", body))));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class ListTeams implements McpTool {
        @Override public String name() { return "linear.list_teams"; }
        @Override public String description() { return "List teams the token can see — useful before create_issue to pick a team id."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Takes no parameters; an empty variables map is still sent, so the body carries
            // "variables": {}.
            String query = "query{teams{nodes{id key name description}}}";
            try { return okJson(gql(query, Map.of())); }
            catch (Exception e) { return fail(e); }
        }
    }
}
