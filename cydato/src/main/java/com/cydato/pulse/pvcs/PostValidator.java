package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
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
 * Post-Commit Validation.
 *
 * <p>When a guardian is missing during PRE_ACK:
 * <ul>
 *   <li>PRE_ACK proceeds with existing guardians</li>
 *   <li>the missing guardian may submit a post-validation vote
 *       within the deadline, or the decision remains permanently degraded</li>
 * </ul>
 *
 * <p>The deadline is checked by a scheduler, so requesting post-validation does not block.
 *
 * <p>If received: vote recorded, H_final upgraded.
 * <p>If not received by deadline: degraded state permanent.
 */
public final class PostValidator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PostValidator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    private final GuardianConsensus consensus;
    private final GuardianDiagnostic diagnosticEngine;
    private final RemediationHandler remediationHandler;
    private final long defaultDeadlineMs;

    /** Post-validation status. */
    public enum PostValidationStatus {
        /** Waiting for post-validation vote */
        PENDING,
        /** Post-validation approved → H_final upgraded */
        APPROVED,
        /** Post-validation rejected → remediation triggered */
        REJECTED,
        /** Post-validation timeout → permanent degradation */
        TIMEOUT,
        /** Processing error */
        ERROR
    }

    /** Post-validation request. */
    public record PostValidationRequest(
        String messageId,
        String missingGuardianId,
        ContextPassport passport,
        List<GuardianConsensus.Vote> existingVotes,
        String existingHFinal,
        long deadlineMs,
        long createdAt,
        PostValidationStatus status,
        GuardianConsensus.Vote postVote,
        String upgradedHFinal,
        GuardianDiagnostic.DiagnosticResult diagnostic
    ) {}

    /** Active pending requests. */
    private final ConcurrentHashMap<String, PostValidationRequest> pendingRequests = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<PostValidationRequest> completedRequests = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler;

    /** Total counters. */
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong totalApproved = new AtomicLong();
    private final AtomicLong totalRejected = new AtomicLong();
    private final AtomicLong totalTimeouts = new AtomicLong();

    public PostValidator(LiteEventLog broker,
                         GuardianConsensus consensus,
                         GuardianDiagnostic diagnosticEngine,
                         RemediationHandler remediationHandler,
                         long defaultDeadlineMs) {
        this.broker = broker;
        this.consensus = consensus;
        this.diagnosticEngine = diagnosticEngine;
        this.remediationHandler = remediationHandler;
        this.defaultDeadlineMs = defaultDeadlineMs;
        // One virtual thread runs all deadline checks one after another, and close() stops it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
            Thread.ofVirtual().name("post-validator-scheduler").factory());
    }

    /**
     * Request post-commit validation for a missing guardian.
     *
     * <p>PRE_ACK continues with existing guardians; the deadline is
     * {@code defaultDeadlineMs}.
     *
     * @param messageId         message being pre-acknowledged
     * @param missingGuardianId the guardian that did not respond
     * @param passport          current context passport
     * @param existingVotes     votes from guardians that responded
     * @param existingHFinal    H_final from the responding guardians
     * @param timeoutMs         timeout passed to the diagnostic of the missing guardian
     * @return the message id of the request
     */
    public String requestPostValidation(String messageId,
                                        String missingGuardianId,
                                        ContextPassport passport,
                                        List<GuardianConsensus.Vote> existingVotes,
                                        String existingHFinal,
                                        long timeoutMs) {
        // Diagnosis runs synchronously on the caller's thread before the request exists, so its
        // duration delays registration and publication.
        totalRequests.incrementAndGet();

        // Diagnostic before requesting
        GuardianDiagnostic.DiagnosticResult diag = diagnosticEngine.diagnose(
            missingGuardianId, messageId, timeoutMs);

        // List.copyOf snapshots the votes, so later changes to the caller's list do not reach the
        // stored request. It throws on a null list or a null vote.
        PostValidationRequest request = new PostValidationRequest(
            messageId, missingGuardianId, passport,
            List.copyOf(existingVotes), existingHFinal,
            defaultDeadlineMs, System.currentTimeMillis(),
            PostValidationStatus.PENDING, null, null, diag);

        // The request is registered before publishing and scheduling, so a vote or deadline check
        // that follows the published request always finds it. Entries are keyed by messageId, so a
        // second request for the same id replaces the first.
        pendingRequests.put(messageId, request);

        // Publish post-validation request
        publishPostValidationRequest(request);

        // Schedule deadline check
        scheduler.schedule(() -> {
            // The deadline is always defaultDeadlineMs from now. timeoutMs only goes to the
            // diagnostic.
            checkDeadline(messageId, request);
        }, defaultDeadlineMs, TimeUnit.MILLISECONDS);

        log.info("Post-validation requested for {} \u2014 missing guardian: {} (cause: {})",
            messageId, missingGuardianId, diag.cause());

        return messageId;
    }

    /**
     * Submit a post-validation vote from the recovered guardian.
     *
     * <p>If vote accepted: H_final is upgraded. If rejected: remediation is triggered.
     *
     * @param messageId the message being post-validated
     * @param vote      the post-validation vote
     * @return updated request or empty if not found
     */
    public Optional<PostValidationRequest> submitPostVote(String messageId,
                                                          GuardianConsensus.Vote vote) {
        // remove() is the single claim point shared with checkDeadline. Whichever of the vote and
        // the deadline removes the entry first decides the outcome, and the other sees null.
        PostValidationRequest pending = pendingRequests.remove(messageId);
        if (pending == null) {
            log.warn("No pending post-validation for message {}", messageId);
            return Optional.empty();
        }

        PostValidationRequest completed;

        if (vote.accept()) {
            // Approved — upgrade H_final
            totalApproved.incrementAndGet();

            // Build new H_final including the post-validation vote
            List<String> allHashes = new ArrayList<>();
            for (GuardianConsensus.Vote v : pending.existingVotes()) {
                // Votes marked TIMEOUT contribute no hash. Existing hashes keep their order and
                // the new vote is appended last, so votes A, B (TIMEOUT) plus post-vote C give
                // consensusProof([A, C]).
                if (!"TIMEOUT".equals(v.reason())) {
                    allHashes.add(v.voteHash());
                }
            }
            allHashes.add(vote.voteHash());
            String upgradedHFinal = ContextPassport.consensusProof(allHashes);

            completed = new PostValidationRequest(
                messageId, pending.missingGuardianId(), pending.passport(),
                pending.existingVotes(), pending.existingHFinal(), pending.deadlineMs(),
                pending.createdAt(), PostValidationStatus.APPROVED, vote,
                upgradedHFinal, pending.diagnostic());

            publishPostValidationResult(completed);

            // Hashes shorter than 8 characters, or a null existing one, are logged whole instead
            // of truncated.
            log.info("Post-validation APPROVED for {} \u2014 H_final upgraded: {}...\u2192{}...",
                messageId,
                pending.existingHFinal() != null && pending.existingHFinal().length() >= 8 ? pending.existingHFinal().substring(0, 8) : pending.existingHFinal(),
                upgradedHFinal.length() >= 8 ? upgradedHFinal.substring(0, 8) : upgradedHFinal);

        } else {
            // Rejected — remediation triggered
            totalRejected.incrementAndGet();

            completed = new PostValidationRequest(
                messageId, pending.missingGuardianId(), pending.passport(),
                pending.existingVotes(), pending.existingHFinal(), pending.deadlineMs(),
                pending.createdAt(), PostValidationStatus.REJECTED, vote,
                null, pending.diagnostic());

            // The result is published before remediation runs, and the request is already gone
            // from the pending map at this point.
            publishPostValidationResult(completed);

            // Trigger remediation
            remediationHandler.handlePostCommitViolation(
                messageId, pending.passport(), vote, pending.existingHFinal());

            log.warn("Post-validation REJECTED for {} \u2014 remediation triggered (reason: {})",
                messageId, vote.reason());
        }

        completedRequests.add(completed);
        return Optional.of(completed);
    }

    /**
     * Check post-validation deadline. If no vote received → permanent degradation.
     */
    private void checkDeadline(String messageId, PostValidationRequest pending) {
        // This runs on the scheduler thread. Only this check's own request is removed: a vote may
        // already have claimed it, and a newer request for the same id is left for its own check.
        if (!pendingRequests.remove(messageId, pending)) return; // Already resolved

        totalTimeouts.incrementAndGet();

        PostValidationRequest timedOut = new PostValidationRequest(
            messageId, pending.missingGuardianId(), pending.passport(),
            pending.existingVotes(), pending.existingHFinal(), pending.deadlineMs(),
            pending.createdAt(), PostValidationStatus.TIMEOUT, null,
            null, pending.diagnostic());

        completedRequests.add(timedOut);
        publishPostValidationResult(timedOut);

        log.warn("Post-validation TIMEOUT for {} \u2014 remaining permanently degraded", messageId);
    }

    // ── Queries ───────────────────────────────────────────────────────────

    public Collection<PostValidationRequest> getPendingRequests() {
        // This is a read-only live view, so entries added or removed later show through it.
        return Collections.unmodifiableCollection(pendingRequests.values());
    }

    public List<PostValidationRequest> getRecentCompleted(int max) {
        ArrayList<PostValidationRequest> list = new ArrayList<>(completedRequests);
        // It returns the newest max entries, oldest first, as a view of a fresh copy: with 10
        // completed and max 3, the last 3. max must not be negative, or subList throws.
        return list.size() > max ? list.subList(list.size() - max, list.size()) : list;
    }

    public Optional<PostValidationRequest> getRequest(String messageId) {
        PostValidationRequest pending = pendingRequests.get(messageId);
        if (pending != null) return Optional.of(pending);
        // Pending entries take precedence. Among completed ones, the oldest match for a repeated
        // messageId is returned.
        return completedRequests.stream()
            .filter(r -> r.messageId().equals(messageId))
            .findFirst();
    }

    // ── Event Publication ─────────────────────────────────────────────────

    private void publishPostValidationRequest(PostValidationRequest request) {
        // Publish failures are logged, not thrown, so the request stays pending and its deadline
        // still runs. Map.of rejects null values, so a null guardian id or diagnostic field lands
        // in this catch.
        try {
            broker.publish("pvsc.post_validation." + request.messageId(),
                MAPPER.writeValueAsBytes(Map.of(
                    "type", "POST_VALIDATION_REQUEST",
                    "messageId", request.messageId(),
                    "missingGuardian", request.missingGuardianId(),
                    "diagnosticCause", request.diagnostic().cause().name(),
                    "diagnosticRecommendation", request.diagnostic().recommendation().name(),
                    "deadlineMs", request.deadlineMs(),
                    "timestamp", System.currentTimeMillis())));
        } catch (Exception e) {
            log.error("Failed to publish post-validation request: {}", e.getMessage());
        }
    }

    private void publishPostValidationResult(PostValidationRequest request) {
        try {
            // A LinkedHashMap is used because the vote and H_final fields are added only when
            // present, and it keeps key order in the serialized JSON.
            LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
            payload.put("type", "POST_VALIDATION_RESULT");
            payload.put("messageId", request.messageId());
            payload.put("status", request.status().name());
            payload.put("missingGuardian", request.missingGuardianId());
            if (request.postVote() != null) {
                payload.put("voteAccept", request.postVote().accept());
                payload.put("voteReason", request.postVote().reason());
            }
            if (request.upgradedHFinal() != null) {
                payload.put("upgradedHFinal", request.upgradedHFinal());
            }
            payload.put("timestamp", System.currentTimeMillis());

            // Requests and results share one topic per message.
            broker.publish("pvsc.post_validation." + request.messageId(),
                MAPPER.writeValueAsBytes(payload));
        } catch (Exception e) {
            log.error("Failed to publish post-validation result: {}", e.getMessage());
        }
    }

    // ── Counters ──────────────────────────────────────────────────────────

    public long getTotalRequests()  { return totalRequests.get(); }
    public long getTotalApproved()  { return totalApproved.get(); }
    public long getTotalRejected()  { return totalRejected.get(); }
    public long getTotalTimeouts()  { return totalTimeouts.get(); }
    public int getPendingCount()    { return pendingRequests.size(); }

    @Override
    public void close() {
        // Pending deadline checks are cancelled, so requests still pending at close never reach
        // TIMEOUT.
        scheduler.shutdownNow();
        log.info("PostValidator shutdown: requests={}, approved={}, rejected={}, timeouts={}",
            totalRequests.get(), totalApproved.get(), totalRejected.get(), totalTimeouts.get());
    }
}
