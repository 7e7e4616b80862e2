/*
 * Turns TikTok's v2 open API into MCP tools that agents call to post videos and photo carousels,
 * list and inspect videos, read the profile, and delete videos. `initialize` must run first: it
 * builds the shared `HttpClient` and picks a refreshing or static `OAuthTokenSource`, and
 * `shutdown` clears both so `isConnected` reports false again. Each tool's `execute` checks its
 * parameters and builds a JSON body by string concatenation through `jsonEscape`. It sends that
 * body through `apiPost` or `apiGet`, which attach a bearer token taken from `tokens` on each
 * request. It then pulls fields out of the reply with the regex-based `extractJson` and returns
 * markdown text in a `ToolResult`, turning exceptions into failure results. Deletion is split
 * across two tools: `request_delete` only queries and displays, while `delete_video` removes the
 * video.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TikTok plugin for the MCP server.
 *
 * <p>Provides agents with tools to publish videos and photos, manage posts,
 * and view analytics on TikTok.
 *
 * <p><b>Auto-refresh:</b> if the user supplies an optional {@code refreshToken},
 * {@code clientKey}, and {@code clientSecret}, the plugin refreshes the access
 * token via TikTok's token endpoint; a rotated refresh token from the response
 * replaces the previous one.
 *
 * <p>Without the refresh tuple the plugin uses the supplied access token
 * as a static token.
 */
