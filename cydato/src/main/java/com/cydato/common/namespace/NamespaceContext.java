package com.cydato.common.namespace;

/**
 * Thread-local context for the current namespace.
 *
 * <p>Provides a simple way for agents, event processors, and utilities
 * to know which namespace they operate in. Defaults to the default namespace.
 *
 * <p>Usage:
 * <pre>
 * // In an agent event handler:
 * String ns = NamespaceContext.current();
 * String qualifiedTopic = ns.equals("default") ? "input" : ns + ".input";
 * </pre>
 */
public final class NamespaceContext {

    /** Event header for namespace propagation. */
    public static final String EVENT_HEADER = "sf.namespace";

    /** HTTP header for namespace routing. */
    public static final String HTTP_HEADER = "X-Namespace";

    /**
     * The initial value makes current() never return null, even before set() or after clear().
     */
    private static final ThreadLocal<String> CURRENT = ThreadLocal.withInitial(() -> Namespace.DEFAULT_NAME);

    private NamespaceContext() {}

    /**
     * Returns the current namespace for this thread.
     */
    public static String current() {
        return CURRENT.get();
    }

    /**
     * Sets the current namespace for this thread.
     */
    public static void set(String namespace) {
        // Null or blank falls back to "default" rather than clearing the context.
        CURRENT.set(namespace != null && !namespace.isBlank() ? namespace : Namespace.DEFAULT_NAME);
    }

    /**
     * Clears the namespace context for this thread.
     */
    public static void clear() {
        CURRENT.remove();
    }

    /**
     * Runs the given action within the scope of a namespace,
     * restoring the previous namespace afterward.
     */
    public static void runIn(String namespace, Runnable action) {
        // Saved and restored in finally, so nested calls unwind correctly and the prior namespace
        // comes back even when the action throws.
        String previous = current();
        set(namespace);
        try {
            action.run();
        } finally {
            set(previous);
        }
    }
}
