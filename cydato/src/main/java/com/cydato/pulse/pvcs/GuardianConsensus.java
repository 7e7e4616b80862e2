package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GuardianConsensus — Multi-node guardian consensus for PVSC validation.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>Select 3 eligible guardians by VRF seed (excludes revoked and excluded)</li>
 *   <li>Launch guardians in virtual threads → collect votes on shared BlockingQueue</li>
 *   <li>Fast-path: 2/3 concordance → commit immediately (don't wait for 3rd)</li>
 *   <li>Full-path: 3/3 concordance</li>
 *   <li>1/3 timeout → Degraded Mode (2/2 concordance, DEGRADED_CONSENSUS flag)</li>
 *   <li>Orphan collector: remaining guardian votes stored as ORPHAN_VOTE</li>
 *   <li>Dynamic timeout based on EWMA of guardian response times</li>
 *   <li>Adaptive 2/2 retry: short poll for a second concordant vote</li>
 *   <li>2/3 accept with critical rejection reasons → ESCALATED_HUMAN</li>
 *   <li>Guardian revocation checked on every cycle</li>
 * </ol>
 *
 * <h3>Topics WAL (LiteEventLog)</h3>
 * <ul>
 *   <li>{@code pvsc.votes.{messageId}} — Individual guardian votes</li>
 *   <li>{@code pvsc.commits} — Accepted consensus events</li>
 *   <li>{@code pvsc.revocations} — Guardian revocation requests</li>
 *   <li>{@code pvsc.degraded} — Degraded consensus events (2/2)</li>
 *   <li>{@code pvsc.escalations} — Escalated-to-human events</li>
 * </ul>
 */
public final class GuardianConsensus implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GuardianConsensus.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A guardian agent that validates a high-risk operation. */
    @FunctionalInterface
    public interface Guardian {
        /** Validate a ContextPassport. */
        Vote validate(ContextPassport passport);
    }

    /** A guardian's vote on an operation. */
    public record Vote(
            String guardianId,
            String contractHash,
            boolean accept,
            String reason,
            String voteHash
    ) {
        public static Vote accept(String guardianId, String contractHash, String reason) {
            String hash = ContextPassport.sha256(guardianId + ":ACCEPT:" + reason);
            return new Vote(guardianId, contractHash, true, reason, hash);
        }

        public static Vote reject(String guardianId, String contractHash, String reason) {
            String hash = ContextPassport.sha256(guardianId + ":REJECT:" + reason);
            return new Vote(guardianId, contractHash, false, reason, hash);
        }

        public static Vote timeout(String guardianId) {
            return new Vote(guardianId, null, false, "TIMEOUT",
                    ContextPassport.sha256(guardianId + ":TIMEOUT"));
        }
    }

    /** Result of guardian consensus. */
    public enum ConsensusOutcome {
        ACCEPTED,              // accept quorum reached
        REJECTED,              // accept quorum not reached → escalated
        DEGRADED_2OF2,         // 1/3 timeout → 2/2 concordance
        ESCALATED_HUMAN,       // No valid concordance → human
        FIREWALL_BLOCKED,
        COMMITTED_SELF_VERIFIED,
        SELF_VERIFY_FAILED
    }

    /** Complete result of a guardian consensus round. */
    public record ConsensusResult(
            ConsensusOutcome outcome,
            String hFinal,
            List<Vote> votes,
            int acceptCount,
            int rejectCount,
            int timeoutCount,
            long durationMs,
            boolean degraded
    ) {}

    /** A revocation request. */
    public record RevocationRequest(
            String agentContractHash,
            String reason,
            List<String> evidenceHashes,
            String sentinelSignature,
            String status  // PENDING_HUMAN_APPROVAL when proposed
    ) {}

    /** Guardian entry in the pool. */
    public record GuardianEntry(
            String guardianId,
            String contractHash,
            Guardian guardian
    ) {}

    private final LiteEventLog broker;
    private final List<GuardianEntry> guardianPool;
    private final Set<String> revokedContracts;
    private final Set<String> excludedGuardians;
    private final int quorumSize;

    /** Callback for escalation to human. */
    @FunctionalInterface
    public interface SentinelEscalation {
        void escalate(ContextPassport passport, List<Vote> votes, String reason);
    }

    /** Vote observer — called with independent votes after each consensus round. */
    @FunctionalInterface
    public interface VoteObserver {
        void onVotesCollected(List<Vote> votes);
    }

    /** Mutable callback — allows wiring after construction (no final). */
    private volatile SentinelEscalation sentinelEscalation;
    private volatile VoteObserver voteObserver;

    /** Vote envelope with timing metadata for EWMA tracking and orphan collection. */
    private record VoteEnvelope(Vote vote, long responseNanos, String guardianId) {}

    /** EWMA of guardian response times (ms). Key = guardianId. */
    private final ConcurrentHashMap<String, Double> guardianResponseEwma = new ConcurrentHashMap<>();
    private static final double EWMA_ALPHA = 0.3;
    /** Minimum dynamic timeout floor in ms. package-private for testing. */
    static final long MIN_TIMEOUT_MS = 50;
    private static final double TIMEOUT_MULTIPLIER = 1.5;

    /** Configurable timeouts and thresholds. */
    private long guardianTimeoutMs = 100;    // default 100ms
    private int fallbackQuorum = 2;          // 2/2 concordance on timeout
    private int escalationThreshold = 2;     // escalate if at least 2 guardians time out
    private long adaptiveRetryMs = 20;       // adaptive 2/2 retry window

    /** PVSC config for critical rejection detection. */
    private volatile PvscConfig pvscConfig;

    /** Stats. */
    private final AtomicLong totalValidations = new AtomicLong();
    private final AtomicLong totalAccepted = new AtomicLong();
    private final AtomicLong totalRejected = new AtomicLong();
    private final AtomicLong totalDegraded = new AtomicLong();
    private final AtomicLong totalEscalated = new AtomicLong();
    private final AtomicLong totalOrphanVotes = new AtomicLong();
    private final AtomicLong totalFastPathCommits = new AtomicLong();

    public GuardianConsensus(LiteEventLog broker, int quorumSize) {
        this.broker = broker;
        this.guardianPool = new CopyOnWriteArrayList<>();
        this.revokedContracts = ConcurrentHashMap.newKeySet();
        this.excludedGuardians = ConcurrentHashMap.newKeySet();
        this.quorumSize = quorumSize;
    }

    public GuardianConsensus(LiteEventLog broker) {
        this(broker, 3);
    }

    /** Set escalation callback. */
    public void setSentinelEscalation(SentinelEscalation callback) {
        this.sentinelEscalation = callback;
    }

    /** Set vote observer. */
    public void setVoteObserver(VoteObserver observer) {
        this.voteObserver = observer;
    }

    /** Set guardian timeout (default 100ms). */
    public void setGuardianTimeoutMs(long ms) { this.guardianTimeoutMs = ms; }

    /** Set fallback quorum for degraded mode (default 2). */
    public void setFallbackQuorum(int q) { this.fallbackQuorum = q; }

    /** Set escalation threshold (default 2). */
    public void setEscalationThreshold(int t) { this.escalationThreshold = t; }

    /** Set adaptive 2/2 retry window in ms (default 20). */
    public void setAdaptiveRetryMs(long ms) { this.adaptiveRetryMs = ms; }

    /** Set PVSC config for critical rejection detection. */
    public void setPvscConfig(PvscConfig config) { this.pvscConfig = config; }

    /**
     * Register a guardian in the pool.
     *
     * @param guardianId    unique identifier
     * @param inputSchema   guardian's input schema hash
     * @param outputSchema  guardian's output schema hash
     * @param logicId       guardian's logic identifier
     * @param guardian      the guardian implementation
     */
    public void registerGuardian(String guardianId, String inputSchema,
                                   String outputSchema, String logicId, Guardian guardian) {
        String contractHash = ContextPassport.contractHash(inputSchema, outputSchema, logicId);
        guardianPool.add(new GuardianEntry(guardianId, contractHash, guardian));
        log.info("Guardian registered: {} (contract: {}...)", guardianId,
                contractHash.substring(0, 12));
    }

    /**
     * Propose guardian revocation. The request is published and awaits human approval.
     */
    public RevocationRequest proposeRevocation(String contractHash, String reason,
                                                 List<String> evidenceHashes) {
        String sentinelSig = ContextPassport.sha256("sentinel:" + contractHash + ":" + reason);
        var req = new RevocationRequest(contractHash, reason, evidenceHashes,
                sentinelSig, "PENDING_HUMAN_APPROVAL");

        log.warn("REVOCATION PROPOSED: contract={}... reason={}",
                contractHash.substring(0, Math.min(12, contractHash.length())), reason);

        try {
            broker.publish("pvsc.revocations", MAPPER.writeValueAsBytes(req));
        } catch (Exception e) {
            log.error("Failed to publish revocation request: {}", e.getMessage());
        }

        return req;
    }

    /**
     * Confirm revocation (after human approval).
     */
    public void confirmRevocation(String contractHash) {
        revokedContracts.add(contractHash);

        // Remove from pool
        guardianPool.removeIf(g -> g.contractHash().equals(contractHash));

        log.warn("GUARDIAN REVOKED: contract={}...",
                contractHash.substring(0, Math.min(12, contractHash.length())));
    }

    // ── Guardian Quarantine ──────────────────────────────────────────────────

    /** Exclude a guardian from future consensus rounds (adaptive quarantine). */
    public void excludeGuardian(String guardianId) {
        excludedGuardians.add(guardianId);
        log.warn("GUARDIAN EXCLUDED from consensus: {}", guardianId);
    }

    /** Re-include a guardian in consensus rounds. */
    public void reinstateGuardian(String guardianId) {
        excludedGuardians.remove(guardianId);
        log.info("GUARDIAN REINSTATED for consensus: {}", guardianId);
    }

    /** Get unmodifiable set of excluded guardian IDs. */
    public Set<String> getExcludedGuardians() {
        return Collections.unmodifiableSet(excludedGuardians);
    }

    /**
     * Execute consensus validation for a ContextPassport.
     *
     * <p>Auto-selects guardians using the VRF seed, launches them in virtual
     * threads, and collects votes with adaptive timeout.
     *
     * @param passport the pre-validated ContextPassport
     * @return the consensus result
     */
    public ConsensusResult validate(ContextPassport passport) {
        long startNanos = System.nanoTime();
        totalValidations.incrementAndGet();

        // Select guardians (exclude revoked and quarantined)
        var eligible = guardianPool.stream()
                .filter(g -> !revokedContracts.contains(g.contractHash()))
                .filter(g -> !excludedGuardians.contains(g.guardianId()))
                .toList();

        if (eligible.size() < quorumSize) {
            log.warn("Insufficient guardians ({}/{}) — escalating",
                    eligible.size(), quorumSize);
            totalEscalated.incrementAndGet();
            escalateToSentinel(passport, List.of(), "Insufficient guardians: "
                    + eligible.size());
            return new ConsensusResult(ConsensusOutcome.ESCALATED_HUMAN, null,
                    List.of(), 0, 0, 0, elapsedMs(startNanos), false);
        }

        // VRF seed for guardian selection: the passport's VRF output when it carries one,
        // otherwise the HMAC fallback
        long walOffset = broker.getTotalPublished();
        String seed = passport.guardianSeed() != null
                ? passport.guardianSeed()
                : ContextPassport.vrfConsensusSeed(
                passport.messageHash(), walOffset, passport.messageId());

        // Select guardians by seed
        List<GuardianEntry> selected = selectGuardians(eligible, seed, quorumSize);

        return validateWithGuardians(passport, selected, startNanos);
    }

    /**
     * Execute consensus with specific guardians.
     *
     * @param passport  the ContextPassport
     * @param guardians the specific guardians to use
     * @return the consensus result
     */
    public ConsensusResult validateWithGuardians(ContextPassport passport,
                                                   List<GuardianEntry> guardians) {
        long startNanos = System.nanoTime();
        totalValidations.incrementAndGet();
        return validateWithGuardians(passport, guardians, startNanos);
    }

    /**
     * Internal: executes consensus with a shared BlockingQueue architecture.
     *
     * <p>Fast-path: 2/3 concordance → commit immediately.
     * <p>1/3 timeout → 2/2 degraded mode.
     * <p>Single accept at deadline → adaptive retry for a second concordant vote.
     * <p>Orphan collector: stores remaining votes as ORPHAN_VOTE asynchronously.
     * <p>Dynamic timeout based on EWMA of guardian response times.
     */
    private ConsensusResult validateWithGuardians(ContextPassport passport,
                                                     List<GuardianEntry> selected,
                                                     long startNanos) {
        // CognitiveTTL pre-check — expired-on-arrival messages → escalate
        var ttl = passport.ttlCognitif();
        if (ttl != null) {
            long ageMs = java.time.Duration.between(passport.timestamp(), Instant.now()).toMillis();
            if (ttl.isExpired(0, ageMs, quorumSize)) {
                log.warn("CognitiveTTL expired for message {} (age={}ms, ttl={}ms)",
                        passport.messageId(), ageMs, ttl.maxTimeMs());
                totalEscalated.incrementAndGet();
                escalateToSentinel(passport, List.of(),
                        "CognitiveTTL expired: age=" + ageMs + "ms > maxTime=" + ttl.maxTimeMs() + "ms");
                return new ConsensusResult(ConsensusOutcome.ESCALATED_HUMAN, null,
                        List.of(), 0, 0, 0, elapsedMs(startNanos), true);
            }
        }

        // Dynamic timeout based on EWMA of guardian response times
        long effectiveTimeoutMs = computeDynamicTimeout();

        // CognitiveTTL tightens the timeout: don't wait longer than the remaining TTL
        if (ttl != null) {
            long ageMs = java.time.Duration.between(passport.timestamp(), Instant.now()).toMillis();
            long remainingTtlMs = ttl.maxTimeMs() - ageMs;
            if (remainingTtlMs > 0 && remainingTtlMs < effectiveTimeoutMs) {
                effectiveTimeoutMs = remainingTtlMs;
            }
        }

        int requiredAccepts = (quorumSize / 2) + 1;  // 2 for 3 guardians
        int requiredRejects = quorumSize - requiredAccepts + 1; // 2 for 3 guardians — early reject exit

        // Shared BlockingQueue: guardians drop their results asynchronously
        java.util.concurrent.BlockingQueue<VoteEnvelope> voteQueue =
                new java.util.concurrent.LinkedBlockingQueue<>();

        // Per-guardian virtual threads — fire and forget, results go to the queue
        String voteTopic = "pvsc.votes." + passport.messageId();
        for (var entry : selected) {
            Thread.ofVirtual().name("guardian-" + entry.guardianId()).start(() -> {
                long t0 = System.nanoTime();
                try {
                    var vote = entry.guardian().validate(passport);
                    long elapsed = System.nanoTime() - t0;
                    voteQueue.offer(new VoteEnvelope(vote, elapsed, entry.guardianId()));
                    publishVoteToWal(voteTopic, vote, false);
                } catch (Exception e) {
                    long elapsed = System.nanoTime() - t0;
                    var errorVote = Vote.reject(entry.guardianId(), entry.contractHash(),
                            "Guardian error: " + e.getMessage());
                    voteQueue.offer(new VoteEnvelope(errorVote, elapsed, entry.guardianId()));
                    publishVoteToWal(voteTopic, errorVote, false);
                }
            });
        }

        // Main loop: read results as they arrive — fast-path and slow-path
        List<Vote> collected = new ArrayList<>();
        Set<String> answered = new java.util.HashSet<>();
        int accepts = 0;
        int rejects = 0;
        boolean fastPathFired = false;

        long deadlineNanos = System.nanoTime() + effectiveTimeoutMs * 1_000_000;
        while (collected.size() < quorumSize) {
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) break;

            VoteEnvelope envelope;
            try {
                envelope = voteQueue.poll(remainingNanos, java.util.concurrent.TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (envelope == null) break; // queue drained and deadline expired

            collected.add(envelope.vote());
            answered.add(envelope.guardianId());
            updateEwma(envelope.guardianId(), envelope.responseNanos());

            if (envelope.vote().accept()) {
                accepts++;
            } else {
                rejects++;
            }

            // Fast-path: 2/3 accepts → commit immediately without waiting for 3rd
            if (accepts >= requiredAccepts) {
                fastPathFired = true;
                totalFastPathCommits.incrementAndGet();
                break;
            }

            // Early reject: not enough votes remaining to reach accept quorum
            if (rejects >= requiredRejects) {
                fastPathFired = true;
                break;
            }
        }

        // Remaining pending guardians become timeouts
        int timeouts = quorumSize - collected.size();

        // Adaptive 2/2 retry: if exactly 1 vote arrived and it is an accept, poll briefly
        if (!fastPathFired && timeouts > 0 && collected.size() == 1
                && accepts == 1 && adaptiveRetryMs > 0) {
            log.debug("2/2 retry: polling {}ms for a second concordant vote", adaptiveRetryMs);
            // Another guardian might respond shortly
            try {
                VoteEnvelope retryEnvelope = voteQueue.poll(adaptiveRetryMs,
                        java.util.concurrent.TimeUnit.MILLISECONDS);
                if (retryEnvelope != null) {
                    collected.add(retryEnvelope.vote());
                    answered.add(retryEnvelope.guardianId());
                    updateEwma(retryEnvelope.guardianId(), retryEnvelope.responseNanos());
                    if (retryEnvelope.vote().accept()) accepts++; else rejects++;
                    timeouts = quorumSize - collected.size();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Fill remaining pending guardians as timeouts (unless fast-path fired)
        int pending = quorumSize - collected.size();
        if (fastPathFired) {
            timeouts = 0; // fast-path means remaining voters are orphans, not timeouts
        } else {
            timeouts = pending;
            int i = 0;
            for (var entry : selected) {
                if (i < timeouts && !answered.contains(entry.guardianId())) {
                    collected.add(Vote.timeout(entry.guardianId()));
                    i++;
                }
            }
            for (; i < timeouts; i++) {
                collected.add(Vote.timeout("guardian-timeout-" + i));
            }
        }

        // Orphan collector: if we have pending virtual threads, store stragglers async
        if (pending > 0) {
            startOrphanCollector(voteQueue, pending, voteTopic, passport.messageId());
        }

        // Decision
        return decide(passport, collected, accepts, rejects, timeouts, fastPathFired, startNanos);
    }

    /**
     * Final decision logic based on concordance rules.
     */
    private ConsensusResult decide(ContextPassport passport, List<Vote> votes,
                                     int accepts, int rejects, int timeouts, boolean fastPathFired,
                                     long startNanos) {
        // Notify vote observer — non-timeout votes only
        var observer = voteObserver;
        if (observer != null) {
            var realVotes = votes.stream()
                    .filter(v -> !"TIMEOUT".equals(v.reason()))
                    .toList();
            if (!realVotes.isEmpty()) {
                observer.onVotesCollected(realVotes);
            }
        }

        int requiredAccepts = (quorumSize / 2) + 1;

        // Too many timeouts → degraded threshold exceeded
        if (timeouts >= escalationThreshold) {
            totalEscalated.incrementAndGet();
            escalateToSentinel(passport, votes,
                    "Too many guardian timeouts: " + timeouts);
            publishDegradedEvent(passport, votes, "ESCALATED");
            return new ConsensusResult(ConsensusOutcome.ESCALATED_HUMAN, null,
                    List.copyOf(votes), accepts, rejects, timeouts, elapsedMs(startNanos), true);
        }

        // Degraded mode: 1 timeout, 2/2 concordance
        if (timeouts == 1 && accepts >= fallbackQuorum) {
            totalDegraded.incrementAndGet();
            String hFinal = computeHFinal(votes);
            publishDegradedEvent(passport, votes, "DEGRADED_2OF2");
            return new ConsensusResult(ConsensusOutcome.DEGRADED_2OF2, hFinal,
                    List.copyOf(votes), accepts, rejects, timeouts, elapsedMs(startNanos), true);
        }

        // Standard 2/3+ concordance
        if (accepts >= requiredAccepts) {
            // Surface critical rejections before declaring ACCEPTED
            var cfg = pvscConfig;
            if (cfg != null && rejects > 0) {
                var criticalRejects = votes.stream()
                        .filter(v -> !v.accept() && !"TIMEOUT".equals(v.reason()))
                        .filter(v -> RejectionCategory.classify(v.reason(), cfg).blocksConsensus())
                        .toList();
                if (!criticalRejects.isEmpty()) {
                    totalEscalated.incrementAndGet();
                    String hFinal = computeHFinal(votes);
                    String criticalReasons = criticalRejects.stream()
                            .map(Vote::reason).distinct().toList().toString();
                    escalateToSentinel(passport, votes,
                            "Consensus 2/3 but critical rejection: " + criticalReasons);
                    log.warn("PVSC ESCALATED (critical rejection) in {}ms: {} — reasons: {}",
                            elapsedMs(startNanos), passport.messageId(), criticalReasons);
                    return new ConsensusResult(ConsensusOutcome.ESCALATED_HUMAN,
                            hFinal, List.copyOf(votes), accepts, rejects, timeouts,
                            elapsedMs(startNanos), false);
                }
            }

            totalAccepted.incrementAndGet();
            String hFinal = computeHFinal(votes);
            publishCommitEvent(passport, hFinal, votes);

            String pathLabel = fastPathFired ? "fast-path" : "full";
            log.debug("PVSC ACCEPTED ({}) in {}ms: {}", pathLabel, elapsedMs(startNanos), passport.messageId());
            return new ConsensusResult(ConsensusOutcome.ACCEPTED, hFinal,
                    List.copyOf(votes), accepts, rejects, timeouts, elapsedMs(startNanos), false);
        }

        // Accept quorum not reached → escalate
        totalRejected.incrementAndGet();
        String hFinal = computeHFinal(votes);
        escalateToSentinel(passport, votes,
                "Consensus failed: " + accepts + "/" + votes.size());
        return new ConsensusResult(ConsensusOutcome.REJECTED, hFinal,
                List.copyOf(votes), accepts, rejects, timeouts, elapsedMs(startNanos), false);
    }

    /**
     * Start an async orphan collector on a virtual thread.
     * When the main consensus loop resolves early, remaining guardian
     * votes are stored in the WAL as ORPHAN_VOTE for post-mortem analysis.
     */
    private void startOrphanCollector(java.util.concurrent.BlockingQueue<VoteEnvelope> queue,
                                       int expectedOrphans, String voteTopic, String messageId) {
        Thread.ofVirtual().name("pvsc-orphan-" + messageId).start(() -> {
            for (int i = 0; i < expectedOrphans; i++) {
                try {
                    VoteEnvelope orphan = queue.poll(guardianTimeoutMs * 2,
                            java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (orphan != null) {
                        totalOrphanVotes.incrementAndGet();
                        updateEwma(orphan.guardianId(), orphan.responseNanos());
                        publishVoteToWal(voteTopic, orphan.vote(), true);
                        log.debug("ORPHAN_VOTE stored: guardian={} accept={} msg={}",
                                orphan.guardianId(), orphan.vote().accept(), messageId);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }

    /**
     * Update EWMA of guardian response time.
     * Formula: EWMA_guardian = 0.3 * response_time_ms + 0.7 * EWMA_previous
     */
    private void updateEwma(String guardianId, long responseNanos) {
        double responseMs = responseNanos / 1_000_000.0;
        guardianResponseEwma.compute(guardianId, (k, prev) -> {
            if (prev == null) return responseMs;
            return EWMA_ALPHA * responseMs + (1.0 - EWMA_ALPHA) * prev;
        });
    }

    /**
     * Compute dynamic timeout as max(MIN_TIMEOUT_MS, max(EWMA) * TIMEOUT_MULTIPLIER).
     * If no EWMA data yet, returns the static guardianTimeoutMs.
     */
    long computeDynamicTimeout() {
        if (guardianResponseEwma.isEmpty()) {
            return guardianTimeoutMs;
        }
        double maxEwma = guardianResponseEwma.values().stream()
                .mapToDouble(Double::doubleValue).max().orElse(guardianTimeoutMs);
        return Math.max(MIN_TIMEOUT_MS, (long) (maxEwma * TIMEOUT_MULTIPLIER));
    }

    /**
     * Compute hFinal from non-timeout vote hashes.
     */
    private String computeHFinal(List<Vote> votes) {
        var hashes = votes.stream()
                .filter(v -> !"TIMEOUT".equals(v.reason()))
                .map(Vote::voteHash)
                .toList();
        return hashes.isEmpty() ? null : ContextPassport.consensusProof(hashes);
    }

    /**
     * Publish individual vote to WAL topic.
     */
    private void publishVoteToWal(String voteTopic, Vote vote, boolean orphan) {
        try {
            var payload = new java.util.LinkedHashMap<String, Object>();
            payload.put("guardianId", vote.guardianId());
            payload.put("contractHash", vote.contractHash() != null ? vote.contractHash() : "");
            payload.put("accept", vote.accept());
            payload.put("reason", vote.reason());
            payload.put("voteHash", vote.voteHash());
            payload.put("orphan", orphan);
            payload.put("timestamp", System.currentTimeMillis());
            broker.publish(voteTopic, MAPPER.writeValueAsBytes(payload));
        } catch (Exception e) {
            log.error("Failed to publish vote: {}", e.getMessage());
        }
    }

    /**
     * Publish commit event to WAL.
     */
    private void publishCommitEvent(ContextPassport passport, String hFinal, List<Vote> votes) {
        try {
            broker.publish("pvsc.commits", MAPPER.writeValueAsBytes(Map.of(
                    "messageId", passport.messageId(),
                    "hFinal", hFinal != null ? hFinal : "",
                    "votes", votes.size(),
                    "accepts", votes.stream().filter(Vote::accept).count(),
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish commit event: {}", e.getMessage());
        }
    }

    /**
     * Publish degraded consensus event (DEGRADED_CONSENSUS flag).
     * Traced every time, both DEGRADED_2OF2 and ESCALATED.
     */
    private void publishDegradedEvent(ContextPassport passport, List<Vote> votes, String flag) {
        try {
            broker.publish("pvsc.degraded", MAPPER.writeValueAsBytes(Map.of(
                    "messageId", passport.messageId(),
                    "flag", flag,
                    "votes", votes.size(),
                    "timeouts", votes.stream().filter(v -> "TIMEOUT".equals(v.reason())).count(),
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish degraded event: {}", e.getMessage());
        }
    }

    /**
     * Escalate to the sentinel (human-in-the-loop).
     *
     * <p>Invokes the {@link SentinelEscalation} callback if configured and
     * publishes to {@code pvsc.escalations} (WAL durability).
     *
     * <p>If no callback is configured, the event is still in the WAL for external
     * consumers.
     */
    private void escalateToSentinel(ContextPassport passport, List<Vote> votes, String reason) {
        log.warn("PVSC ESCALATION: {} — messageId={}", reason, passport.messageId());

        // In-memory callback
        var sentinel = this.sentinelEscalation;
        if (sentinel != null) {
            sentinel.escalate(passport, votes, reason);
        }

        try {
            broker.publish("pvsc.escalations", MAPPER.writeValueAsBytes(Map.of(
                    "messageId", passport.messageId(),
                    "reason", reason,
                    "voteCount", votes.size(),
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish escalation: {}", e.getMessage());
        }
    }

    /**
     * Select N guardians from the eligible pool using VRF seed.
     *
     * @param eligible pool of non-revoked guardians
     * @param seed     VRF consensus seed string
     * @param count    number of guardians to select
     * @return selected guardian entries
     */
    List<GuardianEntry> selectGuardians(List<GuardianEntry> eligible, String seed, int count) {
        if (eligible.size() <= count) {
            return List.copyOf(eligible);
        }

        // Use seed bytes to deterministically select indices
        Set<Integer> indices = new java.util.LinkedHashSet<>();
        byte[] seedBytes = seed.getBytes(StandardCharsets.UTF_8);

        for (int i = 0; indices.size() < count && i < seedBytes.length; i++) {
            int idx = Math.abs(seedBytes[i] % eligible.size());
            indices.add(idx);
        }

        // Pad if needed (sequential fill)
        for (int attempt = 0; indices.size() < count && attempt < count * 2; attempt++) {
            indices.add(attempt % eligible.size());
        }

        List<GuardianEntry> selected = new ArrayList<>();
        for (int idx : indices) {
            selected.add(eligible.get(idx));
        }
        return selected;
    }

    // ── Semantic Verification ─────────────────────────────────────────────────

    /** Minimum cosine similarity required between intentVec and resultVec. Default 0.95. */
    private double semanticThreshold = 0.95;

    /** Stats for semantic verification. */
    private final AtomicLong totalSemanticVerifications = new AtomicLong();
    private final AtomicLong totalSemanticPasses = new AtomicLong();
    private final AtomicLong totalSemanticFailures = new AtomicLong();

    /** Set the cosine similarity threshold for semantic verification. */
    public void setSemanticThreshold(double threshold) {
        this.semanticThreshold = threshold;
    }

    /**
     * Semantic verification: compare the stateSnapshot embedding (intent)
     * against the execution result embedding. Cosine similarity must be >= threshold.
     *
     * <p>Uses the provided EmbeddingService. If no service is available, or if
     * embedding generation fails, the result passes trivially.
     *
     * @param passport        the ContextPassport containing the stateSnapshot
     * @param executionResult the PVSC execution result with reasoning
     * @param embeddingService the embedding service to use
     * @return ConsensusResult with ACCEPTED or REJECTED based on similarity
     */
    public ConsensusResult semanticVerify(ContextPassport passport,
                                           PvscExecutor.ExecutionResult executionResult,
                                           EmbeddingService embeddingService) {
        long startNanos = System.nanoTime();
        totalSemanticVerifications.incrementAndGet();

        if (embeddingService == null || !embeddingService.isAvailable()) {
            totalSemanticPasses.incrementAndGet();
            return new ConsensusResult(ConsensusOutcome.ACCEPTED, null,
                    List.of(), 0, 0, 0, elapsedMs(startNanos), false);
        }

        // Extract intent text from stateSnapshot
        String intentText = new String(passport.stateSnapshot(), StandardCharsets.UTF_8);
        String resultText = executionResult.reasoning();

        float[] intentVec;
        float[] resultVec;
        try {
            intentVec = embeddingService.embed(intentText);
            resultVec = embeddingService.embed(resultText);
        } catch (Exception e) {
            // Embedding failure never punishes the message
            log.debug("Embedding failed for semantic verify, passing trivially: {}", e.getMessage());
            totalSemanticPasses.incrementAndGet();
            return new ConsensusResult(ConsensusOutcome.ACCEPTED, null,
                    List.of(), 0, 0, 0, elapsedMs(startNanos), false);
        }

        float similarity = HashBowEmbeddingService.cosineSimilarity(intentVec, resultVec);
        boolean accepted = similarity >= semanticThreshold;

        if (accepted) {
            totalSemanticPasses.incrementAndGet();
            var votes = List.of(Vote.accept("semantic-check", "",
                    String.format("cosine=%.4f >= %.2f", similarity, semanticThreshold)));
            String hFinal = ContextPassport.consensusProof(
                    votes.stream().map(Vote::voteHash).toList());
            return new ConsensusResult(ConsensusOutcome.ACCEPTED, hFinal,
                    votes, 1, 0, 0, elapsedMs(startNanos), false);
        } else {
            totalSemanticFailures.incrementAndGet();
            var votes = List.of(Vote.reject("semantic-check", "",
                    String.format("cosine=%.4f < %.2f", similarity, semanticThreshold)));
            log.warn("Semantic verification FAILED: cosine={} < threshold={} for message {}",
                    similarity, semanticThreshold, passport.messageId());
            return new ConsensusResult(ConsensusOutcome.REJECTED, null,
                    votes, 0, 1, 0, elapsedMs(startNanos), false);
        }
    }

    /** Get total semantic verifications performed. */
    public long getTotalSemanticVerifications() { return totalSemanticVerifications.get(); }

    /** Get total semantic verification passes. */
    public long getTotalSemanticPasses() { return totalSemanticPasses.get(); }

    /** Get total semantic verification failures. */
    public long getTotalSemanticFailures() { return totalSemanticFailures.get(); }

    // ── Accessors ────────────────────────────────────────────────────────────

    public long getTotalValidations() { return totalValidations.get(); }
    public long getTotalAccepted() { return totalAccepted.get(); }
    public long getTotalRejected() { return totalRejected.get(); }
    public long getTotalDegraded() { return totalDegraded.get(); }
    public long getTotalEscalated() { return totalEscalated.get(); }
    public long getTotalOrphanVotes() { return totalOrphanVotes.get(); }
    public long getTotalFastPathCommits() { return totalFastPathCommits.get(); }
    public int getGuardianPoolSize() { return guardianPool.size(); }
    public Set<String> getRevokedContracts() { return Collections.unmodifiableSet(revokedContracts); }

    /** Get unmodifiable snapshot of per-guardian EWMA response times. */
    public Map<String, Double> getGuardianResponseEwma() {
        return Map.copyOf(guardianResponseEwma);
    }

    /** Get copy of guardian pool entries. */
    public List<GuardianEntry> getGuardianEntries() {
        return List.copyOf(guardianPool);
    }

    @Override
    public void close() {
        log.info("PVSC consensus shutdown: validations={}, accepted={}, rejected={}, degraded={}, escalated={}, orphans={}, fastPath={}",
                totalValidations.get(), totalAccepted.get(), totalRejected.get(),
                totalDegraded.get(), totalEscalated.get(), totalOrphanVotes.get(),
                totalFastPathCommits.get());
    }

    private long elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
