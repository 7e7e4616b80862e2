package com.cydato.pulse.pvcs;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anti-replay protection.
 *
 * <h3>Protections</h3>
 * <ol>
 *   <li><b>Nonce — unique per message:</b> Each passport carries a unique
 *       messageId. The guard rejects any messageId already processed.</li>
 *   <li><b>Temporal validity:</b> Passports have a configurable TTL window.
 *       Passports older than the window are rejected (stale replay attempts).</li>
 *   <li><b>State hash binding:</b> When a resolver is set, the passport's
 *       state snapshot hash is compared with the agent's current state hash.
 *       A mismatch rejects the message.</li>
 * </ol>
 */
public final class AntiReplayGuard {

    private static final Logger log = LoggerFactory.getLogger(AntiReplayGuard.class);

    /** Default passport validity window: 5 seconds. */
    public static final long DEFAULT_VALIDITY_MS = 5000;

    /**
     * Result of anti-replay check.
     *
     * @param allowed         false if message was replayed
     * @param rejectionReason description of why the message was rejected
     * @param failedProtection which mechanism caught the replay
     */
    public record CheckResult(boolean allowed, String rejectionReason, Protection failedProtection) {
        /**
         * An allowed result carries a null reason and a null protection.
         */
        public static CheckResult ok() { return new CheckResult(true, null, null); }
        public static CheckResult rejected(String reason, Protection prot) {
            return new CheckResult(false, reason, prot);
        }
    }

    /** Which anti-replay protection mechanism was violated. */
    public enum Protection {
        NONCE_DEDUP,           // Mechanism 1: messageId already seen
        TEMPORAL_VALIDITY,     // Mechanism 2: passport older than validity window
        STATE_HASH_BINDING     // Mechanism 3: agent state hash has changed
    }

    /**
     * Callback to get the current state hash of an agent, for state hash binding.
     * If null, state-hash-binding mechanism is skipped.
     */
    @FunctionalInterface
    public interface StateHashResolver {
        /**
         * Receives the passport's sourceAgentHash. Returning null skips the state-hash check for
         * that passport.
         */
        String currentStateHash(String agentHash);
    }

    // ── State ──────────────────────────────────────────────────

    /** Set of seen messageIds, bounded via {@link #prune}. */
    private final Set<String> seenMessageIds = ConcurrentHashMap.newKeySet();

    /** Optional callback for state hash validation. */
    private volatile StateHashResolver stateHashResolver;

    /** Configurable validity window in milliseconds. */
    private long validityWindowMs = DEFAULT_VALIDITY_MS;

    // ── Metrics ──────────────────────────────────────────────────────
    private final AtomicLong totalChecks = new AtomicLong();
    private final AtomicLong totalRejected = new AtomicLong();
    private final AtomicLong nonceRejections = new AtomicLong();
    private final AtomicLong temporalRejections = new AtomicLong();
    private final AtomicLong stateHashRejections = new AtomicLong();

    // ═══════════════════════════════════════════════════════════════
    // Configuration
    // ═══════════════════════════════════════════════════════════════

    public AntiReplayGuard() {
        // default configuration
    }

    /**
     * Not validated. A window of 0 or less rejects every passport whose timestamp lies before the
     * current instant.
     */
    public AntiReplayGuard(long validityWindowMs) {
        this.validityWindowMs = validityWindowMs;
    }

    /**
     * Set the state hash resolver.
     * The resolver returns the current state hash for an agent.
     */
    public void setStateHashResolver(StateHashResolver resolver) {
        this.stateHashResolver = resolver;
    }

    /** Override the validity window (ms). */
    public void setValidityWindowMs(long ms) {
        this.validityWindowMs = ms;
    }

    // ═══════════════════════════════════════════════════════════════
    // Core check
    // ═══════════════════════════════════════════════════════════════

