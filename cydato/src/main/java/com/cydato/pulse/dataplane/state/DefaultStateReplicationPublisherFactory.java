package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.NoopStateReplicationPublisher;
import com.cydato.agent.stream.state.StateReplicationPublisher;

/**
 * Default replication-publisher factory.
 *
 * <p>Builds a {@link NoopStateReplicationPublisher}. A higher-{@code priority()}
 * factory on the classpath replaces it.</p>
 */
public final class DefaultStateReplicationPublisherFactory implements StateReplicationPublisherFactory {

    /**
     * This name differs from the consumer factory's name, while both tags are "noop".
     */
    @Override public String name()              { return "replication-default"; }
    @Override public String implementationTag() { return "noop"; }
    @Override public boolean isEnterprise()     { return false; }

    @Override
    public StateReplicationPublisher create(String agentId, String originNodeId) {
        // Both arguments are ignored; every call returns a fresh no-op publisher with no agent or
        // origin scoping.
        return new NoopStateReplicationPublisher();
    }
}
