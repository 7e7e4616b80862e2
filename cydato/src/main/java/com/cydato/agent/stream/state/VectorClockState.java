package com.cydato.agent.stream.state;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A node's vector clock plus the clock of the last write to each key. */
public final class VectorClockState {

    private final String localNodeId;
    private final Map<String, Long> clock = new HashMap<>();
    private final Map<String, Map<String, Long>> keyClocks = new ConcurrentHashMap<>();

    public VectorClockState(String localNodeId) {
        this.localNodeId = localNodeId;
    }

    /** Advances this node's own counter and returns a copy of the whole clock. */
    public synchronized Map<String, Long> tickLocal() {
        clock.merge(localNodeId, 1L, Long::sum);
        return Map.copyOf(clock);
    }

    /** Takes the element-wise maximum with a remote clock. */
    public synchronized void mergeRemote(Map<String, Long> remote) {
        remote.forEach((node, counter) -> clock.merge(node, counter, Math::max));
    }

    /** The clock of the last write to the key; empty when none is known. */
    public Map<String, Long> getKeyVc(String key) {
        Map<String, Long> vc = keyClocks.get(key);
        return vc != null ? vc : Map.of();
    }

    public void setKeyVc(String key, Map<String, Long> vc) {
        if (vc == null || vc.isEmpty()) keyClocks.remove(key);
        else keyClocks.put(key, Map.copyOf(vc));
    }

    public synchronized Map<String, Long> currentClock() {
        return new HashMap<>(clock);
    }
}
