/*
 * Checks a tenant's counts of clusters, agents, connectors and topics, a requested node count, and
 * a storage byte total against the quota attached to that tenant. Each enforce method first loads
 * the tenant through requireActiveTenant, then reads live counts from TenantRegistry at call time.
 * Nothing is cached here, so a passing check and the later creation are separate steps. getUsage
 * reads the same four counts to build a UsageSummary.
 */
package com.cydato.common.billing;

import com.cydato.common.tenant.Tenant;
import com.cydato.common.tenant.TenantQuota;
import com.cydato.common.tenant.TenantRegistry;

import java.util.Objects;

/**
 * Enforces tenant resource quotas based on their subscription plan.
 *
 * <p>Checks resource creation (clusters, agents, connectors, topics),
 * node scaling and storage against the tenant's quota. Throws
 * {@link QuotaExceededException} with an upgrade message when limits are hit.
 * A limit of zero or less means unlimited.
 */
public class QuotaEnforcer {

    /**
     * The registry is the only state; it supplies tenants, their quotas and the current resource
     * counts.
     */
    private final TenantRegistry tenantRegistry;

    public QuotaEnforcer(TenantRegistry tenantRegistry) {
        this.tenantRegistry = Objects.requireNonNull(tenantRegistry,
                "tenantRegistry must not be null");
    }

    /**
     * Check if the tenant can create another cluster.
     * @throws QuotaExceededException if at limit
     */
    public void enforceClusterQuota(String tenantId) {
        var tenant = requireActiveTenant(tenantId);
        var quota = tenant.quota();
        int current = tenantRegistry.getClusterCount(tenantId);

        // The check runs before creation, hence >=: with maxClusters 3 and current 3 a fourth is
        // refused, while current 2 passes.
        if (quota.maxClusters() > 0 && current >= quota.maxClusters()) {
            throw new QuotaExceededException(
                    "clusters", current, quota.maxClusters(),
                    tenant.plan().name(),
                    upgradeMessage("clusters", current, quota.maxClusters(), tenant.plan()));
        }
    }

    /**
     * Check if the tenant can create another agent.
     * @throws QuotaExceededException if at limit
     */
    public void enforceAgentQuota(String tenantId) {
        // Same pattern as the cluster check, using the agent count and maxAgents.
        var tenant = requireActiveTenant(tenantId);
        var quota = tenant.quota();
        int current = tenantRegistry.getAgentCount(tenantId);

        if (quota.maxAgents() > 0 && current >= quota.maxAgents()) {
            throw new QuotaExceededException(
                    "agents", current, quota.maxAgents(),
                    tenant.plan().name(),
                    upgradeMessage("agents", current, quota.maxAgents(), tenant.plan()));
        }
    }

    /**
     * Check if the tenant can create another connector.
     * @throws QuotaExceededException if at limit
     */
    public void enforceConnectorQuota(String tenantId) {
        var tenant = requireActiveTenant(tenantId);
        var quota = tenant.quota();
        // Connector count comes from the registry at call time, so it reflects whatever the
        // registry holds now.
        int current = tenantRegistry.getConnectorCount(tenantId);

        if (quota.maxConnectors() > 0 && current >= quota.maxConnectors()) {
            throw new QuotaExceededException(
                    "connectors", current, quota.maxConnectors(),
                    tenant.plan().name(),
                    upgradeMessage("connectors", current, quota.maxConnectors(), tenant.plan()));
        }
    }

    /**
     * Check if the tenant can create another topic.
     * @throws QuotaExceededException if at limit
     */
    public void enforceTopicQuota(String tenantId) {
        var tenant = requireActiveTenant(tenantId);
        var quota = tenant.quota();
        // Topic count is checked the same way, refusing creation once current reaches maxTopics.
        int current = tenantRegistry.getTopicCount(tenantId);

        if (quota.maxTopics() > 0 && current >= quota.maxTopics()) {
            throw new QuotaExceededException(
                    "topics", current, quota.maxTopics(),
                    tenant.plan().name(),
                    upgradeMessage("topics", current, quota.maxTopics(), tenant.plan()));
        }
    }

    /**
     * Check if scaling to the requested node count is within plan limits.
     * @throws QuotaExceededException if exceeding node limit
     */
    public void enforceNodeScaling(String tenantId, int requestedNodes) {
        var tenant = requireActiveTenant(tenantId);
        var quota = tenant.quota();

        // requestedNodes is the target size rather than an existing count, so > is used: a limit
        // of 5 allows exactly 5 and refuses 6. The message is built inline rather than through
        // upgradeMessage.
        if (quota.maxNodesPerCluster() > 0 && requestedNodes > quota.maxNodesPerCluster()) {
            throw new QuotaExceededException(
                    "nodes", requestedNodes, quota.maxNodesPerCluster(),
                    tenant.plan().name(),
                    "Node limit: %d/%d nodes per cluster on %s plan. Upgrade to increase limit."
                            .formatted(requestedNodes, quota.maxNodesPerCluster(), tenant.plan()));
        }
    }

    /**
     * Check if the tenant is within storage limits.
     * @throws QuotaExceededException if exceeding storage limit
     */
    public void enforceStorageQuota(String tenantId, long currentStorageBytes) {
        var tenant = requireActiveTenant(tenantId);
        var quota = tenant.quota();
        // maxStorageGb is an int, and multiplying by long constants promotes the product to long;
        // 10 GB gives 10,737,418,240 bytes, beyond int range.
        long maxBytes = quota.maxStorageGb() * 1024L * 1024L * 1024L;

        // Reaching the limit exactly already fails, so usage equal to maxBytes is rejected.
        if (quota.maxStorageGb() > 0 && currentStorageBytes >= maxBytes) {
            // Integer division truncates, so 1.9 GB of usage is reported as 1.
            int currentGb = (int) (currentStorageBytes / (1024L * 1024L * 1024L));
            throw new QuotaExceededException(
                    "storage", currentGb, quota.maxStorageGb(),
                    tenant.plan().name(),
                    "Storage limit: %d/%d GB on %s plan. Upgrade for more storage."
                            .formatted(currentGb, quota.maxStorageGb(), tenant.plan()));
        }
    }

