/*
 * Lets the Pulse sink interface drive the Zendesk ticket connector. initialize constructs and
 * starts one delegate, deliver forwards each event as a single-record list, and close stops and
 * drops it. The delegate field is the shared state, and deliver throws unless initialize
 * succeeded. Records hold the payload as JSON bytes, partition 0, a null key and a copy of the
 * headers.
 */
package com.cydato.pulse.bridge.connector.crm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.crm.ZendeskSinkConnector;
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
 * Pulse {@link SinkConnector} that delivers events into Zendesk as
 * tickets, delegating to {@link ZendeskSinkConnector}.
 */
public final class ZendeskSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(ZendeskSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "zendesk";

    /**
     * Null until a delegate has initialised and started; teardown sets it back to null.
     */
    private ZendeskSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Zendesk"; }

    @Override
    public List<ConnectorField> configFields() {
        // URL, agent email and token are required fields. The subject defaults to "Pulse event"
        // unless a subject field is named. Batch size relates to create_many requests.
        return List.of(
                ConnectorField.text("zendesk.url", "Instance URL", "https://acme.zendesk.com"),
                ConnectorField.text("zendesk.email", "Agent email", "agent@acme.com"),
                ConnectorField.secret("zendesk.token", "API token", "…"),
                ConnectorField.optionalText("zendesk.subject", "Ticket subject", "Pulse event")
                        .withDefault("Pulse event"),
                ConnectorField.optionalText("zendesk.subject.field", "Subject field", "title")
                        .withHelp("Event field to use as the subject instead of the static one"),
                ConnectorField.number("zendesk.batch.max", "Batch size", "100",
                        "Tickets per create_many request"),
                ConnectorField.number("zendesk.retry.max", "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(final Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Shuts down any existing delegate first, so re-initialising replaces the connector. A
        // failure afterwards leaves none in place.
        closeDelegateQuietly();
        // "zendesk-sink-" followed by a random UUID, newly generated on each initialize.
        connectorId = "zendesk-sink-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final ZendeskSinkConnector connector = new ZendeskSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            delegate = connector;
            log.info("ZendeskSinkBridge initialised (connectorId={})", connectorId);
        } catch (final RuntimeException ex) {
            // Handles runtime exceptions only. The connector is closed best-effort and the
            // original exception reaches the caller with the field still null.
            try { connector.close(); } catch (final Exception ignored) { /* best effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(final SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("ZendeskSinkBridge: deliver() called before initialize()");
        }
        // Each call wraps one record in a list of one; the bridge does no buffering.
        delegate.put(java.util.List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    static SinkRecord toSinkRecord(final SinkEvent event) throws Exception {
        // For example, {"title":"x"} becomes the UTF-8 bytes of {"title":"x"}. A serialisation
        // error is thrown before put.
        final byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // A copy of the event headers goes into the record.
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
        // Stop and close run in separate tries, so close is still attempted after a failing stop.
        try { delegate.stop(); } catch (final Exception e) {
            log.warn("ZendeskSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (final Exception e) {
            log.warn("ZendeskSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Always cleared, so a second close is a no-op.
        delegate = null;
    }
}
