package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retroactively audits historical decisions involving a given guardian.
 *
 * <p>The auditor reads committed decisions from the broker's event log,
 * looks up the guardian's recorded votes for each of them, and records a
 * finding for every vote it finds. Degraded-mode commits that mention the
 * guardian are recorded as critical findings.</p>
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>Read up to N events from {@code pvsc.commits}, starting at offset 0</li>
 *   <li>For each commit: read its votes from {@code pvsc.votes.<messageId>}</li>
 *   <li>Each vote mentioning the guardian becomes a PENDING finding</li>
 *   <li>Read up to N events from {@code pvsc.degraded} and flag those mentioning the guardian</li>
 *   <li>Publish an audit summary on {@code pvsc.guardian.audit}</li>
 * </ol>
 */
public final class RetroactiveAuditor {

    private static final Logger log = LoggerFactory.getLogger(RetroactiveAuditor.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;

    /**
     * An audit finding for a past decision.
     *
     * @param messageId           the re-audited message ID
     * @param guardianId          the guardian that was re-evaluated
     * @param voteWasAccept       whether the guardian originally accepted
     * @param originalStatus      the original H_final status
     * @param revalidationStatus  PENDING (not yet re-checked), CONFIRMED, OVERTURNED or SKIPPED
     * @param severity            CRITICAL, WARNING or INFO
     * @param timestamp           when the finding was recorded
     */
    public record AuditFinding(
            String messageId,
            String guardianId,
            boolean voteWasAccept,
            String originalStatus,
            RevalidationStatus revalidationStatus,
            Severity severity,
            long timestamp
    ) {}

    /**
     * Revalidation status after re-checking.
     */
    public enum RevalidationStatus {
        /** Decision has not been re-validated yet. */
        PENDING,
        /** Decision re-validated and confirmed valid. */
        CONFIRMED,
        /** Decision re-validated and overturned — should be rolled back. */
        OVERTURNED,
        /** Decision was skipped (expired or irrelevant). */
        SKIPPED
    }

    /**
     * Severity of the audit finding.
     */
    public enum Severity {
        /** Critical: decision may need rollback. */
        CRITICAL,
        /** Warning: re-validation recommended. */
        WARNING,
        /** Informational: minor discrepancy detected. */
        INFO
    }

    /**
     * Shared across audits and never trimmed; every auditGuardian call appends to it.
     */
    private final ConcurrentLinkedQueue<AuditFinding> findings = new ConcurrentLinkedQueue<>();
    /**
     * Cumulative over all audits, not per call.
     */
    private final AtomicLong totalScanned = new AtomicLong();
    private final AtomicLong totalFindings = new AtomicLong();
    private final AtomicLong totalRevalidated = new AtomicLong();

    /**
     * Creates a retroactive auditor.
     *
     * @param broker the event broker for reading historical events
     */
    public RetroactiveAuditor(LiteEventLog broker) {
        this.broker = broker;
    }

    /**
     * Runs a retroactive audit for a guardian.
     *
     * <p>Reads committed and degraded-mode events from the broker and produces
     * audit findings for the decisions the guardian voted on or is mentioned in.</p>
     *
     * @param guardianId the guardian's ID
     * @param maxEvents  maximum number of historical events to scan per topic
     * @return list of new audit findings
     */
    public List<AuditFinding> auditGuardian(String guardianId, int maxEvents) {
        log.info("Starting retroactive audit for guardian: {}", guardianId);

        List<AuditFinding> newFindings = new ArrayList<>();

        // Any exception from the broker or from JSON parsing ends the whole scan and is
        // rethrown, so no partial result is summarised or returned.
        try {
            // Read committed events from the commit topic
            List<LiteSegment.LiteEvent> commitEvents =
                    broker.read("pvsc.commits", 0L, maxEvents);
            // Each call reads from offset 0. Only the oldest maxEvents commits are covered, and
            // repeated audits record the same decisions again.
            totalScanned.addAndGet(commitEvents.size());

            for (LiteSegment.LiteEvent event : commitEvents) {
                String payload = new String(event.payload(), StandardCharsets.UTF_8);

                @SuppressWarnings("unchecked")
                Map<String, Object> parsed = MAPPER.readValue(payload, Map.class);
                String messageId = (String) parsed.get("messageId");
                // Commits without a messageId are skipped, since the vote topic name is built from
                // it.
                if (messageId == null) continue;

                // Check the original vote from this guardian for this message
                // by reading vote events from the message-specific vote topic
                List<LiteSegment.LiteEvent> voteEvents =
                        broker.read("pvsc.votes." + messageId, 0L, 10);

                // Only the first 10 events on the message's vote topic are examined.
                for (LiteSegment.LiteEvent voteEvent : voteEvents) {
                    String votePayload = new String(
                            voteEvent.payload(), StandardCharsets.UTF_8);
                    // The substring test on the raw JSON is only a prefilter; a vote counts only
                    // when its guardianId field equals the id. Only matching payloads are parsed.
                    if (votePayload.contains(guardianId)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> voteParsed =
                                MAPPER.readValue(votePayload, Map.class);
                        if (!guardianId.equals(voteParsed.get("guardianId"))) continue;
                        // A missing or non-boolean accept field, including the string "true",
                        // counts as a rejection.
                        boolean wasAccept = Boolean.TRUE.equals(voteParsed.get("accept"));

                        // Record a finding for every vote of this guardian
                        Severity severity = determineSeverity(parsed, wasAccept);

                        // Severity comes from the commit's status field, not from the vote event.
                        AuditFinding finding = new AuditFinding(
                                messageId, guardianId, wasAccept,
                                "COMMITTED", RevalidationStatus.PENDING,
                                severity, System.currentTimeMillis()
                        );

                        newFindings.add(finding);
                    }
                }
            }

            // Also check degraded-mode events (higher scrutiny)
            List<LiteSegment.LiteEvent> degradedEvents =
                    broker.read("pvsc.degraded", 0L, maxEvents);
            totalScanned.addAndGet(degradedEvents.size());

            for (LiteSegment.LiteEvent event : degradedEvents) {
                String payload = new String(event.payload(), StandardCharsets.UTF_8);
                // Degraded events are matched the same substring way. They are always recorded as
                // an accept with CRITICAL severity, whatever the guardian voted.
                if (payload.contains(guardianId)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> parsed =
                            MAPPER.readValue(payload, Map.class);
                    String messageId = (String) parsed.get("messageId");
                    if (messageId == null) continue;

                    AuditFinding finding = new AuditFinding(
                            messageId, guardianId, true,
                            "COMMITTED_DEGRADED", RevalidationStatus.PENDING,
                            Severity.CRITICAL, System.currentTimeMillis()
                    );

                    newFindings.add(finding);
                }
            }

        } catch (Exception e) {
            log.error("Error during retroactive audit for {}: {}", guardianId, e.getMessage());
            throw new IllegalStateException("Retroactive audit failed for guardian " + guardianId, e);
        }
        // Only a complete scan reaches the shared queue behind getAllFindings.
        findings.addAll(newFindings);
        totalFindings.addAndGet(newFindings.size());

        // Publish audit summary
        publishAuditSummary(guardianId, newFindings);

        // The scanned count here is the running total across all audits, not this call's count.
        log.info("Retroactive audit complete for {}: {} findings from {} events scanned",
                guardianId, newFindings.size(), totalScanned.get());
        return newFindings;
    }

    /**
     * Marks an audit finding as re-validated.
     *
     * @param messageId the message ID
     * @param status    the revalidation outcome
     */
    public void markRevalidated(String messageId, RevalidationStatus status) {
        // Counted even when no finding has this messageId.
        totalRevalidated.incrementAndGet();

        List<AuditFinding> updated = new ArrayList<>();
        Iterator<AuditFinding> iter = findings.iterator();
        while (iter.hasNext()) {
            AuditFinding f = iter.next();
            // Matches findings of every guardian for the message, not just one guardian.
            if (f.messageId().equals(messageId)) {
                // Findings are immutable records, so each match is removed and replaced by a copy
                // with the new status and its original timestamp.
                iter.remove();
                updated.add(new AuditFinding(
                        f.messageId(), f.guardianId(), f.voteWasAccept(),
                        f.originalStatus(), status, f.severity(), f.timestamp()
                ));
            }
        }
        // Replacements are appended, so updated findings move to the end of the queue order.
        findings.addAll(updated);

        // Publish revalidation event
        try {
            // Published even when no finding matched.
            broker.publish("pvsc.revalidation." + messageId,
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "REVALIDATION_RESULT",
                            "messageId", messageId,
                            "status", status.name(),
                            "timestamp", System.currentTimeMillis()
                    )));
        } catch (Exception e) {
            log.error("Failed to publish revalidation result: {}", e.getMessage());
        }
    }

    /**
     * Returns all audit findings.
     *
     * @return immutable list of findings
     */
    public List<AuditFinding> getAllFindings() {
        return List.copyOf(findings);
    }

    /**
     * Returns all findings for a specific guardian.
     *
     * @param guardianId the guardian to filter by
     * @return filtered findings
     */
    public List<AuditFinding> getFindingsForGuardian(String guardianId) {
        return findings.stream()
                .filter(f -> f.guardianId().equals(guardianId))
                .toList();
    }

    /**
     * Returns the total number of events scanned.
     *
     * @return total scanned events
     */
    public long getTotalScanned() {
        return totalScanned.get();
    }

    /**
     * Returns the total number of findings recorded.
     *
     * @return total findings
     */
    public long getTotalFindings() {
        return totalFindings.get();
    }

    /**
     * Returns the total number of revalidations completed.
     *
     * @return total revalidations
     */
    public long getTotalRevalidated() {
        return totalRevalidated.get();
    }

    // ── Private ───────────────────────────────────────────────────────

    /**
     * Determines audit severity based on the commit data and vote.
     */
    private Severity determineSeverity(Map<?, ?> commitData, boolean wasAccept) {
        // A missing status is treated as an empty string, which never equals COMMITTED_DEGRADED.
        Object statusObj = commitData.get("status");
        String status = statusObj != null ? statusObj.toString() : "";

        // Accept on a degraded commit is CRITICAL, accept on any other commit is INFO, and a
        // rejection is WARNING.
        if ("COMMITTED_DEGRADED".equals(status) && wasAccept) {
            return Severity.CRITICAL;
        }
        if (wasAccept) {
            return Severity.INFO;
        }
        return Severity.WARNING;
    }

    /**
     * Publishes an audit summary to the broker.
     */
    private void publishAuditSummary(String guardianId, List<AuditFinding> findings) {
        // Best-effort publish — audit summary is informational
        try {
            // criticalCount covers only this call's findings. A failed publish is logged at debug
            // level only.
            broker.publish("pvsc.guardian.audit",
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "RETROACTIVE_AUDIT",
                            "guardianId", guardianId,
                            "findingsCount", findings.size(),
                            "criticalCount", findings.stream()
                                    .filter(f -> f.severity() == Severity.CRITICAL).count(),
                            "timestamp", System.currentTimeMillis()
                    )));
        } catch (Exception e) {
            log.debug("Failed to publish audit summary: {}", e.getMessage());
        }
    }
}
