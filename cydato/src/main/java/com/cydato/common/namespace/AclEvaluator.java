package com.cydato.common.namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates ACL rules to determine if a request should be allowed or denied.
 *
 * <p>Evaluation algorithm:
 * <ol>
 *   <li>If no rules are configured, use the default policy (allow or deny).</li>
 *   <li>Sort rules by priority (descending) — higher priority evaluated first.</li>
 *   <li>If any rule with effect DENY matches, the request is denied
 *       (explicit deny always wins).</li>
 *   <li>Rules with namespace "*" match any namespace.</li>
 *   <li>Rules with resourceNames support glob patterns (e.g. "fraud-*").</li>
 *   <li>If no matching rule is found, the default policy applies.</li>
 * </ol>
 *
 * <h3>Complexity</h3>
 * <p>Rule lookup: O(R) where R is the number of rules.
 */
public class AclEvaluator {

    private static final Logger log = LoggerFactory.getLogger(AclEvaluator.class);

    /**
     * Copy-on-write list: evaluate iterates a snapshot, so rules added or removed mid-evaluation
     * never cause a concurrent modification error.
     */
    private final List<AclRule> rules = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a policy change made on one thread is seen by evaluations on other threads.
     */
    private volatile boolean defaultAllow = false;

    /**
     * Result of an ACL evaluation.
     *
     * @param allowed      whether the request is allowed
     * @param reason       human-readable reason for the decision
     * @param matchedRule  the rule that matched (null if default policy applied)
     */
    public record AclDecision(boolean allowed, String reason, AclRule matchedRule) {

        public static AclDecision allow(String reason, AclRule rule) {
            return new AclDecision(true, reason, rule);
        }

        public static AclDecision deny(String reason, AclRule rule) {
            return new AclDecision(false, reason, rule);
        }

        public static AclDecision defaultDeny(String reason) {
            return new AclDecision(false, reason, null);
        }

        public static AclDecision defaultAllow() {
            return new AclDecision(true, "Default allow (no rules configured)", null);
        }
    }

    /**
     * Adds a rule to the evaluator.
     */
    public void addRule(AclRule rule) {
        rules.add(rule);
        log.debug("Added ACL rule: {} {} on {}/{} for subject '{}' in namespace '{}'",
                rule.effect(), rule.verbs(), rule.resource(),
                rule.resourceNames(), rule.subject(), rule.namespace());
    }

    /**
     * Removes all rules for a given subject.
     */
    public void removeRulesForSubject(String subject) {
        // Exact match on the stored subject string; glob subjects are not expanded here, and a
        // null subject removes nothing.
        rules.removeIf(r -> r.subject().equals(subject));
    }

    /**
     * Returns the list of all configured rules.
     */
    public List<AclRule> getRules() {
        // Read-only view over the live list, so later addRule calls show through.
        return Collections.unmodifiableList(rules);
    }

    /**
     * Sets the default policy when no rules match.
     * Defaults to deny (false).
     */
    public void setDefaultAllow(boolean defaultAllow) {
        this.defaultAllow = defaultAllow;
    }

    /**
     * Evaluates a request against the ACL rules.
     *
     * @param subjects     the client's subjects (client ID + role entries)
     * @param namespace    the target namespace
     * @param resource     the target resource type
     * @param resourceName the specific resource name (may be null)
     * @param verb         the operation being performed
     * @return the ACL decision
     */
    public AclDecision evaluate(List<String> subjects, String namespace,
                                 AclResource resource, String resourceName,
                                 AclVerb verb) {
        if (rules.isEmpty()) {
            return defaultAllow
                    ? AclDecision.defaultAllow()
                    : AclDecision.defaultDeny("No ACL rules configured");
        }

        // Sort by priority descending
        var sorted = rules.stream()
                .sorted(Comparator.comparingInt(AclRule::priority).reversed())
                .toList();

        // Collect all matching denies and allows
        List<AclRule> matchingAllows = new ArrayList<>();
        List<AclRule> matchingDenies = new ArrayList<>();

        // Rules are visited in the sorted order; Stream.sorted is stable, so equal priorities keep
        // insertion order. Priority only decides which rule is reported, since any matching deny
        // still beats every allow.
        for (var rule : sorted) {
            for (var subject : subjects) {
                // A rule is added once per matching subject, so the lists may hold duplicates;
                // only the first entry is used.
                if (rule.matches(subject, namespace, resource, resourceName, verb)) {
                    if (rule.effect() == AclRule.Effect.DENY) {
                        matchingDenies.add(rule);
                        continue;
                    }
                    matchingAllows.add(rule);
                }
            }
        }

        // Any matching deny wins over all allows
        if (!matchingDenies.isEmpty()) {
            // The first deny in priority order is the one reported and returned.
            AclRule denyMatch = matchingDenies.get(0);
            var reason = "Denied by ACL rule: subject='%s', namespace='%s', resource=%s, verbs=%s"
                    .formatted(denyMatch.subject(), denyMatch.namespace(), denyMatch.resource(),
                            denyMatch.verbs());
            log.debug("ACL DENY: {} {} on {}/{} in namespace '{}' — {}",
                    subjects, verb, resource, resourceName, namespace, reason);
            return AclDecision.deny(reason, denyMatch);
        }

        // Reached only when no deny matched.
        if (!matchingAllows.isEmpty()) {
            AclRule allowMatch = matchingAllows.get(0);
            log.debug("ACL ALLOW: {} {} on {}/{} in namespace '{}' via rule for '{}'",
                    subjects, verb, resource, resourceName, namespace, allowMatch.subject());
            return AclDecision.allow("Allowed by ACL rule for " + allowMatch.subject(), allowMatch);
        }

        // No matching rule — default policy
        if (defaultAllow) {
            return AclDecision.defaultAllow();
        }

        // An empty subject list matches no rule and ends up here, or at default allow.
        return AclDecision.defaultDeny(
                "No matching ACL rule for %s %s on %s/%s in namespace '%s'"
                        .formatted(subjects, verb, resource, resourceName, namespace));
    }

    /**
     * Convenience method that builds subjects from client ID and roles.
     */
    public AclDecision evaluate(String clientId, List<String> roles,
                                 String namespace, AclResource resource,
                                 String resourceName, AclVerb verb) {
        // Builds the same subject form as TopicAclPolicy: "client:" plus the ID, and roles
        // prefixed once, e.g. "admin" and "role:admin" both become "role:admin". A null client ID
        // or role list is skipped.
        List<String> subjects = new ArrayList<>();
        if (clientId != null) {
            subjects.add("client:" + clientId);
        }
        if (roles != null) {
            for (var role : roles) {
                subjects.add(role.startsWith("role:") ? role : "role:" + role);
            }
        }
        return evaluate(subjects, namespace, resource, resourceName, verb);
    }

    /**
     * Returns the total number of configured rules.
     */
    public int ruleCount() {
        return rules.size();
    }
}
