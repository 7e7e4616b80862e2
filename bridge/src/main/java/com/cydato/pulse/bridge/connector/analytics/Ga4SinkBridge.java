/*
 * Presents a delegate connector from the connect library as a host sink. initialize gives the
 * delegate a ConnectorConfig with a random "ga4-sink-" id and starts it. deliver maps each
 * SinkEvent to a single SinkRecord holding the payload as JSON bytes. close stops and closes the
 * delegate. The delegate field is the shared state between these calls: deliver needs a prior
 * successful initialize, and initialize on a running bridge first shuts down its current delegate.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.Ga4SinkConnector;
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

/** SinkConnector bridge for Google Analytics 4 ({@link Ga4SinkConnector}) — forwards each SinkEvent to the delegate as a SinkRecord. */
public final class Ga4SinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(Ga4SinkBridge.class);
    /**
     * One mapper for all instances; it is not reconfigured after creation, so concurrent
     * serialization through it is supported by Jackson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Identifier returned by connectorType.
     */
    public static final String TYPE = "ga4";

    /**
     * Null until initialize succeeds and again after close; deliver rejects calls while it is
     * null.
     */
    private Ga4SinkConnector delegate;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Google Analytics 4"; }

    @Override
    public List<ConnectorField> configFields() {
        // A new unmodifiable list each call; the batch default is "20", below the 25-per-client
        // cap named in its help text.
        return List.of(
            ConnectorField.text("ga4.measurement.id", "Measurement ID", "G-XXXXXXXXXX"),
            ConnectorField.secret("ga4.api.secret", "API secret", "Measurement Protocol API secret"),
            ConnectorField.optionalText("ga4.endpoint", "Endpoint",
                            "https://www.google-analytics.com/mp/collect")
                    .withDefault("https://www.google-analytics.com/mp/collect")
                    .withHelp("Use /debug/mp/collect to validate payloads during setup"),
            ConnectorField.optionalText("ga4.event.name", "Event name", "pulse_event")
                    .withDefault("pulse_event"),
            ConnectorField.optionalText("ga4.client.id.field", "Client ID field", "client_id")
                    .withHelp("Event field used as client_id (one GA4 request per client); falls back to record key, then 'pulse'"),
            ConnectorField.number("ga4.batch.max", "Batch size", "20",
                    "Keep modest — GA4 caps a request at 25 events per client"),
            ConnectorField.number("ga4.retry.max", "Max retries", "4", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Stops the previous delegate first; if building the new one fails, the bridge ends with
        // no delegate at all.
        closeDelegateQuietly();
        // Each initialize draws a new UUID, so every delegate gets its own id.
        ConnectorConfig connectCfg = new ConnectorConfig("ga4-sink-" + UUID.randomUUID(), config);
        Ga4SinkConnector d = new Ga4SinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Published only after start succeeds, keeping a half-started delegate out of reach of
            // deliver.
            this.delegate = d;
        } catch (RuntimeException ex) {
            // Close errors are ignored so the caller receives the original RuntimeException.
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("Ga4SinkBridge: deliver() called before initialize()");
        }
        // Sends a one-element batch per event; exceptions from conversion or put propagate
        // unchanged.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Depends on no instance state, so it can convert events without an initialized delegate.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson writes UTF-8 JSON, so {"n":1} becomes 7 bytes, and an unserializable payload
        // throws here. A missing "source_key" header makes get return null, so the record then has
        // no key.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The key is the event's key from the "source_key" header and the partition always 0. The
        // header copy keeps the record independent of the event's map.
        return new SinkRecord(
                event.topic(), 0, event.headers().get("source_key"), valueBytes, new HashMap<>(event.headers()),
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        // Returns immediately when no delegate was started.
        if (delegate == null) return;
        // Separate try blocks let close run even when stop throws; the log keeps only the
        // exception message.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("Ga4SinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("Ga4SinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even after a failure, so deliver throws IllegalStateException rather than using
        // a stopped delegate.
        delegate = null;
    }
}
