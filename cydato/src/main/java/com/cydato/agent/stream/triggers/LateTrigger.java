package com.cydato.agent.stream.triggers;

import java.time.Duration;

/**
 * Fires when the watermark passes the window end but keeps the window for a grace period, firing
 * again for each late event; purges once the watermark passes end + grace.
 */
public final class LateTrigger implements WindowTrigger {

    private static final Duration DEFAULT_GRACE = Duration.ofMinutes(1);

    private final long graceMs;

    public LateTrigger() {
        this(DEFAULT_GRACE);
    }

    public LateTrigger(Duration grace) {
        this.graceMs = Math.max(0L, grace.toMillis());
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        if (!ctx.watermarkPassedEnd()) return TriggerResult.CONTINUE;
        if (ctx.watermark() >= ctx.windowEnd() + graceMs) return TriggerResult.FIRE_AND_PURGE;
        // On time (first fire) or a late event within the grace period.
        if (ctx.lastFireTime() == Long.MIN_VALUE || ctx.event() != null) return TriggerResult.FIRE;
        return TriggerResult.CONTINUE;
    }
}
