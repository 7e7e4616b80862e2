package com.cydato.pulse.pvcs;

/**
 * Contract for the self-verification subsystem of the Decision Guard.
 *
 * <p>Defines the interface for checking the quality of a decision
 * after execution, for example by {@link RuleBasedSelfVerifier}
 * for {@link AgentType#RULE_BASED}.</p>
 *
 * @see PvscExecutor
 * @see DecisionGuardConfig
 */
@FunctionalInterface
public interface SelfVerifier {

    /**
     * Verifies the quality of a decision after execution.
     *
     * @param passport the context passport for the message
     * @param decision the execution result
     * @param config   the decision guard configuration
     * @return the self-verification result
     */
    SelfVerifyResult verify(ContextPassport passport,
                             PvscExecutor.ExecutionResult decision,
                             DecisionGuardConfig config);
}
