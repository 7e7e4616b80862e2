/*
 * Fetches /api/pulse/users as untyped JSON, normalises the reply into a list of row maps, and
 * prints either the full rows or rows trimmed to five columns. extractRows is shared with
 * UsersResolver, so both read the two response shapes the same way. HTTP 401 and 403 both exit 1
 * and other failures exit 3. An empty result prints a placeholder and exits 0.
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
 * {@code pulse users list} — list every user in the active org. Calls the legacy admin surface at
 * {@code /api/pulse/users} and by default trims each row to the operator-readable fields
 * (username, roles, enabled, createdAt, id).
 */
@CommandLine.Command(name = "list",
        description = "List every user in the active org.")
public final class UsersListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    /**
     * When set, the rows are printed exactly as the server returned them, with no trimming or
     * defaults.
     */
    @CommandLine.Option(names = "--all-fields", description = "Don't trim to the operator-readable columns — emit every field")
    boolean allFields;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        Object response;
        try {
            // The reply is read as a plain Object because it may be either a list or a wrapping
            // object, and extractRows decides which.
            response = client.get("/api/pulse/users", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list users: " + e.getMessage());
            return e.status() == 401 ? 1
                    : e.status() == 403 ? 1
                    : 3;
        }
        List<Map<String, Object>> rows = extractRows(response);
        // Triggered by an empty list and also by an unrecognised response shape. The placeholder
        // text is printed even when json or yaml output was requested.
        if (rows.isEmpty()) {
            System.out.println("(no users)");
            return 0;
        }
        // The trimmed view is built with a stream and toList, giving one new map per row.
        Object renderable = allFields ? rows : rows.stream().map(this::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /** The legacy endpoint returns either a {@code List<LegacyUser>} directly or
     *  {@code {"users": [...]}} — accept both shapes. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object response) {
        // Elements that are not maps are skipped, so [{"id":"1"}, "x"] yields one row. The
        // unchecked cast assumes the maps have String keys.
        if (response instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>(l.size());
            for (Object o : l) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            // A map is used only through its "users" key, and a list found there is passed back
            // through the list branch. Any other shape, including null, yields an empty immutable
            // list.
            Object inner = wrap.get("users");
            if (inner instanceof List<?> il) return extractRows(il);
        }
        return List.of();
    }

    /** Trim to the operator-readable columns: username, roles, enabled, createdAt, id. */
    private Map<String, Object> trim(Map<String, Object> row) {
        // The LinkedHashMap fixes the column order. A missing key becomes "", except "enabled",
        // which defaults to true. A key that is present with a null value stays null, because
        // getOrDefault substitutes only for absent keys.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("username", row.getOrDefault("username", ""));
        out.put("roles", row.getOrDefault("roles", ""));
        out.put("enabled", row.getOrDefault("enabled", true));
        out.put("createdAt", row.getOrDefault("createdAt", ""));
        out.put("id", row.getOrDefault("id", ""));
        return out;
    }
}
