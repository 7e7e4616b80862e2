package com.cydato.pulse.dataplane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process transport — a labelled wrapper around the in-JVM runtime.
 *
 * <p><b>Lifecycle.</b> Stateless across calls — each {@link
 * #open(DataPlaneConfig)} call returns an independent session.</p>
 */
public final class LocalDataPlaneTransport implements DataPlaneTransport {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDataPlaneTransport.class);

    private static final String IMPLEMENTATION_NAME = "local";

    /** Lowest priority. */
    @Override
    public int priority() {
        // This equals the interface default, so load() prefers any provider with a positive
        // priority.
        return 0;
    }

    @Override
    public String name() {
        return IMPLEMENTATION_NAME;
    }

    @Override
    public boolean isInProcess() {
        return true;
    }

    @Override
    public DataPlaneSession open(DataPlaneConfig config) {
        // Only the `local.label` key is read; it names the session in logs.
        if (config == null) {
            // A null config behaves like an empty one, so the label falls back to "pulse-runtime".
            config = DataPlaneConfig.empty();
        }
        String label = config.getOrDefault("local.label", "pulse-runtime");
        LOG.debug("Opened local data-plane session label={}", label);
        return new LocalDataPlaneSession(label);
    }
}
