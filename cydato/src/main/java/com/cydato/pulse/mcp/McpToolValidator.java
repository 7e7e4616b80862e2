package com.cydato.pulse.mcp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Pre-execution validation that an agent's claimed MCP tools
 * actually resolve against the live {@link EmbeddedMcpServer}. Catches
 * three drift shapes:
 *
 * <ol>
 *   <li><b>Missing plugin</b> — the agent lists a tool whose plugin
 *       isn't installed on the host. Surfaces actionable copy
 *       ("install plugin X") instead of a cryptic "tool not found".</li>
 *   <li><b>Disconnected plugin</b> — plugin is registered but reports
 *       itself as not connected, so calls would fail.</li>
 *   <li><b>Unknown tool name</b> — the agent claims a tool that no
 *       plugin exposes.</li>
 * </ol>
 *
 * <p>The validator does NOT execute any tools — it only inspects the
 * server's tool catalogue + plugin registry.
 *
 * <p>Pairs with {@link McpToolExecutionWrapper}: that one handles
 * <em>transient</em> failures (timeout / retry / breaker); this one
 * catches <em>structural</em> failures (the tool doesn't exist).
 */
public final class McpToolValidator {

    private McpToolValidator() { /* static-only */ }

    /** Result of a validation pass. {@link #isValid()} == true means
     *  every tool resolves and every plugin is connected. */
    public record ValidationResult(
            List<String> missingTools,
            List<String> missingPlugins,
            List<String> disconnectedPlugins) {

        public ValidationResult {
            // Null lists throw NullPointerException. The stored copies are unmodifiable.
            missingTools = List.copyOf(Objects.requireNonNull(missingTools, "missingTools"));
            missingPlugins = List.copyOf(Objects.requireNonNull(missingPlugins, "missingPlugins"));
            disconnectedPlugins = List.copyOf(Objects.requireNonNull(disconnectedPlugins, "disconnectedPlugins"));
        }

        public boolean isValid() {
            return missingTools.isEmpty()
                    && missingPlugins.isEmpty()
                    && disconnectedPlugins.isEmpty();
        }

        public boolean hasMissingTools() {
            return !missingTools.isEmpty();
        }

        /** Operator-facing summary joined into a single line. */
        public String humanMessage(String agentName) {
            // A valid result gives an empty message, not a sentence.
            if (isValid()) return "";
            StringBuilder sb = new StringBuilder();
            sb.append("Agent '").append(agentName).append("' cannot run: ");
            if (!missingPlugins.isEmpty()) {
                sb.append("missing MCP plugin(s): ")
                        .append(String.join(", ", missingPlugins))
                        .append(". Install from Settings > MCP Plugins");
            }
            if (!missingTools.isEmpty()) {
                // Adds ". " unless the text still ends with the "cannot run: " prefix. For example
                // a lone unknown tool gives "Agent 'a' cannot run: unknown tool(s): x.y".
                if (sb.charAt(sb.length() - 1) != ' ') sb.append(". ");
                sb.append("unknown tool(s): ").append(String.join(", ", missingTools));
            }
            if (!disconnectedPlugins.isEmpty()) {
                if (sb.charAt(sb.length() - 1) != ' ') sb.append(". ");
                sb.append("plugin(s) installed but not connected: ")
                        .append(String.join(", ", disconnectedPlugins))
                        .append(" — supply credentials in Settings > MCP Plugins");
            }
            return sb.toString();
        }
    }

    /**
     * Inspect the {@code mcpTools} and {@code tools} lists on
     * {@code agentConfig} against {@code server}'s tool registry.
     *
     * <p>A null config or server, or an agent with no tool references,
     * always validates.
     */
    @SuppressWarnings("unchecked")
    public static ValidationResult validate(Map<String, Object> agentConfig, EmbeddedMcpServer server) {
        // Nothing to check against means the agent passes.
        if (agentConfig == null || server == null) {
            return new ValidationResult(List.of(), List.of(), List.of());
        }
        Set<String> referencedTools = collectToolNames(agentConfig);
        if (referencedTools.isEmpty()) {
            return new ValidationResult(List.of(), List.of(), List.of());
        }
        List<String> missingTools = new ArrayList<>();
        Set<String> missingPlugins = new LinkedHashSet<>();
        Set<String> disconnectedPlugins = new LinkedHashSet<>();
        for (String toolName : referencedTools) {
            String prefix = pluginIdOf(toolName);
            // Reachable despite the filter in addToolList, because that check runs before trim.
            // For example " .x" trims to ".x", which has no prefix.
            if (prefix == null) {
                // Tool name has no `plugin.method` shape.
                missingTools.add(toolName);
                continue;
            }
            // hasTool gets the name as written, while getPlugin and the stateless check use the
            // lower-cased prefix.
            if (!server.hasTool(toolName)) {
                // Disambiguate "plugin not installed" from "plugin
                // installed but tool isn't part of its tools".
                // Prefixes of stateless built-in tool families count
                // as a missing tool rather than a missing plugin.
                Optional<McpPlugin> pluginOpt = server.getPlugin(prefix);
                if (pluginOpt.isEmpty() && !STATELESS_PLUGIN_IDS.contains(prefix)) {
                    missingPlugins.add(prefix);
                } else {
                    missingTools.add(toolName);
                }
                continue;
            }
            // A resolvable tool with no plugin registered under its prefix is reported nowhere.
            Optional<McpPlugin> plugin = server.getPlugin(prefix);
            plugin.ifPresent(p -> {
                if (!p.isConnected()) {
                    disconnectedPlugins.add(prefix);
                }
            });
        }
        return new ValidationResult(
                missingTools, new ArrayList<>(missingPlugins), new ArrayList<>(disconnectedPlugins)
        );
    }

    /**
     * Pull the MCP tool references out of an agent JSON map, reading
     * top-level {@code mcpTools} first, then {@code tools}. Only
     * non-blank Strings with a {@code plugin.tool} shape are kept.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> collectToolNames(Map<String, Object> agentConfig) {
        Set<String> names = new LinkedHashSet<>();
        // mcpTools entries come before tools entries. A name in both lists is checked once.
        addToolList(names, agentConfig.get("mcpTools"));
        addToolList(names, agentConfig.get("tools"));
        return names;
    }

    private static void addToolList(Set<String> out, Object candidate) {
        // A non-List value is ignored, and so is any non-String element.
        if (!(candidate instanceof List<?> list)) return;
        for (Object entry : list) {
            if (entry instanceof String s && !s.isBlank() && s.indexOf('.') > 0) {
                out.add(s.trim());
            }
        }
    }

    /** Plugin prefix = portion before the first {@code .}. Returns
     *  null when no dot is present. */
    private static String pluginIdOf(String toolName) {
        int dot = toolName.indexOf('.');
        // A leading dot (index 0) counts as having no prefix.
        if (dot <= 0) return null;
        return toolName.substring(0, dot).toLowerCase(Locale.ROOT);
    }

    /**
     * Tool-name prefixes of stateless built-in tool families that need
     * no registered plugin of the same id. An unresolved tool under one
     * of these prefixes is reported as an unknown tool, not a missing
     * plugin.
     */
    private static final Set<String> STATELESS_PLUGIN_IDS = Set.of(
            "text", "http", "web", "json", "regex", "time", "math", "string"
    );
}
