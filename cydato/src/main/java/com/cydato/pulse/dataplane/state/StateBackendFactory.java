package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.StateBackend;

import java.util.Comparator;
import java.util.ServiceLoader;

/**
 * Service-provider that builds the {@link StateBackend} a Pulse agent uses
 * to hold keyed state.
 *
 * <p>Like {@link StateReplicationPublisherFactory} and
 * {@link StateReplicationConsumerFactory}, implementations carry a
 * {@code priority()} so several factories can be on the classpath; the
 * highest-priority factory wins.</p>
 *
 * <p>Register implementations in
 * {@code META-INF/services/com.cydato.pulse.dataplane.state.StateBackendFactory}.</p>
 */
public interface StateBackendFactory {

    /**
     * Selection priority. Higher = wins when more than one factory is on
     * the classpath. Default is 0.
     */
    default int priority() {
        // The bundled default factory keeps 0, so any registered factory returning a positive
        // value replaces it.
        return 0;
    }

    /**
     * Human-readable factory name, e.g. {@code "tiered-default"}.
     */
    String name();

    /**
     * Stable implementation tag (free-form string), e.g. {@code "on-heap"}.
     */
    String implementationTag();

    /**
     * @return {@code true} iff the impl is an enterprise feature.
     */
    boolean isEnterprise();

    /**
     * Construct a {@link StateBackend} for the local agent.
     *
     * @param agentId         identifier the backend is scoped to
     * @param hotBudgetBytes  memory budget for the hot tier
     * @return the backend
     */
    StateBackend create(String agentId, long hotBudgetBytes);

    /**
     * Resolve the highest-{@link #priority()} {@link StateBackendFactory}
     * on the classpath. Falls back to {@link DefaultStateBackendFactory}
     * when none is registered.
     */
    static StateBackendFactory load() {
        // Provider::get instantiates every registered factory, and a provider that fails to load
        // makes ServiceLoader throw ServiceConfigurationError. On equal priorities, max keeps the
        // first one found in classpath order. The default is built only when none is registered.
        return ServiceLoader.load(StateBackendFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(StateBackendFactory::priority))
                .orElseGet(DefaultStateBackendFactory::new);
    }
}
