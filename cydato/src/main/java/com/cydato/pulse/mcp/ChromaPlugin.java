/*
 * Connects agent tools to a Chroma vector store over its REST API, exposing upsert, similarity
 * query, delete and collection-info calls. `initialize` must run first: it normalises the base
 * URL, fills in tenant and database defaults, stores the optional token and default collection,
 * and builds the shared `HttpClient`. The four inner tool classes read those fields at call time
 * through the `collectionPath`, `requestBuilder` and `exec` helpers. Each tool resolves a
 * collection name, validates its parameters, builds a JSON body, sends one request (two for
 * collection info) and wraps the reply or error in a `ToolResult` rather than throwing. `shutdown`
 * clears the client and token, which turns `isConnected` false.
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
 * Chroma — local-first vector database. The plugin keeps the verb
 * surface tight (upsert / query / delete / get_collection_info).
 * Fronted by a plain REST API with two auth modes: anonymous (no
 * `X-Chroma-Token` header) and token auth — same plugin config covers both.
 *
 * <h3>Why the config carries <code>tenant</code> + <code>database</code></h3>
 * Chroma URLs are scoped as
 * {@code /api/v2/tenants/{tenant}/databases/{database}/...}. When left
 * blank they fall back to {@code default_tenant} / {@code default_database};
 * a multi-tenant setup just overrides both fields — the URL shape is
 * identical.
 *
 * <h3>Why <code>embedding</code> is an array</h3>
 * Chroma's wire format is columnar ({@code embeddings: List<List<Double>>}).
 * The plugin accepts a <em>row-oriented</em> list of
 * {@code {id, embedding, document?, metadata?}} objects and transposes it
 * internally, so the agent doesn't have to compose parallel arrays by hand.
 */
public class ChromaPlugin implements McpPlugin {

  private static final Logger log = LoggerFactory.getLogger(ChromaPlugin.class);
  /**
   * Shared by every tool for both encoding request bodies and decoding responses; Jackson's
   * `ObjectMapper` can be reused across threads once configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Used twice: as the client's connect timeout in `initialize` and as the per-request timeout in
   * `requestBuilder`.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(30);

  /**
   * Non-null only between a successful `initialize` and `shutdown`; `isConnected` reports exactly
   * this.
   */
  private HttpClient client;
  private String baseUrl;
  /**
   * An empty string means anonymous access, and `requestBuilder` then sends no token header.
   */
  private String apiKey;
  private String tenant;
  private String database;
  /**
   * May be empty, in which case each tool call must name its collection itself.
   */
  private String defaultCollection;

  @Override
  public String pluginId() {
    return "chroma";
  }

  @Override
  public String displayName() {
    return "Chroma";
  }

  @Override
  public String description() {
    return "Lightweight local-first vector store. One Docker command, no schema, no API key "
        + "needed for local use. The fastest way to get an agent doing RAG on your machine — "
        + "later swap in Pinecone / Qdrant / Weaviate without changing the agent prompt.";
  }

  @Override
  public boolean isConnected() {
    return client != null;
  }

  @Override
  public List<ConfigField> getConfigFields() {
    return List.of(
        ConfigField.text("baseUrl", "Base URL",
            "http://localhost:8000 (local) or your Chroma server URL"),
        new ConfigField("apiKey", "API token (optional)", "password", false,
            "Leave blank for anonymous local Chroma"),
        new ConfigField("tenant", "Tenant (optional)", "text", false,
            "default_tenant"),
        new ConfigField("database", "Database (optional)", "text", false,
            "default_database"),
        new ConfigField("defaultCollection", "Default collection (optional)", "text", false,
            "e.g. pulse-rag — used when a tool call omits `collection`"));
  }

