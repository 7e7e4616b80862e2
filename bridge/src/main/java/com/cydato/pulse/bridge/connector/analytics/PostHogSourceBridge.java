package com.cydato.pulse.bridge.connector.analytics;

import com.cydato.connect.analytics.PostHogSourceConnector;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.bridge.connector.PollingSourceBridge;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SourceConnector} adapter for {@link PostHogSourceConnector}.
 * Pulls PostHog events from the delegate and publishes them
 * into a Pulse topic for downstream processing.
 *
 * <p>Configuration keys (passed to {@link PostHogSourceConnector}):</p>
 * <ul>
 *   <li>{@code posthog.personal.api.key} — personal API key</li>
 *   <li>{@code posthog.source.endpoint} — defaults to
 *       {@code https://app.posthog.com/api/event/}</li>
 *   <li>{@code posthog.source.after} — initial cursor (ISO-8601)</li>
 *   <li>{@code posthog.source.limit} — page size</li>
 *   <li>{@code posthog.retry.max} — max retries</li>
 * </ul>
 *
 * <p>Threading model: {@link #start()} spawns a single virtual thread
 * loop calling {@code delegate.poll(timeout)}, publishing every
 * returned record via {@link SourceContext#publish}, and committing
 * the resulting offsets back to the delegate. When the delegate returns
 * an empty page, or the poll fails, the loop sleeps briefly before
 * retrying.</p>
 */
public final class PostHogSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(PostHogSourceBridge.class);

    public static final String TYPE = "posthog-source";

    /** Timeout passed into {@link PostHogSourceConnector#poll}. */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);

    /** Backoff after an empty poll or a poll error. */
    private static final long IDLE_BACKOFF_MS = 1_000L;

    private SourceContext ctx;
    private PostHogSourceConnector delegate;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile Thread pollThread;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "PostHog Source (poll)";
    }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                ConnectorField.secret("posthog.personal.api.key",
                        "Personal API key", "phx_\u2026"),
                ConnectorField.optionalText("posthog.source.endpoint",
                                "Events API endpoint",
                                "https://app.posthog.com/api/event/")
                        .withDefault("https://app.posthog.com/api/event/")
                        .withHelp("Use https://eu.posthog.com/api/event/ for the EU cloud"),
                ConnectorField.optionalText("posthog.source.after",
                        "Start after (ISO-8601)",
                        "2026-01-01T00:00:00Z")
                        .withHelp("Initial cursor; blank = from the most recent events"),
                ConnectorField.number("posthog.source.limit",
                        "Page size",
                        "100",
                        null),
                ConnectorField.number("posthog.retry.max",
                        "Max retries",
                        "4",
                        null)
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");

        // Re-initialising first stops and closes any delegate from an earlier call, so only one
        // delegate is ever held.
        closeDelegateQuietly();

        // A fresh random suffix gives each initialise call its own connector id.
        ConnectorConfig connectCfg = new ConnectorConfig(
                "posthog-source-" + UUID.randomUUID(), config);
        PostHogSourceConnector d = new PostHogSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // The field is assigned only after both initialize and start succeed. On failure it
            // stays null, so start() throws instead of polling a half-built delegate.
            this.delegate = d;
            log.info("PostHogSourceBridge initialised (mountId={}, outputTopic={})",
                    ctx.mountId(), ctx.outputTopic());
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignore) { /* the original failure is rethrown */ }
            throw ex;
        }
    }

    @Override
    public void start() {
        // The compare-and-set makes repeated start calls no-ops; only the caller that flips false
        // to true spawns the poll thread.
        if (!started.compareAndSet(false, true)) return;
        if (delegate == null) {
            // Resets the flag so a later start after a successful initialize can still proceed.
            started.set(false);
            throw new IllegalStateException(
                    "PostHogSourceBridge: start() called before initialize()");
        }
        pollThread = Thread.ofVirtual()
                .name("posthog-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("PostHogSourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        // Clearing started is what makes the poll loop exit at its next check. Calling stop when
        // not started does nothing.
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            try {
                // Waits at most 5 s. A loop still inside a 250 ms poll or a 1 s backoff usually
                // finishes within that; if not, stop returns while the thread is still running.
                pt.join(5_000L);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close() {
        // Close runs at most once and is final, because the loop also checks closed. It stops the
        // loop before tearing down the delegate the loop reads.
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

    /**
     * Virtual-thread poll loop. Pulls a page from the delegate, publishes
     * each record as a Pulse event, commits the corresponding offsets
     * back, and sleeps for an idle backoff when no records were
     * returned. Exits clean on stop / close without throwing.
     */
    private void runPollLoop() {
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                batch = delegate.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                log.warn("PostHogSourceBridge: poll error on mount {}: {}",
                        ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }
            // A null page is treated like an empty one: back off, then poll again.
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }
            List<SourceOffset> consumed = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                // If stop or close arrives mid-batch, the remaining records are neither published
                // nor committed. Only the prefix already handled is committed.
                if (closed.get() || !started.get()) break;
                boolean published = PollingSourceBridge.publishUntilStopped(
                        () -> publishOne(record), () -> started.get() && !closed.get(), this::sleepBackoff);
                // The offset is recorded only once the record has been published.
                if (!published) break;
                consumed.add(new SourceOffset(
                        record.sourcePartition(), record.sourceOffset()));
            }
            if (!consumed.isEmpty()) {
                try {
                    // A failed commit is logged and not retried; the loop continues with the next
                    // poll.
                    delegate.commit(consumed);
                } catch (Exception ex) {
                    log.warn("PostHogSourceBridge: commit failed on mount {}: {}",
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

    private void publishOne(SourceRecord record) {
        try {
            // A null value is published as the empty JSON object "{}". Other values are decoded as
            // UTF-8.
            String payload = record.value() == null
                    ? "{}"
                    : new String(record.value(), StandardCharsets.UTF_8);
            ctx.publish(record.key(), payload);
        } catch (Exception ex) {
            // Log and rethrow so the poll loop retries the event before committing its offset.
            log.warn("PostHogSourceBridge: failed to publish event: {}", ex.getMessage());
            throw new IllegalStateException(ex);
        }
    }

    private void sleepBackoff() {
        try {
            Thread.sleep(IDLE_BACKOFF_MS);
        } catch (InterruptedException ie) {
            // The interrupt is restored rather than swallowed. The loop condition, not the
            // interrupt, decides when polling ends.
            Thread.currentThread().interrupt();
        }
    }

    private void closeDelegateQuietly() {
        // Nothing to release before the first successful initialise or after a previous close.
        if (delegate == null) return;
        try {
            delegate.stop();
        } catch (Exception e) {
            log.warn("PostHogSourceBridge: error stopping delegate: {}", e.getMessage());
        }
        // Close is attempted even if stop failed, and the field is cleared either way.
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("PostHogSourceBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
