package com.cydato.pulse.api.journey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.security.OrgContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JourneyOutputExtractor} backed by StreamFlow's
 * {@link EmbeddedMcpServer}. For each entry in
 * {@code journey.journeyOutput.mcpCalls}, looks up the named tool, resolves
 * its params template against the agent's resolved config + previously
 * extracted values, executes the tool, and merges the result under the
 * declared {@code outputKey}.
 *
 * <p>Params substitution rules:</p>
 * <ul>
 *   <li>{@code "$item"} — the current element of the {@code iterateOver}
 *       collection (only valid when iterating).</li>
 *   <li>{@code "$extracted.<key>"} — a value already present in the
 *       accumulator (e.g. an LLM-extracted field).</li>
 *   <li>{@code "$config.<key>.<subkey>"} — a value from the agent's
 *       resolved config. Dotted keys are walked through nested maps.</li>
 *   <li>Any other string is forwarded verbatim.</li>
 * </ul>
 *
 * <p>Failures inside individual tool invocations are absorbed — they
 * leave the {@code outputKey} unset rather than throwing — so a single
 * bad call can't take down the whole agent run.</p>
 */
public final class McpJourneyOutputExtractor implements JourneyOutputExtractor {

    private static final Logger log = LoggerFactory.getLogger(McpJourneyOutputExtractor.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final EmbeddedMcpServer mcpServer;
    /**
     * When non-null and the calling thread has an org context, every tool
     * invocation goes through this runtime for THAT org. Falls back to
     * {@link #mcpServer} for the global / system path.
     */
    private final OrgScopedMcpRuntime orgScopedMcpRuntime;

    public McpJourneyOutputExtractor(EmbeddedMcpServer mcpServer) {
        this(mcpServer, null);
    }

    public McpJourneyOutputExtractor(EmbeddedMcpServer mcpServer,
                                      OrgScopedMcpRuntime orgScopedMcpRuntime) {
        this.mcpServer = Objects.requireNonNull(mcpServer, "mcpServer");
        this.orgScopedMcpRuntime = orgScopedMcpRuntime;
    }

    /**
     * 3-arg extract — delegates to the 4-arg variant with an empty
     * accumulator snapshot, so {@code $extracted.<key>} substitution
     * resolves nothing.
     */
    @Override
    public Map<String, Object> extract(String templateId,
                                        Map<String, Object> resolvedConfig,
                                        Map<String, Object> journeyOutputDef) {
        return extract(templateId, resolvedConfig, journeyOutputDef, Map.of());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> extract(String templateId,
                                        Map<String, Object> resolvedConfig,
                                        Map<String, Object> journeyOutputDef,
                                        Map<String, Object> previouslyExtracted) {
        Object callsObj = journeyOutputDef.get("mcpCalls");
        if (!(callsObj instanceof List<?> callsList) || callsList.isEmpty()) {
            return Map.of();
        }

        Map<String, Object> output = new LinkedHashMap<>();
        // Calls run in list order. Each call's exception is logged and the remaining calls still
        // run. An outputKey repeated later overwrites the earlier result.
        for (Object c : callsList) {
            if (!(c instanceof Map<?, ?> call)) continue;
            try {
                // Later calls see only previouslyExtracted, not the values that earlier calls in
                // this same list put into output.
                processCall((Map<String, Object>) call, templateId, resolvedConfig,
                        previouslyExtracted, output);
            } catch (Exception e) {
                log.warn("Mcp call failed for template '{}': {}", templateId, e.getMessage());
            }
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private void processCall(Map<String, Object> call,
                              String templateId,
                              Map<String, Object> resolvedConfig,
                              Map<String, Object> previouslyExtracted,
                              Map<String, Object> output) {
        String tool = String.valueOf(call.getOrDefault("tool", ""));
        String outputKey = String.valueOf(call.getOrDefault("outputKey", ""));
        if (tool.isBlank() || outputKey.isBlank()) {
            log.warn("Skipping malformed mcpCall in '{}': missing tool/outputKey", templateId);
            return;
        }

        boolean skipIfMissing = Boolean.TRUE.equals(call.get("skipIfToolMissing"));
        // The presence check always asks the global server, even when execution later goes through
        // the org-scoped runtime.
        if (!mcpServer.hasTool(tool)) {
            // skipIfToolMissing only chooses the log level; the call is skipped either way.
            if (skipIfMissing) {
                log.debug("mcpCall '{}' skipped (tool '{}' not installed)", outputKey, tool);
            } else {
                log.warn("mcpCall '{}' tool '{}' not installed and skipIfToolMissing=false",
                        outputKey, tool);
            }
            return;
        }

        Map<String, Object> paramsTemplate = call.get("params") instanceof Map<?, ?> p
                ? (Map<String, Object>) p
                : Map.of();

        String iterateOver = call.get("iterateOver") instanceof String s ? s : null;
        if (iterateOver != null && !iterateOver.isBlank()) {
            // iterateOver is looked up in previouslyExtracted first and then in resolvedConfig, so
            // an extracted value shadows a config entry at the same path.
            Object items = lookup(iterateOver, resolvedConfig, previouslyExtracted);
            if (!(items instanceof List<?> itemList) || itemList.isEmpty()) {
                log.debug("mcpCall '{}' iterateOver='{}' resolved to empty/non-list — skipping",
                        outputKey, iterateOver);
                return;
            }
            List<Object> aggregated = new ArrayList<>(itemList.size());
            // Each item fails on its own and failed items are dropped, so positions in aggregated
            // need not line up with the input list.
            for (Object item : itemList) {
                try {
                    Map<String, Object> resolvedParams = resolveParams(paramsTemplate, item,
                            resolvedConfig, previouslyExtracted);
                    McpTool.ToolResult result = executeToolOrgScoped(tool, resolvedParams);
                    if (result.success()) {
                        aggregated.add(parseToolOutput(result.output()));
                    } else {
                        log.warn("mcpCall '{}' iteration failed: {}", outputKey, result.error());
                    }
                } catch (Exception e) {
                    log.warn("mcpCall '{}' iteration error: {}", outputKey, e.getMessage());
                }
            }
            // outputKey stays unset when every iteration failed.
            if (!aggregated.isEmpty()) {
                output.put(outputKey, flattenIfUrlBundles(aggregated));
            }
            return;
        }

        // No iteration — single call.
        Map<String, Object> resolvedParams = resolveParams(paramsTemplate, null,
                resolvedConfig, previouslyExtracted);
        McpTool.ToolResult result = executeToolOrgScoped(tool, resolvedParams);
        if (result.success()) {
            output.put(outputKey, parseToolOutput(result.output()));
        } else {
            log.warn("mcpCall '{}' tool '{}' failed: {}", outputKey, tool, result.error());
        }
    }

    /**
     * Resolve the params map, substituting tokens for the current iteration
     * item ({@code $item}), previously-extracted values
     * ({@code $extracted.<key>}), and resolved agent config
     * ({@code $config.<dotted.key>}).
     */
    private Map<String, Object> resolveParams(Map<String, Object> paramsTemplate,
                                               Object item,
                                               Map<String, Object> resolvedConfig,
                                               Map<String, Object> extracted) {
        Map<String, Object> out = new LinkedHashMap<>(paramsTemplate.size());
        for (var e : paramsTemplate.entrySet()) {
            out.put(e.getKey(), resolveOne(e.getValue(), item, resolvedConfig, extracted));
        }
        return out;
    }

    private Object resolveOne(Object value,
                               Object item,
                               Map<String, Object> resolvedConfig,
                               Map<String, Object> extracted) {
        // Only whole-string tokens are substituted. Numbers, booleans and nested maps or lists
        // pass through untouched, so tokens inside a nested map are not resolved.
        if (!(value instanceof String s)) {
            return value;
        }
        if (!s.startsWith("$")) {
            return s;
        }
        if ("$item".equals(s)) {
            // Outside an iteration item is null, so "$item" resolves to null.
            return item;
        }
        if (s.startsWith("$extracted.")) {
            // Each prefix consults only its own map by passing an empty map for the other side of
            // lookup.
            return lookup(s.substring("$extracted.".length()), Map.of(), extracted);
        }
        if (s.startsWith("$config.")) {
            return lookup(s.substring("$config.".length()), resolvedConfig, Map.of());
        }
        // Unknown prefix — leave intact.
        return s;
    }

    /**
     * Lookup a dotted-path key in two parallel maps. First tries the
     * {@code extracted} accumulator, then {@code resolvedConfig}. Returns
     * the first non-null hit; null if neither has the key.
     */
    private Object lookup(String key,
                           Map<String, Object> resolvedConfig,
                           Map<String, Object> extracted) {
        Object v = lookupDotted(key, extracted);
        if (v != null) return v;
        return lookupDotted(key, resolvedConfig);
    }

    @SuppressWarnings("unchecked")
    private Object lookupDotted(String path, Map<String, Object> root) {
        // Example: "a.b" on {a: {b: 1}} gives 1. A non-map partway through gives null, and list
        // indices are not supported here.
        if (path == null || path.isBlank()) return null;
        Object cur = root;
        for (String segment : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = ((Map<Object, Object>) m).get(segment);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    private Object parseToolOutput(String raw) {
        // Blank output becomes an empty map. Anything that is not a JSON object, including a JSON
        // array, is wrapped as {"output": raw}.
        if (raw == null || raw.isBlank()) return Map.of();
        try {
            return MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return Map.of("output", raw);
        }
    }

    /**
     * If every aggregated result looks like a search-style bundle
     * ({@code {"urls": [...]}}) flatten into one big url list.
     */
    @SuppressWarnings("unchecked")
    private Object flattenIfUrlBundles(List<Object> aggregated) {
        List<String> urls = new ArrayList<>();
        boolean allHaveUrls = true;
        for (Object o : aggregated) {
            // A single non-bundle result keeps the whole list of maps. Example:
            // [{urls:[a,b]},{urls:[c]}] becomes [a,b,c]; non-string urls are dropped.
            if (!(o instanceof Map<?, ?> m) || !(m.get("urls") instanceof List<?> u)) {
                allHaveUrls = false;
                break;
            }
            for (Object x : u) if (x instanceof String s) urls.add(s);
        }
        // If every bundle had an empty urls list, the list of maps is returned instead of an empty
        // list.
        return (allHaveUrls && !urls.isEmpty()) ? urls : aggregated;
    }

    /**
     * Route a tool invocation to the per-org runtime when one is wired
     * in and the calling thread carries a non-bypass org context;
     * otherwise fall back to the global embedded server.
     */
    private McpTool.ToolResult executeToolOrgScoped(String tool,
            Map<String, Object> resolvedParams) {
        if (orgScopedMcpRuntime != null) {
            // The org id is read from the calling thread, so tool calls must run on the thread
            // that set OrgContext.
            String orgId = OrgContext.get();
            // The "__bypass__" marker routes to the global server, the same as having no org.
            if (orgId != null && !"__bypass__".equals(orgId)) {
                return orgScopedMcpRuntime.executeTool(orgId, tool, resolvedParams);
            }
        }
        return mcpServer.executeTool(tool, resolvedParams);
    }
}
