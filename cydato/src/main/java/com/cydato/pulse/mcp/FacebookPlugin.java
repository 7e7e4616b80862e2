/*
 * Exposes one Facebook Page to an MCP host as seven tools that publish, schedule, read, list,
 * propose for deletion and delete posts through the Graph API. initialize must run first: it
 * checks the page token and page id, builds the shared HttpClient and an OAuthTokenSource, and
 * keeps the page id that most tool paths start from. Each tool reaches the API through graphGet,
 * graphPost or graphDelete, which ask the token source for a token on every request and turn a
 * status of 400 or above into an exception. The tools catch those exceptions inside their execute
 * methods and return ToolResult.fail. Responses are read with regular expressions over the raw
 * text rather than with a JSON parser. shutdown drops the client and token source, so isConnected
 * reports false until initialize runs again.
 */
package com.cydato.pulse.mcp;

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
 * Facebook Pages API v19.0 plugin for Pulse MCP.
 *
 * Capabilities: create/schedule/delete posts, list posts, get post details,
 * page info.
 *
 * Config: pageAccessToken, pageId, optional appId/appSecret/expiresInSeconds
 * for token refresh.
 */
public final class FacebookPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(FacebookPlugin.class);
    /**
     * Used as the connect timeout, as the per-request timeout in every helper, and handed to the
     * token source.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String GRAPH_API = "https://graph.facebook.com/v19.0";

    /**
     * Null before initialize and after shutdown; isConnected and all three HTTP helpers depend on
     * it.
     */
    private HttpClient client;
    private OAuthTokenSource tokens;
    /**
     * Set by initialize and read at call time by the tools, which build paths such as
     * "/{pageId}/feed" from it.
     */
    private String pageId;

    @Override public String pluginId() { return "facebook"; }
    @Override public String displayName() { return "Facebook Pages"; }
    @Override public String description() {
        return "Publish posts, photos, and links to Facebook Pages. View engagement metrics and manage page content.";
    }
    /**
     * pageId is not checked here because initialize throws on a blank pageId before client and
     * tokens are assigned.
     */
    @Override public boolean isConnected() { return client != null && tokens != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // The expiresInSeconds default of 5184000 matches the fallback passed in initialize:
        // 5184000 / 86400 = 60 days.
        return List.of(
            ConfigField.password("pageAccessToken",
                "Facebook Page Access Token (from Graph API Explorer or app)",
                "https://developers.facebook.com/tools/explorer/"),
            ConfigField.text("pageId", "Facebook Page ID",
                "Numeric page ID (find in Page Settings → Page Transparency)",
                "https://www.facebook.com/help/1503421039731588"),
            ConfigField.text("appId", "Meta App ID (optional — enables long-lived token auto-refresh)", ""),
            ConfigField.password("appSecret", "Meta App Secret (required with appId for auto-refresh)"),
            ConfigField.text("expiresInSeconds", "Token lifetime in seconds (optional, default 5184000 = 60 days)", "5184000")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // getOrDefault turns an absent key into "", so the blank check below rejects both missing
        // and whitespace-only values.
        String pageAccessToken = config.getOrDefault("pageAccessToken", "");
        this.pageId = config.getOrDefault("pageId", "");

        // Throwing here comes before client and tokens are assigned, so a failed first initialize
        // leaves isConnected false.
        if (pageAccessToken.isBlank() || pageId.isBlank()) {
            throw new IllegalArgumentException("Facebook requires pageAccessToken and pageId.");
        }

        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        // appId and appSecret default to "" when absent, and 5_184_000L is given to
        // MetaGraphAuth.parseLong as the value to use when expiresInSeconds is missing or
        // unparsable.
        this.tokens = MetaGraphAuth.source(client, TIMEOUT, pageAccessToken,
            config.getOrDefault("appId", ""), config.getOrDefault("appSecret", ""),
            MetaGraphAuth.parseLong(config.get("expiresInSeconds"), 5_184_000L));

        log.info("Facebook plugin initialized (pageId: {})", pageId);
    }

    @Override
    public List<McpTool> getTools() {
        // Each call builds fresh tool instances, but as inner classes they all read the plugin's
        // current client, tokens and pageId when they execute, not when they were created.
        return List.of(
            new PostTool(),
            new GetPostTool(),
            new ListPostsTool(),
            new GetPageTool(),
            new SchedulePostTool(),
            new RequestDeleteTool(),
            new DeletePostTool()
        );
    }

    @Override
    public void shutdown() {
        // Only the references are cleared; a tool called after this reaches a null client or token
        // source inside its try block and returns a failure result.
        this.client = null;
        this.tokens = null;
        log.info("Facebook plugin shut down");
    }

    // --- HTTP helpers ---

    private String graphGet(String path) throws Exception {
        // Picks the joiner for the token parameter: "/123?fields=name" becomes
        // "/123?fields=name&access_token=…", while a path with no query gets "?access_token=…".
        String sep = path.contains("?") ? "&" : "?";
        // tokens.token() is called for every request, so whatever token the source currently holds
        // is the one sent.
        String url = GRAPH_API + path + sep + "access_token=" + tokens.token();
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(TIMEOUT)
            .GET().build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        // The status code and response body go into the exception message, which the calling tool
        // puts into its fail text.
        if (resp.statusCode() >= 400) {
            throw new RuntimeException("Facebook API error " + resp.statusCode() + ": " + resp.body());
        }
        return resp.body();
    }

    /**
     * The token is appended after the body with a leading "&", so body must already be a form
     * string; every caller starts it with "message=", giving for example
     * "message=Hi&access_token=…".
     */
    private String graphPost(String path, String body) throws Exception {
        String url = GRAPH_API + path;
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(body + "&access_token=" + tokens.token()))
            .build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() >= 400) {
            throw new RuntimeException("Facebook API error " + resp.statusCode() + ": " + resp.body());
        }
        return resp.body();
    }

    private void graphDelete(String objectId) throws Exception {
        String url = GRAPH_API + "/" + objectId + "?access_token=" + tokens.token();
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(TIMEOUT)
            .DELETE().build();
        // The response body is read but only the status code is used; any status below 400 counts
        // as success.
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() >= 400) {
            throw new RuntimeException("Facebook delete error " + resp.statusCode() + ": " + resp.body());
        }
    }

    private static String enc(String s) {
        // Form encoding, so a space becomes "+" and "&" becomes "%26"; this keeps user text from
        // splitting into extra form fields or query parameters.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // --- JSON helpers ---

    private static String extractJson(String json, String field) {
        // Reads only the first occurrence of the field anywhere in the text, nested objects
        // included. A quoted value runs to its closing quote; an unquoted one stops at the first
        // whitespace, comma or closing brace, so "id":"123_456" gives 123_456 and "fan_count": 42}
        // gives 42. Returns "" when the field is absent.
        var m = Pattern.compile(
            "\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))"
        ).matcher(json);
        // Group 1 holds a quoted value and group 2 an unquoted one. Escape sequences stay as
        // written, so a message containing a line break comes back with a literal backslash-n,
        // which is why callers replace "\\n" themselves. The field name goes into the pattern as
        // is; every caller passes only letters and underscores.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    // --- Tools ---

    private class PostTool implements McpTool {
        @Override public String name() { return "facebook.post"; }
        @Override public String description() {
            return "Publish a post to a Facebook Page. Can include text, a link, or a photo URL. " +
                   "For photo posts, provide the image_url parameter.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("message", "string", "Post text content", true),
                new ParameterDef("link", "string", "URL to share (optional, creates link preview)", false),
                new ParameterDef("image_url", "string", "Photo URL to publish (optional, creates photo post)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing key or null value into the text "null", which is why
            // that string is rejected alongside blank input.
            var message = String.valueOf(params.get("message"));
            if (message.isBlank() || "null".equals(message))
                return ToolResult.fail("message is required");
            try {
                String body = "message=" + enc(message);
                String link = params.containsKey("link") ? String.valueOf(params.get("link")) : "";
                String imageUrl = params.containsKey("image_url") ? String.valueOf(params.get("image_url")) : "";

                String json;
                // image_url takes precedence: when it is present the post goes to the photos edge
                // and any link is left out of the request.
                if (!imageUrl.isBlank() && !"null".equals(imageUrl)) {
                    // Photo post
                    body += "&url=" + enc(imageUrl);
                    json = graphPost("/" + pageId + "/photos", body);
                } else {
                    // Link/text post
                    if (!link.isBlank() && !"null".equals(link)) {
                        body += "&link=" + enc(link);
                    }
                    json = graphPost("/" + pageId + "/feed", body);
                }

                // Takes the first "id" in the response text; an empty id still yields a success
                // result, with a URL ending in "/".
                var postId = extractJson(json, "id");
                log.info("facebook.post: id={}", postId);
                return ToolResult.ok("Post published.\nPost ID: `" + postId + "`\nURL: https://facebook.com/" + postId);
            } catch (Exception e) {
                return ToolResult.fail("Failed to publish: " + e.getMessage());
            }
        }
    }

    private class GetPostTool implements McpTool {
        @Override public String name() { return "facebook.get_post"; }
        @Override public String description() { return "Get details and engagement metrics for a Facebook post."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("post_id", "string", "Facebook post ID", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            var postId = String.valueOf(params.get("post_id"));
            if (postId.isBlank() || "null".equals(postId))
                return ToolResult.fail("post_id is required");
            try {
                // Asks for like and comment summaries plus shares in one call, so all metrics come
                // from a single response.
                var json = graphGet("/" + postId + "?fields=message,created_time,likes.summary(true),comments.summary(true),shares");
                var message = extractJson(json, "message");
                var createdTime = extractJson(json, "created_time");
                // extractJson returns the first total_count in the response text.
                var likeCount = extractJson(json, "total_count");
                // The pattern needs a quote directly before "count", so it never matches inside
                // "total_count" and finds the first field named exactly count.
                var shareCount = extractJson(json, "count");

                var sb = new StringBuilder();
                if (!message.isBlank()) {
                    // Only escaped line breaks are turned back into real ones; other escapes are
                    // shown as they arrive.
                    var display = message.replace("\\n", "\n");
                    // Caps the preview at 200 characters: a 250-character message shows its first
                    // 200 followed by "...".
                    if (display.length() > 200) display = display.substring(0, 200) + "...";
                    sb.append(display).append("\n\n");
                }
                if (!createdTime.isBlank()) sb.append("Posted: ").append(createdTime).append("\n");
                if (!likeCount.isBlank()) sb.append("Likes: ").append(likeCount).append("\n");
                if (!shareCount.isBlank()) sb.append("Shares: ").append(shareCount).append("\n");
                sb.append("URL: https://facebook.com/").append(postId);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get post: " + e.getMessage());
            }
        }
    }

    private class ListPostsTool implements McpTool {
        @Override public String name() { return "facebook.list_posts"; }
        @Override public String description() { return "List recent posts from the Facebook Page."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number", "Maximum posts (default: 10)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // max_results must arrive as a Number; any other type becomes a failure result.
                int limit = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                // limit goes into the query unencoded; as an int it can only add digits and a
                // possible minus sign.
                var json = graphGet("/" + pageId + "/posts?fields=id,message,created_time&limit=" + limit);
                var sb = new StringBuilder();
                // For each id the lazy .*? takes the nearest following message; DOTALL lets that
                // gap span line breaks in the response.
                var postPattern = Pattern.compile(
                    "\"id\"\\s*:\\s*\"([^\"]+)\".*?\"message\"\\s*:\\s*\"(.*?)\"",
                    Pattern.DOTALL);
                var m = postPattern.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    var id = m.group(1);
                    // Escaped line breaks become spaces and escaped quotes become plain quotes,
                    // keeping each post on one numbered line.
                    var msg = m.group(2).replace("\\n", " ").replace("\\\"", "\"");
                    // Cuts at 80 characters: a 100-character message prints as its first 80 plus
                    // "...".
                    if (msg.length() > 80) msg = msg.substring(0, 80) + "...";
                    sb.append(count).append(". ").append(msg).append("\n");
                    sb.append("   ID: `").append(id).append("`\n\n");
                }
                // Reached both when the page has no posts and when no id is followed by a message
                // in the response.
                if (count == 0) return ToolResult.ok("No posts found.");
                return ToolResult.ok(count + " post(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list posts: " + e.getMessage());
            }
        }
    }

    private class GetPageTool implements McpTool {
        @Override public String name() { return "facebook.get_page"; }
        @Override public String description() { return "Get Facebook Page info: name, category, follower count, fan count."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                var json = graphGet("/" + pageId + "?fields=name,category,fan_count,followers_count,about,website");
                var name = extractJson(json, "name");
                var category = extractJson(json, "category");
                // fan_count and followers_count arrive as bare numbers, so they come from the
                // unquoted branch of extractJson, as in "fan_count": 42 giving 42.
                var fans = extractJson(json, "fan_count");
                var followers = extractJson(json, "followers_count");
                var about = extractJson(json, "about");

                var sb = new StringBuilder();
                // The name and category line is always written, unlike the lines below it, which
                // appear only when their value was found.
                sb.append("**").append(name).append("** (").append(category).append(")\n\n");
                if (!about.isBlank()) sb.append(about.replace("\\n", "\n")).append("\n\n");
                if (!fans.isBlank()) sb.append("Fans: ").append(fans).append("\n");
                if (!followers.isBlank()) sb.append("Followers: ").append(followers).append("\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get page info: " + e.getMessage());
            }
        }
    }

    private class SchedulePostTool implements McpTool {
        @Override public String name() { return "facebook.schedule_post"; }
        @Override public String description() {
            return "Schedule a post on the Facebook Page for a specific time. " +
                   "The post will be published automatically at the scheduled time.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("message", "string", "Post text content", true),
                new ParameterDef("scheduled_time", "string", "Unix timestamp (seconds) for when to publish. Must be 10min-6months in future.", true),
                new ParameterDef("link", "string", "URL to share (optional)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            var message = String.valueOf(params.get("message"));
            var scheduledTime = String.valueOf(params.get("scheduled_time"));
            if (message.isBlank() || "null".equals(message))
                return ToolResult.fail("message is required");
            if (scheduledTime.isBlank() || "null".equals(scheduledTime))
                return ToolResult.fail("scheduled_time is required");
            try {
                // published=false together with scheduled_publish_time asks the API to hold the
                // post until then. scheduledTime is sent as given, so it must be plain Unix
                // seconds; the 10-minute to 6-month window is enforced by the API, not here.
                String body = "message=" + enc(message) +
                    "&published=false&scheduled_publish_time=" + scheduledTime;
                String link = params.containsKey("link") ? String.valueOf(params.get("link")) : "";
                if (!link.isBlank() && !"null".equals(link))
                    body += "&link=" + enc(link);

                // Scheduled posts use the same feed edge as immediate text and link posts; only
                // the extra form fields differ.
                var json = graphPost("/" + pageId + "/feed", body);
                var postId = extractJson(json, "id");
                log.info("facebook.schedule_post: id={}, time={}", postId, scheduledTime);
                return ToolResult.ok("Post scheduled.\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to schedule post: " + e.getMessage());
            }
        }
    }

    private class RequestDeleteTool implements McpTool {
        @Override public String name() { return "facebook.request_delete"; }
        @Override public String description() {
            return "PROPOSE Facebook posts for deletion. Does NOT delete. " +
                   "Wait for explicit user confirmation before calling facebook.delete_post.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("post_ids", "string", "Comma-separated post IDs", true),
                new ParameterDef("reason", "string", "Reason for deletion", true)
            );
        }
        /**
         * Only reads: it issues GET requests to build a confirmation message and never deletes
         * anything.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            var idsStr = String.valueOf(params.get("post_ids"));
            // An absent reason becomes "", and a null value becomes "null"; both are left out of
            // the message below.
            var reason = String.valueOf(params.getOrDefault("reason", ""));
            if (idsStr.isBlank() || "null".equals(idsStr))
                return ToolResult.fail("post_ids is required");

            // split drops trailing empty pieces, so "1_2, 3_4," gives two ids; each is trimmed
            // before use, and the header count is the number of pieces.
            var ids = idsStr.split(",");
            var sb = new StringBuilder("**Proposed for deletion** (" + ids.length + " posts):\n\n");
            for (var pid : ids) {
                pid = pid.trim();
                try {
                    var json = graphGet("/" + pid + "?fields=message,created_time");
                    var msg = extractJson(json, "message").replace("\\n", " ");
                    if (msg.length() > 80) msg = msg.substring(0, 80) + "...";
                    sb.append("- 📘 **").append(msg).append("** — ID: `").append(pid).append("`\n");
                } catch (Exception e) {
                    sb.append("- ❓ ID: `").append(pid).append("`\n");
                }
            }
            if (!reason.isBlank() && !"null".equals(reason))
                sb.append("\n**Reason**: ").append(reason).append("\n");
            sb.append("\n⚠️ **Please confirm**: Delete these posts?");
            // Always a success result, even when every lookup failed, so the confirmation prompt
            // still reaches the user.
            return ToolResult.ok(sb.toString());
        }
    }

    private class DeletePostTool implements McpTool {
        @Override public String name() { return "facebook.delete_post"; }
        @Override public String description() { return "Permanently delete a Facebook post. ONLY after user confirmed."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("post_id", "string", "Post ID to delete", true));
        }
        /**
         * Nothing here checks that facebook.request_delete ran first; the confirmation rule is
         * carried only in the tool descriptions.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            var postId = String.valueOf(params.get("post_id"));
            if (postId.isBlank() || "null".equals(postId))
                return ToolResult.fail("post_id is required");
            try {
                // A single id per call; graphDelete throws on a status of 400 or above, which
                // becomes the failure result below.
                graphDelete(postId);
                log.info("facebook.delete_post: {}", postId);
                return ToolResult.ok("Post `" + postId + "` deleted.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete: " + e.getMessage());
            }
        }
    }
}
