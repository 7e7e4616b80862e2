package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.NoopStateReplicationConsumer;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateReplicationConsumer;

/**
 * Default replication-consumer factory.
 *
 * <p>Returns a {@link NoopStateReplicationConsumer} for the agent; the local
 * origin id and backend are not used.</p>
 */
public final class DefaultStateReplicationConsumerFactory implements StateReplicationConsumerFactory {

    @Override public String name()              { return "replication-consumer-default"; }
    /**
     * Returns the same tag as the default publisher factory.
     */
    @Override public String implementationTag() { return "noop"; }
    @Override public boolean isEnterprise()     { return false; }

    @Override
    public StateReplicationConsumer create(String agentId, String localOriginNodeId,
                                            StateBackend localBackend) {
        // localOriginNodeId and localBackend are ignored; the consumer is built from agentId
        // alone, so the backend is never handed to it.
        return new NoopStateReplicationConsumer(agentId);
    }
}
