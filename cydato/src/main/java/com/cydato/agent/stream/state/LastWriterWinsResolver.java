package com.cydato.agent.stream.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Applies a remote record only if it is not older than the last local write of the key. */
public final class LastWriterWinsResolver implements StateConflictResolver {

    private final Map<String, Long> lastWrite = new ConcurrentHashMap<>();

    @Override
    public boolean shouldApply(StateReplicationRecord remote) {
        if (remote == null) return false;
        if (remote.type() == StateReplicationRecord.Type.CHECKPOINT || remote.key() == null) return true;
        Long local = lastWrite.get(remote.key());
        return local == null || remote.timestamp() >= local;
    }

    @Override
    public void recordLocalWrite(String key, long timestamp) {
        if (key != null) lastWrite.merge(key, timestamp, Math::max);
    }

    @Override public String name() { return "last-writer-wins"; }
}
