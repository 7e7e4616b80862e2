/*
 * Adapts the PULSE sink contract to a JDBC sink delegate. initialize rewrites the config into
 * jdbc.* keys, checks that a url and a table are present, then builds, initialises and starts one
 * delegate under a fresh random id. Each deliver serialises the event payload to JSON bytes and
 * wraps it, with the event's topic, headers, offset and timestamp, into a single record that is
 * put and flushed through that delegate. The delegate field is the state every method shares:
 * initialize and close release any current one through closeDelegateQuietly, and deliver refuses
 * to run while it is null.
 */
package com.cydato.pulse.bridge.connector.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.jdbc.JdbcSinkConnector;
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
 * PULSE {@link SinkConnector} that wraps {@link JdbcSinkConnector}
 * to write events into a relational DBMS. Consumers call
 * {@link #initialize(Map)} once with DBMS connection parameters, then
 * {@link #deliver(SinkEvent)} per event, and finally {@link #close()}.
 * <p>
 * The bridge owns a single delegate instance created in
 * {@link #initialize(Map)} and reused across all deliveries; each
 * delivery is put and flushed immediately.
 * <p>
 * Not safe for concurrent {@code deliver} calls on a single instance.
 *
 * @see SinkConnector
 * @see JdbcSinkConnector
 */
public final class JdbcSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(JdbcSinkBridge.class);
    /**
     * Plain Jackson mapper shared by all instances; its only use is turning the event payload into
     * JSON bytes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector-type slug. */
    public static final String TYPE = "jdbc";

    /**
     * Null before initialize and after close; set only once a new delegate has initialised and
     * started, so a failed initialize leaves it null.
     */
    private JdbcSinkConnector delegate;
    private String connectorId;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName()   { return "JDBC Insert (Postgres / MySQL / Oracle / SQL Server)"; }

    @Override
    public List<ConnectorField> configFields() {
        // Field keys are the jdbc.* names that normaliseConfig copies through unchanged, so values
        // entered against these fields need no alias translation.
        return List.of(
                ConnectorField.text("jdbc.url", "JDBC URL",
                        "jdbc:postgresql://host:5432/dbname"),
                ConnectorField.optionalText("jdbc.username", "Username",
                        "(DB user)"),
                ConnectorField.secret("jdbc.password", "Password",
                        "(DB password)").asOptional(),
                ConnectorField.text("jdbc.sink.table", "Table",
                        "events"),
                ConnectorField.select("jdbc.sink.insert.mode", "Insert mode",
                        "INSERT",
                        List.of(
                                new ConnectorField.Option("INSERT", "INSERT (append-only)"),
                                new ConnectorField.Option("UPSERT", "UPSERT (insert or update by PK)"),
                                new ConnectorField.Option("UPDATE", "UPDATE (skip rows that don't already exist)")
                        ), null),
                ConnectorField.optionalText("jdbc.sink.pk.fields",
                        "Primary-key fields",
                        "id   OR   tenant_id,event_id")
                        .withHelp("Comma-separated — required for UPSERT and UPDATE modes"),
                ConnectorField.number("jdbc.sink.batch.size", "Batch size", "500", "Rows per executeBatch()")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Re-initialising stops and closes any previous delegate first, so the bridge holds at
        // most one delegate at a time.
        closeDelegateQuietly();

        // A missing or blank url or table throws IllegalArgumentException here, before any
        // delegate exists, so there is nothing to clean up.
        Map<String, Object> normalised = normaliseConfig(config);
        // A new random id on every call, so two initialisations of the same bridge never share a
        // connector id.
        this.connectorId = "jdbc-sink-" + UUID.randomUUID();

        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);
        JdbcSinkConnector d = new JdbcSinkConnector(connectorId);
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("JdbcSinkBridge initialised (connectorId={}, jdbcUrl={}, sinkTable={}, mode={})",
                    connectorId,
                    normalised.get("jdbc.url"),
                    normalised.get("jdbc.sink.table"),
                    normalised.get("jdbc.sink.insert.mode"));
        } catch (RuntimeException ex) {
            // If delegate initialise or start throws, the half-built delegate is closed, any close
            // failure is swallowed, and the original exception is rethrown with the field still
            // null.
            try { d.close(); } catch (Exception ignored) {}
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException("JdbcSinkBridge: deliver() called before initialize()");
        }
        // Jackson serialisation failures propagate out of deliver before the delegate is touched.
        SinkRecord record = toSinkRecord(event);
        // A one-element list per call, so each event gets its own put and flush; exceptions from
        // either reach the caller.
        delegate.put(List.of(record));
        delegate.flush(Map.of());
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Mapping
    // ─────────────────────────────────────────────────────────────────────

    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // Only the payload becomes the record value; topic, headers, offset and timestamp travel
        // as separate record fields.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // Headers are copied into a new mutable HashMap rather than handing the event's own map to
        // the record.
        Map<String, String> headers = new HashMap<>(event.headers());
        // Partition is fixed at 0 and the key is null for every record built here.
        return new SinkRecord(
                event.topic(),
                0,
                null,
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    /**
     * Keeps keys with the {@code jdbc.} prefix and translates the
     * un-prefixed alias names into their {@code jdbc.*} equivalents.
     * Already-prefixed keys win when present.
     */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Every jdbc.-prefixed key is copied first, which is what lets prefixed keys win over the
        // aliases below.
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().startsWith("jdbc.")) out.put(e.getKey(), e.getValue());
        }
        // Aliases whose value is not a String or is blank are skipped exactly as if absent.
        Object url   = in.get("jdbcUrl");
        if (url   instanceof String s && !s.isBlank() && !out.containsKey("jdbc.url"))      out.put("jdbc.url",      s);
        // user is checked before username, so when both are given user wins; for example user=app
        // and username=admin yields jdbc.username=app.
        Object user  = in.get("user");
        if (user  instanceof String u && !u.isBlank() && !out.containsKey("jdbc.username")) out.put("jdbc.username", u);
        Object username = in.get("username");
        if (username instanceof String un && !un.isBlank() && !out.containsKey("jdbc.username")) out.put("jdbc.username", un);
        Object pw    = in.get("password");
        if (pw    instanceof String p && !p.isBlank() && !out.containsKey("jdbc.password")) out.put("jdbc.password", p);
        Object table = in.get("table");
        if (table instanceof String t && !t.isBlank() && !out.containsKey("jdbc.sink.table")) out.put("jdbc.sink.table", t);
        Object mode  = in.get("insertMode");
        if (mode  instanceof String m && !m.isBlank() && !out.containsKey("jdbc.sink.insert.mode")) out.put("jdbc.sink.insert.mode", m);
        Object pk    = in.get("pkFields");
        if (pk    instanceof String pks && !pks.isBlank() && !out.containsKey("jdbc.sink.pk.fields")) out.put("jdbc.sink.pk.fields", pks);
        Object auto  = in.get("autoCreate");
        // Unlike the other aliases autoCreate accepts any non-null type: Boolean.TRUE or a string
        // equal to true ignoring case gives "true", anything else gives "false"; for example
        // "TRUE" gives "true" while "yes" or 1 gives "false".
        if (auto  != null && !out.containsKey("jdbc.sink.auto.create")) {
            out.put("jdbc.sink.auto.create",
                    Boolean.TRUE.equals(auto) || "true".equalsIgnoreCase(auto.toString()) ? "true" : "false");
        }

        // Checks the merged map, so either the prefixed key or its alias satisfies the
        // requirement; a non-String jdbc.url also fails here.
        if (!(out.get("jdbc.url") instanceof String urlStr) || urlStr.isBlank()) {
            throw new IllegalArgumentException("JDBC sink: required config 'jdbcUrl' (or 'jdbc.url') is missing or blank");
        }
        if (!(out.get("jdbc.sink.table") instanceof String tStr) || tStr.isBlank()) {
            throw new IllegalArgumentException("JDBC sink: required config 'table' (or 'jdbc.sink.table') is missing or blank");
        }
        return out;
    }

    private void closeDelegateQuietly() {
        // Returning early when nothing is held lets close run repeatedly or before initialize
        // without error.
        if (delegate == null) return;
        // stop and close are attempted independently with failures only logged, so a failing stop
        // still lets close run, and the field is cleared either way.
        try { delegate.stop(); } catch (Exception e) { log.warn("JdbcSinkBridge: error stopping delegate: {}", e.getMessage()); }
        try { delegate.close(); } catch (Exception e) { log.warn("JdbcSinkBridge: error closing delegate: {}", e.getMessage()); }
        delegate = null;
    }
}
