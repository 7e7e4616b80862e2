/*
 * Carries an agent's settings as a record whose compact constructor rejects a blank name and
 * substitutes defaults for every other null, blank or out-of-range field.
 */
package com.cydato.pulse.agent;

import java.util.Map;

/**
 * Configuration for a Pulse AI agent.
 */
public record PulseAgentConfig(
        String name,
        String engine,
        String inputTopic,
        String outputTopic,
        String description,
        int instances,
        double monthlyBudget,
        Map<String, Object> config
) {
    /** Compact constructor with defaults. */
    public PulseAgentConfig {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Agent name is required");
        if (engine == null || engine.isBlank()) engine = "rule-based";
        if (inputTopic == null || inputTopic.isBlank()) inputTopic = "default";
        // This runs after the name check, so an agent named orders gets the output topic
        // orders.output.
        if (outputTopic == null || outputTopic.isBlank()) outputTopic = name + ".output";
        if (description == null) description = "";
        // Zero or negative counts become a single instance.
        if (instances <= 0) instances = 1;
        if (monthlyBudget < 0) monthlyBudget = 0.0;
        if (config == null) config = Map.of();
    }
}
