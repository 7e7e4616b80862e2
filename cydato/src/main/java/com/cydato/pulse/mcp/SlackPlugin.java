/*
 * Sends Slack messages and lists channels through the Slack Web API using a bot token. Both tools
 * go through call, which sends JSON with the bearer token and turns Slack's in-body ok:false
 * answers into exceptions. The tools catch those exceptions and report them as failed results.
 * initialize must run first; shutdown only drops the client.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slack MCP plugin — posts messages and lists channels through the Slack Web API with a bot
 * token ({@code xoxb-…}). Human approvals send their notification through
 * {@code slack.send_message}.
 */
public final class SlackPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SlackPlugin.class);
    private static final String DEFAULT_BASE = "https://slack.com/api";

    private HttpClient client;
    /**
     * Sent as a bearer token on every call; set by initialize, which requires it.
     */
    private String botToken;
    private String baseUrl;

    @Override public String pluginId()    { return "slack"; }
    @Override public String displayName() { return "Slack"; }
    @Override public String description() {
        return "Send messages to Slack channels and list the channels the bot can see.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("botToken", "Bot User OAuth Token (xoxb-…)", "https://api.slack.com/apps"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.botToken = PluginHttp.require(config, "botToken");
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        this.client = PluginHttp.newClient();
        log.info("Slack plugin initialized (baseUrl={})", baseUrl);
    }

    /**
     * Each call returns new tool instances that share this plugin's client, token and base URL.
     */
    @Override public List<McpTool> getTools() { return List.of(new SendMessageTool(), new ListChannelsTool()); }

    @Override
    public void shutdown() {
        client = null;
        log.info("Slack plugin shut down");
    }

    /** Calls a Web API method; Slack answers 200 with {@code ok:false} on errors. */
    private JsonNode call(String httpMethod, String apiMethod, Object body) throws Exception {
        // apiMethod is appended after a slash and may carry a query string, as list_channels does.
        String json = PluginHttp.send(client, PluginHttp.json(httpMethod, baseUrl + "/" + apiMethod, body)
                .header("Authorization", "Bearer " + botToken).build(), "Slack");
        JsonNode n = PluginHttp.tree(json);
        // A body lacking the ok field counts as a failure, because asBoolean defaults to false;
        // the error text falls back to "unknown error" when Slack gives none.
        if (!n.path("ok").asBoolean(false)) {
            throw new RuntimeException("Slack " + apiMethod + " failed: " + n.path("error").asText("unknown error"));
        }
        return n;
    }

    private final class SendMessageTool implements McpTool {
        @Override public String name() { return "slack.send_message"; }
        @Override public String description() {
            return "Post a message to a Slack channel (id or #name) or reply in a thread.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("channel", "string", "Channel id (C…) or name (#general)", true),
                    new ParameterDef("text", "string", "Message text (Slack mrkdwn)", true),
                    new ParameterDef("thread_ts", "string", "Parent message ts to reply in a thread", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String channel = PluginHttp.str(params, "channel");
            String text = PluginHttp.str(params, "text");
            // Both fields are checked before any request, so an empty channel or text never
            // reaches Slack.
            if (channel.isEmpty() || text.isEmpty()) return ToolResult.fail("channel and text are required");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("channel", channel);
            body.put("text", text);
            String thread = PluginHttp.str(params, "thread_ts");
            // thread_ts is sent only when given; without it the message posts to the channel
            // itself rather than into a thread.
            if (!thread.isEmpty()) body.put("thread_ts", thread);
            try {
                JsonNode n = call("POST", "chat.postMessage", body);
                Map<String, Object> out = new LinkedHashMap<>();
                // Takes the channel from the response and falls back to the caller's value when it
                // is absent; ts is the new message's timestamp, usable as thread_ts for replies.
                out.put("channel", n.path("channel").asText(channel));
                out.put("ts", n.path("ts").asText(""));
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListChannelsTool implements McpTool {
        @Override public String name() { return "slack.list_channels"; }
        @Override public String description() { return "List public channels: id, name, member count."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("limit", "integer", "Maximum channels (default 100)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The limit is clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000.
            int limit = Math.max(1, Math.min(1000, PluginHttp.intParam(params, "limit", 100)));
            try {
                // Archived channels are excluded, and only the single page Slack returns is read;
                // no cursor is sent for further pages.
                JsonNode n = call("GET", "conversations.list?exclude_archived=true&limit=" + limit, null);
                List<Map<String, Object>> out = new ArrayList<>();
                for (JsonNode c : n.path("channels")) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", c.path("id").asText());
                    m.put("name", c.path("name").asText());
                    // A missing member count reads as 0.
                    m.put("members", c.path("num_members").asInt(0));
                    out.add(m);
                }
                return PluginHttp.okJson(Map.of("channels", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
