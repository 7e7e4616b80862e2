package com.cydato.agent.stream.state;

/** The event-time watermark and checkpoint id a stream resumes from after a restart. */
public record WatermarkCursor(long watermarkMillis, long snapshotId) {

    static final String KEY = "__watermark_cursor";

    /** No watermark seen and no checkpoint taken. */
    public static WatermarkCursor initial() {
        return new WatermarkCursor(Long.MIN_VALUE, -1L);
    }

    public void save(StateBackend backend) {
        backend.put(KEY, new long[] {watermarkMillis, snapshotId});
    }

    /** The saved cursor, or {@link #initial()} when none was saved. */
    public static WatermarkCursor load(StateBackend backend) {
        Object raw = backend.get(KEY);
        if (raw instanceof long[] v && v.length == 2) return new WatermarkCursor(v[0], v[1]);
        return initial();
    }
}
