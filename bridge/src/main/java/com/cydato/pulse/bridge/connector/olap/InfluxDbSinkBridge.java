package com.cydato.pulse.bridge.connector.olap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.olap.InfluxDbSinkConnector;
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
 * SinkConnector bridge for the InfluxDB sink type ({@link InfluxDbSinkConnector}). Forwards
 * each SinkEvent to the delegate as a SinkRecord (partition 0, null key, the
 * payload as UTF-8 JSON bytes).
 */
public final class InfluxDbSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(InfluxDbSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "influxdb";

    private InfluxDbSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "InfluxDB"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
            ConnectorField.optionalText("influxdb.url", "URL", "http://localhost:8086").withDefault("http://localhost:8086"),
            ConnectorField.secret("influxdb.token", "API token", "…"),
            ConnectorField.text("influxdb.org", "Organisation", "my-org"),
            ConnectorField.text("influxdb.bucket", "Bucket", "events"),
            ConnectorField.optionalText("influxdb.measurement", "Measurement", "pulse_event").withDefault("pulse_event"),
            ConnectorField.optionalText("influxdb.tag.fields", "Tag fields", "region,host")
                    .withHelp("Comma-separated payload fields written as tags; the others become fields"),
            ConnectorField.number("influxdb.batch.max", "Batch size", "1000", null),
            ConnectorField.number("influxdb.retry.max", "Max retries", "3", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "influxdb-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        InfluxDbSinkConnector d = new InfluxDbSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("InfluxDbSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("InfluxDbSinkBridge: deliver() called before initialize()");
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
            log.warn("InfluxDbSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("InfluxDbSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
