/*
 * Exposes the read-only Figma REST API as four MCP tools that share one HTTP client and one access
 * token. initialize checks and trims the token, builds the client and calls /me, so a rejected
 * token makes setup throw. Each tool validates its parameters, builds a GET request through req,
 * sends it through exec, parses the JSON body into a map and re-serialises it as the tool result.
 * Any exception inside a tool's try block comes back as a failed ToolResult, including the null
 * client hit when a tool runs before initialize or after shutdown.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Figma — read‑only. Useful for agents that summarise design reviews or
 * pull assets into a downstream pipeline.
 */
public class FigmaPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(FigmaPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One value serves as both the connect timeout in initialize and the per-request timeout in
     * req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://api.figma.com/v1";

    /**
     * req prefixes every request path with this value, so a subclass can override it to send all
     * calls to another host.
     */
    protected String apiBase() { return DEFAULT_BASE; }

    private HttpClient client;
    private String token;

    @Override public String pluginId() { return "figma"; }
    @Override public String displayName() { return "Figma"; }
    @Override public String description() {
        return "Read-only Figma API — fetch files, export images, list comments. "
                + "Useful for agents that summarise design reviews or pull assets into a downstream pipeline.";
    }
    /**
     * Connection state is judged only by whether a client has been built; shutdown clears it.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("token", "Personal access token", "password", true,
                        "figma.com → Settings → Personal Access Tokens"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String t = config.get("token");
        // Null or blank tokens are rejected before any network call is made.
        if (t == null || t.trim().isEmpty()) throw new IllegalArgumentException("token is required");
        this.token = t.trim();
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // exec throws on any status of 400 or above, so an invalid token fails initialization
        // here; the response body itself is discarded.
        exec(req("/me").GET().build()); // sanity check
        log.info("Figma plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new GetFile(), new GetFileNodes(),
                new GetImages(), new GetComments());
    }

    @Override public void shutdown() { client = null; token = null; }

    // ─────────────────────────────────────────────────────────────────
    // HTTP / helpers
    // ─────────────────────────────────────────────────────────────────

    private HttpRequest.Builder req(String path) {
        return HttpRequest.newBuilder(URI.create(apiBase() + path))
                .header("X-Figma-Token", token)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }
    private String exec(HttpRequest r) throws Exception {
        var res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Error statuses become an exception carrying the response body; every other status
        // returns the body as is.
        if (res.statusCode() >= 400)
            throw new RuntimeException("Figma HTTP " + res.statusCode() + ": " + res.body());
        return res.body();
    }
    /**
     * Missing or null parameters become "", which the tools' isEmpty checks treat as absent; other
     * values go through String.valueOf, so the number 123 becomes "123".
     */
    private static String asString(Object o) { return o == null ? "" : String.valueOf(o); }
    /**
     * Form-style encoding: the joined ids "1:2,3:4" become "1%3A2%2C3%3A4", and a space becomes
     * "+".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static Map<String, Object> json(String body) throws Exception {
        // The body must be a JSON object; an array or non-JSON body throws, and the calling tool
        // turns that into a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }
    private static McpTool.ToolResult okJson(Object p) {
        // A serialization error is reported as a failure prefixed with "JSON: " instead of being
        // thrown.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        // Some exceptions have no message, so the class's simple name is used to keep the failure
        // text non-empty.
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // ─────────────────────────────────────────────────────────────────
    // Tools
    // ─────────────────────────────────────────────────────────────────

    final class GetFile implements McpTool {
        @Override public String name() { return "figma.get_file"; }
        @Override public String description() {
            return "Fetch a whole file by its key (the 22-char id from the URL).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("file_key", "string", "Figma file key", true));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String k = asString(p.get("file_key"));
            if (k.isEmpty()) return ToolResult.fail("file_key is required");
            try {
                // The file key is URL-encoded so that characters such as "/" cannot change the
                // request path.
                return okJson(json(exec(req("/files/" + enc(k)).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetFileNodes implements McpTool {
        @Override public String name() { return "figma.get_file_nodes"; }
        @Override public String description() {
            return "Fetch specific nodes from a file — much lighter than get_file for large files.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("file_key", "string", "Figma file key", true),
                    new ParameterDef("node_ids",  "array",  "Node ids to fetch", true));
        }
        @Override @SuppressWarnings("unchecked")
        public ToolResult execute(Map<String, Object> p) {
            String k = asString(p.get("file_key"));
            // A node_ids value that is not a list becomes an empty list and fails the check below;
            // the elements' types are not checked by this cast.
            List<String> ids = p.get("node_ids") instanceof List<?> l ? (List<String>) l : List.of();
            if (k.isEmpty() || ids.isEmpty()) return ToolResult.fail("file_key and node_ids are required");
            String joined = String.join(",", ids);
            try {
                return okJson(json(exec(req("/files/" + enc(k) + "/nodes?ids=" + enc(joined)).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetImages implements McpTool {
        @Override public String name() { return "figma.get_images"; }
        @Override public String description() {
            return "Export nodes as image URLs (PNG / JPG / SVG / PDF).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("file_key", "string", "File key", true),
                    new ParameterDef("node_ids",  "array",  "Nodes to render", true),
                    new ParameterDef("format",   "string", "png | jpg | svg | pdf (default png)", false),
                    new ParameterDef("scale",    "number", "1..4 (default 1)", false));
        }
        @Override @SuppressWarnings("unchecked")
        public ToolResult execute(Map<String, Object> p) {
            String k = asString(p.get("file_key"));
            List<String> ids = p.get("node_ids") instanceof List<?> l ? (List<String>) l : List.of();
            if (k.isEmpty() || ids.isEmpty()) return ToolResult.fail("file_key and node_ids are required");
            // The default applies only when the key is absent; a key present with a null value
            // yields "" instead. The value is not checked against the listed formats.
            String fmt = asString(p.getOrDefault("format", "png"));
            // Scale is clamped to 1..4: 0.5 becomes 1, 10 becomes 4, and 2.5 stays. A non-number
            // such as the string "2" falls back to 1, and the double is appended as text such as
            // "1.0".
            double scale = p.get("scale") instanceof Number n ? Math.max(1, Math.min(n.doubleValue(), 4)) : 1;
            String joined = String.join(",", ids);
            try {
                return okJson(json(exec(req("/images/" + enc(k)
                        + "?ids=" + enc(joined)
                        + "&format=" + enc(fmt)
                        + "&scale=" + scale).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetComments implements McpTool {
        @Override public String name() { return "figma.get_comments"; }
        @Override public String description() {
            return "List comments on a file. Useful for summarising design reviews.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("file_key", "string", "File key", true));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String k = asString(p.get("file_key"));
            if (k.isEmpty()) return ToolResult.fail("file_key is required");
            try {
                // Uses the same file key handling as GetFile, but requests the file's comments
                // endpoint instead.
                return okJson(json(exec(req("/files/" + enc(k) + "/comments").GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }
}
