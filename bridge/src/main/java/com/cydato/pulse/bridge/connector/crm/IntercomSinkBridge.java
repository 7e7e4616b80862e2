/*
 * Wraps the Intercom connector behind the Pulse sink interface. initialize builds and starts a
 * delegate, deliver sends each event to it as a list of one record, and close stops it. Unlike the
 * other sinks here, the record key is taken from the event's "source_key" header. This gives the
 * delegate a fallback user id when the configured user-id field is missing.
 */
package com.cydato.pulse.bridge.connector.crm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.crm.IntercomSinkConnector;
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
 * Pulse {@link SinkConnector} that delivers events into Intercom,
 * delegating to {@link IntercomSinkConnector}.
 */
public final class IntercomSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(IntercomSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "intercom";

    /**
     * Non-null only between a successful initialize and the next teardown; deliver fails fast when
     * it is null.
     */
    private IntercomSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Intercom"; }

    @Override
    public List<ConnectorField> configFields() {
        // The API version and event name fall back to "2.11" and "pulse_event". The user-id field
        // help refers to the record key set in toSinkRecord.
        return List.of(
                ConnectorField.secret("intercom.token", "Access token", "…"),
                ConnectorField.optionalText("intercom.version", "API version", "2.11")
                        .withDefault("2.11"),
                ConnectorField.optionalText("intercom.event.name", "Event name", "pulse_event")
                        .withDefault("pulse_event"),
                ConnectorField.optionalText("intercom.user.id.field", "User ID field", "user_id")
                        .withHelp("Event field used as Intercom user_id; falls back to the record key"),
                ConnectorField.number("intercom.batch.max", "Buffer size", "100",
                        "Events buffered before flushing (one POST per event)"),
                ConnectorField.number("intercom.retry.max", "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(final Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Any previous delegate is stopped first. A failure below then leaves no delegate at all
        // rather than the old one.
        closeDelegateQuietly();
        // For example "intercom-sink-" followed by a random UUID; a new one is made on each
        // initialize.
        connectorId = "intercom-sink-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final IntercomSinkConnector connector = new IntercomSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            delegate = connector;
            log.info("IntercomSinkBridge initialised (connectorId={})", connectorId);
        } catch (final RuntimeException ex) {
            // Covers runtime exceptions from initialize or start. The new connector is closed
            // best-effort and the original exception is rethrown.
            try { connector.close(); } catch (final Exception ignored) { /* best effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(final SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("IntercomSinkBridge: deliver() called before initialize()");
        }
        // The bridge hands over exactly one record per call. Buffering, if any, is left to the
        // delegate.
        delegate.put(java.util.List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    static SinkRecord toSinkRecord(final SinkEvent event) throws Exception {
        // The payload becomes UTF-8 JSON bytes; {"user_id":"u-42"} becomes the bytes of that same
        // text.
        final byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        final Map<String, String> headers = new HashMap<>(event.headers());
        // The key is the event's key, which the sink mount passes in the "source_key" header.
        return new SinkRecord(
                event.topic(),
                0,
                event.headers().get("source_key"),
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        // Stop and close are attempted independently, so one failing does not skip the other.
        try { delegate.stop(); } catch (final Exception e) {
            log.warn("IntercomSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (final Exception e) {
            log.warn("IntercomSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Once cleared, a repeated close returns immediately.
        delegate = null;
    }
}
