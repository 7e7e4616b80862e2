/*
 * Holds checkpoints and per-agent memories in concurrent maps keyed by agent name, with nothing
 * written to disk. A memory appears on its first put and is removed whole on clear. Snapshot and
 * restore copy the maps one level deep, so the stored values themselves are shared.
 */
package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Non-durable {@link AgentStateStore} kept in memory. */
public class InMemoryStateStore implements AgentStateStore {

    private final Map<String, AgentCheckpoint> checkpoints = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<>();

    @Override
    public void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> actions) {
        // lastEvent must not be null, and the checkpoint is stamped with the current time rather
        // than the event's time.
        checkpoints.put(agentName, AgentCheckpoint.of(agentName, lastEvent.getId(), lastEvent.getOffset(), actions));
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return Optional.ofNullable(checkpoints.get(agentName));
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        // Hands out the stored map itself, not a copy.
        return memories.get(agentName);
    }

    @Override
    public void putMemory(String agentName, String key, Object value) {
        // A ConcurrentHashMap rejects null values, so putting a null value throws
        // NullPointerException.
        memories.computeIfAbsent(agentName, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public void clearMemory(String agentName) {
        memories.remove(agentName);
    }

    @Override
    public AgentStateSnapshot snapshot() {
        Map<String, Map<String, Object>> copy = new HashMap<>();
        memories.forEach((k, v) -> copy.put(k, new HashMap<>(v)));
        // The version is always 0 here.
        return new AgentStateSnapshot(0L, new HashMap<>(checkpoints), copy, Instant.now());
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        checkpoints.clear();
        checkpoints.putAll(snapshot.checkpoints());
        memories.clear();
        // Fresh ConcurrentHashMaps keep later puts out of the snapshot's own maps.
        snapshot.memories().forEach((k, v) -> memories.put(k, new ConcurrentHashMap<>(v)));
    }
}
