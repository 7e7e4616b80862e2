package com.cydato.agent.stream.dlq;

/** How far behind the watermark an event may be before it is quarantined. */
public record LateEventRouterConfig(long graceMillis) {

    private static final long DEFAULT_GRACE_MILLIS = 0L;

    public LateEventRouterConfig {
        if (graceMillis < 0) throw new IllegalArgumentException("graceMillis must be >= 0");
    }

    /** No grace: anything behind the watermark is late. */
    public static LateEventRouterConfig defaults() {
        return new LateEventRouterConfig(DEFAULT_GRACE_MILLIS);
    }
}
