package com.cydato.common.tenant;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Feature gate — enforces plan-based feature availability.
 *
 * <p>Controls which StreamFlow features are available based on the tenant's
 * subscription plan. Features not available for the current plan return
 * {@link #isAvailable(Tenant.Plan, Feature)} = false and throw
 * {@link FeatureNotAvailableException} when explicitly checked via
 * {@link #check(Tenant.Plan, Feature)}.
 *
 * <p>COMMUNITY, STARTER, PROFESSIONAL and ENTERPRISE are cumulative; BUSINESS
 * has the same features as PROFESSIONAL. FREE and PRO have no features.
 */
public final class FeatureGate {

    // ------------------------------------------------------------------ //
    //  Feature enumeration                                                 //
    // ------------------------------------------------------------------ //

    /**
     * All StreamFlow features that can be plan-gated.
     */
    public enum Feature {
        /**
         * Every constant should be granted by at least one tier. minimumPlan reports ENTERPRISE
         * for a feature that no plan grants.
         */
        CORE_ENGINE,
        KAFKA_PROTOCOL,
        STREAMING_AGENTS,
        GRAPH_AGENTS,
        RULE_AGENTS,
        ELASTIC_PARTITIONS,
        TIERED_STORAGE_LOCAL,
        TIERED_STORAGE_CLOUD,
        MULTI_CLOUD_STORAGE,
        RAFT_REPLICATION,
        GEO_REPLICATION,
        SENTINEL_MONITORING,
        SENTINEL_REPAIR_SAFE,
        SENTINEL_REPAIR_FULL,
        AUTO_TUNING,
        PREDICTIVE_ALERTS,
        APPROVAL_GATE,
        HOTSPOT_DETECTION,
        GEMMA4_LOCAL,
        GEMMA4_MULTI_INSTANCE,
        LLM_REMOTE_SINGLE,
        LLM_REMOTE_ALL,
        SMART_LLM_ROUTING,
        RBAC_BASIC,
        RBAC_ADVANCED,
        RBAC_UNLIMITED,
        AUTH_PASSWORD,
        AUTH_OAUTH,
        AUTH_LDAP,
        AUTH_MFA,
        AUTH_INVITATIONS,
        AUDIT_TRAIL,
        OBSERVABILITY_BASIC,
        OBSERVABILITY_ADVANCED,
        ALERTS_WEBHOOKS,
        PROTOCOL_BRIDGE,
        AIR_GAP_DEPLOY,
        CUSTOM_SLA,
        DEDICATED_SUPPORT
    }

    // ------------------------------------------------------------------ //
    //  Plan → feature matrix                                               //
    // ------------------------------------------------------------------ //

    private static final Map<Tenant.Plan, Set<Feature>> PLAN_FEATURES;

    static {
        // Only five plans are put in this map. FREE and PRO have no entry, so every lookup below
        // treats them as having no features.
        Map<Tenant.Plan, Set<Feature>> m = new EnumMap<>(Tenant.Plan.class);

        // COMMUNITY — core features
        Set<Feature> community = EnumSet.of(
                Feature.CORE_ENGINE,
                Feature.KAFKA_PROTOCOL,
                Feature.STREAMING_AGENTS,
                Feature.GRAPH_AGENTS,
                Feature.RULE_AGENTS,
                Feature.ELASTIC_PARTITIONS,
                Feature.TIERED_STORAGE_LOCAL,
                Feature.SENTINEL_MONITORING,
                Feature.RBAC_BASIC,
                Feature.AUTH_PASSWORD
        );
        m.put(Tenant.Plan.COMMUNITY, Collections.unmodifiableSet(community));

        // STARTER — adds cloud storage, Raft, repair-safe, single remote LLM
        Set<Feature> starter = EnumSet.copyOf(community);
        // Each tier starts as a copy of the tier below it, so a feature added to a lower tier
        // reaches every tier built from it. The copy also leaves the lower tier's set unchanged.
        starter.addAll(EnumSet.of(
                Feature.TIERED_STORAGE_CLOUD,
                Feature.RAFT_REPLICATION,
                Feature.SENTINEL_REPAIR_SAFE,
                Feature.HOTSPOT_DETECTION,
                Feature.LLM_REMOTE_SINGLE,
                Feature.RBAC_ADVANCED,
                Feature.AUTH_OAUTH,
                Feature.AUTH_INVITATIONS,
                Feature.OBSERVABILITY_BASIC
        ));
        m.put(Tenant.Plan.STARTER, Collections.unmodifiableSet(starter));

        // PROFESSIONAL — adds multi-cloud, auto-tuning, Gemma4, full LLM
        Set<Feature> professional = EnumSet.copyOf(starter);
        professional.addAll(EnumSet.of(
                Feature.MULTI_CLOUD_STORAGE,
                Feature.SENTINEL_REPAIR_FULL,
                Feature.AUTO_TUNING,
                Feature.PREDICTIVE_ALERTS,
                Feature.APPROVAL_GATE,
                Feature.GEMMA4_LOCAL,
                Feature.LLM_REMOTE_ALL,
                Feature.SMART_LLM_ROUTING,
                Feature.RBAC_UNLIMITED,
                Feature.AUTH_LDAP,
                Feature.AUTH_MFA,
                Feature.AUDIT_TRAIL,
                Feature.OBSERVABILITY_ADVANCED,
                Feature.ALERTS_WEBHOOKS,
                Feature.PROTOCOL_BRIDGE
        ));
        m.put(Tenant.Plan.PROFESSIONAL, Collections.unmodifiableSet(professional));

        // BUSINESS — same as Professional
        Set<Feature> business = EnumSet.copyOf(professional);
        // ENTERPRISE copies PROFESSIONAL, not BUSINESS, so anything added only to BUSINESS would
        // not reach ENTERPRISE.
        m.put(Tenant.Plan.BUSINESS, Collections.unmodifiableSet(business));

        // ENTERPRISE — everything
        Set<Feature> enterprise = EnumSet.copyOf(professional);
        enterprise.addAll(EnumSet.of(
                Feature.GEMMA4_MULTI_INSTANCE,
                Feature.GEO_REPLICATION,
                Feature.AIR_GAP_DEPLOY,
                Feature.CUSTOM_SLA,
                Feature.DEDICATED_SUPPORT
        ));
        m.put(Tenant.Plan.ENTERPRISE, Collections.unmodifiableSet(enterprise));

        PLAN_FEATURES = Collections.unmodifiableMap(m);
    }

    /**
     * FREE and PRO have no entry, so their messages fall back to "a higher tier". The prices
     * appear only in exception text.
     */
    private static final Map<Tenant.Plan, String> UPGRADE_TARGET = Map.of(
            Tenant.Plan.COMMUNITY, "Starter ($49/mo)",
            Tenant.Plan.STARTER, "Professional ($299/mo)",
            Tenant.Plan.PROFESSIONAL, "Enterprise",
            Tenant.Plan.BUSINESS, "Enterprise",
            Tenant.Plan.ENTERPRISE, "Enterprise (already highest tier)"
    );

    // ------------------------------------------------------------------ //
    //  Constructor                                                         //
    // ------------------------------------------------------------------ //

    private FeatureGate() {
        // Utility class
    }

    // ------------------------------------------------------------------ //
    //  Public API                                                          //
    // ------------------------------------------------------------------ //

    /**
     * Returns whether the given feature is available for the given plan.
     *
     * @param plan    the tenant's current subscription plan
     * @param feature the feature to check
     * @return true if the feature is available for the plan
     */
    public static boolean isAvailable(Tenant.Plan plan, Feature feature) {
        Set<Feature> features = PLAN_FEATURES.get(plan);
        // A plan with no matrix entry gives false rather than an exception.
        return features != null && features.contains(feature);
    }

    /**
     * Throws if the feature is not available for the given plan.
     *
     * @param plan    the tenant's current subscription plan
     * @param feature the feature to check
     * @throws FeatureNotAvailableException if the feature is not available
     */
    public static void check(Tenant.Plan plan, Feature feature) {
        if (!isAvailable(plan, feature)) {
            String upgrade = UPGRADE_TARGET.getOrDefault(plan, "a higher tier");
            // This uses the message-only constructor, so getFeatureName and getPlanName return
            // empty strings for exceptions thrown here.
            throw new FeatureNotAvailableException(
                    feature.name() + " is not available on the " + plan.name()
                            + " plan. Upgrade to " + upgrade + " to unlock this feature."
            );
        }
    }

    /**
     * Returns true if the feature is available, false otherwise — does not throw.
     *
     * @param plan    the tenant's current subscription plan
     * @param feature the feature to check
     * @return true if the feature is available for the plan
     */
    public static boolean checkSoft(Tenant.Plan plan, Feature feature) {
        return isAvailable(plan, feature);
    }

    /**
     * Returns all features available for a given plan.
     *
     * @param plan the tenant's subscription plan
     * @return the set of available features
     */
    public static Set<Feature> featuresFor(Tenant.Plan plan) {
        // Returns the shared read-only set; callers cannot modify it. FREE and PRO get an empty
        // set.
        return PLAN_FEATURES.getOrDefault(plan, Set.of());
    }

    /**
     * Returns the first plan, in declaration order, that grants a specific feature.
     *
     * @param feature the feature to look up
     * @return the minimum plan (ENTERPRISE if no plan grants it)
     */
    public static Tenant.Plan minimumPlan(Feature feature) {
        // Depends on the declaration order of Tenant.Plan. AUDIT_TRAIL gives PROFESSIONAL and
        // GEO_REPLICATION gives ENTERPRISE; reordering the enum changes these results.
        for (Tenant.Plan plan : Tenant.Plan.values()) {
            if (isAvailable(plan, feature)) {
                return plan;
            }
        }
        return Tenant.Plan.ENTERPRISE;
    }

    /**
     * Returns the set of features NOT available on the current plan.
     *
     * @param plan the tenant's subscription plan
     * @return the set of unavailable features
     */
    public static Set<Feature> missingFeatures(Tenant.Plan plan) {
        Set<Feature> has = PLAN_FEATURES.getOrDefault(plan, Set.of());
        // A fresh mutable set on each call. For FREE and PRO it holds every feature.
        Set<Feature> missing = EnumSet.allOf(Feature.class);
        missing.removeAll(has);
        return missing;
    }

    /**
     * Returns the features unlocked by upgrading from one plan to another.
     *
     * @param current the current plan
     * @param next    the plan to upgrade to
     * @return the set of newly unlocked features
     */
    public static Set<Feature> upgradeUnlocks(Tenant.Plan current, Tenant.Plan next) {
        Set<Feature> currentFeatures = PLAN_FEATURES.getOrDefault(current, Set.of());
        Set<Feature> nextFeatures = PLAN_FEATURES.getOrDefault(next, Set.of());

        // next must be a plan with a matrix entry. For FREE or PRO the fallback is an empty
        // non-EnumSet, and EnumSet.copyOf throws IllegalArgumentException on that. STARTER to
        // PROFESSIONAL unlocks 15 features; PROFESSIONAL to BUSINESS and any downgrade unlock
        // none.
        Set<Feature> unlocked = EnumSet.copyOf(nextFeatures);
        unlocked.removeAll(currentFeatures);
        return unlocked;
    }

    // ------------------------------------------------------------------ //
    //  Exception                                                           //
    // ------------------------------------------------------------------ //

    /**
     * Exception thrown when a feature is not available on the tenant's plan.
     */
    public static class FeatureNotAvailableException extends RuntimeException {

        private final String featureName;
        private final String planName;

        public FeatureNotAvailableException(String message) {
            super(message);
            // The message-only form carries no structured fields, so both getters return empty
            // strings.
            this.featureName = "";
            this.planName = "";
        }

        /**
         * The structured form records feature and plan names for callers that branch on them
         * rather than parse the message.
         */
        public FeatureNotAvailableException(Feature feature, Tenant.Plan plan, String upgradeTarget) {
            super(feature.name() + " requires " + upgradeTarget + " plan (current: " + plan.name() + ")");
            this.featureName = feature.name();
            this.planName = plan.name();
        }

        public String getFeatureName() {
            return featureName;
        }

        public String getPlanName() {
            return planName;
        }
    }
}
