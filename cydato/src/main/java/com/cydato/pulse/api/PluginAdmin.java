package com.cydato.pulse.api;

import java.util.List;
import java.util.Map;

/**
 * Single-plugin admin SPI: operations on one plugin, addressed by
 * {@code pluginId}.
 */
public interface PluginAdmin {

    /** Human-readable display name of the plugin. */
    String displayName(String pluginId);

    /** Form field metadata for the plugin's config dialog. */
    List<Map<String, Object>> configFields(String pluginId);

    /** True when the plugin is currently connected. */
    boolean isConnected(String pluginId);

    /** Current connection details of the plugin. */
    Map<String, String> currentConfig(String pluginId);

    /**
     * Connect the plugin with {@code config}.
     *
     * @return true on success
     */
    boolean connect(String pluginId, Map<String, String> config);

    /** Disconnect the plugin. */
    void disconnect(String pluginId);
}
