package com.cydato.agent.reasoning;

/** Told each time a rule of the rule-based engine applies. */
public interface RuleApplicationObserver {

    void onRuleApplied(RuleApplicationRecord record);

    record RuleApplicationRecord(String agentName, String ruleName, int actionCount,
                                 long latencyMicros, boolean defaultRule) {}
}
