package com.cydato.pulse.api.journey;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One execution of a {@link Journey}. Mutable state, changed through package-private mutators.
 * <p>
 * Status semantics:
 * <ul>
 *   <li>{@link Status#PENDING}        — created, hasn't started executing yet
 *   <li>{@link Status#RUNNING}        — actively executing the next step
 *   <li>{@link Status#AWAITING_INPUT} — paused, waiting for the user
 *   <li>{@link Status#COMPLETED}      — last step finished
 *   <li>{@link Status#FAILED}         — a step failed
 *   <li>{@link Status#CANCELLED}      — caller aborted
 * </ul>
 */
public final class JourneyRun {

    public enum Status {
        PENDING, RUNNING, AWAITING_INPUT, COMPLETED, FAILED, CANCELLED
    }

    private final String id;
    private final String journeyId;
    private final String userId;
    private final Map<String, Object> initialInput;
    private final Map<String, Map<String, Object>> stepOutputs;
    private final Map<String, Map<String, Map<String, Object>>> validatorOutcomes;
    private final Instant startedAt;
    private int currentStepIndex;
    private final int totalSteps;
    private Status status;
    private Instant updatedAt;
    private String errorMessage;

    public JourneyRun(String id, String journeyId, String userId, int totalSteps,
                      Map<String, Object> initialInput) {
        this.id = id;
        this.journeyId = journeyId;
        this.userId = userId;
        this.totalSteps = totalSteps;
        // Map.copyOf takes a snapshot and throws on any null key or value in the input.
        this.initialInput = initialInput == null ? Map.of() : Map.copyOf(initialInput);
        this.stepOutputs = new LinkedHashMap<>();
        this.validatorOutcomes = new LinkedHashMap<>();
        this.startedAt = Instant.now();
        this.updatedAt = this.startedAt;
        this.currentStepIndex = 0;
        this.status = Status.PENDING;
    }

    /** Restore a run from persistence. State passed in is the source of truth. */
    private JourneyRun(String id, String journeyId, String userId, int totalSteps,
                       int currentStepIndex, Status status,
                       Map<String, Object> initialInput,
                       Map<String, Map<String, Object>> stepOutputs,
                       String errorMessage, Instant startedAt, Instant updatedAt) {
        this.id = id;
        this.journeyId = journeyId;
        this.userId = userId;
        this.totalSteps = totalSteps;
        this.initialInput = initialInput == null ? Map.of() : Map.copyOf(initialInput);
        // Only the outer map is copied, so later puts never reach the caller's map. The inner
        // output maps are kept as given.
        this.stepOutputs = stepOutputs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stepOutputs);
        // Validator outcomes are not among the restore arguments, so a rehydrated run starts with
        // none.
        this.validatorOutcomes = new LinkedHashMap<>();
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.currentStepIndex = currentStepIndex;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /** Persistence-side restore. Use the public constructor for fresh starts. */
    public static JourneyRun rehydrate(String id, String journeyId, String userId, int totalSteps,
                                       int currentStepIndex, Status status,
                                       Map<String, Object> initialInput,
                                       Map<String, Map<String, Object>> stepOutputs,
                                       String errorMessage, Instant startedAt, Instant updatedAt) {
        return new JourneyRun(id, journeyId, userId, totalSteps, currentStepIndex, status,
            initialInput, stepOutputs, errorMessage, startedAt, updatedAt);
    }

    public String id() { return id; }
    public String journeyId() { return journeyId; }
    public String userId() { return userId; }
    public int currentStepIndex() { return currentStepIndex; }
    public int totalSteps() { return totalSteps; }
    public Status status() { return status; }
    public Map<String, Object> initialInput() { return initialInput; }
    /**
     * This is a read-only view that reflects later recordStepOutput calls.
     */
    public Map<String, Map<String, Object>> stepOutputs() { return Collections.unmodifiableMap(stepOutputs); }
    public Instant startedAt() { return startedAt; }
    public Instant updatedAt() { return updatedAt; }
    public String errorMessage() { return errorMessage; }
    /**
     * PENDING, RUNNING and AWAITING_INPUT are the only non-terminal states.
     */
    public boolean isTerminal() { return status == Status.COMPLETED || status == Status.FAILED || status == Status.CANCELLED; }

    /** Mutators are package-private. */
    void setStatus(Status status) { this.status = status; this.updatedAt = Instant.now(); }
    void setStatus(Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.updatedAt = Instant.now();
    }
    void recordStepOutput(String stepId, Map<String, Object> output) {
        // Recording the same step again replaces its output. Map.copyOf throws if the output holds
        // a null value.
        this.stepOutputs.put(stepId, output == null ? Map.of() : Map.copyOf(output));
        this.updatedAt = Instant.now();
    }
    /** Records a validator outcome for a step. */
    void recordValidatorOutcome(String stepId, String validatorName, JourneyValidator.Outcome outcome) {
        // A second outcome from the same validator on the same step replaces the first.
        this.validatorOutcomes
            .computeIfAbsent(stepId, k -> new LinkedHashMap<>())
            .put(validatorName, outcome.toJson());
        this.updatedAt = Instant.now();
    }
    /** {@code {stepId: {validatorName: outcomeJson}}}. */
    public Map<String, Map<String, Map<String, Object>>> validatorOutcomes() {
        return Collections.unmodifiableMap(validatorOutcomes);
    }
    /**
     * This only increments. Nothing here compares the index against totalSteps.
     */
    void advanceStep() { this.currentStepIndex++; this.updatedAt = Instant.now(); }

    // ── Budget aggregation ─────────────────────────────────────────────────────
    //
    // Reads the user-supplied {@code budgetUsd} from initialInput and computes
    // cumulative spend from each step's {@code costEstimateUsd} output.

    /** Returns the run-wide budget cap (USD). 0 = unbounded. */
    public double totalBudgetUsd() {
        Object v = initialInput.get("budgetUsd");
        // Only a numeric budgetUsd counts. A string such as "500" reads as 0, which means
        // unbounded.
        return v instanceof Number n ? n.doubleValue() : 0.0;
    }

    /** Sums {@code costEstimateUsd} across every prior step's output. */
    public double spentBudgetUsd() {
        double sum = 0.0;
        // Each step id holds one entry, so a re-recorded step is counted once. Non-numeric costs
        // are ignored.
        for (Map<String, Object> out : stepOutputs.values()) {
            Object v = out.get("costEstimateUsd");
            if (v instanceof Number n) sum += n.doubleValue();
        }
        return sum;
    }

    /** Remaining budget (cap minus spend). Returns 0 when no budget cap was declared. */
    public double remainingBudgetUsd() {
        double total = totalBudgetUsd();
        // For example, a 500 cap with 600 spent gives -100. No cap gives 0, as does spend that
        // exactly matches the cap.
        return total <= 0 ? 0 : total - spentBudgetUsd();
    }

    /** Reads the user's declared budget mode. Defaults to {@code "bootstrap"}. */
    public String budgetMode() {
        Object v = initialInput.get("mode");
        // Lower-casing uses Locale.ROOT, so the result does not depend on the default locale.
        return v instanceof String s && !s.isBlank() ? s.toLowerCase(Locale.ROOT) : "bootstrap";
    }

    /** Reads the budget currency. Defaults to {@code "USD"}. */
    public String budgetCurrency() {
        Object v = initialInput.get("currency");
        // The currency is returned as supplied, without trimming or case changes.
        return v instanceof String s && !s.isBlank() ? s : "USD";
    }

    /** Serializable view of the run. */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("journeyId", journeyId);
        m.put("userId", userId);
        m.put("currentStep", currentStepIndex);
        m.put("totalSteps", totalSteps);
        m.put("status", status.name());
        m.put("initialInput", initialInput);
        // stepOutputs and validatorOutcomes are the live internal maps, so this view reflects
        // later changes until it is serialised.
        m.put("stepOutputs", stepOutputs);
        m.put("startedAt", startedAt.toString());
        m.put("updatedAt", updatedAt.toString());
        // errorMessage may be null. LinkedHashMap accepts null values.
        m.put("errorMessage", errorMessage);
        m.put("validatorOutcomes", validatorOutcomes);
        // Aggregated budget block.
        Map<String, Object> budget = new LinkedHashMap<>();
        // The budget figures are recomputed from the current step outputs on every call.
        budget.put("totalUsd", totalBudgetUsd());
        budget.put("spentUsd", spentBudgetUsd());
        budget.put("remainingUsd", remainingBudgetUsd());
        budget.put("currency", budgetCurrency());
        budget.put("mode", budgetMode());
        m.put("budget", budget);
        return m;
    }
}
