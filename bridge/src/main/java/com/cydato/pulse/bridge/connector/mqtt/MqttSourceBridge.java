package com.cydato.pulse.bridge.connector.mqtt;

import com.cydato.connect.mqtt.MqttSourceConnector;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.bridge.connector.PollingSourceBridge;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.source.SourceContext;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import static com.cydato.pulse.component.ConnectorField.number;
import static com.cydato.pulse.component.ConnectorField.optionalText;
import static com.cydato.pulse.component.ConnectorField.secret;
import static com.cydato.pulse.component.ConnectorField.text;
import static com.cydato.pulse.component.ConnectorField.toggle;

/**
 * Bridges {@link MqttSourceConnector} to the {@link com.cydato.pulse.component.source.SourceConnector} component
 * interface: a virtual-thread loop polls the subscription, publishes each message
 * as a JSON envelope and acknowledges it by committing its offset.
 */
public final class MqttSourceBridge extends PollingSourceBridge {

    public static final String TYPE = "mqtt-stream";

    private MqttSourceConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return "mqtt-stream"; }

    @Override public String displayName() { return "MQTT Subscribe"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                text("mqtt.broker.url", "Broker URL", "tcp://localhost:1883"),
                text("mqtt.topics", "Topic filters", "sensors/+/temperature,alerts/#"),
                number("mqtt.qos", "QoS", "1", "0, 1 or 2"),
                optionalText("mqtt.client.id", "Client ID", "(random when blank)"),
                toggle("mqtt.clean.session", "Clean session", true, null),
                optionalText("mqtt.username", "Username", "(broker user)"),
                secret("mqtt.password", "Password", "(or MQTT_PASSWORD env)").asOptional()
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "mqtt-source-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final MqttSourceConnector d = new MqttSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("MqttSourceBridge initialised (connectorId={}, mountId={}, outputTopic={})",
                     connectorId, ctx.mountId(), ctx.outputTopic());
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignore) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    protected boolean initialised() {
        return delegate != null;
    }

    @Override
    protected List<SourceRecord> poll(Duration timeout) throws Exception {
        return delegate.poll(timeout);
    }

    @Override
    protected void commit(List<SourceOffset> offsets) throws Exception {
        delegate.commit(offsets);
    }

    @Override
    protected void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); }
        catch (Exception e) { log.warn("MqttSourceBridge: error stopping delegate: {}", e.getMessage()); }
        try { delegate.close(); }
        catch (Exception e) { log.warn("MqttSourceBridge: error closing delegate: {}", e.getMessage()); }
        delegate = null;
    }
}
