/*
 * Connects the Pulse sink contract to the HubSpot CRM connector. initialize creates and starts one
 * delegate, deliver passes each event to it as a one-record list, and close stops it and clears
 * the reference. Events are turned into records carrying the payload as JSON bytes, partition 0, a
 * null key and a copy of the headers. deliver throws unless a delegate is present.
 */
package com.cydato.pulse.bridge.connector.crm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.crm.HubSpotSinkConnector;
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
 * Pulse {@link SinkConnector} that delivers events into HubSpot CRM
 * objects, delegating to {@link HubSpotSinkConnector}.
 */
public final class HubSpotSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HubSpotSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "hubspot";

    /**
     * Set only after the delegate has both initialised and started; reset to null by every
     * teardown.
     */
    private HubSpotSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "HubSpot"; }

    @Override
    public List<ConnectorField> configFields() {
        // The object type defaults to contacts. Batch size and retry limit are numbers read by the
        // delegate from the same config map.
        return List.of(
                ConnectorField.secret("hubspot.token", "Private-app token", "pat-…"),
                ConnectorField.optionalText("hubspot.object", "Object type", "contacts")
                        .withDefault("contacts")
                        .withHelp("CRM object: contacts / companies / deals / tickets"),
                ConnectorField.number("hubspot.batch.max", "Batch size", "100",
                        "Objects per batch/create request"),
                ConnectorField.number("hubspot.retry.max", "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(final Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Stops and drops any existing delegate, so calling initialize twice swaps connectors
        // rather than keeping two running.
        closeDelegateQuietly();
        // The id is "hubspot-sink-" plus a random UUID, fresh on every initialize.
        connectorId = "hubspot-sink-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final HubSpotSinkConnector connector = new HubSpotSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            delegate = connector;
            log.info("HubSpotSinkBridge initialised (connectorId={})", connectorId);
        } catch (final RuntimeException ex) {
            // Only runtime exceptions are handled here. The connector that failed to start is
            // closed quietly and the exception is rethrown, leaving delegate null.
            try { connector.close(); } catch (final Exception ignored) { /* best effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(final SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("HubSpotSinkBridge: deliver() called before initialize()");
        }
        // One event per put call; no batching happens in the bridge.
        delegate.put(java.util.List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    static SinkRecord toSinkRecord(final SinkEvent event) throws Exception {
        // Jackson writes the payload as UTF-8 JSON. A payload map {"email":"a"} becomes the bytes
        // of {"email":"a"}.
        final byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // A copy of the headers, so the record's map is separate from the event's.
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
        // Close still runs if stop throws; each failure is logged by message only.
        try { delegate.stop(); } catch (final Exception e) {
            log.warn("HubSpotSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (final Exception e) {
            log.warn("HubSpotSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Nulling the field makes later close calls no-ops.
        delegate = null;
    }
}
