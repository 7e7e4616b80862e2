package com.cydato.pulse;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.agent.builtin.AlertAgent;
import com.cydato.pulse.agent.builtin.ChatAgent;
import com.cydato.pulse.agent.builtin.EmailTriageAgent;
import com.cydato.pulse.agent.builtin.ImapPoller;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.chat.PulseConversationEngine;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.config.LlmAutoDetector;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.debug.ReplayEngine;
import com.cydato.pulse.event.MeshSubscriptionManager;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.learning.ContentGenerator;
import com.cydato.pulse.learning.LearningEngine;
import com.cydato.pulse.learning.SuggestionEngine;
import com.cydato.pulse.license.LicenseRefreshService;
import com.cydato.pulse.mcp.DefaultMcpPluginFactory;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPlugin;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.mcp.PluginHostManager;
import com.cydato.pulse.mcp.PluginRoles;
import com.cydato.pulse.mcp.PluginSetupGuides;
import com.cydato.pulse.mcp.PluginTags;
import com.cydato.pulse.notification.PulseNotificationHub;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.SatelliteDatabases;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.pvcs.PvscRuntime;
import com.cydato.pulse.pvcs.TelaIngress;
import com.cydato.pulse.runtime.AgentWatchdog;
import com.cydato.pulse.runtime.InstanceLock;
import com.cydato.pulse.runtime.ShutdownCoordinator;
import com.cydato.pulse.security.EncryptionService;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.RateLimiter;
import com.cydato.pulse.update.UpdateCheckerService;
import com.cydato.pulse.workspace.CustomPackStore;
import com.cydato.pulse.workspace.WorkspacePackStore;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class PulseApplication {

    private static final Logger log;
    private PulseConfig config;
    private UserStore userStore;
    private JwtService jwtService;
    private EncryptionService encryptionService;
    private AuditStore auditLog;
    private RateLimiter rateLimiter;
    private PulseHttpServer httpServer;
    private Connection eventBusConnection;
    private PulseEventBus eventBus;
    private PulseStore altAppDataStore;
    private PulseAgentManager agentManager;
    private PulseSinkMountManager sinkMountManager;
    private PulseSourceMountManager sourceMountManager;
    private PulseConversationEngine conversationEngine;
    private PulseNotificationHub notificationHub;
    private com.cydato.pulse.mcp.OrgScopedMcpRuntime orgScopedMcpRuntime;
    private com.cydato.pulse.mcp.PluginHostManager pluginHostManager;
    private WorkspacePackStore workspacePackStore;
    private CustomPackStore customPackStore;
    private KnowledgeStore knowledgeStore;
    private LearningEngine learningEngine;
    private SuggestionEngine suggestionEngine;
    private ContentGenerator contentGenerator;
    private ImapPoller imapPoller;
    private LlmAutoDetector llmAutoDetector;
    private UpdateCheckerService updateChecker;
    private InstanceLock instanceLock;
    private AgentWatchdog agentWatchdog;
    private ShutdownCoordinator shutdownCoordinator;
    private com.cydato.pulse.license.LicenseRefreshService licenseRefreshService;
    private MeshSubscriptionManager meshSubscriptionManager;

    private PulseStore pulseStore;

// Per-area satellite databases.
    private SatelliteDatabases satelliteDatabases;

// PVSC runtime + TELA ingress.
    private PvscRuntime pvscRuntime;
    private TelaIngress telaIngress;

// Standalone H2 connection for the trajectory database.
    private java.sql.Connection trajectoryConnection;

// In-process replay engine.
    private ReplayEngine replayEngine;

    /**
     * Run the ordered shutdown sequence through the ShutdownCoordinator,
     * falling back to a minimal direct close when no coordinator is set.
     */
    public void shutdown() {
        log.info("Shutting down StreamFlow Pulse...");
        ShutdownCoordinator coordinator = shutdownCoordinator;
        // Without a coordinator, only the HTTP server, the pulse store and the instance lock are
        // closed. No other component is stopped on this path.
        if (coordinator == null) {
            legacyShutdownFallback();
            log.info("StreamFlow Pulse shut down complete.");
            return;
        }
        registerRuntimeHooks(coordinator);
        // The failure count is only logged. Shutdown still reports complete, and a failed hook
        // does not stop the call from returning.
        int failures = coordinator.runShutdown();
        if (failures > 0) {
            log.warn("{} shutdown hook(s) failed \u2014 see earlier logs for details", Integer.valueOf(failures));
        }
        log.info("StreamFlow Pulse shut down complete.");
    }

    /**
     * Throwable is caught, not just Exception, so that one bad connector factory cannot abort
     * registering the rest. The failure is logged and registration goes on.
     */
    private void safeRegisterSink(String connectorType, Supplier<SinkConnector> factory) {
        try {
            sinkMountManager.registerConnector(connectorType, factory);
        } catch (Throwable t) {
            log.error("Sink connector '{}' failed to register; remaining sinks still register. Pipelines using this type will fall back to the legacy agent path. Cause: {}",
                    connectorType, t.toString(), t);
        }
    }

    /**
     * Same isolation as for sinks: a source connector that fails to register is logged and
     * skipped.
     */
    private void safeRegisterSource(String connectorType, Supplier<SourceConnector> factory) {
        try {
            sourceMountManager.registerConnector(connectorType, factory);
        } catch (Throwable t) {
            log.error("Source connector '{}' failed to register; remaining sources still register. Cause: {}",
                    connectorType, t.toString(), t);
        }
    }

    /**
     * A hook is registered only for a component that was actually built, so a partial startup can
     * still shut down. Components are registered before the event bus and the stores they may use.
     */
    private void registerRuntimeHooks(ShutdownCoordinator c) {
        if (httpServer != null) {
            c.register("http-server", () -> httpServer.stop(5));
        }
        if (agentWatchdog != null) {
            c.register("agent-watchdog", agentWatchdog::close);
        }
        if (licenseRefreshService != null) {
            c.register("license-refresh", licenseRefreshService::close);
        }
        if (updateChecker != null) {
            c.register("update-checker", updateChecker::close);
        }
        if (pluginHostManager != null) {
            c.register("plugin-host", pluginHostManager::close);
        }
        if (llmAutoDetector != null) {
            c.register("llm-auto-detector", llmAutoDetector::close);
        }
        if (telaIngress != null) {
            c.register("tela-ingress", telaIngress::close);
        }
        if (pvscRuntime != null) {
            c.register("pvsc-runtime", pvscRuntime::close);
        }
        if (imapPoller != null) {
            c.register("imap-poller", imapPoller::close);
        }
        if (notificationHub != null) {
            c.register("notification-hub", notificationHub::close);
        }
        if (sinkMountManager != null) {
            c.register("sink-mounts", sinkMountManager::close);
        }
        if (sourceMountManager != null) {
            c.register("source-mounts", sourceMountManager::close);
        }
        if (conversationEngine != null) {
            c.register("conversation-engine", conversationEngine::close);
        }
        if (agentManager != null) {
            c.register("agent-manager", agentManager::close);
        }
        if (orgScopedMcpRuntime != null) {
            c.register("org-scoped-mcp", orgScopedMcpRuntime::close);
        }
        if (meshSubscriptionManager != null) {
            c.register("mesh-subscription-manager", meshSubscriptionManager::close);
        }
        if (eventBus != null) {
            c.register("event-bus", eventBus::close);
        }
        if (replayEngine != null) {
            c.register("replay-engine", replayEngine::close);
        }
        // The standalone H2 connections are only closed directly when not running on Postgres.
        if (satelliteDatabases == null || !satelliteDatabases.isPostgres()) {
            // On Postgres, neither of these connections is registered here, so this method never
            // closes them in that case.
            c.registerH2("trajectory-db", trajectoryConnection);
            c.registerH2("event-bus-db", eventBusConnection);
        }
        // Satellite databases and the stores are registered after every component and the H2
        // connections.
        if (satelliteDatabases != null) {
            c.register("satellite-databases", satelliteDatabases::close);
        }
        if (pulseStore != null) {
            c.register("pulse-store", pulseStore::close);
        }
        if (altAppDataStore != null) {
            c.register("alt-appdata-store", altAppDataStore::close);
        }
    }

    private void legacyShutdownFallback() {
        // One try block covers all three closes. An exception from an earlier close skips the
        // later ones, and only Exception is caught, not Error.
        try {
            if (httpServer != null) {
                httpServer.stop();
            }
            if (pulseStore != null) {
                pulseStore.close();
            }
            if (instanceLock != null) {
                instanceLock.close();
            }
        } catch (Exception e) {
            log.warn("Fallback shutdown raised: {}", e.getMessage());
        }
    }

    // Copies each available plugin entry and adds its config fields, role, tags and setup guide.
    private static List<Map<String, Object>> enrichWithConfigFields(List<Map<String, Object>> available,
            EmbeddedMcpServer mcpServer) {
        // Each entry is copied into a new map, so the caller's list and maps are never changed.
        // LinkedHashMap keeps the entry's key order.
        ArrayList<Map<String, Object>> out = new ArrayList<>(available.size());
        for (Map<String, Object> entry : available) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>(entry);
            // A missing pluginId becomes the string "null" rather than a null key lookup.
            String pluginId = String.valueOf(entry.get("pluginId"));
            try {
                // A new factory with only the MCP server is used to probe each plugin, just to
                // read its declared config fields.
                McpPlugin probe = new DefaultMcpPluginFactory(null, null, null, mcpServer).create(pluginId);
                if (probe != null) {
                    ArrayList<Map<String, Object>> fields = new ArrayList<>();
                    for (McpPlugin.ConfigField f : probe.getConfigFields()) {
                        // Map.of rejects null values, so a null placeholder is sent as "". A null
                        // key, label or type throws here, the catch below handles it, and the
                        // entry then has no configFields.
                        fields.add(Map.of("key", f.key(), "label", f.label(), "type", f.type(), "placeholder",
                                f.placeholder() == null ? "" : f.placeholder(), "required",
                                Boolean.valueOf(f.required())));
                    }
                    copy.put("configFields", fields);
                }
            } catch (Exception e) {
                // A failed probe is logged at debug only. The entry is still returned, with role
                // and tags but no configFields.
                log.debug("Could not probe configFields for plugin {}: {}", pluginId, e.getMessage());
            }
            // Role and tags are always set, even when probing failed. setupGuide is added only
            // when a guide exists.
            copy.put("role", PluginRoles.roleFor(pluginId));
            copy.put("tags", PluginTags.tagsFor(pluginId));
            String guide = PluginSetupGuides.guideFor(pluginId);
            if (guide != null) {
                copy.put("setupGuide", guide);
            }
            out.add(copy);
        }
        return out;
    }

    /**
     * Each agent is deployed only when no agent of that name exists, so repeated boots never
     * create duplicates.
     */
    private void deployBuiltinAgents() {
    // deploySystem marks the chat agent as a system agent.
        if (agentManager.getAgentByName("pulse-chat") == null) {
            String chatId = agentManager.deploySystem(ChatAgent.create(config));
            agentManager.start(chatId);
            log.info("Deployed and started system agent: pulse-chat");
        } else {
            // The agent already exists from a prior boot; mark it as a
            // system agent and start it if it is not running.
            Map<String, Object> existing = agentManager.getAgentByName("pulse-chat");
            if (existing != null) {
                // markSystem runs on every boot, so an agent deployed before it was a system agent
                // gets the flag.
                String chatId = (String) existing.get("id");
                agentManager.markSystem(chatId);
                // The status check ignores case. A missing status reads as "null" and is treated
                // as not running, so the agent is started.
                if (!"running".equalsIgnoreCase(String.valueOf(existing.get("status")))) {
                    agentManager.start(chatId);
                }
            }
        }

        // Deploy the alert agent if it is missing
        if (agentManager.getAgentByName("pulse-alert") == null) {
            String alertId = agentManager.deploy(AlertAgent.create());
            agentManager.start(alertId);
            log.info("Deployed and started built-in agent: pulse-alert");
        }

        // Conditionally deploy email triage agent if IMAP is configured
        if (config.getImapHost() != null && !config.getImapHost().isBlank()) {
            if (agentManager.getAgentByName("pulse-email") == null) {
                String emailId = agentManager.deploy(EmailTriageAgent.create(config));
                agentManager.start(emailId);
                log.info("Deployed and started built-in agent: pulse-email");
            }

            // Start the IMAP poller
            if (imapPoller == null) {
                imapPoller = new ImapPoller(config, eventBus);
                imapPoller.start();
                log.info("Started ImapPoller for email ingestion");
            }
        }
    }

    public PulseConfig getConfig() { return config; }
    public UserStore getUserStore() { return userStore; }
    public JwtService getJwtService() { return jwtService; }
    public EncryptionService getEncryptionService() { return encryptionService; }
    public AuditStore getAuditLog() { return auditLog; }
    public RateLimiter getRateLimiter() { return rateLimiter; }
    public PulseHttpServer getHttpServer() { return httpServer; }
    public PulseEventBus getEventBus() { return eventBus; }
    public PulseAgentManager getAgentManager() { return agentManager; }
    public com.cydato.pulse.mcp.OrgScopedMcpRuntime getOrgScopedMcpRuntime() { return orgScopedMcpRuntime; }
    public PulseConversationEngine getConversationEngine() { return conversationEngine; }
    public PulseNotificationHub getNotificationHub() { return notificationHub; }
    public ImapPoller getImapPoller() { return imapPoller; }
    public KnowledgeStore getKnowledgeStore() { return knowledgeStore; }
    public LearningEngine getLearningEngine() { return learningEngine; }
    public SuggestionEngine getSuggestionEngine() { return suggestionEngine; }
    public ContentGenerator getContentGenerator() { return contentGenerator; }
    public WorkspacePackStore getWorkspacePackStore() { return workspacePackStore; }
    public CustomPackStore getCustomPackStore() { return customPackStore; }

    private void printBanner() {
        System.out.println("\n ____  _                            _____ _\n/ ___|| |_ _ __ ___  __ _ _ __ ___ |  ___| | _____      __\n\\___ \\| __| '__/ _ \\/ _` | '_ ` _ \\| |_  | |/ _ \\ \\ /\\ / /\n ___) | |_| | |  __/ (_| | | | | | |  _| | | (_) \\ V  V /\n|____/ \\__|_|  \\___|\\__,_|_| |_| |_|_|   |_|\\___/ \\_/\\_/\n\n             ____        _\n            |  _ \\ _   _| |___  ___\n            | |_) | | | | / __|/ _ \\\n            |  __/| |_| | \\__ \\  __/\n            |_|    \\__,_|_|___/\\___|\n\n        AI Agent for Homes & Businesses\n               v0.1.0-SNAPSHOT\n");
    }
}
