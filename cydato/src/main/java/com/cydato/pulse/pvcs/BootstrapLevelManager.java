/*
 * Keeps the current bootstrap level and reacts when it changes. Each recompute call derives a
 * level from alive agent counts through BootstrapLevel.compute and swaps it in atomically; on a
 * change it stores a GraduationEvent, publishes it as JSON to the broker, logs it and prints a
 * console status block. recordBootstrapDecision counts decisions taken while the level is below
 * FULL, and that count is stamped into each event. On the first transition to FULL, a
 * re-validation proposal is also published, but only if that count is above zero.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the "Bootstrap Graduation" lifecycle.
 * The level is recomputed from alive agent counts; level changes are recorded
 * and published, and the first graduation to FULL is remembered.
 */
public final class BootstrapLevelManager {

    private static final Logger log = LoggerFactory.getLogger(BootstrapLevelManager.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    /**
     * Starts at DISABLED, so the first recompute that finds any alive agent is reported as a
     * change from DISABLED.
     */
    private final AtomicReference<BootstrapLevel> currentLevel =
            new AtomicReference<>(BootstrapLevel.DISABLED);

    /**
     * Append-only log of level changes in the order they happened; nothing here removes entries.
     */
    private final ConcurrentLinkedQueue<GraduationEvent> graduationHistory =
            new ConcurrentLinkedQueue<>();

    /** Tracks the number of decisions made during pre-FULL levels. */
    private final AtomicInteger decisionsInBootstrap = new AtomicInteger(0);

    /** Flag to prevent duplicate re-validation proposals. */
    private final AtomicBoolean hasReachedFull = new AtomicBoolean(false);

    public record GraduationEvent(
            BootstrapLevel previousLevel,
            BootstrapLevel newLevel,
            int totalAgents,
            int complianceAgents,
            int pairAgents,
            int crossAgents,
            int decisionsInBootstrap,
            long timestamp
    ) {}

    public BootstrapLevelManager(LiteEventLog broker) {
        this.broker = broker;
    }

    /**
     * Recomputes the bootstrap level from current alive agent counts.
     */
    public BootstrapLevel recompute(int totalAlive, int aliveCompliance, int alivePair, int aliveCross) {
        BootstrapLevel newLevel = BootstrapLevel.compute(totalAlive, aliveCompliance, alivePair, aliveCross);
        // getAndSet reads the old level and writes the new one in one step, so concurrent
        // recomputes each compare against the level the previous swap left. Example: previous
        // DISABLED with totalAlive=3, pair=1, cross=1 gives FULL, and a change event is produced.
        BootstrapLevel previous = currentLevel.getAndSet(newLevel);

        if (previous != newLevel) {
            var event = new GraduationEvent(
                    previous, newLevel,
                    totalAlive, aliveCompliance, alivePair, aliveCross,
                    decisionsInBootstrap.get(),
                    System.currentTimeMillis());
            graduationHistory.add(event);

            // Publish graduation event to broker
            publishGraduationEvent(event);

            log.info("PVSC Level: {} \u2192 {} (agents={}, compliance={}, pair={}, cross={})",
                    previous, newLevel, totalAlive, aliveCompliance, alivePair, aliveCross);

            // If we just reached FULL for the first time and made decisions during bootstrap,
            // publish a re-validation proposal to the broker
            if (newLevel == BootstrapLevel.FULL && hasReachedFull.compareAndSet(false, true)) {
                int decisions = decisionsInBootstrap.get();
                if (decisions > 0) {
                    publishRevalidationProposal(previous, decisions);
                    log.info("PVSC graduated to FULL: {} decisions made during bootstrap " +
                             "\u2014 re-validation proposed", decisions);
                }
            }

            // Console display
            System.out.println(newLevel.formatConsoleStatus(alivePair, aliveCross, aliveCompliance));
        }

        return newLevel;
    }

    /**
     * Increments the bootstrap decision counter while the PVSC is not yet at FULL.
     */
    public void recordBootstrapDecision() {
        // The counter is never reset here. Decisions made after falling back below FULL keep
        // adding to the same total.
        if (currentLevel.get() != BootstrapLevel.FULL) {
            decisionsInBootstrap.incrementAndGet();
        }
    }

    public BootstrapLevel getCurrentLevel() {
        return currentLevel.get();
    }

    public boolean isPvscActive() {
        return currentLevel.get().isPvscActive();
    }

    public int getQuorumSize() {
        return currentLevel.get().quorumSize();
    }

    public int getDecisionsInBootstrap() {
        return decisionsInBootstrap.get();
    }

    public boolean hasReachedFull() {
        return hasReachedFull.get();
    }

    public List<GraduationEvent> getGraduationHistory() {
        // Returns an immutable snapshot in insertion order. Later events do not appear in a list
        // already handed out.
        return List.copyOf(graduationHistory);
    }

    private void publishGraduationEvent(GraduationEvent event) {
        try {
            // Only the total and compliance counts go into the payload; the pair and cross counts
            // stay in the in-memory event.
            byte[] payload = MAPPER.writeValueAsBytes(Map.of(
                    "previous_level", event.previousLevel().name(),
                    "new_level", event.newLevel().name(),
                    "totalAgents", event.totalAgents(),
                    "complianceAgents", event.complianceAgents(),
                    "decisionsInBootstrap", event.decisionsInBootstrap(),
                    "timestamp", event.timestamp()
            ));
            // Graduation events and re-validation proposals share this topic. Only the proposal
            // carries a "type" key, which lets consumers tell them apart.
            broker.publish("pvsc.system.bootstrap_graduation", payload);
        } catch (Exception e) {
            // Serialization or publish failures are logged at debug and swallowed, so recompute
            // still logs, prints and returns the new level.
            log.debug("Failed to publish graduation event: {}", e.getMessage());
        }
    }

    private void publishRevalidationProposal(BootstrapLevel lastBootstrapLevel, int decisionCount) {
        try {
            byte[] payload = MAPPER.writeValueAsBytes(Map.of(
                    "type", "REVALIDATION_PROPOSAL",
                    "previous_level", lastBootstrapLevel.name(),
                    "new_level", "FULL",
                    "decisions_in_bootstrap", decisionCount,
                    "recommendation", decisionCount + " decisions without full guardian coverage. " +
                            "Launch retroactive re-validation?",
                    "action", "HUMAN_CHOICE",
                    "timestamp", System.currentTimeMillis()
            ));
            broker.publish("pvsc.system.bootstrap_graduation", payload);
        } catch (Exception e) {
            log.debug("Failed to publish revalidation proposal: {}", e.getMessage());
        }
    }
}
