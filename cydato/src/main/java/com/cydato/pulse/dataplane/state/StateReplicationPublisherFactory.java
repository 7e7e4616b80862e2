package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.StateReplicationPublisher;

import java.util.Comparator;
import java.util.ServiceLoader;

/**
 * Service-provider that builds the {@link StateReplicationPublisher} the
 * Pulse agent uses to publish local state changes for replication.
 *
 * <p>Mirrors {@link StateBackendFactory}: implementations carry a
 * {@code priority()}, register under
 * {@code META-INF/services/com.cydato.pulse.dataplane.state.StateReplicationPublisherFactory},
 * and the {@link ServiceLoader} resolution chooses the highest-priority
 * factory on the classpath.</p>
 *
 * <p>{@link DefaultStateReplicationPublisherFactory} (priority 0) is the
 * fallback and builds a no-op publisher.</p>
 */
public interface StateReplicationPublisherFactory {

    /**
     * Selection priority — bigger wins. Default 0.
     */
    default int priority() {
        // The no-op default keeps 0; a replacement must return a higher value to be chosen.
        return 0;
    }

    /**
     * Stable factory name (e.g. {@code "replication-default"}).
     */
    String name();

    /**
     * Per-impl identifier (the default ships {@code "noop"}).
     */
    String implementationTag();

    /** @return whether this impl is an enterprise feature. */
    boolean isEnterprise();

    /**
     * Build a publisher for the local agent.
     *
     * @param agentId      agent identity
     * @param originNodeId this node's origin id
     */
    StateReplicationPublisher create(String agentId, String originNodeId);

    /**
     * Resolve the highest-{@link #priority()} factory on the classpath,
     * falling back to the no-op default when none is registered.
     */
    static StateReplicationPublisherFactory load() {
        // All registered providers are instantiated before comparison, and a provider failing to
        // load throws ServiceConfigurationError. With equal priorities the first provider in
        // classpath order wins. The default is created only when no provider is found.
        return ServiceLoader.load(StateReplicationPublisherFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(StateReplicationPublisherFactory::priority))
                .orElseGet(DefaultStateReplicationPublisherFactory::new);
    }
}
