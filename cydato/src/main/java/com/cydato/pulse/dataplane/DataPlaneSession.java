package com.cydato.pulse.dataplane;

/**
 * Per-tenant attached pipeline.
 *
 * <p>The session owns the lifetime of any backend-side resources
 * scoped to one tenant. Closing it should tear those resources down.
 */
public interface DataPlaneSession extends AutoCloseable {

    /** The engine instance bound to this tenant. */
    EngineHandle engine();

    /** Where the engine lives. */
    DataPlaneLocation location();

    /** Snapshot of the engine's current health. */
    HealthStatus health();

    /** Tear down all per-tenant resources; declares no checked exception. */
    @Override
    void close();
}
