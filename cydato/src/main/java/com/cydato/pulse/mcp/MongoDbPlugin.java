package com.cydato.pulse.mcp;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MongoDB MCP plugin — lists collections, finds, inserts, updates and aggregates documents in
 * one database through the MongoDB Java driver. Filters, documents and pipelines are given as
 * JSON objects (or JSON text, Extended JSON allowed).
 */
public final class MongoDbPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MongoDbPlugin.class);
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
    private static final int MAX_DOCS = 1000;

    private MongoClient client;
    private MongoDatabase database;

    @Override public String pluginId()    { return "mongodb"; }
    @Override public String displayName() { return "MongoDB"; }
    @Override public String description() {
        return "Query and write MongoDB collections: find, insert, update and aggregate documents.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("connectionString", "Connection string (mongodb:// or mongodb+srv://)",
                        "https://www.mongodb.com/docs/manual/reference/connection-string/"),
                new ConfigField("database", "Database (default: the one in the connection string)", "text", false, "app"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        ConnectionString cs = new ConnectionString(PluginHttp.requireAny(config, "connectionString", "uri"));
        String db = config.getOrDefault("database", "").trim();
        if (db.isEmpty()) db = cs.getDatabase() == null ? "test" : cs.getDatabase();
        MongoClient c = MongoClients.create(cs);
        try {
            MongoDatabase d = c.getDatabase(db);
            d.runCommand(new Document("ping", 1));
            this.database = d;
            this.client = c;
        } catch (RuntimeException e) {
            c.close();
            throw e;
        }
        log.info("MongoDB plugin initialized (database={})", db);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new ListCollectionsTool(), new FindTool(), new InsertOneTool(), new UpdateManyTool(), new AggregateTool());
    }

    @Override
    public void shutdown() {
        MongoClient c = client;
        client = null;
        database = null;
        if (c != null) c.close();
        log.info("MongoDB plugin shut down");
    }

    /** A BSON document from a JSON object parameter (Map) or JSON text; empty when absent. */
    @SuppressWarnings("unchecked")
    static Document doc(Object v) throws Exception {
        if (v == null || (v instanceof String s && s.isBlank())) return new Document();
        if (v instanceof String s) return Document.parse(s);
        if (v instanceof Map<?, ?> m) return Document.parse(PluginHttp.MAPPER.writeValueAsString(m));
        throw new IllegalArgumentException("expected a JSON object, got " + v.getClass().getSimpleName());
    }

    private MongoCollection<Document> collection(Map<String, Object> params) {
        String name = PluginHttp.str(params, "collection");
        if (name.isEmpty()) throw new IllegalArgumentException("collection is required");
        if (database == null) throw new IllegalStateException("MongoDB plugin is not initialized");
        return database.getCollection(name);
    }

    private static McpTool.ToolResult docs(Iterable<Document> it, int limit) throws Exception {
        List<Object> out = new ArrayList<>();
        var iter = it.iterator();
        try {
            while (iter.hasNext()) {
                Document d = iter.next();
                if (out.size() >= limit) break;
                out.add(PluginHttp.MAPPER.readTree(d.toJson(JSON)));
            }
        } finally {
            if (iter instanceof AutoCloseable c) c.close();
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("count", out.size());
        res.put("documents", out);
        return PluginHttp.okJson(res);
    }

    private static final McpTool.ParameterDef COLLECTION =
            new McpTool.ParameterDef("collection", "string", "Collection name", true);

    private final class ListCollectionsTool implements McpTool {
        @Override public String name() { return "mongodb.list_collections"; }
        @Override public String description() { return "List the collection names of the database."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                List<String> names = new ArrayList<>();
                database.listCollectionNames().into(names);
                return PluginHttp.okJson(Map.of("collections", names));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class FindTool implements McpTool {
        @Override public String name() { return "mongodb.find"; }
        @Override public String description() { return "Find documents matching a filter, with optional projection and sort."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(COLLECTION,
                    new ParameterDef("filter", "object", "Query filter, e.g. {\"status\":\"open\"}", false),
                    new ParameterDef("projection", "object", "Fields to return, e.g. {\"name\":1}", false),
                    new ParameterDef("sort", "object", "Sort spec, e.g. {\"createdAt\":-1}", false),
                    new ParameterDef("limit", "integer", "Max documents (default 50, max 1000)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                int limit = Math.max(1, Math.min(MAX_DOCS, PluginHttp.intParam(params, "limit", 50)));
                var find = collection(params).find(doc(params.get("filter"))).limit(limit);
                Document projection = doc(params.get("projection"));
                if (!projection.isEmpty()) find = find.projection(projection);
                Document sort = doc(params.get("sort"));
                if (!sort.isEmpty()) find = find.sort(sort);
                return docs(find, limit);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class InsertOneTool implements McpTool {
        @Override public String name() { return "mongodb.insert_one"; }
        @Override public String description() { return "Insert one document. Returns its _id."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(COLLECTION, new ParameterDef("document", "object", "The document to insert", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                Document d = doc(params.get("document"));
                if (d.isEmpty()) return ToolResult.fail("document is required");
                var res = collection(params).insertOne(d);
                String id = res.getInsertedId() == null ? "" : res.getInsertedId().isObjectId()
                        ? res.getInsertedId().asObjectId().getValue().toHexString()
                        : res.getInsertedId().isString() ? res.getInsertedId().asString().getValue()
                        : res.getInsertedId().toString();
                return PluginHttp.okJson(Map.of("insertedId", id));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class UpdateManyTool implements McpTool {
        @Override public String name() { return "mongodb.update_many"; }
        @Override public String description() { return "Update every document matching a filter with an update spec ({\"$set\":{…}})."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(COLLECTION,
                    new ParameterDef("filter", "object", "Query filter", true),
                    new ParameterDef("update", "object", "Update operators, e.g. {\"$set\":{\"status\":\"done\"}}", true),
                    new ParameterDef("upsert", "boolean", "Insert when nothing matches (default false)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                Document update = doc(params.get("update"));
                if (update.isEmpty()) return ToolResult.fail("update is required");
                var res = collection(params).updateMany(doc(params.get("filter")), update,
                        new com.mongodb.client.model.UpdateOptions().upsert(PluginHttp.boolParam(params, "upsert", false)));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("matched", res.getMatchedCount());
                out.put("modified", res.getModifiedCount());
                if (res.getUpsertedId() != null) out.put("upsertedId", res.getUpsertedId().isObjectId()
                        ? res.getUpsertedId().asObjectId().getValue().toHexString()
                        : res.getUpsertedId().isString() ? res.getUpsertedId().asString().getValue()
                        : res.getUpsertedId().toString());
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class AggregateTool implements McpTool {
        @Override public String name() { return "mongodb.aggregate"; }
        @Override public String description() { return "Run an aggregation pipeline ([{\"$match\":…},{\"$group\":…}])."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(COLLECTION,
                    new ParameterDef("pipeline", "array", "Pipeline stages", true),
                    new ParameterDef("limit", "integer", "Max result documents (default 100, max 1000)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                Object raw = params.get("pipeline");
                if (raw instanceof String s && !s.isBlank()) raw = PluginHttp.MAPPER.readValue(s, List.class);
                if (!(raw instanceof List<?> stages) || stages.isEmpty()) return ToolResult.fail("pipeline must be a non-empty array");
                List<Document> pipeline = new ArrayList<>();
                for (Object st : stages) pipeline.add(doc(st));
                int limit = Math.max(1, Math.min(MAX_DOCS, PluginHttp.intParam(params, "limit", 100)));
                return docs(collection(params).aggregate(pipeline), limit);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
