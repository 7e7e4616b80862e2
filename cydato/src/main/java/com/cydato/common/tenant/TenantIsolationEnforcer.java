package com.cydato.common.tenant;

import com.cydato.common.event.TopicAccessDecision;
import com.cydato.common.event.TopicAccessPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tenant isolation enforcer — keeps tenants from accessing another tenant's topics and agents.
 *
 * <p>Enforcement points:
 * <ul>
 *   <li><b>Topic access</b>: the topic's tenant prefix must match the requesting tenant.
 *       Internal topics ({@code __}) are system-only.</li>
 *   <li><b>Agent access</b>: the agent's tenant prefix must match the requesting tenant.</li>
 *   <li><b>Listing</b>: topic lists are filtered by tenant.</li>
 *   <li><b>Topic creation</b>: namespace and quota are checked before creation.</li>
 * </ul>
 */
public final class TenantIsolationEnforcer {

    private static final Logger LOG = LoggerFactory.getLogger(TenantIsolationEnforcer.class);

    /** System tenant — the only tenant allowed to access internal topics. */
    public static final String SYSTEM_TENANT = "__system";

    /**
     * The registry may be null; validateTopicCreation then skips the quota check.
     */
    private final TenantTopicResolver resolver;
    private final TenantRegistry registry;

    /** Access action types for topic-level enforcement. */
    public enum Action {
        /** Read messages from a topic. */
        READ,
        /** Write messages to a topic. */
        WRITE,
        /** Create a new topic. */
        CREATE,
        /** Delete a topic. */
        DELETE
    }

    /**
     * @param resolver the tenant topic resolver for prefixing/parsing
     * @param registry the tenant registry for quota checks (nullable)
     */
    public TenantIsolationEnforcer(TenantTopicResolver resolver, TenantRegistry registry) {
        this.resolver = Objects.requireNonNull(resolver, "resolver must not be null");
        this.registry = registry;
    }

    /** Convenience constructor without registry (for topic-only enforcement). */
    public TenantIsolationEnforcer(TenantTopicResolver resolver) {
        this(resolver, null);
    }

    // ------------------------------------------------------------------ //
    //  Topic access enforcement                                            //
    // ------------------------------------------------------------------ //

    /**
     * Validates that a tenant can perform the given action on the given topic.
     *
     * <p>Rules:
     * <ul>
     *   <li>When prefix is disabled or no tenant is given, all access is allowed.</li>
     *   <li>Internal topics ({@code __}) are accessible only to the system tenant.</li>
     *   <li>Unprefixed topics are accessible to every tenant.</li>
     *   <li>Otherwise tenants can only access topics with their own prefix.</li>
     * </ul>
     *
     * @param tenantId the requesting tenant
     * @param topic    the fully-qualified topic name
     * @param action   the access action
     * @return true if access is allowed
     */
    public boolean checkTopicAccess(String tenantId, String topic, Action action) {
        Objects.requireNonNull(topic, "topic must not be null");
        Objects.requireNonNull(action, "action must not be null");

        // Checked before the internal-topic rule, so with prefixing off even internal topics are
        // open.
        if (!resolver.isPrefixEnabled()) {
            return true; // single-tenant mode: all access allowed
        }

        // A null tenant is allowed before the internal-topic test, so it also reaches internal
        // topics.
        if (tenantId == null) {
            return true; // no tenant context: allow
        }

        // Tested before prefix parsing, so a topic starting with "__" is never matched against a
        // tenant prefix.
        if (TenantTopicResolver.isInternalTopic(topic)) {
            return SYSTEM_TENANT.equals(tenantId);
        }

        String topicTenantId = resolver.extractTenantId(topic);
        // Unprefixed topics are shared across all tenants.
        if (topicTenantId == null) {
            // Unprefixed topic — allow
            return true;
        }
        // Tenant can only access their own topics
        return tenantId.equals(topicTenantId);
    }

    /**
     * Validates that a tenant can access an agent by checking the agent's tenant prefix.
     *
     * @param tenantId  the requesting tenant
     * @param agentName the agent name to check
     * @return true if access is allowed
     */
    public boolean checkAgentAccess(String tenantId, String agentName) {
        Objects.requireNonNull(agentName, "agentName must not be null");

        // Agents have no internal-name rule, unlike topics.
        if (!resolver.isPrefixEnabled() || tenantId == null) {
            return true; // allow in single-tenant mode
        }

        String agentTenantId = resolver.extractTenantId(agentName);
        if (agentTenantId == null) {
            // Unprefixed agent — allow
            return true;
        }

        return tenantId.equals(agentTenantId);
    }

    // ------------------------------------------------------------------ //
    //  List filtering                                                      //
    // ------------------------------------------------------------------ //

