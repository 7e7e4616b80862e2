package com.cydato.agent.reasoning;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.model.AgentDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ReasoningEngine} that uses configurable rules rather than an LLM
 * to decide agent actions based on the incoming context.
 *
 * <p>Rules are added in two ways:
 * <ol>
 *   <li><b>JSON rules</b> — added via {@link #addJsonRule} or {@link #addMultiActionRule}.
 *       Conditions are parsed by {@link ConditionEvaluator}
 *       (e.g. {@code amount > 10000}).</li>
 *   <li><b>Programmatic rules</b> — added via {@link #addRule} with a raw lambda
 *       that receives the context map.</li>
 * </ol>
 *
 * <p>Rules are evaluated in priority-descending order, ties in registration order.
 * All matching rules fire unless stop-on-first-match is enabled for the agent.
 * Actions without an explicit target use the per-agent default target, or
 * "alerts" when none is set.
 */
public class RuleBasedReasoningEngine implements ReasoningEngine {

    /**
     * Shared by all agents. Rule registration logs at info and every reason() call logs one
     * summary line.
     */
    private static final Logger log = LoggerFactory.getLogger(RuleBasedReasoningEngine.class);

    /** Per-agent rule sets. */
    private final Map<String, List<Rule>> agentRules = new ConcurrentHashMap<>();

    /**
     * Default rules per agent. Applied when no regular rule produced an action.
     * The condition is ignored at firing time.
     */
    private final Map<String, Rule> defaultRules = new ConcurrentHashMap<>();
    // Agents with stopOnFirstMatch=true: stop evaluating after the first match
    // for that agent, so only one rule acts per event. Default: false (evaluate all).
    private final Set<String> stopOnFirstMatchAgents = ConcurrentHashMap.newKeySet();

    /**
     * Per-agent default target for emit actions that omit an explicit {@code target}.
     */
    private final Map<String, String> agentDefaultTarget = new ConcurrentHashMap<>();

    /** Authorizer invoked before reasoning. Defaults to permit-all. */
    private volatile ReasoningAuthorizer authorizer = ReasoningAuthorizer.PERMIT_ALL;

    /** Notified on every rule application for tracing. */
    private volatile RuleApplicationObserver applicationObserver;

    /**
     * A single evaluation rule.
     *
     * @param name        human-readable rule name (the original condition for JSON rules)
     * @param condition   predicate applied to the context map
     * @param toolCalls   tool calls to execute when matched
     * @param actions     actions to perform when matched
     * @param priority    higher value = evaluated first; ties broken by registration order
     */
    public record Rule(
            String name,
            Function<Map<String, Object>, Boolean> condition,
            List<ReasoningResult.ToolCall> toolCalls,
            List<AgentAction> actions,
            int priority
    ) {
        /** 4-arg constructor defaults priority to 0. */
        public Rule(String name,
                    Function<Map<String, Object>, Boolean> condition,
                    List<ReasoningResult.ToolCall> toolCalls,
                    List<AgentAction> actions) {
            this(name, condition, toolCalls, actions, 0);
        }
    }

    public void setApplicationObserver(RuleApplicationObserver observer) {
        this.applicationObserver = observer;
    }

    /**
     * Sets the default target (sink name) used by emit actions that are
     * registered without an explicit {@code target}. Null or blank values are ignored.
     */
    public void setDefaultTarget(String agentName, String defaultTarget) {
        // Null or blank is ignored, so a default target cannot be cleared once set. The target is
        // resolved when a rule is registered, so this must be called before the agent's rules are
        // added; rules already registered keep the target they resolved.
        if (defaultTarget == null || defaultTarget.isBlank()) return;
        agentDefaultTarget.put(agentName, defaultTarget);
    }

    /**
     * Adds a programmatic evaluation rule for a specific agent.
     * The {@code condition} receives the context map passed to
     * {@link #reason}. For data-field conditions
     * (e.g. {@code amount > 10000}) use {@link #addJsonRule} instead.
     *
     * <p>Rules are inserted in priority-descending order; ties break by
     * registration order.
     */
    public void addRule(String agentName, Rule rule) {
        // A new list is built and swapped in rather than editing the stored one. A reason() call
        // already iterating keeps its old snapshot, and compute keeps concurrent registrations for
        // the same agent from losing each other.
        agentRules.compute(agentName, (k, existing) -> {
            List<Rule> list = existing != null ? new ArrayList<>(existing) : new ArrayList<>();
            list.add(rule);
            // Stable sort by priority descending — preserves registration order on ties
            list.sort(Comparator.<Rule>comparingInt(Rule::priority).reversed());
            return new CopyOnWriteArrayList<>(list);
        });
    }

    /**
     * Configures whether rule evaluation stops at the first match for an agent.
     * Default false (all matching rules fire).
     */
    public void setStopOnFirstMatch(String agentName, boolean stopOnFirstMatch) {
        if (stopOnFirstMatch) {
            stopOnFirstMatchAgents.add(agentName);
        } else {
            stopOnFirstMatchAgents.remove(agentName);
        }
    }

    /** Returns true if rule evaluation short-circuits on first match for this agent. */
    public boolean isStopOnFirstMatch(String agentName) {
        return stopOnFirstMatchAgents.contains(agentName);
    }

    /**
     * Adds a simple JSON/YAML rule for a specific agent. The condition string
     * is parsed into a boolean expression by {@link ConditionEvaluator}.
     *
     * <p>Examples:
     * <pre>{@code
     * addJsonRule("fraud",   "amount > 10000",          "emit_event", "alerts");
     * addJsonRule("risk",    "amount >= 10000",         "emit_event", "alerts");
     * addJsonRule("segment", "membership == 'premium'", "emit_event", "alerts");
     * addJsonRule("audit",   "suspicious == true",      "emit_event", "alerts");
     * }</pre>
     *
     * @param agentName  target agent
     * @param condition  condition expression; an unparseable one makes the rule never match
     * @param action     action tag; the rule always emits an event, and any tag other
     *                   than "emit" is kept in the event data as {@code actionTag}
     * @param target     destination channel (defaults to the agent's default target
     *                   set via {@link #setDefaultTarget}, or "alerts" when neither is provided)
     */
    public void addJsonRule(String agentName, String condition, String action, String target) {
        addJsonRule(agentName, condition, action, target, 0);
    }

    /**
     * Adds a JSON rule with an explicit priority. Higher priority rules
     * fire first; ties break by registration order.
     */
    public void addJsonRule(String agentName,
                            String condition,
                            String action,
                            String target,
                            int priority) {
        Objects.requireNonNull(agentName, "agentName");
        Objects.requireNonNull(condition, "condition");
        Function<Map<String, Object>, Boolean> conditionFn;
        try {
            // Parsed once at registration; the resulting function is reused for every event.
            conditionFn = com.cydato.agent.reasoning.ConditionEvaluator.parse(condition);
        } catch (IllegalArgumentException e) {
            // Unparseable condition: keep the rule as a no-op instead of failing registration.
            log.warn("Skipping unparseable rule on agent '{}': condition='{}' ({})",
                    agentName, condition, e.getMessage());
            // The no-op rule is still stored and still counted by getRuleCount.
            conditionFn = ctx -> false;
        }
        final Function<Map<String, Object>, Boolean> finalCondition = conditionFn;
        // The raw condition text becomes the rule name in reasoning text and observer records.
        final String ruleName = condition;
        // Resolve target: explicit beats per-agent default beats "alerts".
        String effectiveTarget = (target != null && !target.isBlank())
                ? target
                : agentDefaultTarget.getOrDefault(agentName, "alerts");
        String effectiveAction = action != null ? action : "emit";
        java.util.Map<String, Object> emitData = new java.util.LinkedHashMap<>();
        // The "rule" entry is the key reason() checks before adding source event fields to an
        // emitted action.
        emitData.put("rule", condition);
        emitData.put("matched", true);
        // Every rule emits an event regardless of the action tag. A tag other
        // than "emit" is recorded in the emitted data for downstream inspection.
        if (effectiveAction != null && !"emit".equalsIgnoreCase(effectiveAction)) {
            // The tag is compared case-insensitively, so "EMIT" adds no actionTag.
            emitData.put("actionTag", effectiveAction);
            if (log.isDebugEnabled()) {
                log.debug("Rule action tag '{}' on '{}' resolves to emit (preserved in data.actionTag)",
                        effectiveAction, condition);
            }
        }
        List<AgentAction> actions = List.of(
                AgentAction.emitEvent(
                        effectiveTarget,
                        "rule_alert",
                        emitData,
                        "Rule matched: " + condition));
        Rule rule = new Rule(ruleName, finalCondition, List.of(), actions, priority);
        addRule(agentName, rule);
        log.info("Registered JSON rule for agent '{}': condition='{}', action='{}', target='{}', priority={}",
                agentName, condition, effectiveAction, effectiveTarget, priority);
    }

    /**
     * Adds a multi-action rule with structured action definitions.
     * Each action may specify its own explicit {@code target}; actions
     * without one inherit the per-agent default configured via
     * {@link #setDefaultTarget}.
     *
     * @param agentName    target agent
     * @param condition    rule condition (the literal "default" creates
     *                     an agent-level default rule that always matches
     *                     and is applied only when no other rule produced an action)
     * @param ruleActions  action definitions ({@code set_state}, otherwise emit)
     * @param label        human-readable rule name (overrides the condition string)
     * @param priority     evaluation priority — higher fires first; ignored
     *                     for the literal default rule
     */
    @SuppressWarnings("unchecked")
    public void addMultiActionRule(String agentName,
                                   String condition,
                                   List<Map<String, Object>> ruleActions,
                                   String label,
                                   int priority) {
        Objects.requireNonNull(agentName, "agentName");
        Objects.requireNonNull(condition, "condition");
        // Trimmed and case-insensitive, so " Default " also creates the agent's default rule.
        boolean isDefault = "default".equalsIgnoreCase(condition.trim());
        Function<Map<String, Object>, Boolean> conditionFn;
        if (isDefault) {
            conditionFn = ctx -> true;
        } else {
            try {
                conditionFn = com.cydato.agent.reasoning.ConditionEvaluator.parse(condition);
            } catch (IllegalArgumentException e) {
                log.warn("Skipping unparseable multi-action rule on agent '{}': condition='{}' ({})",
                        agentName, condition, e.getMessage());
                conditionFn = ctx -> false;
            }
        }
        String ruleName = (label != null && !label.isBlank()) ? label : condition;
        List<AgentAction> actions = new ArrayList<>();
        // An empty list gives a rule that matches but adds no actions. When that is all that
        // matches, the default rule still fires.
        for (Map<String, Object> actionDef : ruleActions) {
            // A missing type means emit. Unrecognised types also fall through to emit.
            String type = String.valueOf(actionDef.getOrDefault("type", "emit"));
            Object rawTarget = actionDef.get("target");
            // The target is trimmed, so whitespace-only counts as absent and uses the per-agent
            // default resolved at registration.
            String declaredTarget = rawTarget != null ? String.valueOf(rawTarget).trim() : "";
            // Per-agent fallback target when the action omits an explicit one.
            String target = (!declaredTarget.isEmpty())
                    ? declaredTarget
                    : agentDefaultTarget.getOrDefault(agentName, "alerts");
            // Data that is absent or not a Map becomes an empty map. An empty map has no "rule"
            // key, so these events are not enriched in reason().
            Map<String, Object> data = actionDef.containsKey("data")
                    && actionDef.get("data") instanceof Map
                    ? (Map<String, Object>) actionDef.get("data") : Map.of();
            String reason = actionDef.containsKey("label")
                    ? String.valueOf(actionDef.get("label")) : "Rule: " + ruleName;
            switch (type.toLowerCase()) {
                case "emit", "emit_event" -> {
                    actions.add(AgentAction.emitEvent(
                            target, "rule_alert", data, reason));
                }
                case "set_state" -> {
                    // A set_state with a blank or missing key is dropped without a warning, which
                    // can leave the rule with fewer actions than declared.
                    String key = String.valueOf(actionDef.getOrDefault("key", ""));
                    if (!key.isBlank()) {
                        Map<String, Object> stateParams = new LinkedHashMap<>();
                        stateParams.put("key", key);
                        stateParams.put("value", actionDef.getOrDefault("value", ""));
                        // A missing value becomes an empty string and a missing operation becomes
                        // "set".
                        stateParams.put("operation", String.valueOf(actionDef.getOrDefault("operation", "set")));
                        actions.add(new AgentAction("set_state", "", stateParams, reason));
                    }
                }
                default -> {
                    // Unknown action type — treated as an emit event
                    actions.add(AgentAction.emitEvent(
                            target, "rule_alert", data, reason));
                }
            }
        }
        // The default rule is stored separately, NOT added to the
        // priority-sorted rules. This guarantees:
        //   1. defaults can never outrank a real rule, whatever priority
        //      value was declared.
        //   2. defaults fire only when no real rule produced an action.
        int effectivePriority = isDefault ? Integer.MIN_VALUE : priority;
        Rule rule = new Rule(ruleName, conditionFn, List.of(), actions, effectivePriority);
        if (isDefault) {
            // Only one default per agent is kept; registering another replaces the previous one.
            defaultRules.put(agentName, rule);
        } else {
            addRule(agentName, rule);
        }
        log.info("Registered multi-action rule for agent '{}': label='{}', condition='{}', actions={}, priority={}",
                agentName, ruleName, condition, ruleActions.size(), effectivePriority);
    }

    /** Configures the authorizer consulted before each reason() call. */
    public void setAuthorizer(ReasoningAuthorizer authorizer) {
        // Passing null restores permit-all instead of storing null.
        this.authorizer = authorizer != null ? authorizer : ReasoningAuthorizer.PERMIT_ALL;
    }

    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();
        // Consulted on every call, before any rule is read or evaluated.
        authorizer.authorize(agentName, "rule_based");

        // A snapshot list: rules registered while this call runs apply from the next call.
        List<Rule> rules = agentRules.getOrDefault(agentName, List.of());
        boolean stopOnFirst = stopOnFirstMatchAgents.contains(agentName);

        List<ReasoningResult.ToolCall> toolCalls = new ArrayList<>();
        List<AgentAction> actions = new ArrayList<>();
        StringBuilder reasoning = new StringBuilder();

        // Regular rules — priority-sorted, registration order on ties.
        for (Rule rule : rules) {
            // Timing covers condition evaluation and action building. Only matching rules are
            // reported to the observer.
            long ruleStartNanos = System.nanoTime();
            if (rule.condition().apply(context)) {
                reasoning.append("Rule matched: ").append(rule.name()).append(". ");
                toolCalls.addAll(rule.toolCalls());
                int actionsBefore = actions.size();
                for (AgentAction ruleAction : rule.actions()) {
                    // The stored action is shared across events, so enrichment goes into a new
                    // action instead of modifying it.
                    if ("emit_event".equals(ruleAction.type())
                            && ruleAction.parameters().get("data") instanceof Map<?, ?> dataMap
                            && dataMap.containsKey("rule")) {
                        Map<String, Object> enrichedData = new LinkedHashMap<>();
                        enrichedData.putAll(ruleAction.parameters());
                        // A context without event_id or event_topic gets "unknown" rather than
                        // null.
                        enrichedData.put("source_event_id", context.getOrDefault("event_id", "unknown"));
                        enrichedData.put("source_topic", context.getOrDefault("event_topic", "unknown"));
                        Object payload = context.get("payload");
                        // The event_payload entry is left out when the context has no payload.
                        if (payload != null) {
                            enrichedData.put("event_payload", payload);
                        }
                        actions.add(new AgentAction(ruleAction.type(), ruleAction.target(), enrichedData, ruleAction.reason()));
                    } else {
                        actions.add(ruleAction);
                    }
                }
                long latencyMicros = (System.nanoTime() - ruleStartNanos) / 1_000;
                notifyRuleObserver(agentName, rule.name(), actions.size() - actionsBefore, latencyMicros, false);
                // The loop stops after the first matching rule even if that rule added no actions.
                // In that case the default rule can still fire below.
                if (stopOnFirst) {
                    reasoning.append("(stopOnFirstMatch) ");
                    break;
                }
            }
            // No per-rule log for non-matching rules; one summary line after the loop suffices.
        }

        // Default rule — only fires when no regular rule produced an action.
        if (actions.isEmpty() && defaultRules.containsKey(agentName)) {
            Rule defaultRule = defaultRules.get(agentName);
            reasoning.append("Default rule applied: ").append(defaultRule.name()).append(". ");
            toolCalls.addAll(defaultRule.toolCalls());
            actions.addAll(defaultRule.actions());
            notifyRuleObserver(agentName, defaultRule.name(), defaultRule.actions().size(),
                    0, true);
        }

        if (actions.isEmpty()) {
            reasoning.append("No rules matched. No action taken.");
        }

        // Reports all rules for the agent, including those skipped by stopOnFirstMatch.
        log.info("Agent '{}' reasoning complete: {} rule(s) evaluated, {} action(s)",
                agentName, rules.size(), actions.size());

        // Confidence is always 1.0 for rule-based results.
        return new ReasoningResult(reasoning.toString(), toolCalls, actions, 1.0);
    }

    private void notifyRuleObserver(String agentName, String ruleName,
                                    int actionCount, long latencyMicros, boolean defaultRule) {
        // Read once into a local so the null check and the call use the same observer, even if it
        // is replaced concurrently.
        RuleApplicationObserver obs = applicationObserver;
        if (obs == null) return;
        try {
            obs.onRuleApplied(new RuleApplicationObserver.RuleApplicationRecord(
                    agentName, ruleName, actionCount, latencyMicros, defaultRule));
        } catch (RuntimeException ignored) { /* observers never gate runtime */ }
    }

    /**
     * Returns the number of rules registered for the given agent.
     */
    public int getRuleCount(String agentName) {
        // The agent's default rule is stored separately and is not counted.
        List<Rule> rules = agentRules.get(agentName);
        return rules != null ? rules.size() : 0;
    }
}
