package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateBackends;

/**
 * Default state-backend factory.
 *
 * <p>Builds the backend via {@link StateBackends#defaultBackend(String, long)}.
 * Priority is the {@link StateBackendFactory} default of 0, so any
 * higher-priority factory on the classpath wins the
 * {@code ServiceLoader} resolution.</p>
 */
public final class DefaultStateBackendFactory implements StateBackendFactory {

    /**
     * The name and tag are fixed strings; changing either alters how this factory is reported
     * wherever they are displayed or compared.
     */
    @Override public String name()              { return "tiered-default"; }
    @Override public String implementationTag() { return "on-heap"; }
    @Override public boolean isEnterprise()     { return false; }

    @Override
    public StateBackend create(String agentId, long hotBudgetBytes) {
        // hotBudgetBytes is passed through unchanged; no range check or clamp happens here.
        return StateBackends.defaultBackend(agentId, hotBudgetBytes);
    }
}