  @Override
  public void initialize(Map<String, String> config) throws Exception {
    String url = require(config, "baseUrl").replaceAll("/+$", "");
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "http://" + url;
    }
    this.baseUrl = url;
    this.apiKey = config.getOrDefault("apiKey", "").trim();
    String t = config.getOrDefault("tenant", "").trim();
    // A blank or absent tenant falls back to "default_tenant"; database below follows the same
    // rule with "default_database".
    this.tenant = t.isEmpty() ? "default_tenant" : t;
    String d = config.getOrDefault("database", "").trim();
    this.database = d.isEmpty() ? "default_database" : d;
    this.defaultCollection = config.getOrDefault("defaultCollection", "").trim();
    // The client is built last, so if `require` throws earlier the plugin stays unconnected.
    this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    // Only a "<token>" marker is logged for auth, never the token value itself.
    log.info("Chroma plugin initialised (baseUrl={}, tenant={}, database={}, defaultCollection={}, auth={})",
        baseUrl, tenant, database, defaultCollection.isEmpty() ? "<none>" : defaultCollection,
        apiKey.isEmpty() ? "<none>" : "<token>");
  }

  @Override
  public List<McpTool> getTools() {
    // Fresh tool instances each call; as inner classes they read the outer fields when executed,
    // not when created.
    return List.of(
        new UpsertDocuments(),
        new Query(),
        new Delete(),
        new GetCollectionInfo());
  }

  @Override
  public void shutdown() {
    client = null;
    apiKey = null;
    log.info("Chroma plugin shut down");
  }

  // ── Helpers ──────────────────────────────────────────────────────────────

  /** {@code /api/v2/tenants/{tenant}/databases/{database}/collections/{collection}[/suffix]} — every collection route shares this prefix. */
  private String collectionPath(String collection, String suffix) {
    // Each dynamic segment passes through `enc`, e.g. collection "pulse rag" with default tenant
    // and database gives
    // "/api/v2/tenants/default_tenant/databases/default_database/collections/pulse%20rag".
    StringBuilder sb = new StringBuilder();
    sb.append("/api/v2/tenants/").append(enc(tenant))
      .append("/databases/").append(enc(database))
      .append("/collections/").append(enc(collection));
    // A null or empty suffix addresses the collection itself (used for the metadata GET); "upsert"
    // becomes ".../collections/{c}/upsert", and a leading slash in the suffix is not doubled.
    if (suffix != null && !suffix.isEmpty()) {
      if (!suffix.startsWith("/")) sb.append('/');
      sb.append(suffix);
    }
    return sb.toString();
  }

  private HttpRequest.Builder requestBuilder(String path) {
    // JSON content headers are set on every request, GETs included; `URI.create` throws
    // `IllegalArgumentException` on a malformed base URL, which each tool's catch turns into a
    // failed result.
    HttpRequest.Builder b = HttpRequest.newBuilder()
        .uri(URI.create(baseUrl + path))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .timeout(TIMEOUT);
    // The token header is added only when one was configured.
    if (!apiKey.isEmpty()) b.header("X-Chroma-Token", apiKey);
    return b;
  }

  private String exec(HttpRequest request) throws Exception {
    // Blocking call; I/O errors and interrupts propagate to the calling tool, whose catch-all
    // reports them as failures.
    HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
    // Any status of 400 or more throws with status, hint and raw body, e.g. a 404 yields "Chroma
    // 404 (collection / tenant / database not found …): {body}"; lower statuses return the body
    // unchanged.
    if (res.statusCode() >= 400) {
      String hint = switch (res.statusCode()) {
        case 401, 403 -> " (auth token missing / invalid — local Chroma usually accepts anonymous, auth-enabled servers require X-Chroma-Token)";
        case 404 -> " (collection / tenant / database not found — create the collection first, or double-check tenant+database config)";
        case 422 -> " (bad payload — common causes: embedding length mismatch, ids & embeddings arrays of different length)";
        case 429 -> " (rate-limited — Chroma's rate limit triggered on the server)";
        default -> "";
      };
      throw new RuntimeException("Chroma " + res.statusCode() + hint + ": " + res.body());
    }
    return res.body();
  }

  private static Map<String, Object> parseJson(String body) throws Exception {
    // A blank body yields an immutable empty map so callers can simply test `isEmpty`; the JSON
    // literal null also maps to empty below, while an array or bare number makes `readValue`
    // throw.
    if (body == null || body.isBlank()) return Map.of();
    Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    return m == null ? Map.of() : m;
  }

  private static String require(Map<String, String> config, String key) {
    String v = config.get(key);
    if (v == null || v.trim().isEmpty())
      throw new IllegalArgumentException(key + " is required");
    // Returns the trimmed value, so surrounding whitespace in config never reaches the URL.
    return v.trim();
  }

  private static String asString(Object v) {
    return v == null ? "" : String.valueOf(v);
  }

  private String resolveCollection(Map<String, Object> params) {
    // A missing or null parameter becomes ""; a non-string value is stringified, e.g. 42 becomes
    // "42".
    String c = asString(params.get("collection"));
    // If the default is also empty the result is "", which every tool rejects before building a
    // request.
    if (c.isEmpty()) c = defaultCollection;
    return c;
  }

  private static McpTool.ToolResult okJson(Object payload) {
    try {
      // Serialization errors come back as a failed result instead of escaping the tool.
      return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
    } catch (Exception e) {
      return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
    }
  }

  private static McpTool.ToolResult fail(Throwable t) {
    // When the exception has no message its simple class name is reported instead, e.g.
    // "NullPointerException".
    return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
  }

  /**
   * Numbers are truncated by `intValue` (2.9 gives 2); an unparsable string keeps the default; the
   * result is then clamped, so with (10, 1, 1000) "5000" gives 1000, 0 gives 1 and "abc" gives 10.
   */
  private static int coerceInt(Object v, int defVal, int min, int max) {
    int n = defVal;
    if (v instanceof Number num) n = num.intValue();
    else if (v instanceof String s && !s.isBlank()) {
      try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { /* keep default */ }
    }
    return Math.max(min, Math.min(max, n));
  }

  /** Coerce a {@code double[]}, {@code float[]} or list of numbers into {@code List<Double>}. */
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
    // `URLEncoder` does form encoding, which turns a space into "+"; in a URL path that is not a
    // space, so it is rewritten to %20: "my coll" becomes "my+coll" then "my%20coll".
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  // ── Tools ────────────────────────────────────────────────────────────────

  final class UpsertDocuments implements McpTool {
    @Override public String name() { return "chroma.upsert_documents"; }
    @Override
    public String description() {
      return "Batch upsert {id, embedding, document?, metadata?} rows into a Chroma collection. "
          + "Chroma's upsert is columnar on the wire (ids + embeddings + documents + metadatas as "
          + "parallel arrays); the plugin accepts a row-oriented input and transposes it. All arrays "
          + "end up the same length or Chroma 422s.";
    }
    @Override
    public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("documents", "array",
              "Array of {id, embedding: [numbers], document?: string, metadata?: object}", true),
          new ParameterDef("collection", "string",
              "Collection name (falls back to defaultCollection)", false));
    }
    @Override
    public ToolResult execute(Map<String, Object> params) {
      // The collection is checked before any row is parsed, so a missing name fails without
      // inspecting the documents.
      String collection = resolveCollection(params);
      if (collection.isEmpty())
        return McpTool.ToolResult.fail("collection is required (or set defaultCollection)");
      Object raw = params.get("documents");
      if (!(raw instanceof List<?> list) || list.isEmpty())
        return McpTool.ToolResult.fail("documents must be a non-empty array");

      // Four parallel columns filled in one pass, so index i in each always refers to
      // documents[i]; every row appends to all four.
      List<String> ids = new ArrayList<>(list.size());
      List<List<Double>> embeddings = new ArrayList<>(list.size());
      List<String> documents = new ArrayList<>(list.size());
      List<Map<String, Object>> metadatas = new ArrayList<>(list.size());
      // These flags decide whether the documents and metadatas columns are sent at all; when no
      // row supplies one, that key is left out of the body.
      boolean anyDocument = false;
      boolean anyMetadata = false;

      try {
        for (int i = 0; i < list.size(); i++) {
          Object item = list.get(i);
          // The first bad row ends the call with a failure and nothing is sent, so a batch is
          // never partially upserted by this code.
          if (!(item instanceof Map<?, ?> m))
            return McpTool.ToolResult.fail("documents[" + i + "] must be an object");
          String id = asString(m.get("id"));
          if (id.isEmpty()) return McpTool.ToolResult.fail("documents[" + i + "].id is required");
          ids.add(id);
          // `coerceVector` throws with the row-specific field name, e.g. "documents[2].embedding
          // is required", and the catch below returns that message as the failure.
          embeddings.add(coerceVector(m.get("embedding"), "documents[" + i + "].embedding"));

          Object doc = m.get("document");
          // A null placeholder keeps the column aligned for rows without text; a non-string
          // document is stringified.
          documents.add(doc == null ? null : asString(doc));
          if (doc != null) anyDocument = true;

          Object meta = m.get("metadata");
          // Any non-map metadata, such as a string, is treated the same as absent and stored as
          // null.
          if (meta instanceof Map<?, ?> mm) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cast = (Map<String, Object>) mm;
            metadatas.add(cast);
            anyMetadata = true;
          } else {
            metadatas.add(null); // keeps arrays aligned
          }
        }
      } catch (IllegalArgumentException e) {
        return McpTool.ToolResult.fail(e.getMessage());
      }

      // `LinkedHashMap` keeps the keys in insertion order in the serialized JSON.
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("ids", ids);
      body.put("embeddings", embeddings);
      if (anyDocument) body.put("documents", documents);
      if (anyMetadata) body.put("metadatas", metadatas);

      try {
        String payload = MAPPER.writeValueAsString(body);
        HttpRequest req = requestBuilder(collectionPath(collection, "upsert"))
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8)).build();
        String res = exec(req);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "upserted");
        out.put("collection", collection);
        // The count is the number of rows sent, not a figure reported by the server.
        out.put("count", ids.size());
        Map<String, Object> server = parseJson(res);
        // The server reply is attached only when it parsed to a non-empty JSON object.
        if (!server.isEmpty()) out.put("response", server);
        return okJson(out);
      } catch (Exception e) { return fail(e); }
    }
  }

  final class Query implements McpTool {
    @Override public String name() { return "chroma.query"; }
    @Override
    public String description() {
      return "Top-K similarity search. Pass one query vector via `vector` (the plugin wraps it as a "
          + "single-row query_embeddings). Optional Mongo-style `where` filter on metadata. Unique "
          + "to Chroma: `where_document` filter on raw text ({\\\"$contains\\\":\\\"keyword\\\"}). "
          + "`include` controls what's returned — documents / metadatas / distances / embeddings.";
    }
    @Override
    public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("vector", "array", "Query vector", true),
          new ParameterDef("collection", "string", "Collection name", false),
          new ParameterDef("n_results", "integer", "Max results (1..1000, default 10)", false),
          new ParameterDef("where", "object",
              "Mongo-style metadata filter, e.g. {\"year\": {\"$gte\": 2020}}", false),
          new ParameterDef("where_document", "object",
              "Full-text filter on the stored document, e.g. {\"$contains\": \"raft\"}", false),
          new ParameterDef("include", "array",
              "What to return per hit — any of documents, metadatas, distances, embeddings. Default: documents + metadatas + distances.", false));
    }
    @Override
    public ToolResult execute(Map<String, Object> params) {
      String collection = resolveCollection(params);
      if (collection.isEmpty())
        return McpTool.ToolResult.fail("collection is required (or set defaultCollection)");
      List<Double> vector;
      // A missing, empty or non-numeric vector fails here before any request is built.
      try { vector = coerceVector(params.get("vector"), "vector"); }
      catch (IllegalArgumentException e) { return McpTool.ToolResult.fail(e.getMessage()); }

      Map<String, Object> body = new LinkedHashMap<>();
      // The single vector is wrapped in a one-element list, since the request field holds a list
      // of query vectors.
      body.put("query_embeddings", List.of(vector));
      // Defaults to 10 and is clamped to 1..1000, e.g. "2000" sends 1000.
      body.put("n_results", coerceInt(params.get("n_results"), 10, 1, 1000));

      Object where = params.get("where");
      // Empty filters and non-map values are dropped silently rather than rejected.
      if (where instanceof Map<?, ?> m && !m.isEmpty()) body.put("where", m);
      Object whereDoc = params.get("where_document");
      if (whereDoc instanceof Map<?, ?> m && !m.isEmpty()) body.put("where_document", m);

      Object include = params.get("include");
      // A non-empty include list is forwarded unchecked; otherwise documents, metadatas and
      // distances are requested.
      if (include instanceof List<?> l && !l.isEmpty()) body.put("include", l);
      else body.put("include", List.of("documents", "metadatas", "distances"));

      try {
        String payload = MAPPER.writeValueAsString(body);
        HttpRequest req = requestBuilder(collectionPath(collection, "query"))
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8)).build();
        String res = exec(req);
        // The server's JSON reply is returned as-is; a blank body becomes "{}".
        return okJson(parseJson(res));
      } catch (Exception e) { return fail(e); }
    }
  }

  final class Delete implements McpTool {
    @Override public String name() { return "chroma.delete"; }
    @Override
    public String description() {
      return "Delete by id list OR by `where` filter. Mutually exclusive. Chroma's delete endpoint "
          + "accepts both in a single POST; the plugin enforces one-or-the-other to keep agent "
          + "behaviour unambiguous.";
    }
    @Override
    public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("ids", "array", "Ids to delete (mutually exclusive with where)", false),
          new ParameterDef("where", "object", "Mongo-style metadata filter — deletes every match", false),
          new ParameterDef("collection", "string", "Collection name", false));
    }
    @Override
    public ToolResult execute(Map<String, Object> params) {
      String collection = resolveCollection(params);
      if (collection.isEmpty())
        return McpTool.ToolResult.fail("collection is required (or set defaultCollection)");
      Object idsRaw = params.get("ids");
      Object whereRaw = params.get("where");
      // An empty list or map counts as absent, so ids=[] with a non-empty where is a where-delete.
      boolean hasIds = idsRaw instanceof List<?> l && !l.isEmpty();
      boolean hasWhere = whereRaw instanceof Map<?, ?> m && !m.isEmpty();
      // Exactly one of ids or where must be present; both, or neither, fails before any request.
      if (!hasIds && !hasWhere)
        return McpTool.ToolResult.fail("Pass one of: ids=[…] or where={…}");
      if (hasIds && hasWhere)
        return McpTool.ToolResult.fail("ids and where are mutually exclusive — pass exactly one");

      Map<String, Object> body = new LinkedHashMap<>();
      // The ids list is forwarded as given; its elements are not type-checked.
      if (hasIds) body.put("ids", idsRaw);
      else body.put("where", whereRaw);

      try {
        String payload = MAPPER.writeValueAsString(body);
        HttpRequest req = requestBuilder(collectionPath(collection, "delete"))
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8)).build();
        String res = exec(req);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "deleted");
        out.put("collection", collection);
        // The cast is safe because `hasIds` already proved `idsRaw` is a List.
        if (hasIds) out.put("idCount", ((List<?>) idsRaw).size());
        else out.put("byFilter", true);
        Map<String, Object> server = parseJson(res);
        if (!server.isEmpty()) out.put("response", server);
        return okJson(out);
      } catch (Exception e) { return fail(e); }
    }
  }

  final class GetCollectionInfo implements McpTool {
    @Override public String name() { return "chroma.get_collection_info"; }
    @Override
    public String description() {
      return "Returns collection metadata + current document count. Useful pre-flight check before "
          + "an agent queries — confirms the collection exists and is populated, and surfaces the "
          + "embedding-function config if any was registered.";
    }
    @Override
    public List<ParameterDef> parameters() {
      return List.of(
          new ParameterDef("collection", "string", "Collection name", false));
    }
    @Override
    public ToolResult execute(Map<String, Object> params) {
      String collection = resolveCollection(params);
      if (collection.isEmpty())
        return McpTool.ToolResult.fail("collection is required (or set defaultCollection)");
      try {
        // Two sequential calls — collection metadata, then count — merged
        // into one result for the agent.
        HttpRequest metaReq = requestBuilder(collectionPath(collection, null)).GET().build();
        // The metadata lookup goes through `exec`, so an error status such as 404 aborts the whole
        // tool with a failure.
        Map<String, Object> meta = parseJson(exec(metaReq));

        HttpRequest countReq = requestBuilder(collectionPath(collection, "count")).GET().build();
        // The count call bypasses `exec`, so an error status does not throw and only leaves count
        // unset; a network error still reaches the catch below.
        HttpResponse<String> countRes = client.send(countReq, HttpResponse.BodyHandlers.ofString());
        Long count = null;
        if (countRes.statusCode() < 400) {
          String body = countRes.body() == null ? "" : countRes.body().trim();
          // Accept either a bare integer or a JSON object with a "count"
          // field; a failed count lookup leaves count unset.
          if (!body.isEmpty()) {
            // A bare integer body such as "42" is tried first; otherwise a JSON object like
            // {"count": 42} is read, and anything else leaves count null.
            try { count = Long.parseLong(body); } catch (NumberFormatException ignored) {
              try {
                Map<String, Object> m = parseJson(body);
                Object n = m.get("count");
                if (n instanceof Number num) count = num.longValue();
              } catch (Exception ignored2) { /* leave null */ }
            }
          }
        }

        // Copying into a new map makes the parsed metadata mutable; a fetched count replaces any
        // count key the metadata already had.
        Map<String, Object> out = new LinkedHashMap<>(meta);
        if (count != null) out.put("count", count);
        // The requested name is added only when the metadata reply lacked a name field.
        out.putIfAbsent("name", collection);
        return okJson(out);
      } catch (Exception e) { return fail(e); }
    }
  }
}
