package com.cydato.agent.stream.triggers;

/** The default: a window fires once, and is purged, when the watermark passes its end. */
public final class OnTimeTrigger implements WindowTrigger {

    public static final OnTimeTrigger INSTANCE = new OnTimeTrigger();

    private OnTimeTrigger() {}

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        return ctx.watermarkPassedEnd() ? TriggerResult.FIRE_AND_PURGE : TriggerResult.CONTINUE;
    }
}
