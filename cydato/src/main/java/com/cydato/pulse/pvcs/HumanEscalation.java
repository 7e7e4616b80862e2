/*
 * Tracks conflicts handed to human operators from the request until a response or a deadline.
 * escalate stores a pending record under the message ID, publishes the decision request on the
 * broker, and schedules a reminder and a deadline check on a single scheduler thread.
 * respondToEscalation and the deadline check each take the record out of the pending map, so
 * whichever runs first completes it and the other finds nothing. Completed records from both
 * outcomes collect in an in-memory queue, while atomic counters track escalations, responses and
 * timeouts. Publish failures are logged, and close stops the scheduler.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mandatory human escalation — every unresolved conflict is surfaced to a
 * human operator.
 *
 * <p>Flow:
 * <ol>
 *   <li>Sentinel detects unresolvable conflict → escalates</li>
 *   <li>HumanEscalation publishes the resolution options with confidence scores</li>
 *   <li>Publishes to broker subject {@code pvsc.human.{messageId}}, naming the
 *       {@code mcp.slack} / {@code mcp.email} channels</li>
 *   <li>Sends a reminder after {@code humanEscalationReminderMs}</li>
 *   <li>Bounded time: if no response within {@code humanEscalationDeadlineMs}
 *       → routes to LastResortHandler</li>
 * </ol>
 *
 * <p>Publish failures are logged and not rethrown.
 */
