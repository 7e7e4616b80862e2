/*
 * Adapts the host's sink-connector contract to a delegate connector from the connect library.
 * initialize builds a ConnectorConfig under a fresh random id and starts the delegate. deliver
 * turns each SinkEvent into one SinkRecord, whose value is the payload serialized as JSON bytes,
 * and hands it to the delegate. close stops and releases the delegate. The delegate field is the
 * only shared state: it is null until initialize succeeds and again after close, so deliver works
 * only after a successful initialize, and a second initialize first shuts down the running
 * delegate.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.AmplitudeSinkConnector;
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

/**
 * SinkConnector bridge for the Amplitude analytics-sink type
 * ({@link AmplitudeSinkConnector}). Forwards each SinkEvent to the delegate
 * as a SinkRecord.
 */
public final class AmplitudeSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(AmplitudeSinkBridge.class);
    /**
     * One mapper is shared by every instance; it is never reconfigured, and a configured Jackson
     * mapper can serialize from several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returned by connectorType to identify this sink kind.
     */
    public static final String TYPE = "amplitude";

    /**
     * Null before initialize, after a failed initialize and after close; deliver checks it to
     * detect out-of-order calls.
     */
    private AmplitudeSinkConnector delegate;
    /**
     * Replaced on each initialize, so a re-initialized bridge logs a different id, for example
     * "amplitude-sink-" followed by a 36-character UUID.
     */
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Amplitude"; }

    @Override
    public List<ConnectorField> configFields() {
        // Builds a new unmodifiable list on every call; number fields carry their default as text,
        // such as "100" for the batch size.
        return List.of(
            ConnectorField.secret("amplitude.api.key", "API key", "amp_…"),
            ConnectorField.optionalText("amplitude.endpoint", "Endpoint",
                            "https://api2.amplitude.com/2/httpapi")
                    .withDefault("https://api2.amplitude.com/2/httpapi")
                    .withHelp("Amplitude HTTP V2 API endpoint (use api.eu.amplitude.com for EU)"),
            ConnectorField.optionalText("amplitude.event.type", "Event type", "pulse_event")
                    .withDefault("pulse_event").withHelp("The 'event_type' on each Amplitude event"),
            ConnectorField.optionalText("amplitude.user.id.field", "User ID field", "customer_id")
                    .withHelp("Event field used as Amplitude user_id; falls back to record key, then 'anonymous'"),
            ConnectorField.number("amplitude.batch.max", "Batch size", "100",
                    "Events buffered before a batch POST"),
            ConnectorField.number("amplitude.retry.max", "Max retries", "4",
                    "Transient (429 / 5xx) retries with exponential backoff")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Shuts down any delegate from an earlier initialize so two are never left running; if the
        // new one then fails, the bridge is left with none.
        closeDelegateQuietly();
        this.connectorId = "amplitude-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        AmplitudeSinkConnector d = new AmplitudeSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Assigned only after both initialize and start succeed, so a failed start never
            // leaves a half-started delegate reachable from deliver.
            this.delegate = d;
            log.info("AmplitudeSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // A failure while closing is swallowed so the caller sees the original
            // RuntimeException.
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("AmplitudeSinkBridge: deliver() called before initialize()");
        }
        // Each event becomes a one-element batch; serialization and delegate failures propagate to
        // the caller unchanged.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Static and package-visible; it uses no instance state, so it works without an initialized
     * delegate.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson writes UTF-8 JSON, so a payload map {"n":1} becomes the 7 bytes of {"n":1}; a
        // payload it cannot serialize throws here, before anything reaches the delegate.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Later changes to the event's map do not reach the record; when no "source_key" header
        // exists, get returns null and the record has no key.
        Map<String, String> headers = new HashMap<>(event.headers());
        // The partition is always 0 and the key is the event's key from the "source_key" header.
        // Offset and timestamp pass through unchanged.
        return new SinkRecord(
                event.topic(), 0, event.headers().get("source_key"),
                valueBytes, headers,
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        // Returns at once when nothing was started, so close and a first initialize do nothing
        // here.
        if (delegate == null) return;
        // stop and close sit in separate try blocks so a failing stop still lets close run; only
        // the exception message is logged.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("AmplitudeSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("AmplitudeSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even when stop or close failed, so a later deliver throws IllegalStateException
        // instead of using a stopped delegate.
        delegate = null;
    }
}
