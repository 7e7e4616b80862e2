/*
 * Reads public Twitch data (users, live streams, videos, clips) from the Helix API using an app
 * access token obtained with the client-credentials grant. initialize validates and trims the two
 * credentials, builds the HttpClient, then fetches a token at once so bad credentials throw there.
 * Each tool builds a query string, gets a request builder from req (which attaches the cached or
 * refreshed token and the Client-Id header), and sends it through exec, which throws on any status
 * of 400 or above. The body is parsed into a map and re-serialised by okJson, and every exception
 * becomes a failed ToolResult through fail. All tools share the token, its expiry and the client;
 * getToken is synchronized, so concurrent tool calls run at most one refresh at a time.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Twitch plugin backed by the Helix API.
 *
 * <p>Twitch uses an **app access token** flow that's closer to server-to-server than user OAuth:
 * you POST {@code client_id} + {@code client_secret} to
 * {@code id.twitch.tv/oauth2/token} and get back a token. Every Helix
 * call sends {@code Authorization: Bearer <token>} + {@code Client-Id: <id>}.
 *
 * <p>Config fields: {@code clientId} (required), {@code clientSecret}
 * (required, password). No callback URL — no user OAuth dance.
 *
 * <p>Tools: {@code twitch.get_users}, {@code twitch.get_streams},
 * {@code twitch.get_videos}, {@code twitch.get_clips}.
 */
