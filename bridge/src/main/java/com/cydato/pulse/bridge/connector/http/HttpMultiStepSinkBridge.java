/*
 * Adapts the host pipeline's sink interface to a multi-step HTTP sink connector. initialize
 * normalises the config map, then builds and starts a delegate. deliver hands each event to that
 * delegate as a single record and flushes it at once. normaliseConfig keeps only prefixed keys
 * plus three short aliases, turns a JSON steps string into a list, and rejects a missing or empty
 * list. The delegate field is the only state shared between calls: initialize must run before
 * deliver, and both initialize and close tear down any earlier delegate first.
 */
package com.cydato.pulse.bridge.connector.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpMultiStepSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse-side {@link SinkConnector} implementation backed by
 * {@code streamflow-connect}'s {@link HttpMultiStepSinkConnector}.
 *
 * <p>Works like {@link HttpSinkBridge}: each delivered event is mapped to a
 * streamflow-connect {@link SinkRecord} and handed to the delegate, which
 * runs the configured steps in order.</p>
 */
public final class HttpMultiStepSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpMultiStepSinkBridge.class);
    /**
     * Plain Jackson mapper shared by all instances; it turns each event payload into the record
     * value, so a String payload "hi" becomes the four bytes of "hi" with its quotes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "http-multistep";

    /**
     * Null before initialize succeeds, after close, and after a failed re-initialise; deliver
     * checks it to reject early calls.
     */
    private HttpMultiStepSinkConnector delegate;
    /**
     * A new random UUID on every initialize, so each re-initialise gives the delegate a fresh id.
     */
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "HTTP Multi-Step (register → upload → create)"; }

    @Override
    public List<ConnectorField> configFields() {
        // These entries only describe the form; normaliseConfig keeps just keys under the
        // http.multistep. prefix, so any other key is dropped unless it is one of the three
        // aliases.
        return List.of(
                ConnectorField.text("http.multistep.steps",
                        "Steps (JSON list)",
                        "[{\"name\":\"register\",\"method\":\"POST\",\"url\":\"…\",\"capture\":{\"uploadUrl\":\"value.uploadUrl\"}}, …]")
                        .withHelp("Ordered list of dependent HTTP calls; ${...} templates read the event payload and captured vars"),
                ConnectorField.select("http.multistep.auth.type",
                        "Auth type",
                        "none",
                        List.of(
                                new ConnectorField.Option("none",    "None"),
                                new ConnectorField.Option("BEARER",  "Bearer token"),
                                new ConnectorField.Option("BASIC",   "Basic (user + password)"),
                                new ConnectorField.Option("API_KEY", "API key (header)")
                        ),
                        "Applied to every step"),
                ConnectorField.secret("http.multistep.auth.token", "Bearer token", "(when auth = BEARER)").asOptional(),
                ConnectorField.number("http.multistep.timeout.ms", "Per-step timeout (ms)",
                        "10000", null),
                ConnectorField.number("http.multistep.max.retries", "Max retries per step",
                        "3", "Retries on 5xx / 429 / transport error"),
                ConnectorField.optionalText("http.multistep.idempotency.key",
                        "Idempotency key (template)", "${postId}")
                        .withHelp("When set, the connector checkpoints after each step and resumes mid-sequence on redelivery instead of replaying completed steps")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Releases a delegate left by an earlier initialize; if building the new one then fails,
        // delegate stays null instead of pointing at the closed old one.
        closeDelegateQuietly();
        // Runs before any delegate exists, so a bad steps value throws IllegalArgumentException
        // with nothing to clean up.
        Map<String, Object> normalised = normaliseConfig(config);
        this.connectorId = "http-multistep-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);

        HttpMultiStepSinkConnector d = new HttpMultiStepSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Assigned only after start succeeds, so deliver never sees a half-started connector.
            this.delegate = d;
            Object steps = normalised.get("http.multistep.steps");
            // normaliseConfig has already made steps a non-empty List, so n is its size and at
            // least 1.
            int n = steps instanceof List<?> l ? l.size() : 0;
            log.info("HttpMultiStepSinkBridge initialised (connectorId={}, steps={})", connectorId, n);
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* swallow */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("HttpMultiStepSinkBridge: deliver() before initialize()");
        }
        // Each event is its own one-record batch, flushed immediately, so it is handed off before
        // deliver returns; an exception from put or flush reaches the caller.
        delegate.put(List.of(toSinkRecord(event)));
        delegate.flush(Map.of());
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Copied into a new HashMap so the record holds its own map rather than the event's.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is fixed at 0 and the key is null; topic, offset and timestamp pass through
        // unchanged.
        return new SinkRecord(event.topic(), 0, null, valueBytes, headers, event.offset(), event.timestamp());
    }

    /**
     * Builds a new insertion-ordered map and never modifies the input. For example, {"steps":
     * "[{\"name\":\"a\"}]", "authType": "BEARER", "other": 1} becomes {"http.multistep.steps":
     * [{name=a}], "http.multistep.auth.type": "BEARER"}, and "other" is dropped.
     */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().startsWith("http.multistep.")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        // Short aliases for the prefixed keys
        if (!out.containsKey("http.multistep.steps") && in.get("steps") != null) {
            out.put("http.multistep.steps", in.get("steps"));
        }
        if (!out.containsKey("http.multistep.auth.type") && in.get("authType") != null) {
            out.put("http.multistep.auth.type", in.get("authType"));
        }
        if (!out.containsKey("http.multistep.auth.token") && in.get("authToken") != null) {
            out.put("http.multistep.auth.token", in.get("authToken"));
        }
        // Required: steps
        Object steps = out.get("http.multistep.steps");
        // A blank string is not parsed and stays a String, so it fails the List check below; any
        // non-blank text that Jackson cannot read as a List is rethrown with the key name.
        if (steps instanceof String s && !s.isBlank()) {
            try {
                steps = MAPPER.readValue(s, List.class);
            } catch (Exception ex) {
                throw new IllegalArgumentException(
                        "HTTP multi-step sink: 'http.multistep.steps' is not a valid JSON list", ex);
            }
            // The parsed List replaces the text, so the delegate receives a list rather than JSON
            // text.
            out.put("http.multistep.steps", steps);
        }
        // Checked after aliasing, so "steps" alone is enough. Steps must be a non-empty
        // java.util.List, or JSON text that parses into one.
        if (!(steps instanceof List<?> l) || l.isEmpty()) {
            throw new IllegalArgumentException(
                    "HTTP multi-step sink: required 'http.multistep.steps' (or 'steps') is missing or empty");
        }
        return out;
    }

    /**
     * Stops, then closes; each failure is only logged, so one failing step does not skip the
     * other. Nulling the field makes repeat calls no-ops.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); } catch (Exception ex) { log.warn("HttpMultiStepSinkBridge: error stopping delegate: {}", ex.getMessage()); }
        try { delegate.close(); } catch (Exception ex) { log.warn("HttpMultiStepSinkBridge: error closing delegate: {}", ex.getMessage()); }
        delegate = null;
    }
}
