/*
 * Runs the MongoDB plug-in's insert, find, aggregate and update tools through an
 * EmbeddedMcpServer. It targets the server in PULSE_TEST_MONGODB_URI when set, or else an
 * in-memory MongoDB wire-protocol server bound to a free local port. Every call uses one fresh
 * collection, and the finally block shuts down the plug-in and any local server.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * MongoDB plug-in, created by the factory and called through the MCP server, against a real
 * server when PULSE_TEST_MONGODB_URI is set, else an in-memory MongoDB wire-protocol server on
 * localhost.
 */
class MongoDbPluginTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void insertsFindsAndAggregatesDocuments() throws Exception {
        String uri = System.getenv("PULSE_TEST_MONGODB_URI");
        MongoServer standIn = null;
        if (uri == null || uri.isBlank()) {
            // The in-memory backend reports MongoDB 5.0, and bind opens it on a local port that
            // the URI then names.
            standIn = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
            uri = "mongodb://127.0.0.1:" + standIn.bind().getPort() + "/pulse_test";
        }
        EmbeddedMcpServer server = new EmbeddedMcpServer(null);
        McpPlugin plugin = new DefaultMcpPluginFactory(null, null, null, server).create("mongodb");
        try {
            server.installPlugin(plugin, Map.of("connectionString", uri));
            // A time-based collection name keeps runs against a shared real server apart.
            String col = "jobs_" + System.nanoTime();
            // The document is given as a map here and as a JSON string next, so the tool must
            // accept both forms.
            assertTrue(server.executeTool("mongodb.insert_one", Map.of("collection", col,
                    "document", Map.of("title", "Java", "salary", 100))).success());
            assertTrue(server.executeTool("mongodb.insert_one", Map.of("collection", col,
                    "document", "{\"title\":\"Go\",\"salary\":80}")).success());

            // The filter is also a map; only the salary of 100 passes $gt 90, so one document
            // comes back.
            JsonNode found = MAPPER.readTree(server.executeTool("mongodb.find", Map.of("collection", col,
                    "filter", Map.of("salary", Map.of("$gt", 90)))).output());
            assertEquals(1, found.path("count").asInt());
            assertEquals("Java", found.path("documents").path(0).path("title").asText());

            // Grouping every document under one key sums 100 + 80 = 180.
            JsonNode agg = MAPPER.readTree(server.executeTool("mongodb.aggregate", Map.of("collection", col,
                    "pipeline", List.of(Map.of("$group", Map.of("_id", "all", "total", Map.of("$sum", "$salary")))))).output());
            assertEquals(180, agg.path("documents").path(0).path("total").asInt());
            // Without a collection the tool must fail rather than pick a default.
            assertFalse(server.executeTool("mongodb.find", Map.of("filter", "{}")).success(), "collection is required");

            // No document has the title Rust, so upsert inserts one, and its generated id comes
            // back as a 24-hex-digit ObjectId string.
            JsonNode upserted = MAPPER.readTree(server.executeTool("mongodb.update_many", Map.of("collection", col,
                    "filter", Map.of("title", "Rust"), "update", Map.of("$set", Map.of("salary", 90)), "upsert", true)).output());
            assertTrue(upserted.path("upsertedId").asText().matches("[0-9a-f]{24}"), upserted.toString());
            // A caller-given string _id is returned as insertedId unchanged.
            assertEquals("job-7", MAPPER.readTree(server.executeTool("mongodb.insert_one", Map.of("collection", col,
                    "document", Map.of("_id", "job-7", "title", "C"))).output()).path("insertedId").asText());
        } finally {
            plugin.shutdown();
            // The local server is only shut down when this test started it.
            if (standIn != null) standIn.shutdownNow();
        }
    }
}
