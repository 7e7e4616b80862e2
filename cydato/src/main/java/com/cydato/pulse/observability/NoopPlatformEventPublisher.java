package com.cydato.pulse.observability;

import java.util.concurrent.atomic.AtomicLong;

/**
 * No-op {@link PlatformEventPublisher} — drops every event silently.
 *
 * <p>A counter exposes how many events were dropped.
 */
public final class NoopPlatformEventPublisher implements PlatformEventPublisher {

    private final AtomicLong drops = new AtomicLong(0);

    @Override
    public void publish(PlatformEvent event) {
        // Counts every call, including null events and calls made through the three-argument
        // overload.
        drops.incrementAndGet();
    }

    /** Returns the cumulative count of dropped events since construction. */
    public long droppedCount() { return drops.get(); }
}
