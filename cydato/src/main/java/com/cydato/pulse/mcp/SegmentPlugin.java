/*
 * Sends identify, track, page and group calls as JSON POSTs to the Segment HTTP ingestion API on
 * behalf of agent tools. initialize must run first: it validates and trims the write key, builds
 * the Basic auth header and creates the HttpClient, the state that the four inner tool classes
 * share through post. Each tool's execute maps snake_case parameters to Segment's camelCase
 * fields, skipping blank values, hands the body to post, and wraps either the raw response text or
 * the error message in a ToolResult. isConnected reports only whether the client exists, and
 * shutdown clears it.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Segment integration — emit events, identifies, pages, and group
 * calls to a Segment Source via the HTTP API. Agents publish
 * behavioral data to Segment, which routes it to whatever warehouses,
 * CRMs, and advertising networks are wired to the Source.
 *
 * <h3>Single config field</h3>
 * <ul>
 *   <li>{@code writeKey} — the Segment Source's Write Key. Created
 *       under <em>Connections → Sources → HTTP API</em>. The plugin
 *       uses Basic auth with the write key as the username and an
 *       empty password.</li>
 * </ul>
 *
 * <h3>Tools</h3>
 * <ul>
 *   <li>{@code segment.identify} — tie a user to their traits.</li>
 *   <li>{@code segment.track} — record a named event with properties.</li>
 *   <li>{@code segment.page} — record a page view.</li>
 *   <li>{@code segment.group} — associate a user with an account / org.</li>
 * </ul>
 */
