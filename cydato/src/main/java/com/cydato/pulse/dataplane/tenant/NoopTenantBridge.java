/*
 * Acts as a TenantBridge that performs no work. It reports the name noop and a disabled state,
 * answers the two cluster lookups with an empty list or an empty Optional, and makes the other
 * five operations throw TenantBridgeUnsupportedException with one shared message.
 */
package com.cydato.pulse.dataplane.tenant;

import com.cydato.common.tenant.ClusterDefinition;

import java.util.List;
import java.util.Optional;

/**
 * Default {@link TenantBridge} used when no other bridge is registered.
 * Cluster listing and lookup return empty; every other operation throws
 * {@link TenantBridgeUnsupportedException}.
 */
public final class NoopTenantBridge implements TenantBridge {

    /**
     * Shared by every throwing method, so the message is the same whatever operation was
     * attempted.
     */
    private static final String NOT_AVAILABLE =
            "Per-tenant clusters + HPA controls require the Pulse Enterprise bridge "
                    + "(streamflow-pulse-cluster-bridge). This standalone install does not ship it.";

    @Override public String name() { return "noop"; }
    /**
     * Returning false lets callers recognise this bridge before invoking operations that throw.
     */
    @Override public boolean isEnabled() { return false; }

    @Override
    public List<ClusterDefinition> listClusters(String tenantId) {
        return List.of();
    }

    @Override
    public Optional<ClusterDefinition> getCluster(String clusterId) {
        return Optional.empty();
    }

    @Override
    public ClusterDefinition scaleCluster(String clusterId, int newNodeCount) {
        throw new TenantBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public ClusterDefinition stopCluster(String clusterId) {
        throw new TenantBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public ClusterDefinition startCluster(String clusterId) {
        throw new TenantBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public HpaSnapshot getHpa(String namespace, String hpaName) {
        // getHpa only reads, yet it throws, unlike the cluster lookups above, which return empty
        // results.
        throw new TenantBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public HpaSnapshot updateHpa(String namespace, String hpaName, HpaConfig config) {
        throw new TenantBridgeUnsupportedException(NOT_AVAILABLE);
    }
}
