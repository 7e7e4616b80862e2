/*
 * Exposes a Qdrant vector database to agents as four tools that talk to its HTTP API. initialize
 * must run before any tool call: it normalises the base URL, stores the optional key and default
 * collection, and builds the HttpClient whose presence isConnected reports; shutdown clears the
 * client again. The inner tool classes share that state. Each one resolves a collection name and
 * turns its loosely typed parameters into a JSON body. It sends the body through requestBuilder
 * and exec, then returns the parsed reply re-encoded as JSON text. Validation errors and HTTP
 * errors come back as failed ToolResults rather than thrown exceptions.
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
 * Qdrant — open-source vector DB with its own filter syntax
 * ({@code must}/{@code should}/{@code must_not} conditions on payload)
 * and a collection-centric model.
 *
 * <p>Tools:</p>
 * <ul>
 *   <li>{@code qdrant.upsert_points} — batch PUT into a collection.</li>
 *   <li>{@code qdrant.search} — top-K with payload filter.</li>
 *   <li>{@code qdrant.delete} — delete by id list or filter.</li>
 *   <li>{@code qdrant.get_collection_info} — collection status + config.</li>
 * </ul>
 *
 * <p>Config:</p>
 * <ul>
 *   <li>{@code baseUrl} (required) — {@code https://<cluster>:6333} for cloud,
 *       {@code http://localhost:6333} for self-hosted Docker.</li>
 *   <li>{@code apiKey} (optional) — cloud requires it; self-hosted may omit.
 *       Credentials are transmitted as the {@code api-key} header.</li>
 *   <li>{@code defaultCollection} (optional) — used when a tool call omits
 *       the collection name.</li>
 * </ul>
 */
