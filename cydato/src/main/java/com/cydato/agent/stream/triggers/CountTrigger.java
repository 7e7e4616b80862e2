package com.cydato.agent.stream.triggers;

/** Fires and purges a window once it holds {@code threshold} events (or at its end). */
public final class CountTrigger implements WindowTrigger {

    private final long threshold;

    public CountTrigger(long threshold) {
        if (threshold < 1) throw new IllegalArgumentException("count trigger threshold must be >= 1");
        this.threshold = threshold;
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        if (ctx.eventCount() >= threshold || ctx.watermarkPassedEnd()) return TriggerResult.FIRE_AND_PURGE;
        return TriggerResult.CONTINUE;
    }
}
