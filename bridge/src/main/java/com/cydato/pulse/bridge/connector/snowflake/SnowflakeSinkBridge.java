package com.cydato.pulse.bridge.connector.snowflake;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.snowflake.SnowflakeSinkConnector;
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
 * SinkConnector bridge for the Snowflake sink type ({@link SnowflakeSinkConnector}). Forwards
 * each SinkEvent to the delegate as a SinkRecord (partition 0, null key, the
 * payload as UTF-8 JSON bytes).
 */
public final class SnowflakeSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "snowflake";

    private SnowflakeSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Snowflake"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
            ConnectorField.text("snowflake.account", "Account identifier", "myorg-myaccount"),
            ConnectorField.optionalText("snowflake.user", "User", "PULSE_LOADER")
                    .withHelp("Required for key-pair authentication"),
            ConnectorField.secret("snowflake.private.key", "Private key (PKCS#8 PEM)", "-----BEGIN PRIVATE KEY-----…").asOptional(),
            ConnectorField.secret("snowflake.oauth.token", "OAuth token", "(instead of key pair)").asOptional(),
            ConnectorField.optionalText("snowflake.warehouse", "Warehouse", "COMPUTE_WH"),
            ConnectorField.text("snowflake.database", "Database", "ANALYTICS"),
            ConnectorField.optionalText("snowflake.schema", "Schema", "PUBLIC").withDefault("PUBLIC"),
            ConnectorField.text("snowflake.table", "Table", "EVENTS"),
            ConnectorField.optionalText("snowflake.column", "VARIANT column", "PAYLOAD").withDefault("PAYLOAD"),
            ConnectorField.optionalText("snowflake.role", "Role", "(default role)"),
            ConnectorField.number("snowflake.batch.max", "Batch size", "500", null),
            ConnectorField.number("snowflake.retry.max", "Max retries", "4", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "snowflake-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        SnowflakeSinkConnector d = new SnowflakeSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("SnowflakeSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("SnowflakeSinkBridge: deliver() called before initialize()");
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
            log.warn("SnowflakeSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("SnowflakeSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
