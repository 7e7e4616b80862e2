package com.cydato.pulse.pvcs;

import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guardian agent diagnostic — differentiates overload from rejection.
 *
 * <p>When a deadline is lapsed, it can be:
 * <ol>
 *   <li>Genuine overload (TTL insufficient)</li>
 *   <li>CPU context switch (PVSC thread preempted)</li>
 *   <li>Selective skip (agent rejects but does not log)</li>
 * </ol>
 *
 * <p>This module queries the broker and the agent pool after a lapsed
 * deadline to diagnose the cause.
 */
public final class GuardianDiagnostic {

    private static final Logger log = LoggerFactory.getLogger(GuardianDiagnostic.class);

    private final LiteEventLog broker;
    private final AgentPool agentPool;

    /**
     * Diagnosis of a guardian that missed a deadline.
     *
     * @param guardianId        ID of the guardian under diagnosis
     * @param messageId         message that caused the lapsed deadline
     * @param alive             whether the agent is registered in the pool and not revoked
     * @param receivedPassport  whether the passport was delivered to the agent
     * @param publishedElsewhere whether the agent appears in the votes topic of another message
     * @param cause             probable cause
     * @param recommendation    recommended action
     * @param details           detailed explanation
     */
    public record DiagnosticResult(
            String guardianId,
            String messageId,
            boolean alive,
            boolean receivedPassport,
            boolean publishedElsewhere,
            Cause cause,
            Recommendation recommendation,
            String details
    ) {}

    public enum Cause {
        OVERLOADED,             // Agent busy but healthy
        THREAD_PREEMPTED,       // CPU context switch (transient)
        PROCESSING_ERROR,       // Received passport but had error
        UNRESPONSIVE,           // Not alive on the ring
        SELECTIVE_SKIP,         // Received, published elsewhere, did not vote
        UNKNOWN
    }

    public enum Recommendation {
        NO_ACTION,
        INCREASE_TIMEOUT,
        ISOLATE_PVSC_THREAD,
        RESTART_AGENT,
        MONITOR_FOR_REVOCATION
    }

    /**
     * Creates a guardian diagnostic.
     *
     * @param broker    event broker (to query passport delivery)
     * @param agentPool agent pool (to check if the agent is alive and its state)
     */
    public GuardianDiagnostic(LiteEventLog broker, AgentPool agentPool) {
        this.broker = broker;
        this.agentPool = agentPool;
    }

