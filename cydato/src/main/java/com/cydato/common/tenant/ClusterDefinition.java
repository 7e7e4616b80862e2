package com.cydato.common.tenant;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Cluster definition — describes a StreamFlow cluster deployment owned by a tenant.
 * A cluster is either dedicated to one tenant or shared between tenants.
 */
public record ClusterDefinition(
        String id,
        String tenantId,
        String name,
        int nodeCount,
        MachineType machineType,
        String region,
        ClusterType clusterType,
        Status status,
        String k8sNamespace,
        String k8sStatefulSet,
        String endpoint,
        String version,
        Instant createdAt,
        Instant updatedAt
) {

    /**
     * Sizes are per node; the cluster totals multiply them by nodeCount.
     */
    public enum MachineType {
        /** 2 cores, 4GB RAM */
        SMALL(2, 4),
        /** 4 cores, 8GB RAM */
        MEDIUM(4, 8),
        /** 8 cores, 16GB RAM */
        LARGE(8, 16),
        /** 16 cores, 32GB RAM */
        XLARGE(16, 32);

        private final int cpuCores;
        private final int memoryGb;

        MachineType(int cpuCores, int memoryGb) {
            this.cpuCores = cpuCores;
            this.memoryGb = memoryGb;
        }

        public int cpuCores() { return cpuCores; }
        public int memoryGb() { return memoryGb; }
    }

    public enum ClusterType {
        /** Multi-tenant cluster shared across tenants */
        SHARED,
        /** Cluster dedicated to a single tenant */
        DEDICATED
    }

    public enum Status {
        /** Cluster spec created, not yet provisioned */
        PENDING,
        /** Provisioning in progress */
        PROVISIONING,
        /** Cluster is healthy and ready */
        RUNNING,
        /** Cluster is being scaled up or down */
        SCALING,
        /** Cluster is being gracefully stopped */
        STOPPING,
        /** Cluster is stopped */
        STOPPED,
        /** Cluster provisioning or operation failed */
        FAILED,
        /** Cluster has been deleted */
        DELETED
    }

    public ClusterDefinition {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(machineType, "machineType must not be null");
        Objects.requireNonNull(region, "region must not be null");
        Objects.requireNonNull(clusterType, "clusterType must not be null");
        Objects.requireNonNull(status, "status must not be null");
        Objects.requireNonNull(k8sNamespace, "k8sNamespace must not be null");
        Objects.requireNonNull(createdAt, "createdAt must not be null");
        Objects.requireNonNull(updatedAt, "updatedAt must not be null");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // Shared clusters may have zero nodes, as createShared uses, but dedicated ones need at
        // least one. This test comes first, so a negative count on a dedicated cluster reports the
        // dedicated message.
        if (nodeCount < 1 && clusterType == ClusterType.DEDICATED) {
            throw new IllegalArgumentException("dedicated clusters must have at least 1 node");
        }
        if (nodeCount < 0) {
            throw new IllegalArgumentException("nodeCount must be non-negative");
        }
    }

    /** Create a dedicated cluster definition in PENDING state. */
    public static ClusterDefinition createDedicated(
            String tenantId, String name, int nodeCount,
            MachineType machineType, String region, String k8sNamespace) {
        Instant now = Instant.now();
        String id = UUID.randomUUID().toString();
        // Lowercases the name and collapses each run of other characters into one hyphen, with no
        // trimming: "My Cluster!" becomes "sf-my-cluster-". A null name fails here with a
        // NullPointerException, before the constructor's message.
        String statefulSetName = "sf-" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        return new ClusterDefinition(
                id, tenantId, name, nodeCount, machineType, region,
                ClusterType.DEDICATED, Status.PENDING,
                k8sNamespace, statefulSetName, null, "0.1.0-SNAPSHOT",
                now, now);
    }

    /** Create a shared cluster reference in RUNNING state. */
    public static ClusterDefinition createShared(
            String tenantId, String name, String region, String k8sNamespace) {
        Instant now = Instant.now();
        // A shared reference has nodeCount 0 and a placeholder SMALL machine type, so both
        // resource totals are 0. It has no stateful set and starts RUNNING.
        return new ClusterDefinition(
                UUID.randomUUID().toString(), tenantId, name, 0,
                MachineType.SMALL, region,
                ClusterType.SHARED, Status.RUNNING,
                k8sNamespace, null, null, "0.1.0-SNAPSHOT",
                now, now);
    }

    /** Return a copy with an updated status. */
    public ClusterDefinition withStatus(Status newStatus) {
        // Every with-copy keeps createdAt, resets updatedAt to now and goes back through the
        // constructor's checks.
        return new ClusterDefinition(
                id, tenantId, name, nodeCount, machineType, region,
                clusterType, newStatus,
                k8sNamespace, k8sStatefulSet, endpoint, version,
                createdAt, Instant.now());
    }

    /** Return a copy with a new node count (for scaling). */
    public ClusterDefinition withNodeCount(int newNodeCount) {
        // Always moves the copy to SCALING, whatever the prior status. The constructor runs again,
        // so 0 nodes on a dedicated cluster throws.
        return new ClusterDefinition(
                id, tenantId, name, newNodeCount, machineType, region,
                clusterType, Status.SCALING,
                k8sNamespace, k8sStatefulSet, endpoint, version,
                createdAt, Instant.now());
    }

    /** Return a copy with an updated endpoint. */
    public ClusterDefinition withEndpoint(String newEndpoint) {
        return new ClusterDefinition(
                id, tenantId, name, nodeCount, machineType, region,
                clusterType, status,
                k8sNamespace, k8sStatefulSet, newEndpoint, version,
                createdAt, Instant.now());
    }

    /** True if the cluster is in a terminal state (DELETED or FAILED). */
    public boolean isTerminal() {
        // FAILED counts as terminal as well as DELETED.
        return status == Status.DELETED || status == Status.FAILED;
    }

    /** True if the cluster is RUNNING. */
    public boolean isOperational() {
        return status == Status.RUNNING;
    }

    /** Total CPU cores across all nodes. */
    public int totalCpuCores() {
        // Plain int product: 3 LARGE nodes give 3 × 8 = 24 cores, and totalMemoryGb gives 3 × 16 =
        // 48 GB.
        return nodeCount * machineType.cpuCores();
    }

    /** Total memory in GB across all nodes. */
    public int totalMemoryGb() {
        return nodeCount * machineType.memoryGb();
    }

    @Override
    public String toString() {
        // Leaves out namespace, endpoint, version and timestamps.
        return "ClusterDefinition{id='%s', tenant='%s', name='%s', nodes=%d, type=%s, machine=%s, region='%s', status=%s}"
                .formatted(id, tenantId, name, nodeCount, clusterType, machineType, region, status);
    }
}
