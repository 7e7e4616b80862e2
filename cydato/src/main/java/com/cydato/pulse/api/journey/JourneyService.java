package com.cydato.pulse.api.journey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes Journey runs.
 *
 * <p>{@link #start} runs as many steps as it can in the calling thread, then returns. A step
 * that needs approval suspends the run with status {@code AWAITING_INPUT}; the operator
 * returns later via {@link #advance}.
 *
 * <p>Each step's deployment goes through a lambda ({@link StepDeployer}) that produces the
 * per-step output map that downstream steps resolve {@code $steps.<id>.<key>} expressions
 * against.
 *
 * <p><strong>Cold-start rehydration.</strong> The constructor reads every persisted run from
 * {@link JourneyRunStore} and seeds the in-memory {@link #runs} map.
 *
 * <p>State mutations persist via {@link JourneyRunStore#upsert(JourneyRun)} synchronously.
 */
public final class JourneyService {

    private static final Logger log = LoggerFactory.getLogger(JourneyService.class);

    private final JourneyRegistry registry;
    private final StepDeployer deployer;
    private final JourneyRunStore store;
    /**
     * Methods lock on the run instance itself, so the map must hold exactly one instance per id.
     */
    private final Map<String, JourneyRun> runs = new ConcurrentHashMap<>();
    private final Map<String, JourneyValidator> validators = new ConcurrentHashMap<>();

    public JourneyService(JourneyRegistry registry, StepDeployer deployer) {
        // With IN_MEMORY nothing is persisted and the map starts empty.
        this(registry, deployer, JourneyRunStore.IN_MEMORY);
    }

    /** Persists runs to {@code store} and rehydrates from it on construction. */
    public JourneyService(JourneyRegistry registry, StepDeployer deployer, JourneyRunStore store) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.deployer = Objects.requireNonNull(deployer, "deployer");
        this.store = Objects.requireNonNull(store, "store");
        // Register the built-in policy validators. More can be added
        // through {@link #registerValidator}.
        registerValidator(new BudgetCapValidator());
        // Registered before rehydration; a later registerValidator with the same name replaces
        // these.
        registerValidator(new CampaignSpendPvscValidator());
        // Rehydrate persisted runs into the in-memory map.
        for (JourneyRun rehydrated : store.findAll()) {
            // Loads only what findAll returns under the constructor's org context. advance accepts
            // only AWAITING_INPUT runs, so a rehydrated RUNNING run is not resumed here.
            runs.put(rehydrated.id(), rehydrated);
        }
    }

    /**
     * Hydrates {@code journeyId} into a new run and runs as many steps as possible. Returns the
     * resulting {@link JourneyRun}; check {@link JourneyRun#status()} to see whether the
     * operator needs to provide approval payloads via {@link #advance}.
     */
    public JourneyRun start(String journeyId, Map<String, Object> initialInput, String userId) {
        Journey journey = registry.byId(journeyId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown journey: " + journeyId));
        JourneyRun run = new JourneyRun(
                UUID.randomUUID().toString(),
                journeyId,
                userId,
                journey.steps().size(),
                initialInput);
        // Put in the map and persisted before the first deploy, so the run is visible even while
        // its steps execute.
        runs.put(run.id(), run);
        store.upsert(run);
        runFirstAndPossiblyMoreSteps(run, journey);
        return run;
    }

    /**
     * Merges the operator's {@code approvalPayload} into the current step's output and continues
     * the run from the next step. Throws {@link IllegalStateException} if the run is not in
     * {@link JourneyRun.Status#AWAITING_INPUT}.
     */
    public JourneyRun advance(String runId, Map<String, Object> approvalPayload) {
        JourneyRun run = require(runId);
        // The per-run lock serialises advance, cancel and step execution. Deploys run while it is
        // held, so a slow deployer blocks other calls on the same run.
        synchronized (run) {
            if (run.status() != JourneyRun.Status.AWAITING_INPUT) {
                throw new IllegalStateException(
                        "Cannot advance run " + runId + ": status is " + run.status());
            }
            // Throws NoSuchElementException if the journey is no longer in the registry.
            Journey journey = registry.byId(run.journeyId()).orElseThrow();
            // Record the approval payload as the current step's output (so $steps.<id>.* resolves).
            if (approvalPayload != null) {
                // currentStepIndex still points at the approval step, because runRemainingSteps
                // returns without advancing past it.
                JourneyStep currentStep = journey.steps().get(run.currentStepIndex());
                // Payload keys override deploy output: {a:1, b:2} merged with {b:3} gives {a:1,
                // b:3}.
                Map<String, Object> merged = new LinkedHashMap<>(
                        run.stepOutputs().getOrDefault(currentStep.id(), Map.of()));
                merged.putAll(approvalPayload);
                run.recordStepOutput(currentStep.id(), merged);
            }
            // A null payload still advances, leaving that step's output as deployed.
            run.advanceStep();
            run.setStatus(JourneyRun.Status.RUNNING);
            runRemainingSteps(run, journey);
            // Persists the end state that runRemainingSteps left unsaved: COMPLETED,
            // AWAITING_INPUT, or a deploy FAILED.
            store.upsert(run);
        }
        return run;
    }

    /** Cancels a run; subsequent {@link #advance} calls throw. No-ops on terminal runs. */
    public JourneyRun cancel(String runId) {
        JourneyRun run = require(runId);
        synchronized (run) {
            // Same lock as step execution, so a cancel waits for any in-progress step loop on this
            // run to finish.
            if (run.isTerminal()) {
                return run;
            }
            run.setStatus(JourneyRun.Status.CANCELLED);
            store.upsert(run);
            return run;
        }
    }

    /** Returns the run, or empty if no such run id is known. */
    public Optional<JourneyRun> getRun(String runId) {
        return Optional.ofNullable(runs.get(runId));
    }

    /** Runs that have not reached a terminal status. */
    public Collection<JourneyRun> activeRuns() {
        // Returns a snapshot list; allRuns returns a live view.
        return runs.values().stream().filter(r -> !r.isTerminal()).toList();
    }

    // ── Safety validators ────────────────────────────

    /**
     * Register a custom safety validator. The validator's {@link
     * JourneyValidator#name()} is matched against {@link JourneyStep#validators()}
     * at step time; duplicates overwrite the previous registration.
     *
     * <p>Built-in validators ({@link BudgetCapValidator} and
     * {@link CampaignSpendPvscValidator}) are registered automatically
     * in the constructor — call this method only to add bespoke
     * validators on top.
     */
    public void registerValidator(JourneyValidator validator) {
        Objects.requireNonNull(validator, "validator");
        validators.put(validator.name(), validator);
    }

    /** Every known run, including terminal ones. */
    public Collection<JourneyRun> allRuns() {
        // A live view of the map, not a copy, so it reflects later starts.
        return runs.values();
    }

    private JourneyRun require(String runId) {
        JourneyRun run = runs.get(runId);
        if (run == null) {
            throw new IllegalArgumentException("Unknown journey run: " + runId);
        }
        return run;
    }

    private void runFirstAndPossiblyMoreSteps(JourneyRun run, Journey journey) {
        synchronized (run) {
            run.setStatus(JourneyRun.Status.RUNNING);
            runRemainingSteps(run, journey);
            store.upsert(run);
        }
    }

    /** Iterates the journey from the run's current step until completion or a step demands approval. */
    private void runRemainingSteps(JourneyRun run, Journey journey) {
        // The index moves only after a step deploys, passes its validators and is not gated.
        while (run.currentStepIndex() < journey.steps().size()) {
            JourneyStep step = journey.steps().get(run.currentStepIndex());
            Map<String, Object> resolvedInputs = resolveInputs(step, run);
            try {
                Map<String, Object> stepOutput = deployer.deploy(step.templateId(), resolvedInputs);
                // A null deploy result is recorded as an empty map, so $steps lookups on it yield
                // null. The immediate upsert keeps finished step outputs even if a later step
                // fails.
                run.recordStepOutput(step.id(), stepOutput == null ? Map.of() : stepOutput);
                // Persist the recorded step output immediately; the
                // caller persists the final state afterwards.
                store.upsert(run);
            } catch (RuntimeException e) {
                log.error("Journey {} step '{}' (template '{}') failed: {}",
                        run.id(), step.id(), step.templateId(), e.getMessage());
                // The index stays on the failed step. This FAILED status is persisted by the
                // caller's upsert, not here.
                run.setStatus(JourneyRun.Status.FAILED, "step " + step.id() + " failed: " + e.getMessage());
                return;
            }
            // Run validators BEFORE advancing / suspending. Any
            // rejection short-circuits to FAILED with a structured reason.
            String validatorBreach = runStepValidators(run, step);
            // Validators see the output just recorded, so a rejected step's output remains on the
            // run.
            if (validatorBreach != null) {
                log.warn("Journey {} validator(s) rejected step '{}': {}", run.id(), step.id(), validatorBreach);
                run.setStatus(JourneyRun.Status.FAILED, validatorBreach);
                store.upsert(run);
                return;
            }
            if (step.requiresApproval()) {
                // Not persisted here; the caller's upsert saves the suspended state.
                run.setStatus(JourneyRun.Status.AWAITING_INPUT);
                // Note: we leave currentStepIndex AT this step — advance() moves us forward
                // after the operator provides the approval payload.
                return;
            }
            run.advanceStep();
        }
        // Also reached at once for a journey with zero steps.
        run.setStatus(JourneyRun.Status.COMPLETED);
    }

    /**
     * Resolve and execute every validator the step declares. Returns
     * {@code null} when every validator accepted (or the step
     * declared none), or a human-readable rejection reason that
     * concatenates every rejecting validator's reason.
     *
     * <p>Validators that throw are treated as <em>reject</em>s.
     * Validators that aren't registered are logged as warnings and
     * skipped.
     *
     * <p>Every verdict lands in the run's per-step audit trail via
     * {@link JourneyRun#recordValidatorOutcome}.
     */
    private String runStepValidators(JourneyRun run, JourneyStep step) {
        if (step.validators() == null || step.validators().isEmpty()) {
            return null;
        }
        // Reads back what runRemainingSteps recorded, which is never null after a deploy that
        // returned.
        Map<String, Object> output = run.stepOutputs().get(step.id());
        if (output == null) {
            output = Map.of();
        }
        List<String> rejections = new ArrayList<>();
        for (String validatorName : step.validators()) {
            JourneyValidator v = validators.get(validatorName);
            // An unregistered name counts as accept, so it never blocks the run.
            if (v == null) {
                log.warn("Journey {} step '{}' references unknown validator '{}' — skipping",
                        run.id(), step.id(), validatorName);
                // Unknown name still lands in the audit trail so operators
                // see the attempt; flagged as accept (skip semantics).
                run.recordValidatorOutcome(step.id(), validatorName, JourneyValidator.Outcome.accept(
                        "validator '" + validatorName + "' not registered — skipped"));
                continue;
            }
            JourneyValidator.Outcome outcome;
            try {
                // Every declared validator runs, in order, even after a rejection, so all reasons
                // are collected.
                outcome = v.validate(run, step, output);
            } catch (RuntimeException e) {
                log.warn("Validator {} threw on step '{}': {}", validatorName, step.id(), e.getMessage());
                outcome = JourneyValidator.Outcome.reject("validator threw: " + e.getMessage());
            }
            // Persist the verdict on the run BEFORE deciding accept /
            // reject — operators need the evidence on FAILED runs too.
            run.recordValidatorOutcome(step.id(), validatorName, outcome);
            if (!outcome.accept()) {
                rejections.add(validatorName + ": " + outcome.reason());
            }
        }
        if (rejections.isEmpty()) {
            return null;
        }
        // Example: "Step 's2' rejected by 2 validator(s): a: over cap | b: validator threw: x".
        return "Step '" + step.id() + "' rejected by " + rejections.size() + " validator(s): "
                + String.join(" | ", rejections);
    }

    /**
     * Resolves a step's input map: literal values pass through, and any
     * {@code $initialInput.X} / {@code $steps.<id>.<key>} / {@code $budget.*}
     * expressions are looked up against the run.
     *
     * <p>Recognised {@code $budget.*} names: {@code totalUsd} / {@code spentUsd} /
     * {@code remainingUsd} / {@code mode} / {@code currency}. Unknown names
     * resolve to the literal expression. Visible at package scope for unit testing.
     */
    Map<String, Object> resolveInputs(JourneyStep step, JourneyRun run) {
        // Returns an immutable empty map when the step has no inputs.
        if (step.inputs().isEmpty()) {
            return Map.of();
        }
        Map<String, Object> out = new LinkedHashMap<>(step.inputs().size());
        for (Map.Entry<String, String> e : step.inputs().entrySet()) {
            out.put(e.getKey(), resolveOne(e.getValue(), run));
        }
        return out;
    }

    /** Resolves a single input expression. */
    Object resolveOne(String expr, JourneyRun run) {
        if (expr == null) {
            return null;
        }
        // Only a leading "$" marks an expression. There is no escape, so a literal value cannot
        // start with "$".
        if (!expr.startsWith("$")) {
            return expr;  // literal string passes through
        }
        String body = expr.substring(1);
        if (body.startsWith("initialInput.")) {
            // A missing key and an explicit null value both give null. Keys may contain dots:
            // "$initialInput.a.b" looks up "a.b".
            return run.initialInput().get(body.substring("initialInput.".length()));
        }
        if (body.startsWith("steps.")) {
            // body = "steps.<stepId>.<key>"
            String rest = body.substring("steps.".length());
            // Splits at the first dot: "$steps.s1.a.b" reads key "a.b" of step "s1". "$steps..x"
            // and "$steps.s1" yield null.
            int dot = rest.indexOf('.');
            if (dot <= 0) {
                return null;
            }
            String stepId = rest.substring(0, dot);
            String key = rest.substring(dot + 1);
            Map<String, Object> stepOut = run.stepOutputs().get(stepId);
            return stepOut == null ? null : stepOut.get(key);
        }
        if (body.startsWith("budget.")) {
            // body = "budget.<name>" — name ∈ totalUsd / spentUsd / remainingUsd / mode / currency
            String name = body.substring("budget.".length());
            return switch (name) {
                case "totalUsd" -> run.totalBudgetUsd();
                case "spentUsd" -> run.spentBudgetUsd();
                case "remainingUsd" -> run.remainingBudgetUsd();
                case "mode" -> run.budgetMode();
                case "currency" -> run.budgetCurrency();
                default -> {
                    log.warn("Unknown $budget.* expression: {}", expr);
                    // Unknown budget names pass through with the "$", so the deployer receives the
                    // raw text.
                    yield expr;
                }
            };
        }
        log.warn("Unknown input expression in journey: {}", expr);
        // Any other "$" form is likewise passed through unchanged.
        return expr;
    }

    /** Function interface for "deploy a rule template with these inputs and return the output payload". */
    @FunctionalInterface
    public interface StepDeployer {
        Map<String, Object> deploy(String templateId, Map<String, Object> inputs);
    }
}
