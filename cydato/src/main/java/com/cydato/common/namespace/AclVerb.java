package com.cydato.common.namespace;

/**
 * Operation verbs that ACL rules can grant or deny on resources.
 *
 * <p>The wildcard {@code *} is a special verb that matches any operation:
 * <pre>
 *   ALL -> *
 * </pre>
 */
public enum AclVerb {

    /** Read a single resource. */
    GET("get"),

    /** List resources. */
    LIST("list"),

    /** Create a new resource. */
    CREATE("create"),

    /** Modify an existing resource. */
    UPDATE("update"),

    /** Remove a resource. */
    DELETE("delete"),

    /** Execute an operation. */
    EXECUTE("execute"),

    /** Publish events to a topic. */
    PUBLISH("publish"),

    /** Subscribe to a topic. */
    SUBSCRIBE("subscribe"),

    /** Full administrative access — implies all other verbs. */
    ADMIN("admin"),

    /** Wildcard — matches any verb. */
    ALL("*");

    private final String value;

    AclVerb(String value) {
        this.value = value;
    }

    /** Returns the string representation. */
    public String value() {
        return value;
    }

    /**
     * Returns true if this verb pattern grants the required verb.
     * {@code ALL} and {@code ADMIN} grant everything.
     */
    public boolean grants(AclVerb required) {
        // ADMIN grants every verb, including a required ALL; any other verb grants only itself.
        if (this == ALL || this == ADMIN) return true;
        return this == required;
    }

    /**
     * Parses a string to an AclVerb by its enum name (case-insensitive),
     * with {@code "*"} mapping to {@link #ALL}.
     */
    public static AclVerb parse(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Verb must not be null");
        }
        // Input is trimmed, so " * " also maps to ALL.
        if ("*".equals(s.trim())) {
            return ALL;
        }
        // Looks up by enum name after upper-casing, so "publish" parses; unknown names throw
        // IllegalArgumentException from valueOf.
        return AclVerb.valueOf(s.trim().toUpperCase());
    }
}
