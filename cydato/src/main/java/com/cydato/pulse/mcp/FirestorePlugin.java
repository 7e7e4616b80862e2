/*
 * Maps four tools onto the Firestore REST API for one project and database: read a document,
 * create or overwrite one, list a collection, and run a single-filter query. initialize builds the
 * documents root URL and a service-account token source before it publishes the client. Every
 * request goes through call, which attaches a bearer token. Outgoing JSON is wrapped into
 * Firestore typed values by toValue and fields, and replies are unwrapped by fromValue and plain,
 * so the tools take and return plain maps. document reduces each returned document to its id,
 * path, data and update time.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Firestore MCP plugin — reads, writes, lists and queries documents through the
 * Firestore REST API v1 signed in as a service account. Plain JSON values are converted to and
 * from Firestore's typed values.
 */
public final class FirestorePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(FirestorePlugin.class);
    private static final String DEFAULT_BASE = "https://firestore.googleapis.com/v1";
    private static final String SCOPE = "https://www.googleapis.com/auth/datastore";

    private HttpClient client;
    private OAuthTokenSource tokens;
    /**
     * Base of every document URL, ending in ".../databases/<db>/documents". Tools append
     * collection paths or ":runQuery" to it.
     */
    private String root;

    @Override public String pluginId()    { return "firestore"; }
    @Override public String displayName() { return "Google Firestore"; }
    @Override public String description() {
        return "Read, write, list and query Firestore documents.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("projectId", "GCP / Firebase project id", "my-project-123"),
                ConfigField.password("serviceAccountJson", "Service account key (JSON)",
                        "https://console.firebase.google.com/project/_/settings/serviceaccounts/adminsdk"),
                new ConfigField("database", "Database id (optional)", "text", false, "(default)"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE),
                new ConfigField("tokenUrl", "OAuth token URL (optional; default: the key's token_uri)", "text", false, ""));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String projectId = PluginHttp.require(config, "projectId");
        String key = GoogleServiceAccountAuth.keyJson(PluginHttp.requireAny(config, "serviceAccountJson", "credentialsJson"));
        // A blank or missing database id falls back to "(default)". Both the project and database
        // ids are URL-encoded into the root.
        String db = config.getOrDefault("database", "").trim();
        String base = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        this.root = base + "/projects/" + PluginHttp.enc(projectId) + "/databases/"
                + PluginHttp.enc(db.isEmpty() ? "(default)" : db) + "/documents";
        // The client is stored only after the token source has been built, so a key that fails to
        // load leaves isConnected false.
        HttpClient c = PluginHttp.newClient();
        this.tokens = GoogleServiceAccountAuth.source(c, key, SCOPE, config.getOrDefault("tokenUrl", ""));
        this.client = c;
        log.info("Firestore plugin initialized (project={})", projectId);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new GetDocumentTool(), new SetDocumentTool(), new ListDocumentsTool(), new QueryTool());
    }

    @Override
    public void shutdown() {
        client = null;
        tokens = null;
        log.info("Firestore plugin shut down");
    }

    /**
     * Asks the token source for a token on every request and returns the whole parsed reply.
     * Unlike some other plugins, it does not unwrap a "data" node.
     */
    private JsonNode call(String method, String url, Object body) throws Exception {
        return PluginHttp.tree(PluginHttp.send(client, PluginHttp.json(method, url, body)
                .header("Authorization", "Bearer " + tokens.token()).build(), "Firestore"));
    }

    /** A plain JSON value as a Firestore typed value. */
    static Map<String, Object> toValue(Object v) {
        // Java null becomes nullValue, and Booleans map directly to booleanValue.
        if (v == null) return Map.of("nullValue", "NULL_VALUE");
        if (v instanceof Boolean b) return Map.of("booleanValue", b);
        // Integer and Long become integerValue as a decimal string, e.g. 42 → "42". Every other
        // Number, Short or BigDecimal included, becomes doubleValue.
        if (v instanceof Integer || v instanceof Long) return Map.of("integerValue", String.valueOf(v));
        if (v instanceof Number n) return Map.of("doubleValue", n.doubleValue());
        // Maps and lists recurse, so nested JSON becomes nested mapValue and arrayValue
        // structures.
        if (v instanceof Map<?, ?> m) return Map.of("mapValue", Map.of("fields", fields(m)));
        if (v instanceof List<?> l) {
            List<Object> values = new ArrayList<>();
            for (Object o : l) values.add(toValue(o));
            return Map.of("arrayValue", Map.of("values", values));
        }
        // Anything else, strings included, is written through String.valueOf as stringValue.
        return Map.of("stringValue", String.valueOf(v));
    }

    /**
     * Keys are converted with String.valueOf and values with toValue. The LinkedHashMap keeps the
     * caller's field order.
     */
    static Map<String, Object> fields(Map<?, ?> m) {
        Map<String, Object> f = new LinkedHashMap<>();
        m.forEach((k, v) -> f.put(String.valueOf(k), toValue(v)));
        return f;
    }

    /** A Firestore typed value as a plain JSON value. */
    static Object fromValue(JsonNode v) {
        // A typed value carries one key that names its type, and only the first key is read. An
        // empty object yields null.
        Iterator<Map.Entry<String, JsonNode>> it = v.fields();
        if (!it.hasNext()) return null;
        Map.Entry<String, JsonNode> e = it.next();
        JsonNode x = e.getValue();
        return switch (e.getKey()) {
            case "nullValue" -> null;
            case "booleanValue" -> x.asBoolean();
            // Integer values arrive as strings and are read back as long, e.g. "42" → 42L.
            case "integerValue" -> x.asLong();
            case "doubleValue" -> x.asDouble();
            // A map value without a "fields" key gives an empty map, because plain iterates a
            // missing node.
            case "mapValue" -> plain(x.path("fields"));
            case "arrayValue" -> {
                List<Object> l = new ArrayList<>();
                for (JsonNode y : x.path("values")) l.add(fromValue(y));
                yield l;
            }
            // Text-valued types stay text. A geo point arrives as an object, so it is converted to
            // a plain map through the shared mapper.
            case "geoPointValue", "referenceValue", "timestampValue", "bytesValue", "stringValue" ->
                    x.isValueNode() ? x.asText() : PluginHttp.MAPPER.convertValue(x, Object.class);
            // Unknown type keys fall back to their text form.
            default -> x.asText();
        };
    }

    /**
     * Converts each field of a Firestore fields object, keeping the response's field order.
     */
    static Map<String, Object> plain(JsonNode fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        fields.fields().forEachRemaining(e -> m.put(e.getKey(), fromValue(e.getValue())));
        return m;
    }

    private static Map<String, Object> document(JsonNode d) {
        Map<String, Object> out = new LinkedHashMap<>();
        String name = d.path("name").asText("");
        // The id is what follows the last slash of the resource name, e.g.
        // ".../documents/users/u1" → "u1". An empty name gives an empty id, because lastIndexOf
        // returns -1 and substring(0) is "".
        out.put("id", name.substring(name.lastIndexOf('/') + 1));
        out.put("path", name);
        out.put("data", plain(d.path("fields")));
        out.put("updateTime", d.path("updateTime").asText(""));
        return out;
    }

    /**
     * Encodes a required value as a single URL path segment. A missing value throws
     * IllegalArgumentException, which the calling tool's catch returns as a failure.
     */
    private static String segment(Map<String, Object> params, String key) {
        String v = PluginHttp.str(params, key);
        if (v.isEmpty()) throw new IllegalArgumentException(key + " is required");
        return PluginHttp.enc(v);
    }

    private final class GetDocumentTool implements McpTool {
        @Override public String name() { return "firestore.get_document"; }
        @Override public String description() { return "Read one document: {id, path, data}."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("collection", "string", "Collection path (e.g. users or users/u1/orders)", true),
                    new ParameterDef("documentId", "string", "Document id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String col = PluginHttp.str(params, "collection");
                if (col.isEmpty()) return ToolResult.fail("collection is required");
                // The collection is inserted without encoding, so nested paths such as
                // users/u1/orders keep their slashes. Only the document id is encoded.
                return PluginHttp.okJson(document(call("GET", root + "/" + col + "/" + segment(params, "documentId"), null)));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class SetDocumentTool implements McpTool {
        @Override public String name() { return "firestore.set_document"; }
        @Override public String description() {
            return "Create or overwrite a document (merge=true updates only the given fields). "
                    + "Without documentId a new id is generated.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("collection", "string", "Collection path", true),
                    new ParameterDef("documentId", "string", "Document id (optional)", false),
                    new ParameterDef("data", "object", "Fields to write", true),
                    new ParameterDef("merge", "boolean", "Only update the given fields (default false)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String col = PluginHttp.str(params, "collection");
            // data must be a JSON object. A list or a scalar is rejected before any request is
            // made.
            if (col.isEmpty() || !(params.get("data") instanceof Map<?, ?> data)) {
                return ToolResult.fail("collection and data (object) are required");
            }
            Map<String, Object> body = Map.of("fields", fields(data));
            String id = PluginHttp.str(params, "documentId");
            try {
                JsonNode d;
                // Without an id, the POST goes to the collection and Firestore assigns the id.
                // With an id, a PATCH creates or replaces that document.
                if (id.isEmpty()) {
                    d = call("POST", root + "/" + col, body);
                } else {
                    StringBuilder url = new StringBuilder(root + "/" + col + "/" + PluginHttp.enc(id));
                    // For a merge, each top-level key of data becomes an updateMask.fieldPaths
                    // entry, so only those fields are written and the rest are kept. For example,
                    // {a:1,b:2} gives "?updateMask.fieldPaths=a&updateMask.fieldPaths=b". Without
                    // a mask, the PATCH replaces the whole document.
                    if (PluginHttp.boolParam(params, "merge", false)) {
                        char sep = '?';
                        for (Object k : data.keySet()) {
                            url.append(sep).append("updateMask.fieldPaths=").append(PluginHttp.enc(String.valueOf(k)));
                            sep = '&';
                        }
                    }
                    d = call("PATCH", url.toString(), body);
                }
                return PluginHttp.okJson(document(d));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListDocumentsTool implements McpTool {
        @Override public String name() { return "firestore.list_documents"; }
        @Override public String description() { return "List the documents of a collection."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("collection", "string", "Collection path", true),
                    new ParameterDef("limit", "integer", "Max documents (default 50, max 300)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String col = PluginHttp.str(params, "collection");
            if (col.isEmpty()) return ToolResult.fail("collection is required");
            // The limit is clamped to 1..300, e.g. 0 → 1 and 1000 → 300.
            int limit = Math.max(1, Math.min(300, PluginHttp.intParam(params, "limit", 50)));
            try {
                List<Map<String, Object>> out = new ArrayList<>();
                // A single request with pageSize=limit. If the reply has no documents array, the
                // count is 0.
                for (JsonNode d : call("GET", root + "/" + col + "?pageSize=" + limit, null).path("documents")) {
                    out.add(document(d));
                }
                return PluginHttp.okJson(Map.of("count", out.size(), "documents", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class QueryTool implements McpTool {
        @Override public String name() { return "firestore.query"; }
        @Override public String description() {
            return "Documents of a top-level collection where field <op> value (op: ==, !=, <, <=, >, >=, array-contains, in).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("collection", "string", "Collection id", true),
                    new ParameterDef("field", "string", "Field path", true),
                    new ParameterDef("op", "string", "Operator (default ==)", false),
                    new ParameterDef("value", "string", "Value to compare with (any JSON value)", true),
                    new ParameterDef("limit", "integer", "Max documents (default 50)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String col = PluginHttp.str(params, "collection");
            String field = PluginHttp.str(params, "field");
            if (col.isEmpty() || field.isEmpty()) return ToolResult.fail("collection and field are required");
            // An empty op means equality. The symbols are translated to the REST operator names.
            String op = switch (PluginHttp.str(params, "op")) {
                case "", "==" -> "EQUAL";
                case "!=" -> "NOT_EQUAL";
                case "<" -> "LESS_THAN";
                case "<=" -> "LESS_THAN_OR_EQUAL";
                case ">" -> "GREATER_THAN";
                case ">=" -> "GREATER_THAN_OR_EQUAL";
                case "array-contains" -> "ARRAY_CONTAINS";
                case "in" -> "IN";
                default -> null;
            };
            // An unknown operator fails before any request is sent.
            if (op == null) return ToolResult.fail("unsupported op: " + params.get("op"));
            Map<String, Object> query = new LinkedHashMap<>();
            // from takes a single collection id, so the query covers one collection name and
            // cannot take a nested path.
            query.put("from", List.of(Map.of("collectionId", col)));
            Object value = params.get("value");
            // A string value is parsed as JSON when the whole string is JSON: "5" becomes the
            // number 5, "true" a boolean, and "[1,2]" a list for "in". FAIL_ON_TRAILING_TOKENS
            // makes "1 2" fail, so such input, and text like "abc", stays a string.
            if (value instanceof String s) {
                try {
                    value = PluginHttp.MAPPER.readerFor(Object.class)
                            .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(s);
                } catch (Exception notJson) {
                    // plain text stays a string value
                }
            }
            query.put("where", Map.of("fieldFilter", Map.of("field", Map.of("fieldPath", field),
                    "op", op, "value", toValue(value))));
            // The limit has a floor of 1 but, unlike listing, no upper clamp.
            query.put("limit", Math.max(1, PluginHttp.intParam(params, "limit", 50)));
            try {
                List<Map<String, Object>> out = new ArrayList<>();
                // runQuery answers with an array of result objects. Entries without a "document"
                // key are skipped.
                for (JsonNode r : call("POST", root + ":runQuery", Map.of("structuredQuery", query))) {
                    if (r.has("document")) out.add(document(r.path("document")));
                }
                return PluginHttp.okJson(Map.of("count", out.size(), "documents", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
