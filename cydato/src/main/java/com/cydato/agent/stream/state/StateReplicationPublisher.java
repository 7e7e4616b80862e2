package com.cydato.agent.stream.state;

import java.util.Map;

/** Sends an agent's state mutations to its peers. */
public interface StateReplicationPublisher extends AutoCloseable {

    void publish(StateReplicationRecord record);

    /** Publishes with extra transport headers (e.g. the vector clock); by default they are dropped. */
    default void publish(StateReplicationRecord record, Map<String, String> extraHeaders) {
        publish(record);
    }

    long publishedCount();

    long droppedCount();

    String name();

    @Override
    void close();
}
