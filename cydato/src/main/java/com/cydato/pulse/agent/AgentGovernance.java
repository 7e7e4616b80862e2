package com.cydato.pulse.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The agent governance plane: a chain of {@link Stage}s evaluated in order, the
 * most-restrictive decision winning. Each stage returns a {@link Verdict} (or {@code null}
 * to pass). If a stage throws it is isolated and contributes nothing, so a failing stage
 * never restricts the result on its own.
 */
public final class AgentGovernance {

    /** Governance outcome. Ordered by restrictiveness — higher ordinal wins. */
    public enum Decision {
        /**
         * Declaration order is the severity scale used by evaluate(); reordering these constants
         * changes which verdict wins.
         */
        ALLOW,
        REFLECT,
        ESCALATE,
        SUPPRESS;

        /** True for every decision other than {@link #ALLOW}. */
        public boolean restricts() { return this != ALLOW; }

        int severity() { return ordinal(); }
    }

    /** A stage's decision plus a human reason and the stage name. */
    public record Verdict(Decision decision, String stage, String reason) {
        public static Verdict allow(String stage) {
            return new Verdict(Decision.ALLOW, stage, "ok");
        }
        public boolean allowed() { return decision == Decision.ALLOW; }
    }

    /** A governance gate. Return {@code null} to pass through. */
    @FunctionalInterface
    public interface Stage {
        Verdict evaluate();
    }

    /** Maps a conscience {@link CognitiveProfile.Reaction} onto a governance decision. */
    public static Decision fromConscience(CognitiveProfile.Reaction reaction) {
        return switch (reaction) {
            case EMIT -> Decision.ALLOW;
            case REFLECT -> Decision.REFLECT;
            case ESCALATE -> Decision.ESCALATE;
            case SUPPRESS -> Decision.SUPPRESS;
        };
    }

    /** Maps a rule's configured {@code action} onto a governance decision (unknown → ALLOW). */
    public static Decision fromRuleAction(String action) {
        if (action == null) return Decision.ALLOW;
        // Trimmed and lowercased with the root locale, so " Block " maps to SUPPRESS under any
        // default locale.
        return switch (action.trim().toLowerCase(Locale.ROOT)) {
            case "reject", "suppress", "block", "deny" -> Decision.SUPPRESS;
            case "escalate" -> Decision.ESCALATE;
            case "reflect", "retry" -> Decision.REFLECT;
            default -> Decision.ALLOW;
        };
    }

    private record Named(String name, Stage stage) {}

    private final List<Named> stages = new ArrayList<>();

    /** Add a named stage; returns {@code this} to chain. Null stages are ignored. */
    public AgentGovernance stage(String name, Stage stage) {
        if (stage != null) stages.add(new Named(name, stage));
        return this;
    }

    public boolean isEmpty() { return stages.isEmpty(); }
    public int stageCount() { return stages.size(); }

    /** Evaluate every stage; return the most-restrictive verdict (ties keep the earlier stage). */
    public Verdict evaluate() {
        // ALLOW baseline: an empty chain, or one whose stages all pass or throw, yields ALLOW
        // attributed to "governance".
        Verdict worst = Verdict.allow("governance");
        for (Named n : stages) {
            Verdict v;
            try {
                v = n.stage().evaluate();
            } catch (RuntimeException e) {
                // Only RuntimeException is isolated; an Error from a stage still propagates out of
                // evaluate().
                v = null; // isolate a throwing stage
            }
            // Strict greater-than keeps the earlier stage on ties, and a stage's ALLOW never
            // replaces the baseline.
            if (v != null && v.decision().severity() > worst.decision().severity()) {
                // Rebuilt with the registered name, so the stage name inside the returned verdict
                // is ignored.
                worst = new Verdict(v.decision(), n.name(), v.reason());
            }
        }
        return worst;
    }
}