    /**
     * Get current usage summary for a tenant.
     */
    public UsageSummary getUsage(String tenantId) {
        // Unlike the enforce methods, this lookup skips the suspension check, so suspended tenants
        // still get a summary.
        var tenant = tenantRegistry.getById(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("Tenant not found: " + tenantId));
        var quota = tenant.quota();

        int clusters = tenantRegistry.getClusterCount(tenantId);
        int agents = tenantRegistry.getAgentCount(tenantId);
        int connectors = tenantRegistry.getConnectorCount(tenantId);
        int topics = tenantRegistry.getTopicCount(tenantId);

        // Usage percentage is the highest usage ratio across limited resources
        double usagePct = 0;
        // Example: clusters 2 of 4 gives 0.5 and topics 90 of 100 gives 0.9, so usagePct ends at
        // 0.9. Resources with a non-positive limit are ignored, and if all are unlimited the
        // result stays 0.
        if (quota.maxClusters() > 0) usagePct = Math.max(usagePct, (double) clusters / quota.maxClusters());
        if (quota.maxAgents() > 0) usagePct = Math.max(usagePct, (double) agents / quota.maxAgents());
        if (quota.maxConnectors() > 0) usagePct = Math.max(usagePct, (double) connectors / quota.maxConnectors());
        if (quota.maxTopics() > 0) usagePct = Math.max(usagePct, (double) topics / quota.maxTopics());

        // Storage usage is passed as 0 here. The percentage is capped at 100, so 5 clusters of 4
        // (125) reports 100.
        return new UsageSummary(
                clusters, quota.maxClusters(),
                agents, quota.maxAgents(),
                connectors, quota.maxConnectors(),
                topics, quota.maxTopics(),
                0, quota.maxStorageGb() * 1024L * 1024L * 1024L,
                Math.min(usagePct * 100, 100.0)
        );
    }

    // ---- Helpers ----

    private Tenant requireActiveTenant(String tenantId) {
        Tenant tenant = tenantRegistry.getById(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("Tenant not found: " + tenantId));

        // Only SUSPENDED is blocked here; any other status passes. The exception carries 0 for
        // both current and limit.
        if (tenant.status() == Tenant.Status.SUSPENDED) {
            throw new QuotaExceededException(
                    "account", 0, 0, tenant.plan().name(),
                    "Account suspended. Please update your payment method to continue.");
        }
        return tenant;
    }

    private String upgradeMessage(String resource, int current, int limit, Tenant.Plan plan) {
        // This is a switch expression over the enum without a default, so it must cover every Plan
        // constant or it won't compile.
        String nextPlan = switch (plan) {
            case FREE, COMMUNITY -> "PRO";
            case STARTER, PRO, PROFESSIONAL, BUSINESS -> "ENTERPRISE";
            case ENTERPRISE -> "a custom plan";
        };

        int nextLimit = switch (plan) {
            case FREE, COMMUNITY -> switch (resource) {
                case "clusters" -> 3;
                case "agents" -> 50;
                case "connectors" -> 20;
                case "topics" -> 100;
                // upgradeMessage is private and called only with "clusters", "agents",
                // "connectors" or "topics", so these default branches are not reached from this
                // class.
                default -> limit * 10;
            };
            case STARTER, PRO, PROFESSIONAL, BUSINESS -> switch (resource) {
                case "clusters" -> 20;
                case "agents" -> 500;
                case "connectors" -> 200;
                case "topics" -> 1000;
                default -> limit * 5;
            };
            // ENTERPRISE yields 0, which the next line renders as "unlimited".
            case ENTERPRISE -> 0; // unlimited
        };

        String nextLimitStr = nextLimit == 0 ? "unlimited" : String.valueOf(nextLimit);

        // Example: a FREE tenant at 1 of 1 clusters gets "Quota exceeded: 1/1 clusters on <plan>
        // plan. Upgrade to PRO for 3 clusters."
        return "Quota exceeded: %d/%d %s on %s plan. Upgrade to %s for %s %s."
                .formatted(current, limit, resource, plan,
                        nextPlan, nextLimitStr, resource);
    }

    /**
     * Immutable snapshot returned by getUsage. The max fields are raw quota values, where zero or
     * less means unlimited. The storage limit is in bytes, and usagePct runs from 0 to 100.
     */
    public record UsageSummary(
            int clusters, int maxClusters,
            int agents, int maxAgents,
            int connectors, int maxConnectors,
            int topics, int maxTopics,
            long storageBytes, long maxStorageBytes,
            double usagePct
    ) {}

    /**
     * Unchecked, so callers need not declare it. Besides the message, it exposes the resource,
     * current value, limit and plan name for callers to build their own responses.
     */
    public static class QuotaExceededException extends RuntimeException {
        private final String resource;
        private final int current;
        private final int limit;
        private final String plan;

        /**
         * The plan is passed as a name string rather than the enum, so this exception has no
         * dependency on Tenant.
         */
        public QuotaExceededException(String resource, int current, int limit, String plan, String message) {
            super(message);
            this.resource = resource;
            this.current = current;
            this.limit = limit;
            this.plan = plan;
        }

        public String getResource() { return resource; }
        public int getCurrent() { return current; }
        public int getLimit() { return limit; }
        public String getPlan() { return plan; }
    }
}
