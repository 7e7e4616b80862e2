/*
 * Lists all credentials playbooks. It fetches the collection, accepts either a bare JSON array or
 * an object wrapping the array, and prints full rows or a trimmed view of pluginId, status, setAt
 * and lastVerified. HTTP failures exit with 1 for 401 and 3 otherwise, and an empty collection
 * prints a placeholder with exit 0.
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

@Command(name = "list", description = "List every credentials playbook (set/verified status).")
public final class CredentialsListCommand implements Callable<Integer> {

    @Option(names = "--server") String server;
    @Option(names = "--all-fields") boolean allFields;
    @Option(names = {"--output", "-o"}, defaultValue = "table") String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        Object response;
        try {
            response = client.get("/api/pulse/credentials/playbooks", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list credentials playbooks: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(response);
        // Both an empty server list and an unrecognised response shape end up here, since the
        // extractor returns an empty list for either.
        if (rows.isEmpty()) {
            System.out.println("(no playbooks)");
            return 0;
        }
        // --all-fields skips trimming and prints every field the server returned.
        Object renderable = allFields
                ? rows
                : rows.stream().map(CredentialsListCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object response) {
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            // Non-map elements, such as bare strings, are skipped; unlike the connector extractor,
            // nothing turns names into rows here.
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            // A wrapped playbook list may sit under "playbooks" / "credentials" / "items"
            for (String key : new String[]{"playbooks", "credentials", "items"}) {
                Object inner = wrap.get(key);
                if (inner instanceof List) return extractRows(inner);
            }
        }
        return List.of();
    }

    private static Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The table falls back from pluginId to id, and below from setAt to updatedAt, only when
        // the first key is absent; an absent field shows as empty.
        out.put("pluginId", row.getOrDefault("pluginId", row.getOrDefault("id", "")));
        out.put("status", row.getOrDefault("status", ""));
        out.put("setAt", row.getOrDefault("setAt", row.getOrDefault("updatedAt", "")));
        out.put("lastVerified", row.getOrDefault("lastVerified", ""));
        return out;
    }
}
