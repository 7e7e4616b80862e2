package com.cydato.common.tenant;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory registry of tenants with thread-safe operations.
 *
 * <p>Provides CRUD operations for tenant lifecycle management.
 *
 * <pre>
 * TenantRegistry registry = new TenantRegistry();
 *
 * Tenant t = registry.create("Acme Corp", Tenant.Plan.ENTERPRISE, "user-123");
 * registry.activate(t.id());
 * assert registry.getById(t.id()).isPresent();
 * </pre>
 */
public final class TenantRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(TenantRegistry.class);

    /**
     * Both maps hold the same Tenant records, one keyed by id and one by slug. Every write must
     * update both, or lookups by id and by slug disagree.
     */
    private final ConcurrentHashMap<String, Tenant> tenantsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Tenant> tenantsBySlug = new ConcurrentHashMap<>();
    /**
     * Usage counters are keyed by tenant id and are kept apart from the Tenant records, so
     * replacing a record never resets its counts.
     */
    private final ConcurrentHashMap<String, Integer> clusterCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> agentCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> connectorCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> topicCounts = new ConcurrentHashMap<>();

    // ── Create ────────────────────────────────────────────────────────────────

    /**
     * Registers a new tenant in the registry.
     *
     * @param tenant the tenant to register
     * @return the registered tenant
     * @throws IllegalArgumentException if a tenant with the same slug already exists
     */
    public Tenant register(Tenant tenant) {
        Objects.requireNonNull(tenant, "tenant must not be null");

        // Only slug uniqueness is checked here; the id is not.
        if (tenantsBySlug.putIfAbsent(tenant.slug(), tenant) != null) {
            throw new IllegalArgumentException(
                    "Tenant with slug '" + tenant.slug() + "' already exists");
        }

        tenantsById.put(tenant.id(), tenant);
        // putIfAbsent keeps any count already stored for this id. The increment methods can create
        // entries for ids that were never registered.
        clusterCounts.putIfAbsent(tenant.id(), 0);
        agentCounts.putIfAbsent(tenant.id(), 0);
        connectorCounts.putIfAbsent(tenant.id(), 0);
        topicCounts.putIfAbsent(tenant.id(), 0);
        LOG.info("Registered tenant: {} (plan={}, slug={})", tenant.name(), tenant.plan(), tenant.slug());
        return tenant;
    }

    /**
     * Creates and registers a new tenant with a generated slug.
     *
     * @param name        the tenant display name
     * @param plan        the billing plan
     * @param ownerUserId the owner user ID
     * @return the created tenant
     */
    public Tenant create(String name, Tenant.Plan plan, String ownerUserId) {
        String slug = Tenant.nameToSlug(name);

        // Ensure slug uniqueness
        String uniqueSlug = slug;
        int counter = 1;
        // The counter starts at 1, so with "acme" and "acme-1" taken the result is "acme-2".
        // register repeats the slug check and throws if the slug is claimed before it runs.
        while (tenantsBySlug.containsKey(uniqueSlug)) {
            // The base is cut so the suffixed slug stays within nameToSlug's 60-character limit.
            String suffix = "-" + counter++;
            uniqueSlug = slug.substring(0, Math.min(slug.length(), 60 - suffix.length())).replaceAll("-+$", "") + suffix;
        }

        Tenant tenant = Tenant.create(name, uniqueSlug, plan, ownerUserId);
        return register(tenant);
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    /** Finds a tenant by its unique ID. */
    public Optional<Tenant> getById(String tenantId) {
        return Optional.ofNullable(tenantsById.get(tenantId));
    }

    /** Finds a tenant by its URL-friendly slug. */
    public Optional<Tenant> getBySlug(String slug) {
        return Optional.ofNullable(tenantsBySlug.get(slug));
    }

    /** Lists all registered tenants. */
    public Collection<Tenant> listAll() {
        // This is a read-only live view over the map values, so it reflects later registrations
        // and deletions.
        return Collections.unmodifiableCollection(tenantsById.values());
    }

    /** Lists all tenants with the given status. */
    public List<Tenant> listByStatus(Tenant.Status status) {
        // toList returns an unmodifiable snapshot taken at call time. A null status matches no
        // tenant.
        return tenantsById.values().stream()
                .filter(t -> t.status() == status)
                .toList();
    }

    /** Lists all tenants owned by a specific user. */
    public List<Tenant> listByOwner(String ownerUserId) {
        return tenantsById.values().stream()
                .filter(t -> t.ownerUserId().equals(ownerUserId))
                .toList();
    }

    /** Returns the total number of registered tenants. */
    public int size() {
        return tenantsById.size();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Activates a tenant that is in PROVISIONING status. */
    public Tenant activate(String tenantId) {
        return transition(tenantId, Tenant.Status.PROVISIONING, Tenant.Status.ACTIVE);
    }

    /** Suspends an active tenant. */
    public Tenant suspend(String tenantId) {
        return transition(tenantId, Tenant.Status.ACTIVE, Tenant.Status.SUSPENDED);
    }

    /** Reactivates a suspended tenant. */
    public Tenant reactivate(String tenantId) {
        return transition(tenantId, Tenant.Status.SUSPENDED, Tenant.Status.ACTIVE);
    }

    /** Marks a tenant for termination. */
    public Tenant terminate(String tenantId) {
        // Termination is allowed from any other state, including PROVISIONING and SUSPENDED.
        Tenant current = requireTenant(tenantId);
        if (current.status() == Tenant.Status.DELETED || current.status() == Tenant.Status.TERMINATING) {
            throw new IllegalStateException("Tenant " + tenantId + " is already " + current.status());
        }
        return updateTenant(current.withStatus(Tenant.Status.TERMINATING));
    }

    /**
     * Permanently deletes a tenant from the registry.
     * Only tenants in TERMINATING state can be deleted.
     */
    public Tenant delete(String tenantId) {
        Tenant current = requireTenant(tenantId);
        if (current.status() != Tenant.Status.TERMINATING) {
            throw new IllegalStateException(
                    "Tenant must be in TERMINATING state before deletion, current: " + current.status());
        }

        // Both indexes and all four counters are cleared, so later lookups return empty and counts
        // read as 0. The returned DELETED copy is not stored anywhere.
        tenantsById.remove(tenantId);
        tenantsBySlug.remove(current.slug());
        clusterCounts.remove(tenantId);
        agentCounts.remove(tenantId);
        connectorCounts.remove(tenantId);
        topicCounts.remove(tenantId);

        LOG.info("Deleted tenant: {} ({})", current.name(), tenantId);
        return current.withStatus(Tenant.Status.DELETED);
    }

    // ── Plan Management ───────────────────────────────────────────────────────

    /** Changes the billing plan for a tenant. */
    public Tenant changePlan(String tenantId, Tenant.Plan newPlan) {
        // There is no status check, so the plan can change in any state, including TERMINATING.
        Tenant current = requireTenant(tenantId);
        Tenant updated = current.withPlan(newPlan);
        updateTenant(updated);
        LOG.info("Changed plan for tenant '{}': {} -> {}", current.name(), current.plan(), newPlan);
        return updated;
    }

    /** Sets a custom quota override for a tenant. */
    public Tenant setCustomQuota(String tenantId, TenantQuota quota) {
        // Quota checks read tenant.quota(), so the limits set here take effect on the next
        // canCreate call.
        Tenant current = requireTenant(tenantId);
        Tenant updated = current.withQuota(quota);
        updateTenant(updated);
        LOG.info("Set custom quota for tenant '{}'", current.name());
        return updated;
    }

    // ── Quota Enforcement ─────────────────────────────────────────────────────

    /** Checks whether the tenant can create another cluster. */
    public boolean canCreateCluster(String tenantId) {
        Tenant tenant = requireTenant(tenantId);
        // Unknown ids throw from requireTenant. The check does not reserve a slot, and the caller
        // increments the count separately afterwards.
        return tenant.quota().canCreateCluster(getClusterCount(tenantId));
    }

    /** Checks whether the tenant can create another agent. */
    public boolean canCreateAgent(String tenantId) {
        Tenant tenant = requireTenant(tenantId);
        return tenant.quota().canCreateAgent(getAgentCount(tenantId));
    }

    /** Checks whether the tenant can create another connector. */
    public boolean canCreateConnector(String tenantId) {
        Tenant tenant = requireTenant(tenantId);
        return tenant.quota().canCreateConnector(getConnectorCount(tenantId));
    }

    /** Checks whether the tenant can create another topic. */
    public boolean canCreateTopic(String tenantId) {
        Tenant tenant = requireTenant(tenantId);
        return tenant.quota().canCreateTopic(getTopicCount(tenantId));
    }

    // ── Resource Tracking ─────────────────────────────────────────────────────

    /** Increments the cluster count for the tenant. */
    public void incrementClusterCount(String tenantId) {
        // merge adjusts the count atomically for a single key and creates the entry if absent. It
        // does not check that the tenant exists.
        clusterCounts.merge(tenantId, 1, Integer::sum);
    }

    /** Decrements the cluster count for the tenant. */
    public void decrementClusterCount(String tenantId) {
        // The value is not floored at zero, so each decrement must pair with an earlier increment.
        clusterCounts.merge(tenantId, -1, Integer::sum);
    }

    /** Increments the agent count for the tenant. */
    public void incrementAgentCount(String tenantId) {
        agentCounts.merge(tenantId, 1, Integer::sum);
    }

    /** Decrements the agent count for the tenant. */
    public void decrementAgentCount(String tenantId) {
        agentCounts.merge(tenantId, -1, Integer::sum);
    }

    /** Increments the connector count for the tenant. */
    public void incrementConnectorCount(String tenantId) {
        connectorCounts.merge(tenantId, 1, Integer::sum);
    }

    /** Decrements the connector count for the tenant. */
    public void decrementConnectorCount(String tenantId) {
        connectorCounts.merge(tenantId, -1, Integer::sum);
    }

    /** Increments the topic count for the tenant. */
    public void incrementTopicCount(String tenantId) {
        topicCounts.merge(tenantId, 1, Integer::sum);
    }

    /** Decrements the topic count for the tenant. */
    public void decrementTopicCount(String tenantId) {
        topicCounts.merge(tenantId, -1, Integer::sum);
    }

    /** Returns the current cluster count for the tenant. */
    public int getClusterCount(String tenantId) {
        // Unknown and deleted tenants read as 0.
        return clusterCounts.getOrDefault(tenantId, 0);
    }

    /** Returns the current agent count for the tenant. */
    public int getAgentCount(String tenantId) {
        return agentCounts.getOrDefault(tenantId, 0);
    }

    /** Returns the current connector count for the tenant. */
    public int getConnectorCount(String tenantId) {
        return connectorCounts.getOrDefault(tenantId, 0);
    }

    /** Returns the current topic count for the tenant. */
    public int getTopicCount(String tenantId) {
        return topicCounts.getOrDefault(tenantId, 0);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Tenant requireTenant(String tenantId) {
        return getById(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("Tenant not found: " + tenantId));
    }

    /**
     * The current status must equal expectedFrom exactly. Any other state, including the target
     * state, throws IllegalStateException.
     */
    private Tenant transition(String tenantId, Tenant.Status expectedFrom, Tenant.Status to) {
        Tenant current = requireTenant(tenantId);
        if (current.status() != expectedFrom) {
            throw new IllegalStateException(
                    "Cannot transition tenant from " + current.status() + " to " + to
                    + " (expected " + expectedFrom + ")");
        }
        return updateTenant(current.withStatus(to));
    }

    /**
     * The record is stored under its own id and slug. The with* copies must keep both unchanged,
     * or the old slug key keeps a stale record.
     */
    private Tenant updateTenant(Tenant updated) {
        tenantsById.put(updated.id(), updated);
        tenantsBySlug.put(updated.slug(), updated);
        return updated;
    }
}
