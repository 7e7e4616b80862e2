package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synthetic plugin that stands in for a real integration and answers tool
 * calls with canned fixture payloads.
 *
 * <h3>What it does</h3>
 * <ul>
 *   <li>Synthesises one {@link McpTool} per tool of the wrapped plugin (or
 *       per supplied tool name). Each {@code execute} call records the
 *       call + returns a fixture payload.</li>
 *   <li>Loads fixture payloads from
 *       {@code /mock-fixtures/<pluginId>.json} on the classpath if present;
 *       otherwise falls back to a generic {@code {"mock":true}}
 *       payload.</li>
 *   <li>Records every call into a thread-safe list.</li>
 * </ul>
 *
 * The synthetic plugin id is {@code <basePluginId>:mock}.
 */
public final class MockMcpPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MockMcpPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final String MOCK_SUFFIX = ":mock";

    private final String basePluginId;
    private final String mockPluginId;
    private final String displayName;
    private final String description;
    private final List<McpTool> toolDescriptors;
    private final FixtureBundle fixtures;
    /**
     * Tool calls may record from several threads at once, and readers take snapshots, so a
     * copy-on-write list is used instead of a synchronized one.
     */
    private final List<Recording> recordedCalls = new CopyOnWriteArrayList<>();
    private final List<ConfigField> configFields;
    private boolean connected;

    public MockMcpPlugin(McpPlugin realPlugin) {
        Objects.requireNonNull(realPlugin, "realPlugin");
        this.basePluginId = realPlugin.pluginId();
        // For example, base id "monday" gives the plugin id "monday:mock".
        this.mockPluginId = basePluginId + MOCK_SUFFIX;
        this.displayName = realPlugin.displayName() + " (Mock)";
        this.description = "Quick-start mock for " + realPlugin.displayName()
            + " — returns canned fixture payloads. Replace with real install for production.";
        List<McpTool> wrapped = new ArrayList<>();
        for (McpTool t : realPlugin.getTools()) {
            // Each wrapper is an inner instance bound to this plugin's fixtures and recordings,
            // and it keeps the real tool's name and parameters.
            wrapped.add(new FixtureTool(t));
        }
        this.toolDescriptors = List.copyOf(wrapped);
        // Fixtures are looked up by the base id, not the mock id, so "monday" reads
        // /mock-fixtures/monday.json.
        this.fixtures = loadFixtures(basePluginId);
        this.configFields = List.copyOf(realPlugin.getConfigFields());
    }

    /**
     * Generic mock-by-id constructor — used when there's no real plugin to
     * wrap. Synthesises a single generic tool.
     */
    public MockMcpPlugin(String basePluginId, String displayName) {
        this(basePluginId, displayName, List.of());
    }

    public MockMcpPlugin(String basePluginId, String displayName, List<String> specificToolNames) {
        this.basePluginId = Objects.requireNonNull(basePluginId, "basePluginId");
        this.mockPluginId = basePluginId + MOCK_SUFFIX;
        // A null or blank display name falls back to the base id, e.g. "jira (Mock)".
        this.displayName = (displayName == null || displayName.isBlank() ? basePluginId : displayName) + " (Mock)";
        this.description = "Quick-start mock for " + basePluginId + " — returns canned fixture payloads.";
        List<McpTool> wrapped = new ArrayList<>();
        // A null tool list is treated the same as an empty one.
        List<String> tools = specificToolNames == null ? List.of() : specificToolNames;
        if (tools.isEmpty()) {
            wrapped.add(new FixtureTool(new GenericTool(basePluginId)));
        } else {
            for (String raw : tools) {
                if (raw == null || raw.isBlank()) continue;
                // Names that already contain a dot are kept as they are; others get the base id
                // prefix, e.g. "list_boards" becomes "monday.list_boards".
                String qualified = raw.contains(".") ? raw : basePluginId + "." + raw;
                wrapped.add(new FixtureTool(new NamedTool(qualified)));
            }
            // If every supplied name was null or blank, use the generic tool so the plugin always
            // exposes at least one tool.
            if (wrapped.isEmpty()) {
                wrapped.add(new FixtureTool(new GenericTool(basePluginId)));
            }
        }
        this.toolDescriptors = List.copyOf(wrapped);
        this.fixtures = loadFixtures(basePluginId);
        this.configFields = List.of();
    }

    // ── McpPlugin contract ──────────────────────────────────────────────

    @Override public String pluginId()    { return mockPluginId; }
    public    String basePluginId()       { return basePluginId; }
    @Override public String displayName() { return displayName; }
    @Override public String description() { return description; }

    @Override
    public void initialize(Map<String, String> config) {
        // Mocks take no credentials; just mark the plugin connected.
        this.connected = true;
        log.debug("Mock plugin {} initialised ({} tool fixtures)", mockPluginId, toolDescriptors.size());
    }

    @Override public List<McpTool> getTools()         { return toolDescriptors; }
    @Override public boolean isConnected()            { return connected; }
    @Override public List<ConfigField> getConfigFields() { return configFields; }
    @Override public void shutdown()                  {
        this.connected = false;
        log.debug("Mock plugin {} shut down ({} recorded calls)", mockPluginId, recordedCalls.size());
    }

    /**
     * Returns an immutable snapshot, so later calls do not change a list a caller already holds.
     */
    public List<Recording> recordedCalls() { return List.copyOf(recordedCalls); }
    public void clearRecordings() { recordedCalls.clear(); }

    /** A single recorded tool invocation. */
    public record Recording(String toolName,
                            Map<String, Object> params,
                            McpTool.ToolResult result) {}

    // ── Fixture loading ────────────────────────────────────────────────

    /**
     * Loads {@code /mock-fixtures/<pluginId>.json} from the classpath if
     * present; otherwise returns an empty bundle (the generic default
     * payload becomes the fallback). The JSON shape is:
     *
     * <pre>{@code
     * {
     *   "default": {"success": true, "output": {...}},
     *   "tools": {
     *     "tool_name": {"success": true, "output": {...}},
     *     …
     *   }
     * }
     * }</pre>
     *
     * Failure to parse is non-fatal — we log and fall back to the generic
     * default.
     */
    static FixtureBundle loadFixtures(String pluginId) {
        String resource = "/mock-fixtures/" + pluginId + ".json";
        try (InputStream in = MockMcpPlugin.class.getResourceAsStream(resource)) {
            if (in == null) return FixtureBundle.empty();
            // A malformed file, or a top level that is not a JSON object, throws here and ends up
            // in the catch below.
            Map<String, Object> raw = MAPPER.readValue(in, new TypeReference<>() {});
            // A missing or non-object "default" becomes an empty map, which toResult turns into
            // the generic payload.
            Map<String, Object> defaultEntry = raw.get("default") instanceof Map<?, ?> dm
                ? (Map<String, Object>) dm : Map.of();
            Map<String, Object> toolsRaw = raw.get("tools") instanceof Map<?, ?> tm
                ? (Map<String, Object>) tm : Map.of();
            Map<String, McpTool.ToolResult> tools = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : toolsRaw.entrySet()) {
                // Tool entries whose value is not an object are skipped without a warning.
                if (e.getValue() instanceof Map<?, ?> fixture) {
                    tools.put(e.getKey(), toResult((Map<String, Object>) fixture));
                }
            }
            return new FixtureBundle(toResult(defaultEntry), Map.copyOf(tools));
        } catch (Exception e) {
            log.warn("Failed to load fixtures for {}: {} — falling back to generic mock", pluginId, e.getMessage());
            return FixtureBundle.empty();
        }
    }

    private static McpTool.ToolResult toResult(Map<String, Object> raw) {
        if (raw == null || raw.isEmpty()) {
            return McpTool.ToolResult.ok("{\"mock\":true}");
        }
        // Only a JSON boolean false marks a failure. A missing key or the string "false" still
        // counts as success.
        boolean success = !Boolean.FALSE.equals(raw.get("success"));
        Object output = raw.get("output");
        Object error  = raw.get("error");
        if (!success) {
            return McpTool.ToolResult.fail(error == null ? "mock failure" : String.valueOf(error));
        }
        // Re-render non-string output as a JSON string.
        String outStr;
        if (output == null) outStr = "{\"mock\":true}";
        else if (output instanceof String s) outStr = s;
        else {
            // Non-string output is re-serialised, e.g. {"id":1} becomes the string {"id":1}. A
            // string output is returned verbatim, without added quotes.
            try { outStr = MAPPER.writeValueAsString(output); }
            catch (Exception e) { outStr = String.valueOf(output); }
        }
        return McpTool.ToolResult.ok(outStr);
    }

    /** Holds the loaded fixtures + a fallback default. */
    record FixtureBundle(McpTool.ToolResult defaultResult, Map<String, McpTool.ToolResult> byTool) {
        static FixtureBundle empty() {
            return new FixtureBundle(McpTool.ToolResult.ok("{\"mock\":true}"), Map.of());
        }
    }

    // ── Tool wrappers ──────────────────────────────────────────────────

    /** Wraps a tool's descriptor + records/returns the fixture. */
    private final class FixtureTool implements McpTool {
        private final McpTool delegate;
        FixtureTool(McpTool delegate) { this.delegate = delegate; }

        @Override public String name()        { return delegate.name(); }
        @Override public String description() { return delegate.description(); }
        @Override public List<McpTool.ParameterDef> parameters() { return delegate.parameters(); }

        @Override
        public McpTool.ToolResult execute(Map<String, Object> params) {
            // The key is the full tool name, e.g. "monday.list_boards", so fixture keys must match
            // exactly. The delegate's execute is never called, so replies come only from fixtures.
            McpTool.ToolResult result = fixtures.byTool().getOrDefault(name(), fixtures.defaultResult());
            recordedCalls.add(new Recording(name(),
                params == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(params)),
                result));
            return result;
        }
    }

    /** Single generic tool, used when no tool names are available. */
    private record GenericTool(String basePluginId) implements McpTool {
        /**
         * For example, base "monday" gives the tool name "monday.invoke".
         */
        @Override public String name()        { return basePluginId + ".invoke"; }
        @Override public String description() { return "Generic mock tool for " + basePluginId; }
        @Override public List<McpTool.ParameterDef> parameters() { return List.of(); }
        @Override public McpTool.ToolResult execute(Map<String, Object> params) {
            return McpTool.ToolResult.ok("{\"mock\":true,\"plugin\":\"" + basePluginId + "\"}");
        }
    }

    /** Tool built from a caller-supplied tool name. */
    private record NamedTool(String qualifiedName) implements McpTool {
        @Override public String name()        { return qualifiedName; }
        @Override public String description() { return "Mock tool " + qualifiedName; }
        @Override public List<McpTool.ParameterDef> parameters() { return List.of(); }
        @Override public McpTool.ToolResult execute(Map<String, Object> params) {
            return McpTool.ToolResult.ok("{\"mock\":true,\"tool\":\"" + qualifiedName + "\"}");
        }
    }
}
