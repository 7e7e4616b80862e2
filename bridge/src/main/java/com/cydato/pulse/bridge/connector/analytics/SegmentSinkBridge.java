package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.SegmentSinkConnector;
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
 * {@link SinkConnector} adapter for {@link SegmentSinkConnector}.
 * Projects the outgoing {@link SinkEvent} into the SDK's
 * {@link SinkRecord} shape on every {@link #deliver} and hands it
 * to the delegate.
 *
 * <p>Configuration keys (passed straight through to the SDK):</p>
 * <ul>
 *   <li>{@code segment.write.key} — Segment HTTP Tracking API write
 *       key</li>
 *   <li>{@code segment.endpoint} — defaults to
 *       {@code https://api.segment.io/v1/batch}</li>
 *   <li>{@code segment.event.name} — defaults to {@code pulse_event}</li>
 *   <li>{@code segment.user.id.field} — top-level JSON field used as
 *       the Segment {@code userId} (blank → use record key, then
 *       {@code anonymous})</li>
 *   <li>{@code segment.batch.max} — buffered records before a batch
 *       POST</li>
 *   <li>{@code segment.retry.max} — transient (429 / 5xx) retries
 *       with exponential backoff</li>
 * </ul>
 */
public final class SegmentSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(SegmentSinkBridge.class);
    /**
     * One shared mapper serves every toSinkRecord call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "segment";

    private SegmentSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Segment";
    }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                ConnectorField.secret("segment.write.key",
                        "Write key", "wk_\u2026"),
                ConnectorField.optionalText("segment.endpoint",
                                "Endpoint",
                                "https://api.segment.io/v1/batch")
                        .withDefault("https://api.segment.io/v1/batch")
                        .withHelp("Segment HTTP Tracking API batch endpoint"),
                ConnectorField.optionalText("segment.event.name",
                                "Event name",
                                "pulse_event")
                        .withDefault("pulse_event")
                        .withHelp("The 'event' label on each Segment track call"),
                ConnectorField.optionalText("segment.user.id.field",
                        "User ID field",
                        "customer_id")
                        .withHelp("Top-level field in the event JSON used as Segment userId; falls back to the record key, then 'anonymous'"),
                ConnectorField.number("segment.batch.max",
                        "Batch size",
                        "100",
                        "Events buffered before a batch POST"),
                ConnectorField.number("segment.retry.max",
                        "Max retries",
                        "4",
                        "Transient (429 / 5xx) retries with exponential backoff")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");

        // Re-initialising releases any previous delegate before a new one is built.
        closeDelegateQuietly();

        // The id is kept in a field so the log line and the SDK config name the same connector.
        this.connectorId = "segment-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        SegmentSinkConnector d = new SegmentSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // The delegate is assigned only after both initialize and start succeed. A failed init
            // leaves it null, so deliver throws.
            this.delegate = d;
            log.info("SegmentSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignore) { /* the original failure is rethrown */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        // Also reached after close, which clears the delegate.
        if (delegate == null) {
            throw new IllegalStateException(
                    "SegmentSinkBridge: deliver() called before initialize()");
        }
        // Each event goes to the delegate as its own one-element list, on the caller's thread.
        // Exceptions from put propagate to the caller.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() {
        // Safe to call repeatedly; calls after the first find no delegate and return.
        closeDelegateQuietly();
    }

    /**
     * Project the Pulse {@link SinkEvent} into the Connect SDK's
     * {@link SinkRecord} shape. The Pulse payload is serialised
     * to JSON bytes.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // A null payload serialises to the JSON literal null. A payload Jackson cannot serialise
        // throws here, before anything reaches the delegate.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Copies the headers into a mutable map; a null headers map throws NullPointerException.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is always 0 and the key is the event's key, which the sink mount passes in the
        // "source_key" header. Topic, offset and timestamp come from the event unchanged.
        return new SinkRecord(
                event.topic(),
                0,
                event.headers().get("source_key"),
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try {
            delegate.stop();
        } catch (Exception e) {
            log.warn("SegmentSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        // Close is attempted even if stop failed, and the field is cleared either way.
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("SegmentSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
