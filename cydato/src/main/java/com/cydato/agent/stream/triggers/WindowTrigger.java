package com.cydato.agent.stream.triggers;

/** Decides when a window emits its result. */
public interface WindowTrigger {

    TriggerResult shouldFire(WindowContext ctx);

    /** Called after a window was purged. */
    default void onPurge(String key, long windowStart, long windowEnd) {
    }

    /** Period of wall-clock checks while a window is open; 0 for none. */
    default long wallClockPeriodMs() {
        return 0L;
    }
}
