/*
 * Adapts the AMQP sink connector to the component SinkConnector interface. initialize wraps the
 * raw step config in a ConnectorConfig under a freshly generated id and starts the delegate.
 * deliver turns each SinkEvent into a one-element SinkRecord batch and flushes it, and close shuts
 * the delegate down. The only state shared between these calls is the delegate reference. It is
 * non-null exactly while a started delegate is installed, and deliver relies on it to reject calls
 * made before initialize or after close.
 */
package com.cydato.pulse.bridge.connector.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.amqp.AmqpSinkConnector;
import com.cydato.connect.config.ConnectorConfig;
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

import static com.cydato.pulse.component.ConnectorField.number;
import static com.cydato.pulse.component.ConnectorField.optionalText;
import static com.cydato.pulse.component.ConnectorField.secret;
import static com.cydato.pulse.component.ConnectorField.select;
import static com.cydato.pulse.component.ConnectorField.text;
import static com.cydato.pulse.component.ConnectorField.toggle;

/**
 * Bridges {@link AmqpSinkConnector} (RabbitMQ / Qpid AMQP 0-9-1 protocol) to core's
 * {@link SinkConnector} component interface.
 *
 * <p><strong>connectorType:</strong> {@code "amqp"}
 *
 * <p>One {@link AmqpSinkBridge} instance per sink mount. Lifecycle:
 * <ol>
 *   <li>Constructor — no side-effects</li>
 *   <li>{@link #initialize(Map)} — builds a {@link ConnectorConfig} from the step
 *       config map, then initialises and starts the {@link AmqpSinkConnector}</li>
 *   <li>{@link #deliver(SinkEvent)} — converts the event to a {@link SinkRecord}
 *       and calls {@link AmqpSinkConnector#put} + {@link AmqpSinkConnector#flush}</li>
 *   <li>{@link #close()} — stops and closes the underlying connector</li>
 * </ol>
 */
public final class AmqpSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(AmqpSinkBridge.class);
    /**
     * One default-configured Jackson mapper, shared by every instance, turns event payloads into
     * JSON bytes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "amqp";

    /**
     * Set only after the delegate has been both initialized and started. It is null before
     * initialize, after a failed initialize, and after close.
     */
    private AmqpSinkConnector delegate;
    private String connectorId;

    // ── component metadata ───────────────────────────────────────────────

    @Override public String connectorType() { return "amqp"; }

    @Override public String displayName() { return "AMQP 0-9-1 (RabbitMQ / Qpid)"; }

    @Override
    public List<ConnectorField> configFields() {
        // These keys are the keys the step config map is read by, because initialize passes that
        // map straight to ConnectorConfig.
        return List.of(
                text("amqp.host",
                     "Broker host", "localhost"),
                number("amqp.port",
                       "Port", "5672", null),
                optionalText("amqp.virtual.host",
                             "Virtual host", "/"),
                optionalText("amqp.username",
                             "Username", "guest"),
                secret("amqp.password",
                       "Password", "guest").asOptional(),
                optionalText("amqp.exchange",
                             "Exchange", "(empty = default exchange, routes by routing key)"),
                select("amqp.exchange.type",
                        "Exchange type", "direct",
                        List.of(
                                new ConnectorField.Option("direct", "direct"),
                                new ConnectorField.Option("fanout", "fanout"),
                                new ConnectorField.Option("topic", "topic"),
                                new ConnectorField.Option("headers", "headers")
                        ), null),
                optionalText("amqp.routing.key",
                             "Routing key", "events"),
                toggle("amqp.ssl.enabled",
                       "Enable TLS (amqps)", false, null),
                number("amqp.batch.size",
                       "Batch size", "500", "Records per flush"),
                select("amqp.delivery.mode",
                        "Delivery mode", "2",
                        List.of(
                                new ConnectorField.Option("1", "1 — non-persistent"),
                                new ConnectorField.Option("2", "2 — persistent")
                        ), null),
                number("amqp.max.retries",
                       "Max retries", "5", null)
        );
    }

    // ── lifecycle ────────────────────────────────────────────────────────

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Calling initialize again first shuts down any existing delegate before building a new
        // one. If the new setup then fails, the bridge is left with no delegate.
        closeDelegateQuietly();
        this.connectorId = "amqp-sink-" + UUID.randomUUID();

        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final AmqpSinkConnector d = new AmqpSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("AmqpSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // If initialize or start throws, the half-built connector is closed before the
            // exception is rethrown, so it is not leaked and delegate stays null.
            try { d.close(); } catch (Exception ignore) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "AmqpSinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Each event is sent as a one-record batch and flushed at once with an empty offset map,
        // so the bridge holds nothing between calls. Serialisation, put and flush failures all
        // propagate to the caller.
        delegate.put(List.of(record));
        delegate.flush(Map.of());
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    // ── helpers ──────────────────────────────────────────────────────────

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The headers are copied into a HashMap, so the record does not share the event's map. A
        // null headers map would make this copy throw NullPointerException.
        Map<String, String> headers = new HashMap<>(event.headers());
        // The record gets 0 and null right after the topic, then the JSON bytes, the copied
        // headers and the event's offset and timestamp. For example, a payload map {"id":7}
        // becomes the UTF-8 bytes of {"id":7}.
        return new SinkRecord(
                event.topic(),
                0,
                null,
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        // stop and close are tried separately so that a failure in stop does not skip close. Each
        // failure is only logged, and delegate is cleared afterwards so a repeat call does
        // nothing.
        try { delegate.stop(); }
        catch (Exception e) { log.warn("AmqpSinkBridge: error stopping delegate: {}", e.getMessage()); }
        try { delegate.close(); }
        catch (Exception e) { log.warn("AmqpSinkBridge: error closing delegate: {}", e.getMessage()); }
        delegate = null;
    }
}
