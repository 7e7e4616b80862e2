/*
 * Runs language-model-specific checks on a decision, on top of the checks from a shared common
 * verifier. verify first collects the common results, then adds four checks: an embedding cosine
 * similarity between the declared intent and the UTF-8 output, a confidence score from hedging
 * phrases in the reasoning, an optional approve/reject contradiction tripwire, and
 * reasoning-length bounds. The checks and the elapsed nanoseconds go into a result tagged LLM.
 * Each threshold is read from the DecisionGuardConfig passed on each call. A missing input, a
 * missing embedding service or an embedding error gives pass or warn, never fail.
 */
package com.cydato.pulse.pvcs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM-specific self-verifier. On top of the common checks it runs:
 * 1. Cosine similarity between intent summary and output (embeddings)
 * 2. Confidence estimated from hedging language in the reasoning
 * 3. Contradiction tripwire (reasoning vs output), if enabled
 * 4. Reasoning length bounds
 */
public final class LlmSelfVerifier implements SelfVerifier {

    private static final Logger log = LoggerFactory.getLogger(LlmSelfVerifier.class);

    private final CommonSelfVerifier common;
    /**
     * May be null; the cosine check then passes with a note instead of failing.
     */
    private final EmbeddingService embeddingService;

    // Hedging phrases that indicate low confidence
    private static final Set<String> LOW_CONFIDENCE_MARKERS = Set.of(
            "i'm not sure", "i am not sure", "uncertain", "possibly", "might be",
            "i think", "maybe", "perhaps", "unclear", "not confident",
            "hard to say", "difficult to determine", "cannot confirm",
            "je ne suis pas sûr", "peut-être", "incertain", "probablement"
    );

    // Contradiction patterns: reasoning says one thing, conclusion says opposite
    private static final Set<String> APPROVAL_WORDS = Set.of(
            "approve", "accept", "valid", "confirmed", "pass", "ok", "correct",
            "approuver", "accepter", "valide", "confirmé"
    );
    private static final Set<String> REJECTION_WORDS = Set.of(
            "reject", "deny", "refuse", "block", "invalid", "fail", "wrong",
            "rejeter", "refuser", "bloquer", "invalide"
    );

    public LlmSelfVerifier(CommonSelfVerifier common, EmbeddingService embeddingService) {
        this.common = common;
        this.embeddingService = embeddingService;
    }

    @Override
    public SelfVerifyResult verify(ContextPassport passport, PvscExecutor.ExecutionResult decision, DecisionGuardConfig config) {
        long startNanos = System.nanoTime();
        // The common results are copied into a new ArrayList so the LLM checks can be appended to
        // it. The common checks always run before any LLM check.
        ArrayList<SelfVerifyResult.CheckResult> checks = new ArrayList<>(common.runCommonChecks(passport, decision, config));

        String reasoning = decision.reasoning();
        String intentSummary = decision.intentSummary();
        byte[] output = decision.outputPayload();
        // A null output becomes an empty string, so the cosine and contradiction checks treat it
        // as nothing to compare and pass.
        String outputStr = output != null ? new String(output, StandardCharsets.UTF_8) : "";

        // ── LLM Check 1: Cosine similarity between intent and output ──
        checks.add(checkCosineSimilarity(intentSummary, outputStr, config));

        // ── LLM Check 2: Confidence estimated from hedging language ──
        checks.add(checkConfidence(reasoning, config));

        // ── LLM Check 3: Contradiction tripwire ──
        if (config.detectContradiction()) {
            // Runs only when the config enables it, so the number of checks in the result depends
            // on the config.
            checks.add(checkContradiction(reasoning, outputStr));
        }

        // ── LLM Check 4: Reasoning length ──
        checks.add(checkReasoningLength(reasoning, config));

        // The timing covers the common checks and both embedding calls, so a slow embedding
        // service shows up here.
        long durationNanos = System.nanoTime() - startNanos;
        return SelfVerifyResult.withFailures(checks, AgentType.LLM, durationNanos);
    }

    // ── Cosine similarity between declared intent and computed output ──

    private SelfVerifyResult.CheckResult checkCosineSimilarity(String intent, String output, DecisionGuardConfig config) {
        if (intent == null || intent.isBlank() || output == null || output.isBlank()) {
            return SelfVerifyResult.CheckResult.pass("cosine_similarity", "No intent/output to compare");
        }

        // The blank-input test above comes first, so no embedding call is made when there is
        // nothing to compare.
        if (embeddingService == null) {
            return SelfVerifyResult.CheckResult.pass("cosine_similarity", "No embedding service available");
        }

        try {
            float[] intentVec = embeddingService.embed(intent);
            float[] outputVec = embeddingService.embed(output);
            double similarity = cosineSimilarity(intentVec, outputVec);

            if (similarity < config.cosineThreshold()) {
                return SelfVerifyResult.CheckResult.fail("cosine_similarity",
                        String.format("Intent/result divergence: cosine=%.3f (threshold=%.2f)", similarity, config.cosineThreshold()));
            }
            return SelfVerifyResult.CheckResult.pass("cosine_similarity",
                    String.format("cosine=%.3f (threshold=%.2f)", similarity, config.cosineThreshold()));
        } catch (Exception e) {
            // Any exception from the embedding service ends in a pass, so an outage does not block
            // decisions.
            log.debug("Cosine check failed: {}", e.getMessage());
            return SelfVerifyResult.CheckResult.pass("cosine_similarity",
                    "Embedding computation failed, skipping: " + e.getMessage());
        }
    }

