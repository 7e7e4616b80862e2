/*
 * Wraps a delegate connector from the connect library behind the host's sink contract. initialize
 * creates a ConnectorConfig with a random "customerio-sink-" id, then initializes and starts the
 * delegate. deliver converts each SinkEvent to one SinkRecord with a JSON-serialized payload and
 * passes it on. close stops and closes the delegate. The delegate field carries all state between
 * calls, so initialize must succeed before deliver, and re-initializing tears down the previous
 * delegate first.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.CustomerIoSinkConnector;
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

/** SinkConnector bridge for Customer.io ({@link CustomerIoSinkConnector}) — forwards each SinkEvent to the delegate as a SinkRecord. */
public final class CustomerIoSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(CustomerIoSinkBridge.class);
    /**
     * Shared across instances and never reconfigured, which lets concurrent bridges serialize with
     * the same mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Identifier returned by connectorType.
     */
    public static final String TYPE = "customerio";

    /**
     * Non-null only between a successful initialize and the next close or re-initialize.
     */
    private CustomerIoSinkConnector delegate;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Customer.io"; }

    @Override
    public List<ConnectorField> configFields() {
        // Returns a fresh unmodifiable list on each call; the two number fields pass null as their
        // help text and hold defaults as strings.
        return List.of(
            ConnectorField.text("customerio.site.id", "Site ID", "Tracking API site id"),
            ConnectorField.secret("customerio.api.key", "API key", "Tracking API key"),
            ConnectorField.optionalText("customerio.endpoint", "Endpoint",
                            "https://track.customer.io/api/v2/batch")
                    .withDefault("https://track.customer.io/api/v2/batch")
                    .withHelp("Use https://track-eu.customer.io/api/v2/batch for the EU region"),
            ConnectorField.optionalText("customerio.event.name", "Event name", "pulse_event")
                    .withDefault("pulse_event"),
            ConnectorField.optionalText("customerio.id.field", "Person ID field", "customer_id")
                    .withHelp("Event field used as identifiers.id; falls back to record key, then 'anonymous'"),
            ConnectorField.number("customerio.batch.max", "Batch size", "100", null),
            ConnectorField.number("customerio.retry.max", "Max retries", "4", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Tears down any earlier delegate before building a new one, so re-initializing never
        // leaves the old one running.
        closeDelegateQuietly();
        // A new UUID on every call gives each delegate a distinct id, for example
        // "customerio-sink-" plus 36 characters.
        ConnectorConfig connectCfg = new ConnectorConfig("customerio-sink-" + UUID.randomUUID(), config);
        CustomerIoSinkConnector d = new CustomerIoSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Set only after start returns, so if initialize or start throws, deliver still sees
            // null and fails fast.
            this.delegate = d;
        } catch (RuntimeException ex) {
            // Errors from closing the failed delegate are dropped so the RuntimeException from
            // initialize or start is what reaches the caller.
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("CustomerIoSinkBridge: deliver() called before initialize()");
        }
        // Wraps the single record in a one-element list; any exception from conversion or from put
        // goes straight to the caller.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Needs no instance state and can run before initialize.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson emits UTF-8 JSON, so a payload of {"n":1} yields 7 bytes; an unserializable
        // payload throws before the delegate is touched. If the headers lack "source_key", get
        // returns null and the record key is null.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The key is the event's key from the "source_key" header and the partition fixed at 0.
        // Headers are copied into a new mutable map.
        return new SinkRecord(
                event.topic(), 0, event.headers().get("source_key"), valueBytes, new HashMap<>(event.headers()),
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        // Nothing to do when no delegate is running.
        if (delegate == null) return;
        // stop and close each have their own try block so a failure in stop does not skip close;
        // only the message is logged.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("CustomerIoSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("CustomerIoSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared regardless of failures so deliver cannot reach a stopped delegate and throws
        // IllegalStateException instead.
        delegate = null;
    }
}
