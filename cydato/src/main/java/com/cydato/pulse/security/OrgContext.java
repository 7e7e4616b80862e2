package com.cydato.pulse.security;

/**
 * ThreadLocal holder for the resolved {@code orgId} of the current thread.
 *
 * <p>Has no Spring dependencies, so standalone code and tests can drive it
 * directly.
 */
public final class OrgContext {

    /** Default org id, used when no org is set or the bypass marker is active. */
    public static final String DEFAULT_ORG_ID = "00000000-0000-0000-0000-000000000001";

    /** Special value indicating admin-wide routes that bypass org gating entirely. */
    public static final String BYPASS = "__bypass__";

    /**
     * The value stays on a pooled thread until clear() runs and is otherwise seen by the next task
     * on that thread.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private OrgContext() {
        // utility
    }

    /** Set the current org_id for this thread. */
    public static void set(String orgId) {
        if (orgId == null || orgId.isBlank()) {
            throw new IllegalArgumentException("orgId must not be null or blank");
        }
        // BYPASS is a non-blank string, so set() accepts it like any other org id.
        CURRENT.set(orgId);
    }

    /** Get the current org_id (no fallback; raw ThreadLocal value). */
    public static String get() {
        // Can return null or BYPASS itself. Callers that need a real org use currentOrDefault.
        return CURRENT.get();
    }

    /**
     * Get the current org_id and return it, or throw if no org is set.
     *
     * <p>Use this when an org_id is required and a missing value is a
     * programming error.
     */
    public static String requireCurrent() {
        String orgId = CURRENT.get();
        // Only an unset value throws. When the bypass marker is active, BYPASS is returned as the
        // org id.
        if (orgId == null) {
            throw new IllegalStateException(
                "OrgContext is not set on this thread. Every store call must be preceded by "
                + "OrgContext.set(orgId) — typically done by the HTTP auth filter from the JWT claim.");
        }
        return orgId;
    }

    /**
     * Get the current org_id, falling back to {@link #DEFAULT_ORG_ID} when
     * unset or when the bypass marker is active.
     */
    public static String currentOrDefault() {
        String orgId = CURRENT.get();
        // Both an unset value and the bypass marker map to the default org, so callers of this
        // method never see BYPASS.
        if (orgId == null || BYPASS.equals(orgId)) {
            return DEFAULT_ORG_ID;
        }
        return orgId;
    }

    /** Clear the ThreadLocal. */
    public static void clear() {
        CURRENT.remove();
    }

    /** Returns true if the bypass marker is currently set. */
    public static boolean isBypassed() {
        return BYPASS.equals(CURRENT.get());
    }

    /**
     * Run a task with the bypass marker set; restores previous value afterwards.
     */
    public static void scopedToBootstrap(Runnable action) {
        String previous = CURRENT.get();
        CURRENT.set(BYPASS);
        try {
            action.run();
        } finally {
            // remove() is used instead of set(null) so that no empty entry is left behind, and
            // nested scopes restore the outer value.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * Run a task with a specific org_id; restores previous value afterwards.
     */
    public static void scoped(String orgId, Runnable action) {
        // Validation runs before the ThreadLocal is touched, so a rejected id leaves the current
        // value unchanged.
        if (orgId == null || orgId.isBlank()) {
            throw new IllegalArgumentException("orgId must not be null or blank");
        }
        String previous = CURRENT.get();
        CURRENT.set(orgId);
        try {
            action.run();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
