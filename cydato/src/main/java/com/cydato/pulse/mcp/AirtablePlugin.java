/*
 * Exposes five tools that read and write records of one Airtable base over its REST API, with the
 * token, base id and API root fixed by initialize. initialize checks the config and builds the
 * HttpClient; before that and after shutdown, client is null and isConnected reports false. Each
 * tool is an inner class that builds its request through req, which prefixes baseUrl and adds the
 * bearer header, and sends it through exec, which turns any status of 400 or above into a
 * RuntimeException. Each execute catches every exception and returns a failed ToolResult through
 * fail, and returns response data through okJson, so callers get results rather than exceptions.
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
 * Airtable integration via the REST API.
 *
 * <p><strong>Config:</strong>
 * <ul>
 *   <li>{@code apiKey} (required) — Personal Access Token. Create at
 *       <a href="https://airtable.com/create/tokens">airtable.com/create/tokens</a>.</li>
 *   <li>{@code baseId} (required) — Base identifier starting with {@code app…}.</li>
 *   <li>{@code baseUrl} (optional) — API base URL override; default
 *       {@code https://api.airtable.com/v0}.</li>
 * </ul>
 *
 * <p><strong>Scope notes:</strong> PATs are scoped at creation to specific bases;
 * calls against a base id that isn't in the token's scope return 403.
 */
