package com.cydato.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable, typed configuration for a StreamFlow node.
 *
 * <p>Reads from Java {@link Properties} and provides typed accessors with
 * validation and default values.</p>
 *
 * <p>Thread-safe and immutable after construction.</p>
 */
public final class StreamFlowConfig {

    private static final Logger log = LoggerFactory.getLogger(StreamFlowConfig.class);

    /**
     * Every constructor path hands over a Properties object that no caller keeps a reference to,
     * and no method here writes to it, so the loaded values stay fixed after construction.
     */
    private final Properties properties;

    private StreamFlowConfig(Properties properties) {
        this.properties = properties;
    }

    // ── Factory Methods ────────────────────────────────────────────

    /**
     * Loads configuration from the specified properties file path.
     */
    public static StreamFlowConfig fromFile(Path configFile) {
        log.info("Loading StreamFlow configuration from {}", configFile);
        Properties props = new Properties();
        // The reader decodes the file as UTF-8. The classpath loader below reads a byte stream,
        // which Properties decodes as ISO-8859-1, so the same non-ASCII file can load differently
        // depending on its source.
        try (Reader reader = Files.newBufferedReader(configFile)) {
            props.load(reader);
        } catch (IOException e) {
            // A missing or unreadable file fails with a plain RuntimeException rather than a
            // ConfigException.
            throw new RuntimeException("Failed to load config from " + configFile, e);
        }
        log.info("Loaded {} properties from {}", props.size(), configFile);
        return new StreamFlowConfig(props);
    }

