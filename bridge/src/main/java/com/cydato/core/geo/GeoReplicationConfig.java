package com.cydato.core.geo;

import java.time.Duration;

/** Settings of a {@link GeoReplicationManager}. */
public record GeoReplicationConfig(GeoReplicationMode mode, ConflictStrategy conflictStrategy,
                                   Duration pollInterval) {

    /** Replication off, last writer wins, 1 s poll. */
    public static GeoReplicationConfig disabled() {
        return new GeoReplicationConfig(GeoReplicationMode.DISABLED, ConflictStrategy.LAST_WRITER_WINS,
                Duration.ofSeconds(1));
    }
}
