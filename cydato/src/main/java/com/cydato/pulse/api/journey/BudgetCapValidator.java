package com.cydato.pulse.api.journey;

import java.util.List;
import java.util.Map;

/**
 * Hard-cap budget validator. Fails the step when the cumulative spend of the run exceeds the
 * budget cap declared when the run was started.
 * <p>
 * Reads:
 * <ul>
 *   <li>{@code journeyRun.totalBudgetUsd()} — the user's cap from journey init (0 = no cap).
 *   <li>{@code journeyRun.spentBudgetUsd()} — sum of every prior step's cost.
 * </ul>
 * Returns:
 * <ul>
 *   <li>{@code accept=false} when a cap is set and spend exceeds it by more than 0.01.
 *   <li>{@code accept=true} otherwise (under cap, or no cap set).
 * </ul>
 * The reason carries the actual numbers, e.g.
 * "Budget exceeded after step 'influencers' — USD 600.00 spent of USD 500.00 cap."
 */
public final class BudgetCapValidator implements JourneyValidator {

    public static final String NAME = "budget-cap";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Outcome validate(JourneyRun run, JourneyStep step, Map<String, Object> output) {
        double cap = run.totalBudgetUsd();
        // A cap of zero or less means unbounded mode and always accepts. This also covers a
        // missing or non-numeric budgetUsd, which totalBudgetUsd reads as 0.
        if (cap <= 0) {
            return Outcome.quorum(true, "no cap set (budgetUsd = 0)",
                                  java.util.List.of(new VoteDetail("budget-cap-rule",
                                      true, "unbounded mode")));
        }
        double spent = run.spentBudgetUsd();
        // Spend up to cap + 0.01 still passes, which absorbs floating-point drift from summing
        // step costs. For example, a 500.00 cap accepts 500.00 spent and rejects 500.02.
        boolean ok = spent <= cap + 0.01; // small float tolerance
        // The currency is only a label. The figures printed are always the USD fields.
        String currency = run.budgetCurrency();
        String reason = ok
            ? String.format("%s %.2f spent, %s %.2f cap", currency, spent, currency, cap)
            : String.format(
                "Budget exceeded after step '%s' — %s %.2f spent of %s %.2f cap. "
                + "Increase the budget on a fresh run or pivot to a cheaper plan.",
                step.id(), currency, spent, currency, cap);
        return Outcome.quorum(ok, reason,
                              java.util.List.of(new VoteDetail("budget-cap-rule", ok, reason)));
    }
}
