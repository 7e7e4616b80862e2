/*
 * Represents one in-process data-plane session. The constructor builds a LocalEngineHandle and an
 * in-process location from the label. health() checks the shared closed flag on every call and
 * reports DOWN once close() has set it, OK before that. close() logs only on its first effective
 * call.
 */
package com.cydato.pulse.dataplane;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session over the in-process Pulse runtime. Holds the
 * {@link LocalEngineHandle} and an in-process {@link DataPlaneLocation}.
 * Sessions are lightweight — not a separate connection.
 */
final class LocalDataPlaneSession implements DataPlaneSession {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDataPlaneSession.class);

    private final LocalEngineHandle engine;
    private final DataPlaneLocation location;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    LocalDataPlaneSession(String label) {
        Objects.requireNonNull(label, "label");
        this.engine = new LocalEngineHandle(label);
        // The description prefixes the label, so the label "pulse-runtime" gives "in-process:
        // pulse-runtime".
        this.location = DataPlaneLocation.inProcess("in-process: " + label);
    }

    @Override
    public EngineHandle engine() {
        return engine;
    }

    @Override
    public DataPlaneLocation location() {
        return location;
    }

    @Override
    public HealthStatus health() {
        if (closed.get()) {
            return HealthStatus.down("local data-plane session is closed",
                    Map.of("session", "closed"));
        }
        return HealthStatus.ok("in-process data plane reachable",
                Map.of("session", "open"));
    }

    @Override
    public void close() {
        // compareAndSet lets only the first of repeated or concurrent close calls log; every later
        // call does nothing.
        if (closed.compareAndSet(false, true)) {
            LOG.debug("Closed local data-plane session label={}",
                    engine.describe());
        }
    }
}
