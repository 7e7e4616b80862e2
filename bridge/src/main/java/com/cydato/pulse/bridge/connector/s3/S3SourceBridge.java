package com.cydato.pulse.bridge.connector.s3;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.s3.S3SourceConnector;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge that lets pulse-server use {@code streamflow-connect-s3}'s
 * {@link S3SourceConnector} as a source.
 *
 * <h3>Lifecycle</h3>
 *
 * <pre>
 *   new S3SourceBridge()
 *   connector.initialize(ctx, config)          // initializes and starts the S3SourceConnector
 *   connector.start()                          // spawns virtual-thread poll loop
 *   while running:                             //   delegate.poll(timeout) → publish each record → commit
 *   connector.stop()                           // signals loop to exit and waits for it
 *   connector.close()                          // stops and closes the delegate
 * </pre>
 *
 * <h3>Config translation</h3>
 *
 * <p>{@code s3.*} keys are passed through verbatim and an internal
 * connector ID is supplied. Legacy unprefixed keys ({@code region},
 * {@code bucket}, {@code prefix}, {@code endpoint}, {@code accessKey},
 * {@code secretKey}, {@code pollMillis}, {@code deleteAfter}) are
 * translated to their {@code s3.*} equivalents.</p>
 */
public final class S3SourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(S3SourceBridge.class);

    /** Connector type code for the s3 source. */
    public static final String TYPE = "s3-source";

    /** Legacy connector type code for the s3 source. */
    public static final String LEGACY_TYPE_ALIAS = "s3-reader";

    /** Per-poll timeout. */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);

    /** Sleep after an empty batch or a poll error. */
    private static final long IDLE_BACKOFF_MS = 50L;

    /**
     * Built once and shared by all instances and poll threads; it is only used for serialisation
     * after setup.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    private SourceContext ctx;
    private S3SourceConnector delegate;
    private String connectorId;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Volatile because start() writes it on one thread and stop() reads it on another.
     */
    private volatile Thread pollThread;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "S3 Reader";
    }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                // ── Bucket — required ────────────────────────────────────
                ConnectorField.text("s3.region", "AWS region", "us-east-1"),
                ConnectorField.text("s3.bucket", "Bucket", "my-bucket"),
                ConnectorField.optionalText("s3.prefix", "Key prefix (optional)",
                        "events/   (limits the read to objects under this prefix)"),
                // ── Endpoint override ────────────────────────────────────
                ConnectorField.optionalText("s3.endpoint.override",
                        "Endpoint override",
                        "(LocalStack / MinIO / non-AWS S3-compatible)"),
                // ── Credentials ──────────────────────────────────────────
                ConnectorField.select("s3.credentials.provider", "Credentials",
                        "default-chain",
                        List.of(
                                new ConnectorField.Option("default-chain",
                                        "Default chain"),
                                new ConnectorField.Option("static",
                                        "Static access key + secret"),
                                new ConnectorField.Option("instance",
                                        "EC2 instance role"),
                                new ConnectorField.Option("irsa",
                                        "EKS IRSA"),
                                new ConnectorField.Option("assume-role",
                                        "STS assume role")
                        ), null),
                ConnectorField.secret("s3.access.key.id", "Access key ID",
                        "(required when provider = static)").asOptional(),
                ConnectorField.secret("s3.secret.access.key", "Secret access key",
                        "(required when provider = static)").asOptional(),
                // ── Polling ──────────────────────────────────────────────
                ConnectorField.number("s3.poll.interval.ms", "Poll interval (ms)",
                        "30000", null),
                // ── What to read ─────────────────────────────────────────
                ConnectorField.optionalText("s3.suffix.filter", "Suffix filter",
                        ".json   (only read objects ending with this suffix)"),
                // ── Cleanup behaviour ────────────────────────────────────
                ConnectorField.toggle("s3.delete.after", "Delete after read",
                        false, "Removes the object from S3 once successfully published")
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();

        Map<String, Object> normalised = normaliseConfig(config);
        this.connectorId = "s3-source-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);
        S3SourceConnector d = new S3SourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("S3SourceBridge initialised (connectorId={}, mountId={}, outputTopic={}, bucket={})",
                    connectorId, ctx.mountId(), ctx.outputTopic(), normalised.get("s3.bucket"));
        } catch (RuntimeException ex) {
            try {
                d.close();
            } catch (Exception ignored) {
                // best-effort close after failed initialize
            }
            throw ex;
        }
    }

    @Override
    public void start() {
        // The compare-and-set makes start() idempotent; repeat calls return without spawning a
        // second poll thread.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        if (delegate == null) {
            // Reset so that start() can be retried once initialize() has set a delegate.
            started.set(false);
            throw new IllegalStateException(
                    "S3SourceBridge: start() called before initialize()");
        }
        this.pollThread = Thread.ofVirtual()
                .name("s3-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("S3SourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        // Clearing started is what the poll loop watches, both at the top of each pass and between
        // records. A second stop(), or stop() before start(), returns here.
        if (!started.compareAndSet(true, false)) {
            return;
        }
        Thread pt = this.pollThread;
        if (pt != null) {
            try {
                // Waits at most 5 s for the loop to notice that started is false. A poll in flight
                // (up to 250 ms) or a slow publish counts toward that, and if the wait runs out
                // stop() returns while the thread may still be running.
                pt.join(5_000L);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that join() cleared, so callers further up can still
                // see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        log.info("S3SourceBridge stopped (mountId={})", ctx == null ? "?" : ctx.mountId());
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The loop is asked to stop and joined before the delegate is closed, so a normal shutdown
        // does not close the delegate under a running poll. The closed flag makes close()
        // single-shot.
        stop();
        synchronized (this) {
            // If the join in stop() timed out, the poll loop is still running and closes the
            // delegate itself when it exits.
            if (pollThread == null) {
                closeDelegateQuietly();
            }
        }
    }

    /**
     * Poll loop. Calls {@link S3SourceConnector#poll(Duration)} with a small timeout,
     * publishes each record through the SourceContext as JSON, then commits
     * the offsets of the published records via {@code delegate.commit(...)}.
     */
    private void runPollLoop() {
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                batch = delegate.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                // Back off briefly so poll errors don't tight-loop.
                log.warn("S3SourceBridge: poll error on mount {}: {}",
                        ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }
            // A null or empty batch sleeps 50 ms, so an idle mount cycles roughly every 300 ms
            // (250 ms poll timeout plus backoff).
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }

            List<SourceOffset> consumedOffsets = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                // The loop can leave mid-batch once stop() or close() runs; only records already
                // handed to publishOne get offsets, so the remainder is not committed here.
                if (closed.get() || !started.get()) break;
                boolean published = PollingSourceBridge.publishUntilStopped(
                        () -> publishOne(record), () -> started.get() && !closed.get(), this::sleepBackoff);
                if (!published) break;
                consumedOffsets.add(new SourceOffset(
                        record.sourcePartition(),
                        record.sourceOffset()));
            }
            // Commit only the offsets of records handled in this pass;
            // commit failures are logged.
            if (!consumedOffsets.isEmpty()) {
                try {
                    // A failed commit is logged and not retried; the loop goes straight on to the
                    // next poll.
                    delegate.commit(consumedOffsets);
                } catch (Exception ex) {
                    log.warn("S3SourceBridge: commit failed on mount {}: {}",
                            ctx.mountId(), ex.getMessage());
                }
            }
        }
        synchronized (this) {
            if (pollThread == Thread.currentThread()) {
                pollThread = null;
            }
            if (closed.get()) {
                closeDelegateQuietly();
            }
        }
    }

    private void sleepBackoff() {
        try {
            Thread.sleep(IDLE_BACKOFF_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Build the JSON event for a single record and publish onto the SourceContext.
     *
     * <pre>
     *   {
     *     "bucket": "...",       (taken from SourceRecord.topic)
     *     "key": "...",          (record key, if present)
     *     "payload": "...",      (record value as a UTF-8 string, if present)
     *     "headers": {...},      (record headers, if any)
     *     "ts": 1700000000000    (record timestamp)
     *   }
     * </pre>
     *
     * <p>Publish failures are logged and rethrown as an IllegalStateException.</p>
     */
    private void publishOne(SourceRecord record) {
        try {
            String json = MAPPER.writeValueAsString(buildEventMap(record));
            // The record key is passed through as the publish key and may be null.
            ctx.publish(record.key(), json);
        } catch (Exception ex) {
            log.warn("S3SourceBridge: failed to publish event (key={}): {}",
                    record.key(), ex.getMessage());
            throw new IllegalStateException("S3SourceBridge: publish failed", ex);
        }
    }

    /** Package-private for unit tests. */
    static Map<String, Object> buildEventMap(SourceRecord record) {
        // LinkedHashMap keeps the JSON field order bucket, key, payload, headers, ts. Null key or
        // value and empty headers are omitted, but ts is always written.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("bucket", record.topic());
        if (record.key() != null) {
            event.put("key", record.key());
        }
        if (record.value() != null) {
            // Decoded as UTF-8; byte sequences that are not valid UTF-8 become U+FFFD replacement
            // characters rather than failing.
            event.put("payload", new String(record.value(), StandardCharsets.UTF_8));
        }
        if (record.headers() != null && !record.headers().isEmpty()) {
            event.put("headers", record.headers());
        }
        event.put("ts", record.timestamp());
        return event;
    }

    /**
     * Normalise the inbound config into the {@code s3.*} keys connect-s3
     * reads.
     *
     * <p>Modern {@code s3.*} keys win when both forms are present; the
     * legacy form is only honoured when no {@code s3.*} equivalent exists
     * in the input. {@code s3.region} and {@code s3.bucket} are required.
     *
     * <p>Package-private for unit tests.
     */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        Map<String, Object> out = new HashMap<>();
        // Pass-through of native s3.* keys (highest priority).
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().startsWith("s3.")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        // Legacy unprefixed → s3.* mappings, ONLY when no native equivalent
        // is in the input. putIfAbsent enforces "modern wins".
        if (in.get("region") instanceof String r && !r.isBlank()) {
            // putIfAbsent also treats a key mapped to null as absent, so {"s3.region": null,
            // "region": "eu-west-1"} fills in the legacy region. A native blank string still wins
            // and then fails validation.
            out.putIfAbsent("s3.region", r);
        }
        if (in.get("bucket") instanceof String b && !b.isBlank()) {
            out.putIfAbsent("s3.bucket", b);
        }
        if (in.get("prefix") instanceof String p && !p.isBlank()) {
            // The legacy prefix fills s3.prefix, the key the form field sets and the connector
            // reads.
            out.putIfAbsent("s3.prefix", p);
        }
        if (in.get("endpoint") instanceof String ep && !ep.isBlank()) {
            out.putIfAbsent("s3.endpoint.override", ep);
            // Defaulted independently of the line above: even when a native s3.endpoint.override
            // wins, a non-blank legacy endpoint still sets path-style access to true unless it is
            // already configured.
            out.putIfAbsent("s3.path.style.access", "true");
        }
        Object ak = in.get("accessKey");
        Object sk = in.get("secretKey");
        if (ak instanceof String akk && !akk.isBlank()
                && sk instanceof String skk && !skk.isBlank()
                && !out.containsKey("s3.access.key.id")) {
            out.put("s3.access.key.id", akk);
            out.put("s3.secret.access.key", skk);
            // Only set the provider when none is configured.
            out.putIfAbsent("s3.credentials.provider", "static");
        }
        Object del = in.get("deleteAfter");
        if (del != null && !out.containsKey("s3.delete.after")) {
            // Boolean TRUE or any string equal to "true" ignoring case gives "true". Any other
            // non-null value, e.g. "yes" or 1, gives "false". The result is always a string.
            out.put("s3.delete.after",
                    (Boolean.TRUE.equals(del) || "true".equalsIgnoreCase(del.toString()))
                            ? "true" : "false");
        }
        Object pm = in.get("pollMillis");
        if (pm instanceof Number n && !out.containsKey("s3.poll.interval.ms")) {
            // Numbers are truncated to a long, e.g. 1500.7 becomes "1500". Non-blank strings below
            // are passed on as-is without a numeric check.
            out.put("s3.poll.interval.ms", Long.toString(n.longValue()));
        } else if (pm instanceof String s && !s.isBlank()
                && !out.containsKey("s3.poll.interval.ms")) {
            out.put("s3.poll.interval.ms", s);
        }
        // Required-field validation; blank strings count as missing.
        if (!(out.get("s3.region") instanceof String reg) || reg.isBlank()) {
            // Region is checked before bucket, so when both are missing only the region is named.
            throw new IllegalArgumentException(
                    "S3 source: required config 's3.region' (or legacy 'region') is missing or blank");
        }
        if (!(out.get("s3.bucket") instanceof String buc) || buc.isBlank()) {
            throw new IllegalArgumentException(
                    "S3 source: required config 's3.bucket' (or legacy 'bucket') is missing or blank");
        }
        return out;
    }

    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            delegate.stop();
        } catch (Exception e) {
            log.warn("S3SourceBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("S3SourceBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
        // Write byte arrays as UTF-8 strings instead of Jackson's default Base64.
        mod.addSerializer(byte[].class, new JsonSerializer<byte[]>() {
            @Override
            public void serialize(byte[] v, JsonGenerator g, SerializerProvider s) throws IOException {
                g.writeString(new String(v, StandardCharsets.UTF_8));
            }
        });
        m.registerModule(mod);
        return m;
    }
}
