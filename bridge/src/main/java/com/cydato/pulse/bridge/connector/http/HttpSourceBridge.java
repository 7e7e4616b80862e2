/*
 * Runs an HTTP source connector in a pull loop on its own virtual thread and republishes each
 * record it yields into the host pipeline as a JSON envelope. initialize builds and starts the
 * delegate, and start launches the loop. stop halts the loop and waits up to five seconds for it,
 * while close stops it and releases the delegate. Within each batch the loop publishes records in
 * order, then commits offsets only for those that were published. The started and closed flags
 * steer the loop, and the lock on this instance settles whether close or the exiting loop thread
 * releases the delegate.
 */
package com.cydato.pulse.bridge.connector.http;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpSourceConnector;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.bridge.connector.PollingSourceBridge;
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse-side {@link SourceConnector} implementation backed by
 * {@code streamflow-connect}'s {@link HttpSourceConnector}.
 *
 * <p>A virtual thread polls the delegate, turns each
 * {@link com.cydato.connect.source.SourceRecord} into a JSON envelope
 * passed to {@link SourceContext#publish(String, String)}, and then reports
 * the offsets of the handled records back via
 * {@link HttpSourceConnector#commit(java.util.List)}.</p>
 */
public final class HttpSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpSourceBridge.class);

    /** Connector type matched against pipeline connector config. */
    public static final String TYPE = "http-source";

    /**
     * Wait limit passed to each delegate.poll call, between checks of the started and closed
     * flags.
     */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);
    /**
     * Pause after a poll error or an empty batch, so a failing or idle source does not spin the
     * thread; it is also handed to publishUntilStopped as its pause.
     */
    private static final long IDLE_BACKOFF_MS = 50L;

    /**
     * Shared by all instances; publishOne uses it to write the envelope.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    /**
     * Set in initialize and read from the poll thread for publishing and log lines.
     */
    private SourceContext ctx;
    private HttpSourceConnector delegate;
    private String connectorId;

    /**
     * True while the loop should run; start and stop flip it with compareAndSet, so concurrent
     * calls act only once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * One-way: once true, the loop exits and a second close returns at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Volatile because the poll thread clears it while stop and close read it from other threads.
     */
    private volatile Thread pollThread;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "HTTP Source (poll / webhook)"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                ConnectorField.select("http.source.mode",
                        "Mode", "poll",
                        List.of(
                                new ConnectorField.Option("poll", "Poll (Pulse calls out)"),
                                new ConnectorField.Option("push", "Push (embedded webhook listener)")
                        ), null),
                ConnectorField.optionalText("http.source.url",
                        "Source URL (poll mode)", "https://api.example.com/events"),
                ConnectorField.number("http.source.poll.interval.ms",
                        "Poll interval (ms)", "5000", null),
                ConnectorField.select("http.source.pagination",
                        "Pagination", "none",
                        List.of(
                                new ConnectorField.Option("none", "None"),
                                new ConnectorField.Option("link-header", "Link header (RFC 5988)"),
                                new ConnectorField.Option("cursor", "Cursor (JSON-pointer)")
                        ), null),
                ConnectorField.number("http.source.port",
                        "Port (push mode)", "8080",
                        "Only relevant when mode = push"),
                ConnectorField.optionalText("http.source.path",
                        "Path (push mode)", "/webhook"),
                ConnectorField.optionalText("http.topic", "Topic", "http-inbound").withDefault("http-inbound")
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();

        this.connectorId = "http-source-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);

        HttpSourceConnector d = new HttpSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("HttpSourceBridge initialised (connectorId={}, mountId={}, outputTopic={})",
                    connectorId, ctx.mountId(), ctx.outputTopic());
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignored) { /* swallow */ }
            throw ex;
        }
    }

    @Override
    public void start() {
        // A second start while already running is a no-op.
        if (!started.compareAndSet(false, true)) return;
        if (delegate == null) {
            // Resets the flag so a start after a later initialize can still succeed.
            started.set(false);
            throw new IllegalStateException("HttpSourceBridge: start() called before initialize()");
        }
        pollThread = Thread.ofVirtual()
                .name("http-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("HttpSourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        // Only the caller that flips started to false waits; stopping when not started returns at
        // once. The delegate stays open, so start can run the loop again.
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            try {
                // Bounded wait: if the loop is busy in poll or publish for more than five seconds,
                // stop returns while the thread still runs.
                pt.join(5_000);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
        log.info("HttpSourceBridge stopped (mountId={})", ctx == null ? "?" : ctx.mountId());
    }

    @Override
    public void close() {
        // closed is set before stop, so the exiting loop sees it and can release the delegate
        // itself.
        if (!closed.compareAndSet(false, true)) return;
        stop();
        synchronized (this) {
            // If the join in stop() timed out, the poll loop is still running and closes the
            // delegate itself when it exits.
            if (pollThread == null) {
                // pollThread is null when start never ran or the loop has already exited; in the
                // second case the loop usually closed the delegate already, and this call returns
                // at once on a null delegate.
                closeDelegateQuietly();
            }
        }
    }

    // ---- internals ----

    private void runPollLoop() {
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                batch = delegate.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                // A poll failure is logged and retried after the backoff; it never ends the loop.
                log.warn("HttpSourceBridge: poll error on mount {}: {}", ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }
            // A null batch is treated the same as an empty one.
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }

            // Offsets are collected in publish order.
            List<SourceOffset> consumedOffsets = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                // Checked before each record, so stop or close can cut a batch short.
                if (closed.get() || !started.get()) {
                    break;
                }
                // The loop's keep-running check and backoff are passed along; a false result ends
                // this batch, and the record and any later ones are not marked consumed.
                boolean published = PollingSourceBridge.publishUntilStopped(
                        () -> publishOne(record), () -> started.get() && !closed.get(), this::sleepBackoff);
                if (!published) break;
                // Example: in a batch A, B, C where B is not published, only A's offset is
                // collected, so B and C are not committed.
                consumedOffsets.add(new SourceOffset(record.sourcePartition(), record.sourceOffset()));
            }
            if (!consumedOffsets.isEmpty()) {
                try {
                    delegate.commit(consumedOffsets);
                } catch (Exception ex) {
                    // A commit failure is only logged; the published records stay published and
                    // the loop moves on to the next poll.
                    log.warn("HttpSourceBridge: commit failed on mount {}: {}", ctx.mountId(), ex.getMessage());
                }
            }
        }
        synchronized (this) {
            // Clears only its own reference, in case a later start has already stored a newer
            // thread.
            if (pollThread == Thread.currentThread()) {
                pollThread = null;
            }
            // Shares the lock with close, so the two never close the delegate at the same time;
            // whichever runs second finds it null.
            if (closed.get()) {
                closeDelegateQuietly();
            }
        }
    }

    private void sleepBackoff() {
        try {
            // An interrupt ends the pause early and the flag is restored.
            Thread.sleep(IDLE_BACKOFF_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Exceptions are logged per record and rethrown, so a record that fails to serialise or
     * publish is retried before its offset is committed.
     */
    private void publishOne(SourceRecord record) {
        try {
            String json = MAPPER.writeValueAsString(buildEventMap(record));
            ctx.publish(record.key(), json);
        } catch (Exception ex) {
            log.warn("HttpSourceBridge: failed to serialise/publish event (topic={}): {}",
                    record.topic(), ex.getMessage());
            // Rethrown unchecked, covering Jackson's checked serialisation exception as well as
            // publish failures.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Build the {@code {topic, key?, payload?, headers?, ts}} envelope for a
     * record. The payload is decoded as a UTF-8 string; absent key, payload
     * and empty headers are left out.
     */
    static Map<String, Object> buildEventMap(SourceRecord record) {
        // LinkedHashMap keeps the JSON field order topic, key, payload, headers, ts.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("topic", record.topic());
        if (record.key() != null) {
            event.put("key", record.key());
        }
        if (record.value() != null) {
            // Example: value bytes {"a":1} become the string "{\"a\":1}" in the envelope, JSON
            // text nested as a string, not an object; malformed UTF-8 is replaced, not rejected.
            event.put("payload", new String(record.value(), StandardCharsets.UTF_8));
        }
        if (record.headers() != null && !record.headers().isEmpty()) {
            event.put("headers", record.headers());
        }
        // Always written, unlike key, payload and headers.
        event.put("ts", record.timestamp());
        return event;
    }

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); } catch (Exception ex) { log.warn("HttpSourceBridge: error stopping delegate: {}", ex.getMessage()); }
        try { delegate.close(); } catch (Exception ex) { log.warn("HttpSourceBridge: error closing delegate: {}", ex.getMessage()); }
        // Nulling the field makes repeat calls from close and the poll loop no-ops.
        delegate = null;
    }

    private static ObjectMapper buildMapper() {
        // byte[] → base64 by default in Jackson; emit raw UTF-8 strings instead.
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
        // Applies to any byte[] reached while serialising an envelope, such as a byte[] header
        // value; invalid UTF-8 bytes become replacement characters.
        mod.addSerializer(byte[].class, new JsonSerializer<>() {
            @Override
            public void serialize(byte[] v, JsonGenerator g, SerializerProvider s) throws IOException {
                g.writeString(new String(v, StandardCharsets.UTF_8));
            }
        });
        m.registerModule(mod);
        return m;
    }
}
