/*
 * Connects an MCP host to the LinkedIn API. initialize reads the config map and builds one shared
 * HttpClient and one token source, and getTools hands out inner tool objects that all read those
 * fields plus authorUrn. Each tool checks its params map, builds a JSON body or query string by
 * hand, and calls one of the request helpers. It then pulls fields back out of the response with a
 * regex, not a JSON parser. The helpers put a bearer token from the token source on every request
 * and turn any status of 400 or above into a RuntimeException, which each tool catches and returns
 * as a failed ToolResult. initialize must run before any tool that calls the network, and shutdown
 * clears the client and token source again.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin for LinkedIn — post content and share updates.
 *
 * <p>Uses the LinkedIn API with OAuth 2.0. The access token needs
 * the {@code w_member_social} scope.
 *
 * <p><strong>Configuration:</strong>
 * <ul>
 *   <li>{@code accessToken} — LinkedIn OAuth2 access token</li>
 *   <li>{@code authorUrn} — author URN (e.g. {@code urn:li:person:xxxx} or
 *       {@code urn:li:organization:xxxx})</li>
 * </ul>
 */
public final class LinkedInPlugin implements McpPlugin {

    /**
     * Shared by every request path: TIMEOUT is both the client's connect timeout and each
     * request's overall timeout, so a slow upload or download gets 30 seconds like any API call.
     */
    private static final Logger log = LoggerFactory.getLogger(LinkedInPlugin.class);
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Base for the older endpoints (ugcPosts and me). The image, socialActions and job tools use
     * the REST base below instead.
     */
    private static final String API_BASE = "https://api.linkedin.com/v2";

    /**
     * Stays null until initialize succeeds and is set back to null by shutdown. isConnected reads
     * it, and any tool run while it is null throws, which the tool reports as a failure.
     */
    private HttpClient client;

    // ── OAuth 2.0 + auto-refresh (config-gated) ──
    private static final String REST_API = "https://api.linkedin.com/rest";

    /**
     * Only refreshAccessToken posts here, and only when auto-refresh was configured.
     */
    private static final String OAUTH_TOKEN_URL = "https://www.linkedin.com/oauth/v2/accessToken";
    /**
     * 24 × 3,600,000 = 86,400,000 ms. The value is handed to the token source as its refresh skew
     * and is not read anywhere else in this class.
     */
    private static final long   REFRESH_SKEW_MS = 24L * 3600_000L; // refresh a day early
    /**
     * Every request helper asks this object for the bearer token at call time. It therefore
     * decides whether a request carries the original static token or a refreshed one.
     */
    private OAuthTokenSource tokens;

    /**
     * Copied unencoded and unescaped into the JSON post bodies. It is URL-encoded only when it
     * goes into the list-posts query string, and it is echoed in profile output.
     */
    private String authorUrn;
    /**
     * Base URL for both the register-upload call and the create-post call of the image flow. The
     * text and article tools always use API_BASE.
     */
    private String imageApiBase;

