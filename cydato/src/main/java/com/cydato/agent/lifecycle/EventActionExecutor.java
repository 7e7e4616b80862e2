package com.cydato.agent.lifecycle;

import java.util.List;

/** Carries out the actions an agent decided on for one event. */
@FunctionalInterface
public interface EventActionExecutor {

    /** Does nothing with the actions. */
    EventActionExecutor NOOP = (agentName, actions) -> { };

    void execute(String agentName, List<AgentAction> actions);
}
