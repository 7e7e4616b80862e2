package com.cydato.pulse.pvcs;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast-path guardian validation.
 *
 * <p>Runs the built-in guardians (schema, policy, rate) from
 * {@link SystemPvscBootstrap} against a context passport, NOT the dynamic
 * ones from the ring.
 *
 * <p>All three checks always run; the first one that rejects is reported.
 */
public final class FirewallGuard {

    private static final Logger log = LoggerFactory.getLogger(FirewallGuard.class);

    /**
     * Result of the firewall check.
     *
     * @param passed        true if ALL guardians accept
     * @param rejectedBy    name of the guardian that rejected first (null if passed)
     * @param reason        reason for rejection (null if passed)
     * @param checkResults  results of all built-in checks
     * @param durationNanos total time in the firewall guard
     */
    public record FirewallResult(
            boolean passed,
            String rejectedBy,
            String reason,
            List<GuardianCheckResult> checkResults,
            long durationNanos
    ) {
        public static FirewallResult pass(List<GuardianCheckResult> checks, long elapsed) {
            return new FirewallResult(true, null, null, checks, elapsed);
        }

        public static FirewallResult reject(String by, String reason, List<GuardianCheckResult> checks, long elapsed) {
            return new FirewallResult(false, by, reason, checks, elapsed);
        }
    }

    /**
     * Result of an individual built-in check.
     */
    public record GuardianCheckResult(
            String guardianId,
            boolean passed,
            String reason
    ) {}

    /**
     * Executes the firewall guard on a context passport.
     *
     * <p>Order of checks:
     * <ol>
     *   <li>schema</li>
     *   <li>policy</li>
     *   <li>rate</li>
     * </ol>
     *
     * @param passport the context passport to validate
     * @return result of the check (passed/rejected with details)
     */
    public FirewallResult check(ContextPassport passport) {
        // A null passport is rejected before timing starts, so the result has an empty check list,
        // a duration of 0, and "firewall" as the rejecting name.
        if (passport == null) {
            return FirewallResult.reject("firewall", "Null passport", List.of(), 0);
        }

        long startNanos = System.nanoTime();
        // Capacity 3 matches the three built-in checks, and results keep their run order: schema,
        // policy, rate.
        var results = new ArrayList<GuardianCheckResult>(3);
        String rejectedBy = null;
        String reason = null;

        // 1. Schema validation
        var schemaVote = SystemPvscBootstrap.validateSchema(passport);
        results.add(new GuardianCheckResult("guardian-schema", schemaVote.accept(), schemaVote.reason()));
        // The rejectedBy == null test keeps only the first rejection. Later checks still run and
        // are recorded in results, but they never overwrite the reported guardian or reason.
        if (!schemaVote.accept() && rejectedBy == null) {
            rejectedBy = "guardian-schema";
            reason = schemaVote.reason();
        }

        // 2. Policy validation
        var policyVote = SystemPvscBootstrap.validatePolicy(passport);
        results.add(new GuardianCheckResult("guardian-policy", policyVote.accept(), policyVote.reason()));
        if (!policyVote.accept() && rejectedBy == null) {
            rejectedBy = "guardian-policy";
            reason = policyVote.reason();
        }

        // 3. Rate validation
        var rateVote = SystemPvscBootstrap.validateRate(passport);
        results.add(new GuardianCheckResult("guardian-rate", rateVote.accept(), rateVote.reason()));
        if (!rateVote.accept() && rejectedBy == null) {
            rejectedBy = "guardian-rate";
            reason = rateVote.reason();
        }

        // Elapsed covers all three checks. System.nanoTime is only meaningful as a difference, so
        // only this delta is reported.
        long elapsed = System.nanoTime() - startNanos;

        // Any single rejection makes the whole result rejected, even though all three check
        // results are returned.
        if (rejectedBy != null) {
            log.debug("Firewall REJECTED event on topic={} by={} reason={}",
                    passport.topic(), rejectedBy, reason);
            return FirewallResult.reject(rejectedBy, reason, results, elapsed);
        }

        log.debug("Firewall PASSED event on topic={} in {}ns", passport.topic(), elapsed);
        return FirewallResult.pass(results, elapsed);
    }
}
