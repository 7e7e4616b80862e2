package com.cydato.pulse.mcp;

import java.util.List;
import java.util.Map;

/**
 * Base interface for built-in MCP plugins.
 *
 * Each plugin wraps an external API and exposes its capabilities as
 * {@link McpTool} instances for agents to discover and use.
 */
public interface McpPlugin extends AutoCloseable {

    /**
     * Unique plugin identifier.
     */
    String pluginId();

    /**
     * Human-readable display name.
     */
    String displayName();

    /**
     * Short description of what this plugin does.
     */
    String description();

    /**
     * Initialize the plugin with required credentials.
     *
     * @param config key-value pairs from the plugin's config fields
     * @throws Exception if initialization fails
     */
    void initialize(Map<String, String> config) throws Exception;

    /**
     * Get all tools this plugin provides.
     */
    List<McpTool> getTools();

    /**
     * Whether the plugin is currently initialized and ready.
     */
    boolean isConnected();

    /**
     * The configuration fields required by this plugin (for the admin UI).
     */
    List<ConfigField> getConfigFields();

    /**
     * Shut down the plugin and release resources.
     */
    void shutdown();

    /**
     * close delegates to shutdown so plugins work in try-with-resources. It declares no checked
     * exception, so callers need no catch.
     */
    @Override
    default void close() {
        shutdown();
    }

    /**
     * A configuration field definition for the admin UI form.
     */
    record ConfigField(
            String key,
            String label,
            String type,      // "text", "password", "number"
            boolean required,
            String placeholder,
            String helpUrl    // optional link to where the credential
                              // lives in the vendor's dashboard
    ) {
        /** Constructor without a helpUrl (defaults to empty). */
        public ConfigField(String key, String label, String type, boolean required, String placeholder) {
            // A missing helpUrl becomes "" rather than null, which every factory below also uses.
            this(key, label, type, required, placeholder, "");
        }

        public static ConfigField text(String key, String label, String placeholder) {
            // The text and password factories always mark the field required. Optional text fields
            // must use the five-argument constructor.
            return new ConfigField(key, label, "text", true, placeholder, "");
        }

        public static ConfigField text(String key, String label, String placeholder, String helpUrl) {
            return new ConfigField(key, label, "text", true, placeholder, helpUrl);
        }

        public static ConfigField password(String key, String label) {
            return new ConfigField(key, label, "password", true, "", "");
        }

        public static ConfigField password(String key, String label, String helpUrl) {
            return new ConfigField(key, label, "password", true, "", helpUrl);
        }

        /**
         * Number fields are always optional, and the default value is carried in the placeholder
         * slot.
         */
        public static ConfigField number(String key, String label, String defaultVal) {
            return new ConfigField(key, label, "number", false, defaultVal, "");
        }

        public static ConfigField number(String key, String label, String defaultVal, String helpUrl) {
            return new ConfigField(key, label, "number", false, defaultVal, helpUrl);
        }
    }
}