public final class HumanEscalation implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HumanEscalation.class);
    /**
     * Payloads are built with Map.of, which rejects null keys and values, so a null field throws
     * inside the try and is logged instead of published.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    private final PvscConfig config;
    private final LastResortHandler lastResortHandler;
    /**
     * Keyed by message ID, so there is at most one pending record per ID.
     */
    private final ConcurrentHashMap<String, PendingEscalation> pendingEscalations = new ConcurrentHashMap<>();
    /**
     * Unbounded and append-only, in completion order, and shared by both outcomes.
     */
    private final ConcurrentLinkedQueue<CompletedEscalation> completedEscalations = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler;
    private final AtomicLong totalEscalations = new AtomicLong();
    private final AtomicLong totalHumanResponses = new AtomicLong();
    private final AtomicLong totalTimeouts = new AtomicLong();

    public HumanEscalation(LiteEventLog broker, PvscConfig config, LastResortHandler lastResortHandler) {
        this.broker = broker;
        this.config = config;
        this.lastResortHandler = lastResortHandler;
        // With a single thread, reminder and deadline tasks run one at a time, so a reminder can
        // never swap a record while a deadline check is running.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().name("human-escalation-scheduler").factory());
    }

    /**
     * Escalate a conflict to human operators.
     *
     * @param passport   the context passport for the conflicted message
     * @param resolution the resolution (ESCALATE result) from SentinelResolver
     * @param topic      topic the message belongs to
     * @return the escalation ID (the message ID)
     */
    public String escalate(ContextPassport passport, SentinelResolver.ResolutionResult resolution,
                           String topic) {
        totalEscalations.incrementAndGet();
        String messageId = passport.messageId();

        // 1. Create pending escalation
        PendingEscalation pe = new PendingEscalation(
                messageId, passport, resolution, topic,
                Instant.now(),
                Instant.now().plusMillis(config.humanEscalationDeadlineMs()),
                Instant.now().plusMillis(config.humanEscalationReminderMs()),
                false, null);
        // A second escalate with the same ID replaces the stored record; tasks scheduled by the
        // earlier call still run and act on whatever record is stored under that ID.
        pendingEscalations.put(messageId, pe);

        // 2. Publish structured human-decision request
        publishHumanRequest(pe);

        // 3. Schedule reminder + deadline
        long reminderDelayMs = config.humanEscalationReminderMs();
        // Example: reminder 45000 and deadline 60000 run the reminder at 45 s and the deadline
        // check at 60 s; each task looks the ID up when it runs, so an earlier response turns both
        // into no-ops.
        scheduler.schedule(() -> sendReminder(messageId), reminderDelayMs, TimeUnit.MILLISECONDS);

        long deadlineDelayMs = config.humanEscalationDeadlineMs();
        scheduler.schedule(() -> checkDeadline(messageId), deadlineDelayMs, TimeUnit.MILLISECONDS);

        log.info("Human escalation created for {}: deadline={}ms, reminder={}ms, options={}",
                messageId, deadlineDelayMs, reminderDelayMs, resolution.options().size());
        return messageId;
    }

    /**
     * Receive a human response for a pending escalation.
     *
     * @param messageId the escalation/message ID
     * @param selectedAction the action chosen by the human
     * @param humanComment  optional comment from the human
     * @return the completed escalation, or empty if none was pending
     */
    public Optional<CompletedEscalation> respondToEscalation(String messageId,
                                                              String selectedAction,
                                                              String humanComment) {
        // Removing first claims the escalation atomically, so a later deadline check or a repeated
        // response for this ID finds nothing.
        PendingEscalation pending = pendingEscalations.remove(messageId);
        if (pending == null) {
            log.warn("No pending escalation found for {}", messageId);
            return Optional.empty();
        }

        // Counts only responses that found a pending record.
        totalHumanResponses.incrementAndGet();
        // Find the matching option
        SentinelResolver.ResolutionOption selectedOption = pending.resolution().options().stream()
                .filter(o -> o.action().equals(selectedAction))
                .findFirst()
                .orElse(null);

        // An action that matches no option leaves selectedOption null, but the record is still
        // marked HUMAN_DECIDED.
        CompletedEscalation completed = new CompletedEscalation(
                messageId, pending.passport(), selectedAction,
                selectedOption, humanComment,
                pending.escalatedAt(), Instant.now(),
                CompletedEscalation.Resolution.HUMAN_DECIDED);

        // Recorded before publishing, so a publish failure does not undo the completion.
        completedEscalations.add(completed);
        publishHumanResponse(completed);

        log.info("Human responded to {}: action={}", messageId, selectedAction);
        return Optional.of(completed);
    }

    /** @return all currently pending escalations. */
    public Collection<PendingEscalation> getPendingEscalations() {
        // A read-only live view of the map's values rather than a snapshot, so it reflects later
        // additions and removals.
        return Collections.unmodifiableCollection(pendingEscalations.values());
    }

    /** @return the last {@code max} completed escalations, oldest first. */
    public List<CompletedEscalation> getRecentCompleted(int max) {
        List<CompletedEscalation> list = new ArrayList<>(completedEscalations);
        // Works on a snapshot copy; example: with 5 completed and max 3, indices 2 to 4 are
        // returned.
        if (list.size() > max) return list.subList(list.size() - max, list.size());
        return list;
    }

    /** @return the pending escalation for a given message ID. */
    public Optional<PendingEscalation> getPending(String messageId) {
        return Optional.ofNullable(pendingEscalations.get(messageId));
    }

    // ── Reminder ───────────────────────────────────────────────────────────────

    private void sendReminder(String messageId) {
        PendingEscalation pending = pendingEscalations.get(messageId);
        // Skips resolved or already reminded escalations; the conditional replace below swaps in a
        // reminded copy only if the stored record is still the one read here, so a response in
        // between cancels the reminder.
        if (pending == null || pending.reminded()) return;

        // Mark as reminded
        if (!pendingEscalations.replace(messageId, pending, new PendingEscalation(
                pending.messageId(), pending.passport(), pending.resolution(),
                pending.topic(), pending.escalatedAt(), pending.deadline(),
                pending.reminderAt(), true, pending.lastResortResult()))) return;

        // Publish reminder
        try {
            // remainingMs is measured from now, for example about 15000 with a 60000 deadline and
            // a 45000 reminder, and goes negative if the reminder delay exceeds the deadline.
            broker.publish("pvsc.human." + messageId,
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "REMINDER",
                            "messageId", messageId,
                            "remainingMs", Duration.between(Instant.now(), pending.deadline()).toMillis(),
                            "timestamp", System.currentTimeMillis())));
        } catch (Exception e) {
            log.error("Failed to publish reminder: {}", e.getMessage());
        }

        // Logged even when the publish above failed.
        log.info("Reminder sent for escalation {}", messageId);
    }

    // ── Deadline check ─────────────────────────────────────────────────────────

    private void checkDeadline(String messageId) {
        PendingEscalation pending = pendingEscalations.get(messageId);
        if (pending == null) return; // already resolved

        // The deadline was computed just before scheduling, so this is normally true when the task
        // runs; if it is not, the method returns without rescheduling and the record stays
        // pending. The two-argument remove succeeds only if the record is unchanged, which guards
        // against a concurrent response.
        if (Instant.now().isAfter(pending.deadline()) && pendingEscalations.remove(messageId, pending)) {
            totalTimeouts.incrementAndGet();
            log.warn("Human timeout for escalation {}: invoking last-resort handler", messageId);

            // Route to last-resort handler
            LastResortHandler.LastResortResult lastResortResult = lastResortHandler.handleTimeout(
                    pending.passport(), pending.resolution(), pending.topic());

            // Record in completed
            CompletedEscalation completed = new CompletedEscalation(
                    messageId, pending.passport(), lastResortResult.action(),
                    null, "HUMAN_TIMEOUT: " + lastResortResult.rationale(),
                    pending.escalatedAt(), Instant.now(),
                    CompletedEscalation.Resolution.HUMAN_TIMEOUT);
            // Timeout records have no selectedOption and carry the last-resort rationale,
            // prefixed, in the comment field.
            completedEscalations.add(completed);

            // Publish timeout notification
            publishTimeoutEvent(messageId, lastResortResult);
        }
    }

    // ── Publish helpers ────────────────────────────────────────────────────────

    private void publishHumanRequest(PendingEscalation escalation) {
        try {
            // Any null option field makes Map.of throw, so no request is published for this
            // escalation and only the error is logged.
            List<Map<String, Object>> options = escalation.resolution().options().stream()
                    .<Map<String, Object>>map(o -> Map.of(
                            "action", o.action(),
                            "description", o.description(),
                            "confidence", o.confidence(),
                            "requiresHuman", o.requiresHuman(),
                            "rationale", o.rationale()))
                    .toList();

            // The channel names are only listed in the payload; this class sends nothing to those
            // channels itself.
            broker.publish("pvsc.human." + escalation.messageId(),
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "MANDATORY_HUMAN_DECISION",
                            "messageId", escalation.messageId(),
                            "topic", escalation.topic(),
                            "options", options,
                            "deadlineMs", config.humanEscalationDeadlineMs(),
                            "reminderMs", config.humanEscalationReminderMs(),
                            "channels", List.of("mcp.slack", "mcp.email"),
                            "timestamp", System.currentTimeMillis())));
        } catch (Exception e) {
            log.error("Failed to publish human request: {}", e.getMessage());
        }
    }

    private void publishHumanResponse(CompletedEscalation completed) {
        try {
            // Published on the same subject as the request; the human comment and the matched
            // option are not included.
            broker.publish("pvsc.human." + completed.messageId(),
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "HUMAN_RESPONSE",
                            "messageId", completed.messageId(),
                            "action", completed.selectedAction(),
                            "resolution", completed.resolution().name(),
                            "respondedAt", completed.respondedAt().toString(),
                            "timestamp", System.currentTimeMillis())));
        } catch (Exception e) {
            log.error("Failed to publish human response: {}", e.getMessage());
        }
    }

    private void publishTimeoutEvent(String messageId, LastResortHandler.LastResortResult result) {
        try {
            // Timeouts go to a separate pvsc.last_resort subject, not the human subject.
            broker.publish("pvsc.last_resort." + messageId,
                    MAPPER.writeValueAsBytes(Map.of(
                            "type", "HUMAN_TIMEOUT",
                            "messageId", messageId,
                            "action", result.action(),
                            "rationale", result.rationale(),
                            "flag", result.flag(),
                            "validUntil", result.validUntil(),
                            "timestamp", System.currentTimeMillis())));
        } catch (Exception e) {
            log.error("Failed to publish timeout event: {}", e.getMessage());
        }
    }

    /** @return total escalations received. */
    public long getTotalEscalations() { return totalEscalations.get(); }

    /** @return total human responses received. */
    public long getTotalHumanResponses() { return totalHumanResponses.get(); }

    /** @return total last-resort timeouts invoked. */
    public long getTotalTimeouts() { return totalTimeouts.get(); }

    /** @return count of currently pending escalations. */
    public int getPendingCount() { return pendingEscalations.size(); }

    @Override
    public void close() {
        // Cancels reminder and deadline tasks that have not run, so escalations still pending stay
        // in the map and never time out.
        scheduler.shutdownNow();
        log.info("HumanEscalation shutdown: escalations={}, responses={}, timeouts={}",
                totalEscalations.get(), totalHumanResponses.get(), totalTimeouts.get());
    }

    // ── Data classes ───────────────────────────────────────────────────────────

    /**
     * A pending escalation — waiting until a human responds or the deadline passes.
     */
    public record PendingEscalation(
            String messageId,
            ContextPassport passport,
            SentinelResolver.ResolutionResult resolution,
            String topic,
            Instant escalatedAt,
            Instant deadline,
            Instant reminderAt,
            boolean reminded,
            LastResortHandler.LastResortResult lastResortResult
    ) {}

    /**
     * A completed escalation — human responded or timeout occurred.
     */
    public record CompletedEscalation(
            String messageId,
            ContextPassport passport,
            String selectedAction,
            SentinelResolver.ResolutionOption selectedOption,
            String humanComment,
            Instant escalatedAt,
            Instant respondedAt,
            Resolution resolution
    ) {
        /**
         * This class sets HUMAN_DECIDED for responses and HUMAN_TIMEOUT for expired deadlines.
         */
        public enum Resolution { HUMAN_DECIDED, HUMAN_TIMEOUT, AUTO_RESOLVED }
    }
}
