package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;

import java.util.List;

/** One replicated log entry: the events appended to a (topic, partition) at a Raft index. */
public record RaftLogEntry(long term, long index, String topic, int partition, List<StreamEvent> events) {

    public RaftLogEntry {
        events = events == null ? List.of() : List.copyOf(events);
    }

    public static RaftLogEntry of(long term, long index, String topic, int partition, List<StreamEvent> events) {
        return new RaftLogEntry(term, index, topic, partition, events);
    }
}
