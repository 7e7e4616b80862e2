package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sentinel bridge bound to GuardianConsensus.
 *
 * <ul>
 *   <li>Observes votes via VoteObserver callback</li>
 *   <li>Tracks guardian reputation with sliding windows</li>
 *   <li>Auto-exclusion: SentinelBridge tells GuardianConsensus to remove guardians with critical minority rates</li>
 *   <li>Persistent reputation: optional ReputationStore for crash recovery</li>
 *   <li>Blacklist propagation: publishes revocations to WAL for cluster-wide sync</li>
 *   <li>Revocation ceremony: propose → confirm/deny → publish</li>
 * </ul>
 *
 * <p>Guardian exclusion calls GuardianConsensus synchronously.
 */
public final class SentinelBridge implements GuardianConsensus.SentinelEscalation, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SentinelBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    private final GuardianConsensus consensus;

    // ── Real-time guardian reputation (sliding window) ────────────────────
    private final ConcurrentHashMap<String, VoteRingBuffer> guardianReputation = new ConcurrentHashMap<>();
    /** Per guardian, one entry per round: true when it voted against that round's majority. */
    private final ConcurrentHashMap<String, VoteRingBuffer> guardianMinorityVotes = new ConcurrentHashMap<>();
    /**
     * Read only when a guardian's buffer is first created, so changing it later leaves existing
     * buffers at their old capacity.
     */
    private int reputationWindowSize = 100;
    /**
     * These thresholds are compared against the share of a guardian's recent rounds in which it
     * voted against the round's majority, which ranges from 0 to 1.
     */
    private double minorityThresholdPct = 0.30;       // Propose revocation at >=30% minority votes
    private double criticalMinorityThresholdPct = 0.70; // Auto-exclude at >=70% minority rate
    private int minVotesForRevocation = 10;       // Minimum votes before evaluating

    // ── Revocation state ──
    private final ConcurrentHashMap<String, RevocationProposal> pendingRevocations = new ConcurrentHashMap<>();
    /**
     * Holds both APPROVED and DENIED proposals in decision order; approved ones also increment
     * totalRevocationsApproved.
     */
    private final List<RevocationProposal> appliedRevocations = new CopyOnWriteArrayList<>();

    // ── Auto-exclusion tracking ──
    private final Set<String> autoExcludedGuardians = ConcurrentHashMap.newKeySet();
    private final AtomicLong totalAutoExclusions = new AtomicLong();

    // ── Persistent reputation store (optional) ──
    private volatile ReputationStore reputationStore;

    // ── Escalation tracking ──
    private final List<EscalationRecord> escalations = new CopyOnWriteArrayList<>();
    private volatile String alertTopic = "pulse.sentinel.alerts";

    // ── Background WAL scanner ──
    private volatile Thread walScannerThread;
    private volatile boolean scannerRunning;
    /**
     * Next pvsc.commits offset to read; it only moves forward, to the last event read plus one.
     */
    private final AtomicLong walScanOffset = new AtomicLong(0);

    // ── Metrics ──
    private final AtomicLong totalVotesTracked = new AtomicLong();
    private final AtomicLong totalRevocationProposals = new AtomicLong();
    private final AtomicLong totalRevocationsApproved = new AtomicLong();

    public record EscalationRecord(
            String messageId,
            String reason,
            List<GuardianConsensus.Vote> votes,
            long timestamp,
            String resolution  // "pending" when created
    ) {
    }

    public record RevocationProposal(
            String id,
            String contractHash,
            String guardianId,
            String reason,
            List<String> evidenceMessageIds,
            double minorityRate,
            long proposedAt,
            String status // PENDING, APPROVED, DENIED
    ) {
        public RevocationProposal withStatus(String newStatus) {
            return new RevocationProposal(id, contractHash, guardianId, reason, evidenceMessageIds, minorityRate, proposedAt, newStatus);
        }
    }

    /**
     * Sliding-window vote tracker per guardian.
     * Tracks last N votes as a circular buffer.
     */
    static final class VoteRingBuffer {
        /**
         * Slots beyond count are unused until the buffer first wraps.
         */
        private final boolean[] votes; // true = accept, false = reject
        private int head = 0;
        private int count = 0;

        /**
         * Capacity must be at least 1: zero makes add() index out of bounds and the modulo divide
         * by zero.
         */
        VoteRingBuffer(int capacity) {
            this.votes = new boolean[capacity];
        }

        synchronized void add(boolean accept) {
            votes[head] = accept;
            head = (head + 1) % votes.length;
            if (count < votes.length) count++;
        }

        synchronized int size() {
            return count;
        }

        synchronized int accepts() {
            int a = 0;
            for (int i = 0; i < count; i++) {
                // Walks from oldest to newest; adding votes.length keeps the index non-negative.
                // With capacity 4, head 1 and count 4, i=0 maps to slot 1, the oldest vote.
                int idx = ((head - count + i) % votes.length + votes.length) % votes.length;
                if (votes[idx]) a++;
            }
            return a;
        }

        synchronized int rejects() {
            return count - accepts();
        }

        /**
         * Rate of the rarer choice in this guardian's own window, e.g. 7 accepts and 3 rejects
         * give 0.3. It can never exceed 0.5.
         */
        synchronized double minorityRate() {
            if (count == 0) return 0;
            int minority = Math.min(accepts(), rejects());
            return (double) minority / count;
        }

        synchronized double acceptRate() {
            if (count == 0) return 0;
            return (double) accepts() / count;
        }
    }

    /**
     * Registers itself on the consensus for both escalations and completed votes, so tracking
     * starts as soon as the bridge is built.
     */
    public SentinelBridge(LiteEventLog broker, GuardianConsensus consensus) {
        this.broker = broker;
        this.consensus = consensus;
        consensus.setSentinelEscalation(this);
        consensus.setVoteObserver(this::onAllVotesCollected);
        log.info("SentinelBridge wired to GuardianConsensus (escalation + vote observer)");
    }

    /**
     * Called by GuardianConsensus when all votes for a message are collected.
     * Updates reputation and checks for anomalies.
     */
    private void onAllVotesCollected(List<GuardianConsensus.Vote> votes) {
        for (var vote : votes) {
            trackVote(vote);
        }
        detectSuspectGuardians(votes);
    }

    /**
     * Configure reputation tracking.
     */
    public void setReputationWindowSize(int size) {
        // Must be positive; it only affects buffers created after this call.
        this.reputationWindowSize = size;
    }

    public void setMinorityThresholdPct(double pct) {
        this.minorityThresholdPct = pct;
    }

    public void setCriticalMinorityThresholdPct(double pct) {
        this.criticalMinorityThresholdPct = pct;
    }

    public void setMinVotesForRevocation(int min) {
        this.minVotesForRevocation = min;
    }

    public void setAlertTopic(String topic) {
        this.alertTopic = topic;
    }

    /**
     * Set persistent reputation store for crash recovery.
     */
    public void setReputationStore(ReputationStore store) {
        this.reputationStore = store;
    }

    // ══════════════════════════════════════════════════════════════
    // AUTO-EXCLUSION — SentinelBridge tells GuardianConsensus to remove guardians
    // ══════════════════════════════════════════════════════════════

    /**
     * Auto-exclude a guardian from quorum. Called when anomaly detected.
     * Calls GuardianConsensus.excludeGuardian().
     */
    public void excludeGuardian(String agentId, String reason) {
        // Repeated calls for the same guardian are ignored, so the consensus, counter, event and
        // store see each exclusion once.
        if (agentId == null || !autoExcludedGuardians.add(agentId)) return;

        // Tell GuardianConsensus to exclude this guardian
        consensus.excludeGuardian(agentId);
        totalAutoExclusions.incrementAndGet();

        log.warn("GUARDIAN AUTO-EXCLUDED: {} — reason: {}", agentId, reason);

        // Publish exclusion event to WAL
        try {
            // Map.of rejects null values, so a null reason ends in the logged publish failure
            // rather than an event.
            broker.publish("pvsc.exclusions", MAPPER.writeValueAsBytes(Map.of(
                    "event", "GUARDIAN_EXCLUDED",
                    "guardianId", agentId,
                    "reason", reason,
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish exclusion event for {}: {}", agentId, e.getMessage());
        }

        // Persist to store
        var store = this.reputationStore;
        // Persisting after the in-memory exclusion lets loadPersistedReputation() restore it on
        // restart.
        if (store != null) store.markExcluded(agentId);
    }

    /**
     * Returns the guardians that have been auto-excluded.
     */
    public Set<String> getAutoExcludedGuardians() {
        return Collections.unmodifiableSet(autoExcludedGuardians);
    }

    public long getTotalAutoExclusions() { return totalAutoExclusions.get(); }

    /**
     * Load persisted reputation on startup. Restores blacklisted guardians.
     */
    public void loadPersistedReputation() {
        var store = this.reputationStore;
        if (store == null) return;

        var records = store.loadAll();
        for (var record : records) {
            if (record.excluded()) {
                autoExcludedGuardians.add(record.guardianId());
                consensus.excludeGuardian(record.guardianId());
            }
            // Restore vote counts
            if (record.totalVotes() > 0) {
                // Synthetic votes are appended to any buffer that already exists for this
                // guardian.
                var buf = guardianReputation.computeIfAbsent(record.guardianId(),
                        k -> new VoteRingBuffer(reputationWindowSize));
                // Approximate: fill buffer with estimated votes
                int accepts = (int) Math.round(record.acceptanceRate() * record.totalVotes());
                int rejects = record.totalVotes() - accepts;
                // The history is replayed as at most one window of votes at the stored accept
                // rate. For example, rate 0.8 and 250 votes with a window of 100 give 80 accepts
                // followed by 20 rejects.
                int total = Math.min(record.totalVotes(), reputationWindowSize);
                int syntheticAccepts = (int) Math.round(record.acceptanceRate() * total);
                int syntheticRejects = total - syntheticAccepts;
                for (int i = 0; i < syntheticAccepts; i++) buf.add(true);
                for (int i = 0; i < syntheticRejects; i++) buf.add(false);
            }
        }

        log.info("Loaded {} persisted reputation records ({} excluded)", records.size(),
                records.stream().filter(ReputationStore.ReputationRecord::excluded).count());
    }

    /**
     * Called by GuardianConsensus on escalation to Sentinel.
     */
    @Override
    public void escalate(ContextPassport passport, List<GuardianConsensus.Vote> votes, String reason) {
        log.warn("SENTINEL ESCALATION: {} (message: {})", reason, passport.messageId());

        escalations.add(new EscalationRecord(
                passport.messageId(), reason, votes, System.currentTimeMillis(), "pending"));

        // Track votes in sliding window
        for (var vote : votes) {
            trackVote(vote);
        }

        // Detect suspect guardians
        detectSuspectGuardians(votes);

        // Publish alert to WAL
        publishAlert(passport, votes, reason);
    }

    /**
     * Track a guardian's vote in the sliding window.
     */
    public void trackVote(GuardianConsensus.Vote vote) {
        // Timeouts and votes without a guardian are left out, so missing responses never move a
        // reputation.
        if (vote.guardianId() == null || "TIMEOUT".equals(vote.reason())) return; // skip timeouts

        var buf = guardianReputation.computeIfAbsent(vote.guardianId(),
                k -> new VoteRingBuffer(reputationWindowSize));
        buf.add(vote.accept());
        totalVotesTracked.incrementAndGet();

        // Persist to store for crash recovery
        var store = this.reputationStore;
        if (store != null) {
            // Saves a snapshot of the whole window on every vote, with "unknown" when the vote
            // carries no contract hash.
            store.save(new ReputationStore.ReputationRecord(
                    vote.guardianId(),
                    vote.contractHash() != null ? vote.contractHash() : "unknown",
                    buf.acceptRate(),
                    buf.size(),
                    buf.minorityRate(),
                    autoExcludedGuardians.contains(vote.guardianId()),
                    Instant.now()
            ));
        }
    }

    /**
     * Detect suspect guardians and act on severity:
     * - Critical (≥ critical minority threshold): auto-exclude immediately
     * - Warning (≥ minority threshold): propose revocation for human ceremony
     */
    private void detectSuspectGuardians(List<GuardianConsensus.Vote> recentVotes) {
        // Determine majority vote
        long accepts = recentVotes.stream().filter(GuardianConsensus.Vote::accept).count();
        // Integer division makes a tie count as a reject majority. For example, 2 accepts of 4
        // gives 2 > 2 false, so the accepting voters are the ones evaluated. An empty list
        // evaluates nobody.
        boolean majorityAccepted = accepts > recentVotes.size() / 2;

        for (var vote : recentVotes) {
            if (vote.guardianId() != null && !"TIMEOUT".equals(vote.reason())) {
                guardianMinorityVotes.computeIfAbsent(vote.guardianId(),
                        k -> new VoteRingBuffer(reputationWindowSize)).add(vote.accept() != majorityAccepted);
            }
            // Skip majority voters — only evaluate minority
            if (vote.accept() == majorityAccepted) continue;
            if (vote.guardianId() == null || "TIMEOUT".equals(vote.reason())) continue;

            var buf = guardianMinorityVotes.get(vote.guardianId());
            // No action until the guardian has at least minVotesForRevocation tracked votes.
            if (buf == null || buf.size() < minVotesForRevocation) continue;

            // Share of its recent rounds in which this guardian was in the minority.
            double rate = buf.acceptRate();

            // CRITICAL: auto-exclude immediately
            if (rate >= criticalMinorityThresholdPct) {
                // Falls through to the revocation check as well, so a critical guardian is both
                // excluded and proposed.
                excludeGuardian(vote.guardianId(),
                        String.format("Critical minority rate %.1f%% >= %.0f%% over %d votes",
                                rate * 100, criticalMinorityThresholdPct * 100, buf.size()));
            }

            // WARNING: propose revocation for human ceremony
            if (rate >= minorityThresholdPct) {
                // Proposals are keyed by contract hash, falling back to the guardian id; while one
                // is pending, no second proposal is made for that key.
                String contractHash = vote.contractHash() != null ? vote.contractHash() : vote.guardianId();
                if (!pendingRevocations.containsKey(contractHash)) {
                    proposeRevocation(vote.guardianId(), contractHash, rate, buf.size());
                }
            }
        }
    }

    /**
     * Propose a guardian for revocation (human ceremony).
     */
    private void proposeRevocation(String guardianId, String contractHash, double minorityRate, int windowSize) {
        // An eight-character id is used only for display and publishing; approval and denial look
        // proposals up by contract hash.
        String proposalId = UUID.randomUUID().toString().substring(0, 8);

        // Collect evidence message IDs from recent escalations
        List<String> evidence = escalations.stream()
                .filter(e -> e.votes().stream().anyMatch(v -> guardianId.equals(v.guardianId()) && !v.accept()))
                .map(EscalationRecord::messageId)
                .limit(20)
                .toList();

        var proposal = new RevocationProposal(
                proposalId, contractHash, guardianId,
                String.format("Minority rate %.1f%% over %d votes (threshold: %.0f%%)",
                        minorityRate * 100, windowSize, minorityThresholdPct * 100),
                evidence, minorityRate, System.currentTimeMillis(), "PENDING"
        );

        // Stored before publishing, so a failed publish still leaves the proposal pending for
        // approval or denial.
        pendingRevocations.put(contractHash, proposal);
        totalRevocationProposals.incrementAndGet();

        log.warn("REVOCATION PROPOSAL {}: guardian={} contract={}... rate={}%",
                proposalId, guardianId, contractHash.substring(0, Math.min(12, contractHash.length())),
                String.format("%.1f", minorityRate * 100));

        // Publish proposal to WAL for human review
        try {
            broker.publish("pvsc.revocations", MAPPER.writeValueAsBytes(Map.of(
                    "proposalId", proposalId,
                    "guardianId", guardianId,
                    "contractHash", contractHash,
                    "minorityRate", minorityRate,
                    "evidence", evidence,
                    "status", "PENDING",
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish revocation proposal: {}", e.getMessage());
        }

        // Tell GuardianConsensus about the proposed revocation
        consensus.proposeRevocation(contractHash, proposal.reason(), evidence);
    }

    /**
     * Approve a pending revocation (human ceremony).
     */
    public RevocationProposal approveRevocation(String contractHash) {
        // Removing first means a second approve or deny for the same hash returns null and has no
        // effect.
        var proposal = pendingRevocations.remove(contractHash);
        if (proposal == null) return null;

        var approved = proposal.withStatus("APPROVED");
        appliedRevocations.add(approved);
        totalRevocationsApproved.incrementAndGet();

        // Tell GuardianConsensus to add to blacklist
        consensus.confirmRevocation(contractHash);

        // Publish blacklist update to WAL
        publishBlacklistEntry(contractHash, approved);

        log.warn("REVOCATION APPROVED: guardian={} contract={}...",
                approved.guardianId(), contractHash.substring(0, Math.min(12, contractHash.length())));

        return approved;
    }

    /**
     * Deny a pending revocation (human ceremony).
     */
    public RevocationProposal denyRevocation(String contractHash) {
        // A denial is recorded but does not change the consensus or publish anything.
        var proposal = pendingRevocations.remove(contractHash);
        if (proposal == null) return null;

        var denied = proposal.withStatus("DENIED");
        appliedRevocations.add(denied);

        log.info("REVOCATION DENIED: guardian={} contract={}...",
                denied.guardianId(), contractHash.substring(0, Math.min(12, contractHash.length())));

        return denied;
    }

    /**
     * Publish blacklist entry to WAL for cluster-wide propagation.
     */
    private void publishBlacklistEntry(String contractHash, RevocationProposal proposal) {
        try {
            broker.publish("pvsc.blacklist", MAPPER.writeValueAsBytes(Map.of(
                    "contractHash", contractHash,
                    "guardianId", proposal.guardianId(),
                    "reason", proposal.reason(),
                    "approvedAt", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.error("Failed to publish blacklist entry: {}", e.getMessage());
        }
    }

    /**
     * Subscribe to blacklist updates via WAL (for cluster-wide propagation).
     */
    public void subscribeToBlacklist() {
        broker.subscribe("pvsc.blacklist", (topic, event) -> {
            try {
                var payload = MAPPER.readValue(event.payload(), java.util.Map.class);
                String contractHash = (String) payload.get("contractHash");
                // Contracts already revoked are skipped, so repeated blacklist events confirm each
                // hash only once. Unparseable events are logged at debug level and dropped.
                if (contractHash != null && !consensus.getRevokedContracts().contains(contractHash)) {
                    consensus.confirmRevocation(contractHash);
                    log.info("Blacklist synced from WAL: contract={}...",
                            contractHash.substring(0, Math.min(12, contractHash.length())));
                }
            } catch (Exception e) {
                log.debug("Failed to parse blacklist event: {}", e.getMessage());
            }
        });
    }

    // ══════════════════════════════════════════════════════════════
    // BACKGROUND WAL SCANNER
    // ══════════════════════════════════════════════════════════════

    /**
     * Start background WAL scanner that periodically reads new commits
     * from the WAL. Runs on a virtual thread.
     *
     * @param intervalMs scan interval
     */
    public void startWalScanner(long intervalMs) {
        // A second start while running is ignored.
        if (scannerRunning) return;
        scannerRunning = true;
        walScannerThread = Thread.ofVirtual().name("sentinel-wal-scanner").start(() -> {
            log.info("WAL scanner started (interval={}ms)", intervalMs);
            while (scannerRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    // Sleeps before each scan, so the first scan happens one interval after start.
                    Thread.sleep(intervalMs);
                    scanWalForVotes();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt ends the loop; any other error is logged and the next cycle
                    // still runs.
                    break;
                } catch (Exception e) {
                    log.debug("WAL scan error: {}", e.getMessage());
                }
            }
            log.info("WAL scanner stopped");
        });
    }

    /**
     * Reads the pvsc.commits topic in batches starting from the last scan offset
     * and advances the offset past the events read.
     */
    void scanWalForVotes() {
        try {
            long offset = walScanOffset.get();
            // Reads up to 100 events per cycle, so a backlog is worked off over several intervals.
            var commits = broker.read("pvsc.commits", offset, 100);
            for (var event : commits) {
                walScanOffset.set(event.offset() + 1);
            }

            broker.read("pvsc.escalations", 0, 100);
        } catch (Exception e) {
            log.debug("WAL scan read error: {}", e.getMessage());
        }
    }

    /**
     * Stop the background WAL scanner.
     */
    public void stopWalScanner() {
        scannerRunning = false;
        // Interrupting wakes the thread from sleep so it stops without waiting out the interval.
        if (walScannerThread != null) walScannerThread.interrupt();
    }

    private void publishAlert(ContextPassport passport, List<GuardianConsensus.Vote> votes, String reason) {
        try {
            var alert = new LinkedHashMap<String, Object>();
            alert.put("type", "pvsc_escalation");
            alert.put("messageId", passport.messageId());
            alert.put("topic", passport.topic());
            alert.put("reason", reason);
            // Map.of rejects nulls, so a vote with a null guardian or reason makes this alert fail
            // to publish and be logged.
            alert.put("votes", votes.stream()
                    .map(v -> Map.of("guardian", v.guardianId(), "accept", v.accept(), "reason", v.reason()))
                    .toList());
            alert.put("timestamp", System.currentTimeMillis());
            alert.put("action_required", "Human review needed — consensus failed");

            broker.publish(alertTopic, MAPPER.writeValueAsBytes(alert));
        } catch (Exception e) {
            log.error("Failed to publish escalation alert: {}", e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════
    // QUERY API — dashboard, REST, CLI
    // ══════════════════════════════════════════════════════════════

    public List<EscalationRecord> getRecentEscalations(int maxEntries) {
        int size = escalations.size();
        // maxEntries must not be negative, or from exceeds size and subList throws. Larger values
        // return every escalation.
        int from = Math.max(0, size - maxEntries);
        return List.copyOf(escalations.subList(from, size));
    }

    /**
     * Get per-guardian accept/reject statistics from the sliding window.
     */
    public Map<String, Object> getGuardianStats(String guardianId) {
        var buf = guardianReputation.get(guardianId);
        if (buf == null) return Map.of("guardianId", guardianId, "totalVotes", 0,
                "accepts", 0, "rejects", 0, "acceptRate", 0.0, "minorityRate", 0.0);

        return Map.of(
                "guardianId", guardianId,
                "totalVotes", buf.size(),
                "accepts", buf.accepts(),
                "rejects", buf.rejects(),
                "acceptRate", buf.acceptRate(),
                "minorityRate", buf.minorityRate()
        );
    }

    /**
     * Get all tracked guardian statistics.
     */
    public List<Map<String, Object>> getAllGuardianStats() {
        return guardianReputation.keySet().stream()
                .map(this::getGuardianStats)
                .toList();
    }

    public List<RevocationProposal> getPendingRevocations() {
        return List.copyOf(pendingRevocations.values());
    }

    public List<RevocationProposal> getAppliedRevocations() {
        return List.copyOf(appliedRevocations);
    }

    public int getEscalationCount() {
        return escalations.size();
    }

    public long getTotalVotesTracked() {
        return totalVotesTracked.get();
    }

    public long getTotalRevocationProposals() {
        return totalRevocationProposals.get();
    }

    public long getTotalRevocationsApproved() {
        return totalRevocationsApproved.get();
    }

    /**
     * Graceful shutdown: stop WAL scanner.
     */
    @Override
    public void close() {
        stopWalScanner();
        log.info("SentinelBridge shutdown: escalations={}, votesTracked={}, proposals={}, approved={}",
                escalations.size(), totalVotesTracked.get(), totalRevocationProposals.get(), totalRevocationsApproved.get());
    }
}
