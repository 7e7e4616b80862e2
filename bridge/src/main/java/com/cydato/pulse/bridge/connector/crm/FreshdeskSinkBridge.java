/*
 * Adapts the Pulse sink contract to the Freshdesk ticket connector from the connect library.
 * initialize builds, starts and keeps one delegate, deliver hands it each event as a single-record
 * list, and close stops and drops it. The delegate field is the only state these calls share, so
 * deliver works only between a successful initialize and close. Each event becomes a record with
 * its payload as JSON bytes, partition 0, no key and a copy of its headers.
 */
package com.cydato.pulse.bridge.connector.crm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.crm.FreshdeskSinkConnector;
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
 * Pulse {@link SinkConnector} that delivers events into Freshdesk as
 * tickets, delegating to {@link FreshdeskSinkConnector}.
 */
public final class FreshdeskSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(FreshdeskSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "freshdesk";

    /**
     * Null before initialize, after a failed initialize and after close; deliver tests it to
     * reject calls made outside that window.
     */
    private FreshdeskSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Freshdesk"; }

    @Override
    public List<ConnectorField> configFields() {
        // These keys name the entries of the config map that initialize wraps for the delegate.
        // Priority and status are numeric codes explained only by their help strings.
        return List.of(
                ConnectorField.text("freshdesk.url", "Instance URL",
                        "https://acme.freshdesk.com"),
                ConnectorField.secret("freshdesk.api.key", "API key", "…"),
                ConnectorField.optionalText("freshdesk.email", "Requester email",
                        "noreply@acme.com"),
                ConnectorField.optionalText("freshdesk.email.field",
                                "Requester email field", "email")
                        .withHelp("Event field used as the requester email instead of the static one"),
                ConnectorField.optionalText("freshdesk.subject", "Ticket subject", "Pulse event")
                        .withDefault("Pulse event"),
                ConnectorField.optionalText("freshdesk.subject.field", "Subject field", "title"),
                ConnectorField.number("freshdesk.priority", "Priority", "1",
                        "1=low … 4=urgent"),
                ConnectorField.number("freshdesk.status", "Status", "2",
                        "2=open, 3=pending, …"),
                ConnectorField.number("freshdesk.batch.max", "Buffer size", "50",
                        "Events buffered before flushing (one POST per ticket)"),
                ConnectorField.number("freshdesk.retry.max", "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(final Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Tearing down any earlier delegate first means a repeated initialize replaces the old
        // connector. If the new one then fails, the bridge is left with no delegate.
        closeDelegateQuietly();
        // Every call makes a new id, for example "freshdesk-sink-" followed by a random
        // 36-character UUID, so ids differ across bridges and re-initialisations.
        connectorId = "freshdesk-sink-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final FreshdeskSinkConnector connector = new FreshdeskSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            delegate = connector;
            log.info("FreshdeskSinkBridge initialised (connectorId={})", connectorId);
        } catch (final RuntimeException ex) {
            // Reached only for runtime exceptions thrown by initialize or start, before the
            // delegate field is set. The half-built connector is closed and any close error is
            // dropped, so the caller sees the original exception.
            try { connector.close(); } catch (final Exception ignored) { /* best effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(final SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("FreshdeskSinkBridge: deliver() called before initialize()");
        }
        // Exactly one record is passed per call, because the bridge keeps no buffer. A
        // serialisation failure in toSinkRecord is thrown before put runs.
        delegate.put(java.util.List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Example: the payload map {"title":"x"} becomes the UTF-8 bytes of {"title":"x"}. The offset
     * and timestamp come from the event unchanged.
     */
    static SinkRecord toSinkRecord(final SinkEvent event) throws Exception {
        final byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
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
        // Stop and close each have their own try, so a failing stop still lets close run; only the
        // exception message is logged.
        try { delegate.stop(); } catch (final Exception e) {
            log.warn("FreshdeskSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (final Exception e) {
            log.warn("FreshdeskSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even after a failure, so a second close or initialize does not touch this
        // delegate again.
        delegate = null;
    }
}
