package com.cydato.common.namespace;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Declarative ACL rule that maps subjects to resources with specific verbs,
 * scoped to a namespace.
 *
 * <p>A rule matches a request when:
 * <ol>
 *   <li>The subject matches the caller's subjects (client ID or role)</li>
 *   <li>The namespace matches (or is wildcard "*")</li>
 *   <li>The resource matches (or is wildcard "*")</li>
 *   <li>One of the rule's verbs grants the requested verb</li>
 * </ol>
 *
 * @param subject   the subject this rule applies to (e.g. "client:fraud-detector", "role:viewer", "*")
 * @param namespace the namespace scope (or "*" for all namespaces)
 * @param resource  the resource type this rule covers
 * @param resourceNames optional specific resource names (glob patterns supported; empty = all)
 * @param verbs     the set of operations allowed or denied
 * @param effect    whether this rule allows or denies access
 * @param priority  evaluation priority (higher = evaluated first; default 0)
 */
public record AclRule(
        String subject,
        String namespace,
        AclResource resource,
        List<String> resourceNames,
        Set<AclVerb> verbs,
        Effect effect,
        int priority
) {

    /** Whether a matching rule should allow or deny the operation. */
    public enum Effect { ALLOW, DENY }

    public AclRule {
        // Subject is the only required field; every other null falls back to a wildcard or default
        // below.
        if (subject == null || subject.isBlank()) {
            throw new IllegalArgumentException("subject must not be blank");
        }
        // A blank namespace becomes "*", matching every namespace.
        if (namespace == null || namespace.isBlank()) {
            namespace = "*";
        }
        if (resource == null) {
            resource = AclResource.ALL;
        }
        // Read-only views of the given collections; null becomes empty. An empty verb set grants
        // nothing, so such a rule never matches.
        resourceNames = resourceNames != null ? Collections.unmodifiableList(resourceNames) : List.of();
        verbs = verbs != null ? Collections.unmodifiableSet(verbs) : Set.of();
        if (effect == null) {
            effect = Effect.ALLOW;
        }
    }

    /**
     * Creates a rule that allows the given verbs.
     */
    public static AclRule allow(String subject, String namespace,
                                 AclResource resource, Set<AclVerb> verbs) {
        return new AclRule(subject, namespace, resource, List.of(), verbs, Effect.ALLOW, 0);
    }

    /**
     * Creates a rule that denies the given verbs.
     */
    public static AclRule deny(String subject, String namespace,
                                AclResource resource, Set<AclVerb> verbs) {
        // Deny rules default to priority 10, ahead of allow at 0; this only affects which rule is
        // reported, since any matching deny wins.
        return new AclRule(subject, namespace, resource, List.of(), verbs, Effect.DENY, 10);
    }

    /**
     * Returns true if this rule matches the given request parameters,
     * without checking the effect (allow vs deny).
     *
     * @param requestSubject   the caller's subject (e.g. "client:fraud-detector")
     * @param requestNamespace the target namespace
     * @param requestResource  the target resource type
     * @param requestResourceName the specific resource name (may be null)
     * @param requestVerb      the operation being performed
     * @return true if the rule matches
     */
    public boolean matches(String requestSubject, String requestNamespace,
                           AclResource requestResource, String requestResourceName,
                           AclVerb requestVerb) {
        // 1. Subject match — wildcard, exact or glob
        if (!matchesSubject(requestSubject)) {
            return false;
        }

        // 2. Namespace match — wildcard or exact
        if (!"*".equals(namespace) && !namespace.equals(requestNamespace)) {
            // Namespaces support only "*" or exact equality, no glob.
            return false;
        }

        // 3. Resource match — wildcard or exact
        if (!resource.matches(requestResource)) {
            return false;
        }

        // 4. Resource name match — empty means all, otherwise exact or glob match
        if (!resourceNames.isEmpty() && requestResourceName != null) {
            // Exact names are checked before globs, e.g. "fraud-*" admits "fraud-detector". A null
            // request name skips this check, so the rule applies as if no names were listed.
            if (!resourceNames.contains(requestResourceName)
                    && resourceNames.stream().noneMatch(p -> globMatches(p, requestResourceName))) {
                return false;
            }
        }

        // 5. Verb match
        return verbs.stream().anyMatch(v -> v.grants(requestVerb));
    }

    private boolean matchesSubject(String requestSubject) {
        if ("*".equals(subject)) return true;
        if (subject.equals(requestSubject)) return true;

        // Glob patterns in subject: e.g. "client:fraud-*" or "role:admin*"
        return globMatches(subject, requestSubject);
    }

    /**
     * Simple glob matching supporting {@code *} as wildcard.
     * Converts the glob to a regex: {@code *} -> {@code .*}, everything else quoted.
     */
    private static boolean globMatches(String pattern, String value) {
        // Convert glob to regex
        String regex = pattern.chars()
                .mapToObj(c -> {
                    if (c == '*') return ".*";
                    return Pattern.quote(String.valueOf((char) c));
                })
                .reduce("", String::concat);
        // String.matches needs the whole value to match: "client:fraud-*" matches "client:fraud-a"
        // but not "x-client:fraud-a". Every other character is quoted, so "." and "?" are literal.
        return value.matches(regex);
    }

    /**
     * Builder for constructing AclRule instances fluently.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String subject;
        private String namespace = "*";
        private AclResource resource = AclResource.ALL;
        private List<String> resourceNames = List.of();
        private Set<AclVerb> verbs = Set.of();
        private Effect effect = Effect.ALLOW;
        private int priority = 0;

        public Builder subject(String subject) { this.subject = subject; return this; }
        public Builder namespace(String namespace) { this.namespace = namespace; return this; }
        public Builder resource(AclResource resource) { this.resource = resource; return this; }
        public Builder resourceNames(List<String> names) { this.resourceNames = names; return this; }
        public Builder verbs(Set<AclVerb> verbs) { this.verbs = verbs; return this; }
        public Builder allow() { this.effect = Effect.ALLOW; return this; }
        /**
         * Calling deny() resets priority to 10, so call priority() after it to override; allow()
         * leaves priority unchanged.
         */
        public Builder deny() { this.effect = Effect.DENY; this.priority = 10; return this; }
        public Builder priority(int priority) { this.priority = priority; return this; }

        public AclRule build() {
            // A builder without a subject fails here with IllegalArgumentException.
            return new AclRule(subject, namespace, resource, resourceNames, verbs, effect, priority);
        }
    }
}
