/*
 * Shows one MCP pack by fetching every pack through PacksListCommand.fetchPacks and picking the
 * one whose id matches. It prints the pack's name, id and description as a header, renders its
 * plugin membership through CliOutput, and ends with the pulse.json reference line. The lookup is
 * client-side, so an unknown id is reported with the available ids and exit 2, not as an HTTP 404.
 */
package com.cydato.pulse.cli.commands;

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
 * {@code pulse packs get <id>} — show one pack's member plugins.
 *
 * <p>Fetches the full pack list (same call {@code packs list} makes) and
 * filters it client-side by id.</p>
 */
@CommandLine.Command(
        name = "get",
        description = "Show an MCP pack's plugins (pluginId, role, required, credentials docs)."
)
public final class PacksGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", description = "The pack id (see `pulse packs list`)")
    String id;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "table | json | yaml", defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        List<Map<String, Object>> packs;
        try {
            // Credentials are loaded inside the try, but only CliHttpException is caught here.
            packs = PacksListCommand.fetchPacks(
                    CliClient.fromCredentials(CliCredentials.load(), server));
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch packs: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        // String.valueOf lets a numeric id match its text form, so an id of 7 matches the argument
        // "7". The first match wins.
        Map<String, Object> pack = packs.stream()
                .filter(p -> id.equals(String.valueOf(p.get("id"))))
                .findFirst().orElse(null);
        if (pack == null) {
            System.err.println("No pack '" + id + "'. Available: " + String.join(", ",
                    packs.stream().map(p -> String.valueOf(p.get("id"))).toList()));
            return 2;
        }
        System.out.println(pack.get("name") + "  (" + pack.get("id") + ")");
        Object desc = pack.get("description");
        // The description is printed only when it is present and not blank.
        if (desc != null && !String.valueOf(desc).isBlank()) System.out.println(desc);
        System.out.println();
        // Only the plugin rows follow the chosen format. The header and footer lines are always
        // plain text, so with json or yaml output stdout also carries those lines.
        CliOutput.print(CliOutput.parse(output), pluginRows(pack), System.out);
        System.out.println();
        System.out.println("reference it in pulse.json:  mcpPack: " + pack.get("id"));
        return 0;
    }

    /** Flatten the pack's plugin membership list into display rows (kept in the
     *  server's order). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pluginRows(Map<String, Object> pack) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A missing or non-list plugins value gives an empty table, and non-map entries are
        // skipped.
        if (pack.get("plugins") instanceof List<?> plugins) {
            for (Object o : plugins) {
                if (o instanceof Map<?, ?> p) {
                    Map<String, Object> m = (Map<String, Object>) p;
                    Map<String, Object> row = new LinkedHashMap<>();
                    // The columns are fixed. A key absent from the plugin map appears as a null
                    // value.
                    row.put("pluginId", m.get("pluginId"));
                    row.put("displayName", m.get("displayName"));
                    row.put("role", m.get("role"));
                    row.put("required", m.get("required"));
                    row.put("credentialDocsUrl", m.get("credentialDocsUrl"));
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
