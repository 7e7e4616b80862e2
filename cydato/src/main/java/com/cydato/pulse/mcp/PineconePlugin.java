/*
 * Connects an MCP plugin host to one vector index over its HTTP JSON API and exposes four tools:
 * upsert, query, delete and index stats. `initialize` must run first: it validates the config,
 * normalises the host URL and builds the `HttpClient`. `shutdown` clears the client and key again.
 * Each tool is an inner class that reads the outer instance's `client`, `apiKey`, `indexHost` and
 * `defaultNamespace`. Each tool checks and reshapes its params into a request body, then runs
 * `jsonPost`, `exec`, `parseJson` and `okJson`, and any exception from those steps becomes a
 * failed `ToolResult` through `fail`.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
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
 * Pinecone managed-vector-store integration via the index's data-plane
 * REST API.
 *
 * <p>Pinecone exposes a separate REST endpoint per index ({@code indexHost}).
 * The data-plane endpoints we use are:
 * <ul>
 *   <li>{@code POST /vectors/upsert} — batch upsert (max 100 vectors / 2MB)</li>
 *   <li>{@code POST /query} — top-K nearest-neighbour search, optional metadata filter</li>
 *   <li>{@code POST /vectors/delete} — delete by id, metadata filter, or wipe</li>
 *   <li>{@code POST /describe_index_stats} — vector counts per namespace</li>
 * </ul>
 *
 * <p>Auth is a single {@code Api-Key} header.
 */
