/*
 * Connects to Datadog's HTTP API and exposes five tools that query metrics, post events, submit
 * metric points, search logs and list monitors. initialize must run first: it reads and normalises
 * the keys and site, builds the shared HttpClient and makes a validation call. The tool classes
 * are inner classes that read the outer client, apiKey, appKey and site fields, and shutdown
 * clears the client so isConnected turns false. Each tool's execute checks its parameters, builds
 * a URL or JSON body, sends it through req and exec, parses the reply with json and re-serialises
 * it with okJson. Errors come back as failure results instead of thrown exceptions.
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
 * Datadog connector.
 *
 * <p>Hand-rolled HTTP integration against {@code https://api.<site>}
 * (default site: {@code datadoghq.com}). Five tools:
 * <ul>
 *   <li>{@code datadog.query_metrics} — run a metrics query
 *       (e.g. {@code avg:system.cpu.user{host:web01}}) over a time window.</li>
 *   <li>{@code datadog.submit_event} — post an event to the event
 *       stream with alert_type + tags.</li>
 *   <li>{@code datadog.submit_metric} — submit a single metric point
 *       (gauge / count / rate).</li>
 *   <li>{@code datadog.search_logs} — search logs via the v2 API.</li>
 *   <li>{@code datadog.list_monitors} — list monitors, optionally
 *       filtered by tag.</li>
 * </ul>
 *
 * <p>Config fields: {@code apiKey}, {@code appKey}, {@code site} (optional).
 */