    @Override public String pluginId() { return "linkedin"; }
    @Override public String displayName() { return "LinkedIn"; }
    @Override public String description() { return "Publish posts and articles to LinkedIn. Search and apply to jobs. Share links, images, and text. View engagement metrics. Works with personal profiles and company pages."; }
    /**
     * True only after initialize has set both fields, which it does only after both required
     * values passed their checks. It turns false again after shutdown.
     */
    @Override public boolean isConnected() { return client != null && tokens != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // The three auto-refresh values only take effect together. If any one of refreshToken,
        // clientId or clientSecret is blank, initialize falls back to the static token. The
        // expiresInSeconds value is read only in that refreshing case.
        return List.of(
            ConfigField.password("accessToken", "LinkedIn OAuth2 Access Token (with w_member_social scope)", "https://www.linkedin.com/developers/apps"),
            ConfigField.text("authorUrn", "Author URN: urn:li:person:YOUR_ID or urn:li:organization:YOUR_ID", "urn:li:person:...", "https://learn.microsoft.com/en-us/linkedin/shared/api-guide/concepts/urns"),
            // Optional auto-refresh credentials (omit to keep the static accessToken behaviour).
            ConfigField.password("refreshToken", "LinkedIn Refresh Token (optional \u2014 enables auto-refresh; app must be approved for it)"),
            ConfigField.text("clientId", "LinkedIn Client ID (required for auto-refresh)", ""),
            ConfigField.password("clientSecret", "LinkedIn Client Secret (required for auto-refresh)"),
            ConfigField.text("expiresInSeconds", "Access-token lifetime in seconds (optional, default 5184000 = 60 days)", "5184000")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes an empty string here, so the blank checks below reject an absent
        // token or URN the same way as an empty one.
        var accessToken = config.getOrDefault("accessToken", "");
        authorUrn = config.getOrDefault("authorUrn", "");
        // Overridable base URL for the image-posting flow.
        imageApiBase = config.getOrDefault("api_base_url", REST_API);

        // Both checks run before the client is built, so a rejected config throws without touching
        // client or tokens.
        if (accessToken.isBlank()) throw new IllegalArgumentException("LinkedIn requires an OAuth2 access token.");
        if (authorUrn.isBlank()) throw new IllegalArgumentException("LinkedIn requires an author URN (urn:li:person:XXX or urn:li:organization:XXX).");

        // One client serves the API calls, image uploads and downloads, and token refreshes.
        // Redirects are followed with NORMAL policy.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        // Auto-refresh iff a refresh token AND client credentials are all configured; otherwise keep the
        // exact static-token behaviour so a missing refresh token never stalls LinkedIn.
        var refreshToken = config.getOrDefault("refreshToken", "");
        var clientId = config.getOrDefault("clientId", "");
        var clientSecret = config.getOrDefault("clientSecret", "");
        // All three values must be non-blank. A refresh token alone, or client credentials alone,
        // leaves the plugin on the static token.
        if (!refreshToken.isBlank() && !clientId.isBlank() && !clientSecret.isBlank()) {
            // Expiry is counted from the moment of initialization, not from when the token was
            // issued. With the default 5,184,000 s the initial token expires now + 5,184,000,000
            // ms. A non-numeric value falls back to that same default.
            long ttlSecs = parseLong(config.get("expiresInSeconds"), 5184000L);
            var initial = new OAuthTokenSource.Token(accessToken, System.currentTimeMillis() + ttlSecs * 1000L, refreshToken);
            // The lambda captures clientId and clientSecret, so the token source only has to
            // supply the current refresh token when it decides a refresh is needed.
            tokens = new OAuthTokenSource(initial, rt -> refreshAccessToken(clientId, clientSecret, rt), REFRESH_SKEW_MS);
            log.info("LinkedIn plugin initialized (author: {}, auto-refresh enabled)", authorUrn);
        } else {
            // Static mode: the configured token is used as is for every request and is never
            // exchanged.
            tokens = OAuthTokenSource.staticToken(accessToken);
            log.info("LinkedIn plugin initialized (author: {}, static token)", authorUrn);
        }
    }

    /** Exchanges the refresh token (form-encoded) for a fresh access token; rotates the refresh token if returned. */
    private OAuthTokenSource.Token refreshAccessToken(String clientId, String clientSecret, String refreshToken) throws Exception {
        // Each value is URL-encoded so that characters such as &, = or + in a secret or token
        // cannot split or corrupt the form fields.
        String form = "grant_type=refresh_token&refresh_token=" + url(refreshToken)
                + "&client_id=" + url(clientId) + "&client_secret=" + url(clientSecret);
        var req = HttpRequest.newBuilder().uri(URI.create(OAUTH_TOKEN_URL))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // The error body is copied into the exception message so the token source's caller sees
        // the provider's reason.
        if (res.statusCode() >= 400) throw new RuntimeException("LinkedIn token refresh failed " + res.statusCode() + ": " + res.body());
        String body = res.body();
        String access = extractJson(body, "access_token");
        // An empty access token is treated as a failure instead of being returned, so a successful
        // status with an unexpected body never installs an empty bearer token.
        if (access.isEmpty()) throw new RuntimeException("LinkedIn token refresh returned no access_token");
        // If the response rotates the refresh token, the new one is kept; otherwise the old one is
        // carried forward. For example, a body with access_token and expires_in 3600 but no
        // refresh_token yields a token expiring now + 3,600,000 ms with the previous refresh
        // token. A missing expires_in falls back to the 60-day default.
        String rotated = extractJson(body, "refresh_token");
        long expiresIn = parseLong(extractJson(body, "expires_in"), 5184000L);
        return new OAuthTokenSource.Token(access, System.currentTimeMillis() + expiresIn * 1000L, rotated.isEmpty() ? refreshToken : rotated);
    }

    /**
     * Encodes with UTF-8 using form encoding, so a space becomes + and a colon becomes %3A.
     */
    private static String url(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Never throws. Null, blank or non-numeric input returns the fallback, and surrounding
     * whitespace is trimmed first: " 3600 " gives 3600, while "1e3" or "60d" gives the fallback.
     */
    private static long parseLong(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    @Override
    public List<McpTool> getTools() {
        // Builds new tool instances on every call. They are inner classes, so they hold no state
        // of their own and all read the plugin's current client, tokens and authorUrn.
        return List.of(new PostTool(), new PostImageTool(), new PostArticleTool(),
                       new GetPostTool(), new ListPostsTool(), new GetProfileTool(),
                       new SearchJobsTool(), new GetJobTool(), new ApplyJobTool(),
                       new RequestDeleteTool(), new DeletePostTool());
    }

    @Override
    public void shutdown() {
        // After this, tools that reach a request helper throw a NullPointerException, which they
        // catch and report as a failed result. request_delete still works because it makes no
        // call.
        client = null;
        tokens = null;
        log.info("LinkedIn plugin shut down");
    }

    // ── LinkedIn API helpers ──

    private String apiGet(String url) throws Exception {
        // GET with bearer token, a pinned LinkedIn-Version header and the Rest.li 2.0.0 protocol
        // header. It returns the raw body as a string for the regex extractors.
        var request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer " + tokens.token())
            .header("LinkedIn-Version", "202401")
            .header("X-Restli-Protocol-Version", "2.0.0")
            .timeout(TIMEOUT).GET().build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above becomes an exception carrying the status and body. Redirects
        // have already been followed by the client, so 3xx statuses do not reach this check.
        if (response.statusCode() >= 400) {
            throw new RuntimeException("LinkedIn API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * Returns the created entity's id rather than the body. The x-restli-id header is used first;
     * if it is absent, the first "id" field in the body; if both are empty, the whole body. For
     * example, a response with header urn:li:share:9 returns urn:li:share:9 whatever the body
     * says.
     */
    private String apiPost(String url, String jsonBody) throws Exception {
        var request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer " + tokens.token())
            .header("Content-Type", "application/json")
            .header("LinkedIn-Version", "202401")
            .header("X-Restli-Protocol-Version", "2.0.0")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("LinkedIn API error " + response.statusCode() + ": " + response.body());
        }
        // LinkedIn returns the post URN in the x-restli-id header
        var postId = response.headers().firstValue("x-restli-id").orElse("");
        if (postId.isBlank()) postId = extractJson(response.body(), "id");
        return postId.isBlank() ? response.body() : postId;
    }

    /**
     * Sends no body and returns nothing. Any status below 400, such as 204 No Content, counts as
     * success, and the response body is read only for the error message.
     */
    private void apiDelete(String url) throws Exception {
        var request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer " + tokens.token())
            .header("LinkedIn-Version", "202401")
            .timeout(TIMEOUT).DELETE().build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400 && response.statusCode() != 204) {
            throw new RuntimeException("LinkedIn delete error " + response.statusCode() + ": " + response.body());
        }
    }

    /**
     * Backslashes are doubled first: if quotes were escaped first, the backslashes added for them
     * would be doubled again. For example, a"b followed by a newline becomes a\"b\n inside the
     * JSON string.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"); }

    /**
     * Finds the first occurrence of "field" anywhere in the text, at any nesting depth, so a
     * same-named key in an earlier nested object wins.
     */
    private static String extractJson(String json, String field) {
        // Group 1 takes a quoted value, keeping its backslash escapes as written. Group 2 takes a
        // bare value (number, true, null) up to a comma, brace or whitespace. The field name goes
        // into the pattern unquoted, so it must contain no regex metacharacters. For example, with
        // {"n":42,"s":"x\"y"}, field n gives 42 and field s gives x\"y.
        var m = java.util.regex.Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))").matcher(json);
        // A missing field returns an empty string rather than null, so callers test with isBlank
        // instead of null checks.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /**
     * POST JSON to a REST (versioned) LinkedIn endpoint using the Rest.li/202xxx headers and return the body.
     * Used by the image-posting flow to register an upload.
     */
    private String apiPostBody(String url, String jsonBody) throws Exception {
        // Sends the same headers as apiPost but returns the whole body, because the image flow
        // needs both uploadUrl and image from the response, not the id that apiPost would pick
        // out.
        var request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer " + tokens.token())
            .header("Content-Type", "application/json")
            .header("LinkedIn-Version", "202401")
            .header("X-Restli-Protocol-Version", "2.0.0")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("LinkedIn API error " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /** Upload raw image bytes to a LinkedIn-provided {@code uploadUrl} (plain PUT). */
    private void putBytes(String url, byte[] bytes) throws Exception {
        // Sends the bytes as octet-stream with the same bearer token. The response body is
        // discarded and only the status is checked, so an upload error message carries no server
        // detail.
        var request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer " + tokens.token())
            .header("Content-Type", "application/octet-stream")
            .timeout(TIMEOUT)
            .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
            .build();
        var response = client.send(request, HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("LinkedIn upload error " + response.statusCode());
        }
    }

    /** Download an image from a URL (used when no base64 is supplied). */
    private byte[] getBytes(String url) throws Exception {
        // Plain GET without Authorization or LinkedIn headers. The whole image is buffered in
        // memory before the upload step, and redirects are followed by the shared client.
        var request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(TIMEOUT).GET().build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("image download error " + response.statusCode() + " for " + url);
        }
        return response.body();
    }

    // ── Tools ──

    /** linkedin.post_image — image post via the 3-step flow (register upload -> upload bytes -> create post). */
    private class PostImageTool implements McpTool {
        /**
         * Only this tool uses the versioned images and posts endpoints under imageApiBase. The
         * three steps run in order, and each depends on the previous one: the upload needs
         * uploadUrl from step 1, and the post needs the image id.
         */
        @Override public String name() { return "linkedin.post_image"; }
        @Override public String description() { return "Publish an image post on LinkedIn: registers an upload, uploads the image bytes, then creates the post referencing the asset."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text", "string", "Post commentary text", true),
                new ParameterDef("image_base64", "string", "Image bytes as base64 (or pass image_url)", false),
                new ParameterDef("image_url", "string", "URL to download the image from (or pass image_base64)", false),
                new ParameterDef("visibility", "string", "PUBLIC or CONNECTIONS", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing key into the literal text "null", so the check below
            // rejects both an absent value and the word null.
            String text = String.valueOf(params.get("text"));
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");
            // strParam maps an absent key or a "null" value to an empty string, so the either-or
            // check below can just test isBlank.
            String b64 = strParam(params, "image_base64");
            String imageUrl = strParam(params, "image_url");
            if (b64.isBlank() && imageUrl.isBlank()) return ToolResult.fail("one of image_base64 or image_url is required");
            // The default applies only when the key is absent. The value is sent as a plain string
            // field here, unlike the nested visibility object in the ugcPosts bodies.
            String visibility = String.valueOf(params.getOrDefault("visibility", "PUBLIC"));
            try {
                // image_base64 takes precedence when both are given. Malformed base64 throws
                // IllegalArgumentException, which the catch below reports as a failure before any
                // network call.
                byte[] bytes = !b64.isBlank() ? java.util.Base64.getDecoder().decode(b64) : getBytes(imageUrl);

                // Step 1 — register the upload to obtain the uploadUrl + image asset id.
                String initBody = "{\"initializeUploadRequest\":{\"owner\":\"" + authorUrn + "\"}}";
                // Registers the upload under authorUrn. Both uploadUrl and the image URN are taken
                // from this response with extractJson.
                String initResp = apiPostBody(imageApiBase + "/images?action=initializeUpload", initBody);
                String uploadUrl = extractJson(initResp, "uploadUrl");
                String image = extractJson(initResp, "image");
                // Stops before any bytes are sent, and echoes the full registration response so
                // the caller can see what came back instead.
                if (uploadUrl.isBlank() || image.isBlank()) {
                    return ToolResult.fail("registerUpload did not return uploadUrl/image: " + initResp);
                }

                // Step 2 — upload the raw bytes to the upload URL.
                putBytes(uploadUrl, bytes);

                // Step 3 — create the post referencing the uploaded image asset.
                String postBody = "{\"author\":\"" + authorUrn + "\",\"commentary\":\"" + esc(text)
                    + "\",\"visibility\":\"" + esc(visibility)
                    + "\",\"distribution\":{\"feedDistribution\":\"MAIN_FEED\",\"targetEntities\":[],\"thirdPartyDistributionChannels\":[]},"
                    + "\"content\":{\"media\":{\"title\":\"image\",\"id\":\"" + image + "\"}},"
                    + "\"lifecycleState\":\"PUBLISHED\",\"isReshareDisabledByAuthor\":false}";
                // apiPost returns the new post's id from x-restli-id when present, which becomes
                // the Post ID shown to the caller.
                String postId = apiPost(imageApiBase + "/posts", postBody);

                log.info("linkedin.post_image: image={} id={}", image, postId);
                return ToolResult.ok("Image post published on LinkedIn.\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                // A failure in any step ends up here with one message. An upload already
                // registered or sent in an earlier step is not undone by this code.
                return ToolResult.fail("Failed to publish image: " + e.getMessage());
            }
        }
    }

    /**
     * Returns an empty string for a missing key, a null value, or a value whose text is "null".
     * Any other object is turned into its string form.
     */
    private static String strParam(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return (v == null || "null".equals(String.valueOf(v))) ? "" : String.valueOf(v);
    }

    /**
     * A Number is truncated with intValue, so 7.9 gives 7. Anything else is parsed as text: "20"
     * gives 20, while null or "ten" gives the fallback.
     */
    private static int intParam(Map<String, Object> params, String key, int fallback) {
        Object v = params.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        return (int) parseLong(v == null ? null : String.valueOf(v), fallback);
    }

    /**
     * Posts through the v2 ugcPosts endpoint. The body is built as text, with member visibility
     * and share content nested under their namespaced keys.
     */
    private class PostTool implements McpTool {
        @Override public String name() { return "linkedin.post"; }
        @Override public String description() { return "Publish a post on LinkedIn. Can include text, a link (with preview), or an image URL. Visible to connections or public."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text", "string", "Post text content", true),
                new ParameterDef("link", "string", "URL to share (optional, creates link preview)", false),
                new ParameterDef("visibility", "string", "PUBLIC or CONNECTIONS (default: PUBLIC)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String text = String.valueOf(params.get("text"));
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");

            var visibility = String.valueOf(params.getOrDefault("visibility", "PUBLIC"));
            // A link key present with a null value becomes "null", which the branch below treats
            // the same as no link.
            var link = params.containsKey("link") ? String.valueOf(params.get("link")) : "";

            try {
                var body = new StringBuilder();
                body.append("{\"author\":\"").append(authorUrn).append("\",");
                body.append("\"lifecycleState\":\"PUBLISHED\",");
                body.append("\"visibility\":{\"com.linkedin.ugc.MemberNetworkVisibility\":\"").append(esc(visibility)).append("\"},");
                body.append("\"specificContent\":{\"com.linkedin.ugc.ShareContent\":{");

                // The commentary closes with a comma, so exactly one of the two shareMediaCategory
                // branches below must follow to keep the JSON valid.
                body.append("\"shareCommentary\":{\"text\":\"").append(esc(text)).append("\"},");

                // With a link, the post becomes an ARTICLE share holding one READY media entry for
                // the URL; otherwise the category is NONE and no media array is sent.
                if (!link.isBlank() && !"null".equals(link)) {
                    body.append("\"shareMediaCategory\":\"ARTICLE\",");
                    body.append("\"media\":[{\"status\":\"READY\",");
                    body.append("\"originalUrl\":\"").append(esc(link)).append("\"}]");
                } else {
                    body.append("\"shareMediaCategory\":\"NONE\"");
                }

                // Closes ShareContent, specificContent and the root object, in that order.
                body.append("}}}");

                var postId = apiPost(API_BASE + "/ugcPosts", body.toString());
                log.info("linkedin.post: id={}", postId);
                return ToolResult.ok("Post published on LinkedIn.\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to publish: " + e.getMessage());
            }
        }
    }

    /**
     * Also posts to v2 ugcPosts as an ARTICLE share, but the commentary text is built from the
     * title and body, and the card carries the url and title plus the optional description and
     * thumbnail.
     */
    private class PostArticleTool implements McpTool {
        @Override public String name() { return "linkedin.post_article"; }
        @Override public String description() { return "Publish a long-form article on LinkedIn. Include a title, body text, the article's link, and optional thumbnail image URL. Articles appear in your profile's Articles section."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("title", "string", "Article title", true),
                new ParameterDef("body", "string", "Article body (supports basic formatting)", true),
                new ParameterDef("url", "string", "Link to the full article, shown as the post's article card", true),
                new ParameterDef("description", "string", "Short description/summary (optional)", false),
                new ParameterDef("thumbnail_url", "string", "Thumbnail image URL (optional)", false),
                new ParameterDef("visibility", "string", "PUBLIC or CONNECTIONS (default: PUBLIC)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String title = String.valueOf(params.get("title"));
            String bodyText = String.valueOf(params.get("body"));
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");
            if (bodyText.isBlank() || "null".equals(bodyText)) return ToolResult.fail("body is required");
            String articleUrl = String.valueOf(params.get("url"));
            // All three of title, body and url are required. A missing one is reported before any
            // request is built.
            if (articleUrl.isBlank() || "null".equals(articleUrl)) return ToolResult.fail("url is required");

            var description = params.containsKey("description") ? String.valueOf(params.get("description")) : "";
            var thumbnailUrl = params.containsKey("thumbnail_url") ? String.valueOf(params.get("thumbnail_url")) : "";
            var visibility = String.valueOf(params.getOrDefault("visibility", "PUBLIC"));

            try {
                var body = new StringBuilder();
                body.append("{\"author\":\"").append(authorUrn).append("\",");
                body.append("\"lifecycleState\":\"PUBLISHED\",");
                body.append("\"visibility\":{\"com.linkedin.ugc.MemberNetworkVisibility\":\"").append(esc(visibility)).append("\"},");
                body.append("\"specificContent\":{\"com.linkedin.ugc.ShareContent\":{");
                // The title and body are joined by a blank line before escaping. For example,
                // title T and body B become T\n\nB inside the JSON string.
                body.append("\"shareCommentary\":{\"text\":\"").append(esc(title + "\n\n" + bodyText)).append("\"},");
                body.append("\"shareMediaCategory\":\"ARTICLE\",");
                body.append("\"media\":[{\"status\":\"READY\",");
                body.append("\"originalUrl\":\"").append(esc(articleUrl)).append("\",");
                body.append("\"title\":{\"text\":\"").append(esc(title)).append("\"}");
                // Each optional field starts with its own comma because the title is always the
                // last required member of the media object.
                if (!description.isBlank() && !"null".equals(description)) {
                    body.append(",\"description\":{\"text\":\"").append(esc(description)).append("\"}");
                }
                if (!thumbnailUrl.isBlank() && !"null".equals(thumbnailUrl)) {
                    body.append(",\"thumbnails\":[{\"url\":\"").append(esc(thumbnailUrl)).append("\"}]");
                }
                // Closes the single media object and its array, then the three enclosing objects
                // as in the post tool.
                body.append("}]");
                body.append("}}}");

                var postId = apiPost(API_BASE + "/ugcPosts", body.toString());
                log.info("linkedin.post_article: {}", title);
                // Echoes the title rather than the post text. The id comes from apiPost's
                // header-or-body lookup.
                return ToolResult.ok("Article published: **" + title + "**\nPost ID: `" + postId + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to publish article: " + e.getMessage());
            }
        }
    }

    /**
     * Reads engagement from the socialActions endpoint on the REST base, asking only for like and
     * comment summaries. It does not return the post's text.
     */
    private class GetPostTool implements McpTool {
        @Override public String name() { return "linkedin.get_post"; }
        @Override public String description() { return "Get details and engagement metrics for a LinkedIn post."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("post_urn", "string", "Post URN (e.g. urn:li:share:123 or urn:li:ugcPost:123)", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String postUrn = String.valueOf(params.get("post_urn"));
            if (postUrn.isBlank() || "null".equals(postUrn)) return ToolResult.fail("post_urn is required");

            try {
                // The URN contains colons, so it is encoded to sit as one path segment. For
                // example, urn:li:share:123 becomes urn%3Ali%3Ashare%3A123.
                var encoded = java.net.URLEncoder.encode(postUrn, java.nio.charset.StandardCharsets.UTF_8);
                var json = apiGet("https://api.linkedin.com/rest/socialActions/" + encoded + "?fields=likesSummary,commentsSummary");

                // A count missing from the response is left out of the output, so a successful
                // call can return just the Post line.
                var likes = extractJson(json, "totalLikes");
                var comments = extractJson(json, "totalFirstLevelComments");

                var sb = new StringBuilder();
                sb.append("Post: `").append(postUrn).append("`\n\n");
                if (!likes.isBlank()) sb.append("Likes: ").append(likes).append("\n");
                if (!comments.isBlank()) sb.append("Comments: ").append(comments).append("\n");

                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get post: " + e.getMessage());
            }
        }
    }

    /**
     * Lists posts by the configured author through the v2 ugcPosts finder. The count parameter
     * limits the request, and the regex below decides what is shown.
     */
    private class ListPostsTool implements McpTool {
        @Override public String name() { return "linkedin.list_posts"; }
        @Override public String description() { return "List recent posts from the authenticated LinkedIn profile or company page."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number", "Maximum posts (default: 10)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Defaults to 10 when max_results is absent or unparseable. The value is sent to the
            // API unchanged.
            var count = intParam(params, "max_results", 10);

            try {
                // The author URN is encoded because it goes inside the List(...) query value.
                var encoded = java.net.URLEncoder.encode(authorUrn, java.nio.charset.StandardCharsets.UTF_8);
                var json = apiGet(API_BASE + "/ugcPosts?q=authors&authors=List(" + encoded + ")&count=" + count);

                var sb = new StringBuilder();
                // Basic parsing — extract IDs and text snippets
                var postPattern = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\".*?\"text\"\\s*:\\s*\"(.*?)\"", java.util.regex.Pattern.DOTALL);
                var m = postPattern.matcher(json);
                var found = 0;
                while (m.find()) {
                    found++;
                    var id = m.group(1);
                    // Turns escaped newlines into spaces and escaped quotes back into quotes, so
                    // each snippet prints on one line.
                    var text = m.group(2).replace("\\n", " ").replace("\\\"", "\"");
                    // Snippets longer than 100 characters are cut to 100 with "..." appended. A
                    // 150-character text prints as 103 characters.
                    if (text.length() > 100) text = text.substring(0, 100) + "...";
                    sb.append(found).append(". ").append(text).append("\n");
                    sb.append("   URN: `").append(id).append("`\n\n");
                }

                // A response with no id/text pairs is reported as a success with no posts, not as
                // a failure.
                if (found == 0) return ToolResult.ok("No recent posts found.");
                return ToolResult.ok(found + " post(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list posts: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the authenticated member from the v2 me endpoint with a fixed projection. The URN it
     * prints is the configured authorUrn, not one taken from the response.
     */
    private class GetProfileTool implements McpTool {
        @Override public String name() { return "linkedin.get_profile"; }
        @Override public String description() { return "Get LinkedIn profile info: name, headline, industry, follower count."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                var json = apiGet(API_BASE + "/me?projection=(id,localizedFirstName,localizedLastName,localizedHeadline)");
                var firstName = extractJson(json, "localizedFirstName");
                var lastName = extractJson(json, "localizedLastName");
                var headline = extractJson(json, "localizedHeadline");

                var sb = new StringBuilder();
                // The name line is always written, even when both parts are missing from the
                // response.
                sb.append("**").append(firstName).append(" ").append(lastName).append("**\n");
                // The headline can contain escaped newlines; they are flattened to spaces.
                if (!headline.isBlank()) sb.append(headline.replace("\\n", " ")).append("\n");
                sb.append("URN: ").append(authorUrn).append("\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get profile: " + e.getMessage());
            }
        }
    }

    // ── Jobs ──

    private class SearchJobsTool implements McpTool {
        /**
         * Builds a query for the REST jobSearch endpoint. Keywords and location are URL-encoded,
         * while the three filter values are appended as given.
         */
        @Override public String name() { return "linkedin.search_jobs"; }
        @Override public String description() { return "Search LinkedIn job postings by keywords, location, and filters. Returns job titles, companies, locations, and posting dates."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("keywords", "string", "Job search keywords (e.g. 'Java developer')", true),
                new ParameterDef("location", "string", "Location (e.g. 'Paris, France' or 'Remote')", false),
                new ParameterDef("job_type", "string", "Filter: FULL_TIME, PART_TIME, CONTRACT, INTERNSHIP (optional)", false),
                new ParameterDef("experience_level", "string", "Filter: ENTRY_LEVEL, ASSOCIATE, MID_SENIOR, DIRECTOR, EXECUTIVE (optional)", false),
                new ParameterDef("posted_within", "string", "Filter: PAST_24H, PAST_WEEK, PAST_MONTH (optional)", false),
                new ParameterDef("max_results", "number", "Maximum results (default: 10)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            var keywords = String.valueOf(params.get("keywords"));
            if (keywords.isBlank() || "null".equals(keywords)) return ToolResult.fail("keywords is required");

            var maxResults = intParam(params, "max_results", 10);

            try {
                var queryParts = new java.util.ArrayList<String>();
                queryParts.add("keywords=" + java.net.URLEncoder.encode(keywords, java.nio.charset.StandardCharsets.UTF_8));
                // max_results is used twice: as the count sent to the API, and as a cap on how
                // many matches are printed below.
                queryParts.add("count=" + maxResults);

                var location = params.containsKey("location") ? String.valueOf(params.get("location")) : "";
                if (!location.isBlank() && !"null".equals(location))
                    queryParts.add("location=" + java.net.URLEncoder.encode(location, java.nio.charset.StandardCharsets.UTF_8));

                var jobType = params.containsKey("job_type") ? String.valueOf(params.get("job_type")) : "";
                // Each optional filter is added only when present, non-blank and not "null", so an
                // absent filter sends no parameter at all.
                if (!jobType.isBlank() && !"null".equals(jobType)) queryParts.add("f_JT=" + jobType);

                var expLevel = params.containsKey("experience_level") ? String.valueOf(params.get("experience_level")) : "";
                if (!expLevel.isBlank() && !"null".equals(expLevel)) queryParts.add("f_E=" + expLevel);

                var postedWithin = params.containsKey("posted_within") ? String.valueOf(params.get("posted_within")) : "";
                if (!postedWithin.isBlank() && !"null".equals(postedWithin)) queryParts.add("f_TPR=" + postedWithin);

                var json = apiGet(REST_API + "/jobSearch?" + String.join("&", queryParts));

                // Parse results
                var sb = new StringBuilder();
                // Takes the id, quoted or bare, and then the first "title" after it. DOTALL lets
                // the lazy gap cross lines.
                var jobPattern = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"?([^\"\\s,}]+)\"?.*?\"title\"\\s*:\\s*\"([^\"]+)\"", java.util.regex.Pattern.DOTALL);
                var m = jobPattern.matcher(json);
                var count = 0;
                // The cap is checked after each successful find, so printing stops at maxResults
                // even if the response holds more matches.
                while (m.find() && count < maxResults) {
                    count++;
                    var jobId = m.group(1);
                    var title = m.group(2).replace("\\\"", "\"");
                    sb.append(count).append(". **").append(title).append("**\n");
                    sb.append("   Job ID: `").append(jobId).append("`\n");
                    // The view link is built from the matched id, not read from the response.
                    sb.append("   URL: https://linkedin.com/jobs/view/").append(jobId).append("\n\n");
                }

                // No matches is reported as a successful empty result, naming the search keywords.
                if (count == 0) return ToolResult.ok("No jobs found for: " + keywords);
                return ToolResult.ok(count + " job(s) found:\n\n" + sb);

            } catch (Exception e) {
                return ToolResult.fail("Job search failed: " + e.getMessage());
            }
        }
    }

    /**
     * Fetches one job from the REST jobs endpoint with a fixed field list, and formats the fields
     * that are present.
     */
    private class GetJobTool implements McpTool {
        @Override public String name() { return "linkedin.get_job"; }
        @Override public String description() { return "Get full details of a LinkedIn job posting: title, company, description, requirements, location, employment type, seniority level."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("job_id", "string", "LinkedIn job ID", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            var jobId = String.valueOf(params.get("job_id"));
            if (jobId.isBlank() || "null".equals(jobId)) return ToolResult.fail("job_id is required");

            // Extract job ID from URL if full URL was passed
            if (jobId.contains("linkedin.com")) {
                // Accepts a pasted job link. When the value contains the LinkedIn domain and a
                // view/ segment, only the digits after view/ are kept, so a path ending in
                // view/3712345/ gives 3712345. Without that segment the value is used unchanged.
                var urlMatcher = java.util.regex.Pattern.compile("view/(\\d+)").matcher(jobId);
                if (urlMatcher.find()) jobId = urlMatcher.group(1);
            }

            try {
                // The job id goes into the path unencoded, so it must already be a bare id after
                // the step above.
                var json = apiGet(REST_API + "/jobs/" + jobId + "?fields=title,description,companyName,location,employmentType,seniorityLevel,applyUrl,listedAt");

                var title = extractJson(json, "title");
                var company = extractJson(json, "companyName");
                var location = extractJson(json, "location");
                var empType = extractJson(json, "employmentType");
                var seniority = extractJson(json, "seniorityLevel");
                var applyUrl = extractJson(json, "applyUrl");
                var description = extractJson(json, "description");

                var sb = new StringBuilder();
                // The title line is written even when the field is missing; the other fields are
                // skipped when blank.
                sb.append("**").append(title).append("**\n\n");
                if (!company.isBlank()) sb.append("Company: ").append(company).append("\n");
                if (!location.isBlank()) sb.append("Location: ").append(location).append("\n");
                if (!empType.isBlank()) sb.append("Type: ").append(empType).append("\n");
                if (!seniority.isBlank()) sb.append("Level: ").append(seniority).append("\n");
                if (!applyUrl.isBlank()) sb.append("Apply: ").append(applyUrl).append("\n");
                // The view link uses the normalized id, so a pasted link is echoed back in its
                // canonical form.
                sb.append("URL: https://linkedin.com/jobs/view/").append(jobId).append("\n");

                if (!description.isBlank()) {
                    // Unescape and truncate
                    var desc = description.replace("\\n", "\n").replace("\\\"", "\"");
                    if (desc.length() > 1000) desc = desc.substring(0, 1000) + "\n\n[truncated]";
                    sb.append("\n**Description:**\n").append(desc).append("\n");
                }

                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get job details: " + e.getMessage());
            }
        }
    }

    /**
     * Makes up to two calls in a fixed order: a GET for the job's title, company and applyUrl,
     * then, only if the job is not external, a POST to easyApply. An external job returns before
     * any application is sent.
     */
    private class ApplyJobTool implements McpTool {
        @Override public String name() { return "linkedin.apply_job"; }
        @Override public String description() { return "Apply to a LinkedIn job posting. Submits your profile as an application. Some jobs use LinkedIn Easy Apply, others redirect to the company's site. You can include a cover message with your application."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("job_id", "string", "LinkedIn job ID to apply to", true),
                new ParameterDef("cover_message", "string", "Cover letter or message to include with your application (optional)", false),
                new ParameterDef("phone", "string", "Contact phone number (optional, some jobs require it)", false),
                new ParameterDef("resume_url", "string", "URL to a PDF resume (optional, uses LinkedIn profile by default)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            var jobId = String.valueOf(params.get("job_id"));
            if (jobId.isBlank() || "null".equals(jobId)) return ToolResult.fail("job_id is required");

            // Extract job ID from URL if needed
            if (jobId.contains("linkedin.com")) {
                var urlMatcher = java.util.regex.Pattern.compile("view/(\\d+)").matcher(jobId);
                if (urlMatcher.find()) jobId = urlMatcher.group(1);
            }

            var coverMessage = params.containsKey("cover_message") ? String.valueOf(params.get("cover_message")) : "";
            var phone = params.containsKey("phone") ? String.valueOf(params.get("phone")) : "";
            var resumeUrl = params.containsKey("resume_url") ? String.valueOf(params.get("resume_url")) : "";

            try {
                // First check if job accepts Easy Apply
                var jobJson = apiGet(REST_API + "/jobs/" + jobId + "?fields=title,companyName,applyUrl");
                var title = extractJson(jobJson, "title");
                var company = extractJson(jobJson, "companyName");
                var applyUrl = extractJson(jobJson, "applyUrl");

                // An applyUrl off the LinkedIn domain counts as an external application, and the
                // link is returned. A missing applyUrl, or one on the LinkedIn domain, continues
                // to the Easy Apply POST.
                if (!applyUrl.isBlank() && !applyUrl.contains("linkedin.com")) {
                    return ToolResult.ok("**" + title + "** at **" + company + "** uses external application.\n\n"
                        + "Apply here: " + applyUrl + "\n\n"
                        + "This job doesn't support LinkedIn Easy Apply. You'll need to apply on the company's website.");
                }

                // Submit Easy Apply via LinkedIn API
                var body = new StringBuilder();
                // jobId is written first and is always present, so each optional field below opens
                // with a comma.
                body.append("{\"jobId\":\"").append(esc(jobId)).append("\"");
                if (!coverMessage.isBlank() && !"null".equals(coverMessage))
                    body.append(",\"coverLetter\":\"").append(esc(coverMessage)).append("\"");
                if (!phone.isBlank() && !"null".equals(phone))
                    body.append(",\"phoneNumber\":\"").append(esc(phone)).append("\"");
                if (!resumeUrl.isBlank() && !"null".equals(resumeUrl))
                    body.append(",\"resumeUrl\":\"").append(esc(resumeUrl)).append("\"");
                body.append("}");

                // The id that apiPost returns is ignored. Success here means only that the POST
                // returned a status below 400.
                apiPost(REST_API + "/easyApply", body.toString());

                log.info("linkedin.apply_job: {} at {}", title, company);
                // The cover-message note is added only when a real message was sent, using the
                // same blank-or-"null" test as the body.
                return ToolResult.ok("Application submitted for **" + title + "** at **" + company + "**.\n\n"
                    + "Your LinkedIn profile was sent as your application."
                    + (coverMessage.isBlank() || "null".equals(coverMessage) ? "" : "\nCover message included.")
                    + "\n\nYou can track your applications in LinkedIn \u2192 Jobs \u2192 My Jobs.");

            } catch (Exception e) {
                return ToolResult.fail("Failed to apply: " + e.getMessage());
            }
        }
    }

    // ── Deletion (propose/confirm pattern) ──

    private class RequestDeleteTool implements McpTool {
        /**
         * Makes no API call: it only formats the proposed URNs and reason for the user to confirm.
         * Nothing is stored for the delete tool to check later.
         */
        @Override public String name() { return "linkedin.request_delete"; }
        @Override public String description() { return "PROPOSE LinkedIn posts for deletion. Does NOT delete. Wait for explicit user confirmation before calling linkedin.delete_post."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("post_urns", "string", "Comma-separated post URNs", true),
                new ParameterDef("reason", "string", "Reason for deletion", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            var urnsStr = String.valueOf(params.get("post_urns"));
            var reason = String.valueOf(params.getOrDefault("reason", ""));
            if (urnsStr.isBlank() || "null".equals(urnsStr)) return ToolResult.fail("post_urns is required");

            // Splits on commas, and each entry is trimmed when printed. "a, b" lists two URNs,
            // "a,,b" lists three (one empty), and a trailing comma adds nothing, because split
            // drops trailing empty strings.
            var urns = urnsStr.split(",");
            var sb = new StringBuilder();
            // The count comes from the split array, so blank middle entries are counted too.
            sb.append("**Proposed for deletion** (").append(urns.length).append(" posts):\n\n");
            for (var urn : urns) {
                sb.append("- \ud83d\udcbc URN: `").append(urn.trim()).append("`\n");
            }
            // getOrDefault yields "null" when reason is present with a null value, so both that
            // and blank suppress the Reason line.
            if (!reason.isBlank() && !"null".equals(reason))
                sb.append("\n**Reason**: ").append(reason).append("\n");
            sb.append("\n\u26a0\ufe0f **Please confirm**: Delete these LinkedIn posts?");
            return ToolResult.ok(sb.toString());
        }
    }

    /**
     * Deletes right away whenever it gets a non-blank URN. Confirmation is left to the caller, and
     * nothing here checks that request_delete was called first.
     */
    private class DeletePostTool implements McpTool {
        @Override public String name() { return "linkedin.delete_post"; }
        @Override public String description() { return "Permanently delete a LinkedIn post. ONLY after user confirmed."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("post_urn", "string", "Post URN to delete", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String postUrn = String.valueOf(params.get("post_urn"));
            if (postUrn.isBlank() || "null".equals(postUrn)) return ToolResult.fail("post_urn is required");

            try {
                var encoded = java.net.URLEncoder.encode(postUrn, java.nio.charset.StandardCharsets.UTF_8);
                // Encodes the URN into the v2 ugcPosts path, as in get_post, and relies on
                // apiDelete to throw for any status of 400 or above.
                apiDelete(API_BASE + "/ugcPosts/" + encoded);
                log.info("linkedin.delete_post: {}", postUrn);
                return ToolResult.ok("Post `" + postUrn + "` deleted.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to delete: " + e.getMessage());
            }
        }
    }
}
