package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Round-trips a pipeline row + its agent rows to / from a compact,
 * versioned YAML document.
 *
 * <h3>Schema (version 1)</h3>
 *
 * <pre>
 * pulseVersion: 1
 * exportedAt:   &lt;ISO-8601 instant&gt;
 * kind:         Pipeline
 * metadata:
 *   name:        "Customer Self-Healing v2"
 *   description: "Handles customer-impacting alerts"
 *   tenant:      "customers"
 *   templateId:  "customer-self-healing"
 * spec:
 *   agents:
 *     - label:           "Detect"
 *       engine:          "llm"
 *       inputTopic:      "customers.events.incoming"
 *       outputTopic:     "customers.detections"
 *       description:     "Spot customer-impacting alerts"
 *       instances:       1
 *       monthlyBudget:   50.0
 *       config:
 *         systemPrompt: "..."
 *         model: "llama3.2"
 *         ollamaHost: "http://localhost:11434"
 * </pre>
 *
 * <h3>Secrets</h3>
 *
 * <p>Secrets are never written to YAML: any config key whose name matches
 * a known secret-shaped pattern is stripped on export. The list lives in
 * {@link #SECRET_KEY_SUFFIXES}; it's intentionally conservative
 * (over-strip rather than over-leak).
 */
public final class PipelineYamlMapper {

    /** Bumped when the wire shape changes incompatibly. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Config-key suffixes treated as secret-shaped. Compared
     * case-insensitively against the END of each key, ignoring
     * underscores and dashes.
     */
    static final List<String> SECRET_KEY_SUFFIXES = List.of(
            "token",
            "apikey", "apitoken", "api_key", "api_token",
            "accesstoken", "access_token",
            "secret", "secretkey", "secret_key",
            "password", "passwd", "pwd",
            "bearer", "bearertoken", "bearer_token",
            "privatekey", "private_key",
            "clientsecret", "client_secret",
            "webhooksecret", "webhook_secret");

    /**
     * The output has no leading "---" marker, uses minimal quoting, and indents list items under
     * their key.
     */
    private static final ObjectMapper YAML = new ObjectMapper(
            new YAMLFactory()
                    .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                    .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
                    .enable(YAMLGenerator.Feature.INDENT_ARRAYS_WITH_INDICATOR))
            .enable(SerializationFeature.INDENT_OUTPUT);

    private PipelineYamlMapper() {}

    // ════════════════════════════════════════════════════════════════════
    // Export
    // ════════════════════════════════════════════════════════════════════

    /**
     * Produce a YAML document for one pipeline + its agents. Secret-shaped
     * config keys are stripped on the way out.
     *
     * @param pipelineRow the pipeline row
     * @param agents      the pipeline's agent rows, in order; a source or sink row also carries
     *                    its node {@code type} and {@code subType}
     * @return a YAML string
     */
    public static String toYaml(Map<String, Object> pipelineRow,
                                List<Map<String, Object>> agents) {
        Objects.requireNonNull(pipelineRow, "pipelineRow");
        Objects.requireNonNull(agents, "agents");

        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", pipelineRow.getOrDefault("name", ""));
        metadata.put("description", pipelineRow.getOrDefault("description", ""));
        // tenant and templateId are omitted entirely when null, and import then reads them back as
        // null.
        Object tenant = pipelineRow.get("tenant");
        if (tenant != null) metadata.put("tenant", tenant);
        Object templateId = pipelineRow.get("templateId");
        if (templateId != null) metadata.put("templateId", templateId);

        List<Map<String, Object>> agentSpecs = new ArrayList<>(agents.size());
        for (Map<String, Object> a : agents) {
            agentSpecs.add(agentToSpec(a));
        }

        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("agents", agentSpecs);

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("pulseVersion", SCHEMA_VERSION);
        // The timestamp is taken at call time, so two exports of the same pipeline never produce
        // identical text.
        root.put("exportedAt", Instant.now().toString());
        root.put("kind", "Pipeline");
        root.put("metadata", metadata);
        root.put("spec", spec);

        try {
            return YAML.writeValueAsString(root);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize pipeline to YAML", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> agentToSpec(Map<String, Object> a) {
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("label", asString(a.get("name")));

        Map<String, Object> rawConfig = a.get("config") instanceof Map
                ? (Map<String, Object>) a.get("config") : Map.<String, Object>of();

        // Source and sink nodes keep their node type and connector. A source without a subType
        // runs the connector its config engine names, as deploy does; one with no connector at
        // all ran as an agent and is written as one.
        String nodeType = asString(a.get("type"));
        String subType = firstNonBlank(asString(a.get("subType")),
                "source".equalsIgnoreCase(nodeType) ? asString(rawConfig.get("engine")) : null, "");
        if (("source".equalsIgnoreCase(nodeType) || "sink".equalsIgnoreCase(nodeType)) && !subType.isBlank()) {
            spec.put("type", nodeType.toLowerCase(Locale.ROOT));
            spec.put("subType", subType);
        }

        // Hoist well-known config fields up to the typed spec slots so
        // they appear as first-class fields in YAML.
        spec.put("engine", firstNonBlank(
                asString(rawConfig.get("engine")),
                asString(a.get("engineType")),
                "rule-based"));
        spec.put("inputTopic", firstNonBlank(
                asString(rawConfig.get("inputTopic")),
                asString(a.get("inputTopic")),
                "default"));
        spec.put("outputTopic", firstNonBlank(
                asString(rawConfig.get("outputTopic")),
                asString(a.get("outputTopic")),
                asString(a.get("name")) + ".output"));
        String description = firstNonBlank(
                asString(rawConfig.get("description")),
                asString(a.get("description")),
                "");
        spec.put("description", description);
        spec.put("instances", asInt(rawConfig.get("instances"), 1));
        spec.put("monthlyBudget", asDouble(rawConfig.get("monthlyBudget"), 0.0));

        // Strip well-known typed fields + secret-shaped keys before
        // emitting the residual config map.
        Map<String, Object> sanitized = new LinkedHashMap<>();
        // Hoisted keys are dropped case-insensitively, so "Engine" or "INPUTTOPIC" cannot reappear
        // beside the typed slot. Import then echoes the typed values back into config.
        for (Map.Entry<String, Object> e : rawConfig.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            // Already hoisted to typed slots above
            if (key.equalsIgnoreCase("engine") || key.equalsIgnoreCase("inputTopic")
                    || key.equalsIgnoreCase("outputTopic")
                    || key.equalsIgnoreCase("description")
                    || key.equalsIgnoreCase("instances")
                    || key.equalsIgnoreCase("monthlyBudget")) continue;
            if (isSecretKey(key)) continue;          // stripped, not emitted
            sanitized.put(key, stripSecretsDeep(e.getValue()));
        }
        spec.put("config", sanitized);
        return spec;
    }

    /**
     * True when {@code key} matches one of the secret-shaped suffixes
     * (case-insensitive).
     */
    public static boolean isSecretKey(String key) {
        if (key == null) return false;
        // Underscores and dashes are removed from both sides before comparing. For example,
        // "OPENAI_API_KEY" becomes "openaiapikey", which ends with "apikey" and is stripped. The
        // underscore variants in the list therefore match the same keys as their plain forms.
        String lowered = key.toLowerCase(Locale.ROOT)
                .replace("_", "").replace("-", "");
        for (String suffix : SECRET_KEY_SUFFIXES) {
            String s = suffix.replace("_", "");
            if (lowered.equals(s) || lowered.endsWith(s)) return true;
        }
        return false;
    }

    /** Recursively strip secret-shaped keys from a nested structure. */
    public static Object stripSecretsDeep(Object value) {
        // This always returns new maps and lists, leaving the input untouched. Keys are
        // stringified with String.valueOf, so a null key becomes "null". Values inside lists are
        // recursed into as well.
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : raw.entrySet()) {
                String k = String.valueOf(e.getKey());
                if (isSecretKey(k)) continue;
                copy.put(k, stripSecretsDeep(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object item : list) copy.add(stripSecretsDeep(item));
            return copy;
        }
        return value;
    }

    // ════════════════════════════════════════════════════════════════════
    // Import
    // ════════════════════════════════════════════════════════════════════

    /**
     * Parsed view of a pipeline YAML document.
     */
    public record Parsed(
            String name,
            String description,
            String tenant,
            String templateId,
            List<AgentSpec> agents
    ) {}

    public record AgentSpec(
            String label,
            String engine,
            String inputTopic,
            String outputTopic,
            String description,
            int instances,
            double monthlyBudget,
            Map<String, Object> config,
            String nodeType,    // agent | source | sink
            String subType      // connector identifier, e.g. webhook, telegram, slack
    ) {
        /** Convenience ctor for the 8-arg shape (defaults nodeType=agent). */
        public AgentSpec(String label, String engine, String inputTopic,
                         String outputTopic, String description, int instances,
                         double monthlyBudget, Map<String, Object> config) {
            // 8-arg form: nodeType is "agent" and subType is empty.
            this(label, engine, inputTopic, outputTopic, description,
                    instances, monthlyBudget, config, "agent", "");
        }
    }

    /**
     * Parse a YAML document and validate its structure. Throws
     * {@link IllegalArgumentException} on any schema violation.
     */
    public static Parsed fromYaml(String yamlText) {
        if (yamlText == null || yamlText.isBlank()) {
            throw new IllegalArgumentException("YAML body is empty");
        }

        Map<String, Object> root;
        try {
            root = YAML.readValue(yamlText, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage());
        }
        if (root == null) {
            throw new IllegalArgumentException("Empty YAML document");
        }

        Object versionObj = root.get("pulseVersion");
        // The version must parse as a YAML number. A quoted "1" is a string and is rejected.
        if (!(versionObj instanceof Number versionNum)) {
            throw new IllegalArgumentException(
                    "Missing or invalid 'pulseVersion' (expected integer)");
        }
        int version = versionNum.intValue();
        if (version != SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported pulseVersion=" + version
                            + " (this build understands version " + SCHEMA_VERSION
                            + "). Use a migration tool to upgrade the YAML.");
        }

        Object kindObj = root.get("kind");
        // The match is exact and case-sensitive, so "pipeline" is rejected.
        if (!"Pipeline".equals(kindObj)) {
            throw new IllegalArgumentException(
                    "Expected kind: Pipeline, got: " + kindObj);
        }

        Object metadataObj = root.get("metadata");
        if (!(metadataObj instanceof Map<?, ?> metadataRaw)) {
            throw new IllegalArgumentException("Missing 'metadata' object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = (Map<String, Object>) metadataRaw;
        String name = asString(metadata.get("name"));
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("metadata.name is required");
        }
        String description = asString(metadata.get("description"));
        // A missing description becomes "". A missing tenant or templateId stays null.
        if (description == null) description = "";
        String tenant = asString(metadata.get("tenant"));
        String templateId = asString(metadata.get("templateId"));

        Object specObj = root.get("spec");
        if (!(specObj instanceof Map<?, ?> specRaw)) {
            throw new IllegalArgumentException("Missing 'spec' object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> spec = (Map<String, Object>) specRaw;

        Object agentsObj = spec.get("agents");
        if (!(agentsObj instanceof List<?> agentsRaw) || agentsRaw.isEmpty()) {
            throw new IllegalArgumentException("spec.agents must be a non-empty list");
        }

        List<AgentSpec> agents = new ArrayList<>(agentsRaw.size());
        Set<String> seenLabels = new HashSet<>();
        for (int i = 0; i < agentsRaw.size(); i++) {
            Object entry = agentsRaw.get(i);
            if (!(entry instanceof Map<?, ?> amRaw)) {
                throw new IllegalArgumentException(
                        "spec.agents[" + i + "] is not an object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> am = (Map<String, Object>) amRaw;
            AgentSpec parsed = parseAgent(am, i);
            // Labels are compared exactly, so "Detect" and "detect" count as distinct.
            if (!seenLabels.add(parsed.label())) {
                throw new IllegalArgumentException(
                        "Duplicate agent label '" + parsed.label()
                                + "' at spec.agents[" + i + "]");
            }
            agents.add(parsed);
        }

        return new Parsed(name, description, tenant, templateId, agents);
    }

    @SuppressWarnings("unchecked")
    private static AgentSpec parseAgent(Map<String, Object> am, int index) {
        String label = asString(am.get("label"));
        if (label == null || label.isBlank()) {
            throw new IllegalArgumentException(
                    "spec.agents[" + index + "].label is required");
        }

        // Resolve the canonical node type: "agent" | "source" | "sink",
        // defaulting to "agent".
        String rawNodeType = asString(am.get("type"));
        // The type is lowercased but not trimmed, so " source" fails the check below.
        String nodeType = rawNodeType == null || rawNodeType.isBlank()
                ? "agent" : rawNodeType.toLowerCase(Locale.ROOT);
        if (!nodeType.equals("agent") && !nodeType.equals("source") && !nodeType.equals("sink")) {
            throw new IllegalArgumentException(
                    "spec.agents[" + index + "].type '" + nodeType
                            + "' is not a recognized node type (agent | source | sink)");
        }

        // subType is required for source/sink (the connector identifier).
        // Agents may leave it blank.
        String rawSubType = asString(am.get("subType"));
        String subType = rawSubType == null ? "" : rawSubType.trim();
        if ((nodeType.equals("sink") || nodeType.equals("source")) && subType.isEmpty()) {
            throw new IllegalArgumentException(
                    "spec.agents[" + index + "].subType is required when type is '"
                            + nodeType + "' (connector identifier, e.g. telegram, slack, webhook)");
        }

        // Engine validation only applies to agents. Source/sink nodes
        // accept any engine value and default it when absent.
        String engine = asString(am.get("engine"));
        if (nodeType.equals("agent")) {
            if (engine == null || engine.isBlank()) engine = "rule-based";
            // Engine names are case-sensitive for agents. Source and sink nodes skip this check.
            if (!engine.equals("rule-based")
                    && !engine.equals("llm")
                    && !engine.equals("mcp")
                    && !engine.equals("imap")
                    && !engine.equals("webhook")
                    && !engine.equals("stream")
                    && !engine.equals("streaming")) {
                throw new IllegalArgumentException(
                        "spec.agents[" + index + "].engine '" + engine
                                + "' is not a recognized engine"
                                + " (rule-based | llm | mcp | imap | webhook | stream | streaming)");
            }
        } else {
            // Source/sink: keep the field if present, but never require it.
            if (engine == null || engine.isBlank()) engine = "rule-based";
        }

        String inputTopic = asString(am.get("inputTopic"));
        if (inputTopic == null || inputTopic.isBlank()) inputTopic = "default";
        String outputTopic = asString(am.get("outputTopic"));
        if (outputTopic == null || outputTopic.isBlank()) {
            outputTopic = label + ".output";
        }
        String description = asString(am.get("description"));
        if (description == null) description = "";
        // A non-numeric value falls back to 1 before the range check, and 2.7 truncates to 2. Zero
        // and negative values are rejected.
        int instances = asInt(am.get("instances"), 1);
        if (instances < 1) {
            throw new IllegalArgumentException(
                    "spec.agents[" + index + "].instances must be >= 1");
        }
        // An unparseable budget becomes 0.0, and only negative values are rejected.
        double monthlyBudget = asDouble(am.get("monthlyBudget"), 0.0);
        if (monthlyBudget < 0) {
            throw new IllegalArgumentException(
                    "spec.agents[" + index + "].monthlyBudget must be >= 0");
        }

        Object configObj = am.get("config");
        Map<String, Object> config;
        if (configObj == null) {
            config = new LinkedHashMap<>();
        } else if (configObj instanceof Map<?, ?> cm) {
            // The map is copied so that the putIfAbsent calls below do not write into the parsed
            // document's map.
            config = new LinkedHashMap<>((Map<String, Object>) cm);
        } else {
            throw new IllegalArgumentException(
                    "spec.agents[" + index + "].config must be a map");
        }
        // Echo the canonical engine + topics into config unless the
        // config already carries its own values.
        config.putIfAbsent("engine", engine);
        config.putIfAbsent("inputTopic", inputTopic);
        config.putIfAbsent("outputTopic", outputTopic);

        return new AgentSpec(label, engine, inputTopic, outputTopic,
                description, instances, monthlyBudget, config,
                nodeType, subType);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private static String asString(Object v) {
        // Unlike the mounter's helper, this returns null for null, which is why callers test for
        // null as well as blank.
        if (v == null) return null;
        return v.toString();
    }

    private static String firstNonBlank(String... candidates) {
        for (String c : candidates) if (c != null && !c.isBlank()) return c;
        // When every candidate is blank, the last one is returned as is, so a blank final default
        // such as "" comes back unchanged.
        return candidates.length == 0 ? "" : candidates[candidates.length - 1];
    }

    private static int asInt(Object v, int def) {
        if (v == null) return def;
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(v.toString().trim()); }
        catch (NumberFormatException e) { return def; }
    }

    private static double asDouble(Object v, double def) {
        if (v == null) return def;
        if (v instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(v.toString().trim()); }
        catch (NumberFormatException e) { return def; }
    }
}
