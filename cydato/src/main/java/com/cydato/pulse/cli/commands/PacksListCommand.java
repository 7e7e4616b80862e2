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
 * {@code pulse packs list} — GETs {@code /api/pulse/templates/mcp-packs}.
 *
 * <p>The server returns a single object with a {@code packs} array; we project
 * a table of {@code id, name, industries (joined), plugins (count)}.
 * {@code --all-fields} keeps every field.</p>
 */
@CommandLine.Command(
        name = "list",
        description = "List the MCP packs available to reference from pulse.json."
)
public final class PacksListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = "--all-fields",
            description = "Show the full pack objects, not the summary table")
    boolean allFields;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "table | json | yaml", defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        List<Map<String, Object>> packs;
        try {
            packs = fetchPacks(CliClient.fromCredentials(CliCredentials.load(), server));
        } catch (CliHttpException e) {
            System.err.println("Failed to list packs: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        // This also triggers when the envelope lacks a packs array, because parsePacks returns an
        // empty list then.
        if (packs.isEmpty()) {
            System.out.println("(no MCP packs on this server)");
            return 0;
        }
        // --all-fields passes the server's pack maps through unchanged. Otherwise each pack is
        // projected to four columns.
        Object renderable = allFields
                ? packs
                : packs.stream().map(PacksListCommand::summary).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /** GET the packs endpoint and unwrap the {@code packs} array. Shared with
     *  {@link PacksGetCommand} which needs the list to find a pack by id. */
    static List<Map<String, Object>> fetchPacks(CliClient client) {
        // The response must be a JSON object wrapping packs. Unlike the orgs commands, no
        // bare-array form is accepted.
        return parsePacks(client.get("/api/pulse/templates/mcp-packs",
                new TypeReference<Map<String, Object>>() {}));
    }

    /** Unwrap a {@code {packs: [...]}} envelope into a typed list. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> parsePacks(Map<String, Object> resp) {
        // A null response, or a packs value that is missing or not a list, yields an empty list.
        // Entries that are not objects are dropped.
        Object arr = resp == null ? null : resp.get("packs");
        List<Map<String, Object>> out = new ArrayList<>();
        if (arr instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
        }
        return out;
    }

    /** {@code id, name, industries (joined), plugins (count)} — the table view. */
    static Map<String, Object> summaryRow(Map<String, Object> pack) {
        // This delegates so the table view and any external caller produce identical rows.
        return summary(pack);
    }

    private static Map<String, Object> summary(Map<String, Object> pack) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", pack.get("id"));
        row.put("name", pack.get("name"));
        row.put("industries", joinList(pack.get("industries")));
        // The plugins column is a count, not the list, and a missing list counts as 0.
        row.put("plugins", pack.get("plugins") instanceof List<?> l ? l.size() : 0);
        return row;
    }

    private static String joinList(Object v) {
        // ["retail", "finance"] becomes "retail, finance". A missing or empty list gives "", and
        // null elements show as "null".
        if (v instanceof List<?> list && !list.isEmpty()) {
            return String.join(", ", list.stream().map(String::valueOf).toList());
        }
        return "";
    }
}
