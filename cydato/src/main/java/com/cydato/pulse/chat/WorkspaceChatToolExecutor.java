package com.cydato.pulse.chat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.mcp.McpPluginStore;
import com.cydato.pulse.security.OrgContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workspace-scoped wrapper around an existing {@link ChatTooling} executor.
 *
 * <p>The wrapper enforces three rules:
 *
 * <ol>
 *   <li><b>Pin the org.</b> Delegated tool calls, plugin reads and deploys
 *       run with {@link OrgContext} set to the wrapper's {@code orgId} in a
 *       try/finally, restoring the previous value afterwards.</li>
 *   <li><b>Filter the tool list.</b> {@link #getToolNames()} only returns
 *       tools whose namespace prefix matches an installed plugin id, plus
 *       a fixed allowlist of built-in tools that don't require a plugin.</li>
 *   <li><b>Pipeline tools.</b> The wrapper exposes a synthetic
 *       {@code propose_pipeline} tool that ranks deployable templates for an
 *       intent, and a {@code deploy_pipeline} tool that hands the chosen
 *       templates to the combine-deploy client.</li>
 * </ol>
 *
 * <p>Construction is gated by {@link Objects#requireNonNull(Object, String)}
 * on every input.
 */
public final class WorkspaceChatToolExecutor implements ChatTooling {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceChatToolExecutor.class);
    /**
     * Shared by the wrapper and the nested HTTP client. A configured ObjectMapper is thread-safe
     * for writes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Built-in tools that never need a plugin install. Anything else falls
     *  through to the install-aware filter. */
    static final Set<String> SAFE_BUILTIN_TOOLS = Set.of(
            "get_system_status",
            "get_cluster_health",
            "get_agent_metrics",
            "list_streaming_agents_metrics",
            "get_self_healing_activity",
            "list_agents",
            "list_events",
            "list_pipelines",
            "list_templates",
            "check_template_status",
            "get_template_prerequisites",
            "list_domains",
            "list_schemas",
            "list_policy_rules",
            "list_rate_limits",
            "list_guardians",
            // memory + docs tools
            "remember",
            "recall",
            "user_guide_search",
            "user_guide_get_section",
            // analytics + install helpers
            "pipeline_cost_summary",
            "activate_workspace_pack",
            "get_retention_settings"
    );

    /** Synthetic tool names exposed by this wrapper itself. */
    private static final String TOOL_PROPOSE = "propose_pipeline";
    private static final String TOOL_DEPLOY  = "deploy_pipeline";

    private final String orgId;
    private final ChatTooling delegate;
    private final PipelineTemplateRegistry templateRegistry;
    private final McpPluginStore pluginStore;
    private final WorkspaceCombineDeployClient combineDeployClient;

    public WorkspaceChatToolExecutor(
            String orgId,
            ChatTooling delegate,
            PipelineTemplateRegistry templateRegistry,
            McpPluginStore pluginStore,
            WorkspaceCombineDeployClient combineDeployClient) {
        // Null and whitespace-only org ids are both rejected, so withOrgScope never pins a blank
        // org.
        this.orgId = Objects.requireNonNull(orgId, "orgId");
        if (orgId.isBlank()) {
            throw new IllegalArgumentException("orgId must not be blank");
        }
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.templateRegistry = Objects.requireNonNull(templateRegistry, "templateRegistry");
        this.pluginStore = Objects.requireNonNull(pluginStore, "pluginStore");
        this.combineDeployClient = Objects.requireNonNull(combineDeployClient, "combineDeployClient");
    }

    public String orgId() { return orgId; }

    /**
     * Plugin ids installed in this workspace. Reads go through the
     * shared {@link McpPluginStore} with the OrgContext briefly set to
     * this wrapper's orgId.
     */
    public Set<String> installedPluginIds() {
        return withOrgScope(() -> {
            LinkedHashSet<String> out = new LinkedHashSet<>();
            // The LinkedHashSet drops duplicate plugin ids and keeps store order.
            for (McpPluginStore.Entry e : pluginStore.listAll()) {
                out.add(e.pluginId());
            }
            return out;
        });
    }

    /**
     * Templates that are deployable in this workspace: every template whose
     * MCP plugin requirements are satisfied by {@link #installedPluginIds()}.
     * Templates without MCP requirements are always deployable.
     */
    public List<Map<String, Object>> deployableTemplates() {
        Set<String> installed = installedPluginIds();
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> tpl : templateRegistry.all()) {
            Set<String> required = requiredPluginIds(tpl);
            // Templates whose mcp nodes name no dotted tools also land here.
            if (required.isEmpty()) {
                out.add(tpl);
                continue;
            }
            if (installed.containsAll(required)) {
                out.add(tpl);
            }
        }
        return out;
    }

    /** Pull the MCP plugin ids a template requires. Looks at every
     *  {@code mcp}-engine node's {@code mcpTools} entries and maps each
     *  {@code <plugin>.<tool>} callable name back to its plugin id. */
    static Set<String> requiredPluginIds(Map<String, Object> template) {
        // A null template, or one without a nodes list, requires nothing and so is always
        // deployable.
        Object nodesObj = template == null ? null : template.get("nodes");
        if (!(nodesObj instanceof List<?> nodes)) {
            return Set.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Object n : nodes) {
            if (!(n instanceof Map<?, ?> node)) continue;
            Object engine = node.get("engine");
            Object toolsObj = node.get("mcpTools");
            // Tolerate both flat (engine at top level) and nested
            // (engine inside config) shapes.
            Object cfgObj = node.get("config");
            if (cfgObj instanceof Map<?, ?> cfg) {
                // Top-level engine and mcpTools win. Config is consulted only for whichever is
                // absent.
                if (engine == null) engine = cfg.get("engine");
                if (toolsObj == null) toolsObj = cfg.get("mcpTools");
            }
            // Only the exact string "mcp" counts. Other engines and non-string values add no
            // requirements.
            if (!"mcp".equals(engine)) continue;
            if (!(toolsObj instanceof List<?> tools)) continue;
            for (Object t : tools) {
                if (t instanceof String s && !s.isBlank()) {
                    int dot = s.indexOf('.');
                    // Only the text before the first dot is the plugin id, so "crm.lookup.v2" maps
                    // to "crm". Names with no dot or a leading dot add nothing.
                    if (dot > 0) out.add(s.substring(0, dot));
                }
            }
        }
        return out;
    }

    // ── ChatTooling implementation ──────────────────────────────────────

    @Override
    public List<String> getToolNames() {
        // Both synthetic tools are always listed first, whatever is installed.
        ArrayList<String> out = new ArrayList<>();
        out.add(TOOL_PROPOSE);
        out.add(TOOL_DEPLOY);
        Set<String> installed = installedPluginIds();
        for (String name : delegate.getToolNames()) {
            // Delegate tools that reuse the synthetic names are skipped, so propose_pipeline and
            // deploy_pipeline always route to this wrapper. Delegate duplicates are dropped too.
            if (out.contains(name)) continue;
            if (SAFE_BUILTIN_TOOLS.contains(name)) {
                out.add(name);
                continue;
            }
            // Uses the same first-dot rule as requiredPluginIds, so a tool is exposed exactly when
            // its plugin prefix is installed.
            int dot = name.indexOf('.');
            if (dot > 0) {
                String pluginId = name.substring(0, dot);
                if (installed.contains(pluginId)) {
                    out.add(name);
                }
            }
            // Bare-name tools that aren't on the safe list are filtered.
        }
        // Callers get an unmodifiable list.
        return List.copyOf(out);
    }

    /**
     * Synthetic entries come first. Delegate descriptions are copied only for exposed tools, and
     * exposed tools without one are omitted.
     */
    @Override
    public Map<String, String> getToolDescriptions() {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        out.put(TOOL_PROPOSE,
                "Suggest 1-3 pipeline-template combinations the user could deploy in THIS "
                + "workspace, given a free-text intent. Returns each candidate as "
                + "{templateIds, displayName, summary, requiredPlugins, missingPlugins " +
                "(always empty — we filter to deployable). Parameters: intent (string, "
                + "required — the user's use case, e.g. 'send a Slack alert when a new "
                + "lead is hot').");
        out.put(TOOL_DEPLOY,
                "Deploy one or more pipeline templates as a single combined pipeline in "
                + "the current workspace. Calls POST /api/pulse/templates/combine-deploy "
                + "under the hood. Use propose_pipeline first to get the candidate "
                + "template ids. Parameters: template_ids (array of strings, 1..5), "
                + "pipeline_name (string, required — the human-readable name for the "
                + "resulting pipeline).");
        // Pass-through descriptions for the safe builtins + installed-plugin
        // tools.
        Map<String, String> delegateDescriptions = delegate.getToolDescriptions();
        // Calls getToolNames again, which re-reads the plugin store.
        for (String name : getToolNames()) {
            if (TOOL_PROPOSE.equals(name) || TOOL_DEPLOY.equals(name)) continue;
            String d = delegateDescriptions.get(name);
            if (d != null) out.put(name, d);
        }
        return out;
    }

    /**
     * Same layout as the descriptions. The deploy schema tells the caller that template_ids holds
     * 1 to 5 items.
     */
    @Override
    public Map<String, Map<String, Object>> getToolSchemas() {
        LinkedHashMap<String, Map<String, Object>> out = new LinkedHashMap<>();
        out.put(TOOL_PROPOSE, Map.of(
                "type", "object",
                "properties", Map.of(
                        "intent", Map.of(
                                "type", "string",
                                "description", "Free-text description of what the user wants the pipeline to achieve.")),
                "required", List.of("intent")));
        out.put(TOOL_DEPLOY, Map.of(
                "type", "object",
                "properties", Map.of(
                        "template_ids", Map.of(
                                "type", "array",
                                "items", Map.of("type", "string"),
                                "minItems", 1,
                                "maxItems", 5,
                                "description", "1-5 template ids returned by propose_pipeline."),
                        "pipeline_name", Map.of(
                                "type", "string",
                                "description", "Human-readable name for the deployed pipeline.")),
                "required", List.of("template_ids", "pipeline_name")));
        Map<String, Map<String, Object>> delegateSchemas = delegate.getToolSchemas();
        for (String name : getToolNames()) {
            if (TOOL_PROPOSE.equals(name) || TOOL_DEPLOY.equals(name)) continue;
            Map<String, Object> s = delegateSchemas.get(name);
            if (s != null) out.put(name, s);
        }
        return out;
    }

    /**
     * RuntimeExceptions from any tool are logged and returned as text. Errors still propagate.
     */
    @Override
    public String execute(String toolName, Map<String, Object> args) {
        // Bad input comes back as an error string rather than an exception. Missing args are
        // treated as an empty map.
        if (toolName == null) return "Error: toolName is required";
        if (args == null) args = Map.of();
        try {
            // Synthetic names are matched first. Only other names reach the delegate filter.
            return switch (toolName) {
                case TOOL_PROPOSE -> proposePipeline(args);
                case TOOL_DEPLOY -> deployPipeline(args);
                default -> dispatchToDelegate(toolName, args);
            };
        } catch (RuntimeException e) {
            // Return a clean error string instead of propagating, so the
            // chat loop keeps running.
            log.warn("Workspace tool {} failed for org {}: {}", toolName, orgId, e.getMessage());
            return "Error executing " + toolName + ": " + e.getMessage();
        }
    }

    // ── Internals ───────────────────────────────────────────────────────

    private String dispatchToDelegate(String toolName, Map<String, Object> args) {
        // Refuse anything we didn't expose.
        Set<String> exposed = Set.copyOf(getToolNames());
        // The exposed set is recomputed on every call, so an install or uninstall takes effect on
        // the next tool call without rebuilding the wrapper.
        if (!exposed.contains(toolName)) {
            return "Error: tool '" + toolName + "' is not available in this workspace. "
                    + "Either it isn't a workspace-safe tool, or it requires a plugin "
                    + "not installed here. Ask the operator to install the plugin in "
                    + "Settings → MCP Plugins.";
        }
        // Pin org context for the delegate's plugin reads.
        Map<String, Object> finalArgs = args;
        // The delegate only runs for names that passed the filter, and always with this wrapper's
        // org pinned.
        return withOrgScope(() -> delegate.execute(toolName, finalArgs));
    }

    /** Score each deployable template vs the supplied intent by keyword
     *  overlap; return the top 3 as JSON. */
    String proposePipeline(Map<String, Object> args) {
        Object intentObj = args.get("intent");
        if (!(intentObj instanceof String intent) || intent.isBlank()) {
            return "Error: intent (string) is required";
        }
        Set<String> intentTokens = tokenize(intent);
        // Only used to explain a miss. deployableTemplates below reads the plugin store again on
        // its own.
        Set<String> installed = installedPluginIds();
        List<Map<String, Object>> deployable = deployableTemplates();

        // Score each template by "how many intent tokens appear in
        // name+description+id+tags+industry".
        ArrayList<ScoredTemplate> scored = new ArrayList<>();
        for (Map<String, Object> tpl : deployable) {
            double s = scoreTemplate(tpl, intentTokens);
            // Templates with no overlap are never proposed.
            if (s > 0.0) scored.add(new ScoredTemplate(s, tpl));
        }
        // Highest score comes first. List.sort is stable, so ties keep registry order.
        scored.sort((a, b) -> Double.compare(b.score(), a.score()));

        if (scored.isEmpty()) {
            // Distinguish "no template matches the use case" from
            // "template would match but plugins aren't installed" so the
            // operator knows what to install.
            return noMatchExplanation(intent, intentTokens, installed);
        }

        ArrayList<Map<String, Object>> candidates = new ArrayList<>();
        // At most three candidates, or fewer when fewer templates scored.
        int max = Math.min(3, scored.size());
        for (int i = 0; i < max; i++) {
            Map<String, Object> tpl = scored.get(i).tpl();
            Map<String, Object> candidate = new LinkedHashMap<>();
            // A template without an id yields "", and its display name then falls back to that id.
            String tid = String.valueOf(tpl.getOrDefault("id", ""));
            String name = String.valueOf(tpl.getOrDefault("name", tid));
            String desc = String.valueOf(tpl.getOrDefault("description", ""));
            // Each candidate holds a single template id, although the field is a list.
            candidate.put("templateIds", List.of(tid));
            candidate.put("displayName", name);
            candidate.put("summary", desc);
            candidate.put("requiredPlugins", new ArrayList<>(requiredPluginIds(tpl)));
            candidates.add(candidate);
        }
        return toJson(Map.of("candidates", candidates, "intent", intent, "workspaceId", orgId));
    }

    /** When no deployable template scores above zero for the user's
     *  intent, look for templates that DID match the intent but whose
     *  missing plugins are the explanation. Falls back to a generic
     *  "no match" message if even that's empty. */
    private String noMatchExplanation(String intent, Set<String> intentTokens, Set<String> installed) {
        ArrayList<TemplateGap> gaps = new ArrayList<>();
        for (Map<String, Object> tpl : templateRegistry.all()) {
            Set<String> required = requiredPluginIds(tpl);
            // Templates that need nothing or are fully installed are skipped. They were already in
            // the deployable pass, which scored none of them above zero.
            if (required.isEmpty() || installed.containsAll(required)) continue;
            double s = scoreTemplate(tpl, intentTokens);
            if (s <= 0.0) continue;
            // Never empty here, because containsAll failed above.
            LinkedHashSet<String> missing = new LinkedHashSet<>(required);
            missing.removeAll(installed);
            gaps.add(new TemplateGap(tpl, missing, s));
        }
        gaps.sort((a, b) -> Double.compare(b.score(), a.score()));

        LinkedHashMap<String, Object> explanation = new LinkedHashMap<>();
        explanation.put("candidates", List.of());
        explanation.put("intent", intent);
        explanation.put("workspaceId", orgId);
        // Also reached when the intent has no usable tokens, since every score is then 0.
        if (gaps.isEmpty()) {
            explanation.put("reason",
                    "No deployable template matches your intent in this workspace. "
                    + "Try rephrasing or list_templates to see what's available.");
        } else {
            ArrayList<Map<String, Object>> suggestions = new ArrayList<>();
            int max = Math.min(3, gaps.size());
            for (int i = 0; i < max; i++) {
                TemplateGap g = gaps.get(i);
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("templateId", String.valueOf(g.tpl().getOrDefault("id", "")));
                s.put("displayName", String.valueOf(g.tpl().getOrDefault("name", "")));
                s.put("missingPlugins", new ArrayList<>(g.missing()));
                Object pack = g.tpl().get("mcpPack");
                // recommendedPack is only added for a non-blank string.
                if (pack instanceof String ps && !ps.isBlank()) {
                    s.put("recommendedPack", ps);
                }
                suggestions.add(s);
            }
            explanation.put("reason",
                    "Your workspace is missing plugins required by every matching "
                    + "template. Install them in Settings → MCP Plugins, then re-ask.");
            explanation.put("suggestions", suggestions);
        }
        return toJson(explanation);
    }

    private static double scoreTemplate(Map<String, Object> tpl, Set<String> intentTokens) {
        if (intentTokens.isEmpty()) return 0.0;
        Set<String> templateTokens = new LinkedHashSet<>();
        templateTokens.addAll(tokenize(String.valueOf(tpl.getOrDefault("name", ""))));
        templateTokens.addAll(tokenize(String.valueOf(tpl.getOrDefault("description", ""))));
        templateTokens.addAll(tokenize(String.valueOf(tpl.getOrDefault("id", ""))));
        Object tags = tpl.get("tags");
        if (tags instanceof List<?> tl) {
            for (Object o : tl) {
                if (o instanceof String s) templateTokens.addAll(tokenize(s));
            }
        }
        Object industry = tpl.get("industry");
        if (industry instanceof String s) templateTokens.addAll(tokenize(s));

        int hits = 0;
        for (String t : intentTokens) {
            if (templateTokens.contains(t)) hits++;
        }
        // Score is the fraction of intent tokens found in the template. For example, "send a Slack
        // alert when a new lead is hot" tokenizes to slack, alert, new, lead, hot, so a template
        // mentioning slack and alert scores 2/5 = 0.4. Math.max only guards the division, because
        // empty token sets already returned 0.
        return hits == 0 ? 0.0 : (double) hits / Math.max(intentTokens.size(), 1);
    }

    private static Set<String> tokenize(String s) {
        if (s == null) return Set.of();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Lowercasing with Locale.ROOT keeps tokens independent of the default locale. Any run of
        // non-alphanumerics splits, so "slack-lead_alert" yields slack, lead and alert. A leading
        // separator yields an empty first part, which the length check drops.
        for (String part : s.toLowerCase(java.util.Locale.ROOT).split("[^a-z0-9]+")) {
            // Tokens under three characters never count, so an intent made only of short words or
            // stopwords yields an empty set and every template scores 0.
            if (part.length() < 3) continue; // drop short tokens
            if (part.equals("the") || part.equals("and") || part.equals("for")
                    || part.equals("with") || part.equals("from") || part.equals("when")
                    || part.equals("send") || part.equals("get") || part.equals("set")) continue;
            out.add(part);
        }
        return out;
    }

    String deployPipeline(Map<String, Object> args) {
        Object idsObj = args.get("template_ids");
        // Accepts both template_ids and templateIds. The snake_case key wins when both are
        // present.
        if (idsObj == null) idsObj = args.get("templateIds");
        if (!(idsObj instanceof List<?> raw) || raw.isEmpty()) {
            return "Error: template_ids (non-empty array) is required";
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Object o : raw) {
            // Entries are trimmed. One non-string or blank entry rejects the whole request.
            // Duplicates are kept and passed on.
            if (o instanceof String s && !s.isBlank()) ids.add(s.trim());
            else return "Error: every template_ids entry must be a non-blank string";
        }
        Object nameObj = args.get("pipeline_name");
        if (nameObj == null) nameObj = args.get("pipelineName");
        if (!(nameObj instanceof String pipelineName) || pipelineName.isBlank()) {
            return "Error: pipeline_name (string) is required";
        }
        // Check that every requested template is deployable in this
        // workspace.
        Set<String> deployableIds = new LinkedHashSet<>();
        for (Map<String, Object> tpl : deployableTemplates()) {
            // Templates without an id map to "", which can never match because blank ids were
            // rejected above.
            deployableIds.add(String.valueOf(tpl.getOrDefault("id", "")));
        }
        for (String tid : ids) {
            // The first id not in the deployable set aborts the deploy, including ids that match
            // no template at all.
            if (!deployableIds.contains(tid)) {
                return "Error: template '" + tid + "' is not deployable in this "
                        + "workspace — its MCP plugins are not installed. Install them "
                        + "in Settings → MCP Plugins first.";
            }
        }
        // Client exceptions, including the HTTP client's wrapped checked exceptions, become an
        // error string here and never reach execute's handler.
        try {
            // The name is trimmed before sending. orgId is both passed explicitly and pinned in
            // OrgContext.
            return withOrgScope(() -> combineDeployClient.deploy(orgId, ids, pipelineName.trim()));
        } catch (RuntimeException e) {
            return "Error: combine-deploy failed: " + e.getMessage();
        }
    }

    /**
     * OrgContext holds this workspace only while the body runs. Afterwards the caller's value is
     * restored, or cleared when there was none, even when the body throws, so nested calls unwind
     * correctly.
     */
    private <T> T withOrgScope(java.util.function.Supplier<T> body) {
        String previous = OrgContext.get();
        OrgContext.set(orgId);
        try {
            return body.get();
        } finally {
            // Clearing rather than setting null leaves the context exactly as found when nothing
            // was set before.
            if (previous == null) {
                OrgContext.clear();
            } else {
                OrgContext.set(previous);
            }
        }
    }

    /**
     * Falls back to toString if Jackson cannot serialize the value, so callers always get a
     * string.
     */
    private static String toJson(Object v) {
        try {
            return MAPPER.writeValueAsString(v);
        } catch (Exception e) {
            return String.valueOf(v);
        }
    }

    // ── Combine-deploy client ───────────────────────────────────────────

    /**
     * Combine-deploy client used by the deploy_pipeline tool.
     */
    public interface WorkspaceCombineDeployClient {
        /** Returns the deploy result string. A {@link RuntimeException}
         *  thrown here is caught by the deploy_pipeline tool and converted
         *  to an error return-string. */
        String deploy(String orgId, List<String> templateIds, String pipelineName);
    }

    /** HTTP combine-deploy client. POSTs the request as JSON to the
     *  configured endpoint, tagging it with the org id header and an
     *  optional bearer token. Non-2xx responses are returned as an error
     *  string. */
    public static final class HttpCombineDeployClient implements WorkspaceCombineDeployClient {
        private final java.net.URI endpoint;
        private final String bearerToken;
        private final java.net.http.HttpClient http;

        public HttpCombineDeployClient(java.net.URI endpoint, String bearerToken) {
            this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
            this.bearerToken = bearerToken;
            // Connecting is bounded at 5 seconds here. Each request adds its own 30-second
            // timeout.
            this.http = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(5))
                    .build();
        }

        @Override
        public String deploy(String orgId, List<String> templateIds, String pipelineName) {
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("templateIds", templateIds);
                body.put("pipelineName", pipelineName);
                body.put("orgId", orgId);
                String json = MAPPER.writeValueAsString(body);
                java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(endpoint)
                        .timeout(java.time.Duration.ofSeconds(30))
                        .header("Content-Type", "application/json")
                        .header("X-Pulse-Org-Id", orgId);
                // A null or blank token sends no Authorization header.
                if (bearerToken != null && !bearerToken.isBlank()) {
                    b.header("Authorization", "Bearer " + bearerToken);
                }
                var req = b.POST(java.net.http.HttpRequest.BodyPublishers.ofString(json)).build();
                var res = http.send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
                // Any 2xx body is returned unchanged. Other statuses come back as an error string,
                // not an exception.
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    return res.body();
                }
                return "Error: combine-deploy returned HTTP " + res.statusCode()
                        + ": " + res.body();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Checked exceptions such as IOException are wrapped so deployPipeline's
                // RuntimeException handler catches them.
                throw new RuntimeException("HTTP call to " + endpoint + " failed: " + e.getMessage(), e);
            }
        }
    }

    // ── System-prompt builder ───────────────────────────────────────────

    /**
     * Build the per-workspace system-prompt preamble. Lists the orgId,
     * installed plugin ids, and the deployable template ids — the
     * explicit anti-hallucination contract the LLM must respect.
     *
     * <p>Pairs with the tool-list filter: even if the LLM <em>tries</em>
     * to call an uninstalled tool, the filter rejects it; even if it tries
     * to propose a non-deployable template, the propose_pipeline tool
     * returns a concrete "missing plugins" reply.
     */
    public String buildSystemPromptPreamble() {
        // The plugin store is read again inside deployableTemplates, so each call reflects current
        // installs.
        Set<String> installed = installedPluginIds();
        List<Map<String, Object>> deployable = deployableTemplates();
        StringBuilder sb = new StringBuilder();
        sb.append("## Workspace context — STRICT ANTI-HALLUCINATION RULES\n\n");
        sb.append("You are the Pulse workspace assistant for workspace `").append(orgId).append("`.\n\n");
        sb.append("### Plugins installed in this workspace (").append(installed.size()).append(")\n");
        if (installed.isEmpty()) {
            sb.append("None. You CANNOT call any MCP tool here. If the user asks for a tool-driven\n"
                    + "action, tell them to install the relevant plugin in Settings → MCP Plugins\n"
                    + "first.\n");
        } else {
            for (String pid : installed) sb.append("- ").append(pid).append("\n");
        }
        sb.append("\n### Templates you may propose (").append(deployable.size()).append(")\n");
        sb.append("You can only propose these template ids. Do NOT invent template ids.\n");
        int shown = 0;
        for (Map<String, Object> tpl : deployable) {
            // At most 40 ids are listed. The 41st iteration appends the remainder instead, so 55
            // deployable templates give 40 lines plus "15 more". Exactly 40 adds no trailer.
            if (shown++ >= 40) {
                sb.append("- … (").append(deployable.size() - 40)
                        .append(" more — call list_templates to enumerate)\n");
                break;
            }
            String tid = String.valueOf(tpl.getOrDefault("id", ""));
            String name = String.valueOf(tpl.getOrDefault("name", tid));
            sb.append("- `").append(tid).append("` — ").append(name).append("\n");
        }
        sb.append("\n### Anti-hallucination rules\n");
        sb.append("1. NEVER claim a plugin is available unless it's in the list above.\n");
        sb.append("2. NEVER propose a template id that isn't in the list above.\n");
        sb.append("3. When the user asks for something that requires a missing plugin, say so\n"
                + "   explicitly and suggest the MCP pack that bundles it.\n");
        sb.append("4. ALWAYS call `propose_pipeline` BEFORE suggesting concrete template names —\n"
                + "   it returns the ranked candidates with their plugin requirements pre-checked.\n");
        sb.append("5. NEVER call `deploy_pipeline` without explicit operator confirmation — the\n"
                + "   UI shows a Deploy button on the proposal card; only call deploy after\n"
                + "   the operator clicks it.\n");
        return sb.toString();
    }

    // ── Convenience helpers ─────────────────────────────────────────────

    /** Returns an unmodifiable copy of the safe-builtin allowlist this
     *  wrapper composes on top of installed-plugin tools. */
    public static List<String> safeBuiltinToolsView() {
        // Set.of has no defined iteration order, so the list order is unspecified.
        return List.copyOf(SAFE_BUILTIN_TOOLS);
    }

    /** Empty, unmodifiable argument map. */
    @SuppressWarnings("unused")
    private static Map<String, Object> emptyArgs() {
        return Collections.unmodifiableMap(new LinkedHashMap<>());
    }
}
