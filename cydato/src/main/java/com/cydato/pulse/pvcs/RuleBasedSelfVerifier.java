package com.cydato.pulse.pvcs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule-based self-verifier implementation for {@link SelfVerifier}.
 *
 * <p>Runs the common checks and then these checks adapted for rule-based
 * (static analysis) execution:</p>
 *
 * <ol>
 *   <li><b>Rule coverage</b>: verifies that a rule actually matched
 *       (the reasoning provides evidence of rule application)</li>
 *   <li><b>Dominant rule detection</b>: warns if a single rule fires
 *       more than the threshold share of the time (may indicate overly broad rules)</li>
 *   <li><b>Determinism</b>: checks that the same inputs produce the
 *       same output (no non-deterministic side effects)</li>
 * </ol>
 *
 * <p>The determinism cache is bounded to the 1000 most recently used
 * input hashes.</p>
 *
 * @see SelfVerifier
 */
public final class RuleBasedSelfVerifier implements SelfVerifier {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedSelfVerifier.class);

    private final CommonSelfVerifier common;

    // Determinism tracker: input hash → last output hash
    private final Map<String, String> determinismCache = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Access-ordered (third constructor argument true), so the 1001st distinct input
            // evicts the least recently read or written entry.
            return size() > 1000; // LRU cache of 1000 entries
        }
    };

    // Dominant rule tracker
    private final ConcurrentHashMap<String, AtomicLong> ruleFirings =
            new ConcurrentHashMap<>();
    private final AtomicLong totalFirings = new AtomicLong(0);

    /**
     * Creates a rule-based self-verifier with the given common checker.
     *
     * @param common the common self-verifier for shared check logic
     */
    public RuleBasedSelfVerifier(CommonSelfVerifier common) {
        this.common = common;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Performs these post-execution checks:</p>
     * <ol>
     *   <li>Common checks</li>
     *   <li>Rule coverage — did a rule match?</li>
     *   <li>Dominant rule — is one rule firing too often?</li>
     *   <li>Determinism — same input → same output?</li>
     * </ol>
     */
    @Override
    public SelfVerifyResult verify(ContextPassport passport,
                                    PvscExecutor.ExecutionResult decision,
                                    DecisionGuardConfig config) {
        long startNanos = System.nanoTime();
        List<SelfVerifyResult.CheckResult> checks = new ArrayList<>();

        // Run common checks first
        checks.addAll(common.runCommonChecks(passport, decision, config));

        byte[] output = decision.outputPayload();
        String reasoning = decision.reasoning();

        // ── Check 1: Rule coverage ────────────────────────────────────
        checks.add(checkRuleCoverage(reasoning, config));

        // ── Check 2: Dominant rule detection ──────────────────────────
        checks.add(checkDominantRule(reasoning, config));

        // ── Check 3: Determinism ──────────────────────────────────────
        checks.add(checkDeterminism(passport, output, config));

        // The duration includes the common checks run first.
        long durationNanos = System.nanoTime() - startNanos;
        return SelfVerifyResult.withFailures(checks, AgentType.RULE_BASED, durationNanos);
    }

    // ── Private check methods ─────────────────────────────────────

    /**
     * Verifies that a rule actually matched (produced reasoning).
     */
    private SelfVerifyResult.CheckResult checkRuleCoverage(String reasoning,
                                                             DecisionGuardConfig config) {
        if (!config.alertNoRuleMatch()) {
            return SelfVerifyResult.CheckResult.pass("rule_coverage", "Check disabled");
        }

        // If reasoning is null, blank, or very short, no rule matched
        if (reasoning == null || reasoning.isBlank()) {
            return SelfVerifyResult.CheckResult.fail("rule_coverage",
                    "No reasoning provided — cannot determine if a rule matched");
        }

        // A single non-blank character fails; two characters are enough to pass.
        if (reasoning.trim().length() < 2) {
            return SelfVerifyResult.CheckResult.fail("rule_coverage",
                    "Reasoning too short — likely no rule matched");
        }

        return SelfVerifyResult.CheckResult.pass("rule_coverage", "Rule produced reasoning");
    }

    /**
     * Tracks rule firings and warns if one rule dominates.
     */
    private SelfVerifyResult.CheckResult checkDominantRule(String reasoning,
                                                            DecisionGuardConfig config) {
        // Blank reasoning is not counted, so it does not dilute the dominance rate.
        if (reasoning == null || reasoning.isBlank()) {
            return SelfVerifyResult.CheckResult.pass("dominant_rule", "No reasoning to track");
        }

        // Extract rule name/key from reasoning (up to 50 chars or the first line)
        String ruleKey = extractRuleKey(reasoning);
        ruleFirings.computeIfAbsent(ruleKey, k -> new AtomicLong(0)).incrementAndGet();
        long total = totalFirings.incrementAndGet();

        // The first 19 firings always pass; the rate is evaluated from the 20th firing on.
        if (total < 20) {
            // Not enough data for meaningful analysis
            return SelfVerifyResult.CheckResult.pass("dominant_rule",
                    "Not enough data (" + total + " firings)");
        }

        // Find the most frequent rule
        long maxFirings = 0;
        // Only a strictly larger count replaces the current leader, so ties go to whichever key
        // the ConcurrentHashMap iterates first.
        String dominantKey = "";
        for (Map.Entry<String, AtomicLong> entry : ruleFirings.entrySet()) {
            long count = entry.getValue().get();
            if (count > maxFirings) {
                maxFirings = count;
                dominantKey = entry.getKey();
            }
        }

        // Example: 12 of 20 firings gives 0.6, which warns against a threshold of 0.5. A rate
        // exactly equal to the threshold passes.
        double dominantRate = (double) maxFirings / total;
        if (dominantRate > config.dominantRuleThreshold()) {
            return SelfVerifyResult.CheckResult.warn("dominant_rule",
                    String.format("Rule '%s' fires %.0f%% of the time (threshold=%.0f%%)",
                            dominantKey, dominantRate * 100, config.dominantRuleThreshold() * 100));
        }

        return SelfVerifyResult.CheckResult.pass("dominant_rule",
                String.format("Most frequent rule '%s' at %.0f%%", dominantKey, dominantRate * 100));
    }

    /**
     * Checks determinism: the same input hash should produce the same output hash.
     */
    private SelfVerifyResult.CheckResult checkDeterminism(ContextPassport passport,
                                                           byte[] output,
                                                           DecisionGuardConfig config) {
        if (!config.verifyDeterminism()) {
            return SelfVerifyResult.CheckResult.pass("determinism", "Check disabled");
        }

        String inputHash = passport.messageHash();
        // A null output is given the marker "empty", so absent outputs compare equal to each
        // other.
        String outputHash = output != null
                ? ContextPassport.sha256(new String(output, StandardCharsets.UTF_8))
                : "empty";

        // get must also hold the lock: in access-order mode it reorders entries, which mutates the
        // map.
        synchronized (determinismCache) {
            String previousOutput = determinismCache.get(inputHash);
            // The first output seen for an input is recorded and passes. On a mismatch the stored
            // hash is kept, so later runs are still compared with that first output.
            if (previousOutput != null && !previousOutput.equals(outputHash)) {
                return SelfVerifyResult.CheckResult.fail("determinism",
                        "Same input produced different output (inputHash=" +
                                inputHash.substring(0, 8) + "...)");
            }
            determinismCache.put(inputHash, outputHash);
        }

        return SelfVerifyResult.CheckResult.pass("determinism", "Output consistent with previous");
    }

    // ── Helpers ──────────────────────────────────────────────────

    private static String extractRuleKey(String reasoning) {
        String trimmed = reasoning.trim();
        // The key is the first line, capped at 50 characters and lower-cased. For example, "Rule A
        // matched\nmore" and "RULE A MATCHED" share the key "rule a matched".
        int endIdx = Math.min(50, trimmed.length());
        // Try to break at a newline
        int newlineIdx = trimmed.indexOf('\n');
        // After trim a non-blank text cannot start with a newline, so newlineIdx > 0 only excludes
        // the not-found case.
        if (newlineIdx > 0 && newlineIdx < endIdx) {
            endIdx = newlineIdx;
        }
        return trimmed.substring(0, endIdx).toLowerCase().trim();
    }

    /**
     * Resets all internal tracking state.
     */
    public void reset() {
        synchronized (determinismCache) {
            determinismCache.clear();
        }
        ruleFirings.clear();
        totalFirings.set(0);
        common.reset();
    }
}
