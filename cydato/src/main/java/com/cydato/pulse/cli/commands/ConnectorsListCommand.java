/*
 * Lists the connector catalogue. It fetches the catalogue, flattens any of several response shapes
 * into uniform rows, optionally keeps only one kind, and prints either the full rows or a trimmed
 * four-column view. The extractor is shared with the get command, so a change to the accepted
 * shapes affects both. HTTP failures exit with 1 for 401 and 3 otherwise; an empty result still
 * exits with 0.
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "list", description = "List the connector catalogue (filter by --kind source|sink).")
public final class ConnectorsListCommand implements Callable<Integer> {

    @Option(names = "--kind", description = "Filter by kind: source | sink")
    String kindFilter;

    @Option(names = "--server")
    String server;

    @Option(names = "--all-fields")
    boolean allFields;

    @Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        Object response;
        try {
            response = client.get("/api/pulse/connectors/catalog", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list connectors: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(response);
        // A row without kind compares as the string "null", so filtering by source or sink drops
        // rows that came from a bare list or a connectors wrapper.
        if (kindFilter != null) {
            rows = rows.stream()
                    .filter(r -> kindFilter.equalsIgnoreCase(String.valueOf(r.get("kind"))))
                    .toList();
        }
        // The emptiness check runs after filtering, so a filter that matches nothing also prints
        // the placeholder and exits with 0.
        if (rows.isEmpty()) {
            System.out.println("(no connectors)");
            return 0;
        }
        // By default each row is reduced to kind, type, label and description; --all-fields prints
        // the server's rows with every field.
        Object renderable = allFields
                ? rows
                : rows.stream().map(ConnectorsListCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /**
     * Accepts these catalogue response shapes:
     *   bare list: [{...}, {...}]
     *   wrapped:   {"sources":[...], "sinks":[...]}
     *   wrapped:   {"connectors":[...]}
     * and merges sources/sinks into one list when the wrapper has them.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object response) {
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            Map<String, Object> m = (Map<String, Object>) wrap;
            List<Map<String, Object>> merged = new ArrayList<>();
            // Sources are added before sinks, so for {"sources":["a"],"sinks":["b"]} the result is
            // [{type:a,kind:source},{type:b,kind:sink}].
            mergeWithKind(merged, m.get("sources"), "source");
            mergeWithKind(merged, m.get("sinks"), "sink");
            // The connectors key is consulted only when sources and sinks yield no rows; if both
            // are present, connectors is ignored.
            if (!merged.isEmpty()) return merged;
            Object connectors = m.get("connectors");
            // Recursing takes the bare-list branch, which keeps only map elements and adds no kind
            // field.
            if (connectors instanceof List) return extractRows(connectors);
        }
        // Any other shape, including null or a map without the known keys, yields an empty list
        // rather than an error.
        return List.of();
    }

    @SuppressWarnings("unchecked")
    private static void mergeWithKind(List<Map<String, Object>> out, Object listObj, String kind) {
        // A missing or non-list value under sources or sinks adds nothing.
        if (!(listObj instanceof List<?> list)) return;
        for (Object o : list) {
            // The server's catalogue lists bare connector type names.
            if (o instanceof String type) o = Map.of("type", type);
            if (!(o instanceof Map<?, ?> m)) continue;
            // The row is copied into a mutable map because a map built from a bare name by Map.of
            // cannot take the kind put; the copy also leaves the response map unchanged.
            Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) m);
            row.put("kind", kind);
            out.add(row);
        }
    }

    /** Reduce a row to its key fields for the default table view. */
    private static Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", row.getOrDefault("kind", ""));
        // The fallbacks are tried in order type, subType, id, then empty; a fallback applies only
        // when the earlier key is absent.
        out.put("type", row.getOrDefault("type",
                row.getOrDefault("subType", row.getOrDefault("id", ""))));
        out.put("label", row.getOrDefault("label",
                row.getOrDefault("displayName", "")));
        out.put("description", truncate(String.valueOf(
                row.getOrDefault("description", "")), 60));
        return out;
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // Longer text keeps max-1 characters plus an ellipsis, so a 75-character description
        // becomes 59 characters and "…", exactly 60.
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }
}
