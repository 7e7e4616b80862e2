/*
 * Fronts a delegate connector from the connect library with the host's sink contract. initialize
 * creates a ConnectorConfig with a random "heap-sink-" id, initializes and starts the delegate.
 * deliver turns each SinkEvent into one SinkRecord carrying the payload as JSON bytes. close stops
 * and closes the delegate. All state lives in the delegate field, so deliver requires a successful
 * initialize first, and a repeated initialize shuts the old delegate down before creating a new
 * one.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.HeapSinkConnector;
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

/** SinkConnector bridge for Heap ({@link HeapSinkConnector}) — forwards each SinkEvent to the delegate as a SinkRecord. */
public final class HeapSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HeapSinkBridge.class);
    /**
     * Shared by every instance and never reconfigured, so concurrent serialization through it is
     * supported by Jackson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returned by connectorType.
     */
    public static final String TYPE = "heap";

    /**
     * Non-null only from a successful initialize until close or the next initialize.
     */
    private HeapSinkConnector delegate;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Heap"; }

    @Override
    public List<ConnectorField> configFields() {
        // Built anew on each call; the numeric defaults such as "100" and "4" are given as
        // strings.
        return List.of(
            ConnectorField.secret("heap.app.id", "App ID", "Heap environment / app id"),
            ConnectorField.optionalText("heap.endpoint", "Endpoint",
                            "https://heapanalytics.com/api/track")
                    .withDefault("https://heapanalytics.com/api/track"),
            ConnectorField.optionalText("heap.event.name", "Event name", "pulse_event")
                    .withDefault("pulse_event"),
            ConnectorField.optionalText("heap.identity.field", "Identity field", "customer_id")
                    .withHelp("Event field used as Heap identity; falls back to record key, then 'anonymous'"),
            ConnectorField.number("heap.batch.max", "Buffer size", "100",
                    "Buffered before flushing; Heap still POSTs one event per request"),
            ConnectorField.number("heap.retry.max", "Max retries", "4", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Stops any earlier delegate so re-initializing leaves only one; a failed rebuild leaves
        // none.
        closeDelegateQuietly();
        // A fresh UUID per call gives each delegate a distinct id.
        ConnectorConfig connectCfg = new ConnectorConfig("heap-sink-" + UUID.randomUUID(), config);
        HeapSinkConnector d = new HeapSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Stored only after start returns, so a failure in initialize or start leaves deliver
            // seeing null.
            this.delegate = d;
        } catch (RuntimeException ex) {
            // Close errors are swallowed so the RuntimeException from setup is what the caller
            // gets.
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("HeapSinkBridge: deliver() called before initialize()");
        }
        // One event per call is sent as a one-element list; failures surface to the caller
        // unchanged.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Uses no instance state, so it works before initialize.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // UTF-8 JSON from Jackson turns {"n":1} into 7 bytes; a payload Jackson cannot write
        // throws before the delegate is reached. Without a "source_key" header the key is null,
        // since get returns null.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The partition is fixed at 0 and the key is the event's key from the "source_key" header.
        // Headers are copied into a new map.
        return new SinkRecord(
                event.topic(), 0, event.headers().get("source_key"), valueBytes, new HashMap<>(event.headers()),
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        // Nothing to release when no delegate exists.
        if (delegate == null) return;
        // stop and close are guarded separately so close still runs after a failed stop; only the
        // message is logged.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("HeapSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("HeapSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Always cleared, so a later deliver throws IllegalStateException instead of reaching a
        // stopped delegate.
        delegate = null;
    }
}
