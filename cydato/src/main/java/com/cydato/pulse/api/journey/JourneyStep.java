package com.cydato.pulse.api.journey;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One step in a {@link Journey}: a named action with a registered
 * {@code templateId}, an input mapping expressed against the
 * {@link JourneyRun}'s state, and an approval gate flag.
 *
 * <p><strong>Safety validators.</strong> The
 * {@link #validators()} list names {@link JourneyValidator}s the
 * runtime calls after each successful deploy — any
 * {@link JourneyValidator.Outcome#accept()}{@code false} marks the
 * step rejected and short-circuits the run to
 * {@link JourneyRun.Status#FAILED}. Empty list = no validation.
 *
 * <p><strong>Input expression mini-language.</strong> Inputs are a
 * map from rule-template-input-name to a string expression:
 *
 * <ul>
 *   <li>{@code "$initialInput.<key>"} — pull from the run's
 *       {@link JourneyRun#initialInput()}.</li>
 *   <li>{@code "$steps.<stepId>.<key>"} — pull from a previous
 *       step's output map (the {@link JourneyRun#stepOutputs()}
 *       map populated as the run advances).</li>
 *   <li>{@code "$budget.totalUsd"} / {@code $budget.spentUsd} /
 *       {@code $budget.remainingUsd} / {@code $budget.mode} /
 *       {@code $budget.currency} — lookups against the run's
 *       {@link JourneyRun#totalBudgetUsd},
 *       {@link JourneyRun#spentBudgetUsd},
 *       {@link JourneyRun#remainingBudgetUsd},
 *       {@link JourneyRun#budgetMode}, and
 *       {@link JourneyRun#budgetCurrency}.</li>
 *   <li>any other string is treated as a literal value
 *       (passed through unchanged).</li>
 * </ul>
 */
public record JourneyStep(String id,
                          String name,
                          String templateId,
                          Map<String, String> inputs,
                          boolean requiresApproval,
                          List<String> validators) {

    /** Requires id + templateId; copies inputs and validators; defaults name to id. */
    public JourneyStep {
        // id and templateId are checked first, so the templateId error can name the step.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("step id required");
        }
        if (templateId == null || templateId.isBlank()) {
            throw new IllegalArgumentException("step '" + id + "' missing templateId");
        }
        Objects.requireNonNull(inputs, "inputs (use Map.of() for none)");
        // Map.copyOf throws NullPointerException on null keys or values and detaches the step from
        // later changes to the caller's map.
        inputs = Map.copyOf(inputs);
        // A null list becomes empty; List.copyOf rejects null names and makes the list immutable.
        validators = validators == null ? List.of() : List.copyOf(validators);
        if (name == null || name.isBlank()) {
            // A blank name falls back to the id, so name() is never blank.
            name = id;
        }
    }

    /** Convenience constructor without validators — defaults them to {@code List.of()}. */
    public JourneyStep(String id, String name, String templateId,
                       Map<String, String> inputs, boolean requiresApproval) {
        // Delegates with no validators, so the step runs unchecked after deploy.
        this(id, name, templateId, inputs, requiresApproval, List.of());
    }
}
