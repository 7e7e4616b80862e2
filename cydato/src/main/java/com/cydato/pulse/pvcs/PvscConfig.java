/*
 * Holds each setting in its own volatile field with a built-in default, behind plain getters and
 * setters, plus a per-resource strategy lookup and keyword classification of rejection reasons. A
 * write to one field becomes visible to other threads, but a run of setter calls is not atomic, so
 * a reader can see some new values alongside old ones.
 */
package com.cydato.pulse.pvcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutable PVSC settings: guardian consensus, sentinel, human escalation,
 * concurrency, split-brain, pool exhaustion, contract hashing and rejection
 * categories. Starts from built-in defaults; {@link PulseConfigStore} persists
 * and restores the values, and the chat tools change them at runtime.
 * Fields are volatile because readers run on other threads than the writer.
 */
public class PvscConfig {

    /** One degradation rule: a condition over the vote tally, the action to take, and a flag. */
    public record DegradationRule(String condition, String action, String flag) {}

    /**
     * Defaults are three guardians and a 0.67 threshold; fields ending in Ms hold milliseconds, so
     * 5_000 is five seconds per guardian.
     */
    private volatile int guardianCount = 3;
    private volatile double threshold = 0.67;
    private volatile long ttlPerGuardianMs = 5_000;
    private volatile String degradationMode = "conditional_commit";
    private volatile List<DegradationRule> degradationRules = List.of();

    /**
     * Setters in this group drop the sentinel prefix (setAutoResolveEnabled writes
     * sentinelAutoResolveEnabled), so search by field name when tracing a change.
     */
    private volatile boolean sentinelAutoResolveEnabled = false;
    private volatile double sentinelAutoResolveMinConfidence = 0.9;
    private volatile List<String> sentinelAutoResolveExcludedActions = List.of();
    private volatile double sentinelMinorityRateWarning = 0.15;
    private volatile double sentinelMinorityRateCritical = 0.30;
    private volatile int sentinelMinVotesForAnalysis = 20;
    private volatile boolean sentinelGuardianAuditEnabled = true;
    private volatile long sentinelGuardianAuditIntervalMs = 3_600_000;

    /**
     * The deadline defaults to one hour (3_600_000 ms) and the reminder to 15 minutes (900_000
     * ms).
     */
    private volatile long humanEscalationDeadlineMs = 3_600_000;
    private volatile long humanEscalationReminderMs = 900_000;

    private volatile String concurrencyDefaultStrategy = "serialize";
    /**
     * Per-resource overrides of the default strategy; a ConcurrentHashMap so lookups from several
     * threads need no lock, and final rather than volatile because the map object is never
     * replaced.
     */
    private final Map<String, String> concurrencyStrategies = new ConcurrentHashMap<>();

    private volatile double splitBrainMinSlotRatio = 0.5;

    private volatile long poolExhaustionWaitTimeoutMs = 30_000;
    /**
     * Both pool-exhaustion fallbacks are off by default; the wait timeout is 30 seconds.
     */
    private volatile boolean poolExhaustionAllowCrossPoolSubstitute = false;
    private volatile boolean poolExhaustionAllowHumanAsGuardian = false;
    private volatile long poolExhaustionHumanGuardianDeadlineMs = 3_600_000;

    private volatile long contractHashGracePeriodMs = 300_000;
    private volatile String contractHashDrainBehavior = "finish_in_flight";
    private volatile String contractHashBreakingChange = "reject";

    /**
     * Both keyword lists are immutable, from List.of here and List.copyOf in the setters, so a
     * reader holding an old reference never sees it change.
     */
    private volatile List<String> criticalRejections =
            List.of("security", "safety", "compliance", "fraud", "pii", "unauthorized");
    private volatile List<String> advisoryRejections =
            List.of("quality", "style", "format", "suggestion");

    public PvscConfig() {
    }

    public int guardianCount() { return guardianCount; }
    public void setGuardianCount(int v) { guardianCount = v; }
    public double threshold() { return threshold; }
    public void setThreshold(double v) { threshold = v; }
    public long ttlPerGuardianMs() { return ttlPerGuardianMs; }
    public void setTtlPerGuardianMs(long v) { ttlPerGuardianMs = v; }
    public String degradationMode() { return degradationMode; }
    public void setDegradationMode(String v) { degradationMode = v; }
    public List<DegradationRule> degradationRules() { return degradationRules; }

