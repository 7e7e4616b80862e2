/*
 * Adapts a BigQuery sink connector to the Pulse sink interface. initialize() builds and starts a
 * fresh delegate under a random connector id. deliver() turns each event into one record with a
 * JSON-serialised payload and hands it to the delegate in a single-element list. close() stops and
 * closes the delegate. deliver() throws IllegalStateException unless an initialize() call has
 * succeeded, and calling initialize() again first tears down the previous delegate.
 */
package com.cydato.pulse.bridge.connector.bigquery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.bigquery.BigQuerySinkConnector;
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
 * Bridge adapter: wraps {@link BigQuerySinkConnector} as a Pulse
 * {@link SinkConnector}.
 *
 * <p>Each {@link SinkEvent} maps to exactly one {@code SinkRecord} and one
 * {@code BigQuerySinkConnector.put()} call.
 */
public final class BigQuerySinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(BigQuerySinkBridge.class);
    /**
     * Shared by every instance and used only in toSinkRecord with default settings, so payloads
     * serialise with plain Jackson defaults.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "bigquery";

    /**
     * Null until initialize() succeeds and again after close(); deliver() relies on this null
     * check to detect an unusable bridge.
     */
    private BigQuerySinkConnector delegate;
    /**
     * Regenerated on each initialize(), so a re-initialised bridge reports a new id to the
     * delegate.
     */
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "BigQuery Insert"; }

    @Override
    public List<ConnectorField> configFields() {
        // The bridge reads none of these keys itself; initialize() passes the whole config map
        // unchanged into ConnectorConfig.
        return List.of(
                ConnectorField.text("bigquery.project", "Project ID", "my-gcp-project"),
                ConnectorField.text("bigquery.dataset", "Dataset", "analytics"),
                ConnectorField.text("bigquery.table", "Table", "events"),
                new ConnectorField("bigquery.credentials.json", "Credentials JSON",
                        ConnectorField.Type.TEXTAREA, false, null, "(paste the service-account JSON here)",
                        "Either paste the JSON inline or set credentials.path below — "
                                + "leave both empty to use Application Default Credentials",
                        List.of()),
                ConnectorField.optionalText("bigquery.credentials.path",
                        "Credentials file path", "/etc/secrets/gcp-sa.json"),
                ConnectorField.number("batch.size", "Batch size", "500",
                        "Rows per insertAll() call"),
                ConnectorField.toggle("bigquery.skip.invalid.rows",
                        "Skip invalid rows", false,
                        "If true, BigQuery silently drops rows that fail schema validation"),
                ConnectorField.toggle("bigquery.ignore.unknown.values",
                        "Ignore unknown values", false,
                        "Accept rows with extra fields the table schema doesn't declare"),
                ConnectorField.number("max.retries", "Max retries", "3", null),
                ConnectorField.number("timeout.seconds", "Request timeout (s)", "30", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Tear down a previous delegate if initialize() got re-invoked.
        closeDelegateQuietly();

        // Produces ids like "bigquery-sink-" followed by a random UUID, so two bridges in one
        // process never share an id.
        connectorId = "bigquery-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        BigQuerySinkConnector d = new BigQuerySinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Assigned only after start() returns, so a failed start leaves delegate null
            // (closeDelegateQuietly already cleared it) and deliver() keeps rejecting calls.
            this.delegate = d;
            log.info("BigQuerySinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // Best-effort cleanup of the delegate if start-up failed.
            try { d.close(); } catch (Exception ignored) { }
            // The original failure is rethrown; any exception from the cleanup close() is
            // swallowed so it cannot replace it.
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("BigQuerySinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Each put carries exactly one record, so events are never grouped across deliver() calls
        // here.
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    // ── Translation ────────────────────────────────────────────────────

    /**
     * Wraps one {@link SinkEvent} as a {@link SinkRecord} for
     * {@code BigQuerySinkConnector.put()}.
     *
     * <p>The {@code payload} is serialised to JSON bytes. Headers are copied
     * verbatim.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // A serialisation failure throws out of deliver() before anything reaches the delegate.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Copy the event headers into a mutable map.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is fixed at 0 and the key is null; topic, offset and timestamp come straight
        // from the event.
        return new SinkRecord(
                event.topic(),
                0,                      // partition
                null,                   // key
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    /**
     * Stop and close each have their own try, so a failing stop still lets close run; delegate is
     * cleared either way, making repeated calls no-ops.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try {
            delegate.stop();
        } catch (Exception e) {
            log.warn("BigQuerySinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("BigQuerySinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
