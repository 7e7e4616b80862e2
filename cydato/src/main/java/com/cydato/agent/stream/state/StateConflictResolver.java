package com.cydato.agent.stream.state;

import java.util.Map;

/**
 * Decides whether a replicated remote mutation overwrites local state. Implementations override
 * either the plain or the vector-clock form of each method.
 */
public interface StateConflictResolver {

    /** Decides on a record that carries no vector clock. */
    default boolean shouldApply(StateReplicationRecord remote) {
        return shouldApply(remote, Map.of());
    }

    /** Decides on a record with the sender's vector clock (empty when none was sent). */
    default boolean shouldApply(StateReplicationRecord remote, Map<String, Long> remoteVc) {
        return shouldApply(remote);
    }

    /** Notes a write applied locally (own or remote) at the given time. */
    default void recordLocalWrite(String key, long timestamp) {
    }

    /** Notes a write applied locally together with its vector clock. */
    default void recordLocalWrite(String key, long timestamp, Map<String, Long> vectorClock) {
        recordLocalWrite(key, timestamp);
    }

    /** The vector clock to stamp on the next outbound record; empty for scalar resolvers. */
    default Map<String, Long> tickLocalForOutbound() {
        return Map.of();
    }

    String name();
}
