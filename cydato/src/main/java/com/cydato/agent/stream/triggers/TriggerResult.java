package com.cydato.agent.stream.triggers;

/** What a window trigger decides: keep collecting, emit, or emit and drop the window. */
public enum TriggerResult {
    CONTINUE,
    FIRE,
    FIRE_AND_PURGE
}
