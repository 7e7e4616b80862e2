/*
 * Builds a cross-plugin tool list from the plugins endpoint: extractRows turns the response into
 * one row per tool tagged with its plugin's id, then an optional --plugin filter, a three-column
 * trim and printing follow. The filter runs after flattening, so it compares against the pluginId
 * copied onto each tool row. An empty result, filtered or not, prints a placeholder and exits 0,
 * while HTTP failures exit 1 for 401 and 3 otherwise.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse plugins tools} — list every MCP tool installed plugins
 * advertise, optionally filtered to one plugin.
 */
@CommandLine.Command(
        name = "tools",
        description = "List every MCP tool installed plugins advertise (cross-plugin)."
)
public final class PluginsToolsCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--plugin",
            description = "Only list tools from this pluginId")
    String pluginFilter;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        Object response;
        try {
            // The server lists each installed plugin with its tools (toolsDetailed).
            response = client.get("/api/pulse/mcp/plugins", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list tools: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        List<Map<String, Object>> rows = extractRows(response);
        if (pluginFilter != null) {
            // Comparison goes through String.valueOf, so a numeric pluginId such as 7 still
            // matches --plugin 7.
            rows = rows.stream()
                    .filter(r -> pluginFilter.equals(String.valueOf(r.get("pluginId"))))
                    .toList();
        }
        // With a filter, an empty list can mean an unknown plugin id as well as a plugin with no
        // tools; both exit 0.
        if (rows.isEmpty()) {
            System.out.println(pluginFilter != null
                    ? "(no tools for plugin " + pluginFilter + ")"
                    : "(no tools)");
            return 0;
        }
        List<Map<String, Object>> trimmed = rows.stream().map(PluginsToolsCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), trimmed, System.out);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> extractRows(Object response) {
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            // A top-level tools list takes priority over installed, and the recursive call reuses
            // the bare-array branch.
            Object inner = wrap.get("tools");
            if (inner instanceof List<?>) return extractRows(inner);
            // For example installed:[{pluginId:"p1", toolsDetailed:[{name:"t1"},{name:"t2"}]}]
            // yields two rows, each a copy of a tool map with pluginId "p1" added. A plugin whose
            // toolsDetailed is missing or not a list contributes nothing, because the recursive
            // call returns an empty list for it.
            if (wrap.get("installed") instanceof List<?> plugins) {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Object p : plugins) {
                    if (!(p instanceof Map<?, ?> plugin)) continue;
                    for (Map<String, Object> tool : extractRows(plugin.get("toolsDetailed"))) {
                        Map<String, Object> row = new LinkedHashMap<>(tool);
                        // Put after copying, so the plugin's id replaces any pluginId the tool map
                        // itself carried.
                        row.put("pluginId", plugin.get("pluginId"));
                        out.add(row);
                    }
                }
                return out;
            }
        }
        return List.of();
    }

    private static Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pluginId", row.getOrDefault("pluginId", ""));
        // The tool column uses name, falling back to toolName, then "".
        out.put("tool", row.getOrDefault("name", row.getOrDefault("toolName", "")));
        out.put("description", truncate(String.valueOf(row.getOrDefault("description", "")), 60));
        return out;
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The result is at most max characters including the ellipsis: a 75-character description
        // with max 60 becomes its first 59 characters plus "…". max must be at least 1 for the
        // substring bounds to hold.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }
}
