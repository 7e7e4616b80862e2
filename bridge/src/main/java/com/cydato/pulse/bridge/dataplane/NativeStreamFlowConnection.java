package com.cydato.pulse.bridge.dataplane;

import com.cydato.sdk.nativeclient.NativeClusterGroupConsumer;
import com.cydato.sdk.nativeclient.NativeClusterProducer;
import com.cydato.sdk.nativeclient.NativeMetadataProvider;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native StreamFlow client connection. The native-SDK analogue of
 * {@link RemoteStreamFlowConnection} ({@link RemoteStreamFlowConnection}
 * wraps a Kafka Java {@code KafkaProducer}; this one wraps the native-SDK's
 * {@link NativeClusterProducer}).
 *
 * <h2>Lifecycle</h2>
 * The producer is booted lazily on first access. {@link #close()} closes
 * the shared producer — idempotent.
 */
public final class NativeStreamFlowConnection implements AutoCloseable {

    /**
     * Producer and consumers each build their own metadata provider, so this connection shares
     * only the producer.
     */
    private static final Logger LOG = LoggerFactory.getLogger(NativeStreamFlowConnection.class);

    /** Partition-count hint passed to the producer. */
    private static final int PARTITIONS_HINT = 16;
    private static final int MAX_RECORDS_PER_FETCH = 1000;

    private final EnterpriseDataPlaneConfig config;
    private final String seedHost;
    private final int seedPort;

    private final AtomicBoolean closed = new AtomicBoolean(false);

    /** Lazily created shared producer. */
    private volatile NativeClusterProducer producer;

    public NativeStreamFlowConnection(EnterpriseDataPlaneConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        if (config.mode() != EnterpriseDataPlaneConfig.Mode.REMOTE) {
            throw new IllegalArgumentException(
                    "NativeStreamFlowConnection requires mode=REMOTE, got " + config.mode());
        }
        if (!config.remoteNative()) {
            throw new IllegalArgumentException(
                    "NativeStreamFlowConnection requires remoteNative=true");
        }
        // remoteBootstrap accepts a comma-separated list. The native wire
        // seed host is taken from the first entry; the port comes from
        // remoteNativePort.
        String first = config.remoteBootstrap().split(",")[0].trim();
        // lastIndexOf strips the port and keeps the host. The colon > 0 guard keeps an entry that
        // starts with ':' whole. For "broker-a:9092, broker-b:9092" the seed host is "broker-a".
        int colon = first.lastIndexOf(':');
        this.seedHost = colon > 0 ? first.substring(0, colon) : first;
        // Any port written in remoteBootstrap is ignored; the native port always comes from
        // remoteNativePort.
        this.seedPort = config.remoteNativePort();
    }

    public EnterpriseDataPlaneConfig config() {
        return config;
    }

    /** Seed-host the SDK was instantiated with. */
    String seedHost() {
        return seedHost;
    }

    int seedPort() {
        return seedPort;
    }

    /**
     * Build a fresh metadata provider for the configured seed. Both
     * {@link #producer()} and {@link #buildConsumer(String)} consume one.
     */
    NativeMetadataProvider newMetadataProvider() {
        // Each call creates a new provider, so the producer and every consumer get their own.
        return new NativeMetadataProvider(seedHost, seedPort, authToken(), config.remoteTls());
    }

    /**
     * Lazy-init the shared producer. Double-checked locking on a volatile
     * field boots it once without taking the lock on the hot path.
     */
    public NativeClusterProducer producer() {
        if (closed.get()) {
            throw new IllegalStateException("NativeStreamFlowConnection is closed");
        }
        // Reading the volatile field once into a local keeps the fast path to a single read when
        // the producer already exists.
        NativeClusterProducer p = producer;
        if (p != null) return p;
        synchronized (this) {
            if (closed.get()) {
                throw new IllegalStateException("NativeStreamFlowConnection is closed");
            }
            if (producer == null) {
                LOG.info("NativeStreamFlowConnection booting native producer "
                        + "seed={}:{} auth={}", seedHost, seedPort,
                        authToken() == null ? "none" : "token");
                producer = new NativeClusterProducer(newMetadataProvider(),
                        PARTITIONS_HINT, authToken());
            }
            return producer;
        }
    }

    /**
     * Build a fresh consumer for one subscription, with its own metadata
     * provider.
     */
    public NativeClusterGroupConsumer buildConsumer(String groupId) {
        if (closed.get()) {
            throw new IllegalStateException("NativeStreamFlowConnection is closed");
        }
        return new NativeClusterGroupConsumer(newMetadataProvider(), groupId,
                MAX_RECORDS_PER_FETCH, authToken());
    }

    private String authToken() {
        // Null means no token; the same null is passed to the provider, the producer and every
        // consumer.
        return config.remoteNativeAuthToken().orElse(null);
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close() run the teardown. Later producer() and
        // buildConsumer() calls throw.
        if (!closed.compareAndSet(false, true)) return;
        // Consumers from buildConsumer() are not tracked here, so the caller must close them.
        NativeClusterProducer p;
        synchronized (this) {
            p = producer;
            producer = null;
        }
        if (p != null) {
            try {
                p.close();
            } catch (RuntimeException ex) {
                LOG.warn("native producer close threw", ex);
            }
        }
    }
}
