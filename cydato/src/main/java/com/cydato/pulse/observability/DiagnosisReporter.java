package com.cydato.pulse.observability;

import com.cydato.pulse.health.PlatformSentinelProvider;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls {@link PlatformSentinelProvider#latestReport()} at regular intervals
 * and publishes diagnosis-change events onto the
 * {@link com.cydato.pulse.observability.PlatformEventCategory#DIAGNOSIS}
 * category of the {@link PlatformEventPublisher}.
 *
 * <p>The reporter compares successive reports and publishes one
 * {@code DIAGNOSIS} event per change.
 *
 * <p>Throttling rule: an unchanged non-INFO diagnosis is re-emitted as a
 * heartbeat at most once per {@link #HEARTBEAT_INTERVAL_MS}; an unchanged
 * INFO diagnosis is never re-emitted. A change is published immediately.
 */
public final class DiagnosisReporter implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(DiagnosisReporter.class);

    /** Poll interval. */
    static final long TICK_INTERVAL_MS = 5_000L;

    /**
     * Heartbeat re-emit interval (15 minutes) for an unchanged non-INFO
     * diagnosis.
     */
    static final long HEARTBEAT_INTERVAL_MS = 15 * 60_000L;

    static final String SOURCE = "platform-sentinel";

    private final PlatformSentinelProvider sentinel;
    private final PlatformEventPublisher publisher;
    private final ScheduledExecutorService scheduler;

    private volatile boolean started;
    private volatile String lastFingerprint;
    private final AtomicLong lastEmitMs = new AtomicLong(0);

    public DiagnosisReporter(PlatformSentinelProvider sentinel, PlatformEventPublisher publisher) {
        this.sentinel = Objects.requireNonNull(sentinel, "sentinel");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-diagnosis-reporter");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts the periodic poll loop. Idempotent. */
    public synchronized void start() {
        if (started) return;
        started = true;
        scheduler.scheduleAtFixedRate(this::tick, TICK_INTERVAL_MS,
                TICK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        LOG.info("DiagnosisReporter started — polling sentinel every {} ms (heartbeat {} ms)",
                TICK_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
    }

    /** Single poll cycle. */
    void tick() {
        // Wall-clock time: a clock stepped backwards shrinks nowMs - lastEmitMs and delays the
        // next heartbeat.
        tick(System.currentTimeMillis());
    }

    /** Poll cycle with an explicit wall-clock time. */
    void tick(long nowMs) {
        PlatformSentinelProvider.HealthReportView report;
        // A sentinel failure ends only this tick; catching it keeps the fixed-rate schedule from
        // being cancelled.
        try {
            report = sentinel.latestReport();
        } catch (RuntimeException ex) {
            LOG.debug("DiagnosisReporter: sentinel poll failed ({})", ex.getMessage());
            return;
        }
        // A null report or diagnosis skips the tick and leaves the last fingerprint and emit time
        // untouched.
        if (report == null) return;
        PlatformSentinelProvider.DiagnosisView dx = report.diagnosis();
        if (dx == null) return;
        // No-issue + UNKNOWN status => nothing useful to report.
        if ("none".equals(dx.issue()) && "UNKNOWN".equals(report.status())) {
            return;
        }
        // Skipped reports never update lastFingerprint, so the next diagnosis is compared with the
        // last one actually emitted. Null parts become the text "null", so the fingerprint itself
        // is never null.
        String fingerprint = dx.issue() + "|" + dx.severity() + "|" + report.status();
        boolean changed = !fingerprint.equals(lastFingerprint);
        // Same fingerprint: a non-INFO diagnosis re-emits at most once per
        // HEARTBEAT_INTERVAL_MS; INFO never re-emits.
        boolean heartbeatDue = !"INFO".equals(dx.severity())
                && lastFingerprint != null
                && nowMs - lastEmitMs.get() >= HEARTBEAT_INTERVAL_MS;
        // lastFingerprint != null means no heartbeat fires before the first emit. With 5 s ticks,
        // an unchanged non-INFO diagnosis re-emits on the first tick at least 900,000 ms after the
        // last emit, about every 180 ticks.
        if (!changed && !heartbeatDue) return;
        try {
            publisher.publish(
                    PlatformEventCategory.DIAGNOSIS,
                    SOURCE,
                    PlatformEvent.dataBuilder()
                            .put("status", report.status())
                            .put("issue", dx.issue())
                            .put("description", dx.description())
                            .put("severity", dx.severity())
                            .put("confidence", dx.confidence())
                            .put("recommendation", dx.recommendation())
                            .put("heartbeat", !changed)
                            .build());
            // State advances only after publish returns, so a failed publish is retried on the
            // next tick as a change or heartbeat.
            lastFingerprint = fingerprint;
            lastEmitMs.set(nowMs);
        } catch (RuntimeException ex) {
            LOG.debug("DiagnosisReporter: publish failed ({})", ex.getMessage());
        }
    }

    /** Diagnostic — last fingerprint emitted, {@code null} if never fired. */
    String lastFingerprint() { return lastFingerprint; }

    @Override
    public void close() {
        scheduler.shutdownNow();
        try {
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                LOG.debug("DiagnosisReporter did not terminate cleanly");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