public class AirtablePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AirtablePlugin.class);
    /**
     * One mapper shared by every instance and tool, for parsing responses and for serializing
     * payloads and results.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the client's connect timeout and as the per-request timeout in req, so a call
     * can wait up to 30 seconds to connect and up to 30 seconds for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://api.airtable.com/v0";

    /**
     * Null until initialize succeeds and again after shutdown; isConnected reports exactly this.
     */
    private HttpClient client;
    private String apiKey;
    /**
     * Placed as the first path segment of every request, so one instance only ever addresses this
     * base.
     */
    private String baseId;
    /**
     * Never ends in a slash after initialize, so appending a path that starts with '/' gives a
     * single slash.
     */
    private String baseUrl;

    @Override public String pluginId() { return "airtable"; }
    @Override public String displayName() { return "Airtable"; }
    @Override public String description() {
        return "Read / write records on Airtable bases via the REST API. "
            + "Each plugin install is bound to a single base id so the operator "
            + "can install two instances with different scopes.";
    }

    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // apiKey is required and shown as a password field; baseUrl is optional and shows
        // DEFAULT_BASE, which initialize uses when the field is left blank.
        return List.of(
            new ConfigField("apiKey", "Personal access token", "password", true,
                "pat1234… (airtable.com/create/tokens)",
                "https://airtable.com/create/tokens"),
            ConfigField.text("baseId", "Base id",
                "app… — the 17-character base identifier",
                "https://airtable.com/developers/web/api/introduction"),
            new ConfigField("baseUrl", "API base URL (optional)", "text", false,
                DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require trims values, so spaces around a pasted token or base id are dropped; if baseId
        // then fails, apiKey is already set but client stays null, so the plugin remains
        // unconnected.
        this.apiKey = require(config, "apiKey");
        this.baseId = require(config, "baseId");
        // Only the prefix is checked, not the length; e.g. 'appXYZ' passes and 'tblXYZ' fails.
        if (!baseId.startsWith("app")) {
            throw new IllegalArgumentException(
                "baseId must start with 'app' — that's the Airtable base-id prefix");
        }
        // getOrDefault covers an absent key; a blank value falls back to the default on the next
        // line.
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // Trailing slashes are stripped so paths join with a single slash, e.g. '…/v0//' becomes
        // '…/v0'.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        // Built last, so isConnected turns true only after every check above has passed.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Airtable plugin initialised (baseId={})", baseId);
    }

    @Override
    public List<McpTool> getTools() {
        // New tool objects on each call; as inner classes they read this instance's client, key
        // and base id at call time, so they follow a later shutdown or re-initialize.
        return List.of(new ListRecords(), new GetRecord(),
                       new CreateRecord(), new UpdateRecord(), new DeleteRecord());
    }

    @Override public void shutdown() {
        // Clearing client makes isConnected false; a tool run after this fails in exec, and the
        // tool's catch turns that into a failed result.
        client = null; apiKey = null;
        log.info("Airtable plugin shut down");
    }

    // ── transport ────────────────────────────────────────────────────

    private HttpRequest.Builder req(String path) {
        // path must start with '/' and already be percent-encoded; req only prefixes baseUrl and
        // adds the bearer token, which goes out on every call.
        return HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Authorization", "Bearer " + apiKey)
            .header("Accept", "application/json")
            .timeout(TIMEOUT);
    }

    private String exec(HttpRequest request) throws Exception {
        // The body is read as a string whatever the status, so an error body can be quoted in the
        // exception.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status below 400 counts as success and the body is returned unchanged.
        if (res.statusCode() >= 400) {
            // The hint only adds text for common codes; every error message still carries the
            // status and the raw response body, e.g. 'Airtable API 404 (table or record not
            // found): ' followed by the body.
            String hint = switch (res.statusCode()) {
                case 401 -> " (token is invalid, expired, or the base isn't in its scope)";
                case 403 -> " (the token scope doesn't include this base / table)";
                case 404 -> " (table or record not found)";
                case 422 -> " (invalid field names or types — Airtable rejects the payload)";
                case 429 -> " (rate-limited — Airtable enforces 5 req/s per base)";
                default -> "";
            };
            throw new RuntimeException("Airtable API " + res.statusCode()
                + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // Expects a top-level JSON object; an array or non-JSON body throws, and the calling tool
        // reports that as a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    private static String require(Map<String, String> config, String key) {
        // Returns the trimmed value; null, empty and all-space values throw
        // IllegalArgumentException naming the key.
        String v = config.get(key);
        if (v == null || v.trim().isEmpty())
            throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    /**
     * Turns a missing parameter into an empty string, so each tool tests required parameters with
     * isEmpty; non-string values use their string form, e.g. 42 becomes '42'.
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Percent encoding, so a space becomes "%20" and brackets are percent-encoded.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    /**
     * Serializes the payload back to JSON text for the tool result; a serialization error becomes
     * a failed result instead of an exception.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }
    private static McpTool.ToolResult fail(Throwable t) {
        // Some exceptions carry no message, so the class name keeps the failure text from being
        // null.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    // ── tools ─────────────────────────────────────────────────────────

    final class ListRecords implements McpTool {
        @Override public String name() { return "airtable.list_records"; }
        @Override public String description() {
            return "List records from a table. Supports filterByFormula, sort, "
                + "pageSize (max 100), and view. Returns an array of "
                + "{id, fields, createdTime}.";
        }
        /**
         * These names are what execute reads: filter and sort_field are mapped to Airtable's
         * filterByFormula and sort query keys.
         */
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("table",   "string",  "Table name or id", true),
                new ParameterDef("pageSize","integer", "1..100, default 100", false),
                new ParameterDef("view",    "string",  "Optional view name or id", false),
                new ParameterDef("filter",  "string",  "Airtable formula, e.g. {Status}=\"Open\"", false),
                new ParameterDef("sort_field","string","Field to sort by", false),
                new ParameterDef("sort_direction","string","asc | desc (default asc)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            if (table.isEmpty()) return ToolResult.fail("table is required");
            StringBuilder q = new StringBuilder();
            // Only numeric values are capped, e.g. 250 becomes 100 and 20 stays 20; values below 1
            // pass through, and a non-number such as the string '20' falls back to 100. pageSize
            // is always added, so the query after '?' is never empty.
            appendQuery(q, "pageSize", params.get("pageSize") instanceof Number n ?
                String.valueOf(Math.min(n.intValue(), 100)) : "100");
            // A blank view or filter is dropped by appendQuery rather than sent empty.
            appendQuery(q, "view", asString(params.get("view")));
            appendQuery(q, "filterByFormula", asString(params.get("filter")));
            String sortField = asString(params.get("sort_field"));
            // Sort keys are sent only with a field; any direction other than 'desc', in any letter
            // case, becomes 'asc'.
            if (!sortField.isEmpty()) {
                // appendQuery encodes the bracketed key, so sort[0][field] goes out as
                // sort%5B0%5D%5Bfield%5D.
                appendQuery(q, "sort[0][field]", sortField);
                appendQuery(q, "sort[0][direction]",
                    "desc".equalsIgnoreCase(asString(params.get("sort_direction"))) ? "desc" : "asc");
            }
            try {
                // The table name is encoded as one path segment, e.g. 'My Table' becomes
                // 'My%20Table'.
                String body = exec(req("/" + baseId + "/" + enc(table) + "?" + q).GET().build());
                // The response is parsed and re-serialized rather than passed through, so a body
                // that is not a JSON object fails here.
                return okJson(parseJson(body));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetRecord implements McpTool {
        @Override public String name() { return "airtable.get_record"; }
        @Override public String description() { return "Fetch a single record by id."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("table", "string", "Table name or id", true),
                new ParameterDef("record_id", "string", "Record id (rec…)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            String id = asString(params.get("record_id"));
            // Both are checked before any request; an absent parameter arrives here as an empty
            // string through asString.
            if (table.isEmpty() || id.isEmpty())
                return ToolResult.fail("table and record_id are required");
            try {
                // Record id and table are encoded separately, so a '/' in either becomes %2F and
                // adds no path segment.
                String body = exec(req("/" + baseId + "/" + enc(table) + "/" + enc(id))
                    .GET().build());
                return okJson(parseJson(body));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class CreateRecord implements McpTool {
        @Override public String name() { return "airtable.create_record"; }
        @Override public String description() {
            return "Create a single record. Pass fields as an object — "
                + "Airtable rejects unknown field names, so match your schema.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("table",  "string", "Table name or id", true),
                new ParameterDef("fields", "object", "JSON map of {field: value}", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            if (table.isEmpty()) return ToolResult.fail("table is required");
            Object fields = params.get("fields");
            // Must come before Map.of below, which throws NullPointerException on a null value.
            if (fields == null) return ToolResult.fail("fields is required");
            try {
                // Wraps the caller's value as {"fields": value} with no schema check, so unknown
                // field names are left for Airtable to reject with 422.
                String payload = MAPPER.writeValueAsString(Map.of("fields", fields));
                // Posts to the table path, with no record id.
                String body = exec(req("/" + baseId + "/" + enc(table))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build());
                return okJson(parseJson(body));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateRecord implements McpTool {
        @Override public String name() { return "airtable.update_record"; }
        @Override public String description() {
            return "Patch an existing record. Only passed fields are updated — "
                + "others keep their values (this is PATCH, not PUT).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("table",     "string", "Table name or id", true),
                new ParameterDef("record_id", "string", "Record id (rec…)", true),
                new ParameterDef("fields",    "object", "JSON map of fields to patch", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            String id = asString(params.get("record_id"));
            Object fields = params.get("fields");
            // All three must be present; an empty fields map passes this check and is sent as it
            // is.
            if (table.isEmpty() || id.isEmpty() || fields == null)
                return ToolResult.fail("table, record_id, and fields are required");
            try {
                String payload = MAPPER.writeValueAsString(Map.of("fields", fields));
                String body = exec(req("/" + baseId + "/" + enc(table) + "/" + enc(id))
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build());
                return okJson(parseJson(body));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class DeleteRecord implements McpTool {
        @Override public String name() { return "airtable.delete_record"; }
        @Override public String description() {
            return "Delete a record. Returns {deleted:true, id}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("table",     "string", "Table name or id", true),
                new ParameterDef("record_id", "string", "Record id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            String id = asString(params.get("record_id"));
            if (table.isEmpty() || id.isEmpty())
                return ToolResult.fail("table and record_id are required");
            try {
                // The response body is discarded; only an error status matters here.
                exec(req("/" + baseId + "/" + enc(table) + "/" + enc(id)).DELETE().build());
                // Built locally from the caller's id, not from the response, so it echoes the id
                // exactly as passed.
                return okJson(Map.of("deleted", true, "id", id));
            } catch (Exception e) { return fail(e); }
        }
    }

    private static void appendQuery(StringBuilder q, String k, String v) {
        // A null or empty value adds nothing, not even the key.
        if (v == null || v.isEmpty()) return;
        // The separator goes only between pairs, never before the first.
        if (q.length() > 0) q.append('&');
        // Both key and value go through enc, e.g. the filter {Status}="Open" is sent as
        // %7BStatus%7D%3D%22Open%22.
        q.append(enc(k)).append('=').append(enc(v));
    }
}
