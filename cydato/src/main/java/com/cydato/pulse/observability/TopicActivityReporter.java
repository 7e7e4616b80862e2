package com.cydato.pulse.observability;

import com.cydato.pulse.event.PulseEventBus;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains per-topic activity from the {@link PulseEventBus}'s
 * {@link com.cydato.pulse.event.PulseEventBus#snapshotAndResetTopicDeltas()
 * snapshot} into one
 * {@link PlatformEventCategory#TOPIC_ACTIVITY} envelope per active topic per second.
 *
 * <p>The reporter is tick-based and runs on a single daemon scheduler thread.
 * An empty snapshot publishes nothing.
 */
public final class TopicActivityReporter implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(TopicActivityReporter.class);

    /** Tick interval in milliseconds — one envelope per active topic per second. */
    private static final long TICK_INTERVAL_MS = 1_000L;

    private final PulseEventBus bus;
    private final PlatformEventPublisher publisher;
    private final ScheduledExecutorService scheduler;
    private volatile boolean started;

    public TopicActivityReporter(PulseEventBus bus, PlatformEventPublisher publisher) {
        this.bus = Objects.requireNonNull(bus, "bus");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "pulse-topic-activity-reporter");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Idempotent: only the first call schedules. The first tick runs one full interval after
     * start.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        // With scheduleAtFixedRate, a tick that throws cancels every later run. That is why tick
        // catches RuntimeException around both the snapshot and each publish.
        scheduler.scheduleAtFixedRate(this::tick,
            TICK_INTERVAL_MS, TICK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        LOG.info("TopicActivityReporter started — emitting TOPIC_ACTIVITY every {} ms",
            TICK_INTERVAL_MS);
    }

    /**
     * One tick: snapshot per-topic deltas and publish one PlatformEvent per
     * topic in the snapshot; the reset happens inside
     * {@link PulseEventBus#snapshotAndResetTopicDeltas()}.
     */
    void tick() {
        Map<String, Long> deltas;
        try {
            deltas = bus.snapshotAndResetTopicDeltas();
        } catch (RuntimeException ex) {
            // A failed snapshot skips only this tick; the next tick tries again.
            LOG.warn("TopicActivityReporter: snapshot failed ({})", ex.getMessage());
            return;
        }
        if (deltas.isEmpty()) return;

        for (Map.Entry<String, Long> e : deltas.entrySet()) {
            try {
                // The topic name is both the event source and a data field. rateEvtPerSec equals
                // delta only because the tick is exactly one second: 250 events in one tick gives
                // 250. A different interval would make the two values differ.
                publisher.publish(PlatformEventCategory.TOPIC_ACTIVITY, e.getKey(),
                    PlatformEvent.dataBuilder()
                        .put("topic", e.getKey())
                        .put("delta", e.getValue())
                        .put("rateEvtPerSec", e.getValue())
                        .build());
            } catch (RuntimeException ex) {
                // One failing topic does not stop the others. Its delta has already been reset, so
                // those counts are not published.
                LOG.debug("TopicActivityReporter: publish failed for topic={}: {}",
                    e.getKey(), ex.getMessage());
            }
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts a tick in progress. start() cannot reschedule afterwards because
        // started stays true.
        scheduler.shutdownNow();
        try {
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                LOG.debug("TopicActivityReporter did not terminate cleanly");
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
