package com.cydato.pulse.learning;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feedback loop that tracks user corrections and acceptance/rejection
 * patterns to refine AI behavior.
 *
 * <p>Supports two feedback modes:
 * <ul>
 *   <li><b>Explicit corrections</b> — user says "No, I meant X"</li>
 *   <li><b>Acceptance signals</b> — user accepts a suggestion
 *       (tracked via acceptance rate)</li>
 * </ul>
 *
 * <p>Correction context can be injected into future prompts so the AI learns
 * from past mistakes without requiring model fine-tuning.
 */
public final class FeedbackLoop {

    private static final Logger log = LoggerFactory.getLogger(FeedbackLoop.class);

    /** A single user correction — what the AI got wrong and what it should have been. */
    public record Correction(
            String agentId,
            String inputPattern,
            String wrongOutput,
            String correctOutput,
            String context,
            java.time.Instant timestamp,
            int occurrences) {}

    /** Per-agent correction store (in order of first recording). */
    private final Map<String, List<Correction>> corrections = new ConcurrentHashMap<>();

    /** Per-agent acceptance tracking. */
    private final Map<String, AcceptanceTracker> acceptanceTrackers = new ConcurrentHashMap<>();

    /**
     * Record an explicit user correction.
     *
     * @param agentId       the user's agent
     * @param inputPattern  what the user asked / prompted
     * @param wrongOutput   what the AI said that was wrong
     * @param correctOutput what the AI should have said
     * @param context       optional additional context
     */
    public synchronized void recordCorrection(String agentId, String inputPattern,
            String wrongOutput, String correctOutput, String context) {
        // Each agent gets its own copy-on-write list, so the index loop below and readers
        // iterating it never see a concurrent modification error.
        List<Correction> agentCorrections =
                corrections.computeIfAbsent(agentId, k -> new CopyOnWriteArrayList<>());

        // Check if this correction pattern already exists
        for (int i = 0; i < agentCorrections.size(); i++) {
            Correction existing = agentCorrections.get(i);
            // Duplicates are matched on input pattern and wrong output, ignoring case. The correct
            // output may differ.
            if (existing.inputPattern().equalsIgnoreCase(inputPattern)
                    && existing.wrongOutput().equalsIgnoreCase(wrongOutput)) {
                // Increment occurrence count
                agentCorrections.set(i, new Correction(
                        agentId, inputPattern, wrongOutput, correctOutput, context,
                        java.time.Instant.now(), existing.occurrences() + 1));
                log.info("Correction updated: agent={}, pattern='{}', {}→{} (x{})",
                        agentId, inputPattern, wrongOutput, correctOutput, existing.occurrences() + 1);
                getTracker(agentId).recordRejection();
                return;
            }
        }

        // New correction
        agentCorrections.add(new Correction(
                agentId, inputPattern, wrongOutput, correctOutput, context,
                java.time.Instant.now(), 1));

        // Track as rejection
        getTracker(agentId).recordRejection();

        log.info("Correction recorded: agent={}, pattern='{}', {}→{}",
                agentId, inputPattern, wrongOutput, correctOutput);
    }

    /**
     * Record that the user accepted/used a suggestion (implicit positive signal).
     *
     * @param agentId the user's agent
     */
    public void recordAcceptance(String agentId) {
        getTracker(agentId).recordAcceptance();
    }

    /**
     * Build correction context string to inject into future system prompts.
     * This teaches the AI what mistakes to avoid.
     *
     * @param agentId the user's agent
     * @param input   the current user input being processed
     * @return correction context, or null if no relevant corrections exist
     */
    public String buildCorrectionContext(String agentId, String input) {
        // An agent with no corrections gets null.
        List<Correction> agentCorrections = corrections.getOrDefault(agentId, List.of());
        if (agentCorrections.isEmpty()) return null;

        // Find corrections relevant to this input
        String inputLower = input.toLowerCase();
        StringBuilder context = new StringBuilder();
        context.append("[User Corrections — learn from these past mistakes]\n");
        int matched = 0;

        for (Correction c : agentCorrections) {
            // Matches when the input contains the stored pattern, ignoring case. For example,
            // pattern "post time" matches "What's the best post time?".
            if (inputLower.contains(c.inputPattern().toLowerCase())) {
                context.append(String.format(
                        "- When you see '%s': do NOT say '%s', the correct answer is '%s' (corrected %dx)\n",
                        c.inputPattern(), c.wrongOutput(), c.correctOutput(), c.occurrences()));
                matched++;
            }
        }

        // Fall back to the most frequent corrections when none match the input
        if (matched == 0) {
            // The sort is stable, so ties keep first-recorded order. Five corrections at most.
            List<Correction> topCorrections = agentCorrections.stream()
                    .sorted(Comparator.comparingInt(Correction::occurrences).reversed())
                    .limit(5)
                    .toList();

            for (Correction c : topCorrections) {
                context.append(String.format(
                        "- General: '%s' should be '%s' not '%s'\n",
                        c.inputPattern(), c.correctOutput(), c.wrongOutput()));
                matched++;
            }
        }

        // Any agent with at least one correction always gets some text, either matched or general.
        return matched > 0 ? context.toString() : null;
    }

    /**
     * Get the acceptance rate for an agent (0.0 to 1.0).
     * High rate = AI suggestions are being used. Low rate = AI is off-target.
     */
    public double getAcceptanceRate(String agentId) {
        // Asking about an unknown agent creates its tracker. It reports 1.0 until a signal
        // arrives.
        return getTracker(agentId).getAcceptanceRate();
    }

    /** Get all corrections for an agent. */
    public List<Correction> getCorrections(String agentId) {
        return List.copyOf(corrections.getOrDefault(agentId, List.of()));
    }

    /** Get all corrections across all agents. */
    public Map<String, List<Correction>> getAllCorrections() {
        // A read-only view of the live map. The per-agent lists inside it are the live, mutable
        // ones.
        return Collections.unmodifiableMap(corrections);
    }

    /** Get total correction count. */
    public int getTotalCorrections() {
        // Counts distinct corrections, not repeat occurrences.
        return corrections.values().stream().mapToInt(List::size).sum();
    }

    private AcceptanceTracker getTracker(String agentId) {
        return acceptanceTrackers.computeIfAbsent(agentId, k -> new AcceptanceTracker());
    }

    /**
     * Tracks the ratio of accepted vs rejected AI outputs for an agent.
     */
    static final class AcceptanceTracker {
        /**
         * Guarded by the synchronized methods below.
         */
        private long accepted;
        private long rejected;

        synchronized void recordAcceptance() { accepted++; }
        synchronized void recordRejection() { rejected++; }

        synchronized double getAcceptanceRate() {
            long total = accepted + rejected;
            // No signals yet counts as full acceptance. 3 accepted and 1 rejected gives 0.75.
            return total == 0 ? 1.0 : (double) accepted / total;
        }

        synchronized long getTotal() { return accepted + rejected; }
    }
}
