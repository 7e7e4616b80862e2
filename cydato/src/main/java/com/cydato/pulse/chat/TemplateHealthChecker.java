/*
 * Builds one spec per template from a template registry's maps when the checker is constructed.
 * Each spec holds the display fields, the node labels and the plugin ids named before the first
 * dot in each node's config.mcpTools entries; a fixed set of stateless ids is dropped, and the
 * rest are enriched from a private plugin catalog. checkTemplate then joins a spec with live
 * state: the configured LLM provider, plugin presence and connection on an optionally injected MCP
 * server, and agent names from the agent manager. The result is a TemplateStatus whose
 * overallStatus label drives the text formatters. The static helpers work from the default
 * registry, the catalog, or a template map the caller passes in, and never read the built specs.
 */
package com.cydato.pulse.chat;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template Health Checker — verifies that each template's required
 * LLM provider, MCP plugins, and agents are properly configured before deploy.
 *
 * <p>Instead of a binary "configured / not configured", it returns a
 * {@link TemplateStatus} with per-component readiness, missing
 * items, and guided onboarding information.
 *
 * <p>All per-template <strong>data</strong> (name, category, description, plugins)
 * is derived at runtime from {@link PipelineTemplateRegistry} — no
 * per-template branches live in this class. Per-<strong>plugin</strong> metadata
 * (display names, signup URLs, required fields) lives in the private
 * {@link PluginCatalog}, which exists solely to enrich the generic
 * {@code deriveSpec} step. The catalog is pure reference data: adding a new
 * template that reuses a known plugin requires no change here; adding a new
 * plugin requires one catalog entry.
 */
public final class TemplateHealthChecker {

    /**
     * Used only for the single start-up message that reports how many template specs were built.
     */
    private static final Logger log = LoggerFactory.getLogger(TemplateHealthChecker.class);

    /**
     * Stateless / always-available plugin ids that need no API key. These are
     * filtered out of the required-plugin set derived from a template's node
     * {@code mcpTools} wiring (a node referencing only {@code text.tokenise}
     * or {@code regex.match} must not gate the template). Pure reference data
     * alongside {@link PluginCatalog}; adding a new stateless plugin means one
     * entry here.
     */
    private static final Set<String> STATELESS_PLUGIN_IDS =
            Set.of("text", "http", "web", "json", "regex", "time", "math", "string");

    // ── Plugin metadata ─────────────────────────────────────────────────────

    /**
     * Requirement for a single MCP plugin used by a template.
     *
     * @param pluginId       plugin identifier (e.g. "notion")
     * @param displayName    human-readable name
     * @param requiredConfigFields  config keys the plugin needs (API keys, tokens)
     * @param signupUrl      where the user can get these values
     * @param cost           estimated cost
     */
    public record PluginRequirement(
            String pluginId,
            String displayName,
            List<String> requiredConfigFields,
            String signupUrl,
            String cost
    ) {}

    // ── Status model ────────────────────────────────────────────────────────

    /**
     * Per-plugin readiness.
     */
    public record PluginStatus(
            String pluginId,
            String displayName,
            boolean installed,
            boolean connected,
            List<String> missingFields,
            String signupUrl,
            String cost
    ) {
        /**
         * Readiness needs all three flags at once. For statuses built by checkTemplate, connected
         * is only set inside the installed branch, and a connected plugin's missingFields is
         * emptied. So there, ready reduces to connected.
         */
        public boolean isReady() {
            return installed && connected && missingFields.isEmpty();
        }
    }

    /**
     * Full health status for a template.
     */
    public record TemplateStatus(
            String templateId,
            String templateName,
            boolean llmReady,
            String llmProvider,
            List<PluginStatus> pluginStatuses,
            int totalAgents,
            int deployedAgents,
            List<String> deployedAgentNames,
            List<String> pendingAgentNames
    ) {
        /**
         * Compact status label: "configured", "partially configured",
         * or "not configured".
         */
        public String overallStatus() {
            // An empty plugin list makes allMatch true and anyMatch false. The label then depends
            // on the LLM alone: "configured" when llmReady is true, "not configured" when it is
            // false.
            boolean allPluginsReady = pluginStatuses.stream().allMatch(PluginStatus::isReady);
            boolean anyPluginReady  = pluginStatuses.stream().anyMatch(PluginStatus::isReady);

            // Example: LLM ready with two plugins that are both ready gives "configured". LLM
            // ready with one of those two not ready falls past this line and ends as "partially
            // configured".
            if (llmReady && allPluginsReady) return "configured";
            // This branch covers only the case where nothing at all is ready. Example: LLM not
            // ready and no ready plugin gives "not configured". LLM not ready but one plugin ready
            // skips the branch and gives "partially configured".
            if (!llmReady && !anyPluginReady) {
                // If template has no plugins and LLM is ready, it's configured
                if (pluginStatuses.isEmpty() && llmReady) return "configured";
                return "not configured";
            }
            // Any mix of ready and unready parts that is neither all nor nothing ends here.
            return "partially configured";
        }

        /**
         * Compares against the exact label text from overallStatus. Renaming a label means
         * changing this method and formatOverallBadge along with it.
         */
        public boolean isFullyReady() {
            return "configured".equals(overallStatus());
        }
    }

    // ── Internal state ──────────────────────────────────────────────────────

    /**
     * Per-template data derived from the {@link PipelineTemplateRegistry}.
     * Built once at construction, then immutable — this is data, not code.
     */
    private record TemplateSpec(
            String id,
            String name,
            String category,
            String description,
            List<PluginRequirement> pluginRequirements,
            List<String> nodeLabels
    ) {}

    /**
     * Checked non-null in the constructor, because checkTemplate reads the LLM provider from it on
     * every call.
     */
    private final PulseConfig pulseConfig;
    /**
     * May be null. checkTemplate then lists every node label as pending instead of querying
     * agents.
     */
    private final PulseAgentManager agentManager;
    /**
     * Checked non-null in the constructor; buildSpecs derives every spec from this registry.
     */
    private final PipelineTemplateRegistry registry;
    /**
     * An unmodifiable view over a LinkedHashMap, keyed by non-blank template ids in the registry's
     * iteration order. Built once, so templates the registry gains later are not seen by this
     * instance.
     */
    private final Map<String, TemplateSpec> templateSpecs;

    /** Late-bound reference to the MCP server for live plugin status checks. */
    private volatile EmbeddedMcpServer mcpServer;

    // ── Constructor ─────────────────────────────────────────────────────────

    public TemplateHealthChecker(PulseConfig pulseConfig, PulseAgentManager agentManager) {
        // Delegates to the primary constructor with the process-wide default registry. Specs are
        // therefore captured from whatever that registry returns at this moment.
        this(pulseConfig, agentManager, PipelineTemplateRegistry.getDefault());
    }

    /**
     * Primary constructor — accepts a custom {@link PipelineTemplateRegistry}
     * so tests can exercise the generic derivation path with synthetic
     * templates.
     */
    public TemplateHealthChecker(PulseConfig pulseConfig,
                                  PulseAgentManager agentManager,
                                  PipelineTemplateRegistry registry) {
        // Failing here with the parameter name gives an early error, rather than a null
        // dereference on the first checkTemplate call.
        this.pulseConfig = Objects.requireNonNull(pulseConfig, "pulseConfig");
        // Not null-checked; checkTemplate has a separate path for a missing agent manager.
        this.agentManager = agentManager;
        this.registry = Objects.requireNonNull(registry, "registry");
        // The only place specs are built. Every later lookup, status check and id listing reads
        // this map.
        this.templateSpecs = buildSpecs(registry);
        // The count is the number of distinct non-blank ids. Registry entries without a usable id,
        // and later duplicates of an id, add nothing.
        log.info("TemplateHealthChecker initialised with {} templates",
                templateSpecs.size());
    }

