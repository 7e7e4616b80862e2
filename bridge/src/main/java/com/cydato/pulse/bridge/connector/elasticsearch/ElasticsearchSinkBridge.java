/*
 * Adapts the Pulse sink interface to an Elasticsearch sink connector, passing the user's flat
 * config map untouched to the delegate. Index naming, authentication, TLS, bulk size and retries
 * are all read by the delegate, not here. The lifecycle is initialize, then any number of deliver
 * calls, then close. Calling initialize again tears down the running delegate before building a
 * new one. Each delivered event becomes a single record with a JSON body.
 */
package com.cydato.pulse.bridge.connector.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.elasticsearch.ElasticsearchSinkConnector;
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
 * Elasticsearch sink. Indexes Pulse events into a cluster using a
 * date-templated index name such as {@code streamflow-events-{yyyy.MM.dd}}.
 *
 * <b>Cluster auth modes:</b>
 * <ul>
 *   <li>{@code NONE} — no auth.</li>
 *   <li>{@code BASIC} — {@code username}/{@code password} basic auth.</li>
 *   <li>{@code API_KEY} — API key (Elastic Cloud).</li>
 *   <li>{@code AWS_IAM} — AWS IAM (OpenSearch Service).</li>
 * </ul>
 */
public final class ElasticsearchSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchSinkBridge.class);
    /**
     * Shared by every toSinkRecord call. Jackson supports reusing one configured ObjectMapper
     * across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "elasticsearch";

    /**
     * Set only when initialize finishes without throwing, and cleared by closeDelegateQuietly.
     * deliver treats null as not initialised.
     */
    private ElasticsearchSinkConnector delegate;
    /**
     * A new value such as "elasticsearch-sink-" plus a random UUID on every initialize, used as
     * the ConnectorConfig id.
     */
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Elasticsearch Index"; }

    @Override
    public List<ConnectorField> configFields() {
        // The credential fields are optional because each matters only under one auth mode. No
        // field here supplies anything for NONE or AWS_IAM.
        return List.of(
            ConnectorField.text("elasticsearch.url", "Cluster URL",
                "http://localhost:9200"),
            ConnectorField.text("elasticsearch.index", "Index template",
                "streamflow-events-{yyyy.MM.dd}")
                .withHelp("Supports time-based names with the same placeholders as Elasticsearch ILM"),

            // Auth mode + the credentials that match it.
            ConnectorField.select("elasticsearch.auth.mode", "Auth mode", "NONE",
                List.of(
                    new ConnectorField.Option("NONE",     "None"),
                    new ConnectorField.Option("BASIC",    "Basic (user + password)"),
                    new ConnectorField.Option("API_KEY",  "API key (Elastic Cloud)"),
                    new ConnectorField.Option("AWS_IAM",  "AWS IAM (OpenSearch Service)")), null),
            ConnectorField.secret("elasticsearch.api.key", "API key",
                "(required when auth = API_KEY)").asOptional(),
            // BASIC branch
            ConnectorField.optionalText("elasticsearch.username", "Username",
                "(required when auth = BASIC)"),
            ConnectorField.secret("elasticsearch.password", "Password",
                "(required when auth = BASIC)").asOptional(),

            ConnectorField.toggle("elasticsearch.tls.enabled", "Enable TLS", false,
                "Verify the cluster certificate"),

            ConnectorField.number("batch.size", "Batch size", "100", "Bulk request size"),
            ConnectorField.number("max.retries", "Max retries", "3", null));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Closing first keeps at most one live delegate per bridge. It also means a failed
        // re-initialisation leaves the bridge with none, not the old one.
        closeDelegateQuietly();

        connectorId = TYPE + "-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);

        ElasticsearchSinkConnector d = new ElasticsearchSinkConnector();
        // Order matters: start follows initialize, and the field is written last so a throwing
        // step never publishes the connector.
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("ElasticsearchSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // Closes the partly built connector on a RuntimeException and rethrows it unchanged.
            // Any error from close is discarded so it cannot mask the cause.
            try { d.close(); } catch (Exception ignored) { /* swallow */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "ElasticsearchSinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Exactly one record per put call. Any bulk grouping by batch.size is up to the delegate.
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * Converts one event: Jackson turns the payload into the value bytes, and a payload it cannot
     * write makes deliver throw. The headers are copied into a fresh HashMap. Topic, offset and
     * timestamp carry over, with partition 0 and no key.
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(), 0, null, valueBytes, headers,
                event.offset(), event.timestamp());
    }

    /**
     * Safe to call repeatedly, including from initialize and close. Stop runs before close, each
     * failure is only logged, and the field is nulled whatever happened.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); } catch (Exception e) {
            log.warn("ElasticsearchSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("ElasticsearchSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
