package com.cydato.pulse.pvcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graceful degradation policy for PVSC consensus.
 *
 * <p>When guardians time out during consensus, the degradation rules
 * decide whether to commit with a DEGRADED flag or escalate.
 *
 * <h3>Default rule chain</h3>
 * <ol>
 *   <li>If exactly 1 guardian times out AND all received votes are ACCEPT →
 *       commit as DEGRADED (flag: DEGRADED_MISSING_COMPLIANCE)</li>
 *   <li>If exactly 1 guardian times out AND at least 1 REJECT received →
 *       escalate</li>
 *   <li>If ≥ 2 guardians time out → escalate with URGENT priority</li>
 * </ol>
 */
public final class DegradationPolicy {

    private static final Logger log = LoggerFactory.getLogger(DegradationPolicy.class);

    /**
     * Possible degradation actions.
     */
    public enum Action {
        /** Commit with DEGRADED flag. */
        COMMIT_DEGRADED,

        /** Escalate. */
        ESCALATE,

        /** Escalate with URGENT priority. */
        ESCALATE_URGENT
    }

    /**
     * A single degradation rule in the policy chain.
     *
     * @param condition the rule condition string
     * @param action    the action when the rule matches
     * @param flag      the DEGRADED flag to set (for COMMIT_DEGRADED actions)
     */
    public record Rule(String condition, Action action, String flag) {
        /**
         * Check if this rule matches the given consensus state.
         *
         * @param timeoutCount  number of guardians that timed out
         * @param acceptCount   number of ACCEPT votes
         * @param rejectCount   number of REJECT votes
         * @return true if this rule's condition is satisfied
         */
        public boolean matches(int timeoutCount, int acceptCount, int rejectCount) {
            switch (condition) {
                case "timeout_count == 1 AND all_received == APPROVE":
                    return timeoutCount == 1 && rejectCount == 0 && acceptCount > 0;
                case "timeout_count == 1 AND any_received == REJECT":
                    return timeoutCount == 1 && rejectCount > 0;
                case "timeout_count >= 2":
                    return timeoutCount >= 2;
                default:
                    // Support arbitrary timeout_count >= N
                    if (condition.startsWith("timeout_count >= ")) {
                        int threshold = Integer.parseInt(
                                condition.substring("timeout_count >= ".length()).trim());
                        return timeoutCount >= threshold;
                    }
                    // Support "timeout_count == N" exact
                    if (condition.startsWith("timeout_count == ")) {
                        String rest = condition.substring("timeout_count == ".length()).trim();
                        if (rest.contains("AND")) {
                            String[] parts = rest.split("AND", 2);
                            int tc = Integer.parseInt(parts[0].trim());
                            if (timeoutCount != tc) return false;
                            String extra = parts[1].trim();
                            if ("all_received == APPROVE".equals(extra)) {
                                return rejectCount == 0 && acceptCount > 0;
                            }
                            if ("any_received == REJECT".equals(extra)) {
                                return rejectCount > 0;
                            }
                            return false;
                        }
                        return timeoutCount == Integer.parseInt(rest);
                    }
                    return false;
            }
        }
    }

    /**
     * The result of evaluating degradation rules.
     *
     * @param action the action to take
     * @param flag   the DEGRADED flag of the matched rule
     * @param rule   the rule that matched (for audit logging)
     */
    public record Evaluation(Action action, String flag, Rule rule) {
        /**
         * Check if this evaluation result is a degraded commit.
         */
        public boolean isDegraded() {
            return action == Action.COMMIT_DEGRADED;
        }

        /**
         * Check if this evaluation triggers an escalation.
         */
        public boolean isEscalation() {
            return action == Action.ESCALATE || action == Action.ESCALATE_URGENT;
        }

        /**
         * Check if this evaluation triggers an urgent escalation.
         */
        public boolean isUrgent() {
            return action == Action.ESCALATE_URGENT;
        }
    }

    private final List<Rule> rules;

    /**
     * Create a degradation policy with a custom rule chain.
     *
     * @param rules ordered list of rules to evaluate
     */
    public DegradationPolicy(List<Rule> rules) {
        this.rules = List.copyOf(rules);
    }

    /**
     * Create a degradation policy from a PvscConfig.
     */
    public static DegradationPolicy fromConfig(PvscConfig config) {
        List<Rule> rules = new ArrayList<>();
        for (PvscConfig.DegradationRule configRule : config.degradationRules()) {
            Action action = parseAction(configRule.action());
            String flag = configRule.flag();
            rules.add(new Rule(configRule.condition(), action, flag));
        }
        if (rules.isEmpty()) {
            // Default rules
            rules = defaultRules();
        }
        return new DegradationPolicy(rules);
    }

    /**
     * Create a degradation policy with default rules.
     */
    public static DegradationPolicy defaults() {
        return new DegradationPolicy(defaultRules());
    }

    /**
     * Evaluate the degradation policy against the current consensus state.
     * Returns the first matching rule's action.
     *
     * @param timeoutCount number of guardians that timed out
     * @param acceptCount  number of ACCEPT votes received
     * @param rejectCount  number of REJECT votes received
     * @return the evaluation result, or empty if no rule matches
     */
    public Optional<Evaluation> evaluate(int timeoutCount, int acceptCount, int rejectCount) {
        for (Rule rule : rules) {
            if (rule.matches(timeoutCount, acceptCount, rejectCount)) {
                log.debug("Degradation rule matched: '{}' → {} (flag={})",
                        rule.condition(), rule.action(), rule.flag());
                return Optional.of(new Evaluation(rule.action(), rule.flag(), rule));
            }
        }
        return Optional.empty();
    }

    /**
     * Get all configured rules.
     */
    public List<Rule> getRules() {
        return rules;
    }

    // ── Default rules ──────────────────────────────────────────────

    private static List<Rule> defaultRules() {
        return List.of(
                // Rule 1: Single timeout, all APPROVE → degraded
                new Rule(
                        "timeout_count == 1 AND all_received == APPROVE",
                        Action.COMMIT_DEGRADED,
                        "DEGRADED_MISSING_COMPLIANCE"
                ),
                // Rule 2: Single timeout, any REJECT → escalate
                new Rule(
                        "timeout_count == 1 AND any_received == REJECT",
                        Action.ESCALATE,
                        null
                ),
                // Rule 3: ≥ 2 timeouts → URGENT escalation
                new Rule(
                        "timeout_count >= 2",
                        Action.ESCALATE_URGENT,
                        null
                )
        );
    }

    private static Action parseAction(String str) {
        if (str == null) return Action.ESCALATE;
        return switch (str.toUpperCase().trim()) {
            case "COMMIT_DEGRADED" -> Action.COMMIT_DEGRADED;
            case "ESCALATE" -> Action.ESCALATE;
            case "ESCALATE_URGENT" -> Action.ESCALATE_URGENT;
            default -> Action.ESCALATE;
        };
    }
}
