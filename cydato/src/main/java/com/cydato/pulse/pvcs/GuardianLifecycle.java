package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guardian lifecycle state machine.
 *
 * <p>Tracks each guardian's state and applies transitions guarded by
 * {@link GuardianState#canTransitionTo}. Transitions driven by the minority
 * rate (WARNING, INVESTIGATION and back to ACTIVE_GUARDIAN) are automatic;
 * suspension and its outcome are decided explicitly.
 *
 * <p>Transitions used here:
 * <pre>
 * DEPLOYED → ACTIVE_GUARDIAN (deploy)
 * ACTIVE_GUARDIAN → WARNING (threshold warning)
 * WARNING → INVESTIGATION (threshold critical)
 * WARNING → ACTIVE_GUARDIAN (rate back below warning)
 * → SUSPENSION_PROPOSED (proposeSuspension)
 * → SUSPENDED (human: SUSPEND / QUARANTINE / FULL_REVOCATION)
 * → ACTIVE_GUARDIAN (human: DISMISS)
 * → SHADOW_MODE (startShadowMode)
 * SHADOW_MODE → REINSTATED (5/5 shadow votes aligned with majority)
 * → ACTIVE_GUARDIAN (reinstate, with 30 days of enhanced monitoring)
 * </pre>
 */

public final class GuardianLifecycle {
    private static final Logger log = LoggerFactory.getLogger(GuardianLifecycle.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final LiteEventLog broker;

    /**
     * Guardian lifecycle record.
     */
    public record GuardianRecord(
            String guardianId,
            String contractHash,
            GuardianState state,
            Instant stateChangedAt,
            double minorityRate,          // current minority rate
            int shadowVotes,              // votes in shadow mode (reset to 0 on round failure)
            int shadowAligned,            // aligned votes in shadow mode
            Instant monitorUntil,         // 30-day enhanced monitoring after reinstatement
            String suspensionReason       // reason if suspended
    ) {
    }

    /**
     * Transition result.
     */
    public record TransitionResult(
            String guardianId,
            GuardianState previousState,
            GuardianState newState,
            boolean success,
            String reason
    ) {
    }

    /**
     * Keyed by guardianId. Records are immutable, so every change replaces the whole entry with a
     * new record.
     */
    private final ConcurrentHashMap<String, GuardianRecord> guardians = new ConcurrentHashMap<>();

    // Thresholds (from PvscConfig)
    private final PvscConfig config;

    private final double warningThreshold;
    private final double criticalThreshold;
    private final int minVotesForAnalysis;

    // 5 shadow mode cycles
    private static final int SHADOW_CYCLES_REQUIRED = 5;

    // 30-day enhanced monitoring after reinstatement
    private static final int MONITORING_DAYS = 30;

    // Metrics
    private final AtomicLong totalTransitions = new AtomicLong();

    public GuardianLifecycle(LiteEventLog broker, PvscConfig config) {
        this.broker = broker;
        this.config = config;
        // Thresholds are read from config once here, so later config changes are not seen by this
        // instance.
        this.warningThreshold = config.sentinelMinorityRateWarning();
        this.criticalThreshold = config.sentinelMinorityRateCritical();
        this.minVotesForAnalysis = config.sentinelMinVotesForAnalysis();
    }


    /**
     * Deploys a new guardian (state: DEPLOYED → ACTIVE_GUARDIAN).
     */
    public GuardianRecord deploy(String guardianId, String contractHash) {
        Instant now = Instant.now();
        // Deploy writes ACTIVE_GUARDIAN directly, without a canTransitionTo check. It overwrites
        // any existing record for the same ID, including shadow counters, monitorUntil and
        // suspensionReason. The published event still reports DEPLOYED → ACTIVE_GUARDIAN, and
        // totalTransitions is not incremented.
        GuardianRecord record = new GuardianRecord(
                guardianId, contractHash, GuardianState.ACTIVE_GUARDIAN,
                now, 0.0, 0, 0, null, null);
        guardians.put(guardianId, record);
        publishTransitionEvent(guardianId, GuardianState.DEPLOYED, GuardianState.ACTIVE_GUARDIAN, "Initial deployment");
        log.info("Guardian deployed: {} → ACTIVE_GUARDIAN", guardianId);
        return record;
    }

    /**
     * Updates the minority rate and checks automatic thresholds.
     * <p>Only automatic transitions: WARNING, INVESTIGATION and back to ACTIVE_GUARDIAN.
     * SUSPENSION_PROPOSED requires {@link #proposeSuspension}.
     *
     * @param guardianId    guardian ID
     * @param minorityRate  current minority rate
     * @param totalVotes    total votes (must reach the configured minimum for analysis)
     * @return transition result
     */
    public TransitionResult updateMinorityRate(String guardianId, double minorityRate, int totalVotes) {
        GuardianRecord current = guardians.get(guardianId);
        if (current == null) return new TransitionResult(guardianId, null, null, false, "Guardian not found");

        GuardianState currentState = current.state();
        GuardianState newState = currentState;

        // Not enough votes for statistical analysis
        if (totalVotes < minVotesForAnalysis) {
            // Below the configured minimum, the rate is stored but no transition is attempted and
            // success is false.
            guardians.computeIfPresent(guardianId, (k, r) -> withMinorityRate(r, minorityRate));
            return new TransitionResult(guardianId, currentState, currentState, false,
                    "Not enough votes: " + totalVotes + " < " + minVotesForAnalysis);
        }

        // Automatic transitions based on thresholds
        if (minorityRate >= criticalThreshold && currentState == GuardianState.WARNING) {
            // WARNING → INVESTIGATION (automatic)
            newState = GuardianState.INVESTIGATION;
        } else if (minorityRate >= warningThreshold && currentState == GuardianState.ACTIVE_GUARDIAN) {
            // ACTIVE_GUARDIAN → WARNING (automatic)
            newState = GuardianState.WARNING;
        } else if (minorityRate < warningThreshold && currentState == GuardianState.WARNING) {
            // WARNING → ACTIVE_GUARDIAN (automatic de-escalation)
            newState = GuardianState.ACTIVE_GUARDIAN;
        }

        // canTransitionTo still guards the move; if it refuses, control falls through and only the
        // rate is stored. The reason shows the rate as a percentage, e.g. 0.237 becomes "23.7%".
        if (newState != currentState && currentState.canTransitionTo(newState)) {
            guardians.computeIfPresent(guardianId, (k, r) -> withMinorityRate(r, minorityRate));
            return transition(guardianId, newState,
                    "Minority rate " + String.format("%.1f%%", minorityRate * 100));
        }

        // Atualiza rate sem transição
        guardians.computeIfPresent(guardianId, (k, r) -> withMinorityRate(r, minorityRate));
        return new TransitionResult(guardianId, currentState, currentState, false, "No threshold crossed");
    }

    /**
     * Proposes suspension (→ SUSPENSION_PROPOSED).
     */
    public TransitionResult proposeSuspension(String guardianId, String reason) {
        return transition(guardianId, GuardianState.SUSPENSION_PROPOSED, reason);
    }

    /**
     * Executes the human decision (R1/R2/R3/R4).
     *
     * @param guardianId guardian ID
     * @param option     human decision: SUSPEND, QUARANTINE, FULL_REVOCATION, DISMISS
     * @return transition result
     */
    public TransitionResult humanDecision(String guardianId, String option) {
        GuardianRecord current = guardians.get(guardianId);
        if (current == null) return new TransitionResult(guardianId, null, null, false, "Not found");

        // Matching is case-insensitive, so "r1" or "dismiss" are accepted. A null option throws
        // NullPointerException before any lookup.
        return switch (option.toUpperCase()) {
            // SUSPEND and QUARANTINE both end in SUSPENDED. They differ only in the reason text,
            // which transition stores as suspensionReason.
            case "SUSPEND", "SUSPEND_GUARDIAN", "R1" ->
                    transition(guardianId, GuardianState.SUSPENDED, "Human approved suspension");

            case "QUARANTINE", "SUSPEND_AND_QUARANTINE", "R2" ->
                    transition(guardianId, GuardianState.SUSPENDED, "Human approved quarantine + retroactive audit");

            case "FULL_REVOCATION", "R3" -> {
                var result = transition(guardianId, GuardianState.SUSPENDED, "Full revocation by human");
                if (result.success()) {
                    // After a successful move, the stored reason is replaced with the literal
                    // "FULL_REVOCATION", and all other fields are kept. Nothing is changed if the
                    // transition was refused.
                    guardians.computeIfPresent(guardianId, (k, r) ->
                            new GuardianRecord(r.guardianId(), r.contractHash(), r.state(), r.stateChangedAt(),
                                    r.minorityRate(), r.shadowVotes(), r.shadowAligned(), r.monitorUntil(), "FULL_REVOCATION"));
                }
                yield result;
            }

            // DISMISS goes through the same canTransitionTo guard as the other options, so it
            // succeeds only from states that allow ACTIVE_GUARDIAN.
            case "DISMISS", "R4" ->
                    transition(guardianId, GuardianState.ACTIVE_GUARDIAN, "Human dismissed suspension");

            default -> new TransitionResult(guardianId, current.state(), current.state(), false,
                    "Unknown option: " + option);
        };
    }

    /**
     * Enters a 5-cycle shadow mode probation (→ SHADOW_MODE).
     */
    public TransitionResult startShadowMode(String guardianId) {
        return transition(guardianId, GuardianState.SHADOW_MODE, "Entering shadow mode (5-cycle probation)");
    }

    /**
     * Records a shadow vote and checks whether reinstatement has been reached.
     * Reinstatement criterion: 5/5 votes aligned with majority.
     *
     * @param guardianId     guardian ID
     * @param alignedWithMajority whether the vote aligned with the consensus majority
     * @return transition result (SHADOW_MODE if not complete, REINSTATED if passed, SHADOW_MODE again if failed)
     */
    public TransitionResult recordShadowVote(String guardianId, boolean alignedWithMajority) {
        GuardianRecord current = guardians.get(guardianId);
        if (current == null || current.state() != GuardianState.SHADOW_MODE) {
            return new TransitionResult(guardianId, null, null, false, "Not in shadow mode");
        }

        // Only the counters change here. The state stays SHADOW_MODE until a round of five votes
        // completes.
        GuardianRecord voted = guardians.computeIfPresent(guardianId, (k, r) ->
                r.state() != GuardianState.SHADOW_MODE ? r : new GuardianRecord(
                        r.guardianId(), r.contractHash(), r.state(),
                        r.stateChangedAt(), r.minorityRate(),
                        r.shadowVotes() + 1, r.shadowAligned() + (alignedWithMajority ? 1 : 0),
                        r.monitorUntil(), r.suspensionReason()));
        if (voted == null || voted.state() != GuardianState.SHADOW_MODE) {
            return new TransitionResult(guardianId, null, null, false, "Not in shadow mode");
        }
        int newShadowVotes = voted.shadowVotes();
        int newAligned = voted.shadowAligned();

        log.debug("Shadow vote for {}: {}/{} aligned ({}/{})",
                guardianId, newAligned, newShadowVotes,
                alignedWithMajority ? "ALIGNED" : "DIVERGENT", SHADOW_CYCLES_REQUIRED);

        // 5 aligned votes → REINSTATED
        if (newShadowVotes >= SHADOW_CYCLES_REQUIRED && newAligned >= SHADOW_CYCLES_REQUIRED) {
            return transition(guardianId, GuardianState.REINSTATED,
                    "Shadow mode passed: " + newAligned + "/" + newShadowVotes + " aligned");
        }

        // 5 votes without 5/5 aligned → reset to 0, back to probation (mandatory)
        if (newShadowVotes >= SHADOW_CYCLES_REQUIRED && newAligned < SHADOW_CYCLES_REQUIRED) {
            // Reset to 0 votes → re-start shadow mode
            guardians.put(guardianId, new GuardianRecord(
                    current.guardianId(), current.contractHash(), GuardianState.SHADOW_MODE,
                    Instant.now(), current.minorityRate(), 0, 0,
                    current.monitorUntil(), current.suspensionReason()));
            log.info("Shadow mode reset for {}: {}/{} aligned — needs another round",
                    guardianId, newAligned, newShadowVotes);
            return new TransitionResult(guardianId,
                    GuardianState.SHADOW_MODE, GuardianState.SHADOW_MODE, false,
                    "Shadow failed: " + newAligned + "/" + newShadowVotes + " — reset");
        }

        return new TransitionResult(guardianId, current.state(), current.state(), false,
                "Shadow in progress: " + newAligned + "/" + newShadowVotes);
    }

    /**
     * Reinstates a guardian (→ ACTIVE_GUARDIAN).
     * Starts 30-day enhanced monitoring.
     */
    public TransitionResult reinstate(String guardianId) {
        TransitionResult result = transition(guardianId, GuardianState.ACTIVE_GUARDIAN, "Reinstated with 30-day monitoring");
        // On success, the rate, shadow counters and suspensionReason are cleared. monitorUntil is
        // set to now plus 30 × 86400 = 2,592,000 seconds. A refused transition leaves the record
        // untouched.
        if (result.success()) {
            guardians.computeIfPresent(guardianId, (k, r) ->
                    new GuardianRecord(r.guardianId(), r.contractHash(), r.state(), r.stateChangedAt(),
                            0.0, 0, 0, Instant.now().plusSeconds(MONITORING_DAYS * 86400L), null));
        }
        return result;
    }

    // ── Internal transition ───────────────────────────────────

    /**
     * Executes a transition with guard. Publishes event to pvsc.guardian.lifecycle.
     */
    private TransitionResult transition(String guardianId, GuardianState target, String reason) {
        // Every state change except deploy passes through here. A refused transition changes
        // nothing and publishes nothing.
        GuardianRecord current = guardians.get(guardianId);
        if (current == null) return new TransitionResult(guardianId, null, null, false, "Guardian not found");

        GuardianState previous = current.state();
        if (!previous.canTransitionTo(target)) {
            log.warn("Invalid transition for {}: {} → {} (reason: {})", guardianId, previous, target, reason);
            return new TransitionResult(guardianId, previous, previous, false,
                    "Invalid transition: " + previous + " → " + target);
        }

        GuardianRecord updated = new GuardianRecord(
                current.guardianId(), current.contractHash(), target,
                Instant.now(), current.minorityRate(),
                current.shadowVotes(), current.shadowAligned(),
                current.monitorUntil(),
                target == GuardianState.SUSPENDED ? reason : current.suspensionReason());
        guardians.put(guardianId, updated);

        // The counter and the event follow the map update, so an event is only emitted for a
        // stored state.
        totalTransitions.incrementAndGet();
        publishTransitionEvent(guardianId, previous, target, reason);

        log.info("Guardian {} transitioned: {} → {} ({})", guardianId, previous, target, reason);
        return new TransitionResult(guardianId, previous, target, true, reason);
    }


    /**
     * Returns the state record of a guardian.
     */
    public Optional<GuardianRecord> getGuardian(String guardianId) {
        return Optional.ofNullable(guardians.get(guardianId));
    }

    /**
     * Returns all guardians.
     */
    public Collection<GuardianRecord> getAllGuardians() {
        // This is a read-only view over the live map values, so it reflects later changes.
        return Collections.unmodifiableCollection(guardians.values());
    }

    /**
     * Returns guardians in a given state.
     */
    public List<GuardianRecord> getGuardiansByState(GuardianState state) {
        // Unlike getAllGuardians, this returns a snapshot list taken at call time.
        return guardians.values().stream().filter(g -> g.state() == state).toList();
    }

    /**
     * Counts guardians in a given state.
     */
    public int countByState(GuardianState state) {
        return (int) guardians.values().stream().filter(g -> g.state() == state).count();
    }

    /**
     * Checks if a guardian is in 30-day enhanced monitoring.
     */
    public boolean isUnderEnhancedMonitoring(String guardianId) {
        GuardianRecord record = guardians.get(guardianId);
        // Monitoring ends exclusively at monitorUntil. A null monitorUntil means the guardian is
        // not monitored.
        return record != null && record.monitorUntil() != null
                && Instant.now().isBefore(record.monitorUntil());
    }

    public long getTotalTransitions() {
        return totalTransitions.get();
    }

    private void publishTransitionEvent(String guardianId, GuardianState from, GuardianState to, String reason) {
        // Publish failures are only logged at debug, and the state change stands regardless. A
        // null reason makes Map.of throw, which also ends here, so no event is sent.
        try {
            broker.publish("pvsc.guardian.lifecycle", MAPPER.writeValueAsBytes(Map.of(
                    "event", "STATE_TRANSITION",
                    "guardianId", guardianId,
                    "from", from.name(),
                    "to", to.name(),
                    "reason", reason,
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.debug("Failed to publish guardian transition: {}", e.getMessage());
        }
    }

    /**
     * This copies every field unchanged except the minority rate.
     */
    private GuardianRecord withMinorityRate(GuardianRecord r, double rate) {
        return new GuardianRecord(r.guardianId(), r.contractHash(), r.state(),
                r.stateChangedAt(), rate, r.shadowVotes(), r.shadowAligned(),
                r.monitorUntil(), r.suspensionReason());
    }
}
