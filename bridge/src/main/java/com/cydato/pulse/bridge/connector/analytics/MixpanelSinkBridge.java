/*
 * Connects the host's sink contract to a delegate connector from the connect library. initialize
 * wraps the given map in a ConnectorConfig with a random "mixpanel-sink-" id, then initializes and
 * starts the delegate. deliver converts each SinkEvent to one SinkRecord holding the payload as
 * JSON bytes. close stops and closes the delegate. The delegate field is the only state shared
 * across calls: deliver must follow a successful initialize, and calling initialize again first
 * shuts the current delegate down.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.MixpanelSinkConnector;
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

/** SinkConnector bridge for Mixpanel ({@link MixpanelSinkConnector}) — forwards each SinkEvent to the delegate as a SinkRecord. */
public final class MixpanelSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(MixpanelSinkBridge.class);
    /**
     * One mapper for all instances, never reconfigured, so Jackson allows it to serialize on
     * several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Identifier returned by connectorType.
     */
    public static final String TYPE = "mixpanel";

    /**
     * Null until initialize succeeds and after close; deliver treats null as out-of-order use.
     */
    private MixpanelSinkConnector delegate;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Mixpanel"; }

    @Override
    public List<ConnectorField> configFields() {
        // Returns a new unmodifiable list each time; number defaults such as "100" are strings,
        // and both number fields pass null help.
        return List.of(
            ConnectorField.secret("mixpanel.token", "Project token / service-account secret", "…"),
            ConnectorField.optionalText("mixpanel.endpoint", "Endpoint",
                            "https://api.mixpanel.com/import")
                    .withDefault("https://api.mixpanel.com/import")
                    .withHelp("Use https://api-eu.mixpanel.com/import for the EU residency region"),
            ConnectorField.optionalText("mixpanel.event.name", "Event name", "pulse_event")
                    .withDefault("pulse_event"),
            ConnectorField.optionalText("mixpanel.distinct.id.field", "Distinct ID field", "customer_id")
                    .withHelp("Event field used as distinct_id; falls back to record key, then 'anonymous'"),
            ConnectorField.number("mixpanel.batch.max", "Batch size", "100", null),
            ConnectorField.number("mixpanel.retry.max", "Max retries", "4", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Releases any earlier delegate first; if the new one then fails, no delegate remains.
        closeDelegateQuietly();
        // Each call draws a new UUID, so every delegate gets a distinct id.
        ConnectorConfig connectCfg = new ConnectorConfig("mixpanel-sink-" + UUID.randomUUID(), config);
        MixpanelSinkConnector d = new MixpanelSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Assigned only once start succeeds, so deliver never sees a half-started delegate.
            this.delegate = d;
        } catch (RuntimeException ex) {
            // Swallows close errors so the caller receives the original RuntimeException.
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("MixpanelSinkBridge: deliver() called before initialize()");
        }
        // Each event goes out as a one-element batch; conversion or put failures propagate as
        // thrown.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Static and free of instance state, so it runs without an initialized delegate.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson writes UTF-8 JSON, so {"n":1} is 7 bytes; an unserializable payload fails here.
        // When "source_key" is absent, get returns null and the key is null.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The partition is always 0 and the key is the event's key from the "source_key" header.
        // Headers are copied so the record owns its own map.
        return new SinkRecord(
                event.topic(), 0, event.headers().get("source_key"), valueBytes, new HashMap<>(event.headers()),
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        // Returns immediately if no delegate was started.
        if (delegate == null) return;
        // stop and close have their own try blocks so close still runs after stop fails; only the
        // message is logged.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("MixpanelSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("MixpanelSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even after errors, so deliver throws IllegalStateException rather than reaching
        // a stopped delegate.
        delegate = null;
    }
}
