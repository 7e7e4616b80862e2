/*
 * Runs a fixed set of behavioral checks on an executor's output: size, repetition, approval-rate
 * shift and configured output rules. verify and runCommonChecks run the same checks in the same
 * order. Each then records the output's hash and size into rolling history, so every check
 * compares the current output against earlier decisions only. verify also times the run and wraps
 * the results in a SelfVerifyResult. The divergence check reads outcomes that callers must feed
 * separately through recordOutcome.
 */
package com.cydato.pulse.pvcs;

import com.cydato.pulse.pvcs.PvscExecutor.ExecutionResult;
import com.cydato.pulse.pvcs.SelfVerifyResult.CheckResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common self-verification for bootstrap levels 1 and 2.
 * Runs all "common checks" (output size, monotony, divergence, output rules)
 * uniformly — no domain-specific logic.
 */
public final class CommonSelfVerifier implements SelfVerifier {

    private static final Logger log = LoggerFactory.getLogger(CommonSelfVerifier.class);

    // Monotony tracking (rolling window of recent outputs)
    private final ConcurrentLinkedDeque<String> recentOutputHashes = new ConcurrentLinkedDeque<>();
    /**
     * Caps both rolling deques at the most recent 200 entries.
     */
    private static final int MAX_HISTORY = 200;

    // Divergence tracking (rolling window of outcomes)
    private final ConcurrentLinkedDeque<Boolean> recentOutcomes = new ConcurrentLinkedDeque<>();

    // Output size baseline (rolling average)
    private volatile double avgOutputBytes = -1.0;

    // Total decisions processed
    private final AtomicLong totalDecisions = new AtomicLong(0);

    @Override
    public SelfVerifyResult verify(ContextPassport passport, ExecutionResult decision, DecisionGuardConfig config) {
        long startNanos = System.nanoTime();
        var checks = new ArrayList<CheckResult>();

        byte[] output = decision.outputPayload();
        String outputStr = output != null ? new String(output, StandardCharsets.UTF_8) : "";
        // A null output is hashed as the empty string, so null and zero-length outputs count as
        // the same output for the monotony check.
        String outputHash = ContextPassport.sha256(outputStr);

        // Check 1: Output size (also zero-output guard)
        CheckResult sizeCheck = checkOutputSize(output, config);
        checks.add(sizeCheck);

        // Check 2: Monotony
        CheckResult monotonyCheck = checkMonotony(outputHash, config);
        checks.add(monotonyCheck);

        // Check 3: Divergence
        CheckResult divergenceCheck = checkDivergence(config);
        checks.add(divergenceCheck);

        // Check 4: Output rules
        List<CheckResult> ruleResults = checkOutputRules(output, passport.topic(), config);
        checks.addAll(ruleResults);

        // Record output for future checks
        recordOutput(outputHash, output != null ? output.length : 0);

        long durationNanos = System.nanoTime() - startNanos;
        // The measured duration includes recording the output into history, not just the checks.
        return SelfVerifyResult.withFailures(checks, null, durationNanos);
    }

    /**
     * Runs only the common (level 1/2) checks: output size, monotony, divergence, output rules.
     */
    public List<CheckResult> runCommonChecks(ContextPassport passport, ExecutionResult decision, DecisionGuardConfig config) {
        var checks = new ArrayList<CheckResult>();

        byte[] output = decision.outputPayload();
        String outputStr = output != null ? new String(output, StandardCharsets.UTF_8) : "";
        String outputHash = ContextPassport.sha256(outputStr);

        checks.add(checkOutputSize(output, config));
        checks.add(checkMonotony(outputHash, config));
        checks.add(checkDivergence(config));
        checks.addAll(checkOutputRules(output, passport.topic(), config));

        // Record output for future checks
        recordOutput(outputHash, output != null ? output.length : 0);

        return checks;
    }

    private CheckResult checkOutputSize(byte[] output, DecisionGuardConfig config) {
        // Null or undersized output fails before the ratio test, so later lines can use
        // output.length safely. Example: with min=10, a 4-byte output fails.
        if (output == null || output.length < config.minOutputBytes()) {
            return CheckResult.fail("output_size",
                    "Output too small: " + (output == null ? 0 : output.length)
                            + " bytes (min=" + config.minOutputBytes() + ")");
        }

        // avgOutputBytes stays at -1 until a first output is recorded, so the first decision skips
        // this test. A zero average, left by only empty outputs, also skips it and avoids dividing
        // by zero. Example: average 100 and output 500 give a ratio of 5.0, which fails if the
        // alert ratio is 3.
        if (avgOutputBytes > 0) {
            double ratio = output.length / avgOutputBytes;
            if (ratio > config.outputSizeRatioAlert()) {
                return CheckResult.fail("output_size",
                        String.format("Output abnormally large: %d bytes (%.1fx average of %.0f)",
                                output.length, ratio, avgOutputBytes));
            }
        }

        return CheckResult.pass("output_size",
                "Output size OK: " + output.length + " bytes");
    }

