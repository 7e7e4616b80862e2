package com.cydato.agent.stream.triggers;

import com.cydato.common.event.StreamEvent;

/**
 * What a trigger sees about one open window. {@code event} is the arriving event or null for
 * timer and watermark checks; {@code watermark} is Long.MIN_VALUE without event time;
 * {@code lastFireTime} is Long.MIN_VALUE until the window first fired.
 */
public record WindowContext(StreamEvent event, String key, long windowStart, long windowEnd,
                            long eventCount, long watermark, long processingTime, long lastFireTime) {

    /** True once the watermark has reached the window end. */
    public boolean watermarkPassedEnd() {
        return watermark != Long.MIN_VALUE && watermark >= windowEnd;
    }
}
