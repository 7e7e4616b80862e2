/*
 * Exposes PagerDuty as a plugin with five tools for agents: trigger, acknowledge and resolve
 * incidents, plus list and fetch incidents. initialize must run first, because it validates the
 * routing key, stores the optional API token and builds the shared HttpClient that every tool
 * uses. Trigger, acknowledge and resolve build an event body and POST it through enqueue,
 * authenticated by the routing key inside the body. List and get send GET requests through rest,
 * authenticated by the token header. Each response body is parsed into a map and re-serialized
 * into a ToolResult, and any exception becomes a failed result instead of propagating.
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
 * PagerDuty plugin. Trigger / acknowledge / resolve incidents via the
 * Events API v2 (routing-key auth), and list / get incidents via the
 * REST API (needs apiToken).
 */
public class PagerDutyPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PagerDutyPlugin.class);
    /**
     * One shared mapper both writes request bodies and parses responses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Bounds both the connection phase, set on the client in initialize, and each whole request,
     * set per request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static final String DEFAULT_EVENTS_URL = "https://events.pagerduty.com/v2/enqueue";
    private static final String DEFAULT_REST_URL = "https://api.pagerduty.com";

    /** v2 Events endpoint — overridable by subclasses. */
    protected String eventsUrl() { return DEFAULT_EVENTS_URL; }

    /** v2 REST API root — overridable by subclasses. */
    protected String restUrl() { return DEFAULT_REST_URL; }

    private HttpClient client;
    private String routingKey;
    private String apiToken;
    private String fromEmail;   // From address for REST mutations

    @Override public String pluginId() { return "pagerduty"; }
    @Override public String displayName() { return "PagerDuty"; }
    @Override public String description() {
        return "Trigger, acknowledge and resolve incidents via the Events API v2. "
                + "Also lists and fetches incidents via the REST API — agents run the "
                + "full on-call loop without waking a human.";
    }
    /**
     * Reports true only between a successful initialize and shutdown, because only initialize
     * assigns client and shutdown clears it.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // Only routingKey is marked required; without apiToken, the list and get tools fail at
        // call time rather than at setup.
        return List.of(
                new ConfigField("routingKey", "Events v2 routing key", "password", true,
                        "Service → Integrations → Events API v2 → Integration Key"),
                new ConfigField("apiToken", "REST API token (optional — for list/get)",
                        "password", false, "pd.user → My Profile → API Access"),
                new ConfigField("fromEmail", "From email (for REST mutations)", "text", false,
                        "alerts@company.example")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.routingKey = config.get("routingKey");
        // A missing or whitespace-only key is rejected before the client is built, so on a fresh
        // instance a failed initialize leaves isConnected false.
        if (routingKey == null || routingKey.trim().isEmpty()) {
            throw new IllegalArgumentException("routingKey is required");
        }
        this.routingKey = routingKey.trim();
        // Absent optional values become empty strings, so later checks such as rest's isEmpty test
        // compare against "" instead of null.
        this.apiToken   = config.getOrDefault("apiToken", "").trim();
        this.fromEmail  = config.getOrDefault("fromEmail", "").trim();
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("PagerDuty plugin initialised (rest={})", !apiToken.isEmpty());
    }

    @Override
    public List<McpTool> getTools() {
        // Inner tool classes are created on each call and read the outer instance's client and
        // keys, so they see whatever the latest initialize stored.
        return List.of(new TriggerIncident(), new Ack(), new Resolve(),
                new ListIncidents(), new GetIncident());
    }

    @Override public void shutdown() { client = null; routingKey = null; apiToken = null; }

    // ── HTTP helpers ───────────────────────────────────────────────────

    private String enqueue(String action, String dedupKey, Map<String, Object> payload) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("routing_key", routingKey);
        body.put("event_action", action);
        // asString turns a missing dedup_key into "", so this guard omits the field and the
        // trigger is sent without a key.
        if (dedupKey != null && !dedupKey.isEmpty()) body.put("dedup_key", dedupKey);
        if (payload != null) body.put("payload", payload);

        // eventsUrl() is called on every request, so a subclass override applies to each event
        // sent.
        HttpRequest r = HttpRequest.newBuilder(URI.create(eventsUrl()))
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Any 4xx or 5xx status throws with the response body in the message; each tool's catch
        // turns that into a failed ToolResult.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("PD Events HTTP " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    private String rest(String path) throws Exception {
        // Checked before any request is built, so list and get fail fast with a clear message,
        // while the event tools never need the token.
        if (apiToken.isEmpty()) {
            throw new IllegalStateException("REST API calls require apiToken to be configured");
        }
        // The path is appended verbatim to the root, so callers pass a leading slash and their own
        // query string.
        HttpRequest r = HttpRequest.newBuilder(URI.create(restUrl() + path))
                .header("Authorization", "Token token=" + apiToken)
                .header("Accept", "application/vnd.pagerduty+json;version=2")
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("PD REST HTTP " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    // ── helpers ────────────────────────────────────────────────────────

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Form-encodes with UTF-8, so reserved characters such as "/" or "&" become percent escapes
     * and cannot alter the URL's structure.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static Map<String, Object> json(String body) throws Exception {
        // Expects a JSON object at the top level; an array or non-JSON body throws, and the
        // calling tool reports it as a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Re-serializes the parsed response, so the tool output is compact JSON of what PagerDuty
     * returned.
     */
    private static McpTool.ToolResult okJson(Object p) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    private static McpTool.ToolResult fail(Throwable t) {
        // Some exceptions carry no message, so the class's simple name is used instead to keep the
        // failure text non-empty.
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // ── tools ──────────────────────────────────────────────────────────

    final class TriggerIncident implements McpTool {
        @Override public String name() { return "pagerduty.trigger"; }
        @Override public String description() {
            return "Trigger a new incident. dedup_key lets you update an existing alert "
                    + "instead of opening a duplicate — pass the same key across retries "
                    + "for idempotence.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("summary", "string", "Short incident title", true),
                    new ParameterDef("severity", "string", "critical | error | warning | info (default error)", false),
                    new ParameterDef("source", "string", "Affected host / service (default 'pulse')", false),
                    new ParameterDef("dedup_key", "string", "Stable key for idempotence / updates", false),
                    new ParameterDef("custom_details", "object", "Extra details map", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A missing or null summary becomes "" and is rejected before any HTTP call.
            String summary = asString(params.get("summary"));
            if (summary.isEmpty()) return ToolResult.fail("summary is required");
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("summary", summary);
            // The default applies only when the key is absent; a key present with a null value
            // yields "" through asString.
            payload.put("source", asString(params.getOrDefault("source", "pulse")));
            String sev = asString(params.getOrDefault("severity", "error"));
            // Matching is exact and case-sensitive, so "CRITICAL" or "high" falls back to "error"
            // rather than failing.
            if (!List.of("critical", "error", "warning", "info").contains(sev)) sev = "error";
            payload.put("severity", sev);
            // Only a map value is forwarded; any other type for custom_details is dropped without
            // error.
            if (params.get("custom_details") instanceof Map<?, ?> cd) payload.put("custom_details", cd);
            try {
                // The response is sent through enqueue, then json, then okJson, and any step's
                // exception lands in the catch below.
                return okJson(json(enqueue("trigger", asString(params.get("dedup_key")), payload)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class Ack implements McpTool {
        @Override public String name() { return "pagerduty.acknowledge"; }
        @Override public String description() { return "Acknowledge an incident by dedup_key."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("dedup_key", "string", "dedup_key of the incident", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("dedup_key"));
            if (key.isEmpty()) return ToolResult.fail("dedup_key is required");
            // With a null payload, the event body carries only routing_key, event_action and the
            // dedup_key.
            try { return okJson(json(enqueue("acknowledge", key, null))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class Resolve implements McpTool {
        @Override public String name() { return "pagerduty.resolve"; }
        @Override public String description() { return "Resolve an incident by dedup_key."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("dedup_key", "string", "dedup_key of the incident", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("dedup_key"));
            if (key.isEmpty()) return ToolResult.fail("dedup_key is required");
            // Same body shape as acknowledge, differing only in event_action.
            try { return okJson(json(enqueue("resolve", key, null))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class ListIncidents implements McpTool {
        @Override public String name() { return "pagerduty.list_incidents"; }
        @Override public String description() { return "List recent incidents. Requires apiToken."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("statuses", "string", "Comma-separated: triggered,acknowledged,resolved (default triggered,acknowledged)", false),
                    new ParameterDef("limit", "integer", "1..100 (default 25)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String statuses = asString(params.get("statuses"));
            // An absent or empty statuses value selects open incidents only.
            if (statuses.isEmpty()) statuses = "triggered,acknowledged";
            // A non-numeric limit, including a numeric string such as "10", falls back to 25;
            // numbers are clamped, so 250 becomes 100 and 0 becomes 1.
            int limit = (params.get("limit") instanceof Number n) ? Math.max(1, Math.min(n.intValue(), 100)) : 25;

            // Builds the query with one statuses[] entry per comma-separated value (brackets
            // percent-encoded); for example, limit 25 and "triggered, resolved" give
            // ?limit=25&statuses%5B%5D=triggered&statuses%5B%5D=resolved.
            StringBuilder q = new StringBuilder("?limit=" + limit);
            // Blank segments from stray commas, such as "triggered,,", are skipped, and each value
            // is trimmed before encoding.
            for (String s : statuses.split(","))
                if (!s.trim().isEmpty())
                    q.append("&statuses%5B%5D=").append(enc(s.trim()));
            try { return okJson(json(rest("/incidents" + q))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class GetIncident implements McpTool {
        @Override public String name() { return "pagerduty.get_incident"; }
        @Override public String description() { return "Fetch an incident by id. Requires apiToken."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "PagerDuty incident id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = asString(params.get("id"));
            if (id.isEmpty()) return ToolResult.fail("id is required");
            // The id is encoded before it is appended, so it always forms a single path segment
            // under /incidents.
            try { return okJson(json(rest("/incidents/" + enc(id)))); }
            catch (Exception e) { return fail(e); }
        }
    }

}
