package com.cydato.pulse.license;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

/**
 * Thin read-only service that answers "is this feature unlocked for the
 * current license?" questions.
 *
 * <p>The gate is all reads. Nothing here mutates state.
 */
public final class FeatureGate {

    /**
     * Caps compare against the existing count: FREE may add with 0 users but not with 1. PRO may
     * add with 4 users but not with 5.
     */
    private static final int FREE_USERS_MAX = 1;
    private static final int PRO_USERS_MAX  = 5;

    private final EntitlementStore store;
    private final Clock clock;

    public FeatureGate(EntitlementStore store) {
        // Only Instant.now(clock) is used, so the clock's zone has no effect.
        this(store, Clock.systemUTC());
    }

    /** Test-friendly constructor that accepts a fixed clock. */
    FeatureGate(EntitlementStore store, Clock clock) {
        this.store = Objects.requireNonNull(store, "store");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Can the current caller use the given template?
     *
     * <p>Basic templates pass through unconditionally. Premium templates
     * require either a PRO+ plan or a per-template entitlement in the token.
     */
    public boolean canUseTemplate(String templateId, boolean isBasicTier) {
        // The basic-tier flag comes from the caller. When it is true, templateId is not looked at.
        if (isBasicTier) return true;
        LicenseToken tok = store.current();
        // Every gate evaluates the plan at now() rather than reading the raw plan field, so the
        // same token can gate differently over time.
        if (tok.effectivePlan(now()).atLeast(LicensePlan.PRO)) return true;
        // Per-template ownership is consulted only when the plan is below PRO.
        return tok.ownedTemplates().contains(templateId);
    }

    /** Throws the typed exception when the template is locked. */
    public void requireTemplate(String templateId, boolean isBasicTier) throws FeatureLockedException {
        if (!canUseTemplate(templateId, isBasicTier)) {
            throw new FeatureLockedException(
                    "Template '" + templateId + "' requires PRO or a per-template unlock.",
                    LicenseFeature.TEMPLATE_PREMIUM);
        }
    }

    /** True if the operation would leave us within the user-seat cap. */
    public boolean canAddUser(int currentUserCount) {
        // Negative counts are clamped to 0 and treated as no users.
        if (currentUserCount < 0) currentUserCount = 0;
        LicensePlan plan = store.current().effectivePlan(now());
        // The switch expression has no default, so adding a plan constant fails compilation here
        // until it is handled.
        return switch (plan) {
            case FREE       -> currentUserCount < FREE_USERS_MAX;
            case PRO        -> currentUserCount < PRO_USERS_MAX;
            case ENTERPRISE -> true;
        };
    }

    public void requireUserSeat(int currentUserCount) throws FeatureLockedException {
        if (!canAddUser(currentUserCount)) {
            // The plan is read again only to build the message.
            LicensePlan plan = store.current().effectivePlan(now());
            int max = switch (plan) {
                case FREE       -> FREE_USERS_MAX;
                case PRO        -> PRO_USERS_MAX;
                // ENTERPRISE never reaches this point, because canAddUser returns true for it. The
                // branch exists to keep the switch exhaustive.
                case ENTERPRISE -> Integer.MAX_VALUE;
            };
            throw new FeatureLockedException(
                    "Your plan allows " + max + " user(s); upgrade to add more.",
                    LicenseFeature.USER_SEATS);
        }
    }

    /** True if SSO / SAML / SCIM is unlocked. */
    public boolean ssoEnabled() {
        return store.current().effectivePlan(now()).atLeast(LicensePlan.ENTERPRISE);
    }

    public void requireSso() throws FeatureLockedException {
        if (!ssoEnabled()) {
            throw new FeatureLockedException(
                    "SSO / SAML / SCIM is available on ENTERPRISE plans.",
                    LicenseFeature.SSO_SAML_SCIM);
        }
    }

    /**
     * True if a NEW org/workspace may be created given the current
     * persisted count. FREE is capped at one workspace; PRO and
     * ENTERPRISE are unrestricted.
     */
    public boolean canCreateAdditionalOrg(int currentOrgCount) {
        if (currentOrgCount < 0) currentOrgCount = 0;
        LicensePlan plan = store.current().effectivePlan(now());
        return switch (plan) {
            // FREE may create its first workspace (count 0) but not a second (count 1).
            case FREE       -> currentOrgCount < 1;
            case PRO        -> true;
            case ENTERPRISE -> true;
        };
    }

    public void requireMultiOrg(int currentOrgCount) throws FeatureLockedException {
        if (!canCreateAdditionalOrg(currentOrgCount)) {
            throw new FeatureLockedException(
                    "FREE plan is limited to a single workspace; upgrade to PRO to create additional ones.",
                    LicenseFeature.MULTI_ORG_MULTI_WORKSPACE);
        }
    }

    /** True if the "Powered by Pulse" attribution may be hidden. */
    public boolean canHideAttribution() {
        return store.current().effectivePlan(now()).atLeast(LicensePlan.PRO);
    }

    public void requireAttributionHide() throws FeatureLockedException {
        if (!canHideAttribution()) {
            throw new FeatureLockedException(
                    "Hiding the 'Powered by Pulse' attribution is a PRO+ feature.",
                    LicenseFeature.POWERED_BY_PULSE_ATTRIBUTION_HIDE);
        }
    }

    /** True if the given MCP plugin ID is unlocked for "commercial" agent use. */
    public boolean canUseCommercialMcp(String pluginId) {
        LicenseToken tok = store.current();
        // Owned commercial plugins only matter below PRO. PRO and higher pass for any pluginId.
        if (tok.effectivePlan(now()).atLeast(LicensePlan.PRO)) return true;
        return tok.ownedPluginsCommercial().contains(pluginId);
    }

    public void requireCommercialMcp(String pluginId) throws FeatureLockedException {
        if (!canUseCommercialMcp(pluginId)) {
            throw new FeatureLockedException(
                    "MCP plugin '" + pluginId + "' is commercial — upgrade to PRO or unlock the plugin individually.",
                    LicenseFeature.MCP_COMMERCIAL);
        }
    }

    /** True if the EventMesh is enabled for the current effective plan. */
    public boolean canUseEventMesh() {
        // The EventMesh rule lives in LicenseTierQuotas rather than in a rank compare.
        return LicenseTierQuotas.eventMeshEnabled(
                store.current().effectivePlan(now()));
    }

    /** True if the plan allows HA deployment. Enterprise only. */
    public boolean haEnabled() {
        return store.current().effectivePlan(now()).atLeast(LicensePlan.ENTERPRISE);
    }

    /** Throw {@link FeatureLockedException} if HA isn't unlocked. */
    public void requireHa() throws FeatureLockedException {
        if (!haEnabled()) {
            throw new FeatureLockedException(
                    "High Availability is available on ENTERPRISE plans.",
                    LicenseFeature.HA_DEPLOYMENT);
        }
    }

    /**
     * True if the plan allows hybrid deployment (cloud control
     * plane + on-prem data plane). PRO + above.
     */
    public boolean hybridEnabled() {
        return store.current().effectivePlan(now()).atLeast(LicensePlan.PRO);
    }

    public void requireHybrid() throws FeatureLockedException {
        if (!hybridEnabled()) {
            throw new FeatureLockedException(
                    "Hybrid deployment (cloud control + on-prem data) requires PRO or ENTERPRISE.",
                    LicenseFeature.HYBRID_DEPLOYMENT);
        }
    }

    /** Snapshot of the HA + hybrid entitlement status, with the minimum plan for each. */
    public record DeploymentEligibility(
            LicensePlan currentPlan,
            boolean haAllowed,
            LicensePlan haMinimumPlan,
            boolean hybridAllowed,
            LicensePlan hybridMinimumPlan) {}

    public DeploymentEligibility deploymentEligibility() {
        // The plan, haEnabled() and hybridEnabled() each read the store and the clock separately.
        return new DeploymentEligibility(
                store.current().effectivePlan(now()),
                haEnabled(), LicensePlan.ENTERPRISE,
                hybridEnabled(), LicensePlan.PRO);
    }

    /** A compact snapshot of the current license state. */
    public record Snapshot(
            LicensePlan plan,
            Instant planExpiresAt,
            boolean inGracePeriod,
            int daysUntilHardExpiry,
            Set<String> ownedTemplates,
            Set<String> ownedPluginsCommercial,
            String email,
            String licenseId,
            int userSeatsMax) {}

    public Snapshot snapshot() {
        LicenseToken tok = store.current();
        Instant now = now();
        LicensePlan plan = tok.effectivePlan(now);
        // Integer.MAX_VALUE stands for an unlimited seat count in the snapshot.
        int seats = switch (plan) {
            case FREE       -> FREE_USERS_MAX;
            case PRO        -> PRO_USERS_MAX;
            case ENTERPRISE -> Integer.MAX_VALUE;
        };
        return new Snapshot(
                plan,
                tok.planExpiresAt(),
                tok.isInGracePeriod(now),
                tok.daysUntilHardExpiry(now),
                tok.ownedTemplates(),
                tok.ownedPluginsCommercial(),
                tok.email(),
                tok.licenseId(),
                seats);
    }

    /**
     * Every time-dependent check goes through the injected clock, so tests can pin the instant.
     */
    private Instant now() { return Instant.now(clock); }

    /** Thrown by the typed {@code requireXxx} methods. Carries the
     *  {@link LicenseFeature} that was locked. */
    public static final class FeatureLockedException extends Exception {
        /**
         * Callers branch on this key rather than parsing the message.
         */
        private final LicenseFeature feature;
        public FeatureLockedException(String message, LicenseFeature feature) {
            super(message);
            this.feature = feature;
        }
        public LicenseFeature feature() { return feature; }
    }
}
