/*
 * Adapts a Power BI sink delegate to the Pulse sink contract. initialize builds and starts a fresh
 * delegate under a new random connector id, first tearing down any earlier one. deliver turns each
 * event into a one-record list and hands it to the delegate's put synchronously. close stops and
 * closes the delegate. The delegate field is the only shared state: it is null before a successful
 * initialize and after close, and deliver refuses to run while it is null.
 */
package com.cydato.pulse.bridge.connector.bi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.bi.PowerBiSinkConnector;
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
 * {@link SinkConnector} adapter for {@link PowerBiSinkConnector}.
 *
 * <p>Delivery calls {@link PowerBiSinkConnector#put(java.util.List)}
 * synchronously, projecting the Pulse-shaped {@link SinkEvent}
 * into the SDK's {@link SinkRecord} wire shape on the way.</p>
 *
 * <h2>Configuration</h2>
 * <ul>
 *   <li>{@code powerbi.push.url}      — Power BI streaming-dataset
 *       push URL (includes the {@code ?key=…} access key).</li>
 *   <li>{@code powerbi.batch.max}     — buffered rows before a
 *       batch POST.</li>
 *   <li>{@code powerbi.retry.max}     — retries on 429 / 5xx.</li>
 * </ul>
 *
 * <h2>Thread safety</h2>
 * Not thread-safe.
 */
public final class PowerBiSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(PowerBiSinkBridge.class);
    /**
     * Shared mapper, used only by toSinkRecord to serialise event payloads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "powerbi";

    private PowerBiSinkConnector delegate;
    /**
     * Regenerated on each initialize as "powerbi-sink-" plus a random UUID, then used as the
     * ConnectorConfig id and in the log line.
     */
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Power BI";
    }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                ConnectorField.secret("powerbi.push.url",
                        "Push URL", "https://api.powerbi.com/beta/\u2026/rows?key=\u2026")
                        .withHelp("Full Power BI streaming-dataset push URL including the ?key=\u2026 access key. The key is the credential \u2014 keep it secret."),
                ConnectorField.number("powerbi.batch.max",
                        "Batch size", "100",
                        "Rows buffered before a batch POST to the push URL"),
                ConnectorField.number("powerbi.retry.max",
                        "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");

        // Stops any earlier delegate before building a new one, so re-initialising leaves at most
        // one running.
        closeDelegateQuietly();

        this.connectorId = "powerbi-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        PowerBiSinkConnector d = new PowerBiSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Assigned only after both initialize and start succeed, so a failure leaves delegate
            // null and later deliver calls throw.
            this.delegate = d;
            log.info("PowerBiSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // Errors from closing the half-built delegate are swallowed so the caller sees the
            // original exception.
            try { d.close(); } catch (Exception ignore) { /* the original failure is rethrown */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "PowerBiSinkBridge: deliver() called before initialize()");
        }
        // Serialisation or put failures propagate to the caller unchanged.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * Project the Pulse {@link SinkEvent} into the Connect SDK's
     * {@link SinkRecord} shape. The Pulse payload is serialised
     * to JSON bytes.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // The payload object becomes JSON bytes; a payload the mapper cannot serialise throws here
        // before anything reaches the delegate.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Headers are copied into a new map, while the partition is fixed at 0 and the record key
        // is always null.
        Map<String, String> headers = new HashMap<>(event.headers());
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
        // Returns at once when there is no delegate, so calling close twice or before initialize
        // does nothing.
        if (delegate == null) return;
        try {
            // stop and close each get their own try, so a failing stop still lets close run; both
            // errors are only logged.
            delegate.stop();
        } catch (Exception e) {
            log.warn("PowerBiSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("PowerBiSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even when stop or close failed, so deliver afterwards throws
        // IllegalStateException.
        delegate = null;
    }
}
