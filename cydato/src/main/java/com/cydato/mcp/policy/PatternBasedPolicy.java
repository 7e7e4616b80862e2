package com.cydato.mcp.policy;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A glob-pattern-based access policy that matches graph IDs and tool names
 * using {@code *} wildcards.
 *
 * <p>Rules are evaluated in order; the first rule whose graph pattern and
 * a denied or allowed tool pattern match decides. If no rule decides, the
 * default behavior is DENY. This implements an ordered rule-list
 * semantics where specificity is determined by position, not by pattern match
 * length.</p>
 *
 * <h3>Example</h3>
 * <pre>{@code
 * List<PolicyRule> rules = List.of(
 *     new PolicyRule("graph-a", List.of("streamflow.*"), List.of(), List.of()),
 *     new PolicyRule("*", List.of("streamflow.health"), List.of(), List.of("dev", "staging")),
 *     new PolicyRule("admin-*", List.of("*"), List.of("streamflow.config.*"), List.of())
 * );
 * PatternBasedPolicy policy = new PatternBasedPolicy(rules);
 * }</pre>
 */
public class PatternBasedPolicy implements AccessPolicy {

    private static final Logger log = LoggerFactory.getLogger(PatternBasedPolicy.class);

    private final List<PolicyRule> rules;

    /**
     * Create a policy from an ordered list of rules.
     *
     * @param rules the policy rules to evaluate in order (must not be null)
     */
    public PatternBasedPolicy(List<PolicyRule> rules) {
        this.rules = List.copyOf(rules);
    }

    @Override
    public PolicyDecision evaluate(AccessRequest request) {
        log.debug("Evaluating policy for graph='{}', tool='{}', env='{}'",
                request.graphId(), request.toolName(), request.environment());

        for (PolicyRule rule : rules) {
            // Check graph pattern
            if (!matchesGlob(rule.graphPattern(), request.graphId())) {
                continue;
            }

            log.trace("Rule with graphPattern='{}' matches graphId='{}'", rule.graphPattern(), request.graphId());

            // Check environment allow-list (if configured)
            if (rule.environments() != null && !rule.environments().isEmpty()) {
                if (!rule.environments().contains(request.environment())) {
                    log.debug("Rule graphPattern='{}' does not apply to environment '{}'",
                            rule.graphPattern(), request.environment());
                    continue;
                }
            }

            // Check denied tools first (deny takes precedence within a rule)
            if (rule.deniedToolPatterns() != null) {
                for (String deniedPattern : rule.deniedToolPatterns()) {
                    if (matchesGlob(deniedPattern, request.toolName())) {
                        String reason = String.format(
                                "Tool '%s' is denied by pattern '%s' for graph '%s'",
                                request.toolName(), deniedPattern, request.graphId());
                        log.info("DENY: {}", reason);
                        return PolicyDecision.deny(reason);
                    }
                }
            }

            // Check allowed tools
            if (rule.allowedToolPatterns() != null) {
                for (String allowedPattern : rule.allowedToolPatterns()) {
                    if (matchesGlob(allowedPattern, request.toolName())) {
                        log.info("ALLOW: tool='{}' matched pattern='{}' for graph='{}'",
                                request.toolName(), allowedPattern, request.graphId());
                        return PolicyDecision.allow();
                    }
                }
            }
        }

        // Default deny
        String reason = String.format("No matching rule found for graph='%s', tool='%s', env='%s'",
                request.graphId(), request.toolName(), request.environment());
        log.info("DENY (default): {}", reason);
        return PolicyDecision.deny(reason);
    }

    /**
     * Simple glob matching supporting {@code *} as a wildcard for any character sequence.
     * Converts the glob pattern to a regex and uses {@link Pattern#matches(String, CharSequence)}.
     */
    static boolean matchesGlob(String pattern, String input) {
        String regex = globToRegex(pattern);
        return Pattern.matches(regex, input);
    }

    /**
     * Convert a glob pattern to a Java regex string.
     * {@code *} becomes {@code .*}, all other regex-special characters are escaped.
     */
    static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> regex.append(".*");
                case '.', '(', ')', '[', ']', '{', '}', '+', '?', '^', '$', '|', '\\' ->
                    regex.append('\\').append(c);
                default -> regex.append(c);
            }
        }
        return regex.toString();
    }

    /**
     * A single policy rule matching a graph ID pattern to tool access patterns.
     *
     * @param graphPattern       glob pattern to match graph IDs (e.g. {@code "graph-*"})
     * @param allowedToolPatterns glob patterns for allowed tool names
     * @param deniedToolPatterns  glob patterns for denied tool names (checked before allowed)
     * @param environments        if non-empty, this rule only applies to requests
     *                            in one of these environments
     */
    public record PolicyRule(
            String graphPattern,
            List<String> allowedToolPatterns,
            List<String> deniedToolPatterns,
            List<String> environments
    ) {}
}
