/*
 * Pulls records from an AMQP source connector on a background virtual thread and republishes each
 * one as a JSON envelope string through the SourceContext given at initialize. initialize starts
 * the delegate, start launches runPollLoop, and stop clears the started flag and waits for the
 * loop. close also makes sure the delegate is shut down. The loop and the lifecycle methods share
 * the started and closed flags, the pollThread reference and the delegate. The synchronized blocks
 * in close and at the end of runPollLoop decide which side closes the delegate, so it is not
 * closed while the loop may still be polling. Only offsets of published records are committed.
 */
package com.cydato.pulse.bridge.connector.amqp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.amqp.AmqpSourceConnector;
import com.cydato.connect.config.ConnectorConfig;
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

import static com.cydato.pulse.component.ConnectorField.number;
import static com.cydato.pulse.component.ConnectorField.optionalText;
import static com.cydato.pulse.component.ConnectorField.secret;
import static com.cydato.pulse.component.ConnectorField.select;
import static com.cydato.pulse.component.ConnectorField.text;
import static com.cydato.pulse.component.ConnectorField.toggle;

/**
 * Bridges {@link AmqpSourceConnector} (RabbitMQ / Qpid AMQP 0-9-1) to
 * core's {@link SourceConnector} component interface.
 *
 * <p><strong>connectorType:</strong> {@code "amqp-source"}
 *
 * <p>One {@link AmqpSourceBridge} instance per source mount. Lifecycle:
 * <ol>
 *   <li>Constructor — no side-effects.</li>
 *   <li>{@link #initialize(SourceContext, Map)} — builds a {@link ConnectorConfig} from
 *       the step config map, then initialises and starts the underlying
 *       {@link AmqpSourceConnector}.</li>
 *   <li>{@link #start()} — spawns a single virtual-thread poll loop that calls
 *       {@link AmqpSourceConnector#poll(java.time.Duration)}.</li>
 *   <li>{@link #stop()} — cooperative poll-loop shutdown; idempotent.</li>
 *   <li>{@link #close()} — final close; idempotent.</li>
 * </ol>
 *
 * <p>Every {@link SourceRecord} the underlying connector yields is serialised to a
 * JSON envelope and handed to {@link SourceContext#publish(String, Object)}.
 */