    /**
     * Filters a list of topics to those visible to the requesting tenant.
     * Without tenant scoping, only internal topics ({@code __}) are excluded.
     *
     * @param tenantId the requesting tenant
     * @param topics   the list of all topics
     * @return filtered list
     */
    public List<String> filterTopics(String tenantId, List<String> topics) {
        Objects.requireNonNull(topics, "topics must not be null");

        // Unlike checkTopicAccess, a missing tenant here still hides internal topics. The result
        // is read-only.
        if (!resolver.isPrefixEnabled() || tenantId == null) {
            // Single-tenant mode: filter out internal topics
            List<String> filtered = new ArrayList<>();
            for (String topic : topics) {
                if (!TenantTopicResolver.isInternalTopic(topic)) {
                    filtered.add(topic);
                }
            }
            return Collections.unmodifiableList(filtered);
        }

        // With prefixing on and a tenant set, visibility is decided by the resolver alone.
        return resolver.listTopicsForTenant(tenantId, topics);
    }

    // ------------------------------------------------------------------ //
    //  Validation before create                                            //
    // ------------------------------------------------------------------ //

    /**
     * Validates that a tenant can create the given topic.
     * Checks quota limits and prevents creating topics in another tenant's namespace.
     *
     * @param tenantId   the requesting tenant
     * @param topic      the fully-qualified topic name
     * @return true if creation is allowed
     */
    public boolean validateTopicCreation(String tenantId, String topic) {
        Objects.requireNonNull(topic, "topic must not be null");

        // The checks run in order: internal name, then foreign namespace, then quota. The quota is
        // only consulted for topics the tenant could otherwise create.
        if (!resolver.isPrefixEnabled() || tenantId == null) {
            return true; // allow in single-tenant mode
        }

        // Internal topics cannot be created by tenants
        if (TenantTopicResolver.isInternalTopic(topic)) {
            LOG.warn("Tenant {} attempted to create internal topic {}", tenantId, topic);
            return false;
        }

        // Verify the topic belongs to the requesting tenant
        String extractedTenant = resolver.extractTenantId(topic);
        // An unprefixed topic passes, because extractTenantId returns null for it.
        if (extractedTenant != null && !tenantId.equals(extractedTenant)) {
            LOG.warn("Tenant {} attempted to create topic in namespace of tenant {}: {}",
                    tenantId, extractedTenant, topic);
            return false;
        }

        // Check topic quota if registry available
        if (registry != null && !registry.canCreateTopic(tenantId)) {
            LOG.warn("Tenant {} exceeded topic quota", tenantId);
            return false;
        }

        return true;
    }

    // ------------------------------------------------------------------ //
    //  Enforcement with exception                                          //
    // ------------------------------------------------------------------ //

    /**
     * Enforces tenant isolation — throws {@link TenantAccessDeniedException} if violated.
     *
     * @param tenantId the requesting tenant
     * @param topic    the topic being accessed
     * @param action   the access action
     * @throws TenantAccessDeniedException if the tenant cannot access this topic
     */
    public void enforceOnRequest(String tenantId, String topic, Action action) {
        // A null topic or action throws NullPointerException from checkTopicAccess before any
        // decision is made.
        if (!checkTopicAccess(tenantId, topic, action)) {
            String message = "Tenant '%s' denied %s access to topic '%s'"
                    .formatted(tenantId, action, topic);
            LOG.warn("Tenant isolation violation: {}", message);
            throw new TenantAccessDeniedException(message);
        }
    }

    /**
     * Returns a {@link TopicAccessPolicy} backed by this enforcer.
     *
     * <p>The returned policy reads the current tenant from {@link TenantContext}
     * and rejects publish/subscribe operations whose topic does not belong to
     * the requesting tenant. When no tenant is set on the current thread the
     * policy is permissive.
     */
    public TopicAccessPolicy asTopicAccessPolicy() {
        // The tenant is read from TenantContext on every call, so one policy instance follows
        // whichever thread invokes it.
        return request -> {
            var tenantId = TenantContext.current();
            if (tenantId == null) {
                return TopicAccessDecision.allow();
            }
            // There is no default branch, so a new request action will not compile until it is
            // mapped here.
            var action = switch (request.action()) {
                case PUBLISH -> Action.WRITE;
                case SUBSCRIBE -> Action.READ;
            };
            if (checkTopicAccess(tenantId, request.topic(), action)) {
                return TopicAccessDecision.allow();
            }
            // Returns a denial with a reason instead of throwing, unlike enforceOnRequest.
            String reason = "Tenant '%s' denied %s access to topic '%s'"
                    .formatted(tenantId, action, request.topic());
            return TopicAccessDecision.deny(reason);
        };
    }

    /**
     * Exception thrown when a tenant attempts to access resources outside its namespace.
     */
    public static final class TenantAccessDeniedException extends RuntimeException {
        public TenantAccessDeniedException(String message) {
            super(message);
        }
    }

}
