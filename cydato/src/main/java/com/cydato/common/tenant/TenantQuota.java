package com.cydato.common.tenant;

import java.util.Objects;

/**
 * Resource quotas for tenants.
 *
 * <p>Quota definitions for different tenant tiers (FREE, PRO, ENTERPRISE).
 * A limit of zero means the limit is not enforced.
 *
 * @param maxClusters           maximum number of clusters per tenant
 * @param maxNodesPerCluster    maximum number of nodes per cluster
 * @param maxTopics             maximum number of topics per tenant
 * @param maxAgents             maximum number of agents per tenant
 * @param maxConnectors         maximum number of connectors per tenant
 * @param maxStorageGb          maximum storage in gigabytes
 * @param maxEventsPerSec       maximum events per second throughput
 * @param maxNamespaces         maximum namespaces per tenant
 */
public record TenantQuota(
        int maxClusters,
        int maxNodesPerCluster,
        int maxTopics,
        int maxAgents,
        int maxConnectors,
        int maxStorageGb,
        long maxEventsPerSec,
        int maxNamespaces
) {

    /**
     * Zero is a valid value meaning "not enforced", so only negatives are rejected. Every
     * predefined tier below passes through this check when the class loads.
     */
    public TenantQuota {
        if (maxClusters < 0) throw new IllegalArgumentException("maxClusters must be non-negative");
        if (maxNodesPerCluster < 0) throw new IllegalArgumentException("maxNodesPerCluster must be non-negative");
        if (maxTopics < 0) throw new IllegalArgumentException("maxTopics must be non-negative");
        if (maxAgents < 0) throw new IllegalArgumentException("maxAgents must be non-negative");
        if (maxConnectors < 0) throw new IllegalArgumentException("maxConnectors must be non-negative");
        if (maxStorageGb < 0) throw new IllegalArgumentException("maxStorageGb must be non-negative");
        if (maxEventsPerSec < 0) throw new IllegalArgumentException("maxEventsPerSec must be non-negative");
        if (maxNamespaces < 0) throw new IllegalArgumentException("maxNamespaces must be non-negative");
    }

    // ── Predefined quota tiers ────────────────────────────────────────────────

    public static final TenantQuota FREE = new TenantQuota(
            1,      // 1 cluster
            0,      // no per-cluster node limit
            10,     // 10 topics
            5,      // 5 agents
            3,      // 3 connectors
            5,      // 5 GB storage
            1000L,  // 1K events/sec
            2       // 2 namespaces
    );

    public static final TenantQuota PRO = new TenantQuota(
            3,      // 3 clusters
            5,      // 5 nodes per cluster
            100,    // 100 topics
            50,     // 50 agents
            20,     // 20 connectors
            100,    // 100 GB storage
            50000L, // 50K events/sec
            10      // 10 namespaces
    );

    public static final TenantQuota ENTERPRISE = new TenantQuota(
            20,     // 20 clusters
            50,     // 50 nodes per cluster
            1000,   // 1000 topics
            500,    // 500 agents
            200,    // 200 connectors
            10000,  // 10 TB storage
            0L,     // unlimited events/sec
            100     // 100 namespaces
    );

    /**
     * Returns the quota for a given plan.
     */
    public static TenantQuota forPlan(Tenant.Plan plan) {
        // The switch expression has no default, so adding a Plan constant without a case here
        // fails compilation. Several plans share one tier instance, e.g. STARTER and BUSINESS both
        // get PRO.
        Objects.requireNonNull(plan, "plan must not be null");
        return switch (plan) {
            case FREE, COMMUNITY -> FREE;
            case PRO, STARTER, PROFESSIONAL, BUSINESS -> PRO;
            case ENTERPRISE -> ENTERPRISE;
        };
    }

    /**
     * Checks if the tenant can create another cluster given current usage.
     *
     * @param currentClusters the number of clusters currently owned
     * @return true if the tenant can create another cluster
     */
    public boolean canCreateCluster(int currentClusters) {
        // currentClusters counts what already exists, hence strict less-than. With maxClusters 3,
        // a count of 2 allows one more and a count of 3 refuses. A limit of 0 always allows.
        return maxClusters == 0 || currentClusters < maxClusters;
    }

    /**
     * Checks if the tenant can create another agent.
     */
    public boolean canCreateAgent(int currentAgents) {
        return maxAgents == 0 || currentAgents < maxAgents;
    }

    /**
     * Checks if the tenant can create another connector.
     */
    public boolean canCreateConnector(int currentConnectors) {
        return maxConnectors == 0 || currentConnectors < maxConnectors;
    }

    /**
     * Checks if the tenant can create another topic.
     */
    public boolean canCreateTopic(int currentTopics) {
        return maxTopics == 0 || currentTopics < maxTopics;
    }

    /**
     * Checks if the requested number of nodes is within the per-cluster limit.
     */
    public boolean canScaleToNodes(int requestedNodes) {
        // Unlike the canCreate checks, this compares a requested total, so equality is allowed.
        // With limit 5, 5 nodes pass and 6 fail. FREE has 0 here, so any node count passes.
        return maxNodesPerCluster == 0 || requestedNodes <= maxNodesPerCluster;
    }
}
