package com.cydato.agent.stream.state;

/** Applies peers' replicated state mutations to the local state backend. */
public interface StateReplicationConsumer extends AutoCloseable {

    String name();

    String agentId();

    void setConflictResolver(StateConflictResolver resolver);

    /** Replays the committed history into the local backend; returns the records applied. */
    long replayFromBootstrap();

    /** Starts live consumption. */
    void start();

    long appliedCount();

    long skippedOwnOriginCount();

    long skippedDedupCount();

    long skippedConflictCount();

    long applyFailureCount();

    @Override
    void close();
}
