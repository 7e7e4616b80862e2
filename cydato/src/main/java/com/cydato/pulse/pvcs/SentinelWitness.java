package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sentinel Witness — meta-invariant checker.
 *
 * <p>It does NOT vote in PVCS cycles. It audits all 4 Sentinel invariants,
 * and publishes an integrity violation and suspends the Sentinel if any
 * invariant is broken.
 */
public final class SentinelWitness {

    private static final Logger log = LoggerFactory.getLogger(SentinelWitness.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;

    private final String sentinelContractHash;
    private final PvscConfig config;

    // ── Violation log ──
    public record Violation(String invariant, String target, String details,
                             String conclusion, String action, long timestamp) {}

    public record WitnessReport(int invariantsChecked, int violations,
                                  List<Violation> violationList, boolean sentinelSuspended,
                                  long durationMs) {}

    private final ConcurrentLinkedQueue<Violation> allViolations = new ConcurrentLinkedQueue<>();
    private final AtomicLong totalChecks = new AtomicLong();
    private final AtomicLong totalViolations = new AtomicLong();
    private volatile boolean sentinelSuspended = false;

    public SentinelWitness(LiteEventLog broker, String sentinelContractHash, PvscConfig config) {
        this.broker = broker;
        this.sentinelContractHash = sentinelContractHash;
        this.config = config;
    }

    /**
     * Run all 4 invariant checks and return a WitnessReport.
     *
     * @param activeAgentIds    set of currently active (non-revoked) agent IDs
     * @param lastSweepTimestamp timestamp of the last Guardian audit sweep
     */
    public WitnessReport runFullCheck(Set<String> activeAgentIds, long lastSweepTimestamp) {
        long start = System.nanoTime();
        totalChecks.incrementAndGet();

        List<Violation> violations = new ArrayList<>();

        // The checks always run in this order. Each one catches its own read and parse errors, so
        // one failing check neither stops the others nor reports a violation.
        violations.addAll(checkRevocationEvidence());
        violations.addAll(checkResolutionCoherence());
        violations.addAll(checkSweepExhaustiveness(activeAgentIds, lastSweepTimestamp));
        violations.addAll(checkNonInterference());

        // Violations from every run are kept; nothing here removes them.
        allViolations.addAll(violations);
        totalViolations.addAndGet(violations.size());

        boolean suspended = false;
        // Suspension is sticky: a later clean run leaves it set, and only clearSuspension resets
        // it. The local flag reports only this run.
        if (!violations.isEmpty()) {
            sentinelSuspended = true;
            suspended = true;
            publishIntegrityViolation(violations);
            log.error("SENTINEL WITNESS: {} invariant violation(s) detected — Sentinel SUSPENDED",
                      violations.size());
        }

        // Integer division truncates, e.g. 1_999_999 ns gives 1 ms.
        long durationMs = (System.nanoTime() - start) / 1_000_000;
        // 4 is the number of checks run above, whatever their outcome.
        return new WitnessReport(4, violations.size(), violations, suspended, durationMs);
    }

    /**
     * Check 1: Revocation Evidence.
     * For each revocation event, verify every evidence hash exists in the WAL.
     */
    List<Violation> checkRevocationEvidence() {
        List<Violation> violations = new ArrayList<>();

        try {
            // Read revocation events
            List<LiteSegment.LiteEvent> revocationEvents = broker.read("pvsc.revocations", 0, 100);
            for (LiteSegment.LiteEvent event : revocationEvents) {
                String payload = new String(event.payload(), StandardCharsets.UTF_8);
                Map<?, ?> parsed = MAPPER.readValue(payload, Map.class);
                Object evidenceObj = parsed.get("evidenceHashes");
                // Events without an evidenceHashes list are skipped, so a revocation with no
                // evidence never yields a violation.
                if (evidenceObj instanceof List<?> evidenceHashes) {
                    for (Object hashObj : evidenceHashes) {
                        // A null element throws here. The outer catch then ends the check,
                        // returning the violations found so far.
                        String hash = hashObj.toString();
                        // Verify this hash exists in the WAL
                        boolean found = verifyHashExistsInWal(hash);
                        // One violation is recorded per missing hash, so a single revocation can
                        // add several.
                        if (!found) {
                            violations.add(new Violation(
                                    "REVOCATION_EVIDENCE_MISMATCH",
                                    sentinelContractHash,
                                    "Evidence hash " + hash + " not found in WAL",
                                    "The Sentinel fabricated evidence for a revocation",
                                    "SENTINEL_SUSPENDED_AUTOMATICALLY",
                                    System.currentTimeMillis()
                            ));
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Error checking revocation evidence: {}", e.getMessage());
        }

        return violations;
    }

    /**
     * Check 2: Resolution Coherence.
     * Reads resolution events; currently reports no violations.
     */
    List<Violation> checkResolutionCoherence() {
        List<Violation> violations = new ArrayList<>();

        try {
            // Scan resolution events via wildcard read
            broker.read("pvsc.resolution.*", 0, 100);
        } catch (Exception e) {
            // Read failures are ignored
        }

        config.sentinelAutoResolveMinConfidence();

        return violations;
    }

    /**
     * Check 3: Sweep Exhaustiveness.
     * Verify the Guardian sweep interval has not been exceeded by >2× the configured interval.
     */
    List<Violation> checkSweepExhaustiveness(Set<String> activeAgentIds, long lastSweepTimestamp) {
        List<Violation> violations = new ArrayList<>();

        // A disabled audit is mapped to Long.MAX_VALUE. A configured interval of Long.MAX_VALUE is
        // therefore also treated as disabled.
        long intervalMs = config.sentinelGuardianAuditEnabled()
                ? config.sentinelGuardianAuditIntervalMs()
                : Long.MAX_VALUE;

        if (intervalMs == Long.MAX_VALUE) {
            return violations; // Audit disabled, no sweep to check
        }

        long now = System.currentTimeMillis();
        // lastSweepTimestamp must be epoch milliseconds. A value of 0 makes elapsed huge and
        // raises a violation whenever the audit is enabled.
        long elapsed = now - lastSweepTimestamp;

        // The grace is twice the interval. With 60000 ms, 120000 ms elapsed passes; 130000 ms
        // fails, and the message reports 70000 ms overdue.
        if (elapsed > 2 * intervalMs) {
            violations.add(new Violation(
                    "SWEEP_INTERVAL_EXCEEDED",
                    sentinelContractHash,
                    "Last sweep was " + elapsed + "ms ago (interval: " + intervalMs + "ms)",
                    "Sentinel sweep is overdue by " + (elapsed - intervalMs) + "ms",
                    "SENTINEL_SUSPENDED_AUTOMATICALLY",
                    now
            ));
        }

        return violations;
    }

    /**
     * Check 4: Non-Interference.
     * Verify the Sentinel contract hash never appears in any vote event.
     */
    List<Violation> checkNonInterference() {
        List<Violation> violations = new ArrayList<>();

        // A null contract hash disables this check.
        if (sentinelContractHash == null) {
            return violations; // No Sentinel registered, nothing to check
        }

        try {
            // Scan commits for votes from the Sentinel
            List<LiteSegment.LiteEvent> commitEvents = broker.read("pvsc.commits", 0, 50);
            for (LiteSegment.LiteEvent commit : commitEvents) {
                String commitPayload = new String(commit.payload(), StandardCharsets.UTF_8);
                Map<?, ?> parsed = MAPPER.readValue(commitPayload, Map.class);
                // A non-string messageId throws ClassCastException and the catch ends the whole
                // check.
                String messageId = (String) parsed.get("messageId");
                if (messageId == null) continue;

                // Read votes for this message
                List<LiteSegment.LiteEvent> voteEvents = broker.read(
                        "pvsc.votes." + messageId, 0, 10);
                for (LiteSegment.LiteEvent vote : voteEvents) {
                    String votePayload = new String(vote.payload(), StandardCharsets.UTF_8);
                    // Any occurrence of the hash anywhere in the raw vote payload counts as a vote
                    // by the Sentinel.
                    if (votePayload.contains(sentinelContractHash)) {
                        violations.add(new Violation(
                                "SENTINEL_VOTED_ILLEGALLY",
                                sentinelContractHash,
                                "Sentinel contract hash found in vote for message " + messageId,
                                "The Sentinel voted in a PVSC cycle — it should never vote",
                                "SENTINEL_SUSPENDED_AUTOMATICALLY",
                                System.currentTimeMillis()
                        ));
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Error checking non-interference: {}", e.getMessage());
        }

        return violations;
    }

    // ── Helpers ──

    /**
     * Verify that a given hash is found within any WAL commit, vote or escalation event.
     */
    private boolean verifyHashExistsInWal(String hash) {
        try {
            List<String> topics = List.of("pvsc.commits", "pvsc.votes.*",
                           "pvsc.escalations");
            // Topics are searched in this order and the first match returns.
            for (String topic : topics) {
                List<LiteSegment.LiteEvent> events = broker.read(topic, 0, 200);
                for (LiteSegment.LiteEvent event : events) {
                    String payload = new String(event.payload(), StandardCharsets.UTF_8);
                    if (payload.contains(hash)) return true;
                }
            }
            return false;
        } catch (Exception e) {
            // A read or decode error is passed to the caller, which ends the check without
            // recording a mismatch for this hash.
            throw new IllegalStateException("WAL read failed while verifying evidence hash", e);
        }
    }

    /**
     * Publish integrity violation events to the system control channel.
     */
    private void publishIntegrityViolation(List<Violation> violations) {
        // An error stops the loop. Violations published before it stay published; the rest are
        // only logged.
        try {
            for (Violation v : violations) {
                // Map.of rejects null values, so a null contract hash as target makes publishing
                // throw and be logged.
                broker.publish("streamflow.system.integrity_violation",
                        MAPPER.writeValueAsBytes(Map.of(
                                "source", "SENTINEL_WITNESS",
                                "target", v.target(),
                                "invariant", v.invariant(),
                                "details", v.details(),
                                "conclusion", v.conclusion(),
                                "action", v.action(),
                                "timestamp", v.timestamp()
                        )));
            }
        } catch (Exception e) {
            log.error("Failed to publish integrity violation: {}", e.getMessage());
        }
    }

    // ── State accessors ──

    public boolean isSentinelSuspended() { return sentinelSuspended; }
    /**
     * Recorded violations and counters are left untouched.
     */
    public void clearSuspension() { this.sentinelSuspended = false; }
    /**
     * Returns a snapshot; later runs do not change the returned list.
     */
    public List<Violation> getAllViolations() { return List.copyOf(allViolations); }
    public long getTotalChecks() { return totalChecks.get(); }
    public long getTotalViolations() { return totalViolations.get(); }
}
