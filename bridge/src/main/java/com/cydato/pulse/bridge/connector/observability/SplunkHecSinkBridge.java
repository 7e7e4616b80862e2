package com.cydato.pulse.bridge.connector.observability;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.observability.SplunkHecSinkConnector;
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
 * Splunk via the HTTP Event Collector (HEC). Wraps
 * {@link com.cydato.connect.observability.SplunkHecSinkConnector}.
 *
 * <h3>Required configuration fields</h3>
 * <ul>
 *   <li><b>HEC URL</b> ({@code splunk.hec.url}): base URL of the Splunk
 *       HTTP Event Collector; the {@code /services/collector/event} path
 *       is appended automatically.</li>
 *   <li><b>HEC token</b> ({@code splunk.hec.token}): the HEC token,
 *       shown in the wizard as a secret.</li>
 * </ul>
 *
 * <h3>Optional fields</h3>
 * <ul>
 *   <li><b>Sourcetype</b> ({@code splunk.sourcetype}): HEC sourcetype
 *       stamped on each event.</li>
 *   <li><b>Source</b> ({@code splunk.source}): HEC source field.</li>
 *   <li><b>Index</b> ({@code splunk.index}): target Splunk index.</li>
 *   <li><b>Host</b> ({@code splunk.host}): HEC host field.</li>
 *   <li><b>Batch max / Retry max</b>: passed on as
 *       {@code splunk.batch.max} / {@code splunk.retry.max}.</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * Each {@link #deliver} call is handed to the SDK as a one-event put.
 * Each {@link #initialize} call builds + starts a fresh SDK connector;
 * each {@link #close()} stops + closes it.
 */
public final class SplunkHecSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(SplunkHecSinkBridge.class);
    /**
     * Shared across instances and used only to write payload bytes; it is never reconfigured after
     * construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector type identifier returned by {@link #connectorType()}. */
    public static final String TYPE = "splunk";

    /**
     * Null before the first successful initialize, after a failed one, and after close. deliver
     * treats null as not ready and throws.
     */
    private SplunkHecSinkConnector delegate;
    /**
     * Regenerated on every initialize call, even one that later fails, so log lines from separate
     * attempts carry distinct ids.
     */
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Splunk HEC";
    }

    @Override
    public List<ConnectorField> configFields() {
        // The URL and token are the required fields. initialize passes the config map straight
        // into ConnectorConfig and checks none of these keys itself, so missing or malformed
        // values surface only from the SDK.
        return List.of(
                ConnectorField.text("splunk.hec.url",
                        "HEC URL", "https://splunk.example.com:8088")
                        .withHelp("Splunk HTTP Event Collector base URL; the "
                                + "/services/collector/event path is appended automatically"),
                ConnectorField.secret("splunk.hec.token",
                        "HEC token", "00000000-0000-0000-0000-000000000000"),
                ConnectorField.optionalText("splunk.sourcetype",
                        "Sourcetype", "pulse:event")
                        .withHelp("HEC sourcetype stamped on each event"),
                ConnectorField.optionalText("splunk.source",
                        "Source", "streamflow")
                        .withHelp("HEC source field"),
                ConnectorField.optionalText("splunk.index",
                        "Index", "main")
                        .withHelp("Target Splunk index"),
                ConnectorField.optionalText("splunk.host",
                        "Host", "")
                        .withHelp("HEC host field"),
                ConnectorField.number("splunk.batch.max",
                        "Batch size", "100",
                        "Events buffered before a batch POST"),
                ConnectorField.number("splunk.retry.max",
                        "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Stops and closes any connector from an earlier call before building a new one, so
        // re-initialising never leaves two SDK connectors running.
        closeDelegateQuietly();

        this.connectorId = "splunk-hec-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);

        SplunkHecSinkConnector connector = new SplunkHecSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            // Reached only after both SDK initialize and start succeed. On failure, delegate keeps
            // the null set by the teardown above, so a half-started connector is never exposed to
            // deliver.
            this.delegate = connector;
            log.info("SplunkHecSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try {
                // The connector never reached the delegate field, so only close is tried here. Its
                // failure is swallowed so the caller gets the original exception.
                connector.close();
            } catch (Exception ignored) {
                // best-effort cleanup on init failure
            }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "SplunkHecSinkBridge: deliver() called before initialize()");
        }
        // Serialisation happens before the put, so a payload that fails to serialise never reaches
        // the SDK.
        SinkRecord record = toSinkRecord(event);
        // Hand the SDK a single-record list.
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * Translate a Pulse {@link SinkEvent} (payload + headers + offset +
     * timestamp) into the SDK's {@link SinkRecord}, with the payload
     * serialised to JSON bytes.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson turns the payload into JSON bytes; a failure propagates as a checked exception
        // out of deliver.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // A copy, so later changes to the event's header map do not affect the record; a null
        // header map throws NullPointerException here.
        Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(),
                0,                       // partition
                null,                    // no key
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            // stop and close have separate try blocks, so close still runs when stop throws. Only
            // the message is logged.
            delegate.stop();
        } catch (Exception e) {
            log.warn("SplunkHecSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("SplunkHecSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even if both calls failed. A second close returns immediately, and deliver
        // afterwards throws IllegalStateException.
        this.delegate = null;
    }
}