public class SegmentPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SegmentPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Applied twice: as the client's connect timeout in initialize and as each request's timeout
     * in post.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * post appends endpoint paths such as /track directly to this base, so the base carries no
     * trailing slash.
     */
    private static final String DEFAULT_BASE = "https://api.segment.io/v1";

    private HttpClient client;
    private String writeKey;
    /**
     * Computed once in initialize so post can attach it to every request without encoding the key
     * again.
     */
    private String authHeader;

    /**
     * post reads this on every call, so a subclass that overrides it redirects all four tools at
     * once.
     */
    protected String apiBase() { return DEFAULT_BASE; }

    @Override public String pluginId()    { return "segment"; }
    @Override public String displayName() { return "Segment"; }
    @Override public String description() {
        return "Emit identify / track / page / group events to a Segment "
                + "HTTP Source. Agents publish behavioral events to any "
                + "downstream destination (warehouses, CRMs, ad networks) "
                + "Segment is wired to.";
    }
    /**
     * Checks only that the client exists; no request is made to confirm the key works.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // Declares the single required setting that initialize reads under the key writeKey.
        return List.of(
                new ConfigField("writeKey", "HTTP Source write key", "password", true,
                        "Segment → Connections → Sources → HTTP API → Write key"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String k = config.get("writeKey");
        // A missing or whitespace-only key throws before any field is assigned, so earlier state
        // is left as it was.
        if (k == null || k.trim().isEmpty()) {
            throw new IllegalArgumentException("writeKey is required");
        }
        this.writeKey = k.trim();
        // Basic auth takes user:password, here the key with an empty password; for a key abc the
        // bytes of abc: encode to YWJjOg==, giving Basic YWJjOg==.
        this.authHeader = "Basic " + Base64.getEncoder()
                .encodeToString((writeKey + ":").getBytes(StandardCharsets.UTF_8));
        // Assigned last, so isConnected turns true only after the key and header are in place.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Segment plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        // Returns new instances on each call; as inner classes they reach post and the auth state
        // through the enclosing plugin.
        return List.of(new Identify(), new Track(), new Page(), new Group());
    }

    @Override
    public void shutdown() {
        // After this, isConnected is false, and a tool that still runs fails inside post; fail
        // turns that exception into a failed ToolResult.
        client = null;
        writeKey = null;
    }

    /** POST the JSON body to a Segment ingestion endpoint and return the
     *  response body; HTTP status 400 and above is raised as an exception. */
    private String post(String path, Map<String, Object> body) throws Exception {
        // Stamp the send time (ISO-8601) unless the caller already set one.
        body.putIfAbsent("sentAt", Instant.now().toString());
        // The path is joined to apiBase as plain text, and the body is serialized with the shared
        // ObjectMapper; a value it cannot serialize throws here, before any network call.
        HttpRequest r = HttpRequest.newBuilder(URI.create(apiBase() + path))
                .header("Authorization", authHeader)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        // Blocking send; IO errors, timeouts and interruptions propagate to the calling tool,
        // which reports them through fail.
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Any status from 400 up becomes an exception carrying the status and Segment's response
        // body, and lower statuses return the body unchanged.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Segment HTTP " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    // Tools ---------------------------------------------------------------

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * A serialization error comes back as a failed result prefixed with JSON: rather than being
     * thrown to the tool's caller.
     */
    private static McpTool.ToolResult okJson(Object p) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    /**
     * Uses the exception message when there is one and otherwise the simple class name, so the
     * failure text is never null.
     */
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    /**
     * Requires at least one of user_id or anonymous_id and sends whichever are non-empty; traits
     * are forwarded only when they arrive as a Map, so a traits value given as a string is left
     * out of the body.
     */
    final class Identify implements McpTool {
        @Override public String name() { return "segment.identify"; }
        @Override public String description() {
            return "Tie a user to their traits. Segment merges these across destinations " +
                    "so CRM / ads / warehouse all see the same user.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("user_id", "string", "Stable user id (your system's id)", false),
                    new ParameterDef("anonymous_id", "string", "Anonymous id (use when no user_id)", false),
                    new ParameterDef("traits", "object", "JSON map of user traits", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // asString maps null to an empty string, so a missing key and an empty value are
            // rejected alike.
            if (asString(params.get("user_id")).isEmpty() && asString(params.get("anonymous_id")).isEmpty()) {
                return ToolResult.fail("user_id or anonymous_id is required");
            }
            // LinkedHashMap keeps the fields in insertion order in the JSON and stays mutable,
            // which post needs in order to add sentAt.
            Map<String, Object> body = new LinkedHashMap<>();
            if (!asString(params.get("user_id")).isEmpty())      body.put("userId", asString(params.get("user_id")));
            if (!asString(params.get("anonymous_id")).isEmpty()) body.put("anonymousId", asString(params.get("anonymous_id")));
            if (params.get("traits") instanceof Map<?, ?> tm)    body.put("traits", tm);
            try {
                // Map.of builds the result; Segment's response is embedded as a string value and
                // is not parsed.
                return okJson(Map.of("sent", true,
                        "response", SegmentPlugin.this.post("/identify", body)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /**
     * Needs a non-empty event and one of the two ids, checked in that order, so a call missing
     * both gets only the event error.
     */
    final class Track implements McpTool {
        @Override public String name() { return "segment.track"; }
        @Override public String description() {
            return "Record a named event with a properties bag. This is the bread-and-butter "
                    + "Segment call — everything downstream keys off it.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("event", "string", "Event name (e.g. 'Order Completed')", true),
                    new ParameterDef("user_id", "string", "User id", false),
                    new ParameterDef("anonymous_id", "string", "Anonymous id", false),
                    new ParameterDef("properties", "object", "Event properties", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String event = asString(params.get("event"));
            if (event.isEmpty()) return ToolResult.fail("event is required");
            if (asString(params.get("user_id")).isEmpty() && asString(params.get("anonymous_id")).isEmpty()) {
                return ToolResult.fail("user_id or anonymous_id is required");
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("event", event);
            if (!asString(params.get("user_id")).isEmpty())      body.put("userId", asString(params.get("user_id")));
            if (!asString(params.get("anonymous_id")).isEmpty()) body.put("anonymousId", asString(params.get("anonymous_id")));
            // The pattern match binds the Map only when properties is one; other types, or a
            // missing value, leave properties out of the body.
            if (params.get("properties") instanceof Map<?, ?> pm) body.put("properties", pm);
            try {
                return okJson(Map.of("sent", true,
                        "response", SegmentPlugin.this.post("/track", body)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /**
     * Validates nothing: a call with no parameters still posts a body holding only sentAt, and any
     * rejection comes back from Segment as an HTTP error raised by post.
     */
    final class Page implements McpTool {
        @Override public String name() { return "segment.page"; }
        @Override public String description() { return "Record a page view."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("user_id", "string", "User id", false),
                    new ParameterDef("anonymous_id", "string", "Anonymous id", false),
                    new ParameterDef("name", "string", "Page name", false),
                    new ParameterDef("properties", "object", "Page properties (url, title, …)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            Map<String, Object> body = new LinkedHashMap<>();
            if (!asString(params.get("user_id")).isEmpty())      body.put("userId", asString(params.get("user_id")));
            if (!asString(params.get("anonymous_id")).isEmpty()) body.put("anonymousId", asString(params.get("anonymous_id")));
            // The page name is sent only when non-empty, like the ids.
            if (!asString(params.get("name")).isEmpty())         body.put("name", asString(params.get("name")));
            if (params.get("properties") instanceof Map<?, ?> pm) body.put("properties", pm);
            try {
                return okJson(Map.of("sent", true,
                        "response", SegmentPlugin.this.post("/page", body)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /**
     * Needs both user_id and group_id and takes no anonymous id, so both userId and groupId are
     * present in every body this tool sends.
     */
    final class Group implements McpTool {
        @Override public String name() { return "segment.group"; }
        @Override public String description() {
            return "Associate a user with an account / organization.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("user_id", "string", "User id", true),
                    new ParameterDef("group_id", "string", "Group / account id", true),
                    new ParameterDef("traits", "object", "Group traits (name, plan, …)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String user = asString(params.get("user_id"));
            String group = asString(params.get("group_id"));
            // A single message covers either id missing, so the caller is not told which one was
            // empty.
            if (user.isEmpty() || group.isEmpty()) return ToolResult.fail("user_id and group_id are required");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("userId", user);
            body.put("groupId", group);
            // Group traits follow the same rule as identify traits: only a Map is forwarded.
            if (params.get("traits") instanceof Map<?, ?> tm) body.put("traits", tm);
            try {
                return okJson(Map.of("sent", true,
                        "response", SegmentPlugin.this.post("/group", body)));
            } catch (Exception e) { return fail(e); }
        }
    }
}
