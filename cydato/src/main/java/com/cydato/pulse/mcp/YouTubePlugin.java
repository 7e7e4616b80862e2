/*
 * Exposes four MCP tools over the YouTube Data API v3, all authenticated with a bearer access
 * token: one resumable video upload and three read calls. The read calls cover recent uploads, one
 * video's statistics and the token owner's channel statistics. initialize must run first: it
 * rejects a blank token and builds the shared client, and shutdown clears both, after which every
 * tool returns a failed result through its isConnected check. The upload downloads the video bytes
 * from a caller-supplied URL through fetchPublic, which checks each hop's resolved addresses with
 * requirePublicHttpUri, and then opens a resumable session and sends all the bytes in one PUT.
 * Static helpers build the upload metadata and map the privacy hint.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YouTube MCP plugin — video distribution + channel/video analytics for Resonance
 * content research via the YouTube Data API v3.
 *
 * <p>Auth: a Google OAuth2 access token (youtube.upload + youtube.readonly scope)
 * supplied via configuration.
 *
 * <p>Uploads use the "resumable upload" protocol (init session → send bytes);
 * the video file is first fetched from a public URL provided by the caller.
 */
public final class YouTubePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(YouTubePlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Per-request timeout for every API call and for the video download; connection setup has its
     * own 10-second limit.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(120);
    /**
     * fetchPublic lets hop run from 0 through 5, so a fetch makes at most six requests: the
     * original plus five redirects.
     */
    private static final int MAX_REDIRECTS = 5;

    private static final String API = "https://www.googleapis.com/youtube/v3";
    private static final String UPLOAD = "https://www.googleapis.com/upload/youtube/v3";

    /**
     * Null before initialize and after shutdown; each tool calls isConnected first, which checks
     * it before any send.
     */
    private HttpClient client;
    private String accessToken = "";

    @Override public String pluginId() { return "youtube"; }
    @Override public String displayName() { return "YouTube"; }
    @Override public String description() {
        return "Publish videos to YouTube and read channel + video analytics via the YouTube Data API v3, for Resonance content distribution.";
    }
    @Override public boolean isConnected() { return client != null && !accessToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("accessToken",
                        "Google OAuth2 access token (youtube.upload + youtube.readonly scopes)"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Unlike the handle resolver, this plugin fails initialize outright when the token is
        // missing.
        accessToken = config.getOrDefault("accessToken", "").trim();
        if (accessToken.isBlank()) {
            throw new IllegalArgumentException(
                    "YouTube requires a Google OAuth2 access token (youtube.upload scope).");
        }
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("YouTube plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new UploadVideoTool(),
                new ListVideosTool(),
                new GetVideoTool(),
                new GetChannelTool());
    }

    @Override
    public void shutdown() {
        // Clearing both fields makes isConnected false, so later tool calls fail with the
        // not-configured message.
        client = null;
        accessToken = "";
        log.info("YouTube plugin shut down");
    }

    /** Map a loose privacy hint onto YouTube's privacyStatus enum. Default public. */
    static String privacyStatus(String p) {
        // Case and surrounding spaces are ignored, so ' Unlisted ' maps to 'unlisted'; null, blank
        // or unknown values such as 'friends' map to 'public'.
        return switch (p == null ? "" : p.trim().toLowerCase(Locale.ROOT)) {
            case "private" -> "private";
            case "unlisted" -> "unlisted";
            default -> "public";
        };
    }

    /** Build the videos.insert snippet+status JSON body. */
    static String videoResourceJson(String title, String description, String tagsCsv,
                                    String privacy, String categoryId) {
        ObjectNode root = MAPPER.createObjectNode();
        ObjectNode snippet = root.putObject("snippet");
        // The title is always present and is empty when null; description and tags are left out
        // when blank.
        snippet.put("title", title == null ? "" : title);
        if (description != null && !description.isBlank()) snippet.put("description", description);
        if (tagsCsv != null && !tagsCsv.isBlank()) {
            ArrayNode tags = snippet.putArray("tags");
            // Empty entries are dropped, so 'news, ,tech,' yields the tags news and tech.
            for (String t : tagsCsv.split(",")) {
                String trimmed = t.trim();
                if (!trimmed.isEmpty()) tags.add(trimmed);
            }
        }
        // A null or blank category falls back to "22".
        snippet.put("categoryId", categoryId == null || categoryId.isBlank() ? "22" : categoryId);
        root.putObject("status").put("privacyStatus", privacyStatus(privacy));
        // On a serialisation exception the method returns '{}' rather than throwing, so callers
        // always get a string.
        try { return MAPPER.writeValueAsString(root); } catch (Exception e) { return "{}"; }
    }

    // ── HTTP helper ──

    private HttpResponse<String> apiGet(String url) throws Exception {
        // Every read tool goes through here with the bearer header and the 120-second timeout; the
        // status code is left for the caller to check.
        return client.send(HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .header("Authorization", "Bearer " + accessToken)
                        .timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) {
        // UTF-8 form encoding, so a space becomes '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Fetch a public http(s) URL, following redirects only to other public hosts. */
    private HttpResponse<byte[]> fetchPublic(String url) throws Exception {
        // A new client per fetch, with automatic redirects off, so the loop below handles each hop
        // and re-validates it.
        HttpClient direct = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        URI uri = URI.create(url);
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Every hop, redirect targets included, is checked again; the returned address goes to
            // HttpSsrfGuard.pinned with the client and URI, and the request is sent through the
            // client that call returns.
            InetAddress addr = requirePublicHttpUri(uri);
            HttpResponse<byte[]> resp = HttpSsrfGuard.pinned(direct, uri, addr).send(
                    HttpRequest.newBuilder().uri(uri).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            int code = resp.statusCode();
            // Only these five codes count as redirects; a redirect without a Location header is
            // returned as is, and the upload tool rejects it because its status is 300 or more.
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            String location = resp.headers().firstValue("Location").orElse("");
            if (!redirect || location.isBlank()) return resp;
            uri = uri.resolve(location);
        }
        // Reached when the sixth response is still a redirect with a Location.
        throw new IllegalArgumentException("too many redirects fetching video_url");
    }

    /** Returns the first address the host resolves to, the one a plain-http fetch connects to. */
    private static InetAddress requirePublicHttpUri(URI uri) throws Exception {
        // Only http and https pass, so a URL with no scheme fails here.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("video_url must be an http(s) URL");
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("video_url has no host");
        }
        // An unresolvable host throws UnknownHostException, which the upload tool turns into a
        // failed result.
        InetAddress[] addrs = InetAddress.getAllByName(host);
        for (InetAddress addr : addrs) {
            // IPv6 unique-local addresses (fc00::/7) are not matched by isSiteLocalAddress, so the
            // first byte is masked: 0xfd & 0xfe = 0xfc matches, and 0xfe & 0xfe = 0xfe does not.
            boolean uniqueLocalV6 = addr instanceof Inet6Address
                    && (addr.getAddress()[0] & 0xfe) == 0xfc;
            // Every resolved address must pass, not just the first, so a host with one private and
            // one public address is rejected.
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
                    || addr.isSiteLocalAddress() || addr.isMulticastAddress() || uniqueLocalV6) {
                throw new IllegalArgumentException("video_url must point to a public host");
            }
        }
        return addrs[0];
    }

    // ── Tools ────────────────────────────────────────────────────────────────

    private final class UploadVideoTool implements McpTool {
        @Override public String name() { return "youtube.upload_video"; }
        @Override public String description() {
            return "Publish a video to YouTube from a public URL (resumable upload). Set title, description, tags, privacy (public|unlisted|private). Returns the new video id + watch URL.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("video_url", "string", "Public URL of the video file", true),
                    new ParameterDef("title", "string", "Video title", true),
                    new ParameterDef("description", "string", "Video description (with hashtags)", false),
                    new ParameterDef("tags", "string", "Comma-separated tags", false),
                    new ParameterDef("privacy", "string", "public (default) | unlisted | private", false),
                    new ParameterDef("category_id", "string", "YouTube category id (default 22)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("youtube not configured (accessToken)");
            String videoUrl = str(params.get("video_url"));
            String title = str(params.get("title"));
            // str turns a missing parameter into an empty string, so absent and blank values both
            // fail here.
            if (videoUrl.isBlank()) return ToolResult.fail("video_url is required");
            if (title.isBlank()) return ToolResult.fail("title is required");
            // The metadata is built before any network call, from the same privacy parameter that
            // is echoed in the result.
            String metadata = videoResourceJson(title, str(params.get("description")),
                    str(params.get("tags")), str(params.get("privacy")),
                    str(params.get("category_id")));
            try {
                // Fetch the video bytes (sent later in a single PUT).
                HttpResponse<byte[]> media = fetchPublic(videoUrl);
                // Any status from 300 up, including a redirect that was not followed, stops the
                // upload before a session is opened.
                if (media.statusCode() >= 300) {
                    return ToolResult.fail("Could not fetch video_url (HTTP " + media.statusCode() + ")");
                }
                // The whole file is held in memory; its length becomes X-Upload-Content-Length and
                // the same array is the PUT body.
                byte[] bytes = media.body();
                // 1) Initialize a resumable session.
                HttpResponse<String> init = client.send(
                        HttpRequest.newBuilder().uri(URI.create(UPLOAD + "/videos?uploadType=resumable&part=snippet,status"))
                                .header("Authorization", "Bearer " + accessToken)
                                .header("Content-Type", "application/json; charset=UTF-8")
                                .header("X-Upload-Content-Type", "video/*")
                                .header("X-Upload-Content-Length", Integer.toString(bytes.length))
                                .timeout(TIMEOUT)
                                .POST(HttpRequest.BodyPublishers.ofString(metadata)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (init.statusCode() >= 400) {
                    return ToolResult.fail("YouTube resumable init failed (HTTP " + init.statusCode() + "): " + init.body());
                }
                // The session URL comes from the Location header of the init response; without it
                // there is nowhere to send the bytes.
                String location = init.headers().firstValue("Location")
                        .orElse(init.headers().firstValue("location").orElse(""));
                if (location.isBlank()) {
                    return ToolResult.fail("YouTube did not return an upload URL");
                }
                // 2) Upload the bytes to the session URL.
                HttpResponse<String> up = client.send(
                        HttpRequest.newBuilder().uri(URI.create(location))
                                .header("Authorization", "Bearer " + accessToken)
                                .header("Content-Type", "video/*")
                                .timeout(TIMEOUT)
                                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (up.statusCode() >= 400) {
                    return ToolResult.fail("YouTube upload failed (HTTP " + up.statusCode() + "): " + up.body());
                }
                // The new video's id is read from the PUT response; a body with no id gives an
                // empty videoId and an empty watchUrl rather than a failure.
                JsonNode resp = MAPPER.readTree(up.body());
                String id = resp.path("id").asText("");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("videoId", id);
                out.put("watchUrl", id.isBlank() ? "" : "https://youtu.be/" + id);
                // Reports the requested privacy after mapping, not a value read back from the API.
                out.put("privacy", privacyStatus(str(params.get("privacy"))));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("youtube.upload_video failed: " + e.getMessage());
            }
        }
    }

    private final class ListVideosTool implements McpTool {
        @Override public String name() { return "youtube.list_videos"; }
        @Override public String description() {
            return "List the authenticated channel's recent uploads (newest first).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number", "Max videos (default 10, max 50)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("youtube not configured (accessToken)");
            int max = 10;
            Object m = params.get("max_results");
            // Only numeric values are used, clamped to 1..50: 100 becomes 50 and 0 becomes 1,
            // while a string such as '5' is ignored and 10 stays.
            if (m instanceof Number n) max = Math.max(1, Math.min(50, n.intValue()));
            try {
                HttpResponse<String> resp = apiGet(API + "/search?part=snippet&forMine=true&type=video&order=date&maxResults=" + max);
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("YouTube list failed (HTTP " + resp.statusCode() + "): " + resp.body());
                }
                // The search response body is passed through unparsed.
                return ToolResult.ok(resp.body());
            } catch (Exception e) {
                return ToolResult.fail("youtube.list_videos failed: " + e.getMessage());
            }
        }
    }

    private final class GetVideoTool implements McpTool {
        @Override public String name() { return "youtube.get_video"; }
        @Override public String description() {
            return "Get a video's title + statistics (views/likes/comments).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("video_id", "string", "YouTube video id", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("youtube not configured (accessToken)");
            String id = str(params.get("video_id"));
            if (id.isBlank()) return ToolResult.fail("video_id is required");
            try {
                // The id is URL-encoded before it goes into the query string.
                HttpResponse<String> resp = apiGet(API + "/videos?part=snippet,statistics&id=" + enc(id));
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("YouTube get_video failed (HTTP " + resp.statusCode() + "): " + resp.body());
                }
                // path never returns null, so with no items the title becomes '' and the counts
                // '0', and an unknown id still returns ok.
                JsonNode item = MAPPER.readTree(resp.body()).path("items").path(0);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("videoId", id);
                out.put("title", item.path("snippet").path("title").asText(""));
                JsonNode st = item.path("statistics");
                // Counts stay as the strings in the response, and absent ones become '0'.
                out.put("views", st.path("viewCount").asText("0"));
                out.put("likes", st.path("likeCount").asText("0"));
                out.put("comments", st.path("commentCount").asText("0"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("youtube.get_video failed: " + e.getMessage());
            }
        }
    }

    private final class GetChannelTool implements McpTool {
        @Override public String name() { return "youtube.get_channel"; }
        @Override public String description() {
            return "Get the authenticated channel's stats: subscribers, total views, video count.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("youtube not configured (accessToken)");
            try {
                // mine=true selects the token owner's channel, and only the first item is read.
                HttpResponse<String> resp = apiGet(API + "/channels?part=snippet,statistics&mine=true");
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("YouTube get_channel failed (HTTP " + resp.statusCode() + "): " + resp.body());
                }
                JsonNode item = MAPPER.readTree(resp.body()).path("items").path(0);
                JsonNode st = item.path("statistics");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("title", item.path("snippet").path("title").asText(""));
                out.put("subscribers", st.path("subscriberCount").asText("0"));
                out.put("views", st.path("viewCount").asText("0"));
                out.put("videos", st.path("videoCount").asText("0"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("youtube.get_channel failed: " + e.getMessage());
            }
        }
    }

    private static String str(Object v) {
        // Null becomes the empty string, and any other value becomes its trimmed String.valueOf.
        return v == null ? "" : String.valueOf(v).trim();
    }
}
