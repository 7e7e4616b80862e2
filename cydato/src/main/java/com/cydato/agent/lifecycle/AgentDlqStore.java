package com.cydato.agent.lifecycle;

import java.util.List;

/** Durable copy of an agent's dead-letter queue: events that failed processing, with payloads. */
public interface AgentDlqStore {

    /** Keeps nothing. */
    AgentDlqStore NOOP = new AgentDlqStore() {
        @Override public void save(String agentName, AgentInstance.FailedEvent entry, byte[] payload) { }
        @Override public List<StoredDlqEntry> load(String agentName) { return List.of(); }
        @Override public boolean remove(String agentName, String eventId) { return false; }
        @Override public int clear(String agentName) { return 0; }
        @Override public int size(String agentName) { return 0; }
    };

    void save(String agentName, AgentInstance.FailedEvent entry, byte[] payload);

    List<StoredDlqEntry> load(String agentName);

    boolean remove(String agentName, String eventId);

    int clear(String agentName);

    int size(String agentName);

    /** A failed event with its original payload. */
    record StoredDlqEntry(AgentInstance.FailedEvent entry, byte[] payload) {}
}
