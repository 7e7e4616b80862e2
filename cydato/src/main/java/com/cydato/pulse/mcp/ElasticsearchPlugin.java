/*
 * Exposes an Elasticsearch or OpenSearch cluster as six MCP tools (search, index, get, delete,
 * count, health) over its REST API. initialize must run before any tool: it validates the base
 * URL, picks the Authorization header, builds the HttpClient and probes the root endpoint. Every
 * tool builds its request with req, sends it through exec (which turns HTTP status 400 and above
 * into an exception), parses the JSON reply into a map and re-serializes it with okJson. The inner
 * tool classes share the client, baseUrl and authHeader fields, which initialize sets and shutdown
 * clears. Exceptions inside a tool become a failed ToolResult carrying the innermost cause's
 * message.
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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Elasticsearch / OpenSearch MCP plugin backed by plain REST calls via {@link
 * HttpClient}. Speaks the standard ES REST API, which OpenSearch and ES both
 * implement — so the plugin handles both engines without configuration.
 *
 * <p>Auth: an API key if the {@code apiKey} config field is set (Base64 id:key
 * form), otherwise HTTP basic when both username and password are given.
 */
public class ElasticsearchPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout of the client and as the per-request timeout set in req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null until initialize builds it and again after shutdown; isConnected reads only this field.
     */
    private HttpClient client;
    private String baseUrl;
    /**
     * Stays null when neither an API key nor a full username/password pair is configured, so req
     * then sends no Authorization header.
     */
    private String authHeader;

    // ── plugin metadata ──────────────────────────────────────────────────

    @Override public String pluginId() { return "elasticsearch"; }
    @Override public String displayName() { return "Elasticsearch / OpenSearch"; }
    @Override public String description() {
        return "Search, index and delete documents on Elasticsearch 7+, OpenSearch 1+, "
             + "Elastic Cloud, or AWS OpenSearch. Matches every cluster that speaks the "
             + "standard REST API.";
    }
    /**
     * Reports only whether a client object exists; it does not contact the cluster.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // In initialize the apiKey field takes precedence over username and password when both are
        // filled in.
        return List.of(
                ConfigField.text("baseUrl", "Base URL", "https://host:9200"),
                new ConfigField("username", "Username (basic auth — optional)",
                        "text", false, "elastic"),
                new ConfigField("password", "Password (optional)",
                        "password", false, ""),
                new ConfigField("apiKey", "API key (alternative to basic auth — optional)",
                        "password", false, "base64-encoded id:key")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String base = config.get("baseUrl");
        if (base == null || base.trim().isEmpty()) {
            throw new IllegalArgumentException("baseUrl is required");
        }
        this.baseUrl = base.trim().replaceAll("/+$", "");

        String user = config.getOrDefault("username", "").trim();
        // Unlike the username, the password is not trimmed, so leading or trailing spaces stay
        // part of it.
        String pass = config.getOrDefault("password", "");
        String apiKey = config.getOrDefault("apiKey", "").trim();
        // A non-blank API key wins; basic auth needs both a non-empty username and password, e.g.
        // "elastic" and "x" give "Basic " plus the Base64 of "elastic:x".
        if (!apiKey.isEmpty()) {
            this.authHeader = "ApiKey " + apiKey;
        } else if (!user.isEmpty() && !pass.isEmpty()) {
            this.authHeader = "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        }

        // Must be built before the probe below, because exec sends through this field.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();

        try {
            // A GET on the root path checks reachability and credentials; an HTTP error is thrown
            // by exec and rethrown below with its root message. The log keeps at most the first
            // 200 characters of the reply.
            String body = exec(req("/").GET().build());
            log.info("Elasticsearch plugin initialised ({})",
                    body.length() > 200 ? body.substring(0, 200) + "…" : body);
        } catch (Exception e) {
            throw new RuntimeException("Elasticsearch connection failed: " + rootMsg(e), e);
        }
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new Search(), new IndexDoc(), new GetDoc(), new DeleteDoc(),
                new Count(), new Health());
    }

    @Override
    public void shutdown() {
        // After this, tool calls reach exec with a null client; the resulting exception is caught
        // by the tool and returned as a failed result.
        this.client = null;
        this.authHeader = null;
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────

    private HttpRequest.Builder req(String path) {
        // The path must begin with "/" and already be URL-encoded; URI.create throws
        // IllegalArgumentException on characters that are not legal in a URI.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
        if (authHeader != null) b.header("Authorization", authHeader);
        return b;
    }

    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Status 400 and above throws with the status, a hint for common codes and the full
        // response body; lower statuses return the body unchanged.
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401 -> " (auth rejected — check username/password or API key)";
                case 403 -> " (insufficient privileges)";
                case 404 -> " (index or doc not found)";
                case 413 -> " (payload too large — tune http.max_content_length)";
                default  -> "";
            };
            throw new RuntimeException("ES HTTP " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> json(String body) throws Exception {
        // A reply that is not a JSON object fails to parse here, and the calling tool reports it
        // as a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Maps null to "" so missing parameters fall into the callers' isEmpty checks.
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    private static String enc(String s) {
        // Form-style encoding: "logs-*" stays as is, while "/" becomes "%2F", "," becomes "%2C"
        // and a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String rootMsg(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        // Falls back to the class's simple name when the root cause has no message, e.g.
        // "NullPointerException".
        return c.getMessage() == null ? c.getClass().getSimpleName() : c.getMessage();
    }

    private static McpTool.ToolResult okJson(Object p) {
        // On serialization failure the result is a failure whose message is prefixed with "JSON:
        // ".
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(p)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) { return McpTool.ToolResult.fail(rootMsg(t)); }

    // ── Tools ────────────────────────────────────────────────────────────

    final class Search implements McpTool {
        public String name() { return "elasticsearch.search"; }
        public String description() {
            return "Run a search against an index. Body is any ES Query DSL JSON "
                 + "(or just {\"query\":{\"match\":{\"field\":\"value\"}}}). "
                 + "Returns the raw response — agents typically read response.hits.hits[].";
        }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("index", "string", "Index or alias pattern (e.g. 'logs-*')", true),
                    new ParameterDef("query", "object", "Query DSL object (default: match_all)", false),
                    new ParameterDef("size", "integer", "max hits (default 10, max 10000)", false));
        }
        @SuppressWarnings("unchecked")
        public ToolResult execute(Map<String, Object> params) {
            String index = asString(params.get("index"));
            if (index.isEmpty()) return ToolResult.fail("index is required");
            Object qRaw = params.get("query");
            Map<String, Object> body;
            // With no query, the body defaults to match_all over the whole index pattern.
            if (qRaw == null) {
                // mutable, since "size" is added below
                body = new LinkedHashMap<>(Map.of("query", Map.of("match_all", Map.of())));
            } else if (qRaw instanceof Map<?,?> m) {
                // Copying the caller's map into a LinkedHashMap leaves the original untouched and
                // makes room for the size entry.
                body = new LinkedHashMap<>((Map<String, Object>) m);
            } else {
                // Any other value is read as text and parsed as a JSON object; text that does not
                // parse gives a failed result without any request.
                try { body = MAPPER.readValue(asString(qRaw), new TypeReference<Map<String, Object>>() {}); }
                catch (Exception e) { return ToolResult.fail("query must be JSON object"); }
            }
            // A numeric size is clamped into 0..10000, so 25000 becomes 10000 and -5 becomes 0; a
            // missing or non-numeric size, such as the string "20", gives 10.
            int size = params.get("size") instanceof Number n ? Math.max(0, Math.min(n.intValue(), 10000)) : 10;
            // Written last, so it overrides any size already inside the supplied query object.
            body.put("size", size);
            try {
                String raw = exec(req("/" + enc(index) + "/_search")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body),
                                StandardCharsets.UTF_8))
                        .build());
                // The reply is parsed and re-serialized, so a non-object reply turns into a
                // failure.
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class IndexDoc implements McpTool {
        public String name() { return "elasticsearch.index_doc"; }
        public String description() {
            return "Index a document. With id, uses PUT (upsert); without, uses POST "
                 + "and ES generates the id. Returns {_id, result}.";
        }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("index", "string", "Index name", true),
                    new ParameterDef("document", "object", "JSON document to index", true),
                    new ParameterDef("id", "string", "Optional document id (PUT semantics)", false));
        }
        public ToolResult execute(Map<String, Object> params) {
            String index = asString(params.get("index"));
            Object doc = params.get("document");
            // The document may be any non-null value; it is serialized to JSON unchanged and sent
            // as the request body.
            if (index.isEmpty() || doc == null) return ToolResult.fail("index and document are required");
            String id = asString(params.get("id"));
            try {
                String payload = MAPPER.writeValueAsString(doc);
                // An empty id selects POST to /{index}/_doc; otherwise the id is encoded and a PUT
                // goes to /{index}/_doc/{id}.
                HttpRequest r = id.isEmpty()
                        ? req("/" + enc(index) + "/_doc")
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                            .build()
                        : req("/" + enc(index) + "/_doc/" + enc(id))
                            .header("Content-Type", "application/json")
                            .PUT(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                            .build();
                return okJson(json(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetDoc implements McpTool {
        public String name() { return "elasticsearch.get_doc"; }
        public String description() { return "Fetch a document by id."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("index", "string", "Index", true),
                    new ParameterDef("id", "string", "Document id", true));
        }
        public ToolResult execute(Map<String, Object> params) {
            String index = asString(params.get("index"));
            String id = asString(params.get("id"));
            // Both values are required before any request is made.
            if (index.isEmpty() || id.isEmpty()) return ToolResult.fail("index and id are required");
            try {
                // A missing document or index comes back from exec as an exception with the 404
                // hint, and so as a failed result.
                return okJson(json(exec(req("/" + enc(index) + "/_doc/" + enc(id)).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class DeleteDoc implements McpTool {
        public String name() { return "elasticsearch.delete_doc"; }
        public String description() { return "Delete a document by id."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("index", "string", "Index", true),
                    new ParameterDef("id", "string", "Document id", true));
        }
        public ToolResult execute(Map<String, Object> params) {
            String index = asString(params.get("index"));
            String id = asString(params.get("id"));
            // Both values are required before any request is made.
            if (index.isEmpty() || id.isEmpty()) return ToolResult.fail("index and id are required");
            try {
                // Sends DELETE to /{index}/_doc/{id}; a 404 for a missing document becomes a
                // failed result via exec.
                return okJson(json(exec(req("/" + enc(index) + "/_doc/" + enc(id))
                        .DELETE().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class Count implements McpTool {
        public String name() { return "elasticsearch.count"; }
        public String description() { return "Count docs matching a Query DSL JSON."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("index", "string", "Index or alias", true),
                    new ParameterDef("query", "object", "Query DSL (default match_all)", false));
        }
        @SuppressWarnings("unchecked")
        public ToolResult execute(Map<String, Object> params) {
            String index = asString(params.get("index"));
            if (index.isEmpty()) return ToolResult.fail("index is required");
            Object qRaw = params.get("query");
            // Only a map-valued query is used, copied into a new LinkedHashMap; any other value,
            // including a JSON string, falls back to match_all. No size is added to this body.
            Map<String, Object> body = qRaw instanceof Map<?,?> m
                    ? new LinkedHashMap<>((Map<String, Object>) m)
                    : Map.of("query", Map.of("match_all", Map.of()));
            try {
                // POSTs the body to /{index}/_count, and the parsed reply is returned through
                // okJson.
                String raw = exec(req("/" + enc(index) + "/_count")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body),
                                StandardCharsets.UTF_8))
                        .build());
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class Health implements McpTool {
        public String name() { return "elasticsearch.health"; }
        public String description() {
            return "Cluster health — green / yellow / red plus shard counts.";
        }
        public List<ParameterDef> parameters() { return List.of(); }
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Takes no parameters; the reply from /_cluster/health is passed through after
                // parsing.
                return okJson(json(exec(req("/_cluster/health").GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }
}
