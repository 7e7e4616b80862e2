package com.cydato.pulse.bridge.connector.databricks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.databricks.DatabricksSinkConnector;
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
 * Databricks sink. Forwards Pulse events to a {@link DatabricksSinkConnector}
 * which writes them using one of three write modes:
 *
 * <ul>
 *   <li>{@code COPY} (default) — staged JSON-lines with {@code COPY INTO}.</li>
 *   <li>{@code MERGE} — upsert by key.</li>
 *   <li>{@code INSERT} — batched {@code INSERT} statements.</li>
 * </ul>
 *
 * <b>Auth modes:</b> {@code PAT} (personal access token), {@code
 * USER_PASSWORD} (legacy), or {@code OAUTH_M2M} (client_id + client_secret).
 */
public final class DatabricksSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(DatabricksSinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String TYPE = "databricks";

    private DatabricksSinkConnector delegate;
    /** Per-initialisation id used as the {@code ConnectorConfig} connector id. */
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Databricks Insert"; }

    @Override
    public List<ConnectorField> configFields() {
        // The credential fields are all optional because which ones are needed depends on
        // databricks.auth.mode. The map is forwarded unchanged, with no cross-field check here.
        return List.of(
            // ── Connection target + where to write ──
            ConnectorField.text("databricks.host", "Workspace host",
                "my-ws.cloud.databricks.com")
                .withHelp("Just the hostname, no scheme — e.g. abc123.cloud.databricks.com"),
            ConnectorField.text("databricks.http.path", "HTTP path",
                "/sql/1.0/warehouses/abc123def456")
                .withHelp("Warehouse: /sql/1.0/warehouses/<id> — Cluster: /sql/protocolv1/o/<wsid>/<cluster>"),
            ConnectorField.optionalText("databricks.catalog", "Catalog", "main")
                .withDefault("main"),
            ConnectorField.optionalText("databricks.schema", "Schema", "default")
                .withDefault("default"),
            ConnectorField.optionalText("databricks.table", "Table", "streamflow_events")
                .withDefault("streamflow_events"),

            // ── Auth mode + the credentials that match it ──
            ConnectorField.select("databricks.auth.mode", "Auth mode", "OAUTH_M2M",
                List.of(
                    new ConnectorField.Option("OAUTH_M2M",     "OAuth M2M (recommended)"),
                    new ConnectorField.Option("PAT",           "Personal access token"),
                    new ConnectorField.Option("USER_PASSWORD", "User + password (legacy)")), null),
            // OAuth M2M branch — required when auth=OAUTH_M2M, optional otherwise.
            ConnectorField.optionalText("databricks.oauth.client.id", "OAuth client ID",
                "(required when auth = OAUTH_M2M)"),
            ConnectorField.secret("databricks.oauth.client.secret", "OAuth client secret",
                "(required when auth = OAUTH_M2M)").asOptional(),
            // PAT branch
            ConnectorField.secret("databricks.token", "Personal access token", "dapi…")
                .asOptional()
                .withHelp("Required when auth mode = PAT"),
            // USER_PASSWORD branch (legacy)
            ConnectorField.optionalText("databricks.user", "User (legacy)",
                "(required when auth = USER_PASSWORD)"),
            ConnectorField.secret("databricks.password", "Password (legacy)",
                "(required when auth = USER_PASSWORD)").asOptional(),

            // ── Mode-specific ──
            ConnectorField.select("databricks.write.mode", "Write mode", "COPY",
                List.of(
                    new ConnectorField.Option("COPY",   "COPY INTO (staged JSONL — high throughput)"),
                    new ConnectorField.Option("MERGE",  "MERGE (upsert by key)"),
                    new ConnectorField.Option("INSERT", "INSERT batch (simpler, lower throughput)")), null));
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Releases any delegate from an earlier initialize() so re-initialising does not leak it.
        // If the new start then fails, the bridge is left uninitialised rather than falling back
        // to the old delegate.
        closeDelegateQuietly();

        // A fresh id on every call, e.g. "databricks-sink-" plus a random UUID, so each delegate
        // gets its own id.
        connectorId = TYPE + "-sink-" + UUID.randomUUID();

        // Forward the bridge-supplied flat config straight through.
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);

        DatabricksSinkConnector d = new DatabricksSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // Assigned only after start() succeeds, so a failed start leaves delegate null and
            // deliver() rejects calls.
            this.delegate = d;
            log.info("DatabricksSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // A close failure is dropped so the original init exception is the one rethrown. Only
            // RuntimeException is caught; an Error skips this cleanup.
            try { d.close(); } catch (Exception ignored) { /* swallow close failure on init failure */ }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "DatabricksSinkBridge: deliver() called before initialize()");
        }

        SinkRecord record = toSinkRecord(event);
        // Each event goes to the delegate as its own one-element batch; this bridge does no
        // batching.
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    // ── helpers ───────────────────────────────────────────────────────

    /** Maps a Pulse event to a {@link SinkRecord} whose value is the JSON-encoded payload. */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // A serialization failure propagates out of deliver() as a checked exception.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Mutable copy of the event headers.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Every record gets partition 0 and a null key. Topic, offset and timestamp pass through
        // from the event.
        return new SinkRecord(
                event.topic(),
                /* partition */ 0,
                /* key       */ null,
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try {
            // stop() and close() are guarded separately so a failing stop still lets close run.
            // Only the message is logged, not the stack trace.
            delegate.stop();
        } catch (Exception e) {
            log.warn("DatabricksSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("DatabricksSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even when both calls failed, so later calls return at once and repeated close()
        // is harmless.
        delegate = null;
    }
}
