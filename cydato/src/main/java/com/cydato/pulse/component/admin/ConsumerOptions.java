package com.cydato.pulse.component.admin;

/**
 * Knobs for one-shot consume operations through {@link TestConsumer}.
 *
 * <p>The consumer reads up to {@link #maxMessages()} records or stops
 * after {@link #timeoutMillis()} wall-time — whichever comes first.
 *
 * @param maxMessages      stop after this many records
 * @param timeoutMillis    stop after this wall-time, even if quota not reached
 * @param fromBeginning    {@code true} → read from the earliest offset; {@code false} → tail
 * @param partition        restrict to one partition, or {@code -1} for all
 */
public record ConsumerOptions(
        int maxMessages,
        long timeoutMillis,
        boolean fromBeginning,
        int partition) {

    /** Defaults: 10 records, 1 s wall-time. */
    public static final int  DEFAULT_MAX_MESSAGES  = 10;
    /**
     * Shared by defaults() and the builder, so changing a default changes both.
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = 1_000L;

    /**
     * partition is not range-checked here, and -1 means all partitions; a timeout of 0 is
     * accepted.
     */
    public ConsumerOptions {
        if (maxMessages < 1)    throw new IllegalArgumentException("maxMessages must be >= 1, was " + maxMessages);
        if (timeoutMillis < 0)  throw new IllegalArgumentException("timeoutMillis must be >= 0, was " + timeoutMillis);
    }

    /** Default one-shot consume — 10 records, 1 s wall-time, from beginning, all partitions. */
    public static ConsumerOptions defaults() {
        return new ConsumerOptions(DEFAULT_MAX_MESSAGES, DEFAULT_TIMEOUT_MILLIS, true, -1);
    }

    /** Builder for readability at the call site. */
    public static Builder builder() { return new Builder(); }

    /**
     * Starts from the same values as defaults(); validation runs only in build(), so an invalid
     * value set on the builder fails there.
     */
    public static final class Builder {
        private int     maxMessages   = DEFAULT_MAX_MESSAGES;
        private long    timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private boolean fromBeginning = true;
        private int     partition     = -1;

        private Builder() {}
        public Builder maxMessages(int v)    { this.maxMessages = v;    return this; }
        public Builder timeoutMillis(long v) { this.timeoutMillis = v; return this; }
        public Builder fromBeginning(boolean v) { this.fromBeginning = v; return this; }
        public Builder partition(int v)      { this.partition = v;      return this; }
        public ConsumerOptions build() { return new ConsumerOptions(maxMessages, timeoutMillis, fromBeginning, partition); }
    }
}
