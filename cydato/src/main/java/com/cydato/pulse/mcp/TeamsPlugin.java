/*
 * Exposes chat actions as tools that call the Microsoft Graph v1.0 REST API through the JDK
 * HttpClient, reading replies with regular expressions rather than a JSON library. initialize must
 * run first: it stores the bearer token and optional default team and builds the client, and
 * isConnected becomes true only once both exist. Each tool's execute checks its parameters,
 * resolves a team ID through resolveTeamId where one is needed, calls graphGet or graphPost, and
 * turns the reply into Markdown-style text. HTTP errors and other exceptions are caught inside
 * execute and returned as failed results rather than thrown. shutdown clears the client and token,
 * so isConnected turns false.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft Teams integration plugin.
 *
 * <p>Agents can:
 * <ul>
 *   <li>Send messages to Teams channels</li>
 *   <li>Send direct chat messages to users</li>
 *   <li>List teams and channels</li>
 *   <li>Read channel messages</li>
 *   <li>Create channels</li>
 *   <li>List team members</li>
 * </ul>
 *
 * <p>Uses Microsoft Graph API v1.0 via plain HTTP — no SDK dependencies.
 */
public final class TeamsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TeamsPlugin.class);
    /**
     * Serves both as the client's connect timeout and as each request's own timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Every path passed to graphGet and graphPost starts with "/" and is appended directly to this
     * base.
     */
    private static final String API = "https://graph.microsoft.com/v1.0";

    /**
     * Null until initialize builds it and again after shutdown; isConnected and every request
     * depend on it.
     */
    private HttpClient client;
    /**
     * Sent as a Bearer token on each request; stays null before initialize and after shutdown.
     */
    private String accessToken;
    /**
     * Empty when not configured, which makes resolveTeamId return "" so team-scoped tools ask for
     * team_id.
     */
    private String defaultTeamId;

    @Override public String pluginId() { return "teams"; }
    @Override public String displayName() { return "Microsoft Teams"; }
    @Override public String description() {
        return "Send messages, manage channels, and interact with Microsoft Teams. "
             + "Agents can post updates, alerts, and reports to Teams channels and chats.";
    }
    /**
     * A blank token counts as disconnected even when a client exists.
     */
    @Override public boolean isConnected() {
        return client != null && accessToken != null && !accessToken.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The field keys must match the keys read in initialize, because those are the keys the
        // config map arrives with.
        return List.of(
            ConfigField.password("accessToken", "Microsoft Graph OAuth2 Access Token",
                "https://learn.microsoft.com/en-us/graph/auth-v2-user"),
            ConfigField.text("defaultTeamId", "Default Team ID (optional)",
                "Team ID from Teams admin or Graph API",
                "https://learn.microsoft.com/en-us/graph/api/team-list")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key yields "", so the blank check below rejects an absent token the same way
        // as an empty one.
        this.accessToken = config.getOrDefault("accessToken", "");
        this.defaultTeamId = config.getOrDefault("defaultTeamId", "");
        // The token is checked before the client is built, so a first call that fails here leaves
        // client null and isConnected false.
        if (accessToken.isBlank()) throw new IllegalArgumentException("Teams requires an OAuth2 access token.");
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        // The default team is logged, but the token is not.
        log.info("Teams plugin initialized (default team: {})", defaultTeamId.isBlank() ? "not set" : defaultTeamId);
    }

    @Override
    public List<McpTool> getTools() {
        // New tool instances are built on each call; as inner classes they read the plugin's
        // fields when they execute, so they see a later initialize or shutdown.
        return List.of(
            new SendMessageTool(), new SendChatTool(), new ListChannelsTool(),
            new ListTeamsTool(), new ChannelMessagesTool(), new CreateChannelTool(),
            new ListMembersTool()
        );
    }

    @Override
    public void shutdown() {
        // defaultTeamId is kept, so a later initialize overwrites it from the new config.
        client = null; accessToken = null;
        log.info("Teams plugin shut down");
    }

    // ── HTTP Helpers ─────────────────────────────────────────────────────────

    private String graphGet(String path) throws Exception {
        // Each GET carries the bearer token and the per-request timeout.
        var req = HttpRequest.newBuilder()
            .uri(URI.create(API + path))
            .header("Authorization", "Bearer " + accessToken)
            .timeout(TIMEOUT).GET().build();
        // Blocking call; the body is read fully into a String before the status is checked.
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or higher becomes an exception carrying the status and body, which
        // every tool catches and reports as a failed result.
        if (res.statusCode() >= 400)
            throw new RuntimeException("Graph API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Same flow as graphGet but with a JSON body; the caller must build valid JSON and escape user
     * text with esc first.
     */
    private String graphPost(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder()
            .uri(URI.create(API + path))
            .header("Authorization", "Bearer " + accessToken)
            .header("Content-Type", "application/json")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400)
            throw new RuntimeException("Graph API " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Used on each user-supplied value placed in a request body: message text, channel name and
     * description, and the user ID inside the chat bind URL.
     */
    private static String esc(String s) {
        // Backslashes are doubled first; doing it later would double the backslashes added for
        // quotes and newlines. For example, a"b becomes a\"b. CR and tab are escaped too
        // before the text goes inside a JSON string literal.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns the first value after "field": anywhere in the text, nested objects included, with
     * or without quotes; the capture stops at a quote, whitespace, comma, } or ], and "" comes
     * back when nothing matches. For {"id": "42","x":1} and field id the result is 42, and an
     * unquoted number such as "count": 5, gives 5.
     */
    private static String j(String json, String field) {
        var m = java.util.regex.Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** Resolve team ID: use parameter, fall back to default. */
    private String resolveTeamId(Map<String, Object> params) {
        // String.valueOf turns a null value into "null", so the next line treats "null" like a
        // blank. For a map holding team_id -> null, id becomes "null" and then falls back to
        // defaultTeamId.
        String id = params.containsKey("team_id") ? String.valueOf(params.get("team_id")) : "";
        if (id.isBlank() || "null".equals(id)) id = defaultTeamId;
        // defaultTeamId is null before initialize runs; mapping that to "" lets callers test only
        // isBlank.
        return id != null ? id : "";
    }

    // ── Tools ────────────────────────────────────────────────────────────────

    private class SendMessageTool implements McpTool {
        @Override public String name() { return "teams.send_message"; }
        @Override public String description() {
            return "Send a message to a Microsoft Teams channel. Supports HTML formatting.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text", "string", "Message text (supports HTML)", true),
                new ParameterDef("team_id", "string", "Team ID. Uses default if not specified.", false),
                new ParameterDef("channel_id", "string", "Channel ID", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A missing key gives "null" through String.valueOf, which the checks below reject,
            // along with a message whose text is literally "null".
            String text = String.valueOf(params.get("text"));
            String teamId = resolveTeamId(params);
            String channelId = String.valueOf(params.get("channel_id"));
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");
            if (teamId.isBlank()) return ToolResult.fail("team_id is required (or set a default team)");
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            try {
                // The content type is html, so the text may carry markup; esc keeps quotes and
                // newlines inside the JSON string.
                String body = "{\"body\":{\"contentType\":\"html\",\"content\":\"" + esc(text) + "\"}}";
                String json = graphPost("/teams/" + teamId + "/channels/" + channelId + "/messages", body);
                // The message ID is only logged; the result text names the channel and team
                // instead.
                String msgId = j(json, "id");
                log.info("teams.send_message: team={}, channel={}, id={}", teamId, channelId, msgId);
                return ToolResult.ok("Message sent to channel `" + channelId + "` in team `" + teamId + "`.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send message: " + e.getMessage());
            }
        }
    }

    private class SendChatTool implements McpTool {
        @Override public String name() { return "teams.send_chat"; }
        @Override public String description() {
            return "Send a direct chat message to a user in Microsoft Teams. Creates a 1:1 chat if one doesn't exist.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text", "string", "Message text (supports HTML)", true),
                new ParameterDef("user_id", "string", "Target user's Azure AD object ID", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String text = String.valueOf(params.get("text"));
            String userId = String.valueOf(params.get("user_id"));
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");
            if (userId.isBlank() || "null".equals(userId)) return ToolResult.fail("user_id is required");
            // Sending a direct message takes two POSTs in order: the chat must exist before a
            // message can be posted to it.
            try {
                // First create or retrieve 1:1 chat
                String chatBody = "{\"chatType\":\"oneOnOne\",\"members\":[" +
                    "{\"@odata.type\":\"#microsoft.graph.aadUserConversationMember\",\"roles\":[\"owner\"],\"user@odata.bind\":\"https://graph.microsoft.com/v1.0/users('" + esc(userId) + "')\"}," +
                    "{\"@odata.type\":\"#microsoft.graph.aadUserConversationMember\",\"roles\":[\"owner\"],\"user@odata.bind\":\"https://graph.microsoft.com/v1.0/users('me')\"}" +
                    "]}";
                String chatJson = graphPost("/chats", chatBody);
                // The first "id" in the reply is taken as the chat ID; a blank one stops here,
                // before any message is sent.
                String chatId = j(chatJson, "id");
                if (chatId.isBlank()) throw new RuntimeException("Failed to create or retrieve chat");

                // Send message in the chat
                String msgBody = "{\"body\":{\"contentType\":\"html\",\"content\":\"" + esc(text) + "\"}}";
                String msgJson = graphPost("/chats/" + chatId + "/messages", msgBody);
                String msgId = j(msgJson, "id");
                log.info("teams.send_chat: user={}, chat={}, msg={}", userId, chatId, msgId);
                return ToolResult.ok("Direct message sent to user `" + userId + "`.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send chat: " + e.getMessage());
            }
        }
    }

    private class ListChannelsTool implements McpTool {
        @Override public String name() { return "teams.list_channels"; }
        @Override public String description() {
            return "List channels in a Microsoft Teams team with name, description, and ID.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("team_id", "string", "Team ID. Uses default if not specified.", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String teamId = resolveTeamId(params);
            if (teamId.isBlank()) return ToolResult.fail("team_id is required (or set a default team)");
            try {
                String json = graphGet("/teams/" + teamId + "/channels");
                var sb = new StringBuilder();
                // Each match takes an id, then the next displayName, then the next description,
                // which may be quoted, empty or an unquoted null, ending at a comma or brace.
                // DOTALL with lazy gaps lets fields span lines while each match stops at the
                // nearest following fields. For
                // {"id":"c1","displayName":"General","description":null} the groups are c1,
                // General and null.
                var p = java.util.regex.Pattern.compile(
                    "\"id\"\\s*:\\s*\"([^\"]+)\".*?\"displayName\"\\s*:\\s*\"([^\"]+)\".*?\"description\"\\s*:\\s*\"?([^\"]*?)\"?\\s*[,}]",
                    java.util.regex.Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    String desc = m.group(3);
                    // An unquoted null description arrives as the text "null" and is shown as "No
                    // description".
                    if ("null".equals(desc) || desc.isBlank()) desc = "No description";
                    // Descriptions longer than 80 characters are cut; a 100-character one becomes
                    // 80 characters plus "...".
                    if (desc.length() > 80) desc = desc.substring(0, 80) + "...";
                    sb.append("- **").append(m.group(2)).append("**");
                    sb.append(" — ").append(desc);
                    sb.append(" — ID: `").append(m.group(1)).append("`\n");
                }
                // An empty list is a successful result, not a failure.
                if (count == 0) return ToolResult.ok("No channels found.");
                return ToolResult.ok(count + " channel(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ListTeamsTool implements McpTool {
        @Override public String name() { return "teams.list_teams"; }
        @Override public String description() {
            return "List Microsoft Teams that the authenticated user has joined.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Lists the teams of the user the token belongs to, so no team ID is needed.
                String json = graphGet("/me/joinedTeams");
                var sb = new StringBuilder();
                // Same id, displayName and description pattern as ListChannelsTool, but the lines
                // are numbered rather than bulleted.
                var p = java.util.regex.Pattern.compile(
                    "\"id\"\\s*:\\s*\"([^\"]+)\".*?\"displayName\"\\s*:\\s*\"([^\"]+)\".*?\"description\"\\s*:\\s*\"?([^\"]*?)\"?\\s*[,}]",
                    java.util.regex.Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    String desc = m.group(3);
                    if ("null".equals(desc) || desc.isBlank()) desc = "No description";
                    if (desc.length() > 80) desc = desc.substring(0, 80) + "...";
                    sb.append(count).append(". **").append(m.group(2)).append("**");
                    sb.append(" — ").append(desc);
                    sb.append(" — ID: `").append(m.group(1)).append("`\n");
                }
                if (count == 0) return ToolResult.ok("No teams found.");
                return ToolResult.ok(count + " team(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ChannelMessagesTool implements McpTool {
        @Override public String name() { return "teams.channel_messages"; }
        @Override public String description() {
            return "Read recent messages from a Microsoft Teams channel.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("team_id", "string", "Team ID. Uses default if not specified.", false),
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("max_results", "number", "Max messages (default: 10)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String teamId = resolveTeamId(params);
            String channelId = String.valueOf(params.get("channel_id"));
            if (teamId.isBlank()) return ToolResult.fail("team_id is required (or set a default team)");
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");

            try {
                // max_results must arrive as a Number; any other type throws ClassCastException,
                // which the catch below reports as a failure. A missing key gives 10.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                // $top asks Graph to limit how many messages come back, and the loop below also
                // caps the count.
                String json = graphGet("/teams/" + teamId + "/channels/" + channelId + "/messages?$top=" + max);
                var sb = new StringBuilder();
                // The id must be all digits; the pattern then takes the next displayName and the
                // content up to the next quote character.
                var p = java.util.regex.Pattern.compile(
                    "\"id\"\\s*:\\s*\"(\\d+)\".*?\"displayName\"\\s*:\\s*\"([^\"]+)\".*?\"content\"\\s*:\\s*\"(.*?)\"",
                    java.util.regex.Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                // The count check is evaluated after find, so with a max of 0 or less no message
                // is appended and the result is "No messages in channel."
                while (m.find() && count < max) {
                    count++;
                    // JSON newline escapes become spaces so each message stays on one output line.
                    String content = m.group(3).replace("\\n", " ").replace("\\\"", "\"");
                    // Strip HTML tags for readability
                    content = content.replaceAll("<[^>]+>", "");
                    // Content over 150 characters is cut to 150 plus "...".
                    if (content.length() > 150) content = content.substring(0, 150) + "...";
                    sb.append("**").append(m.group(2)).append("**: ").append(content).append("\n");
                    sb.append("  _id: ").append(m.group(1)).append("_\n\n");
                }
                if (count == 0) return ToolResult.ok("No messages in channel.");
                return ToolResult.ok(count + " message(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class CreateChannelTool implements McpTool {
        @Override public String name() { return "teams.create_channel"; }
        @Override public String description() {
            return "Create a new channel in a Microsoft Teams team.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("name", "string", "Channel display name", true),
                new ParameterDef("description", "string", "Channel description (optional)", false),
                new ParameterDef("team_id", "string", "Team ID. Uses default if not specified.", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = String.valueOf(params.get("name"));
            String teamId = resolveTeamId(params);
            if (name.isBlank() || "null".equals(name)) return ToolResult.fail("name is required");
            if (teamId.isBlank()) return ToolResult.fail("team_id is required (or set a default team)");

            // A missing description gives "", and a null value gives "null"; neither is sent.
            String description = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
            try {
                // membershipType is always standard. With a description the body reads
                // {"displayName":"Ops","membershipType":"standard","description":"Alerts"}.
                var body = new StringBuilder("{\"displayName\":\"" + esc(name) + "\",\"membershipType\":\"standard\"");
                if (!description.isBlank() && !"null".equals(description))
                    body.append(",\"description\":\"").append(esc(description)).append("\"");
                body.append("}");

                String json = graphPost("/teams/" + teamId + "/channels", body.toString());
                // The first "id" in the reply is reported as the new channel ID; it is "" when
                // none is found.
                String channelId = j(json, "id");
                log.info("teams.create_channel: {} in team {} → {}", name, teamId, channelId);
                return ToolResult.ok("Channel **" + name + "** created. ID: `" + channelId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }

    private class ListMembersTool implements McpTool {
        @Override public String name() { return "teams.list_members"; }
        @Override public String description() {
            return "List members of a Microsoft Teams team with display name, email, and role.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("team_id", "string", "Team ID. Uses default if not specified.", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String teamId = resolveTeamId(params);
            if (teamId.isBlank()) return ToolResult.fail("team_id is required (or set a default team)");
            try {
                String json = graphGet("/teams/" + teamId + "/members");
                var sb = new StringBuilder();
                // Each match takes a displayName, then the next email, then everything inside the
                // following roles brackets.
                var p = java.util.regex.Pattern.compile(
                    "\"displayName\"\\s*:\\s*\"([^\"]+)\".*?\"email\"\\s*:\\s*\"([^\"]+)\".*?\"roles\"\\s*:\\s*\\[([^\\]]*)\\]",
                    java.util.regex.Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    // Quotes are stripped from the roles list: ["owner"] becomes owner and
                    // ["a","b"] becomes a,b.
                    String roles = m.group(3).replace("\"", "").trim();
                    // An empty roles array is shown as member.
                    if (roles.isBlank()) roles = "member";
                    sb.append("- **").append(m.group(1)).append("** (").append(m.group(2)).append(") — ").append(roles).append("\n");
                }
                if (count == 0) return ToolResult.ok("No members found.");
                return ToolResult.ok(count + " member(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed: " + e.getMessage());
            }
        }
    }
}
