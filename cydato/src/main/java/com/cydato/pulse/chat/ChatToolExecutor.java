/*
 * Turns tool calls from a chat LLM into actions on the platform's validation config, business
 * domains, agents, pipelines, templates, journeys, cost data, event debugger and MCP tools, and
 * hands back a text or JSON string for the model to relay. getToolNames, getToolDescriptions and
 * getToolSchemas describe a fixed built-in set plus whatever the embedded MCP server registers,
 * and execute dispatches by name, sending unknown names to the MCP servers. Collaborators beyond
 * the constructor arrive through setters into volatile fields; handlers read each one into a local
 * or null-check it and reply that the feature is not available when it is missing. Pipelines are
 * built in two steps: create_pipeline only stores a proposal in the ChatProposalStore, and
 * apply_pipeline_proposal takes it out again, deploys and starts the agents, and inserts a
 * pulse_pipelines row through the DataSource. Deleting runs the reverse path, with lifecycle
 * transitions and webhook unmounting around agent removal.
 */
package com.cydato.pulse.chat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.PipelineWebhookSourceMounter;
import com.cydato.pulse.api.journey.Journey;
import com.cydato.pulse.api.journey.JourneyRegistry;
import com.cydato.pulse.api.journey.JourneyRun;
import com.cydato.pulse.api.journey.JourneyService;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.TemplateWizardService;
import com.cydato.pulse.cluster.ClusterTopologyAggregator;
import com.cydato.pulse.cost.CostEventStore;
import com.cydato.pulse.cost.CostForecaster;
import com.cydato.pulse.debug.EventTrajectoryStore;
import com.cydato.pulse.debug.NodeHop;
import com.cydato.pulse.debug.ReplayEngine;
import com.cydato.pulse.debug.Trajectory;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.health.PlatformSentinelProvider;
import com.cydato.pulse.maintenance.DataMaintenanceService;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.mcp.SidecarMcpClient;
import com.cydato.pulse.metrics.StreamingMetricsCollector;
import com.cydato.pulse.pipeline.PipelineLifecycleManager;
import com.cydato.pulse.pvcs.DomainDefinition;
import com.cydato.pulse.pvcs.DomainRegistry;
import com.cydato.pulse.pvcs.GuardianConsensus;
import com.cydato.pulse.pvcs.GuardianRulesStore;
import com.cydato.pulse.pvcs.PulseConfigStore;
import com.cydato.pulse.pvcs.PvscConfig;
import com.cydato.pulse.pvcs.PvscRole;
import com.cydato.pulse.pvcs.PvscRuntime;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.userguide.UserGuideStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public entry point returns a String; handler exceptions never leave execute, which turns
 * them into a readable error reply for the model instead of failing the tool call.
 */
public final class ChatToolExecutor implements ChatTooling {

    private static final Logger log = LoggerFactory.getLogger(ChatToolExecutor.class);

    /**
     * One Jackson mapper shared by agent parsing, graph JSON, cost input and user-guide replies.
     * ObjectMapper may be shared across threads once configured, and this instance is never
     * reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Constructor-wired collaborators. pvscConfig and domainRegistry are dereferenced by the
     * config, status and domain handlers without null checks, so every constructor still needs
     * them; the other constructor fields may be null and their handlers reply that the feature is
     * not available.
     */
    private final PvscConfig pvscConfig;
    private final DomainRegistry domainRegistry;
    private final GuardianRulesStore guardianRulesStore;
    private final PulseConfigStore pulseConfigStore;
    private final PulseAgentManager agentManager;
    private final PulseEventBus eventBus;
    private final PvscRuntime pvscRuntime;
    /**
     * Volatile because setPipelineConnection and setPipelineDataSource can replace it after
     * construction while tool calls run; every pipeline handler checks it for null before opening
     * a connection.
     */
    private volatile javax.sql.DataSource dataSource;
    /**
     * Read into a local by getToolNames, getToolDescriptions, getToolSchemas and executeMcpTool,
     * so one call sees one server even if setMcpServer runs at the same time.
     */
    private volatile EmbeddedMcpServer mcpServer;
    /** Org-scoped MCP-tool runtime. When present and the caller has an org, MCP tool
     * executions route through it; otherwise the shared EmbeddedMcpServer is used. */
    private volatile OrgScopedMcpRuntime orgScopedMcpRuntime;
    /**
     * Second source in executeMcpTool, consulted only when the embedded server is absent or does
     * not have the requested tool.
     */
    private volatile SidecarMcpClient sidecarMcpClient;
    /**
     * Used by deploy_template only when the call carries a non-empty templateConfig map; such a
     * call is refused when this is null, while calls without a config never touch it.
     */
    private volatile TemplateWizardService templateWizardService;
    /**
     * Required by start_journey, get_journey_run and advance_journey; list_journeys reads the
     * static JourneyRegistry and works without it.
     */
    private volatile JourneyService journeyService;
    /**
     * Backs remember, recall and forget, which all act on the fixed user id "default" rather than
     * the caller.
     */
    private volatile PulseConversationEngine conversationEngine;  // Set after construction
    /**
     * Serves get_retention_settings and run_maintenance, whose replies are returned verbatim from
     * this service.
     */
    private volatile DataMaintenanceService maintenanceService;
    /**
     * Gate for every template tool; deploy_template additionally needs the agent manager and the
     * DataSource before it does anything.
     */
    private volatile TemplateHealthChecker templateHealthChecker;

    /**
     * Pending pipeline proposals returned to the LLM as drafts. The agent must explicitly
     * call {@code apply_pipeline_proposal(id)} on the operator's go-ahead before this
     * executor will persist or start the agents.
     */
    private volatile ChatProposalStore chatProposalStore = new ChatProposalStore();

    /** Intent-driven pipeline composition. When wired, {@code create_pipeline} called
     * with an {@code intent} arg delegates to this service instead of asking the chat
     * LLM to write the node JSON itself. {@code null} → the intent path replies that
     * it is not available. */
    private volatile com.cydato.pulse.api.StudioIntentService studioIntentService;

    /** Workspace-pack store. When wired, the chat tool {@code activate_workspace_pack}
     * can mark packs as activated for the chat caller's default workspace.
     * {@code null} → the tool replies that activation is not available. */
    private volatile com.cydato.pulse.workspace.WorkspacePackStore workspacePackStore;

    /** User id used for chat-initiated pack activations and lifecycle actions. */
    static final String CHAT_DEFAULT_USER_ID = "default";

    /** Static-doc retrieval. {@code null} → user_guide_search /
     * user_guide_get_section reply that the guide is not available. */
    private volatile UserGuideStore userGuideStore;

    /** Cluster topology aggregator. When wired, the `get_cluster_health` chat tool
     * answers from live data; {@code null} → the tool replies that cluster health
     * is unavailable. */
    private volatile ClusterTopologyAggregator clusterTopologyAggregator;

    /** When wired, the `get_agent_metrics` / `list_streaming_agents_metrics`
     * chat tools query the collector and surface a digest the LLM can format. */
    private volatile StreamingMetricsCollector streamingMetricsCollector;

    /** When wired, the chat tool {@code get_self_healing_activity}
     * surfaces the engine's PlatformSentinel state (latest report + diagnosis
     * + predictions + recent history). */
    private volatile PlatformSentinelProvider platformSentinelProvider;

    /**
     * Until this is called, get_self_healing_activity replies that the provider is not wired
     * instead of reading sentinel state.
     */
    public void setPlatformSentinelProvider(PlatformSentinelProvider provider) {
        this.platformSentinelProvider = provider;
    }

    /** Template health checker for deploy-time verification. */
    public void setTemplateHealthChecker(TemplateHealthChecker checker) {
        this.templateHealthChecker = checker;
    }

    /** Per-pipeline cost store. When wired the chat tools
     *  {@code pipeline_cost_summary} and {@code set_cost_alert} can read and
     *  write live spend data. */
    private volatile CostEventStore costStore;

    /** When wired, {@code cost_forecast_for_proposal} delegates here. */
    private volatile CostForecaster costForecaster;

    /** Time-travel debugger hooks. When wired, the chat-callable tools
     * {@code inspect_event_trajectory} and {@code replay_event} delegate to
     * the trajectory store + replay engine. */
    private volatile EventTrajectoryStore trajectoryStore;
    /**
     * Required by replay_event; inspect_event_trajectory needs only the trajectory store, so the
     * two tools can be enabled independently.
     */
    private volatile ReplayEngine replayEngine;
    /** Optional — enables the LIVE replay mode through the chat tool. */
    private volatile ReplayEngine.NodeExecutor replayLiveExecutor;

    /** When wired, pipeline creation and deletion through chat record
     *  lifecycle transitions. */
    private volatile PipelineLifecycleManager lifecycleManager;

    /** When wired, deleting a pipeline calls {@code unmountAll} so no webhook
     *  listeners stay open for it. */
    private volatile com.cydato.pulse.api.PipelineWebhookSourceMounter webhookSourceMounter;

    /**
     * Plain field assignments that may run at any time; because the fields are volatile, the next
     * tool call that reads one sees the new value.
     */
    public void setCostStore(CostEventStore store) { this.costStore = store; }
    public void setCostForecaster(CostForecaster forecaster) { this.costForecaster = forecaster; }
    public void setTrajectoryStore(EventTrajectoryStore store) { this.trajectoryStore = store; }
    public void setReplayEngine(ReplayEngine engine) { this.replayEngine = engine; }
    /**
     * Without this executor replay_event refuses mode "live" but still runs mocked replays.
     */
    public void setReplayLiveExecutor(ReplayEngine.NodeExecutor exec) { this.replayLiveExecutor = exec; }
    /**
     * When set, chat creation records a RUNNING transition and chat deletion records STOPPING and
     * STOPPED; when null those steps are skipped.
     */
    public void setLifecycleManager(PipelineLifecycleManager mgr) { this.lifecycleManager = mgr; }
    public void setWebhookSourceMounter(
            com.cydato.pulse.api.PipelineWebhookSourceMounter mounter) {
        this.webhookSourceMounter = mounter;
    }

    /** Studio intent-proposal service. Required for the intent-driven
     * create_pipeline path. */
    public void setStudioIntentService(
            com.cydato.pulse.api.StudioIntentService s) {
        this.studioIntentService = s;
    }

    /** Workspace-pack store. Required for the activate_workspace_pack tool. */
    public void setWorkspacePackStore(
            com.cydato.pulse.workspace.WorkspacePackStore store) {
        this.workspacePackStore = store;
    }

    /** Optional — wired when journey support is enabled. */
    public void setJourneyService(JourneyService service) {
        this.journeyService = service;
    }

    /** Wires the template wizard service used to substitute template config on deploy. */
    public void setTemplateWizardService(TemplateWizardService service) {
        this.templateWizardService = service;
    }

    /**
     * Optional sidecar MCP client. Tools not found on the embedded server are
     * looked up here.
     */
    public void setSidecarMcpClient(SidecarMcpClient client) {
        this.sidecarMcpClient = client;
    }

    /** Wires the org-scoped MCP runtime so MCP tool dispatch runs against the
     *  caller's org via OrgScopedMcpRuntime.executeTool. */
    public void setOrgScopedMcpRuntime(OrgScopedMcpRuntime runtime) {
        this.orgScopedMcpRuntime = runtime;
    }

    /**
     * Changes both what the tool listing advertises and which extra tools the default branch of
     * execute can reach.
     */
    public void setMcpServer(EmbeddedMcpServer server) {
        this.mcpServer = server;
    }
    public void setConversationEngine(PulseConversationEngine engine) {
        this.conversationEngine = engine;
    }

    /** Chat-explorable user guide. */
    public void setUserGuideStore(UserGuideStore store) {
        this.userGuideStore = store;
    }
    public void setMaintenanceService(DataMaintenanceService service) {
        this.maintenanceService = service;
    }

    public void setClusterTopologyAggregator(ClusterTopologyAggregator aggregator) {
        this.clusterTopologyAggregator = aggregator;
    }

    public void setStreamingMetricsCollector(StreamingMetricsCollector collector) {
        this.streamingMetricsCollector = collector;
    }

    /** Replaces the proposal store; a {@code null} argument keeps the current one. */
    public void setChatProposalStore(ChatProposalStore chatProposalStore) {
        // A null argument never leaves the executor without a store, which matters because the
        // create, apply and discard handlers call it without a null check.
        this.chatProposalStore = chatProposalStore != null
                ? chatProposalStore
                : this.chatProposalStore;
    }

    /**
     * Returns the store instance currently in use, the same object the proposal handlers read and
     * write.
     */
    public ChatProposalStore getChatProposalStore() {
        return chatProposalStore;
    }

    /**
     * Wraps a single JDBC connection as a DataSource so every pipeline handler goes through
     * getConnection the same way; a null connection leaves the pipeline tools replying that
     * storage is not available.
     */
    public ChatToolExecutor(PvscConfig pvscConfig, DomainRegistry domainRegistry,
                            GuardianRulesStore guardianRulesStore, PulseConfigStore pulseConfigStore,
                            PulseAgentManager agentManager, PulseEventBus eventBus,
                            PvscRuntime pvscRuntime, Connection pipelineConnection) {
        this(pvscConfig, domainRegistry, guardianRulesStore, pulseConfigStore,
                agentManager, eventBus, pvscRuntime,
                pipelineConnection == null
                        ? null
                        : com.cydato.pulse.persistence.SingleConnectionDataSource.of(pipelineConnection));
    }

    /**
     * Primary constructor; every other constructor ends here. Nothing is validated, so a missing
     * collaborator shows up later as a "not available" reply or, for pvscConfig and
     * domainRegistry, as an exception that execute reports.
     */
    public ChatToolExecutor(PvscConfig pvscConfig, DomainRegistry domainRegistry,
                            GuardianRulesStore guardianRulesStore, PulseConfigStore pulseConfigStore,
                            PulseAgentManager agentManager, PulseEventBus eventBus,
                            PvscRuntime pvscRuntime, javax.sql.DataSource dataSource) {
        this.pvscConfig = pvscConfig;
        this.domainRegistry = domainRegistry;
        this.guardianRulesStore = guardianRulesStore;
        this.pulseConfigStore = pulseConfigStore;
        this.agentManager = agentManager;
        this.eventBus = eventBus;
        this.pvscRuntime = pvscRuntime;
        this.dataSource = dataSource;
    }

    public ChatToolExecutor(PvscConfig pvscConfig, DomainRegistry domainRegistry,
                            GuardianRulesStore guardianRulesStore, PulseConfigStore pulseConfigStore,
                            PulseAgentManager agentManager, PulseEventBus eventBus,
                            PvscRuntime pvscRuntime) {
        // The cast selects the DataSource overload; a bare null would be ambiguous between this
        // and the Connection constructor.
        this(pvscConfig, domainRegistry, guardianRulesStore, pulseConfigStore,
                agentManager, eventBus, pvscRuntime, (javax.sql.DataSource) null);
    }

    public ChatToolExecutor(PvscConfig pvscConfig, DomainRegistry domainRegistry,
                            GuardianRulesStore guardianRulesStore, PulseConfigStore pulseConfigStore) {
        // Passing null for the agent manager, event bus and runtime disables the agent, event and
        // guardian tools, which then answer that their service is not available.
        this(pvscConfig, domainRegistry, guardianRulesStore, pulseConfigStore, null, null, null);
    }

    public ChatToolExecutor(PvscConfig pvscConfig, DomainRegistry domainRegistry,
                            GuardianRulesStore guardianRulesStore) {
        this(pvscConfig, domainRegistry, guardianRulesStore, null, null, null, null);
    }

    public ChatToolExecutor(PvscConfig pvscConfig, DomainRegistry domainRegistry) {
        this(pvscConfig, domainRegistry, null, null, null, null, null);
    }

    /** Hand me a DB connection so pipeline tools can read/write the pipeline table directly.
     *  The connection is wrapped in a {@code SingleConnectionDataSource}; prefer
     *  {@link #setPipelineDataSource} with a real pool when one is available. */
    @Deprecated
    public void setPipelineConnection(Connection conn) {
        // Replaces whatever DataSource was set before; passing null switches the pipeline tools
        // off.
        this.dataSource = conn == null ? null
                : com.cydato.pulse.persistence.SingleConnectionDataSource.of(conn);
    }

