package com.cydato.common.namespace;

import java.util.List;

/**
 * Thread-local context carrying the authenticated caller's identity.
 *
 * <p>Each thread gets its own caller context, which should be cleared
 * when the request is done.</p>
 */
public final class CallerContext {

    private static final ThreadLocal<String> CLIENT_ID = new ThreadLocal<>();
    /**
     * The initial value is an empty list, so roles() never returns null.
     */
    private static final ThreadLocal<List<String>> ROLES = ThreadLocal.withInitial(List::of);

    private CallerContext() {
    }

    /**
     * Set the caller identity for the current request thread.
     */
    public static void set(String clientId, List<String> roles) {
        CLIENT_ID.set(clientId);
        // Copied into an immutable list, so later changes to the caller's list do not leak in.
        ROLES.set(roles != null ? List.copyOf(roles) : List.of());
    }

    /**
     * Get the authenticated client ID, or null if not authenticated.
     */
    public static String clientId() {
        return CLIENT_ID.get();
    }

    /**
     * Get the authenticated caller's role names (e.g. ["admin", "operator"]).
     */
    public static List<String> roles() {
        return ROLES.get();
    }

    /**
     * Clear caller context (call in a finally block).
     */
    public static void clear() {
        // Uses remove rather than setting null, so a pooled thread reused for another request
        // starts with no client ID and no roles.
        CLIENT_ID.remove();
        ROLES.remove();
    }
}
