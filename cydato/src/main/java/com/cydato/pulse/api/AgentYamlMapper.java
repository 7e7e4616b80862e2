/*
 * Converts agent definitions between a flat map, a versioned YAML document and a PulseAgentConfig.
 * toYaml splits the map into metadata and spec sections, builds the engine config from a map or a
 * JSON string, moves instances and monthlyBudget from that config into spec, removes secrets
 * through PipelineYamlMapper, and writes the result with the shared YAML mapper. fromYaml reads
 * text with the same mapper and checks it in order: version, kind, metadata, spec, engine name,
 * then engine-specific keys. Any failed check throws an IllegalArgumentException with an
 * operator-facing message. Both methods are static, and they share only the mapper and the engine
 * set, neither of which changes after class load.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.cydato.pulse.agent.PulseAgentConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * AgentYamlMapper. Symmetric counterpart to
 * {@link PipelineYamlMapper}: serialise a {@code pulse_agents} row
 * to operator-friendly YAML and parse it back to a
 * {@link PulseAgentConfig}.
 *
 * <h3>YAML schema</h3>
 * <pre>
 * pulseVersion: 1
 * kind: agent
 * metadata:
 *   name: flow-triage
 *   description: First-line response for production-flow alerts
 * spec:
 *   engine: llm            # rule-based | llm | mcp
 *   inputTopic: dx.dexter.alerts.posted
 *   outputTopic: rivulet.alerts.requested
 *   instances: 1
 *   monthlyBudget: 5
 *   config:
 *     instructions: |
 *       You are a triage agent…
 *     provider: anthropic
 *     model: claude-opus-4-7
 *     toolAllowlist:
 *       - rivulet.publish
 *       - dexter.format.explain
 * </pre>
 *
 * <p>Secrets sitting in the config map as literal values are
 * scrubbed via {@link PipelineYamlMapper#stripSecretsDeep}.
 */
public final class AgentYamlMapper {

    /**
     * toYaml writes this value, and fromYaml accepts only this value.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Used for both writing and reading. Output has no leading document marker, leaves scalars
     * unquoted where possible, indents list dashes under their parent key, and is pretty-printed.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .enable(YAMLGenerator.Feature.INDENT_ARRAYS_WITH_INDICATOR))
            .enable(SerializationFeature.INDENT_OUTPUT);

    private AgentYamlMapper() {}

    /**
     * Serialise a {@code pulse_agents}-shaped map to operator YAML.
     * Secrets inside {@code config} are scrubbed by
     * {@link PipelineYamlMapper#stripSecretsDeep}.
     */
    public static String toYaml(Map<String, Object> agent) {
        Objects.requireNonNull(agent, "agent");
        // Name is the only required input; a missing, non-string or blank name throws before any
        // output is built.
        String name = strOrThrow(agent, "name");

        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", name);
        // An absent description renders as an empty string instead of being left out, and the
        // topics below do the same, so these keys always appear.
        metadata.put("description", agent.getOrDefault("description", ""));

        Map<String, Object> spec = new LinkedHashMap<>();
        // The input key is engineType but the YAML key is engine; a missing, non-string or blank
        // value falls back to rule-based.
        spec.put("engine", strOrDefault(agent, "engineType", "rule-based"));
        spec.put("inputTopic", agent.getOrDefault("inputTopic", ""));
        spec.put("outputTopic", agent.getOrDefault("outputTopic", ""));
        // The engine config may arrive as a map or as a JSON string.
        Object configObj = agent.get("config");
        java.util.Map<String, Object> engineConfig;
        // Copies into a new map with String.valueOf keys, so the removals below never touch the
        // caller's map.
        if (configObj instanceof Map<?, ?> m) {
            engineConfig = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) engineConfig.put(String.valueOf(e.getKey()), e.getValue());
        } else if (configObj instanceof String s && !s.isBlank()) {
            try {
                // A string config is parsed as JSON with a plain mapper; text that does not parse
                // yields an empty config instead of failing the export.
                engineConfig = new ObjectMapper().readValue(s, new TypeReference<Map<String, Object>>() { });
            } catch (Exception ignore) {
                engineConfig = new LinkedHashMap<>();
            }
        } else {
            engineConfig = new LinkedHashMap<>();
        }
        // Engine-level keys we don't pass through to the rendered
        // engine config — they get their own spec slot so the YAML
        // stays canonical.
        engineConfig.remove("name");
        engineConfig.remove("engine");
        engineConfig.remove("engineType");
        engineConfig.remove("inputTopic");
        engineConfig.remove("outputTopic");
        engineConfig.remove("description");
        // Promote instances / monthlyBudget out of engine config
        // into spec if the caller stuffed them there.
        if (engineConfig.get("instances") instanceof Number n) {
            // intValue truncates, so an instances value of 2.7 is written as 2.
            spec.put("instances", n.intValue());
            engineConfig.remove("instances");
        }
        // Only numeric values are promoted; a string such as "5" stays inside config.
        if (engineConfig.get("monthlyBudget") instanceof Number budget) {
            // Stored as a double, so a budget of 5 is written as 5.0.
            spec.put("monthlyBudget", budget.doubleValue());
            engineConfig.remove("monthlyBudget");
        }
        // Only the config left after removal and promotion is scrubbed; metadata and the other
        // spec fields are written as given.
        Object scrubbed = PipelineYamlMapper.stripSecretsDeep(engineConfig);

