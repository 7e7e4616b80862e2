package com.cydato.pulse.mcp;

/**
 * Callback contract for creating fresh {@link McpPlugin} instances.
 */
@FunctionalInterface
public interface McpPluginFactory {

    /**
     * Creates a new {@link McpPlugin} instance for the given plugin ID,
     * or {@code null} if the ID is not recognised.
     *
     * @param pluginId unique plugin identifier
     * @return a fresh plugin instance, or {@code null}
     */
    McpPlugin create(String pluginId);
}
