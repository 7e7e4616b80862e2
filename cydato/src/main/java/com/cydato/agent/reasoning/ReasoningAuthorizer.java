package com.cydato.agent.reasoning;

/** Checked before each reasoning call; throws to refuse it. */
@FunctionalInterface
public interface ReasoningAuthorizer {

    ReasoningAuthorizer PERMIT_ALL = (agentName, engine) -> { };

    /**
     * @throws SecurityException if the agent may not reason with this engine
     */
    void authorize(String agentName, String engine);
}
