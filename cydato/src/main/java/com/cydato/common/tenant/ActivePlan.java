package com.cydato.common.tenant;

/**
 * Process-wide holder of the active subscription plan.
 *
 * <p>Defaults to {@link Tenant.Plan#COMMUNITY} so an unconfigured
 * deployment only gets the community feature set.
 */
public final class ActivePlan {

    /**
     * Volatile so a plan set on one thread is seen by checks on every other thread; each set or
     * get is a single reference swap.
     */
    private static volatile Tenant.Plan plan = Tenant.Plan.COMMUNITY;

    private ActivePlan() { /* utility */ }

    public static void set(Tenant.Plan p) {
        plan = p;
    }

    public static Tenant.Plan get() {
        return plan;
    }

    /** Throws when the active plan does not grant {@code f}. */
    public static void check(FeatureGate.Feature f) {
        FeatureGate.check(plan, f);
    }

    /** Soft check — callers downgrade instead of failing. */
    public static boolean has(FeatureGate.Feature f) {
        return FeatureGate.checkSoft(plan, f);
    }
}
