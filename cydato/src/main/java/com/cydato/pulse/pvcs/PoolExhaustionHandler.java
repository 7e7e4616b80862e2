package com.cydato.pulse.pvcs;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool Exhaustion Handler.
 *
 * Protocole de résolution quand un pool de guardians est épuisé :
 *
 *   Étape 1 — WAIT_WITH_TIMEOUT :
 *     Attend qu'un guardian devienne disponible (agent COLD → actif)
 *     Timeout : configurable
 *     Si résolu → l'exécution continue normalement
 *
 *   Étape 2 — CROSS_POOL_SUBSTITUTE :
 *     Cherche un substitut dans un pool différent
 *     Requiert : config.poolExhaustionAllowCrossPoolSubstitute() = true
 *
 *   Étape 3 — HUMAN_AS_GUARDIAN :
 *     Un humain reçoit le Context Passport et vote manuellement
 *     Requiert : config.poolExhaustionAllowHumanAsGuardian() = true
 *
 *   Étape 4 — QUARANTINE :
 *     Si aucune étape ne résout → quarantaine
 *     L'exécution est reportée ; retry au prochain sweep
 */
public final class PoolExhaustionHandler {

    private static final Logger log = LoggerFactory.getLogger(PoolExhaustionHandler.class);

    private final PvscConfig config;

    /** Étapes du protocole d'épuisement. */
    public enum Step {
        WAIT_WITH_TIMEOUT,
        CROSS_POOL_SUBSTITUTE,
        HUMAN_AS_GUARDIAN,
        QUARANTINE
    }

    /** Résultat d'une résolution d'épuisement. */
    public record ExhaustionResult(
        Step step,
        boolean resolved,
        String substituteAgentId,
        long waitedMs,
        String reason
    ) {}

    /** Vérifie si un guardian du pool est disponible. */
    @FunctionalInterface
    public interface ColdAgentChecker {
        /** @return agentId du guardian disponible ou null */
        String findColdAgent(String poolName);
    }

    /** Cherche un substitut cross-pool. */
    @FunctionalInterface
    public interface CrossPoolChecker {
        /** @return agentId du substitut ou null */
        String findSubstitute(String excludedPoolName);
    }

    // ── Compteurs ─────────────────────────────────────────────────────────
    private final AtomicLong totalExhaustions       = new AtomicLong();
    private final AtomicLong totalWaitResolved      = new AtomicLong();
    private final AtomicLong totalCrossPoolResolved = new AtomicLong();
    private final AtomicLong totalHumanGuardians    = new AtomicLong();
    private final AtomicLong totalQuarantined       = new AtomicLong();

    public PoolExhaustionHandler(PvscConfig config) {
        this.config = config;
    }

    /**
     * Tente de résoudre l'épuisement du pool.
     *
     * @param poolName         nom du pool épuisé ("pair" / "cross" / "compliance")
     * @param coldAgentChecker fournit un agent si disponible
     * @param crossPoolChecker fournit un substitut cross-pool
     * @return le résultat de la résolution
     */
    public ExhaustionResult handle(
            String poolName,
            ColdAgentChecker coldAgentChecker,
            CrossPoolChecker crossPoolChecker) {

        // A call that returns normally also increments exactly one of the four step counters.
        totalExhaustions.incrementAndGet();
        log.warn("Pool exhaustion detected: pool={}", poolName);

        // ── ÉTAPE 1 : WAIT_WITH_TIMEOUT ──────────────────────────────────
        long waitTimeoutMs = config.poolExhaustionWaitTimeoutMs();
        // The wait blocks the calling thread. A timeout of zero or less skips polling and goes
        // straight to step 2.
        long startWait     = System.currentTimeMillis();
        long deadline      = startWait + waitTimeoutMs;

        while (System.currentTimeMillis() < deadline) {
            String available = coldAgentChecker.findColdAgent(poolName);
            if (available != null) {
                long waited = System.currentTimeMillis() - startWait;
                totalWaitResolved.incrementAndGet();
                log.info("Pool exhaustion resolved (WAIT): pool={}, agent={}, waited={}ms",
                    poolName, available, waited);
                return new ExhaustionResult(Step.WAIT_WITH_TIMEOUT, true, available, waited,
                    "Guardian became available after " + waited + "ms");
            }
            try {
                // The loop polls at most every 100 ms and never sleeps past the deadline, and the
                // 1 ms floor keeps the sleep argument positive. With a 250 ms timeout the checker
                // runs at about 0, 100 and 200 ms, then a 50 ms sleep ends the wait.
                Thread.sleep(Math.min(100, Math.max(1, deadline - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and steps 2 to 4 still run, so the caller gets
                // one of their results while the thread is still marked interrupted.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // This is measured once after waiting, so steps 2 to 4 report only the wait time and not
        // the substitute lookup.
        long waitedMs = System.currentTimeMillis() - startWait;

        // ── ÉTAPE 2 : CROSS_POOL_SUBSTITUTE ──────────────────────────────
        if (config.poolExhaustionAllowCrossPoolSubstitute()) {
            String substitute = crossPoolChecker.findSubstitute(poolName);
            if (substitute != null) {
                totalCrossPoolResolved.incrementAndGet();
                log.info("Pool exhaustion resolved (CROSS_POOL): pool={}, substitute={}",
                    poolName, substitute);
                return new ExhaustionResult(Step.CROSS_POOL_SUBSTITUTE, true, substitute, waitedMs,
                    "Cross-pool substitute from another domain");
            }
        }

        // ── ÉTAPE 3 : HUMAN_AS_GUARDIAN ───────────────────────────────────
        if (config.poolExhaustionAllowHumanAsGuardian()) {
            totalHumanGuardians.incrementAndGet();
            log.info("Pool exhaustion: HUMAN_AS_GUARDIAN requested for pool={}", poolName);
            // resolved stays false because the human vote is still pending. This step ends the
            // protocol, so QUARANTINE is never reached while human guardians are allowed.
            return new ExhaustionResult(Step.HUMAN_AS_GUARDIAN, false, null, waitedMs,
                "Human receives Context Passport and votes manually " +
                "(deadline: " + config.poolExhaustionHumanGuardianDeadlineMs() + "ms)");
        }

        // ── ÉTAPE 4 : QUARANTINE ──────────────────────────────────────────
        totalQuarantined.incrementAndGet();
        log.warn("Pool exhaustion: QUARANTINE \u2014 no resolution for pool={}", poolName);
        return new ExhaustionResult(Step.QUARANTINE, false, null, waitedMs,
            "Decision quarantined \u2014 retry at next sweep");
    }

    // ── Observabilité ─────────────────────────────────────────────────────

    public long getTotalExhaustions()       { return totalExhaustions.get(); }
    public long getTotalWaitResolved()      { return totalWaitResolved.get(); }
    public long getTotalCrossPoolResolved() { return totalCrossPoolResolved.get(); }
    public long getTotalHumanGuardians()    { return totalHumanGuardians.get(); }
    public long getTotalQuarantined()       { return totalQuarantined.get(); }
}
