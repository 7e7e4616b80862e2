package com.cydato.pulse.bridge.connector.observability;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.observability.LokiSinkConnector;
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
 * Pulse {@link SinkConnector} SPI implementation that ships Pulse
 * events to Grafana Loki via the {@code /loki/api/v1/push} endpoint.
 * Wraps {@link com.cydato.connect.observability.LokiSinkConnector}.
 *
 * <h3>Required configuration fields</h3>
 * <ul>
 *   <li><b>Loki URL</b> ({@code loki.url}): base URL; the
 *       {@code /loki/api/v1/push} path is appended automatically.</li>
 * </ul>
 *
 * <h3>Optional fields</h3>
 * <ul>
 *   <li><b>Job label</b> ({@code loki.job}): the value of the
 *       {@code job} stream label, defaulting to {@code pulse}.</li>
 *   <li><b>Tenant</b> ({@code loki.tenant}): value for the
 *       {@code X-Scope-OrgID} header, for multi-tenant Loki /
 *       Grafana Cloud.</li>
 *   <li><b>Token</b> ({@code loki.token}): bearer token, shown in the
 *       wizard as a secret.</li>
 *   <li><b>Batch max / Retry max</b>: passed on to the SDK.</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * initialize() builds + starts a fresh SDK connector, deliver() forwards
 * a single-event put, close() stops + closes the delegate.
 */
public final class LokiSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(LokiSinkBridge.class);
    /**
     * Static and shared; it is only used for writeValueAsBytes and is not reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "loki";

    /**
     * Null until initialize succeeds and after close; the null check in deliver depends on this.
     */
    private LokiSinkConnector delegate;
    /**
     * Gets a fresh UUID suffix on every initialize call, successful or not.
     */
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Loki";
    }

    @Override
    public List<ConnectorField> configFields() {
        // loki.url is the only plain required text field. The token is a secret field whose
        // placeholder is empty. initialize hands the full map to the SDK unchecked.
        return List.of(
                ConnectorField.text("loki.url",
                        "Loki URL", "https://logs.example.com")
                        .withHelp("Base URL; the /loki/api/v1/push path is appended automatically"),
                ConnectorField.optionalText("loki.job",
                        "Job label", "pulse")
                        .withDefault("pulse")
                        .withHelp("Value of the 'job' stream label"),
                ConnectorField.optionalText("loki.tenant",
                        "Tenant (X-Scope-OrgID)", "")
                        .withHelp("For multi-tenant Loki / Grafana Cloud"),
                ConnectorField.secret("loki.token",
                        "Bearer token", ""),
                ConnectorField.number("loki.batch.max",
                        "Batch size", "100",
                        "Events buffered before a batch POST"),
                ConnectorField.number("loki.retry.max",
                        "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Tears down any previous delegate first; re-initialising replaces the connector instead
        // of leaking it.
        closeDelegateQuietly();

        this.connectorId = "loki-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        LokiSinkConnector connector = new LokiSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            // Only reached after both initialize and start succeed. A failed attempt leaves
            // delegate null rather than holding a partly started connector.
            this.delegate = connector;
            log.info("LokiSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try {
                // Cleanup is best effort: a close failure is dropped so the original exception is
                // rethrown intact.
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
                    "LokiSinkBridge: deliver() called before initialize()");
        }
        // Wraps the one event in a single-element list; nothing is buffered in this bridge.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Serialises the payload to JSON; a Jackson failure propagates out of deliver.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Copying decouples the record's headers from the event; a null header map throws
        // NullPointerException.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition fixed at 0 and key null for every record.
        return new SinkRecord(event.topic(), 0, null, valueBytes, headers,
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            // Separate try blocks guarantee that close is attempted even if stop throws.
            delegate.stop();
        } catch (Exception e) {
            log.warn("LokiSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("LokiSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Always cleared, so close is idempotent and deliver afterwards throws
        // IllegalStateException.
        this.delegate = null;
    }
}
