/*
 * Adapts the Pulse sink interface to the SDK Datadog logs connector. configFields describes the
 * settings a form collects, initialize wraps the resulting map in a ConnectorConfig and starts a
 * new delegate, deliver turns each SinkEvent into a SinkRecord and hands it over as a one-element
 * list, and close tears the delegate down. The delegate field is the only mutable state these
 * methods share. deliver needs a successful initialize first, and a later initialize or close
 * discards whatever delegate is current.
 */
package com.cydato.pulse.bridge.connector.observability;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.observability.DatadogLogsSinkConnector;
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
 * Pulse {@link SinkConnector} SPI implementation that ships Pulse events to
 * Datadog Logs via the v2 HTTP intake endpoint. Wraps
 * {@link com.cydato.connect.observability.DatadogLogsSinkConnector}.
 *
 * <p>The only secret is the <b>API key</b> ({@code datadog.logs.api.key}).
 * The intake URL ({@code datadog.logs.url}) defaults to
 * {@code https://http-intake.logs.datadoghq.com/api/v2/logs}; EU accounts
 * use the {@code datadoghq.eu} host instead.</p>
 *
 * <h3>Lifecycle</h3>
 * {@code initialize} builds + starts a fresh SDK connector per call,
 * {@code deliver} forwards a single-event {@code put}, and
 * {@code close} stops + closes the delegate.
 */
public final class DatadogLogsSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(DatadogLogsSinkBridge.class);
    /**
     * One shared Jackson mapper, used only by toSinkRecord to turn event payloads into JSON bytes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector type identifier returned by {@link #connectorType()}. */
    public static final String TYPE = "datadog-logs";

    /**
     * Null until initialize succeeds, and null again after close or after a failed re-initialise;
     * deliver relies on this to refuse events.
     */
    private DatadogLogsSinkConnector delegate;
    /**
     * Regenerated on every initialize, so each delegate gets its own id: the prefix followed by a
     * random UUID.
     */
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Datadog Logs";
    }

    @Override
    public List<ConnectorField> configFields() {
        // These keys name entries in the map that initialize hands to ConnectorConfig as is, so
        // renaming a key changes what reaches the SDK connector.
        return List.of(
                ConnectorField.secret("datadog.logs.api.key",
                        "API key", "dd-api-key"),
                ConnectorField.optionalText("datadog.logs.url",
                        "Logs intake URL",
                        "https://http-intake.logs.datadoghq.com/api/v2/logs")
                        .withDefault("https://http-intake.logs.datadoghq.com/api/v2/logs")
                        .withHelp("Use the EU host (…datadoghq.eu) for EU accounts"),
                ConnectorField.optionalText("datadog.logs.source",
                        "ddsource", "pulse"),
                ConnectorField.optionalText("datadog.logs.service",
                        "service", "streamflow"),
                ConnectorField.optionalText("datadog.logs.tags",
                        "ddtags", "env:prod,team:data"),
                ConnectorField.optionalText("datadog.logs.hostname",
                        "hostname", ""),
                ConnectorField.number("datadog.logs.batch.max",
                        "Batch size", "100",
                        "Events buffered before a batch POST"),
                ConnectorField.number("datadog.logs.retry.max",
                        "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Shuts down any delegate from an earlier call first, so at most one SDK connector is live
        // per bridge. If the new one then fails to start, delegate stays null and deliver throws.
        closeDelegateQuietly();

        this.connectorId = "datadog-logs-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        DatadogLogsSinkConnector connector = new DatadogLogsSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            // Assigned only after start returns, so deliver never sees a connector that is half
            // set up.
            this.delegate = connector;
            log.info("DatadogLogsSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try {
                // Releases the connector that failed to initialise or start. Any error from close
                // is swallowed so that the original exception is the one rethrown.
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
        if (delegate == null) {
            throw new IllegalStateException(
                    "DatadogLogsSinkBridge: deliver() called before initialize()");
        }
        // A payload Jackson cannot serialise fails here, and the exception propagates out of
        // deliver.
        SinkRecord record = toSinkRecord(event);
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * Translate a Pulse {@link SinkEvent} into an SDK-level
     * {@link SinkRecord}.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Copies the headers into a new mutable map; a null headers map would make the HashMap
        // constructor throw NullPointerException.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is fixed at 0 and the key is null; topic, offset and timestamp pass straight
        // through from the event.
        return new SinkRecord(event.topic(), 0, null, valueBytes, headers,
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            // Stop and close run in separate try blocks so that a failing stop still lets close
            // run; only the exception message is logged.
            delegate.stop();
        } catch (Exception e) {
            log.warn("DatadogLogsSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("DatadogLogsSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even when stop or close failed, so a second call returns at once.
        this.delegate = null;
    }
}
