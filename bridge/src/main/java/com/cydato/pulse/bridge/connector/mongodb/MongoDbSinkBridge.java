package com.cydato.pulse.bridge.connector.mongodb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.mongodb.MongoDbSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SinkConnector bridge for the MongoDB sink type ({@link MongoDbSinkConnector}). Forwards
 * each SinkEvent to the delegate as a SinkRecord (partition 0, null key, the
 * payload as UTF-8 JSON bytes).
 */
public final class MongoDbSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(MongoDbSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "mongodb";

    private MongoDbSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "MongoDB"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
            ConnectorField.secret("mongodb.uri", "Connection string", "mongodb://user:pass@host:27017")
                    .withHelp("Or MONGODB_URI env; defaults to mongodb://localhost:27017").asOptional(),
            ConnectorField.text("mongodb.database", "Database", "analytics"),
            ConnectorField.text("mongodb.collection", "Collection", "events"),
            ConnectorField.select("mongodb.write.mode", "Write mode", "INSERT", List.of(
                    new ConnectorField.Option("INSERT", "INSERT (append)"),
                    new ConnectorField.Option("UPSERT", "UPSERT (replace by id field)")), null),
            ConnectorField.optionalText("mongodb.id.field", "ID field", "id")
                    .withHelp("Payload field stored as _id; required for UPSERT")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "mongodb-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        MongoDbSinkConnector d = new MongoDbSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("MongoDbSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("MongoDbSinkBridge: deliver() called before initialize()");
        }
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(), 0, null,
                valueBytes, headers,
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); } catch (Exception e) {
            log.warn("MongoDbSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("MongoDbSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
