/*
 * Adapts the Pulse sink interface to a Datadog sink connector. configFields lists the settings a
 * user fills in; initialize hands that flat map unchanged to a fresh delegate and starts it;
 * deliver turns each event into one JSON-valued record for it; close stops it. The delegate field
 * is the only state these methods share, and deliver refuses to run while it is null. The bridge
 * reads none of the config keys itself, so endpoint, region, batching and retries are left to the
 * delegate.
 */
package com.cydato.pulse.bridge.connector.datadog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.datadog.DatadogSinkConnector;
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
 * Datadog sink. Pushes Pulse events to one of three Datadog
 * ingestion endpoints based on the {@code datadog.endpoint} config:
 * {@code LOGS}, {@code METRICS}, or {@code EVENTS}.
 *
 * <b>Regions:</b> {@code datadog.site} takes the region hostname —
 * {@code datadoghq.com} (US1, default), {@code datadoghq.eu}
 * (EU), {@code us3.datadoghq.com}, {@code us5.datadoghq.com},
 * {@code ap1.datadoghq.com}.
 */
public final class DatadogSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(DatadogSinkBridge.class);
    /**
     * One mapper serves every toSinkRecord call; Jackson allows sharing an ObjectMapper across
     * threads once it is no longer being configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "datadog";

    /**
     * Null before initialize succeeds, after a failed initialize, and after close.
     */
    private DatadogSinkConnector delegate;
    /**
     * Rebuilt on each initialize as the type, "-sink-" and a random UUID, so every
     * re-initialisation gets a distinct id; the bridge only logs it.
     */
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Datadog Push"; }

    @Override
    public List<ConnectorField> configFields() {
        // The API key is the one secret here not marked optional.
        return List.of(
            ConnectorField.secret("datadog.api.key", "API key",
                "ddxxx… (or set DD_API_KEY env var)"),
            ConnectorField.optionalText("datadog.site", "Site", "datadoghq.com")
                .withDefault("datadoghq.com")
                .withHelp("Region hostname — datadoghq.com (US1), datadoghq.eu (EU), us3.datadoghq.com, us5.datadoghq.com, ap1.datadoghq.com"),
            ConnectorField.select("datadog.endpoint", "Endpoint", "LOGS",
                List.of(
                    new ConnectorField.Option("LOGS",    "Logs (/api/v2/logs)"),
                    new ConnectorField.Option("METRICS", "Metrics (/api/v2/series)"),
                    new ConnectorField.Option("EVENTS",  "Events (/api/v1/events)")), null),
            ConnectorField.number("batch.size", "Batch size", "100",
                "Datadog limits: logs=1000, metrics=512KB/req, events=N/A"),
            ConnectorField.optionalText("datadog.hostname", "Hostname tag", "streamflow")
                .withDefault("streamflow")
                .withHelp("Surfaced as the host: tag on every event"),
            ConnectorField.optionalText("datadog.service", "Service tag", "streamflow-connect")
                .withDefault("streamflow-connect"),
            ConnectorField.toggle("datadog.gzip.enabled", "Enable gzip", true,
                "Compress request bodies (reduces egress)"),
            ConnectorField.number("max.retries", "Max retries", "3", null));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Stopping any earlier delegate first means a second initialize replaces the connector
        // instead of leaking it; if the new one then fails, delegate stays null.
        closeDelegateQuietly();

        connectorId = TYPE + "-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);

        DatadogSinkConnector d = new DatadogSinkConnector();
        // The field is assigned only after both initialize and start return, so deliver never sees
        // a half-started connector.
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("DatadogSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // Only a RuntimeException triggers this cleanup; a failing close is dropped so the
            // caller gets the original exception.
            try { d.close(); } catch (Exception ignored) { /* swallow */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "DatadogSinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Each event goes out as a one-element list; the bridge does no grouping of its own.
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * The payload becomes JSON bytes, and an unserialisable payload throws before anything is
     * sent. Headers go into a new HashMap the record owns. Partition is fixed at 0 and the key is
     * null.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(), 0, null, valueBytes, headers,
                event.offset(), event.timestamp());
    }

    /**
     * Stop and close each get their own try, so a failed stop still lets close run. Failures are
     * logged by message only and swallowed, and nulling the field makes a repeated call a no-op.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); } catch (Exception e) {
            log.warn("DatadogSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("DatadogSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
