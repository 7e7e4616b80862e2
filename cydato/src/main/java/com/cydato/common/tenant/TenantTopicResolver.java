package com.cydato.common.tenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Prefixes topic names with tenant ID to ensure
 * isolation in shared-cluster (multi-tenant) deployments.
 *
 * <p>Topic names are transformed as: {@code {tenantId}/{topicName}}.
 * For example, topic "orders" for tenant "acme" becomes "acme/orders".
 *
 * <p>This class provides:
 * <ul>
 *   <li>Topic name resolution (prefix/unprefix)</li>
 *   <li>Tenant ownership verification</li>
 *   <li>System topic bypass (topics starting with "__")</li>
 *   <li>Tenant topic listing</li>
 * </ul>
 *
 * <pre>
 * TenantTopicResolver resolver = new TenantTopicResolver();
 *
 * // Resolve adds tenant prefix
 * String resolved = resolver.resolve("orders");  // "acme/orders"
 *
 * // Unresolve strips tenant prefix
 * String topic = resolver.unresolve("acme/orders");  // "orders"
 *
 * // Check ownership
 * boolean owns = resolver.belongsToTenant("acme/orders", "acme");  // true
 * </pre>
 */
public final class TenantTopicResolver {

    /** System topics that bypass tenant prefixing. */
    private static final String INTERNAL_TOPIC_PREFIX = "__";

    /**
     * Both fields are final and set once, so an instance's behaviour never changes after
     * construction.
     */
    private final boolean prefixEnabled;
    private final String separator;

    /**
     * Creates a new resolver with the default separator ("/") and prefix enabled.
     */
    public TenantTopicResolver() {
        this(true, "/");
    }

    /**
     * Creates a new resolver with configurable behavior.
     *
     * @param prefixEnabled whether tenant prefixing is enabled.
     *                      When false, all operations are no-ops (single-tenant mode).
     * @param separator     the separator between tenant ID and topic name (default "/")
     */
    public TenantTopicResolver(boolean prefixEnabled, String separator) {
        this.prefixEnabled = prefixEnabled;
        this.separator = Objects.requireNonNull(separator, "separator must not be null");
        // An empty separator is rejected because indexOf("") is always 0. The prefix would then be
        // just the tenant id, with no boundary.
        if (separator.isEmpty()) {
            throw new IllegalArgumentException("separator must not be empty");
        }
    }

    // ── Resolve ───────────────────────────────────────────────────────────────

    /**
     * Adds the tenant prefix to a topic name.
     *
     * <p>If the tenant context is not set, if prefixing is disabled,
     * or if the topic is a system topic (starts with "__"), the topic
     * is returned as-is.
     *
     * @param topic the short topic name
     * @return the tenant-prefixed topic name
     * @throws NullPointerException if topic is null
     */
    public String resolve(String topic) {
        Objects.requireNonNull(topic, "topic must not be null");

        // The order is disabled, then system topic, then missing tenant. Each returns the topic
        // unchanged before any prefix is built.
        if (!prefixEnabled) {
            return topic;
        }

        // System topics bypass prefixing
        if (isInternalTopic(topic)) {
            return topic;
        }

        // With no tenant in the current context, the topic passes through unprefixed.
        String tenantId = TenantContext.current();
        if (tenantId == null) {
            return topic;
        }

        // Avoid double-prefixing
        String prefix = tenantId + separator;
        // "acme/orders" for tenant acme stays as it is. A topic carrying another tenant's prefix
        // is prefixed again, so "beta/orders" for acme becomes "acme/beta/orders".
        if (topic.startsWith(prefix)) {
            return topic;
        }

        return prefix + topic;
    }

    // ── Unresolve ─────────────────────────────────────────────────────────────

    /**
     * Strips the tenant prefix from a topic name.
     *
     * <p>If prefixing is disabled or the topic is a system topic,
     * the topic is returned as-is.
     *
     * @param prefixedTopic the tenant-prefixed topic name
     * @return the short topic name without tenant prefix
     * @throws NullPointerException if prefixedTopic is null
     */
    public String unresolve(String prefixedTopic) {
        Objects.requireNonNull(prefixedTopic, "prefixedTopic must not be null");

        if (!prefixEnabled) {
            return prefixedTopic;
        }

        if (isInternalTopic(prefixedTopic)) {
            return prefixedTopic;
        }

        // This splits at the first separator and does not check which tenant owns the topic.
        // "acme/eu/orders" becomes "eu/orders", and "/orders" becomes "orders".
        int sepIdx = prefixedTopic.indexOf(separator);
        if (sepIdx < 0) {
            // No separator found -- return as-is
            return prefixedTopic;
        }

        return prefixedTopic.substring(sepIdx + separator.length());
    }

