package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shadow Mode tracking.
 *
 * <p>Tracks Shadow Mode votes: votes that are computed but never exercised.
 * A shadow vote is considered "aligned" if it matches the real consensus
 * outcome. A guardian whose last 5 shadow votes are all aligned is reported
 * as eligible for reinstatement.
 */
public final class ShadowModeHandler {

    private static final Logger log = LoggerFactory.getLogger(ShadowModeHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Required consecutive aligned shadow votes for reinstatement. */
    private static final int REQUIRED_CYCLES = 5;

    private final LiteEventLog broker;
    private final GuardianLifecycle lifecycle;

    // ── State ──
    /** Per-guardian shadow vote history: guardianId → list of recent shadow vote outcomes */
    private final ConcurrentHashMap<String, List<ShadowVoteRecord>> shadowHistory =
            new ConcurrentHashMap<>();
    private final AtomicLong totalShadowVotes = new AtomicLong();

    public ShadowModeHandler(LiteEventLog broker, GuardianLifecycle lifecycle) {
        this.broker = broker;
        this.lifecycle = lifecycle;
    }

    /**
     * Record a shadow vote result and update the guardian's shadow alignment count.
     *
     * @param guardianId         the shadow mode guardian
     * @param messageId          the message being voted on
     * @param shadowAccepted     what the Guardian would have voted
     * @param consensusAccepted  what the real consensus outcome was
     * @return the lifecycle transition result
     */
    public GuardianLifecycle.TransitionResult recordShadowVote(String guardianId,
                                                                 String messageId,
                                                                 boolean shadowAccepted,
                                                                 boolean consensusAccepted) {
        totalShadowVotes.incrementAndGet();

        // Aligned means both accepted or both rejected.
        boolean aligned = (shadowAccepted == consensusAccepted);
        ShadowVoteRecord record = new ShadowVoteRecord(
                guardianId, messageId, shadowAccepted, consensusAccepted,
                aligned, System.currentTimeMillis()
        );

        // The full history is kept per guardian and only clearHistory removes it. Summaries look
        // at the last five entries only.
        List<ShadowVoteRecord> history = shadowHistory.computeIfAbsent(guardianId, k -> new ArrayList<>());
        synchronized (history) {
            history.add(record);
        }

        // Publish shadow vote event
        publishShadowVoteEvent(record);

        // Delegate alignment tracking and reinstatement to the lifecycle
        GuardianLifecycle.TransitionResult result = lifecycle.recordShadowVote(guardianId, aligned);

        // History and the published event already exist at this point, even if the lifecycle call
        // above threw.
        log.debug("Shadow vote for {} on {}: shadow={} consensus={} aligned={} (result: {}→{})",
                  guardianId, messageId,
                  shadowAccepted ? "ACCEPT" : "REJECT",
                  consensusAccepted ? "ACCEPT" : "REJECT",
                  aligned,
                  result.previousState(), result.newState());

        return result;
    }

    /**
     * Get a summary of shadow mode status for a specific guardian.
     *
     * @param guardianId the guardian agent ID
     * @return summary with alignment count, or empty if the guardian has no shadow history
     */
    public Optional<ShadowSummary> getSummary(String guardianId) {
        // A guardian with no recorded votes yields an empty summary.
        List<ShadowVoteRecord> history = shadowHistory.getOrDefault(guardianId, List.of());
        List<ShadowVoteRecord> votes;
        synchronized (history) {
            votes = List.copyOf(history);
        }
        if (votes.isEmpty()) return Optional.empty();

        // Take the most recent REQUIRED_CYCLES votes
        int start = Math.max(0, votes.size() - REQUIRED_CYCLES);
        // With 7 votes, start is 2 and entries 2 to 6 are used. The view is copied below so the
        // summary is unaffected by later votes.
        List<ShadowVoteRecord> recentVotes = votes.subList(start, votes.size());

        int aligned = (int) recentVotes.stream().filter(ShadowVoteRecord::aligned).count();
        // Counts missing votes only, not misaligned ones: three votes leave 2 remaining whatever
        // their alignment.
        int remaining = Math.max(0, REQUIRED_CYCLES - recentVotes.size());
        // All five recent votes must be aligned. One misaligned vote blocks eligibility until five
        // newer votes push it out of the window.
        boolean eligible = recentVotes.size() >= REQUIRED_CYCLES && aligned >= REQUIRED_CYCLES;

        return Optional.of(new ShadowSummary(
                guardianId, votes.size(), aligned, remaining, eligible,
                List.copyOf(recentVotes)
        ));
    }

    /**
     * Get shadow mode status for all shadowed guardians.
     */
    public List<ShadowSummary> getAllShadowGuardians() {
        // Guardians in SHADOW_MODE come first; any without history are left out.
        List<ShadowSummary> summaries = new ArrayList<>();

        // Get guardians currently in SHADOW_MODE state
        for (GuardianLifecycle.GuardianRecord guardian : lifecycle.getGuardiansByState(GuardianState.SHADOW_MODE)) {
            getSummary(guardian.guardianId()).ifPresent(summaries::add);
        }

        // Also include guardians that have shadow history but may have transitioned
        for (var entry : shadowHistory.entrySet()) {
            // The id check keeps each guardian to a single summary.
            if (summaries.stream().noneMatch(s -> s.guardianId().equals(entry.getKey()))) {
                getSummary(entry.getKey()).ifPresent(summaries::add);
            }
        }

        return summaries;
    }

    /**
     * Clear shadow vote history for a guardian.
     */
    public void clearHistory(String guardianId) {
        // Only this handler's history is removed; the lifecycle's own alignment tracking is not
        // touched.
        shadowHistory.remove(guardianId);
    }

    // ── State accessors ──

    public long getTotalShadowVotes() { return totalShadowVotes.get(); }

    // ── Helpers ──

    private void publishShadowVoteEvent(ShadowVoteRecord record) {
        // Map.of rejects null ids. That error, like a broker failure, is logged at debug and
        // swallowed.
        try {
            broker.publish("pvsc.shadow.votes",
                    MAPPER.writeValueAsBytes(Map.of(
                            "guardianId", record.guardianId(),
                            "messageId", record.messageId(),
                            "shadowAccepted", record.shadowAccepted(),
                            "consensusAccepted", record.consensusAccepted(),
                            "aligned", record.aligned(),
                            "timestamp", record.timestamp()
                    )));
        } catch (Exception e) {
            log.debug("Failed to publish shadow vote event: {}", e.getMessage());
        }
    }

    // ── Records ──

    /** A single shadow vote record. */
    public record ShadowVoteRecord(
            String guardianId,
            String messageId,
            boolean shadowAccepted,
            boolean consensusAccepted,
            boolean aligned,
            long timestamp
    ) {}

    /** Summary of a guardian's shadow mode status. */
    public record ShadowSummary(
            String guardianId,
            int totalVotes,
            int alignedVotes,
            int remainingCycles,
            boolean eligibleForReinstatement,
            List<ShadowVoteRecord> recentVotes
    ) {}
}
