package com.cydato.pulse.api;

import com.cydato.pulse.mcp.McpPluginCatalog;
import com.cydato.pulse.mcp.McpPluginFactory;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.security.OrgContext;

import java.util.List;
import java.util.Map;

/**
 * Plug-in admin and connectivity for the caller's org: a plug-in is connected when the org has
 * saved a config for it in the org-scoped MCP runtime, which also installs and uninstalls it.
 * Names and config fields come from the plug-in factory.
 */
public final class ResonancePluginAdmin implements PluginAdmin, PluginConnectivity {

    private final OrgScopedMcpRuntime runtime;
    private final McpPluginFactory factory;

    public ResonancePluginAdmin(OrgScopedMcpRuntime runtime, McpPluginFactory factory) {
        this.runtime = runtime;
        this.factory = factory;
    }

    private static String org() {
        return OrgContext.currentOrDefault();
    }

    @Override
    public String displayName(String pluginId) {
        return String.valueOf(McpPluginCatalog.describe(factory::create, pluginId).get("displayName"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> configFields(String pluginId) {
        return (List<Map<String, Object>>) McpPluginCatalog.describe(factory::create, pluginId).get("configFields");
    }

    @Override
    public boolean isConnected(String pluginId) {
        return !runtime.savedConfig(org(), pluginId).isEmpty();
    }

    @Override
    public Map<String, String> currentConfig(String pluginId) {
        return runtime.savedConfig(org(), pluginId);
    }

    @Override
    public boolean connect(String pluginId, Map<String, String> config) {
        runtime.installPluginForOrg(org(), pluginId, config);
        return isConnected(pluginId);
    }

    @Override
    public void disconnect(String pluginId) {
        runtime.uninstallPluginForOrg(org(), pluginId);
    }
}
