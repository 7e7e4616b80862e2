package com.cydato.pulse.api.template;

import com.cydato.pulse.chat.TemplateHealthChecker;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPlugin;
import com.cydato.pulse.mcp.McpPluginFactory;
import com.cydato.pulse.mcp.McpPluginStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The template deploy wizard: describes what a pipeline template needs (LLM, MCP plugins with
 * their credential fields, IO connectors, config fields), installs and connects the plugins,
 * tests credentials, and turns a template's nodes into deployable nodes by filling in its
 * config values.
 *
 * <p>Template nodes name config values as {@code {{key}}} inside string values of their
 * {@code config}; a string that is exactly {@code {{key}}} takes the value as is (list, number,
 * boolean), otherwise the value is inserted as text.
 */
public final class TemplateWizardService {

    private static final Logger log = LoggerFactory.getLogger(TemplateWizardService.class);

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*}}");
    private static final String SKIPPED_NEEDS_CONFIG = "SKIPPED_NEEDS_CONFIG";

    /** One credential / setting a plugin asks for. */
    public record ConfigField(String key, String label, String type, boolean required,
                              String placeholder, String helpUrl) {}

    /** A plugin the template needs, with its current state. */
    public record PluginRequirement(String pluginId, String displayName, boolean installed,
                                    boolean connected, String signupUrl, String cost,
                                    List<ConfigField> configFields) {}

    /** The wizard's view of a template. */
    public record WizardState(String templateId, String name, String description, boolean llmRequired,
                              boolean llmConfigured, List<PluginRequirement> plugins,
                              List<Map<String, Object>> connectors, List<TemplateConfigField> configFields) {}

    /** LLM credentials the wizard may apply. */
    public record LlmCredentials(String provider, String apiKey, String model) {}

    /** What the user supplied on the deploy step. */
    public record DeployRequest(LlmCredentials llm, Map<String, Map<String, String>> plugins,
                                Map<String, Object> templateConfig, boolean rollbackOnFailure) {}

    /** The result of applying a template's prerequisites. */
    public record DeployResult(String templateId, boolean success, List<Map<String, Object>> steps,
                               Map<String, Object> templateConfig, boolean rolledBack) {}

    /** The result of a single plugin auto-install. {@code pending}: installed but not connected. */
    public record PluginResult(String pluginId, boolean installed, boolean connected, boolean pending,
                               String error) {}

    /** The result of a credential test. */
    public record TestResult(boolean success, String message, long latencyMs) {}

    private final PipelineTemplateRegistry registry;
    private final EmbeddedMcpServer mcpServer;
    private final McpPluginFactory pluginFactory;
    private final McpPackRegistry packRegistry;
    private final McpPluginStore pluginStore;
    private final PulseSinkMountManager sinkMountManager;
    private final PulseConfig pulseConfig;
    private volatile CredentialAutoDetector credentialDetector = new CredentialAutoDetector();
    /** Content feeds seeded per tenant, keyed by feed URL (or label when it has none). */
    private final Map<String, Map<String, McpPack.DefaultContentFeed>> contentFeeds = new ConcurrentHashMap<>();

    /**
     * @param packRegistry     optional; needed for packs and content feeds
     * @param pluginStore      optional; when set, installed plugin configs are persisted
     * @param sinkMountManager optional; needed for connector tests
     * @param pulseConfig      optional; needed to apply LLM credentials
     */
    public TemplateWizardService(PipelineTemplateRegistry registry, EmbeddedMcpServer mcpServer,
                                 McpPluginFactory pluginFactory, McpPackRegistry packRegistry,
                                 McpPluginStore pluginStore, PulseSinkMountManager sinkMountManager,
                                 PulseConfig pulseConfig) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.mcpServer = Objects.requireNonNull(mcpServer, "mcpServer");
        this.pluginFactory = Objects.requireNonNull(pluginFactory, "pluginFactory");
        this.packRegistry = packRegistry;
        this.pluginStore = pluginStore;
        this.sinkMountManager = sinkMountManager;
        this.pulseConfig = pulseConfig;
    }

    /** Replaces the env-only detector, e.g. with one that also reads the credential vault. */
    public void setCredentialDetector(CredentialAutoDetector detector) {
        this.credentialDetector = Objects.requireNonNull(detector, "detector");
    }

    // ── describe ────────────────────────────────────────────────────────

    public Optional<WizardState> describe(String templateId) {
        Map<String, Object> tpl = registry.byId(templateId);
        if (tpl == null) return Optional.empty();
        boolean llmRequired = false;
        List<PluginRequirement> plugins = new ArrayList<>();
        List<Map<String, Object>> connectors = new ArrayList<>();
        for (Map<String, Object> prereq : TemplateHealthChecker.derivePrerequisites(tpl)) {
            switch (String.valueOf(prereq.get("type"))) {
                case "llm" -> llmRequired = true;
                case "plugin" -> plugins.add(requirement(String.valueOf(prereq.get("id")),
                        str(prereq.get("label")), str(prereq.get("signupUrl")), str(prereq.get("cost"))));
                case "connector" -> connectors.add(prereq);
                default -> { }
            }
        }
        boolean llmConfigured = pulseConfig != null && !pulseConfig.isLlmMockMode();
        return Optional.of(new WizardState(templateId, str(tpl.get("name")), str(tpl.get("description")),
                llmRequired, llmConfigured, List.copyOf(plugins), List.copyOf(connectors),
                registry.configFieldsOf(templateId)));
    }

    private PluginRequirement requirement(String pluginId, String displayName, String signupUrl, String cost) {
        Optional<McpPlugin> live = mcpServer.getPlugin(pluginId);
        McpPlugin plugin = live.orElseGet(() -> create(pluginId));
        List<ConfigField> fields = new ArrayList<>();
        if (plugin != null && plugin.getConfigFields() != null) {
            for (McpPlugin.ConfigField f : plugin.getConfigFields()) {
                fields.add(new ConfigField(f.key(), f.label(), f.type(), f.required(), f.placeholder(), f.helpUrl()));
            }
        }
        return new PluginRequirement(pluginId,
                displayName.isBlank() && plugin != null ? plugin.displayName() : displayName,
                live.isPresent(), live.map(McpPlugin::isConnected).orElse(false),
                signupUrl, cost, List.copyOf(fields));
    }

    // ── plugin install ──────────────────────────────────────────────────

    public Map<String, Object> autoInstallPluginsAndSeedFeeds(String templateId, String tenantId) {
        Map<String, Object> tpl = registry.byId(templateId);
        if (tpl == null) throw new IllegalArgumentException("Unknown template: " + templateId);
        List<PluginResult> results = new ArrayList<>();
        for (Map<String, Object> prereq : TemplateHealthChecker.derivePrerequisites(tpl)) {
            if ("plugin".equals(prereq.get("type"))) {
                results.add(autoInstall(String.valueOf(prereq.get("id")), Map.of()));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("plugins", results);
        int seeded = 0, skipped = 0;
        List<String> errors = new ArrayList<>();
        Optional<String> pack = registry.mcpPackOf(templateId);
        if (pack.isPresent() && packRegistry != null) {
            Map<String, McpPack.DefaultContentFeed> feeds =
                    contentFeeds.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>());
            for (McpPack.DefaultContentFeed feed : packRegistry.defaultContentFeedsFor(pack.get())) {
                String key = feed.feedUrl() != null && !feed.feedUrl().isBlank() ? feed.feedUrl() : feed.label();
                if (key == null || key.isBlank()) {
                    errors.add("feed without url or label in pack " + pack.get());
                } else if (feeds.putIfAbsent(key, feed) == null) {
                    seeded++;
                } else {
                    skipped++;
                }
            }
        }
        out.put("contentFeedsSeeded", seeded);
        out.put("contentFeedsSkipped", skipped);
        if (!errors.isEmpty()) out.put("contentFeedsErrors", errors);
        return out;
    }

    public List<PluginResult> autoInstallPackPlugins(String packId) {
        if (packRegistry == null) throw new IllegalStateException("No MCP pack registry");
        McpPack pack = packRegistry.findById(packId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown MCP pack: " + packId));
        List<PluginResult> out = new ArrayList<>();
        for (McpPack.PackPlugin p : pack.plugins() == null ? List.<McpPack.PackPlugin>of() : pack.plugins()) {
            out.add(autoInstall(p.pluginId(), Map.of()));
        }
        return out;
    }

    /**
     * Installs {@code pluginId} unless it is already installed, with {@code supplied} config
     * completed from credentials found in the environment. Skips it when a required field stays
     * empty.
     */
    private PluginResult autoInstall(String pluginId, Map<String, String> supplied) {
        Optional<McpPlugin> live = mcpServer.getPlugin(pluginId);
        if (live.isPresent() && supplied.isEmpty()) {
            boolean connected = live.get().isConnected();
            return new PluginResult(pluginId, true, connected, !connected, null);
        }
        McpPlugin plugin = create(pluginId);
        if (plugin == null) return new PluginResult(pluginId, false, false, false, "Unknown plugin: " + pluginId);
        Map<String, String> config = new HashMap<>();
        for (CredentialAutoDetector.DetectedCredential c : credentialDetector.detectAllForPlugin(pluginId)) {
            config.put(c.fieldName(), c.value());
        }
        for (Map.Entry<String, String> e : supplied.entrySet()) {
            boolean blank = e.getValue() == null || e.getValue().isBlank();
            if (!blank || !config.containsKey(e.getKey())) config.put(e.getKey(), e.getValue());
        }
        List<McpPlugin.ConfigField> fields = plugin.getConfigFields() == null ? List.of() : plugin.getConfigFields();
        for (McpPlugin.ConfigField f : fields) {
            String v = config.get(f.key());
            if (f.required() && (v == null || v.isBlank())) {
                return new PluginResult(pluginId, false, false, false, SKIPPED_NEEDS_CONFIG);
            }
        }
        try {
            mcpServer.installPlugin(plugin, config);
            if (pluginStore != null) pluginStore.save(pluginId, config);
            boolean connected = plugin.isConnected();
            return new PluginResult(pluginId, true, connected, !connected, null);
        } catch (Exception e) {
            log.warn("Auto-install of plugin {} failed: {}", pluginId, e.getMessage());
            return new PluginResult(pluginId, false, false, false, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private McpPlugin create(String pluginId) {
        try {
            return pluginFactory.create(pluginId);
        } catch (RuntimeException e) {
            log.debug("Plugin factory cannot build {}: {}", pluginId, e.getMessage());
            return null;
        }
    }

    // ── deploy prerequisites ────────────────────────────────────────────

    /**
     * Applies the LLM credentials, installs the template's plugins with the supplied config and
     * checks the template config. Each step is reported to {@code listener} as it completes.
     *
     * @throws IllegalArgumentException for an unknown template
     */
    public DeployResult applyPrerequisites(String templateId, DeployRequest request,
                                           Consumer<Map<String, Object>> listener, String userId) {
        WizardState state = describe(templateId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown template: " + templateId));
        DeployRequest req = request == null ? new DeployRequest(null, Map.of(), Map.of(), false) : request;
        Consumer<Map<String, Object>> emit = listener == null ? e -> { } : listener;
        List<Map<String, Object>> steps = new ArrayList<>();
        List<String> installedNow = new ArrayList<>();
        boolean success = true;

        LlmCredentials llm = req.llm();
        if (llm != null && llm.provider() != null && !llm.provider().isBlank()) {
            if (pulseConfig == null) {
                success &= step(steps, emit, "llm", "llm", false, "LLM settings cannot be changed here");
            } else {
                pulseConfig.setLlmProvider(llm.provider());
                if (llm.apiKey() != null && !llm.apiKey().isBlank()) pulseConfig.setLlmApiKey(llm.apiKey());
                if (llm.model() != null && !llm.model().isBlank()) pulseConfig.setLlmModel(llm.model());
                step(steps, emit, "llm", "llm", true, "LLM provider set to " + llm.provider());
            }
        } else if (state.llmRequired() && !state.llmConfigured()) {
            success &= step(steps, emit, "llm", "llm", false, "An LLM provider is required");
        }

        Map<String, Map<String, String>> supplied = req.plugins() == null ? Map.of() : req.plugins();
        for (PluginRequirement p : state.plugins()) {
            boolean wasInstalled = p.installed();
            PluginResult r = autoInstall(p.pluginId(), supplied.getOrDefault(p.pluginId(), Map.of()));
            if (r.installed() && !wasInstalled) installedNow.add(p.pluginId());
            String msg = r.error() == null ? (r.connected() ? "connected" : "installed, not connected")
                    : SKIPPED_NEEDS_CONFIG.equals(r.error()) ? "missing required credentials" : r.error();
            success &= step(steps, emit, "plugin", p.pluginId(), r.installed() && r.connected(), msg);
        }

        Map<String, Object> config = normaliseTemplateConfig(templateId,
                req.templateConfig() == null ? Map.of() : req.templateConfig(), userId);
        List<String> missing = missingRequired(templateId, config);
        success &= step(steps, emit, "config", "templateConfig", missing.isEmpty(),
                missing.isEmpty() ? "ok" : "missing required fields: " + String.join(", ", missing));

        boolean rolledBack = false;
        if (!success && req.rollbackOnFailure()) {
            for (String pluginId : installedNow) {
                mcpServer.uninstallPlugin(pluginId);
                if (pluginStore != null) pluginStore.delete(pluginId);
            }
            rolledBack = true;
            step(steps, emit, "rollback", templateId, true, "uninstalled " + installedNow.size() + " plugin(s)");
        }
        return new DeployResult(templateId, success, List.copyOf(steps), config, rolledBack);
    }

    private static boolean step(List<Map<String, Object>> steps, Consumer<Map<String, Object>> emit,
                                String kind, String id, boolean ok, String message) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("type", "step");
        s.put("kind", kind);
        s.put("id", id);
        s.put("status", ok ? "ok" : "failed");
        s.put("message", message);
        steps.add(s);
        emit.accept(s);
        return ok;
    }

    // ── credential tests ────────────────────────────────────────────────

    public TestResult testPlugin(String pluginId, Map<String, String> config) {
        long start = System.currentTimeMillis();
        McpPlugin plugin = create(pluginId);
        if (plugin == null) return new TestResult(false, "Unknown plugin: " + pluginId, 0);
        try {
            plugin.initialize(config == null ? Map.of() : config);
            boolean ok = plugin.isConnected();
            return new TestResult(ok, ok ? "Connected" : "Plugin did not connect",
                    System.currentTimeMillis() - start);
        } catch (Exception e) {
            return new TestResult(false, e.getMessage() == null ? e.toString() : e.getMessage(),
                    System.currentTimeMillis() - start);
        } finally {
            try { plugin.shutdown(); } catch (RuntimeException ignored) { /* best effort */ }
        }
    }

    public TestResult testConnector(String connectorType, Map<String, String> config) {
        long start = System.currentTimeMillis();
        SinkConnector connector = sinkMountManager == null ? null : sinkMountManager.peekConnector(connectorType);
        if (connector == null) return new TestResult(false, "Unknown connector type: " + connectorType, 0);
        try {
            connector.initialize(new LinkedHashMap<>(config == null ? Map.of() : config));
            return new TestResult(true, "Connector initialised", System.currentTimeMillis() - start);
        } catch (Exception e) {
            return new TestResult(false, e.getMessage() == null ? e.toString() : e.getMessage(),
                    System.currentTimeMillis() - start);
        } finally {
            try { connector.close(); } catch (RuntimeException ignored) { /* best effort */ }
        }
    }

    // ── config + node substitution ──────────────────────────────────────

    /**
     * The template config with declared defaults filled in, inactive conditional fields left
     * out and values of unknown keys kept as given. Missing required values stay absent.
     */
    public Map<String, Object> normaliseTemplateConfig(String templateId, Map<String, Object> answers, String userId) {
        if (registry.byId(templateId) == null) throw new IllegalArgumentException("Unknown template: " + templateId);
        Map<String, Object> in = answers == null ? Map.of() : answers;
        Map<String, Object> out = new LinkedHashMap<>(in);
        for (TemplateConfigField f : registry.configFieldsOf(templateId)) {
            Object v = in.get(f.key());
            if (isEmpty(v) && f.defaultValue() != null) out.put(f.key(), f.defaultValue());
        }
        for (TemplateConfigField f : registry.configFieldsOf(templateId)) {
            if (f.isConditional()) {
                Object cond = out.get(f.conditional().field());
                if (!f.conditional().equalsValue().equals(cond == null ? "" : String.valueOf(cond))) {
                    out.remove(f.key());
                }
            }
        }
        return out;
    }

    private List<String> missingRequired(String templateId, Map<String, Object> config) {
        List<String> missing = new ArrayList<>();
        for (TemplateConfigField f : registry.configFieldsOf(templateId)) {
            if (!f.required()) continue;
            if (f.isConditional()) {
                Object cond = config.get(f.conditional().field());
                if (!f.conditional().equalsValue().equals(cond == null ? "" : String.valueOf(cond))) continue;
            }
            if (isEmpty(config.get(f.key()))) missing.add(f.key());
        }
        return missing;
    }

    /**
     * The template's nodes with {@code config} values filled in.
     *
     * @throws IllegalArgumentException for an unknown template or a missing required value
     */
    public List<Map<String, Object>> substituteNodes(String templateId, Map<String, Object> config) {
        Map<String, Object> values = normaliseTemplateConfig(templateId, config, null);
        List<String> missing = missingRequired(templateId, values);
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Missing required config field(s): " + String.join(", ", missing));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> node : registry.nodesOf(templateId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> copy = (Map<String, Object>) substitute(node, values);
            out.add(copy);
        }
        return out;
    }

    /**
     * As {@link #substituteNodes(String, Map)}, with every node's input / output topic scoped to
     * {@code <templateId>-<deployId>} so that two deploys of one template do not share topics.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> substituteNodes(String templateId, Map<String, Object> config, String deployId) {
        List<Map<String, Object>> nodes = substituteNodes(templateId, config);
        for (Map<String, Object> node : nodes) {
            if (node.get("config") instanceof Map<?, ?> cfg) {
                Map<String, Object> c = (Map<String, Object>) cfg;
                for (String key : List.of("inputTopic", "outputTopic")) {
                    if (c.get(key) instanceof String topic && !topic.isBlank()) {
                        c.put(key, TopicNamer.scope(templateId, deployId, topic));
                    }
                }
            }
        }
        return nodes;
    }

    private static Object substitute(Object value, Map<String, Object> values) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), substitute(e.getValue(), values));
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(substitute(o, values));
            return out;
        }
        if (value instanceof String s && s.contains("{{")) {
            Matcher whole = PLACEHOLDER.matcher(s.trim());
            if (whole.matches() && values.containsKey(whole.group(1))) return values.get(whole.group(1));
            Matcher m = PLACEHOLDER.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                Object v = values.get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : asText(v)));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        return value;
    }

    private static String asText(Object v) {
        if (v instanceof List<?> l) {
            List<String> parts = new ArrayList<>();
            for (Object o : l) parts.add(String.valueOf(o));
            return String.join(",", parts);
        }
        return String.valueOf(v);
    }

    private static boolean isEmpty(Object v) {
        return v == null || (v instanceof String s && s.isBlank()) || (v instanceof List<?> l && l.isEmpty());
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    // ── JSON views ──────────────────────────────────────────────────────

    public static Map<String, Object> toJson(WizardState s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("templateId", s.templateId());
        out.put("name", s.name());
        out.put("description", s.description());
        out.put("llmRequired", s.llmRequired());
        out.put("llmConfigured", s.llmConfigured());
        List<Map<String, Object>> plugins = new ArrayList<>();
        for (PluginRequirement p : s.plugins()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pluginId", p.pluginId());
            row.put("displayName", p.displayName());
            row.put("installed", p.installed());
            row.put("connected", p.connected());
            row.put("signupUrl", p.signupUrl());
            row.put("cost", p.cost());
            List<Map<String, Object>> fields = new ArrayList<>();
            for (ConfigField f : p.configFields()) {
                Map<String, Object> fr = new LinkedHashMap<>();
                fr.put("key", f.key());
                fr.put("label", f.label());
                fr.put("type", f.type());
                fr.put("required", f.required());
                fr.put("placeholder", f.placeholder());
                fr.put("helpUrl", f.helpUrl());
                fields.add(fr);
            }
            row.put("configFields", fields);
            plugins.add(row);
        }
        out.put("plugins", plugins);
        out.put("connectors", s.connectors());
        List<Map<String, Object>> config = new ArrayList<>();
        for (TemplateConfigField f : s.configFields()) config.add(f.toJson());
        out.put("configFields", config);
        return out;
    }

    public static Map<String, Object> toJson(DeployResult r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("templateId", r.templateId());
        out.put("success", r.success());
        out.put("steps", r.steps());
        out.put("templateConfig", r.templateConfig());
        out.put("rolledBack", r.rolledBack());
        return out;
    }

    public static Map<String, Object> toJson(TestResult r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", r.success());
        out.put("message", r.message());
        out.put("latencyMs", r.latencyMs());
        return out;
    }

}
