package com.cydato.pulse.bridge.connector.mqtt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.mqtt.MqttSinkConnector;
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
 * SinkConnector bridge for the MQTT sink type ({@link MqttSinkConnector}). Forwards
 * each SinkEvent to the delegate as a SinkRecord (partition 0, null key, the
 * payload as UTF-8 JSON bytes).
 */
public final class MqttSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(MqttSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "mqtt";

    private MqttSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "MQTT Publish"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
            ConnectorField.text("mqtt.broker.url", "Broker URL", "tcp://localhost:1883"),
            ConnectorField.optionalText("mqtt.topic", "Topic", "(falls back to the Pulse input topic name when blank)"),
            ConnectorField.number("mqtt.qos", "QoS", "1", "0, 1 or 2"),
            ConnectorField.toggle("mqtt.retained", "Retained", false, null),
            ConnectorField.optionalText("mqtt.client.id", "Client ID", "(random when blank)"),
            ConnectorField.optionalText("mqtt.username", "Username", "(broker user)"),
            ConnectorField.secret("mqtt.password", "Password", "(or MQTT_PASSWORD env)").asOptional()
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "mqtt-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        MqttSinkConnector d = new MqttSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("MqttSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("MqttSinkBridge: deliver() called before initialize()");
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
            log.warn("MqttSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("MqttSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
