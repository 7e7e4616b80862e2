/*
 * Exposes five Intercom operations as agent tools: searching conversations, fetching one, replying
 * as an admin, and fetching or updating a contact. initialize must run first, because it stores
 * the access token and default admin id, builds the shared HttpClient, and probes the API. Each
 * tool builds its request through req and sends it through exec, which throws on error statuses.
 * The tool then parses the reply into a map with json and re-serialises it with okJson. Any
 * exception thrown on that path becomes a failure result through fail rather than escaping to the
 * caller.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercom MCP plugin — lets agents search conversations, fetch a single
 * conversation's transcript, reply to a thread, look up / update contacts.
 * Auth = static access token (Settings → Developers → Your apps → Access
 * Token). Stateless HTTP. No SDK.
 */
public class IntercomPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(IntercomPlugin.class);
    /**
     * One shared, static mapper serves request bodies, response parsing and result output for
     * every instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout on the client and as the per-request timeout in req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://api.intercom.io";

    /**
     * Set only by initialize and nulled by shutdown; isConnected reports its presence.
     */
    private HttpClient client;
    private String token;
    /**
     * Empty string when not configured, in which case reply calls must pass admin_id themselves.
     */
    private String adminId;

    /**
     * Every request URL is this base plus a path starting with a slash, so an override should
     * return a base without a trailing slash.
     */
    protected String apiBase() {
        return DEFAULT_BASE;
    }

    @Override public String pluginId()    { return "intercom"; }
    @Override public String displayName() { return "Intercom"; }
    @Override public String description() {
        return "Search conversations, read / write contact attributes, and reply as an admin via the Intercom REST API. Agents triage, tag, and respond to customers.";
    }
    @Override public boolean isConnected() { return client != null; }
    @Override public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("accessToken", "Access token",
                        "password", true, "Intercom → Settings → Developers → Your apps → Access Token"),
                new ConfigField("adminId", "Default admin id (for replies)",
                        "text", false, "The Intercom admin id agents should impersonate"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String t = config.get("accessToken");
        // A null, empty or whitespace-only token fails here, before any field is assigned or any
        // network call is made.
        if (t == null || t.trim().isEmpty()) throw new IllegalArgumentException("accessToken is required");
        this.token = t.trim();
        // A missing adminId key becomes the empty string, which ReplyConversation treats as "no
        // default".
        this.adminId = config.getOrDefault("adminId", "").trim();
        // The connect timeout only bounds establishing a connection; the 30-second limit on each
        // whole exchange comes from req.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

        // Probe with a cheap read.
        HttpRequest req = req("/me").GET().build();
        // The response body is discarded; the call only matters because exec throws on a status of
        // 400 or more, so a rejected token makes initialize throw.
        exec(req);
        log.info("Intercom plugin initialised");
    }

    @Override
    public List<McpTool> getTools() {
        // Each tool is an inner class, so it reads the enclosing plugin's current client, token
        // and adminId at call time.
        return List.of(
                new SearchConversations(),
                new GetConversation(),
                new ReplyConversation(),
                new GetContact(),
                new UpdateContact());
    }

    @Override
    public void shutdown() { client = null; token = null; }

    // ------------------------------------------------------------------
    // Tools
    // ------------------------------------------------------------------

    final class SearchConversations implements McpTool {
        @Override public String name()        { return "intercom.search_conversations"; }
        @Override public String description() { return "Search conversations (state, tags, timeframe)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("state", "string", "open | closed | snoozed", false),
                    new ParameterDef("created_after_epoch", "integer",
                            "Unix seconds — only include convos created after", false),
                    new ParameterDef("limit", "integer", "1..150 (default 50)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            Map<String, Object> query = new LinkedHashMap<>();
            List<Map<String, Object>> conds = new ArrayList<>();

            // asString maps a missing value to "", so an absent state adds no condition.
            String state = asString(params.get("state"));
            if (!state.isEmpty()) {
                conds.add(Map.of("field", "state", "operator", "=", "value", state));
            }
            // Only numeric values count; a string such as "1700000000" is ignored rather than
            // parsed.
            if (params.get("created_after_epoch") instanceof Number n) {
                conds.add(Map.of("field", "created_at", "operator", ">", "value", n.longValue()));
            }
            // The AND operator is added only when there is at least one condition, so with no
            // filters the query is just {"value": []}.
            if (!conds.isEmpty()) query.put("operator", "AND");
            query.put("value", conds);

            // Clamped to 1..150 after truncation to int: 500 gives 150, 0 or -3 give 1, 12.7 gives
            // 12, and a missing or non-numeric value gives 50.
            int limit = params.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 150)) : 50;
            Map<String, Object> body = Map.of("query", query, "pagination", Map.of("per_page", limit));
            try {
                HttpRequest r = req("/conversations/search")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                        .build();
                // The body is parsed and then written back out, so the tool returns compact JSON,
                // and a non-object response fails in json.
                return okJson(json(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetConversation implements McpTool {
        @Override public String name()        { return "intercom.get_conversation"; }
        @Override public String description() { return "Fetch a single conversation with all its parts (messages)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "Conversation id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            // Checked before any request so an empty id never produces a call to the collection
            // path.
            if (id.isEmpty()) return ToolResult.fail("id is required");
            try {
                // enc form-encodes the id so characters such as "/" or "?" cannot change the path.
                return okJson(json(exec(req("/conversations/" + enc(id)).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class ReplyConversation implements McpTool {
        @Override public String name()        { return "intercom.reply_conversation"; }
        @Override public String description() { return "Post an admin reply on a conversation. Requires adminId (plugin config) or explicit admin_id."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Conversation id", true),
                    new ParameterDef("body", "string", "HTML reply body", true),
                    new ParameterDef("admin_id", "string", "Admin id (overrides plugin default)", false),
                    new ParameterDef("internal_note", "boolean", "Post as an internal note rather than a customer reply (default false)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            String body = asString(params.get("body"));
            if (id.isEmpty() || body.isEmpty()) return ToolResult.fail("id and body are required");
            String adminIdToUse = asString(params.get("admin_id"));
            // The per-call admin_id wins; only an empty one falls back to the plugin default.
            if (adminIdToUse.isEmpty()) adminIdToUse = adminId;
            // Fails when neither source supplies an id, since the reply payload needs an admin to
            // act as.
            if (adminIdToUse.isEmpty()) return ToolResult.fail("admin_id is required (set plugin-level adminId or pass per-call)");
            // Only an actual Boolean true selects a note; the string "true" or a missing value
            // posts a customer-visible comment.
            boolean internal = Boolean.TRUE.equals(params.get("internal_note"));

            // A LinkedHashMap keeps the field order stable in the serialised payload.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("message_type", internal ? "note" : "comment");
            payload.put("type", "admin");
            payload.put("admin_id", adminIdToUse);
            payload.put("body", body);
            try {
                HttpRequest r = req("/conversations/" + enc(id) + "/reply")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload), StandardCharsets.UTF_8))
                        .build();
                return okJson(json(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetContact implements McpTool {
        @Override public String name()        { return "intercom.get_contact"; }
        @Override public String description() { return "Fetch a contact by id, external_id or email."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Intercom contact id", false),
                    new ParameterDef("external_id", "string", "Your system's user id", false),
                    new ParameterDef("email", "string", "Contact email", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            // A direct id takes precedence; external_id and email are ignored whenever id is
            // present.
            if (!id.isEmpty()) {
                try { return okJson(json(exec(req("/contacts/" + enc(id)).GET().build()))); }
                catch (Exception e) { return fail(e); }
            }
            Map<String, Object> query;
            String ext = asString(params.get("external_id"));
            String em  = asString(params.get("email"));
            // external_id is preferred over email when both are given, and the search matches on
            // exact equality.
            if (!ext.isEmpty())   query = Map.of("field", "external_id", "operator", "=", "value", ext);
            else if (!em.isEmpty()) query = Map.of("field", "email", "operator", "=", "value", em);
            else return ToolResult.fail("pass one of id / external_id / email");
            try {
                HttpRequest r = req("/contacts/search")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(Map.of("query", query)),
                                StandardCharsets.UTF_8))
                        .build();
                return okJson(json(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateContact implements McpTool {
        @Override public String name()        { return "intercom.update_contact"; }
        @Override public String description() { return "Patch a contact's standard + custom attributes."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Contact id", true),
                    new ParameterDef("attributes", "object",
                            "JSON map of attributes to update", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            Object attrs = params.get("attributes");
            // attributes may be any non-null value; it is serialised as the entire request body
            // without checking its shape.
            if (id.isEmpty() || attrs == null) return ToolResult.fail("id and attributes are required");
            try {
                // Sent with PUT, so the body is the attribute map itself, not wrapped in another
                // object.
                HttpRequest r = req("/contacts/" + enc(id))
                        .header("Content-Type", "application/json")
                        .method("PUT", HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(attrs), StandardCharsets.UTF_8))
                        .build();
                return okJson(json(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ------------------------------------------------------------------
    // HTTP helpers
    // ------------------------------------------------------------------

    private HttpRequest.Builder req(String path) {
        // Every request carries the bearer token, a JSON Accept header, a pinned API version
        // header and the 30-second timeout.
        return HttpRequest.newBuilder(URI.create(apiBase() + path))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .header("Intercom-Version", "2.11")
                .timeout(TIMEOUT);
    }

    private String exec(HttpRequest r) throws Exception {
        // The call is synchronous and blocks the calling thread until the response or the timeout
        // arrives.
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Any status from 400 up becomes an exception carrying the code and raw body, which fail
        // later turns into the tool's error text.
        if (res.statusCode() >= 400) throw new RuntimeException("Intercom HTTP " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Form encoding turns a space into "+", not "%20", and escapes "/" as "%2F".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Expects a JSON object at the top level; an array or an empty body makes readValue throw.
     */
    private static Map<String, Object> json(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    private static McpTool.ToolResult okJson(Object p) {
        // If serialisation fails, the message is prefixed with "JSON:" so it is distinguishable
        // from HTTP errors.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Some exceptions have no message, so the simple class name is used instead, for example
        // "NullPointerException".
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }
}
