package com.cydato.pulse.bridge.connector;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle shared by the source bridges that poll a connector: a virtual-thread loop polls the
 * delegate, publishes each record as a JSON envelope ({@code topic, key, payload, headers, ts})
 * and then commits the offsets it consumed. A subclass opens its delegate in
 * {@code initialize} (setting {@link #ctx}) and supplies poll, commit and close.
 */
public abstract class PollingSourceBridge implements SourceConnector {

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);

    private static final long IDLE_BACKOFF_MS = 50L;

    private static final ObjectMapper MAPPER = buildMapper();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected SourceContext ctx;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile Thread pollThread;

    /** True once {@code initialize} has opened the delegate. */
    protected abstract boolean initialised();

    protected abstract List<SourceRecord> poll(Duration timeout) throws Exception;

    protected abstract void commit(List<SourceOffset> offsets) throws Exception;

    /** Stops and closes the delegate, logging rather than throwing. */
    protected abstract void closeDelegateQuietly();

    /** The record as it is published; the default publishes it unchanged. */
    protected SourceRecord toPublish(SourceRecord record) {
        return record;
    }

    /** Whether this bridge commits the consumed offsets itself. */
    protected boolean commitsOffsets() {
        return true;
    }

    @Override
    public void start() {
        if (!started.compareAndSet(false, true)) return;
        if (!initialised()) {
            started.set(false);
            throw new IllegalStateException(
                    getClass().getSimpleName() + ": start() called before initialize()");
        }
        this.pollThread = Thread.ofVirtual()
                .name(connectorType() + "-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("{} started (mountId={})", getClass().getSimpleName(), ctx.mountId());
    }

    @Override
    public void stop() {
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            try {
                pt.join(5_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("{} stopped (mountId={})", getClass().getSimpleName(), ctx == null ? "?" : ctx.mountId());
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        stop();
        synchronized (this) {
            // If the join in stop() timed out, the poll loop is still running and closes the
            // delegate itself when it exits.
            if (pollThread == null) {
                closeDelegateQuietly();
            }
        }
    }

    private void runPollLoop() {
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                batch = poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                log.warn("{}: poll error on mount {}: {}", getClass().getSimpleName(), ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }
            List<SourceOffset> consumedOffsets = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                if (closed.get() || !started.get()) break;
                boolean published = publishUntilStopped(
                        () -> publishOne(record), () -> started.get() && !closed.get(), this::sleepBackoff);
                if (!published) break;
                consumedOffsets.add(new SourceOffset(record.sourcePartition(), record.sourceOffset()));
            }
            if (!consumedOffsets.isEmpty() && commitsOffsets()) {
                try {
                    commit(consumedOffsets);
                } catch (Exception ex) {
                    log.warn("{}: commit failed on mount {}: {}", getClass().getSimpleName(), ctx.mountId(), ex.getMessage());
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

    /**
     * Publishes one polled record. A polled record is not handed out again while a bridge runs, so
     * a publish that fails with an IllegalStateException is retried after {@code backoff} until it
     * succeeds or {@code running} turns false.
     *
     * @return whether the record was published
     */
    public static boolean publishUntilStopped(Runnable publish, BooleanSupplier running, Runnable backoff) {
        while (running.getAsBoolean()) {
            try {
                publish.run();
                return true;
            } catch (IllegalStateException ex) {
                backoff.run();
            }
        }
        return false;
    }

    private void sleepBackoff() {
        try {
            Thread.sleep(IDLE_BACKOFF_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private void publishOne(SourceRecord record) {
        try {
            String json = MAPPER.writeValueAsString(buildEventMap(toPublish(record)));
            ctx.publish(record.key(), json);
        } catch (Exception ex) {
            log.warn("{}: failed to serialise/publish event (topic={}): {}",
                     getClass().getSimpleName(), record.topic(), ex.getMessage());
            throw new IllegalStateException("publish failed", ex);
        }
    }

    static Map<String, Object> buildEventMap(SourceRecord record) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("topic", record.topic());
        if (record.key() != null) event.put("key", record.key());
        if (record.value() != null) {
            event.put("payload", new String(record.value(), StandardCharsets.UTF_8));
        }
        if (record.headers() != null && !record.headers().isEmpty()) {
            event.put("headers", record.headers());
        }
        event.put("ts", record.timestamp());
        return event;
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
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
