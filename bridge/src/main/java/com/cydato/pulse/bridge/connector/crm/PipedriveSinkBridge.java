/*
 * Puts the Pipedrive connector behind the Pulse sink interface. initialize creates, starts and
 * stores one delegate, deliver passes each event as a single-record list, and close stops and
 * releases it. The delegate reference is the only mutable state, and deliver depends on initialize
 * having succeeded. Records carry the JSON-serialised payload, partition 0, no key, a header copy
 * and the event's offset and timestamp.
 */
package com.cydato.pulse.bridge.connector.crm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.crm.PipedriveSinkConnector;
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
 * Pulse {@link SinkConnector} that delivers events into Pipedrive,
 * delegating to {@link PipedriveSinkConnector}.
 *
 * <p>The resource defaults to {@code notes}; set {@code pipedrive.object}
 * to post to another resource under {@code /v1/}, such as
 * {@code activities} or {@code deals}.
 */
public final class PipedriveSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(PipedriveSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "pipedrive";

    /**
     * Assigned only after start succeeds and set back to null on teardown, so null means "not
     * usable".
     */
    private PipedriveSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Pipedrive"; }

    @Override
    public List<ConnectorField> configFields() {
        // The API URL defaults to the public host, and the help text suggests a company domain
        // host instead when needed. Buffer size and retries are numeric settings passed through
        // the same config map.
        return List.of(
                ConnectorField.secret("pipedrive.token", "API token", "…"),
                ConnectorField.optionalText("pipedrive.url", "API URL", "https://api.pipedrive.com")
                        .withDefault("https://api.pipedrive.com")
                        .withHelp("Use your company domain host if required"),
                ConnectorField.optionalText("pipedrive.object", "Resource", "notes")
                        .withDefault("notes")
                        .withHelp("Resource under /v1/: notes / activities / deals / …"),
                ConnectorField.number("pipedrive.batch.max", "Buffer size", "50",
                        "Events buffered before flushing (one POST per record)"),
                ConnectorField.number("pipedrive.retry.max", "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(final Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Tears down any current delegate before building the new one. A failed re-initialise
        // therefore leaves the bridge with none.
        closeDelegateQuietly();
        // A fresh random id per initialize, such as "pipedrive-sink-" followed by a 36-character
        // UUID.
        connectorId = "pipedrive-sink-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final PipedriveSinkConnector connector = new PipedriveSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            delegate = connector;
            log.info("PipedriveSinkBridge initialised (connectorId={})", connectorId);
        } catch (final RuntimeException ex) {
            // Only runtime exceptions land here. The failed connector is closed with errors
            // ignored, and the exception is rethrown unchanged.
            try { connector.close(); } catch (final Exception ignored) { /* best effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(final SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("PipedriveSinkBridge: deliver() called before initialize()");
        }
        // Each delivered event is wrapped in its own list of one; the bridge itself holds nothing
        // back.
        delegate.put(java.util.List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    static SinkRecord toSinkRecord(final SinkEvent event) throws Exception {
        // A payload map {"content":"x"} serialises to the UTF-8 bytes of {"content":"x"}.
        // Serialisation errors propagate to deliver's caller.
        final byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The record gets its own copy of the event headers.
        final Map<String, String> headers = new HashMap<>(event.headers());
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
        // Stop and close each have a separate try, so close runs even when stop throws.
        try { delegate.stop(); } catch (final Exception e) {
            log.warn("PipedriveSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (final Exception e) {
            log.warn("PipedriveSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Reset regardless of errors, which makes close idempotent.
        delegate = null;
    }
}
