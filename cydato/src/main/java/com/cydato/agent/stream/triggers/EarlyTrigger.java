package com.cydato.agent.stream.triggers;

import java.time.Duration;

/** Emits partial results at most once per period while a window is open; fires and purges at its end. */
public final class EarlyTrigger implements WindowTrigger {

    private final long periodMs;

    public EarlyTrigger(Duration period) {
        this.periodMs = Math.max(1L, period.toMillis());
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        if (ctx.watermarkPassedEnd()) return TriggerResult.FIRE_AND_PURGE;
        if (ctx.eventCount() > 0 && (ctx.lastFireTime() == Long.MIN_VALUE
                || ctx.processingTime() - ctx.lastFireTime() >= periodMs)) {
            return TriggerResult.FIRE;
        }
        return TriggerResult.CONTINUE;
    }

    @Override
    public long wallClockPeriodMs() {
        return periodMs;
    }
}
