package com.cydato.agent.model;

import com.cydato.common.model.AgentDefinition;
import com.cydato.common.util.JsonUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads, parses, and validates {@link AgentDefinition} from YAML files.
 *
 * <p>Supports loading from filesystem paths and classpath resources.
 * YAML files are expected to have a top-level {@code agent:} key:
 *
 * <pre>{@code
 * agent:
 *   name: fraud-detector
 *   triggers:
 *     - topic: payments.inbound
 *   reasoning:
 *     engine: rule-based
 * }</pre>
 *
 * <p>Validation checks:
 * <ul>
 *   <li>{@code name} is required</li>
 *   <li>{@code triggers} must have at least one entry with a {@code topic}</li>
 *   <li>{@code reasoning.engine} must be one of: rule-based, llm, mcp</li>
 *   <li>If engine is {@code llm}, {@code reasoning.model} must be set</li>
 *   <li>{@code reasoning.temperature} must be between 0.0 and 2.0</li>
 *   <li>{@code reasoning.maxTokens} must be >= 1</li>
 * </ul>
 *
 * @see AgentDefinition
 */
public class AgentDefinitionLoader {

    private static final Logger log = LoggerFactory.getLogger(AgentDefinitionLoader.class);
    /**
     * Engine names are compared after lowercasing, so these entries must stay lowercase.
     */
    private static final Set<String> VALID_ENGINES = Set.of("rule-based", "llm", "mcp");

    /**
     * Loads an agent definition from a YAML file on the filesystem.
     *
     * @param path the path to the YAML file
     * @return the parsed and validated agent definition
     * @throws AgentDefinitionValidationException if the YAML is invalid
     * @throws RuntimeException if the file cannot be read
     */
    public AgentDefinition loadFromFile(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            AgentDefinitionWrapper wrapper = JsonUtil.fromYaml(is, AgentDefinitionWrapper.class);
            // If the parsed wrapper has no agent, validate rejects it as a null definition.
            validate(wrapper.agent, path.toString());
            log.info("Loaded agent definition '{}' from {}", wrapper.agent.getName(), path);
            return wrapper.agent;
        } catch (AgentDefinitionValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to load agent definition from " + path, e);
        }
    }

    /**
     * Loads an agent definition from a classpath resource.
     *
     * @param resourcePath the classpath resource path (e.g. "agent-configs/fraud-detector.yaml")
     * @return the parsed and validated agent definition
     * @throws AgentDefinitionValidationException if the YAML is invalid
     * @throws RuntimeException if the resource cannot be found
     */
    public AgentDefinition loadFromClasspath(String resourcePath) {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                // The generic catch below catches this, so callers get it wrapped in a
                // RuntimeException that names the resource.
                throw new RuntimeException("Resource not found: " + resourcePath);
            }
            AgentDefinitionWrapper wrapper = JsonUtil.fromYaml(is, AgentDefinitionWrapper.class);
            validate(wrapper.agent, resourcePath);
            log.info("Loaded agent definition '{}' from classpath: {}", wrapper.agent.getName(), resourcePath);
            return wrapper.agent;
        } catch (AgentDefinitionValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to load agent definition from classpath: " + resourcePath, e);
        }
    }

    /**
     * Validates an agent definition.
     *
     * @param def    the definition to validate
     * @param source the source path/resource for error messages
     * @throws AgentDefinitionValidationException if validation fails
     */
    public void validate(AgentDefinition def, String source) {
        List<String> errors = new ArrayList<>();

        // A null definition fails at once. Every other check below adds to errors, so all problems
        // are reported together in one exception.
        if (def == null) {
            throw new AgentDefinitionValidationException(
                    "Agent definition is null in " + source, List.of("definition is null"));
        }

        // Name validation
        if (def.getName() == null || def.getName().isBlank()) {
            errors.add("'name' is required and must not be blank");
        }

        // Triggers validation
        if (def.getTriggers() == null || def.getTriggers().isEmpty()) {
            errors.add("'triggers' must contain at least one trigger");
        } else {
            for (int i = 0; i < def.getTriggers().size(); i++) {
                AgentDefinition.TriggerConfig trigger = def.getTriggers().get(i);
                if (trigger.getTopic() == null || trigger.getTopic().isBlank()) {
                    errors.add("triggers[" + i + "].topic is required");
                }
            }
        }

        // Reasoning validation (optional section, but if present, validate contents)
        if (def.getReasoning() != null) {
            AgentDefinition.ReasoningConfig reasoning = def.getReasoning();

            // A missing engine passes, and a difference only in case, such as "LLM", is accepted.
            if (reasoning.getEngine() != null && !VALID_ENGINES.contains(reasoning.getEngine().toLowerCase())) {
                errors.add("reasoning.engine must be one of " + VALID_ENGINES
                        + ", got: " + reasoning.getEngine());
            }

            // equalsIgnoreCase matches the lowercasing above, so "LLM" also needs a model.
            if ("llm".equalsIgnoreCase(reasoning.getEngine())
                    && (reasoning.getModel() == null || reasoning.getModel().isBlank())) {
                errors.add("reasoning.model is required when engine is 'llm'");
            }

            // Both bounds are inclusive: 0.0 and 2.0 pass, 2.01 fails.
            if (reasoning.getTemperature() < 0.0 || reasoning.getTemperature() > 2.0) {
                errors.add("reasoning.temperature must be between 0.0 and 2.0, got: "
                        + reasoning.getTemperature());
            }

            if (reasoning.getMaxTokens() < 1) {
                errors.add("reasoning.maxTokens must be >= 1, got: " + reasoning.getMaxTokens());
            }
        }

        if (!errors.isEmpty()) {
            // Only a null name is replaced; a blank name is shown as it is.
            String name = def.getName() != null ? def.getName() : "<unnamed>";
            throw new AgentDefinitionValidationException(
                    "Invalid agent definition '" + name + "' from " + source + ": " + errors, errors);
        }
    }

    /**
     * Exception thrown when agent definition validation fails.
     */
    public static class AgentDefinitionValidationException extends RuntimeException {

        private final List<String> errors;

        public AgentDefinitionValidationException(String message, List<String> errors) {
            super(message);
            // The copy cannot be modified, so getErrors hands it out directly, and later changes
            // to the caller's list do not show here.
            this.errors = List.copyOf(errors);
        }

        public List<String> getErrors() {
            return errors;
        }
    }

    /**
     * Internal wrapper to unmarshal the YAML structure with {@code agent:} root key.
     */
    private static class AgentDefinitionWrapper {
        /**
         * The field must stay named agent to match the top-level YAML key.
         */
        public AgentDefinition agent;
    }
}
