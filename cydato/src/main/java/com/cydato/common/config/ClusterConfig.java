package com.cydato.common.config;

import com.cydato.common.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable cluster configuration for StreamFlow broker clusters.
 * <p>
 * <strong>Core elements:</strong>
 * <ul>
 *   <li>{@code clusterId} - Unique cluster identifier</li>
 *   <li>{@code memberId} - Unique broker member identifier within the cluster</li>
 *   <li>{@code host} / {@code port} - Advertised address for this member</li>
 *   <li>{@code regionId} - Logical region identifier (defaults to {@code "default"})</li>
 *   <li>{@code bootstrapNodes} - Seed list of addresses to contact when joining the cluster</li>
 *   <li>{@code dataDirectory} - Base directory for logs and state</li>
 *   <li>Partition sizing for metadata, event, and state groups</li>
 * </ul>
 * <p>
 * <strong>Example usage:</strong>
 * <pre>{@code
 * ClusterConfig config = ClusterConfig.builder()
 *     .clusterId("streamflow-cluster")
 *     .memberId("broker-1")
 *     .host("192.168.1.10")
 *     .port(5679)
 *     .addBootstrapNode("broker-1", "192.168.1.10", 5679)
 *     .addBootstrapNode("broker-2", "192.168.1.11", 5679)
 *     .addBootstrapNode("broker-3", "192.168.1.12", 5679)
 *     .dataDirectory("/var/lib/streamflow")
 *     .metadataPartitions(1)
 *     .eventPartitions(1)
 *     .statePartitions(32)
 *     .partitionSize(3)
 *     .build();
 * }</pre>
 */
public final class ClusterConfig {

    private final String clusterId;
    private final String memberId;
    private final String host;
    private final int port;
    private final String regionId;
    private final List<NodeAddress> bootstrapNodes;
    private final String dataDirectory;
    private final int metadataPartitions;
    private final int eventPartitions;
    private final int statePartitions;
    private final int partitionSize;

    /**
     * Every required field is checked here rather than in the builder setters, so a bad value
     * surfaces only when build() is called. The bootstrap-list check runs last, after all field
     * checks have passed.
     */
    private ClusterConfig(Builder builder) {
        this.clusterId = Preconditions.requireNonBlank(builder.clusterId, "clusterId");
        // The builder gives memberId no default, so build() fails unless memberId(...) was called
        // with a non-blank value.
        this.memberId = Preconditions.requireNonBlank(builder.memberId, "memberId");
        this.host = Preconditions.requireNonBlank(builder.host, "host");
        this.port = Preconditions.requirePositive(builder.port, "port");
        // Only null falls back to "default"; a blank region string is kept as given. Null arrives
        // here only after regionId(null), since the builder starts at "default".
        this.regionId = builder.regionId != null ? builder.regionId : "default";
        // Copying detaches this config from the builder's list, so nodes added after build() do
        // not appear here and the builder can be reused for further builds.
        this.bootstrapNodes = Collections.unmodifiableList(new ArrayList<>(builder.bootstrapNodes));
        this.dataDirectory = Preconditions.requireNonBlank(builder.dataDirectory, "dataDirectory");
        this.metadataPartitions = Preconditions.requirePositive(builder.metadataPartitions, "metadataPartitions");
        this.eventPartitions = Preconditions.requirePositive(builder.eventPartitions, "eventPartitions");
        this.statePartitions = Preconditions.requirePositive(builder.statePartitions, "statePartitions");
        this.partitionSize = Preconditions.requirePositive(builder.partitionSize, "partitionSize");
        // The builder starts with an empty list, so build() needs at least one addBootstrapNode
        // call or a non-empty bootstrapNodes(...) call.
        Preconditions.requireState(!bootstrapNodes.isEmpty(), "At least one bootstrap node is required");
    }

    /**
     * Returns the cluster ID.
     */
    public String getClusterId() {
        return clusterId;
    }

    /**
     * Returns the local member ID.
     */
    public String getMemberId() {
        return memberId;
    }

    /**
     * Returns the advertised host for this member.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the advertised port for this member.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the bootstrap node addresses.
     */
    public List<NodeAddress> getBootstrapNodes() {
        return bootstrapNodes;
    }

    /**
     * Returns the data directory for logs and state.
     */
    public String getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Returns the number of metadata partitions.
     */
    public int getMetadataPartitions() {
        return metadataPartitions;
    }

