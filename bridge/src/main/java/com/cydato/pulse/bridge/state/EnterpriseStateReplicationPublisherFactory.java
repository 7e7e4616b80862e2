/*
 * Creates mesh state replication publishers. Each create call logs the agent and origin node, then
 * returns a new MeshStateReplicationPublisher with the default five-second publish timeout. That
 * publisher takes its producer from the bootstrap's current client.
 */
package com.cydato.pulse.bridge.state;

import com.cydato.agent.stream.state.StateReplicationPublisher;
import com.cydato.pulse.dataplane.state.StateReplicationPublisherFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise {@link StateReplicationPublisherFactory}. Returns a
 * {@link MeshStateReplicationPublisher} per request. Priority
 * {@code 100}.
 */
public final class EnterpriseStateReplicationPublisherFactory
        implements StateReplicationPublisherFactory {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseStateReplicationPublisherFactory.class);

    @Override public int priority() { return 100; }
    @Override public String name() { return "replication-mesh"; }
    @Override public String implementationTag() { return "mesh-compacted"; }
    @Override public boolean isEnterprise() { return true; }

    @Override
    public StateReplicationPublisher create(String agentId, String originNodeId) {
        LOG.info("Creating mesh state replication publisher for agent {} (origin={})",
                 agentId, originNodeId);
        // Construction opens no producer, because one is acquired on first publish. So this call
        // succeeds even before a client is attached.
        return new MeshStateReplicationPublisher(agentId, originNodeId);
    }
}
