/*
 * Exposes publish and subscribe for one embedded enterprise engine by checking the session's
 * closed flag and then handing each call to the transport. Each subscription the transport returns
 * is wrapped in a TrackedSubscription and kept in a concurrent set. close() flips the flag once
 * and closes every tracked handle, and each handle removes itself from the set when closed.
 * health() reports down or ok from the same flag, and the location text is fixed at construction
 * from the engine's description.
 */
package com.cydato.pulse.bridge.dataplane;

import com.cydato.pulse.dataplane.DataPlaneLocation;
import com.cydato.pulse.dataplane.DataPlaneSession;
import com.cydato.pulse.dataplane.EngineHandle;
import com.cydato.pulse.dataplane.HealthStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete {@link DataPlaneSession} for the enterprise data plane.
 *
 * <p>Holds a reference to the originating {@link EnterpriseEngineHandle} and
 * the active {@link EnterpriseDataPlaneTransport}. Tracks every
 * {@link SubscriptionHandle} it spawns and closes them on
 * {@link #close()}.</p>
 *
 * <p>Methods are non-synchronized delegates to the underlying transport,
 * and {@code close()} is idempotent.</p>
 */
public final class EnterpriseDataPlaneSession implements DataPlaneSession {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseDataPlaneSession.class);

    private final EnterpriseEngineHandle engine;
    private final EnterpriseDataPlaneTransport transport;
    private final DataPlaneLocation location;
    /**
     * Set exactly once by close(); publish, publishBatch and subscribe read it to refuse work on a
     * closed session.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * A concurrent key set lets handles remove themselves while close() is iterating; its weakly
     * consistent iterator does not throw ConcurrentModificationException.
     */
    private final Set<SubscriptionHandle> openSubscriptions = ConcurrentHashMap.newKeySet();

    EnterpriseDataPlaneSession(EnterpriseEngineHandle engine,
                               EnterpriseDataPlaneTransport transport) {
        this.engine = Objects.requireNonNull(engine, "engine");
        this.transport = Objects.requireNonNull(transport, "transport");
        // engine.describe() is read once here, so the location text does not follow later changes
        // to the engine's description.
        this.location = DataPlaneLocation.embeddedBridge(
                "embedded streamflow-core engine: " + engine.describe());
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
        // Reports down after close() even if the transport is still reachable; an open session
        // always reports ok along with the engine description.
        if (closed.get()) {
            return HealthStatus.down("enterprise data-plane session is closed",
                    Map.of("session", "closed"));
        }
        return HealthStatus.ok("embedded bridge data plane reachable",
                Map.of("session", "open",
                        "engine", engine.describe()));
    }

    public CompletableFuture<PublishedRecord> publish(String topic, String key, byte[] value,
                                                      Map<String, String> headers) {
        ensureOpen();
        return transport.publish(topic, key, value, headers);
    }

    public CompletableFuture<List<PublishedRecord>> publishBatch(
            String topic, List<DataPlaneStrategy.Record> records) {
        ensureOpen();
        return transport.publishBatch(topic, records);
    }

    public SubscriptionHandle subscribe(String groupId,
                                        Collection<String> topics,
                                        Consumer<ConsumedRecord> recordHandler,
                                        Consumer<Collection<String>> rebalanceCallback) {
        ensureOpen();
        SubscriptionHandle inner = transport.subscribe(groupId, topics, recordHandler, rebalanceCallback);
        SubscriptionHandle tracked = new TrackedSubscription(inner);
        // The handle is registered before the closed flag is re-read, so either close() sees it in
        // the set or this thread sees the flag and closes the handle itself.
        openSubscriptions.add(tracked);
        if (closed.get()) {
            // close() may already have walked the set; close this handle here so it does not outlive the session.
            tracked.close();
            throw new IllegalStateException("EnterpriseDataPlaneSession is closed");
        }
        return tracked;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // A failing handle is logged and skipped so the remaining subscriptions still get closed.
        for (SubscriptionHandle sub : openSubscriptions) {
            try {
                sub.close();
            } catch (RuntimeException ex) {
                LOG.warn("subscription close threw during session shutdown id={}", sub.id(), ex);
            }
        }
        // Handles remove themselves in a finally block even when their close throws; clear drops
        // whatever is still left in the set.
        openSubscriptions.clear();
        LOG.debug("Closed enterprise data-plane session engine={}", engine.describe());
    }

    // --- Helpers ---

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("EnterpriseDataPlaneSession is closed");
        }
    }

    /**
     * Wrapper that detaches itself from {@link #openSubscriptions} once the
     * caller closes it directly (so the session does not double-close on
     * its own {@link #close()} path).
     */
    private final class TrackedSubscription implements SubscriptionHandle {
        /**
         * The transport's own handle; id and isActive pass straight through to it.
         */
        private final SubscriptionHandle delegate;

        TrackedSubscription(SubscriptionHandle delegate) {
            this.delegate = delegate;
        }

        @Override public String id() { return delegate.id(); }
        @Override public boolean isActive() { return delegate.isActive(); }
        @Override public void close() {
            try {
                delegate.close();
            } finally {
                // Runs in finally, so the handle leaves the set even when the delegate's close
                // throws.
                openSubscriptions.remove(this);
            }
        }
    }
}
