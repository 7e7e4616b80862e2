package com.cydato.pulse.pvcs;

import com.cydato.pulse.broker.LiteEventLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-factor affinity scoring for agent selection.
 * 
 * <p>Score = w₁·typeMatch + w₂·semanticMatch + w₃·causalWeight</p>
 * 
 * <ul>
 *   <li><b>typeMatch</b>: Jaccard index between output and input type sets</li>
 *   <li><b>semanticMatch</b>: Semantic similarity of field names</li>
 *   <li><b>causalWeight</b>: Recorded causal scores between agents</li>
 * </ul>
 * 
 * <p>Default weights: w₁=0.5, w₂=0.3, w₃=0.2 (configurable)</p>
 * 
 * @see ContractVersion
 */
public final class AffinityScorer {

    private static final Logger log = LoggerFactory.getLogger(AffinityScorer.class);

    private double w1 = 0.5;  // Type match weight
    private double w2 = 0.3;  // Semantic match weight
    private double w3 = 0.2;  // Causal weight

    private final ConcurrentHashMap<String, Map<String, Double>> causalCache =
            new ConcurrentHashMap<>();

    /**
     * Volatile so a service set from another thread becomes visible to scoring threads.
     */
    private volatile EmbeddingService embeddingService;

    public AffinityScorer() {}

    public AffinityScorer(double w1, double w2, double w3) {
        // Allows 0.01 of rounding slack. For example, 0.5, 0.3 and 0.195 (sum 0.995) are accepted,
        // but 0.6, 0.3 and 0.2 (sum 1.1) throw.
        if (Math.abs(w1 + w2 + w3 - 1.0) > 0.01) {
            throw new IllegalArgumentException(
                    "Weights must sum to 1.0, got: " + (w1 + w2 + w3));
        }
        this.w1 = w1;
        this.w2 = w2;
        this.w3 = w3;
    }

    /**
     * Set the embedding service for real semantic similarity.
     * If not set, falls back to field-name overlap.
     */

    public void setEmbeddingService(EmbeddingService service) {
        this.embeddingService = service;
    }
    // ── Weight Accessors ──────────────────────────────────────────────────

    public double w1() { return w1; }
    public double w2() { return w2; }
    public double w3() { return w3; }

    // ── Score Computation ─────────────────────────────────────────────────

    /**
     * Compute full affinity score between an executor's output and a candidate's input.
     */
    public double computeAffinity(String executorOutput, String candidateInput,
                                   String executorLogicId, String candidateAgentId) {
        double typeScore = computeTypeMatch(executorOutput, candidateInput);
        double semanticScore = computeSemanticMatch(executorOutput, candidateInput);
        double causalScore = computeCausalMatch(executorLogicId, candidateAgentId);
        // Each factor lies in [0, 1], so the result does too when the weights sum to 1. With the
        // defaults, type 1.0, semantic 0.5 and causal 0 give 0.5 + 0.15 + 0 = 0.65.
        return w1 * typeScore + w2 * semanticScore + w3 * causalScore;
    }

    /** Type match: Jaccard similarity between field type strings. */
    public double computeTypeMatch(String executorOutput, String candidateInput) {
        Map<String, String> outputFields = ContractVersion.parseFieldMap(executorOutput);
        Map<String, String> inputFields = ContractVersion.parseFieldMap(candidateInput);

        // A contract with no parsed fields on either side never matches by type.
        if (outputFields.isEmpty() || inputFields.isEmpty()) return 0.0;

        // Jaccard on type values
        Set<String> outputTypes = new HashSet<>(outputFields.values());
        Set<String> inputTypes = new HashSet<>(inputFields.values());

        // Remove wildcard "any"
        outputTypes.remove("any");
        // The wildcard "any" is dropped so it cannot count as a shared type. If only wildcards
        // were present, the score falls back to comparing field names.
        inputTypes.remove("any");

        if (outputTypes.isEmpty() || inputTypes.isEmpty()) {
            // Fall back to field name matching
            return computeFieldNameOverlap(outputFields.keySet(), inputFields.keySet());
        }

        Set<String> intersection = new HashSet<>(outputTypes);
        intersection.retainAll(inputTypes);
        Set<String> union = new HashSet<>(outputTypes);
        union.addAll(inputTypes);

        // Compares distinct type names only. For example, {int, String} against {String, double}
        // gives 1/3.
        return union.isEmpty() ? 0.0 : (double) intersection.size() / union.size();
    }

    /**
     * Semantic match: Real embedding-based cosine similarity when EmbeddingService
     * is available, falls back to field-name overlap.
     */

