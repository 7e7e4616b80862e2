package com.cydato.agent.stream.dlq;

import com.cydato.common.event.StreamEvent;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes too-late events into a per-agent dead-letter topic and keeps a
 * per-agent counter of routed events.
 *
 * <p>"Too late" is defined as: the event's timestamp is older than the
 * current watermark minus {@link LateEventRouterConfig#graceMillis()}.
 * The router does NOT track the watermark itself — callers compute it
 * and pass it in.
 */
public final class LateEventRouter {

    private static final Logger log = LoggerFactory.getLogger(LateEventRouter.class);

    /** Topic prefix used for the per-agent dead-letter stream. */
    private static final String DLQ_PREFIX = "__pulse.dlq.late.";

    private final LateEventSink sink;
    private final LateEventRouterConfig config;

    /** Per-agent count of routed late events. */
    private final ConcurrentHashMap<String, AtomicLong> lateCounters = new ConcurrentHashMap<>();

    public LateEventRouter(LateEventSink sink, LateEventRouterConfig config) {
        this.sink = Objects.requireNonNull(sink, "sink");
        this.config = Objects.requireNonNull(config, "config");
    }

    /** Convenience constructor using default config. */
    public LateEventRouter(LateEventSink sink) {
        this(sink, LateEventRouterConfig.defaults());
    }

    public LateEventRouterConfig config() {
        return config;
    }

    /**
     * Derive the dead-letter topic name for a given agent id. All events
     * quarantined by one agent land in the same topic.
     */
    public static String dlqTopicFor(String agentId) {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        return DLQ_PREFIX + agentId;
    }

    /**
     * Decide and (if the event is too late) route. Returns {@code true} if
     * the event was quarantined, {@code false} if it was on-time and the
     * caller should continue to process it normally.
     *
     * <p>"Too late" = {@code event.timestampEpochMillis() <
     * watermarkMillis - graceMillis}.
     *
     * @param agentId          agent whose dead-letter topic receives the event
     * @param event            candidate late event
     * @param watermarkMillis  current watermark (epoch ms)
     * @return true if quarantined, false if on-time
     */
    public boolean classifyAndRoute(String agentId, StreamEvent event, long watermarkMillis) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(event, "event");
        long eventTs = event.getTimestampEpochMillis();
        long boundary = watermarkMillis - config.graceMillis();
        // Equality counts as on time. Example: watermark 10_000 and grace 2_000 give a boundary of
        // 8_000. An event at 8_000 is on time, and one at 7_999 is routed.
        if (eventTs >= boundary) {
            return false;
        }
        // Blank agentIds are rejected only here, so an on-time event with a blank agentId returns
        // false without error.
        String dlq = dlqTopicFor(agentId);
        String reason = "late: eventTime=" + eventTs + " < watermark(" + watermarkMillis
                + ") - grace(" + config.graceMillis() + ")";
        try {
            // Sink failures are logged, and the event is neither counted nor reported as
            // quarantined.
            sink.route(dlq, event, reason);
        } catch (RuntimeException ex) {
            log.warn("LateEventRouter sink failed for agent={}, topic={}: {}",
                    agentId, dlq, ex.toString());
            return false;
        }
        // computeIfAbsent makes concurrent first routes for one agent share a single counter.
        lateCounters.computeIfAbsent(agentId, k -> new AtomicLong()).incrementAndGet();
        return true;
    }

    /** Number of late events routed for one agent. */
    public long lateRoutedCount(String agentId) {
        // Agents that never had a late event have no counter and read as 0.
        AtomicLong c = lateCounters.get(agentId);
        return c == null ? 0 : c.get();
    }

    /** Total across every agent. */
    public long totalLateRoutedCount() {
        long sum = 0;
        // Counters are read one at a time, so the sum is not a consistent snapshot while routing
        // continues.
        for (AtomicLong c : lateCounters.values()) {
            sum += c.get();
        }
        return sum;
    }

    /** Reset internal counters. */
    public void resetCounters() {
        lateCounters.clear();
    }
}