    public boolean sentinelAutoResolveEnabled() { return sentinelAutoResolveEnabled; }
    public void setAutoResolveEnabled(boolean v) { sentinelAutoResolveEnabled = v; }
    public double sentinelAutoResolveMinConfidence() { return sentinelAutoResolveMinConfidence; }
    public void setAutoResolveMinConfidence(double v) { sentinelAutoResolveMinConfidence = v; }
    public List<String> sentinelAutoResolveExcludedActions() { return sentinelAutoResolveExcludedActions; }
    public double sentinelMinorityRateWarning() { return sentinelMinorityRateWarning; }
    public void setMinorityRateWarning(double v) { sentinelMinorityRateWarning = v; }
    public double sentinelMinorityRateCritical() { return sentinelMinorityRateCritical; }
    public void setMinorityRateCritical(double v) { sentinelMinorityRateCritical = v; }
    public int sentinelMinVotesForAnalysis() { return sentinelMinVotesForAnalysis; }
    public boolean sentinelGuardianAuditEnabled() { return sentinelGuardianAuditEnabled; }
    public long sentinelGuardianAuditIntervalMs() { return sentinelGuardianAuditIntervalMs; }

    public long humanEscalationDeadlineMs() { return humanEscalationDeadlineMs; }
    public void setHumanEscalationDeadlineMs(long v) { humanEscalationDeadlineMs = v; }
    public long humanEscalationReminderMs() { return humanEscalationReminderMs; }
    public void setHumanEscalationReminderMs(long v) { humanEscalationReminderMs = v; }

    public String concurrencyDefaultStrategy() { return concurrencyDefaultStrategy; }
    public void setConcurrencyDefaultStrategy(String v) { concurrencyDefaultStrategy = v; }

    /** Strategy for one resource: its own entry if any, else the default strategy. */
    public String concurrencyStrategyFor(String resource) {
        // ConcurrentHashMap.get throws on a null key, so a null resource skips the lookup; e.g.
        // with no entry for "orders" the result is "serialize" unless the default was changed.
        String s = resource == null ? null : concurrencyStrategies.get(resource);
        return s != null ? s : concurrencyDefaultStrategy;
    }

    public double splitBrainMinSlotRatio() { return splitBrainMinSlotRatio; }
    public void setSplitBrainMinSlotRatio(double v) { splitBrainMinSlotRatio = v; }

    public long poolExhaustionWaitTimeoutMs() { return poolExhaustionWaitTimeoutMs; }
    public void setPoolExhaustionWaitTimeoutMs(long v) { poolExhaustionWaitTimeoutMs = v; }
    public boolean poolExhaustionAllowCrossPoolSubstitute() { return poolExhaustionAllowCrossPoolSubstitute; }
    public void setPoolExhaustionAllowCrossPoolSubstitute(boolean v) { poolExhaustionAllowCrossPoolSubstitute = v; }
    public boolean poolExhaustionAllowHumanAsGuardian() { return poolExhaustionAllowHumanAsGuardian; }
    public void setPoolExhaustionAllowHumanAsGuardian(boolean v) { poolExhaustionAllowHumanAsGuardian = v; }
    public long poolExhaustionHumanGuardianDeadlineMs() { return poolExhaustionHumanGuardianDeadlineMs; }

    public long contractHashGracePeriodMs() { return contractHashGracePeriodMs; }
    public String contractHashDrainBehavior() { return contractHashDrainBehavior; }
    public String contractHashBreakingChange() { return contractHashBreakingChange; }

    public List<String> criticalRejections() { return criticalRejections; }
    /**
     * List.copyOf throws on a null list or null element and stores an unmodifiable copy, so later
     * changes to the caller's list do not reach this config.
     */
    public void setCriticalRejections(List<String> v) { criticalRejections = List.copyOf(v); }
    public List<String> advisoryRejections() { return advisoryRejections; }
    public void setAdvisoryRejections(List<String> v) { advisoryRejections = List.copyOf(v); }

    /** True when the reason contains one of the critical keywords (case-insensitive). */
    public boolean isCriticalRejection(String reason) {
        // The critical and advisory checks are independent, so one reason can match both.
        return matchesAny(reason, criticalRejections);
    }

    /** True when the reason contains one of the advisory keywords (case-insensitive). */
    public boolean isAdvisoryRejection(String reason) {
        return matchesAny(reason, advisoryRejections);
    }

    /**
     * Case-insensitive substring match: "Fraud suspected" lowercases to "fraud suspected", which
     * contains "fraud", and "information" likewise contains "format". Null or blank reasons never
     * match, and null or blank keywords are skipped so an empty keyword cannot match every reason.
     */
    private static boolean matchesAny(String reason, List<String> keywords) {
        if (reason == null || reason.isBlank()) return false;
        String r = reason.toLowerCase(Locale.ROOT);
        for (String k : new ArrayList<>(keywords)) {
            if (k != null && !k.isBlank() && r.contains(k.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
