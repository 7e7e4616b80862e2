/*
 * Connects an MCP host to the Twitter API v2 and offers eight tools for posting, reading,
 * searching and deleting tweets. initialize must run first. It builds the shared HttpClient,
 * stores the configured user ID, and creates an OAuthTokenSource that either holds a fixed token
 * or refreshes through refreshAccessToken. Each tool checks its parameters, builds a path or a
 * hand-written JSON body, and calls apiGet, apiPost or apiDelete. Those helpers read the current
 * token on every request and throw on any status of 400 or above. Responses are never parsed into
 * objects: fields are pulled out with regular expressions, and every tool turns exceptions into a
 * failed ToolResult.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin for Twitter / X — post tweets, search, analytics.
 *
 * <h3>Auth modes (pick one)</h3>
 * <ul>
 *   <li><strong>Simple OAuth2 Bearer token</strong> — paste a Bearer token
 *       + user ID. The token is used as-is, without refresh.</li>
 *   <li><strong>Self-refreshing user-context OAuth2</strong> — paste Bearer +
 *       User ID + Refresh Token + Client ID (+ optional Client Secret if
 *       confidential client). The plugin refreshes the access token automatically
 *       via {@link OAuthTokenSource}, using Twitter's OAuth2 token endpoint.</li>
 * </ul>
 *
 * <h3>Safety</h3>
 * <ul>
 *   <li>Deletions are split in two: {@code request_delete} only proposes and
 *       shows the tweets, {@code delete_tweet} actually deletes.</li>
 *   <li>Posting tweets or replies is <em>not</em> gated.</li>
 * </ul>
 *
 * <h3>Implementation note</h3>
 * Every HTTP call reads the current token via {@code tokens.token()}, so the
 * plugin doesn't notice auto-refresh at all.
 */
