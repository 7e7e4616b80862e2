/*
 * Exposes a Supabase project's PostgREST endpoint as five agent tools: select, insert, update,
 * delete and RPC calls. initialize must run first: it checks the project URL and key, derives a
 * base URL ending in /rest/v1, and builds the shared HttpClient that the inner tool classes read
 * through the enclosing instance. Each tool checks its parameters, builds a request with req,
 * sends it through exec, parses the JSON reply and re-serialises it with okJson. Any exception,
 * including the one exec throws for HTTP status 400 and above, is caught in the tool and turned
 * into a failed result by fail. shutdown clears the client and key, which makes isConnected false
 * again.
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
 * Supabase MCP integration — exposes the PostgREST API of a Supabase project.
 *
 * <p>Agents read / write rows straight through the auto-generated REST
 * endpoint, authenticated with the project's service_role key.
 */
public class SupabasePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SupabasePlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the client's connect timeout and as the per-request timeout set in req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Non-null only between a successful initialize and shutdown, so it also serves as the
     * connection flag.
     */
    private HttpClient client;
    /**
     * baseUrl has no trailing slash and already ends in /rest/v1; apiKey is sent in two headers by
     * req.
     */
    private String baseUrl, apiKey;

    @Override public String pluginId()    { return "supabase"; }
    @Override public String displayName() { return "Supabase"; }
    @Override public String description() {
        return "Read / insert / update / delete rows on Supabase tables via the "
                + "auto-generated PostgREST API. Use the service_role key for "
                + "server-side agents; never the anon key.";
    }
    @Override public boolean isConnected() { return client != null; }

    /**
     * The keys projectUrl and serviceKey must match what initialize reads from the config map.
     */
    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("projectUrl", "Project URL",
                        "https://<project-ref>.supabase.co"),
                new ConfigField("serviceKey", "service_role key", "password", true,
                        "Project Settings → API → service_role (NOT anon)")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String u = config.get("projectUrl");
        // Blank values count as missing, so "   " fails the same way as an absent key.
        if (u == null || u.trim().isEmpty()) {
            throw new IllegalArgumentException("projectUrl is required");
        }
        this.baseUrl = u.trim().replaceAll("/+$", "") + "/rest/v1";
        String k = config.get("serviceKey");
        if (k == null || k.trim().isEmpty()) {
            throw new IllegalArgumentException("serviceKey is required");
        }
        this.apiKey = k.trim();
        // The client is built last, so isConnected only turns true once both values have passed
        // validation.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Supabase plugin initialised ({})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new SelectRows(), new InsertRow(), new UpdateRows(),
                       new DeleteRows(), new Rpc());
    }

    /**
     * baseUrl is left in place; a later initialize overwrites it.
     */
    @Override public void shutdown() { client = null; apiKey = null; }

    // ── Plumbing ────────────────────────────────────────────────────────

    private HttpRequest.Builder req(String path) {
        // The path is appended directly, so callers start it with "/" and put any query string
        // inside it. The same key goes in both the apikey header and the bearer Authorization
        // header.
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("apikey", apiKey)
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    private String exec(HttpRequest r) throws Exception {
        // Any status of 400 or above becomes a RuntimeException carrying the status and body,
        // which the calling tool's catch turns into a failed result.
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Supabase HTTP " + res.statusCode()
                    + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Null maps to "" so a single isEmpty check covers both absent and empty parameters; other
     * values use String.valueOf, so 42 becomes "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Form-style encoding: a space becomes "+", and "*" is left unchanged.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static Object json(String body) throws Exception {
        // Parsing into a plain Object accepts both arrays and objects, which PostgREST may return.
        return MAPPER.readValue(body, new TypeReference<Object>() {});
    }

    private static McpTool.ToolResult okJson(Object p) {
        // A serialisation error becomes a failed result instead of an exception.
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        // Falls back to the exception's simple class name when it has no message.
        return McpTool.ToolResult.fail(m != null ? m : t.getClass().getSimpleName());
    }

    // ── Tools ───────────────────────────────────────────────────────────

    final class SelectRows implements McpTool {
        @Override public String name() { return "supabase.select"; }
        @Override public String description() {
            return "SELECT rows from a table. Filter uses PostgREST syntax "
                    + "('column=eq.value'). Multiple filters via & in raw_filter.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("table", "string", "Table name", true),
                    new ParameterDef("select", "string", "Columns (default *)", false),
                    new ParameterDef("raw_filter", "string",
                            "PostgREST filter string (e.g. 'id=eq.42&status=eq.open')", false),
                    new ParameterDef("order", "string",
                            "Ordering (e.g. 'created_at.desc.nullslast')", false),
                    new ParameterDef("limit", "integer",
                            "1..1000 (default 100)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            if (table.isEmpty()) return ToolResult.fail("table is required");
            // Only numeric values count; a string "50" is ignored and the default of 100 is used.
            // Numbers are clamped, so 0 becomes 1 and 5000 becomes 1000.
            int limit = params.get("limit") instanceof Number n
                    ? Math.max(1, Math.min(n.intValue(), 1000)) : 100;
            // The default "*" applies only when the key is absent; an explicit null value gives an
            // empty select=.
            StringBuilder q = new StringBuilder("?select="
                    + enc(asString(params.getOrDefault("select", "*"))));
            q.append("&limit=").append(limit);
            String order = asString(params.get("order"));
            if (!order.isEmpty()) q.append("&order=").append(enc(order));
            String filter = asString(params.get("raw_filter"));
            // The filter is appended verbatim, without encoding, so it can chain several PostgREST
            // conditions with "&". Values inside it must already be URL-safe.
            if (!filter.isEmpty()) q.append('&').append(filter);
            try {
                // The table name is encoded so that it stays a single path segment.
                return okJson(json(exec(req("/" + enc(table) + q).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class InsertRow implements McpTool {
        @Override public String name() { return "supabase.insert"; }
        @Override public String description() {
            return "Insert a single row. Returns the inserted row.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("table", "string", "Table name", true),
                    new ParameterDef("row", "object", "Column-value map", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            Object row = params.get("row");
            if (table.isEmpty() || row == null) {
                return ToolResult.fail("table and row are required");
            }
            try {
                // return=representation makes the response carry the inserted row, which is parsed
                // and returned. The row is serialised as JSON in whatever shape the agent passed.
                String raw = exec(req("/" + enc(table))
                        .header("Content-Type", "application/json")
                        .header("Prefer", "return=representation")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(row),
                                StandardCharsets.UTF_8)).build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class UpdateRows implements McpTool {
        @Override public String name() { return "supabase.update"; }
        @Override public String description() {
            return "UPDATE rows matching a PostgREST filter. raw_filter is "
                    + "required — no mass-update without an explicit filter.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("table", "string", "Table name", true),
                    new ParameterDef("raw_filter", "string",
                            "Required filter (e.g. 'id=eq.42')", true),
                    new ParameterDef("patch", "object", "Column-value map of changes", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            String filter = asString(params.get("raw_filter"));
            Object patch = params.get("patch");
            // An empty filter is rejected here, before any request, so an update always targets
            // filtered rows.
            if (table.isEmpty() || filter.isEmpty() || patch == null) {
                return ToolResult.fail("table, raw_filter and patch are required");
            }
            try {
                // As in select, the filter is appended after "?" as-is.
                String raw = exec(req("/" + enc(table) + "?" + filter)
                        .header("Content-Type", "application/json")
                        .header("Prefer", "return=representation")
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(patch),
                                StandardCharsets.UTF_8)).build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class DeleteRows implements McpTool {
        @Override public String name() { return "supabase.delete"; }
        @Override public String description() {
            return "DELETE rows matching a filter (required).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("table", "string", "Table name", true),
                    new ParameterDef("raw_filter", "string", "Required filter", true)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String table = asString(params.get("table"));
            String filter = asString(params.get("raw_filter"));
            if (table.isEmpty() || filter.isEmpty()) {
                return ToolResult.fail("table and raw_filter are required");
            }
            try {
                // The DELETE has no body; the Prefer header makes the response list the deleted
                // rows.
                String raw = exec(req("/" + enc(table) + "?" + filter)
                        .header("Prefer", "return=representation")
                        .DELETE().build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class Rpc implements McpTool {
        @Override public String name() { return "supabase.rpc"; }
        @Override public String description() {
            return "Call a Postgres function via /rpc/<name>.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("function", "string", "Function name", true),
                    new ParameterDef("args", "object", "Argument map", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fn = asString(params.get("function"));
            if (fn.isEmpty()) return ToolResult.fail("function is required");
            // A missing args key sends "{}"; an explicit null value is serialised as the JSON
            // literal null.
            Object args = params.getOrDefault("args", Map.of());
            try {
                String raw = exec(req("/rpc/" + enc(fn))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(args),
                                StandardCharsets.UTF_8)).build());
                // A function can return an empty body, so a blank reply becomes a null payload
                // that okJson writes as "null" instead of failing to parse.
                return okJson(raw.isBlank() ? null : json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }
}
