package com.cydato.pulse.dataplane;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.pulse.dataplane.topic.PhysicalTopicAdmin;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Consumer;

/**
 * SPI for data-plane transports. Each transport implementation knows how to
 * talk to a particular backend and how to open a {@link DataPlaneSession}.
 *
 * <p>Discovery uses {@link ServiceLoader}; {@link #load()} picks the
 * implementation with the highest {@link #priority()}, falling back to
 * {@link LocalDataPlaneTransport}.</p>
 */
public interface DataPlaneTransport {

    /**
     * Tie-breaker for transport selection. Higher wins. Default {@code 0}.
     */
    default int priority() {
        // This equals LocalDataPlaneTransport's priority. On a tie, load() keeps the provider the
        // ServiceLoader returned first.
        return 0;
    }

    /** Stable transport name suitable for logs and audit. */
    String name();

    /**
     * Whether the transport runs inside the Pulse runtime JVM.
     */
    boolean isInProcess();

    /**
     * Open a new data-plane session. The session must be closed by the caller.
     *
     * @param config transport configuration
     * @return an active session
     * @throws DataPlaneException when the session cannot be opened
     */
    DataPlaneSession open(DataPlaneConfig config) throws DataPlaneException;

    /**
     * Wire a {@link KeyPartitioner} into the transport. Default: no-op.
     *
     * @param partitioner the resolver
     */
    default void setKeyPartitioner(KeyPartitioner partitioner) {
        // No-op by default.
    }

    /**
     * Request shape for {@link #subscribeCdcStream(CdcStreamRequest)}.
     *
     * @param subscriptionId unique CDC stream identifier — must not be null
     * @param mode           stream mode — null or blank falls back to "lite"
     * @param connectorProps connector-side props; null becomes an empty map
     */
    record CdcStreamRequest(
            String subscriptionId,
            String mode,
            Map<String, String> connectorProps) {

        public CdcStreamRequest {
            Objects.requireNonNull(subscriptionId, "subscriptionId");
            // Example: a mode of "" or "  " becomes "lite". Any other string is kept unchecked.
            mode = (mode == null || mode.isBlank()) ? "lite" : mode;
            // Map.copyOf makes an immutable copy, so later changes to the caller's map are not
            // seen. It throws NullPointerException on null keys or values.
            connectorProps = connectorProps == null ? Map.of() : Map.copyOf(connectorProps);
        }
    }

    /**
     * Open a CDC stream for {@code request}'s subscription.
     *
     * @param request CDC subscription request
     * @return a CDC stream source
     * @throws UnsupportedOperationException by default — the transport has
     *         no CDC engine
     */
    default CdcStreamSource subscribeCdcStream(CdcStreamRequest request) {
        // Transports without a CDC engine throw here. The message names the transport through
        // name().
        throw new UnsupportedOperationException(
                "CDC streams require the enterprise bridge (streamflow-pulse-cluster-bridge) "
                        + "on the classpath; the in-process transport '" + name() + "' has no CDC engine");
    }

    // ── physical topic-mesh admin SPI ─────────────────────────────────────

    /**
     * Physical topic-mesh admin. Default {@link PhysicalTopicAdmin#NOOP}.
     */
    default PhysicalTopicAdmin physicalTopicAdmin() {
        return PhysicalTopicAdmin.NOOP;
    }

    // ── physical topic-mesh data operations ───────────────────────────────

    /**
     * A record to publish to a physical topic on the mesh.
     *
     * @param topic     the physical topic
     * @param key       optional routing key
     * @param value     the payload bytes
     * @param partition explicit destination partition, or {@code -1} for none
     * @param headers   producer headers; null becomes an empty map
     */
    record MeshRecord(String topic, String key, byte[] value, int partition, Map<String, String> headers) {

        public MeshRecord {
            Objects.requireNonNull(topic, "topic");
            // The headers get the same immutable copy as CdcStreamRequest. The value array is
            // stored as passed, and record equality compares it by reference.
            headers = headers == null ? Map.of() : Map.copyOf(headers);
        }

        /** Convenience: a record with no explicit partition and no headers. */
        public static MeshRecord of(String topic, String key, byte[] value) {
            // -1 is the marker for no explicit partition.
            return new MeshRecord(topic, key, value, -1, Map.of());
        }
    }

    /**
     * The outcome of a single mesh publish ({@link #publishToMesh(MeshRecord)}).
     *
     * @param topic     the physical topic the record landed on
     * @param partition the partition the record was committed to
     * @param offset    the per-partition offset assigned to the record
     */
    record MeshPublishResult(String topic, int partition, long offset) {
        public MeshPublishResult {
            Objects.requireNonNull(topic, "topic");
        }
    }

    /**
     * Publish a record to a physical topic on the mesh.
     *
     * @param record the record to publish
     * @return the commit receipt (topic / partition / offset)
     * @throws UnsupportedOperationException by default — the transport has no
     *         physical mesh
     */
    default MeshPublishResult publishToMesh(MeshRecord record) {
        throw new UnsupportedOperationException(
                "mesh publish requires the enterprise bridge with an active streamflow data path; "
                        + "transport '" + name() + "' has no physical topic");
    }

    /**
     * Whether this transport can publish into a physical topic mesh. Default:
     * delegates to {@code physicalTopicAdmin().isActive()}.
     */
    default boolean supportsMeshPublish() {
        return physicalTopicAdmin().isActive();
    }

    /**
     * A live subscription to a physical topic on the mesh.
     */
    interface MeshSubscription extends AutoCloseable {