public final class TwitterPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TwitterPlugin.class);
    /**
     * Serves both as the client's connect timeout and as the per-request timeout of every call,
     * the token refresh included.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * apiPost and apiDelete always put this in front of the path; apiGet does so unless the path
     * already starts with "http".
     */
    private static final String API_BASE = "https://api.twitter.com/2";
    private static final String OAUTH_TOKEN_URL = "https://api.twitter.com/2/oauth2/token";
    /** 5-minute refresh margin handed to the token source. */
    private static final long REFRESH_SKEW_MS = 5 * 60 * 1000;

    /**
     * Null until initialize has run and again after shutdown; isConnected checks it together with
     * tokens.
     */
    private HttpClient client;
    /**
     * Supplies the access token read by every API helper: a static token in simple mode, a
     * refreshing source otherwise.
     */
    private OAuthTokenSource tokens;
    /**
     * Configured numeric user ID, possibly empty; get_profile and get_timeline fall back to it
     * when no account is given.
     */
    private String userId;

    @Override
    public String pluginId() { return "twitter"; }

    @Override
    public String displayName() { return "Twitter / X"; }

    @Override
    public String description() {
        return "Post tweets and threads, search content, view analytics on Twitter/X. " +
               "Agents can automate posting, monitor conversations, and track engagement.";
    }

    @Override
    public boolean isConnected() { return client != null && tokens != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // refreshToken and clientId together switch initialize into auto-refresh mode,
        // clientSecret is only used for Basic auth on refresh, and expiresInSeconds only matters
        // in that mode.
        return List.of(
            ConfigField.password("bearerToken",
                "Twitter API v2 Bearer Token (from developer.twitter.com)",
                "https://developer.twitter.com/en/portal/dashboard"),
            ConfigField.text("userId",
                "Your Twitter User ID (numeric)",
                "Find at tweeterid.com",
                "https://tweeterid.com/"),
            ConfigField.password("refreshToken",
                "OAuth2 Refresh Token (optional — enables auto-refresh of the user-context token)"),
            ConfigField.text("clientId",
                "OAuth2 Client ID (required for auto-refresh)",
                ""),
            ConfigField.password("clientSecret",
                "OAuth2 Client Secret (for confidential clients)"),
            ConfigField.text("expiresInSeconds",
                "Access-token lifetime in seconds (optional, default 7200 = 2h)",
                "7200")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys default to "", so the blank checks below treat absent and empty values the
        // same way.
        String bearerToken = config.getOrDefault("bearerToken", "");
        // userId is stored before the token check, so it is set even when initialize throws.
        userId = config.getOrDefault("userId", "");
        if (bearerToken.isBlank()) {
            throw new IllegalArgumentException("Twitter requires a Bearer Token. Get one at developer.twitter.com.");
        }
        // The client is only built once the token is known to be present; Redirect.NORMAL follows
        // redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL).build();

        String refreshToken = config.getOrDefault("refreshToken", "");
        String clientId = config.getOrDefault("clientId", "");
        String clientSecret = config.getOrDefault("clientSecret", "");

        // Refreshing needs both a refresh token and a client ID; if either is blank the pasted
        // token is used as-is, even when a client secret was given.
        if (refreshToken.isBlank() || clientId.isBlank()) {
            // Simple Bearer token mode — no refresh.
            this.tokens = OAuthTokenSource.staticToken(bearerToken);
            log.info("Twitter plugin initialized (userId: {}, static token)", userId.isBlank() ? "not set" : userId);
            return;
        }
        // The lifetime of the pasted token is counted from now, because its real issue time is
        // unknown; a missing or non-numeric value gives 7200, so expiry is now plus 7,200,000 ms.
        long ttl = parseLong(config.get("expiresInSeconds"), 7200L);
        var initial = new OAuthTokenSource.Token(
            bearerToken,
            System.currentTimeMillis() + ttl * 1000L,
            refreshToken);
        // The lambda captures clientId and clientSecret, so the token source only has to pass in
        // the current refresh token; REFRESH_SKEW_MS (300,000 ms) is handed over as the margin.
        this.tokens = new OAuthTokenSource(
            initial,
            rt -> refreshAccessToken(clientId, clientSecret, rt),
            REFRESH_SKEW_MS);
        log.info("Twitter plugin initialized (userId: {}, auto-refresh enabled)",
                 userId.isBlank() ? "not set" : userId);
    }

    /** OAuth2 refresh_token grant against Twitter's token endpoint. */
    private OAuthTokenSource.Token refreshAccessToken(String clientId, String clientSecret, String refreshToken)
            throws Exception {
        // Values are URL-encoded because they go into a form body; client_id is sent here even
        // when the Basic header below also carries it.
        String form = "grant_type=refresh_token"
                + "&refresh_token=" + url(refreshToken)
                + "&client_id=" + url(clientId);

        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(OAUTH_TOKEN_URL))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(form));

        // Only a non-blank secret adds the header, whose value is Base64 of
        // "clientId:clientSecret" in UTF-8; public clients rely on client_id in the form alone.
        if (clientSecret != null && !clientSecret.isBlank()) {
            String basic = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
            b.header("Authorization", "Basic " + basic);
        }

        HttpResponse<String> res = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // A 4xx or 5xx status aborts with the response body in the message, so the token source
        // gets an exception instead of a token.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Twitter token refresh failed " + res.statusCode() + ": " + res.body());
        }
        var body = res.body();
        String access = extractJson(body, "access_token");
        // extractJson returns "" for a missing field, which is rejected here rather than stored as
        // an empty token.
        if (access.isEmpty()) throw new RuntimeException("Twitter token refresh returned no access_token");
        // When the endpoint sends a new refresh token it replaces the old one for the next
        // refresh; otherwise the token that was just used is kept.
        String rotated = extractJson(body, "refresh_token");
        // An unquoted number is picked up by extractJson's unquoted branch; for example 7200 gives
        // an expiry 7,200,000 ms from now, and an absent or non-numeric value also falls back to
        // 7200.
        long expiresIn = parseLong(extractJson(body, "expires_in"), 7200L);
        return new OAuthTokenSource.Token(
            access,
            System.currentTimeMillis() + expiresIn * 1000L,
            rotated.isEmpty() ? refreshToken : rotated);
    }

    /**
     * Uses form encoding, so a space becomes "+" and reserved characters become percent escapes.
     */
    private static String url(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * The input is trimmed before parsing, so " 3600 " reads as 3600; null, blank or non-numeric
     * input all give the fallback rather than an exception.
     */
    private static long parseLong(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    @Override
    public List<McpTool> getTools() {
        // New tool instances are made on each call; they are inner classes that read client,
        // tokens and userId from this plugin when they execute.
        return List.of(
            new PostTweetTool(),
            new PostThreadTool(),
            new GetTweetTool(),
            new SearchTool(),
            new GetProfileTool(),
            new GetTimelineTool(),
            new RequestDeleteTool(),
            new DeleteTweetTool()
        );
    }

    @Override
    public void shutdown() { client = null; tokens = null; log.info("Twitter plugin shut down"); }

    // ── Twitter API v2 helpers ────────────────────────────────────────

    private String apiGet(String path) throws Exception {
        // A full URL is used unchanged; any other path is appended to API_BASE and so must start
        // with "/".
        String url = path.startsWith("http") ? path : API_BASE + path;
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + tokens.token())
                .timeout(TIMEOUT).GET().build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or higher becomes a RuntimeException carrying the status and raw body;
        // each tool catches it and returns it as its failure message.
        if (response.statusCode() >= 400)
            throw new RuntimeException("Twitter API error " + response.statusCode() + ": " + response.body());
        return response.body();
    }

    /**
     * jsonBody is sent exactly as given, so callers build the JSON by hand and pass user text
     * through esc.
     */
    private String apiPost(String path, String jsonBody) throws Exception {
        String url = API_BASE + path;
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + tokens.token())
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400)
            throw new RuntimeException("Twitter API error " + response.statusCode() + ": " + response.body());
        return response.body();
    }

    /**
     * The body is read only for the error message; a successful delete returns nothing to the
     * caller.
     */
    private void apiDelete(String path) throws Exception {
        String url = API_BASE + path;
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + tokens.token())
                .timeout(TIMEOUT).DELETE().build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400)
            throw new RuntimeException("Twitter API delete error " + response.statusCode() + ": " + response.body());
    }

    /**
     * Backslashes are doubled first, so the backslashes added by the later replacements are not
     * doubled again; for example a"b becomes a\"b, and a line break becomes the two characters \n.
     */
    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * group(1) is the raw content between the quotes with its escape sequences still in place,
     * which is why callers turn the two-character \n back into a line break themselves.
     */
    private static String extractJsonString(String json, String field) {
        // Captures a whole quoted string value, spaces and escaped quotes included.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String extractJson(String json, String field) {
        // Returns the first match anywhere in the document, not the value of a specific object, so
        // a field name that occurs more than once yields the earliest one. A quoted value runs to
        // its closing quote; an unquoted value stops at the first whitespace, comma or closing
        // brace, and a missing field gives "" rather than null.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}]+))").matcher(json);
        // group(1) is filled for a quoted value and group(2) for an unquoted one; only one of them
        // takes part in a given match.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    // ── Tools ─────────────────────────────────────────────────────────

    private class PostTweetTool implements McpTool {
        @Override public String name() { return "twitter.post_tweet"; }
        @Override public String description() {
            return "Post a tweet on Twitter/X. Max 280 characters. Include hashtags and mentions in the text. " +
                   "Can reply to an existing tweet by providing reply_to_id.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("text", "string", "Tweet text (max 280 chars)", true),
                new ParameterDef("reply_to_id", "string", "Tweet ID to reply to (optional, for conversations)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing or null parameter into the string "null", which the
            // next check treats as absent.
            String text = String.valueOf(params.get("text"));
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");
            // Length is counted in Java chars (UTF-16 units); for example a 281-char text fails
            // with "(281)" before any request is sent.
            if (text.length() > 280) return ToolResult.fail("Tweet exceeds 280 characters (" + text.length() + ")");
            try {
                var body = new StringBuilder("{\"text\":\"" + esc(text) + "\"");
                // The reply object is added only when reply_to_id is present and neither blank nor
                // "null"; otherwise the post is a standalone tweet.
                if (params.containsKey("reply_to_id")) {
                    String replyTo = String.valueOf(params.get("reply_to_id"));
                    if (!replyTo.isBlank() && !"null".equals(replyTo))
                        body.append(",\"reply\":{\"in_reply_to_tweet_id\":\"").append(esc(replyTo)).append("\"}");
                }
                body.append("}");
                String json = apiPost("/tweets", body.toString());
                // Takes the first "id" field anywhere in the response as the new tweet's ID.
                String tweetId = extractJson(json, "id");
                log.info("twitter.post_tweet: id={}", tweetId);
                return ToolResult.ok("Tweet posted.\nURL: https://twitter.com/i/status/" + tweetId);
            } catch (Exception e) { return ToolResult.fail("Failed to post tweet: " + e.getMessage()); }
        }
    }

    private class PostThreadTool implements McpTool {
        @Override public String name() { return "twitter.post_thread"; }
        @Override public String description() {
            return "Post a thread (multiple connected tweets). Provide tweets separated by '---'. " +
                   "Each tweet max 280 chars. Tweets are posted sequentially as replies.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("tweets", "string",
                "Thread content: multiple tweets separated by '---'. Each max 280 chars.", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String tweetsStr = String.valueOf(params.get("tweets"));
            if (tweetsStr.isBlank() || "null".equals(tweetsStr)) return ToolResult.fail("tweets is required");
            // split treats "---" as a regex, and since it has no special characters it matches the
            // literal dashes; whitespace around each part is trimmed below.
            String[] parts = tweetsStr.split("---");
            // This counts raw parts before blank ones are skipped, so fewer tweets than
            // parts.length may actually be posted.
            if (parts.length < 2) return ToolResult.fail("A thread needs at least 2 tweets separated by '---'");
            try {
                // Holds the ID of the last tweet posted; each later tweet replies to it, and that
                // is what chains the thread.
                String previousId = null;
                var posted = new java.util.ArrayList<String>();
                for (int i = 0; i < parts.length; i++) {
                    String text = parts[i].trim();
                    // Empty segments, such as the middle one in "a------b", are skipped without
                    // breaking the reply chain.
                    if (text.isBlank()) continue;
                    // Long parts are cut rather than rejected: 277 chars plus "..." makes exactly
                    // 280, so a 300-char part loses its last 23 chars.
                    if (text.length() > 280) text = text.substring(0, 277) + "...";
                    var body = new StringBuilder("{\"text\":\"" + esc(text) + "\"");
                    if (previousId != null)
                        body.append(",\"reply\":{\"in_reply_to_tweet_id\":\"").append(previousId).append("\"}");
                    body.append("}");
                    // Tweets go out one at a time in order; if one request throws, the loop ends
                    // and the tweets already posted stay up.
                    String json = apiPost("/tweets", body.toString());
                    String tweetId = extractJson(json, "id");
                    previousId = tweetId;
                    posted.add(tweetId);
                }
                log.info("twitter.post_thread: {} tweets posted", posted.size());
                // Only the first tweet's link is returned; posted.size() counts the tweets
                // actually sent.
                return ToolResult.ok("Thread posted (" + posted.size() + " tweets).\nFirst tweet: https://twitter.com/i/status/" + posted.get(0));
            } catch (Exception e) { return ToolResult.fail("Failed to post thread: " + e.getMessage()); }
        }
    }

    private class GetTweetTool implements McpTool {
        @Override public String name() { return "twitter.get_tweet"; }
        @Override public String description() { return "Get details and engagement metrics for a specific tweet."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("tweet_id", "string", "Tweet ID", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String tweetId = String.valueOf(params.get("tweet_id"));
            if (tweetId.isBlank() || "null".equals(tweetId)) return ToolResult.fail("tweet_id is required");
            try {
                // expansions=author_id adds the author object to the response, which is where name
                // and username come from.
                String json = apiGet("/tweets/" + tweetId +
                    "?tweet.fields=created_at,public_metrics,text,author_id&expansions=author_id&user.fields=name,username");
                // Text uses extractJsonString because it may hold quotes and spaces; the other
                // fields use extractJson, which takes the first occurrence of each key in the
                // response.
                String text = extractJsonString(json, "text");
                String likes = extractJson(json, "like_count");
                String retweets = extractJson(json, "retweet_count");
                String replies = extractJson(json, "reply_count");
                String impressions = extractJson(json, "impression_count");
                String createdAt = extractJson(json, "created_at");
                String authorName = extractJson(json, "name");
                String authorUsername = extractJson(json, "username");

                var sb = new StringBuilder();
                if (!authorName.isBlank()) sb.append("**").append(authorName).append("** (@").append(authorUsername).append(")\n");
                if (!createdAt.isBlank()) sb.append("Posted: ").append(createdAt).append("\n\n");
                // Only the \n escape is turned back into a line break; other escape sequences are
                // shown as written.
                if (!text.isBlank()) sb.append(text.replace("\\n", "\n")).append("\n\n");
                // Each metric appears only if found; for example likes 5, retweets 2, replies 1
                // and impressions 90 give "Likes: 5 | Retweets: 2 | Replies: 1 | Impressions: 90".
                if (!likes.isBlank()) sb.append("Likes: ").append(likes).append(" | ");
                if (!retweets.isBlank()) sb.append("Retweets: ").append(retweets).append(" | ");
                if (!replies.isBlank()) sb.append("Replies: ").append(replies);
                if (!impressions.isBlank()) sb.append(" | Impressions: ").append(impressions);
                sb.append("\nURL: https://twitter.com/i/status/").append(tweetId);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to get tweet: " + e.getMessage()); }
        }
    }

    private class SearchTool implements McpTool {
        @Override public String name() { return "twitter.search"; }
        @Override public String description() { return "Search recent tweets by keyword. Returns tweets from the last 7 days."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query", "string", "Search query (supports operators: from:user, #hashtag, @mention)", true),
                new ParameterDef("max_results", "number", "Maximum results (default: 10, max: 100)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = String.valueOf(params.get("query"));
            if (query.isBlank() || "null".equals(query)) return ToolResult.fail("query is required");
            try {
                // Only the upper bound of 100 is applied. A non-Number max_results returns a failure.
                int maxResults = params.containsKey("max_results") ? Math.min(((Number) params.get("max_results")).intValue(), 100) : 10;
                // The query is URL-encoded so that operators such as from:user, #hashtag and
                // @mention keep their characters in the query string.
                String encoded = java.net.URLEncoder.encode(query, java.nio.charset.StandardCharsets.UTF_8);
                String json = apiGet("/tweets/search/recent?query=" + encoded +
                    "&max_results=" + maxResults + "&tweet.fields=created_at,public_metrics,author_id,text&expansions=author_id&user.fields=name,username");
                return formatTweetList(json);
            } catch (Exception e) { return ToolResult.fail("Search failed: " + e.getMessage()); }
        }

        private ToolResult formatTweetList(String json) {
            var sb = new StringBuilder();
            // Each match runs lazily from a numeric "id" to the nearest following "text", so
            // successive finds pair each ID with the text after it; DOTALL lets a match cross line
            // breaks.
            var tweetPattern = java.util.regex.Pattern.compile(
                "\"id\"\\s*:\\s*\"(\\d+)\".*?\"text\"\\s*:\\s*\"(.*?)\"", java.util.regex.Pattern.DOTALL);
            var m = tweetPattern.matcher(json);
            int count = 0;
            while (m.find()) {
                count++;
                String id = m.group(1);
                // Undoes only the \n and \" escapes, turning line breaks into spaces so each tweet
                // fits on one line.
                String text = m.group(2).replace("\\n", " ").replace("\\\"", "\"");
                // For example a 150-char text is shown as its first 120 chars followed by "...".
                if (text.length() > 120) text = text.substring(0, 120) + "...";
                sb.append(count).append(". ").append(text).append("\n");
                sb.append("   https://twitter.com/i/status/").append(id).append("\n\n");
            }
            if (count == 0) return ToolResult.ok("No tweets found.");
            return ToolResult.ok(count + " tweet(s) found:\n\n" + sb);
        }
    }

    private class GetProfileTool implements McpTool {
        @Override public String name() { return "twitter.get_profile"; }
        @Override public String description() { return "Get a Twitter/X user profile: name, bio, follower/following counts, tweet count."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("username", "string", "Twitter username (without @). Leave empty for authenticated user.", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // An absent key gives "", while a present null becomes "null"; both lead to the
            // configured-user branch.
            String username = params.containsKey("username") ? String.valueOf(params.get("username")) : "";
            try {
                String json;
                // With no username the configured userId is used; if that is empty too, the tool
                // fails without calling the API.
                if (username.isBlank() || "null".equals(username)) {
                    if (userId.isBlank()) return ToolResult.fail("No username provided and userId not configured.");
                    json = apiGet("/users/" + userId + "?user.fields=name,username,description,public_metrics,profile_image_url,created_at");
                } else {
                    // Looks the user up by handle instead of by ID; both branches request the same
                    // user fields.
                    json = apiGet("/users/by/username/" + username + "?user.fields=name,username,description,public_metrics,profile_image_url,created_at");
                }
                String name = extractJson(json, "name");
                String uname = extractJson(json, "username");
                String bio = extractJson(json, "description");
                String followers = extractJson(json, "followers_count");
                String following = extractJson(json, "following_count");
                String tweetCount = extractJson(json, "tweet_count");
                String createdAt = extractJson(json, "created_at");

                var sb = new StringBuilder();
                // Name and handle are always printed, even when extraction found nothing.
                sb.append("**").append(name).append("** (@").append(uname).append(")\n\n");
                if (!bio.isBlank()) sb.append(bio.replace("\\n", "\n")).append("\n\n");
                if (!followers.isBlank()) sb.append("Followers: ").append(followers).append("\n");
                if (!following.isBlank()) sb.append("Following: ").append(following).append("\n");
                if (!tweetCount.isBlank()) sb.append("Tweets: ").append(tweetCount).append("\n");
                // Keeps the first 10 characters, the date part of a timestamp such as
                // 2020-05-01T12:00:00.000Z.
                if (!createdAt.isBlank()) sb.append("Joined: ").append(createdAt.substring(0, 10)).append("\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to get profile: " + e.getMessage()); }
        }
    }

    private class GetTimelineTool implements McpTool {
        @Override public String name() { return "twitter.get_timeline"; }
        @Override public String description() { return "Get recent tweets from a user's timeline. Useful for reviewing past content before deciding what to post next."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("user_id", "string", "Twitter user ID (numeric). Leave empty for authenticated user.", false),
                new ParameterDef("max_results", "number", "Maximum tweets (default: 10, max: 100)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String uid = params.containsKey("user_id") ? String.valueOf(params.get("user_id")) : "";
            // An empty or "null" user_id falls back to the configured account; if that is empty as
            // well, the next line fails before any request.
            if (uid.isBlank() || "null".equals(uid)) uid = userId;
            if (uid == null || uid.isBlank()) return ToolResult.fail("user_id not provided and not configured.");
            try {
                // Same cap as search: at most 100, no lower bound, and a non-Number value returns a
                // failure.
                int maxResults = params.containsKey("max_results") ? Math.min(((Number) params.get("max_results")).intValue(), 100) : 10;
                String json = apiGet("/users/" + uid + "/tweets?max_results=" + maxResults +
                    "&tweet.fields=created_at,public_metrics,text");
                var sb = new StringBuilder();
                // Each match walks from an id to the next text and then to the next created_at, so
                // the three groups must appear in that order in the response.
                var tweetPattern = java.util.regex.Pattern.compile(
                    "\"id\"\\s*:\\s*\"(\\d+)\".*?\"text\"\\s*:\\s*\"(.*?)\".*?\"created_at\"\\s*:\\s*\"([^\"]+)\"",
                    java.util.regex.Pattern.DOTALL);
                var m = tweetPattern.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    String text = m.group(2).replace("\\n", " ").replace("\\\"", "\"");
                    // Only the date part of the timestamp is kept, for example 2024-03-01 from
                    // 2024-03-01T09:30:00.000Z.
                    String date = m.group(3).substring(0, 10);
                    // Timeline entries are cut at 100 chars, shorter than the 120 used by search.
                    if (text.length() > 100) text = text.substring(0, 100) + "...";
                    sb.append(count).append(". [").append(date).append("] ").append(text).append("\n\n");
                }
                if (count == 0) return ToolResult.ok("No recent tweets found.");
                return ToolResult.ok(count + " recent tweet(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to get timeline: " + e.getMessage()); }
        }
    }

    private class RequestDeleteTool implements McpTool {
        @Override public String name() { return "twitter.request_delete"; }
        @Override public String description() { return "PROPOSE tweets for deletion. Does NOT delete anything. Shows tweet content for user to review. Wait for explicit user confirmation before calling twitter.delete_tweet."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("tweet_ids", "string", "Comma-separated tweet IDs to propose for deletion", true),
                new ParameterDef("reason", "string", "Why these tweets should be deleted", true)
            );
        }
        /**
         * Only reads tweets and never deletes. Each ID is fetched separately, and a failed fetch
         * marks just that ID, so once tweet_ids is given the result is always ok.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String idsStr = String.valueOf(params.get("tweet_ids"));
            // reason is optional: an absent key gives "", and a null value becomes "null", which
            // is suppressed further down.
            String reason = String.valueOf(params.getOrDefault("reason", ""));
            if (idsStr.isBlank() || "null".equals(idsStr)) return ToolResult.fail("tweet_ids is required");
            String[] ids = idsStr.split(",");
            var sb = new StringBuilder();
            // The count covers every comma-separated entry before trimming, so "1,,2" reports 3
            // tweets.
            sb.append("**Proposed for deletion** (").append(ids.length).append(" tweets):\n\n");
            for (String tid : ids) {
                String id = tid.trim();
                try {
                    String json = apiGet("/tweets/" + id + "?tweet.fields=text,created_at");
                    // Text comes from extractJsonString with \n turned into spaces and \" back
                    // into quotes, so each proposal stays on one line.
                    String text = extractJsonString(json, "text").replace("\\n", " ").replace("\\\"", "\"");
                    if (text.length() > 100) text = text.substring(0, 100) + "...";
                    sb.append("- \uD83D\uDC26 **").append(text).append("**\n  ID: `").append(id).append("`\n");
                } catch (Exception e) {
                    sb.append("- \u2753 ID: `").append(id).append("` (could not fetch)\n");
                }
            }
            if (!reason.isBlank() && !"null".equals(reason)) sb.append("\n**Reason**: ").append(reason).append("\n");
            // The closing question asks the user to confirm before twitter.delete_tweet is called.
            sb.append("\n\u26A0\uFE0F **Please confirm**: Do you want me to permanently delete these tweets?");
            return ToolResult.ok(sb.toString());
        }
    }

    private class DeleteTweetTool implements McpTool {
        @Override public String name() { return "twitter.delete_tweet"; }
        @Override public String description() { return "Permanently delete a tweet. ONLY call after user explicitly confirmed via twitter.request_delete."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("tweet_id", "string", "Tweet ID to delete", true));
        }
        /**
         * Deletes one ID per call and does not look at any earlier request_delete result; the two
         * steps are linked only by the tool descriptions.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String tweetId = String.valueOf(params.get("tweet_id"));
            if (tweetId.isBlank() || "null".equals(tweetId)) return ToolResult.fail("tweet_id is required");
            try {
                // Success means any status below 400; on failure the message carries the status
                // and body from apiDelete.
                apiDelete("/tweets/" + tweetId);
                log.info("twitter.delete_tweet: {}", tweetId);
                return ToolResult.ok("Tweet `" + tweetId + "` deleted.");
            } catch (Exception e) { return ToolResult.fail("Failed to delete tweet: " + e.getMessage()); }
        }
    }
}