        spec.put("config", scrubbed);

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("pulseVersion", SCHEMA_VERSION);
        root.put("kind", "agent");
        root.put("metadata", metadata);
        root.put("spec", spec);
        try {
            // Any serialisation failure is rethrown as an unchecked RuntimeException that keeps
            // the cause.
            return YAML.writeValueAsString(root);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize agent YAML", e);
        }
    }

    /**
     * Only non-blank String values count, so a numeric name is reported as missing.
     */
    private static String strOrThrow(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof String s && !s.isBlank()) return s;
        throw new IllegalArgumentException("Agent is missing required field: " + key);
    }

    private static String strOrDefault(Map<String, Object> m, String key, String fallback) {
        Object v = m.get(key);
        // Non-string or blank values get the fallback, the same rule as strOrThrow.
        return (v instanceof String s && !s.isBlank()) ? s : fallback;
    }

    /**
     * Matching is case-sensitive, so "LLM" is rejected; toYaml does not check engine names against
     * this set.
     */
    private static final java.util.Set<String> KNOWN_ENGINES =
            java.util.Set.of("rule-based", "llm", "mcp", "stream", "streaming");

    /**
     * Parse an agent-kind YAML document into a
     * {@link PulseAgentConfig}. Validates the schema version, the
     * declared engine, and engine-specific required config keys.
     *
     * @throws IllegalArgumentException on any structural / pre-flight
     *     failure. The message is operator-actionable.
     */
    @SuppressWarnings("unchecked")
    public static PulseAgentConfig fromYaml(String yamlText) {
        if (yamlText == null || yamlText.isBlank()) {
            throw new IllegalArgumentException("YAML body is empty");
        }
        Map<String, Object> root;
        try {
            // Parser errors become IllegalArgumentException with the parser's message appended.
            root = YAML.readValue(yamlText, new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage());
        }
        // A document that parses to null, such as one holding only comments, is rejected here.
        if (root == null) throw new IllegalArgumentException("Empty YAML document");

        Object versionObj = root.get("pulseVersion");
        // The version must be a YAML number, so a quoted "1" fails; 1.9 passes because intValue
        // truncates it to 1.
        if (!(versionObj instanceof Number)) {
            throw new IllegalArgumentException("Missing or invalid 'pulseVersion' (expected integer)");
        }
        int version = ((Number) versionObj).intValue();
        if (version != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported pulseVersion=" + version
                    + " (this build understands version " + SCHEMA_VERSION
                    + "). Use a migration tool to upgrade the YAML.");
        }
        Object kindObj = root.get("kind");
        // The kind check ignores case, so "Agent" is accepted.
        if (kindObj == null || !"agent".equalsIgnoreCase(String.valueOf(kindObj))) {
            throw new IllegalArgumentException("Expected kind: agent, got: " + kindObj);
        }

        Object metadataObj = root.get("metadata");
        if (!(metadataObj instanceof Map<?, ?>)) {
            throw new IllegalArgumentException("Missing 'metadata' object");
        }
        Map<String, Object> metadata = (Map<String, Object>) metadataObj;
        String name = asString(metadata.get("name"));
        if (name == null || name.isBlank()) throw new IllegalArgumentException("metadata.name is required");
        // A missing or non-string description becomes "", matching what toYaml writes when no
        // description is given.
        String description = asString(metadata.get("description"));
        if (description == null) description = "";

        Object specObj = root.get("spec");
        if (!(specObj instanceof Map<?, ?>)) throw new IllegalArgumentException("Missing 'spec' object");
        Map<String, Object> spec = (Map<String, Object>) specObj;

        String engine = asString(spec.get("engine"));
        // A missing engine defaults to rule-based, the same fallback toYaml uses.
        if (engine == null || engine.isBlank()) engine = "rule-based";
        if (!KNOWN_ENGINES.contains(engine)) {
            throw new IllegalArgumentException(
                    "Unsupported engine '" + engine + "' (expected one of: "
                            + "rule-based, llm, mcp, stream, streaming)");
        }
        // Topics are not required and stay null when absent or not strings.
        String inputTopic = asString(spec.get("inputTopic"));
        String outputTopic = asString(spec.get("outputTopic"));

        // Non-numeric or absent values fall back to 1 instance and a budget of 0.0.
        int instances = (spec.get("instances") instanceof Number num) ? num.intValue() : 1;
        double monthlyBudget = (spec.get("monthlyBudget") instanceof Number budget)
                ? budget.doubleValue() : 0.0;

        Object configObj = spec.get("config");
        Map<String, Object> config;
        if (configObj == null) {
            config = new LinkedHashMap<>();
        } else if (configObj instanceof Map<?, ?> m) {
            config = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                config.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            // A scalar or list under spec.config is rejected; only a mapping or no value is
            // allowed.
            throw new IllegalArgumentException("spec.config must be a mapping");
        }

        // Engine-specific required-key pre-flight.
        if ("llm".equals(engine)) {
            // The first non-blank string among the three aliases wins; for example, a blank
            // instructions with a set systemPrompt passes.
            String instructions = firstString(config, "instructions",
                    "systemPrompt", "llmInstructions");
            if (instructions == null || instructions.isBlank()) {
                throw new IllegalArgumentException(
                        "LLM agents require spec.config.instructions");
            }
        } else if ("mcp".equals(engine)) {
            String url = firstString(config, "mcpServerUrl", "serverUrl", "url");
            if (url == null || !url.matches("(?i)^https?://.+")) {
                throw new IllegalArgumentException(
                        "MCP agents require spec.config.mcpServerUrl (http/https)");
            }
        }

        // Config is passed on as given, with alias keys not renamed.
        return new PulseAgentConfig(name, engine, inputTopic, outputTopic,
                description, instances, monthlyBudget, config);
    }

    private static String asString(Object value) {
        return (value instanceof String s) ? s : null;
    }

    /**
     * Checks the keys in argument order and returns null when none holds a non-blank string.
     */
    private static String firstString(Map<String, Object> m, String... keys) {
        for (String k : keys) {
            Object v = m.get(k);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }
}
