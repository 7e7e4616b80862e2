package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes remediation actions when post-commit violations are detected.
 *
 * <p>When a degraded-mode decision was committed but then rejected by
 * compliance guardians post-validation, the Remediation Handler
 * takes corrective action:</p>
 * <ol>
 *   <li>Record the remediation in memory</li>
 *   <li>Publish a remediation event on the broker (audit trail)</li>
 *   <li>Publish a human notification on {@code pulse.notifications} unless the severity is INFO</li>
 * </ol>
 *
 * <h3>Remediation Strategies</h3>
 * <ul>
 *   <li><b>LOG_ONLY</b>: For non-critical violations (INFO severity)</li>
 *   <li><b>FLAG_AND_NOTIFY</b>: Flag the decision for review and notify a human</li>
 *   <li><b>CANCEL_AND_NOTIFY</b>: For critical violations, annul the decision</li>
 * </ul>
 *
 * <h3>Storage</h3>
 * <p>Remediation records are stored in-memory and published on the broker
 * under {@code pvsc.remediation.<messageId>} for audit trail purposes.</p>
 */
public final class RemediationHandler {

    private static final Logger log = LoggerFactory.getLogger(RemediationHandler.class);
    /**
     * Shared by all calls; an ObjectMapper may be reused across threads once configured, and this
     * one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;

    /**
     * Severity classification for remediation actions.
     */
    public enum Severity {
        /** Critical: decision annulled, human notified. */
        CRITICAL,
        /** Warning: decision flagged, human notified. */
        WARNING,
        /** Informational: logged only. */
        INFO
    }

    /**
     * A record of a remediation action taken.
     *
     * @param messageId      the original message ID
     * @param type           the remediation type
     * @param severity       the severity classification
     * @param rejectVote     the compliance rejection that triggered this
     * @param originalHFinal the original committed H_final
     * @param action         the specific action taken
     * @param notifyHuman    whether a human notification was sent
     * @param timestamp      when the remediation was executed
     */
    public record RemediationRecord(
            String messageId,
            String type,
            Severity severity,
            GuardianConsensus.Vote rejectVote,
            String originalHFinal,
            String action,
            boolean notifyHuman,
            long timestamp
    ) {}

    private final ConcurrentLinkedQueue<RemediationRecord> remediations =
            new ConcurrentLinkedQueue<>();
    /**
     * Kept apart from the queue, so the count can go up for a call that throws before its record
     * is stored.
     */
    private final AtomicLong totalRemediations = new AtomicLong();

    /**
     * Creates a remediation handler backed by the embedded broker.
     *
     * @param broker the event broker for publishing remediation events
     */
    public RemediationHandler(LiteEventLog broker) {
        this.broker = broker;
    }

    /**
     * Handles a post-commit violation: a decision that was committed in degraded
     * mode was later rejected by compliance guardians.
     *
     * <p>Determines the severity based on the rejection reason,
     * then executes the appropriate remediation strategy.</p>
     *
     * @param messageId   the message ID
     * @param passport    the context passport
     * @param rejectVote  the compliance guardian's rejection vote
     * @param originalHFinal the original committed H_final
     * @return the remediation record
     */
    public RemediationRecord handlePostCommitViolation(String messageId,
                                                         ContextPassport passport,
                                                         GuardianConsensus.Vote rejectVote,
                                                         String originalHFinal) {
        // Counted first: a null rejectVote throws at the next step, after this increment, so the
        // total can exceed the number of stored records.
        totalRemediations.incrementAndGet();

        // Determine severity based on the rejection reason
        Severity severity = determineSeverity(rejectVote.reason());

        // Execute remediation based on severity
        String action = switch (severity) {
            case CRITICAL -> "CANCEL_AND_NOTIFY: Decision annulled. Human notification sent via MCP.";
            case WARNING -> "FLAG_AND_NOTIFY: Decision flagged for review. Human notified.";
            case INFO -> "LOG_ONLY: Recorded for audit. No action required.";
        };

        // notifyHuman is true for every severity except INFO. The timestamp is taken once and
        // reused in both broker messages.
        RemediationRecord record = new RemediationRecord(
                messageId, "POST_COMMIT_VIOLATION", severity, rejectVote,
                originalHFinal, action, severity != Severity.INFO,
                System.currentTimeMillis()
        );

        // Stored before publishing. Both publish steps log and swallow their errors, so the record
        // is kept and returned even when the broker fails.
        remediations.add(record);

        // Publish remediation event on broker
        publishRemediationEvent(record, passport);

        // Send notification if required
        if (record.notifyHuman()) {
            // Only reached for CRITICAL or WARNING, so the notification priority is never INFO.
            publishHumanNotification(record, passport);
        }

        log.warn("REMEDIATION for {} [{}]: {} — guardian={}, reason={}",
                messageId, severity, action, rejectVote.guardianId(), rejectVote.reason());

        return record;
    }

