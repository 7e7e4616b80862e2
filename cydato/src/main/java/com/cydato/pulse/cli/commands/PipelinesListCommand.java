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
 * {@code pulse pipelines list} — list every pipeline in the active org.
 *
 * <p>Default table columns ({@code name | agents | createdAt | id}) drop the
 * verbose fields so the list stays scannable; {@code --all-fields} emits
 * every field. The raw response is coerced to
 * {@code List<Map<String,Object>>} by {@link #extractRows(Object)}.
 */
@CommandLine.Command(
        name = "list",
        description = "List every pipeline in the active org."
)
public final class PipelinesListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = "--all-fields",
            description = "Don't trim to the operator-readable columns — emit every field including graph_json")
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
            response = client.get("/api/pulse/pipelines", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list pipelines: " + e.getMessage());
            // Exit 1 means unauthorized; every other HTTP failure exits 3.
            return e.status() == 401 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(response);
        // This plain text is printed whatever the output format, so -o json on an empty org prints
        // no [].
        if (rows.isEmpty()) {
            System.out.println("(no pipelines)");
            return 0;
        }
        // Without --all-fields each row shrinks to four fixed columns in a fixed order.
        Object renderable = allFields ? rows
                : rows.stream().map(this::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /**
     * Server response is either a bare {@code [...]} array OR a wrapped
     * {@code {"pipelines":[...]}}. Coerce both to a homogeneous
     * {@code List<Map<String,Object>>}.
     */
    static List<Map<String, Object>> extractRows(Object response) {
        // A bare array keeps only its object elements; anything else in it is dropped without an
        // error.
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) m;
                    out.add(row);
                }
            }
            return out;
        }
        // Only one level of wrapping is unwrapped: the inner list goes back through the array
        // branch, so a further wrapper inside it is not looked into. Any other shape yields an
        // empty list, which prints "(no pipelines)" and exits 0.
        if (response instanceof Map<?, ?> wrap) {
            Object inner = wrap.get("pipelines");
            if (inner instanceof List<?> list) {
                return extractRows(list);
            }
        }
        return List.of();
    }

    /** Trim per-row fields the operator wouldn't read at a glance. */
    private Map<String, Object> trim(Map<String, Object> row) {
        // Insertion order here is the column order the table prints.
        Map<String, Object> out = new LinkedHashMap<>();
        // Missing fields print as empty strings, so every trimmed row has all four keys.
        out.put("name", row.getOrDefault("name", ""));
        Object agentIds = row.get("agentIds");
        // The column shows a count, not the ids; a missing or non-list agentIds shows 0.
        out.put("agents", agentIds instanceof List<?> l ? l.size() : 0);
        out.put("createdAt", row.getOrDefault("createdAt", ""));
        out.put("id", row.getOrDefault("id", ""));
        return out;
    }
}