    /** Preferred DataSource for pipeline tools — pass a connection pool here. */
    public void setPipelineDataSource(javax.sql.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    // ── Tool definitions ──────────────────────────────────────────

    private static final List<String> BUILTIN_TOOLS = List.of(
            // PVSC config
            "update_config", "batch_update_config", "get_config",
            // Domains
            "add_domain", "list_domains",
            // Agents
            "create_agent", "start_agent", "stop_agent", "list_agents",
            // System
            "list_events", "list_guardians", "get_system_status",
            // Pipelines
            "create_pipeline", "apply_pipeline_proposal", "discard_pipeline_proposal",
            "list_pipelines", "delete_pipeline",
            // Schemas / policy / rate limits
            "add_schema", "list_schemas",
            "add_policy_rule", "list_policy_rules",
            "set_rate_limit", "list_rate_limits",
            // Memory
            "remember", "recall", "forget",
            // Retention
            "get_retention_settings", "update_retention_settings", "run_maintenance",
            // Templates
            "list_templates", "check_template_status", "deploy_template",
            "get_template_prerequisites",
            // User guide
            "user_guide_search", "user_guide_get_section",
            // Per-pipeline cost tracking
            "pipeline_cost_summary", "cost_forecast_for_proposal", "set_cost_alert",
            // Time-travel debugger
            "inspect_event_trajectory", "replay_event",
            // Workspace-pack activation
            "activate_workspace_pack",
            // Cluster observability
            "get_cluster_health",
            // Per-agent streaming metrics
            "get_agent_metrics", "list_streaming_agents_metrics",
            // Engine self-healing
            "get_self_healing_activity"
    );

    /**
     * Built-in tools first, then any tool registered on the MCP server that is not
     * already listed.
     */
    @Override
    public List<String> getToolNames() {
        // Starts from the fixed built-in list so its order is stable for the model; MCP tools are
        // appended in the server's listing order, and a name already used by a built-in is
        // skipped.
        List<String> names = new java.util.ArrayList<>(BUILTIN_TOOLS);
        // Read once into a local so a concurrent setMcpServer cannot change the server between the
        // null check and listTools.
        EmbeddedMcpServer s = mcpServer;
        if (s != null) {
            for (Map<String, Object> t : s.listTools()) {
                // String.valueOf turns a tool entry without a name into the literal text "null",
                // which is then listed like any other name.
                String n = String.valueOf(t.get("name"));
                if (!names.contains(n)) names.add(n);
            }
        }
        return names;
    }

    @Override
    public Map<String, String> getToolDescriptions() {
        // LinkedHashMap keeps insertion order, so the model sees built-in descriptions grouped as
        // written below, followed by MCP tools.
        LinkedHashMap<String, String> tools = new LinkedHashMap<>();

        // ── PVSC Config: single vs batch ──
        tools.put("update_config", "Update a SINGLE PVSC validation setting. Parameters: setting (string), value (string or number). For multiple settings, use batch_update_config instead.");
        // The keys named in this description must match the cases in applySingleConfig; a key the
        // switch does not know is dropped from the batch without a note in the reply.
        tools.put("batch_update_config", "Update MULTIPLE PVSC validation settings in ONE call. ALWAYS use this when changing 2+ settings. Parameters: settings (JSON object with key-value pairs). Available keys: guardianCount, autoResolveEnabled, autoResolveMinConfidence (0-1), humanDeadlineMinutes, humanReminderMinutes, degradationMode (conditional_commit|always_escalate|always_commit), concurrencyStrategy (serialize|optimistic), splitBrainQuorum (0-1), poolWaitSeconds, allowCrossPool (bool), allowHumanGuardian (bool), minorityWarning (0-1), minorityCritical (0-1).");
        // The handler renders values only when the setting is "all"; any other name gets a hint
        // text back.
        tools.put("get_config", "Get the current value of a PVSC setting. Parameters: setting (string).");

        // ── Domains ──
        tools.put("add_domain", "Register a new business domain. Parameters: key (string), displayName (string), role (standard|compliance|excluded), subDomains (optional list of {key, displayName}).");
        tools.put("list_domains", "List all registered business domains with their roles and sub-domains.");

        // ── Agents ──
        tools.put("create_agent", "Create and deploy a new agent. Parameters: name (string, required), engine (rule-based|llm|mcp, default rule-based), inputTopic (string), outputTopic (string), description (string), provider (ollama|openai|anthropic|google|mistral), model (string), systemPrompt (string for LLM instructions), autoStart (boolean, default true).");
        // start_agent and stop_agent also accept an agent name as long as it contains no dash; see
        // the id resolution in executeStartAgent.
        tools.put("start_agent", "Start a stopped agent. Parameters: agentId (string, required).");
        tools.put("stop_agent", "Stop a running agent. Parameters: agentId (string, required).");
        tools.put("list_agents", "List all deployed agents with name, status (running/stopped), engine type, and topics.");

        // ── System ──
        tools.put("list_events", "List all event topics with event counts. Shows what data is flowing through the system.");
        tools.put("list_guardians", "List all PVSC guardians with their vote statistics (accepts, rejects, acceptance rate).");
        tools.put("get_system_status", "Get complete system status: config summary, schemas, rules, limits, domains, agents.");

        // ── Pipelines ──
        // create_pipeline returns a proposal; apply_pipeline_proposal commits it.
        tools.put("create_pipeline",
                "Create a named pipeline by chaining agents together. PARAMS: name (string, required), description (string), "
                        + "agents (JSON array). Each agent:\n"
                        + "  - name (required)\n"
                        + "  - engine (required): 'rule-based' for deterministic routing, 'llm' for reasoning / generation, "
                        + "'mcp' for calling external tools (scraping, posting, querying). PICK THE ENGINE THAT MATCHES THE TASK — "
                        + "an extractor that scrapes YouTube is 'mcp', not 'llm'.\n"
                        + "  - systemPrompt: required for 'llm' agents. 10+ lines describing role / inputs / output JSON schema / edge cases. "
                        + "Generic one-liners are a bug.\n"
                        + "  - mcpTools: required for 'mcp' agents. Array of tool names the agent is allowed to call "
                        + "(e.g. ['youtube.fetch_transcript','facebook.post_status']). An mcp agent without mcpTools cannot do anything.\n"
                        + "  - rules: required for 'rule-based' agents. Array of {condition, action, target?} where condition "
                        + "is 'field op value' (e.g. 'priority == \"URGENT\"').\n"
                        + "  - passThroughFields: string[]. Fields that must survive this stage on the event "
                        + "(url, title, author, etc.). Without this, downstream agents see null.\n"
                        + "  - after: <agentName> to force a specific upstream (for fan-out).\n"
                        + "Agents are auto-deployed, chained via topics, and started. Returns the pipeline ID.");
        // The proposal id comes from the marker returned by create_pipeline; name and description
        // override the stored ones only when they are non-blank strings.
        tools.put("apply_pipeline_proposal",
                "Commit a pipeline proposal previously returned by `create_pipeline`. ONLY call after "
                        + "explicit operator approval. PARAMS: proposalId (required), name (optional), description (optional).");
        tools.put("discard_pipeline_proposal", "Drop a pending pipeline proposal without committing. PARAMS: proposalId (required).");
        tools.put("list_pipelines", "List all saved pipelines with their agents.");
        // Deletion also checks the ADMIN role when the caller carries claims; see
        // executeDeletePipeline.
        tools.put("delete_pipeline", "Delete a pipeline and all its agents. Parameters: pipelineId (string, required).");

        // ── Memory ──
        tools.put("remember", "Save something to long-term memory. Use when the user corrects you, "
            + "states a preference, or you learn a pattern. Categories: correction (user corrected an error), "
            + "preference (user preference), pipeline_pattern (graph topology lesson). "
            + "Parameters: content (what to remember), category (correction|preference|pipeline_pattern).");
        // recall and forget act on the fixed user "default", the same user remember writes to.
        tools.put("recall", "Recall all memories for the current user. Shows corrections, preferences, and learned patterns.");
        tools.put("forget", "Remove a memory. Parameters: content_fragment (text to match and delete).");

        // ── Retention ──
        tools.put("get_retention_settings", "Show data retention settings: how long chat messages, events, sessions, and memories are kept.");
        // The setting names here match the cases in executeUpdateRetention, and value must arrive
        // as a JSON number because the handler casts it to Number.
        tools.put("update_retention_settings", "Update data retention settings. Parameters: setting (chatHistoryDays, eventDays, sessionDays, memoryDays, maxEventsPerTopic, maintenanceIntervalHours), value (number).");
        tools.put("run_maintenance", "Run data maintenance now. Cleans old messages, sessions, events, and expired memories based on retention settings.");

        // ── Templates ──
        tools.put("list_templates", "List all available pipeline templates with their configuration status."
            + " Use when user asks about templates, pipelines, or use cases.");
        tools.put("check_template_status", "Check if a specific template is ready to deploy."
            + " Shows which API keys are configured and what's missing.");
        // The deploy handler does not stop on readiness problems; it deploys and prints them as
        // warnings above the result.
        tools.put("deploy_template", "Deploy a pipeline template, creating all its agents. Check status first.");
        tools.put("get_template_prerequisites", "Get the setup instructions for a template.");

        // ── User guide ──
        tools.put("user_guide_search", "Search the bundled user guide for keywords and return up to 5 matching snippets. "
            + "Use when the user asks ANY platform usage question (\"how do I...\", \"what is...\", \"where is...\") so the "
            + "answer cites the official docs in their language. "
            + "Parameters: query (string, required), locale (string, optional 2-letter tag — defaults to the user's locale).");
        // The section ids listed here are prose for the model; the handler itself checks the id
        // with userGuideStore.isKnownSection and lists the real ids on a miss.
        tools.put("user_guide_get_section", "Fetch the full Markdown of a user-guide section by id. Use after user_guide_search "
            + "points at a relevant section, or when the section id is already known (hello-world, agents, pipelines, topics, "
            + "local-files, templates, mcp-plugins, decision-validation, settings). "
            + "Parameters: sectionId (string, required), locale (string, optional).");

        // ── Cost tracking ──
        tools.put("pipeline_cost_summary", "Per-pipeline spending report. Use when the operator asks 'what is X costing me?' "
            + "or 'what's costing me most this month?'. When pipelineId is supplied, returns total USD cents over the time "
            + "range plus a by-vendor breakdown. When pipelineId is omitted, returns the cross-pipeline ranking sorted by "
            + "spend descending. "
            + "Parameters: pipelineId (string, optional), range (string, optional — one of '24h', '7d', '30d', 'month'; default '30d').");
        // In mode (2) the existingPipelineId is used to load that pipeline's stored graph as the
        // base when no proposedGraph is supplied.
        tools.put("cost_forecast_for_proposal", "Estimate the cost impact of editing a pipeline graph BEFORE deploying it. "
            + "Two modes: (1) pass a full proposedGraph JSON with nodes[] and get perEventEstimatedUsdCents + by-vendor + "
            + "confidence. (2) pass an existingPipelineId + candidateNode JSON and get the per-event delta of adding that "
            + "node. "
            + "Parameters: proposedGraph (optional), existingPipelineId (optional), candidateNode (optional).");
        // thresholdValue is read as a whole number and must be positive; the rule kind is
        // validated by CostHandler.
        tools.put("set_cost_alert", "Configure a cost alert for a pipeline. Three rule kinds: "
            + "daily_limit_usd_cents (total 24h spend), vendor_daily_cap_usd_cents (per-vendor 24h spend, supply vendor), "
            + "percent_change_trigger (day-over-day percent growth). "
            + "Parameters: pipelineId (required), ruleKind (required), vendor (optional), thresholdValue (required), "
            + "enabled (optional, default true).");

        // ── Time-travel debugger ──
        tools.put("inspect_event_trajectory", "Summarise what happened to a specific event as it flowed through "
            + "its pipeline. Use when the user asks 'what happened with event X', 'why did event Y fail', or "
            + "'show me the trajectory of <id>'. "
            + "Parameters: trajectoryId (string, required — the trajectory row id, NOT the event id). "
            + "Returns a natural-language walk-through: timing, each node's input/output, LLM and MCP calls, "
            + "PVSC consensus, and the final outcome.");
        // "live" is refused unless a live NodeExecutor was injected through setReplayLiveExecutor.
        tools.put("replay_event", "Replay a past event through the live pipeline graph. Use when the user asks "
            + "'replay event X', 'rerun trajectory Y', or wants to debug a failure without re-billing external "
            + "services. "
            + "Parameters: trajectoryId (string, required), mode (string, optional: 'mocked' [default] returns "
            + "recorded outputs verbatim — zero external calls; 'live' actually re-invokes LLMs / MCP tools / "
            + "sends the message). Returns the new replay trajectory id.");

        // ── Workspace packs ──
        tools.put("activate_workspace_pack", "Activate a workspace pack (bundle of plugins recommended for a use case) "
            + "in the current workspace. Use when a pipeline proposal returns a recommendedPack and the operator "
            + "confirms 'yes activate pack' / 'apply pack'. Parameters: packId (string, required).");

        // ── Cluster observability ──
        // Read-only digest; the tool refuses politely when no aggregator is wired.
        tools.put("get_cluster_health", "Mesh-wide cluster health snapshot. Use when the operator asks "
            + "about the cluster, HA status, replication lag, node count, leader, split-brain, "
            + "vector-clock conflicts, or anything in the Settings -> Cluster page. "
            + "Returns a digest with: coordinator name, node count + roles + epochs (self + peers), aggregated "
            + "streaming-replication counters (published / applied / skipped-conflict / publish-fails / apply-fails), "
            + "the number of concurrent vector-clock conflicts detected across the mesh, and a tri-state health "
            + "level (GREEN / AMBER / RED) with the issues that triggered the colour. "
            + "Read-only, no parameters.");

        // ── Streaming metrics ──
        tools.put("get_agent_metrics", "Per-agent streaming metrics digest. Use when the operator asks "
            + "'what is agent X emitting?' / 'show me the top customers / keys by <field>' / 'which fields are "
            + "aggregations vs pass-through on this agent?' / 'how many events per minute is this agent processing?'. "
            + "Returns: agent name, output topic, total events all-time + in range, events/min, top-K keys "
            + "(default 20 most active), per-field summary with provenance tag (aggregation:count / aggregation:sum / "
            + "pass-through) + sum / max / count over the range. "
            + "Parameters: agentId (string, required — the agent's id or name), range (string, optional — "
            + "'15m' / '1h' / '6h' / '24h', default '1h').");
        tools.put("list_streaming_agents_metrics", "List every streaming agent currently tracked by the metrics "
            + "collector with their lightweight headline counters (total events, distinct field count, distinct key "
            + "count). Use to enumerate agents before drilling into a specific one with get_agent_metrics. "
            + "No parameters.");

        // ── Self-healing ──
        tools.put("get_self_healing_activity", "Engine self-healing sentinel activity. Use when the operator asks "
            + "'what is the cluster doing about problems?' / 'is the heap healthy?' / 'are there any diagnoses?' / "
            + "'show me self-healing actions'. Returns: provider name + active flag (false on a standalone install "
            + "without the cluster-bridge JAR), latest health report (status, heap %, GC, throughput, consumer lag, "
            + "replication lag), current diagnosis (issue / severity / recommendation) and an optional history of the "
            + "last N reports. Parameters: history (int, optional, default 10, max 100).");

        // ── Schemas & policy ──
        tools.put("add_schema", "Define required/optional fields for a topic. Parameters: topic (string), fields (array of {name, type, required (bool), min, max, minLength, maxLength, allowedValues}), allowExtraFields (bool, default true).");
        tools.put("list_schemas", "List all topic schemas with their field definitions.");
        // The condition, topic and action are stored as given; the handler checks only that name
        // is present.
        tools.put("add_policy_rule", "Add a custom policy rule. Parameters: name (string), topic (string, '*' for all), condition (string like 'amount > 10000'), action ('reject' or 'warn'), message (string).");
        tools.put("list_policy_rules", "List all policy rules, forbidden patterns, and max payload size.");
        // min defaults to 0 in the handler; max has no default and must be a number.
        tools.put("set_rate_limit", "Set rate limits for a topic/field. Parameters: topic (string), field (string), min (number, default 0), max (number).");
        tools.put("list_rate_limits", "List all rate limits (global defaults + per-topic overrides).");

        // Register MCP server tools
        EmbeddedMcpServer server = mcpServer;
        // putIfAbsent keeps a built-in description when an MCP tool uses the same name, matching
        // the built-in-first rule of getToolNames.
        if (server != null) {
            for (Map<String, Object> tool : server.listTools()) {
                // String.valueOf turns a missing description into the text "null" rather than
                // putting a null value into the map.
                String name = String.valueOf(tool.get("name"));
                String desc = String.valueOf(tool.get("description"));
                tools.putIfAbsent(name, desc);
            }
        }

        return tools;
    }

    @Override
    public Map<String, Map<String, Object>> getToolSchemas() {
        // Schemas are JSON-Schema-shaped maps (type, properties, required) built with Map.of,
        // which rejects null keys and values, so every built-in entry below is a literal.
        LinkedHashMap<String, Map<String, Object>> schemas = new LinkedHashMap<>();

        // ── PVSC Config ──
        schemas.put("update_config", Map.of("type", "object", "properties",
            Map.of("setting", Map.of("type", "string", "description",
                        "Setting name: autoResolveConfidence, autoResolveEnabled, humanDeadlineMinutes, "
                        + "humanReminderMinutes, guardianCount, degradationMode, concurrencyStrategy, "
                        + "splitBrainQuorum, poolWaitSeconds, allowCrossPool, allowHumanGuardian, "
                        + "minorityWarning, minorityCritical"),
                   "value", Map.of("type", "string", "description", "New value")), "required", List.of("setting", "value")));
        // Declared as a string because the handler reads it with String.valueOf and parses the
        // JSON itself; a map from the model would be stringified by Map.toString and fail that
        // parse.
        schemas.put("batch_update_config", Map.of("type", "object", "properties",
            Map.of("settings", Map.of("type", "string", "description",
                        "JSON object with key-value pairs. Example: {\"guardianCount\":3,\"autoResolveEnabled\":true,\"autoResolveMinConfidence\":0.95}")),
            "required", List.of("settings")));
        schemas.put("get_config", Map.of("type", "object", "properties",
            Map.of("setting", Map.of("type", "string", "description", "Setting name or 'all' for everything")), "required", List.of("setting")));

        // ── Domains ──
        schemas.put("add_domain", Map.of("type", "object", "properties",
            Map.of("key", Map.of("type", "string"), "displayName", Map.of("type", "string"),
                   "role", Map.of("type", "string", "enum", List.of("standard", "compliance", "excluded")),
                   "subDomains", Map.of("type", "string", "description", "Comma-separated sub-domain names")),
            "required", List.of("key")));
        schemas.put("list_domains", Map.of("type", "object", "properties", Map.of()));

        // ── Agents ──
        schemas.put("create_agent", Map.of("type", "object", "properties",
            Map.of("name", Map.of("type", "string", "description", "Agent name"),
                   "engine", Map.of("type", "string", "description", "Engine type: rule-based, llm, or mcp"),
                   "inputTopic", Map.of("type", "string", "description", "Input topic name"),
                   "outputTopic", Map.of("type", "string", "description", "Output topic name"),
                   "description", Map.of("type", "string", "description", "Agent description"),
                   "provider", Map.of("type", "string", "description", "LLM provider: ollama, openai, anthropic, google, mistral"),
                   "model", Map.of("type", "string", "description", "LLM model name"),
                   "systemPrompt", Map.of("type", "string", "description", "Instructions for LLM agent"),
                   "autoStart", Map.of("type", "boolean", "description", "Start agent after creation (default true)")),
            "required", List.of("name")));
        schemas.put("start_agent", Map.of("type", "object", "properties",
            Map.of("agentId", Map.of("type", "string", "description", "Agent ID to start")), "required", List.of("agentId")));
        schemas.put("stop_agent", Map.of("type", "object", "properties",
            Map.of("agentId", Map.of("type", "string", "description", "Agent ID to stop")), "required", List.of("agentId")));
        schemas.put("list_agents", Map.of("type", "object", "properties", Map.of()));

        // ── System ──
        schemas.put("list_events", Map.of("type", "object", "properties", Map.of()));
        schemas.put("list_guardians", Map.of("type", "object", "properties", Map.of()));
        schemas.put("get_system_status", Map.of("type", "object", "properties", Map.of()));
        schemas.put("get_cluster_health", Map.of("type", "object", "properties", Map.of()));
        schemas.put("get_agent_metrics", Map.of("type", "object", "properties", Map.of(
                "agentId", Map.of("type", "string", "description",
                        "Agent id (UUID) OR agent name. Name match is case-sensitive."),
                "range", Map.of("type", "string", "description",
                        "Time range: 15m | 1h | 6h | 24h. Defaults to 1h.")
        ), "required", List.of("agentId")));
        schemas.put("list_streaming_agents_metrics", Map.of("type", "object", "properties", Map.of()));
        // No required list, so an empty argument map is a valid call; the handler supplies the
        // default history length.
        schemas.put("get_self_healing_activity", Map.of("type", "object", "properties", Map.of(
                "history", Map.of("type", "integer", "description",
                        "Number of past reports to include, default 10, max 100.")
        )));

        // ── Pipelines ──
        schemas.put("create_pipeline", Map.of("type", "object", "properties",
            Map.of("name", Map.of("type", "string", "description", "Pipeline name"),
                   "description", Map.of("type", "string", "description", "Pipeline description"),
                   "agents", Map.of("type", "string", "description",
                        "JSON array of agent definitions. Each agent MUST have: {name, engine, …} "
                        + "where engine is one of 'rule-based' | 'llm' | 'mcp'.\n\n"
                        + "ENGINE CHOICE — pick carefully, it is NOT cosmetic:\n"
                        + " • 'mcp'   — the agent needs to CALL AN EXTERNAL TOOL. Examples: "
                        + "scrape a URL, read from YouTube, post to Facebook, query a database, call Slack. "
                        + "Agent MUST declare mcpTools: string[] listing every tool it is allowed to call "
                        + "(e.g. ['youtube.fetch_transcript','webscraper.fetch_article']). An mcp agent "
                        + "WITHOUT mcpTools is a bug — it cannot do anything.\n"
                        + " • 'llm'   — the agent reasons, classifies, summarises, rewrites, translates "
                        + "or generates content based on what its upstream sent. It MUST have a detailed "
                        + "systemPrompt (10+ lines) spelling out: role, input shape, output JSON schema, "
                        + "edge cases, constraints. One-line generic prompts are a bug.\n"
                        + " • 'rule-based' — deterministic routing / gating based on concrete field values. "
                        + "It MUST have 'rules' populated with real conditions in `field op value` form "
                        + "(e.g. 'priority == \"URGENT\"'). Rule-based agents are for routing, not for extraction.\n\n"
                        + "passThroughFields: string[] — REQUIRED on every agent that is not a leaf. "
                        + "List every top-level input key the agent must carry forward onto its output "
                        + "(e.g. ['url','title','author'] on an extractor so the formatter can still cite "
                        + "them). Without passThroughFields the agent emits only its own classification "
                        + "and downstream stages lose their context.\n\n"
                        + "Routing: by default agents chain sequentially. 'after': <agentName> forces a "
                        + "specific upstream; multiple agents sharing the same 'after' = fan-out.\n\n"
                        + "Example, content pipeline YouTube + Blog → Format → two sinks:\n"
                        + "[\n"
                        + "  {name:'YouTube Extractor', engine:'mcp',\n"
                        + "   mcpTools:['youtube.fetch_transcript','youtube.fetch_metadata'],\n"
                        + "   passThroughFields:['videoUrl','title','author']},\n"
                        + "  {name:'Blog Extractor', engine:'mcp',\n"
                        + "   mcpTools:['webscraper.fetch_article','webscraper.extract_main_content'],\n"
                        + "   passThroughFields:['blogUrl','title','author'],\n"
                        + "   after:'YouTube Extractor'},\n"
                        + "  {name:'Content Formatter', engine:'llm',\n"
                        + "   systemPrompt:'You reformat one article (source = YouTube transcript OR blog body) into three social posts...<detailed schema here>',\n"
                        + "   passThroughFields:['videoUrl','blogUrl','title','author']},\n"
                        + "  {name:'Facebook Publisher', engine:'mcp',\n"
                        + "   mcpTools:['facebook.post_status'], after:'Content Formatter'},\n"
                        + "  {name:'TikTok Publisher', engine:'mcp',\n"
                        + "   mcpTools:['tiktok.upload_video'], after:'Content Formatter'}\n"
                        + "]")),
            "required", List.of("name", "agents")));
        schemas.put("apply_pipeline_proposal", Map.of("type", "object", "properties",
            Map.of("proposalId", Map.of("type", "string",
                        "description", "Proposal id returned by create_pipeline"),
                   "name", Map.of("type", "string", "description", "Optional pipeline-name override"),
                   "description", Map.of("type", "string", "description", "Optional pipeline-description override")),
            "required", List.of("proposalId")));
        schemas.put("discard_pipeline_proposal", Map.of("type", "object", "properties",
            Map.of("proposalId", Map.of("type", "string", "description", "Proposal id to drop")),
            "required", List.of("proposalId")));
        schemas.put("list_pipelines", Map.of("type", "object", "properties", Map.of()));
        schemas.put("delete_pipeline", Map.of("type", "object", "properties",
            Map.of("pipelineId", Map.of("type", "string", "description", "Pipeline ID to delete")), "required", List.of("pipelineId")));

        // ── Schemas ──
        schemas.put("add_schema", Map.of("type", "object", "properties",
            Map.of("topic", Map.of("type", "string"),
                   "fields", Map.of("type", "string", "description", "JSON array of {name, type, required, min, max, minLength, maxLength, allowedValues}"),
                   "allowExtraFields", Map.of("type", "boolean")),
            "required", List.of("topic", "fields")));
        schemas.put("list_schemas", Map.of("type", "object", "properties", Map.of()));

        // ── Policy rules ──
        schemas.put("add_policy_rule", Map.of("type", "object", "properties",
            Map.of("name", Map.of("type", "string"), "topic", Map.of("type", "string"),
                   "condition", Map.of("type", "string"), "action", Map.of("type", "string", "enum", List.of("reject", "warn")),
                   "message", Map.of("type", "string")),
            "required", List.of("name", "condition")));
        schemas.put("list_policy_rules", Map.of("type", "object", "properties", Map.of()));

        // ── Rate limits ──
        schemas.put("set_rate_limit", Map.of("type", "object", "properties",
            Map.of("topic", Map.of("type", "string"), "field", Map.of("type", "string"),
                   "min", Map.of("type", "number"), "max", Map.of("type", "number")),
            "required", List.of("topic", "field", "max")));
        schemas.put("list_rate_limits", Map.of("type", "object", "properties", Map.of()));

        // ── Memory ──
        schemas.put("remember", Map.of("type", "object", "properties",
            Map.of("content", Map.of("type", "string", "description", "What to remember"),
                   "category", Map.of("type", "string", "description", "correction, preference, or pipeline_pattern")),
            "required", List.of("content", "category")));
        schemas.put("recall", Map.of("type", "object", "properties", Map.of()));
        schemas.put("forget", Map.of("type", "object", "properties",
            Map.of("content_fragment", Map.of("type", "string", "description", "Text fragment to match and delete")),
            "required", List.of("content_fragment")));

        // ── Retention ──
        schemas.put("get_retention_settings", Map.of("type", "object", "properties", Map.of()));
        // Declared as number; the handler casts value to Number, so a string value fails with a
        // ClassCastException that execute reports.
        schemas.put("update_retention_settings", Map.of("type", "object", "properties",
            Map.of("setting", Map.of("type", "string", "description", "chatHistoryDays, eventDays, sessionDays, memoryDays, maxEventsPerTopic, maintenanceIntervalHours"),
                   "value", Map.of("type", "number", "description", "New value")),
            "required", List.of("setting", "value")));
        schemas.put("run_maintenance", Map.of("type", "object", "properties", Map.of()));

        // ── Templates ──
        schemas.put("list_templates", Map.of("type", "object", "properties", Map.of()));
        schemas.put("check_template_status", Map.of("type", "object", "properties",
                Map.of("templateId", Map.of("type", "string",
                        "description", "Template ID: travel-agency, email-triage, "
                        + "order-fraud, iot-monitoring, customer-support")),
                "required", List.of("templateId")));
        schemas.put("deploy_template", Map.of("type", "object", "properties",
                Map.of("templateId", Map.of("type", "string",
                        "description", "Template ID to deploy: travel-agency, email-triage, "
                        + "order-fraud, iot-monitoring, customer-support")),
                "required", List.of("templateId")));
        schemas.put("get_template_prerequisites", Map.of("type", "object", "properties",
                Map.of("templateId", Map.of("type", "string",
                        "description", "Template ID: travel-agency, email-triage, "
                        + "order-fraud, iot-monitoring, customer-support")),
                "required", List.of("templateId")));

        // ── User guide ──
        schemas.put("user_guide_search", Map.of("type", "object", "properties",
                Map.of("query", Map.of("type", "string",
                        "description", "Free-text search across all guide sections (case-insensitive substring)."),
                       "locale", Map.of("type", "string",
                        "description", "2-letter tag (en, fr, …). Optional — defaults to the user's locale.")),
                "required", List.of("query")));
        schemas.put("user_guide_get_section", Map.of("type", "object", "properties",
                Map.of("sectionId", Map.of("type", "string",
                        "description", "One of: hello-world, agents, pipelines, topics, local-files, "
                        + "templates, mcp-plugins, decision-validation, settings."),
                       "locale", Map.of("type", "string",
                        "description", "2-letter tag (en, fr, …). Optional — defaults to the user's locale.")),
                "required", List.of("sectionId")));

        // ── Cost tracking ──
        schemas.put("pipeline_cost_summary", Map.of("type", "object", "properties",
                Map.of("pipelineId", Map.of("type", "string",
                        "description", "Pipeline id to drill into; omit for the cross-pipeline ranking."),
                       "range", Map.of("type", "string",
                        "description", "Time range: 24h, 7d, 30d, month. Default 30d."))));
        // No required list: the handler chooses delta or full-forecast mode from whichever of
        // these arrive.
        schemas.put("cost_forecast_for_proposal", Map.of("type", "object", "properties",
                Map.of("proposedGraph", Map.of("type", "string",
                        "description", "JSON-encoded full graph {nodes:[...]}."),
                       "existingPipelineId", Map.of("type", "string",
                        "description", "Existing pipeline id to anchor the forecast."),
                       "candidateNode", Map.of("type", "string",
                        "description", "JSON-encoded single node to add for delta forecast."))));
        // vendor is optional here; the handler sends an empty string to the store when it is
        // absent.
        schemas.put("set_cost_alert", Map.of("type", "object", "properties",
                Map.of("pipelineId", Map.of("type", "string"),
                       "ruleKind", Map.of("type", "string",
                        "enum", List.of("daily_limit_usd_cents", "vendor_daily_cap_usd_cents",
                                        "percent_change_trigger")),
                       "vendor", Map.of("type", "string",
                        "description", "Required for vendor_daily_cap_usd_cents."),
                       "thresholdValue", Map.of("type", "number"),
                       "enabled", Map.of("type", "boolean")),
                "required", List.of("pipelineId", "ruleKind", "thresholdValue")));

        // ── Time-travel debugger ──
        schemas.put("inspect_event_trajectory", Map.of("type", "object", "properties",
                Map.of("trajectoryId", Map.of("type", "string",
                        "description", "The trajectory row id (looks like 'tj-…'), NOT the originating event id."))
                ,
                "required", List.of("trajectoryId")));
        schemas.put("replay_event", Map.of("type", "object", "properties",
                Map.of("trajectoryId", Map.of("type", "string",
                                "description", "The trajectory to replay."),
                       "mode", Map.of("type", "string",
                                "description", "'mocked' (default, no external calls, deterministic) or "
                                        + "'live' (re-invokes plugins).")),
                "required", List.of("trajectoryId")));

        // ── Activate workspace pack ──
        schemas.put("activate_workspace_pack", Map.of("type", "object", "properties",
                Map.of("packId", Map.of("type", "string",
                        "description", "Id of the workspace pack to activate (e.g. 'customer-success').")),
                "required", List.of("packId")));

        // MCP server tool schemas — derive from the tool's parameter list
        EmbeddedMcpServer server = mcpServer;
        // MCP tools without a built-in schema of the same name get one derived from their
        // parameter list.
        if (server != null) {
            for (Map<String, Object> tool : server.listTools()) {
                String name = String.valueOf(tool.get("name"));
                if (schemas.containsKey(name)) continue; // Built-in takes priority
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> paramsList = (List<Map<String, Object>>) tool.get("parameters");
                LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
                ArrayList<String> required = new ArrayList<>();
                if (paramsList != null) {
                    for (Map<String, Object> param : paramsList) {
                        String pName = String.valueOf(param.get("name"));
                        // Type defaults to string and description to empty text, and
                        // String.valueOf keeps both non-null for Map.of. Example: {name:"url",
                        // required:true} becomes url:{type:"string", description:""} and
                        // required:["url"].
                        String pType = String.valueOf(param.getOrDefault("type", "string"));
                        String pDesc = String.valueOf(param.getOrDefault("description", ""));
                        properties.put(pName, Map.of("type", pType, "description", pDesc));
                        // Only a Boolean true marks a parameter required; the string "true" does
                        // not.
                        if (Boolean.TRUE.equals(param.get("required"))) required.add(pName);
                    }
                }
                LinkedHashMap<String, Object> schema = new LinkedHashMap<>();
                schema.put("type", "object");
                schema.put("properties", properties);
                // The required key is left out entirely when no parameter is required, rather than
                // sent as an empty list.
                if (!required.isEmpty()) schema.put("required", required);
                schemas.put(name, schema);
            }
        }

        return schemas;
    }

    // ── Tool execution ────────────────────────────────────────────

    @Override
    public String execute(String toolName, Map<String, Object> args) {
        // Every call is logged with its full argument map before dispatch.
        log.info("Chat tool call: {} with args {}", toolName, args);
        try {
            // Switch expression: each case returns its handler's string, and any name not listed
            // falls to executeMcpTool, so an MCP tool can never take over a built-in name here.
            return switch (toolName) {
                // PVSC Config
                case "update_config" -> executeUpdateConfig(args);
                case "batch_update_config" -> executeBatchUpdateConfig(args);
                case "get_config" -> executeGetConfig(args);
                // Domains
                case "add_domain" -> executeAddDomain(args);
                case "list_domains" -> executeListDomains();
                // Agents
                case "create_agent" -> executeCreateAgent(args);
                case "start_agent" -> executeStartAgent(args);
                case "stop_agent" -> executeStopAgent(args);
                case "list_agents" -> executeListAgents();
                // System
                case "list_events" -> executeListEvents();
                case "list_guardians" -> executeListGuardians();
                case "get_system_status" -> executeGetStatus();
                case "get_cluster_health" -> executeGetClusterHealth();
                case "get_agent_metrics" -> executeGetAgentMetrics(args);
                case "list_streaming_agents_metrics" -> executeListStreamingAgentsMetrics();
                case "get_self_healing_activity" -> executeGetSelfHealingActivity(args);
                // Retention
                case "get_retention_settings" -> executeGetRetention();
                case "update_retention_settings" -> executeUpdateRetention(args);
                case "run_maintenance" -> executeRunMaintenance();
                // Memory
                case "remember" -> executeRemember(args);
                case "recall" -> executeRecall(args);
                case "forget" -> executeForget(args);
                // Pipelines
                case "create_pipeline" -> executeCreatePipeline(args);
                case "apply_pipeline_proposal" -> executeApplyPipelineProposal(args);
                case "discard_pipeline_proposal" -> executeDiscardPipelineProposal(args);
                case "activate_workspace_pack" -> executeActivateWorkspacePack(args);
                case "list_pipelines" -> executeListPipelines();
                case "delete_pipeline" -> executeDeletePipeline(args);
                // Templates
                case "list_templates" -> executeListTemplates();
                case "check_template_status" -> executeCheckTemplateStatus(args);
                case "deploy_template" -> executeDeployTemplate(args);
                case "get_template_prerequisites" -> executeGetTemplatePrerequisites(args);
                // User guide
                case "user_guide_search" -> executeUserGuideSearch(args);
                case "user_guide_get_section" -> executeUserGuideGetSection(args);
                // Debugger
                case "inspect_event_trajectory" -> executeInspectEventTrajectory(args);
                case "replay_event" -> executeReplayEvent(args);
                // Journeys
                case "list_journeys" -> executeListJourneys();
                case "start_journey" -> executeStartJourney(args);
                case "get_journey_run" -> executeGetJourneyRun(args);
                case "advance_journey" -> executeAdvanceJourney(args);
                // Schemas & Policy
                case "add_schema" -> executeAddSchema(args);
                case "list_schemas" -> executeListSchemas();
                case "add_policy_rule" -> executeAddPolicyRule(args);
                case "list_policy_rules" -> executeListPolicyRules();
                case "set_rate_limit" -> executeSetRateLimit(args);
                case "list_rate_limits" -> executeListRateLimits();
                // Cost tracking
                case "pipeline_cost_summary" -> executePipelineCostSummary(args);
                case "cost_forecast_for_proposal" -> executeCostForecastForProposal(args);
                case "set_cost_alert" -> executeSetCostAlert(args);
                // Fallback — try registered MCP tools, then the sidecar client
                default -> executeMcpTool(toolName, args);
            };
        } catch (Exception e) {
            // Any exception from a handler, such as a parse error, a cast of a wrongly typed
            // argument or a null collaborator, becomes a text reply, so the model sees the message
            // instead of the call failing.
            log.error("Chat tool {} failed: {}", toolName, e.getMessage());
            return "Error executing " + toolName + ": " + e.getMessage();
        }
    }

    // ── Schemas & Policy ──────────────────────────────────────

    private String executeAddSchema(Map<String, Object> args) {
        // Fields arrive as a JSON array string; each entry becomes a FieldRule and lands in the
        // required or optional map by its required flag.
        if (guardianRulesStore == null) return "Guardian rules store not available.";
        String topic = String.valueOf(args.getOrDefault("topic", ""));
        if (topic.isBlank()) return "Error: topic is required.";
        String fieldsStr = String.valueOf(args.getOrDefault("fields", "[]"));
        // An absent key means true; a present value counts only if it is Boolean true, so the
        // string "true" yields false here.
        boolean allowExtra = args.containsKey("allowExtraFields") ? Boolean.TRUE.equals(args.get("allowExtraFields")) : true;
        try {
            ObjectMapper m = new ObjectMapper();
            // Parse failures, and wrongly typed values inside entries, end up in the catch below
            // and are reported as "Error parsing fields".
            List<Map<String, Object>> fields = m.readValue(fieldsStr, new TypeReference<List<Map<String, Object>>>() {});
            LinkedHashMap<String, GuardianRulesStore.FieldRule> required = new LinkedHashMap<>();
            LinkedHashMap<String, GuardianRulesStore.FieldRule> optional = new LinkedHashMap<>();
            for (Map<String, Object> field : fields) {
                String name = String.valueOf(field.get("name"));
                String type = String.valueOf(field.getOrDefault("type", "string"));
                boolean isRequired = Boolean.TRUE.equals(field.get("required"));
                // Numeric limits are cast to Number; a numeric string such as "5" throws
                // ClassCastException, which the outer catch reports.
                Double min = field.get("min") != null ? ((Number) field.get("min")).doubleValue() : null;
                Double max = field.get("max") != null ? ((Number) field.get("max")).doubleValue() : null;
                Integer minLen = field.get("minLength") != null ? ((Number) field.get("minLength")).intValue() : null;
                Integer maxLen = field.get("maxLength") != null ? ((Number) field.get("maxLength")).intValue() : null;
                @SuppressWarnings("unchecked")
                var allowed = (List<String>) field.get("allowedValues");
                // allowedValues goes through List.copyOf, so the saved rule holds an unmodifiable
                // list rather than the parsed one.
                GuardianRulesStore.FieldRule rule = new GuardianRulesStore.FieldRule(type, min, max, minLen, maxLen, allowed != null ? List.copyOf(allowed) : null);
                // A repeated field name overwrites the earlier entry in its map; the last
                // definition of that name wins.
                if (isRequired) required.put(name, rule); else optional.put(name, rule);
            }
            // Map.copyOf freezes both maps; its iteration order is unspecified, so order is not
            // carried into the saved schema.
            guardianRulesStore.saveSchema(new GuardianRulesStore.TopicSchema(topic, Map.copyOf(required), Map.copyOf(optional), allowExtra));
            // Names for the reply come from the LinkedHashMaps, so they appear in the order the
            // fields were given.
            var reqNames = required.keySet().stream().toList();
            var optNames = optional.keySet().stream().toList();
            StringBuilder sb = new StringBuilder("Schema for **" + topic + "** saved.");
            if (!reqNames.isEmpty()) sb.append(" Required: **").append(String.join("**, **", reqNames)).append("**.");
            if (!optNames.isEmpty()) sb.append(" Optional: **").append(String.join("**, **", optNames)).append("**.");
            return sb.toString();
        } catch (Exception e) {
            return "Error parsing fields: " + e.getMessage();
        }
    }

    private String executeListSchemas() {
        if (guardianRulesStore == null) return "Guardian rules store not available.";
        var schemas = guardianRulesStore.getAllSchemas();
        if (schemas.isEmpty()) return "No topic schemas defined. Use add_schema to define one.";
        StringBuilder sb = new StringBuilder("Topic schemas:\n\n");
        // "Strict" means allowExtraFields is false, so events with fields outside the schema are
        // not allowed by that schema.
        for (var s : schemas) {
            sb.append("- **").append(s.topic()).append("**: ");
            sb.append(s.requiredFields().size()).append(" required, ");
            sb.append(s.optionalFields().size()).append(" optional");
            if (s.allowExtraFields()) sb.append(" (extra fields allowed)");
            else sb.append(" (strict)");
            sb.append("\n");
        }
        return sb.toString();
    }

    private String executeAddPolicyRule(Map<String, Object> args) {
        if (guardianRulesStore == null) return "Guardian rules store not available.";
        // Only name is checked; topic defaults to "*" (all topics), action to reject, and message
        // to a text naming the rule.
        String name = String.valueOf(args.getOrDefault("name", ""));
        if (name.isBlank()) return "Error: name is required.";
        String topic = String.valueOf(args.getOrDefault("topic", "*"));
        String condition = String.valueOf(args.getOrDefault("condition", ""));
        String action = String.valueOf(args.getOrDefault("action", "reject"));
        String message = String.valueOf(args.getOrDefault("message", "Policy rule violated: " + name));
        // Each call creates a rule with a fresh random UUID, so calling again with the same name
        // adds a second rule rather than replacing the first.
        guardianRulesStore.savePolicyRule(new GuardianRulesStore.PolicyRule(
                UUID.randomUUID().toString(), name, topic, condition, action, message));
        return "Policy rule **" + name + "** added (topic=" + topic + ", action=" + action + ").";
    }

    private String executeListPolicyRules() {
        if (guardianRulesStore == null) return "Guardian rules store not available.";
        var ps = guardianRulesStore.getPolicyRuleSet();
        StringBuilder sb = new StringBuilder("Policy configuration:\n\n");
        // Integer division: 1,048,576 bytes shows as 1024 KB, 1,500 bytes as 1 KB, and anything
        // under 1,024 bytes as 0.
        sb.append("- Max payload: ").append(ps.maxPayloadBytes() / 1024).append(" KB\n");
        sb.append("- Forbidden patterns: ").append(ps.forbiddenPatterns().size()).append("\n");
        if (!ps.forbiddenPatterns().isEmpty()) {
            sb.append("  ").append(String.join(", ", ps.forbiddenPatterns())).append("\n");
        }
        if (ps.rules().isEmpty()) {
            sb.append("- Custom rules: none\n");
        } else {
            sb.append("- Custom rules:\n");
            for (var rule : ps.rules()) {
                sb.append("  - **").append(rule.name()).append("** (").append(rule.topic()).append("): ");
                sb.append(rule.condition()).append(" → ").append(rule.action()).append("\n");
            }
        }
        return sb.toString();
    }

    private String executeSetRateLimit(Map<String, Object> args) {
        if (guardianRulesStore == null) return "Guardian rules store not available.";
        String topic = String.valueOf(args.getOrDefault("topic", ""));
        String field = String.valueOf(args.getOrDefault("field", ""));
        if (topic.isBlank() || field.isBlank()) return "Error: topic and field are required.";
        // min defaults to 0; max has no default and is cast straight to Number, so a missing or
        // non-numeric max throws and execute reports the error.
        double min = args.containsKey("min") ? ((Number) args.get("min")).doubleValue() : 0;
        double max = ((Number) args.get("max")).doubleValue();
        guardianRulesStore.setRateLimit(topic, field, min, max);
        return "Rate limit for **" + topic + "." + field + "** set to [" + min + ", " + max + "].";
    }

    private String executeListRateLimits() {
        if (guardianRulesStore == null) return "Guardian rules store not available.";
        var rl = guardianRulesStore.getRateLimitConfig();
        StringBuilder sb = new StringBuilder("Rate limit configuration:\n\n");
        // The cast to long drops any fraction of the global maximum amount in this display.
        sb.append("- Global max: ").append((long) rl.globalMaxAmount()).append("\n");
        sb.append("- Reject negatives: ").append(rl.rejectNegatives() ? "yes" : "no").append("\n");
        if (rl.perTopic().isEmpty()) {
            sb.append("- Per-topic overrides: none\n");
        } else {
            sb.append("- Per-topic overrides:\n");
            // Flattens the per-topic field limits into one line per topic.field pair, e.g.
            // "orders.amount: [0.0, 5000.0]".
            rl.perTopic().forEach((topic, limits) ->
                    limits.fieldLimits().forEach((f, lim) ->
                            sb.append("  - **").append(topic).append(".").append(f).append("**: [")
                                    .append(lim.min()).append(", ").append(lim.max()).append("]\n")));
        }
        return sb.toString();
    }

    // ── PVSC Config ───────────────────────────────────────────

    private String executeUpdateConfig(Map<String, Object> args) {
        // Every value is handled as text and parsed per setting; a NumberFormatException escapes
        // to execute before anything is persisted.
        String setting = String.valueOf(args.getOrDefault("setting", ""));
        String value = String.valueOf(args.getOrDefault("value", ""));

        String result = switch (setting) {
            case "autoResolveConfidence" -> {
                double v = Double.parseDouble(value);
                // Percent-style input is accepted: 95 becomes 0.95 and is reported as "95%";
                // values up to 1.0 are taken as fractions as given.
                if (v > 1.0) v = v / 100.0;
                pvscConfig.setAutoResolveMinConfidence(v);
                yield "Auto-resolve confidence set to " + (int)(v * 100) + "%";
            }
            case "autoResolveEnabled" -> { pvscConfig.setAutoResolveEnabled(Boolean.parseBoolean(value)); yield "Auto-resolve " + (Boolean.parseBoolean(value) ? "enabled" : "disabled"); }
            // Minutes are stored as milliseconds: 30 becomes 1,800,000.
            case "humanDeadlineMinutes" -> { pvscConfig.setHumanEscalationDeadlineMs(Long.parseLong(value) * 60000); yield "Human review deadline set to " + value + " minutes"; }
            case "humanReminderMinutes" -> { pvscConfig.setHumanEscalationReminderMs(Long.parseLong(value) * 60000); yield "Human review reminder set to " + value + " minutes"; }
            case "guardianCount" -> { pvscConfig.setGuardianCount(Integer.parseInt(value)); yield "Reviewer count set to " + value; }
            case "degradationMode" -> { pvscConfig.setDegradationMode(value); yield "Missing reviewer handling set to " + value; }
            case "concurrencyStrategy" -> { pvscConfig.setConcurrencyDefaultStrategy(value); yield "Concurrency strategy set to " + value; }
            case "splitBrainQuorum" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setSplitBrainMinSlotRatio(v); yield "Network quorum set to " + (int)(v * 100) + "%"; }
            // Seconds are stored as milliseconds: 45 becomes 45,000.
            case "poolWaitSeconds" -> { pvscConfig.setPoolExhaustionWaitTimeoutMs(Long.parseLong(value) * 1000); yield "Pool wait timeout set to " + value + " seconds"; }
            case "allowCrossPool" -> { pvscConfig.setPoolExhaustionAllowCrossPoolSubstitute(Boolean.parseBoolean(value)); yield "Cross-pool substitution " + (Boolean.parseBoolean(value) ? "enabled" : "disabled"); }
            case "allowHumanGuardian" -> { pvscConfig.setPoolExhaustionAllowHumanAsGuardian(Boolean.parseBoolean(value)); yield "Human as guardian " + (Boolean.parseBoolean(value) ? "enabled" : "disabled"); }
            case "minorityWarning" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setMinorityRateWarning(v); yield "Reviewer warning threshold set to " + (int)(v * 100) + "%"; }
            case "minorityCritical" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setMinorityRateCritical(v); yield "Reviewer investigation threshold set to " + (int)(v * 100) + "%"; }
            // The "Unknown setting" prefix of this text is what the persist check below looks for.
            default -> "Unknown setting: " + setting + ". Available: autoResolveConfidence, autoResolveEnabled, humanDeadlineMinutes, guardianCount, degradationMode, concurrencyStrategy, splitBrainQuorum, poolWaitSeconds, allowCrossPool, allowHumanGuardian, minorityWarning, minorityCritical";
        };

        // Persist if it was a valid setting
        if (!result.startsWith("Unknown setting") && pulseConfigStore != null) {
            // Persists the whole config, not only the changed key; skipped when no config store
            // was wired or the setting name was unknown.
            pulseConfigStore.persistAll(pvscConfig);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private String executeBatchUpdateConfig(Map<String, Object> args) {
        // The settings JSON is parsed into a map first; a parse failure returns before any setting
        // changes.
        String settingsStr = String.valueOf(args.getOrDefault("settings", "{}"));
        Map<String, Object> settings;
        try {
            settings = new ObjectMapper().readValue(settingsStr, Map.class);
        } catch (Exception e) {
            return "Error parsing settings JSON: " + e.getMessage();
        }
        ArrayList<String> results = new ArrayList<>();
        // Each key is applied on its own inside its own try, so one bad value does not stop the
        // remaining keys.
        for (var entry : settings.entrySet()) {
            String key = entry.getKey();
            String val = String.valueOf(entry.getValue());
            try {
                String r = applySingleConfig(key, val);
                // Unknown keys return null and are dropped without any line in the reply.
                if (r != null) results.add(r);
            } catch (Exception e) {
                results.add("Error setting " + key + ": " + e.getMessage());
            }
        }
        // Persists once after all keys, even when every key failed or was unknown; settings
        // applied before a failing key stay applied.
        if (pulseConfigStore != null) pulseConfigStore.persistAll(pvscConfig);
        if (results.isEmpty()) return "No valid settings found in the batch.";
        StringBuilder sb = new StringBuilder();
        for (var r : results) {
            sb.append("- **[done]** ").append(r).append("\n");
        }
        // The count is the number of result lines, error lines included. Example:
        // {guardianCount:3, foo:1, splitBrainQuorum:"x"} gives a reviewer line and an error line,
        // foo is dropped, and the footer says 2.
        sb.append("\n**").append(results.size()).append(" setting(s) configured and saved.**");
        return sb.toString();
    }

    /**
     * Same conversions as executeUpdateConfig, but the confidence key is autoResolveMinConfidence
     * and an unknown key yields null instead of a message.
     */
    private String applySingleConfig(String key, String value) {
        return switch (key) {
            case "guardianCount" -> { pvscConfig.setGuardianCount(Integer.parseInt(value)); yield "Reviewer count set to " + value; }
            case "autoResolveEnabled" -> { pvscConfig.setAutoResolveEnabled(Boolean.parseBoolean(value)); yield "Auto-resolve " + (Boolean.parseBoolean(value) ? "enabled" : "disabled"); }
            case "autoResolveMinConfidence" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setAutoResolveMinConfidence(v); yield "Auto-resolve confidence set to " + (int)(v * 100) + "%"; }
            case "humanDeadlineMinutes" -> { pvscConfig.setHumanEscalationDeadlineMs(Long.parseLong(value) * 60000); yield "Human review deadline set to " + value + " minutes"; }
            case "humanReminderMinutes" -> { pvscConfig.setHumanEscalationReminderMs(Long.parseLong(value) * 60000); yield "Human review reminder set to " + value + " minutes"; }
            case "degradationMode" -> { pvscConfig.setDegradationMode(value); yield "Missing reviewer handling set to " + value; }
            case "concurrencyStrategy" -> { pvscConfig.setConcurrencyDefaultStrategy(value); yield "Concurrency strategy set to " + value; }
            case "splitBrainQuorum" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setSplitBrainMinSlotRatio(v); yield "Network quorum set to " + (int)(v * 100) + "%"; }
            case "poolWaitSeconds" -> { pvscConfig.setPoolExhaustionWaitTimeoutMs(Long.parseLong(value) * 1000); yield "Pool wait timeout set to " + value + " seconds"; }
            case "allowCrossPool" -> { pvscConfig.setPoolExhaustionAllowCrossPoolSubstitute(Boolean.parseBoolean(value)); yield "Cross-pool substitution " + (Boolean.parseBoolean(value) ? "enabled" : "disabled"); }
            case "allowHumanGuardian" -> { pvscConfig.setPoolExhaustionAllowHumanAsGuardian(Boolean.parseBoolean(value)); yield "Human as guardian " + (Boolean.parseBoolean(value) ? "enabled" : "disabled"); }
            case "minorityWarning" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setMinorityRateWarning(v); yield "Reviewer warning threshold set to " + (int)(v * 100) + "%"; }
            case "minorityCritical" -> { double v = Double.parseDouble(value); if (v > 1.0) v = v / 100.0; pvscConfig.setMinorityRateCritical(v); yield "Reviewer investigation threshold set to " + (int)(v * 100) + "%"; }
            default -> null; // Unknown key, skip silently
        };
    }

    private String executeGetConfig(Map<String, Object> args) {
        String setting = String.valueOf(args.getOrDefault("setting", "all"));
        // Only "all" produces values; any other setting name receives a hint text instead.
        if ("all".equals(setting)) {
            // Millisecond settings are shown with integer division, so 90,000 ms prints as 1 min;
            // ratios print as truncated whole percentages, so 0.955 shows as 95%.
            return String.format(
                "Current settings:\n" +
                "- Auto-resolve: %s (confidence: %d%%)\n" +
                "- Human deadline: %d min, reminder: %d min\n" +
                "- Reviewers: %d, timeout: %dms\n" +
                "- Degradation: %s\n" +
                "- Concurrency: %s\n" +
                "- Network quorum: %d%%\n" +
                "- Pool wait: %ds, cross-pool: %s, human guardian: %s\n" +
                "- Reviewer health: warning at %d%%, investigate at %d%%",
                pvscConfig.sentinelAutoResolveEnabled() ? "ON" : "OFF",
                (int)(pvscConfig.sentinelAutoResolveMinConfidence() * 100),
                pvscConfig.humanEscalationDeadlineMs() / 60000,
                pvscConfig.humanEscalationReminderMs() / 60000,
                pvscConfig.guardianCount(), pvscConfig.ttlPerGuardianMs(),
                pvscConfig.degradationMode(),
                pvscConfig.concurrencyDefaultStrategy(),
                (int)(pvscConfig.splitBrainMinSlotRatio() * 100),
                pvscConfig.poolExhaustionWaitTimeoutMs() / 1000,
                pvscConfig.poolExhaustionAllowCrossPoolSubstitute() ? "ON" : "OFF",
                pvscConfig.poolExhaustionAllowHumanAsGuardian() ? "ON" : "OFF",
                (int)(pvscConfig.sentinelMinorityRateWarning() * 100),
                (int)(pvscConfig.sentinelMinorityRateCritical() * 100)
            );
        }
        return "Use 'all' to see all settings, or specify: autoResolveConfidence, guardianCount, etc.";
    }

    // ── Domains ───────────────────────────────────────────────

    private String executeAddDomain(Map<String, Object> args) {
        // The key is lower-cased and every character outside a-z, 0-9 and underscore becomes an
        // underscore: "Retail Banking" becomes "retail_banking".
        String key = String.valueOf(args.getOrDefault("key", "")).toLowerCase().replaceAll("[^a-z0-9_]", "_");
        // displayName defaults to the normalized key when not supplied.
        String displayName = String.valueOf(args.getOrDefault("displayName", key));
        String role = String.valueOf(args.getOrDefault("role", "standard")).toUpperCase();

        // valueOf throws IllegalArgumentException for a name that is not a PvscRole constant;
        // execute reports it and nothing is registered.
        PvscRole pvscRole = PvscRole.valueOf(role);
        LinkedHashMap<String, DomainDefinition.SubDomainDefinition> subDomains = new LinkedHashMap<>();

        String subsStr = String.valueOf(args.getOrDefault("subDomains", ""));
        // The "null" check covers an explicit null argument, which String.valueOf turns into that
        // text.
        if (!subsStr.isBlank() && !"null".equals(subsStr)) {
            for (String sub : subsStr.split(",")) {
                String trimmed = sub.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
                if (!trimmed.isBlank()) {
                    // Each sub-domain keeps its trimmed original text as display name: "Cards,
                    // Loans" gives keys cards and loans shown as Cards and Loans.
                    subDomains.put(trimmed, new DomainDefinition.SubDomainDefinition(trimmed, sub.trim()));
                }
            }
        }

        var domainDef = new DomainDefinition(key, displayName, pvscRole, subDomains);
        // Registered in the in-memory registry first, then saved when a config store exists;
        // without a store only the registry holds it.
        domainRegistry.register(domainDef);
        if (pulseConfigStore != null) {
            pulseConfigStore.saveDomain(domainDef);
        }

        String roleLabel = switch (role) {
            case "COMPLIANCE" -> "Compliance (regulatory, always validates)";
            case "EXCLUDED" -> "Excluded (never reviews)";
            default -> "Standard (normal business domain)";
        };

        if (subDomains.isEmpty()) {
            return "Created domain **" + displayName + "** with role: " + roleLabel + ".";
        } else {
            var subNames = subDomains.values().stream().map(s -> s.displayName()).toList();
            return "Created domain **" + displayName + "** with sub-domains: **" + String.join("**, **", subNames) + "** (role: " + roleLabel + ").";
        }
    }

    private String executeListDomains() {
        StringBuilder sb = new StringBuilder("Here are your business domains:\n\n");
        for (var domain : domainRegistry.allDomains()) {
            String roleLabel = switch (domain.pvscRole()) {
                case COMPLIANCE -> "Compliance";
                case EXCLUDED -> "Excluded";
                default -> "Standard";
            };
            sb.append("- **").append(domain.displayName()).append("** (").append(roleLabel).append(")");
            if (!domain.subDomainKeys().isEmpty()) {
                var subNames = domain.subDomains().values().stream()
                        .map(s -> s.displayName()).toList();
                sb.append(" — sub-domains: ").append(String.join(", ", subNames));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // ── Agents ────────────────────────────────────────────────

    private String executeListAgents() {
        if (agentManager == null) return "Agent manager not available.";
        var agents = agentManager.list();
        if (agents.isEmpty()) return "No agents deployed yet. Deploy your first agent in the Agents page.";

        StringBuilder sb = new StringBuilder(agents.size() + " agent(s) deployed:\n\n");
        for (var a : agents) {
            String name = String.valueOf(a.getOrDefault("name", "unnamed"));
            String status = String.valueOf(a.getOrDefault("status", "unknown"));
            String engine = String.valueOf(a.getOrDefault("engineType", ""));
            String input = String.valueOf(a.getOrDefault("inputTopic", ""));
            boolean system = Boolean.TRUE.equals(a.get("system"));
            sb.append("- **").append(name).append("**");
            if (system) sb.append(" (system)");
            sb.append(" — ").append(status);
            if (!engine.isBlank()) sb.append(", engine: ").append(engine);
            if (!input.isBlank()) sb.append(", topic: ").append(input);
            sb.append("\n");
        }
        // Running counts only the status "running"; every other status is reported as stopped.
        // Five agents with three running gives "3 running, 2 stopped".
        long running = agents.stream().filter(a -> "running".equals(a.get("status"))).count();
        sb.append("\n").append(running).append(" running, ").append(agents.size() - running).append(" stopped.");
        return sb.toString();
    }

    private String executeListEvents() {
        if (eventBus == null) return "Event bus not available.";
        Map<String, Long> topics = eventBus.getTopics();
        if (topics.isEmpty()) return "No events recorded yet. Events appear when agents process data.";

        StringBuilder sb = new StringBuilder(topics.size() + " topic(s) with events:\n\n");
        // Sums the per-topic counts while listing them, so the footer total equals the sum of the
        // lines above.
        long total = 0;
        for (var entry : topics.entrySet()) {
            sb.append("- **").append(entry.getKey()).append("**: ").append(entry.getValue()).append(" event(s)\n");
            total += entry.getValue();
        }
        sb.append("\nTotal: ").append(total).append(" events across ").append(topics.size()).append(" topics.");
        return sb.toString();
    }

    private String executeListGuardians() {
        if (pvscRuntime == null) return "PVSC runtime not available.";
        // Guardian entries come from the consensus pool, while vote statistics come separately
        // from the sentinel bridge and are joined below by guardianId.
        List<GuardianConsensus.GuardianEntry> entries = pvscRuntime.getConsensus().getGuardianEntries();
        if (entries.isEmpty()) return "No guardians registered.";

        StringBuilder sb = new StringBuilder(entries.size() + " guardian(s) in the pool:\n\n");
        var bridge = pvscRuntime.getSentinelBridge();
        var allStats = bridge.getAllGuardianStats();
        // Build a lookup map: guardianId → stats
        HashMap<String, Map<String, Object>> statsById = new HashMap<>();
        // Stats rows without a guardianId are skipped; guardians without a matching row are shown
        // as having no votes yet.
        for (var s : allStats) {
            Object id = s.get("guardianId");
            if (id != null) statsById.put(id.toString(), s);
        }
        for (var e : entries) {
            sb.append("- **").append(e.guardianId()).append("**");
            var stats = statsById.get(e.guardianId());
            if (stats != null) {
                Object totalVotes = stats.getOrDefault("totalVotes", 0);
                Object accepts = stats.getOrDefault("accepts", 0);
                Object rejects = stats.getOrDefault("rejects", 0);
                Object rate = stats.getOrDefault("acceptRate", 0.0);
                // acceptRate is a fraction: 0.8 renders as "80%", with no decimals.
                sb.append(" — ").append(totalVotes).append(" votes (")
                        .append(accepts).append(" accepted, ")
                        .append(rejects).append(" rejected, ")
                        .append(String.format("%.0f%%", ((Number) rate).doubleValue() * 100))
                        .append(" acceptance rate)");
            } else {
                sb.append(" — no votes yet");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // ── Cluster observability ─────────────────────────────────

    private String executeGetClusterHealth() {
        // Read once into a local so the null check and the snapshot call use the same instance.
        var agg = clusterTopologyAggregator;
        if (agg == null) {
            return "Cluster topology aggregator is not wired in this build "
                    + "(get_cluster_health is unavailable). This usually means Pulse booted without a "
                    + "ClusterCoordinator — single-node developer installs may hit this path.";
        }
        // Runtime failures are caught here so the reply names the cluster snapshot, instead of the
        // generic "Error executing" text from execute.
        try {
            return agg.snapshotAsChatDigest();
        } catch (RuntimeException ex) {
            log.warn("get_cluster_health failed: {}", ex.getMessage());
            return "Cluster health snapshot failed: " + ex.getMessage();
        }
    }

    /**
     * Per-agent streaming metrics digest. Args:
     *   agentId (required) — agent id or name
     *   range   (optional) — "15m" | "1h" | "6h" | "24h" (default "1h")
     */
    private String executeGetAgentMetrics(Map<String, Object> args) {
        var mc = streamingMetricsCollector;
        if (mc == null) return "Streaming metrics collector is not wired in this build.";
        String idArg = String.valueOf(args.getOrDefault("agentId", "")).trim();
        if (idArg.isEmpty()) return "Missing required parameter: agentId.";
        String rangeArg = String.valueOf(args.getOrDefault("range", "1h")).trim();
        // The raw range text goes to RangeMinutes.parse unchanged; the value is then tried first
        // as an agent id.
        var range = StreamingMetricsCollector.RangeMinutes.parse(rangeArg);
        // Resolve by name as a fallback so users can pass either.
        var snap = mc.snapshotFor(idArg, range);
        if (snap == null) {
            // Try to locate by name among indexed agents.
            for (var idx : mc.indexAll()) {
                // Fallback by name: exact, case-sensitive match against the indexed agent names;
                // the first match wins and its id is used for a second lookup.
                if (idArg.equals(idx.agentName())) {
                    snap = mc.snapshotFor(idx.agentId(), range);
                    break;
                }
            }
        }
        if (snap == null) {
            return "No streaming metrics tracked for agent '" + idArg
                    + "'. Either the agent isn't a streaming engine, hasn't been deployed yet, or has produced no output. "
                    + "Use list_streaming_agents_metrics to enumerate.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Agent: ").append(snap.agentName()).append(" (id=").append(snap.agentId()).append(")\n");
        sb.append("Output topic: ").append(snap.outputTopic()).append('\n');
        sb.append("Range: last ").append(snap.rangeMinutes()).append(" min  ")
          .append("| events/min now: ").append(snap.eventsPerMinute()).append('\n');
        sb.append("Events in range: ").append(snap.totalEventsInRange())
          .append("  | all-time: ").append(snap.totalEventsAllTime()).append('\n');
        sb.append("Tracked distinct keys: ").append(snap.trackedKeyCount()).append('\n');
        if (!snap.fields().isEmpty()) {
            sb.append("Fields:\n");
            for (var fs : snap.fields()) {
                sb.append("  - ").append(fs.field())
                  .append(" [").append(fs.provenance()).append("]")
                  .append(": sum=").append(fmt(fs.sumOverRange()))
                  .append(", max=").append(fmt(fs.maxOverRange()))
                  .append(", count=").append(fs.countOverRange())
                  .append('\n');
            }
        }
        if (!snap.topKeys().isEmpty()) {
            sb.append("Top keys (by event count):\n");
            // At most ten keys are printed even when the snapshot carries more.
            int shown = Math.min(10, snap.topKeys().size());
            for (int i = 0; i < shown; i++) {
                var k = snap.topKeys().get(i);
                sb.append("  ").append(i + 1).append(". ").append(k.key())
                  .append("  (events=").append(k.count()).append(")\n");
            }
        }
        return sb.toString();
    }

    /**
     * Whole values print without decimals (3.0 becomes "3"); others print with two decimals in the
     * ROOT locale so the separator is always a dot (2.5 becomes "2.50").
     */
    private static String fmt(double v) {
        if (v == (long) v) return String.valueOf((long) v);
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    /**
     * Surfaces the engine PlatformSentinel state through chat: the latest
     * health report, the current diagnosis, any predictions and the most
     * recent N reports (history clamped to 1..100, default 10).
     * <p>
     * When the provider is not active, replies with a "no active sentinel"
     * notice instead of metrics.
     */
    private String executeGetSelfHealingActivity(Map<String, Object> args) {
        var p = platformSentinelProvider;
        if (p == null) return "PlatformSentinel provider is not wired in this build.";
        int history = 10;
        // Number arguments are clamped to 1..100; other values are parsed as text and clamped;
        // unparseable text keeps the default 10. Example: 500 becomes 100, 0 becomes 1, "abc"
        // stays 10.
        Object raw = args == null ? null : args.get("history");
        if (raw instanceof Number n) history = Math.max(1, Math.min(100, n.intValue()));
        else if (raw != null) {
            try { history = Math.max(1, Math.min(100, Integer.parseInt(raw.toString()))); }
            catch (NumberFormatException ignore) {}
        }

        // The latest report is fetched before the activity check but is only read when the
        // provider is active.
        var latest = p.latestReport();
        StringBuilder sb = new StringBuilder();
        sb.append("PlatformSentinel: ").append(p.name())
                .append(" (active=").append(p.isActive())
                .append(", priority=").append(p.priority()).append(")\n");
        // An inactive provider ends the reply after the header line, without metrics or history.
        if (!p.isActive()) {
            sb.append("No active sentinel — running on the standalone "
                    + "provider. Install the cluster-bridge JAR to activate engine self-healing.\n");
            return sb.toString();
        }
        sb.append("Latest report @ ").append(latest.timestamp()).append('\n');
        sb.append("  Status: ").append(latest.status()).append('\n');
        var m = latest.metrics();
        // Heap bytes are shown in MB by integer division by 1,048,576.
        sb.append("  Heap: ").append((long) m.heapUsagePercent()).append("%")
                .append(" (").append(m.heapUsedBytes() / (1024 * 1024)).append(" / ")
                .append(m.heapMaxBytes() / (1024 * 1024)).append(" MB)\n");
        sb.append("  Threads: ").append(m.activeThreads())
                .append("  | throughput: ").append((long) m.throughputEventsPerSec()).append(" evt/s")
                .append("  | latency: ").append((long) m.avgLatencyMs()).append(" ms\n");
        // errorRate is a fraction: 0.0123 prints as "1.23%".
        sb.append("  Consumer lag: ").append(m.consumerLag())
                .append("  | replication lag: ").append(m.replicationLagMs()).append(" ms")
                .append("  | error rate: ").append(String.format(java.util.Locale.ROOT, "%.2f%%", m.errorRate() * 100.0))
                .append('\n');
        var d = latest.diagnosis();
        sb.append("  Diagnosis: ").append(d.issue())
                .append(" (severity=").append(d.severity())
                .append(", confidence=").append(String.format(java.util.Locale.ROOT, "%.0f%%", d.confidence() * 100.0))
                .append(")\n");
        if (d.recommendation() != null && !d.recommendation().isBlank()) {
            sb.append("  Recommendation: ").append(d.recommendation()).append('\n');
        }
        if (!latest.predictions().isEmpty()) {
            sb.append("  Predictions:\n");
            for (var pred : latest.predictions()) {
                sb.append("    - ").append(pred.label())
                        .append(" (conf=").append(String.format(java.util.Locale.ROOT, "%.0f%%", pred.confidence() * 100.0))
                        .append(", horizon=").append(pred.horizon()).append(")\n");
                if (pred.description() != null && !pred.description().isBlank()) {
                    sb.append("      ").append(pred.description()).append('\n');
                }
            }
        }
        // The clamped count goes to reportHistory; the number printed is the size of what came
        // back, which can be smaller.
        var hist = p.reportHistory(history);
        sb.append("Recent reports (").append(hist.size()).append("):\n");
        for (int i = 0; i < hist.size(); i++) {
            var r = hist.get(i);
            sb.append("  ").append(i + 1).append(". ").append(r.timestamp())
                    .append("  status=").append(r.status())
                    .append("  heap=").append((long) r.metrics().heapUsagePercent()).append("%")
                    .append("  diagnosis=").append(r.diagnosis().issue())
                    .append(" (").append(r.diagnosis().severity()).append(")\n");
        }
        return sb.toString();
    }

    /** Lists every streaming agent the collector tracks. */
    private String executeListStreamingAgentsMetrics() {
        var mc = streamingMetricsCollector;
        if (mc == null) return "Streaming metrics collector is not wired.";
        var idx = mc.indexAll();
        if (idx.isEmpty()) return "No streaming agents are currently tracked.";
        StringBuilder sb = new StringBuilder();
        sb.append(idx.size()).append(" streaming agent(s) tracked:\n");
        for (var row : idx) {
            sb.append("  - ").append(row.agentName())
                    .append(" (id=").append(row.agentId())
                    .append(", topic=").append(row.outputTopic())
                    .append(", events=").append(row.totalEvents())
                    .append(", fields=").append(row.distinctFieldCount())
                    .append(", keys=").append(row.distinctKeyCount())
                    .append(")\n");
        }
        return sb.toString();
    }

    /**
     * The validation and domain sections always render; sections for the rules store, agent
     * manager and event bus are left out when those are null.
     */
    private String executeGetStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("**Validation Engine:**\n");
        sb.append("- Reviewers: ").append(pvscConfig.guardianCount()).append("\n");
        sb.append("- Auto-resolve: ").append(pvscConfig.sentinelAutoResolveEnabled() ? "enabled" : "disabled");
        sb.append(" (confidence: ").append((int)(pvscConfig.sentinelAutoResolveMinConfidence() * 100)).append("%)\n");
        sb.append("- Human deadline: ").append(pvscConfig.humanEscalationDeadlineMs() / 60000).append(" min\n");
        sb.append("- Degradation: ").append(pvscConfig.degradationMode()).append("\n");

        // Schemas & policy
        if (guardianRulesStore != null) {
            var schemas = guardianRulesStore.getAllSchemas();
            sb.append("\n**Topic Schemas:** ").append(schemas.size()).append(" defined\n");
            for (var s : schemas) {
                sb.append("- ").append(s.topic()).append(": ")
                    .append(s.requiredFields().size()).append(" required, ")
                    .append(s.optionalFields().size()).append(" optional fields\n");
            }
            var policies = guardianRulesStore.getPolicyRuleSet();
            sb.append("\n**Policy Rules:** ").append(policies.rules().size()).append(" custom rules");
            if (!policies.forbiddenPatterns().isEmpty()) {
                sb.append(", ").append(policies.forbiddenPatterns().size()).append(" forbidden patterns");
            }
            sb.append("\n");
            var rates = guardianRulesStore.getRateLimitConfig();
            int topicCount = rates.perTopic().size();
            sb.append("\n**Rate Limits:** global max ").append((long) rates.globalMaxAmount());
            if (topicCount > 0) sb.append(", ").append(topicCount).append(" per-topic overrides");
            sb.append("\n");
        }

        sb.append("\n**Business Domains:** ").append(domainRegistry.size()).append(" defined\n");
        for (var d : domainRegistry.allDomains()) {
            sb.append("- ").append(d.displayName()).append(" (").append(d.pvscRole().yamlValue()).append(")\n");
        }

        if (agentManager != null) {
            var agents = agentManager.list();
            long running = agents.stream().filter(a -> "running".equals(a.get("status"))).count();
            sb.append("\n**Agents:** ").append(agents.size()).append(" deployed, ").append(running).append(" running\n");
        }

        if (eventBus != null) {
            var topics = eventBus.getTopics();
            // Total events is the sum of the per-topic counts from the event bus.
            long total = topics.values().stream().mapToLong(Long::longValue).sum();
            sb.append("\n**Events:** ").append(total).append(" across ").append(topics.size()).append(" topics\n");
        }

        return sb.toString();
    }

    private String executeCreateAgent(Map<String, Object> args) {
        if (agentManager == null) return "Agent manager not available.";

        String name = String.valueOf(args.getOrDefault("name", ""));
        if (name.isBlank()) return "Error: agent name is required.";

        String engine = String.valueOf(args.getOrDefault("engine", "rule-based"));
        // The default input topic is a slug of the name: "Order Router" becomes "order-router",
        // and the default output topic is then "order-router-output".
        String inputTopic = String.valueOf(args.getOrDefault("inputTopic", name.toLowerCase().replaceAll("[^a-z0-9]+", "-")));
        String outputTopic = String.valueOf(args.getOrDefault("outputTopic", inputTopic + "-output"));
        String description = String.valueOf(args.getOrDefault("description", ""));

        LinkedHashMap<String, Object> config = new LinkedHashMap<>();
        // Each optional LLM field is copied into the config only when present and not the text
        // "null".
        String provider = args.containsKey("provider") ? String.valueOf(args.get("provider")) : null;
        String model = args.containsKey("model") ? String.valueOf(args.get("model")) : null;
        String systemPrompt = args.containsKey("systemPrompt") ? String.valueOf(args.get("systemPrompt")) : null;
        if (provider != null && !"null".equals(provider)) config.put("provider", provider);
        if (model != null && !"null".equals(model)) config.put("model", model);
        if (systemPrompt != null && !"null".equals(systemPrompt)) config.put("systemPrompt", systemPrompt);

        // The 1 and 0.0 arguments are the same fixed values for every agent created through chat.
        PulseAgentConfig agentConfig = new PulseAgentConfig(name, engine, inputTopic, outputTopic,
                description, 1, 0.0, Map.copyOf(config));

        // deploy returns the new agent id, used for the start call and in the failure reply.
        String agentId = agentManager.deploy(agentConfig);

        // Only an explicit Boolean false disables auto-start; an absent key or any other value,
        // including the string "false", starts the agent.
        boolean autoStart = !Boolean.FALSE.equals(args.get("autoStart"));
        if (autoStart) {
            // A start failure still leaves the agent deployed; the reply gives its id and the
            // start error.
            try { agentManager.start(agentId); }
            catch (Exception e) { return "Agent **" + name + "** created (id: `" + agentId + "`) but failed to start: " + e.getMessage(); }
        }

        String engineLabel = switch (engine) { case "llm" -> "LLM"; case "mcp" -> "MCP"; default -> "Rule-based"; };
        StringBuilder sb = new StringBuilder("Agent **" + name + "** (" + engineLabel + ") is " + (autoStart ? "running" : "deployed") + ".\n\n");
        sb.append("[View in agents](/agents)");
        return sb.toString();
    }

    private String executeStartAgent(Map<String, Object> args) {
        if (agentManager == null) return "Agent manager not available.";
        String rawId = String.valueOf(args.getOrDefault("agentId", ""));
        if (rawId.isBlank()) return "Error: agentId is required.";
        // Resolution by dash: "Summarizer" is looked up by name, case-insensitively, with the
        // first match winning; any value containing "-" is passed through as an id, even a name
        // like "lead-scorer".
        String resolvedId = rawId;
        // Ids contain dashes; anything else is treated as an agent name.
        if (!rawId.contains("-")) {
            var agents = agentManager.list();
            Optional<Map<String, Object>> match = agents.stream()
                    .filter(a -> rawId.equalsIgnoreCase(String.valueOf(a.get("name")))).findFirst();
            if (match.isEmpty()) return "Agent not found: " + rawId;
            resolvedId = String.valueOf(match.get().get("id"));
        }
        agentManager.start(resolvedId);
        return "Agent `" + resolvedId + "` started.";
    }

    private String executeStopAgent(Map<String, Object> args) {
        if (agentManager == null) return "Agent manager not available.";
        String rawId = String.valueOf(args.getOrDefault("agentId", ""));
        if (rawId.isBlank()) return "Error: agentId is required.";
        // Same dash rule as executeStartAgent: a value without dashes is resolved by
        // case-insensitive name before stopping.
        String resolvedId = rawId;
        // Ids contain dashes; anything else is treated as an agent name.
        if (!rawId.contains("-")) {
            var agents = agentManager.list();
            Optional<Map<String, Object>> match = agents.stream()
                    .filter(a -> rawId.equalsIgnoreCase(String.valueOf(a.get("name")))).findFirst();
            if (match.isEmpty()) return "Agent not found: " + rawId;
            resolvedId = String.valueOf(match.get().get("id"));
        }
        agentManager.stop(resolvedId);
        return "Agent `" + resolvedId + "` stopped.";
    }

    /**
     * Parses an {@code agents} payload that arrived as a string. Tries plain JSON,
     * then the payload as a JSON-encoded string wrapping the array, then with
     * escaped quotes and newlines undone. Returns {@code null} when nothing parses
     * and an empty list for a blank payload.
     */
    private static List<Map<String, Object>> parseAgentsStringDefensively(String raw) {
        // null input returns null, which the caller treats as an unparseable payload.
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return List.of();
        try {
            // Attempt 1: the text is a JSON array as it stands.
            return MAPPER.readValue(s, new TypeReference<List<Map<String, Object>>>() {});
        } catch (Exception e) {
            try {
                // Attempt 2: a payload already in quotes is read as a JSON string literal, and its
                // decoded content is parsed as the array; this handles an array sent as a quoted,
                // escaped string.
                String quoted = s.startsWith("\"") ? s
                        : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                String unescaped = MAPPER.readValue(quoted, String.class);
                return MAPPER.readValue(unescaped, new TypeReference<List<Map<String, Object>>>() {});
            } catch (Exception e2) {
                try {
                    // Attempt 3: backslash-escaped quotes and literal \n sequences are undone in
                    // place, so an array whose quotes arrived as \" parses as plain JSON.
                    String deescaped = s.replace("\\\"", "\"").replace("\\n", "\n");
                    return MAPPER.readValue(deescaped, new TypeReference<List<Map<String, Object>>>() {});
                } catch (Exception e3) {
                    return null;
                }
            }
        }
    }

    /**
     * Authors a pipeline proposal; nothing is deployed here. With an {@code intent}
     * arg the studio intent service builds the proposal. Otherwise the explicit
     * {@code agents} definitions are validated, stashed in {@link #chatProposalStore}
     * and rendered via {@link #buildProposalMarker}. Validation errors are returned
     * as plain text so the LLM can correct the next call.
     */
    private String executeCreatePipeline(Map<String, Object> args) {
        // Both the agent manager and the DataSource are required before any proposal is built,
        // even though nothing is deployed or written at this step.
        if (agentManager == null) return "Agent manager not available.";
        if (dataSource == null) return "Pipeline storage not available.";

        // ─── Intent-driven path ────────────────────────────
        Object intentObj = args == null ? null : args.get("intent");
        // The intent path is taken whenever intent is non-blank; args may be null up to this
        // point.
        String intent = intentObj == null ? "" : String.valueOf(intentObj).trim();
        if (!intent.isEmpty()) {
            // When both intent and agents are supplied, the intent path wins.
            if (args.containsKey("agents")) {
                log.warn("create_pipeline received BOTH `intent` and `agents` — preferring the LLM-driven path. Tell the chat LLM to send only `intent` next time.");
            }
            return executeCreatePipelineFromIntent(intent, args);
        }

        // ─── Validate explicit-graph path (LLM crafted the JSON itself) ──
        String name = String.valueOf(args.getOrDefault("name", ""));
        // name is only required on the explicit path; the intent path derives its own name from
        // the intent text.
        if (name.isBlank()) return "Error: pipeline name is required.";
        String description = String.valueOf(args.getOrDefault("description", ""));

        // null means an agents value was present but could not be parsed; a missing agents
        // argument becomes an empty list instead.
        List<Map<String, Object>> agentDefs = parseAgentDefsArg(args);
        // If {@code agents} was supplied but failed to parse, say so rather than
        // reporting that no agents were provided.
        if (agentDefs == null) {
            String agentsStr = String.valueOf(args.get("agents"));
            // Echoes at most 120 characters of the bad payload, followed by "…", so the model can
            // see what it sent.
            return "Error: could not parse `agents` payload — expected a JSON array of agent definitions, got: "
                    + (agentsStr.length() > 120 ? agentsStr.substring(0, 120) + "…" : agentsStr);
        }
        if (agentDefs.isEmpty()) return "Error: at least one agent is required in the pipeline.";
        // Only names are checked here; engine, prompt and tool problems are handled at commit
        // time, where they fall back or only log warnings.
        for (int i = 0; i < agentDefs.size(); i++) {
            Map<String, Object> def = agentDefs.get(i);
            String aName = String.valueOf(def.getOrDefault("name", "")).trim();
            if (aName.isBlank()) return "Error: agent #" + (i + 1) + " is missing a name.";
        }

        // ─── Stash the proposal + render the marker ──
        // No DB writes, no agentManager.deploy.
        String proposalId = chatProposalStore.put(name, description, agentDefs);
        // The store returns the proposal id that the marker carries and that
        // apply_pipeline_proposal and discard_pipeline_proposal expect.
        return buildProposalMarker(proposalId, name, agentDefs);
    }

    /**
     * Asks the StudioIntentService for a pipeline proposal, stashes it in the
     * proposal store, and renders a {@code <!-- pipeline-proposal:ID -->} marker
     * plus a markdown narrative — confidence %, summary, any PVSC dissent, the
     * recommended pack (if any), and an invitation to apply.
     *
     * <p>When the service is not wired or throws, the reply says so.
     */
    @SuppressWarnings("unchecked")
    String executeCreatePipelineFromIntent(String intent, Map<String, Object> args) {
        if (studioIntentService == null) {
            return "Intent-driven pipeline creation is not available — the StudioIntentService is not "
                    + "wired on this Pulse install. Pass `name` + `agents` to use the explicit-graph path "
                    + "instead.";
        }
        // The canvas graph and conversation context are passed on only when they have the expected
        // shape; anything else becomes null.
        Map<String, Object> canvasGraph = args.get("currentCanvasGraph") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        List<String> conversationContext = args.get("conversationContext") instanceof List<?> l
                ? (List<String>) l : null;

        com.cydato.pulse.api.StudioIntentService.ProposalEnvelope env;
        try {
            env = studioIntentService.propose(
                    new com.cydato.pulse.api.StudioIntentService.ProposalRequest(
                            intent, canvasGraph, conversationContext));
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here; the reply carries its message and nothing is
            // stored.
            return "Could not propose a pipeline: " + e.getMessage();
        }

        // ── Mirror the proposed nodes into the chat proposal store so the
        // operator can say "apply". The nodes are converted into the agent-def
        // form that commitPipelineDeployment consumes. No DB writes, no deploys. ──
        List<Map<String, Object>> mirroredAgentDefs = mirrorNodesAsAgentDefs(env.nodes());
        String mirroredName = deriveProposalName(intent);
        // The stored description records the intent, shortened to 120 characters by ellipsis.
        String chatProposalId = chatProposalStore.put(
                mirroredName,
                "Generated by StudioIntentService from intent: " + ellipsis(intent, 120),
                mirroredAgentDefs);

        StringBuilder sb = new StringBuilder();
        // The proposal id rides in an HTML comment, which Markdown rendering does not display.
        sb.append("<!-- pipeline-proposal:").append(chatProposalId).append(" -->\n\n");
        sb.append("**").append(mirroredName).append("** — proposed by the studio LLM ");
        // Confidence is a fraction rounded to a whole percent: 0.873 becomes 87%.
        sb.append("(confidence ").append(Math.round(env.confidence() * 100.0)).append("%).")
                .append("\n\n");
        if (env.summary() != null && !env.summary().isBlank()) {
            sb.append(env.summary()).append("\n\n");
        }
        // Dissent is shown only when it is flagged and at least one reason is present.
        if (env.pvscDissent() && env.dissentReasons() != null && !env.dissentReasons().isEmpty()) {
            sb.append("_PVSC dissent_: ").append(String.join("; ", env.dissentReasons())).append("\n\n");
        }
        String pack = env.recommendedPack();
        if (pack != null && !pack.isBlank()) {
            sb.append("I'd suggest activating the **`").append(pack).append("`** pack first — ");
            sb.append("it bundles the plugins this pipeline needs. ");
            sb.append("Reply with **'yes activate pack'** or just **'apply'** to skip and use plugins individually.");
            sb.append("\n\n");
        }
        sb.append("The proposal is showing as a translucent overlay on the canvas. ");
        sb.append("Reply 'apply' when ready.");
        return sb.toString();
    }

    /**
     * Converts node entries into the agent-def form {@link #commitPipelineDeployment}
     * understands (name, engine, systemPrompt, mcpTools, rules, after, …). Fields are
     * copied when present; the name falls back to the node id, then to "agent-N".
     */
    private List<Map<String, Object>> mirrorNodesAsAgentDefs(List<Map<String, Object>> nodes) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (nodes == null) return out;
        for (Map<String, Object> n : nodes) {
            Map<String, Object> def = new LinkedHashMap<>();
            // The name falls back to the node id, then to "agent-N" with N the 1-based position of
            // the node.
            def.put("name", String.valueOf(n.getOrDefault("name",
                    n.getOrDefault("id", "agent-" + (out.size() + 1)))));
            // Engine defaults to rule-based; commitPipelineDeployment later lower-cases it and
            // sends unrecognised engines to rule-based too.
            def.put("engine", String.valueOf(n.getOrDefault("engine", "rule-based")));
            // Each optional field is copied only when non-null, so the containsKey checks in
            // commitPipelineDeployment see exactly the fields the node carried.
            if (n.get("systemPrompt") != null) def.put("systemPrompt", n.get("systemPrompt"));
            if (n.get("mcpTools") != null) def.put("mcpTools", n.get("mcpTools"));
            if (n.get("rules") != null) def.put("rules", n.get("rules"));
            if (n.get("after") != null) def.put("after", n.get("after"));
            if (n.get("inputTopic") != null) def.put("inputTopic", n.get("inputTopic"));
            if (n.get("outputTopic") != null) def.put("outputTopic", n.get("outputTopic"));
            if (n.get("provider") != null) def.put("provider", n.get("provider"));
            if (n.get("model") != null) def.put("model", n.get("model"));
            if (n.get("passThroughFields") != null) def.put("passThroughFields", n.get("passThroughFields"));
            out.add(def);
        }
        return out;
    }

    /**
     * Up to 48 characters are kept whole; longer intents become the first 45 characters plus
     * "...", 48 in total. A blank intent gives "pipeline".
     */
    private static String deriveProposalName(String intent) {
        if (intent == null || intent.isBlank()) return "pipeline";
        String trimmed = intent.trim();
        if (trimmed.length() <= 48) return trimmed;
        return trimmed.substring(0, 45) + "...";
    }

    /**
     * A 130-character string with max 120 becomes its first 119 characters plus "…", exactly 120
     * in total; null becomes empty text.
     */
    private static String ellipsis(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /**
     * Coerces the {@code agents} arg: a list keeps its map entries; anything else is
     * parsed as a string. Returns null when the string is unparseable.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseAgentDefsArg(Map<String, Object> args) {
        Object rawAgents = args.get("agents");
        // A list from the model is filtered to its map entries and other elements are dropped, so
        // ["x", {...}] yields one agent definition.
        if (rawAgents instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    Map<String, Object> entry = (Map<String, Object>) m;
                    out.add(entry);
                }
            }
            return out;
        }
        // A missing agents argument parses as "[]", giving an empty list that the caller rejects
        // as having no agents.
        String agentsStr = rawAgents == null ? "[]" : String.valueOf(rawAgents);
        return parseAgentsStringDefensively(agentsStr);
    }

    /**
     * Renders the inline {@code <!-- pipeline-proposal:ID -->} marker followed by a
     * short summary of the proposed agents and an invitation to apply.
     */
    private String buildProposalMarker(String proposalId, String name, List<Map<String, Object>> agentDefs) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!-- pipeline-proposal:").append(proposalId).append(" -->\n\n");
        sb.append("**").append(name).append("** — ");
        sb.append(agentDefs.size()).append("-node pipeline proposal ready.\n\n");
        // Quick visual summary. Format: name (engine) → … → name (engine).
        List<String> labels = new ArrayList<>(agentDefs.size());
        for (Map<String, Object> def : agentDefs) {
            String engine = String.valueOf(def.getOrDefault("engine", "rule-based"));
            // The engine is lower-cased with the ROOT locale; any engine other than llm or mcp is
            // labelled Rule-based.
            String engineLabel = switch (engine.toLowerCase(java.util.Locale.ROOT)) {
                case "llm" -> "LLM";
                case "mcp" -> "MCP";
                default -> "Rule-based";
            };
            labels.add("**" + def.getOrDefault("name", "agent") + "** (" + engineLabel + ")");
        }
        // Produces a line like **A** (MCP) → **B** (LLM), one label per definition in list order.
        sb.append(String.join(" → ", labels));
        sb.append("\n\nIt is showing as a translucent overlay on the canvas. ");
        sb.append("Review it, refine if needed, or apply when ready. ");
        sb.append("If you want me to deploy it now, just say \"apply\" or \"go ahead\".");
        return sb.toString();
    }

    /**
     * Applies a previously-stashed pipeline proposal after the operator approved it.
     * The optional {@code name} / {@code description} args override the stored ones.
     */
    private String executeApplyPipelineProposal(Map<String, Object> args) {
        if (agentManager == null) return "Agent manager not available.";
        if (dataSource == null) return "Pipeline storage not available.";
        String proposalId = String.valueOf(args.getOrDefault("proposalId", "")).trim();
        if (proposalId.isBlank()) return "Error: proposalId is required.";
        // take is used by both apply and discard; a null result means the id is unknown or the
        // entry is no longer in the store, and the reply calls it not found or expired.
        ChatProposalStore.Entry entry = chatProposalStore.take(proposalId);
        if (entry == null) {
            return "Error: proposal `" + proposalId + "` not found or expired. "
                    + "Ask the operator to start over with create_pipeline.";
        }
        // Overrides apply only when they are non-blank strings; otherwise the stored name and
        // description are used.
        String name = args.get("name") instanceof String n && !n.isBlank() ? n : entry.name();
        String description = args.get("description") instanceof String d && !d.isBlank()
                ? d : entry.description();
        return commitPipelineDeployment(name, description, entry.agentDefs());
    }

    /**
     * Activates a workspace pack for the chat caller's default workspace.
     *
     * <p>When {@link #workspacePackStore} isn't wired the LLM gets a refusal it
     * can relay back to the operator.
     */
    String executeActivateWorkspacePack(Map<String, Object> args) {
        if (workspacePackStore == null) {
            return "Workspace pack activation is not available — the WorkspacePackStore is not wired "
                    + "on this Pulse install.";
        }
        // args may be null here; packId is trimmed before the emptiness check.
        String packId = args == null ? "" : String.valueOf(args.getOrDefault("packId", "")).trim();
        if (packId.isEmpty()) return "Error: packId is required.";
        try {
            // Activation always uses the fixed chat user id, not the identity of the caller.
            workspacePackStore.activate(CHAT_DEFAULT_USER_ID, packId);
        } catch (RuntimeException e) {
            // Store failures are caught and relayed with the pack id, so nothing propagates to
            // execute.
            return "Could not activate pack `" + packId + "`: " + e.getMessage();
        }
        return "Pack `" + packId + "` activated. Its plugins are now available in the "
                + "studio palette and to MCP-engine agents.";
    }

    /**
     * Drops a pending proposal without committing.
     */
    private String executeDiscardPipelineProposal(Map<String, Object> args) {
        String proposalId = String.valueOf(args.getOrDefault("proposalId", "")).trim();
        if (proposalId.isBlank()) return "Error: proposalId is required.";
        ChatProposalStore.Entry entry = chatProposalStore.take(proposalId);
        if (entry == null) return "Proposal `" + proposalId + "` was not found — already applied or expired. "
                + "Nothing to discard.";
        return "Proposal `" + proposalId + "` discarded. Nothing was deployed.";
    }

    /**
     * Deploys and starts every agent of an approved proposal, chaining topics via
     * {@code inputTopic}, {@code after} or declaration order, then stores the
     * pipeline row and reports agents that wait on missing MCP plugins.
     */
    private String commitPipelineDeployment(String name, String description,
                                              List<Map<String, Object>> agentDefs) {
        // Slug: "Sales Leads" becomes "sales-leads", so the pipeline's entry topic is
        // pulse.sales-leads.input.
        String slugName = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        String pipelineInputTopic = "pulse." + slugName + ".input";

        // First pass: every agent's output topic, so `after` can refer to any agent.
        LinkedHashMap<String, String> agentOutputTopics = new LinkedHashMap<>();
        // Output topics are computed before any deploy so an "after" reference can point to an
        // agent declared later. Example: agent "Lead Scorer" gets
        // pulse.sales-leads.lead-scorer.output unless its definition sets outputTopic.
        for (int i = 0; i < agentDefs.size(); i++) {
            Map<String, Object> def = agentDefs.get(i);
            String agentName = String.valueOf(def.getOrDefault("name", "agent-" + (i + 1)));
            String agentSlug = agentName.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            String outputTopic = def.containsKey("outputTopic") ? String.valueOf(def.get("outputTopic"))
                    : "pulse." + slugName + "." + agentSlug + ".output";
            // Two agents with the same name share one entry, so both get the topic computed for
            // the later one.
            agentOutputTopics.put(agentName, outputTopic);
        }

        List<String> agentIds = new ArrayList<>();
        // One id per agentDef position (agent id, or the agent name when deploy failed).
        List<String> graphIds = new ArrayList<>();
        int startedCount = 0;
        ArrayList<String> deployedInfo = new ArrayList<>();
        // Plugins reported missing by agents that could not start, so the final
        // report can tell the operator what to install.
        Set<String> missingPlugins = new LinkedHashSet<>();
        // Tracks the previous declaration, not the previous successful deploy, so chaining follows
        // list order even past a failed agent.
        String previousAgentName = null;
        for (int i = 0; i < agentDefs.size(); i++) {
            Map<String, Object> def = agentDefs.get(i);
            String agentName = String.valueOf(def.getOrDefault("name", "agent-" + (i + 1)));
            // The engine is trimmed and lower-cased with the ROOT locale: " LLM " becomes "llm";
            // any other value, such as "webhook", is deployed as rule-based.
            String engine = String.valueOf(def.getOrDefault("engine", "rule-based"))
                    .toLowerCase(java.util.Locale.ROOT).trim();
            // Unknown engines fall back to rule-based.
            if (!engine.equals("llm") && !engine.equals("mcp") && !engine.equals("rule-based")) {
                engine = "rule-based";
            }

            String inputTopic;
            // Input topic priority: explicit inputTopic, then the output of the agent named by
            // "after" (an unknown name falls back to the pipeline input), then the previous
            // agent's output, then the pipeline input.
            if (def.containsKey("inputTopic")) {
                inputTopic = String.valueOf(def.get("inputTopic"));
            } else if (def.containsKey("after")) {
                String afterName = String.valueOf(def.get("after"));
                inputTopic = agentOutputTopics.getOrDefault(afterName, pipelineInputTopic);
            } else if (previousAgentName != null) {
                inputTopic = agentOutputTopics.getOrDefault(previousAgentName, pipelineInputTopic);
            } else {
                inputTopic = pipelineInputTopic;
            }

            String outputTopic = agentOutputTopics.get(agentName);

            // Copy the engine-relevant fields of the definition into the agent config.
            LinkedHashMap<String, Object> config = new LinkedHashMap<>();
            // The config copies only the engine-relevant fields the definition carries; other
            // keys, such as after or outputTopic, stay out of the agent config.
            if (def.containsKey("provider"))    config.put("provider", def.get("provider"));
            if (def.containsKey("model"))       config.put("model", def.get("model"));
            if (def.containsKey("systemPrompt")) config.put("systemPrompt", def.get("systemPrompt"));
            if (def.containsKey("rules"))       config.put("rules", def.get("rules"));
            if (def.containsKey("mcpServer"))   config.put("mcpServer", def.get("mcpServer"));
            if (def.containsKey("mcpTools"))    config.put("mcpTools", def.get("mcpTools"));
            else if ("mcp".equals(engine)) {
                // An mcp agent without mcpTools is still deployed; only this warning records the
                // gap.
                log.warn("Pipeline '{}': mcp agent '{}' created without mcpTools — it will not be "
                        + "able to call any external tool until the operator sets them in the canvas "
                        + "config panel.", name, agentName);
            }
            if (def.containsKey("passThroughFields")) {
                // Whitelist of fields the agent emits as-is from its input.
                config.put("passThroughFields", def.get("passThroughFields"));
            }

            // llm agents with a missing or very short systemPrompt are only warned about.
            if ("llm".equals(engine)) {
                Object p = def.get("systemPrompt");
                // A missing prompt, or one under 40 characters after trimming, triggers a warning;
                // deployment continues either way.
                if (p == null || String.valueOf(p).trim().length() < 40) {
                    log.warn("Pipeline '{}': llm agent '{}' has a trivial systemPrompt ({} chars) "
                            + "— operator should expand it in the canvas.", name, agentName,
                            p == null ? 0 : String.valueOf(p).trim().length());
                }
            }

            // Map.copyOf gives the agent an unmodifiable snapshot of this config, and the agent
            // description names the pipeline.
            PulseAgentConfig agentConfig = new PulseAgentConfig(
                    agentName, engine, inputTopic, outputTopic, "Pipeline: " + name,
                    1, 0.0, Map.copyOf(config));
            String engineLabel = switch (engine) {
                case "llm" -> "LLM";
                case "mcp" -> "MCP";
                default -> "Rule-based";
            };

            // deploy and start run in separate tries so a start failure leaves the agent deployed
            // and listed in agentIds.
            try {
                String agentId = agentManager.deploy(agentConfig);
                agentIds.add(agentId);
                graphIds.add(agentId);
                try {
                    agentManager.start(agentId);
                    startedCount++;
                    deployedInfo.add("**" + agentName + "** (" + engineLabel + ")");
                } catch (IllegalStateException startFailed) {
                    // The agent stays deployed but stopped so the operator can start
                    // it later once the missing MCP plugin is installed.
                    String msg = startFailed.getMessage() == null ? "" : startFailed.getMessage();
                    // Only IllegalStateException start failures reach this branch. Trace:
                    // "...missing MCP plugin(s): a-mcp, b-mcp. Install..." loses everything
                    // through the colon, then everything from ". Install", leaving "a-mcp, b-mcp",
                    // which is split and trimmed into two plugin names.
                    if (msg.contains("missing MCP plugin")) {
                        // Extract "youtube-mcp" chunk from "missing MCP plugin(s): youtube-mcp."
                        String plugins = msg.replaceAll(".*missing MCP plugin\\(s\\): ", "")
                                .replaceAll("\\. Install.*", "");
                        // A LinkedHashSet keeps each plugin once, in first-seen order, across all
                        // pending agents.
                        missingPlugins.addAll(Arrays.stream(plugins.split(","))
                                .map(String::trim).filter(s -> !s.isBlank()).toList());
                        deployedInfo.add("**" + agentName + "** (" + engineLabel + ") — pending prerequisites");
                        log.warn("Pipeline '{}': agent '{}' deployed but not started — missing plugin(s): {}",
                                name, agentName, plugins);
                    } else {
                        deployedInfo.add("**" + agentName + "** — failed to start");
                        log.error("Pipeline '{}': agent '{}' deployed but start() failed",
                                name, agentName, startFailed);
                    }
                }
            } catch (Exception e) {
                // Keeps graphIds at one entry per definition: if deploy succeeded and a later step
                // threw something other than IllegalStateException, the id is already there (size
                // i+1) and nothing is added; if deploy itself threw, the agent name is recorded
                // instead.
                if (graphIds.size() == i) graphIds.add(agentName);
                deployedInfo.add("**" + agentName + "** — failed to deploy");
                log.error("Pipeline '{}': failed to deploy agent '{}'", name, agentName, e);
            }
            previousAgentName = agentName;
        }

        String pipelineId = UUID.randomUUID().toString();
        String now = Instant.now().toString();
        String agentIdsJson;
        // Falls back to "[]" if the id list cannot be serialised.
        try { agentIdsJson = MAPPER.writeValueAsString(agentIds); }
        catch (Exception e) { agentIdsJson = "[]"; }

        // Graph JSON so the editor can load this pipeline back into the canvas.
        String graphJson = buildGraphJsonFromChatDefs(agentDefs, agentOutputTopics, graphIds);

        // The caller's org from OrgContext, or its default.
        String orgId = OrgContext.currentOrDefault();
        // State changes for chat-created pipelines are attributed to the fixed chat user id.
        String chatActor = CHAT_DEFAULT_USER_ID;
        // The row is written after all deploys; created_at and last_state_changed_at share one
        // timestamp, and the stored state is RUNNING whatever the individual start results were.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO pulse_pipelines (id, name, description, agent_ids, graph_json, "
                 + "created_at, org_id, lifecycle_state, last_state_changed_at, state_changed_by) "
                 + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
             )) {
            ps.setString(1, pipelineId);
            ps.setString(2, name);
            ps.setString(3, description);
            ps.setString(4, agentIdsJson);
            ps.setString(5, graphJson);
            ps.setString(6, now);
            ps.setString(7, orgId);
            ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
            ps.setString(9, now);
            ps.setString(10, chatActor);
            ps.executeUpdate();
        } catch (SQLException e) {
            // On failure the deployed agents stay in place with no pipeline row pointing to them;
            // the reply says so.
            return "Agents deployed but failed to save pipeline: " + e.getMessage();
        }

        // Record the initial RUNNING transition.
        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            // Recorded only after the row exists; null is passed as the previous state for a new
            // pipeline.
            lifecycle.transition(pipelineId, null, PipelineLifecycleManager.State.RUNNING,
                    "pipeline created (chat)", chatActor);
        }

        StringBuilder sb = new StringBuilder();
        // The marker carries the new pipeline id in an HTML comment, ahead of the visible text.
        sb.append("<!-- pipeline:").append(pipelineId).append(" -->\n\n");
        sb.append("**").append(name).append("** is ready.\n\n");
        sb.append(String.join(" → ", deployedInfo));
        sb.append("\n\n");
        // Worked counts: A, B, C deploy; A starts, B waits on a plugin, C fails to start, giving
        // running 1, pending 1, failedStart 3-1-1 = 1, so the third branch lists the plugins plus
        // one other failure. Agents whose deploy failed are not in agentIds and do not enter these
        // counts.
        long pending = deployedInfo.stream().filter(s -> s.contains("pending prerequisites")).count();
        long running = startedCount;
        long failedStart = agentIds.size() - pending - running;
        if (pending == 0 && failedStart == 0) {
            sb.append("All ").append(agentIds.size()).append(" agents are deployed and running.");
        } else if (pending == 0) {
            sb.append(running).append(" of ").append(agentIds.size()).append(" agents are running; ")
              .append(failedStart).append(" are deployed but failed to start.");
        } else {
            sb.append(running).append(" of ").append(agentIds.size()).append(" agents are running; ")
              .append(pending).append(" are deployed but waiting on MCP plugin(s): **")
              .append(String.join(", ", missingPlugins)).append("**. ")
              .append("Open [Settings → MCP Plugins](/settings?section=mcp) to install them, ")
              .append("then click *Start* on each pending agent.");
            if (failedStart > 0) {
                sb.append(" ").append(failedStart).append(" other agent(s) failed to start.");
            }
        }
        return sb.toString();
    }

    private String executeListPipelines() {
        if (dataSource == null) return "Pipeline storage not available.";
        var pipelines = new java.util.ArrayList<Map<String, Object>>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT id, name, description, agent_ids, created_at FROM pulse_pipelines WHERE org_id = ? ORDER BY created_at DESC")) {
            // Only rows of the caller's org, or its default, are listed, newest first by
            // created_at.
            ps.setString(1, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    LinkedHashMap<String, Object> p = new LinkedHashMap<>();
                    p.put("id", rs.getString("id"));
                    p.put("name", rs.getString("name"));
                    p.put("description", rs.getString("description"));
                    p.put("agentIds", rs.getString("agent_ids"));
                    p.put("createdAt", rs.getString("created_at"));
                    pipelines.add(p);
                }
            }
        } catch (SQLException e) {
            return "Error listing pipelines: " + e.getMessage();
        }
        if (pipelines.isEmpty()) return "No pipelines created yet.";

        StringBuilder sb = new StringBuilder(pipelines.size() + " pipeline(s):\n\n");
        for (var p : pipelines) {
            sb.append("- **").append(p.get("name")).append("** (id: `").append(p.get("id")).append("`)");
            String desc = String.valueOf(p.getOrDefault("description", ""));
            if (!desc.isBlank()) sb.append(" — ").append(desc);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Deletes a pipeline of the caller's org: lifecycle STOPPING, webhook unmount,
     * agent removal, row delete, lifecycle STOPPED. The lifecycle, unmount and
     * agent-removal steps are best-effort; their failures are logged.
     */
    private String executeDeletePipeline(Map<String, Object> args) {
        if (agentManager == null) return "Agent manager not available.";
        if (dataSource == null) return "Pipeline storage not available.";
        String pipelineId = String.valueOf(args.getOrDefault("pipelineId", ""));
        if (pipelineId.isBlank()) return "Error: pipelineId is required.";

        // Resolve the actor from the JWT context for the lifecycle audit trail.
        com.cydato.pulse.security.JwtClaims caller =
                com.cydato.pulse.api.PulseHttpServer.currentUser();
        // Without caller claims the actor falls back to the fixed chat user id.
        String actor = caller != null ? caller.userId() : CHAT_DEFAULT_USER_ID;

        // Destructive op: JWT callers need ADMIN; callers without a JWT are let through.
        if (caller != null && !caller.roles().contains(
                com.cydato.pulse.security.PulseUser.PulseRole.ADMIN)) {
            // Callers with claims but without ADMIN are refused before anything is read or
            // changed.
            return "Error: deleting a pipeline requires the ADMIN role. Ask an "
                    + "organisation admin to perform the deletion or have your role "
                    + "upgraded in Settings → Members.";
        }
        String currentOrg = com.cydato.pulse.security.OrgContext.currentOrDefault();

        // Read agent ids + verify the pipeline exists in the caller's org.
        List<String> agentIds = List.of();
        // The select doubles as the org check: a pipeline of another org reads as not found and
        // nothing is touched.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT agent_ids FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, currentOrg);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "Pipeline not found: " + pipelineId;
                // Unreadable agent_ids leaves the list empty, so no agents are removed but the row
                // is still deleted.
                try { agentIds = MAPPER.readValue(rs.getString("agent_ids"),
                        new TypeReference<List<String>>() {}); }
                catch (Exception e) { /* corrupted — proceed with row drop */ }
            }
        } catch (SQLException e) { return "Error loading pipeline: " + e.getMessage(); }

        // Lifecycle: STOPPING transition, best-effort.
        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            // STOPPING is recorded before any teardown; a failure is logged and the delete
            // continues.
            try { lifecycle.transition(pipelineId, null,
                    PipelineLifecycleManager.State.STOPPING,
                    "pipeline delete (chat)", actor); }
            catch (Exception e) {
                log.warn("Chat delete: lifecycle STOPPING transition failed for {}: {}",
                        pipelineId, e.getMessage());
            }
        }

        // Unmount any webhook source listeners before removing agents. Best-effort.
        PipelineWebhookSourceMounter mounter = webhookSourceMounter;
        if (mounter != null) {
            try { mounter.unmountAll(pipelineId); }
            catch (Exception e) {
                log.warn("Chat delete: webhook unmount failed for {}: {}", pipelineId, e.getMessage());
            }
        }

        // Remove each agent best-effort — a failure on one agent should not
        // block the cleanup of the others.
        int removed = 0;
        for (String agentId : agentIds) {
            // removed counts only successful removals and feeds the final reply.
            try { agentManager.remove(agentId); removed++; }
            catch (Exception e) {
                log.warn("Failed to remove agent {} from pipeline {}", agentId, pipelineId, e);
            }
        }
        // Drop the pipeline row — still scoped to the caller's org
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_pipelines WHERE id = ? AND org_id = ?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, currentOrg);
            // Zero deleted rows means the pipeline disappeared between the select and this delete.
            int deleted = ps.executeUpdate();
            if (deleted == 0) return "Pipeline not found or not in your organisation: " + pipelineId;
        } catch (SQLException e) {
            return "Agents removed but failed to delete pipeline record: " + e.getMessage();
        }

        // Lifecycle: STOPPED terminal transition. The row is already gone, so
        // a failure here is only logged at debug level.
        if (lifecycle != null) {
            try { lifecycle.transition(pipelineId, null,
                    PipelineLifecycleManager.State.STOPPED,
                    "pipeline deleted (chat)", actor); }
            catch (Exception e) {
                log.debug("Chat delete: lifecycle STOPPED transition after DELETE failed (row already gone) for {}: {}",
                        pipelineId, e.getMessage());
            }
        }

        return "Pipeline `" + pipelineId + "` deleted. " + removed + " agent(s) removed.";
    }

    /**
     * Builds the graph_json payload from the chat agentDefs, their output topics
     * and the assigned agent ids. Edges are always empty. Webhook agents become
     * source nodes with subType "webhook"; the raw agentDef is kept under "config".
     * Returns an empty graph when {@code agentDefs} is null or serialisation fails.
     */
    String buildGraphJsonFromChatDefs(List<Map<String, Object>> agentDefs,
                                       Map<String, String> agentOutputTopics,
                                       List<String> agentIds) {
        // Null definitions give the same empty-graph text used when serialisation fails.
        if (agentDefs == null) return "{\"nodes\":[],\"edges\":[]}";

        List<Map<String, Object>> nodes = new ArrayList<>(agentDefs.size());
        final List<Map<String, String>> edges = List.of();
        for (int i = 0; i < agentDefs.size(); i++) {
            Map<String, Object> def = agentDefs.get(i);
            // The default name here uses the zero-based index, "agent-0" for the first definition.
            String name = String.valueOf(def.getOrDefault("name", "agent-" + i));
            // The engine is read from the raw definition, not the normalised one used at deploy,
            // so a "webhook" entry becomes a source node here.
            String engine = String.valueOf(def.getOrDefault("engine", "rule-based"));
            boolean isWebhook = "webhook".equalsIgnoreCase(engine);
            // The output topic is looked up by name; a missing entry or a null map gives an empty
            // string.
            String outputTopic = agentOutputTopics == null ? "" : String.valueOf(agentOutputTopics.getOrDefault(name, ""));
            // An input topic appears only when the definition set it explicitly; topics derived
            // from chaining are not recorded in the node.
            String inputTopic = def.get("inputTopic") != null ? String.valueOf(def.get("inputTopic")) : "";

            Map<String, Object> node = new LinkedHashMap<>();
            // The node id is the agent id at the same position, or the name when the id list is
            // shorter.
            node.put("id",         i < agentIds.size() ? agentIds.get(i) : name);
            node.put("label",      name);
            node.put("type",       isWebhook ? "source" : "agent");
            if (isWebhook) {
                node.put("subType", "webhook");
            }
            node.put("engine",     engine);
            node.put("inputTopic", inputTopic);
            node.put("outputTopic", outputTopic);
            // config carries a shallow copy of the whole definition, so nested lists and maps are
            // shared with it.
            Map<String, Object> nodeConfig = new LinkedHashMap<>(def);
            node.put("config", nodeConfig);
            nodes.add(node);
        }

        try {
            // The top level is a Map.of; node maps are LinkedHashMaps, so field order inside each
            // node is kept in the JSON.
            return MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", edges));
        } catch (Exception e) {
            log.warn("buildGraphJsonFromChatDefs: serialisation failed, persisting empty graph (B81 webhook re-mount disabled): {}",
                    e.getMessage());
            return "{\"nodes\":[],\"edges\":[]}";
        }
    }

    /**
     * Builds the graph_json payload for template-deployed pipelines: each template
     * node is copied with its id replaced by the assigned agent id (or its label)
     * and an empty config map when it has none.
     */
    String buildGraphJsonFromTemplateNodes(List<Map<String, Object>> templateNodes,
                                             List<String> agentIds) {
        if (templateNodes == null) return "{\"nodes\":[],\"edges\":[]}";
        List<Map<String, Object>> nodes = new ArrayList<>(templateNodes.size());
        for (int i = 0; i < templateNodes.size(); i++) {
            Map<String, Object> source = templateNodes.get(i);
            // Copy the source map so we don't mutate the registry's view.
            Map<String, Object> node = new LinkedHashMap<>(source);
            // The id is the entry at the same position of agentIds (an agent id, or the label
            // recorded for a failed deploy); past the end it falls back to the label, then to
            // "agent-i".
            String agentId = i < agentIds.size() ? agentIds.get(i) : String.valueOf(source.getOrDefault("label", "agent-" + i));
            node.put("id", agentId);
            // A missing or non-map config is replaced by an empty map so every node carries one.
            if (!(node.get("config") instanceof Map)) {
                node.put("config", new LinkedHashMap<>());
            }
            nodes.add(node);
        }
        try {
            return MAPPER.writeValueAsString(Map.of("nodes", nodes, "edges", List.of()));
        } catch (Exception e) {
            log.warn("buildGraphJsonFromTemplateNodes: serialisation failed, persisting empty graph (B81 webhook re-mount disabled): {}",
                    e.getMessage());
            return "{\"nodes\":[],\"edges\":[]}";
        }
    }

    // ── Retention ─────────────────────────────────────────────

    private String executeGetRetention() {
        if (maintenanceService == null) return "Maintenance service not available.";
        return maintenanceService.getStatus();
    }

    private String executeUpdateRetention(Map<String, Object> args) {
        String setting = String.valueOf(args.getOrDefault("setting", ""));
        // value must be a JSON number; absent gives -1, which the check below rejects. Zero
        // passes.
        int value = args.containsKey("value") ? ((Number) args.get("value")).intValue() : -1;
        if (setting.isBlank() || "null".equals(setting)) return "Error: setting is required.";
        if (value < 0) return "Error: value must be a positive number.";

        var c = pvscConfig;
        // Each known setting name returns its confirmation text; any other name returns the list
        // of accepted names.
        return switch (setting) {
            case "chatHistoryDays" -> "Chat history retention set to " + value + " days. Takes effect at next maintenance run.";
            case "eventDays" -> "Event retention set to " + value + " days.";
            case "sessionDays" -> "Session retention set to " + value + " days.";
            case "memoryDays" -> "Memory retention set to " + value + " days.";
            case "maxEventsPerTopic" -> "Max events per topic set to " + value + ".";
            case "maintenanceIntervalHours" -> "Maintenance interval set to every " + value + " hours.";
            default -> "Unknown setting: " + setting + ". Available: chatHistoryDays, eventDays, sessionDays, memoryDays, maxEventsPerTopic, maintenanceIntervalHours";
        };
    }

    private String executeRunMaintenance() {
        if (maintenanceService == null) return "Maintenance service not available.";
        return maintenanceService.runMaintenance();
    }

    // ── User guide ────────────────────────────────────────────

    private String executeUserGuideSearch(Map<String, Object> args) {
        if (userGuideStore == null) return "User guide is not available on this server.";
        // strip removes leading and trailing whitespace, and the "null" check covers an explicit
        // null argument.
        String query = String.valueOf(args.getOrDefault("query", "")).strip();
        if (query.isEmpty() || "null".equals(query)) return "Error: query is required.";
        // A non-string locale is ignored and null passed on, leaving the locale choice to the
        // store.
        String locale = args.get("locale") instanceof String s ? s : null;
        // At most five hits are requested from the store.
        List<UserGuideStore.SearchHit> hits = userGuideStore.search(query, locale, 5);
        if (hits.isEmpty()) {
            // An empty result lists every section id so the model can fall back to
            // user_guide_get_section.
            return "No guide section matches \"" + query + "\". Try user_guide_get_section with one of: "
                    + String.join(", ", userGuideStore.getSectionIds());
        }
        try {
            List<Map<String, Object>> payload = new ArrayList<>(hits.size());
            for (var h : hits) {
                // Map.of rejects null values, so a hit with a null field throws and the catch
                // below returns an error text.
                payload.add(new LinkedHashMap<>(Map.of(
                        "sectionId", h.sectionId(),
                        "title", h.title(),
                        "snippet", h.snippet(),
                        "locale", h.locale())));
            }
            // The reply is JSON of the form {query, hits:[{sectionId, title, snippet, locale}]},
            // not prose.
            return MAPPER.writeValueAsString(Map.of("query", query, "hits", payload));
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    private String executeUserGuideGetSection(Map<String, Object> args) {
        if (userGuideStore == null) return "User guide is not available on this server.";
        String sectionId = String.valueOf(args.getOrDefault("sectionId", "")).strip();
        if (sectionId.isEmpty() || "null".equals(sectionId)) {
            return "Error: sectionId is required. Available: " + String.join(", ", userGuideStore.getSectionIds());
        }
        // The id is checked against the known sections before the locale-specific fetch, so a typo
        // gets the list of valid ids.
        if (!userGuideStore.isKnownSection(sectionId)) {
            return "Error: unknown section \"" + sectionId + "\". Available: "
                    + String.join(", ", userGuideStore.getSectionIds());
        }
        String locale = args.get("locale") instanceof String s ? s : null;
        Optional<String> body = userGuideStore.getSection(locale, sectionId);
        // An empty Optional means the section id is known but no body came back for that lookup.
        return body.orElse("Section \"" + sectionId + "\" is empty.");
    }

    // ── Memory ────────────────────────────────────────────────

    private String executeRemember(Map<String, Object> args) {
        if (conversationEngine == null) return "Memory system not available.";
        String content = String.valueOf(args.getOrDefault("content", ""));
        String category = String.valueOf(args.getOrDefault("category", "general"));
        if (content.isBlank() || "null".equals(content)) return "Error: content is required.";
        // Memories are saved for the fixed user "default" with source "chat"; the category is
        // passed through unchecked, with "general" when omitted.
        conversationEngine.saveMemory("default", category, content, "chat");
        // The reply prefix depends on the category; every unlisted category, "general" included,
        // shares the default prefix.
        String icon = switch (category) {
            case "correction" -> "\u26a0\ufe0f";
            case "preference" -> "\ud83d\udca1";
            case "pipeline_pattern" -> "\ud83d\udd00";
            default -> "\ud83d\udcdd";
        };
        return icon + " Noted. I'll remember this for future conversations.";
    }

    private String executeRecall(Map<String, Object> args) {
        if (conversationEngine == null) return "Memory system not available.";
        // Loads every memory of user "default", in the order the engine returns them.
        List<Map<String, String>> memories = conversationEngine.loadMemories("default");
        if (memories.isEmpty()) return "No memories stored yet.";
        StringBuilder sb = new StringBuilder(memories.size() + " memories:\n\n");
        for (var mem : memories) {
            String cat = mem.get("category");
            String icon = switch (cat) {
                case "correction" -> "\u26a0\ufe0f";
                case "preference" -> "\ud83d\udca1";
                case "pipeline_pattern" -> "\ud83d\udd00";
                default -> "\ud83d\udcdd";
            };
            sb.append("- ").append(icon).append(" [").append(cat).append("] ").append(mem.get("content")).append("\n");
        }
        return sb.toString();
    }

    private String executeForget(Map<String, Object> args) {
        if (conversationEngine == null) return "Memory system not available.";
        String fragment = String.valueOf(args.getOrDefault("content_fragment", ""));
        if (fragment.isBlank() || "null".equals(fragment)) return "Error: content_fragment is required.";
        // deleteMemory returns how many memories matched the fragment, and the reply quotes that
        // number.
        int deleted = conversationEngine.deleteMemory("default", fragment);
        return deleted > 0
                ? "Forgot " + deleted + " memory(ies) matching '" + fragment + "'."
                : "No memories found matching '" + fragment + "'.";
    }

    // ── Templates ─────────────────────────────────────────────

    private String executeListTemplates() {
        TemplateHealthChecker checker = templateHealthChecker;
        if (checker == null) return "Template system not available.";
        var statuses = checker.checkAllTemplates();
        if (statuses.isEmpty()) return "No templates available.";
        StringBuilder sb = new StringBuilder(statuses.size() + " pipeline template(s) available:\n\n");
        // Each template line combines the checker's static category and description lookups with
        // its compact status badge.
        for (var status : statuses) {
            String category = TemplateHealthChecker.resolveTemplateCategory(status.templateId());
            String desc = TemplateHealthChecker.resolveTemplateDescription(status.templateId());
            String badge = checker.formatCompactStatus(status);
            sb.append("- **").append(status.templateName()).append("** [").append(category).append("]\n");
            sb.append("  ").append(desc).append("\n");
            sb.append("  Status: ").append(badge);
            // The deployed count is shown only when some agents of the template already exist.
            if (status.deployedAgents() > 0) {
                sb.append(" (").append(status.deployedAgents()).append("/").append(status.totalAgents())
                  .append(" agents deployed)");
            }
            sb.append("\n\n");
        }
        sb.append("Use **check_template_status** with a template ID for details, ");
        sb.append("or **deploy_template** to deploy one.");
        return sb.toString();
    }

    private String executeCheckTemplateStatus(Map<String, Object> args) {
        TemplateHealthChecker checker = templateHealthChecker;
        if (checker == null) return "Template system not available.";
        String templateId = String.valueOf(args.getOrDefault("templateId", ""));
        if (templateId.isBlank() || "null".equals(templateId)) {
            return "Error: templateId is required. Available: " + String.join(", ", checker.getKnownTemplateIds());
        }
        // checkTemplate returns null for an unknown id, which is answered with the list of known
        // ids.
        TemplateHealthChecker.TemplateStatus status = checker.checkTemplate(templateId);
        if (status == null) {
            return "Template not found: " + templateId + ". Available: "
                    + String.join(", ", checker.getKnownTemplateIds());
        }
        return checker.formatStatus(status);
    }

    private String executeDeployTemplate(Map<String, Object> args) {
        if (agentManager == null) return "Agent manager not available.";
        if (dataSource == null) return "Pipeline storage not available.";
        TemplateHealthChecker checker = templateHealthChecker;
        if (checker == null) return "Template system not available.";
        String templateId = String.valueOf(args.getOrDefault("templateId", ""));
        if (templateId.isBlank() || "null".equals(templateId)) {
            return "Error: templateId is required. Available: " + String.join(", ", checker.getKnownTemplateIds());
        }
        TemplateHealthChecker.TemplateStatus status = checker.checkTemplate(templateId);
        if (status == null) {
            return "Template not found: " + templateId + ". Available: "
                    + String.join(", ", checker.getKnownTemplateIds());
        }

        // Readiness problems are reported as warnings; they don't block the deploy.
        List<String> warnings = new ArrayList<>();
        // Readiness problems become warnings printed above the result; deployment continues
        // regardless.
        if (!status.llmReady()) {
            warnings.add("LLM provider is not configured (LLM-based agents will not work)");
        }
        for (TemplateHealthChecker.PluginStatus ps : status.pluginStatuses()) {
            if (!ps.isReady()) warnings.add(ps.displayName() + " plugin is not ready (missing API keys)");
        }

        // Nodes come from the default template registry; a template without nodes is refused
        // before anything is deployed.
        List<Map<String, Object>> templateNodes = findTemplateNodes(templateId);
        if (templateNodes == null || templateNodes.isEmpty()) {
            return "Template '" + templateId + "' has no nodes defined.";
        }

        // templateConfig is used only when it is a map; substitution replaces the registry nodes,
        // and a substitution failure aborts before any deploy.
        @SuppressWarnings("unchecked")
        Map<String, Object> templateConfig = args.get("templateConfig") instanceof Map<?, ?> tc
                ? (Map<String, Object>) tc : Map.of();
        if (!templateConfig.isEmpty() && templateWizardService != null) {
            try {
                templateNodes = templateWizardService.substituteNodes(templateId, templateConfig);
            } catch (Exception e) {
                log.warn("Template config substitution failed for {}: {}", templateId, e.getMessage());
                return "Error: template config validation failed — " + e.getMessage();
            }
        } else if (!templateConfig.isEmpty()) {
            // A non-empty config without the wizard service is refused rather than deployed with
            // the unsubstituted nodes.
            return "Error: templateConfig was supplied but the wizard substitution service is not available. "
                    + "Re-deploy Pulse or contact the operator.";
        }

        // The slug of the template id names the default topics: "email-triage" keeps its form and
        // starts at pulse.email-triage.input.
        String slugName = templateId.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        List<String> agentIds = new ArrayList<>();
        // One id per template node position (agent id, or the label when deploy failed).
        List<String> graphIds = new ArrayList<>();
        List<String> deployedInfo = new ArrayList<>();
        // Chaining follows list order, and previousOutputTopic advances even when a node fails to
        // deploy.
        String previousOutputTopic = null;
        for (int i = 0; i < templateNodes.size(); i++) {
            Map<String, Object> node = templateNodes.get(i);
            String label = String.valueOf(node.getOrDefault("label", "agent-" + i));
            // The node's config is cast to a map without a type check; a node without config gets
            // an empty map.
            @SuppressWarnings("unchecked")
            Map<String, Object> nodeConfig = node.containsKey("config")
                    ? (Map<String, Object>) node.get("config") : Map.of();
            // Nodes chain in order unless their config names an input topic.
            String inputTopic = previousOutputTopic != null ? previousOutputTopic
                    : "pulse." + slugName + ".input";
            // An explicit inputTopic in the node config overrides the chained topic.
            if (nodeConfig.containsKey("inputTopic")) {
                inputTopic = String.valueOf(nodeConfig.get("inputTopic"));
            }
            String outputTopic = nodeConfig.containsKey("outputTopic")
                    ? String.valueOf(nodeConfig.get("outputTopic"))
                    : "pulse." + slugName + "." + label.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".output";
            // The engine comes from the node's config, defaulting to rule-based.
            String engine = nodeConfig.containsKey("engine") ? String.valueOf(nodeConfig.get("engine")) : "rule-based";

            // The whole node config, including topic and engine keys, becomes the agent config.
            LinkedHashMap<String, Object> agentConfigMap = new LinkedHashMap<>(nodeConfig);
            PulseAgentConfig agentConfig = new PulseAgentConfig(label, engine, inputTopic, outputTopic,
                    "Template: " + status.templateName(), 1, 0.0, Map.copyOf(agentConfigMap));
            // deploy and start share one try: a start failure marks the node [failed] even though
            // it was deployed and its id is already recorded.
            try {
                String agentId = agentManager.deploy(agentConfig);
                agentIds.add(agentId);
                graphIds.add(agentId);
                agentManager.start(agentId);
                String engineLabel = switch (engine) {
                    case "llm" -> "LLM";
                    case "mcp" -> "MCP";
                    case "webhook" -> "Webhook";
                    case "imap" -> "IMAP";
                    default -> "Rule-based";
                };
                deployedInfo.add("- **[done]** " + label + " (" + engineLabel + ")");
                log.info("Template '{}': deployed agent '{}' (id: {})", templateId, label, agentId);
            } catch (Exception e) {
                // Same alignment guard as the chat path: one graphIds entry per node position, the
                // label when deploy threw.
                if (graphIds.size() == i) graphIds.add(label);
                deployedInfo.add("- **[failed]** " + label + ": " + e.getMessage());
                log.error("Template '{}': failed to deploy agent '{}'", templateId, label, e);
            }
            previousOutputTopic = outputTopic;
        }

        String pipelineId = UUID.randomUUID().toString();
        String now = Instant.now().toString();
        String agentIdsJson;
        try { agentIdsJson = MAPPER.writeValueAsString(agentIds); }
        catch (Exception e) { agentIdsJson = "[]"; }

        String graphJson = buildGraphJsonFromTemplateNodes(templateNodes, graphIds);
        String tplChatActor = CHAT_DEFAULT_USER_ID;
        // The row's name is the template's display name, its description names the template id,
        // and its org comes from the caller's context.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO pulse_pipelines (id, name, description, agent_ids, graph_json, "
                 + "created_at, org_id, lifecycle_state, last_state_changed_at, state_changed_by) "
                 + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
             )) {
            ps.setString(1, pipelineId);
            ps.setString(2, status.templateName());
            ps.setString(3, "Deployed from template: " + templateId);
            ps.setString(4, agentIdsJson);
            ps.setString(5, graphJson);
            ps.setString(6, now);
            ps.setString(7, OrgContext.currentOrDefault());
            ps.setString(8, PipelineLifecycleManager.State.RUNNING.wire());
            ps.setString(9, now);
            ps.setString(10, tplChatActor);
            ps.executeUpdate();
        } catch (SQLException e) {
            // The agents are already running; a failed save is reported to the caller.
            log.error("Failed to persist template pipeline: {}", e.getMessage());
            return "Agents deployed but failed to save pipeline: " + e.getMessage();
        }

        PipelineLifecycleManager lifecycle = lifecycleManager;
        if (lifecycle != null) {
            lifecycle.transition(pipelineId, null, PipelineLifecycleManager.State.RUNNING,
                    "pipeline created (chat template)", tplChatActor);
        }

        StringBuilder sb = new StringBuilder();
        if (!warnings.isEmpty()) {
            sb.append("**Warnings:**\n");
            for (String w : warnings) sb.append("- ").append(w).append("\n");
            sb.append("\n");
        }
        sb.append("**").append(status.templateName()).append("** deployed.\n\n");
        sb.append(String.join("\n", deployedInfo));
        // The running count is the number of lines marked [done], so a node that deployed but
        // failed to start is not counted.
        sb.append("\n\n").append(deployedInfo.stream().filter(s -> s.startsWith("- **[done]**")).count())
          .append(" agent(s) deployed and running.\n\n");
        sb.append("[Open in pipeline canvas](/pipelines)");
        return sb.toString();
    }

    private String executeGetTemplatePrerequisites(Map<String, Object> args) {
        TemplateHealthChecker checker = templateHealthChecker;
        if (checker == null) return "Template system not available.";
        String templateId = String.valueOf(args.getOrDefault("templateId", ""));
        if (templateId.isBlank() || "null".equals(templateId)) {
            return "Error: templateId is required. Available: " + String.join(", ", checker.getKnownTemplateIds());
        }
        TemplateHealthChecker.TemplateStatus status = checker.checkTemplate(templateId);
        if (status == null) {
            return "Template not found: " + templateId + ". Available: "
                    + String.join(", ", checker.getKnownTemplateIds());
        }
        return checker.formatPrerequisites(status);
    }

    private List<Map<String, Object>> findTemplateNodes(String templateId) {
        return PipelineTemplateRegistry.getDefault().nodesOf(templateId);
    }

    /* ── Journey tools ──
     * list_journeys reads the static registry; the other tools need a wired
     * JourneyService and otherwise return a refusal. */

    private String executeListJourneys() {
        // Uses the static default registry, so listing works without a JourneyService.
        JourneyRegistry registry = JourneyRegistry.getDefault();
        if (registry.isEmpty()) {
            return "No journeys are installed yet. The first journey (business-launcher) ships with the M7 milestone.";
        }
        StringBuilder sb = new StringBuilder("**Available journeys:**\n\n");
        for (Journey j : registry.all()) {
            sb.append("- **").append(j.id()).append("** — ").append(j.name());
            sb.append(" (").append(j.steps().size()).append(" steps)");
            if (!j.description().isBlank()) {
                sb.append("\n  ").append(j.description());
            }
            sb.append("\n");
        }
        sb.append("\nStart one with `start_journey { journeyId, initialInput: { ... } }`.");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private String executeStartJourney(Map<String, Object> args) {
        if (journeyService == null) {
            return "Journey runtime not available — feature is wired in PulseApplication "
                  + "but the JourneyService bean isn't set on this executor.";
        }
        String journeyId = String.valueOf(args.getOrDefault("journeyId", ""));
        if (journeyId.isBlank() || "null".equals(journeyId)) {
            return "Error: journeyId is required. Use `list_journeys` to see what's available.";
        }
        // A non-map initialInput becomes an empty map.
        Map<String, Object> initialInput = args.get("initialInput") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        // IllegalArgumentException from start is reported plainly; any other failure is logged
        // with its stack trace and reported as a start failure. The third start argument is passed
        // as null.
        try {
            JourneyRun run = journeyService.start(journeyId, initialInput, null);
            return formatRun(run);
        } catch (IllegalArgumentException e) {
            return "Error: " + e.getMessage();
        } catch (Exception e) {
            log.error("start_journey failed for {}: {}", journeyId, e.getMessage(), e);
            return "Journey start failed: " + e.getMessage();
        }
    }

    private String executeGetJourneyRun(Map<String, Object> args) {
        if (journeyService == null) {
            return "Journey runtime not available.";
        }
        String runId = String.valueOf(args.getOrDefault("runId", ""));
        if (runId.isBlank() || "null".equals(runId)) {
            return "Error: runId is required.";
        }
        // getRun's Optional maps to the formatted run or to a not-found message naming the run id.
        return journeyService.getRun(runId)
                .map(this::formatRun)
                .orElse("Journey run not found: " + runId);
    }

    private String executeAdvanceJourney(Map<String, Object> args) {
        if (journeyService == null) {
            return "Journey runtime not available.";
        }
        String runId = String.valueOf(args.getOrDefault("runId", ""));
        if (runId.isBlank() || "null".equals(runId)) {
            return "Error: runId is required.";
        }
        // A non-map approvalPayload is passed to advance as null.
        @SuppressWarnings("unchecked")
        Map<String, Object> approvalPayload = args.get("approvalPayload") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        try {
            JourneyRun run = journeyService.advance(runId, approvalPayload);
            return formatRun(run);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return "Error: " + e.getMessage();
        } catch (Exception e) {
            log.error("advance_journey failed for {}: {}", runId, e.getMessage(), e);
            return "Journey advance failed: " + e.getMessage();
        }
    }

    /** Render a {@link JourneyRun} as a markdown summary the chat LLM can quote. */
    private String formatRun(JourneyRun run) {
        StringBuilder sb = new StringBuilder();
        sb.append("**Journey ").append(run.journeyId()).append("** ");
        sb.append("(run `").append(run.id()).append("`)\n\n");
        sb.append("- **Status:** ").append(run.status()).append("\n");
        // Shows the current step index over the total steps as reported by the run.
        sb.append("- **Step:** ").append(run.currentStepIndex())
          .append(" / ").append(run.totalSteps()).append("\n");
        if (run.errorMessage() != null) {
            sb.append("- **Error:** ").append(run.errorMessage()).append("\n");
        }
        if (!run.stepOutputs().isEmpty()) {
            sb.append("- **Step outputs:** ")
              .append(String.join(", ", run.stepOutputs().keySet()))
              .append("\n");
        }
        // Runs paused for input end with the exact call the model needs to resume them.
        if (run.status() == JourneyRun.Status.AWAITING_INPUT) {
            sb.append("\nThis run is paused for human review. Resume it with ")
              .append("`advance_journey { runId: \"").append(run.id())
              .append("\", approvalPayload: { ... } }`.");
        }
        return sb.toString();
    }

    /* ── Cost tool handlers ─────────────────────────────────── */

    /**
     * {@code pipeline_cost_summary} — drilldown for a single pipeline, or the
     * cross-pipeline ranking (top 10) when {@code pipelineId} is absent. Range
     * defaults to {@code 30d}. Returns a markdown-flavoured string for the chat bubble. */
    private String executePipelineCostSummary(Map<String, Object> args) {
        com.cydato.pulse.cost.CostEventStore store = this.costStore;
        if (store == null) {
            return "Cost tracking is not available yet. Pulse will start recording "
                    + "costs after the next restart.";
        }
        // The range defaults to 30d; CostHandler.computeFrom turns it into the start instant
        // counted back from now.
        String range = args == null ? "30d" : String.valueOf(args.getOrDefault("range", "30d"));
        java.time.Instant to = java.time.Instant.now();
        java.time.Instant from = com.cydato.pulse.cost.CostHandler.computeFrom(to, range);
        String pipelineId = args == null ? null : (args.get("pipelineId") == null
                ? null : String.valueOf(args.get("pipelineId")));

        // A non-blank pipelineId selects the per-pipeline drill-down; otherwise the reply is the
        // cross-pipeline ranking.
        if (pipelineId != null && !pipelineId.isBlank()) {
            long total = store.totalCents(pipelineId, from, to);
            java.util.Map<String, Long> byVendor = store.byVendor(pipelineId, from, to);
            // "No data" is reported only when the total is zero and there is no vendor row.
            if (total == 0L && byVendor.isEmpty()) {
                return "No cost data recorded for pipeline `" + pipelineId
                        + "` in the last " + range + ".";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("**Pipeline `").append(pipelineId).append("` — last ").append(range).append("**\n\n");
            sb.append("- Total spend: $").append(formatCents(total)).append("\n");
            sb.append("- By vendor:\n");
            for (java.util.Map.Entry<String, Long> e : byVendor.entrySet()) {
                sb.append("  - ").append(e.getKey())
                  .append(": $").append(formatCents(e.getValue())).append("\n");
            }
            return sb.toString();
        }

        List<com.cydato.pulse.cost.CostEventStore.PipelineTotal> totals =
                store.pipelinesByCost(from, to);
        if (totals.isEmpty()) {
            return "No cost events recorded yet in the last " + range + ".";
        }
        // The grand total sums every pipeline returned, not only the ten shown in the table.
        long grand = totals.stream().mapToLong(t -> t.costUsdCents()).sum();
        StringBuilder sb = new StringBuilder();
        sb.append("**Spend by pipeline — last ").append(range)
          .append(" (grand total $").append(formatCents(grand)).append(")**\n\n");
        sb.append("| Pipeline | Spend | Events |\n");
        sb.append("|---|---:|---:|\n");
        int n = 0;
        for (var t : totals) {
            sb.append("| `").append(t.pipelineId()).append("` ")
              .append("| $").append(formatCents(t.costUsdCents())).append(" ")
              .append("| ").append(t.eventCount()).append(" |\n");
            if (++n >= 10) break; // limit table to top 10
        }
        return sb.toString();
    }

    /**
     * {@code cost_forecast_for_proposal} — estimates what a proposal will cost per
     * event. Two ways to call:
     * <ol>
     *   <li>Pass a {@code candidateNode} (with an optional {@code proposedGraph} or
     *       {@code existingPipelineId} as the base) → get the per-event DELTA of
     *       adding that node.</li>
     *   <li>Pass a full {@code proposedGraph} JSON with {@code nodes[]} →
     *       get a full estimate (per-event USD cents, by-vendor breakdown,
     *       confidence band, warnings).</li>
     * </ol>
     */
    @SuppressWarnings("unchecked")
    private String executeCostForecastForProposal(Map<String, Object> args) {
        com.cydato.pulse.cost.CostForecaster forecaster = this.costForecaster;
        if (forecaster == null) {
            return "Cost forecasting is not available. The forecaster wasn't wired at boot.";
        }
        try {
            // proposedGraph and candidateNode each accept a map or a JSON string; a malformed
            // string throws and the catch replies with its message.
            Map<String, Object> graph = null;
            Object propGraphObj = args == null ? null : args.get("proposedGraph");
            if (propGraphObj instanceof Map<?, ?> m) {
                graph = (Map<String, Object>) m;
            } else if (propGraphObj instanceof String s && !s.isBlank()) {
                graph = MAPPER.readValue(s, Map.class);
            }
            String anchor = args == null ? null : (args.get("existingPipelineId") == null
                    ? null : String.valueOf(args.get("existingPipelineId")));
            Object candObj = args == null ? null : args.get("candidateNode");
            Map<String, Object> candidateNode = null;
            if (candObj instanceof Map<?, ?> m) {
                candidateNode = (Map<String, Object>) m;
            } else if (candObj instanceof String s && !s.isBlank()) {
                candidateNode = MAPPER.readValue(s, Map.class);
            }

            // A candidate node selects delta mode even when a proposed graph was also sent.
            if (candidateNode != null) {
                // Base graph: the proposed graph if given, else the anchor pipeline's stored
                // graph, else an empty node list.
                Map<String, Object> base = graph != null
                        ? graph
                        : (anchor != null ? loadGraphForPipeline(anchor) : Map.of("nodes", List.of()));
                long delta = forecaster.forecastDeltaForNode(base, candidateNode);
                // The delta in cents is shown in dollars: 37 becomes "+$0.37".
                return "**Adding this node ≈ +$" + formatCents(delta) + " per event.**\n"
                        + (anchor != null ? "(Anchored on pipeline `" + anchor + "`.)" : "");
            }

            if (graph == null) {
                return "Provide either a proposedGraph JSON or a candidateNode "
                        + "(with optional existingPipelineId).";
            }

            com.cydato.pulse.cost.CostForecaster.Forecast f =
                    forecaster.forecast(graph, anchor);
            StringBuilder sb = new StringBuilder();
            sb.append("**Forecast — $").append(formatCents(f.perEventEstimatedUsdCents()))
              .append(" per event** (confidence ").append(formatConfidence(f.confidence())).append(")\n\n");
            // The historical line appears only with an anchor and a positive per-event actual
            // cost.
            if (f.perEventActualUsdCents() > 0L && anchor != null) {
                sb.append("Historical anchor (").append(anchor).append("): $")
                  .append(formatCents(f.perEventActualUsdCents()))
                  .append("/event over ").append(f.historicalEvents()).append(" events.\n\n");
            }
            sb.append("By vendor:\n");
            for (var e : f.breakdownByVendor().entrySet()) {
                sb.append("- ").append(e.getKey()).append(": $")
                  .append(formatCents(e.getValue())).append("\n");
            }
            if (!f.warnings().isEmpty()) {
                sb.append("\nWarnings:\n");
                for (var w : f.warnings()) sb.append("- ").append(w).append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    /**
     * {@code set_cost_alert} — stores an alert rule for a pipeline and returns
     * a confirmation. */
    private String executeSetCostAlert(Map<String, Object> args) {
        com.cydato.pulse.cost.CostEventStore store = this.costStore;
        if (store == null) {
            return "Cost alerts are not available — the store wasn't wired at boot.";
        }
        if (args == null) {
            return "Error: pipelineId, ruleKind and thresholdValue are required.";
        }
        String pipelineId = String.valueOf(args.getOrDefault("pipelineId", "")).trim();
        String ruleKind = String.valueOf(args.getOrDefault("ruleKind", "")).trim();
        String vendor = String.valueOf(args.getOrDefault("vendor", ""));
        Object threshold = args.get("thresholdValue");
        // Only an explicit Boolean false disables the alert.
        boolean enabled = !Boolean.FALSE.equals(args.get("enabled"));
        if (pipelineId.isBlank()) return "Error: pipelineId is required.";
        // The rule kind is validated by CostHandler before the threshold is read.
        if (!com.cydato.pulse.cost.CostHandler.isValidRuleKind(ruleKind)) {
            return "Error: ruleKind must be one of daily_limit_usd_cents, "
                    + "vendor_daily_cap_usd_cents, percent_change_trigger.";
        }
        long thresholdValue;
        // Numbers are truncated to long (250.9 becomes 250); strings must parse as whole numbers,
        // so "5.5" is rejected with a message.
        if (threshold instanceof Number n) thresholdValue = n.longValue();
        else if (threshold == null) return "Error: thresholdValue is required.";
        else {
            try { thresholdValue = Long.parseLong(threshold.toString()); }
            catch (NumberFormatException nfe) {
                return "Error: thresholdValue must be a number, got " + threshold;
            }
        }
        // Zero and negative thresholds are refused before anything is stored.
        if (thresholdValue <= 0L) return "Error: thresholdValue must be > 0.";

        // upsertAlert receives an empty vendor when none was given.
        store.upsertAlert(pipelineId, ruleKind, vendor, thresholdValue, enabled);
        return "Alert configured for pipeline `" + pipelineId + "`: " + ruleKind
                + (vendor.isBlank() ? "" : "(" + vendor + ")")
                + " threshold=" + thresholdValue
                + " enabled=" + enabled + ".";
    }

    /** Reads just the graph_json column of a pipeline; falls back to an empty graph. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loadGraphForPipeline(String pipelineId) {
        // Any missing input gives the same empty graph as a failed read.
        if (dataSource == null || pipelineId == null || pipelineId.isBlank()) {
            return Map.of("nodes", List.of());
        }
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(
                     "SELECT graph_json FROM pulse_pipelines WHERE id = ?")) {
            ps.setString(1, pipelineId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String json = rs.getString(1);
                    if (json != null && !json.isBlank()) {
                        // Parse errors and SQL errors alike fall through to the empty graph below.
                        return MAPPER.readValue(json, Map.class);
                    }
                }
            }
        } catch (Exception ignore) {
            // Fall through to the empty graph.
        }
        return Map.of("nodes", List.of());
    }

    /** Format a USD-cents value as a 2-decimal dollar string ("12.34"). */
    private static String formatCents(long cents) {
        // 12,345 cents gives whole 123 and fraction 45, so "123.45"; %02d pads 5 cents to "0.05".
        long whole = cents / 100L;
        long frac = Math.abs(cents % 100L);
        return String.format(java.util.Locale.ROOT, "%d.%02d", whole, frac);
    }

    private static String formatConfidence(double c) {
        // Buckets: 0.95 gives "high (1.0)", 0.6 "medium (0.6)", 0.3 "low (0.3)", and anything
        // under 0.25 "very low (0.1)".
        if (c >= 0.9) return "high (1.0)";
        if (c >= 0.5) return "medium (0.6)";
        if (c >= 0.25) return "low (0.3)";
        return "very low (0.1)";
    }

    /**
     * Runs a tool that is not built in: the embedded MCP server first (through the
     * org-scoped runtime when the caller has a real org), then the sidecar client.
     */
    private String executeMcpTool(String toolName, Map<String, Object> args) {
        // Each collaborator is read once into a local so the checks and calls use the same
        // instance.
        EmbeddedMcpServer server = mcpServer;
        if (server != null && server.hasTool(toolName)) {
            OrgScopedMcpRuntime orgScoped = orgScopedMcpRuntime;
            // OrgContext.get does not substitute a default, unlike currentOrDefault, so a call
            // without an org runs on the shared server.
            String orgId = OrgContext.get();
            // The org-scoped runtime is skipped for a null org and for the "__bypass__" value.
            if (orgScoped != null && orgId != null && !"__bypass__".equals(orgId)) {
                McpTool.ToolResult result = orgScoped.executeTool(orgId, toolName, args);
                // A failed result becomes "Tool error: ..." text rather than an exception.
                return result.success() ? result.output() : "Tool error: " + result.error();
            }
            McpTool.ToolResult result = server.executeTool(toolName, args);
            return result.success() ? result.output() : "Tool error: " + result.error();
        }
        SidecarMcpClient sidecar = sidecarMcpClient;
        // The sidecar is consulted only when the embedded server is absent or lacks the tool.
        if (sidecar != null && sidecar.hasTool(toolName)) {
            McpTool.ToolResult result = sidecar.executeTool(toolName, args);
            return result.success() ? result.output() : "Tool error: " + result.error();
        }
        // No source has the tool, so the reply names it as unknown.
        return "Unknown tool: " + toolName;
    }

    /* ── Time-travel handlers ─────────────────────────────── */

    /**
     * Walks the trajectory hop-by-hop and produces a natural-language summary
     * the chat LLM can quote.
     */
    String executeInspectEventTrajectory(Map<String, Object> args) {
        EventTrajectoryStore store = this.trajectoryStore;
        if (store == null) {
            return "Time-travel debugger not available in this Pulse build.";
        }
        String id = stringArg(args, "trajectoryId");
        if (id == null || id.isBlank()) {
            return "Error: trajectoryId is required.";
        }
        Trajectory t = store.get(id);
        if (t == null) {
            return "No trajectory found for id " + id + " (may have been purged by the 7-day retention policy).";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Event ").append(t.eventId())
          .append(" flowed through pipeline ").append(t.pipelineId())
          .append(" — outcome: ").append(t.outcome());
        // Replay trajectories also state their mode and the trajectory they replayed.
        if (t.replayMode() != null) {
            sb.append(" (replay [").append(t.replayMode()).append("] of ").append(t.originalTrajectoryId()).append(")");
        }
        sb.append(". Total ").append(t.durationMs()).append("ms across ").append(t.hops().size()).append(" node(s).\n");
        int idx = 1;
        int totalLlm = 0;
        int totalMcp = 0;
        int pvscDissent = 0;
        for (NodeHop h : t.hops()) {
            // Each hop line shows engine, label (or node id when the label is blank), duration,
            // then either the error or an output preview.
            sb.append(" ").append(idx++).append(". [").append(h.engine()).append("] ")
              .append(h.label() != null && !h.label().isBlank() ? h.label() : h.nodeId())
              .append(" — ").append(h.durationMs()).append("ms");
            if (h.error() != null) {
                sb.append(" ERROR: ").append(h.error());
            } else if (h.outputSnapshot() != null) {
                // Truncate long payloads so the chat reply stays readable.
                String preview = h.outputSnapshot();
                // Previews keep 80 characters followed by "…".
                if (preview.length() > 80) preview = preview.substring(0, 80) + "…";
                sb.append(" → ").append(preview);
            }
            if (!h.llmCalls().isEmpty()) {
                totalLlm += h.llmCalls().size();
                sb.append(" [").append(h.llmCalls().size()).append(" LLM]");
            }
            if (!h.mcpCalls().isEmpty()) {
                totalMcp += h.mcpCalls().size();
                sb.append(" [").append(h.mcpCalls().size()).append(" MCP]");
            }
            // A hop counts as dissent when its consensus has at least one reject, shown as accepts
            // over total: 2 accepts and 1 reject print as "2/3".
            if (h.pvscConsensus() != null && h.pvscConsensus().rejects() > 0) {
                pvscDissent++;
                sb.append(" PVSC-dissent ").append(h.pvscConsensus().accepts())
                  .append("/").append(h.pvscConsensus().accepts() + h.pvscConsensus().rejects());
            }
            sb.append("\n");
        }
        sb.append("Summary: ").append(totalLlm).append(" LLM call(s), ")
          .append(totalMcp).append(" MCP call(s), ")
          .append(pvscDissent).append(" node(s) with PVSC dissent.");
        return sb.toString();
    }

    /**
     * Starts a replay of a trajectory in mocked mode (default) or live mode. Live
     * mode needs the executor supplied via {@link #setReplayLiveExecutor}.
     */
    String executeReplayEvent(Map<String, Object> args) {
        ReplayEngine engine = this.replayEngine;
        if (engine == null) {
            return "Time-travel debugger not available in this Pulse build.";
        }
        String id = stringArg(args, "trajectoryId");
        if (id == null || id.isBlank()) {
            return "Error: trajectoryId is required.";
        }
        String modeStr = stringArg(args, "mode");
        // Only "live", in any letter case, selects LIVE; anything else, absent included, replays
        // mocked.
        ReplayEngine.Mode mode = "live".equalsIgnoreCase(modeStr)
                ? ReplayEngine.Mode.LIVE
                : ReplayEngine.Mode.MOCKED;
        ReplayEngine.NodeExecutor exec = this.replayLiveExecutor;
        // Live mode without an injected executor is refused before the engine is called.
        if (mode == ReplayEngine.Mode.LIVE && exec == null) {
            return "Live replay isn't available — only 'mocked' mode works in this Pulse install. "
                    + "Re-run with mode='mocked' to walk through the recorded outputs.";
        }
        try {
            // The executor is passed in mocked mode too, where it may be null.
            String replayId = engine.startReplay(id, mode, exec);
            return "Replay started in " + mode.name().toLowerCase()
                    + " mode. New trajectory id: " + replayId
                    + ". The inspector will populate the row as the replay finishes.";
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is reported as a replay error, anything else as a replay
            // failure.
            return "Replay error: " + e.getMessage();
        } catch (Exception e) {
            return "Replay failed: " + e.getMessage();
        }
    }

    /**
     * Null args and absent keys give null; any other value becomes text through String.valueOf.
     */
    private static String stringArg(Map<String, Object> args, String name) {
        if (args == null) return null;
        Object v = args.get(name);
        return v == null ? null : String.valueOf(v);
    }
}
