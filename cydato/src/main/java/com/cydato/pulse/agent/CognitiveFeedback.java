package com.cydato.pulse.agent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-agent + per-mode cognitive reliability. Every decision is recorded by mode and
 * outcome (ALLOW / REFLECT / ESCALATE / SUPPRESS). From those counts a <em>reliability</em>
 * score per (agent, mode) is derived:
 *
 * <pre>  reliability = (ALLOW + 0.5·REFLECT) / total</pre>
 *
 * {@link #reliability} returns empty below {@code minSamples} so callers don't act on noise.
 * Counters are lock-free atomics per key, with a per-agent snapshot and clear.
 */
public final class CognitiveFeedback {

    /** A point-in-time copy of the four reaction counts for one (agent, mode). */
    public record ModeStats(long allow, long reflect, long escalate, long suppress) {
        public long total() { return allow + reflect + escalate + suppress; }

        /** (allow + 0.5·reflect) / total, or 1.0 when there is no history. */
        public double reliability() {
            long t = total();
            // With 6 allow, 2 reflect, 1 escalate and 1 suppress: (6 + 1) / 10 = 0.7. No history
            // counts as fully reliable.
            return t == 0 ? 1.0 : (allow + 0.5 * reflect) / t;
        }
    }

    private static final class Counters {
        final AtomicLong allow = new AtomicLong();
        final AtomicLong reflect = new AtomicLong();
        final AtomicLong escalate = new AtomicLong();
        final AtomicLong suppress = new AtomicLong();

        ModeStats snapshot() {
            // The four reads are separate, so a concurrent record can leave the snapshot's counts
            // from slightly different moments.
            return new ModeStats(allow.get(), reflect.get(), escalate.get(), suppress.get());
        }
    }

    /**
     * The NUL separator splits agent from mode in keys; prefix matching in snapshot and clear
     * depends on it.
     */
    private static final String SEP = "\0";

    private final ConcurrentHashMap<String, Counters> byAgentMode = new ConcurrentHashMap<>();
    private final int minSamples;

    public CognitiveFeedback(int minSamples) {
        // Values below 1 are raised to 1, so reliability always needs at least one recorded
        // reaction.
        this.minSamples = Math.max(1, minSamples);
    }

    private static String key(String agentId, String mode) {
        // A null mode is stored as "default", so record(a, null) and record(a, "default") share
        // counters.
        return agentId + SEP + (mode == null ? "default" : mode);
    }

    /** Records one reaction for (agent, mode). Null agent or decision is ignored. */
    public void record(String agentId, String mode, AgentGovernance.Decision decision) {
        if (agentId == null || decision == null) return;
        Counters c = byAgentMode.computeIfAbsent(key(agentId, mode), k -> new Counters());
        switch (decision) {
            case ALLOW -> c.allow.incrementAndGet();
            case REFLECT -> c.reflect.incrementAndGet();
            case ESCALATE -> c.escalate.incrementAndGet();
            case SUPPRESS -> c.suppress.incrementAndGet();
        }
    }

    /**
     * Pre-loads the counters of an (agent, mode) cell. Replaces any prior counts (not
     * additive); negative values are clamped to 0. A null agent is ignored.
     */
    public void seed(String agentId, String mode, long allow, long reflect,
                     long escalate, long suppress) {
        if (agentId == null) return;
        // The four sets are not atomic as a group; a concurrent record may land between them.
        Counters c = byAgentMode.computeIfAbsent(key(agentId, mode), k -> new Counters());
        c.allow.set(Math.max(0, allow));
        c.reflect.set(Math.max(0, reflect));
        c.escalate.set(Math.max(0, escalate));
        c.suppress.set(Math.max(0, suppress));
    }

    /** Current counts for (agent, mode). */
    public ModeStats stats(String agentId, String mode) {
        // An unknown cell returns zero counts without creating an entry.
        Counters c = byAgentMode.get(key(agentId, mode));
        return c == null ? new ModeStats(0, 0, 0, 0) : c.snapshot();
    }

    /**
     * Reliability for (agent, mode), or empty if fewer than {@code minSamples} have been
     * recorded.
     */
    public Optional<Double> reliability(String agentId, String mode) {
        ModeStats s = stats(agentId, mode);
        if (s.total() < minSamples) return Optional.empty();
        return Optional.of(s.reliability());
    }

    /** All recorded modes for an agent and their counts. */
    public Map<String, ModeStats> snapshot(String agentId) {
        // The trailing separator keeps agent "a" from matching keys of agent "ab".
        String prefix = agentId + SEP;
        Map<String, ModeStats> out = new LinkedHashMap<>();
        for (Map.Entry<String, Counters> e : byAgentMode.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.put(e.getKey().substring(prefix.length()), e.getValue().snapshot());
            }
        }
        return out;
    }

    /** Removes all recorded feedback for an agent. */
    public void clear(String agentId) {
        String prefix = agentId + SEP;
        // A concurrent record for this agent can recreate a cell right after removal.
        byAgentMode.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
