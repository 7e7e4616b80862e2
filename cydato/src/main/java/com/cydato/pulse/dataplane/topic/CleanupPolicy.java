package com.cydato.pulse.dataplane.topic;

/**
 * Kafka topic cleanup policy. Pulse never sets {@code compact,delete}; the
 * two-value enum mirrors the broker semantics without the edge case.
 */
public enum CleanupPolicy {

    /** Time/size-based retention — the default for event streams. */
    DELETE,

    /** Latest-value-per-key log compaction — for CDC snapshots, state tables. */
    COMPACT
}