public class TwitchPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TwitchPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used twice: as the connect timeout when the client is built and as the per-request timeout
     * on every token and Helix call.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_HELIX = "https://api.twitch.tv/helix";
    private static final String DEFAULT_AUTH = "https://id.twitch.tv/oauth2/token";

    /** Helix base URL; subclasses may override it. */
    protected String helixBase() { return DEFAULT_HELIX; }
    /** Token endpoint URL; subclasses may override it. */
    protected String authUrl() { return DEFAULT_AUTH; }

    /**
     * Null until initialize builds it and again after shutdown; isConnected reports only this
     * field.
     */
    private HttpClient client;
    private String clientId;
    private String clientSecret;
    /**
     * Cached bearer token. getToken reads and replaces it inside its lock, and shutdown clears it.
     */
    private final AtomicReference<String> token = new AtomicReference<>();
    /**
     * Expiry in epoch seconds. The starting 0 means the first getToken call always fetches a
     * token.
     */
    private volatile long tokenExpiry = 0;

    @Override public String pluginId()    { return "twitch"; }
    @Override public String displayName() { return "Twitch"; }
    @Override public String description() {
        return "Read live streams, user profiles, videos, clips on the "
             + "Twitch Helix API. Uses app-access-token auth — no user "
             + "OAuth flow.";
    }
    /**
     * Turns true as soon as the client is built, so it stays true even if the token fetch in
     * initialize then throws.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("clientId", "Client ID",
                        "dev.twitch.tv → Applications → Your app → Client ID",
                        "https://dev.twitch.tv/console/apps"),
                new ConfigField("clientSecret", "Client Secret", "password",
                        true,
                        "dev.twitch.tv → Your app → New Secret",
                        "https://dev.twitch.tv/console/apps")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String id = config.get("clientId");
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("clientId is required");
        }
        // Trimmed before storage, so stray spaces pasted into the form never reach the token
        // endpoint or the Client-Id header.
        this.clientId = id.trim();
        String sec = config.get("clientSecret");
        if (sec == null || sec.trim().isEmpty()) {
            throw new IllegalArgumentException("clientSecret is required");
        }
        this.clientSecret = sec.trim();
        // Built before getToken is called, because getToken sends its request through this client.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // Fetch a token now so a bad secret fails during initialisation.
        getToken();
        log.info("Twitch plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new GetUsers(), new GetStreams(), new GetVideos(), new GetClips());
    }

    @Override
    public void shutdown() {
        client = null;
        clientSecret = null;
        // Only the token is cleared, not tokenExpiry. With the token null, the reuse check in
        // getToken fails whatever the stored expiry is.
        token.set(null);
    }

    // ── Token + request helpers ──

    private synchronized String getToken() throws Exception {
        // Converted to seconds so it can be compared directly with tokenExpiry, which is built
        // from expires_in seconds.
        long now = System.currentTimeMillis() / 1000;
        String t = token.get();
        // Reuses the token until 60 seconds before it expires. Example: a token fetched at
        // now=1000 with expires_in 3600 gets expiry 4600 and is reused while now is below 4540.
        if (t != null && now < tokenExpiry - 60) return t;
        // Both credentials are form-encoded so characters such as '&', '=' or '+' in them can't
        // split or corrupt the form fields.
        String form = "client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                + "&grant_type=client_credentials";
        HttpRequest r = HttpRequest.newBuilder(URI.create(authUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // The response body goes into the message, so the tool-level fail() passes the
            // endpoint's own error text back to the caller.
            throw new RuntimeException("Twitch token: HTTP " + res.statusCode() + " " + res.body());
        }
        Map<String, Object> body = MAPPER.readValue(res.body(), Map.class);
        String at = asString(body.get("access_token"));
        // A missing access_token becomes "" through asString, which is rejected here rather than
        // cached as an empty token.
        if (at.isEmpty()) throw new RuntimeException("no access_token: " + res.body());
        // Falls back to 3600 seconds when expires_in is missing or not numeric.
        int expires = body.get("expires_in") instanceof Number n ? n.intValue() : 3600;
        token.set(at);
        // Both the token and its expiry are set inside the synchronized method, so a concurrent
        // caller never sees the new token with the old expiry.
        tokenExpiry = now + expires;
        return at;
    }

    /**
     * Returns a builder, not a request, so each caller picks the HTTP method. Calling getToken
     * here means an expiring token is refreshed as part of building any tool request.
     */
    private HttpRequest.Builder req(String path) throws Exception {
        return HttpRequest.newBuilder(URI.create(helixBase() + path))
                .header("Authorization", "Bearer " + getToken())
                .header("Client-Id", clientId)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    private String exec(HttpRequest r) throws Exception {
        // Success returns the raw text. Parsing is left to the caller.
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Twitch HTTP " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    // ── Helpers ──

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    private static String enc(String s) {
        // Form encoding, so a space becomes '+' and non-ASCII characters become UTF-8 percent
        // escapes.
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }
    private static Map<String, Object> json(String body) throws Exception {
        // Expects a JSON object at the top level. Any other shape throws, and the tool turns that
        // into a failed result.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }
    private static McpTool.ToolResult okJson(Object p) {
        // A serialisation error becomes a failed result prefixed "JSON:" instead of propagating.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        // Some exceptions carry no message, so the simple class name is used instead of the text
        // "null".
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // ── Tool implementations ──

    final class GetUsers implements McpTool {
        @Override public String name() { return "twitch.get_users"; }
        @Override public String description() {
            return "Look up users by login (handle) or id. Returns display_name, "
                 + "profile_image_url, broadcaster_type, …";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("logins", "array", "Array of login handles (max 100)", false),
                    new ParameterDef("ids",    "array", "Array of user ids", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            @SuppressWarnings("unchecked")
            List<String> logins = params.get("logins") instanceof List<?> l
                    ? (List<String>) l : List.of();
            // Elements of any type are accepted and stringified. A non-list value counts as empty.
            List<?> ids = params.get("ids") instanceof List<?> idList ? idList : List.of();
            // Fails without any HTTP call when neither filter is given.
            if (logins.isEmpty() && ids.isEmpty()) return ToolResult.fail("pass logins or ids");
            StringBuilder q = new StringBuilder("?");
            for (String lg : logins) q.append("login=").append(enc(lg)).append('&');
            // Each value becomes its own repeated parameter. Example: logins ["a","b"] and ids [7]
            // give "?login=a&login=b&id=7&", and the trailing '&' is dropped below.
            for (Object id : ids) q.append("id=").append(enc(String.valueOf(id))).append('&');
            try {
                // Drop the trailing '&'.
                return TwitchPlugin.okJson(json(exec(req("/users" + q.substring(0, q.length() - 1))
                        .GET().build())));
            } catch (Exception e) { return TwitchPlugin.fail(e); }
        }
    }

    final class GetStreams implements McpTool {
        @Override public String name() { return "twitch.get_streams"; }
        @Override public String description() {
            return "Get live streams. Filter by user_login / game_id / language.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("user_logins", "array", "Up to 100 login handles", false),
                    new ParameterDef("game_id", "string", "Game id", false),
                    new ParameterDef("first", "integer", "1..100 (default 20)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Clamped to 1..100: 0 becomes 1, 250 becomes 100, and a non-numeric value such as the
            // string "5" falls back to 20.
            int first = params.get("first") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 100)) : 20;
            // first is always present, so every later parameter can start with '&'.
            StringBuilder q = new StringBuilder("?first=" + first);
            // A non-list value is ignored. Each element is stringified and added as a separate
            // user_login.
            if (params.get("user_logins") instanceof List<?> l)
                for (Object u : l) q.append("&user_login=").append(enc(String.valueOf(u)));
            // A missing or empty game_id adds no filter.
            if (!asString(params.get("game_id")).isEmpty())
                q.append("&game_id=").append(enc(asString(params.get("game_id"))));
            try {
                return TwitchPlugin.okJson(json(exec(req("/streams" + q).GET().build())));
            } catch (Exception e) { return TwitchPlugin.fail(e); }
        }
    }

    final class GetVideos implements McpTool {
        @Override public String name() { return "twitch.get_videos"; }
        @Override public String description() { return "List a user's videos (archive, highlights, uploads)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("user_id", "string", "User id (broadcaster)", true),
                    new ParameterDef("first", "integer", "1..100 (default 20)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A numeric id is accepted too, since asString stringifies any value.
            String id = asString(params.get("user_id"));
            if (id.isEmpty()) return ToolResult.fail("user_id is required");
            // Same 1..100 clamp with a default of 20 as in GetStreams.
            int first = params.get("first") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 100)) : 20;
            try {
                return TwitchPlugin.okJson(json(exec(req("/videos?user_id=" + enc(id) + "&first=" + first)
                        .GET().build())));
            } catch (Exception e) { return TwitchPlugin.fail(e); }
        }
    }

    final class GetClips implements McpTool {
        @Override public String name() { return "twitch.get_clips"; }
        @Override public String description() { return "List clips from a broadcaster id. Supports started_at / ended_at windowing."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("broadcaster_id", "string", "Broadcaster user id", true),
                    new ParameterDef("first", "integer", "1..100 (default 20)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("broadcaster_id"));
            if (id.isEmpty()) return ToolResult.fail("broadcaster_id is required");
            // Same clamp as the other tools. No time-window parameters are read, only
            // broadcaster_id and first.
            int first = params.get("first") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 100)) : 20;
            try {
                return TwitchPlugin.okJson(json(exec(req("/clips?broadcaster_id=" + enc(id) + "&first=" + first)
                        .GET().build())));
            } catch (Exception e) { return TwitchPlugin.fail(e); }
        }
    }
}
