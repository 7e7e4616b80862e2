/*
 * Exposes Trello boards, lists and cards as MCP tools that call the Trello REST API. initialize
 * must run first: it reads the key and token from the config map, rejects blank values, and builds
 * the shared HttpClient. Every tool reaches the network through the tGet, tPost and tPut helpers,
 * which add the credentials and turn an HTTP status of 400 or more into an exception. Each tool
 * checks its parameters and makes one request. It pulls fields out of the JSON reply with regular
 * expressions instead of a JSON parser and returns Markdown-style text, and any exception becomes
 * a failed ToolResult carrying its message.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trello MCP Plugin.
 *
 * Provides tools for managing Trello boards, lists, and cards
 * using the Trello REST API with an API key + token.
 */
public final class TrelloPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TrelloPlugin.class);
    /**
     * Serves as both the connect timeout of the client and the per-request timeout set on every
     * request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Base URL for every request; each path passed to the helpers starts with "/" and is appended
     * directly.
     */
    private static final String API = "https://api.trello.com/1";

    /**
     * These three fields are null until initialize runs and are set back to null by shutdown; the
     * inner tool classes read them through the helpers.
     */
    private HttpClient client;
    private String apiKey;
    private String apiToken;

    @Override public String pluginId() { return "trello"; }
    @Override public String displayName() { return "Trello"; }
    @Override public String description() { return "Manage Trello boards, lists, and cards for project tracking."; }
    /**
     * Reports connected only when initialize got past its blank check and built a client.
     */
    @Override public boolean isConnected() { return client != null && !apiKey.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The keys "apiKey" and "apiToken" must match the keys initialize reads from the config
        // map.
        return List.of(
            ConfigField.text("apiKey", "Trello API Key", "From trello.com/power-ups/admin", "https://trello.com/power-ups/admin"),
            ConfigField.password("apiToken", "Trello API Token", "https://trello.com/app-key")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys default to "", so the blank check below covers both absent and
        // whitespace-only values.
        this.apiKey = config.getOrDefault("apiKey", "");
        this.apiToken = config.getOrDefault("apiToken", "");
        // Throws before the client is built, so a failed first initialize leaves client null and
        // isConnected false.
        if (apiKey.isBlank() || apiToken.isBlank()) throw new IllegalArgumentException("Trello requires apiKey and apiToken.");
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("Trello plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // Builds fresh tool instances on each call; as inner classes they share this plugin's
        // client and credentials.
        return List.of(new ListBoardsTool(), new ListListsTool(), new ListCardsTool(), new CreateCardTool(), new MoveCardTool(), new AddCommentTool(), new GetCardTool());
    }

    @Override public void shutdown() { this.client = null; this.apiKey = null; this.apiToken = null; log.info("Trello plugin shut down"); }

    // ── HTTP helpers ────────────────────────────────────────────────

    private String auth() { return "key=" + enc(apiKey) + "&token=" + enc(apiToken); }

    /**
     * Credentials go in the query string for GET. The separator depends on whether the path
     * already has a query: "/members/me/boards?fields=..." gets "&key=...", while "/cards/abc"
     * gets "?key=...".
     */
    private String tGet(String path) throws Exception {
        String sep = path.contains("?") ? "&" : "?";
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path + sep + auth())).timeout(TIMEOUT).GET().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // The error body is kept in the message so the calling tool's catch block can show
        // Trello's reason in its failure text.
        if (res.statusCode() >= 400) throw new RuntimeException("Trello API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Credentials go in the form body rather than the URL. An empty formBody sends only the auth
     * pair, with no trailing "&".
     */
    private String tPost(String path, String formBody) throws Exception {
        String body = auth(); if (!formBody.isBlank()) body = body + "&" + formBody;
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
            .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Trello API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Same as tPost but with PUT; the move tool uses it to update a card's list.
     */
    private String tPut(String path, String formBody) throws Exception {
        String body = auth(); if (!formBody.isBlank()) body = body + "&" + formBody;
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API + path))
            .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            .timeout(TIMEOUT).PUT(HttpRequest.BodyPublishers.ofString(body)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Trello API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Form-style encoding, so spaces become "+", which both query strings and
     * x-www-form-urlencoded bodies accept.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * Returns the first value of field f found anywhere in the JSON, quoted or not, cut at a
     * quote, whitespace, comma or brace. "closed":true gives "true" and "id":"abc" gives "abc".
     * Returns "" when no match is found.
     */
    private static String jv(String json, String f) { Matcher m = Pattern.compile("\"" + f + "\"\\s*:\\s*\"?([^\"\\s,}]+)\"?").matcher(json); return m.find() ? m.group(1) : ""; }
    /**
     * Matches only quoted string values and allows escaped characters inside them. It then turns
     * \" into a quote and \n into a newline, so "name":"A \"b\"" gives A "b". An unquoted value
     * such as "due":null does not match and yields "".
     */
    private static String js(String json, String f) { Matcher m = Pattern.compile("\"" + f + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json); return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\n", "\n") : ""; }
    /**
     * String.valueOf turns a missing (null) parameter into "null", so both an absent parameter and
     * the literal text "null" count as blank.
     */
    private static boolean blank(Object o) { String s = String.valueOf(o); return s.isBlank() || "null".equals(s); }

    // ── Tools ───────────────────────────────────────────────────────

    private class ListBoardsTool implements McpTool {
        @Override public String name() { return "trello.list_boards"; }
        @Override public String description() { return "List all open Trello boards for the authenticated user."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The request asks for "closed" so that archived boards can be filtered out on
                // this side below.
                String json = tGet("/members/me/boards?fields=name,shortUrl,closed");
                StringBuilder sb = new StringBuilder();
                // Matches one flat object with no nested braces in which "id" comes before "name".
                // Group 1 is the id and group 2 is the still-escaped name.
                Pattern p = Pattern.compile("\\{[^{}]*\"id\"\\s*:\\s*\"([^\"]+)\"[^{}]*\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"[^{}]*\\}", Pattern.DOTALL);
                Matcher m = p.matcher(json); int count = 0;
                while (m.find()) {
                    // Checks both spacings of closed:true. Skipped boards do not advance count, so
                    // the numbering stays continuous.
                    if (m.group(0).contains("\"closed\":true") || m.group(0).contains("\"closed\": true")) continue;
                    count++;
                    sb.append(count).append(". **").append(m.group(2).replace("\\\"", "\"")).append("**\n");
                    sb.append("   ID: `").append(m.group(1)).append("`\n");
                }
                // count is zero both for an empty reply and when every board is closed.
                if (count == 0) return ToolResult.ok("No open boards found.");
                return ToolResult.ok(count + " board(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to list boards: " + e.getMessage()); }
        }
    }

    private class ListListsTool implements McpTool {
        @Override public String name() { return "trello.list_lists"; }
        @Override public String description() { return "List all lists on a Trello board."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("boardId", "string", "Board ID", true)); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String boardId = String.valueOf(params.get("boardId"));
            if (blank(boardId)) return ToolResult.fail("boardId is required");
            try {
                // Closed lists are filtered out by Trello itself through filter=open.
                String json = tGet("/boards/" + enc(boardId) + "/lists?filter=open&fields=name,pos");
                StringBuilder sb = new StringBuilder();
                // The lazy .*? with DOTALL pairs each id with the nearest "name" that follows it.
                Pattern p = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\".*?\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL);
                Matcher m = p.matcher(json); int count = 0;
                // Each list renders as a line like "1. **To Do** -- ID: `abc`".
                while (m.find()) { count++; sb.append(count).append(". **").append(m.group(2).replace("\\\"", "\"")).append("** -- ID: `").append(m.group(1)).append("`\n"); }
                if (count == 0) return ToolResult.ok("No lists on this board.");
                return ToolResult.ok(count + " list(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to list lists: " + e.getMessage()); }
        }
    }

    private class ListCardsTool implements McpTool {
        @Override public String name() { return "trello.list_cards"; }
        @Override public String description() { return "List all cards in a Trello list."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("listId", "string", "List ID", true)); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String listId = String.valueOf(params.get("listId"));
            if (blank(listId)) return ToolResult.fail("listId is required");
            try {
                String json = tGet("/lists/" + enc(listId) + "/cards?fields=name,desc,due,shortUrl");
                StringBuilder sb = new StringBuilder();
                // Splits the array at each object start {"id":". Element 0 is whatever comes
                // before the first card (such as "["), so the loop starts at 1.
                String[] cards = json.split("\\{\\s*\"id\"\\s*:\\s*\"");
                int count = 0;
                for (int i = 1; i < cards.length; i++) {
                    // Puts back the prefix the split removed so that jv can find the card's id
                    // again.
                    String card = "{\"id\":\"" + cards[i];
                    count++;
                    // A null due date does not match js and gives "", so no Due part is printed.
                    String name = js(card, "name"); String due = js(card, "due");
                    sb.append(count).append(". **").append(name.isBlank() ? "(untitled)" : name).append("**\n");
                    sb.append("   ID: `").append(jv(card, "id")).append("`");
                    // Keeps the first ten characters, which is the date part of an ISO-8601
                    // timestamp.
                    if (!due.isBlank()) sb.append(" | Due: ").append(due.length() > 10 ? due.substring(0, 10) : due);
                    sb.append("\n");
                    String desc = js(card, "desc");
                    // Descriptions over 100 characters are cut to 100 and followed by "...".
                    if (!desc.isBlank()) sb.append("   ").append(desc.length() > 100 ? desc.substring(0, 100) + "..." : desc).append("\n");
                }
                if (count == 0) return ToolResult.ok("No cards in this list.");
                return ToolResult.ok(count + " card(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to list cards: " + e.getMessage()); }
        }
    }

    private class CreateCardTool implements McpTool {
        @Override public String name() { return "trello.create_card"; }
        @Override public String description() { return "Create a new card in a Trello list."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("listId", "string", "List ID", true), new ParameterDef("name", "string", "Card title", true), new ParameterDef("description", "string", "Card description (markdown)", false)); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Missing parameters become "null" through String.valueOf, and the blank checks below
            // reject them.
            String listId = String.valueOf(params.get("listId")), name = String.valueOf(params.get("name"));
            if (blank(listId)) return ToolResult.fail("listId is required");
            if (blank(name)) return ToolResult.fail("name is required");
            try {
                StringBuilder body = new StringBuilder("idList=").append(enc(listId)).append("&name=").append(enc(name));
                // A description key mapped to null also becomes "null", and blank then treats it
                // as no description.
                String desc = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
                if (!blank(desc)) body.append("&desc=").append(enc(desc));
                String json = tPost("/cards", body.toString());
                // jv takes the first "id" in the reply, and js takes the first quoted shortUrl.
                String cardId = jv(json, "id"), url = js(json, "shortUrl");
                log.info("trello.create_card: {} in list {}", name, listId);
                return ToolResult.ok("Card **" + name + "** created.\nID: `" + cardId + "`\nURL: " + url);
            } catch (Exception e) { return ToolResult.fail("Failed to create card: " + e.getMessage()); }
        }
    }

    private class MoveCardTool implements McpTool {
        @Override public String name() { return "trello.move_card"; }
        @Override public String description() { return "Move a card to a different list."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("cardId", "string", "Card ID", true), new ParameterDef("listId", "string", "Target list ID", true)); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String cardId = String.valueOf(params.get("cardId")), listId = String.valueOf(params.get("listId"));
            if (blank(cardId)) return ToolResult.fail("cardId is required");
            if (blank(listId)) return ToolResult.fail("listId is required");
            try {
                // Only idList is sent, so the card keeps its other fields; the reply body is not
                // read.
                tPut("/cards/" + enc(cardId), "idList=" + enc(listId));
                log.info("trello.move_card: {} -> list {}", cardId, listId);
                return ToolResult.ok("Card `" + cardId + "` moved to list `" + listId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to move card: " + e.getMessage()); }
        }
    }

    private class AddCommentTool implements McpTool {
        @Override public String name() { return "trello.add_comment"; }
        @Override public String description() { return "Add a comment to a Trello card."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("cardId", "string", "Card ID", true), new ParameterDef("text", "string", "Comment text (markdown)", true)); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String cardId = String.valueOf(params.get("cardId")), text = String.valueOf(params.get("text"));
            if (blank(cardId)) return ToolResult.fail("cardId is required");
            if (blank(text)) return ToolResult.fail("text is required");
            try {
                // Posts to the card's comments action endpoint; only success or an exception
                // matters, and the reply is not parsed.
                tPost("/cards/" + enc(cardId) + "/actions/comments", "text=" + enc(text));
                log.info("trello.add_comment: card {}", cardId);
                return ToolResult.ok("Comment added to card `" + cardId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to add comment: " + e.getMessage()); }
        }
    }

    private class GetCardTool implements McpTool {
        @Override public String name() { return "trello.get_card"; }
        @Override public String description() { return "Get full details for a Trello card."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("cardId", "string", "Card ID", true)); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String cardId = String.valueOf(params.get("cardId"));
            if (blank(cardId)) return ToolResult.fail("cardId is required");
            try {
                // Asks for members limited to fullName and for up to five comment actions, along
                // with the card's own fields.
                String json = tGet("/cards/" + enc(cardId) + "?fields=name,desc,due,dueComplete,closed,labels,shortUrl,idList&members=true&member_fields=fullName&actions=commentCard&actions_limit=5");
                StringBuilder sb = new StringBuilder();
                String name = js(json, "name");
                sb.append("**").append(name.isBlank() ? "(untitled)" : name).append("**\n");
                String desc = js(json, "desc");
                if (!desc.isBlank()) sb.append("Description: ").append(desc).append("\n");
                String due = js(json, "due");
                // dueComplete is an unquoted boolean, so it is read with jv; any value other than
                // "true" shows as pending.
                if (!due.isBlank()) sb.append("Due: ").append(due.length() > 10 ? due.substring(0, 10) : due).append(" (").append("true".equals(jv(json, "dueComplete")) ? "complete" : "pending").append(")\n");
                // A card is shown as Archived only when closed reads exactly "true".
                sb.append("Status: ").append("true".equals(jv(json, "closed")) ? "Archived" : "Open").append("\n");
                sb.append("List ID: `").append(jv(json, "idList")).append("`\n");
                // Labels
                Pattern lp = Pattern.compile("\"color\"\\s*:\\s*\"([^\"]+)\".*?\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL);
                Matcher lm = lp.matcher(json); ArrayList<String> labels = new ArrayList<>();
                // Uses the label name when it has one and otherwise falls back to the colour. For
                // example, name "" with color "green" gives "green (green)", and name "Bug" with
                // color "red" gives "Bug (red)".
                while (lm.find()) { String l = lm.group(2).replace("\\\"", "\""); labels.add((l.isBlank() ? lm.group(1) : l) + " (" + lm.group(1) + ")"); }
                if (!labels.isEmpty()) sb.append("Labels: ").append(String.join(", ", labels)).append("\n");
                // Members
                Pattern mp = Pattern.compile("\"fullName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
                // Collects every fullName in the reply, which the members=true request adds.
                Matcher mm = mp.matcher(json); ArrayList<String> members = new ArrayList<>();
                while (mm.find()) members.add(mm.group(1).replace("\\\"", "\""));
                if (!members.isEmpty()) sb.append("Members: ").append(String.join(", ", members)).append("\n");
                String url = js(json, "shortUrl");
                if (!url.isBlank()) sb.append("URL: ").append(url).append("\n");
                // Shows the cardId that was requested rather than one parsed from the reply.
                sb.append("Card ID: `").append(cardId).append("`\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to get card: " + e.getMessage()); }
        }
    }
}
