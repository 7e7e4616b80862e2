package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sentinel conflict resolver.
 *
 * <p>Called when Guardian consensus produces REJECTED. Generates resolution
 * options and selects one autonomously (if confidence reaches the threshold) or
 * escalates to human.
 *
 * <p>Integrity invariants:
 * <ul>
 *   <li>Never votes — does not generate GuardianVote records</li>
 *   <li>Never modifies original ContextPassport — generates a new one</li>
 *   <li>Publishes every resolution decision to pvsc.resolution.{messageId}</li>
 * </ul>
 */
public final class SentinelResolver {

    private static final Logger log = LoggerFactory.getLogger(SentinelResolver.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    private final PvscConfig config;

    // ── State ──
    private final AtomicLong totalResolutions = new AtomicLong();
    private final AtomicLong totalAutoResolved = new AtomicLong();
    private final AtomicLong totalEscalatedToHuman = new AtomicLong();
    private final AtomicLong totalResolutionFailed = new AtomicLong();

    public SentinelResolver(LiteEventLog broker, PvscConfig config) {
        this.broker = broker;
        this.config = config;
    }

    /**
     * Resolve a Guardian rejection.
     *
     * @param passport       the original ContextPassport (read-only, never modified)
     * @param rejectionVotes the adverse GuardianVotes that caused REJECTED
     * @param originalTopic  the topic of the original message
     * @return a ResolutionResult with options and selected resolution (or null if human escalation)
     */
    public ResolutionResult resolve(ContextPassport passport,
                                      List<GuardianConsensus.Vote> rejectionVotes,
                                      String originalTopic) {
        // Counted before any work, so each call adds one here. It then adds one to exactly one of
        // the three outcome counters, provided the call does not throw.
        totalResolutions.incrementAndGet();
        String messageId = passport.messageId();

        // Step 1: Analyze each rejection vote
        List<RejectionAnalysis> analyses = new ArrayList<>();
        // Only rejecting votes become analyses; accepting ones in the list are skipped. An empty
        // or all-accepting list leaves only the human escalation option, which yields
        // RESOLUTION_FAILED.
        for (GuardianConsensus.Vote vote : rejectionVotes) {
            if (!vote.accept()) {
                // The category is only consulted in the default branch of generateOptions; the
                // four named reasons are matched on the raw reason string.
                RejectionCategory category = RejectionCategory.classify(vote.reason(), config);
                analyses.add(new RejectionAnalysis(
                        vote.guardianId(), vote.reason(), category, extractDetails(vote)));
            }
        }

        // Step 2: Generate resolution options
        List<ResolutionOption> options = generateOptions(passport, analyses, originalTopic);

        // Step 3: Always add human escalation as last option
        options.add(new ResolutionOption("HUMAN_ESCALATION", "Human escalation", Map.of(), "Human decides", 1.0, true));

        // Step 4: Select best automated option if confidence >= threshold
        ResolutionOption selected = null;
        // With auto-resolve disabled, selected stays null, so the result is HUMAN_REQUIRED or
        // RESOLUTION_FAILED and never AUTO_RESOLVED.
        if (config.sentinelAutoResolveEnabled()) {
            double minConf = config.sentinelAutoResolveMinConfidence();
            List<String> excluded = config.sentinelAutoResolveExcludedActions();

            // Human-gated options are dropped first, so the escalation entry at 1.0 and BLOCK at
            // 0.95 can never be picked. Example for a cash rejection: at threshold 0.9 only REDUCE
            // (0.91) passes; at 0.8 REDUCE still beats SPLIT (0.87) and DEFER is below the
            // threshold.
            selected = options.stream()
                    .filter(opt -> !opt.requiresHuman())
                    .filter(opt -> !excluded.contains(opt.action()))
                    .filter(opt -> opt.confidence() >= minConf)
                    .max(Comparator.comparingDouble(ResolutionOption::confidence))
                    .orElse(null);
        }

        // Step 5: Publish resolution event
        publishResolutionEvent(messageId, options, selected);

        // Step 6: Determine result status
        if (selected != null) {
            totalAutoResolved.incrementAndGet();
            // String.format uses the default locale, so 0.91 may be logged as "0,91".
            log.info("Sentinel auto-resolve for {}: {} (confidence={})",
                     messageId, selected.action(), String.format("%.2f", selected.confidence()));
            return new ResolutionResult(messageId, ResolutionStatus.AUTO_RESOLVED, options, selected, analyses);
        }

        // Check if any automated option with positive confidence exists
        boolean hasViableOption = options.stream()
                .anyMatch(o -> !o.requiresHuman() && o.confidence() > 0.0);

        // Viable means any automated option above zero confidence, even one the threshold or
        // exclusion list rejected. If such an option exists, a human chooses rather than the
        // resolution failing.
        if (!hasViableOption) {
            totalResolutionFailed.incrementAndGet();
            log.warn("Sentinel cannot resolve {}: no viable options", messageId);
            return new ResolutionResult(messageId, ResolutionStatus.RESOLUTION_FAILED, options, null, analyses);
        }

        totalEscalatedToHuman.incrementAndGet();
        log.info("Sentinel escalating {} to human: {} options available", messageId, options.size());
        return new ResolutionResult(messageId, ResolutionStatus.HUMAN_REQUIRED, options, null, analyses);
    }

    /**
     * Generate resolution options based on rejection analysis.
     */
    List<ResolutionOption> generateOptions(ContextPassport passport,
                                              List<RejectionAnalysis> analyses,
                                              String topic) {
        List<ResolutionOption> options = new ArrayList<>();
        // The snapshot is decoded once as UTF-8 and only embedded in the REDUCE parameters.
        String payload = new String(passport.stateSnapshot(), StandardCharsets.UTF_8);

        // Each analysis adds its own options in vote order. Options are not merged, so two cash
        // rejections yield two copies of REDUCE, SPLIT and DEFER.
        for (RejectionAnalysis analysis : analyses) {
            // Switching on a null String throws NullPointerException, so every rejecting vote must
            // carry a reason.
            switch (analysis.reason()) {
                // Confidences are fixed per action and are not derived from the payload.
                case "CASH_BELOW_SAFETY_THRESHOLD" -> {
                    options.add(new ResolutionOption(
                            "REDUCE", "Reduce order by 50%",
                            Map.of("reductionPercent", 50, "originalPayload", payload),
                            "Cash after reduction within safety threshold", 0.91, false));
                    options.add(new ResolutionOption(
                            "SPLIT", "Split into 2 tranches",
                            Map.of("tranches", 2, "delayDays", 15),
                            "First tranche immediate, second after collection", 0.87, false));
                    options.add(new ResolutionOption(
                            "DEFER", "Defer by 7 days",
                            Map.of("deferDays", 7),
                            "Wait for next collection", 0.72, false));
                }
                case "REGULATORY_VIOLATION" -> {
                    options.add(new ResolutionOption(
                            "MODIFY_PARAMS", "Modify parameters for compliance",
                            Map.of("regulation", analysis.details().getOrDefault("regulation", "unknown")),
                            "Adjust parameters per regulation", 0.85, false));
                }
                case "CONTRACT_BREACH" -> {
                    options.add(new ResolutionOption(
                            "ALTERNATIVE_SUPPLIER", "Use alternative supplier",
                            Map.of("reason", "Contract non-compliant"),
                            "Reroute to a supplier with valid contract", 0.78, false));
                }
                // BLOCK requires a human, so a fraud rejection alone leaves no automated option
                // and resolve reports RESOLUTION_FAILED.
                case "FRAUD_DETECTED" -> {
                    options.add(new ResolutionOption(
                            "BLOCK", "Block and report",
                            Map.of("alertLevel", "CRITICAL"),
                            "Transaction blocked, fraud team notified", 0.95, true));
                }
                // Unmatched reasons fall back on the category. ADVISORY gives an automatable
                // option at 0.95; any other category gives a human REVIEW at 0.5.
                default -> {
                    if (analysis.category() == RejectionCategory.ADVISORY) {
                        options.add(new ResolutionOption(
                                "PROCEED_WITH_WARNING", "Proceed with warning",
                                Map.of("warning", analysis.reason()),
                                "Advisory rejection, non-blocking", 0.95, false));
                    } else {
                        options.add(new ResolutionOption(
                                "REVIEW", "Manual review required",
                                Map.of("reason", analysis.reason()),
                                "Unrecognized rejection reason", 0.5, true));
                    }
                }
            }
        }

        return options;
    }

    /**
     * Create a new ContextPassport for a selected resolution option.
     * The original passport is NEVER modified.
     *
     * @param original        the original ContextPassport
     * @param option          the selected resolution option
     * @param newPayload      the new tx_intent payload
     * @return a new ContextPassport with messageId = original.messageId() + "-R1"
     */
    public ContextPassport createResolutionPassport(ContextPassport original,
                                                       ResolutionOption option,
                                                       byte[] newPayload) {
        // The suffix is fixed, so repeated calls on the same original share one id, e.g. "m-42"
        // becomes "m-42-R1". Calling on a resolution passport gives "m-42-R1-R1".
        String resolutionMessageId = original.messageId() + "-R1";
        // Only the id, creation time, payload and signature differ from the original. Guardian
        // ids, votes and proofs are carried over as they are.
        return new ContextPassport(
                resolutionMessageId,
                original.sourceAgentHash(),
                original.contextStackHash(),
                original.ttlCognitif(),
                Instant.now(),
                original.topic(),
                newPayload,
                original.logicProof(),
                original.guardianSeed(),
                original.guardianIds(),
                original.votes(),
                null, // New passport, no signature yet
                original.vrfProof()
        );
    }

    // ── Helpers ──

    private Map<String, Object> extractDetails(GuardianConsensus.Vote vote) {
        // Insertion order is kept, and null values are allowed here, unlike Map.of.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("guardianId", vote.guardianId());
        details.put("reason", vote.reason());
        details.put("voteHash", vote.voteHash());
        return details;
    }

    private void publishResolutionEvent(String messageId,
                                          List<ResolutionOption> options,
                                          ResolutionOption selected) {
        // Serialization and broker errors are logged and swallowed, so resolve returns its result
        // even when no event was written.
        try {
            // An ordered, mutable map lets the selection fields be added only when something was
            // selected.
            LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
            payload.put("messageId", messageId);
            payload.put("optionCount", options.size());
            payload.put("autoResolved", selected != null);
            if (selected != null) {
                payload.put("selectedAction", selected.action());
                payload.put("selectedConfidence", selected.confidence());
            }
            payload.put("timestamp", System.currentTimeMillis());

            // One topic per message, e.g. "pvsc.resolution.m-42".
            broker.publish("pvsc.resolution." + messageId, MAPPER.writeValueAsBytes(payload));
        } catch (Exception e) {
            log.error("Failed to publish resolution event: {}", e.getMessage());
        }
    }

    // ── State accessors ──

    public long getTotalResolutions() { return totalResolutions.get(); }
    public long getTotalAutoResolved() { return totalAutoResolved.get(); }
    public long getTotalEscalatedToHuman() { return totalEscalatedToHuman.get(); }
    public long getTotalResolutionFailed() { return totalResolutionFailed.get(); }

    // ── Resolution Types ──

    /** Status after Sentinel analysis. */
    public enum ResolutionStatus {
        /** Sentinel selected a resolution. */
        AUTO_RESOLVED,

        /** No automated resolution possible — human decision required. */
        HUMAN_REQUIRED,

        /** No viable automated option could be generated. */
        RESOLUTION_FAILED
    }

    /** Analysis of a single Guardian rejection vote. */
    public record RejectionAnalysis(
            String guardianId,
            String reason,
            RejectionCategory category,
            Map<String, Object> details
    ) {}

    /** A resolution option proposed by the Sentinel. */
    public record ResolutionOption(
            String action,
            String description,
            Map<String, Object> params,
            String rationale,
            double confidence,
            boolean requiresHuman
    ) {}

    /** Result of Sentinel resolution analysis. */
    public record ResolutionResult(
            String messageId,
            ResolutionStatus status,
            List<ResolutionOption> options,
            ResolutionOption selectedOption,
            List<RejectionAnalysis> analyses
    ) {
        public boolean isAutoResolved() { return status == ResolutionStatus.AUTO_RESOLVED; }
        public boolean needsHuman() { return status == ResolutionStatus.HUMAN_REQUIRED; }
        public boolean failed() { return status == ResolutionStatus.RESOLUTION_FAILED; }
    }
}
