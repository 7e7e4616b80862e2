/*
 * Mutable bean describing an agent, filled by Jackson through its setters; unknown properties are
 * ignored at every level, so extra YAML keys do not fail loading. Triggers, tools and actions
 * start as empty lists, while reasoning, toolSchemas and toolDescriptions stay null until set, so
 * callers must handle null for those three.
 */
package com.cydato.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declarative definition of an agent: its name, the topics that trigger it, how it reasons and
 * which tools and actions it may use. Loaded from YAML ({@code agent:} root) or built in code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentDefinition {

    private String name;
    private String description;
    private String systemPrompt;
    /**
     * Setters replace a list wholesale, so passing null leaves the field null despite its
     * empty-list default.
     */
    private List<TriggerConfig> triggers = new ArrayList<>();
    /**
     * ReasoningConfig's own defaults apply only once a reasoning section or object exists; until
     * then this field is null.
     */
    private ReasoningConfig reasoning;
    private List<String> tools = new ArrayList<>();
    private List<String> actions = new ArrayList<>();
    private Map<String, Map<String, Object>> toolSchemas;
    private Map<String, String> toolDescriptions;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSystemPrompt() { return systemPrompt; }
    public void setSystemPrompt(String systemPrompt) { this.systemPrompt = systemPrompt; }
    /**
     * Getters return the live list rather than a copy, so changes made through them alter the
     * definition.
     */
    public List<TriggerConfig> getTriggers() { return triggers; }
    public void setTriggers(List<TriggerConfig> triggers) { this.triggers = triggers; }
    public ReasoningConfig getReasoning() { return reasoning; }
    public void setReasoning(ReasoningConfig reasoning) { this.reasoning = reasoning; }
    public List<String> getTools() { return tools; }
    public void setTools(List<String> tools) { this.tools = tools; }
    public List<String> getActions() { return actions; }
    public void setActions(List<String> actions) { this.actions = actions; }
    public Map<String, Map<String, Object>> getToolSchemas() { return toolSchemas; }
    public void setToolSchemas(Map<String, Map<String, Object>> toolSchemas) { this.toolSchemas = toolSchemas; }
    public Map<String, String> getToolDescriptions() { return toolDescriptions; }
    public void setToolDescriptions(Map<String, String> toolDescriptions) { this.toolDescriptions = toolDescriptions; }

    /** A topic the agent subscribes to. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TriggerConfig {
        /**
         * A trigger carries only a topic; any other keys under a trigger are dropped because
         * unknown properties are ignored.
         */
        private String topic;

        public String getTopic() { return topic; }
        public void setTopic(String topic) { this.topic = topic; }
    }

    /** Reasoning engine selection and its LLM settings. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReasoningConfig {
        /**
         * These defaults fill fields a reasoning section leaves out: the rule-based engine,
         * temperature 0.0 and 4096 max tokens; model has no default and stays null.
         */
        private String engine = "rule-based";
        private String model;
        private double temperature = 0.0;
        private int maxTokens = 4096;

        public String getEngine() { return engine; }
        public void setEngine(String engine) { this.engine = engine; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public double getTemperature() { return temperature; }
        public void setTemperature(double temperature) { this.temperature = temperature; }
        public int getMaxTokens() { return maxTokens; }
        public void setMaxTokens(int maxTokens) { this.maxTokens = maxTokens; }
    }
}
