package com.cydato.agent.reasoning;

import com.cydato.common.model.AgentDefinition;

import java.util.Map;

/** Decides what an agent does with an event: tool calls and actions. */
public interface ReasoningEngine {

    ReasoningResult reason(AgentDefinition definition, Map<String, Object> context);
}
