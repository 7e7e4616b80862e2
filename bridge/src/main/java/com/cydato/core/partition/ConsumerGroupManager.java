package com.cydato.core.partition;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** Committed offsets per consumer group, topic and partition (next offset to read). */
public final class ConsumerGroupManager {

    private final Map<String, Map<String, Map<Integer, Long>>> committed = new ConcurrentHashMap<>();

    public void commitOffset(String groupId, String topic, int partition, long offset) {
        committed.computeIfAbsent(groupId, g -> new ConcurrentHashMap<>())
                .computeIfAbsent(topic, t -> new ConcurrentHashMap<>())
                .put(partition, offset);
    }

    /** Committed offset, or {@code -1} when the group never committed on that partition. */
    public long getCommittedOffset(String groupId, String topic, int partition) {
        Map<Integer, Long> parts = committed.getOrDefault(groupId, Map.of()).get(topic);
        Long v = parts == null ? null : parts.get(partition);
        return v == null ? -1L : v;
    }

    public Set<String> getGroups() {
        return new TreeSet<>(committed.keySet());
    }
}
