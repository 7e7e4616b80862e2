/*
 * Checks that the MongoDB sink in UPSERT mode keeps one document per id. It writes two events with
 * the same id to an in-process mongo-java-server and reads the collection back with the regular
 * MongoDB client.
 */
package com.cydato.pulse.bridge.connector.mongodb;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The MongoDB sink against mongo-java-server's in-memory MongoDB on localhost. */
class MongoDbSinkBridgeTest {

    @Test
    void upsertReplacesTheDocumentWithTheSameId() throws Exception {
        // An in-memory backend presenting version 5.0. bind() picks a port, and the URI is built
        // from it.
        MongoServer server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
        String uri = "mongodb://127.0.0.1:" + server.bind().getPort();
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("mongodb");
        try {
            // UPSERT keyed on the id field. Both events carry id e1, so the second must replace
            // the first.
            sink.initialize(Map.of("mongodb.uri", uri, "mongodb.database", "db", "mongodb.collection", "events",
                    "mongodb.write.mode", "UPSERT", "mongodb.id.field", "id"));
            sink.deliver(new SinkEvent("t", 0, 1, Map.of("id", "e1", "n", 1), Map.of()));
            sink.deliver(new SinkEvent("t", 1, 2, Map.of("id", "e1", "n", 2), Map.of()));
            // The sink is closed before the collection is read.
            sink.close();
            try (MongoClient client = MongoClients.create(uri)) {
                List<Document> docs = client.getDatabase("db").getCollection("events").find().into(new ArrayList<>());
                // One document is expected, holding the second event's n of 2.
                assertEquals(1, docs.size());
                assertEquals(2, docs.get(0).getInteger("n"));
            }
        } finally {
            // Runs even when an assertion fails, so the sink is closed a second time here and the
            // server always shuts down.
            sink.close();
            server.shutdown();
        }
    }
}