    /**
     * Returns the number of event partitions.
     */
    public int getEventPartitions() {
        return eventPartitions;
    }

    /**
     * Returns the number of state partitions.
     */
    public int getStatePartitions() {
        return statePartitions;
    }

    /**
     * Returns the partition size for all groups.
     */
    public int getPartitionSize() {
        return partitionSize;
    }

    /**
     * Returns the logical region identifier for this cluster.
     *
     * @return configured region identifier
     */
    public String getRegionId() {
        return regionId;
    }

    /**
     * Returns the member IDs extracted from bootstrap nodes.
     */
    public List<String> getMemberIds() {
        // Order follows the bootstrap list and duplicate ids are kept. The local memberId appears
        // only if it is also one of the bootstrap nodes. Stream.toList returns an unmodifiable
        // list.
        return bootstrapNodes.stream()
                .map(NodeAddress::id)
                .toList();
    }

    /**
     * Creates a new builder for ClusterConfig.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Represents a node address for cluster membership.
     */
    public record NodeAddress(String id, String host, int port) {
        /**
         * Validating in the record itself makes addBootstrapNode throw at the call, before
         * build(). It also validates every entry passed to bootstrapNodes(...).
         */
        public NodeAddress {
            Preconditions.requireNonBlank(id, "id");
            Preconditions.requireNonBlank(host, "host");
            Preconditions.requirePositive(port, "port");
        }

        public String address() {
            return host + ":" + port;
        }
    }

    /**
     * Builder for ClusterConfig instances.
     */
    public static final class Builder {
        private String clusterId = "streamflow-cluster";
        private String memberId;
        private String host = "localhost";
        private int port = 5679;
        private String regionId = "default";
        /**
         * Final and changed in place: addBootstrapNode appends and bootstrapNodes(...) replaces
         * the contents.
         */
        private final List<NodeAddress> bootstrapNodes = new ArrayList<>();
        private String dataDirectory = "data";
        private int metadataPartitions = 1;
        private int eventPartitions = 1;
        private int statePartitions = 32;
        private int partitionSize = 3;

        private Builder() {
        }

        /**
         * Sets the cluster ID.
         */
        public Builder clusterId(String clusterId) {
            this.clusterId = clusterId;
            return this;
        }

        /**
         * Sets the local member ID.
         */
        public Builder memberId(String memberId) {
            this.memberId = memberId;
            return this;
        }

        /**
         * Sets the advertised host for this member.
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        /**
         * Sets the advertised port for this member.
         */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * Passing null makes build() fall back to "default".
         */
        public Builder regionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        /**
         * Adds a bootstrap node address.
         *
         * @param id the node ID (e.g., "broker-1")
         * @param host the node hostname or IP
         * @param port the node port
         */
        public Builder addBootstrapNode(String id, String host, int port) {
            bootstrapNodes.add(new NodeAddress(id, host, port));
            return this;
        }

        /**
         * Sets all bootstrap node addresses.
         */
        public Builder bootstrapNodes(List<NodeAddress> nodes) {
            // Clearing first drops every node added earlier, including those from
            // addBootstrapNode. The caller's list is copied, not kept. A null list makes addAll
            // throw NullPointerException after the clear, which leaves the builder with no nodes.
            bootstrapNodes.clear();
            bootstrapNodes.addAll(nodes);
            return this;
        }

        /**
         * Sets the data directory for logs and state.
         */
        public Builder dataDirectory(String dataDirectory) {
            this.dataDirectory = dataDirectory;
            return this;
        }

        /**
         * Sets the number of metadata partitions.
         */
        public Builder metadataPartitions(int metadataPartitions) {
            this.metadataPartitions = metadataPartitions;
            return this;
        }

        /**
         * Sets the number of event partitions.
         */
        public Builder eventPartitions(int eventPartitions) {
            this.eventPartitions = eventPartitions;
            return this;
        }

        /**
         * Sets the number of state partitions.
         */
        public Builder statePartitions(int statePartitions) {
            this.statePartitions = statePartitions;
            return this;
        }

        /**
         * Sets the partition size for all groups.
         */
        public Builder partitionSize(int partitionSize) {
            this.partitionSize = partitionSize;
            return this;
        }

        /**
         * Builds the ClusterConfig instance.
         *
         * @return the built ClusterConfig
         */
        public ClusterConfig build() {
            // Each call validates and snapshots the current builder state; the builder stays
            // usable afterwards.
            return new ClusterConfig(this);
        }
    }
}
