/*
 * Exposes a delegate connector from the connect library through the host's sink contract.
 * initialize passes the config map to the delegate as a ConnectorConfig with a random
 * "posthog-sink-" id, then initializes and starts it. deliver maps each SinkEvent to one
 * SinkRecord with a JSON-serialized payload. close stops and closes the delegate. The delegate
 * field holds all state between calls, so deliver needs a successful initialize first, and a
 * second initialize shuts down the existing delegate.
 */
package com.cydato.pulse.bridge.connector.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.analytics.PostHogSinkConnector;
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

/** SinkConnector bridge for PostHog ({@link PostHogSinkConnector}) — forwards each SinkEvent to the delegate as a SinkRecord. */
public final class PostHogSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(PostHogSinkBridge.class);
    /**
     * Shared by all instances and never reconfigured, so Jackson permits serializing through it on
     * several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returned by connectorType as this sink's identifier.
     */
    public static final String TYPE = "posthog";

    /**
     * Set by a successful initialize, cleared by close; deliver throws while it is null.
     */
    private PostHogSinkConnector delegate;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "PostHog"; }

    @Override
    public List<ConnectorField> configFields() {
        // Creates a new unmodifiable list per call; number defaults are held as text, such as "4"
        // retries.
        return List.of(
            ConnectorField.secret("posthog.api.key", "Project API key", "phc_…"),
            ConnectorField.optionalText("posthog.endpoint", "Endpoint",
                            "https://app.posthog.com/batch/")
                    .withDefault("https://app.posthog.com/batch/")
                    .withHelp("Use https://eu.posthog.com/batch/ for the EU cloud or your self-hosted URL"),
            ConnectorField.optionalText("posthog.event.name", "Event name", "pulse_event")
                    .withDefault("pulse_event"),
            ConnectorField.optionalText("posthog.distinct.id.field", "Distinct ID field", "customer_id")
                    .withHelp("Event field used as distinct_id; falls back to record key, then 'anonymous'"),
            ConnectorField.number("posthog.batch.max", "Batch size", "100", null),
            ConnectorField.number("posthog.retry.max", "Max retries", "4", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Shuts down a previous delegate first, so a failed rebuild leaves the bridge without one.
        closeDelegateQuietly();
        // A fresh UUID per call keeps each delegate's id distinct.
        ConnectorConfig connectCfg = new ConnectorConfig("posthog-sink-" + UUID.randomUUID(), config);
        PostHogSinkConnector d = new PostHogSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Set only after start returns, so setup failures leave deliver seeing null.
            this.delegate = d;
        } catch (RuntimeException ex) {
            // Ignores close errors so the setup RuntimeException is what propagates.
            try { d.close(); } catch (Exception ignored) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("PostHogSinkBridge: deliver() called before initialize()");
        }
        // Delivers one event as a one-element batch; exceptions propagate unchanged.
        delegate.put(List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Uses no instance state and can run before initialize.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Jackson writes UTF-8 JSON, so {"n":1} becomes 7 bytes; an unserializable payload throws
        // before the delegate is called. A missing "source_key" header yields a null key, since
        // get returns null.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The key is the event's key from the "source_key" header and the partition 0. The header
        // map is copied rather than shared.
        return new SinkRecord(
                event.topic(), 0, event.headers().get("source_key"), valueBytes, new HashMap<>(event.headers()),
                event.offset(), event.timestamp());
    }

    private void closeDelegateQuietly() {
        // Returns when there is nothing to stop.
        if (delegate == null) return;
        // Separate try blocks let close run after a failed stop; only the exception message is
        // logged.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("PostHogSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("PostHogSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared regardless of failures, so a later deliver throws IllegalStateException instead
        // of reaching a stopped delegate.
        delegate = null;
    }
}
