package com.cydato.pulse.bridge.connector.rabbitmq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.rabbitmq.RabbitMqSinkConnector;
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
 * SinkConnector bridge for the RabbitMQ sink type ({@link RabbitMqSinkConnector}). Forwards
 * each SinkEvent to the delegate as a SinkRecord (partition 0, null key, the
 * payload as UTF-8 JSON bytes), followed by a flush.
 */
public final class RabbitMqSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "rabbitmq";

    private RabbitMqSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "RabbitMQ Publish"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
            ConnectorField.text("rabbitmq.host", "Broker host", "localhost"),
            ConnectorField.number("rabbitmq.port", "Port", "5672", null),
            ConnectorField.optionalText("rabbitmq.virtual.host", "Virtual host", "/"),
            ConnectorField.optionalText("rabbitmq.username", "Username", "guest"),
            ConnectorField.secret("rabbitmq.password", "Password", "guest").asOptional(),
            ConnectorField.optionalText("rabbitmq.exchange", "Exchange", "events"),
            ConnectorField.select("rabbitmq.exchange.type", "Exchange type", "direct", List.of(
                    new ConnectorField.Option("direct", "direct"),
                    new ConnectorField.Option("fanout", "fanout"),
                    new ConnectorField.Option("topic", "topic"),
                    new ConnectorField.Option("headers", "headers")), null),
            ConnectorField.optionalText("rabbitmq.routing.key", "Routing key", "(falls back to the Pulse input topic name)"),
            ConnectorField.toggle("rabbitmq.ssl.enabled", "Enable TLS (amqps)", false, null),
            ConnectorField.number("rabbitmq.batch.size", "Batch size", "100", null),
            ConnectorField.number("rabbitmq.max.retries", "Max retries", "5", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "rabbitmq-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        RabbitMqSinkConnector d = new RabbitMqSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("RabbitMqSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("RabbitMqSinkBridge: deliver() called before initialize()");
        }
        delegate.put(List.of(toSinkRecord(event)));
        delegate.flush(Map.of());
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
            log.warn("RabbitMqSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("RabbitMqSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
