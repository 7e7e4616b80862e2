package com.cydato.pulse.dataplane.tenant;

import com.cydato.common.tenant.ClusterDefinition;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Pluggable bridge for per-tenant cluster lifecycle and HPA control.
 *
 * <p>Implementations are discovered through {@link java.util.ServiceLoader};
 * {@link #load()} picks the highest-priority one and falls back to
 * {@link NoopTenantBridge}, whose unsupported operations throw
 * {@link TenantBridgeUnsupportedException}.
 */
public interface TenantBridge {

    /** Diagnostic name of the bridge. */
    String name();

    /** True iff this bridge actually performs work vs being a no-op stub. */
    boolean isEnabled();

    // ── Cluster management ───────────────────────────────────────────────

    /** All clusters visible to {@code tenantId}. Returns empty for the noop bridge. */
    List<ClusterDefinition> listClusters(String tenantId);

    /** Single cluster lookup, by id. Empty for the noop bridge. */
    Optional<ClusterDefinition> getCluster(String clusterId);

    /** Scale a cluster up or down. Throws on noop. */
    ClusterDefinition scaleCluster(String clusterId, int newNodeCount);

    /** Stop a cluster. Throws on noop. */
    ClusterDefinition stopCluster(String clusterId);

    /** Start a previously-stopped cluster. Throws on noop. */
    ClusterDefinition startCluster(String clusterId);

    // ── HPA management ───────────────────────────────────────────────────

    /**
     * Read the current HorizontalPodAutoscaler {@code hpaName} in
     * {@code namespace}. Throws on noop.
     */
    HpaSnapshot getHpa(String namespace, String hpaName);

    /**
     * Update HPA bounds + target utilization. Throws on noop. Returns the post-update
     * snapshot.
     */
    HpaSnapshot updateHpa(String namespace, String hpaName, HpaConfig config);

    // ── ServiceLoader entry point ────────────────────────────────────────

    /**
     * Used by {@link #load()} to choose among registered bridges; the highest
     * value wins. Defaults to {@code 0}.
     */
    default int priority() {
        // Bridges that keep this default all tie at 0, so any positive priority beats them.
        return 0;
    }

    /**
     * Load the highest-priority registered bridge via
     * {@link java.util.ServiceLoader}. Falls back to {@link NoopTenantBridge}
     * when nothing is registered.
     */
    static TenantBridge load() {
        // Every registered provider is instantiated, not just the winner. A provider that fails to
        // construct makes this throw instead of falling back. On equal priority, Stream.max keeps
        // the first provider in ServiceLoader order. The noop bridge is only the fallback when no
        // provider is registered.
        return ServiceLoader.load(TenantBridge.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(TenantBridge::priority))
                .orElseGet(NoopTenantBridge::new);
    }

    // ── Records ──────────────────────────────────────────────────────────

    /**
     * Live snapshot of an HPA. {@code currentCpuUtilization} may be {@code null}.
     */
    record HpaSnapshot(
            String namespace,
            String name,
            String targetKind,
            String targetName,
            int minReplicas,
            int maxReplicas,
            int currentReplicas,
            int desiredReplicas,
            int targetCpuUtilization,
            Integer currentCpuUtilization
    ) {}

    /**
     * Caller-supplied update payload. {@code minReplicas} is at least 1,
     * {@code maxReplicas} at least {@code minReplicas}, and
     * {@code targetCpuUtilization} is in [1, 100].
     */
    record HpaConfig(int minReplicas, int maxReplicas, int targetCpuUtilization) {
        /**
         * The compact constructor validates, so no HpaConfig that breaks these bounds can exist.
         * For example, (1, 1, 100) is accepted, while (2, 1, 50) and (1, 3, 0) throw.
         */
        public HpaConfig {
            if (minReplicas < 1) {
                throw new IllegalArgumentException("minReplicas must be >= 1, got " + minReplicas);
            }
            if (maxReplicas < minReplicas) {
                throw new IllegalArgumentException(
                        "maxReplicas (" + maxReplicas + ") must be >= minReplicas (" + minReplicas + ")");
            }
            // Both ends of the range are inclusive, so 1 and 100 are valid.
            if (targetCpuUtilization < 1 || targetCpuUtilization > 100) {
                throw new IllegalArgumentException(
                        "targetCpuUtilization must be in [1, 100], got " + targetCpuUtilization);
            }
        }
    }
}
