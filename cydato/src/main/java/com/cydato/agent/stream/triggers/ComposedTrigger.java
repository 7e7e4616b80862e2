/*
 * Combines two window triggers into one: each check asks both triggers and keeps the higher- or
 * lower-ranked result by enum order, purge notices go to both, and the wall-clock period is the
 * shorter positive one.
 */
package com.cydato.agent.stream.triggers;

/** Two triggers combined: {@code either} takes the stronger decision, {@code both} the weaker. */
public final class ComposedTrigger implements WindowTrigger {

    private final WindowTrigger left;
    private final WindowTrigger right;
    private final boolean both;

    private ComposedTrigger(WindowTrigger left, WindowTrigger right, boolean both) {
        this.left = left;
        this.right = right;
        this.both = both;
    }

    public static ComposedTrigger both(WindowTrigger left, WindowTrigger right) {
        return new ComposedTrigger(left, right, true);
    }

    public static ComposedTrigger either(WindowTrigger left, WindowTrigger right) {
        return new ComposedTrigger(left, right, false);
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        TriggerResult l = left.shouldFire(ctx), r = right.shouldFire(ctx);
        // Enum order is CONTINUE < FIRE < FIRE_AND_PURGE.
        boolean leftStronger = l.compareTo(r) >= 0;
        // For example, FIRE and CONTINUE give CONTINUE under both and FIRE under either; on a tie
        // the left result is returned.
        return both ? (leftStronger ? r : l) : (leftStronger ? l : r);
    }

    @Override
    public void onPurge(String key, long windowStart, long windowEnd) {
        left.onPurge(key, windowStart, windowEnd);
        right.onPurge(key, windowStart, windowEnd);
    }

    @Override
    public long wallClockPeriodMs() {
        long a = left.wallClockPeriodMs(), b = right.wallClockPeriodMs();
        // A period of 0 or less means none, so 5000 and 0 give 5000, while 5000 and 2000 give
        // 2000.
        if (a <= 0) return b;
        if (b <= 0) return a;
        return Math.min(a, b);
    }
}
