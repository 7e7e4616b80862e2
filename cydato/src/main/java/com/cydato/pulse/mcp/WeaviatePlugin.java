/*
 * Exposes a Weaviate instance to MCP callers as four tools: batch upsert, near-vector search over
 * GraphQL, delete by ids or by filter, and schema lookup. initialize must run before any tool
 * call. It normalises the base URL, stores the optional API key and default class, and builds the
 * shared HttpClient that every tool reaches through requestBuilder plus exec or client.send. Each
 * tool resolves its class from params or the configured default, then checks and coerces inputs
 * with the static helpers. It then sends one JSON request, or one per id for delete by ids, and
 * wraps the parsed response or the error message in a ToolResult. shutdown drops the client and
 * key, after which isConnected reports false.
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
 * Holds the connection state set by initialize; the tool classes are inner, non-static classes, so
 * they read client, baseUrl, apiKey and defaultClassName from the enclosing plugin directly.
 */
public class WeaviatePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(WeaviatePlugin.class);
    /**
     * One shared mapper both serialises request bodies and parses responses for every tool.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used twice: as the connect timeout when the client is built and as the per-request timeout
     * in requestBuilder.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null until initialize and again after shutdown; isConnected is based only on this field.
     */
    private HttpClient client;
    private String baseUrl;
    private String apiKey;
    /**
     * An empty string means no default, so resolveClassName can return "" and each tool rejects
     * that itself.
     */
    private String defaultClassName;

    @Override public String pluginId() { return "weaviate"; }
    @Override public String displayName() { return "Weaviate"; }
    @Override public String description() {
        return "Vector database with a typed schema, GraphQL queries, and hybrid keyword + vector search. "
             + "Self-host in Docker, use Weaviate Cloud, or embedded mode. Sits alongside Pinecone (managed), Qdrant (OSS) and pgvector (Postgres).";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // Only baseUrl is enforced by initialize, through require; apiKey and defaultClassName
        // fall back to empty strings when absent.
        return List.of(
            ConfigField.text("baseUrl", "Base URL",
                "https://<cluster>.weaviate.network (cloud) or http://localhost:8080 (self-host)"),
            new ConfigField("apiKey", "API key (optional — required for WCS)", "password", false,
                "Leave blank for anonymous self-hosted"),
            new ConfigField("defaultClassName", "Default class (optional)", "text", false,
                "e.g. Article — used when a tool call omits className"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String url = require(config, "baseUrl").replaceAll("/+$", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        this.baseUrl = url;
        // A missing or blank key becomes "", which is what makes requestBuilder leave out the
        // Authorization header.
        this.apiKey = config.getOrDefault("apiKey", "").trim();
        this.defaultClassName = config.getOrDefault("defaultClassName", "").trim();
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("Weaviate plugin initialised (baseUrl={}, auth={}, defaultClassName={})",
            baseUrl, apiKey.isEmpty() ? "<none>" : "<key>",
            defaultClassName.isEmpty() ? "<none>" : defaultClassName);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are built on each call; they hold no state of their own beyond the
        // plugin fields.
        return List.of(new UpsertObjects(), new NearVectorSearch(), new Delete(), new GetClassInfo());
    }

    @Override
    public void shutdown() {
        // Clearing the client is what isConnected reports on.
        this.client = null;
        this.apiKey = null;
        log.info("Weaviate plugin shut down");
    }

    // ── HTTP helpers ─────────────────────────────────────

    private HttpRequest.Builder requestBuilder(String path) {
        // The path is appended directly to baseUrl, so callers pass it with a leading slash and
        // percent-encode any user-supplied segments first.
        HttpRequest.Builder b = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .timeout(TIMEOUT);
        // The Bearer header is sent only when a non-empty key was configured, which lets anonymous
        // instances work with no key at all.
        if (!apiKey.isEmpty()) b.header("Authorization", "Bearer " + apiKey);
        return b;
    }

    /**
     * Any status of 400 or above becomes a RuntimeException carrying the status, a hint and the
     * raw body; lower statuses return the body unchanged. Tools catch that exception and turn it
     * into a failed result through fail.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // For example, a 404 produces "Weaviate 404 (class not found …): <body>", while an
            // unlisted status such as 500 gets no hint text.
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key missing or invalid — WCS requires one, anonymous self-host doesn't)";
                case 404 -> " (class not found — create it first via /v1/schema, or double-check className)";
                case 422 -> " (Weaviate rejected the payload — common cause: vector length mismatches the class's configured vectorizer / dimension)";
                case 429 -> " (rate-limited — WCS throttles per cluster per second)";
                default -> "";
            };
            throw new RuntimeException("Weaviate " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Requires a JSON object at the top level; UpsertObjects parses with Object.class instead, so
     * its response may take any JSON shape.
     */
    private static Map<String, Object> parseJson(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Null, empty or whitespace-only values throw IllegalArgumentException; otherwise the trimmed
     * value is returned.
     */
    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty())
            throw new IllegalArgumentException(key + " is required");
        return v.trim();
    }

    /**
     * Null becomes "" and everything else goes through String.valueOf, so the number 42 becomes
     * "42".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * An absent or empty className param falls back to the default, which may itself be "", so
     * callers still check for emptiness.
     */
    private String resolveClassName(Map<String, Object> params) {
        String c = asString(params.get("className"));
        return c.isEmpty() ? defaultClassName : c;
    }

    /**
     * A serialisation failure is turned into a failed ToolResult rather than thrown, so tool
     * execute methods never need to handle it.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    /**
     * Falls back to the exception's simple class name when it has no message, e.g.
     * "NullPointerException".
     */
    private static McpTool.ToolResult fail(Throwable t) {
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Accepts a real Boolean, or a string equal to "true" (any case) or "1" after trimming; the
     * number 1, null and any other value give false.
     */
    private static boolean asBool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
        return false;
    }

    /**
     * Numbers are truncated by intValue and unparsable strings keep the default, then the result
     * is clamped: with 10, 1, 1000, the input "5000" gives 1000, 2.7 gives 2, "abc" gives 10 and 0
     * gives 1.
     */
    private static int coerceInt(Object v, int defVal, int min, int max) {
        int n = defVal;
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return Math.max(min, Math.min(max, n));
    }

    /**
     * Normalises a vector to a List of Doubles for JSON output. Null is reported as required, an
     * empty list is rejected, and elements are checked by index: [0.1, "x"] fails with "vector[1]
     * is not numeric". Primitive arrays are copied without an emptiness check.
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

    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; swapping them for %20 makes the
     * result fit a path segment. A literal "+" in the input is already encoded as %2B, so the
     * replace only touches spaces: "a b+c" becomes "a%20b%2Bc".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ── weaviate.upsert_objects ──────────────────────────

    final class UpsertObjects implements McpTool {
        @Override public String name() { return "weaviate.upsert_objects"; }
        @Override public String description() {
            return "Batch upsert {id, properties, vector} into a Weaviate class. The class must already exist "
                   + "(create it via /v1/schema with the matching vectorizer config). ids are UUIDs — if omitted Weaviate assigns one and echoes it in the response.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("objects", "array", "Array of {id?, properties: object, vector: [numbers]}", true),
                new ParameterDef("className", "string", "Weaviate class (falls back to defaultClassName)", false));
        }
        /**
         * Every item is checked and converted before any request is sent, so one bad item fails
         * the whole call and nothing is written.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String className = resolveClassName(params);
            if (className.isEmpty()) return ToolResult.fail("className is required (or set defaultClassName)");
            Object raw = params.get("objects");
            // A non-list value and an empty list are both rejected here.
            if (!(raw instanceof List<?> list) || list.isEmpty())
                return ToolResult.fail("objects must be a non-empty array");

            List<Map<String, Object>> batch = new ArrayList<>(list.size());
            try {
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    // The returned message names the failing index, e.g. "objects[3] must be an
                    // object".
                    if (!(item instanceof Map<?, ?> m))
                        return ToolResult.fail("objects[" + i + "] must be an object");
                    Map<String, Object> entry = new LinkedHashMap<>();
                    // Each entry is tagged with the resolved class; a class key inside an item is
                    // never copied over.
                    entry.put("class", className);
                    Object id = m.get("id");
                    // The id is sent only when its string form is non-empty; otherwise it is
                    // omitted and the server assigns one.
                    if (id != null && !asString(id).isEmpty()) entry.put("id", id);
                    Object properties = m.get("properties");
                    // Properties that are missing or not an object are replaced by an empty map
                    // rather than rejected.
                    if (properties instanceof Map) entry.put("properties", properties);
                    else entry.put("properties", Map.of());
                    Object vec = m.get("vector");
                    // Any vector error is thrown as IllegalArgumentException with an
                    // index-qualified name, such as "objects[2].vector must not be empty", and the
                    // catch below returns it as the failure message.
                    List<Double> coerced = coerceVector(vec, "objects[" + i + "].vector");
                    entry.put("vector", coerced);
                    batch.add(entry);
                }
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            }

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("objects", batch);
            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/v1/batch/objects")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
                String res = exec(req);
                // The response is parsed as a generic JSON value and re-encoded, so the caller
                // receives it in whatever shape it has.
                return okJson(MAPPER.readValue(res, Object.class));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── weaviate.near_vector_search ──────────────────────
    //
    // Weaviate's vector search flows through GraphQL. The vector, limit
    // and optional `where` filter are passed as GraphQL variables; class
    // and property names go into the query string only after passing the
    // identifier allow-list. The `where` filter uses Weaviate's typed
    // filter shape { operator, path, valueText } — we accept the user's
    // opaque object and fwd it as a GraphQL variable of type
    // GetObjectsInpObj.

    final class NearVectorSearch implements McpTool {
        @Override public String name() { return "weaviate.near_vector_search"; }
        @Override public String description() {
            return "Vector similarity search via Weaviate's GraphQL endpoint. Specify which properties to "
                   + "return on each hit — Weaviate requires the caller to list them explicitly. "
                   + "Optional `where` filter uses Weaviate's native filter shape "
                   + "({operator, path, valueText/Int/Number/Boolean}), NOT Mongo-style or Qdrant-style operators.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("vector", "array", "Query vector", true),
                new ParameterDef("properties", "array",
                    "Property names to return on each match (e.g. ['title','content'])", true),
                new ParameterDef("className", "string", "Weaviate class (falls back to defaultClassName)", false),
                new ParameterDef("limit", "integer", "Max results (1..1000, default 10)", false),
                new ParameterDef("where", "object",
                    "Weaviate filter {operator, path, valueText|Int|Number|Boolean|Date}", false),
                new ParameterDef("with_certainty", "boolean",
                    "Return per-hit certainty (0..1) in _additional (default true)", false),
                new ParameterDef("with_distance", "boolean",
                    "Return per-hit distance (lower = closer) in _additional (default false)", false));
        }
        /**
         * Checks run in a fixed order: class present, vector valid, at least one usable property,
         * class name a valid identifier. Only after all of them are limit and the flags read and
         * the query built.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String className = resolveClassName(params);
            if (className.isEmpty()) return ToolResult.fail("className is required (or set defaultClassName)");

            List<Double> vector;
            try { vector = coerceVector(params.get("vector"), "vector"); }
            catch (IllegalArgumentException e) { return ToolResult.fail(e.getMessage()); }

            Object propsParam = params.get("properties");
            if (!(propsParam instanceof List<?> propsList) || propsList.isEmpty()) {
                return ToolResult.fail("properties is required — Weaviate GraphQL needs an explicit field list");
            }
            List<String> props = new ArrayList<>(propsList.size());
            for (Object p : propsList) {
                String s = asString(p);
                // Blank entries and non-identifiers are dropped without error: ['title',
                // 'bad-name', '', 3] keeps only 'title', because "3" starts with a digit.
                if (!s.isEmpty() && isSafeGraphQLIdentifier(s)) props.add(s);
            }
            // The call fails only when no property survives the filtering above.
            if (props.isEmpty()) return ToolResult.fail("properties contains no valid identifiers");
            // The class name goes straight into the query text, unlike the vector, limit and
            // filter, so it must pass the identifier check too.
            if (!isSafeGraphQLIdentifier(className)) {
                return ToolResult.fail("className contains characters not allowed in a Weaviate class name");
            }

            // Defaults to 10 and is clamped to 1..1000 by coerceInt.
            int limit = coerceInt(params.get("limit"), 10, 1, 1000);
            // Certainty defaults to true only when the key is absent; a key present with a null
            // value gives asBool(null), which is false.
            boolean withCertainty = params.containsKey("with_certainty")
                ? asBool(params.get("with_certainty")) : true;
            boolean withDistance = asBool(params.get("with_distance"));

            // Build the GraphQL query as a string but pass the vector +
            // limit + where via variables.
            Map<String, Object> variables = new LinkedHashMap<>();
            variables.put("vec", vector);
            variables.put("lim", limit);
            Object where = params.get("where");
            // A filter is used only when it is a non-empty map; any other value is ignored rather
            // than rejected.
            boolean hasWhere = where instanceof Map<?, ?> m && !m.isEmpty();
            if (hasWhere) variables.put("where", where);

            // The object id is always requested, and certainty and distance are added after it
            // when their flags are set.
            StringBuilder additional = new StringBuilder("id");
            if (withCertainty) additional.append(" certainty");
            if (withDistance)  additional.append(" distance");

            // With class Article, properties title and content, no filter and certainty on, the
            // result is "query Search($vec: [Float!]!, $lim: Int!) { Get { Article(nearVector:
            // {vector: $vec}, limit: $lim) { title content _additional { id certainty } } } }".
            String propsBlock = String.join(" ", props);
            StringBuilder query = new StringBuilder();
            query.append("query Search($vec: [Float!]!, $lim: Int!");
            // The $where declaration and its use below are both gated on hasWhere, so the variable
            // list always matches the variables the query uses.
            if (hasWhere) query.append(", $where: GetObjectsInpObj");
            query.append(") { Get { ").append(className)
                 .append("(nearVector: {vector: $vec}, limit: $lim");
            if (hasWhere) query.append(", where: $where");
            query.append(") { ").append(propsBlock)
                 .append(" _additional { ").append(additional).append(" } } } }");

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("query", query.toString());
            body.put("variables", variables);
            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/v1/graphql")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
                String res = exec(req);
                // Failure is decided only by the HTTP status, so an errors field inside a
                // successful response body is passed back within the ok result.
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── weaviate.delete ──────────────────────────────────
    //
    // Two modes:
    //   ids=[…]   — delete by id, one REST call per id
    //   where={…} — batch delete by filter in a single call
    // Mutually exclusive — caller passes one or the other.

    final class Delete implements McpTool {
        @Override public String name() { return "weaviate.delete"; }
        @Override public String description() {
            return "Delete objects by id list (N REST deletes) or by Weaviate `where` filter (single batch delete). "
                   + "Mutually exclusive.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("ids", "array", "Object ids (UUIDs) to delete (mutually exclusive with where)", false),
                new ParameterDef("where", "object", "Weaviate filter — delete every matching object", false),
                new ParameterDef("className", "string", "Weaviate class (falls back to defaultClassName)", false));
        }
        /**
         * A mode counts as chosen only when its value is a non-empty list or map: ids=[] together
         * with where={} yields "Pass one of", and a non-empty list plus a non-empty map yields the
         * exclusivity error.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String className = resolveClassName(params);
            if (className.isEmpty()) return ToolResult.fail("className is required (or set defaultClassName)");

            Object idsRaw = params.get("ids");
            Object whereRaw = params.get("where");
            boolean hasIds = idsRaw instanceof List<?> l && !l.isEmpty();
            boolean hasWhere = whereRaw instanceof Map<?, ?> m && !m.isEmpty();
            if (!hasIds && !hasWhere) return ToolResult.fail("Pass one of: ids=[…] or where={…}");
            if (hasIds && hasWhere) return ToolResult.fail("ids and where are mutually exclusive — pass exactly one");

            try {
                if (hasIds) {
                    List<?> ids = (List<?>) idsRaw;
                    int deleted = 0;
                    List<Map<String, Object>> failures = new ArrayList<>();
                    for (Object id : ids) {
                        String idStr = asString(id);
                        // Blank ids are skipped and counted neither as deleted nor as failures.
                        if (idStr.isEmpty()) continue;
                        // Both the class and the id are percent-encoded as separate path segments.
                        HttpRequest req = requestBuilder("/v1/objects/" + enc(className) + "/" + enc(idStr))
                            .DELETE().build();
                        // client.send is called directly instead of exec so that an error status
                        // is recorded for that id and the loop continues; a transport exception
                        // still ends the loop and goes to the outer catch.
                        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                        if (res.statusCode() == 204 || res.statusCode() == 200) {
                            deleted++;
                        } else if (res.statusCode() == 404) {
                            deleted++; // already gone, treat as success
                        } else {
                            failures.add(Map.of("id", idStr, "status", res.statusCode(), "error", res.body()));
                        }
                    }
                    Map<String, Object> out = new LinkedHashMap<>();
                    // "partial" appears whenever any id failed: three ids where one returns 500
                    // give deleted 2, status "partial" and a single failures entry.
                    out.put("status", failures.isEmpty() ? "deleted" : "partial");
                    out.put("className", className);
                    out.put("deleted", deleted);
                    if (!failures.isEmpty()) out.put("failures", failures);
                    return okJson(out);
                } else {
                    // Batch delete by filter — single call.
                    Map<String, Object> match = new LinkedHashMap<>();
                    match.put("class", className);
                    // The filter is forwarded exactly as the caller gave it; only its emptiness
                    // was checked.
                    match.put("where", whereRaw);
                    Map<String, Object> body = new LinkedHashMap<>();
                    body.put("match", match);
                    String payload = MAPPER.writeValueAsString(body);
                    // HttpRequest.Builder.DELETE() takes no body, so the generic method call is
                    // needed to send a DELETE with the match payload.
                    HttpRequest req = requestBuilder("/v1/batch/objects")
                        .method("DELETE", HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                    String res = exec(req);
                    return okJson(parseJson(res));
                }
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── weaviate.get_class_info ──────────────────────────

    final class GetClassInfo implements McpTool {
        @Override public String name() { return "weaviate.get_class_info"; }
        @Override public String description() {
            return "Returns the class schema: {class, description, vectorizer, properties: [{name, dataType}], "
                   + "moduleConfig, vectorIndexConfig}. Use before querying to verify a class exists "
                   + "and understand its vectorizer / dimension.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("className", "string",
                "Class name (falls back to defaultClassName)", false));
        }
        /**
         * A missing class shows up as the 404 hint from exec, which makes this a quick existence
         * check before searching.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String className = resolveClassName(params);
            if (className.isEmpty()) return ToolResult.fail("className is required (or set defaultClassName)");
            try {
                HttpRequest req = requestBuilder("/v1/schema/" + enc(className)).GET().build();
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── helpers ──────────────────────────────────────────

    /**
     * GraphQL identifiers are letters, digits, underscore — and must not
     * start with a digit. We use this as a tight allow-list for class
     * names and property names so user input can never split the query
     * into different shape than we tell Weaviate to parse.
     */
    private static boolean isSafeGraphQLIdentifier(String s) {
        // Examples: "Article_2" and "_tmp" pass, while "2Article", "my-class" and "" fail.
        if (s == null || s.isEmpty()) return false;
        char first = s.charAt(0);
        if (!Character.isLetter(first) && first != '_') return false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') return false;
        }
        return true;
    }
}
