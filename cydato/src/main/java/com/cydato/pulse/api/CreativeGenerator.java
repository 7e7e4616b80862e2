package com.cydato.pulse.api;

import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Produces creative assets (image / video / voice references) for Resonance by running a
 * creative source's generation tool. Each returned string is one asset (a URL or data URI).
 */
@FunctionalInterface
public interface CreativeGenerator {

    List<String> generate(String orgId, String tool, Map<String, Object> params);

    /**
     * A generator that runs {@code tool} (e.g. {@code flux-pro.generate_image}) on the installed
     * MCP plugins and returns every URL / data URI found in the tool's output.
     */
    static CreativeGenerator viaMcp(EmbeddedMcpServer mcpServer) {
        ObjectMapper mapper = new ObjectMapper();
        return (orgId, tool, params) -> {
            McpTool.ToolResult result = mcpServer.executeTool(tool, params);
            if (!result.success()) {
                throw new IllegalStateException(result.error() == null ? "tool failed" : result.error());
            }
            String output = result.output() == null ? "" : result.output().trim();
            List<String> assets = new ArrayList<>();
            try {
                collect(mapper.readTree(output), assets);
            } catch (IOException notJson) {
                if (!output.isEmpty()) assets.add(output);
            }
            return assets;
        };
    }

    private static void collect(JsonNode node, List<String> out) {
        if (node == null) return;
        if (node.isTextual()) {
            String s = node.asText();
            if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("data:")) out.add(s);
        } else if (node.isContainerNode()) {
            for (JsonNode child : node) collect(child, out);
        }
    }
}
