/*
 * Writes records to a MongoDB collection with the sync driver. initialize reads and checks the
 * settings, and start opens the client and the collection. put turns each record's UTF-8 payload
 * into a Document and submits the whole call as one bulkWrite. flush and stop do nothing because
 * writes finish inside put. close releases the client and clears the collection, so a later put
 * throws.
 */
package com.cydato.connect.mongodb;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bson.Document;

/**
 * Writes records into a MongoDB collection (sync driver), one document per
 * record: INSERT appends; UPSERT replaces the document whose {@code _id} is the
 * payload's id field (inserting it when missing). Each put is one bulk write.
 */
public class MongoDbSinkConnector {

    private String uri;
    private String database;
    private String collectionName;
    private String mode;
    private String idField;
    private MongoClient client;
    private MongoCollection<Document> collection;

    public void initialize(ConnectorConfig c) {
        uri = c.getSecret("mongodb.uri", "MONGODB_URI");
        // When getSecret returns null, a local default URI is used.
        if (uri == null) uri = "mongodb://localhost:27017";
        database = c.require("mongodb.database");
        collectionName = c.require("mongodb.collection");
        // The mode is upper-cased, so "upsert" is accepted.
        mode = c.getString("mongodb.write.mode", "INSERT").toUpperCase(Locale.ROOT);
        idField = c.getString("mongodb.id.field");
        // The UPSERT check runs before the mode check, and both fail at initialize rather than at
        // the first put.
        if (mode.equals("UPSERT") && idField == null) {
            throw new IllegalArgumentException("MongoDB sink: UPSERT requires 'mongodb.id.field'");
        }
        if (!mode.equals("INSERT") && !mode.equals("UPSERT")) {
            throw new IllegalArgumentException("MongoDB sink: unknown write mode '" + mode + "'");
        }
    }

    public synchronized void start() {
        client = MongoClients.create(uri);
        collection = client.getDatabase(database).getCollection(collectionName);
    }

    public synchronized void put(Collection<SinkRecord> records) {
        if (collection == null) throw new IllegalStateException("MongoDbSinkConnector is not started");
        List<WriteModel<Document>> writes = new ArrayList<>();
        for (SinkRecord r : records) {
            // A null payload becomes an empty document.
            String json = r.value() == null ? "{}" : new String(r.value(), StandardCharsets.UTF_8).trim();
            // A payload starting with "{" is parsed as a document. Anything else is wrapped by
            // parsing it as {"v": payload}: "42" is stored as {value: 42} and "[1,2]" as an array.
            // Text that is not JSON makes the parse throw, which ends the put before any write.
            Document doc = json.startsWith("{") ? Document.parse(json) : new Document("value", Document.parse("{\"v\":" + json + "}").get("v"));
            if (mode.equals("UPSERT")) {
                Object id = doc.get(idField);
                // A missing id ends the whole put before bulkWrite, so none of the call's records
                // are written.
                if (id == null) throw new IllegalArgumentException("MongoDB sink: record lacks id field '" + idField + "'");
                // The id is copied into _id and also stays under its own field. With id field sku
                // and {"sku":"A1"}, the document whose _id is "A1" is replaced or inserted.
                doc.put("_id", id);
                writes.add(new ReplaceOneModel<>(new Document("_id", id), doc, new ReplaceOptions().upsert(true)));
            } else {
                writes.add(new InsertOneModel<>(doc));
            }
        }
        // A put with no records makes no database call.
        if (!writes.isEmpty()) collection.bulkWrite(writes);
    }

    public void flush(Map<String, Object> offsets) {
    }

    public void stop() {
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
            collection = null;
        }
    }
}
