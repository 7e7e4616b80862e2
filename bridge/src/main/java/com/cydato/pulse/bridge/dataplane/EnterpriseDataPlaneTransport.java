package com.cydato.pulse.bridge.dataplane;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.connect.cdc.CdcConnectorConfig;
import com.cydato.core.cluster.ControllerState;
import com.cydato.pulse.bridge.cdc.BridgeCdcStreamConfig;
import com.cydato.pulse.bridge.cdc.CdcStreamStrategy;
import com.cydato.pulse.bridge.cdc.EmbeddedCdcStreamStrategy;
import com.cydato.pulse.bridge.cdc.LiteCdcStreamStrategy;
import com.cydato.pulse.bridge.cdc.RemoteCdcStreamStrategy;
import com.cydato.pulse.dataplane.DataPlaneConfig;
import com.cydato.pulse.dataplane.DataPlaneException;
import com.cydato.pulse.dataplane.DataPlaneLocation;
import com.cydato.pulse.dataplane.DataPlaneSession;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.EngineHandle;
import com.cydato.pulse.dataplane.HealthStatus;
import com.cydato.pulse.dataplane.topic.PhysicalTopicAdmin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse-side bridge: a {@link DataPlaneTransport} that hands each session
 * an {@link EnterpriseEngineHandle}. It <em>also</em> owns
 * a real data path — an embedded {@code streamflow-core}
 * instance, a remote connection or a native-protocol connection — and exposes
 * {@link #publish} / {@link #subscribe} via the {@link BridgePublishApi}
 * mixin so callers can use it as a single source of truth for write
 * and read traffic.
 *
 * <h2>Capabilities</h2>
 * <ul>
 *   <li>Can be <strong>inactive</strong>: with no {@link #activate}
 *       call, the transport is a passive session bridge and
 *       publish/subscribe throw {@link DataPlaneException}.</li>
 *   <li>Can be <strong>active embedded</strong>: {@link #activate} with
 *       an {@link EnterpriseDataPlaneConfig.Mode#EMBEDDED} config
 *       constructs an {@link EmbeddedStreamFlowEngine} and routes
 *       publish/subscribe through {@link EmbeddedDataPlaneStrategy}.</li>
 *   <li>Can reuse an <strong>externally-owned</strong> engine via
 *       {@link #attachEmbedded}.</li>
 *   <li>Can be <strong>active remote</strong>: {@link #activate} with
 *       {@link EnterpriseDataPlaneConfig.Mode#REMOTE} constructs a
 *       {@link RemoteStreamFlowConnection} (or a
 *       {@link NativeStreamFlowConnection} when the config asks for the
 *       native protocol) and routes through the matching strategy.</li>
 * </ul>
 *
 * <p>The {@code (ControllerState)} constructor starts the transport
 * inactive, with the health probe defaulting to "ok / embedded
 * streamflow-core engine reachable"; the owning server can install a
 * custom probe via {@link #configure}.
 */
public final class EnterpriseDataPlaneTransport implements DataPlaneTransport, BridgePublishApi {

    private static final Logger LOG =
            LoggerFactory.getLogger(EnterpriseDataPlaneTransport.class);

    /** Identity reported via {@link #name()}. */
    private static final String IMPLEMENTATION_NAME = "enterprise-bridge";

    private final ControllerState controllerState;
    private final AtomicReference<LongSupplier> leaderCommitIndex =
            new AtomicReference<>(() -> 0L);
    private final AtomicReference<Supplier<HealthStatus>> healthProbe =
            new AtomicReference<>(() -> HealthStatus.ok(
                    "embedded streamflow-core engine reachable",
                    Map.of("backend", "streamflow-core")));

    /** Currently active backend; {@code null} when the transport is
     *  passive. */
    private final AtomicReference<DataPlaneStrategy> strategy = new AtomicReference<>();

    /** Optional partitioner installed at wiring time; handed to the
     *  embedded strategy when one is activated or attached. Volatile —
     *  installed at boot, read without locking. */
    private volatile KeyPartitioner keyPartitioner;

    /** When the transport owns the engine it activated, hold a reference
     *  so {@link #shutdownDataPath} can close it. Externally-owned
     *  engines (via {@link #attachEmbedded}) are <em>not</em> closed. */
    private final AtomicReference<EmbeddedStreamFlowEngine> ownedEmbedded =
            new AtomicReference<>();

    /** Same pattern as {@link #ownedEmbedded}, for remote connections. */
    private final AtomicReference<RemoteStreamFlowConnection> ownedRemote =
            new AtomicReference<>();

    /** Native-protocol bridge backend. When set,
     *  publish/subscribe route through {@link NativeDataPlaneStrategy}
     *  and {@code strategy} mirrors it. Null when remote or embedded. */
    private final AtomicReference<NativeStreamFlowConnection> ownedNative =
            new AtomicReference<>();

    /** Admin for physical-topic provisioning, wired to the owned remote
     *  connection and embedded engine. */
    private final PhysicalTopicAdmin physicalTopicAdmin =
            new BridgePhysicalTopicAdmin(ownedRemote::get, ownedEmbedded::get);

    /** Tracked session count for shutdown-blocking. */
    private final AtomicLong inFlight = new AtomicLong();

    // ------------------------------------------------------------------
    // Construction + wiring.

    public EnterpriseDataPlaneTransport() {
        // Only the public no-arg constructor reads the environment; the package-private
        // constructor always starts passive and leaves activation to the caller.
        this(new ControllerState());
        // Activate the data path at boot from environment configuration;
        // no-op when none is set.
        maybeAutoActivateFromEnv();
    }

    EnterpriseDataPlaneTransport(ControllerState controllerState) {
        this.controllerState = controllerState;
    }

    /**
     * Best-effort boot-time activation from process-level configuration.
     * Failures are logged but never thrown — the transport stays a
     * passive bridge.
     */
    private void maybeAutoActivateFromEnv() {
        // Any RuntimeException from parsing the environment or from activate() is swallowed here.
        // activate() publishes a strategy only as its last step, so a failure leaves strategy null
        // and publish/subscribe keep throwing DataPlaneException.
        try {
            BridgeDataPlaneEnv.fromEnvironment().ifPresent(cfg -> {
                activate(cfg);
                if (cfg.mode() == EnterpriseDataPlaneConfig.Mode.REMOTE) {
                    LOG.info("EnterpriseDataPlaneTransport auto-activated REMOTE from env "
                             + "(bootstrap={})", cfg.remoteBootstrap());
                } else {
                    LOG.info("EnterpriseDataPlaneTransport auto-activated {} from env",
                             cfg.mode());
                }
            });
        } catch (RuntimeException e) {
            LOG.warn("Data-plane auto-activation from env failed; transport stays passive: {}",
                     e.getMessage());
        }
    }

    /**
     * Wires the live management surface: leader commit index for
     * replication-lag and a custom health probe. Both supplied as
     * lambdas so the transport stays decoupled from concrete server
     * plumbing. {@code null} arguments leave the current value in place.
     */
    public void configure(LongSupplier leaderCommit,
                          Supplier<HealthStatus> probe) {
        if (leaderCommit != null) {
            leaderCommitIndex.set(leaderCommit);
        }
        if (probe != null) {
            healthProbe.set(probe);
        }
    }

    /**
     * Activates a real data path. If a strategy is already active it is
     * shut down first. Embedded mode constructs its own engine and
     * transfers ownership to this transport (closed on
     * {@link #shutdownDataPath}).
     */
    public void activate(EnterpriseDataPlaneConfig config) {
        Objects.requireNonNull(config, "config");
        // Tearing down first closes any engine or connection this transport owns before a new one
        // is built. From here until strategy.set below, strategy is null, so concurrent
        // publish/subscribe calls fail with DataPlaneException instead of reaching a closing
        // backend.
        shutdownDataPath();

        DataPlaneStrategy next;
        switch (config.mode()) {
            case EMBEDDED -> {
                EmbeddedStreamFlowEngine engine =
                        new EmbeddedStreamFlowEngine(config);
                // If start() throws, the engine is never recorded in ownedEmbedded and no strategy
                // is set, so the transport is left passive.
                engine.start();
                ownedEmbedded.set(engine);
                // The partitioner is read once, here. Installing a different one later does not
                // change this strategy.
                next = new EmbeddedDataPlaneStrategy(engine, keyPartitioner);
            }
            // Exactly one of ownedNative and ownedRemote is set per activation. info() relies on
            // this to tell which backend is live.
            case REMOTE -> {
                if (config.remoteNative()) {
                    NativeStreamFlowConnection conn = new NativeStreamFlowConnection(config);
                    ownedNative.set(conn);
                    next = new NativeDataPlaneStrategy(conn);
                } else {
                    RemoteStreamFlowConnection conn = new RemoteStreamFlowConnection(config);
                    ownedRemote.set(conn);
                    next = new RemoteDataPlaneStrategy(conn);
                }
            }
            default -> throw new IllegalStateException(
                    "Unknown mode " + config.mode());
        }
        // The strategy is published last, so readers only ever see a fully constructed backend.
        strategy.set(next);
        LOG.info("EnterpriseDataPlaneTransport active path={} ready", next.mode());
    }

    /**
     * Reuses a caller-supplied embedded engine (the engine is owned
     * externally, this transport will <em>not</em> close it on
     * {@link #shutdownDataPath}). The engine must already be running.
     */
    public void attachEmbedded(EmbeddedStreamFlowEngine engine) {
        Objects.requireNonNull(engine, "engine");
        // The engine is checked before shutdownDataPath(), so a rejected engine leaves the current
        // data path untouched.
        if (!engine.isRunning()) {
            throw new IllegalArgumentException("attached engine must be running");
        }
        shutdownDataPath();
        // The engine is deliberately not stored in ownedEmbedded. shutdownDataPath() therefore
        // never closes it, and isHealthy() never checks whether it is running.
        strategy.set(new EmbeddedDataPlaneStrategy(engine, keyPartitioner));
        LOG.info("EnterpriseDataPlaneTransport active path=embedded (externally owned) ready");
    }

    /**
     * Installs a partitioner used when this transport activates an embedded
     * engine (or wraps an externally-attached one). {@code null} clears it.
     */
    @Override
    public void setKeyPartitioner(
            KeyPartitioner partitioner) {
        this.keyPartitioner = partitioner;
        LOG.info("EnterpriseDataPlaneTransport keyPartitioner installed: {}",
                 partitioner == null ? "<none>" : partitioner.name());
        // The current strategy (if any) keeps the partitioner it was
        // created with; the new one applies from the next activate() or
        // attachEmbedded() onwards.
    }

    /**
     * Releases the active strategy and any owned engine/connection.
     * Idempotent — safe to call from a shutdown hook even if nothing
     * is active.
     */
    public void shutdownDataPath() {
        // Clearing the strategy before closing anything makes new calls fail fast while teardown
        // runs. Each close below sits in its own try, so one failure does not skip the rest, and
        // calling this twice finds only nulls.
        DataPlaneStrategy prev = strategy.getAndSet(null);
        if (prev != null) {
            try {
                prev.close();
            } catch (RuntimeException ex) {
                LOG.warn("strategy.close threw", ex);
            }
        }
        EmbeddedStreamFlowEngine engine = ownedEmbedded.getAndSet(null);
        if (engine != null) {
            try {
                engine.close();
            } catch (RuntimeException ex) {
                LOG.warn("owned embedded engine close threw", ex);
            }
        }
        RemoteStreamFlowConnection conn = ownedRemote.getAndSet(null);
        if (conn != null) {
            try {
                conn.close();
            } catch (RuntimeException ex) {
                LOG.warn("owned remote connection close threw", ex);
            }
        }
        NativeStreamFlowConnection nconn = ownedNative.getAndSet(null);
        if (nconn != null) {
            try {
                nconn.close();
            } catch (RuntimeException ex) {
                LOG.warn("owned native connection close threw", ex);
            }
        }
    }

    /** The {@link ControllerState} backing this transport. */
    public ControllerState controllerState() {
        return controllerState;
    }

    /** Returns the currently active strategy, or {@code null} when
     *  the transport is passive. */
    public DataPlaneStrategy strategy() {
        return strategy.get();
    }

    // ------------------------------------------------------------------
    // BridgePublishApi

    @Override
    public CompletableFuture<PublishedRecord> publish(String topic, String key,
                                                      byte[] value,
                                                      Map<String, String> headers) {
        return requireStrategy().publish(topic, key, value, headers);
    }

    @Override
    public CompletableFuture<List<PublishedRecord>> publishBatch(
            String topic, List<DataPlaneStrategy.Record> records) {
        return requireStrategy().publishBatch(topic, records);
    }

    // ------------------------------------------------------------------
    // CDC stream-pull surface.
    //
    // Strategy is selected by {@link BridgeCdcStreamConfig#mode()}:
    // EMBEDDED, REMOTE or LITE. Subscription ownership lives in the source
    // the strategy returns; the caller closes it.

    /**
     * Opens a CDC stream-pull subscription using the strategy declared
     * in {@code config.mode()}.
     *
     * <p>The transport delegates lifecycle to the strategy: the source
     * is closed by the caller. No lifecycle field on the transport
     * tracks open streams.
     */
    public CdcStreamSource subscribeCdcStream(
            BridgeCdcStreamConfig config) {
        Objects.requireNonNull(config, "config");
        // A fresh strategy object is built per call, so CDC subscriptions share no state through
        // this transport. They are also independent of the publish/subscribe strategy.
        CdcStreamStrategy delegate = selectCdcStrategy(config.mode());
        CdcStreamSource source = delegate.open(config);
        LOG.info("EnterpriseDataPlaneTransport opened CDC subscription id={} mode={} tables={}",
                 config.subscriptionId(), delegate.mode(), config.tables());
        return source;
    }

    private CdcStreamStrategy selectCdcStrategy(BridgeCdcStreamConfig.Mode mode) {
        return switch (mode) {
            case EMBEDDED -> new EmbeddedCdcStreamStrategy();
            case REMOTE   -> new RemoteCdcStreamStrategy();
            case LITE     -> new LiteCdcStreamStrategy();
        };
    }

    /**
     * Cross-module entry point: maps the request's {@code mode} string onto
     * {@link BridgeCdcStreamConfig.Mode} and constructs the strategy
     * config. {@link CdcConnectorConfig#from(Map)} parses the loose
     * connector props.
     */
    @Override
    public CdcStreamSource subscribeCdcStream(
            DataPlaneTransport.CdcStreamRequest request) {
        Objects.requireNonNull(request, "request");
        // Locale.ROOT keeps the match independent of the default locale, so "LITE" and "Lite" both
        // map to LITE on any JVM. A null mode fails with NullPointerException before the switch.
        BridgeCdcStreamConfig.Mode mode = switch (request.mode().toLowerCase(Locale.ROOT)) {
            case "embedded" -> BridgeCdcStreamConfig.Mode.EMBEDDED;
            case "remote"   -> BridgeCdcStreamConfig.Mode.REMOTE;
            case "lite"     -> BridgeCdcStreamConfig.Mode.LITE;
            default -> throw new IllegalArgumentException(
                    "Unknown CDC mode '" + request.mode() + "' — valid: embedded, remote, lite");
        };
        // The connector props are parsed before the config is built, so a parse failure opens no
        // subscription.
        CdcConnectorConfig connectorConfig = CdcConnectorConfig.from(request.connectorProps());
        BridgeCdcStreamConfig cfg = new BridgeCdcStreamConfig(
                request.subscriptionId(), mode, connectorConfig, Map.of());
        return subscribeCdcStream(cfg);
    }

    @Override
    public SubscriptionHandle subscribe(String groupId,
                                        Collection<String> topics,
                                        Consumer<ConsumedRecord> recordHandler,
                                        Consumer<Collection<String>> rebalanceCallback) {
        return requireStrategy().subscribe(groupId, topics, recordHandler, rebalanceCallback);
    }

    private DataPlaneStrategy requireStrategy() {
        // The field is read once, so a concurrent swap cannot change the backend between the null
        // check and the call.
        DataPlaneStrategy s = strategy.get();
        if (s == null) {
            throw new DataPlaneException(
                    "no active data path — call activate(config) or attachEmbedded(engine) first");
        }
        return s;
    }

    // ------------------------------------------------------------------
    // PhysicalTopicAdmin + mesh-publish/subscribe surface.

    @Override
    public PhysicalTopicAdmin physicalTopicAdmin() {
        return physicalTopicAdmin;
    }

    @Override
    public DataPlaneTransport.MeshPublishResult publishToMesh(
            DataPlaneTransport.MeshRecord record) {
        Objects.requireNonNull(record, "record");
        // A single read: the null check and the publish use the same strategy even if activate()
        // runs concurrently.
        DataPlaneStrategy s = strategy.get();
        if (s == null) {
            throw new DataPlaneException(
                    "no active data path — cannot mesh-publish (call activate(config) first)");
        }
        try {
            // An empty header map is passed as null. join() blocks the caller until the backend
            // acknowledges the write, which makes this publish synchronous.
            PublishedRecord pr = s.publish(record.topic(), record.key(), record.value(),
                    record.headers().isEmpty() ? null : record.headers()).join();
            return new DataPlaneTransport.MeshPublishResult(pr.topic(), pr.partition(), pr.offset());
        } catch (CompletionException ce) {
            // The exception is unwrapped so the DataPlaneException carries the backend's own
            // failure. The CompletionException itself is kept only when it has no cause.
            Throwable cause = ce.getCause() != null ? ce.getCause() : ce;
            throw new DataPlaneException(
                    "mesh publish failed: " + cause.getMessage(), cause);
        }
    }

    @Override
    public boolean supportsMeshPublish() {
        // This is true for any active backend, embedded, remote or native, and false only while
        // passive or during an activate() swap.
        return strategy.get() != null;
    }

    @Override
    public DataPlaneTransport.MeshSubscription subscribeMesh(
            String physicalTopic, String groupId,
            Consumer<DataPlaneTransport.MeshRecord> handler) {
        Objects.requireNonNull(physicalTopic, "physicalTopic");
        Objects.requireNonNull(handler, "handler");
        DataPlaneStrategy s = strategy.get();
        if (s == null) {
            throw new DataPlaneException(
                    "no active data path — cannot mesh-subscribe (call activate(config) first)");
        }
        // No rebalance callback is passed, so mesh subscribers are never told about partition
        // reassignment.
        SubscriptionHandle h = s.subscribe(
                groupId,
                List.of(physicalTopic),
                cr -> {
                    // Wrap the engine ConsumedRecord into the Pulse-SPI
                    // shape; isolate handler faults so one bad record
                    // never stalls the polling loop.
                    try {
                        // Null headers from the engine become an empty map, so handlers never see
                        // null headers.
                        handler.accept(new DataPlaneTransport.MeshRecord(
                                cr.topic(), cr.key(), cr.value(),
                                cr.partition(),
                                cr.headers() == null ? Map.of() : cr.headers()));
                    } catch (RuntimeException ex) {
                        LOG.warn("mesh subscribe handler threw for topic={} offset={}",
                                 cr.topic(), cr.offset(), ex);
                    }
                },
                /* rebalanceCallback */ null);
        LOG.info("EnterpriseDataPlaneTransport mesh subscription opened topic={} group={} id={}",
                 physicalTopic, groupId, h.id());
        return new BridgeMeshSubscription(h);
    }

    @Override
    public DataPlaneTransport.MeshSubscription subscribeGroup(
            Set<String> physicalTopics, String groupId, int poolSize,
            Consumer<DataPlaneTransport.MeshRecord> handler) {
        Objects.requireNonNull(physicalTopics, "physicalTopics");
        Objects.requireNonNull(handler, "handler");
        // An empty topic set is a no-op subscription, not a failure.
        if (physicalTopics.isEmpty()) {
            return DataPlaneTransport.MeshSubscription.NOOP;
        }
        DataPlaneStrategy s = strategy.get();
        if (s == null) {
            throw new DataPlaneException(
                    "no active data path — cannot mesh-subscribe group (call activate(config) first)");
        }
        // One subscribe call joins all topics; the per-record wrap isolates
        // handler faults so a bad record never tears down the shared consumer.
        DataPlaneStrategy.GroupSubscriptionHandle h = s.subscribeGroup(
                physicalTopics, groupId, poolSize,
                cr -> {
                    try {
                        handler.accept(new DataPlaneTransport.MeshRecord(
                                cr.topic(), cr.key(), cr.value(),
                                cr.partition(),
                                cr.headers() == null ? Map.of() : cr.headers()));
                    } catch (RuntimeException ex) {
                        LOG.warn("mesh group handler threw for topic={} offset={}",
                                 cr.topic(), cr.offset(), ex);
                    }
                });
        // A strategy may answer with null or its own NOOP. Both map to the SPI NOOP so callers
        // need only one sentinel check.
        if (h == null || h == DataPlaneStrategy.GroupSubscriptionHandle.NOOP) {
            return DataPlaneTransport.MeshSubscription.NOOP;
        }
        LOG.info("EnterpriseDataPlaneTransport mesh group subscription "
                + "opened topics={} group={} pool={} id={}",
                 physicalTopics.size(), groupId, poolSize, h.id());
        // This wrapper adds updateTopics to the SPI view. The single-topic wrapper above does not
        // offer it.
        return new BridgeMeshGroupSubscription(h);
    }

    /**
     * SPI-exported mesh subscription. Forwards to the underlying engine
     * {@link SubscriptionHandle} so the contract these callers see is the
     * Pulse-SPI {@link DataPlaneTransport.MeshSubscription} only.
     */
    private static final class BridgeMeshSubscription
            implements DataPlaneTransport.MeshSubscription {

        private final SubscriptionHandle delegate;

        BridgeMeshSubscription(SubscriptionHandle delegate) {
            this.delegate = delegate;
        }

        public String id() {
            return delegate.id();
        }

        public boolean isActive() {
            return delegate.isActive();
        }

        public void close() {
            delegate.close();
        }
    }

    /**
     * SPI-exported multi-topic mesh subscription. Wraps the engine-side
     * {@link DataPlaneStrategy.GroupSubscriptionHandle} so the contract
     * downstream callers see is the Pulse-SPI
     * {@link DataPlaneTransport.MeshGroupSubscription} only, including
     * topic-set updates.
     */
    private static final class BridgeMeshGroupSubscription
            implements DataPlaneTransport.MeshGroupSubscription {

        private final DataPlaneStrategy.GroupSubscriptionHandle delegate;

        BridgeMeshGroupSubscription(DataPlaneStrategy.GroupSubscriptionHandle delegate) {
            this.delegate = delegate;
        }

        public String id() {
            return delegate.id();
        }

        public boolean isActive() {
            return delegate.isActive();
        }

        public void close() {
            delegate.close();
        }

        public void updateTopics(Set<String> physicalTopics) {
            delegate.updateTopics(physicalTopics);
        }
    }

    // ------------------------------------------------------------------
    // Runtime activation of the bridge remote backend: the caller hands
    // a fully-resolved {@link DataPlaneTransport.RemoteMeshActivation} and
    // {@link #activate(EnterpriseDataPlaneConfig)} drives the backend swap.

    @Override
    public boolean activateRemote(DataPlaneTransport.RemoteMeshActivation a) {
        Objects.requireNonNull(a, "activation");
        EnterpriseDataPlaneConfig.Builder b = EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.REMOTE)
                .remoteBootstrap(a.bootstrap())
                .remoteTls(a.tls());
        // A null or blank mechanism means no SASL. An unknown name makes valueOf throw
        // IllegalArgumentException before activate(), so the current backend stays in place.
        if (a.saslMechanism() != null && !a.saslMechanism().isBlank()) {
            EnterpriseDataPlaneConfig.SaslMechanism mech =
                    EnterpriseDataPlaneConfig.SaslMechanism.valueOf(
                            a.saslMechanism().trim().toUpperCase(Locale.ROOT));
            b.remoteSasl(mech, a.saslUsername(), a.saslPassword());
        }
        // Replaces the current backend with a fresh remote one. The
        // transport's health/configure state stays intact; only the
        // publish/subscribe route changes.
        activate(b.build());
        LOG.info("EnterpriseDataPlaneTransport activated REMOTE via SPI bootstrap={} tls={} sasl={}",
                a.bootstrap(), a.tls(),
                a.saslMechanism() != null && !a.saslMechanism().isBlank()
                        ? a.saslMechanism() : "none");
        // This always returns true. Failures surface only as exceptions from the config build or
        // from activate().
        return true;
    }

    @Override
    public DataPlaneTransport.DataPlaneInfo info() {
        DataPlaneStrategy s = strategy.get();
        // While passive, or mid-swap, the transport reports the SPI compatibility info instead of
        // a mode.
        if (s == null) return DataPlaneTransport.DataPlaneInfo.compatibility();
        String mode = s.mode();
        // Remote is checked before native. Both would never be set at once, because activate()
        // clears both before installing one.
        RemoteStreamFlowConnection conn = ownedRemote.get();
        if (conn != null) {
            String bootstrap = conn.config().remoteBootstrap();
            int nodes = countHosts(bootstrap);
            return new DataPlaneTransport.DataPlaneInfo(
                    mode, bootstrap, nodes, 0, 0, null,
                    kafkaSecurity(conn.config()));
        }
        NativeStreamFlowConnection nconn = ownedNative.get();
        if (nconn != null) {
            String bootstrap = nconn.config().remoteBootstrap();
            int nodes = countHosts(bootstrap);
            return new DataPlaneTransport.DataPlaneInfo(
                    mode, bootstrap, nodes, 0, 0, null,
                    nativeSecurity(nconn.config()));
        }
        // Owned or externally attached embedded engine: single in-JVM node.
        return new DataPlaneTransport.DataPlaneInfo(
                mode, null, 1, 0, 0, null, "in-JVM (no network)");
    }

    /** Kafka auth-mode string, built from the active connection config. */
    private static String kafkaSecurity(EnterpriseDataPlaneConfig cfg) {
        boolean tls = cfg.remoteTls();
        // SASL takes precedence in the label; TLS only qualifies it. With neither, the label is
        // PLAINTEXT.
        if (cfg.remoteSaslMechanism().isPresent()) {
            String mech = cfg.remoteSaslMechanism().get().name();
            return "SASL " + mech + (tls ? " over TLS" : " (no TLS)");
        }
        return tls ? "TLS (no SASL)" : "PLAINTEXT (no auth)";
    }

    /** Native-protocol auth-mode string: token or no auth. */
    private static String nativeSecurity(EnterpriseDataPlaneConfig cfg) {
        // Only the presence of a token is reported; its value never reaches the label.
        boolean token = cfg.remoteNativeAuthToken().isPresent();
        return token ? "native · shared-secret token" : "native · no auth (plaintext)";
    }

    /**
     * The result counts non-blank comma-separated entries. For example, "a:9092, ,b:9092" gives 2,
     * and a null or blank string gives 0. Duplicate hosts are counted twice.
     */
    private static int countHosts(String bootstrap) {
        if (bootstrap == null || bootstrap.isBlank()) return 0;
        int n = 0;
        for (String h : bootstrap.split(",")) if (!h.isBlank()) n++;
        return n;
    }

    // ------------------------------------------------------------------
    // DataPlaneTransport

    @Override
    public int priority() {
        return 100;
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
        // A null config is treated as an empty one, so the label falls back to "streamflow-core".
        DataPlaneConfig cfg = config != null ? config : DataPlaneConfig.empty();
        String label = cfg.getOrDefault("enterprise.label", "streamflow-core");
        // The handle captures the commit-index supplier and the probe current at open time. A
        // later configure() affects only sessions opened afterwards.
        EnterpriseEngineHandle handle = new EnterpriseEngineHandle(
                label,
                controllerState,
                leaderCommitIndex.get()::getAsLong,
                healthProbe.get());
        LOG.debug("Opened enterprise data-plane session label={}", label);
        // The counter rises only after the handle is built, so a constructor failure does not
        // leave a phantom in-flight session.
        inFlight.incrementAndGet();
        return new TrackedSession(new EnterpriseDataPlaneSession(handle, this));
    }

    public boolean isHealthy() {
        try {
            // A probe returning null triggers a NullPointerException on severity(), which the
            // catch turns into unhealthy. DEGRADED still counts as healthy; only DOWN fails.
            HealthStatus probed = healthProbe.get().get();
            if (probed.severity() == HealthStatus.Severity.DOWN) {
                return false;
            }
        } catch (RuntimeException ex) {
            LOG.warn("health probe threw", ex);
            return false;
        }
        // Only an engine this transport owns is checked for liveness. Remote, native and attached
        // backends rely on the probe alone.
        EmbeddedStreamFlowEngine owned = ownedEmbedded.get();
        if (owned != null && !owned.isRunning()) {
            return false;
        }
        return true;
    }

    /** Number of un-closed sessions opened by this transport. */
    public long inFlightCount() {
        return inFlight.get();
    }

    /**
     * Opens a tracked session around a caller-supplied handle, so
     * lifecycle can be exercised without going through {@link #open}.
     */
    DataPlaneSession openWith(EnterpriseEngineHandle handle) {
        // A null handle fails as DataPlaneException, like the rest of the data-plane errors,
        // rather than as NullPointerException.
        if (handle == null) {
            throw new DataPlaneException("handle must not be null");
        }
        inFlight.incrementAndGet();
        return new TrackedSession(new EnterpriseDataPlaneSession(handle, this));
    }

    private final class TrackedSession implements DataPlaneSession {

        private final DataPlaneSession underlying;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        TrackedSession(DataPlaneSession underlying) {
            this.underlying = underlying;
        }

        @Override
        public EngineHandle engine() {
            return underlying.engine();
        }

        @Override
        public DataPlaneLocation location() {
            return underlying.location();
        }

        @Override
        public HealthStatus health() {
            return underlying.health();
        }

        @Override
        public void close() {
            // The compare-and-set makes close idempotent, so repeated or concurrent closes
            // decrement inFlight exactly once.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            try {
                underlying.close();
            } catch (RuntimeException ex) {
                LOG.warn("delegate session.close threw", ex);
            } finally {
                // The decrement sits in finally, so a throwing delegate close still releases its
                // slot in the in-flight count.
                inFlight.decrementAndGet();
            }
        }
    }
}