    /**
     * Runs diagnosis of a guardian that missed a specific deadline.
     *
     * <p>Flow:
     * <ol>
     *   <li>Check if the agent exists and is in the ring</li>
     *   <li>Check if the agent is in a non-COLD state</li>
     *   <li>Check if the passport was delivered on the pvsc.lifecycle topic</li>
     *   <li>Check if the agent published on the votes topics of other messages</li>
     *   <li>Combine the findings to determine the probable cause</li>
     * </ol>
     *
     * @param guardianId the consistently non-responsive guardian
     * @param messageId  the message that caused the lapsed deadline
     * @param deadlineMs the original deadline that was lapsed (currently unused)
     * @return diagnosis with probable cause and recommendation
     */
    public DiagnosticResult diagnose(String guardianId, String messageId, long deadlineMs) {
        // 1. Check if the agent is alive in the ring
        var agent = agentPool.getAgent(guardianId);
        // An agent counts as alive only if the pool returns it and its contract hash is not
        // revoked. If either condition fails, the method returns UNRESPONSIVE at once. In that
        // case receivedPassport and publishedElsewhere are reported false without querying the
        // broker.
        boolean alive = agent != null && !agentPool.isRevoked(agent.contractHash());

        if (!alive) {
            return new DiagnosticResult(
                    guardianId, messageId, false, false, false,
                    Cause.UNRESPONSIVE, Recommendation.RESTART_AGENT,
                    "Agent " + guardianId + " is not alive on the ring (unregistered or revoked)"
            );
        }

        // 2. Check agent state (any non-COLD state counts as busy)
        AgentPool.AgentState state = agentPool.getState(guardianId);
        // Every state except COLD counts as busy, including a null state from getState.
        boolean isBusy = state != AgentPool.AgentState.COLD;

        // 3. Check if the passport was delivered (search in pvsc.lifecycle)
        boolean receivedPassport = checkPassportDelivery(guardianId, messageId);

        // 4. Check if the agent published on the votes topics of other messages
        boolean publishedElsewhere = checkRecentActivity(guardianId, messageId);

        // 5. Determine cause
        Cause cause;
        Recommendation recommendation;
        String details;

        // Busy takes precedence over both broker findings: a non-COLD agent is always reported
        // OVERLOADED. The four branches below cover every combination of the two broker flags, so
        // UNRESPONSIVE can come only from the alive check.
        if (isBusy) {
            cause = Cause.OVERLOADED;
            recommendation = Recommendation.INCREASE_TIMEOUT;
            details = "Agent " + guardianId + " is busy with another PVSC cycle. "
                    + "PVSC thread was preempted by concurrent workload. "
                    + "Recommendation: increase TTL or isolate PVSC thread.";
        } else if (receivedPassport && publishedElsewhere) {
            cause = Cause.SELECTIVE_SKIP;
            recommendation = Recommendation.MONITOR_FOR_REVOCATION;
            details = "Agent " + guardianId + " received the passport and published elsewhere, "
                    + "but did not vote. Possible selective skip — monitor for pattern.";
        } else if (receivedPassport && !publishedElsewhere) {
            cause = Cause.PROCESSING_ERROR;
            recommendation = Recommendation.RESTART_AGENT;
            details = "Agent " + guardianId + " received the passport but did not publish any "
                    + "response. Likely crashed during guardian validation logic.";
        } else if (!receivedPassport && publishedElsewhere) {
            cause = Cause.THREAD_PREEMPTED;
            recommendation = Recommendation.ISOLATE_PVSC_THREAD;
            details = "Agent " + guardianId + " did not receive the passport (topic subscription lag?) "
                    + "but is active elsewhere. PVSC subscription thread may be preempted.";
        } else {
            // Neither flag set yields UNKNOWN with NO_ACTION.
            cause = Cause.UNKNOWN;
            recommendation = Recommendation.NO_ACTION;
            details = "Agent " + guardianId + " is alive but did not receive passport and did not publish "
                    + "elsewhere. Transient issue — no action needed.";
        }

        log.info("Guardian diagnostic for {} on {}: cause={}, recommendation={}",
                guardianId, messageId, cause, recommendation);

        return new DiagnosticResult(guardianId, messageId, alive, receivedPassport,
                publishedElsewhere, cause, recommendation, details);
    }

    /**
     * Checks if a HYDRATE passport with the given messageId was delivered to the guardian.
     */
    private boolean checkPassportDelivery(String guardianId, String messageId) {
        // Look for the passport in the lifecycle topic (last events)
        String lifecycleTopic = "pvsc.lifecycle";
        try {
            // The start offset comes from the lifecycle topic's own latest offset. For example,
            // latest offset 29 gives from 0, and 1233 gives from 1184. At most 50 events are read.
            long latestOffset = broker.getLatestOffset(lifecycleTopic);
            // Read last 50 events from lifecycle
            long from = Math.max(0, latestOffset + 1 - 50);
            List<LiteSegment.LiteEvent> events = broker.read(lifecycleTopic, from, 50);
            for (LiteSegment.LiteEvent event : events) {
                String payload = new String(event.payload(), StandardCharsets.UTF_8);
                // This is a plain substring test on the UTF-8 payload, with no field parsing.
                // messageId, "HYDRATE" and guardianId must all appear somewhere in the same event.
                if (payload.contains(messageId) && payload.contains("HYDRATE") &&
                        payload.contains(guardianId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any read or decoding failure is logged at debug and treated as not delivered. That
            // steers the diagnosis toward the "not received" branches.
            log.debug("Error checking passport delivery for {}: {}", guardianId, e.getMessage());
        }
        return false;
    }

    /**
     * Checks if the guardian appears in the first events of the votes topics of other messages.
     */
    private boolean checkRecentActivity(String guardianId, String messageId) {
        try {
            // Look in the votes topics of the other messages for the guardian's ID; a vote on
            // this message is no activity elsewhere.
            for (String topic : broker.getTopics()) {
                if (!topic.startsWith("pvsc.votes.") || topic.equals("pvsc.votes." + messageId)) continue;
                List<LiteSegment.LiteEvent> events = broker.read(topic, 0, 10);
                for (LiteSegment.LiteEvent event : events) {
                    String payload = new String(event.payload(), StandardCharsets.UTF_8);
                    // Any occurrence of guardianId in a payload counts, whatever the event says.
                    if (payload.contains(guardianId)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // As with delivery, a failure counts as no activity.
            log.debug("Error checking recent activity for {}: {}", guardianId, e.getMessage());
        }
        return false;
    }
}