    /**
     * Check a passport for replay, in order:
     * nonce dedup → temporal validity → state hash binding.
     *
     * @param passport the incoming passport to validate
     * @return CheckResult indicating whether the message is allowed
     */
    public CheckResult check(ContextPassport passport) {
        // The nonce is recorded before the temporal and state checks. A passport rejected later
        // has still used up its messageId, and resubmitting it fails as NONCE_DEDUP.
        totalChecks.incrementAndGet();

        // ── Mechanism 1: Nonce dedup (unique per message) ──
        if (!seenMessageIds.add(passport.messageId())) {
            // add on a concurrent key set is atomic, so when two checks race on one messageId only
            // one gets past this step.
            totalRejected.incrementAndGet();
            nonceRejections.incrementAndGet();
            log.warn("Anti-replay REJECTED (nonce dedup): message {} already processed",
                    passport.messageId());
            return CheckResult.rejected(
                    "Message ID already processed: " + passport.messageId(),
                    Protection.NONCE_DEDUP);
        }

        // ── Mechanism 2: Temporal validity ──
        Instant issuedAt = passport.timestamp();
        // Issued at t with a 5000 ms window means accepted through t+5000 inclusive, since isAfter
        // is strict. Timestamps in the future always pass this step.
        Instant validUntil = issuedAt.plusMillis(validityWindowMs);
        if (Instant.now().isAfter(validUntil)) {
            totalRejected.incrementAndGet();
            temporalRejections.incrementAndGet();
            // Instant.now() is read again here, so the reported age can be slightly above the
            // moment of the check.
            long ageMs = Duration.between(issuedAt, Instant.now()).toMillis();
            log.warn("Anti-replay REJECTED (temporal): message {} expired (age={}ms, window={}ms)",
                    passport.messageId(), ageMs, validityWindowMs);
            return CheckResult.rejected(
                    "Passport expired: age=" + ageMs + "ms > window=" + validityWindowMs + "ms",
                    Protection.TEMPORAL_VALIDITY);
        }

        // ── Mechanism 3: State hash binding ──

        StateHashResolver resolver = stateHashResolver;
        // Skipped when no resolver is set or the passport has no sourceAgentHash.
        if (resolver != null && passport.sourceAgentHash() != null) {
            String currentHash = resolver.currentStateHash(passport.sourceAgentHash());
            if (currentHash != null) {
                // The resolver must return the hash in the same form sha256 gives for the snapshot
                // decoded as UTF-8, or every passport is rejected.
                String passportStateHash = ContextPassport.sha256(
                        new String(passport.stateSnapshot(), StandardCharsets.UTF_8));
                if (!currentHash.equals(passportStateHash)) {
                    totalRejected.incrementAndGet();
                    stateHashRejections.incrementAndGet();
                    log.warn("Anti-replay REJECTED (state hash): message {} state snapshot does not match current agent state",
                            passport.messageId());
                    return CheckResult.rejected(
                            "State hash mismatch for message " + passport.messageId(),
                            Protection.STATE_HASH_BINDING);
                }
            }
        }

        return CheckResult.ok();
    }

    // ═══════════════════════════════════════════════════════════════
    // Lifecycle management
    // ═══════════════════════════════════════════════════════════════

    /**
     * Mark a messageId as seen.
     */
    public void markSeen(String messageId) {
        // Records an id without any checks. A later check of a passport with this messageId is
        // rejected as NONCE_DEDUP.
        seenMessageIds.add(messageId);
    }

    /**
     * Prune entries from the seen set to prevent unbounded growth.
     *
     * @param maxSize maximum entries to retain
     */
    public void prune(int maxSize) {
        // Eviction follows the key set's iteration order, not age. An evicted messageId passes the
        // nonce step again, and only the temporal window still applies to it.
        if (seenMessageIds.size() > maxSize) {
            // Simple eviction — remove excess entries in iteration order
            int toRemove = seenMessageIds.size() - maxSize;
            var iter = seenMessageIds.iterator();
            for (int i = 0; i < toRemove && iter.hasNext(); i++) {
                iter.next();
                iter.remove();
            }
        }
    }

    /** Returns the number of tracked message IDs. */
    public int getSeenCount() { return seenMessageIds.size(); }

    /** Clear all seen message IDs. */
    public void clear() { seenMessageIds.clear(); }

    // ═══════════════════════════════════════════════════════════════
    // Metrics
    // ═══════════════════════════════════════════════════════════════

    public long getTotalChecks() { return totalChecks.get(); }
    public long getTotalRejected() { return totalRejected.get(); }
    public long getNonceRejections() { return nonceRejections.get(); }
    public long getTemporalRejections() { return temporalRejections.get(); }
    public long getStateHashRejections() { return stateHashRejections.get(); }
}
