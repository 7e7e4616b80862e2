package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.cost.CostMeter;
import com.cydato.pulse.observability.PlatformEvent;
import com.cydato.pulse.observability.PlatformEventCategory;
import com.cydato.pulse.observability.PlatformEventPublisher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded MCP (Model Context Protocol) server running inside the JVM.
 * Manages plugin lifecycle, tool registry, and tool execution.
 *
 * <p>Published to the "pulse.mcp.plugins" stream and "pulse.mcp.executions" stream.</p>
 */
public final class EmbeddedMcpServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(EmbeddedMcpServer.class);

    private final Map<String, McpPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, McpTool> toolIndex = new ConcurrentHashMap<>();
    private final LiteEventLog broker;
    private volatile long totalToolCalls;
    private volatile long totalSuccess;
    private volatile long totalFailures;

    /**
     * Optional cost meter for recording vendor consumption on successful
     * tool executions. When present, each {@link #executeTool} call maps to a
     * best-effort {@link CostMeter} record based on tool-result shape:
     * <ul>
     *   <li>Results carrying LLM token usage → {@link CostMeter#recordLlmChat}</li>
     *   <li>Everything else → {@link CostMeter#recordEstimated} with an inferred unit and quantity</li>
     * </ul>
     * Nullable so callers can omit cost accounting.
     */
    private volatile CostMeter costMeter;

    /** Observability seam: each tool invocation is also published as a platform event.
     *  Nullable so it can be skipped. */
    private volatile PlatformEventPublisher platformEventPublisher;

    public EmbeddedMcpServer(LiteEventLog broker) {
        this.broker = broker;
    }

    /**
     * Attach a {@link CostMeter} so successful tool invocations are recorded.
     * Safe to call after construction; safe to pass null.
     */
    public void setCostMeter(CostMeter meter) {
        this.costMeter = meter;
    }

    /** The attached {@link CostMeter}, or null. */
    public CostMeter getCostMeter() {
        return costMeter;
    }

    /** Attach the platform-event publisher. Safe to call at any
     *  time; safe to pass null. */
    public void setPlatformEventPublisher(PlatformEventPublisher publisher) {
        this.platformEventPublisher = publisher;
    }

    /**
     * Install a plugin and register its tools.
     */
    public void installPlugin(McpPlugin plugin, Map<String, String> config) throws Exception {
        // Initialization runs first, so a plugin whose initialize throws leaves no entry in
        // plugins or toolIndex.
        plugin.initialize(config);
        // This replaces any existing entry with the same id, including a draft registered by
        // installPluginDraft.
        plugins.put(plugin.pluginId(), plugin);

        for (McpTool tool : plugin.getTools()) {
            // Tool names form one namespace across all plugins, and put replaces an earlier tool
            // of the same name. uninstallPlugin removes names by calling getTools again, so the
            // plugin must return the same tool names then.
            toolIndex.put(tool.name(), tool);
            log.info("Tool registered: {} — {}", tool.name(), tool.description());
        }

        log.info("MCP plugin installed: {} ({}) — {} tools",
                plugin.pluginId(), plugin.displayName(), plugin.getTools().size());

        // The plugin is already live at this point. A publish or serialization failure is only
        // logged and does not undo the install.
        try {
            broker.publish("pulse.mcp.plugins", MAPPER.writeValueAsBytes(Map.of(
                "event", "plugin_installed",
                "pluginId", plugin.pluginId(),
                "tools", plugin.getTools().stream().map(McpTool::name).toList(),
                "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) { log.debug("Failed to publish plugin event: {}", e.getMessage()); }
    }

    /**
     * Register a plugin as a DRAFT — it appears in the plugin listing, but none of its
     * tools are registered, so it cannot be executed until installed via
     * {@link #installPlugin}.
     */
    public void installPluginDraft(McpPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(plugin.pluginId(), "plugin.pluginId");
        // Idempotent: if already installed (LIVE), keep live entry. DRAFT replay shouldn't shadow live tools.
        if (plugins.containsKey(plugin.pluginId())) {
            log.debug("installPluginDraft: {} already installed — keeping live entry", plugin.pluginId());
            return;
        }
        plugins.put(plugin.pluginId(), plugin);
        // Tools of a draft plugin are intentionally not registered.
        log.info("MCP plugin installed (DRAFT): {} ({}) — awaiting credentials",
                plugin.pluginId(), plugin.displayName());
        try {
            broker.publish("pulse.mcp.plugins", MAPPER.writeValueAsBytes(Map.of(
                "event", "plugin_installed_draft",
                "pluginId", plugin.pluginId(),
                "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) { log.debug("Failed to publish draft plugin event: {}", e.getMessage()); }
    }

    /**
     * Uninstall a plugin and remove its tools.
     */
    public void uninstallPlugin(String pluginId) {
        McpPlugin plugin = plugins.remove(pluginId);
        if (plugin != null) {
            // Tools leave the index before shutdown, so executeTool stops finding them before the
            // plugin is torn down. An unknown id does nothing.
            for (McpTool tool : plugin.getTools()) {
                toolIndex.remove(tool.name());
            }
            plugin.shutdown();
            log.info("MCP plugin uninstalled: {}", pluginId);
        }
    }

    // ── Discovered but not yet installed plugins ──
    private final Map<String, McpPlugin> discoveredPlugins = new ConcurrentHashMap<>();

    /** Register a plugin that has been discovered but not yet installed. */
    public void registerDiscoveredPlugin(McpPlugin plugin) {
        discoveredPlugins.put(plugin.pluginId(), plugin);
        log.info("Plugin discovered (not yet installed): {} ({})", plugin.pluginId(), plugin.displayName());
    }

    /** List plugins that were discovered but are not yet installed. */
    public List<Map<String, Object>> listDiscoveredPlugins() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (McpPlugin p : discoveredPlugins.values()) {
            // Discovered entries are never removed on install. Instead they are hidden from this
            // listing once an installed plugin has the same id.
            if (plugins.containsKey(p.pluginId())) continue; // already installed
            // Map.of rejects null keys and values, so every field used here, including description,
            // must be non-null. A null placeholder is reported as an empty string.
            result.add(Map.of(
                "pluginId", p.pluginId(),
                "displayName", p.displayName(),
                "description", p.description(),
                "configFields", p.getConfigFields().stream().map(f -> Map.of(
                    "key", f.key(), "label", f.label(), "type", f.type(),
                    "required", f.required(), "placeholder", f.placeholder() == null ? "" : f.placeholder()
                )).toList(),
                "source", "external_jar"
            ));
        }
        return result;
    }

    /** Get a discovered (not yet installed) plugin for configuration + installation. */
    public Optional<McpPlugin> getDiscoveredPlugin(String pluginId) {
        return Optional.ofNullable(discoveredPlugins.get(pluginId));
    }

    /**
     * Execute a tool by name with the given parameters.
     */
    public McpTool.ToolResult executeTool(String toolName, Map<String, Object> params) {
        // Every call is counted, including calls for unknown tool names. Those count as failures
        // and publish no events.
        synchronized (this) { totalToolCalls++; }

        McpTool tool = toolIndex.get(toolName);
        if (tool == null) {
            synchronized (this) { totalFailures++; }
            return McpTool.ToolResult.fail("Tool not found: " + toolName);
        }

        // An exception from tool.execute is turned into a failed ToolResult and counted as a
        // failure. A null result from execute also lands here, through the NullPointerException
        // raised by result.success().
        try {
            long start = System.nanoTime();
            McpTool.ToolResult result = tool.execute(params);
            // Integer division truncates to whole milliseconds, so anything under 1 ms reports 0.
            long elapsed = (System.nanoTime() - start) / 1_000_000;

            synchronized (this) {
                if (result.success()) totalSuccess++;
                else totalFailures++;
            }

            // Publish execution event
            try {
                broker.publish("pulse.mcp.executions", MAPPER.writeValueAsBytes(Map.of(
                    "tool", toolName,
                    "success", result.success(),
                    "durationMs", elapsed,
                    "timestamp", System.currentTimeMillis()
                )));
            } catch (Exception e) { /* best-effort */ }

            // Platform event for every tool call.
            PlatformEventPublisher pub = this.platformEventPublisher;
            if (pub != null) {
                try {
                    int dot = toolName.indexOf('.');
                    // The plugin label comes from the tool-name prefix before the first dot, not
                    // from the plugin that registered the tool. Names with no dot, or with a
                    // leading dot, are labelled "builtin".
                    String pluginId = dot > 0 ? toolName.substring(0, dot) : "builtin";
                    pub.publish(PlatformEventCategory.MCP_INVOKED, toolName, PlatformEvent.dataBuilder()
                        .put("tool", toolName)
                        .put("plugin", pluginId)
                        .put("latencyMs", elapsed)
                        .put("success", result.success())
                        .build());
                } catch (RuntimeException ignored) { }
            }

            // Fire cost-meter charge on successful invocations.
            // Best-effort: parse LLM usage from output if present, else fall back
            // to an estimated quantity so count-based meters still move.
            CostMeter meter = this.costMeter;
            if (meter != null && result.success()) {
                try {
                    String[] split = splitVendorOperation(toolName);
                    String vendor = split[0];
                    String operation = split[1];
                    LlmUsage usage = tryExtractLlmUsage(result.output());
                    if (usage != null) {
                        meter.recordLlmChat(vendor, usage.model(), usage.inputTokens(), usage.outputTokens());
                    } else {
                        long quantity = inferQuantity(params, result);
                        String unit = inferUnit(operation);
                        meter.recordEstimated(vendor, operation, unit, quantity);
                    }
                } catch (Throwable t) {
                    // Cost accounting must never break execution.
                    log.debug("CostMeter wiring failed for tool {}: {}", toolName, t.getMessage());
                }
            }

            log.debug("Tool {} executed in {}ms: success={}", toolName, elapsed, result.success());
            return result;
        } catch (Exception e) {
            synchronized (this) { totalFailures++; }
            log.error("Tool {} execution failed: {}", toolName, e.getMessage());
            // The failure path publishes no latency and no pulse.mcp.executions record, only the
            // platform event with the exception class and message.
            PlatformEventPublisher pubOnFail = this.platformEventPublisher;
            if (pubOnFail != null) {
                try {
                    int dot = toolName.indexOf('.');
                    String pluginId = dot > 0 ? toolName.substring(0, dot) : "builtin";
                    pubOnFail.publish(PlatformEventCategory.MCP_INVOKED, toolName, PlatformEvent.dataBuilder()
                        .put("tool", toolName)
                        .put("plugin", pluginId)
                        .put("success", false)
                        .put("error", e.getClass().getSimpleName() + ": " + e.getMessage())
                        .build());
                } catch (RuntimeException ignored) { /* ignored */ }
            }
            return McpTool.ToolResult.fail("Execution error: " + e.getMessage());
        }
    }

    /**
     * Get all available tools as a list.
     */
    public List<Map<String, Object>> listTools() {
        List<Map<String, Object>> tools = new ArrayList<>();
        for (McpTool tool : toolIndex.values()) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("name", tool.name());
            t.put("description", tool.description());
            // Map.of rejects nulls, so each parameter's name, type and description must be
            // non-null.
            t.put("parameters", tool.parameters().stream().map(p ->
                Map.of("name", p.name(), "type", p.type(), "description", p.description(), "required", p.required())
            ).toList());
            tools.add(t);
        }
        return tools;
    }

    /**
     * Get all installed plugins.
     */
    public List<Map<String, Object>> listPlugins() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (McpPlugin p : plugins.values()) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("pluginId", p.pluginId());
            info.put("displayName", p.displayName());
            info.put("description", p.description());
            info.put("category", PluginCategories.categoryFor(p.pluginId()));
            info.put("connected", p.isConnected());
            info.put("toolCount", p.getTools().size());
            info.put("tools", p.getTools().stream().map(McpTool::name).toList());
            info.put("toolsDetailed", p.getTools().stream().map(t -> {
                Map<String, Object> td = new LinkedHashMap<>();
                td.put("name", t.name());
                td.put("description", t.description());
                return td;
            }).toList());
            info.put("configFields", p.getConfigFields().stream().map(f -> {
                Map<String, Object> cf = new LinkedHashMap<>();
                cf.put("key", f.key());
                cf.put("label", f.label());
                cf.put("type", f.type());
                // A null placeholder is reported as an empty string, and LinkedHashMap keeps the
                // field order stable in the output.
                cf.put("placeholder", f.placeholder() == null ? "" : f.placeholder());
                cf.put("required", f.required());
                return cf;
            }).toList());
            result.add(info);
        }
        return result;
    }

    /**
     * Get a specific plugin by pluginId.
     */
    public Optional<McpPlugin> getPlugin(String pluginId) {
        return Optional.ofNullable(plugins.get(pluginId));
    }

    /**
     * Check if a tool exists.
     */
    public boolean hasTool(String toolName) {
        return toolIndex.containsKey(toolName);
    }

    /**
     * Get a snapshot of all registered tools by name.
     */
    public Map<String, McpTool> allTools() {
        // Returns an immutable snapshot, so later installs and uninstalls do not show up in it.
        return Map.copyOf(toolIndex);
    }

    public int getToolCount() { return toolIndex.size(); }
    public int getPluginCount() { return plugins.size(); }
    public long getTotalToolCalls() { return totalToolCalls; }
    public long getTotalSuccess() { return totalSuccess; }
    public long getTotalFailures() { return totalFailures; }

    /**
     * Shutdown all plugins.
     */
    @Override
    public void close() {
        for (McpPlugin plugin : plugins.values()) {
            // Each shutdown is isolated, so one failing plugin does not stop the others. The maps
            // are cleared regardless of errors, while discovered plugins are left in place.
            try { plugin.shutdown(); } catch (Exception e) {
                log.warn("Plugin {} shutdown error: {}", plugin.pluginId(), e.getMessage());
            }
        }
        plugins.clear();
        toolIndex.clear();
        log.info("MCP server closed: {} calls ({} success, {} failures)", totalToolCalls, totalSuccess, totalFailures);
    }

    // ── Cost-meter wiring helpers ───────────────────────────────────
    // These parsing helpers are deliberately tolerant: unknown shapes fall
    // back to per-call quantity=1 so cost accounting never blocks execution.

    /** Shared mapper for event serialization and output parsing in this class. */
    private static final ObjectMapper MAPPER
            = new ObjectMapper();

    /**
     * Split a fully-qualified tool name into {@code [vendor, operation]}.
     * Accepts formats like {@code sarvam.stt}, {@code openai.chat}, or
     * {@code string-transform}; if no usable separator is found, returns
     * {@code [lowercased toolName, "call"]}.
     */
    static String[] splitVendorOperation(String toolName) {
        if (toolName == null) return new String[] {"unknown", "call"};
        int dot = toolName.indexOf('.');
        // A leading dot, trailing dot or no dot keeps the whole name as the vendor. For example
        // ".x" gives [".x", "call"] and "openai." gives ["openai.", "call"]. Otherwise the split
        // is at the first dot only, so "openai.chat.completions" gives ["openai",
        // "chat.completions"]. Only the vendor is lowercased.
        if (dot <= 0 || dot == toolName.length() - 1) {
            return new String[] {toolName.toLowerCase(Locale.ROOT), "call"};
        }
        return new String[] {
            toolName.substring(0, dot).toLowerCase(Locale.ROOT),
            toolName.substring(dot + 1)
        };
    }

    /**
     * Extract quantity from params when a tool declares
     * {@code __cost_quantity} (minimum 1). Defaults to 1.
     */
    static long inferQuantity(Map<String, Object> params, McpTool.ToolResult result) {
        if (params != null) {
            Object explicitQty = params.get("__cost_quantity");
            // Only a Number is honoured and it is clamped to at least 1: 0 or -5 becomes 1, and
            // 2.7 becomes 2. A string value such as "3" is ignored and yields 1.
            if (explicitQty instanceof Number n) return Math.max(1, n.longValue());
        }
        return 1;
    }

    /** Individual usage payload extracted from a tool result, if any. */
    record LlmUsage(String model, long inputTokens, long outputTokens) {}

    /**
     * Attempt to extract LLM usage from the tool result. Handles these shapes:
     * <ul>
     *   <li>{@code {model, usage: {prompt_tokens, completion_tokens}, ...}}</li>
     *   <li>{@code {model, usage: {input_tokens, output_tokens}, ...}}</li>
     *   <li>{@code {actions[0].parameters.usage...}} or {@code {parameters.usage...}}</li>
     *   <li>{@code {usage: {promptTokenCount, candidatesTokenCount}, ...}}</li>
     * </ul>
     *
     * <p>Text responses (non-JSON) return null and the caller falls back to
     * quantity=1.</p>
     */
    static LlmUsage tryExtractLlmUsage(String output) {
        // Only output whose very first character is '{' is parsed. Leading whitespace, JSON arrays
        // and plain text all return null here without invoking the parser.
        if (output == null || output.isEmpty() || output.charAt(0) != '{') return null;
        try {
            // Malformed JSON, or a root that is not an object, ends in the Throwable catch and
            // returns null.
            Map<String, Object> root = MAPPER.readValue(output, Map.class);
            // Locate the model + usage fields across shapes.
            String model = optString(root.get("model"));
            Map<String, Object> usage = pickUsage(root);
            if (usage == null) return null;
            // Key precedence: input_tokens first, then prompt_tokens, then promptTokenCount.
            long in = pickLong(usage,
                    "input_tokens",
                    "prompt_tokens",
                    "promptTokenCount"
            );
            long out = pickLong(usage,
                    "output_tokens",
                    "completion_tokens",
                    "candidatesTokenCount"
            );
            // A result that reports zero tokens on both sides counts as having no usage. The
            // caller then falls back to recordEstimated with quantity 1 instead of recording a
            // zero-token chat.
            if (in == 0 && out == 0) return null;
            // The model fallback looks only at the root "parameters" map, never at
            // actions[0].parameters. So usage found under actions can still be recorded with an
            // empty model.
            if (model.isEmpty() && root.get("parameters") instanceof Map<?, ?> p) {
                // Fall back to a model named inside `parameters`
                model = optString(p.get("model"));
            }
            return new LlmUsage(model, in, out);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Search order is root "usage", then actions[0].parameters.usage, then root parameters.usage.
     * The first map found wins even if it has none of the token keys, which then yields 0/0 and a
     * null result upstream.
     */
    private static Map<String, Object> pickUsage(Map<String, Object> root) {
        Object u = root.get("usage");
        if (u instanceof Map<?, ?> m) return (Map<String, Object>) m;
        // Usage nested under actions[0].parameters
        Object actions = root.get("actions");
        if (actions instanceof List<?> l && !l.isEmpty()
                && l.get(0) instanceof Map<?, ?> a0) {
            Object params = a0.get("parameters");
            if (params instanceof Map<?, ?> pm) {
                Object pu = pm.get("usage");
                if (pu instanceof Map<?, ?> mm) return (Map<String, Object>) mm;
            }
        }
        Object params = root.get("parameters");
        if (params instanceof Map<?, ?> pm) {
            Object pu = pm.get("usage");
            if (pu instanceof Map<?, ?> mm) return (Map<String, Object>) mm;
        }
        return null;
    }

    private static String optString(Object v) {
        return v == null ? "" : v.toString().trim();
    }

    /**
     * Keys are tried in the given order, and the first usable value wins. A Number is truncated by
     * longValue (12.9 becomes 12). A string is parsed as a long, and an unparseable one moves on
     * to the next key. Returns 0 when no key yields a value.
     */
    private static long pickLong(Map<String, Object> m, String... keys) {
        for (String k : keys) {
            Object v = m.get(k);
            if (v instanceof Number n) return n.longValue();
            if (v != null) {
                try { return Long.parseLong(v.toString()); } catch (NumberFormatException ignored) { }
            }
        }
        return 0;
    }

    /**
     * Pick a cost unit based on operation naming conventions:
     * <ul>
     *   <li>{@code token} → input_tokens</li>
     *   <li>{@code char} / {@code tts} / {@code synthesize} → char</li>
     *   <li>{@code sms} / {@code send} / {@code message} → message</li>
     *   <li>{@code voice.outbound} / {@code call.duration} → second</li>
     *   <li>default → call</li>
     * </ul>
     * Callers that track real quantity populate {@code __cost_quantity}.
     */
    static String inferUnit(String operation) {
        if (operation == null) return "call";
        String op = operation.toLowerCase(Locale.ROOT);
        // Checks run in this order, so the first match decides. "send_tts" gives char rather than
        // message, and "token_message" gives input_tokens. Matching is a substring test on the
        // lowercased operation.
        if (op.contains("token")) return "input_tokens";
        if (op.contains("char") || op.contains("tts") || op.contains("synthesize")) return "char";
        if (op.contains("sms") || op.contains("send") || op.contains("message")) return "message";
        // The operation is the text after the first dot, so a tool named "x.voice.outbound"
        // reaches this check with "voice.outbound".
        if (op.contains("voice.outbound") || op.contains("call.duration")) return "second";
        return "call";
    }
}