public class PineconePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PineconePlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout in `initialize` and as the per-request timeout in
     * `jsonPost`, so each phase of a call is bounded at 30 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null until `initialize` succeeds and again after `shutdown`; `isConnected` reads only this
     * field.
     */
    private HttpClient client;
    private String apiKey;
    /**
     * Holds a URL with a scheme and no trailing slash, so request paths such as "/query" can be
     * appended directly.
     */
    private String indexHost;
    /**
     * Set to an empty string rather than null when unset; an empty value means the namespace field
     * is left out of request bodies.
     */
    private String defaultNamespace;

    @Override public String pluginId() { return "pinecone"; }
    @Override public String displayName() { return "Pinecone"; }
    @Override public String description() {
        return "Managed vector store. The cloud-native counterpart of pgvector — " +
                "no database to run, scales to 100M+ vectors, metadata filtering, " +
                "namespaces for multi-tenant RAG.";
    }
    /**
     * Reports only that `initialize` finished and `shutdown` has not run; no request is made to
     * check the index.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("apiKey", "API key", "password", true,
                        "pcsk_… (app.pinecone.io → API Keys)"),
                ConfigField.text("indexHost", "Index host URL",
                        "https://my-index-xyz.svc.us-east-1-aws.pinecone.io"),
                new ConfigField("defaultNamespace", "Default namespace (optional)", "text", false,
                        "leave blank to use Pinecone's default namespace")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.apiKey = require(config, "apiKey");
        // Trailing slashes are stripped so the appended path does not produce a double slash, e.g.
        // "idx-host//" becomes "idx-host" before the scheme check.
        String host = require(config, "indexHost").replaceAll("/+$", "");
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            host = "https://" + host;
        }
        this.indexHost = host;
        // Trimmed, so a whitespace-only value behaves the same as leaving the field out.
        this.defaultNamespace = config.getOrDefault("defaultNamespace", "").trim();

        // The client is built after every required field has passed `require`, so a missing field
        // throws before `isConnected` can report true.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Pinecone plugin initialised (indexHost={}, defaultNamespace={})",
                indexHost, defaultNamespace.isEmpty() ? "<default>" : defaultNamespace);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool objects are created on each call, and they read the outer fields at execution
        // time rather than copying them.
        return List.of(
                new UpsertVectors(),
                new Query(),
                new Delete(),
                new DescribeIndexStats()
        );
    }

    /**
     * Only the client and key are cleared. A tool call made after this throws inside `exec`, and
     * that tool's catch turns it into a failed result.
     */
    @Override public void shutdown() { this.client = null; this.apiKey = null; log.info("Pinecone plugin shut down"); }

    // ── HTTP ─────────────────────────────────────────────────────────────

    private HttpRequest jsonPost(String path, Map<String, Object> body) throws Exception {
        // Bodies are built as `LinkedHashMap`s, so the JSON keys appear in insertion order.
        String payload = MAPPER.writeValueAsString(body);
        return HttpRequest.newBuilder()
                .uri(URI.create(indexHost + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Api-Key", apiKey)
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Sends synchronously and reads the whole response body as a string; that string is passed to
     * `parseJson` by every caller.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above becomes a `RuntimeException` whose message carries the
        // status, an optional hint and the raw body, e.g. "Pinecone 404 (indexHost is wrong …):
        // {…}". The tools hand this message back through `fail`.
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401 -> " (API key is invalid or revoked)";
                case 403 -> " (API key lacks access to this index / project)";
                case 404 -> " (indexHost is wrong — double-check in the Pinecone console)";
                case 409 -> " (conflict — typically dimension mismatch on upsert)";
                case 413 -> " (request too large — cap upsert batches at 100 vectors, or < 2MB)";
                case 429 -> " (rate-limited — Pinecone throttles per index per second)";
                default -> "";
            };
            throw new RuntimeException("Pinecone " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // The response must be a JSON object at top level; any other shape throws and is reported
        // through the calling tool's catch.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return v.trim();
    }

    /**
     * Null becomes "", so a missing value and an empty value are treated alike; other types go
     * through `String.valueOf`, so an id of 42 becomes "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * An explicit non-empty namespace param wins; otherwise the configured default is used, and an
     * empty result tells callers to omit the field.
     */
    private String resolveNamespace(Map<String, Object> params) {
        String ns = asString(params.get("namespace"));
        return ns.isEmpty() ? defaultNamespace : ns;
    }

    /**
     * Reports a serialisation error as a failed result instead of throwing out of a tool's
     * `execute`.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the exception's simple class name when it carries no message, so the
        // failure text is never null.
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Only a `Boolean`, or a string equal to "true" (any case) or "1", yields true; everything
     * else, including the number 1 and null, yields false.
     */
    private static boolean asBool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        return false;
    }

    /**
     * Numbers are truncated by `intValue` (7.9 gives 7) and unparseable strings keep the default.
     * The result is then clamped, so with 10/1/10000 the input 50000 gives 10000, 0 gives 1 and
     * "abc" gives 10.
     */
    private static int coerceInt(Object v, int defVal, int min, int max) {
        int n = defVal;
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return Math.max(min, Math.min(max, n));
    }

    /** Coerce an arbitrary object into a List<Double> vector. Accepts a List, double[], or float[]. */
    @SuppressWarnings("unchecked")
    private static List<Double> coerceVector(Object raw, String fieldName) {
        // Only the List branch rejects empty input; an empty `double[]` or `float[]` returns an
        // empty list.
        if (raw == null) throw new IllegalArgumentException(fieldName + " is required");
        if (raw instanceof double[] d) {
            List<Double> out = new ArrayList<>(d.length);
            for (double v : d) out.add(v);
            return out;
        }
        if (raw instanceof float[] f) {
            List<Double> out = new ArrayList<>(f.length);
            // Widening keeps the float's binary value, so 0.1f arrives as roughly
            // 0.10000000149011612 rather than 0.1.
            for (float v : f) out.add((double) v);
            return out;
        }
        if (raw instanceof List<?> list) {
            if (list.isEmpty()) {
                throw new IllegalArgumentException(fieldName + " must not be empty");
            }
            List<Double> out = new ArrayList<>(list.size());
            // Any `Number` subtype is accepted and converted, e.g. Integer 3 becomes 3.0. The
            // first non-numeric element fails with its index, as in "vector[2] is not numeric".
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (!(o instanceof Number n)) {
                    throw new IllegalArgumentException(fieldName + "[" + i + "] is not numeric");
                }
                out.add(n.doubleValue());
            }
            return out;
        }
        // Reached for strings, maps and any other type, so the message does not distinguish which
        // wrong type was given.
        throw new IllegalArgumentException(fieldName + " must be an array of numbers");
    }

    // ── Tool: upsert_vectors ─────────────────────────────────────────────

    final class UpsertVectors implements McpTool {
        @Override public String name() { return "pinecone.upsert_vectors"; }
        @Override public String description() {
            return "Upsert a batch of vectors into a namespace. Each vector is " +
                    "{id, values, metadata?}. Existing ids are overwritten. " +
                    "Cap each call at ~100 vectors / 2MB — the plugin does not " +
                    "auto-chunk, so an oversized batch will return 413.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("vectors", "array",
                            "Array of {id, values: [numbers], metadata?: object}", true),
                    new ParameterDef("namespace", "string",
                            "Pinecone namespace (optional — falls back to defaultNamespace)", false)
            );
        }
        @SuppressWarnings("unchecked")
        @Override public ToolResult execute(Map<String, Object> params) {
            Object raw = params.get("vectors");
            // An empty or non-list `vectors` value is rejected before any entry is inspected or
            // any request is sent.
            if (!(raw instanceof List<?> list) || list.isEmpty()) {
                return ToolResult.fail("vectors must be a non-empty array");
            }
            // Each entry is rebuilt, so only id, values and metadata reach the request and any
            // other keys in an input object are dropped.
            List<Map<String, Object>> sanitised = new ArrayList<>(list.size());
            // The first invalid item aborts the whole batch, whether it fails an inline check or
            // throws from `coerceVector`, so nothing is sent for a partly valid list.
            try {
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    if (!(item instanceof Map<?, ?> m)) {
                        return ToolResult.fail("vectors[" + i + "] must be an object");
                    }
                    Map<String, Object> entry = new LinkedHashMap<>();
                    String id = asString(m.get("id"));
                    if (id.isEmpty()) return ToolResult.fail("vectors[" + i + "].id is required");
                    entry.put("id", id);
                    entry.put("values", coerceVector(m.get("values"), "vectors[" + i + "].values"));
                    Object meta = m.get("metadata");
                    // Metadata is forwarded only when it is a map; any other type is dropped
                    // without an error.
                    if (meta instanceof Map) entry.put("metadata", meta);
                    sanitised.add(entry);
                }
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            }
            // The batch is sent as one request with no splitting, so the size limit is enforced by
            // the server and reported with the 413 hint from `exec`.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("vectors", sanitised);
            String ns = resolveNamespace(params);
            if (!ns.isEmpty()) body.put("namespace", ns);
            try {
                String res = exec(jsonPost("/vectors/upsert", body));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── Tool: query ──────────────────────────────────────────────────────

    final class Query implements McpTool {
        @Override public String name() { return "pinecone.query"; }
        @Override public String description() {
            return "Top-K cosine similarity search. Returns matches with " +
                    "{id, score, values?, metadata?}. Metadata filtering uses " +
                    "Mongo-style operators: {\"genre\": {\"$eq\": \"rock\"}}, " +
                    "{\"year\": {\"$gte\": 2020}}, {\"$or\": [...]}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("vector", "array",
                            "Query vector — same dimension as indexed vectors", true),
                    new ParameterDef("top_k", "integer",
                            "Number of matches (1..10000, default 10)", false),
                    new ParameterDef("namespace", "string", "Namespace to search in", false),
                    new ParameterDef("filter", "object", "Metadata filter (Mongo-style operators)", false),
                    new ParameterDef("include_values", "boolean",
                            "Return the indexed values on each match (default false — costs extra latency)", false),
                    new ParameterDef("include_metadata", "boolean",
                            "Return the metadata on each match (default true)", false)
            );
        }
        @SuppressWarnings("unchecked")
        @Override public ToolResult execute(Map<String, Object> params) {
            List<Double> vector;
            // The query vector is validated first, so a missing or non-numeric vector fails before
            // any other parameter is read.
            try { vector = coerceVector(params.get("vector"), "vector"); }
            catch (IllegalArgumentException e) { return ToolResult.fail(e.getMessage()); }

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("vector", vector);
            // The value is clamped by `coerceInt`, e.g. an absent `top_k` sends 10 and 20000 sends
            // 10000.
            body.put("topK", coerceInt(params.get("top_k"), 10, 1, 10000));
            String ns = resolveNamespace(params);
            if (!ns.isEmpty()) body.put("namespace", ns);
            Object filter = params.get("filter");
            // An empty filter map is treated the same as no filter and is left out of the body.
            if (filter instanceof Map<?, ?> m && !m.isEmpty()) body.put("filter", m);
            // Defaults to false, because `asBool(null)` is false.
            body.put("includeValues", asBool(params.get("include_values")));
            // The default of true applies only when the key is absent; a key that is present but
            // null or unrecognised, e.g. "yes", sends false.
            body.put("includeMetadata",
                    params.containsKey("include_metadata")
                            ? asBool(params.get("include_metadata"))
                            : true);

            try {
                String res = exec(jsonPost("/query", body));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── Tool: delete ─────────────────────────────────────────────────────

    final class Delete implements McpTool {
        @Override public String name() { return "pinecone.delete"; }
        @Override public String description() {
            return "Delete vectors. Three mutually-exclusive modes: pass `ids` " +
                    "to delete a list, pass `filter` to delete everything " +
                    "matching a metadata predicate, or pass `delete_all=true` " +
                    "to wipe the namespace. Always scope to a namespace — " +
                    "deleteAll without one wipes the default namespace.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("ids", "array",
                            "Vector ids to delete (mutually exclusive with filter / delete_all)", false),
                    new ParameterDef("filter", "object",
                            "Metadata predicate — deletes every matching vector", false),
                    new ParameterDef("delete_all", "boolean",
                            "Wipe the entire namespace. Irreversible.", false),
                    new ParameterDef("namespace", "string", "Namespace to delete from", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            Map<String, Object> body = new LinkedHashMap<>();
            boolean deleteAll = asBool(params.get("delete_all"));
            Object idsRaw = params.get("ids");
            Object filterRaw = params.get("filter");
            // A mode counts only when it is set and non-empty, so `ids=[]` together with
            // `delete_all=true` counts as one mode and passes.
            int modes = 0;
            if (deleteAll) modes++;
            if (idsRaw instanceof List<?> l && !l.isEmpty()) modes++;
            if (filterRaw instanceof Map<?, ?> m && !m.isEmpty()) modes++;
            if (modes == 0) {
                return ToolResult.fail("Pass one of: ids=[…], filter={…}, or delete_all=true");
            }
            if (modes > 1) {
                return ToolResult.fail("ids / filter / delete_all are mutually exclusive — pass exactly one");
            }
            // Because exactly one mode was counted, only the matching branch can apply; the filter
            // branch needs no emptiness recheck, since an empty filter would have left the count
            // at zero.
            if (deleteAll) {
                body.put("deleteAll", true);
            } else if (idsRaw instanceof List<?> l && !l.isEmpty()) {
                body.put("ids", l);
            } else if (filterRaw instanceof Map<?, ?> m) {
                body.put("filter", m);
            }
            // The namespace applies to every mode; when it resolves to empty it is omitted, so
            // `delete_all` then targets the server's default namespace.
            String ns = resolveNamespace(params);
            if (!ns.isEmpty()) body.put("namespace", ns);

            try {
                String res = exec(jsonPost("/vectors/delete", body));
                // Returns a summary rather than the raw reply, e.g. three ids in "t1" give
                // {"status":"deleted","idCount":3,"namespace":"t1"}.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", "deleted");
                if (body.get("ids") instanceof List<?> l) out.put("idCount", l.size());
                else if (body.containsKey("deleteAll")) out.put("deleteAll", true);
                else if (body.containsKey("filter")) out.put("byFilter", true);
                if (!ns.isEmpty()) out.put("namespace", ns);
                Map<String, Object> raw = parseJson(res);
                // The server's reply is attached only when it is a non-empty object, so the usual
                // empty delete response adds nothing.
                if (!raw.isEmpty()) out.put("response", raw);
                return okJson(out);
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── Tool: describe_index_stats ───────────────────────────────────────

    final class DescribeIndexStats implements McpTool {
        @Override public String name() { return "pinecone.describe_index_stats"; }
        @Override public String description() {
            return "Returns {dimension, totalVectorCount, namespaces: {ns → " +
                    "{vectorCount}}}. Use to check an index is populated before " +
                    "an agent queries it, or to monitor growth per tenant when " +
                    "using namespace-per-customer.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("filter", "object",
                            "Optional metadata filter — stats will only count matching vectors", false)
            );
        }
        /**
         * Takes no namespace; with no filter the body is an empty JSON object and the stats cover
         * the whole index.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            Map<String, Object> body = new LinkedHashMap<>();
            Object filter = params.get("filter");
            if (filter instanceof Map<?, ?> m && !m.isEmpty()) body.put("filter", m);
            try {
                String res = exec(jsonPost("/describe_index_stats", body));
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }
}
