/*
 * Connects the Pulse sink interface to the SDK New Relic event connector. initialize must run
 * first: it closes any existing delegate, then builds a ConnectorConfig from the caller's map
 * under a newly generated id, and initialises and starts the connector. Each deliver call then
 * serialises one SinkEvent into a SinkRecord and passes it as a one-element list. close and any
 * later initialize stop and close the delegate and null it out, and that delegate field is the
 * state all these methods share.
 */
package com.cydato.pulse.bridge.connector.observability;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.observability.NewRelicSinkConnector;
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
 * events to New Relic via the Event API. Wraps
 * {@link com.cydato.connect.observability.NewRelicSinkConnector}.
 *
 * <h3>Required configuration fields</h3>
 * <ul>
 *   <li><b>Event API URL</b> ({@code newrelic.url}): full URL
 *       including the account id
 *       (e.g. {@code https://insights-collector.newrelic.com/v1/accounts/<id>/events}).</li>
 *   <li><b>Insert key</b> ({@code newrelic.api.key}): shown in the
 *       wizard as a secret.</li>
 * </ul>
 *
 * <h3>Optional fields</h3>
 * <ul>
 *   <li><b>Event type</b> ({@code newrelic.event.type}):
 *       defaults to {@code PulseEvent}; stamped on each event as the
 *       {@code eventType} attribute New Relic requires.</li>
 *   <li><b>Batch max / Retry max</b>: passed on to the SDK.</li>
 * </ul>
 */
public final class NewRelicSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(NewRelicSinkBridge.class);
    /**
     * Static Jackson mapper shared by all instances; used only for payload serialisation in
     * toSinkRecord.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "newrelic";

    /**
     * Non-null only between a successful initialize and the next close or initialize.
     */
    private NewRelicSinkConnector delegate;
    /**
     * Replaced on each initialize with newrelic-sink- plus a random UUID, so ids never repeat
     * across re-initialisations.
     */
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "New Relic";
    }

    @Override
    public List<ConnectorField> configFields() {
        // The URL and the insert key use the required factories (text and secret), while the event
        // type is optional with a default. All of these keys are entries of the map later given to
        // initialize.
        return List.of(
                ConnectorField.text("newrelic.url",
                        "Event API URL",
                        "https://insights-collector.newrelic.com/v1/accounts/<id>/events")
                        .withHelp("Full Event API URL including your account id"),
                ConnectorField.secret("newrelic.api.key",
                        "Insert key", "NRII-…"),
                ConnectorField.optionalText("newrelic.event.type",
                        "eventType", "PulseEvent")
                        .withDefault("PulseEvent")
                        .withHelp("Required New Relic eventType attribute stamped on each event"),
                ConnectorField.number("newrelic.batch.max",
                        "Batch size", "100",
                        "Events buffered before a batch POST"),
                ConnectorField.number("newrelic.retry.max",
                        "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Closing first keeps at most one live SDK connector per bridge. If the steps below throw,
        // delegate remains null rather than pointing at the old connector.
        closeDelegateQuietly();

        this.connectorId = "newrelic-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        NewRelicSinkConnector connector = new NewRelicSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            // Assigned after start, so a connector that failed midway is never reachable from
            // deliver.
            this.delegate = connector;
            log.info("NewRelicSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try {
                // Frees the connector that failed. Its own close error is discarded so that the
                // caller receives the original startup exception.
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
        // Null here means initialize never ran, failed, or was followed by close.
        if (delegate == null) {
            throw new IllegalStateException(
                    "NewRelicSinkBridge: deliver() called before initialize()");
        }
        // Wraps the converted event in a one-element immutable list for the SDK put.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Payload is serialised by Jackson to JSON bytes; a failure propagates out of deliver.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Headers are copied into a new HashMap instead of being passed through directly.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is fixed at 0 and the key is null; topic, offset and timestamp are copied from
        // the event.
        return new SinkRecord(event.topic(), 0, null, valueBytes, headers,
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            // Stop and close are guarded separately, so an error in one is logged by message only
            // and the other step still runs.
            delegate.stop();
        } catch (Exception e) {
            log.warn("NewRelicSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("NewRelicSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Reset regardless of errors above, which makes repeated close calls no-ops.
        this.delegate = null;
    }
}
