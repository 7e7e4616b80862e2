package com.cydato.core.cluster;

import java.util.concurrent.atomic.AtomicLong;

/** Controller state machine counters: the index of the last applied entry, {@code -1} before any. */
public final class ControllerState {

    private final AtomicLong lastAppliedIndex = new AtomicLong(-1L);

    public long getLastAppliedIndex() {
        return lastAppliedIndex.get();
    }
}
