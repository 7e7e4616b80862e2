/*
 * Connects an agent tool host to the Discord REST API with a bot token and exposes eleven tools as
 * inner classes. Each tool checks its parameters, calls one of four shared HTTP helpers and turns
 * the reply into a markdown text result. initialize must run before any tool: it reads the config
 * map, rejects a blank token or guild ID and builds the HttpClient that every helper uses, and
 * shutdown clears the client and token again. The tools share the token, the guild ID, the
 * optional default channel and the API base as live instance state. Most replies are read with
 * regular expressions over the raw JSON text, while the attachment tool and the delete-proposal
 * tool also parse with a Jackson mapper.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.exception.McpPluginException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discord MCP plugin — sends messages and embeds via the Discord REST API
 * using a bot token.
 */
public final class DiscordPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(DiscordPlugin.class);
    /**
     * Used both as the connect timeout of the client and as the per-request timeout in every
     * helper, so one call can wait up to 15 s to connect and 15 s for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Each helper builds its URL as this base plus a path that starts with "/", so the base must
     * not end in a slash.
     */
    private static final String DEFAULT_API = "https://discord.com/api/v10";

    /**
     * Null until initialize succeeds and null again after shutdown; a tool run in either state
     * fails inside its try block and reports a failure.
     */
    private HttpClient client;
    private String botToken;
    /**
     * Read by the list_channels, list_members and create_channel tools to build their guild paths.
     */
    private String guildId;
    /**
     * Fallback channel for send_message and send_embed only, applied through resolveChannel; it
     * may stay empty.
     */
    private String defaultChannelId;
    /**
     * Changed only by setApiBaseForTesting, which strips one trailing slash so the helper
     * concatenation stays valid.
     */
    private String api = DEFAULT_API;

    /**
     * Key under which the host tells this plugin apart from others.
     */
    @Override public String pluginId() { return "discord"; }
    /**
     * True only once initialize has built the client with a non-blank token.
     */
    @Override
    public boolean isConnected() { return client != null && !botToken.isBlank(); }

    @Override public String displayName() { return "Discord"; }
    @Override
    public String description() {
        return "Send messages, embeds, manage channels and members in Discord servers. "
             + "Agents can post updates, alerts, and interact with communities.";
    }

    /**
     * The keys here match the ones initialize reads: botToken, guildId and defaultChannelId. The
     * token uses the password field type and the other two are plain text.
     */
    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.password("botToken", "Discord Bot Token (from discord.com/developers)",
                "https://discord.com/developers/applications"),
            ConfigField.text("guildId", "Server (Guild) ID",
                "Right-click server \u2192 Copy Server ID",
                "https://support.discord.com/hc/en-us/articles/206346498-Where-can-I-find-my-User-Server-Message-ID-"),
            ConfigField.text("defaultChannelId", "Default Channel ID (optional)",
                "Right-click channel \u2192 Copy Channel ID")
        );
    }

    /**
     * Missing keys default to "", so a blank token or guild ID throws IllegalArgumentException
     * before the client is built, leaving isConnected false. The default channel is the only value
     * allowed to stay empty.
     */
    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.botToken = config.getOrDefault("botToken", "");
        this.guildId = config.getOrDefault("guildId", "");
        this.defaultChannelId = config.getOrDefault("defaultChannelId", "");

        if (botToken.isBlank()) throw new IllegalArgumentException("Discord requires a Bot Token.");
        if (guildId.isBlank()) throw new IllegalArgumentException("Discord requires a Guild (Server) ID.");

        // NORMAL follows redirects, except that it does not follow one from HTTPS to HTTP; the
        // client is shared by all four helpers.
        this.client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        log.info("Discord plugin initialized (guild: {})", guildId);
    }

    /**
     * Builds fresh tool objects on each call; being inner classes, they read the outer fields when
     * they run, so they see the current client and token rather than values captured here.
     */
    @Override
    public List<McpTool> getTools() {
        return List.of(
            new SendMessageTool(),
            new SendEmbedTool(),
            new ReplyTool(),
            new ListChannelsTool(),
            new ChannelHistoryTool(),
            new ListMembersTool(),
            new CreateChannelTool(),
            new AddReactionTool(),
            new GetVoiceAttachmentTool(),
            new RequestDeleteTool(),
            new DeleteMessageTool()
        );
    }

    /**
     * Drops the client and token; initialize must run again before the tools can reach Discord.
     */
    @Override
    public void shutdown() {
        client = null;
        botToken = null;
        log.info("Discord plugin shut down");
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** Shared Jackson mapper for structured Discord JSON parsing. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Test-only: redirect REST calls to another base URL. */
    void setApiBaseForTesting(String base) { this.api = base.endsWith("/") ? base.substring(0, base.length() - 1) : base; }

    /**
     * Sends an authenticated GET and returns the body as text. Any status of 400 or higher throws
     * McpPluginException carrying the status and body, which the calling tool turns into "Failed:
     * ...".
     */
    private String dcGet(String path) throws Exception {
        var req = HttpRequest.newBuilder().uri(URI.create(api + path))
            .header("Authorization", "Bot " + botToken).timeout(TIMEOUT).GET().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new McpPluginException("Discord " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * The json argument must already be a complete JSON document; callers build it by
     * concatenation, with user text passed through esc. Errors are handled the same way as in
     * dcGet.
     */
    private String dcPost(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder().uri(URI.create(api + path))
            .header("Authorization", "Bot " + botToken)
            .header("Content-Type", "application/json")
            .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new McpPluginException("Discord " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Sends an empty PUT, used only for adding reactions. Unlike the other helpers, its error
     * message carries only the status code and not the body.
     */
    private String dcPut(String path) throws Exception {
        var req = HttpRequest.newBuilder().uri(URI.create(api + path))
            .header("Authorization", "Bot " + botToken).header("Content-Length", "0")
            .timeout(TIMEOUT).PUT(HttpRequest.BodyPublishers.noBody()).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400 && res.statusCode() != 204) throw new McpPluginException("Discord " + res.statusCode());
        return res.body();
    }

    /**
     * Returns nothing, because the caller needs only success or failure; a status of 400 or more
     * throws with the status and body.
     */
    private void dcDelete(String path) throws Exception {
        var req = HttpRequest.newBuilder().uri(URI.create(api + path))
            .header("Authorization", "Bot " + botToken).timeout(TIMEOUT).DELETE().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400 && res.statusCode() != 204)
            throw new McpPluginException("Discord " + res.statusCode() + ": " + res.body());
    }

    /**
     * Makes text safe to put between JSON quotes. Backslash is replaced first so that the
     * backslashes added by later replacements are not doubled again. Only these five characters
     * are rewritten. Example: the text say "hi" then a newline becomes say \"hi\"\n.
     */
    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }
    /**
     * Returns the first value found for the field anywhere in the text, at any nesting depth, or
     * "" when the field is absent. A quoted value runs to its closing quote; an unquoted value
     * stops at whitespace, comma, closing brace or bracket. Example: {"id": "123", "x":1} with
     * "id" gives "123", and "size": 42 gives "42".
     */
    private static String j(String json, String field) {
        // The field name goes into the pattern unchanged, so callers pass plain names. The quoted
        // branch lets an escaped quote pass without ending the value, but escape sequences come
        // back undecoded: "name":"a\"b" gives a\"b.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}\\]]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /** Resolve channel ID: explicit param > defaultChannelId > empty string. */
    private String resolveChannel(Map<String, Object> params) {
        // A channel_id key whose value is null becomes the text "null" through String.valueOf, so
        // the next line treats it as absent, just like a missing or blank key.
        String ch = params.containsKey("channel_id") ? String.valueOf(params.get("channel_id")) : "";
        // Example: channel_id null with a default of "42" gives "42"; an explicit "7" gives "7"
        // whatever the default is.
        if (ch.isBlank() || "null".equals(ch)) ch = defaultChannelId;
        // defaultChannelId is still null before initialize has run, so this guard makes the method
        // never return null.
        return ch != null ? ch : "";
    }

    // ── Tools ────────────────────────────────────────────────────────────

    private class SendMessageTool implements McpTool {
        @Override public String name() { return "discord.send_message"; }
        @Override
        public String description() { return "Send a text message to a Discord channel. Supports markdown formatting."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("content", "string", "Message text (supports Discord markdown)", true),
                new ParameterDef("channel_id", "string", "Channel ID (uses default if not set)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A missing key gives the text "null", which the check below rejects along with blank
            // content.
            String content = String.valueOf(params.get("content"));
            String channelId = resolveChannel(params);
            if (content.isBlank() || "null".equals(content)) return ToolResult.fail("content is required");
            if (channelId.isBlank()) return ToolResult.fail("channel_id is required (or set default)");
            // Only digits are allowed, which keeps the ID from adding path segments or a query
            // string to the request URL.
            if (!channelId.matches("\\d+")) return ToolResult.fail("channel_id must be a numeric ID");

            try {
                // esc keeps quotes and newlines in the content from breaking out of the JSON
                // string value.
                String json = dcPost("/channels/" + channelId + "/messages",
                    "{\"content\":\"" + esc(content) + "\"}");
                // The new message ID is read only for the log line; the result returned to the
                // caller does not include it.
                String msgId = j(json, "id");
                log.info("discord.send_message: channel={}, id={}", channelId, msgId);
                return ToolResult.ok("Message sent to channel `" + channelId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class SendEmbedTool implements McpTool {
        @Override public String name() { return "discord.send_embed"; }
        @Override
        public String description() {
            return "Send a rich embed message to a Discord channel. Embeds have a title, "
                    + "description, color, and optional fields — great for alerts and reports.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("title", "string", "Embed title", true),
                new ParameterDef("description", "string", "Embed body text (markdown)", true),
                new ParameterDef("color", "number", "Color as decimal (e.g. 3066993 for green, 15158332 for red)", false),
                new ParameterDef("channel_id", "string", "Channel ID", false),
                new ParameterDef("footer", "string", "Footer text (optional)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String title = String.valueOf(params.get("title"));
            String description = String.valueOf(params.get("description"));
            String channelId = resolveChannel(params);
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");
            if (description.isBlank() || "null".equals(description)) return ToolResult.fail("description is required");
            if (channelId.isBlank()) return ToolResult.fail("channel_id is required");
            if (!channelId.matches("\\d+")) return ToolResult.fail("channel_id must be a numeric ID");

            // A missing footer gives "", and a null one gives "null"; both are skipped when the
            // body is built below.
            String footer = params.containsKey("footer") ? String.valueOf(params.get("footer")) : "";

            try {
                // Uses the default value when color is absent. A non-numeric color, such as a
                // string, fails the cast with ClassCastException, which the catch turns into a
                // failed result.
                int color = params.containsKey("color") ? ((Number) params.get("color")).intValue() : 3447003;
                // The JSON is built by hand: the embed object is left open so the footer can be
                // appended, then closed together with the array below.
                StringBuilder embed = new StringBuilder(
                    "{\"embeds\":[{\"title\":\"" + esc(title) + "\"," +
                    "\"description\":\"" + esc(description) + "\"," +
                    "\"color\":" + color);
                if (!footer.isBlank() && !"null".equals(footer)) {
                    embed.append(",\"footer\":{\"text\":\"").append(esc(footer)).append("\"}");
                }
                embed.append("}]}");
                dcPost("/channels/" + channelId + "/messages", embed.toString());
                return ToolResult.ok("Embed sent to channel `" + channelId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ReplyTool implements McpTool {
        @Override public String name() { return "discord.reply"; }
        @Override public String description() { return "Reply to a specific Discord message."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("content", "string", "Reply text", true),
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("message_id", "string", "Message ID to reply to", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String content = String.valueOf(params.get("content"));
            // Unlike send_message, there is no fallback to the default channel, so channel_id is
            // required here.
            String channelId = String.valueOf(params.get("channel_id"));
            String messageId = String.valueOf(params.get("message_id"));
            if (content.isBlank() || "null".equals(content)) return ToolResult.fail("content is required");
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            if (messageId.isBlank() || "null".equals(messageId)) return ToolResult.fail("message_id is required");
            if (!channelId.matches("\\d+") || !messageId.matches("\\d+")) return ToolResult.fail("channel_id and message_id must be numeric IDs");

            try {
                // The message_reference object is what makes this a reply to message_id. The ID is
                // already checked to be digits, so esc leaves it unchanged.
                dcPost("/channels/" + channelId + "/messages",
                    "{\"content\":\"" + esc(content) + "\"," +
                    "\"message_reference\":{\"message_id\":\"" + esc(messageId) + "\"}}");
                return ToolResult.ok("Reply sent.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ListChannelsTool implements McpTool {
        @Override public String name() { return "discord.list_channels"; }
        @Override public String description() { return "List channels in the Discord server."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Uses the guild ID from config; this tool takes no parameters.
                String json = dcGet("/guilds/" + guildId + "/channels");
                StringBuilder sb = new StringBuilder();
                // In DOTALL mode each lazy match takes the next id, then the next type after it,
                // then the next name after that, so it relies on that key order within each
                // channel object. Every match resumes after the name it consumed.
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\".*?\"type\"\\s*:\\s*(\\d+).*?\"name\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find()) {
                    int type = Integer.parseInt(m.group(2));
                    // Types 0, 2, 4 and 5 get their own icon and any other type gets a middle dot.
                    String icon = switch (type) {
                        case 0 -> "#"; case 2 -> "\uD83D\uDD0A"; case 4 -> "\uD83D\uDCC1"; case 5 -> "\uD83D\uDCE2";
                        default -> "\u00B7";
                    };
                    // Type 4 entries become bold uppercase headings and are not counted; the icon
                    // chosen above is unused for them.
                    if (type == 4) { sb.append("\n**").append(m.group(3).toUpperCase()).append("**\n"); continue; }
                    count++;
                    sb.append("  ").append(icon).append(" ").append(m.group(3))
                      .append(" \u2014 ID: `").append(m.group(1)).append("`\n");
                }
                // If only type 4 entries matched, the headings built so far are discarded and this
                // message is returned.
                if (count == 0) return ToolResult.ok("No channels found.");
                return ToolResult.ok(count + " channel(s):\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ChannelHistoryTool implements McpTool {
        @Override public String name() { return "discord.channel_history"; }
        @Override public String description() { return "Read recent messages from a Discord channel."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("max_results", "number", "Max messages (default: 10, max: 50)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String channelId = String.valueOf(params.get("channel_id"));
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            if (!channelId.matches("\\d+")) return ToolResult.fail("channel_id must be a numeric ID");
            try {
                // Only an upper cap is applied: 80 becomes 50 and an absent value becomes 10. The
                // value is also sent to Discord as the limit query parameter.
                int max = params.containsKey("max_results") ? Math.min(((Number) params.get("max_results")).intValue(), 50) : 10;
                String json = dcGet("/channels/" + channelId + "/messages?limit=" + max);
                StringBuilder sb = new StringBuilder();
                // Takes an id, then the next content string (which may contain escaped
                // characters), then the next username, in that order, across lines.
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\".*?\"content\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\".*?\"username\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                // The count check also bounds the output to max entries even if the pattern
                // matches more often.
                while (m.find() && count < max) {
                    count++;
                    // Only \n (shown as a space) and \" are decoded; any other escape sequence is
                    // shown as written.
                    String text = m.group(2).replace("\\n", " ").replace("\\\"", "\"");
                    // Example: a 150-character message is shown as its first 120 characters
                    // followed by "...".
                    if (text.length() > 120) text = text.substring(0, 120) + "...";
                    sb.append("**").append(m.group(3)).append("**: ").append(text).append("\n");
                    sb.append("  _id: ").append(m.group(1)).append("_\n\n");
                }
                if (count == 0) return ToolResult.ok("No messages in channel.");
                return ToolResult.ok(count + " message(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ListMembersTool implements McpTool {
        @Override public String name() { return "discord.list_members"; }
        @Override public String description() { return "List members of the Discord server."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number", "Max results (default: 20)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The default is 20, with no cap here; the value goes straight into the limit
                // query parameter.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
                String json = dcGet("/guilds/" + guildId + "/members?limit=" + max);
                StringBuilder sb = new StringBuilder();
                // global_name may be a quoted string or the literal null, and in the null case
                // group 2 is null.
                var p = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]+)\".*?\"global_name\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|null)", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find() && count < max) {
                    count++;
                    String display = m.group(2);
                    // Example: username "ana" with global_name null prints "- **ana** (@ana)".
                    if (display == null) display = m.group(1);
                    sb.append("- **").append(display).append("** (@").append(m.group(1)).append(")\n");
                }
                if (count == 0) return ToolResult.ok("No members found.");
                return ToolResult.ok(count + " member(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreateChannelTool implements McpTool {
        @Override public String name() { return "discord.create_channel"; }
        @Override public String description() { return "Create a new text channel in the Discord server."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("name", "string", "Channel name (lowercase, no spaces)", true),
                new ParameterDef("topic", "string", "Channel topic/description (optional)", false),
                new ParameterDef("category_id", "string", "Parent category ID (optional)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = String.valueOf(params.get("name"));
            if (name.isBlank() || "null".equals(name)) return ToolResult.fail("name is required");
            // Lowercases the name, then replaces each character outside a-z, 0-9 and hyphen with a
            // hyphen, so "Team Updates!" becomes "team-updates-".
            name = name.toLowerCase().replaceAll("[^a-z0-9-]", "-");

            try {
                // After the cleanup above the name holds only letters, digits and hyphens, so it
                // can go into the JSON without esc. Type 0 is the same value list_channels shows
                // with the "#" icon.
                StringBuilder body = new StringBuilder("{\"name\":\"" + name + "\",\"type\":0");
                String topic = params.containsKey("topic") ? String.valueOf(params.get("topic")) : "";
                if (!topic.isBlank() && !"null".equals(topic)) body.append(",\"topic\":\"").append(esc(topic)).append("\"");
                String categoryId = params.containsKey("category_id") ? String.valueOf(params.get("category_id")) : "";
                // The category_id parameter is sent under Discord's key parent_id. Like topic, it
                // is left out when it is blank or "null".
                if (!categoryId.isBlank() && !"null".equals(categoryId)) body.append(",\"parent_id\":\"").append(esc(categoryId)).append("\"");
                body.append("}");

                String json = dcPost("/guilds/" + guildId + "/channels", body.toString());
                // The ID of the new channel is pulled from the reply with j and included in the
                // result, so later tools can use it.
                String channelId = j(json, "id");
                log.info("discord.create_channel: {} \u2192 {}", name, channelId);
                return ToolResult.ok("Channel **#" + name + "** created. ID: `" + channelId + "`");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class AddReactionTool implements McpTool {
        @Override public String name() { return "discord.add_reaction"; }
        @Override public String description() { return "Add an emoji reaction to a Discord message."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("message_id", "string", "Message ID", true),
                new ParameterDef("emoji", "string", "Emoji (Unicode char or custom name:id)", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String channelId = String.valueOf(params.get("channel_id"));
            String messageId = String.valueOf(params.get("message_id"));
            String emoji = String.valueOf(params.get("emoji"));
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            if (messageId.isBlank() || "null".equals(messageId)) return ToolResult.fail("message_id is required");
            if (emoji.isBlank() || "null".equals(emoji)) return ToolResult.fail("emoji is required");
            if (!channelId.matches("\\d+") || !messageId.matches("\\d+")) return ToolResult.fail("channel_id and message_id must be numeric IDs");

            try {
                // Encodes the emoji as UTF-8 for the URL, so a Unicode character or a custom
                // name:id (with the colon encoded) fits into one path segment.
                String encoded = URLEncoder.encode(emoji, StandardCharsets.UTF_8);
                // The @me segment adds the reaction as the bot user.
                dcPut("/channels/" + channelId + "/messages/" + messageId + "/reactions/" + encoded + "/@me");
                return ToolResult.ok("Reaction " + emoji + " added.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class GetVoiceAttachmentTool implements McpTool {
        @Override public String name() { return "discord.get_voice_attachment"; }
        @Override public String description() {
            return "Find the first audio attachment on a Discord message — the standard representation of " +
                    "voice messages (Opus/OGG) and any other audio file uploads. Returns the CDN URL + " +
                    "MIME type / size / filename, ready to pipe into STT. Errors cleanly when the " +
                    "message has no audio attachment.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("message_id", "string", "Message ID to inspect (from the webhook payload)", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String channelId = String.valueOf(params.get("channel_id"));
            String messageId = String.valueOf(params.get("message_id"));
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            if (messageId.isBlank() || "null".equals(messageId)) return ToolResult.fail("message_id is required");
            if (!channelId.matches("\\d+") || !messageId.matches("\\d+")) return ToolResult.fail("channel_id and message_id must be numeric IDs");
            try {
                // GET the full message; attachments are inline in the response.
                String json = dcGet("/channels/" + channelId + "/messages/" + messageId);
                // Discord attachment schema:
                //   "attachments": [
                //     { "id": "...", "filename": "voice.ogg", "size": 12345,
                //       "url": "https://cdn.discordapp.com/...",
                //       "proxy_url": "https://media.discordapp.net/...",
                //       "content_type": "audio/ogg", ... }
                //   ]
                Map<String, Object> message;
                try {
                    // Unlike the regex tools, this one parses the whole message into a map. A
                    // parse failure returns its own message instead of reaching the outer catch.
                    message = MAPPER.readValue(json, new TypeReference<>() {});
                } catch (Exception parseErr) {
                    return ToolResult.fail("Failed to parse Discord message JSON: " + parseErr.getMessage());
                }
                Object attachmentsObj = message.get("attachments");
                // A missing, non-list or empty attachments value fails with the same message.
                if (!(attachmentsObj instanceof List<?> attachments) || attachments.isEmpty()) {
                    return ToolResult.fail("Message has no attachments \u2014 no audio to extract.");
                }
                // Returns on the first attachment whose content_type is a string starting with
                // "audio/" in any letter case; entries that are not maps or have no such type are
                // skipped.
                for (Object o : attachments) {
                    if (!(o instanceof Map<?, ?> rawAtt)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> att = (Map<String, Object>) rawAtt;
                    Object ct = att.get("content_type");
                    if (!(ct instanceof String contentType)) continue;
                    if (!contentType.toLowerCase().startsWith("audio/")) continue;
                    StringBuilder sb = new StringBuilder("**Audio attachment found**\n\n");
                    Object url = att.get("url");
                    Object proxyUrl = att.get("proxy_url");
                    Object filename = att.get("filename");
                    Object size = att.get("size");
                    Object durationSecs = att.get("duration_secs");
                    // Each of these fields is printed only when present; the content type is
                    // always printed because it was required above.
                    if (url != null) sb.append("**URL**: ").append(url).append("\n");
                    if (proxyUrl != null) sb.append("**Proxy URL**: ").append(proxyUrl).append("\n");
                    if (filename != null) sb.append("**Filename**: ").append(filename).append("\n");
                    sb.append("**Content-Type**: ").append(contentType).append("\n");
                    if (size != null) sb.append("**Size**: ").append(size).append(" bytes\n");
                    if (durationSecs != null) sb.append("**Duration**: ").append(durationSecs).append("s\n");
                    log.info("discord.get_voice_attachment: channel={}, msg={}, type={}", channelId, messageId, contentType);
                    return ToolResult.ok(sb.toString());
                }
                // Reached when attachments exist but none is audio; the count tells the caller how
                // many were checked.
                return ToolResult.fail("Message has " + attachments.size() + " attachment(s) but none have audio/* content_type. " +
                        "(No voice message to extract.)");
            } catch (Exception e) { return ToolResult.fail("Failed to fetch attachment: " + e.getMessage()); }
        }
    }

    private class RequestDeleteTool implements McpTool {
        @Override public String name() { return "discord.request_delete"; }
        @Override
        public String description() {
            return "PROPOSE Discord messages for deletion. Does NOT delete. "
                    + "Wait for user confirmation before calling discord.delete_message.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("message_ids", "string", "Comma-separated message IDs", true),
                new ParameterDef("reason", "string", "Reason for deletion", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String channelId = String.valueOf(params.get("channel_id"));
            String idsStr = String.valueOf(params.get("message_ids"));
            // A missing reason becomes ""; an explicit null becomes "null", and both are left out
            // when the result is built below.
            String reason = String.valueOf(params.getOrDefault("reason", ""));
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            if (idsStr.isBlank() || "null".equals(idsStr)) return ToolResult.fail("message_ids is required");
            if (!channelId.matches("\\d+")) return ToolResult.fail("channel_id must be a numeric ID");

            // A trailing comma adds no entry, but "1,,2" yields an empty middle entry; it still
            // counts toward the total in the header and is listed with a question mark.
            String[] ids = idsStr.split(",");
            StringBuilder sb = new StringBuilder("**Proposed for deletion** (" + ids.length + " messages):\n\n");
            for (String mid : ids) {
                String id = mid.trim();
                // Any failure for one ID (not digits, an HTTP error or bad JSON) writes a
                // question-mark line for that ID, so the other IDs are still looked up.
                try {
                    if (!id.matches("\\d+")) throw new IllegalArgumentException("message id must be numeric");
                    String json = dcGet("/channels/" + channelId + "/messages/" + id);
                    // Jackson decodes escapes in the content, and newlines are then flattened so
                    // each entry stays on one line.
                    String content = MAPPER.readTree(json).path("content").asText().replace("\n", " ");
                    // The author is the first username found anywhere in the message JSON.
                    String author = j(json, "username");
                    // Example: a 100-character message is shown as its first 80 characters
                    // followed by "...".
                    if (content.length() > 80) content = content.substring(0, 80) + "...";
                    sb.append("- \uD83D\uDCAC **").append(author).append("**: ").append(content).append(" \u2014 ID: `").append(id).append("`\n");
                } catch (Exception e) {
                    sb.append("- \u2753 ID: `").append(id).append("`\n");
                }
            }
            if (!reason.isBlank() && !"null".equals(reason)) sb.append("\n**Reason**: ").append(reason).append("\n");
            sb.append("\n\u26A0\uFE0F **Please confirm**: Delete these messages?");
            // Always returns success and deletes nothing; deletion happens only through
            // discord.delete_message, one message ID per call.
            return ToolResult.ok(sb.toString());
        }
    }

    private class DeleteMessageTool implements McpTool {
        @Override public String name() { return "discord.delete_message"; }
        @Override
        public String description() {
            return "Delete a Discord message. ONLY after user confirmed via discord.request_delete.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("channel_id", "string", "Channel ID", true),
                new ParameterDef("message_id", "string", "Message ID to delete", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String channelId = String.valueOf(params.get("channel_id"));
            String messageId = String.valueOf(params.get("message_id"));
            if (channelId.isBlank() || "null".equals(channelId)) return ToolResult.fail("channel_id is required");
            if (messageId.isBlank() || "null".equals(messageId)) return ToolResult.fail("message_id is required");

            // Both IDs must be digits before they go into the DELETE path, so only the intended
            // message URL is targeted.
            if (!channelId.matches("\\d+")) return ToolResult.fail("channel_id must be a numeric ID");
            if (!messageId.matches("\\d+")) return ToolResult.fail("message_id must be a numeric ID");

            try {
                // A 204 reply counts as success, and any other status of 400 or more becomes a
                // failed result with Discord's body.
                dcDelete("/channels/" + channelId + "/messages/" + messageId);
                log.info("discord.delete_message: {}/{}", channelId, messageId);
                return ToolResult.ok("Message `" + messageId + "` deleted.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }
}
