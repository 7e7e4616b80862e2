package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateReplicationConsumer;

import java.util.Comparator;
import java.util.ServiceLoader;

/**
 * Service-provider that builds the {@link StateReplicationConsumer} a
 * Pulse agent runs locally to apply incoming replicated state events.
 *
 * <p>Mirrors {@link StateReplicationPublisherFactory} — same
 * ServiceLoader-by-priority pattern. Resolution chooses the highest-
 * priority factory on the classpath; factories also receive the
 * agent-local {@link StateBackend} so an impl can apply incoming events
 * directly.</p>
 *
 * <p>{@link DefaultStateReplicationConsumerFactory} (priority 0) is the
 * fallback and builds a no-op consumer.</p>
 */
public interface StateReplicationConsumerFactory {

    /**
     * Selection priority — bigger wins. Default 0.
     */
    default int priority() {
        // The no-op default keeps 0, so any registered factory returning a positive value replaces
        // it.
        return 0;
    }

    /**
     * Stable factory name (e.g. {@code "replication-consumer-default"}).
     */
    String name();

    /**
     * Per-impl identifier (the default ships {@code "noop"}).
     */
    String implementationTag();

    /** @return whether this impl is an enterprise feature. */
    boolean isEnterprise();

    /**
     * Build a consumer for the local agent.
     *
     * @param agentId           agent identity
     * @param localOriginNodeId this node's origin id
     * @param localBackend      the agent-local {@link StateBackend} incoming
     *                          events are applied to
     */
    StateReplicationConsumer create(String agentId, String localOriginNodeId,
                                    StateBackend localBackend);

    /**
     * Resolve the highest-{@link #priority()} factory on the classpath,
     * falling back to the no-op default when none is registered.
     */
    static StateReplicationConsumerFactory load() {
        // Every registered factory is instantiated to read its priority; a load failure surfaces
        // as ServiceConfigurationError. Ties keep the first provider in classpath order, so two
        // factories both at 0 resolve by classpath position. The default is built only when
        // nothing is registered.
        return ServiceLoader.load(StateReplicationConsumerFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(StateReplicationConsumerFactory::priority))
                .orElseGet(DefaultStateReplicationConsumerFactory::new);
    }
}
