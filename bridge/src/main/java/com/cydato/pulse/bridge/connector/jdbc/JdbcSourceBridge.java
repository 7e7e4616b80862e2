/*
 * Runs a JDBC source delegate for one mount and forwards its rows to the mount's output topic.
 * initialize rewrites the config, starts a new delegate and seeds its cursor from the OffsetStore;
 * start launches a virtual thread that polls the delegate, publishes each record as a JSON
 * envelope through the SourceContext, then commits the published offsets to the delegate and saves
 * the last one under two store keys. stop ends the loop by clearing the started flag, and close
 * also waits for the thread before releasing the delegate. start throws unless initialize has run.
 */
package com.cydato.pulse.bridge.connector.jdbc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.jdbc.JdbcSourceConnector;
import com.cydato.connect.runtime.OffsetStore;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PULSE {@link SourceConnector} implementation that wraps the
 * {@link JdbcSourceConnector}. Supports BULK / INCREMENTING /
 * TIMESTAMP / TIMESTAMP_INCREMENTING query modes; one PULSE mount maps to
 * one delegate connector instance.
 *
 * <p>Records polled from the delegate are published through
 * {@link SourceContext#publish(String, String)} as JSON envelopes. After
 * each published batch the delegate cursor is committed and the last
 * offset is persisted in the {@link OffsetStore}, from which it is
 * restored on the next {@link #initialize(SourceContext, Map)}.
 *
 * @see JdbcSourceConnector
 * @see OffsetStore
 */
public final class JdbcSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(JdbcSourceBridge.class);

    /** Connector-type slug. */
    public static final String TYPE = "jdbc-source";

    /**
     * Passed to every delegate poll as its wait limit.
     */
    private static final Duration POLL_TIMEOUT       = Duration.ofMillis(5_000);
    /** Throttle loop when the delegate returns an empty batch or fails. */
    private static final long   IDLE_BACKOFF_MS = 100L;

    /**
     * Built once and shared by every instance; buildMapper adds the byte[] handling.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    /**
     * Set by initialize and read by the poll thread for the mount id and for publishing.
     */
    private SourceContext        ctx;
    private JdbcSourceConnector  delegate;
    private String               connectorId;
    private OffsetStore          offsetStore;

    /**
     * started gates both start and the poll loop and goes back to false on stop; closed only ever
     * moves from false to true, so close performs its shutdown at most once.
     */
    private final AtomicBoolean  started = new AtomicBoolean(false);
    private final AtomicBoolean  closed  = new AtomicBoolean(false);

    /** Background task that drives poll/commit/publish. */
    private volatile Thread      pollThread;

    public JdbcSourceBridge() {
        // Defaults to a PulseStoreOffsetStore; the other constructor accepts any non-null
        // OffsetStore.
        this(new PulseStoreOffsetStore());
    }

    /** Allows {@link OffsetStore} injection. */
    public JdbcSourceBridge(OffsetStore offsetStore) {
        this.offsetStore = Objects.requireNonNull(offsetStore, "offsetStore");
    }

    @Override public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "JDBC Source (Postgres / MySQL / Oracle)"; }

    @Override
    public List<ConnectorField> configFields() {
        // Keys mirror the jdbc.* names that normaliseConfig copies through, so form values need no
        // alias translation; the custom query is a non-required TEXTAREA field.
        return List.of(
                ConnectorField.text("jdbc.url", "JDBC URL",
                        "jdbc:postgresql://host:5432/dbname"),
                ConnectorField.optionalText("jdbc.username", "Username",
                        "(DB user)"),
                // Optional because some JDBC connections legitimately leave the password blank.
                ConnectorField.secret("jdbc.password", "Password",
                        "(DB password)").asOptional(),
                ConnectorField.text("jdbc.source.table", "Table",
                        "events"),
                new ConnectorField("jdbc.source.query", "Custom query (optional)",
                        ConnectorField.Type.TEXTAREA, false, null,
                        "SELECT id, … FROM events WHERE id > :lastId ORDER BY id",
                        "Override table-based polling. The cursor column reference must appear with the configured placeholder.",
                        List.of()),
                ConnectorField.select("jdbc.source.mode", "Mode", "BULK",
                        List.of(
                                new ConnectorField.Option("BULK",                  "BULK (read once on start)"),
                                new ConnectorField.Option("INCREMENTING",          "INCREMENTING column (monotonic id)"),
                                new ConnectorField.Option("TIMESTAMP",             "TIMESTAMP column"),
                                new ConnectorField.Option("TIMESTAMP_INCREMENTING","Hybrid timestamp + id")
                        ), null),
                ConnectorField.optionalText("jdbc.source.incrementing.column",
                        "Incrementing column", "id")
                        .withHelp("Required for INCREMENTING and hybrid modes"),
                ConnectorField.optionalText("jdbc.source.timestamp.column",
                        "Timestamp column", "updated_at")
                        .withHelp("Required for TIMESTAMP and hybrid modes"),
                ConnectorField.number("jdbc.source.poll.interval.ms",
                        "Poll interval (ms)", "5000", null)
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        // Stops and closes a delegate left by an earlier initialize before a new one is built.
        closeDelegateQuietly();

        // Throws IllegalArgumentException before any delegate exists if the url is missing, or if
        // both table and query are missing.
        Map<String, Object> normalised = normaliseConfig(config);
        // Per-instance identifier, unique for every initialisation.
        this.connectorId = "jdbc-source-" + ctx.mountId() + "-" + UUID.randomUUID();

        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);
        JdbcSourceConnector d = new JdbcSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();

            // Restore the cursor from a prior run: per-instance id first,
            // then the stable mount-scoped id.
            Optional<Map<String, Object>> persisted =
                    offsetStore.load(connectorId, partitionFor(ctx.mountId()));
            // connectorId holds a UUID created just above, so the per-instance lookup comes first
            // and the mount-scoped key, which every save also writes, is the fallback that carries
            // a cursor across initialisations.
            if (persisted.isEmpty()) {
                persisted = offsetStore.load(mountStableConnectorId(ctx.mountId()), partitionFor(ctx.mountId()));
            }
            // A found offset is committed to the delegate as if it had just been consumed; when
            // nothing is stored, no commit is made.
            persisted.ifPresent(off -> {
                SourceOffset seed = new SourceOffset(partitionFor(ctx.mountId()), off);
                d.commit(List.of(seed));
                log.info("JdbcSourceBridge: seeded delegate cursor from durable offset store "
                        + "(mountId={}, offset={})", ctx.mountId(), off);
            });

            // Assigned only after start and seeding succeed, so a failure anywhere above leaves
            // delegate null.
            this.delegate = d;
            log.info("JdbcSourceBridge initialised (connectorId={}, mountId={}, outputTopic={}, jdbcUrl={}, table={}, mode={})",
                    connectorId, ctx.mountId(), ctx.outputTopic(),
                    normalised.get("jdbc.url"),
                    normalised.get("jdbc.source.table"),
                    normalised.get("jdbc.source.mode"));
        } catch (RuntimeException ex) {
            // The half-built delegate is closed with failures ignored, and the original exception
            // is rethrown.
            try { d.close(); } catch (Exception ignored) {}
            throw ex;
        }
    }

    @Override
    public void start() {
        // The compare-and-set turns a second start into a no-op, so only one poll thread is
        // launched while started stays true.
        if (!started.compareAndSet(false, true)) return;
        if (delegate == null) {
            // Resetting the flag before throwing lets a later start, after initialize, still
            // succeed.
            started.set(false);
            throw new IllegalStateException("JdbcSourceBridge: start() called before initialize()");
        }
        // The loop runs on a named virtual thread and reads started and closed to decide when to
        // exit.
        pollThread = Thread.ofVirtual()
                .name("jdbc-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("JdbcSourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        // Only the call that flips started from true to false continues; clearing the flag is what
        // makes the loop exit after its current poll or backoff.
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            // Waits at most 5 seconds, so the thread may still be running when stop returns.
            try { pt.join(5_000); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        log.info("JdbcSourceBridge stopped (mountId={})", ctx == null ? "?" : ctx.mountId());
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        // closed is set before stop, so the loop also sees closed and abandons any publish retry.
        stop();
        Thread pt = pollThread;
        if (pt != null) {
            // The unbounded join makes the poll thread finish with the delegate before
            // closeDelegateQuietly stops and closes it.
            try { pt.join(); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        closeDelegateQuietly();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Poll loop
    // ─────────────────────────────────────────────────────────────────────

    private void runPollLoop() {
        // Computed once per loop run; it is the same partition used for seeding and for every
        // save.
        Map<String, Object> partition = partitionFor(ctx.mountId());
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                // A poll exception is logged and followed by a backoff before polling again;
                // nothing is committed for a failed poll.
                batch = delegate.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                log.warn("JdbcSourceBridge: poll error on mount {}: {}",
                        ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }

            // Null and empty batches are handled alike, sleeping IDLE_BACKOFF_MS (100 ms) before
            // the next poll.
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }

            List<SourceOffset> consumedOffsets = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                // Checked before each record so that a stop or close abandons the rest of the
                // batch.
                if (closed.get() || !started.get()) break;
                // The delegate's cursor has already moved past this record, so a failed publish is
                // retried until it succeeds or the loop stops; only published records are committed.
                boolean published;
                while (!(published = publishOne(record)) && started.get() && !closed.get()) sleepBackoff();
                // Reached only when the loop was stopped during a retry; that record and all after
                // it stay out of the commit.
                if (!published) break;
                // Offsets are collected in batch order, so the last element belongs to the last
                // record published.
                consumedOffsets.add(new SourceOffset(partition, record.sourceOffset()));
            }

            // Commit + persist only what was published; records left
            // unpublished by a mid-batch stop are not committed.
            if (!consumedOffsets.isEmpty()) {
                try {
                    delegate.commit(consumedOffsets);
                    // Persist under both the per-instance and the stable mount-scoped id.
                    SourceOffset last = consumedOffsets.get(consumedOffsets.size() - 1);
                    // Only the final published offset is stored, first under the per-instance key
                    // and then under the mount-scoped key; for example, publishing records at
                    // offsets 7, 8 and 9 saves 9 under both.
                    offsetStore.save(connectorId, partition, last.offset());
                    offsetStore.save(mountStableConnectorId(ctx.mountId()), partition, last.offset());
                } catch (Exception ex) {
                    // A commit or save failure is logged and the loop carries on with the next
                    // poll; those records were already published.
                    log.warn("JdbcSourceBridge: commit/persist failed on mount {}: {}",
                            ctx.mountId(), ex.getMessage());
                }
            }
        }
    }

    private void sleepBackoff() {
        // An interrupt ends the sleep early and the interrupt flag is set again; the loop still
        // exits only through started or closed.
        try { Thread.sleep(IDLE_BACKOFF_MS); }
        catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /** Returns whether the record was published; a failure is logged. */
    private boolean publishOne(SourceRecord record) {
        try {
            // Serialisation and publish errors both return false, which the poll loop turns into a
            // retry of the same record.
            String json = MAPPER.writeValueAsString(buildEventMap(record));
            // The record key becomes the publish key and may be null.
            ctx.publish(record.key(), json);
            return true;
        } catch (Exception ex) {
            log.warn("JdbcSourceBridge: failed to serialise/publish event (key={}): {}",
                    record.key(), ex.getMessage());
            return false;
        }
    }

    /** Build the event envelope from a delegate {@link SourceRecord}. */
    static Map<String, Object> buildEventMap(SourceRecord record) {
        Map<String, Object> event = new LinkedHashMap<>();
        // topic and ts are always present; key and payload are omitted when null, and headers when
        // null or empty.
        event.put("topic",   record.topic());
        if (record.key()   != null) event.put("key",     record.key());
        // The value bytes are decoded as UTF-8 text, so payload holds a string rather than a
        // nested JSON object.
        if (record.value() != null) event.put("payload", new String(record.value(), StandardCharsets.UTF_8));
        if (record.headers() != null && !record.headers().isEmpty()) event.put("headers", record.headers());
        event.put("ts", record.timestamp());
        return event;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Offsets
    // ─────────────────────────────────────────────────────────────────────

    /** Offset partition for a JDBC source mount. */
    static Map<String, Object> partitionFor(String mountId) {
        Map<String, Object> p = new LinkedHashMap<>();
        // An insertion-ordered map of two entries; for example mount m1 gives
        // {connector=jdbc-source, mountId=m1}.
        p.put("connector", TYPE);
        p.put("mountId",   mountId);
        return p;
    }

    /**
     * Stable, mount-scoped offset-store key that stays the same across
     * initialisations, unlike the per-instance {@code connectorId}.
     */
    static String mountStableConnectorId(String mountId) {
        // For example mount m1 maps to jdbc-source-mount:m1; initialize falls back to it and every
        // commit writes to it.
        return "jdbc-source-mount:" + mountId;
    }

    /** Accessor for the offset store. */
    OffsetStore offsetStore() { return offsetStore; }

    /** Accessor for the per-instance connectorId. */
    String connectorId() { return connectorId; }

    // ─────────────────────────────────────────────────────────────────────
    // Config normalisation
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Translates config aliases into the {@code jdbc.*} keys the
     * {@link JdbcSourceConnector} expects, for example:
     * <ul>
     *   <li>{@code jdbcUrl} → {@code jdbc.url}</li>
     *   <li>{@code user}    → {@code jdbc.username}</li>
     *   <li>{@code table}   → {@code jdbc.source.table}</li>
     *   <li>{@code query}   → {@code jdbc.source.query}</li>
     * </ul>
     * Already-prefixed {@code jdbc.} keys win when present.
     */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            // Prefixed keys are copied first, so each alias below only fills a key that is still
            // absent.
            if (e.getKey().startsWith("jdbc.")) out.put(e.getKey(), e.getValue());
        }
        Object url = in.get("jdbcUrl");
        if (url instanceof String s && !s.isBlank()
                && !out.containsKey("jdbc.url")) {
            out.put("jdbc.url", s);
        }
        // user is applied before username, so when both are present user wins.
        Object user = in.get("user");
        if (user instanceof String u && !u.isBlank()
                && !out.containsKey("jdbc.username")) {
            out.put("jdbc.username", u);
        }
        Object username = in.get("username");
        if (username instanceof String un && !un.isBlank()
                && !out.containsKey("jdbc.username")) {
            out.put("jdbc.username", un);
        }
        Object pw = in.get("password");
        if (pw instanceof String p && !p.isBlank()
                && !out.containsKey("jdbc.password")) {
            out.put("jdbc.password", p);
        }
        // query and table may both be set; the validation below only requires one of them.
        Object query = in.get("query");
        if (query instanceof String q && !q.isBlank()
                && !out.containsKey("jdbc.source.query")) {
            out.put("jdbc.source.query", q);
        }
        Object table = in.get("table");
        if (table instanceof String t && !t.isBlank()
                && !out.containsKey("jdbc.source.table")) {
            out.put("jdbc.source.table", t);
        }
        Object cursorColumn = in.get("cursorColumn");
        if (cursorColumn instanceof String c && !c.isBlank()
                && !out.containsKey("jdbc.source.incrementing.column")) {
            out.put("jdbc.source.incrementing.column", c);
            // A cursor column without an explicit mode defaults to INCREMENTING.
            out.putIfAbsent("jdbc.source.mode", "INCREMENTING");
        }
        Object pollMillis = in.get("pollMillis");
        // A numeric value is truncated to a whole-number string, for example 2500.9 becomes
        // "2500"; a string value is passed through unchecked.
        if (pollMillis instanceof Number n
                && !out.containsKey("jdbc.source.poll.interval.ms")) {
            out.put("jdbc.source.poll.interval.ms", Long.toString(n.longValue()));
        } else if (pollMillis instanceof String pm && !pm.isBlank()
                && !out.containsKey("jdbc.source.poll.interval.ms")) {
            out.put("jdbc.source.poll.interval.ms", pm);
        }
        Object topic = in.get("topic");
        // A non-blank topic alias becomes jdbc.topic unless that key was already given.
        if (topic instanceof String tp && !tp.isBlank()
                && !out.containsKey("jdbc.topic")) {
            out.put("jdbc.topic", tp);
        }

        // Validate the required connection params eagerly so a
        // bad config fails fast at initialize() rather than at
        // first poll().
        if (!(out.get("jdbc.url") instanceof String urlStr) || urlStr.isBlank()) {
            throw new IllegalArgumentException(
                    "JDBC source: required config 'jdbcUrl' (or 'jdbc.url') is missing or blank");
        }
        // Either a non-blank table or a non-blank query is enough; neither is checked against the
        // chosen mode or its columns.
        boolean hasTable = out.get("jdbc.source.table") instanceof String tStr
                && !tStr.isBlank();
        boolean hasQuery = out.get("jdbc.source.query") instanceof String qStr
                && !qStr.isBlank();
        if (!hasTable && !hasQuery) {
            throw new IllegalArgumentException(
                    "JDBC source: one of 'table' / 'query' (or 'jdbc.source.table' / 'jdbc.source.query') is required");
        }
        return out;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        // stop and close are attempted independently with failures only logged, and the field is
        // cleared even if both fail.
        try { delegate.stop(); } catch (Exception e) {
            log.warn("JdbcSourceBridge: error stopping delegate: {}", e.getMessage());
        }
        try { delegate.close(); } catch (Exception e) {
            log.warn("JdbcSourceBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }

    /** Mapper that emits {@code byte[]} values as UTF-8 strings. */
    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
        // Applies to every byte[] this mapper writes, emitting UTF-8 text instead of Jackson's
        // default Base64.
        mod.addSerializer(byte[].class, new JsonSerializer<byte[]>() {
            @Override public void serialize(byte[] v, JsonGenerator g, SerializerProvider s) throws IOException {
                g.writeString(new String(v, StandardCharsets.UTF_8));
            }
        });
        m.registerModule(mod);
        return m;
    }
}
