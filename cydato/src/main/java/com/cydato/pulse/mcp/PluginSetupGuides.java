package com.cydato.pulse.mcp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Long-form setup guides shown with a plugin in the catalogue: where to get each credential and
 * how to fill the plugin's config fields. Each guide is a Markdown resource
 * {@code com/cydato/pulse/mcp/setup-guides/<pluginId>.md}; a plugin without one has no guide.
 */
public final class PluginSetupGuides {

    private static final String DIR = "setup-guides/";
    private static final Map<String, Optional<String>> CACHE = new ConcurrentHashMap<>();

    private PluginSetupGuides() {}

    /** The setup guide of a plugin, or {@code null} when it has none. */
    public static String guideFor(String pluginId) {
        if (pluginId == null || !pluginId.matches("[A-Za-z0-9_-]+")) return null;
        return CACHE.computeIfAbsent(pluginId, PluginSetupGuides::load).orElse(null);
    }

    private static Optional<String> load(String pluginId) {
        try (InputStream in = PluginSetupGuides.class.getResourceAsStream(DIR + pluginId + ".md")) {
            if (in == null) return Optional.empty();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
            return text.isEmpty() ? Optional.empty() : Optional.of(text);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
