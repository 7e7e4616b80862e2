package com.cydato.pulse.bridge.dataplane;

/**
 * Opaque handle returned by {@link DataPlaneStrategy#subscribe}. Closing
 * the handle unsubscribes; further records from the underlying
 * transport are dropped (modulo any callbacks already in flight).
 *
 * <p>Calling {@link #close()} more than once is safe — the transport-level
 * teardown only fires once.
 */
public interface SubscriptionHandle extends AutoCloseable {

    /** Subscription identifier. */
    String id();

    /** {@code true} while the subscription is delivering records. */
    boolean isActive();

    /**
     * close() declares no checked exception, so try-with-resources needs no catch. Implementations
     * must make repeat calls do nothing.
     */
    @Override
    void close();
}