    /**
     * Injects the MCP server reference for live plugin status queries.
     */
    public void setMcpServer(EmbeddedMcpServer mcpServer) {
        // A volatile write, so a thread calling checkTemplate afterwards sees the new server.
        // Passing null returns every plugin to "not installed" reporting.
        this.mcpServer = mcpServer;
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Check the health status of a specific template.
     *
     * @param templateId the template ID
     * @return full diagnostic status, or {@code null} if templateId is unknown
     */
    public TemplateStatus checkTemplate(String templateId) {
        // Unknown ids give null. So does a null id, since the backing LinkedHashMap accepts null
        // lookups. Callers must handle the null return.
        TemplateSpec spec = templateSpecs.get(templateId);
        if (spec == null) return null;

        // 1. Check LLM status
        String provider = pulseConfig.getLlmProvider();
        // The provider counts as ready when it is non-null, not blank, and not "echo" in any
        // letter case. For example "ECHO" and "  " are not ready. Any other non-blank name counts
        // as ready without checking credentials.
        boolean llmReady = provider != null && !provider.isBlank()
                && !"echo".equalsIgnoreCase(provider);

        // 2. Check each required plugin
        List<PluginStatus> pluginStatuses = new ArrayList<>();
        // The volatile field is read once into a local. Every plugin in this call is then checked
        // against the same server, even if setMcpServer runs concurrently.
        EmbeddedMcpServer server = this.mcpServer;

        // One PluginStatus per requirement, in the spec's order, which is the order the plugin ids
        // were first referenced in the nodes' mcpTools lists.
        for (PluginRequirement req : spec.pluginRequirements()) {
            boolean installed = false;
            boolean connected = false;
            // Starts from a mutable copy of the catalog's field list, so every required field is
            // reported missing until a connected plugin proves otherwise.
            List<String> missingFields = new ArrayList<>(req.requiredConfigFields());

            // Without an injected server, every plugin stays not installed and not connected, and
            // keeps its full missing-field list.
            if (server != null) {
                // Plugins are looked up by the same id used as the catalog key. An id the server
                // does not hold leaves the defaults above in place.
                Optional<McpPlugin> pluginOpt = server.getPlugin(req.pluginId());
                if (pluginOpt.isPresent()) {
                    McpPlugin plugin = pluginOpt.get();
                    installed = true;
                    // An installed but unconnected plugin keeps the full list of required fields
                    // as missing. This does not look at which fields, if any, are already set.
                    connected = plugin.isConnected();
                    // If connected, assume credentials are valid
                    if (connected) missingFields = List.of();
                }
            }

            // Example: a requirement whose catalog entry needs two fields, installed but not
            // connected, yields installed=true, connected=false, both fields missing, and isReady
            // false.
            pluginStatuses.add(new PluginStatus(
                    req.pluginId(), req.displayName(),
                    installed, connected, missingFields,
                    req.signupUrl(), req.cost()));
        }

        // 3. Check agent deployment status
        List<String> expectedNames = spec.nodeLabels();
        // A set removes repeated node labels. Two nodes both labelled "Classifier" with a matching
        // agent give deployedAgents 1 while totalAgents counts 2.
        Set<String> deployedNames = new LinkedHashSet<>();
        // A list, so repeated labels without a matching agent appear here once per node, in node
        // order.
        List<String> pendingNames = new ArrayList<>();

        // Agent names come from each agent map's "name" entry. A map without that key becomes "",
        // which never equals a node label, because labels are non-blank.
        if (agentManager != null) {
            // Match agents by name against expected node labels
            Set<String> existingAgentNames = agentManager.list().stream()
                    .map(a -> String.valueOf(a.getOrDefault("name", "")))
                    .collect(Collectors.toSet());

            // Matching is exact and case-sensitive. A node labelled "Summariser" stays pending if
            // the agent is named "summariser".
            for (String name : expectedNames) {
                // Exact match of an agent name against the node label
                if (existingAgentNames.contains(name)) {
                    deployedNames.add(name);
                } else {
                    pendingNames.add(name);
                }
            }
        } else {
            // With no agent manager, all node labels are pending and the deployed count is 0.
            pendingNames.addAll(expectedNames);
        }

        // A null provider is reported as "none". A blank or "echo" provider keeps its own text,
        // with llmReady false. The agent name lists are copied into immutable lists.
        return new TemplateStatus(
                spec.id(), spec.name(),
                llmReady, provider != null ? provider : "none",
                pluginStatuses,
                expectedNames.size(), deployedNames.size(),
                List.copyOf(deployedNames), List.copyOf(pendingNames));
    }

    /**
     * Check all known templates and return a list of statuses.
     */
    public List<TemplateStatus> checkAllTemplates() {
        // Iterates spec ids in registry order. checkTemplate returns null only for ids missing
        // from the map, which cannot happen for these keys, so each known template produces one
        // status.
        List<TemplateStatus> statuses = new ArrayList<>();
        for (String templateId : templateSpecs.keySet()) {
            TemplateStatus status = checkTemplate(templateId);
            if (status != null) statuses.add(status);
        }
        // The returned list is a fresh, mutable ArrayList; callers may change it without affecting
        // the checker.
        return statuses;
    }

    /**
     * Produces a human-readable diagnostic report for a template.
     */
    public String formatStatus(TemplateStatus status) {
        // Builds a Markdown-style text block: a bold header with the badge, then the LLM line, an
        // optional plugin section, and an agent summary.
        StringBuilder sb = new StringBuilder();
        sb.append("**").append(status.templateName()).append("** — ");
        // The badge is derived from overallStatus, so the header always agrees with isFullyReady.
        sb.append(formatOverallBadge(status.overallStatus())).append("\n\n");

        // LLM
        sb.append("**LLM Provider:** ");
        // Prints the provider name only when it is ready. A not-ready status always shows the
        // settings hint, even when a provider string such as "echo" is set.
        if (status.llmReady()) {
            sb.append("OK (").append(status.llmProvider()).append(")\n");
        } else {
            sb.append("Not configured — go to Settings > LLM Provider\n");
        }

        // Plugins
        if (!status.pluginStatuses().isEmpty()) {
            // The whole plugin section is omitted for templates whose nodes reference no
            // non-stateless plugin.
            sb.append("\n**Required Plugins:**\n");
            for (PluginStatus ps : status.pluginStatuses()) {
                sb.append("- ").append(ps.displayName()).append(": ");
                // Ready plugins get a single word; the two branches below describe what is still
                // needed.
                if (ps.isReady()) {
                    sb.append("Ready\n");
                } else if (ps.installed() && !ps.connected()) {
                    sb.append("Installed but missing API keys (");
                    sb.append(String.join(", ", ps.missingFields()));
                    sb.append(")\n");
                } else {
                    sb.append("Not installed — get a free key at ");
                    sb.append(ps.signupUrl()).append(" (");
                    sb.append(ps.cost()).append(")\n");
                }
            }
        }

        // Agents
        sb.append("\n**Agents:** ");
        // Example: three node labels with one matching agent named "Ingest" prints "1/3 deployed
        // (Ingest)", and the other two labels follow on the Pending line.
        sb.append(status.deployedAgents()).append("/").append(status.totalAgents()).append(" deployed");
        if (status.deployedAgents() > 0) {
            sb.append(" (").append(String.join(", ", status.deployedAgentNames())).append(")");
        }
        sb.append("\n");

        // The Pending line is skipped when every node label matched an agent, and also when the
        // template has no labelled nodes.
        if (!status.pendingAgentNames().isEmpty()) {
            sb.append("Pending: ").append(String.join(", ", status.pendingAgentNames())).append("\n");
        }

        return sb.toString();
    }

    /**
     * Compact badge text for the overall status.
     */
    public String formatCompactStatus(TemplateStatus status) {
        // Returns just the badge text, the same text formatStatus puts in its header.
        return formatOverallBadge(status.overallStatus());
    }

    /**
     * Returns detailed onboarding instructions for a not-ready template.
     */
    public String formatPrerequisites(TemplateStatus status) {
        // Produces numbered setup steps covering only the LLM and plugins. Pending agents never
        // add a step.
        StringBuilder sb = new StringBuilder();
        sb.append("**Setup Guide for ").append(status.templateName()).append("**\n\n");

        // Counts the next step number. Each emitted step post-increments it, so a value still at 1
        // after both sections means no step was written.
        int step = 1;

        // LLM first
        if (!status.llmReady()) {
            // Example: LLM not ready plus two unready plugins prints steps 1, 2 and 3, and step
            // ends at 4.
            sb.append(step++).append(". **Configure an LLM Provider**\n");
            sb.append("   Go to Settings > LLM Provider and choose one of:\n");
            sb.append("   - Anthropic (recommended, best quality, needs API key)\n");
            sb.append("   - OpenAI (good quality, needs API key)\n");
            sb.append("   - Ollama (free, local, slower)\n\n");
        }

        // Plugins
        for (PluginStatus ps : status.pluginStatuses()) {
            // Ready plugins are skipped, so numbering stays contiguous over only the plugins that
            // still need work.
            if (!ps.isReady()) {
                sb.append(step++).append(". **Get ").append(ps.displayName()).append(" API Key**\n");
                sb.append("   Sign up at: ").append(ps.signupUrl()).append("\n");
                sb.append("   Cost: ").append(ps.cost()).append("\n");
                // A plugin absent from the server is told to be installed. One that is present but
                // not ready is pointed to the place to enter its key.
                if (!ps.installed()) {
                    sb.append("   Then install the plugin in Settings > MCP Plugins\n");
                } else {
                    sb.append("   Enter your key in Settings > MCP Plugins > ");
                    sb.append(ps.displayName()).append("\n");
                }
                sb.append("\n");
            }
        }

        // Nothing was emitted above, so the LLM and every plugin are ready. This line appears even
        // if some agents are still undeployed.
        if (step == 1) {
            sb.append("All prerequisites are met. You can deploy this template now.\n");
        } else {
            sb.append("After completing these steps, come back and deploy the template.\n");
        }

        return sb.toString();
    }

    /**
     * Map an overall status to a user-facing label.
     */
    private static String formatOverallBadge(String status) {
        // The default branch catches "not configured" and also any other string, so an unexpected
        // label reads as needing setup.
        return switch (status) {
            case "configured"           -> "Ready to deploy";
            case "partially configured" -> "Partially configured (some setup needed)";
            default /* "not configured" */ -> "Not configured (setup required)";
        };
    }

    /**
     * Returns the human-readable template name for a given ID.
     * Returns the ID itself if not found.
     */
    static String resolveTemplateName(String templateId) {
        // Reads the process-wide default registry on every call, not this instance's specs. An
        // unknown, null, or nameless template returns the id itself.
        return lookupTemplateField(templateId, "name", templateId);
    }

    /**
     * Returns the template category for a given ID, as declared on the
     * template map in {@link PipelineTemplateRegistry} ({@code "category"}).
     * Falls back to {@code "Other"} when the id is unknown.
     */
    public static String resolveTemplateCategory(String templateId) {
        // Also reads the default registry directly. A missing, non-string or blank category gives
        // "Other", the same fallback deriveSpec uses.
        return lookupTemplateField(templateId, "category", "Other");
    }

    /** Returns the template description, or {@code ""} when unknown. */
    public static String resolveTemplateDescription(String templateId) {
        // A blank description also yields "", because lookupTemplateField treats blank values as
        // missing.
        return lookupTemplateField(templateId, "description", "");
    }

    /**
     * Shared lookup for the static resolvers. A null id returns the fallback before the registry
     * is consulted, and any value that is not a non-blank string falls back too. Example: a
     * category of "" returns "Other".
     */
    private static String lookupTemplateField(String templateId,
                                               String field,
                                               String fallback) {
        if (templateId == null) return fallback;
        Map<String, Object> tpl = PipelineTemplateRegistry.getDefault().byId(templateId);
        if (tpl == null) return fallback;
        Object value = tpl.get(field);
        // The pattern match covers both the type check and the blank check. A non-string value
        // such as a number returns the fallback instead of its text.
        return value instanceof String s && !s.isBlank() ? s : fallback;
    }

    /**
     * Returns all template IDs known to this health checker.
     */
    public Set<String> getKnownTemplateIds() {
        // Iteration follows registry order. The key set is wrapped again as unmodifiable, so
        // callers cannot remove templates through it.
        return Collections.unmodifiableSet(templateSpecs.keySet());
    }

    // ── Registry-driven spec derivation ─────────────────────────────────────

    /**
     * Builds the template spec map from every template known to the
     * {@link PipelineTemplateRegistry}. No per-template branching — the spec
     * for each template is derived from its declared nodes and plugin wiring.
     */
    private static Map<String, TemplateSpec> buildSpecs(PipelineTemplateRegistry registry) {
        // Insertion order is kept so checkAllTemplates and getKnownTemplateIds follow the
        // registry's own order.
        LinkedHashMap<String, TemplateSpec> specs = new LinkedHashMap<>();
        for (Map<String, Object> tpl : registry.all()) {
            // Entries whose id is missing, not a String, or blank are skipped silently, with no
            // log line.
            if (!(tpl.get("id") instanceof String id) || id.isBlank()) continue;
            // A repeated id replaces the earlier spec's value but keeps the position where that id
            // first appeared.
            specs.put(id, deriveSpec(id, tpl));
        }
        return Collections.unmodifiableMap(specs);
    }

    /**
     * The nodes cast is unchecked. The list is assumed to hold maps, and an element of another
     * type fails with a ClassCastException when the label and plugin scans read it.
     */
    @SuppressWarnings("unchecked")
    private static TemplateSpec deriveSpec(String id, Map<String, Object> tpl) {
        // The name falls back to the id when missing or blank, matching what resolveTemplateName
        // returns for the same template.
        String name = tpl.get("name") instanceof String s && !s.isBlank() ? s : id;
        String category = tpl.get("category") instanceof String c && !c.isBlank() ? c : "Other";
        // Any string description is kept as is, even a blank one. Only a missing or non-string
        // value becomes "".
        String description = tpl.get("description") instanceof String d ? d : "";

        // A template without a "nodes" list gets no labels and no plugin requirements. Its status
        // then depends only on the LLM.
        List<Map<String, Object>> nodes = tpl.get("nodes") instanceof List<?> list
                ? (List<Map<String, Object>>) list : List.of();

        List<String> nodeLabels = extractNodeLabels(nodes);
        Set<String> pluginIds = extractRequiredPluginIds(nodes);
        // Each plugin id is resolved with the whole template map, so ids missing from the catalog
        // can still pick up a name, URL and cost from that template's prerequisites block.
        List<PluginRequirement> requirements = pluginIds.stream()
                .map(pluginId -> PluginCatalog.resolve(pluginId, tpl))
                .toList();

        return new TemplateSpec(id, name, category, description, requirements, nodeLabels);
    }

    /**
     * Derives a typed prerequisite list from any template map by scanning
     * its nodes. Returns an immutable list of descriptor maps with shape
     * {@code {type, id, label, ..., required=true}}: an optional LLM entry,
     * then one entry per required plugin, then one per source/sink node.
     *
     * <p>Pure, side-effect-free: same input → same output.
     *
     * @param template non-null template map
     * @return ordered list of prereq descriptor maps
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> derivePrerequisites(Map<String, Object> template) {
        // A null template fails at once with a NullPointerException naming the parameter. Missing
        // or non-list nodes are treated as an empty list.
        Objects.requireNonNull(template, "template");
        List<Map<String, Object>> nodes = template.get("nodes") instanceof List<?> list
                ? (List<Map<String, Object>>) list : List.of();

        List<Map<String, Object>> out = new ArrayList<>();

        // 1. LLM — needed if any node's config declares the engine "llm".
        boolean needsLlm = nodes.stream().anyMatch(node -> {
            Object cfg = node.get("config");
            if (cfg instanceof Map<?, ?> m) {
                Object engine = m.get("engine");
                return engine instanceof String s && "llm".equalsIgnoreCase(s);
            }
            return false;
        });
        // The LLM entry, when present, is always first in the output, ahead of plugins and
        // connectors.
        if (needsLlm) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", "llm");
            entry.put("id", "llm");
            entry.put("label", "LLM provider");
            entry.put("description", "Anthropic, OpenAI, Google, Mistral or a local Ollama model.");
            entry.put("required", true);
            out.add(entry);
        }

        // 2. Per-plugin credentials — resolved via PluginCatalog, in the
        //    order the plugins are first referenced by the nodes.
        Set<String> pluginIds = extractRequiredPluginIds(nodes);
        for (String pluginId : pluginIds) {
            // Resolution order is catalog, then this template's prerequisites block, then the
            // prettified id. So label, signupUrl and cost are always filled.
            PluginRequirement req = PluginCatalog.resolve(pluginId, template);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", "plugin");
            entry.put("id", pluginId);
            entry.put("label", req.displayName());
            entry.put("signupUrl", req.signupUrl());
            entry.put("cost", req.cost());
            entry.put("required", true);
            out.add(entry);
        }

        // 3. IO connectors — one prereq per source/sink node. The
        //    sub-type is inferred from the node's config (engine, channel,
        //    or label keyword).
        for (Map<String, Object> node : nodes) {
            String type = node.get("type") instanceof String t ? t : "";
            if (!"source".equals(type) && !"sink".equals(type)) continue;
            // A node without a string label uses its role as the label, for example "sink". That
            // label also feeds the keyword checks for the sub-type.
            String label = node.get("label") instanceof String l ? l : type;
            // A missing or non-map config becomes an empty map. The sub-type is then inferred from
            // the label alone.
            Map<String, Object> cfg = node.get("config") instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : Map.of();
            String subType = deriveConnectorSubType(type, cfg, label);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", "connector");
            // Example: a source whose engine is "imap" gets id "source:email". Two sources of the
            // same sub-type produce the same id, and both entries are kept.
            entry.put("id", type + ":" + subType);
            entry.put("role", type);
            entry.put("subType", subType);
            entry.put("nodeLabel", label);
            // Example: a sink labelled "Ops alerts" with no channel becomes "Ops alerts (email)",
            // because the label contains "alert".
            entry.put("label", label + " (" + subType + ")");
            entry.put("required", true);
            out.add(entry);
        }

        // The outer list is immutable, but each entry map is a plain LinkedHashMap that callers
        // can still change.
        return List.copyOf(out);
    }

    /**
     * Resolves the connector sub-type for a source/sink node from its
     * config, label, and role. Returns a stable, lower-case identifier.
     */
    private static String deriveConnectorSubType(String type, Map<String, Object> cfg, String label) {
        // Locale.ROOT keeps case folding independent of the default locale, so keyword checks do
        // not change with locale rules such as the Turkish dotted and dotless i.
        String lowerLabel = label == null ? "" : label.toLowerCase(java.util.Locale.ROOT);
        // For sources, a recognised engine wins over the label. Example: engine "IMAP" lower-cases
        // to "imap" and gives "email" whatever the label says.
        if ("source".equals(type)) {
            Object engine = cfg.get("engine");
            if (engine instanceof String s) {
                String e = s.toLowerCase(java.util.Locale.ROOT);
                if ("imap".equals(e)) return "email";
                if ("mqtt".equals(e)) return "mqtt";
                if ("webhook".equals(e)) return "webhook";
                if ("manual".equals(e)) return "manual";
            }
            // Label keywords are tried in order, and the first hit wins. Example: "IoT email
            // relay" gives "email", because the email checks run before the iot check.
            if (lowerLabel.contains("email") || lowerLabel.contains("mail") || lowerLabel.contains("imap")
                    || lowerLabel.contains("inbox")) return "email";
            if (lowerLabel.contains("mqtt") || lowerLabel.contains("iot") || lowerLabel.contains("sensor")) return "mqtt";
            if (lowerLabel.contains("manual") || lowerLabel.contains("form")) return "manual";
            // A source with no recognised engine or keyword defaults to "webhook". Example: engine
            // "cron" with label "Nightly run" gives "webhook".
            return "webhook";
        }
        // sink
        Object channel = cfg.get("channel");
        // For sinks, a recognised channel value, compared without regard to case, takes precedence
        // over any label keyword.
        if (channel instanceof String s) {
            String c = s.toLowerCase(java.util.Locale.ROOT);
            if ("telegram".equals(c)) return "telegram";
            if ("email".equals(c)) return "email";
            if ("webhook".equals(c)) return "webhook";
            if ("dashboard".equals(c)) return "dashboard";
        }
        if (lowerLabel.contains("telegram")) return "telegram";
        // The order matters here too. Example: "Alert forwarder" gives "email", because "alert" is
        // checked before "forward".
        if (lowerLabel.contains("email") || lowerLabel.contains("mail") || lowerLabel.contains("alert")) return "email";
        if (lowerLabel.contains("webhook") || lowerLabel.contains("forward") || lowerLabel.contains("http")) return "webhook";
        // A sink with no recognised channel or keyword defaults to "dashboard".
        return "dashboard";
    }

    /**
     * Extracts the declared label of each node, preserving declaration
     * order. These labels are matched against agent names for
     * deployment status.
     */
    private static List<String> extractNodeLabels(List<Map<String, Object>> nodes) {
        // Nodes without a non-blank string label are skipped, so the list can be shorter than the
        // node list. Repeated labels are kept once per node.
        List<String> labels = new ArrayList<>();
        for (Map<String, Object> node : nodes) {
            if (node.get("label") instanceof String label && !label.isBlank()) {
                labels.add(label);
            }
        }
        // Returned as an immutable copy; it becomes the spec's expected agent names and the total
        // agent count.
        return List.copyOf(labels);
    }

    /**
     * Collects the distinct MCP-plugin ids a template's nodes declare in
     * their {@code config.mcpTools} wiring (the part before the first dot).
     * Stateless ids (see {@link #STATELESS_PLUGIN_IDS}) are filtered out.
     */
    private static Set<String> extractRequiredPluginIds(List<Map<String, Object>> nodes) {
        // A LinkedHashSet removes repeated ids and keeps the order in which each id first appears
        // across all nodes and their tool lists.
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> node : nodes) {
            Object configObj = node.get("config");
            if (!(configObj instanceof Map<?, ?> config)) continue;
            Object toolsObj = config.get("mcpTools");
            if (!(toolsObj instanceof List<?> tools)) continue;
            for (Object t : tools) {
                // Non-string and blank tool entries are skipped, as are nodes whose config or
                // mcpTools has the wrong type.
                if (!(t instanceof String tool) || tool.isBlank()) continue;
                // Example: "acme.search" gives "acme", and "a.b.c" gives "a". "tool" has no dot,
                // and ".x" has its dot at index 0; both are skipped, so an empty plugin id is
                // never produced.
                int dot = tool.indexOf('.');
                if (dot <= 0) continue;
                String pluginId = tool.substring(0, dot);
                // The stateless filter is case-sensitive. "regex.match" is dropped, but
                // "Regex.match" would become a required plugin "Regex".
                if (STATELESS_PLUGIN_IDS.contains(pluginId)) continue;
                ids.add(pluginId);
            }
        }
        // Returns the mutable set itself; the callers only iterate over it.
        return ids;
    }

