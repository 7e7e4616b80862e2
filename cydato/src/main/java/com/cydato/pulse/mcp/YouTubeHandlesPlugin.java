/*
 * Resolves a YouTube handle to a channel id with one YouTube Data API channels lookup, and exposes
 * that lookup as a single MCP tool. initialize stores the key and base URL in volatile fields and
 * builds the shared HttpClient, and resolve reads them on each call, so it has to run after
 * initialize. The Resolve tool checks its parameter and delegates to resolve. It turns a null
 * result and any exception into a failed ToolResult instead of throwing.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YouTube handle → channel-id resolver. Operators usually paste the human
 * {@code @handle}; other tools want the {@code UC...} id. One Data API call
 * bridges them.
 */
public final class YouTubeHandlesPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(YouTubeHandlesPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_BASE_URL = "https://www.googleapis.com";
    /**
     * Applied twice: as the client's connect timeout and as the timeout of each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Volatile because initialize writes these while tool calls may read them on other threads;
     * apiKey stays blank until initialize runs, and then resolve refuses to send anything.
     */
    private volatile String apiKey = "";
    private volatile String baseUrl = DEFAULT_BASE_URL;
    /**
     * Null until initialize runs; resolve only reaches it after the apiKey check has passed.
     */
    private volatile HttpClient http;

    @Override public String pluginId() { return "youtube-handles"; }
    @Override public String displayName() { return "YouTube Handle Resolver"; }
    @Override
    public String description() {
        return "Turns a YouTube @handle into the channel id (UC…) that content-extractor.watch_youtube_channel and content-sources.add need.";
    }

    @Override
    // Empty key is fine — the resolver tools are gated per-call so a missing
    // key surfaces as a soft tool error rather than crashing startup.
    public boolean isConnected() { return !apiKey.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("apiKey", "YouTube Data API v3 key (console.cloud.google.com)"),
                ConfigField.text("baseUrl", "Base URL (only override for tests)", DEFAULT_BASE_URL));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // A missing key becomes empty rather than an error, so the plugin installs without one and
        // isConnected reports false.
        apiKey = config.getOrDefault("apiKey", "").trim();
        baseUrl = config.getOrDefault("baseUrl", DEFAULT_BASE_URL).trim();
        // A blank override falls back to the public endpoint rather than producing URLs that start
        // with the API path.
        if (baseUrl.isEmpty()) baseUrl = DEFAULT_BASE_URL;
        http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
        if (apiKey.isBlank()) {
            log.warn("YouTube handles plugin installed without an apiKey — youtube-handles.resolve will fail. "
                    + "Set one in Settings → MCP Plugins.");
        }
    }

    @Override
    public void shutdown() {}

    @Override
    public List<McpTool> getTools() {
        return List.of(new Resolve());
    }

    /**
     * Resolve a handle. Accepts:
     * <ul>
     *   <li>{@code @handle} — canonical</li>
     *   <li>{@code handle} — bare handle</li>
     *   <li>a full channel URL containing {@code @handle}</li>
     * </ul>
     *
     * @return a map with the normalised {@code handle} and {@code channelId};
     *         title, description, thumbnail and subscriber count are added
     *         when the first returned item carries them. Returns {@code null}
     *         when YouTube returns no matching channel. HTTP errors are thrown.
     */
    public Map<String, Object> resolve(String handle) throws Exception {
        // Checked before the key, so a blank argument is reported as IllegalArgumentException even
        // when no key is set.
        if (handle == null || handle.isBlank()) {
            throw new IllegalArgumentException("handle is required");
        }
        // This IllegalStateException is the case Resolve.execute catches separately, so the
        // settings hint reaches the user without a prefix.
        if (apiKey.isBlank()) {
            throw new IllegalStateException(
                    "YouTube Data API key missing — Settings → MCP Plugins → youtube-handles.");
        }
        String clean = normaliseHandle(handle);

        // Both values are URL-encoded and '@' becomes %40, so '@foo' is sent as forHandle=%40foo.
        String url = baseUrl + "/youtube/v3/channels?part=id,snippet,statistics"
                + "&forHandle=" + URLEncoder.encode(clean, StandardCharsets.UTF_8)
                + "&key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8);

        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(TIMEOUT)
                        .header("Accept", "application/json")
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        // Only 4xx and 5xx count as errors here, and the body is cut to 500 characters for the
        // message; any other status goes on to JSON parsing.
        if (resp.statusCode() >= 400) {
            throw new RuntimeException("YouTube API " + resp.statusCode() + ": "
                    + truncate(resp.body(), 500));
        }

        Map<String, Object> parsed = MAPPER.readValue(resp.body(),
                new TypeReference<Map<String, Object>>() {});
        Object itemsRaw = parsed.get("items");
        // A missing, non-list or empty items value means no channel matched, and null tells the
        // caller to report not-found rather than an error.
        if (!(itemsRaw instanceof List<?> items) || items.isEmpty()) return null;

        Object first = items.get(0);
        if (!(first instanceof Map<?, ?> firstMap)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("handle", clean);
        // Only the first item is used; channelId is put even when the item has no id, and then its
        // value is null.
        out.put("channelId", firstMap.get("id"));
        if (firstMap.get("snippet") instanceof Map<?, ?> snippet) {
            if (snippet.get("title") != null) out.put("channelTitle", snippet.get("title"));
            if (snippet.get("description") != null) out.put("description", snippet.get("description"));
            Object thumbs = snippet.get("thumbnails");
            // The pattern matches walk snippet.thumbnails.default.url and add thumbnailUrl only
            // when every level has the expected type; any other shape is skipped without error.
            if (thumbs instanceof Map<?, ?> thumbMap && thumbMap.get("default") instanceof Map<?, ?> def
                    && def.get("url") instanceof String thumbUrl) {
                out.put("thumbnailUrl", thumbUrl);
            }
        }
        if (firstMap.get("statistics") instanceof Map<?, ?> stats) {
            if (stats.get("subscriberCount") != null) {
                // Copied as parsed, with no conversion to a number.
                out.put("subscriberCount", stats.get("subscriberCount"));
            }
        }
        return out;
    }

    /** Cut URL prefixes, path suffixes and query strings away and make sure the
     * result starts with {@code @}, so {@code forHandle} always gets a clean handle. */
    static String normaliseHandle(String input) {
        String s = input.trim();
        // Pull the handle out of any URL shape
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at);
        // Cutting at '/' before '?' still removes both, e.g. '@foo?x=1/y' becomes '@foo?x=1' and
        // then '@foo'.
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        // A bare handle gets the prefix, so ' foo ' becomes 'foo' after trim and then '@foo'.
        return s.startsWith("@") ? s : "@" + s;
    }

    private static String truncate(String s, int max) {
        // A null body yields an empty string, and a 600-character body yields its first 500
        // characters plus an ellipsis.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Inner class, so it calls the enclosing instance's resolve and uses the same key and client.
     */
    private final class Resolve implements McpTool {
        @Override public String name() { return "youtube-handles.resolve"; }
        @Override public String description() {
            return "Call this when the user pasted a YouTube @handle "
                    + "(@examplechannel, https://youtube.com/@examplechannel, or just "
                    + "'examplechannel') and you need the stable channel id (UC…) to feed "
                    + "content-sources.add or content-extractor.watch_youtube_channel. "
                    + "Returns { channelId, channelTitle, description?, thumbnailUrl?, "
                    + "subscriberCount? }. Requires a YouTube Data API v3 key to be "
                    + "configured — if the operator hasn't set one, surface a friendly "
                    + "'open Settings → MCP Plugins → youtube-handles' hint to the user "
                    + "instead of retrying.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("handle", "string",
                    "@handle, bare handle without @, or a channel URL", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Null params, a blank handle and the literal text 'null' are all treated as missing
            // before resolve runs its own checks.
            String handle = params == null ? null : strOrNull(params.get("handle"));
            if (handle == null) return ToolResult.fail("handle is required");
            try {
                Map<String, Object> row = resolve(handle);
                if (row == null) {
                    return ToolResult.fail(
                            "No channel found for '" + handle + "' — double-check the handle spelling.");
                }
                return ToolResult.ok(MAPPER.writeValueAsString(row));
            } catch (IllegalStateException missingKey) {
                return ToolResult.fail(missingKey.getMessage());
            } catch (Exception e) {
                return ToolResult.fail("Could not resolve handle: " + e.getMessage());
            }
        }
    }

    /**
     * Stringifies any value, so a number parameter such as 123 becomes '123'.
     */
    private static String strOrNull(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }
}