public final class TikTokPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TikTokPlugin.class);
    /**
     * One limit serves as the client's connect timeout and as the per-request timeout for API
     * calls and token refreshes.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * Every request path is appended directly to this base, so callers pass paths that start with
     * a slash.
     */
    private static final String API_BASE = "https://open.tiktokapis.com/v2";
    private static final String OAUTH_TOKEN_URL = API_BASE + "/oauth/token/";
    /** Refresh the access token if it expires within 5 min. */
    private static final long REFRESH_SKEW_MS = 5L * 60 * 1000;

    /**
     * Null before `initialize` and after `shutdown`; shared by all tool instances and by the
     * refresh callback.
     */
    private HttpClient client;
    /** null until initialize() — present (static or refreshing) once connected. */
    private OAuthTokenSource tokens;

    @Override
    public String pluginId() {
        return "tiktok";
    }

    @Override
    public String displayName() {
        return "TikTok";
    }

    @Override
    public String description() {
        return "Publish videos and photos to TikTok, manage content, view analytics. " +
                "Agents can automate content publishing and track performance.";
    }

    /**
     * True only after a successful `initialize` has set both fields and before `shutdown` clears
     * them.
     */
    @Override
    public boolean isConnected() {
        return client != null && tokens != null;
    }

    /**
     * Only `accessToken` is enforced by `initialize`; `expiresInSeconds` is read only when all
     * three refresh values are present, and its default of 86400 seconds is 24 hours.
     */
    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("accessToken", "TikTok Access Token (from TikTok Login Kit OAuth2 flow)"),
                ConfigField.password("refreshToken",
                        "TikTok Refresh Token (optional — enables auto-refresh of the 24h access token)"),
                ConfigField.text("clientKey", "TikTok Client Key (required for auto-refresh)", ""),
                ConfigField.password("clientSecret", "TikTok Client Secret (required for auto-refresh)"),
                ConfigField.text("expiresInSeconds",
                        "Access-token lifetime in seconds (optional, default 86400)", "86400"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String accessToken = config.getOrDefault("accessToken", "");
        // Throws before any field is assigned, so a first `initialize` with a blank token leaves
        // the plugin unconnected.
        if (accessToken.isBlank()) {
            throw new IllegalArgumentException(
                    "TikTok requires an access token. Obtain one via TikTok Login Kit.");
        }
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        String refreshToken = config.getOrDefault("refreshToken", "");
        String clientKey = config.getOrDefault("clientKey", "");
        String clientSecret = config.getOrDefault("clientSecret", "");
        // Auto-refresh needs all three values non-blank; if any one is blank the plugin falls back
        // to the static token.
        if (!refreshToken.isBlank() && !clientKey.isBlank() && !clientSecret.isBlank()) {
            // A missing, blank or non-numeric value falls back to 86400; for example "3600" gives
            // an expiry of now plus 3,600,000 ms.
            long ttl = parseLong(config.get("expiresInSeconds"), 86400L);
            // The expiry of the supplied token is counted from the moment of initialization, since
            // the plugin does not know when the token was issued.
            OAuthTokenSource.Token initial = new OAuthTokenSource.Token(
                    accessToken, System.currentTimeMillis() + ttl * 1000L, refreshToken);
            // The lambda captures the client key and secret, and the token source supplies the
            // refresh token to use as `rt`.
            this.tokens = new OAuthTokenSource(initial,
                    rt -> refreshAccessToken(clientKey, clientSecret, rt),
                    REFRESH_SKEW_MS);
            log.info("TikTok plugin initialized (auto-refresh enabled)");
        } else {
            this.tokens = OAuthTokenSource.staticToken(accessToken);
            log.info("TikTok plugin initialized (static token — set refreshToken/clientKey/clientSecret for auto-refresh)");
        }
    }

    /** POST client_key/client_secret + grant_type=refresh_token to TikTok's token endpoint. */
    private OAuthTokenSource.Token refreshAccessToken(String clientKey, String clientSecret,
                                                       String refreshToken) throws Exception {
        // Each value is form-encoded so that characters such as `&` or `=` in a secret cannot
        // split the form into extra fields.
        String form = "client_key=" + url(clientKey)
                + "&client_secret=" + url(clientSecret)
                + "&grant_type=refresh_token"
                + "&refresh_token=" + url(refreshToken);
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(OAUTH_TOKEN_URL))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        // Blocking send; I/O and interruption exceptions propagate out of the refresh callback
        // unchanged.
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Redirects are followed by the client, so only a final status of 400 or above is treated
        // as a refresh failure.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("TikTok token refresh failed " + res.statusCode() + ": " + res.body());
        }
        String body = res.body();
        // `extractJson` returns an empty string when the field is absent, which is treated here as
        // a failed refresh.
        String access = extractJson(body, "access_token");
        if (access.isEmpty()) {
            throw new RuntimeException("TikTok token refresh returned no access_token");
        }
        // When the reply carries no `refresh_token`, the previous refresh token is kept for the
        // next refresh.
        String rotated = extractJson(body, "refresh_token");
        // A bare number such as `86400` is matched by the unquoted branch of `extractJson` and
        // gives an expiry of now plus 86,400,000 ms; if it is absent, 86400 seconds is assumed.
        long expiresIn = parseLong(extractJson(body, "expires_in"), 86400L);
        return new OAuthTokenSource.Token(access,
                System.currentTimeMillis() + expiresIn * 1000L,
                rotated.isEmpty() ? refreshToken : rotated);
    }

    private static String url(String s) {
        // Form encoding, so a space becomes `+` rather than `%20`.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Trims before parsing; null, blank or non-integer input gives the fallback, so "  90 " gives
     * 90 but "3600.0" gives the fallback.
     */
    private static long parseLong(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances on each call; as inner classes they all use this plugin's current
        // `client` and `tokens`.
        return List.of(
                new PostVideoTool(),
                new PostPhotoTool(),
                new ListVideosTool(),
                new GetVideoTool(),
                new GetProfileTool(),
                new RequestDeleteTool(),
                new DeleteVideoTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing both fields makes `isConnected` false.
        this.client = null;
        this.tokens = null;
        log.info("TikTok plugin shut down");
    }

    // ---- HTTP helpers ----

    private String apiPost(String path, String jsonBody) throws Exception {
        // The path may carry a query string, as the video list and query calls do; the token is
        // fetched on each call, so any refresh happens lazily here.
        String url = API_BASE + path;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + tokens.token())
                .header("Content-Type", "application/json; charset=UTF-8")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above becomes a `RuntimeException` carrying the response body,
        // which the calling tool turns into a failure result.
        if (response.statusCode() >= 400) {
            throw new RuntimeException("TikTok API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private String apiGet(String path) throws Exception {
        // Same contract as `apiPost` but without a body or Content-Type; used only for the profile
        // lookup.
        String url = API_BASE + path;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + tokens.token())
                .timeout(TIMEOUT)
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("TikTok API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Escapes a value for use inside a JSON string literal. */
    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Returns the first value of the field: a quoted string (spaces allowed) or a bare token. */
    private static String extractJson(String json, String field) {
        // Group 1 holds the raw contents of a quoted value with backslash escapes left in place;
        // group 2 holds a bare value up to a quote, whitespace, comma or closing brace. The first
        // occurrence anywhere in the text wins, including inside nested objects, and a literal
        // `null` comes back as the string "null". For `{"expires_in": 86400}` the result is
        // `86400`.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))").matcher(json);
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    // ---- Tool implementations ----

    private class PostVideoTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.post_video";
        }

        @Override
        public String description() {
            return "Publish a video to TikTok. Provide a public video URL or a local file path. " +
                    "The video is uploaded via TikTok's Content Posting API. Include a caption with hashtags for better reach.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("video_url", "string", "Public URL of the video to publish (or local file path)", true),
                    new ParameterDef("caption", "string", "Video caption with hashtags (e.g. 'Check this out! #fyp #trending')", true),
                    new ParameterDef("privacy_level", "string", "Privacy: PUBLIC_TO_EVERYONE, MUTUAL_FOLLOW_FRIENDS, FOLLOWER_OF_CREATOR, SELF_ONLY (default: PUBLIC_TO_EVERYONE)", false),
                    new ParameterDef("disable_comments", "boolean", "Disable comments (default: false)", false),
                    new ParameterDef("disable_duet", "boolean", "Disable duet (default: false)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A missing parameter becomes the string "null" through `String.valueOf`, which is why
            // the check below tests for that text as well as for blank.
            String videoUrl = String.valueOf(params.get("video_url"));
            String caption = String.valueOf(params.getOrDefault("caption", ""));

            if (videoUrl.isBlank() || "null".equals(videoUrl)) {
                return ToolResult.fail("video_url is required");
            }

            // Passed through unchecked; the default applies only when the key is absent.
            String privacy = String.valueOf(params.getOrDefault("privacy_level", "PUBLIC_TO_EVERYONE"));
            // Only an actual `Boolean` true counts, so the string "true" leaves the option off.
            boolean disableComments = Boolean.TRUE.equals(params.get("disable_comments"));
            boolean disableDuet = Boolean.TRUE.equals(params.get("disable_duet"));

            // The caption is sent as `post_info.title` and the options as unquoted JSON booleans;
            // `source_info` asks TikTok to fetch the video from the given URL.
            try {
                // Initialize a pull-from-URL upload
                String body = "{\"post_info\":{" +
                        "\"title\":\"" + jsonEscape(caption) + "\"," +
                        "\"privacy_level\":\"" + jsonEscape(privacy) + "\"," +
                        "\"disable_comment\":" + disableComments + "," +
                        "\"disable_duet\":" + disableDuet +
                        "},\"source_info\":{" +
                        "\"source\":\"PULL_FROM_URL\"," +
                        "\"video_url\":\"" + jsonEscape(videoUrl) + "\"" +
                        "}}";

                String result = apiPost("/post/publish/video/init/", body);
                // The init reply carries the publish ID; if it is absent an empty ID is still
                // reported as a submission.
                String publishId = extractJson(result, "publish_id");

                log.info("tiktok.post_video: initiated upload, publishId={}", publishId);
                    // Success means only that the upload was initiated, because TikTok fetches and
                    // processes the video after this returns.
                    return ToolResult.ok("Video submitted for publishing.\n" +
                            "Caption: " + caption + "\n" +
                            "Privacy: " + privacy + "\n" +
                            "Publish ID: `" + publishId + "`\n\n" +
                            "TikTok processes the video in the background. It may take a few minutes to appear.");

                } catch (Exception e) {
                    log.error("tiktok.post_video failed: {}", e.getMessage());
                    return ToolResult.fail("Failed to publish video: " + e.getMessage());
                }
            }
        }

        /**
         * Same flow as the video tool, but it sends a list of image URLs to the content init
         * endpoint and has no comment or duet options.
         */
        private class PostPhotoTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.post_photo";
        }

        @Override
        public String description() {
            return "Publish a photo post (carousel) to TikTok. Provide public URLs for images.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("image_urls", "string", "Comma-separated public image URLs (1-35 images)", true),
                    new ParameterDef("caption", "string", "Post caption with hashtags", true),
                    new ParameterDef("privacy_level", "string", "Privacy: PUBLIC_TO_EVERYONE, MUTUAL_FOLLOW_FRIENDS, FOLLOWER_OF_CREATOR, SELF_ONLY", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String imageUrlsStr = String.valueOf(params.get("image_urls"));
            String caption = String.valueOf(params.getOrDefault("caption", ""));

            if (imageUrlsStr.isBlank() || "null".equals(imageUrlsStr)) {
                return ToolResult.fail("image_urls is required");
            }

            String privacy = String.valueOf(params.getOrDefault("privacy_level", "PUBLIC_TO_EVERYONE"));
            // `String.split` drops trailing empty entries but keeps inner ones: "a,b," yields 2
            // URLs, while "a,,b" yields 3 with an empty middle one. The count is not checked
            // against the 1-35 range.
            String[] urls = imageUrlsStr.split(",");

            try {
                // Builds a JSON string array from the trimmed entries, so " x , y" becomes
                // `["x","y"]`.
                StringBuilder imageList = new StringBuilder("[");
                for (int i = 0; i < urls.length; i++) {
                    if (i > 0) imageList.append(",");
                    imageList.append("\"").append(jsonEscape(urls[i].trim())).append("\"");
                }
                imageList.append("]");

                String body = "{\"post_info\":{" +
                        "\"title\":\"" + jsonEscape(caption) + "\"," +
                        "\"privacy_level\":\"" + jsonEscape(privacy) + "\"" +
                        "},\"source_info\":{" +
                        "\"source\":\"PULL_FROM_URL\"," +
                        "\"photo_images\":" + imageList +
                        "}}";

                String result = apiPost("/post/publish/content/init/", body);
                String publishId = extractJson(result, "publish_id");

                log.info("tiktok.post_photo: {} images, publishId={}", urls.length, publishId);
                    // The image count reported is the number of split entries, including any empty
                    // ones.
                    return ToolResult.ok("Photo post submitted (" + urls.length + " images).\n" +
                            "Caption: " + caption + "\n" +
                            "Publish ID: `" + publishId + "`");

                } catch (Exception e) {
                    return ToolResult.fail("Failed to publish photo post: " + e.getMessage());
                }
            }
        }

        private class ListVideosTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.list_videos";
        }

        @Override
        public String description() {
            return "List the user's published TikTok videos with title, views, likes, and creation date.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("max_count", "number", "Maximum videos to return (default: 10, max: 20)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The value is parsed as a double, capped at 20 and truncated: "7.9" gives 7, "50"
                // gives 20, and a missing key gives 10. There is no lower bound, and non-numeric
                // text throws and is reported as a failure.
                int maxCount = params.containsKey("max_count") ? (int) Math.min(Double.parseDouble(String.valueOf(params.get("max_count")).trim()), 20) : 10;
                String body = "{\"max_count\":" + maxCount + "}";
                // The requested fields go in the query string, while the body carries only
                // `max_count`.
                String json = apiPost("/video/list/?fields=id,title,create_time,cover_image_url,share_url,view_count,like_count,comment_count,share_count,duration", body);

                return formatVideoList(json);

            } catch (Exception e) {
                return ToolResult.fail("Failed to list videos: " + e.getMessage());
            }
        }

        /**
         * Reads the list reply with one regex instead of a JSON parser and numbers the entries
         * from 1; when nothing matches, it reports that no videos were found.
         */
        private ToolResult formatVideoList(String json) {
            StringBuilder sb = new StringBuilder();
            // Simple regex to extract video entries
            Pattern videoPattern = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\".*?\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\".*?\"view_count\"\\s*:\\s*(\\d+).*?\"like_count\"\\s*:\\s*(\\d+)", Pattern.DOTALL);
            // With DOTALL and lazy gaps, each match runs from an `id` to the next `title`,
            // `view_count` and `like_count`, so it relies on those four fields appearing in that
            // order within each entry and on `id` being a quoted string.
            Matcher m = videoPattern.matcher(json);
            int count = 0;
            while (m.find()) {
                count++;
                String id = m.group(1);
                // Only escaped quotes are restored; other escapes such as `\n` stay as written in
                // the reply.
                String title = m.group(2).replace("\\\"", "\"");
                String views = m.group(3);
                String likes = m.group(4);
                // Example entry: "1. **My clip**", then "   Views: 120 | Likes: 9", then "   ID:
                // `123`", followed by a blank line.
                sb.append(count).append(". **").append(title.isEmpty() ? "(untitled)" : title).append("**\n");
                sb.append("   Views: ").append(views).append(" | Likes: ").append(likes).append("\n");
                sb.append("   ID: `").append(id).append("`\n\n");
            }
            if (count == 0) {
                return ToolResult.ok("No videos found.");
            }
            return ToolResult.ok(count + " video(s):\n\n" + sb.toString());
        }
    }

        private class GetVideoTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.get_video";
        }

        @Override
        public String description() {
            return "Get details and performance metrics for a specific TikTok video.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("video_id", "string", "TikTok video ID", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String videoId = String.valueOf(params.get("video_id"));

            if (videoId.isBlank() || "null".equals(videoId)) {
                return ToolResult.fail("video_id is required");
            }

            try {
                // Queries a single ID, so the first-occurrence lookups below read that video's
                // fields.
                String body = "{\"filters\":{\"video_ids\":[\"" + jsonEscape(videoId) + "\"]}}";
                String json = apiPost("/video/query/?fields=id,title,create_time,cover_image_url,share_url,view_count,like_count,comment_count,share_count,duration", body);

                // Absent fields come back empty and their lines are omitted; only the title line
                // always appears, as "(untitled)" when empty.
                String title = extractJson(json, "title");
                String views = extractJson(json, "view_count");
                String likes = extractJson(json, "like_count");
                String comments = extractJson(json, "comment_count");
                String shares = extractJson(json, "share_count");
                String duration = extractJson(json, "duration");
                String shareUrl = extractJson(json, "share_url");

                StringBuilder sb = new StringBuilder();
                sb.append("**").append(title.isEmpty() ? "(untitled)" : title).append("**\n\n");
                if (!views.isBlank()) sb.append("Views: ").append(views).append("\n");
                if (!likes.isBlank()) sb.append("Likes: ").append(likes).append("\n");
                if (!comments.isBlank()) sb.append("Comments: ").append(comments).append("\n");
                if (!shares.isBlank()) sb.append("Shares: ").append(shares).append("\n");
                // The raw duration value is shown as seconds, for example `15` as "Duration: 15s".
                if (!duration.isBlank()) sb.append("Duration: ").append(duration).append("s\n");
                if (!shareUrl.isBlank()) sb.append("URL: ").append(shareUrl).append("\n");

                return ToolResult.ok(sb.toString());

            } catch (Exception e) {
                return ToolResult.fail("Failed to get video: " + e.getMessage());
            }
        }
    }

        private class GetProfileTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.get_profile";
        }

        @Override
        public String description() {
            return "Get the authenticated user's TikTok profile information: username, display name, follower count, following count, video count.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of();
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The only GET call; the fields to return are listed in the query string.
                String json = apiGet("/user/info/?fields=open_id,union_id,avatar_url,display_name,bio_description,profile_deep_link,follower_count,following_count,likes_count,video_count");

                String displayName = extractJson(json, "display_name");
                String followers = extractJson(json, "follower_count");
                String following = extractJson(json, "following_count");
                String likes = extractJson(json, "likes_count");
                String videos = extractJson(json, "video_count");
                String bio = extractJson(json, "bio_description");

                StringBuilder sb = new StringBuilder();
                // The display name is always printed, even when empty, while the counts and bio
                // appear only when present; escape sequences in the bio remain as raw text.
                sb.append("**").append(displayName).append("** TikTok Profile\n\n");
                if (!followers.isBlank()) sb.append("Followers: ").append(followers).append("\n");
                if (!following.isBlank()) sb.append("Following: ").append(following).append("\n");
                if (!likes.isBlank()) sb.append("Total likes: ").append(likes).append("\n");
                if (!videos.isBlank()) sb.append("Videos: ").append(videos).append("\n");
                if (!bio.isBlank()) sb.append("Bio: ").append(bio).append("\n");

                return ToolResult.ok(sb.toString());

            } catch (Exception e) {
                return ToolResult.fail("Failed to get profile: " + e.getMessage());
            }
        }
    }

        /**
         * Read-only: it queries each proposed video for display and never calls the delete
         * endpoint, leaving removal to `tiktok.delete_video`.
         */
        private class RequestDeleteTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.request_delete";
        }

        @Override
        public String description() {
            return "PROPOSE TikTok videos for deletion. Does NOT delete anything. " +
                    "Shows video details for user to review and approve. " +
                    "Wait for explicit user confirmation before calling tiktok.delete_video.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("video_ids", "string", "Comma-separated video IDs to propose for deletion", true),
                    new ParameterDef("reason", "string", "Why these videos should be deleted", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String videoIdsStr = String.valueOf(params.get("video_ids"));
            String reason = String.valueOf(params.getOrDefault("reason", ""));

            if (videoIdsStr.isBlank() || "null".equals(videoIdsStr)) {
                return ToolResult.fail("video_ids is required");
            }

            // Split entries are only trimmed, not de-duplicated, so a repeated ID is queried and
            // listed twice.
            String[] videoIds = videoIdsStr.split(",");
            StringBuilder sb = new StringBuilder();
            // The heading count is the number of split entries, not the number whose details could
            // be fetched.
            sb.append("**Proposed for deletion** (").append(videoIds.length).append(" videos):\n\n");

            for (String vid : videoIds) {
                String id = vid.trim();
                // Try to fetch details for display
                try {
                    String body = "{\"filters\":{\"video_ids\":[\"" + jsonEscape(id) + "\"]}}";
                    String json = apiPost("/video/query/?fields=id,title,view_count,like_count", body);
                    String title = extractJson(json, "title");
                    String views = extractJson(json, "view_count");
                    sb.append("- \uD83C\uDFAC **").append(title.isEmpty() ? "(untitled)" : title).append("**");
                    if (!views.isBlank()) sb.append(" (").append(views).append(" views)");
                    sb.append(" — ID: `").append(id).append("`\n");
                } catch (Exception e) {
                    sb.append("- \u2753 ID: `").append(id).append("` (could not fetch details)\n");
                }
            }

            // A missing reason arrives as the string "null" and is skipped like a blank one.
            if (!reason.isBlank() && !"null".equals(reason)) {
                sb.append("\n**Reason**: ").append(reason).append("\n");
            }
            sb.append("\n\u26a0\ufe0f **Please confirm**: Do you want me to permanently delete these videos?");

            // Always returns success once IDs are given, even when no details could be fetched.
            return ToolResult.ok(sb.toString());
        }
    }

        private class DeleteVideoTool implements McpTool {
        @Override
        public String name() {
            return "tiktok.delete_video";
        }

        @Override
        public String description() {
            return "Permanently delete a TikTok video. ONLY call after user explicitly confirmed via tiktok.request_delete.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("video_id", "string", "Video ID to delete", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String videoId = String.valueOf(params.get("video_id"));

            if (videoId.isBlank() || "null".equals(videoId)) {
                return ToolResult.fail("video_id is required");
            }

            try {
                // One ID per call; the ID is escaped into the JSON body.
                String body = "{\"video_id\":\"" + jsonEscape(videoId) + "\"}";
                // The reply body is not inspected, so any status below 400 is reported as a
                // successful deletion.
                apiPost("/video/delete/", body);

                log.info("tiktok.delete_video: {}", videoId);
                    return ToolResult.ok("Video `" + videoId + "` deleted.");

                } catch (Exception e) {
                    return ToolResult.fail("Failed to delete video: " + e.getMessage());
                }
            }
        }
}