public final class AmqpSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(AmqpSourceBridge.class);

    public static final String TYPE = "amqp-source";

    /** Timeout passed to each delegate poll. */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);

    /** Sleep after an empty poll or a poll error so the loop does not spin. */
    private static final long IDLE_BACKOFF_MS = 50L;

    /**
     * Jackson mapper with the byte[] serializer from buildMapper; publishOne uses it on the poll
     * thread.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    /**
     * Captured in initialize and used by the poll thread to publish. stop allows it to be null
     * when close runs before initialize.
     */
    private SourceContext ctx;
    private AmqpSourceConnector delegate;
    private String connectorId;
    /**
     * True while a poll loop should run. start and stop flip it with compareAndSet so repeated
     * calls take effect once, and the loop checks it before each poll and each record.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * One-way flag: once close sets it, the loop exits and later close calls return at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * The loop clears this reference under this object's lock only if it still points at that
     * loop's own thread, so a late-finishing older loop cannot wipe a newer one. close reads it to
     * learn whether the loop is gone.
     */
    private volatile Thread pollThread;

    // ── component metadata ───────────────────────────────────────────────

    @Override public String connectorType() { return "amqp-source"; }

    @Override public String displayName() { return "AMQP 0-9-1 Source (RabbitMQ / Qpid)"; }

    @Override
    public List<ConnectorField> configFields() {
        // Unlike the sink, this form makes amqp.queue a required text field. The map is handed to
        // ConnectorConfig as given.
        return List.of(
                text("amqp.host",
                     "Broker host", "localhost"),
                number("amqp.port",
                       "Port", "5672", null),
                optionalText("amqp.virtual.host",
                             "Virtual host", "/"),
                optionalText("amqp.username",
                             "Username", "guest"),
                secret("amqp.password",
                       "Password", "guest").asOptional(),
                text("amqp.queue",
                     "Queue", "events.in"),
                select("amqp.exchange.type",
                        "Exchange type", "direct",
                        List.of(
                                new ConnectorField.Option("direct", "direct"),
                                new ConnectorField.Option("fanout", "fanout"),
                                new ConnectorField.Option("topic", "topic"),
                                new ConnectorField.Option("headers", "headers")
                        ), null),
                number("amqp.prefetch.count",
                       "Prefetch count", "250",
                       "QoS window — number of unacked messages allowed in flight"),
                toggle("amqp.ssl.enabled",
                       "Enable TLS (amqps)", false, null),
                number("amqp.max.retries",
                       "Max retries", "5", null)
        );
    }

    // ── lifecycle ────────────────────────────────────────────────────────

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        // A second initialize shuts down the previous delegate before building a new one under a
        // fresh connectorId.
        closeDelegateQuietly();
        this.connectorId = "amqp-source-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final AmqpSourceConnector d = new AmqpSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("AmqpSourceBridge initialised (connectorId={}, mountId={}, outputTopic={})",
                     connectorId, ctx.mountId(), ctx.outputTopic());
        } catch (RuntimeException ex) {
            // On failure the half-built connector is closed and the exception rethrown, leaving
            // delegate null so start will refuse to run.
            try { d.close(); } catch (Exception ignore) { /* best-effort */ }
            throw ex;
        }
    }

    @Override
    public void start() {
        // Only the first of several start calls goes on. If no delegate exists, the flag is reset
        // before throwing, so a start made after initialize can still succeed.
        if (!started.compareAndSet(false, true)) return;
        if (delegate == null) {
            started.set(false);
            throw new IllegalStateException(
                    "AmqpSourceBridge: start() called before initialize()");
        }
        // The loop runs on a virtual thread named after the mount and is not joined here, so start
        // returns at once.
        this.pollThread = Thread.ofVirtual()
                .name("amqp-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("AmqpSourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        // Clearing the flag is what ends the loop. The loop notices it after the current poll,
        // which takes up to the 250 ms poll timeout, or after the current publish attempt.
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            try {
                // Waits at most 5 seconds; on timeout stop returns while the loop is still winding
                // down. An interrupt ends the wait and restores the interrupt status. The delegate
                // stays open, so start can launch a new loop later.
                pt.join(5_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("AmqpSourceBridge stopped (mountId={})", ctx == null ? "?" : ctx.mountId());
    }

    @Override
    public void close() {
        // Runs once; it calls stop first so the loop is told to finish and given time to do so.
        if (!closed.compareAndSet(false, true)) return;
        stop();
        // This lock pairs with the one at the end of runPollLoop. Because closed is already true
        // here, whichever side enters its block second finds delegate already nulled and does
        // nothing.
        synchronized (this) {
            // If the join in stop() timed out, the poll loop is still running and closes the
            // delegate itself when it exits.
            if (pollThread == null) {
                closeDelegateQuietly();
            }
        }
    }

    // ── poll loop ────────────────────────────────────────────────────────

    private void runPollLoop() {
        // Runs until stop or close breaks the condition; poll and commit errors do not end it.
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                batch = delegate.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                // A failed poll is logged and retried after the idle back-off, so a delegate that
                // keeps failing produces repeated warnings instead of ending the loop.
                log.warn("AmqpSourceBridge: poll error on mount {}: {}",
                         ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }
            // A null batch and an empty batch are handled alike: back off briefly, then poll
            // again.
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }
            // Offsets are gathered as each record is published, so a batch cut short commits only
            // the records before the cut. Example: with 5 records, if the 3rd record's publish
            // returns false, only the first 2 offsets are committed.
            List<SourceOffset> consumedOffsets = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                // Checked before each record so that stop or close ends the batch without starting
                // another publish.
                if (closed.get() || !started.get()) break;
                // publishOne throws on failure, and publishUntilStopped receives the running check
                // and sleepBackoff. A false result ends the batch without recording that record's
                // offset.
                boolean published = PollingSourceBridge.publishUntilStopped(
                        () -> publishOne(record), () -> started.get() && !closed.get(), this::sleepBackoff);
                if (!published) break;
                consumedOffsets.add(new SourceOffset(record.sourcePartition(), record.sourceOffset()));
            }
            // Commit the offsets of the records handed to publish.
            if (!consumedOffsets.isEmpty()) {
                try {
                    // A failed commit is only logged; the loop carries on with the next poll.
                    delegate.commit(consumedOffsets);
                } catch (Exception ex) {
                    log.warn("AmqpSourceBridge: commit failed on mount {}: {}",
                             ctx.mountId(), ex.getMessage());
                }
            }
        }
        // Runs as the loop exits. If close has already been called, for instance when close gave
        // up waiting, the loop closes the delegate itself here.
        synchronized (this) {
            if (pollThread == Thread.currentThread()) {
                pollThread = null;
            }
            if (closed.get()) {
                closeDelegateQuietly();
            }
        }
    }

    /**
     * Interruption cuts the sleep short and restores the interrupt status; it does not end the
     * loop by itself.
     */
    private void sleepBackoff() {
        try {
            Thread.sleep(IDLE_BACKOFF_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private void publishOne(SourceRecord record) {
        try {
            String json = MAPPER.writeValueAsString(buildEventMap(record));
            // The envelope string is published under the record's key, which may be null.
            ctx.publish(record.key(), json);
        } catch (Exception ex) {
            log.warn("AmqpSourceBridge: failed to serialise/publish event (topic={}): {}",
                     record.topic(), ex.getMessage());
            // Wrapping and rethrowing lets publishUntilStopped see this publish as failed.
            throw new IllegalStateException("publish failed", ex);
        }
    }

    /**
     * Builds the JSON envelope for a single {@link SourceRecord}.
     */
    static Map<String, Object> buildEventMap(SourceRecord record) {
        // LinkedHashMap keeps insertion order, so the JSON reads topic, key, payload, headers, ts.
        // key and payload are left out when null and headers when null or empty, while topic and
        // ts are always written. Example: topic "orders", no key, value bytes of "hi" and no
        // headers give an envelope with only topic, payload "hi" and ts.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("topic", record.topic());
        if (record.key() != null) event.put("key", record.key());
        // Value bytes that are not valid UTF-8 become replacement characters instead of failing.
        if (record.value() != null) {
            // The value is bytes — decode to a UTF-8 string so the JSON stays readable.
            event.put("payload", new String(record.value(), StandardCharsets.UTF_8));
        }
        if (record.headers() != null && !record.headers().isEmpty()) {
            event.put("headers", record.headers());
        }
        event.put("ts", record.timestamp());
        return event;
    }

    /**
     * stop and close are tried separately and each failure is only logged, so close still runs.
     * delegate is nulled so a second call does nothing.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); }
        catch (Exception e) { log.warn("AmqpSourceBridge: error stopping delegate: {}", e.getMessage()); }
        try { delegate.close(); }
        catch (Exception e) { log.warn("AmqpSourceBridge: error closing delegate: {}", e.getMessage()); }
        delegate = null;
    }

    /**
     * Registers a serializer that writes any byte[] as UTF-8 text instead of Jackson's default
     * Base64 string, so byte arrays nested in the envelope stay readable.
     */
    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
        mod.addSerializer(byte[].class, new JsonSerializer<byte[]>() {
            @Override
            public void serialize(byte[] v,
                                  JsonGenerator g,
                                  SerializerProvider s)
                    throws IOException {
                g.writeString(new String(v, StandardCharsets.UTF_8));
            }
        });
        m.registerModule(mod);
        return m;
    }
}
