package com.cydato.common.namespace;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents a namespace — a logical isolation scope for agents, topics, graphs, and tools.
 *
 * <p>Namespaces isolate, among others:
 * <ul>
 *   <li>Topic naming ({@code {namespace}.{topic}})</li>
 *   <li>Resource quotas</li>
 * </ul>
 *
 * <p>The default namespace ({@code "default"}) keeps topic names unqualified.
 *
 * @param name      unique namespace name (lowercase alphanumeric with hyphens, 1-63 chars)
 * @param labels    arbitrary key-value metadata labels
 * @param quotas    resource quotas for this namespace (e.g. {@code maxAgents: 100})
 * @param createdAt timestamp when the namespace was created
 * @param status    lifecycle status
 */
public record Namespace(
        String name,
        Map<String, String> labels,
        Map<String, Long> quotas,
        Instant createdAt,
        Status status
) {

    public enum Status {
        /** Namespace is active */
        ACTIVE,
        /** Namespace is suspended */
        SUSPENDED,
        /** Namespace is being deleted */
        TERMINATING
    }

    /**
     * First character a lowercase letter, then up to 62 letters, digits or hyphens: 1 to 63
     * characters in total. The pattern still allows a trailing hyphen.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9-]{0,62}$");

    /** The default namespace name. */
    public static final String DEFAULT_NAME = "default";

    public Namespace {
        // Checked first so a null name gets this message rather than a matcher error.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Namespace name must not be blank");
        }
        if (!NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException(
                    "Invalid namespace name '%s': must match %s".formatted(name, NAME_PATTERN.pattern()));
        }
        // Rejects what the pattern lets through, e.g. "fraud-".
        if (name.endsWith("-")) {
            throw new IllegalArgumentException("Namespace name must not end with a hyphen");
        }
        // Read-only views; null maps become empty.
        labels = labels != null ? Collections.unmodifiableMap(labels) : Map.of();
        quotas = quotas != null ? Collections.unmodifiableMap(quotas) : Map.of();
        if (createdAt == null) {
            createdAt = Instant.now();
        }
        if (status == null) {
            status = Status.ACTIVE;
        }
    }

    /**
     * Returns a new default namespace.
     */
    public static Namespace defaultNamespace() {
        return new Namespace(DEFAULT_NAME, Map.of(), Map.of(), Instant.now(), Status.ACTIVE);
    }

    /**
     * Creates a namespace with the given name and default settings.
     */
    public static Namespace of(String name) {
        return new Namespace(name, Map.of(), Map.of(), Instant.now(), Status.ACTIVE);
    }

    /**
     * Creates a namespace with the given name and labels.
     */
    public static Namespace of(String name, Map<String, String> labels) {
        return new Namespace(name, labels, Map.of(), Instant.now(), Status.ACTIVE);
    }

    /**
     * Returns the namespace-qualified resource name.
     * Format: {@code {namespace}/{resourceName}} (e.g. {@code "fraud/detector"})
     */
    public String qualify(String resourceName) {
        // Resource names use "/" while topics use "."; e.g. "fraud" and "detector" give
        // "fraud/detector", and this form is applied even to the default namespace.
        return name + "/" + resourceName;
    }

    /**
     * Returns the namespace-qualified topic name.
     * Format: {@code {namespace}.{topic}} (e.g. {@code "fraud.transactions"})
     * For the default namespace, returns the topic unchanged.
     */
    public String qualifyTopic(String topic) {
        // Keeps default-namespace topics unqualified; NamespacedEventPublisher applies the same
        // rule, so the two must change together.
        if (DEFAULT_NAME.equals(name)) {
            return topic;
        }
        return name + "." + topic;
    }

    /**
     * Returns true if this is the default namespace.
     */
    public boolean isDefault() {
        return DEFAULT_NAME.equals(name);
    }

    /**
     * Creates a copy with a different status.
     */
    public Namespace withStatus(Status newStatus) {
        // Name, labels, quotas and createdAt carry over; only the status differs.
        return new Namespace(name, labels, quotas, createdAt, newStatus);
    }
}
