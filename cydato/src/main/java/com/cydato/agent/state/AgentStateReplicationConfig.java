package com.cydato.agent.state;

/** Settings of the replicated agent-state store. */
public record AgentStateReplicationConfig(int replicationFactor, long snapshotIntervalMs,
                                          long replicationTimeoutMs, boolean compressionEnabled) {

    /** A single node: no followers, snapshots every minute. */
    public static AgentStateReplicationConfig standalone() {
        return new AgentStateReplicationConfig(1, 60_000, 5_000, false);
    }

    /** Replication is on when more than one copy is required. */
    public boolean isReplicationEnabled() {
        return replicationFactor > 1;
    }
}
