/*
 * Replication consumer for a single node that does no work: start and close do nothing, the
 * resolver is discarded, and every count, including the bootstrap replay, is zero.
 */
package com.cydato.agent.stream.state;

/** Consumer for a single node: there are no peers, so nothing is ever applied. */
public final class NoopStateReplicationConsumer implements StateReplicationConsumer {

    private final String agentId;

    public NoopStateReplicationConsumer(String agentId) {
        this.agentId = agentId;
    }

    @Override public String name() { return "noop"; }
    @Override public String agentId() { return agentId; }
    /**
     * The resolver is dropped because no record is ever decided.
     */
    @Override public void setConflictResolver(StateConflictResolver resolver) { }
    @Override public long replayFromBootstrap() { return 0; }
    @Override public void start() { }
    @Override public long appliedCount() { return 0; }
    @Override public long skippedOwnOriginCount() { return 0; }
    @Override public long skippedDedupCount() { return 0; }
    @Override public long skippedConflictCount() { return 0; }
    @Override public long applyFailureCount() { return 0; }
    @Override public void close() { }
}
