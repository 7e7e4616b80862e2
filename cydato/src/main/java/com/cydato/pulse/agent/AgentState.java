package com.cydato.pulse.agent;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The agent lifecycle state machine: each state carries its {@linkplain #wire() wire} string
 * and this enum owns the allowed edges between states. Unknown/null wire strings resolve to
 * {@link #STOPPED}.
 */
public enum AgentState {
    /**
     * Wire strings must stay uppercase: fromWire compares them against the uppercased input.
     */
    STOPPED("STOPPED"),
    DEPLOYING("DEPLOYING"),
    RUNNING("RUNNING"),
    STOPPING("STOPPING"),
    MISCONFIGURED("MISCONFIGURED"),
    BLOCKED("BLOCKED"),
    FAILED("FAILED");

    private final String wire;
    AgentState(String wire) { this.wire = wire; }

    /** The uppercase wire string for this state. */
    public String wire() { return wire; }

    /** Parse a stored/incoming wire string (case-insensitive); unknown/null ⇒ {@link #STOPPED}. */
    public static AgentState fromWire(String s) {
        if (s == null) return STOPPED;
        String norm = s.trim().toUpperCase(Locale.ROOT);
        if (norm.isEmpty()) return STOPPED;
        for (AgentState v : values()) if (v.wire.equals(norm)) return v;
        // Unrecognised input falls back to STOPPED instead of throwing, so "paused" reads as
        // STOPPED.
        return STOPPED;
    }

    /** Legal next states per current state. */
    public static final Map<AgentState, Set<AgentState>> TRANSITIONS = Map.of(
            STOPPED,       EnumSet.of(DEPLOYING, RUNNING, FAILED, MISCONFIGURED, BLOCKED),
            DEPLOYING,     EnumSet.of(RUNNING, FAILED, STOPPED),
            RUNNING,       EnumSet.of(STOPPING, FAILED, MISCONFIGURED, BLOCKED, STOPPED),
            STOPPING,      EnumSet.of(STOPPED, FAILED),
            MISCONFIGURED, EnumSet.of(STOPPED, FAILED, RUNNING),
            BLOCKED,       EnumSet.of(STOPPED, FAILED, RUNNING),
            FAILED,        EnumSet.of(STOPPED, RUNNING, MISCONFIGURED, BLOCKED));

    /**
     * Whether {@code from → to} is a legal transition. Same-state writes are always permitted;
     * a state with no entry in {@link #TRANSITIONS} has no legal successors.
     */
    public static boolean canTransition(AgentState from, AgentState to) {
        // Checked before the lookup, so a same-state write passes even for a state with no entry,
        // and null to null passes too.
        if (from == to) return true;     // idempotent rewrite
        // Guards the lookup, because get(null) on a Map.of map throws NullPointerException.
        Set<AgentState> allowed = from == null ? null : TRANSITIONS.get(from);
        return allowed != null && allowed.contains(to);
    }
}
