package com.cydato.pulse.runtime;

import com.cydato.pulse.observability.PlatformEvent;
import com.cydato.pulse.observability.PlatformEventCategory;
import com.cydato.pulse.observability.PlatformEventPublisher;
import com.cydato.pulse.persistence.PulseStore;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects OS sleep+wake cycles by comparing the wall-clock delta
 * between successive probe ticks to a configured threshold. When the delta
 * exceeds {@link #SLEEP_THRESHOLD_MS}, the host process is taken to have
 * paused while the OS slept.
 *
 * <p>On detection, this monitor calls {@link PulseStore#evictIdleConnections()},
 * publishes a {@code SLEEP_WAKE} platform event when a publisher is wired,
 * and runs the optional wake callback.
 *
 * <h3>Threshold</h3>
 * The threshold is {@code 60s}. {@link #wakeCount()} reports how many
 * wakes have been detected.
 *
 * <p>Thread-safe.
 */
public final class SleepWakeDetector implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(SleepWakeDetector.class);

    /** Probe wall-clock period (ms). */
    public static final long PROBE_INTERVAL_MS = 5_000L;

    /** Wall-clock delta (ms) above which a tick is classified as a wake. */
    public static final long SLEEP_THRESHOLD_MS = 60_000L;

    private final ScheduledExecutorService scheduler;
    private final LongSupplier clock;
    private final PulseStore store;
    private final AtomicLong lastTick;
    private final AtomicLong wakeCount = new AtomicLong(0);
    private volatile boolean started;

    /**
     * Optional platform-event publisher; when null, sleep-wake observations
     * only reach the log line.
     */
    private volatile PlatformEventPublisher platformEventPublisher;

    /**
     * Optional callback invoked on every detected wake. The callback runs
     * <em>after</em> the connection eviction call, on the same scheduler
     * thread (single-threaded executor).
     */
    private volatile Runnable onWakeCallback;

    /** Wire the publisher. Safe to call before {@link #start()}. */
    public void setPlatformEventPublisher(PlatformEventPublisher publisher) {
        this.platformEventPublisher = publisher;
    }

    /** Wire the wake callback. Safe to call before {@link #start()}. */
    public void setOnWakeCallback(Runnable callback) {
        this.onWakeCallback = callback;
    }

    public SleepWakeDetector(PulseStore store) {
        this(store, System::currentTimeMillis);
    }

    /** Test seam &mdash; injects a controllable clock. */
    SleepWakeDetector(PulseStore store, LongSupplier clock) {
        this.store = Objects.requireNonNull(store, "store");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Seeded at construction and reseeded in start(), so the first scheduled probe measures
        // its delta from start() rather than from construction time.
        this.lastTick = new AtomicLong(clock.getAsLong());
        // A single thread means probe() never overlaps itself on the scheduler. The daemon flag
        // keeps the detector from holding the JVM open.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-sleep-wake-detector");
            t.setDaemon(true);
            return t;
        });
    }

    /** Start the probe loop. Idempotent. */
    public synchronized void start() {
        // The synchronized check and the flag stop a second call from scheduling a second probe
        // loop.
        if (started) return;
        started = true;
        lastTick.set(clock.getAsLong());
        // At a 5_000 ms period a normal delta is about 5_000 ms. The 60_000 ms threshold leaves 12
        // periods of headroom, so scheduler lag or GC pauses are not counted as wakes. If this
        // task ever threw, the executor would suppress every later run. That is why each step
        // inside a wake is wrapped in a catch.
        scheduler.scheduleAtFixedRate(this::probe,
                PROBE_INTERVAL_MS, PROBE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        LOG.info("SleepWakeDetector started — probe every {} ms, threshold {} ms",
                PROBE_INTERVAL_MS, SLEEP_THRESHOLD_MS);
    }

    /**
     * Single probe tick. On wake detection: logs a warn line and calls
     * {@link PulseStore#evictIdleConnections()}.
     *
     * <p>Tests reach this directly via package-private visibility to avoid
     * coordinating with the bg thread.
     */
    void probe() {
        long now = clock.getAsLong();
        // getAndSet reads and replaces in one step, so each delta covers exactly the gap since the
        // previous probe. This holds even when tests call probe() while the scheduler thread is
        // running. Example: previous 1_000, now 91_000 gives delta 90_000, which counts as a wake.
        long previous = lastTick.getAndSet(now);
        long delta = now - previous;
        // Strictly greater, so a delta of exactly 60_000 is not a wake. A backward wall-clock jump
        // gives a negative delta and is ignored.
        if (delta > SLEEP_THRESHOLD_MS) {
            long wakes = wakeCount.incrementAndGet();
            LOG.warn("SleepWakeDetector: detected clock leap of {} ms (likely OS sleep+wake #{}); "
                    + "evicting idle DB connections", delta, wakes);
            try {
                // Eviction runs first, then the event, then the callback. The callback relies on
                // this order.
                store.evictIdleConnections();
            } catch (RuntimeException ex) {
                // Best-effort: eviction failure must not break the detector loop.
                LOG.warn("evictIdleConnections threw {} — pools will be refilled lazily on next borrow",
                        ex.getClass().getSimpleName());
            }
            // Read the volatile field once, so the null check and the call see the same publisher.
            PlatformEventPublisher pub = platformEventPublisher;
            if (pub != null) {
                try {
                    pub.publish(PlatformEventCategory.SLEEP_WAKE, "system",
                            PlatformEvent.dataBuilder()
                                    .put("deltaMs", delta)
                                    .put("wakeCount", wakes)
                                    .build());
                } catch (RuntimeException ignored) {
                    // Best-effort — never let a publisher failure break
                    // the detector loop or the wake callback below.
                }
            }
            // Same single read of the volatile field as for the publisher above.
            Runnable cb = onWakeCallback;
            if (cb != null) {
                try {
                    cb.run();
                } catch (RuntimeException ex) {
                    LOG.warn("SleepWakeDetector: onWakeCallback threw {} — continuing",
                            ex.getClass().getSimpleName());
                }
            }
        }
    }

    /** Total wake events detected since construction. */
    public long wakeCount() {
        return wakeCount.get();
    }

    @Override
    public void close() {
        // shutdownNow interrupts a probe that is in flight. close() then waits up to 2 seconds,
        // and a timeout is only logged.
        scheduler.shutdownNow();
        try {
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                LOG.debug("SleepWakeDetector scheduler did not terminate cleanly");
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