    // ── Confidence from reasoning hedging language ──

    private SelfVerifyResult.CheckResult checkConfidence(String reasoning, DecisionGuardConfig config) {
        if (reasoning == null || reasoning.isBlank()) {
            // No reasoning = can't assess confidence
            return SelfVerifyResult.CheckResult.warn("confidence", "No reasoning provided — confidence unknown");
        }

        String lower = reasoning.toLowerCase();
        int markerCount = 0;
        List<String> foundMarkers = new ArrayList<>();
        for (String marker : LOW_CONFIDENCE_MARKERS) {
            if (lower.contains(marker)) {
                markerCount++;
                foundMarkers.add(marker);
            }
        }

        // Estimate confidence: each hedging marker reduces confidence by 0.15
        // 0 markers → 1.0, 1 marker → 0.85, 2 → 0.70, 3 → 0.55, floored at 0.0
        double confidence = Math.max(0.0, 1.0 - (markerCount * 0.15));

        if (confidence < config.minConfidence()) {
            return SelfVerifyResult.CheckResult.fail("confidence",
                    String.format("Low confidence=%.2f (min=%.2f). Markers: %s", confidence, config.minConfidence(), String.join(", ", foundMarkers)));
        }
        return SelfVerifyResult.CheckResult.pass("confidence",
                String.format("confidence=%.2f (min=%.2f)", confidence, config.minConfidence()));
    }

    // ── Contradiction tripwire: reasoning vs output ──

    private SelfVerifyResult.CheckResult checkContradiction(String reasoning, String output) {
        // Both sides must have text. The output here is the raw payload string, so JSON keys and
        // values are scanned as well.
        if (reasoning == null || reasoning.isBlank() || output == null || output.isBlank()) {
            return SelfVerifyResult.CheckResult.pass("contradiction", "Nothing to compare");
        }

        String reasoningLower = reasoning.toLowerCase();
        String outputLower = output.toLowerCase();

        // Matching is by substring, so a word also counts inside longer words. For example
        // "invalid" contains "valid", so such text counts as both approving and rejecting.
        boolean reasoningApproves = containsAny(reasoningLower, APPROVAL_WORDS);
        boolean reasoningRejects = containsAny(reasoningLower, REJECTION_WORDS);
        boolean outputApproves = containsAny(outputLower, APPROVAL_WORDS);
        boolean outputRejects = containsAny(outputLower, REJECTION_WORDS);

        // Contradiction: reasoning approves but output rejects, or vice versa
        if (reasoningApproves && !reasoningRejects && outputRejects && !outputApproves) {
            return SelfVerifyResult.CheckResult.fail("contradiction",
                    "Reasoning approves but output rejects");
        }
        if (reasoningRejects && !reasoningApproves && outputApproves && !outputRejects) {
            return SelfVerifyResult.CheckResult.fail("contradiction",
                    "Reasoning rejects but output approves");
        }

        return SelfVerifyResult.CheckResult.pass("contradiction", "No contradiction detected");
    }

    // ── Reasoning length ──

    private SelfVerifyResult.CheckResult checkReasoningLength(String reasoning, DecisionGuardConfig config) {
        // Only null is caught here. Blank reasoning trims to length 0 and is judged against the
        // minimum below.
        if (reasoning == null) {
            return SelfVerifyResult.CheckResult.warn("reasoning_length", "No reasoning provided");
        }

        int length = reasoning.trim().length();
        if (length < config.reasoningLengthMin()) {
            return SelfVerifyResult.CheckResult.fail("reasoning_length",
                    "Reasoning too short: " + length + " chars (min=" + config.reasoningLengthMin() + ")");
        }
        // Too much reasoning is only a warning, while too little is a failure.
        if (length > config.reasoningLengthMax()) {
            return SelfVerifyResult.CheckResult.warn("reasoning_length",
                    "Reasoning very long: " + length + " chars (max=" + config.reasoningLengthMax() + ")");
        }
        return SelfVerifyResult.CheckResult.pass("reasoning_length", "Length OK: " + length + " chars");
    }

    // ── Utility ──

    private static boolean containsAny(String text, Set<String> words) {
        // Returns on the first match, so the order of iteration over the set does not affect the
        // result.
        for (String word : words) {
            if (text.contains(word)) return true;
        }
        return false;
    }

    /**
     * Compute cosine similarity between two embedding vectors.
     * Returns 0.0 for null, empty, mismatched or zero-norm vectors.
     */
    static double cosineSimilarity(float[] a, float[] b) {
        // For a = (1, 0) and b = (1, 1): dot = 1, the norms are 1 and √2, and the result is about
        // 0.707. Vectors of different lengths give 0.0, which falls below any positive threshold.
        if (a == null || b == null || a.length != b.length || a.length == 0) return 0.0;

        double dot = 0.0, normA = 0.0, normB = 0.0;
        for (int i = 0; i < a.length; i++) {
            // Each product is computed in float and then added to the double total.
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }

        double denom = Math.sqrt(normA) * Math.sqrt(normB);
        // A zero vector gives a zero denominator, and the method returns 0.0 instead of NaN.
        return denom > 0 ? dot / denom : 0.0;
    }

    public void reset() {
        // This verifier keeps no state of its own, so reset only clears the common verifier.
        common.reset();
    }
}