    // ── Plugin introspection ────────────────────────────────────────────────

    /** Returns the set of plugin IDs known to the plugin catalog. */
    public static Set<String> knownPluginIds() {
        // Returns the key set of an immutable map, so callers cannot change it. It includes ids in
        // STATELESS_PLUGIN_IDS, which template-driven derivation filters out.
        return PluginCatalog.knownEntries().keySet();
    }

    /** Returns the plugin requirement (display name + signup URL + cost) for an id, or {@code null} if unknown. */
    public static PluginRequirement knownPluginRequirement(String pluginId) {
        // A known id always resolves from the catalog, before the empty template map is read. A
        // null id throws a NullPointerException, because immutable maps reject null keys.
        return PluginCatalog.knownEntries().containsKey(pluginId)
                ? PluginCatalog.resolve(pluginId, Map.of())
                : null;
    }

    // ── PluginCatalog — per-plugin reference data, NOT per-template ─────────

    /**
     * Reference metadata for MCP plugins — the display name, signup URL,
     * required config fields, and estimated cost. Adding a new template
     * that reuses one of these plugins requires no change here. Adding a
     * brand-new plugin requires one entry, never a class or method.
     */
    private static final class PluginCatalog {

        /**
         * The field order differs from PluginRequirement: display name, URL, cost, then fields.
         * resolve reorders them when it builds the public record.
         */
        private record Entry(
                String displayName,
                String signupUrl,
                String cost,
                List<String> requiredFields
        ) {}

