package com.cydato.pulse.pvcs;

/**
 * The 4 bootstrap security levels for PVSC.
 * The level is computed from the alive agent and domain counts.
 *
 * DISABLED (0 agents): Firewall only, no verification
 * SELF_VERIFIED (1 agent): Executor self-verifies with common checks, no BFT
 * PEER_VERIFIED (2+ agents): Guardian peer verification, partial BFT (quorum=2)
 * FULL (3+ agents, 2+ active domains): Cross-domain BFT with full quorum
 */
public enum BootstrapLevel {

    DISABLED(0, 0, "Firewall only, no agent"),
    SELF_VERIFIED(1, 0, "Self-verification, no peer consensus"),
    PEER_VERIFIED(2, 0, "Peer verification, partial BFT"),
    FULL(3, 2, "Full PVSC with cross-domain validation");

    /**
     * compute() applies its own literal thresholds and does not read this field, so editing these
     * constructor values alone does not change which level is chosen.
     */
    private final int minAgents;
    /** Minimum active guardian domains to reach this level (FULL requires >= 2 domains). */
    private final int minDomains;
    private final String description;

    BootstrapLevel(int minAgents, int minDomains, String description) {
        this.minAgents = minAgents;
        this.minDomains = minDomains;
        this.description = description;
    }

    public int minAgents() {
        return minAgents;
    }

    /** @deprecated Use {@link #minDomains()} instead */
    @Deprecated
    public int minComplianceAgents() {
        return minDomains;
    }

    public int minDomains() {
        return minDomains;
    }

    public String description() {
        return description;
    }

    public boolean isPvscActive() {
        return this != DISABLED;
    }

    public boolean hasSelfVerify() {
        return this != DISABLED;
    }

    public boolean hasBftConsensus() {
        return this == PEER_VERIFIED || this == FULL;
    }

    /** @deprecated Use {@link #isFullyRedundant()}. */
    @Deprecated
    public boolean hasCompliance() {
        return this == FULL;
    }

    public boolean isFullyRedundant() {
        return this == FULL;
    }

    /**
     * FULL's quorum of 3 equals its three-agent minimum, and PEER_VERIFIED's 2 equals its
     * two-agent minimum, so the quorum is reachable whenever the level is.
     */
    public int quorumSize() {
        return switch (this) {
            case DISABLED, SELF_VERIFIED -> 0;
            case PEER_VERIFIED -> 2;
            case FULL -> 3;
        };
    }

    /**
     * Determines the current bootstrap level from the number of alive agents
     * and the number of active guardian domains.
     *
     * Levels are based on agent count:
     * - 0 agents → DISABLED (firewall only)
     * - 1 agent  → SELF_VERIFIED (self-check, no BFT)
     * - 2+ agents (fewer than 3, or fewer than 2 domains) → PEER_VERIFIED (partial BFT, quorum=2)
     * - 3+ agents in 2+ domains → FULL (cross-domain BFT)
     */
    public static BootstrapLevel compute(int totalAlive, int aliveCompliance, int alivePair, int aliveCross) {
        // Only the pair and cross pools count as domains, and aliveCompliance never affects the
        // level. Example: totalAlive=3, pair=3, cross=0 gives one domain, so the result is
        // PEER_VERIFIED.
        int activeDomains = (alivePair > 0 ? 1 : 0) + (aliveCross > 0 ? 1 : 0);
        // Checks run from the highest level down, so the first one that matches wins. Zero or
        // negative totals fall through to DISABLED.
        if (totalAlive >= 3 && activeDomains >= 2) return FULL;
        if (totalAlive >= 2) return PEER_VERIFIED;
        if (totalAlive >= 1) return SELF_VERIFIED;
        return DISABLED;
    }

    /**
     * Formats a console status line for the current bootstrap level.
     */
    public String formatConsoleStatus(int alivePair, int aliveCross, int aliveCompliance) {
        // A pool gets the check mark once it has at least one member. The plural "s" is dropped
        // only for exactly 1, so a count of 0 prints as "0 agents".
        String check = " \u2713";
        String label = switch (this) {
            case DISABLED -> "DISABLED (firewall only)";
            case SELF_VERIFIED -> "SELF_VERIFIED (1 agent, behavioral checks)";
            case PEER_VERIFIED -> "PEER_VERIFIED (2+ agents, partial BFT)";
            case FULL -> "FULL (3+ agents, cross-domain BFT)";
        };
        return String.format(
            "PVSC Level: %s\n" +
            "   Wall 2 pools (business guardians):\n" +
            "   \u251C\u2500\u2500 Pair:         %d agent%s  (min 1 for PEER_VERIFIED)%s\n" +
            "   \u251C\u2500\u2500 Cross-domain: %d agent%s  (min 1 for FULL)%s\n" +
            "   Wall 1 guardians (firewall):\n" +
            "   \u2514\u2500\u2500 Firewall:     %d guardian%s%s",
            label,
            alivePair, alivePair != 1 ? "s" : "", alivePair >= 1 ? check : "",
            aliveCross, aliveCross != 1 ? "s" : "", aliveCross >= 1 ? check : "",
            aliveCompliance, aliveCompliance != 1 ? "s" : "", aliveCompliance >= 1 ? check : ""
        );
    }
}