    /**
     * Loads configuration from a classpath resource.
     */
    public static StreamFlowConfig fromClasspath(String resourcePath) {
        log.info("Loading StreamFlow configuration from classpath: {}", resourcePath);
        Properties props = new Properties();
        // The resource path is resolved from the class loader root. A null stream means the
        // resource is absent.
        try (InputStream is = StreamFlowConfig.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                // This exception is not an IOException, so it passes through the catch below
                // unchanged.
                throw new RuntimeException("Config resource not found on classpath: " + resourcePath);
            }
            props.load(is);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load config from classpath: " + resourcePath, e);
        }
        log.info("Loaded {} properties from classpath: {}", props.size(), resourcePath);
        return new StreamFlowConfig(props);
    }

    /**
     * Creates configuration from a copy of the given Java Properties.
     */
    public static StreamFlowConfig fromProperties(Properties props) {
        // The copy keeps later changes to the caller's object out of this config. putAll copies
        // only direct entries, so keys that exist only in the argument's defaults table are not
        // carried over.
        Properties copy = new Properties();
        copy.putAll(props);
        return new StreamFlowConfig(copy);
    }

    // ── Generic Accessors ──────────────────────────────────────────

    public String get(String key) {
        // Returns the raw, untrimmed value, or null when the key is absent.
        return properties.getProperty(key);
    }

    public String get(String key, String defaultValue) {
        // The default applies only when the key is absent. A present but blank value is returned
        // as is, unlike getString.
        return properties.getProperty(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        String val = properties.getProperty(key);
        // A blank value counts as absent. A non-blank value is trimmed before it is returned.
        return (val != null && !val.isBlank()) ? val.trim() : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String val = properties.getProperty(key);
        // A blank value gives the default. Non-numeric or out-of-range text, such as "3000000000"
        // for an int, throws ConfigException with the raw value in its message.
        if (val == null || val.isBlank()) return defaultValue;
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid integer for key '" + key + "': " + val);
        }
    }

    public long getLong(String key, long defaultValue) {
        String val = properties.getProperty(key);
        if (val == null || val.isBlank()) return defaultValue;
        try {
            return Long.parseLong(val.trim());
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid long for key '" + key + "': " + val);
        }
    }

    public double getDouble(String key, double defaultValue) {
        String val = properties.getProperty(key);
        if (val == null || val.isBlank()) return defaultValue;
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity", so these pass through without
            // an error.
            return Double.parseDouble(val.trim());
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid double for key '" + key + "': " + val);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String val = properties.getProperty(key);
        if (val == null || val.isBlank()) return defaultValue;
        // This never throws. Any text other than a case-insensitive "true" gives false, so "yes"
        // or "1" turns off a setting whose default is on.
        return Boolean.parseBoolean(val.trim());
    }

    /**
     * Returns all properties matching the given prefix.
     */
    public Map<String, String> getByPrefix(String prefix) {
        // Result keys keep the full prefix, and values are untrimmed. Only String-valued entries
        // are included, and an empty prefix returns them all. toMap cannot hit duplicate keys
        // because property names form a set.
        return properties.stringPropertyNames().stream()
                .filter(k -> k.startsWith(prefix))
                .collect(Collectors.toMap(k -> k, properties::getProperty));
    }

    /**
     * Returns a copy of the underlying Properties object.
     */
    public Properties asProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    // ── Typed Config Builders ──────────────────────────────────────

    /**
     * Builds a {@link ClusterConfig} from properties.
     */
    public ClusterConfig clusterConfig() {
        int eventPartitions = getInt("num.event.partitions", 1);
        ClusterConfig.Builder builder = ClusterConfig.builder()
                .clusterId(get("cluster.id", "streamflow-cluster"))
                .memberId(resolveNodeId())
                .dataDirectory(get("log.dirs", "./data"))
                .eventPartitions(eventPartitions)
                .statePartitions(getInt("num.state.partitions", 32))
                .partitionSize(getInt("default.partition.size", 3));

        // Parse listeners: "host:port"
        String listeners = get("listeners", "localhost:5679");
        // Only an exact "host:port" sets host and port on the builder. "host", IPv6 literals, or
        // three or more segments leave the builder's own defaults. A non-numeric port throws
        // NumberFormatException, not ConfigException.
        String[] parts = listeners.split(":");
        if (parts.length == 2) {
            builder.host(parts[0].trim());
            builder.port(Integer.parseInt(parts[1].trim()));
        }

        // Parse region ID
        String regionId = get("region.id");
        if (regionId != null && !regionId.isBlank()) {
            builder.regionId(regionId);
        }

        // Parse bootstrap nodes if provided (STREAMFLOW_BOOTSTRAP_SERVERS env var or bootstrap.servers property)
        String bootstrapServers = resolveBootstrapServers();
        if (bootstrapServers != null && !bootstrapServers.isBlank()) {
            // Format: "node-1:host1:port1,node-2:host2:port2,node-3:host3:port3"
            for (String entry : bootstrapServers.split(",")) {
                // Entries with any other segment count, including empty ones from "a,,b", are
                // skipped without a message. A non-numeric port throws NumberFormatException.
                String[] nodeParts = entry.trim().split(":");
                if (nodeParts.length == 3) {
                    builder.addBootstrapNode(nodeParts[0].trim(), nodeParts[1].trim(),
                            Integer.parseInt(nodeParts[2].trim()));
                } else if (nodeParts.length == 2) {
                    // Format: "host:port" — use host as both ID and address
                    builder.addBootstrapNode(nodeParts[0].trim(), nodeParts[0].trim(),
                            Integer.parseInt(nodeParts[1].trim()));
                }
            }
        } else {
            // No distributed mode: this node is the only node in the cluster
            builder.addBootstrapNode(resolveNodeId(),
                    parts[0].trim(),
                    Integer.parseInt(parts.length >= 2 ? parts[1].trim() : "5679"));
        }

        return builder.build();
    }

    /**
     * Resolves the node identifier from environment variables or configuration properties.
     * Priority: STREAMFLOW_NODE_ID env var > node.id property > "node-1" default.
     */
    private String resolveNodeId() {
        // The environment is read on every call. clusterConfig calls this twice, so both calls
        // must see the same value for the member ID and the single-node bootstrap ID to match.
        return resolveEnvOrProp(System.getenv("STREAMFLOW_NODE_ID"), get("node.id"), "node-1");
    }

    /**
     * Resolves bootstrap server list from environment variable or configuration properties.
     * Priority: STREAMFLOW_BOOTSTRAP_SERVERS env var > bootstrap.servers property > null.
     */
    private String resolveBootstrapServers() {
        return resolveEnvOrProp(System.getenv("STREAMFLOW_BOOTSTRAP_SERVERS"), get("bootstrap.servers"), null);
    }

    /**
     * Generic environment variable resolver with fallback chain.
     *
     * @param envValue     value from environment variable (may be blank or null)
     * @param propValue    value from configuration property (may be null)
     * @param defaultValue value to use if both env and property are blank/null
     * @return the resolved value
     */
    static String resolveEnvOrProp(String envValue, String propValue, String defaultValue) {
        // The environment value is trimmed, and a blank one is ignored.
        if (envValue != null && !envValue.isBlank()) {
            return envValue.trim();
        }
        // The property value is returned untrimmed, and a blank property does not fall back to the
        // default. A present but empty bootstrap.servers therefore yields a blank string, not
        // null.
        return (propValue != null) ? propValue : defaultValue;
    }

    /**
     * Builds a {@link GrpcServerConfig} from properties.
     * Port can be overridden by STREAMFLOW_GRPC_PORT environment variable.
     */
    public GrpcServerConfig grpcConfig() {
        int port = resolvePort();
        return new GrpcServerConfig(
                port,
                getInt("grpc.max.inbound.message.size", 4 * 1024 * 1024),
                getLong("grpc.shutdown.timeout.seconds", 5),
                tlsConfig()
        );
    }

    /**
     * Resolves the gRPC server port from environment variable or configuration.
     * Priority: STREAMFLOW_GRPC_PORT env var > grpc.port property > 9090 default.
     */
    private int resolvePort() {
        String envPort = System.getenv("STREAMFLOW_GRPC_PORT");
        if (envPort != null && !envPort.isBlank()) {
            try {
                // The port from the environment is not range-checked. Values such as 0 or 70000
                // are returned as given.
                int port = Integer.parseInt(envPort.trim());
                log.info("Using gRPC port {} from STREAMFLOW_GRPC_PORT environment variable", port);
                return port;
            } catch (NumberFormatException e) {
                throw new ConfigException("Invalid STREAMFLOW_GRPC_PORT value: " + envPort);
            }
        }
        // If STREAMFLOW_GRPC_PORT is present but unparseable, this fallback is never reached; the
        // method throws instead.
        return getInt("grpc.port", 9090);
    }

    /**
     * Builds a {@link TlsConfig} from properties.
     */
    public TlsConfig tlsConfig() {
        boolean enabled = getBoolean("grpc.tls.enabled", false);
        if (!enabled) return TlsConfig.disabled();

        // Paths are read raw and untrimmed, and their files are not checked for existence here.
        // TlsConfig rejects a cert without a key, a key without a cert, and mutual TLS without a
        // trust path.
        String certPath = get("grpc.tls.cert.path");
        String keyPath = get("grpc.tls.key.path");
        boolean mutual = getBoolean("grpc.tls.mutual", false);
        String trustCertPath = get("grpc.tls.trust.cert.path");

        return new TlsConfig(
                true,
                certPath != null ? Path.of(certPath) : null,
                keyPath != null ? Path.of(keyPath) : null,
                mutual,
                trustCertPath != null ? Path.of(trustCertPath) : null
        );
    }

    // ── Kafka Protocol Configuration ─────────────────────────────

    /**
     * Returns the Kafka protocol port.
     * Priority: STREAMFLOW_KAFKA_PORT env var > kafka.protocol.port property > 9092 default.
     */
    public int kafkaProtocolPort() {
        String envPort = System.getenv("STREAMFLOW_KAFKA_PORT");
        if (envPort != null && !envPort.isBlank()) {
            try {
                int port = Integer.parseInt(envPort.trim());
                log.info("Using Kafka protocol port {} from STREAMFLOW_KAFKA_PORT environment variable", port);
                return port;
            } catch (NumberFormatException e) {
                throw new ConfigException("Invalid STREAMFLOW_KAFKA_PORT value: " + envPort);
            }
        }
        return getInt("kafka.protocol.port", 9092);
    }

    /**
     * Returns whether the Kafka protocol server is enabled.
     * Priority: STREAMFLOW_KAFKA_ENABLED env var > kafka.protocol.enabled property > false.
     */
    public boolean kafkaProtocolEnabled() {
        String env = System.getenv("STREAMFLOW_KAFKA_ENABLED");
        if (env != null && !env.isBlank()) {
            // Any non-blank value other than "true", such as "1", disables the Kafka protocol even
            // if the property is true.
            return Boolean.parseBoolean(env.trim());
        }
        return getBoolean("kafka.protocol.enabled", false);
    }

    /**
     * Returns the Kafka protocol server bind host.
     */
    public String kafkaProtocolHost() {
        return get("kafka.protocol.host", "0.0.0.0");
    }

    /**
     * Returns the per-connection fetch buffer size in bytes.
     * Default: 64 MB.
     */
    public int kafkaFetchBufferBytes() {
        return getInt("kafka.fetch.buffer.bytes", 64 * 1024 * 1024);
    }

    /**
     * Returns the maximum total bytes across all fetch buffers.
     * Default: 25% of max heap, or 0 (unlimited) if max heap is unknown.
     */
    public long kafkaFetchBufferMaxTotalBytes() {
        long configured = getLong("kafka.fetch.buffer.max.total.bytes", -1L);
        // Only values of 0 or more are honoured, with 0 meaning unlimited. Any negative value, not
        // only -1, falls through to the heap-based default.
        if (configured >= 0) return configured;
        // Default: 25% of max heap
        long maxHeap = Runtime.getRuntime().maxMemory();
        // maxMemory returns Long.MAX_VALUE when the heap has no limit, which maps to 0
        // (unlimited). A 4 GiB heap gives 1 GiB.
        return (maxHeap == Long.MAX_VALUE) ? 0 : maxHeap / 4;
    }

    /**
     * Returns the maximum Kafka protocol request size in bytes.
     * Default: 100 MB.
     */
    public int kafkaMaxRequestBytes() {
        return getInt("kafka.max.request.bytes", 100 * 1024 * 1024);
    }

    /**
     * Returns the cluster registry entry TTL in milliseconds.
     * Default: 30 seconds.
     */
    public long metadataRegistryTtlMs() {
        return getLong("metadata.registry.ttl.ms", 30_000L);
    }

    // ── Controller Network Configuration ─────────────────────────

    /**
     * Returns whether the controller network server is enabled.
     * Priority: controller.network.enabled property > false.
     */
    public boolean controllerNetworkEnabled() {
        return getBoolean("controller.network.enabled", false);
    }

    /**
     * Returns the controller network server bind host.
     */
    public String controllerNetworkHost() {
        return get("controller.network.host", "0.0.0.0");
    }

    /**
     * Returns the controller network server port.
     * Priority: STREAMFLOW_CONTROLLER_PORT env var > controller.network.port property > 5680.
     */
    public int controllerNetworkPort() {
        String envPort = System.getenv("STREAMFLOW_CONTROLLER_PORT");
        if (envPort != null && !envPort.isBlank()) {
            try {
                int port = Integer.parseInt(envPort.trim());
                log.info("Using controller network port {} from STREAMFLOW_CONTROLLER_PORT environment variable", port);
                return port;
            } catch (NumberFormatException e) {
                throw new ConfigException("Invalid STREAMFLOW_CONTROLLER_PORT value: " + envPort);
            }
        }
        return getInt("controller.network.port", 5680);
    }

    /**
     * Returns the TLS configuration for the controller network server.
     */
    public TlsConfig controllerNetworkTlsConfig() {
        boolean enabled = getBoolean("controller.network.tls.enabled", false);
        if (!enabled) return TlsConfig.disabled();

        String certPath = get("controller.network.tls.cert.path");
        String keyPath = get("controller.network.tls.key.path");
        boolean mutual = getBoolean("controller.network.tls.mutual", false);
        String trustCertPath = get("controller.network.tls.trust.cert.path");

        return new TlsConfig(
                true,
                certPath != null ? Path.of(certPath) : null,
                keyPath != null ? Path.of(keyPath) : null,
                mutual,
                trustCertPath != null ? Path.of(trustCertPath) : null
        );
    }

    /**
     * Returns the number of changelog entries since the last snapshot before triggering a new one.
     * Default: 1000.
     */
    public int controllerSnapshotThreshold() {
        return getInt("controller.snapshot.threshold", 1000);
    }

    /**
     * Returns the time interval in seconds between periodic snapshots.
     * A value of 0 means disabled (no time-based snapshots).
     * Default: 0 (disabled, only change-count-based snapshots).
     */
    public long controllerSnapshotIntervalSeconds() {
        return getLong("controller.snapshot.interval.seconds", 0L);
    }

    /**
     * Returns the number of log records since the last compaction before triggering WAL compaction.
     * Default: 1000.
     */
    public int replicationCompactionThreshold() {
        return getInt("replication.compaction.threshold", 1000);
    }

    /**
     * Returns the interval in seconds between periodic compaction checks.
     * A value of 0 means time-based compaction is disabled (only threshold-based triggers).
     * Default: 30 seconds.
     */
    public int replicationCompactionIntervalSeconds() {
        return getInt("replication.compaction.interval.seconds", 30);
    }

    /**
     * Returns whether Raft-style pipelined replication is enabled.
     * When enabled, the leader sends append entries immediately without waiting
     * for follower acknowledgment.
     * Default: {@code true}.
     */
    public boolean replicationPipeliningEnabled() {
        return getBoolean("replication.pipelining.enabled", true);
    }

    /**
     * Returns the maximum number of in-flight append entries messages per follower.
     * When the limit is reached, the leader waits for acknowledgments before sending more.
     * Default: 64.
     */
    public int replicationPipeliningMaxInflight() {
        return getInt("replication.pipelining.max.inflight", 64);
    }

    /**
     * Returns the chunk size in bytes for streaming snapshot transfer.
     * Snapshots are split into chunks of this size for memory-bounded transfer.
     * Default: 1 MB (1048576 bytes).
     */
    public int replicationSnapshotChunkSize() {
        return getInt("replication.snapshot.chunk.size", 1_048_576);
    }

    // ── Retention Policy ─────────────────────────────────────────

    /**
     * Returns the retention policy configured from properties.
     *
     * <p>Property keys:</p>
     * <ul>
     *   <li>{@code retention.time.ms} — default: -1 (unlimited)</li>
     *   <li>{@code retention.size.bytes} — default: -1 (unlimited)</li>
     *   <li>{@code retention.check.interval.ms} — default: 300000 (5 minutes)</li>
     * </ul>
     */
    public RetentionPolicy retentionPolicy() {
        long timeMs = getLong("retention.time.ms", -1L);
        long sizeBytes = getLong("retention.size.bytes", -1L);
        long checkIntervalMs = getLong("retention.check.interval.ms", 300_000L);
        return RetentionPolicy.of(timeMs, sizeBytes, checkIntervalMs);
    }

    // ── Log Compaction ────────────────────────────────────────────

    /**
     * Returns the log cleanup policy: "DELETE" (default) or "COMPACT".
     * When "COMPACT", the log cleaner deduplicates by key keeping only the latest
     * value per key, similar to Kafka's {@code cleanup.policy=compact}.
     */
    public String logCleanupPolicy() {
        return getString("log.cleanup.policy", "DELETE");
    }

    /**
     * Returns the tombstone retention period in milliseconds.
     * After this period, deletion markers (key with empty value) are removed during compaction.
     * Default: 86400000 (24 hours).
     */
    public long logCleanerTombstoneRetentionMs() {
        return getLong("log.cleaner.tombstone.retention.ms", 86_400_000L);
    }

    /**
     * Returns the minimum time interval between compaction runs for the same partition.
     * Default: 300000 (5 minutes).
     */
    public long logCleanerMinCompactionIntervalMs() {
        return getLong("log.cleaner.min.compaction.interval.ms", 300_000L);
    }

    /**
     * Returns the maximum size in bytes for each log segment file.
     * When the active segment exceeds this size, the log rolls to a new segment.
     * Default: 1 GB (1073741824 bytes).
     */
    public int logSegmentBytes() {
        // Sizes are int, so a segment cannot exceed Integer.MAX_VALUE (just under 2 GiB). The 1
        // GiB default fits; larger values throw ConfigException.
        return getInt("log.segment.bytes", 1_073_741_824);
    }

    /**
     * Returns the maximum size in bytes of the sparse index file per segment.
     * Default: 10 MB (10485760 bytes).
     */
    public int logIndexSizeMaxBytes() {
        return getInt("log.index.size.max.bytes", 10_485_760);
    }

    /**
     * Returns the interval in bytes between index entries.
     * Lower values improve lookup performance at the cost of larger index files.
     * Default: 4096 (every 4KB of data gets an index entry).
     */
    public int logIndexIntervalBytes() {
        return getInt("log.index.interval.bytes", 4096);
    }

    /**
     * Returns the direct ByteBuffer capacity per partition in bytes.
     * Default: 8MB.
     */
    public int partitionCapacityBytes() {
        return getInt("partition.capacity.bytes", 8 * 1024 * 1024);
    }

    /**
     * Returns the maximum number of entries per partition.
     * Default: 1,000,000.
     */
    public int partitionMaxEntries() {
        return getInt("partition.max.entries", 1_000_000);
    }

    /**
     * Returns the heap ByteBuffer capacity per partition in bytes.
     * Default: 4MB.
     */
    public int partitionHeapBufferBytes() {
        return getInt("partition.heap.buffer.bytes", 4 * 1024 * 1024);
    }

    /**
     * Returns the number of shards in the engine's unified partition hash table.
     * Default: 256.
     */
    public int partitionShardTableSize() {
        return getInt("engine.partition.shard.table.size", 256);
    }

    // ── Slot Ring Configuration ──────────────────────────────────

    /**
     * Returns the number of virtual nodes per physical node in the slot ring.
     * Higher values give better distribution at the cost of more ring entries.
     * Default: 128.
     */
    public int slotVirtualNodes() {
        return getInt("slot.virtual.nodes", 128);
    }

    /**
     * Returns the batch size used during slot migration.
     * Default: 1000.
     */
    public int slotMigrationBatchSize() {
        return getInt("slot.migration.batch.size", 1000);
    }

    // ── Adaptive Batching ─────────────────────────────────────────

    /**
     * Returns the minimum replication batch size.
     */
    public int replicationBatchSizeMin() {
        return getInt("replication.batch.size.min", 1_000);
    }

    /**
     * Returns the maximum replication batch size.
     */
    public int replicationBatchSizeMax() {
        return getInt("replication.batch.size.max", 50_000);
    }

    /**
     * Returns the replication batch delay in milliseconds.
     */
    public long replicationBatchDelayMs() {
        // The default is 2 ms.
        return getLong("replication.batch.delay.ms", 2);
    }

    /**
     * Returns the write buffer capacity per region.
     */
    public int replicationWriteBufferCapacity() {
        return getInt("replication.write.buffer.capacity", 65_536);
    }

    /**
     * Returns the conflict detection window size for geo-replication.
     */
    public int geoConflictDetectionWindow() {
        return getInt("geo.replication.conflict.detection.window", 1_000);
    }

    // ── Consumer Configuration ─────────────────────────────────────

    /**
     * Returns the consumer session timeout in ms. Stale consumers past this threshold are marked EXPIRED.
     * Default: 30000 (30 seconds).
     */
    public int consumerSessionTimeoutMs() {
        return getInt("consumer.session.timeout.ms", 30_000);
    }

    /**
     * Returns the interval in ms between consumer session expiry checks.
     * Default: 5000 (5 seconds).
     */
    public int consumerExpiryCheckIntervalMs() {
        return getInt("consumer.expiry.check.interval.ms", 5_000);
    }

    /**
     * Returns the auto-commit interval in ms. 0 disables auto-commit.
     * Default: 5000 (5 seconds).
     */
    public int consumerAutoCommitIntervalMs() {
        return getInt("consumer.auto.commit.interval.ms", 5_000);
    }

    // ── Controller Transport Configuration ───────────────────────

    /**
     * Returns the controller transport connect timeout in ms.
     * Default: 3000 (3 seconds).
     */
    public int controllerTransportConnectTimeoutMs() {
        return getInt("controller.transport.connect.timeout.ms", 3_000);
    }

    /**
     * Returns the controller transport read timeout in ms.
     * Default: 5000 (5 seconds).
     */
    public int controllerTransportReadTimeoutMs() {
        return getInt("controller.transport.read.timeout.ms", 5_000);
    }

    /**
     * Returns the controller transport initial backoff delay in ms.
     * Used to initialize the reconnect backoff policy.
     * Default: 500 (500 milliseconds).
     */
    public int controllerTransportBackoffInitialMs() {
        return getInt("controller.transport.backoff.initial.ms", 500);
    }

    /**
     * Returns the controller transport maximum backoff delay in ms.
     * Caps exponential backoff growth.
     * Default: 30000 (30 seconds).
     */
    public int controllerTransportBackoffMaxMs() {
        return getInt("controller.transport.backoff.max.ms", 30_000);
    }

    // ── Autoscaling Configuration ────────────────────────────────

    /**
     * Returns the scale-up threshold in messages/second/partition.
     * Default: 5000.0
     */
    public double autoscaleScaleUpThreshold() {
        return getDouble("autoscale.scale.up.threshold", 5000.0);
    }

    /**
     * Returns the scale-down threshold in messages/second/partition.
     * Default: 500.0
     */
    public double autoscaleScaleDownThreshold() {
        return getDouble("autoscale.scale.down.threshold", 500.0);
    }

    /**
     * Returns the minimum cooldown between scaling operations in milliseconds.
     * Default: 300000 (5 minutes).
     */
    public long autoscaleCooldownMs() {
        return getLong("autoscale.cooldown.ms", 300_000L);
    }

    /**
     * Returns the minimum partition count for any topic.
     * Default: 1.
     */
    public int autoscaleMinPartitions() {
        return getInt("autoscale.min.partitions", 1);
    }

    /**
     * Returns the maximum partition count for any topic.
     * Default: 256.
     */
    public int autoscaleMaxPartitions() {
        return getInt("autoscale.max.partitions", 256);
    }

    // ── Storage Tuning ──────────────────────────────────────────────

    /**
     * Returns the group commit interval in milliseconds.
     * Controls the WAL batch flush timer.
     * Default: 10ms.
     */
    public int storageGroupCommitInterval() {
        return getInt("storage.group.commit.interval", 10);
    }

    /**
     * Returns the WAL group commit entry count threshold.
     * Flush WAL when this many entries accumulate.
     * Default: 32.
     */
    public int storageWalGroupCommitThreshold() {
        return getInt("storage.wal.group.commit.threshold", 32);
    }

    /**
     * Returns whether direct I/O should be used where supported.
     * When true, uses OS direct I/O for large sequential writes (bypasses page cache).
     * Default: false.
     */
    public boolean storageDirectIOEnabled() {
        return getBoolean("storage.direct.io.enabled", false);
    }

    /**
     * Returns the fsync-after-acks policy.
     * Valid values: "none" (default), "leader", "all".
     * - "none": no additional fsync
     * - "leader": fsync before responding to acks=1 or acks=-1
     * - "all": fsync before responding to acks=-1
     */
    public String storageFsyncAfterAcks() {
        return get("storage.fsync.after.acks", "none");
    }

    /**
     * Returns whether fsync-after-acks should be applied for the given acks level.
     *
     * @param requestedAcks the producer's requested acks level
     * @return true if fsync should be applied before responding
     */
    public boolean shouldFsyncForAcks(short requestedAcks) {
        // The policy comes from get, so it is untrimmed and matched case-sensitively. "Leader" or
        // "leader " falls to the default branch and disables fsync. The value is never null,
        // because the key's default is "none".
        String policy = storageFsyncAfterAcks();
        return switch (policy) {
            // acks=0 never triggers fsync under any policy. "leader" covers acks 1 and -1, while
            // "all" covers only -1.
            case "leader" -> requestedAcks == 1 || requestedAcks == -1;
            case "all" -> requestedAcks == -1;
            default -> false; // "none" or any other value = disabled
        };
    }

    /**
     * Returns the Raft election timeout minimum in milliseconds.
     * Default: 150ms.
     */
    public int raftElectionTimeoutMinMs() {
        return getInt("raft.election.timeout.min.ms", 150);
    }

    /**
     * Returns the Raft election timeout maximum in milliseconds.
     * Default: 300ms.
     */
    public int raftElectionTimeoutMaxMs() {
        return getInt("raft.election.timeout.max.ms", 300);
    }

    /**
     * Returns the Raft heartbeat interval in milliseconds.
     * Default: 50ms.
     */
    public int raftHeartbeatIntervalMs() {
        return getInt("raft.heartbeat.interval.ms", 50);
    }

    /**
     * Returns the slot migration transfer timeout in seconds.
     * Default: 30s.
     */
    public int slotMigrationTransferTimeoutSeconds() {
        return getInt("slot.migration.transfer.timeout.seconds", 30);
    }

    // ── Deployment Mode ───────────────────────────────────────────

    /**
     * Returns the deployment mode: "cloud" (default) or "on-premise".
     */
    public String deploymentMode() {
        return getString("deployment.mode", "cloud");
    }

    /**
     * Returns true if the system is running in cloud mode.
     * Always returns true when the platform runs in extended mode.
     */
    public boolean isCloudMode() {
        // This check runs first, so extended mode overrides deployment.mode.
        if (PlatformMode.isExtendedMode()) return true;
        // A deployment.mode that is neither "cloud" nor "on-premise", such as "hybrid", makes both
        // isCloudMode and isOnPremiseMode return false.
        return "cloud".equalsIgnoreCase(deploymentMode());
    }

    /**
     * Returns true if the system is running in on-premise mode.
     * Always returns false when the platform runs in extended mode.
     */
    public boolean isOnPremiseMode() {
        if (PlatformMode.isExtendedMode()) return false;
        return "on-premise".equalsIgnoreCase(deploymentMode());
    }

    /**
     * Returns the license key for on-premise deployments.
     */
    public String getLicenseKey() {
        return getString("deployment.license.key", "");
    }

    /**
     * Returns the license type for on-premise deployments.
     * Default: community.
     */
    public String getLicenseType() {
        return getString("deployment.license.type", "community");
    }

    // ── LDAP / Active Directory ──────────────────────────────────

    /**
     * Returns whether LDAP/AD authentication is enabled.
     */
    public boolean isLdapEnabled() {
        return getBoolean("auth.ldap.enabled", false);
    }

    /**
     * Returns the LDAP server URL (e.g., "ldap://dc.example:389" or "ldaps://...").
     */
    public String ldapUrl() {
        return getString("auth.ldap.url", "ldap://localhost:389");
    }

    /**
     * Returns the LDAP base DN (e.g., "dc=company,dc=com").
     */
    public String ldapBaseDn() {
        return getString("auth.ldap.base-dn", "dc=company,dc=com");
    }

    /**
     * Returns the service account DN for LDAP bind (e.g., "cn=svc-streamflow,ou=services,dc=company,dc=com").
     */
    public String ldapBindDn() {
        return getString("auth.ldap.bind-dn", "");
    }

    /**
     * Returns the service account password, resolving ${VAR} environment variable placeholders.
     */
    public String ldapBindPassword() {
        String value = getString("auth.ldap.bind-password", "");
        // Only a value that is entirely "${NAME}" is expanded; placeholders embedded in other text
        // are returned literally. getString has already trimmed the value, so surrounding spaces
        // do not prevent a match.
        if (value.startsWith("${") && value.endsWith("}")) {
            String envVar = value.substring(2, value.length() - 1);
            String envValue = System.getenv(envVar);
            // An unset environment variable yields an empty password rather than the placeholder
            // text.
            return envValue != null ? envValue : "";
        }
        return value;
    }

    /**
     * Returns the LDAP user search filter (e.g., "(sAMAccountName={0})").
     * The {0} placeholder is replaced with the username.
     */
    public String ldapUserSearchFilter() {
        return getString("auth.ldap.user-search-filter", "(uid={0})");
    }

    /**
     * Returns the sub-tree under which user searches are performed (e.g., "ou=users").
     */
    public String ldapUserSearchBase() {
        return getString("auth.ldap.user-search-base", "ou=users");
    }

    /**
     * Returns the sub-tree under which group searches are performed (e.g., "ou=groups").
     */
    public String ldapGroupSearchBase() {
        return getString("auth.ldap.group-search-base", "ou=groups");
    }

    /**
     * Returns the LDAP group search filter (e.g., "(member={0})" or "(memberUid={1})").
     * {0} = full DN of user, {1} = username.
     */
    public String ldapGroupSearchFilter() {
        return getString("auth.ldap.group-search-filter", "(member={0})");
    }

    /**
     * Returns whether SSL/TLS should be used for LDAP connections.
     */
    public boolean ldapSsl() {
        return getBoolean("auth.ldap.ssl", false);
    }

    /**
     * Returns whether StartTLS should be used for LDAP connections.
     */
    public boolean ldapStartTls() {
        return getBoolean("auth.ldap.starttls", false);
    }

    /**
     * Returns the LDAP group-to-role mappings.
     */
    public Map<String, String> ldapRoleMappings() {
        // Map keys keep the full "auth.ldap.role.mapping." prefix, so callers must strip it
        // themselves.
        return getByPrefix("auth.ldap.role.mapping.");
    }

    // ── MFA ──────────────────────────────────────────────────────

    /**
     * Returns whether MFA is required for all local users.
     */
    public boolean isMfaRequired() {
        return getBoolean("auth.mfa.required", false);
    }

    // ── Tenant Topic Prefix ──────────────────────────────────────

    /**
     * Returns whether tenant topic prefixing is enabled.
     * Default: true.
     */
    public boolean tenantTopicPrefixEnabled() {
        return getBoolean("tenant.topic.prefix.enabled", true);
    }

    /**
     * Returns the separator character used between the tenant prefix and the topic name.
     * Default: "/" (path-style separator).
     */
    public String tenantTopicPrefixSeparator() {
        return getString("tenant.topic.prefix.separator", "/");
    }

    // ── AI Sentinel ─────────────────────────────────────────────

    /**
     * Returns whether auto-downloading of AI model weights is enabled.
     * Default: false.
     */
    public boolean aiModelAutoDownload() {
        return getBoolean("ai.sentinel.model.auto-download", false);
    }

    /**
     * Returns the local cache directory for AI model weights.
     * Default: data/models.
     */
    public String aiModelCacheDir() {
        return getString("ai.sentinel.model.cache-dir", "data/models");
    }

    /**
     * Returns the model variant preference for AI Sentinel.
     * Default: "2b-int4".
     */
    public String aiSentinelModelVariant() {
        return getString("ai.sentinel.model.variant", "2b-int4");
    }

    /**
     * Returns the path to a locally pre-downloaded model file.
     * Default: empty (not set).
     */
    public String aiSentinelModelPath() {
        return getString("ai.sentinel.model.path", "");
    }

    /**
     * Returns whether the AI Sentinel subsystem is enabled.
     * Default: false (explicit opt-in).
     */
    public boolean aiSentinelEnabled() {
        return getBoolean("ai.sentinel.enabled", false);
    }

    /**
     * Exception thrown when configuration is invalid or missing.
     */
    public static class ConfigException extends RuntimeException {
        public ConfigException(String message) {
            super(message);
        }

        public ConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    public String toString() {
        // Only the property count is included, so no property values appear in logs or output.
        return "StreamFlowConfig{" +
                properties.size() + " properties}";
    }
}
