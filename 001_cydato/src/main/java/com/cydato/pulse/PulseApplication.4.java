package com.cydato.pulse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.agent.PulseToolGatewayFactory;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.DefaultMcpPluginFactory;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpInstallResultStore;
import com.cydato.pulse.mcp.McpPlugin;
import com.cydato.pulse.mcp.McpPluginCatalog;
import com.cydato.pulse.mcp.McpPluginStore;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.mcp.PluginRoles;
import com.cydato.pulse.mcp.PluginSetupGuides;
import com.cydato.pulse.mcp.PluginTags;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.pvcs.TelaIngress;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class PulseApplication {
    private static final Logger log;

    // ========================================================================
    // Fields
    // ========================================================================

    private PulseConfig config;
    private AuditStore auditLog;
    private PulseEventBus eventBus;
    private PulseAgentManager agentManager;
    private McpPluginStore mcpPluginStore;
    private McpInstallResultStore mcpInstallResultStore;
    private OrgScopedMcpRuntime orgScopedMcpRuntime;
    private TelaIngress telaIngress;

    private void registerMcpPluginEndpoints(PulseHttpServer httpServer, EmbeddedMcpServer mcpServer,
                                            LiteEventLog pvscBroker) {
        ObjectMapper mapper = new ObjectMapper();

        // Canonical plugin factory — the same one the /api/pulse/mcp/plugins POST
        // handler below installs with. The test-connection route delegates to this
        // same factory so that what passes the test button will also work for
        // real installation.
        DefaultMcpPluginFactory canonicalPluginFactory = new DefaultMcpPluginFactory(
                pvscBroker, telaIngress, eventBus, mcpServer, httpServer);
        java.util.function.Function<String, McpPlugin> pluginFactory = canonicalPluginFactory::create;

        // ── Test-Connection endpoint ───────────────────────────────────
        // POST /api/pulse/mcp/plugins/test-connection
        // Body: { "pluginId":"...", <config fields> }
        // Response: { success:bool, connected:bool, tools:[...], toolCount:int, message:"...", error:"..." }
        httpServer.addRoute("/api/pulse/mcp/plugins/test-connection", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Method not allowed — use POST"));
                return;
            }
            McpPlugin plugin = null;
            try {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req = mapper.readValue(body, Map.class);
                String pluginId = (String) req.get("pluginId");
                if (pluginId == null || pluginId.isBlank()) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "pluginId is required"));
                    return;
                }

                // Extract all fields except pluginId as the config map.
                HashMap<String, String> config = new HashMap<>();
                req.forEach((k, v) -> {
                    if (!"pluginId".equals(k)) {
                        config.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
                    }
                });

                // Build the plugin via the canonical factory — mirrors installation.
                plugin = pluginFactory.apply(pluginId);
                if (plugin == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Unknown plugin type: " + pluginId));
                    return;
                }

                // Initialization failure surfaces as a single high-level message,
                // never a stack trace.
                try {
                    plugin.initialize(config);
                } catch (Exception initErr) {
                    PulseHttpServer.sendJsonResponse(exchange, 200,
                            Map.of("success", false,
                                    "pluginId", pluginId,
                                    "error", initErr.getMessage() != null
                                            ? initErr.getMessage()
                                            : initErr.getClass().getSimpleName()));
                    return;
                }

                boolean connected = plugin.isConnected();
                List<String> tools = plugin.getTools() == null
                        ? List.of()
                        : plugin.getTools().stream().map(McpTool::name).toList();

                String testMessage = connected
                        ? "Connection OK — " + tools.size() + " tool(s) available."
                        : "Plugin initialised but reported not connected — check credentials / host reachability.";

                // Persist the probe result so the plugin details can show the
                // last connection probe without re-running the test.
                try {
                    if (mcpInstallResultStore != null) {
                        mcpInstallResultStore.record(pluginId, connected, tools.size(), testMessage);
                    }
                } catch (Exception ignored) { /* non-fatal */ }

                PulseHttpServer.sendJsonResponse(exchange, 200,
                        Map.of("success", connected,
                                "pluginId", pluginId,
                                "connected", connected,
                                "tools", tools,
                                "toolCount", tools.size(),
                                "message", testMessage));
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 200,
                        Map.of("success", false,
                                "error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            } finally {
                if (plugin != null) {
                    try { plugin.shutdown(); } catch (Exception ignored) {}
                }
            }
        });

        // ── Plugin Management endpoints ────────────────────────────────
        // GET  /api/pulse/mcp/plugins        - list installed + available plugins
        // POST /api/pulse/mcp/plugins        - install a plugin
        httpServer.addRoute("/api/pulse/mcp/plugins", exchange -> {
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                // Resolve which plugin IDs have persisted config (so the UI can
                // distinguish builtin defaults from operator-installed plugins).
                java.util.Set<String> persistedIds = new java.util.HashSet<>();
                for (com.cydato.pulse.mcp.McpPluginStore.Entry e : mcpPluginStore.listAll()) {
                    persistedIds.add(e.pluginId());
                }
                // List both installed and available plugins
                List<Map<String, Object>> installedRaw = mcpServer.listPlugins();
                // Enrich each installed entry with the plugin's role, persisted
                // flag, tags, and setup guide (when one exists).
                List<Map<String, Object>> installed = new ArrayList<>(installedRaw.size());
                for (Map<String, Object> p : installedRaw) {
                    Map<String, Object> enriched = new LinkedHashMap<>(p);
                    String pid = String.valueOf(p.get("pluginId"));
                    enriched.put("role", PluginRoles.roleFor(pid));
                    enriched.put("persisted", persistedIds.contains(pid));
                    enriched.put("tags", PluginTags.tagsFor(pid));
                    String guide = PluginSetupGuides.guideFor(pid);
                    if (guide != null) {
                        enriched.put("setupGuide", guide);
                    }
                    installed.add(enriched);
                }

                java.util.Set<String> installedIdSet = new java.util.HashSet<>();
                for (var pe : installed) installedIdSet.add(String.valueOf(pe.get("pluginId")));
                List<Map<String, Object>> available = new ArrayList<>(
                        McpPluginCatalog.available(pluginFactory, installedIdSet));

                // Surface discovered plugins that are neither installed nor in the catalog
                List<Map<String, Object>> discovered = mcpServer.listDiscoveredPlugins();
                for (Map<String, Object> dp : discovered) {
                    String dpId = String.valueOf(dp.get("pluginId"));
                    boolean alreadyInstalled = installed.stream().anyMatch(p -> dpId.equals(p.get("pluginId")));
                    boolean alreadyInCatalog = available.stream().anyMatch(a -> dpId.equals(a.get("pluginId")));
                    if (!alreadyInstalled && !alreadyInCatalog) {
                        var entry = new java.util.HashMap<String, Object>(dp);
                        entry.putIfAbsent("category", "External");
                        available.add(entry);
                    }
                }

                // Enrich every catalog entry with its config fields.
                available = enrichWithConfigFields(available, mcpServer);

                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "installed", installed,
                        "available", available
                ));
            } else if ("POST".equals(method)) {
                // Plugin install — gated by the mcp.install permission.
                if (!httpServer.requirePermission(exchange, "mcp.install",
                        "/api/pulse/mcp/plugins")) return;

                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    Map<String, Object> req = mapper.readValue(body, Map.class);
                    String pluginId = (String) req.get("pluginId");
                    if (pluginId == null) {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "pluginId is required"));
                        return;
                    }
                    // Tier-quota check before mutating the roster. Counter is the
                    // current number of persisted plugins.
                    int currentCount = mcpPluginStore.listAll().size();
                    if (!httpServer.requireQuotaCounter(exchange,
                            com.cydato.pulse.security.quota.QuotaDimension.MCP_INSTALLS,
                            currentCount, 1L)) {
                        return;
                    }
                    // Extract remaining fields as config
                    HashMap<String, String> config = new HashMap<>();
                    req.forEach((k, v) -> {
                        if (!"pluginId".equals(k)) config.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
                    });

                    McpPlugin plugin = pluginFactory.apply(pluginId);
                    if (plugin == null) {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "Unknown plugin type: " + pluginId));
                        return;
                    }

                    // Persistence-first atomicity. Save the config BEFORE we
                    // initialize the plugin so a process restart midway through
                    // install still re-hydrates this plugin from `mcpPluginStore`.
                    // If the store write fails, abort — we don't want to run an
                    // install that won't survive a reboot.
                    try {
                        mcpPluginStore.save(pluginId, config);
                    } catch (Exception persistErr) {
                        log.warn("Refusing to install {} — persistence failed: {}",
                                pluginId, persistErr.getMessage());
                        PulseHttpServer.sendJsonResponse(exchange, 500,
                                Map.of("error", "Plugin install rejected: config could not be persisted ("
                                        + persistErr.getMessage() + "). The plugin was not loaded — please "
                                        + "fix the storage issue and try again so restarts keep the plugin."));
                        return;
                    }
                    // Now actually connect to the underlying service.
                    try {
                        mcpServer.installPlugin(plugin, config);
                    } catch (Exception initErr) {
                        // Roll back the persisted entry on hard failure so a
                        // restart doesn't keep retrying a known-bad config.
                        try { mcpPluginStore.delete(pluginId); } catch (Exception rollbackErr) {
                            log.warn("Failed to roll back persisted config for {} after init failure: {}",
                                    pluginId, rollbackErr.getMessage());
                        }
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "Plugin install failed: " + initErr.getMessage()));
                        return;
                    }

                    // Keep ToolGateway in sync with all MCP plugins
                    ToolGateway gw = agentManager.getToolGateway();
                    if (gw != null) PulseToolGatewayFactory.syncFrom(gw, mcpServer);
                    // Record the install in the audit trail.
                    JwtClaims actor = PulseHttpServer.currentUser();
                    String actorId = actor != null ? actor.userId() : "anonymous";
                    boolean connected = plugin.isConnected();
                    auditLog.record(actorId, "mcp.plugin.installed",
                            "pluginId=" + pluginId + " connected=" + connected,
                            true, "tools=" + plugin.getTools().size());
                    // Record install-time connection probe so the plugin
                    // details can show the last probe without a re-test.
                    try {
                        mcpInstallResultStore.record(pluginId, plugin.isConnected(),
                                plugin.getTools().size(),
                                plugin.isConnected()
                                        ? "Installed; " + plugin.getTools().size() + " tool(s) available."
                                        : "Plugin initialised but reported not connected.");
                    } catch (Exception ignored) { /* non-fatal */ }

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                            "status", "installed",
                            "pluginId", pluginId,
                            "connected", plugin.isConnected(),
                            "tools", plugin.getTools().stream().map(McpTool::name).toList()
                    ));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Plugin install failed: " + e.getMessage()));
                }
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // Plugin reconfigure / uninstall / single-plugin details
        // GET    /api/pulse/mcp/plugins/{id}   - persisted spec + last connection probe
        // PUT    /api/pulse/mcp/plugins/{id}   - re-initialize with new config
        // DELETE /api/pulse/mcp/plugins/{id}   - uninstall plugin
        httpServer.addRoute("/api/pulse/mcp/plugins/", exchange -> {
            // Extract plugin ID from path: /api/pulse/mcp/plugins/{id}
            String path = exchange.getRequestURI().getPath();
            String pluginId = path.substring(path.lastIndexOf('/') + 1);

            if (pluginId.isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "pluginId is required in the path"));
                return;
            }

            String method = exchange.getRequestMethod().toUpperCase();
            if ("GET".equals(method)) {
                // Returns the persisted spec (config with secret values
                // redacted) plus the most recent connection-probe outcome.
                com.cydato.pulse.mcp.McpPluginStore.Entry stored = mcpPluginStore.listAll().stream()
                        .filter(e -> e.pluginId().equals(pluginId)).findFirst().orElse(null);
                McpPlugin current = mcpServer.getPlugin(pluginId).orElse(null);

                if (stored == null) {
                    if (current != null) {
                        // Not configured by the operator but installed
                        // in-memory: return a sparse view so the UI can
                        // render the row.
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                                "pluginId", pluginId,
                                "connected", current.isConnected(),
                                "config", Map.of(),
                                "persisted", false));
                        return;
                    }
                    PulseHttpServer.sendJsonResponse(exchange, 404,
                            Map.of("error", "Plugin not installed: " + pluginId));
                    return;
                }
                // Redact secret values — replace any value that looks like
                // a token / password / api-key with metadata only. We never
                // hand back actual credentials in the GET response.
                LinkedHashMap<String, Object> redacted = new LinkedHashMap<>();
                for (var e : stored.config().entrySet()) {
                    String k = e.getKey();
                    String v = e.getValue() == null ? "" : e.getValue();
                    String kl = k.toLowerCase();
                    boolean sensitive = kl.contains("token") || kl.contains("password")
                            || kl.contains("secret") || kl.contains("apikey")
                            || kl.contains("api_key") || kl.contains("key")
                            || kl.contains("credential");
                    if (sensitive && !v.isEmpty()) {
                        redacted.put(k, Map.of("set", true, "length", v.length(), "preview", "********"));
                    } else {
                        redacted.put(k, v);
                    }
                }
                java.util.Optional<com.cydato.pulse.mcp.McpInstallResultStore.Result> lastResult =
                        mcpInstallResultStore == null ? java.util.Optional.empty()
                        : mcpInstallResultStore.get(pluginId);

                LinkedHashMap<String, Object> response = new LinkedHashMap<>();
                response.put("pluginId", pluginId);
                response.put("connected", current != null && current.isConnected());
                response.put("config", redacted);
                response.put("persisted", true);
                response.put("tools", current == null ? List.of()
                        : current.getTools().stream().map(McpTool::name).toList());
                if (lastResult.isPresent()) {
                    var r = lastResult.get();
                    response.put("lastConnectionProbe", Map.of(
                            "ok", r.ok(),
                            "toolCount", r.toolCount(),
                            "message", r.message() == null ? "" : r.message(),
                            "probedAt", r.probedAt()));
                }
                PulseHttpServer.sendJsonResponse(exchange, 200, response);
                return;
            }
            if ("PUT".equals(method)) {
                // Re-initialize a plugin with updated config
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    Map<String, Object> req = mapper.readValue(body, Map.class);
                    HashMap<String, String> newConfig = new HashMap<>();
                    req.forEach((k, v) -> {
                        if (!"pluginId".equals(k)) newConfig.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
                    });
                    // Blank-password semantics: a blank value for a sensitive
                    // key means "no change" — restore the previously stored
                    // value so stored secrets are not wiped.
                    com.cydato.pulse.mcp.McpPluginStore.Entry existing = mcpPluginStore.listAll().stream()
                            .filter(e -> e.pluginId().equals(pluginId)).findFirst().orElse(null);
                    if (existing != null) {
                        for (var e : existing.config().entrySet()) {
                            String k = e.getKey();
                            String v = newConfig.get(k);
                            String kl = k.toLowerCase();
                            boolean sensitive = kl.contains("token") || kl.contains("password")
                                    || kl.contains("secret") || kl.contains("apikey")
                                    || kl.contains("api_key") || kl.contains("key")
                                    || kl.contains("credential");
                            if (sensitive && (v == null || v.isBlank())
                                    && e.getValue() != null && !e.getValue().isBlank()) {
                                newConfig.put(k, e.getValue());
                            }
                        }
                    }
                    // Uninstall old, then re-install with new config
                    mcpServer.uninstallPlugin(pluginId);

                    // Re-create the plugin using the same type — use the canonical factory.
                    DefaultMcpPluginFactory reconfigureFactory =
                            new DefaultMcpPluginFactory(pvscBroker, telaIngress, eventBus, mcpServer, httpServer);
                    McpPlugin plugin = reconfigureFactory.create(pluginId);
                    if (plugin != null) {
                        mcpServer.installPlugin(plugin, newConfig);
                        // Re-save the (possibly-updated) config so it remains
                        // the source of truth across restarts.
                        mcpPluginStore.save(pluginId, newConfig);
                        ToolGateway gw = agentManager.getToolGateway();
                        if (gw != null) PulseToolGatewayFactory.syncFrom(gw, mcpServer);
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                                "status", "reconfigured",
                                "pluginId", pluginId,
                                "connected", plugin.isConnected(),
                                "tools", plugin.getTools().stream().map(McpTool::name).toList()
                        ));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                                Map.of("error", "Unknown plugin type: " + pluginId));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Plugin reconfigure failed: " + e.getMessage()));
                }
            } else if ("DELETE".equals(method)) {
                try {
                    mcpServer.uninstallPlugin(pluginId);
                    // Drop the persisted entry so a restart doesn't bring the
                    // plugin back.
                    mcpPluginStore.delete(pluginId);
                    ToolGateway gw = agentManager.getToolGateway();
                    if (gw != null) PulseToolGatewayFactory.syncFrom(gw, mcpServer);
                    JwtClaims actor = PulseHttpServer.currentUser();
                    String actorId = actor != null ? actor.userId() : "anonymous";
                    auditLog.record(actorId, "mcp.plugin.uninstalled",
                            "pluginId=" + pluginId, true);
                    try { mcpInstallResultStore.delete(pluginId); } catch (Exception ignored) {}
                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                            "status", "uninstalled",
                            "pluginId", pluginId
                    ));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Plugin uninstall failed: " + e.getMessage()));
                }
            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // ── MCP Tool execution endpoint ─────────────────────────────────
        // POST /api/pulse/mcp/tools  - execute a tool: { "tool": "...", "params": {...} }
        // Routes through OrgScopedMcpRuntime when the request carries an org context,
        // otherwise falls back to the global EmbeddedMcpServer.
        httpServer.addRoute("/api/pulse/mcp/tools", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            try {
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> req = mapper.readValue(body, Map.class);
                String toolName = (String) req.get("tool");
                if (toolName == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "tool is required"));
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>) req.getOrDefault("params", Map.of());

                McpTool.ToolResult result;
                String tenantOrgId = OrgContext.get();
                if (orgScopedMcpRuntime != null && tenantOrgId != null && !"__bypass__".equals(tenantOrgId)) {
                    result = orgScopedMcpRuntime.executeTool(tenantOrgId, toolName, params);
                } else {
                    result = mcpServer.executeTool(toolName, params);
                }
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "tool", toolName,
                        "success", result.success(),
                        "output", result.output() != null ? result.output() : "",
                        "error", result.error() != null ? result.error() : ""
                ));
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            }
        });

        log.info("MCP plugin endpoints registered: /api/pulse/mcp/{plugins,tools}");
    }

}
