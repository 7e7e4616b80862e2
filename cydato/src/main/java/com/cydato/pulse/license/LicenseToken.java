package com.cydato.pulse.license;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Decoded entitlement payload (the token's JSON payload segment, after
 * signature verification). The {@code kid} carries through from the
 * token header.
 */
public record LicenseToken(
        /** Stable per-customer id. */
        String licenseId,
        /** Customer email — display-only, not a primary key. */
        String email,
        /** Plan this token grants. */
        LicensePlan plan,
        /** When the contracted plan expires; the soft-expiry grace period starts here. */
        Instant planExpiresAt,
        /** Template IDs this org owns. */
        Set<String> ownedTemplates,
        /** Which commercial plugins this org has licensed. */
        Set<String> ownedPluginsCommercial,
        /** When this token was signed. */
        Instant issuedAt,
        /** Key-id from the token header. */
        String kid) {

    /**
     * 14-day soft-expiry grace period. The contracted plan keeps applying
     * during this window after {@code planExpiresAt}.
     */
    public static final Duration GRACE_PERIOD = Duration.ofDays(14);

    /**
     * Only plan is required; licenseId, email, dates and kid may be null, as freeDefault() shows.
     */
    public LicenseToken {
        Objects.requireNonNull(plan, "plan");
        // A null set becomes empty and a given set is copied, so later changes to the caller's set
        // don't reach the token; LinkedHashSet keeps the caller's order.
        ownedTemplates = ownedTemplates == null
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(ownedTemplates));
        ownedPluginsCommercial = ownedPluginsCommercial == null
                ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(ownedPluginsCommercial));
    }

    /**
     * The plan that should apply <em>right now</em>. If the contracted plan
     * has expired and the grace period hasn't elapsed yet, returns the
     * contracted plan. After the grace period, collapses to FREE.
     */
    public LicensePlan effectivePlan(Instant now) {
        // A FREE token ignores planExpiresAt entirely, so it never reports a grace period.
        if (plan == LicensePlan.FREE) return LicensePlan.FREE;
        if (planExpiresAt == null) return plan;            // no soft-expiry, no enforcement
        if (now.isBefore(planExpiresAt)) return plan;      // active
        // With expiry T, the contracted plan applies for all of [T, T + 14 days); at exactly T +
        // 14 days it becomes FREE.
        if (now.isBefore(planExpiresAt.plus(GRACE_PERIOD))) return plan;  // grace
        return LicensePlan.FREE;
    }

    /** True iff the contracted plan has lapsed but the grace period hasn't fully elapsed. */
    public boolean isInGracePeriod(Instant now) {
        if (plan == LicensePlan.FREE || planExpiresAt == null) return false;
        // At exactly planExpiresAt this returns false, although effectivePlan already takes its
        // grace branch at that instant.
        if (!now.isAfter(planExpiresAt)) return false;
        return now.isBefore(planExpiresAt.plus(GRACE_PERIOD));
    }

    /** Days remaining before the grace period fully elapses, or {@link Integer#MAX_VALUE} if no expiry. */
    public int daysUntilHardExpiry(Instant now) {
        // plan is not consulted here, so a FREE token with an expiry still counts down.
        if (planExpiresAt == null) return Integer.MAX_VALUE;
        Instant hard = planExpiresAt.plus(GRACE_PERIOD);
        long sec = Duration.between(now, hard).getSeconds();
        if (sec <= 0) return 0;
        // Whole days, truncated: 1 day 23 h left gives 1, and anything under 24 h gives 0, the
        // same as after hard expiry.
        return (int) (sec / 86400);
    }

    /**
     * True iff the effective plan is at least {@code requiredPlan}, or the
     * {@code inscope} set names a template or commercial plugin this token owns.
     */
    public boolean grants(LicensePlan requiredPlan, Set<String> inscope, Instant now) {
        // The plan check runs first; owned items matter only when the effective plan falls short.
        if (effectivePlan(now).atLeast(requiredPlan)) return true;
        // An owned in-scope item grants regardless of plan.
        if (inscope == null) return false;
        for (String id : inscope) {
            // The null check must stay: an empty set from Set.of() throws NullPointerException on
            // contains(null).
            if (id != null && (ownedTemplates.contains(id) || ownedPluginsCommercial.contains(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "free baseline" — a FREE-plan token with no expiry, no owned
     * items and no signing key.
     */
    public static LicenseToken freeDefault() {
        // issuedAt is Instant.EPOCH rather than null; email and kid stay null.
        return new LicenseToken(
                "anonymous-free", null, LicensePlan.FREE, null,
                Set.of(), Set.of(), Instant.EPOCH, null);
    }
}
