package com.cydato.pulse.bridge.connector.olap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.olap.QuestDbSinkConnector;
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
 * SinkConnector bridge for the QuestDB sink type ({@link QuestDbSinkConnector}). Forwards
 * each SinkEvent to the delegate as a SinkRecord (partition 0, null key, the
 * payload as UTF-8 JSON bytes).
 */
public final class QuestDbSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(QuestDbSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "questdb";

    private QuestDbSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "QuestDB"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
            ConnectorField.optionalText("questdb.url", "HTTP URL", "http://localhost:9000").withDefault("http://localhost:9000"),
            ConnectorField.text("questdb.table", "Table", "events"),
            ConnectorField.optionalText("questdb.symbol.fields", "Symbol fields", "region,host")
                    .withHelp("Comma-separated payload fields written as symbols"),
            ConnectorField.optionalText("questdb.username", "Username", "admin"),
            ConnectorField.secret("questdb.password", "Password", "…").asOptional(),
            ConnectorField.secret("questdb.token", "Bearer token", "…").asOptional(),
            ConnectorField.number("questdb.batch.max", "Batch size", "1000", null),
            ConnectorField.number("questdb.retry.max", "Max retries", "3", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "questdb-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        QuestDbSinkConnector d = new QuestDbSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("QuestDbSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("QuestDbSinkBridge: deliver() called before initialize()");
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
            log.warn("QuestDbSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("QuestDbSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