    /**
     * Returns all remediation records.
     *
     * @return immutable list of all remediations
     */
    public List<RemediationRecord> getRemediations() {
        // Snapshot copy: remediations added later do not appear in the returned list.
        return List.copyOf(remediations);
    }

    /**
     * Returns the most recent remediation records.
     *
     * @param max maximum number to return
     * @return the most recent remediations
     */
    public List<RemediationRecord> getRecent(int max) {
        // Copied first so the size and the sublist come from one snapshot of the concurrent queue.
        List<RemediationRecord> all = new ArrayList<>(remediations);
        // Example: with 5 records and max 3, start is 2 and the last three records come back in
        // insertion order. A max of 0 returns an empty list, and a max at or above the size
        // returns everything.
        int start = Math.max(0, all.size() - max);
        return all.size() > max ? all.subList(start, all.size()) : all;
    }

    /**
     * Returns the total number of remediations executed.
     *
     * @return total remediation count
     */
    public long getTotalRemediations() {
        return totalRemediations.get();
    }

    // ── Private ───────────────────────────────────────────────────────

    /**
     * Determines remediation severity based on the rejection reason.
     */
    private Severity determineSeverity(String reason) {
        // A missing reason is classed as WARNING rather than rejected.
        if (reason == null) return Severity.WARNING;
        String upper = reason.toUpperCase();
        // This is a case-insensitive substring match, checked before the WARNING keywords, so
        // "LIMIT VIOLATION" is CRITICAL. Words that merely contain a keyword, such as
        // "CONTRACTOR", also match.
        if (upper.contains("REGULATORY") || upper.contains("CONTRACT")
                || upper.contains("COMPLIANCE") || upper.contains("FRAUD")
                || upper.contains("SAFETY") || upper.contains("VIOLATION")) {
            return Severity.CRITICAL;
        }
        if (upper.contains("EXPIRED") || upper.contains("SUSPENDED")
                || upper.contains("LIMIT") || upper.contains("THRESHOLD")) {
            return Severity.WARNING;
        }
        // Reasons that match no keyword also end up as WARNING.
        return Severity.WARNING;
    }

    private void publishRemediationEvent(RemediationRecord record, ContextPassport passport) {
        try {
            // Insertion-ordered so the JSON fields appear in the order they are put below.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("type", record.type());
            payload.put("messageId", record.messageId());
            payload.put("severity", record.severity().name());
            payload.put("action", record.action());
            payload.put("guardianId", record.rejectVote().guardianId());
            payload.put("rejectReason", record.rejectVote().reason());
            // A null H_final is published as an empty string rather than JSON null.
            payload.put("originalHFinal", record.originalHFinal() != null ? record.originalHFinal() : "");
            payload.put("topic", passport.topic());
            payload.put("notifyHuman", record.notifyHuman());
            payload.put("timestamp", record.timestamp());

            // One topic per message, so a message's audit trail can be read from its own topic.
            broker.publish("pvsc.remediation." + record.messageId(),
                    MAPPER.writeValueAsBytes(payload));
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace. The caller still gets
            // its record.
            log.error("Failed to publish remediation event: {}", e.getMessage());
        }
    }

    private void publishHumanNotification(RemediationRecord record, ContextPassport passport) {
        // Map.of has no defined iteration order, so the field order here may differ from the
        // remediation event. A null reason is concatenated into the body as the text "null" rather
        // than failing.
        try {
            // Publish to notification channels via MCP bridge
            broker.publish("pulse.notifications",
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "REMEDIATION",
                            "priority", record.severity() == Severity.CRITICAL ? "CRITICAL" : "WARNING",
                            "subject", "PVSC: Degraded-mode decision rejected by compliance post-validation",
                            "body", "Message " + record.messageId() + " execute en mode degrade a ete rejete par "
                                    + record.rejectVote().guardianId() + " (raison: " + record.rejectVote().reason() + "). "
                                    + record.action(),
                            "channels", List.of("mcp.slack", "mcp.email"),
                            "timestamp", record.timestamp()
                    )));
        } catch (Exception e) {
            log.error("Failed to publish remediation notification: {}", e.getMessage());
        }
    }
}
