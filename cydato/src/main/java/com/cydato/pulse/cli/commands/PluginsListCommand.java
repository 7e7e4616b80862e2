/*
 * Lists MCP plugins by fetching one server response, flattening it into rows, and printing them
 * whole with --all-fields or trimmed to five columns otherwise. extractRows accepts a bare array,
 * an object with installed/available lists, or an object wrapping the list under plugins or items,
 * and trim reads whichever alternative key names a row carries. An empty result prints a
 * placeholder and still exits 0.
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
 * {@code pulse plugins list} — list installed plugins plus available
 * (catalog) plugins. Each row carries an {@code installed} flag so the
 * caller can tell the two apart.
 */
@CommandLine.Command(
        name = "list",
        description = "List installed MCP plugins + available types."
)
public final class PluginsListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = "--all-fields")
    boolean allFields;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        Object response;
        try {
            response = client.get("/api/pulse/mcp/plugins", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list plugins: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        List<Map<String, Object>> rows = extractRows(response);
        // Empty covers both a server with no plugins and a response shape extractRows does not
        // recognise, since both produce an empty list.
        if (rows.isEmpty()) {
            System.out.println("(no plugins)");
            return 0;
        }
        Object renderable = allFields ? rows
                : rows.stream().map(PluginsListCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /**
     * Server emits {@code {installed: [...], available: [...]}}. Collapse
     * into a single list with an {@code installed} flag column. Defensive
     * fallbacks: bare array, wrapped under {@code plugins}/{@code items}.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object response) {
        // Bare-array rows keep only map elements and get no installed flag, so their trimmed
        // installed column shows "".
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        // For example {installed:[{pluginId:"a"}], available:[{id:"b"}]} yields row a with
        // installed=true followed by row b with installed=false; installed rows always precede
        // available ones.
        if (response instanceof Map<?, ?> wrap) {
            Map<String, Object> m = (Map<String, Object>) wrap;
            List<Map<String, Object>> merged = new ArrayList<>();
            Object inst = m.get("installed");
            if (inst instanceof List<?> il) {
                for (Object o : il) {
                    if (o instanceof Map<?, ?> mm) {
                        Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) mm);
                        row.put("installed", true);
                        merged.add(row);
                    }
                }
            }
            Object avail = m.get("available");
            if (avail instanceof List<?> al) {
                for (Object o : al) {
                    if (o instanceof Map<?, ?> mm) {
                        Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) mm);
                        row.put("installed", false);
                        merged.add(row);
                    }
                }
            }
            // Only when neither list produced a row are plugins and then items tried; the first
            // holding a list is recursed on through the bare-array branch.
            if (!merged.isEmpty()) return merged;

            for (String key : new String[] {"plugins", "items"}) {
                Object inner = m.get(key);
                if (inner instanceof List<?>) return extractRows(inner);
            }
        }
        return List.of();
    }

    private static Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Fallback keys let rows keyed by id/displayName and rows keyed by pluginId/name fill the
        // same columns; a row with neither gets "".
        out.put("pluginId", row.getOrDefault("pluginId", row.getOrDefault("id", "")));
        out.put("name", row.getOrDefault("name", row.getOrDefault("displayName", "")));
        out.put("installed", row.getOrDefault("installed", ""));
        out.put("version", row.getOrDefault("version", ""));
        // toolCount wins when present; otherwise a tools list of three entries gives 3; otherwise
        // "".
        out.put("tools", row.getOrDefault("toolCount",
                row.get("tools") instanceof List<?> tl ? tl.size() : ""));
        return out;
    }
}
