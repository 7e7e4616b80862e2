/*
 * Exposes the Salesforce connector through the Pulse sink interface. initialize creates a delegate
 * from the supplied config and starts it, deliver forwards each event as a one-record list, and
 * close stops and discards the delegate. The delegate field is shared by these calls and is
 * non-null only after a successful initialize. deliver refuses to run otherwise.
 */
package com.cydato.pulse.bridge.connector.crm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.crm.SalesforceSinkConnector;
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
 * Pulse {@link SinkConnector} that delivers events into Salesforce,
 * delegating to {@link SalesforceSinkConnector}.
 *
 * <p>Authentication: set {@code salesforce.refresh.token} for the refresh-token
 * grant, or {@code salesforce.username} + {@code salesforce.password} for the
 * password grant.
 */
public final class SalesforceSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(SalesforceSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "salesforce";

    /**
     * Holds the started connector. It stays null until initialize completes both steps and returns
     * to null on close.
     */
    private SalesforceSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Salesforce"; }

    @Override
    public List<ConnectorField> configFields() {
        // The login URL defaults to the production host. Batch size is capped at 200 by its help
        // text, which refers to records per Collections request. The API version and sObject
        // default to "v60.0" and "Lead".
        return List.of(
                ConnectorField.optionalText("salesforce.login.url", "Login URL",
                                "https://login.salesforce.com")
                        .withDefault("https://login.salesforce.com")
                        .withHelp("Use https://test.salesforce.com for sandboxes"),
                ConnectorField.text("salesforce.client.id", "Client ID (consumer key)", "3MVG9…"),
                ConnectorField.secret("salesforce.client.secret", "Client secret", "…"),
                ConnectorField.optionalText("salesforce.username", "Username (password grant)",
                        "user@org.com"),
                ConnectorField.secret("salesforce.password", "Password+token (password grant)", ""),
                ConnectorField.secret("salesforce.refresh.token",
                        "Refresh token (refresh grant)", ""),
                ConnectorField.optionalText("salesforce.object", "sObject type", "Lead")
                        .withDefault("Lead"),
                ConnectorField.optionalText("salesforce.api.version", "API version", "v60.0")
                        .withDefault("v60.0"),
                ConnectorField.number("salesforce.batch.max", "Batch size", "200",
                        "Records per Collections request (max 200)"),
                ConnectorField.number("salesforce.retry.max", "Max retries", "4",
                        "Transient (429 / 5xx) retries with exponential backoff"));
    }

    @Override
    public void initialize(final Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // An earlier delegate is shut down before the new one is built. If the new one fails, no
        // delegate remains.
        closeDelegateQuietly();
        // Each initialize produces a new id like "salesforce-sink-" plus a random UUID, used to
        // build the delegate's config and in the log line.
        connectorId = "salesforce-sink-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final SalesforceSinkConnector connector = new SalesforceSinkConnector();
        try {
            connector.initialize(connectCfg);
            connector.start();
            delegate = connector;
            log.info("SalesforceSinkBridge initialised (connectorId={})", connectorId);
        } catch (final RuntimeException ex) {
            // Only runtime exceptions from initialize or start are caught. The unstarted connector
            // is closed quietly and the same exception is thrown on, so the field stays null.
            try { connector.close(); } catch (final Exception ignored) { /* best effort */ }
            throw ex;
        }
    }

    @Override
    public void deliver(final SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("SalesforceSinkBridge: deliver() called before initialize()");
        }
        // Sends exactly one record per call; the bridge keeps no buffer, so grouping into batches
        // can only happen in the delegate.
        delegate.put(java.util.List.of(toSinkRecord(event)));
    }

    @Override
    public void close() { closeDelegateQuietly(); }

    /**
     * Convert a {@link SinkEvent} to a Pulse {@link SinkRecord}.
     * The JSON-serialised payload is the record value; the event headers are copied over.
     */
    static SinkRecord toSinkRecord(final SinkEvent event) throws Exception {
        // Jackson writes UTF-8 JSON; a payload map {"LastName":"Doe"} becomes the bytes of that
        // text. Failures here propagate through deliver.
        final byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // A separate map, so the record's headers are not tied to the event's.
        final Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(),
                0,                      // partition
                null,                   // no key
                valueBytes,             // payload serialised as JSON
                headers,
                event.offset(),
                event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        // Stop failures are logged by message and do not prevent close from running.
        try { delegate.stop(); } catch (final Exception e) {
            log.warn("SalesforceSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (final Exception e) {
            log.warn("SalesforceSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even after errors, so later close or initialize calls skip this delegate.
        delegate = null;
    }
}