public class DatadogPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(DatadogPlugin.class);
    /**
     * One mapper serves every tool, both to write request bodies and to parse responses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same 30 seconds is used as the client's connect timeout in initialize and as the
     * per-request timeout in req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Stays null until initialize assigns it and goes back to null in shutdown; isConnected checks
     * only this field.
     */
    private HttpClient client;
    private String apiKey;
    private String appKey;
    /**
     * Holds a bare host suffix such as "datadoghq.com" or "us3.datadoghq.com", which req prefixes
     * with "api.".
     */
    private String site;

    @Override public String pluginId()    { return "datadog"; }
    @Override public String displayName() { return "Datadog"; }
    @Override public String description() {
        return "Query metrics, submit custom events and search logs on Datadog. Works with every "
             + "region — datadoghq.com (US1), us3, us5, eu, ap1, ddog-gov — by setting site.";
    }
    /**
     * Reports only whether a client exists; it does not contact Datadog again.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey", "API key",         "password", true,  "Org → API Keys → Add New Key"),
            new ConfigField("appKey", "Application key", "password", true,  "Personal → Application Keys → New Key"),
            new ConfigField("site",   "Site",            "text",     false, "datadoghq.com (US1), us3.datadoghq.com, eu, …")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // required trims the value, so a missing or blank key throws IllegalArgumentException
        // before any network call is made.
        this.apiKey = required(config, "apiKey");
        this.appKey = required(config, "appKey");
        String s = config.getOrDefault("site", "").trim();
        this.site = s.isEmpty() ? "datadoghq.com" : s.replaceAll("^https?://", "").replaceAll("/+$", "");
        // The client must be assigned before the exec call below, because exec sends through this
        // field.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

        // Validate by pinging api/v1/validate
        String body = exec(req("/api/v1/validate").GET().build());
        // exec has already thrown on any status of 400 or more. Here the raw body must contain the
        // exact text "valid":true with no space after the colon.
        if (!body.contains("\"valid\":true")) {
            throw new RuntimeException("Datadog API key rejected: " + body);
        }
        log.info("Datadog plugin initialised (site={})", site);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
            new QueryMetrics(),
            new SubmitEvent(),
            new SubmitMetric(),
            new SearchLogs(),
            new ListMonitors()
        );
    }

    @Override public void shutdown() { client = null; apiKey = null; appKey = null; }

    // ─── HTTP helpers ──────────────────────────────────────────────────

    private HttpRequest.Builder req(String path) {
        // The path is appended as is, so it must start with "/" and already carry any encoded
        // query string. Both keys are sent as headers on every request.
        return HttpRequest.newBuilder(URI.create("https://api." + site + path))
                .header("DD-API-KEY", apiKey)
                .header("DD-APPLICATION-KEY", appKey)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    private String exec(HttpRequest r) throws Exception {
        // The call blocks until the reply arrives or the timeout hits. IO and interrupt exceptions
        // propagate to the tools, which turn them into failure results.
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        // Any status below 400 is treated as success and its body is returned unchanged.
        if (res.statusCode() >= 400) {
            // Append a hint for the common failure codes to the error message.
            String hint = switch (res.statusCode()) {
                case 401 -> " (invalid apiKey)";
                case 403 -> " (invalid appKey or missing scope)";
                case 404 -> " (endpoint / site mismatch — check site param)";
                case 429 -> " (rate limit — Datadog enforces per-org quotas)";
                default  -> "";
            };
            // The message holds the status, the hint and the full response body, for example
            // "Datadog HTTP 403 (invalid appKey or missing scope): {...}".
            throw new RuntimeException("Datadog HTTP " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Returns the trimmed value, so surrounding spaces in a pasted key are dropped.
     */
    private static String required(Map<String, String> c, String k) {
        String v = c.get(k);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(k + " is required");
        return v.trim();
    }

    /**
     * Maps null to "", so the tools treat an absent parameter and an empty string alike. Other
     * values go through String.valueOf, so 42 becomes "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Uses form encoding, so a space becomes "+" and a colon becomes "%3A".
     */
    private static String enc(String s)      { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * Parses the body as a JSON object. A parse error throws, and the calling tool turns it into a
     * failure result.
     */
    private static Map<String,Object> json(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }
    /**
     * The parsed response is serialised again, so callers receive compact JSON rather than the raw
     * bytes.
     */
    private static McpTool.ToolResult okJson(Object p) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); } catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }
    /**
     * Falls back to the class's simple name when there is no message, so a bare
     * NullPointerException reports "NullPointerException".
     */
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // ─── 1. query_metrics ──────────────────────────────────────────────

    final class QueryMetrics implements McpTool {
        @Override public String name()        { return "datadog.query_metrics"; }
        @Override public String description() { return "Run a Datadog metrics query (e.g. 'avg:system.cpu.user{host:web01}') over a time window. Returns the raw series response."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query",      "string",  "Datadog metric query",                      true),
                new ParameterDef("from_epoch", "integer", "Start epoch seconds (default: now - 1h)",  false),
                new ParameterDef("to_epoch",   "integer", "End epoch seconds (default: now)",         false)
            );
        }
        @Override public ToolResult execute(Map<String,Object> params) {
            String query = asString(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");
            long now  = System.currentTimeMillis() / 1000L;
            // Only Number values are used; a numeric string such as "1700000000" falls back to the
            // default. With now = 1700003600, from defaults to 1700000000.
            long from = params.get("from_epoch") instanceof Number n ? n.longValue() : now - 3600;
            long to   = params.get("to_epoch")   instanceof Number n ? n.longValue() : now;
            try {
                // Only the query needs encoding. from and to are longs and go into the URL as
                // plain digits.
                String raw = exec(req("/api/v1/query?from=" + from + "&to=" + to + "&query=" + enc(query))
                        .GET().build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ─── 2. submit_event ───────────────────────────────────────────────

    final class SubmitEvent implements McpTool {
        @Override public String name()        { return "datadog.submit_event"; }
        @Override public String description() { return "Post an event to the event stream — useful for agent-run start / finish markers, deploy annotations, incidents."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("title",      "string", "Event title",          true),
                new ParameterDef("text",       "string", "Event body (markdown-ish)", true),
                new ParameterDef("alert_type", "string", "info | warning | error | success (default info)", false),
                new ParameterDef("tags",       "array",  "Tags — e.g. ['agent:triage','env:prod']", false)
            );
        }
        @Override public ToolResult execute(Map<String,Object> params) {
            String title = asString(params.get("title"));
            String text  = asString(params.get("text"));
            // Both fields must be non-empty after asString, so a null title fails here.
            if (title.isEmpty() || text.isEmpty()) return ToolResult.fail("title and text are required");

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("title", title);
            body.put("text",  text);
            // getOrDefault applies "info" only when the key is absent; an explicit null becomes ""
            // through asString. The value is not checked against the four documented types.
            body.put("alert_type", asString(params.getOrDefault("alert_type", "info")));
            Object tags = params.get("tags");
            // Tags are sent only if they arrive as a List; a comma-separated string is silently
            // left out.
            if (tags instanceof List<?> l) body.put("tags", l);

            try {
                String raw = exec(req("/api/v1/events")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ─── 3. submit_metric ──────────────────────────────────────────────

    final class SubmitMetric implements McpTool {
        @Override public String name()        { return "datadog.submit_metric"; }
        @Override public String description() { return "Submit a metric point (gauge / count / rate). Lets agents emit their own KPIs (decisions/s, rejection_rate, …)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("metric", "string",  "Metric name (e.g. pulse.agent.decisions)", true),
                new ParameterDef("value",  "number",  "Numeric value",                              true),
                new ParameterDef("type",   "string",  "gauge | count | rate (default gauge)",       false),
                new ParameterDef("tags",   "array",   "Tags — e.g. ['env:prod','agent:triage']",    false)
            );
        }
        @Override public ToolResult execute(Map<String,Object> params) {
            String metric = asString(params.get("metric"));
            Object v = params.get("value");
            if (metric.isEmpty() || v == null) return ToolResult.fail("metric and value are required");

            // The point is stamped with the current time in epoch seconds, so each call records
            // exactly one point at "now".
            long ts = System.currentTimeMillis() / 1000L;
            Map<String, Object> series = new LinkedHashMap<>();
            series.put("metric", metric);
            String type = asString(params.getOrDefault("type", "gauge"));
            // typeCode turns the type name into the integer the request sends.
            series.put("type", typeCode(type));
            double value;
            // Accepts a Number or a numeric string such as "3.5". Any other text ends the call
            // with the NumberFormatException message, before any request is sent.
            try { value = v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString()); }
            catch (NumberFormatException e) { return fail(e); }
            series.put("points", List.of(Map.of("timestamp", ts,
                    "value", value)));
            if (params.get("tags") instanceof List<?> tags) series.put("tags", tags);
            // Every submitted series carries the same resource: name "pulse", type "host".
            series.put("resources", List.of(Map.of("name", "pulse", "type", "host")));

            // The body always wraps exactly one series.
            Map<String, Object> body = Map.of("series", List.of(series));

            try {
                String raw = exec(req("/api/v2/series")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
        private int typeCode(String t) {
            // Case-insensitive: "COUNT" gives 1 and "rate" gives 2. "gauge" and any unrecognised
            // name, such as "histogram", fall to 3.
            return switch (t.toLowerCase()) {
                case "count" -> 1;
                case "rate"  -> 2;
                default      -> 3;
            };
        }
    }

    // ─── 4. search_logs ────────────────────────────────────────────────

    final class SearchLogs implements McpTool {
        @Override public String name()        { return "datadog.search_logs"; }
        @Override public String description() { return "Search Datadog logs (v2 API). Pass a Datadog log search query like 'service:checkout status:error @user.id:42'. Returns the raw response — hit .data[].attributes for the log lines."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("query", "string",  "Datadog log query string",                      true),
                new ParameterDef("from",  "string",  "ISO-8601 start (e.g. 'now-15m', default)",      false),
                new ParameterDef("to",    "string",  "ISO-8601 end (default 'now')",                  false),
                new ParameterDef("limit", "integer", "max results (default 50, max 1000)",            false)
            );
        }
        @Override public ToolResult execute(Map<String,Object> params) {
            String query = asString(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");
            String from = asString(params.get("from"));
            // Relative expressions like "now-15m" are passed through as strings, not parsed
            // locally.
            if (from.isEmpty()) from = "now-15m";
            String to = asString(params.get("to"));
            if (to.isEmpty()) to = "now";
            // Numeric limits are clamped to 1..1000, so 5000 becomes 1000 and 0 or -3 become 1. A
            // missing or non-numeric limit gives 50.
            int limit = params.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 1000)) : 50;

            // Map.of rejects null values, but each value here is non-null because of the defaults
            // applied above.
            Map<String, Object> body = Map.of(
                "filter", Map.of("query", query, "from", from, "to", to),
                "page",   Map.of("limit", limit)
            );
            try {
                String raw = exec(req("/api/v2/logs/events/search")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ─── 5. list_monitors ──────────────────────────────────────────────

    final class ListMonitors implements McpTool {
        @Override public String name()        { return "datadog.list_monitors"; }
        @Override public String description() { return "List monitors — optionally filter by tags."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("tags", "string", "Comma-separated tags filter (e.g. 'env:prod,team:payments')", false)
            );
        }
        @Override public ToolResult execute(Map<String,Object> params) {
            String tags = asString(params.get("tags"));
            // The whole comma-separated list is encoded as one parameter value, so
            // "env:prod,team:payments" sends its comma as %2C. With no tags, the plain path lists
            // every monitor the keys can see.
            String q = tags.isEmpty() ? "" : "?monitor_tags=" + enc(tags);
            try {
                return okJson(json(exec(req("/api/v1/monitor" + q).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }
}