    private CheckResult checkMonotony(String outputHash, DecisionGuardConfig config) {
        int maxConsecutive = config.maxConsecutiveSameOutcome();
        // A maximum of zero or below turns the check off.
        if (maxConsecutive <= 0) {
            return CheckResult.pass("monotony", "Check disabled");
        }

        // Count consecutive same hashes from the end
        int consecutive = 0;
        // Walks from the newest hash backwards and stops at the first differing one.
        var iterator = recentOutputHashes.descendingIterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(outputHash)) {
                consecutive++;
            } else {
                break;
            }
        }
        // Example: history ends A, A and the current hash is A, giving 3. With a max of 3 this
        // fails, because the comparison is >=.
        consecutive++; // Count current

        if (consecutive >= maxConsecutive) {
            return CheckResult.fail("monotony",
                    "Same output " + consecutive + " times consecutively (max=" + maxConsecutive + ")");
        }

        return CheckResult.pass("monotony",
                "Consecutive same: " + consecutive + "/" + maxConsecutive);
    }

    private CheckResult checkDivergence(DecisionGuardConfig config) {
        int window = config.divergenceWindow();
        double threshold = config.divergenceThreshold();

        // Once at least window outcomes exist, the split below uses every stored outcome (up to
        // 200), not just the last window of them.
        if (recentOutcomes.size() < window) {
            return CheckResult.pass("divergence", "Not enough data ("
                    + recentOutcomes.size() + "/" + window + ")");
        }

        // Compute first-half vs second-half approval rates
        var outcomes = new ArrayList<>(recentOutcomes);
        // Example: 10 outcomes give half=5. Four accepts in the first half (0.8) and one in the
        // second (0.2) make a shift of 0.6, which warns at a threshold of 0.3. With an odd count
        // such as 7, the first half gets 3 and the second gets 4.
        int half = outcomes.size() / 2;
        long firstHalfAccepts = outcomes.subList(0, half).stream().filter(b -> b).count();
        long secondHalfAccepts = outcomes.subList(half, outcomes.size()).stream().filter(b -> b).count();

        double firstRate = (double) firstHalfAccepts / half;
        double secondRate = (double) secondHalfAccepts / (outcomes.size() - half);
        double shift = Math.abs(firstRate - secondRate);

        // A rate shift only warns; it never fails the decision.
        if (shift > threshold) {
            return CheckResult.warn("divergence",
                    String.format("Approval rate shifted %.0f%% \u2192 %.0f%% (shift=%.2f, threshold=%.2f)",
                            firstRate * 100, secondRate * 100, shift, threshold));
        }

        return CheckResult.pass("divergence",
                String.format("Approval rate stable: %.0f%% \u2192 %.0f%% (shift=%.2f)",
                        firstRate * 100, secondRate * 100, shift));
    }

    private List<CheckResult> checkOutputRules(byte[] output, String topic, DecisionGuardConfig config) {
        var results = new ArrayList<CheckResult>();
        // Empty or null output produces no rule results at all, since the size check already
        // covers it.
        if (output == null || output.length == 0) return results;

        for (OutputRule rule : config.outputRules()) {
            if (!rule.matchesTopic(topic)) continue;

            // Rules that don't match the topic are skipped. A triggered rule fails when it is an
            // escalation and warns otherwise, with a default message if none is set.
            if (rule.evaluate(output)) {
                if (rule.isEscalation()) {
                    results.add(CheckResult.fail("output_rule:" + rule.name(),
                            rule.message() != null ? rule.message() : "Rule triggered: " + rule.name()));
                } else {
                    results.add(CheckResult.warn("output_rule:" + rule.name(),
                            rule.message() != null ? rule.message() : "Rule warning: " + rule.name()));
                }
            }
        }
        return results;
    }

    private void recordOutput(String outputHash, int outputBytes) {
        recentOutputHashes.addLast(outputHash);
        // Trims the oldest entries so the deque stays at MAX_HISTORY.
        while (recentOutputHashes.size() > MAX_HISTORY) {
            recentOutputHashes.pollFirst();
        }
        totalDecisions.incrementAndGet();

        // Rolling average for output size
        synchronized (this) {
            // Exponential moving average with weight 0.1; the first output sets the baseline.
            // Example: average 100 and a new 200-byte output give 110. The lock covers the
            // read-modify-write, which volatile alone does not make atomic.
            if (avgOutputBytes < 0) {
                avgOutputBytes = outputBytes;
            } else {
                avgOutputBytes = 0.9 * avgOutputBytes + 0.1 * outputBytes;
            }
        }
    }

    /**
     * Records whether a decision was accepted or rejected (for divergence detection).
     */
    public void recordOutcome(boolean accepted) {
        // This is the only source of divergence data; verify and runCommonChecks do not record
        // outcomes themselves.
        recentOutcomes.addLast(accepted);
        while (recentOutcomes.size() > MAX_HISTORY) {
            recentOutcomes.pollFirst();
        }
    }

    public long totalDecisions() {
        return totalDecisions.get();
    }

    public void reset() {
        recentOutputHashes.clear();
        recentOutcomes.clear();
        // Restoring -1 makes the next output become the new size baseline, and the size-ratio test
        // is skipped again until it is recorded.
        avgOutputBytes = -1.0;
        totalDecisions.set(0);
    }
}