        /**
         * The one-and-only map of known plugins used by the registry-driven
         * health checker. If a plugin isn't listed here, {@link #resolve}
         * falls back to the template's own {@code prerequisites} block and
         * then to a prettified id.
         */
        private static final Map<String, Entry> KNOWN = Map.ofEntries(
                   // Flights / Travel
                   Map.entry("amadeus",        new Entry("Amadeus Flight Search",
                           "https://developers.amadeus.com",
                           "Free (2000 req/month)",
                           List.of("apiKey", "apiSecret"))),
                   Map.entry("travelpayouts",  new Entry("Travelpayouts Cheap Flights",
                           "https://www.travelpayouts.com/developers",
                           "Free",
                           List.of("apiToken"))),
                   Map.entry("skyscanner",     new Entry("Skyscanner Flights",
                           "https://rapidapi.com",
                           "Free (500 req/month)",
                           List.of("apiKey"))),
                   Map.entry("duffel",         new Entry("Duffel Flight Booking",
                           "https://duffel.com",
                           "Free (sandbox)",
                           List.of("apiToken"))),
                   // Docs / Storage
                   Map.entry("notion",         new Entry("Notion",
                           "https://www.notion.so/my-integrations",
                           "Free",
                           List.of("integrationToken"))),
                   Map.entry("github",         new Entry("GitHub",
                           "https://github.com/settings/tokens",
                           "Free",
                           List.of("personalAccessToken"))),
                   Map.entry("gitlab",         new Entry("GitLab",
                           "https://gitlab.com/-/profile/personal_access_tokens",
                           "Free",
                           List.of("personalAccessToken"))),
                   Map.entry("gdrive",         new Entry("Google Drive",
                           "https://console.cloud.google.com",
                           "Free (OAuth)",
                           List.of("oauthClientId", "oauthClientSecret"))),
                   Map.entry("onedrive",       new Entry("Microsoft OneDrive / SharePoint",
                           "https://portal.azure.com",
                           "Free (OAuth)",
                           List.of("oauthClientId", "oauthClientSecret"))),
                   Map.entry("s3",             new Entry("AWS S3",
                           "https://aws.amazon.com/s3",
                           "Pay-as-you-go",
                           List.of("accessKeyId", "secretAccessKey", "region"))),
                   Map.entry("gcs",            new Entry("Google Cloud Storage",
                           "https://console.cloud.google.com",
                           "Pay-as-you-go",
                           List.of("serviceAccountJson"))),
                   // Communication
                   Map.entry("slack",          new Entry("Slack",
                           "https://api.slack.com/apps",
                           "Free",
                           List.of("botToken"))),
                   Map.entry("telegram",       new Entry("Telegram",
                           "https://core.telegram.org/bots",
                           "Free",
                           List.of("botToken", "chatId"))),
                   Map.entry("sendgrid",       new Entry("SendGrid",
                           "https://sendgrid.com",
                           "Free (100/day)",
                           List.of("apiKey"))),
                   Map.entry("mailgun",        new Entry("Mailgun",
                           "https://www.mailgun.com",
                           "Free (5K/3 months)",
                           List.of("apiKey", "domain"))),
                   Map.entry("twilio",         new Entry("Twilio",
                           "https://twilio.com",
                           "Pay-as-you-go",
                           List.of("accountSid", "authToken"))),
                   Map.entry("plivo",          new Entry("Plivo Voice & SMS",
                           "https://console.plivo.com/dashboard/",
                           "Pay-per-use (cheaper than Twilio at scale)",
                           List.of("auth_id", "auth_token", "from_number"))),
                   Map.entry("vonage",         new Entry("Vonage / Nexmo",
                           "https://dashboard.nexmo.com/",
                           "Pay-per-use",
                           List.of("api_key", "api_secret", "application_id", "private_key", "from_number"))),
                   Map.entry("discord",        new Entry("Discord",
                           "https://discord.com/developers/applications",
                           "Free",
                           List.of("botToken"))),
                   // LLM providers
                   Map.entry("openai",         new Entry("OpenAI (or compatible)",
                           "https://platform.openai.com/api-keys",
                           "Pay-as-you-go",
                           List.of("apiKey"))),
                   Map.entry("anthropic",      new Entry("Anthropic",
                           "https://console.anthropic.com",
                           "Pay-as-you-go",
                           List.of("apiKey"))),
                   Map.entry("ollama",         new Entry("Ollama (self-hosted)",
                           "https://ollama.ai",
                           "Free (local)",
                           List.of("baseUrl"))),
                   // Vector stores
                   Map.entry("pgvector",       new Entry("pgvector (Postgres)",
                           "https://github.com/pgvector/pgvector",
                           "Self-hosted / managed",
                           List.of("jdbcUrl", "username", "password", "dimension"))),
                   Map.entry("elasticsearch",  new Entry("Elasticsearch",
                           "https://www.elastic.co",
                           "Self-hosted / Elastic Cloud",
                           List.of("host", "apiKey"))),
                   Map.entry("opensearch",     new Entry("OpenSearch",
                           "https://opensearch.org",
                           "Self-hosted / AWS",
                           List.of("host", "username", "password"))),
                   // Payments / banking / IoT / generic adapters
                   Map.entry("stripe",         new Entry("Stripe",
                           "https://dashboard.stripe.com/apikeys",
                           "Transaction fees",
                           List.of("apiKey"))),
                   Map.entry("shopify",        new Entry("Shopify",
                           "https://partners.shopify.com",
                           "Free (private app)",
                           List.of("shopDomain", "accessToken"))),
                   Map.entry("plaid",          new Entry("Plaid",
                           "https://dashboard.plaid.com",
                           "Free (sandbox)",
                           List.of("clientId", "secret"))),
                   Map.entry("mqtt",           new Entry("MQTT Broker",
                           "https://mosquitto.org",
                           "Self-hosted / managed",
                           List.of("broker", "username", "password"))),
                   Map.entry("smtp",           new Entry("SMTP Email",
                           "https://en.wikipedia.org/wiki/Simple_Mail_Transfer_Protocol",
                           "Varies",
                           List.of("host", "port", "username", "password"))),
                   Map.entry("webhook",        new Entry("Outbound Webhook",
                           "(your endpoint)",
                           "Free",
                           List.of("url"))),
                   // Math/Scientific OCR
                   Map.entry("mathpix",        new Entry("Mathpix (Math/Scientific OCR)",
                           "https://accounts.mathpix.com/login",
                           "Free tier: 1000 calls/month; paid from $20/mo",
                           List.of("app_id", "app_key"))),
                   // Consumer LLM providers
                   Map.entry("gemini",         new Entry("Google Gemini",
                           "https://makersuite.google.com/app/apikey",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("groq",           new Entry("Groq",
                           "https://console.groq.com/keys",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("mistral",        new Entry("Mistral AI",
                           "https://console.mistral.ai/api-keys/",
                           "Pay-as-you-go",
                           List.of("apiKey"))),
                   Map.entry("perplexity",     new Entry("Perplexity",
                           "https://www.perplexity.ai/settings/api",
                           "Pay-as-you-go",
                           List.of("apiKey"))),
                   // Speech / Audio
                   Map.entry("whisper",        new Entry("Whisper (OpenAI-compatible)",
                           "https://platform.openai.com/api-keys",
                           "Pay-as-you-go (or self-host)",
                           List.of("apiKey"))),
                   Map.entry("assemblyai",     new Entry("AssemblyAI",
                           "https://www.assemblyai.com/dashboard/signup",
                           "Free tier + pay-as-you-go",
                           List.of("apiKey"))),
                   Map.entry("deepgram",       new Entry("Deepgram",
                           "https://console.deepgram.com/signup",
                           "Free tier + pay-as-you-go",
                           List.of("apiKey"))),
                   Map.entry("elevenlabs",     new Entry("ElevenLabs",
                           "https://elevenlabs.io/app/speech-synthesis",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   // Image Generation
                   Map.entry("flux-pro",       new Entry("FLUX Pro (fal.ai)",
                           "https://fal.ai/dashboard/keys",
                           "Pay per use",
                           List.of("apiKey"))),
                   Map.entry("ideogram",       new Entry("Ideogram",
                           "https://ideogram.ai/settings/api",
                           "Pay per use",
                           List.of("apiKey"))),
                   Map.entry("recraft",        new Entry("Recraft",
                           "https://www.recraft.ai/profile/api",
                           "Pay per use",
                           List.of("apiKey"))),
                   Map.entry("runway",         new Entry("Runway ML",
                           "https://dev.runwayml.com/",
                           "Pay per use",
                           List.of("apiKey"))),
                   // ── Social media ──────────────────────────────────────
                   Map.entry("twitter",        new Entry("Twitter / X",
                           "https://developer.twitter.com/en/portal/dashboard",
                           "Free tier + paid",
                           List.of("bearerToken", "userId"))),
                   Map.entry("facebook",       new Entry("Facebook",
                           "https://developers.facebook.com/apps",
                           "Free (Meta Graph API)",
                           List.of("pageAccessToken", "pageId"))),
                   Map.entry("instagram",      new Entry("Instagram",
                           "https://developers.facebook.com/apps",
                           "Free (Meta Graph API)",
                           List.of("accessToken", "igUserId"))),
                   Map.entry("linkedin",       new Entry("LinkedIn",
                           "https://www.linkedin.com/developers/apps",
                           "Free (Marketing Developer Platform)",
                           List.of("accessToken", "authorUrn"))),
                   Map.entry("tiktok",         new Entry("TikTok",
                           "https://developers.tiktok.com",
                           "Free (TikTok for Developers)",
                           List.of("accessToken"))),
                   Map.entry("whatsapp",       new Entry("WhatsApp Cloud API",
                           "https://developers.facebook.com/apps",
                           "Free tier (Meta WhatsApp Business)",
                           List.of("accessToken", "phoneNumberId"))),
                   Map.entry("twitch",         new Entry("Twitch",
                           "https://dev.twitch.tv/console/apps",
                           "Free",
                           List.of("clientId", "clientSecret"))),
                   Map.entry("youtube-handles", new Entry("YouTube Data API",
                           "https://console.cloud.google.com/apis/credentials",
                           "Free tier (10K units/day)",
                           List.of("apiKey"))),
                   // Web/Search
                   Map.entry("firecrawl",      new Entry("Firecrawl",
                           "https://www.firecrawl.dev/app/api-keys",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("serpapi",         new Entry("SerpAPI",
                           "https://serpapi.com/manage-api-key",
                           "Free tier (100 searches/month) + paid",
                           List.of("apiKey"))),
                   Map.entry("tavily",         new Entry("Tavily",
                           "https://tavily.com/#api",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("openalex",       new Entry("OpenAlex",
                           "https://openalex.org/",
                           "Free (no key required — polite pool with email)",
                           List.of())),
                   Map.entry("web-content",    new Entry("Web content fetcher",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of())),
                   // ── Enterprise cloud + data platforms ──────────────────
                   Map.entry("aws-s3",         new Entry("AWS S3",
                           "https://aws.amazon.com/s3",
                           "Pay-as-you-go",
                           List.of("accessKey", "secretKey", "region"))),
                   Map.entry("google-drive",   new Entry("Google Drive",
                           "https://console.cloud.google.com/apis/credentials",
                           "Free (OAuth quota)",
                           List.of("clientId", "clientSecret", "refreshToken"))),
                   Map.entry("google-calendar", new Entry("Google Calendar",
                           "https://console.cloud.google.com/apis/credentials",
                           "Free (OAuth quota)",
                           List.of("clientId", "clientSecret", "refreshToken"))),
                   Map.entry("google-sheets",  new Entry("Google Sheets",
                           "https://console.cloud.google.com/apis/credentials",
                           "Free (OAuth quota)",
                           List.of("clientId", "clientSecret", "refreshToken"))),
                   Map.entry("bigquery",       new Entry("Google BigQuery",
                           "https://console.cloud.google.com/bigquery",
                           "Pay-as-you-go (1 TB/month free)",
                           List.of("projectId", "serviceAccountJson"))),
                   Map.entry("firestore",      new Entry("Google Firestore",
                           "https://console.firebase.google.com/",
                           "Free tier + pay-as-you-go",
                           List.of("projectId", "serviceAccountJson"))),
                   Map.entry("supabase",       new Entry("Supabase",
                           "https://supabase.com/dashboard",
                           "Free tier + paid",
                           List.of("projectUrl", "serviceKey"))),
                   Map.entry("mongodb",        new Entry("MongoDB",
                           "https://cloud.mongodb.com",
                           "Free tier (Atlas M0) + paid",
                           List.of("connectionString"))),
                   Map.entry("redis",          new Entry("Redis",
                           "https://redis.io/",
                           "Self-hosted / managed (Redis Cloud free tier)",
                           List.of("host", "port"))),
                   Map.entry("database",       new Entry("JDBC Database",
                           "https://app/help/mcp-plugins",
                           "Self-hosted / managed",
                           List.of("jdbcUrl", "username", "password"))),
                   Map.entry("postgres-cdc",   new Entry("PostgreSQL CDC",
                           "https://app/help/mcp-plugins",
                           "Self-hosted / managed",
                           List.of("jdbcUrl", "username", "password"))),
                   Map.entry("kafka",          new Entry("Apache Kafka",
                           "https://kafka.apache.org/",
                           "Self-hosted / managed",
                           List.of("bootstrapServers"))),
                   // Vector DBs
                   Map.entry("pinecone",       new Entry("Pinecone",
                           "https://app.pinecone.io/",
                           "Free tier (1 starter pod) + paid",
                           List.of("apiKey", "indexHost"))),
                   Map.entry("qdrant",         new Entry("Qdrant",
                           "https://cloud.qdrant.io/",
                           "Free tier (1 GB cluster) + paid",
                           List.of("baseUrl"))),
                   Map.entry("weaviate",       new Entry("Weaviate",
                           "https://console.weaviate.cloud/",
                           "Self-hosted / Cloud paid",
                           List.of("baseUrl"))),
                   Map.entry("chroma",         new Entry("Chroma",
                           "https://www.trychroma.com/",
                           "Self-hosted / managed",
                           List.of("baseUrl"))),
                   // PM / Dev tools
                   Map.entry("jira",           new Entry("Atlassian Jira",
                           "https://id.atlassian.com/manage-profile/security/api-tokens",
                           "Free tier + paid",
                           List.of("baseUrl", "email", "apiToken"))),
                   Map.entry("linear",         new Entry("Linear",
                           "https://linear.app/settings/api",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("asana",          new Entry("Asana",
                           "https://app.asana.com/0/my-apps",
                           "Free tier + paid",
                           List.of("apiToken"))),
                   Map.entry("monday",         new Entry("monday.com",
                           "https://developer.monday.com/api-reference/docs/authentication",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("trello",         new Entry("Trello",
                           "https://trello.com/power-ups/admin",
                           "Free tier + paid",
                           List.of("apiKey", "apiToken"))),
                   Map.entry("plane",          new Entry("Plane",
                           "https://app.plane.so/",
                           "Free (self-hosted) / paid (cloud)",
                           List.of("workspaceSlug", "apiKey"))),
                   Map.entry("figma",          new Entry("Figma",
                           "https://www.figma.com/developers/api#access-tokens",
                           "Free tier + paid",
                           List.of("token"))),
                   // Dev / Sandbox
                   Map.entry("docker",         new Entry("Docker Engine",
                           "https://docs.docker.com/engine/api/",
                           "Self-hosted (local Docker)",
                           List.of("dockerHost"))),
                   Map.entry("daytona",        new Entry("Daytona",
                           "https://app.daytona.io/",
                           "Free (self-hosted) / paid (cloud)",
                           List.of("baseUrl"))),
                   Map.entry("e2b",            new Entry("E2B Sandboxes",
                           "https://e2b.dev/dashboard",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("vercel",         new Entry("Vercel",
                           "https://vercel.com/account/tokens",
                           "Free tier + paid",
                           List.of("token"))),
                   // Enterprise RevOps
                   Map.entry("salesforce",     new Entry("Salesforce",
                           "https://help.salesforce.com/articleView?id=remoteaccess_authenticate.htm",
                           "Paid (Developer Edition free)",
                           List.of("accessToken", "instanceUrl"))),
                   Map.entry("hubspot",        new Entry("HubSpot",
                           "https://app.hubspot.com/private-apps",
                           "Free tier + paid",
                           List.of("accessToken"))),
                   Map.entry("airtable",       new Entry("Airtable",
                           "https://airtable.com/create/tokens",
                           "Free tier + paid",
                           List.of("apiKey", "baseId"))),
                   Map.entry("mailchimp",      new Entry("Mailchimp",
                           "https://us1.admin.mailchimp.com/account/api/",
                           "Free tier + paid",
                           List.of("apiKey"))),
                   Map.entry("zendesk",        new Entry("Zendesk",
                           "https://www.zendesk.com/login/",
                           "Paid",
                           List.of("subdomain", "email", "apiToken"))),
                   Map.entry("intercom",       new Entry("Intercom",
                           "https://app.intercom.com/a/apps/_/developer-hub",
                           "Free tier + paid",
                           List.of("accessToken"))),
                   Map.entry("segment",        new Entry("Segment",
                           "https://app.segment.com/",
                           "Free tier + paid",
                           List.of("writeKey"))),
                   // ── Communications · commerce ─────────────────────────
                   Map.entry("telegram-bot",   new Entry("Telegram Bot",
                           "https://core.telegram.org/bots",
                           "Free",
                           List.of("botToken"))),
                   Map.entry("teams",          new Entry("Microsoft Teams",
                           "https://portal.azure.com",
                           "Free (OAuth — needs Microsoft 365)",
                           List.of("accessToken"))),
                   Map.entry("email-telegram-bridge", new Entry("Email → Telegram bridge",
                           "https://core.telegram.org/bots",
                           "Free",
                           List.of("botToken", "chatId"))),
                   Map.entry("paypal",         new Entry("PayPal",
                           "https://developer.paypal.com/dashboard/applications",
                           "Transaction fees",
                           List.of("clientId", "clientSecret"))),
                   // ── Trading + job-board plugins ────────────────────────
                   Map.entry("alpaca",         new Entry("Alpaca Markets",
                           "https://alpaca.markets/",
                           "Free (paper trading) / commission-free live",
                           List.of("keyId", "secretKey"))),
                   Map.entry("coingecko",      new Entry("CoinGecko",
                           "https://www.coingecko.com/en/api/pricing",
                           "Free (public tier) + paid (Pro)",
                           List.of())),
                   Map.entry("indeed",         new Entry("Indeed",
                           "https://developer.indeed.com/",
                           "Free (publisher API)",
                           List.of())),
                   Map.entry("greenhouse",     new Entry("Greenhouse Job Board",
                           "https://developers.greenhouse.io/",
                           "Free (public job-board API)",
                           List.of("companies"))),
                   Map.entry("lever",          new Entry("Lever Job Postings",
                           "https://hire.lever.co/developer/documentation",
                           "Free (public postings API)",
                           List.of("companies"))),
                   Map.entry("rss-jobs",       new Entry("RSS Job Feeds",
                           "https://app/help/mcp-plugins",
                           "Free",
                           List.of())),
                   Map.entry("job-apply-email",   new Entry("Job-apply via SMTP",
                           "https://app/help/mcp-plugins",
                           "Self-hosted SMTP / provider fees",
                           List.of("host", "port", "username", "password",
                                   "fromAddress", "fromName", "security"))),
                   Map.entry("job-apply-webhook", new Entry("Job-apply via webhook",
                           "https://app/help/mcp-plugins",
                           "Free",
                           List.of())),
                   // ── Monitoring / domains / business ────────────────────
                   Map.entry("datadog",        new Entry("Datadog",
                           "https://app.datadoghq.com/account/login/id",
                           "Paid (14-day trial)",
                           List.of("apiKey", "appKey"))),
                   Map.entry("pagerduty",      new Entry("PagerDuty",
                           "https://developer.pagerduty.com/",
                           "Free tier + paid",
                           List.of("routingKey"))),
                   Map.entry("namecheap",      new Entry("Namecheap",
                           "https://ap.www.namecheap.com/settings/tools/apiaccess/",
                           "Pay-per-domain",
                           List.of("apiUser", "apiKey", "clientIp"))),
                   Map.entry("business-formation", new Entry("Business Formation Advisor",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of())),
                   // ── Built-in adapters ─────────────────────────────────
                   Map.entry("http",           new Entry("HTTP Source / Sink",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of("baseUrl", "authType", "authValue", "apiKeyHeader"))),
                   Map.entry("webhook-source", new Entry("Inbound Webhook Source",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of("path", "topic", "authType", "secret"))),
                   Map.entry("file",           new Entry("File Source / Sink",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of("watchDir", "outputDir"))),
                   Map.entry("imap-source",    new Entry("IMAP Inbox Source",
                           "https://app/help/mcp-plugins",
                           "Self-hosted IMAP / provider fees",
                           List.of("host", "port", "username", "password",
                                   "topic", "pollIntervalSeconds"))),
                   Map.entry("scheduler",      new Entry("Scheduler (cron)",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of())),
                   // ── Built-in utilities ────────────────────────────────
                   Map.entry("text",           new Entry("Text Chunker",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of())),
                   Map.entry("human-approval", new Entry("Human Approval",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of())),
                   Map.entry("publish-analytics", new Entry("Publish Analytics",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of())),
                   Map.entry("content-sources", new Entry("Content Sources Registry",
                           "https://app/help/mcp-plugins",
                           "Free (built-in)",
                           List.of()))
            );

        /**
         * Returns every plugin entry the catalog knows about.
         */
        static Map<String, Entry> knownEntries() {
            // Returns the immutable catalog map itself. Map.ofEntries rejects duplicate keys when
            // the class initialises, so an id added twice fails at startup.
            return KNOWN;
        }

        /**
         * Resolves a plugin id to a {@link PluginRequirement}. If the id is
         * known to the catalog, returns the reference entry. Otherwise
         * looks for a matching service in the template's own
         * {@code prerequisites} block, and finally returns a best-effort
         * entry with a prettified display name.
         *
         * <p><strong>No method body here should branch on a template id.</strong>
         * Per-template data come from the template map; per-plugin metadata
         * come from {@link #KNOWN}; the final fallback derives a label from
         * the id itself. If adding a new plugin feels like it needs a
         * branch here, that's the signal to add a catalog entry instead.
         */
        static PluginRequirement resolve(String pluginId, Map<String, Object> template) {
            // A null id throws a NullPointerException here, since the immutable catalog map does
            // not accept null keys.
            Entry entry = KNOWN.get(pluginId);
            if (entry != null) {
                // The catalog's field list is passed through as is. checkTemplate copies it before
                // changing it, so the catalog itself is not modified.
                return new PluginRequirement(pluginId, entry.displayName(),
                        entry.requiredFields(), entry.signupUrl(), entry.cost());
            }

            // Look up the template's own prerequisites block for a hint.
            Entry fromPrereqs = scanPrerequisites(pluginId, template);
            // Used only for ids missing from the catalog. The hint supplies a name, URL and cost
            // but never required fields, so such plugins start with nothing missing.
            if (fromPrereqs != null) {
                return new PluginRequirement(pluginId, fromPrereqs.displayName(),
                        fromPrereqs.requiredFields(), fromPrereqs.signupUrl(),
                        fromPrereqs.cost());
            }

            // Last resort: example id "acme-crm" becomes display name "Acme-crm", with no required
            // fields and generic URL and cost text.
            return new PluginRequirement(pluginId, prettify(pluginId),
                    List.of(), "(see plugin documentation)", "Varies");
        }

        /**
         * Returns the first service in the template's {@code prerequisites}
         * whose name contains the plugin id (case-insensitive), or {@code null}.
         */
        private static Entry scanPrerequisites(String pluginId, Map<String, Object> template) {
            // The expected shape is a "prerequisites" list of maps, each with a "services" list of
            // maps carrying "name", optional "url" and optional "cost".
            Object prereqs = template.get("prerequisites");
            // A template with no prerequisites list, or one of another type, gives no hint.
            if (!(prereqs instanceof List<?> list)) return null;
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> prereq)) continue;
                Object services = prereq.get("services");
                if (!(services instanceof List<?> svcList)) continue;
                for (Object svc : svcList) {
                    if (!(svc instanceof Map<?, ?> service)) continue;
                    Object nameObj = service.get("name");
                    if (!(nameObj instanceof String name)) continue;
                    // This is a case-insensitive substring test. Example: plugin id "mail" matches
                    // a service named "Email relay", and the first match across all prerequisite
                    // items wins.
                    if (!name.toLowerCase(java.util.Locale.ROOT)
                            .contains(pluginId.toLowerCase(java.util.Locale.ROOT))) continue;
                    // A missing URL becomes "(see docs)" and a missing cost "Varies". The display
                    // name is the service name as written.
                    String url = service.get("url") instanceof String u ? u : "(see docs)";
                    String cost = service.get("cost") instanceof String c ? c : "Varies";
                    return new Entry(name, url, cost, List.of());
                }
            }
            // No matching service was found, so resolve moves on to its prettified-id fallback.
            return null;
        }

        private static String prettify(String pluginId) {
            // Guards the substring below; an empty id is returned unchanged.
            if (pluginId.isEmpty()) return pluginId;
            // Only the first character is upper-cased; hyphens and the rest of the id are left as
            // they are. Example: "web-scraper" becomes "Web-scraper".
            return pluginId.substring(0, 1).toUpperCase(java.util.Locale.ROOT)
                    + pluginId.substring(1);
        }
    }
}
