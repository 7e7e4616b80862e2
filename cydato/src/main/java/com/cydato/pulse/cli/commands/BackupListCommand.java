/*
 * Fetches all backups from the server and prints them, as a table by default. The response is
 * normalised into row maps, accepting either a bare array or one wrapped under `backups` or
 * `items`. Unless `--all-fields` is given, each row is reduced to five columns, with fallbacks
 * across alternative field names.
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
 * {@code backup list} — enumerate every recorded backup. Delegates to
 * {@code GET /api/pulse/backups} and prints via the shared {@link CliOutput} renderer;
 * default output is {@code table}.
 */
@CommandLine.Command(name = "list",
        description = "List every recorded backup with manifest + SHA-256.")
public final class BackupListCommand implements Callable<Integer> {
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
            response = client.get("/api/pulse/backups", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list backups: " + e.getMessage());
            // Authentication and permission failures both exit with 1. Every other status exits
            // with 3.
            return e.status() == 401 || e.status() == 403 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(response);
        if (rows.isEmpty()) {
            // No rows still counts as success (exit 0), with a placeholder line instead of an
            // empty table.
            System.out.println("(no backups)");
            return 0;
        }

        Object renderable = allFields
                ? rows
                : rows.stream().map(BackupListCommand::trim).toList();

        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object response) {
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            for (String key : new String[]{"backups", "items"}) {
                Object inner = wrap.get(key);
                if (inner instanceof List) return extractRows(inner);
            }
        }
        return List.of();
    }

    /**
     * Column order here is the order shown, because a `LinkedHashMap` keeps insertion order. Each
     * column tries the primary name, then an alternative, then "".
     */
    private static Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("backupId", row.getOrDefault("backupId", row.getOrDefault("id", "")));
        out.put("generatedAt", row.getOrDefault("generatedAt", row.getOrDefault("createdAt", "")));
        out.put("manifestPath", row.getOrDefault("manifestPath", row.getOrDefault("manifest", "")));
        // Prefers totalSizeBytes, then the server's sizeBytes, and shows it unformatted, as a raw byte count.
        out.put("size", row.getOrDefault("totalSizeBytes", row.getOrDefault("sizeBytes", "")));
        // A row without a `location` field shows as "local". A key present with a null value still
        // shows null.
        out.put("location", row.getOrDefault("location", "local"));
        return out;
    }
}
