/*
 * Bridges the Pulse sink interface to the SDK Honeycomb connector. The lifecycle runs in this
 * order: initialize builds a ConnectorConfig from the given map under a fresh id and starts a new
 * delegate, deliver converts one SinkEvent into a SinkRecord and puts it as a single-element list,
 * and close stops and releases the delegate. Among the declared fields, the dataset uses the plain
 * text factory rather than optionalText, while the API key uses the secret factory.
 */
package com.cydato.pulse.bridge.connector.observability;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.observability.HoneycombSinkConnector;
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
 * Pulse {@link SinkConnector} SPI implementation that ships Pulse events
 * to Honeycomb. Wraps
 * {@link com.cydato.connect.observability.HoneycombSinkConnector}.
 *
 * <h3>Required configuration fields</h3>
 * <ul>
 *   <li><b>API key</b> ({@code honeycomb.api.key}): the
 *       Honeycomb team API key, shown in the wizard as a secret.</li>
 *   <li><b>Dataset</b> ({@code honeycomb.dataset}):
 *       the dataset Pulse events get ingested into.</li>
 * </ul>
 *
 * <h3>Optional fields</h3>
 * <ul>
 *   <li><b>url</b> ({@code honeycomb.url}): defaults to
 *       {@code https://api.honeycomb.io}; EU teams use
 *       {@code https://api.eu1.honeycomb.io}.</li>
 *   <li><b>batch.max / retry.max</b>: passed on to the SDK.</li>
 * </ul>
 */
public final class HoneycombSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HoneycombSinkBridge.class);
    /**
     * Shared static Jackson mapper; toSinkRecord uses it only to serialise payloads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "honeycomb";

    /**
     * The one piece of mutable state: set only by a successful initialize and cleared by
     * closeDelegateQuietly.
     */
    private HoneycombSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Honeycomb";
    }

    @Override
    public List<ConnectorField> configFields() {
        // Only descriptors for a configuration form. The keys match the entries expected in the
        // map that initialize later receives.
        return List.of(
                ConnectorField.secret("honeycomb.api.key",
                        "Team API key", "hcaik_…"),
                ConnectorField.text("honeycomb.dataset",
                        "Dataset", "pulse-events"),
                ConnectorField.optionalText("honeycomb.url",
                        "API URL", "https://api.honeycomb.io")
                        .withDefault("https://api.honeycomb.io")
                        .withHelp("Use https://api.eu1.honeycomb.io for EU teams"),
                ConnectorField.number("honeycomb.batch.max",
                        "Batch size", "100",
                        "Events buffered before a batch POST"),
                ConnectorField.number("honeycomb.retry.max",
                        "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Any previous delegate is shut down before a new one is built, so re-initialising
        // replaces the connector rather than leaking it. A failure below therefore leaves the
        // bridge with no delegate at all.
        closeDelegateQuietly();

        // Each call mints a new id, for example honeycomb-sink- followed by a random UUID, which
        // also appears in the log line.
        this.connectorId = "honeycomb-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        HoneycombSinkConnector connector = new HoneycombSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            // Published only after start succeeds; an exception in initialize or start skips this
            // assignment.
            this.delegate = connector;
            log.info("HoneycombSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try {
                // Cleanup failures are ignored so that the rethrown exception is the startup error
                // itself.
                connector.close();
            } catch (Exception ignored) {
                // best-effort on init failure
            }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        // Guards against use before initialize, after close, or after a failed re-initialise,
        // since each of these leaves delegate null.
        if (delegate == null) {
            throw new IllegalStateException(
                    "HoneycombSinkBridge: deliver() called before initialize()");
        }
        // Every call sends a list of exactly one record.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson turns the payload into JSON bytes; serialisation errors surface as the checked
        // exception declared here.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // A fresh HashMap copy of the event headers is handed to the record.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is fixed at 0 and the key is null; the remaining fields come unchanged from
        // the event.
        return new SinkRecord(event.topic(), 0, null, valueBytes, headers,
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            // A stop failure is logged and does not prevent the close attempt below.
            delegate.stop();
        } catch (Exception e) {
            log.warn("HoneycombSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("HoneycombSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Always reset, so close and initialize can each be called repeatedly without acting on a
        // released delegate.
        this.delegate = null;
    }
}
