package com.cydato.pulse.api.journey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Safety gate that runs after a {@link JourneyStep}'s
 * {@link JourneyService.StepDeployer deploy} has returned and its
 * output has been recorded. A {@code reject} verdict short-circuits
 * the run to {@link JourneyRun.Status#FAILED} with the validator's
 * named reason.
 *
 * <p><strong>Why a validator and not a step type.</strong> The
 * authored {@code inputs} of a step describe <em>what</em> the step
 * intends to do. Validators read the <em>resulting</em> output —
 * they guard the side effect, not the configuration. Built-ins are
 * {@link BudgetCapValidator} and {@link CampaignSpendPvscValidator}.
 */
public interface JourneyValidator {

    /** Stable name used in journey JSON ({@code step.validators} array). */
    String name();

    /**
     * Inspect the just-deployed step's {@code stepOutput} plus the
     * {@code run} and either {@link Outcome#accept(String)} or
     * {@link Outcome#reject(String)}. A validator that throws is
     * treated as a rejection.
     *
     * @param run the in-flight run (implementations should NOT
     *            mutate it; the engine owns the step-output write).
     * @param step the step being validated.
     * @param stepOutput the deploy's returned payload.
     * @return an {@link Outcome} carrying accept / reject + reason.
     */
    Outcome validate(JourneyRun run, JourneyStep step, Map<String, Object> stepOutput);

    /**
     * Result of a single {@link #validate} call. {@code accept} maps
     * to "step continues"; {@code reject} maps to "run FAILED". With
     * multiple validators per step, every rejection reason is
     * reported.
     *
     * <p>An outcome may carry per-guardian breakdowns in
     * {@link #votes}; the convenience accept / reject paths leave
     * {@link #votes} empty.
     */
    record Outcome(boolean accept, String reason, List<VoteDetail> votes) {

        /** Convenience accept — empty {@link #votes}. */
        public static Outcome accept(String reason) {
            // Direct accept with no vote breakdown.
            return new Outcome(true, reason, List.of());
        }

        /** Convenience reject — empty {@link #votes}. */
        public static Outcome reject(String reason) {
            return new Outcome(false, reason, List.of());
        }

        /** Quorum outcome — preserves the per-guardian breakdown. */
        public static Outcome quorum(boolean accept, String reason, List<VoteDetail> votes) {
            // Copying detaches the outcome from later changes to the caller's list; null becomes
            // empty. Other factories pass List.of(), so votes from these factories are never null.
            return new Outcome(accept, reason, votes == null ? List.of() : List.copyOf(votes));
        }

        /** Encode for the audit JSON column. */
        public Map<String, Object> toJson() {
            // Votes keep their original order in the encoded list.
            ArrayList<Map<String, Object>> v = new ArrayList<>(votes.size());
            for (VoteDetail d : votes) v.add(d.toJson());
            // Map.of rejects null values, which is why a null reason is encoded as "".
            return Map.of(
                    "accept", accept,
                    "reason", reason == null ? "" : reason,
                    "votes", v);
        }
    }

    /** One guardian's contribution to a quorum decision. */
    record VoteDetail(String guardianId, boolean accept, String reason) {

        /** Encode for the audit JSON column. */
        public Map<String, Object> toJson() {
            // Map.of throws NullPointerException on a null guardianId; only reason gets the ""
            // default.
            return Map.of(
                    "guardianId", guardianId,
                    "accept", accept,
                    "reason", reason == null ? "" : reason);
        }
    }
}