public class QdrantPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(QdrantPlugin.class);
    /**
     * One shared mapper encodes every request body and decodes every response body, for all four
     * tools.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the client's connect timeout and as each request's own timeout, so a slow
     * server surfaces as an exception that the calling tool turns into a failed result.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null until initialize runs and null again after shutdown; isConnected reports only whether
     * this is set.
     */
    private HttpClient client;
    private String baseUrl;
    private String apiKey;
    /**
     * An empty string means there is no default, so a call without its own collection fails before
     * any request is built.
     */
    private String defaultCollection;

    @Override public String pluginId() { return "qdrant"; }
    @Override public String displayName() { return "Qdrant"; }
    @Override public String description() {
        return "Open-source vector store. Self-host in Docker or use Qdrant Cloud. "
                + "Collections for multi-project isolation, filter syntax richer "
                + "than Pinecone's for complex RAG queries, HNSW index out of the box.";
    }
    /**
     * Makes no network call, so a true result does not prove the server is reachable.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("baseUrl", "Base URL",
                        "https://<cluster-id>.<region>.cloud.qdrant.io:6333 (cloud) or http://localhost:6333 (self-hosted Docker)"),
                new ConfigField("apiKey",
                        "API key (optional — required for Qdrant Cloud)",
                        "password", false, "Leave blank for self-hosted without auth"),
                new ConfigField("defaultCollection",
                        "Default collection (optional)",
                        "text", false, "e.g. pulse-rag — used when a tool call omits `collection`")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String url = require(config, "baseUrl").replaceAll("/+$", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        this.baseUrl = url;
        // A missing key becomes the empty string, which requestBuilder reads as "send no auth
        // header".
        this.apiKey = config.getOrDefault("apiKey", "").trim();
        this.defaultCollection = config.getOrDefault("defaultCollection", "").trim();
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Qdrant plugin initialised (baseUrl={}, auth={}, defaultCollection={})",
                baseUrl, apiKey.isEmpty() ? "<none>" : "<key>",
                defaultCollection.isEmpty() ? "<none>" : defaultCollection);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new UpsertPoints(), new Search(), new Delete(), new GetCollectionInfo());
    }

    @Override
    public void shutdown() {
        this.client = null;
        this.apiKey = null;
        log.info("Qdrant plugin shut down");
    }

    // ── Plumbing ────────────────────────────────────────────────────────

    private HttpRequest.Builder requestBuilder(String path) {
        // The path comes from the tools with the collection name already passed through enc, so
        // URI.create sees no raw spaces from user input.
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
        // The api-key header is added only when a key was configured.
        if (!apiKey.isEmpty()) b.header("api-key", apiKey);
        return b;
    }

    private String exec(HttpRequest request) throws Exception {
        // The body is read as a string whatever the status, so error replies keep their server
        // message.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above becomes a RuntimeException carrying the status, a hint for a
        // few common codes, and the raw body. Each tool catches it and reports it through fail().
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key missing / invalid — Qdrant Cloud requires one, self-hosted usually doesn't)";
                case 404 -> " (collection not found — create it first, or double-check baseUrl)";
                case 422 -> " (bad payload — most often a vector-size mismatch against the collection's configured dimension)";
                case 429 -> " (rate-limited — Qdrant Cloud throttles per-cluster)";
                default -> "";
            };
            throw new RuntimeException("Qdrant " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseJson(String body) throws Exception {
        // Expects a top-level JSON object; an array or other body throws here, and the calling
        // tool catches that as a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    /**
     * Maps null to "", so a missing parameter and an empty one look the same to the callers.
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * An explicit collection wins; a missing or empty one falls back to defaultCollection, which
     * may itself be empty.
     */
    private String resolveCollection(Map<String, Object> params) {
        String c = asString(params.get("collection"));
        if (c.isEmpty()) c = defaultCollection;
        return c;
    }

    private static McpTool.ToolResult okJson(Object payload) {
        try {
            // The parsed response map is serialised again, so tool output is always compact JSON
            // text rather than the raw HTTP body.
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the simple class name when the exception has no message, for example
        // "NullPointerException".
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Only a Boolean, or a string equal to "true" (any case) or "1", yields true. An Integer 1 or
     * a null yields false.
     */
    private static boolean asBool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        return false;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2. An unparseable string keeps the
     * default. The result is then clamped: with bounds 1..1000, 5000 becomes 1000 and 0 becomes 1.
     */
    private static int coerceInt(Object v, int defVal, int min, int max) {
        int n = defVal;
        if (v instanceof Number num) {
            n = num.intValue();
        } else if (v instanceof String s && !s.isBlank()) {
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException e) { /* keep default */ }
        }
        return Math.max(min, Math.min(max, n));
    }

    /** Optional-double coercion. Returns null when the value is missing or unparseable. */
    private static Double asDoubleOrNull(Object v) {
        // Returning null lets the caller leave the field out of the request entirely, instead of
        // sending a zero.
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); }
            catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /**
     * Primitive double or float arrays are accepted as they are, even when empty. A List must be
     * non-empty and hold only Number elements; numeric strings are not parsed, so [1, "2"] fails
     * with "vector[1] is not numeric".
     */
    private static List<Double> coerceVector(Object raw, String fieldName) {
        if (raw == null) throw new IllegalArgumentException(fieldName + " is required");
        if (raw instanceof double[] d) {
            List<Double> out = new ArrayList<>(d.length);
            for (double v : d) out.add(v);
            return out;
        }
        if (raw instanceof float[] f) {
            List<Double> out = new ArrayList<>(f.length);
            for (float v : f) out.add((double) v);
            return out;
        }
        if (raw instanceof List<?> list) {
            if (list.isEmpty()) throw new IllegalArgumentException(fieldName + " must not be empty");
            List<Double> out = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (!(o instanceof Number n)) {
                    throw new IllegalArgumentException(fieldName + "[" + i + "] is not numeric");
                }
                out.add(n.doubleValue());
            }
            return out;
        }
        throw new IllegalArgumentException(fieldName + " must be an array of numbers");
    }

    private static String enc(String s) {
        // URLEncoder does form encoding, which turns a space into "+", so those are rewritten to
        // %20 for a path segment. For example, "my docs" becomes "my%20docs". A literal plus is
        // already encoded as %2B, so it is unaffected.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ── Tools ──────────────────────────────────────────────────────────

    final class UpsertPoints implements McpTool {
        @Override public String name() { return "qdrant.upsert_points"; }
        @Override public String description() {
            return "Upsert points into a collection. Each point is {id, vector, payload?}. "
                    + "Qdrant accepts integer OR UUID ids — pass whichever your source system uses. "
                    + "Payload is an arbitrary JSON object surfaced on every search hit (and used by the filter syntax).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("points", "array",
                            "Array of {id, vector: [numbers], payload?: object}", true),
                    new ParameterDef("collection", "string",
                            "Collection name (falls back to defaultCollection)", false),
                    new ParameterDef("wait", "boolean",
                            "Wait for the operation to be applied (default true — safer for agents)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String collection = resolveCollection(params);
            if (collection.isEmpty()) return ToolResult.fail("collection is required (or set defaultCollection)");
            Object raw = params.get("points");
            // Any non-List value, null included, or an empty list is rejected before anything is
            // built.
            if (!(raw instanceof List<?> list) || list.isEmpty()) {
                return ToolResult.fail("points must be a non-empty array");
            }
            List<Map<String, Object>> sanitised = new ArrayList<>(list.size());
            try {
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    // The first malformed entry returns immediately with its index, so no partial
                    // batch is ever sent.
                    if (!(item instanceof Map<?, ?> m)) {
                        return ToolResult.fail("points[" + i + "] must be an object");
                    }
                    Map<String, Object> entry = new LinkedHashMap<>();
                    Object id = m.get("id");
                    // An id of any type passes as long as its string form is non-empty; it is
                    // forwarded unchanged, so numbers stay numbers and strings stay strings.
                    if (id == null || asString(id).isEmpty()) {
                        return ToolResult.fail("points[" + i + "].id is required");
                    }
                    entry.put("id", id);
                    // The field name carries the index, so a vector error reads like
                    // "points[2].vector[0] is not numeric". It is thrown as
                    // IllegalArgumentException and caught below.
                    entry.put("vector", coerceVector(m.get("vector"), "points[" + i + "].vector"));
                    Object payload = m.get("payload");
                    // A payload that is not a map is silently dropped, and any other keys on the
                    // point are never copied.
                    if (payload instanceof Map<?, ?>) entry.put("payload", payload);
                    sanitised.add(entry);
                }
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("points", sanitised);
            // Defaults to true only when the key is absent; a key present with a null value gives
            // false through asBool.
            boolean wait = params.containsKey("wait") ? asBool(params.get("wait")) : true;
            String query = "?wait=" + wait;

            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/collections/" + enc(collection) + "/points" + query)
                        .PUT(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class Search implements McpTool {
        @Override public String name() { return "qdrant.search"; }
        @Override public String description() {
            return "Top-K vector similarity search. Qdrant filter syntax is {must:[…], should:[…], "
                    + "must_not:[…]} — different from Pinecone's MongoDB operators. Example:\n"
                    + "{\"must\":[{\"key\":\"city\",\"match\":{\"value\":\"Paris\"}}]}. "
                    + "Optional score_threshold drops hits below the cutoff.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("vector", "array", "Query vector", true),
                    new ParameterDef("collection", "string", "Collection name", false),
                    new ParameterDef("limit", "integer", "Max results (1..1000, default 10)", false),
                    new ParameterDef("filter", "object", "Qdrant filter {must/should/must_not: [clauses]}", false),
                    new ParameterDef("score_threshold", "number", "Drop hits with score < this value", false),
                    new ParameterDef("with_payload", "boolean", "Return payload per hit (default true)", false),
                    new ParameterDef("with_vector", "boolean", "Return the indexed vector per hit (default false)", false),
                    new ParameterDef("offset", "integer", "Skip the first N results (for pagination)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String collection = resolveCollection(params);
            if (collection.isEmpty()) return ToolResult.fail("collection is required (or set defaultCollection)");
            List<Double> vector;
            try { vector = coerceVector(params.get("vector"), "vector"); }
            catch (IllegalArgumentException e) { return ToolResult.fail(e.getMessage()); }

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("vector", vector);
            // Defaults to 10 and is clamped to 1..1000, so 0 becomes 1.
            body.put("limit", coerceInt(params.get("limit"), 10, 1, 1000));
            Object filter = params.get("filter");
            // An empty filter map is omitted rather than sent as {}.
            if (filter instanceof Map<?, ?> m && !m.isEmpty()) body.put("filter", m);
            Double threshold = asDoubleOrNull(params.get("score_threshold"));
            if (threshold != null) body.put("score_threshold", threshold);
            // with_payload defaults to true when the key is absent. with_vector has no such check,
            // so an absent or null value gives false.
            body.put("with_payload", params.containsKey("with_payload") ? asBool(params.get("with_payload")) : true);
            body.put("with_vector", asBool(params.get("with_vector")));
            // offset is sent only when supplied, and is clamped to 0..1,000,000; an unparseable
            // string becomes 0.
            if (params.get("offset") != null) {
                body.put("offset", coerceInt(params.get("offset"), 0, 0, 1_000_000));
            }

            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/collections/" + enc(collection) + "/points/search")
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class Delete implements McpTool {
        @Override public String name() { return "qdrant.delete"; }
        @Override public String description() {
            return "Delete points by id list OR by filter. One of `ids` or `filter` must be set; "
                    + "both is an error. Returns the operation id + status from Qdrant.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("ids", "array", "Point ids to delete (mutually exclusive with filter)", false),
                    new ParameterDef("filter", "object", "Qdrant filter — deletes every matching point", false),
                    new ParameterDef("collection", "string", "Collection name", false),
                    new ParameterDef("wait", "boolean", "Wait for the deletion to apply (default true)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String collection = resolveCollection(params);
            if (collection.isEmpty()) return ToolResult.fail("collection is required (or set defaultCollection)");
            Object idsRaw = params.get("ids");
            Object filterRaw = params.get("filter");
            // An empty ids list or empty filter map counts as absent, so ids=[] with no filter is
            // rejected rather than deleting nothing.
            boolean hasIds = idsRaw instanceof List<?> l && !l.isEmpty();
            boolean hasFilter = filterRaw instanceof Map<?, ?> m && !m.isEmpty();
            if (!hasIds && !hasFilter) return ToolResult.fail("Pass one of: ids=[…] or filter={…}");
            // Supplying both is rejected, so the body never mixes an id list with a filter.
            if (hasIds && hasFilter) return ToolResult.fail("ids and filter are mutually exclusive — pass exactly one");

            Map<String, Object> body = new LinkedHashMap<>();
            // The ids list goes under the "points" key exactly as given; its elements are not
            // checked here.
            if (hasIds) body.put("points", idsRaw);
            else body.put("filter", filterRaw);
            boolean wait = params.containsKey("wait") ? asBool(params.get("wait")) : true;

            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/collections/" + enc(collection) + "/points/delete?wait=" + wait)
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetCollectionInfo implements McpTool {
        @Override public String name() { return "qdrant.get_collection_info"; }
        @Override public String description() {
            return "Returns {status, vectors_count, points_count, config (size, distance, on_disk)}. "
                    + "Use before an agent queries a collection to confirm it exists and is populated.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("collection", "string", "Collection name", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String collection = resolveCollection(params);
            if (collection.isEmpty()) return ToolResult.fail("collection is required (or set defaultCollection)");
            try {
                // A GET with no body; the JSON headers from requestBuilder are still attached.
                HttpRequest req = requestBuilder("/collections/" + enc(collection)).GET().build();
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }
}
