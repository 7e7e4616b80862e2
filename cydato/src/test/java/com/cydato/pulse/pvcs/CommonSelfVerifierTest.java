/*
 * Builds a decision-guard config with two output rules, checks that it survives a map round trip,
 * and runs the common self-verifier against execution results on two topics.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonSelfVerifierTest {

    private static ContextPassport passport(String topic) {
        return ContextPassport.create("agent-1", topic, "{}".getBytes(StandardCharsets.UTF_8),
                ContextPassport.LogicProof.of("code", "model"), null, ContextPassport.CognitiveTTL.defaults());
    }

    @Test
    void outputRulesFromTheGuardConfigEscalateOrWarnOnMatchingTopics() {
        // The big rule applies only to the payments topic and rejects; the eur rule has no topic,
        // so it is not limited to one topic, and it only warns.
        DecisionGuardConfig cfg = DecisionGuardConfig.fromMap(Map.of("outputRules", List.of(
                Map.of("name", "big", "topic", "payments", "condition", "amount > 1000", "action", "reject"),
                Map.of("name", "eur", "condition", "currency == \"EUR\"", "action", "warn"))));
        assertEquals(cfg, DecisionGuardConfig.fromMap(cfg.toMap()));

        CommonSelfVerifier verifier = new CommonSelfVerifier();
        // Amount 5000 on payments trips the big rule, so the result needs escalation and names the
        // failed check as output_rule: plus the rule name.
        SelfVerifyResult big = verifier.verify(passport("payments"),
                PvscExecutor.ExecutionResult.of("{\"amount\":5000,\"currency\":\"EUR\"}", "r"), cfg);
        assertTrue(big.requiresEscalation());
        assertTrue(big.failedChecks().stream().anyMatch(c -> c.name().equals("output_rule:big")));

        // On orders the big rule is skipped despite amount 5000, and USD fails the eur condition,
        // so nothing escalates.
        SelfVerifyResult otherTopic = verifier.verify(passport("orders"),
                PvscExecutor.ExecutionResult.of("{\"amount\":5000,\"currency\":\"USD\"}", "r"), cfg);
        assertFalse(otherTopic.requiresEscalation());
    }
}