    /**
     * Extracts the tenant ID from a prefixed topic name.
     *
     * @param prefixedTopic the tenant-prefixed topic name
     * @return the tenant ID, or null if the topic is not prefixed or is a system topic
     * @throws NullPointerException if prefixedTopic is null
     */
    public String extractTenantId(String prefixedTopic) {
        Objects.requireNonNull(prefixedTopic, "prefixedTopic must not be null");

        if (!prefixEnabled) {
            return null;
        }

        if (isInternalTopic(prefixedTopic)) {
            return null;
        }

        int sepIdx = prefixedTopic.indexOf(separator);
        // A leading separator would give an empty tenant id, so index 0 also returns null.
        // "/orders" yields null here, even though unresolve strips it to "orders".
        if (sepIdx <= 0) {
            return null;
        }

        return prefixedTopic.substring(0, sepIdx);
    }

    // ── System topic detection ────────────────────────────────────────────────

    /**
     * Returns true if the topic is a system/internal topic that bypasses prefixing.
     * System topics start with "__" (e.g. "__consumer_offsets", "__schema").
     *
     * @param topic the topic name to check
     * @return true if this is a system topic
     */
    public static boolean isInternalTopic(String topic) {
        // A null topic returns false instead of throwing. Callers such as the listing loop rely on
        // this.
        return topic != null && topic.startsWith(INTERNAL_TOPIC_PREFIX);
    }

    // ── Ownership ─────────────────────────────────────────────────────────────

    /**
     * Checks if a prefixed topic belongs to the given tenant.
     *
     * <p>Internal/system topics are never considered to belong to any tenant.
     *
     * @param prefixedTopic the tenant-prefixed topic name
     * @param tenantId      the tenant ID to check against
     * @return true if the topic belongs to the specified tenant
     * @throws NullPointerException if any argument is null
     */
    public boolean belongsToTenant(String prefixedTopic, String tenantId) {
        Objects.requireNonNull(prefixedTopic, "prefixedTopic must not be null");
        Objects.requireNonNull(tenantId, "tenantId must not be null");

        if (!prefixEnabled) {
            // This runs before the system-topic check, so in single-tenant mode even "__" topics
            // count as owned.
            return true; // Without prefixing, all topics belong to all tenants
        }

        if (isInternalTopic(prefixedTopic)) {
            // extractTenantId would also return null here and fail the comparison below, but the
            // rule is kept explicit.
            return false; // System topics do not belong to any tenant
        }

        String extractedTenantId = extractTenantId(prefixedTopic);
        // Equality is exact and case-sensitive, and a null extracted id never matches.
        return tenantId.equals(extractedTenantId);
    }

    // ── Listing ───────────────────────────────────────────────────────────────

    /**
     * Filters a list of topics to return only those belonging to the given tenant.
     * The returned topic names keep their tenant prefix.
     *
     * @param tenantId  the tenant ID to filter for
     * @param allTopics all topic names (may include non-prefixed system topics)
     * @return filtered list of topic names for the tenant
     * @throws NullPointerException if any argument is null
     */
    public List<String> listTopicsForTenant(String tenantId, List<String> allTopics) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        Objects.requireNonNull(allTopics, "allTopics must not be null");

        // The disabled path filters out system topics explicitly. The enabled path relies on the
        // prefix match alone.
        if (!prefixEnabled) {
            // Without prefixing, return all non-system topics
            List<String> result = new ArrayList<>();
            for (String topic : allTopics) {
                if (!isInternalTopic(topic)) {
                    result.add(topic);
                }
            }
            return Collections.unmodifiableList(result);
        }

        // The prefix includes the separator, so tenant "acme" does not match "acmecorp/orders".
        String prefix = tenantId + separator;
        List<String> result = new ArrayList<>();
        for (String topic : allTopics) {
            if (topic.startsWith(prefix)) {
                result.add(topic);
            }
        }
        // Both paths return an unmodifiable copy, so later changes to allTopics do not affect it.
        return Collections.unmodifiableList(result);
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    /** Returns whether tenant prefixing is enabled. */
    public boolean isPrefixEnabled() {
        return prefixEnabled;
    }

    /** Returns the separator used between tenant ID and topic name. */
    public String separator() {
        return separator;
    }
}
