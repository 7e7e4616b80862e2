/*
 * Stand-in for the Kubernetes cluster provisioner. The real one drives a Kubernetes control plane
 * (StatefulSets per dedicated cluster), a host this build cannot reach. This stand-in keeps the
 * cluster definitions in memory and applies each lifecycle step at once, so the tenant bridge's
 * code runs without a cluster behind it.
 */
package com.cydato.core.cluster.provisioning;

import com.cydato.common.tenant.ClusterDefinition;
import com.cydato.common.tenant.ClusterProvisioningService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class KubernetesClusterProvisioner implements ClusterProvisioningService {

    private final Map<String, ClusterDefinition> clusters = new ConcurrentHashMap<>();

    @Override
    public ClusterDefinition provisionCluster(ClusterDefinition definition) {
        ClusterDefinition running = definition.withStatus(ClusterDefinition.Status.RUNNING);
        clusters.put(running.id(), running);
        return running;
    }

    @Override
    public ClusterDefinition scaleCluster(String clusterId, int desiredNodeCount) {
        return update(clusterId, c -> c.withNodeCount(desiredNodeCount).withStatus(ClusterDefinition.Status.RUNNING));
    }

    @Override
    public ClusterDefinition stopCluster(String clusterId) {
        return update(clusterId, c -> c.withStatus(ClusterDefinition.Status.STOPPED));
    }

    @Override
    public ClusterDefinition startCluster(String clusterId) {
        return update(clusterId, c -> c.withStatus(ClusterDefinition.Status.RUNNING));
    }

    @Override
    public ClusterDefinition deleteCluster(String clusterId) {
        return update(clusterId, c -> c.withStatus(ClusterDefinition.Status.DELETED));
    }

    @Override
    public ClusterDefinition refreshStatus(String clusterId) {
        return update(clusterId, c -> c);
    }

    @Override
    public Optional<ClusterDefinition> getCluster(String clusterId) {
        return Optional.ofNullable(clusters.get(clusterId));
    }

    @Override
    public List<ClusterDefinition> listClusters(String tenantId) {
        return clusters.values().stream().filter(c -> c.tenantId().equals(tenantId)).toList();
    }

    private ClusterDefinition update(String clusterId, java.util.function.UnaryOperator<ClusterDefinition> step) {
        ClusterDefinition updated = clusters.computeIfPresent(clusterId, (id, c) -> step.apply(c));
        if (updated == null) {
            // The tenant handler answers 404 for an IllegalArgumentException that starts "unknown ".
            throw new IllegalArgumentException("unknown cluster: " + clusterId);
        }
        return updated;
    }
}