    public double computeSemanticMatch(String executorOutput, String candidateInput) {
        Set<String> outputNames = ContractVersion.parseFieldNames(executorOutput);
        Set<String> inputNames = ContractVersion.parseFieldNames(candidateInput);

        if (outputNames.isEmpty() || inputNames.isEmpty()) return 0.0;

        // Try real embedding-based similarity
        EmbeddingService svc = embeddingService;
        // Uses the local copy so a concurrent setEmbeddingService cannot switch services between
        // the availability check and the embed calls.
        if (svc != null && svc.isAvailable()) {
            try {
                String outputText = String.join(" ", outputNames);
                String inputText = String.join(" ", inputNames);
                float[] outputVec = svc.embed(outputText);
                float[] inputVec = svc.embed(inputText);
                float similarity = HashBowEmbeddingService.cosineSimilarity(outputVec, inputVec);
                // Cosine similarity can be negative, so the result is clamped into [0, 1] to match
                // the other factors.
                return Math.max(0.0, Math.min(1.0, similarity));
            } catch (Exception e) {
                // Any failure while embedding degrades to name overlap instead of failing the
                // whole affinity computation.
                log.debug("Semantic embedding failed, falling back to name overlap: {}", e.getMessage());
            }
        }

        // Fallback: field name overlap
        return computeFieldNameOverlap(outputNames, inputNames);
    }

    /** Causal match: cached causal score between executor and candidate. */
    public double computeCausalMatch(String executorLogicId, String candidateAgentId) {
        Map<String, Double> executorCausals = causalCache.get(executorLogicId);
        if (executorCausals == null) return 0.0;
        // An unknown executor or an unknown candidate both score 0.
        return executorCausals.getOrDefault(candidateAgentId, 0.0);
    }

    // ── Causal Duty Rebalancing ───────────────────────────────────────────

    /**
     * Record a causal relationship between two agents; the score is clamped to [0, 1].
     */
    public void recordCausalEvent(String sourceLogicId, String targetAgentId, double score) {
        // The inner map is concurrent so writers for the same source do not race. A later score
        // for the same pair replaces the earlier one.
        causalCache.computeIfAbsent(sourceLogicId, k -> new ConcurrentHashMap<>())
                .put(targetAgentId, Math.max(0.0, Math.min(1.0, score)));
    }

    /**
     * Scan for causal relationships between agents: every ordered pair of agents
     * sharing topics gets a score equal to the topic overlap ratio.
     * Does nothing if the broker has not published any events.
     */
    public void scanWalForCausality(LiteEventLog broker, long windowMs,
                                     Map<String, Set<String>> agentTopicIndex) {
        long totalEvents = broker.getTotalPublished();
        // Returning early leaves scores already in the cache untouched.
        if (totalEvents == 0) return;

        // Build adjacency from shared topics between agent pairs
        ArrayList<String> agentIds = new ArrayList<>(agentTopicIndex.keySet());
        for (int i = 0; i < agentIds.size(); i++) {
            String agentA = agentIds.get(i);
            Set<String> topicsA = agentTopicIndex.get(agentA);

            // Visits ordered pairs, so both A→B and B→A are recorded. They get the same score
            // because the ratio is symmetric.
            for (int j = 0; j < agentIds.size(); j++) {
                if (i == j) continue;
                String agentB = agentIds.get(j);
                Set<String> topicsB = agentTopicIndex.get(agentB);

                // Compute topic overlap as causal score
                Set<String> overlap = new HashSet<>(topicsA);
                overlap.retainAll(topicsB);
                if (!overlap.isEmpty()) {
                    // Dividing by the larger topic set penalises size mismatch. For example, A {x,
                    // y} and B {y, z, w} give 1/3. The divisor is never zero here because the
                    // overlap is non-empty.
                    double score = (double) overlap.size()
                            / Math.max(topicsA.size(), topicsB.size());
                    recordCausalEvent(agentA, agentB, score);
                }
            }
        }

        log.debug("WAL causal scan complete: {} source agents tracked", causalCache.size());
    }

    /** Clear accumulated causal data. */
    public void clearCausalCache() {
        causalCache.clear();
    }

    /** Get the number of tracked source agents. */
    public int getCausalCacheSize() {
        return causalCache.size();
    }

    // ── Private Helpers ───────────────────────────────────────────────────

    /** Simple field name overlap (normalized). */
    static double computeFieldNameOverlap(Set<String> namesA, Set<String> namesB) {
        if (namesA.isEmpty() || namesB.isEmpty()) return 0.0;

        Set<String> normA = normalize(namesA);
        Set<String> normB = normalize(namesB);

        Set<String> intersection = new HashSet<>(normA);
        intersection.retainAll(normB);
        Set<String> union = new HashSet<>(normA);
        union.addAll(normB);

        // The two sets are non-empty here, so the union is too, and the ratio is intersection over
        // union.
        return union.isEmpty() ? 0.0 : (double) intersection.size() / union.size();
    }

    private static Set<String> normalize(Set<String> names) {
        Set<String> result = new HashSet<>();
        for (String n : names) {
            // Case, underscores and hyphens are ignored, so "User_Id" and "user-id" both become
            // "userid" and count as the same name.
            result.add(n.toLowerCase().replace("_", "").replace("-", ""));
        }
        return result;
    }
}
