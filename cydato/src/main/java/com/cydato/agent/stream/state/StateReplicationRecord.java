package com.cydato.agent.stream.state;

import java.io.Serializable;

/** One replicated state mutation (or checkpoint marker) of an agent's state backend. */
public record StateReplicationRecord(Type type, String agentId, long opSeq, String originNodeId,
                                     long timestamp, String key, byte[] value) implements Serializable {

    public enum Type { PUT, DELETE, CHECKPOINT }
}
