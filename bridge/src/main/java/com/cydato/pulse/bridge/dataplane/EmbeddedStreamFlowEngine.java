package com.cydato.pulse.bridge.dataplane;

import com.cydato.common.namespace.NamespaceRegistry;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.engine.ShardedEventEngine;
import com.cydato.core.partition.ConsumerGroupManager;
import com.cydato.core.partition.PartitionManager;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.pulse.bridge.admin.AdminBridgeContext;
import com.cydato.pulse.bridge.geo.GeoBridgeBootstrap;
import com.cydato.pulse.bridge.state.StateReplicationBridgeBootstrap;
import com.cydato.sdk.StreamFlowClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the lifecycle of an in-JVM StreamFlow data plane for Pulse
 * EMBEDDED mode.
 *
 * <p>The engine binds together four streamflow-core subsystems:
 * {@link DirectIOSegmentedLog} is the durable storage;
 * {@link ShardedEventEngine} drives partition-aware ingest;
 * {@link ShardRouter} fronts produce/subscribe; {@link StreamFlowClient}
 * is the application-facing handle. They are created on {@link #start()}
 * and torn down on {@link #close()} in reverse order.</p>
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #start()} — creates the data dir, opens the log, starts the
 *       engine. Idempotent.</li>
 *   <li>(work)</li>
 *   <li>{@link #close()} — closes the client, the engine and the log.
 *       Idempotent.</li>
 * </ol>
 *
 * <h3>Operator memory requirements</h3>
 * <p>The default {@code minimumHeapBytes} of 256 MiB refuses to start if the
 * free JVM heap is below it. Override via
 * {@link EnterpriseDataPlaneConfig.Builder#minimumHeapBytes(long)}. Set
 * to {@code 0} to disable the check.</p>
 */
public final class EmbeddedStreamFlowEngine implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedStreamFlowEngine.class);

    private final EnterpriseDataPlaneConfig config;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private volatile DirectIOSegmentedLog eventLog;
    private volatile ShardedEventEngine engine;
    private volatile ShardRouter router;
    private volatile StreamFlowClient client;
    // Admin-handler collaborators, created alongside `router`/`client`
    // so AdminBridgeContext can be installed once everything is live.
    private volatile PartitionManager partitionManager;
    private volatile NamespaceRegistry namespaceRegistry;

    public EmbeddedStreamFlowEngine(EnterpriseDataPlaneConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        if (config.mode() != EnterpriseDataPlaneConfig.Mode.EMBEDDED) {
            throw new IllegalArgumentException(
                    "EmbeddedStreamFlowEngine requires mode=EMBEDDED, got " + config.mode());
        }
    }

    /**
     * Open the log + start the engine. Idempotent — repeat calls are no-ops.
     *
     * @throws IllegalStateException if the free JVM heap is below
     *         {@link EnterpriseDataPlaneConfig#minimumHeapBytes()}
     */
    public synchronized void start() {
        // Once closed, the collaborators and bridge singletons have been torn down, so a closed
        // instance can never start again; build a new one instead.
        if (closed.get()) {
            throw new IllegalStateException(
                    "EmbeddedStreamFlowEngine has been closed, cannot restart in-place");
        }
        // The flag is claimed before any work so repeat calls return at once; every failure path
        // below sets it back to false so start() can be retried.
        if (!started.compareAndSet(false, true)) {
            return;
        }

        // Heap-headroom check before any allocation.
        long freeHeap = freeHeapBytes();
        // The check runs before the log or engine allocates anything. A floor of 0 turns it off.
        if (freeHeap < config.minimumHeapBytes()) {
            started.set(false);
            throw new IllegalStateException(
                    "Refusing to boot embedded StreamFlow engine: free heap "
                            + freeHeap + " B < required minimum "
                            + config.minimumHeapBytes()
                            + " B (configure with "
                            + "EnterpriseDataPlaneConfig.Builder.minimumHeapBytes())");
        }

        try {
            // Creates missing parent directories and does nothing if the directory already exists;
            // it throws if the path exists as a regular file.
            Files.createDirectories(config.embeddedDataDir());

            // Positional ctor params are
            // (dir, segmentBytes, maxIndexBytes, indexIntervalBytes).
            this.eventLog = new DirectIOSegmentedLog(
                    config.embeddedDataDir(),
                    config.embeddedSegmentBytes(),
                    config.embeddedMaxIndexBytes(),
                    config.embeddedIndexIntervalBytes());

            // Register the freshly-opened log with the geo bridge.
            GeoBridgeBootstrap.onEventLogReady(eventLog);

            // The engine must be running before the partition loop below calls assignPartition on
            // it.
            this.engine = new ShardedEventEngine(eventLog, /* metrics= */ null,
                    config.embeddedShardCount());
            this.engine.start();

            this.partitionManager = new PartitionManager(
                    config.embeddedDefaultPartitions());
            this.router = new ShardRouter(engine, partitionManager,
                    config.embeddedDefaultPartitions());
            this.client = StreamFlowClient.embedded(router, router, eventLog);

            // Register the client with the state-replication bridge.
            StateReplicationBridgeBootstrap.onClientReady(client);

            // Take ownership of every (topic, partition) the engine knows
            // about, so a restart picks up all recovered topics.
            for (java.util.Map.Entry<String, Integer> e
                    : engine.getTopicPartitions().entrySet()) {
                String topic = e.getKey();
                int partitions = e.getValue();
                // A topic that reports 0 partitions gets no assignment.
                for (int p = 0; p < partitions; p++) {
                    engine.assignPartition(topic, p);
                }
            }

            // Install the admin handler context now that every backing
            // object is live.
            this.namespaceRegistry = new NamespaceRegistry();
            // Installed last so admin handlers only ever see fully built objects. The consumer
            // group manager is created here and is not kept in a field.
            AdminBridgeContext.install(
                    eventLog,
                    router,
                    new ConsumerGroupManager(),
                    partitionManager,
                    /* transactionManager= */ null,
                    namespaceRegistry,
                    /* dataDirectory= */ "embedded",
                    /* activeGeneration= */ 1);

            LOG.info("EmbeddedStreamFlowEngine started shards={} partitions={} " +
                            "dataDir={} recoveredTopics={}",
                    config.embeddedShardCount(),
                    config.embeddedDefaultPartitions(),
                    config.embeddedDataDir(),
                    engine.getTopicPartitions().size());
        } catch (IOException ex) {
            // Only the started flag is reset here; any exception other than IOException goes to
            // the branch below, which also tears down.
            started.set(false);
            throw new IllegalStateException(
                    "Failed to initialize embedded data dir " + config.embeddedDataDir(), ex);
        } catch (RuntimeException ex) {
            // Catch anything else that escapes mid-construction so we don't
            // leave the collaborators half-built. Mirrors the close() path's
            // reverse-order teardown.
            started.set(false);
            // Only a bridge that was given this start's log or client is reset, so a failure
            // before that leaves state registered by others (the region registry) in place.
            if (eventLog != null) {
                GeoBridgeBootstrap.reset();
            }
            if (client != null) {
                StateReplicationBridgeBootstrap.reset();
            }
            // Closes whatever was already built, in reverse order (client, engine, log), then
            // rethrows the original exception unchanged.
            tearDownPartial();
            throw ex;
        }
    }

    /**
     * Stop the engine and close the log. Idempotent. Order is reverse of
     * {@link #start()}: client first, then engine, then the eventLog.
     */
    @Override
    public synchronized void close() {
        // close() before start() still marks the instance closed, so a later start() throws.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Detach the geo + state-replication bridge singletons and the
        // admin context before dropping the client/engine/log.
        GeoBridgeBootstrap.reset();
        StateReplicationBridgeBootstrap.reset();
        AdminBridgeContext.reset();
        // Drop the partition manager + namespace registry alongside the
        // rest of the collaborators.
        this.partitionManager = null;
        this.namespaceRegistry = null;
        tearDownPartial();
        LOG.info("EmbeddedStreamFlowEngine stopped dataDir={}", config.embeddedDataDir());
    }

    /**
     * Tear down whatever collaborators have been installed so far. Used by
     * both the clean {@link #close()} path and the failure-rollback path in
     * {@link #start()}. Each field is null-checked and detached before its
     * own close so a partial start can re-enter {@link #start()} cleanly.
     */
    private void tearDownPartial() {
        // Each field is read into a local and nulled before close, so the accessors throw "not
        // running" instead of returning an object that is closing.
        StreamFlowClient localClient = this.client;
        this.client = null;
        if (localClient != null) {
            try {
                localClient.close();
            } catch (RuntimeException ex) {
                // Failures are logged and not rethrown so the engine and log are still closed.
                LOG.warn("StreamFlowClient.close threw", ex);
            }
        }
        ShardedEventEngine localEngine = this.engine;
        this.engine = null;
        if (localEngine != null) {
            try {
                localEngine.close();
            } catch (RuntimeException ex) {
                LOG.warn("ShardedEventEngine.close threw", ex);
            }
        }
        DirectIOSegmentedLog localLog = this.eventLog;
        this.eventLog = null;
        if (localLog != null) {
            try {
                // Both checked and unchecked failures are only logged, so tearDownPartial never
                // throws and cannot mask the exception start() rethrows.
                localLog.close();
            } catch (IOException ex) {
                LOG.warn("DirectIOSegmentedLog.close threw", ex);
            } catch (RuntimeException ex) {
                LOG.warn("DirectIOSegmentedLog.close threw", ex);
            }
        }
        // The router has no close call here; it is only dropped.
        this.router = null;
    }

    /** True once {@link #start()} has completed and {@link #close()} has not. */
    public boolean isRunning() {
        return started.get() && !closed.get();
    }

    /**
     * The router. Throws if the engine is not running.
     */
    public ShardRouter router() {
        // The volatile field is read once, so the null check and the returned value refer to the
        // same object even if close() runs concurrently.
        ShardRouter r = this.router;
        if (r == null) {
            throw new IllegalStateException("EmbeddedStreamFlowEngine is not running");
        }
        return r;
    }

    /** The embedded StreamFlowClient. */
    public StreamFlowClient client() {
        StreamFlowClient c = this.client;
        if (c == null) {
            throw new IllegalStateException("EmbeddedStreamFlowEngine is not running");
        }
        return c;
    }

    /** The underlying event engine. */
    public ShardedEventEngine engine() {
        ShardedEventEngine e = this.engine;
        if (e == null) {
            throw new IllegalStateException("EmbeddedStreamFlowEngine is not running");
        }
        return e;
    }

    /** The durable storage. */
    public DirectIOSegmentedLog eventLog() {
        DirectIOSegmentedLog l = this.eventLog;
        if (l == null) {
            throw new IllegalStateException("EmbeddedStreamFlowEngine is not running");
        }
        return l;
    }

    public EnterpriseDataPlaneConfig config() {
        return config;
    }

    public Path dataDir() {
        return config.embeddedDataDir();
    }

    private static long freeHeapBytes() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Headroom counts heap the JVM may still grow into. For example, max 1024 MiB, total 512
        // MiB and free 128 MiB give 384 MiB used and 1024 - 384 = 640 MiB returned.
        return max - (total - free);
    }
}
