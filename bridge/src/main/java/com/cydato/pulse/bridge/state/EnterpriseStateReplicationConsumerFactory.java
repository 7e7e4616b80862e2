/*
 * Creates mesh state replication consumers. Each create call logs the agent and local origin node,
 * then returns a new MeshStateReplicationConsumer bound to them and to the local backend. The
 * other methods return fixed descriptors, including priority 100 and the same mesh-compacted tag
 * that the consumer's name() returns.
 */
package com.cydato.pulse.bridge.state;

import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateReplicationConsumer;
import com.cydato.pulse.dataplane.state.StateReplicationConsumerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise {@link StateReplicationConsumerFactory}. Returns a
 * {@link MeshStateReplicationConsumer} per request. Priority {@code 100}.
 */
public final class EnterpriseStateReplicationConsumerFactory
        implements StateReplicationConsumerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseStateReplicationConsumerFactory.class);

    @Override public int priority() { return 100; }
    @Override public String name() { return "replication-consumer-mesh"; }
    @Override public String implementationTag() { return "mesh-compacted"; }
    @Override public boolean isEnterprise() { return true; }

    @Override
    public StateReplicationConsumer create(
            String agentId,
            String localOriginNodeId,
            StateBackend localBackend) {
        LOG.info("Creating mesh state replication consumer for agent {} (origin={})",
                 agentId, localOriginNodeId);
        // The consumer constructor rejects a null or blank agent or origin id and a null backend,
        // so bad input fails here.
        return new MeshStateReplicationConsumer(agentId, localOriginNodeId, localBackend);
    }
}
