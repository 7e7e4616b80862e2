package com.cydato.pulse.license;

/**
 * The subscription tier baked into a license token. The rank defines the
 * "superset" relationship: any ENTERPRISE plan also passes a PRO check.
 *
 * <p>FREE = the default when no valid license is installed.
 *
 * <p>{@link #atLeast(LicensePlan)} is the canonical comparison helper — a
 * single rank compare, not a switch to maintain.
 */
public enum LicensePlan {
    /**
     * atLeast compares rank, not ordinal. A new plan needs a rank that places it correctly in the
     * hierarchy.
     */
    FREE(0),
    PRO(1),
    ENTERPRISE(2);

    private final int rank;

    LicensePlan(int rank) { this.rank = rank; }

    /** True when this plan is the same or higher than the requested one. */
    public boolean atLeast(LicensePlan required) {
        // A null required plan throws NullPointerException.
        return this.rank >= required.rank;
    }

    /** Parse a plan string (case-insensitive). Null, empty and unknown
     *  values fold to FREE rather than throwing. */
    public static LicensePlan parseOrFree(String raw) {
        if (raw == null) return FREE;
        // Input like " pro " maps to PRO. Whitespace-only input becomes empty and folds to FREE.
        String s = raw.trim().toUpperCase();
        if (s.isEmpty()) return FREE;
        try {
            return LicensePlan.valueOf(s);
        } catch (IllegalArgumentException e) {
            return FREE;
        }
    }
}
