/*
 * Adapts the host pipeline's sink interface to a single-endpoint HTTP sink connector. initialize
 * builds and starts a fresh delegate from the config map, deliver turns each event into one record
 * and flushes it at once, and close stops and releases the delegate. Unlike the multi-step bridge,
 * the config map is handed over as given, with no filtering or validation here. initialize must
 * run before deliver, and the delegate field is the only state shared between the calls.
 */
package com.cydato.pulse.bridge.connector.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpSinkConnector;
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
 * Pulse-side {@link SinkConnector} implementation backed by
 * {@code streamflow-connect}'s {@link HttpSinkConnector}.
 *
 * <p>Per event: the {@link SinkEvent} is mapped to a streamflow-connect
 * {@link SinkRecord} (partition 0) and passed to {@link HttpSinkConnector#put}
 * immediately followed by {@link HttpSinkConnector#flush}. Any exception from
 * the delegate propagates out of {@link #deliver(SinkEvent)}.</p>
 */
public final class HttpSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpSinkBridge.class);
    /**
     * Plain Jackson mapper, so a Map payload {"id":7} becomes the bytes {"id":7}, while a String
     * payload keeps its JSON quotes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector type identifier matched against pipeline config. */
    public static final String TYPE = "http";

    /**
     * Set only after start succeeds; null before initialize, after close, and after a failed
     * re-initialise.
     */
    private HttpSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "HTTP / Webhook (outbound)"; }

    @Override
    public List<ConnectorField> configFields() {
        // These keys are form metadata only; initialize does not read any of them itself, it
        // passes the whole config map to the delegate.
        return List.of(
                ConnectorField.text("http.sink.target.url",
                        "Target URL", "https://example.com/webhook"),
                ConnectorField.select("http.sink.method",
                        "HTTP method", "POST",
                        List.of(
                                new ConnectorField.Option("POST", "POST"),
                                new ConnectorField.Option("PUT", "PUT"),
                                new ConnectorField.Option("PATCH", "PATCH")
                        ), null),
                ConnectorField.select("http.auth.type",
                        "Auth type", "none",
                        List.of(
                                new ConnectorField.Option("none", "None"),
                                new ConnectorField.Option("BEARER", "Bearer token"),
                                new ConnectorField.Option("BASIC", "Basic (user + password)"),
                                new ConnectorField.Option("API_KEY", "API key (header)"),
                                new ConnectorField.Option("OAUTH2", "OAuth2 client credentials")
                        ), null),
                ConnectorField.secret("http.auth.token",
                        "Bearer token", "(required when auth = BEARER)").asOptional(),
                ConnectorField.secret("http.auth.api.key",
                        "API key", "(required when auth = API_KEY)").asOptional(),
                ConnectorField.number("http.sink.batch.size",
                        "Batch size", "100",
                        "Events per HTTP request — when > 1 the body is a JSON array"),
                ConnectorField.number("http.sink.retries",
                        "Max retries", "3",
                        null),
                ConnectorField.number("http.sink.timeout.ms",
                        "Request timeout (ms)", "30000",
                        null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Re-initialising first releases the previous delegate, so at most one delegate is held
        // per bridge.
        closeDelegateQuietly();

        // A new random id for each initialize keeps each delegate instance distinct.
        this.connectorId = "http-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);

        HttpSinkConnector d = new HttpSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("HttpSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* swallow */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("HttpSinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Each deliver hands over exactly one record and flushes it before returning, so this
        // bridge never groups events from separate deliver calls.
        delegate.put(List.of(record));
        delegate.flush(Map.of());
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    // ---- internals ----

    /**
     * Maps a {@link SinkEvent} to a streamflow-connect {@link SinkRecord}.
     *
     * <p>The event's {@code payload} is serialised to JSON bytes with Jackson
     * and used as the record value; headers are copied.</p>
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // A fresh HashMap, so the record owns its header map.
        Map<String, String> headers = new HashMap<>(event.headers());
        // The record key is always null and the partition always 0; the event's payload bytes form
        // the whole value.
        return new SinkRecord(
                event.topic(),
                /* partition = */ 0,
                null,
                valueBytes,
                headers,
                event.offset(),
                event.timestamp()
        );
    }

    private void closeDelegateQuietly() {
        // Stop and close are attempted independently and only logged on failure; clearing the
        // field makes repeat calls no-ops.
        if (delegate == null) return;
        try { delegate.stop(); } catch (Exception ex) { log.warn("HttpSinkBridge: error stopping delegate: {}", ex.getMessage()); }
        try { delegate.close(); } catch (Exception ex) { log.warn("HttpSinkBridge: error closing delegate: {}", ex.getMessage()); }
        delegate = null;
    }
}
