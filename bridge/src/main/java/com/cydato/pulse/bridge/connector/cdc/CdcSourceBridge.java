/*
 * Polls database tables for row changes through a JDBC polling CDC engine and publishes each
 * change as JSON through the source context. initialize() turns config values into strings, builds
 * the engine config, seeds an INITIAL cursor per table and starts the engine. start() then runs
 * runPollLoop on a virtual thread, visiting tables in turn and advancing a table's cursor only
 * after all its events are published. stop() clears the started flag and waits up to five seconds;
 * the engine is closed by close() or, if the thread outlives that wait, by the loop itself on
 * exit. Cursors are held only in memory.
 */
package com.cydato.pulse.bridge.connector.cdc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.cdc.CdcConnectorConfig;
import com.cydato.connect.cdc.CdcCursor;
import com.cydato.connect.cdc.CdcEngine;
import com.cydato.connect.cdc.CdcEngineException;
import com.cydato.connect.cdc.ChangeEvent;
import com.cydato.connect.cdc.JdbcPollingCdcEngine;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge adapter: wraps {@link CdcEngine} as a Pulse {@link SourceConnector}.
 *
 * <p>This adapter runs its own poll loop on a virtual thread. The loop
 * polls every configured table in turn, publishes each event through
 * {@link SourceContext#publish}, and keeps the new {@link CdcCursor} in
 * memory after each successful poll.
 */
public final class CdcSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(CdcSourceBridge.class);

    public static final String TYPE = "cdc";

    /** Delay after an iteration that found no new events (avoids tight busy-loops). */
    private static final long IDLE_BACKOFF_MS = 250L;

    /**
     * Writes Instant, Timestamp and LocalDateTime values as ISO-8601 strings.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    private SourceContext ctx;
    private CdcConnectorConfig connectCfg;
    private CdcEngine engine;
    /** Per-table cursor — seeded with {@link CdcCursor#INITIAL} in initialize(). */
    private final Map<String, CdcCursor> cursors = new ConcurrentHashMap<>();

    /**
     * True from start() until stop() or a terminal engine error; the loop rechecks it between
     * tables and between publish retries.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * One-way flag: once set, the loop exits and the engine is closed by whichever of close() or
     * the loop runs last.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Read by stop() and close() on caller threads and cleared by the poll thread on exit, hence
     * volatile.
     */
    private volatile Thread pollThread;

    @Override public String connectorType() { return TYPE; }
    @Override public String displayName() { return "Change Data Capture (Postgres / MySQL)"; }

    @Override
    public List<ConnectorField> configFields() {
        // initialize() passes every non-null value to CdcConnectorConfig.from as a string.
        return List.of(
                ConnectorField.text("cdc.connector.name", "Connector name", "cdc-orders"),
                ConnectorField.select("cdc.database.type", "Database type", "postgresql",
                        List.of(
                                new ConnectorField.Option("postgresql", "PostgreSQL"),
                                new ConnectorField.Option("mysql", "MySQL"),
                                new ConnectorField.Option("h2", "H2 (testing)")),
                        null),
                ConnectorField.optionalText("cdc.database.hostname", "Hostname", "localhost")
                        .withDefault("localhost"),
                ConnectorField.number("cdc.database.port", "Port", "5432", "Postgres=5432, MySQL=3306"),
                ConnectorField.text("cdc.database.name", "Database", "orders_db"),
                ConnectorField.optionalText("cdc.database.user", "Username", "(DB user)"),
                ConnectorField.secret("cdc.database.password", "Password", "(DB password — or CDC_DB_PASSWORD env)")
                        .asOptional(),
                ConnectorField.text("cdc.tables", "Tables",
                                "public.orders,public.customers")
                        .withHelp("Comma-separated schema.table list"),
                ConnectorField.select("cdc.mode", "Mode", "timestamp",
                        List.of(
                                new ConnectorField.Option("incrementing", "Incrementing (monotonic id)"),
                                new ConnectorField.Option("timestamp", "Timestamp column"),
                                new ConnectorField.Option("hybrid", "Hybrid timestamp + id")),
                        null),
                ConnectorField.toggle("cdc.snapshot.enabled", "Initial snapshot", true,
                        "Full-table scan on first start before tailing changes"),
                ConnectorField.number("cdc.poll.interval.ms", "Poll interval (ms)", "1000", null)
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        // Re-initialising closes any engine from an earlier initialize().
        closeEngineQuietly();

        Map<String, String> props = new HashMap<>();
        // Null values are dropped and the rest converted with toString, e.g. an Integer 5432
        // becomes "5432".
        config.forEach((k, v) -> { if (v != null) props.put(k, v.toString()); });
        this.connectCfg = CdcConnectorConfig.from(props);

        // Seed the cursor for every declared table.
        for (String table : connectCfg.tables()) {
            // put overwrites, so a repeat initialize() resets each declared table to INITIAL.
            cursors.put(table, CdcCursor.INITIAL);
        }

        JdbcPollingCdcEngine d = new JdbcPollingCdcEngine(connectCfg);
        try {
            d.start();
            // Set only after start() succeeds, so start() can detect a failed or missing
            // initialize() by a null engine.
            this.engine = d;
            log.info("CdcSourceBridge initialised (tables={}, outputTopic={})",
                    connectCfg.tables(), ctx.outputTopic());
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { }
            throw ex;
        }
    }

    @Override
    public void start() {
        // The compare-and-set makes a second start() a no-op while already running.
        if (!started.compareAndSet(false, true)) return;
        if (engine == null) {
            // Reset the flag so start() can succeed once initialize() has succeeded.
            started.set(false);
            throw new IllegalStateException("CdcSourceBridge: start() called before initialize()");
        }
        pollThread = Thread.ofVirtual()
                .name("cdc-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("CdcSourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        // If the loop already cleared started after a terminal error, stop() returns here without
        // joining or logging.
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            // The join is bounded at 5 s; if it times out the thread keeps running until it next
            // checks the flags. An interrupt is re-asserted on the caller.
            try { pt.join(5_000L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        log.info("CdcSourceBridge stopped (mountId={})", ctx.mountId());
    }

    @Override
    public void close() {
        // Only the first close() proceeds; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return;
        stop();
        // Pairs with the loop's exit block under the same lock: either the loop has already
        // cleared pollThread and close() closes the engine here, or the loop has not reached that
        // block and will see closed set and close it. If start() never ran, pollThread is null and
        // the engine is closed here.
        synchronized (this) {
            // If the join in stop() timed out, the poll loop is still running and closes the
            // engine itself when it exits.
            if (pollThread == null) {
                closeEngineQuietly();
            }
        }
    }

    // ── Poll loop ──────────────────────────────────────────────────────

    private void runPollLoop() {
        // The label lets a stop during publish retries, or a terminal error, leave both nested
        // loops at once.
        loop:
        while (started.get() && !closed.get()) {
            // Counts events published across all tables in this pass; zero triggers the idle sleep
            // below.
            int totalThisIteration = 0;
            for (String table : connectCfg.tables()) {
                // Rechecked per table so a stop does not wait for a whole pass.
                if (closed.get() || !started.get()) break;
                try {
                    CdcCursor cur = cursors.getOrDefault(table, CdcCursor.INITIAL);
                    // Polls one chunk for this table starting at its current cursor.
                    CdcEngine.PollResult result = engine.pollOnce(table, cur, connectCfg.chunkSize());
                    for (ChangeEvent change : result.events()) {
                        // A failed publish is retried until it succeeds. On stop or close the loop
                        // ends here and the cursor stays put, so those events are polled again.
                        while (!publishOne(change)) {
                            if (closed.get() || !started.get()) break loop;
                            // An interrupt here lands in the generic catch below, which logs it
                            // and moves to the next table without advancing this table's cursor.
                            Thread.sleep(IDLE_BACKOFF_MS);
                        }
                        totalThisIteration++;
                    }
                    // The cursor advances only after every event in the result has been published.
                    cursors.put(table, result.newCursor());
                } catch (CdcEngineException ex) {
                    // A terminal error clears started and ends the loop for every table; the
                    // engine is closed on exit only if close() was also called.
                    if (ex.isTerminal()) {
                        log.error("CdcSourceBridge terminal error on table {}: {}", table, ex.getMessage(), ex);
                        started.set(false);
                        break loop;
                    }
                    // Transient errors leave the cursor unchanged, so the same table is polled
                    // from the same point on the next pass.
                    log.warn("CdcSourceBridge transient error on table {}: {}", table, ex.getMessage());
                } catch (Exception ex) {
                    log.warn("CdcSourceBridge unexpected error on table {}: {}", table, ex.getMessage(), ex);
                }
            }
            // Sleeps only when the whole pass published nothing: with three empty tables the loop
            // pauses 250 ms, but one event in any table starts the next pass at once.
            if (totalThisIteration == 0) {
                // Nothing new — yield briefly so we don't burn CPU on idle tables.
                try { Thread.sleep(IDLE_BACKOFF_MS); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
        synchronized (this) {
            // Cleared only if it still refers to this thread, so close() can see the loop has
            // finished.
            if (pollThread == Thread.currentThread()) {
                pollThread = null;
            }
            if (closed.get()) {
                // Here close() has already run and skipped the engine because pollThread was still
                // set, so the loop closes it.
                closeEngineQuietly();
            }
        }
    }

    /**
     * Translates one {@link ChangeEvent} into a JSON event payload and
     * publishes it through the {@link SourceContext}. The message key is
     * derived from the row's primary-key values where available.
     * Returns false, after logging, when the event could not be published.
     */
    private boolean publishOne(ChangeEvent change) {
        try {
            // Any exception from serialising, key derivation or publish returns false, making the
            // caller retry the same event.
            String json = MAPPER.writeValueAsString(buildEventMap(change));
            String publishKey = deriveKey(change);
            ctx.publish(publishKey, json);
            return true;
        } catch (Exception ex) {
            log.warn("CdcSourceBridge: failed to serialise/publish event (table={}): {}",
                    change.qualifiedTable(), ex.getMessage());
            return false;
        }
    }

    /**
     * The LinkedHashMap keeps field order op, table, before, after, key, ts; null parts are
     * omitted, e.g. a null before yields only op, table, after, key and ts.
     */
    static Map<String, Object> buildEventMap(ChangeEvent c) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("op", c.operation().name());
        event.put("table", c.qualifiedTable());
        if (c.before() != null) event.put("before", c.before());
        if (c.after() != null) event.put("after", c.after());
        if (c.key() != null) event.put("key", c.key());
        event.put("ts", c.timestampMs());
        return event;
    }

    /**
     * Derives a publish key from a change event. Order:
     * {@code key} (PK map) → {@code after} hash → the qualified table name.
     */
    static String deriveKey(ChangeEvent c) {
        // Column names are dropped and values joined with '|' in the map's iteration order, e.g.
        // key {id=42, region=eu} on public.orders gives "public.orders#42|eu".
        Map<String, Object> pk = c.key();
        if (pk != null && !pk.isEmpty()) {
            StringBuilder sb = new StringBuilder(c.qualifiedTable()).append("#");
            boolean first = true;
            for (Map.Entry<String, Object> e : pk.entrySet()) {
                if (!first) sb.append('|');
                sb.append(e.getValue());
                first = false;
            }
            return sb.toString();
        }
        Map<String, Object> after = c.after();
        if (after != null && !after.isEmpty()) {
            // Falls back to a hex hash of the row's toString; toHexString treats the hash as
            // unsigned, so a negative hash gives eight hex digits.
            return c.qualifiedTable() + "#" + Integer.toHexString(after.toString().hashCode());
        }
        // With neither key nor after values, every such event for the table shares one key.
        return c.qualifiedTable();
    }

    /**
     * Clearing engine makes repeated calls no-ops, which matters because both close() and the poll
     * loop may call this.
     */
    private void closeEngineQuietly() {
        if (engine == null) return;
        try {
            engine.close();
        } catch (Exception e) {
            log.warn("CdcSourceBridge: error closing engine: {}", e.getMessage());
        }
        engine = null;
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
        mod.addSerializer(Instant.class, new JsonSerializer<Instant>() {
            @Override public void serialize(Instant v, JsonGenerator g,
                                            SerializerProvider s)
                    throws IOException {
                g.writeString(v.toString());
            }
        });
        mod.addSerializer(Timestamp.class, new JsonSerializer<Timestamp>() {
            @Override public void serialize(Timestamp v, JsonGenerator g,
                                            SerializerProvider s)
                    throws IOException {
                // Converted through toInstant so it is written as an ISO UTC instant string rather
                // than Jackson's default numeric millis.
                g.writeString(v.toInstant().toString());
            }
        });
        mod.addSerializer(LocalDateTime.class, new JsonSerializer<LocalDateTime>() {
            @Override public void serialize(LocalDateTime v, JsonGenerator g,
                                            SerializerProvider s)
                    throws IOException {
                // Written as an ISO local date-time with no zone or offset.
                g.writeString(v.toString());
            }
        });
        m.registerModule(mod);
        return m;
    }
}
