package com.cydato.common.tenant;

import java.util.List;
import java.util.Optional;

/**
 * Cluster provisioning service interface — manages the lifecycle of StreamFlow cluster deployments.
 */
public interface ClusterProvisioningService {

    /**
     * Provisions a new cluster.
     *
     * @param definition the cluster specification
     * @return the updated cluster definition
     */
    ClusterDefinition provisionCluster(ClusterDefinition definition);

    /**
     * Scales an existing cluster to the desired node count.
     *
     * @param clusterId the cluster identifier
     * @param desiredNodeCount the target number of nodes
     * @return the updated cluster definition
     */
    ClusterDefinition scaleCluster(String clusterId, int desiredNodeCount);

    /**
     * Stops a cluster.
     *
     * @param clusterId the cluster identifier
     * @return the updated cluster definition
     */
    ClusterDefinition stopCluster(String clusterId);

    /**
     * Starts a stopped cluster.
     *
     * @param clusterId the cluster identifier
     * @return the updated cluster definition
     */
    ClusterDefinition startCluster(String clusterId);

    /**
     * Deletes a cluster.
     *
     * @param clusterId the cluster identifier
     * @return the updated cluster definition
     */
    ClusterDefinition deleteCluster(String clusterId);

    /**
     * Refreshes the status of a cluster.
     *
     * @param clusterId the cluster identifier
     * @return the cluster definition with current state
     */
    ClusterDefinition refreshStatus(String clusterId);

    /**
     * Returns the cluster definition by ID.
     *
     * @param clusterId the cluster identifier
     * @return the cluster definition, or empty if not found
     */
    Optional<ClusterDefinition> getCluster(String clusterId);

    /**
     * Returns all clusters owned by a tenant.
     *
     * @param tenantId the tenant identifier
     * @return list of cluster definitions
     */
    List<ClusterDefinition> listClusters(String tenantId);

    /**
     * Exception thrown when cluster provisioning operations fail.
     */
    class ClusterProvisioningException extends RuntimeException {
        /**
         * Unchecked, so any lifecycle method above can raise it without a throws clause. Callers
         * that need to react to a failed provisioning step must catch it explicitly.
         */
        public ClusterProvisioningException(String message) {
            super(message);
        }

        /**
         * Use when wrapping a lower-level failure so its stack trace stays attached as the cause.
         */
        public ClusterProvisioningException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
