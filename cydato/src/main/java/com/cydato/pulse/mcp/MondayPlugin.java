/*
 * Exposes an HTTP GraphQL API as five agent tools that share one client and token held by the
 * outer instance. initialize must succeed before any tool can reach the server: until then, or
 * after shutdown, the null client makes gql throw, and the tool returns that as a failed result.
 * Each tool checks its parameters, builds a query string and variables map, and sends them through
 * gql. It returns the whole response body re-serialised by okJson, and any exception is turned
 * into a failed ToolResult by fail.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monday.com plugin — GraphQL API at {@code https://api.monday.com/v2}.
 * Tools: list boards / items, create / update items, post comments.
 * Column values are sent as JSON strings.
 */
public class MondayPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MondayPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the client's connect timeout and as the per-request timeout in gql, so one slow
     * call can block a tool for up to this long.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_ENDPOINT = "https://api.monday.com/v2";

    private HttpClient client;
    private String apiKey;

    /**
     * gql reads this on every request, so a subclass that overrides it sends all tool traffic to
     * another URL without touching the tools.
     */
    protected String endpoint() { return DEFAULT_ENDPOINT; }

    @Override public String pluginId()    { return "monday"; }
    @Override public String displayName() { return "Monday.com"; }
    @Override public String description() {
        return "Read, create and update items on Monday.com boards via GraphQL. "
             + "Agents pick items up from a board, run their workflow, and push status updates back.";
    }
    /**
     * Connection state is just whether initialize has built a client; no request is made to check
     * the token.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey", "API token", "password", true,
                "monday.com → Admin → API")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // The key is trimmed before storing, and a blank key is rejected before any client exists,
        // so a first initialize that fails leaves isConnected false.
        String k = config.get("apiKey");
        if (k == null || k.trim().isEmpty()) throw new IllegalArgumentException("apiKey is required");
        this.apiKey = k.trim();
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Monday plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh instances on each call; as inner classes they read the outer client and apiKey at
        // execute time, so they follow later initialize or shutdown calls.
        return List.of(new ListBoards(), new GetBoardItems(), new CreateItem(), new UpdateItem(), new AddUpdate());
    }

    @Override public void shutdown() { client = null; apiKey = null; }

    /**
     * Sends one POST with the query and, only when non-empty, its variables, and returns the full
     * parsed body including the top-level data wrapper. The token goes into Authorization as-is,
     * with no scheme prefix.
     */
    private Map<String, Object> gql(String query, Map<String, Object> variables) throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("query", query);
        if (variables != null && !variables.isEmpty()) payload.put("variables", variables);
        HttpRequest r = HttpRequest.newBuilder(URI.create(endpoint()))
            .header("Authorization", apiKey)
            .header("Content-Type", "application/json")
            .header("API-Version", "2024-10")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload), StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Status codes of 400 and above become an exception carrying the response body, which fail
        // later passes to the caller as the error text.
        if (res.statusCode() >= 400)
            throw new RuntimeException("Monday HTTP " + res.statusCode() + ": " + res.body());
        Map<String, Object> body = MAPPER.readValue(res.body(), new TypeReference<>() {});
        // GraphQL can report errors inside a successful HTTP response, so a non-null errors key
        // also throws, even if partial data came back.
        if (body.get("errors") != null)
            throw new RuntimeException("Monday GraphQL: " + MAPPER.writeValueAsString(body.get("errors")));
        return body;
    }

    /**
     * Maps a missing parameter to an empty string so required-field checks need only isEmpty;
     * non-strings are stringified, e.g. a numeric id 123 becomes "123".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    private static McpTool.ToolResult okJson(Object p) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    /**
     * Falls back to the exception's simple class name when it has no message, e.g. a
     * NullPointerException from an uninitialised client.
     */
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // ── Tools ───────────────────────────────────────────────────────────

    final class ListBoards implements McpTool {
        @Override public String name()        { return "monday.list_boards"; }
        @Override public String description() { return "List boards the API token can read."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("limit", "integer", "1..100 (default 25)", false));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            // Only numeric values are honoured and are clamped to 1..100: 250 becomes 100, 0
            // becomes 1, 10.7 truncates to 10, and a string such as "10" falls back to 25.
            int limit = p.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 100)) : 25;
            try {
                return okJson(gql("query($limit:Int){boards(limit:$limit){id name description state workspace{id name}}}",
                    Map.of("limit", limit)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetBoardItems implements McpTool {
        @Override public String name()        { return "monday.get_board_items"; }
        @Override public String description() { return "List items on a board with their column values."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("board_id", "string", "Board id", true),
                new ParameterDef("limit", "integer", "1..500 (default 50)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            // An absent or empty board_id fails here without any request being sent.
            String board = asString(p.get("board_id"));
            if (board.isEmpty()) return ToolResult.fail("board_id is required");
            // Same clamping as list_boards but with range 1..500 and default 50.
            int limit = p.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 500)) : 50;
            try {
                return okJson(gql(
                    "query($id:[ID!],$limit:Int){boards(ids:$id){items_page(limit:$limit){items{"
                    + "id name state created_at column_values{id text value}}}}}",
                    Map.of("id", List.of(board), "limit", limit)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class CreateItem implements McpTool {
        @Override public String name()        { return "monday.create_item"; }
        @Override public String description() { return "Create a new item on a board."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("board_id",  "string", "Board id", true),
                new ParameterDef("group_id",  "string", "Group id (optional — defaults to board's top group)", false),
                new ParameterDef("item_name", "string", "Item name / title", true),
                new ParameterDef("column_values", "object", "JSON map of column_id → value (see Monday docs)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String board = asString(p.get("board_id"));
            String name = asString(p.get("item_name"));
            if (board.isEmpty() || name.isEmpty())
                return ToolResult.fail("board_id and item_name are required");
            Map<String, Object> vars = new LinkedHashMap<>();
            vars.put("boardId", board);
            vars.put("itemName", name);
            // group_id is added only when non-empty; otherwise the variable is left out and the
            // server receives no group.
            if (!asString(p.get("group_id")).isEmpty()) vars.put("groupId", asString(p.get("group_id")));
            if (p.get("column_values") != null) {
                // column_values is sent as a JSON string rather than a nested object, e.g.
                // {"status":"Done"} becomes the string {"status":"Done"} with escaped quotes.
                try { vars.put("columnValues", MAPPER.writeValueAsString(p.get("column_values"))); }
                catch (Exception e) { return ToolResult.fail("column_values must be a JSON object"); }
            }
            String query = "mutation($boardId:ID!,$groupId:String,$itemName:String!,$columnValues:JSON){"
                         + "create_item(board_id:$boardId,group_id:$groupId,item_name:$itemName,"
                         + "column_values:$columnValues){id name}}";
            try { return okJson(gql(query, vars)); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateItem implements McpTool {
        @Override public String name()        { return "monday.update_item"; }
        @Override public String description() { return "Update column values on an existing item."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("board_id", "string", "Board id", true),
                new ParameterDef("item_id",  "string", "Item id", true),
                new ParameterDef("column_values", "object", "JSON map of column_id → value", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String board = asString(p.get("board_id"));
            String item = asString(p.get("item_id"));
            Object cv = p.get("column_values");
            // Only presence is checked, so an empty map passes and is sent as the string {}.
            if (board.isEmpty() || item.isEmpty() || cv == null)
                return ToolResult.fail("board_id, item_id and column_values are required");
            try {
                // Serialisation happens inside the try, so a value Jackson cannot write comes back
                // as a failed result via fail rather than escaping.
                String cvJson = MAPPER.writeValueAsString(cv);
                String query = "mutation($boardId:ID!,$itemId:ID!,$columnValues:JSON!){"
                             + "change_multiple_column_values(board_id:$boardId,item_id:$itemId,column_values:$columnValues){id}}";
                // Map.of rejects null values, but all three were checked above, so this cannot
                // throw for that reason.
                return okJson(gql(query, Map.of("boardId", board, "itemId", item, "columnValues", cvJson)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class AddUpdate implements McpTool {
        @Override public String name()        { return "monday.add_update"; }
        @Override public String description() { return "Post an update (comment) on an item."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("item_id", "string", "Target item id", true),
                new ParameterDef("body",    "string", "Update body (HTML supported)", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String item = asString(p.get("item_id"));
            String body = asString(p.get("body"));
            // The body text is sent unchanged; its description says HTML is supported, and no
            // escaping or length check is done here.
            if (item.isEmpty() || body.isEmpty())
                return ToolResult.fail("item_id and body are required");
            try {
                return okJson(gql(
                    "mutation($itemId:ID!,$body:String!){create_update(item_id:$itemId,body:$body){id}}",
                    Map.of("itemId", item, "body", body)));
            } catch (Exception e) { return fail(e); }
        }
    }
}