        /** A no-op subscription. Never fires; close is a no-op. */
        MeshSubscription NOOP = new MeshSubscription() {
            // A single shared instance. close does nothing, so closing it any number of times has
            // no effect.
            @Override public String id() { return "noop"; }
            @Override public boolean isActive() { return false; }
            @Override public void close() { }
        };

        /** Stable subscription id (NOOP → {@code "noop"}). */
        String id();

        /** Whether the subscription is currently active (NOOP → {@code false}). */
        boolean isActive();

        /**
         * Redeclared without a checked exception, so try-with-resources on a subscription needs no
         * catch for Exception.
         */
        @Override
        void close();
    }

    /**
     * Subscribe a worker pool under one consumer-group id to a set of
     * physical topics. Default returns {@link MeshSubscription#NOOP}.
     *
     * @param physicalTopics the set of physical topics to subscribe to
     * @param groupId        the consumer-group id the pool shares
     * @param poolSize       the number of workers in the group
     * @param handler        invoked once per record
     * @return a subscription (NOOP by default)
     */
    default MeshSubscription subscribeGroup(Set<String> physicalTopics, String groupId,
                                            int poolSize, Consumer<MeshRecord> handler) {
        // Callers can tell nothing was subscribed because isActive() on the result returns false.
        return MeshSubscription.NOOP;
    }

    /**
     * A group subscription whose topic set can be replaced at runtime.
     */
    interface MeshGroupSubscription extends MeshSubscription {

        /**
         * Re-point the subscription onto a new physical topic set.
         *
         * @param physicalTopics the new physical topic set
         */
        void updateTopics(Set<String> physicalTopics);
    }

    /**
     * Subscribe a consumer to a physical topic on the mesh. Default returns
     * {@link MeshSubscription#NOOP}.
     *
     * @param physicalTopic the physical topic to subscribe
     * @param groupId       the consumer-group id for the subscriber
     * @param handler       invoked once per record
     * @return a subscription (NOOP by default)
     */
    default MeshSubscription subscribeMesh(String physicalTopic, String groupId,
                                           Consumer<MeshRecord> handler) {
        // Same NOOP as subscribeGroup: it never calls the handler and reports isActive() false.
        return MeshSubscription.NOOP;
    }

    /**
     * Connection settings for activating a remote mesh.
     *
     * @param bootstrap     bootstrap addresses (required, not blank)
     * @param tls           whether to use TLS
     * @param saslMechanism SASL mechanism; null or blank means no SASL
     * @param saslUsername  SASL username, required when a mechanism is set
     * @param saslPassword  SASL password, required when a mechanism is set
     */
    record RemoteMeshActivation(String bootstrap, boolean tls, String saslMechanism,
                                String saslUsername, String saslPassword) {
        public RemoteMeshActivation {
            Objects.requireNonNull(bootstrap, "bootstrap");
            // A blank address is rejected as well as a null one.
            if (bootstrap.isBlank()) {
                throw new IllegalArgumentException("bootstrap must not be blank");
            }
            // A blank/null mechanism means "no SASL"; when set, the
            // credentials must be present.
            if (saslMechanism != null && !saslMechanism.isBlank()) {
                // Only presence is checked, so empty strings pass. With no mechanism, the
                // credentials may be null.
                Objects.requireNonNull(saslUsername, "saslUsername");
                Objects.requireNonNull(saslPassword, "saslPassword");
            }
        }
    }

    /**
     * Activate a remote mesh with the given settings. Default returns
     * {@code false} (nothing activated).
     *
     * @param activation the bootstrap + credentials to activate with
     * @return {@code true} when a remote mesh was engaged
     */
    default boolean activateRemote(RemoteMeshActivation activation) {
        return false;
    }

    /**
     * Data-plane status without credential material.
     *
     * @param mode       data-plane mode; null or blank becomes "compatibility"
     * @param bootstrap  mesh bootstrap address, or null
     * @param nodes      live node count
     * @param partitions partition count
     * @param rf         replication factor
     * @param leader     leader address, or null
     * @param security   security description; null or blank becomes "n/a"
     */
    record DataPlaneInfo(String mode, String bootstrap, int nodes, int partitions,
                         int rf, String leader, String security) {

        public DataPlaneInfo {
            // Only mode and security get defaults. A null bootstrap or leader stays null.
            mode = (mode == null || mode.isBlank()) ? "compatibility" : mode;
            security = (security == null || security.isBlank()) ? "n/a" : security;
        }

        /** The in-process default — a compatibility-mode descriptor. */
        public static DataPlaneInfo compatibility() {
            // Gives the same values the canonical constructor produces from a null mode and null
            // security.
            return new DataPlaneInfo("compatibility", null, 0, 0, 0, null, "n/a");
        }
    }

    /**
     * The data-plane status. Default returns
     * {@link DataPlaneInfo#compatibility()}.
     */
    default DataPlaneInfo info() {
        return DataPlaneInfo.compatibility();
    }

    /**
     * Convenience: pick the highest-priority transport from
     * {@link ServiceLoader}, falling back to {@link LocalDataPlaneTransport}.
     *
     * @return a non-null transport
     */
    static DataPlaneTransport load() {
        // Every provider is instantiated through get() before one is chosen. A provider that fails
        // to instantiate makes load() throw ServiceConfigurationError.
        return ServiceLoader.load(DataPlaneTransport.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(DataPlaneTransport::priority))
                .orElseGet(LocalDataPlaneTransport::new);
    }
}
