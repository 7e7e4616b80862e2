/*
 * Records the outcome of named checks run for an agent type, with elapsed nanoseconds. Checks are
 * built as pass, warn or fail; warn and fail both count as not passed, but only fail requests
 * escalation. summary reports either the check count or the names of non-passing checks.
 */
package com.cydato.pulse.pvcs;

import java.util.List;

public record SelfVerifyResult(
        boolean passed,
        List<CheckResult> checks,
        AgentType agentType,
        long durationNanos) {

    public record CheckResult(String name, boolean passed, String detail, boolean escalate) {
        public static CheckResult pass(String name, String detail) {
            return new CheckResult(name, true, detail, false);
        }

        public static CheckResult fail(String name, String detail) {
            return new CheckResult(name, false, detail, true);
        }

        /**
         * A warning still appears in failedChecks and summary but never triggers
         * requiresEscalation.
         */
        public static CheckResult warn(String name, String detail) {
            return new CheckResult(name, false, detail, false);
        }
    }

    public boolean requiresEscalation() {
        return checks.stream().anyMatch(c -> !c.passed() && c.escalate());
    }

    public List<CheckResult> failedChecks() {
        return checks.stream().filter(c -> !c.passed()).toList();
    }

    public String summary() {
        if (passed) {
            return "SELF_VERIFIED: all " + checks.size() + " checks passed";
        }
        var failed = failedChecks();
        var names = failed.stream().map(CheckResult::name).toList();
        return "SELF_VERIFY_FAILED: " + String.join(", ", names);
    }

    /**
     * Sets passed to true without inspecting checks, so the caller decides.
     */
    public static SelfVerifyResult allPassed(List<CheckResult> checks, AgentType type, long nanos) {
        return new SelfVerifyResult(true, checks, type, nanos);
    }

    public static SelfVerifyResult withFailures(List<CheckResult> checks, AgentType type, long nanos) {
        // One warning makes passed false; an empty list gives true.
        boolean allPassed = checks.stream().allMatch(CheckResult::passed);
        return new SelfVerifyResult(allPassed, checks, type, nanos);
    }
}
