package com.cydato.agent.replay;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Bounded per-agent journal of received events, kept for replay debugging. */
public class EventJournal {

    private final int capacityPerAgent;
    private final Map<String, Deque<Entry>> journals = new ConcurrentHashMap<>();

    public EventJournal(int capacityPerAgent) {
        this.capacityPerAgent = Math.max(1, capacityPerAgent);
    }

    /** Appends an event; the oldest entry goes once the agent's journal is full. */
    public void record(String agentName, String eventId, String eventType, String topic, Map<String, Object> data) {
        Deque<Entry> journal = journals.computeIfAbsent(agentName, k -> new ArrayDeque<>());
        synchronized (journal) {
            if (journal.size() >= capacityPerAgent) journal.removeFirst();
            journal.addLast(new Entry(eventId, eventType, topic, data, System.currentTimeMillis()));
        }
    }

    /** The agent's journal, oldest first. */
    public List<Entry> entries(String agentName) {
        Deque<Entry> journal = journals.get(agentName);
        if (journal == null) return List.of();
        synchronized (journal) {
            return List.copyOf(journal);
        }
    }

    public record Entry(String eventId, String eventType, String topic, Map<String, Object> data, long recordedAtMs) {}
}
