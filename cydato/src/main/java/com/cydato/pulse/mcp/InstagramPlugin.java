/*
 * Exposes one Instagram Business or Creator account as a set of MCP tools that publish, list,
 * inspect and delete media over HTTP calls to the Graph API. initialize checks the access token
 * and account id, then builds one shared HttpClient and a token source. Every tool goes through
 * graphGet, graphPost or graphDelete, which attach the current token and turn any status of 400 or
 * more into an exception. Publishing takes two stages: a media container is created under the
 * account, and its id is then passed to media_publish. Responses are read as raw text with regular
 * expressions rather than parsed as JSON, and tools report caught exceptions as failed
 * ToolResults.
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
 * Instagram Graph API plugin.
 *
 * <p>Capabilities:
 * <ul>
 *   <li>List recent posts / reels</li>
 *   <li>Get post details + insights</li>
 *   <li>Publish photo or video (via media container)</li>
 *   <li>Get profile info</li>
 * </ul>
 *
 * <p>Configuration: Instagram Business/Creator Account ID +
 * Facebook Page Access Token.
 */
public final class InstagramPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(InstagramPlugin.class);
    /**
     * One duration serves three roles: the connect timeout, the per-request timeout on every call,
     * and the value handed to the token source.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * Base that every request path is appended to, so each path passed to the helpers must begin
     * with "/".
     */
    private static final String GRAPH_API = "https://graph.facebook.com/v19.0";

    /**
     * The client and tokens stay null until initialize succeeds and are set back to null by
     * shutdown. isConnected tests both, and every tool assumes they are set.
     */
    private HttpClient client;
    private OAuthTokenSource tokens;
    /**
     * Account id used as the path prefix for creating media, publishing, listing and reading the
     * profile. Post lookup and delete address a post by its own id instead.
     */
    private String igUserId;

    // ── Metadata ────────────────────────────────────────────────────

    @Override public String pluginId() { return "instagram"; }
    @Override public String displayName() { return "Instagram"; }

    @Override
    public String description() {
        return "Publish photos, carousels, and reels to Instagram. " +
               "View post insights and manage content on Business/Creator accounts.";
    }

    /**
     * Is false before initialize, after shutdown, and when initialize failed before assigning both
     * fields.
     */
    @Override
    public boolean isConnected() {
        return client != null && tokens != null;
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The "5184000" default shown for expiresInSeconds matches the fallback in initialize:
        // 5,184,000 seconds is 60 × 86,400, or 60 days. appId and appSecret may be left empty.
        return List.of(
                ConfigField.password("accessToken", "Facebook Page Access Token (linked to Instagram Business account)",
                        "https://developers.facebook.com/tools/explorer/"),
                ConfigField.text("igUserId", "Instagram Business Account ID",
                        "Find via Graph API: GET /{page-id}?fields=instagram_business_account",
                        "https://developers.facebook.com/docs/instagram-api/getting-started"),
                ConfigField.text("appId", "Meta App ID (optional — enables long-lived token auto-refresh)", ""),
                ConfigField.password("appSecret", "Meta App Secret (required with appId for auto-refresh)"),
                ConfigField.text("expiresInSeconds", "Token lifetime in seconds (optional, default 5184000 = 60 days)", "5184000"));
    }

    // ── Lifecycle ───────────────────────────────────────────────────

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // getOrDefault turns absent keys into "", so one isBlank test rejects keys that are
        // missing, empty or whitespace-only. It runs before the client is built, so a rejected
        // config leaves isConnected false.
        String accessToken = config.getOrDefault("accessToken", "");
        igUserId = config.getOrDefault("igUserId", "");

        if (accessToken.isBlank() || igUserId.isBlank()) {
            throw new IllegalArgumentException(
                    "Instagram requires accessToken and igUserId (Instagram Business Account ID).");
        }

        // Redirect.NORMAL follows redirects except those from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // expiresInSeconds is read with get, not getOrDefault, so parseLong may receive null;
        // 5,184,000 seconds is passed as its fallback. Absent appId and appSecret reach the token
        // source as "".
        this.tokens = MetaGraphAuth.source(client, TIMEOUT, accessToken,
                config.getOrDefault("appId", ""),
                config.getOrDefault("appSecret", ""),
                MetaGraphAuth.parseLong(config.get("expiresInSeconds"), 5_184_000L));

        log.info("Instagram plugin initialized (igUserId: {})", igUserId);
    }

    @Override
    public List<McpTool> getTools() {
        // Each call builds fresh tool instances. As inner classes they share this plugin's client,
        // token source and account id. request_delete only proposes, and delete_post performs the
        // deletion.
        return List.of(
                new PostPhotoTool(),
                new PostCarouselTool(),
                new PostReelTool(),
                new ListPostsTool(),
                new GetPostTool(),
                new GetProfileTool(),
                new RequestDeleteTool(),
                new DeletePostTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing both fields makes isConnected false; tools called afterwards have no client to
        // send with.
        this.client = null;
        this.tokens = null;
        log.info("Instagram plugin shut down");
    }

    // ── Graph API helpers ───────────────────────────────────────────

    private String graphGet(String path) throws Exception {
        // Chooses the separator for the token by whether the path already has a query. For
        // example, "/123?fields=caption" becomes "/123?fields=caption&access_token=…", and "/123"
        // becomes "/123?access_token=…".
        String sep = path.contains("?") ? "&" : "?";
        // tokens.token() is called on every request, so each call uses whatever token the source
        // yields at that moment.
        String url = GRAPH_API + path + sep + "access_token=" + tokens.token();
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();
        // send blocks until a response arrives or TIMEOUT expires. Any status below 400 returns
        // the body, and 400 or above throws with the status and body in the message.
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Instagram API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * The body must already be form-encoded and carry at least one field, because the token is
     * joined to it with a leading "&".
     */
    private String graphPost(String path, String body) throws Exception {
        String url = GRAPH_API + path;
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body + "&access_token=" + tokens.token()))
                .build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Instagram API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private void graphDelete(String objectId) throws Exception {
        String url = GRAPH_API + "/" + objectId + "?access_token=" + tokens.token();
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .DELETE()
                .build();
        // The response body is discarded. Any status of 400 or more throws with only the code in
        // the message; anything lower counts as success.
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400 && response.statusCode() != 200) {
            throw new RuntimeException("Instagram delete error " + response.statusCode());
        }
    }

    private static String enc(String s) {
        // Form-encodes a value as UTF-8, so spaces become "+" and reserved characters are
        // percent-escaped. For example, "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * The field name is spliced into the pattern unescaped, so callers pass plain names only.
     * Because the name is wrapped in quotes, "name" does not match inside "username". Escapes in a
     * quoted value come back as written, so a newline arrives as the two characters backslash and
     * n; several callers replace these themselves.
     */
    private static String extractJson(String json, String field) {
        // Pulls the first value written as "field": value out of raw JSON text, with or without
        // quotes. A quoted value runs to its closing quote, an unquoted one ends at the first
        // whitespace, comma or closing brace, and the first match anywhere in the text wins. For
        // {"id":"17890","like_count":42}, "id" gives 17890 and "like_count" gives 42. A missing
        // field gives "".
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))").matcher(json);
        // Group 1 holds a quoted value without its quotes, and group 2 holds an unquoted value
        // such as a number or true.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /**
     * Second stage of every publish: the container id from the first stage becomes creation_id,
     * and the first "id" in the reply is returned as the published post id.
     */
    private String publishContainer(String containerId) throws Exception {
        String json = graphPost("/" + igUserId + "/media_publish", "creation_id=" + containerId);
        return extractJson(json, "id");
    }

    // ── Tool: Post Photo ────────────────────────────────────────────

    private class PostPhotoTool implements McpTool {
        @Override public String name() { return "instagram.post_photo"; }
        @Override public String description() {
            return "Publish a single photo to Instagram. The image must be at a public URL. " +
                    "Include a caption with hashtags for discovery.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("image_url", "string", "Public URL of the image", true),
                    new ParameterDef("caption", "string", "Caption with hashtags", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing key into the text "null", which the check below
            // rejects alongside blank values.
            String imageUrl = String.valueOf(params.get("image_url"));
            // An absent caption becomes "", so the photo is posted with an empty caption.
            String caption = String.valueOf(params.getOrDefault("caption", ""));
            if (imageUrl == null || imageUrl.isBlank() || "null".equals(imageUrl)) {
                return ToolResult.fail("image_url is required");
            }

            try {
                // Step 1: Create media container
                String body = "image_url=" + enc(imageUrl) + "&caption=" + enc(caption);
                // First stage: creates an unpublished container for the image. Its id is whatever
                // first "id" appears in the reply, or "" if none does.
                String containerJson = graphPost("/" + igUserId + "/media", body);
                String containerId = extractJson(containerJson, "id");

                // Step 2: Publish
                String postId = publishContainer(containerId);

                log.info("instagram.post_photo: id={}", postId);
                return ToolResult.ok("Photo published on Instagram.\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to publish photo: " + e.getMessage());
            }
        }
    }

    // ── Tool: Post Carousel ─────────────────────────────────────────

    private class PostCarouselTool implements McpTool {
        @Override public String name() { return "instagram.post_carousel"; }
        @Override public String description() {
            return "Publish a carousel (2-10 images) to Instagram. All images must be public URLs.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("image_urls", "string", "Comma-separated public image URLs (2-10 images)", true),
                    new ParameterDef("caption", "string", "Caption with hashtags", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String urlsStr = String.valueOf(params.get("image_urls"));
            String caption = String.valueOf(params.getOrDefault("caption", ""));
            if (urlsStr == null || urlsStr.isBlank() || "null".equals(urlsStr)) {
                return ToolResult.fail("image_urls is required");
            }

            // Java's split drops trailing empty strings. So "a.jpg,b.jpg," counts as 2 URLs, while
            // "a.jpg" counts as 1 and fails below. Both bounds are checked before any request is
            // sent.
            String[] urls = urlsStr.split(",");
            if (urls.length < 2) return ToolResult.fail("Carousel needs at least 2 images");
            if (urls.length > 10) return ToolResult.fail("Carousel supports max 10 images");

            try {
                // Step 1: Create child containers
                var childIds = new ArrayList<String>();
                // Children are created one at a time. An exception on any child ends the tool
                // before the carousel container exists, and children already created are not
                // published.
                for (String url : urls) {
                    String body = "image_url=" + enc(url.trim()) + "&is_carousel_item=true";
                    String json = graphPost("/" + igUserId + "/media", body);
                    childIds.add(extractJson(json, "id"));
                }

                // Step 2: Create carousel container
                String children = String.join(",", childIds);
                // The caption goes on the carousel container only; the children carry just their
                // image and the carousel flag.
                String carouselBody = "media_type=CAROUSEL&caption=" + enc(caption) +
                        "&children=" + children;
                String carouselJson = graphPost("/" + igUserId + "/media", carouselBody);
                String containerId = extractJson(carouselJson, "id");

                // Step 3: Publish
                String postId = publishContainer(containerId);

                log.info("instagram.post_carousel: {} images, id={}", urls.length, postId);
                return ToolResult.ok("Carousel published (" + urls.length + " images).\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to publish carousel: " + e.getMessage());
            }
        }
    }

    // ── Tool: Post Reel ─────────────────────────────────────────────

    private class PostReelTool implements McpTool {
        @Override public String name() { return "instagram.post_reel"; }
        @Override public String description() {
            return "Publish a reel (short video) to Instagram. Video must be at a public URL. " +
                    "Max 90 seconds, recommended 9:16 aspect ratio.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("video_url", "string", "Public URL of the video", true),
                    new ParameterDef("caption", "string", "Caption with hashtags", true),
                    new ParameterDef("cover_url", "string", "Cover image URL (optional)", false),
                    new ParameterDef("share_to_feed", "boolean", "Also share to feed (default: true)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String videoUrl = String.valueOf(params.get("video_url"));
            String caption = String.valueOf(params.getOrDefault("caption", ""));
            if (videoUrl == null || videoUrl.isBlank() || "null".equals(videoUrl)) {
                return ToolResult.fail("video_url is required");
            }

            // Only a Boolean FALSE value turns sharing off. An absent key, Boolean TRUE or the
            // string "false" all leave it true, because equals compares against the Boolean
            // object.
            boolean shareToFeed = !Boolean.FALSE.equals(params.get("share_to_feed"));

            try {
                String body = "media_type=REELS&video_url=" + enc(videoUrl) +
                        "&caption=" + enc(caption) + "&share_to_feed=" + shareToFeed;

                // A cover is added only when the key is present and holds a non-blank value other
                // than "null"; otherwise the container is created without one.
                String coverUrl = params.containsKey("cover_url") ? String.valueOf(params.get("cover_url")) : "";
                if (coverUrl != null && !coverUrl.isBlank() && !"null".equals(coverUrl)) {
                    body += "&cover_url=" + enc(coverUrl);
                }

                // Reels need no separate child step: one container holds the video, caption, feed
                // flag and optional cover, and then it is published.
                String containerJson = graphPost("/" + igUserId + "/media", body);
                String containerId = extractJson(containerJson, "id");

                // Publish
                String postId = publishContainer(containerId);

                log.info("instagram.post_reel: id={}", postId);
                return ToolResult.ok("Reel published on Instagram.\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to publish reel: " + e.getMessage());
            }
        }
    }

    // ── Tool: List Posts ────────────────────────────────────────────

    private class ListPostsTool implements McpTool {
        @Override public String name() { return "instagram.list_posts"; }
        @Override public String description() { return "List recent Instagram posts with engagement metrics."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number", "Maximum posts (default: 10)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // max_results must arrive as a Number and defaults to 10. Any other type throws
                // ClassCastException inside the try and is reported as a failure.
                int limit = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 10;
                String json = graphGet("/" + igUserId +
                        "/media?fields=id,caption,media_type,timestamp,like_count,comments_count,permalink&limit=" + limit);

                StringBuilder sb = new StringBuilder();
                // The lazy gaps between fields span line breaks but never cross a brace, so a match
                // stays inside one post. A post is listed when its id and media_type appear in that
                // order, with an optional caption between them, and each match resumes scanning
                // after the previous one.
                var postPattern = Pattern.compile(
                        "\"id\"\\s*:\\s*\"([^\"]+)\"[^{}]*?(?:\"caption\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"[^{}]*?)?\"media_type\"\\s*:\\s*\"([^\"]+)\"",
                        Pattern.DOTALL);
                var m = postPattern.matcher(json);

                int count = 0;
                while (m.find()) {
                    count++;
                    String id = m.group(1);
                    // Unescaping runs before truncation, so the 80-character limit counts decoded
                    // characters. Newlines become spaces to keep each entry on one line.
                    String caption = (m.group(2) == null ? "" : m.group(2)).replace("\\n", " ").replace("\\\"", "\"");
                    String type = m.group(3);
                    if (caption.length() > 80) caption = caption.substring(0, 80) + "...";
                    // VIDEO and CAROUSEL_ALBUM get their own icons, and any other type, such as
                    // IMAGE, falls back to the photo icon.
                    String icon = switch (type) {
                        case "VIDEO" -> "🎬";
                        case "CAROUSEL_ALBUM" -> "🖼️";
                        default -> "📷";
                    };
                    // Entries are numbered from 1 in the order the matches appear in the response.
                    sb.append(count).append(". ").append(icon).append(" ").append(caption).append("\n");
                    sb.append("   ID: `").append(id).append("`\n\n");
                }

                // No matches, for example an empty data array, yields a success message rather
                // than a failure.
                if (count == 0) return ToolResult.ok("No posts found.");
                return ToolResult.ok(count + " post(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list posts: " + e.getMessage());
            }
        }
    }

    // ── Tool: Get Post ──────────────────────────────────────────────

    private class GetPostTool implements McpTool {
        @Override public String name() { return "instagram.get_post"; }
        @Override public String description() { return "Get details and insights for an Instagram post."; }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("post_id", "string", "Instagram post ID", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // The id goes straight into the request path, so a value such as "123?x" would change
            // the query.
            String postId = String.valueOf(params.get("post_id"));
            if (postId == null || postId.isBlank() || "null".equals(postId)) {
                return ToolResult.fail("post_id is required");
            }

            try {
                // The response's "id" is requested but not read. Each extractJson call takes the
                // first occurrence of its field anywhere in the text.
                String json = graphGet("/" + postId +
                        "?fields=id,caption,media_type,timestamp,like_count,comments_count,permalink");

                String caption = extractJson(json, "caption");
                String mediaType = extractJson(json, "media_type");
                String timestamp = extractJson(json, "timestamp");
                String likes = extractJson(json, "like_count");
                String comments = extractJson(json, "comments_count");
                String permalink = extractJson(json, "permalink");

                StringBuilder sb = new StringBuilder();
                // Here escaped newlines become real line breaks, unlike the one-line captions in
                // list_posts. Each optional line is skipped when its field is missing, but Type is
                // always printed, even if blank.
                if (!caption.isBlank()) sb.append(caption.replace("\\n", "\n")).append("\n\n");
                sb.append("Type: ").append(mediaType).append("\n");
                if (!timestamp.isBlank()) sb.append("Posted: ").append(timestamp).append("\n");
                if (!likes.isBlank()) sb.append("Likes: ").append(likes).append("\n");
                if (!comments.isBlank()) sb.append("Comments: ").append(comments).append("\n");
                if (!permalink.isBlank()) sb.append("URL: ").append(permalink).append("\n");

                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get post: " + e.getMessage());
            }
        }
    }

    // ── Tool: Get Profile ───────────────────────────────────────────

    private class GetProfileTool implements McpTool {
        @Override public String name() { return "instagram.get_profile"; }
        @Override public String description() {
            return "Get Instagram account info: username, name, bio, followers, media count.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of();
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Reads the account node itself. Only name, username, biography and the three
                // counts are shown in the result.
                String json = graphGet("/" + igUserId +
                        "?fields=name,username,biography,followers_count,follows_count,media_count,profile_picture_url,website");

                String name = extractJson(json, "name");
                String username = extractJson(json, "username");
                String bio = extractJson(json, "biography");
                String followers = extractJson(json, "followers_count");
                String following = extractJson(json, "follows_count");
                String mediaCount = extractJson(json, "media_count");

                StringBuilder sb = new StringBuilder();
                // The header is always written, even when name or username came back empty.
                sb.append("**").append(name).append("** (@").append(username).append(")\n\n");
                if (!bio.isBlank()) sb.append(bio.replace("\\n", "\n")).append("\n\n");
                if (!followers.isBlank()) sb.append("Followers: ").append(followers).append("\n");
                if (!following.isBlank()) sb.append("Following: ").append(following).append("\n");
                if (!mediaCount.isBlank()) sb.append("Posts: ").append(mediaCount).append("\n");

                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get profile: " + e.getMessage());
            }
        }
    }

    // ── Tool: Request Delete (proposes) ─────────────────────────────

    private class RequestDeleteTool implements McpTool {
        @Override public String name() { return "instagram.request_delete"; }
        @Override public String description() {
            return "PROPOSE Instagram posts for deletion. Does NOT delete. " +
                    "Wait for explicit user confirmation before calling instagram.delete_post.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("post_ids", "string", "Comma-separated post IDs", true),
                    new ParameterDef("reason", "string", "Reason for deletion", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String idsStr = String.valueOf(params.get("post_ids"));
            String reason = String.valueOf(params.getOrDefault("reason", ""));
            if (idsStr == null || idsStr.isBlank() || "null".equals(idsStr)) {
                return ToolResult.fail("post_ids is required");
            }

            // The header counts every split entry, including any left blank by a doubled comma.
            String[] ids = idsStr.split(",");
            StringBuilder sb = new StringBuilder();
            sb.append("**Proposed for deletion** (").append(ids.length).append(" posts):\n\n");

            for (String pid : ids) {
                String id = pid.trim();
                // Each lookup has its own try, so one failing id is listed with a question-mark
                // icon while the others still show caption and type.
                try {
                    String json = graphGet("/" + id + "?fields=caption,media_type");
                    // Newlines become spaces before truncating to 80 characters plus "...",
                    // mirroring list_posts.
                    String caption = extractJson(json, "caption").replace("\\n", " ");
                    if (caption.length() > 80) caption = caption.substring(0, 80) + "...";
                    String type = extractJson(json, "media_type");
                    String icon = switch (type) {
                        case "VIDEO" -> "🎬";
                        case "CAROUSEL_ALBUM" -> "🖼️";
                        default -> "📷";
                    };
                    sb.append("- ").append(icon).append(" **").append(caption)
                            .append("** — ID: `").append(id).append("`\n");
                } catch (Exception e) {
                    sb.append("- ❓ ID: `").append(id).append("`\n");
                }
            }

            // The reason is appended only when given and not the "null" text that String.valueOf
            // yields for a missing key.
            if (reason != null && !reason.isBlank() && !"null".equals(reason)) {
                sb.append("\n**Reason**: ").append(reason).append("\n");
            }
            sb.append("\n⚠️ **Please confirm**: Delete these posts?");

            return ToolResult.ok(sb.toString());
        }
    }

    // ── Tool: Delete Post ───────────────────────────────────────────

    private class DeletePostTool implements McpTool {
        @Override public String name() { return "instagram.delete_post"; }
        @Override public String description() {
            return "Permanently delete an Instagram post. ONLY after user confirmed.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("post_id", "string", "Post ID to delete", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Takes a single id. Nothing in this code ties the call to an earlier request_delete;
            // the confirmation step exists only in the tool descriptions.
            String postId = String.valueOf(params.get("post_id"));
            if (postId == null || postId.isBlank() || "null".equals(postId)) {
                return ToolResult.fail("post_id is required");
            }

            try {
                // graphDelete throws on status 400 or above with just the code, which then appears
                // in the failure message. Success is logged before the confirmation is returned.
                graphDelete(postId);
                log.info("instagram.delete_post: {}", postId);
                return ToolResult.ok("Post `" + postId + "` deleted.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete: " + e.getMessage());
            }
        }
    }
}
