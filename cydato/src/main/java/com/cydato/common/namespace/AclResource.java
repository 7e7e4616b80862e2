package com.cydato.common.namespace;

/**
 * Resource types that ACL rules can target.
 *
 * <p>The wildcard {@code *} matches any resource type:
 * <pre>
 *   ALL                 -> *
 * </pre>
 */
public enum AclResource {

    /** Tool registrations. */
    TOOLS("tools"),

    /** Topics — publish and subscribe. */
    TOPICS("topics"),

    /** Agent graphs. */
    GRAPHS("graphs"),

    /** Namespaces. */
    NAMESPACES("namespaces"),

    /** Policies. */
    POLICIES("policies"),

    /** Executions. */
    EXECUTIONS("executions"),

    /** Consumer groups. */
    CONSUMER_GROUPS("consumer-groups"),

    /** Wildcard — matches any resource type. */
    ALL("*");

    private final String value;

    AclResource(String value) {
        this.value = value;
    }

    /** Returns the string representation. */
    public String value() {
        return value;
    }

    /**
     * Returns true if this resource pattern matches the required resource.
     * {@code ALL} matches anything.
     */
    public boolean matches(AclResource required) {
        // Only the pattern side is a wildcard: a required ALL is matched by an ALL pattern alone.
        if (this == ALL) return true;
        return this == required;
    }

    /**
     * Parses a string to an AclResource by its enum name (case-insensitive),
     * with {@code "*"} mapping to {@link #ALL}.
     */
    public static AclResource parse(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Resource must not be null");
        }
        // Input is trimmed, so " * " also means ALL.
        if ("*".equals(s.trim())) {
            return ALL;
        }
        // Looks up the enum name, not value(), so "consumer_groups" parses but "consumer-groups"
        // throws IllegalArgumentException, as does any unknown name.
        return AclResource.valueOf(s.trim().toUpperCase());
    }
}
