/*
 * Lists agents: GETs the agents collection, normalizes the response into rows and prints them
 * either cut to six operator columns or in full with --all-fields. extractRows is also how
 * AgentsResolver turns a name into an id, so changing the accepted response shapes changes name
 * resolution for get, start, stop and delete too. Exit 0 on success or an empty list, 1 for HTTP
 * 401, 3 for other HTTP errors.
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
 * {@code pulse agents list} — list every agent in the active org. {@link #extractRows} is also
 * used by {@link AgentsResolver} to look up id-by-name.
 */
@CommandLine.Command(name = "list", description = "List every agent in the active org.")
public final class AgentsListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;
    @CommandLine.Option(names = "--all-fields",
            description = "Don't trim to the operator-readable columns — emit every field")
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
            response = client.get("/api/pulse/agents", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list agents: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(response);
        // The empty check runs before the output format is parsed, so even with -o json an empty
        // result prints the plain line "(no agents)".
        if (rows.isEmpty()) {
            System.out.println("(no agents)");
            return 0;
        }
        Object renderable = allFields ? rows : rows.stream().map(this::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /**
     * Accepts both response shapes:
     *   - collections wrapped in `{agents: [...]}`
     *   - bare `[{...}]`
     */
    static List<Map<String, Object>> extractRows(Object response) {
        // Bare array: elements that are not maps, such as strings or nulls, are dropped instead of
        // failing the whole listing.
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
        // A wrapper object counts only when its "agents" value is a list, which is re-run through
        // the bare-array branch; any other shape, e.g. {"items": [...]} or a scalar, yields an
        // empty list.
        if (response instanceof Map<?, ?> wrap) {
            Object inner = wrap.get("agents");
            if (inner instanceof List<?> nestedList) {
                return extractRows(nestedList);
            }
        }
        return List.of();
    }

    private Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", row.getOrDefault("name", ""));
        // Prefers engineType, then engine, then an empty string; e.g. {name: "a", engineType:
        // "llm"} becomes name a, engine llm and empty status, topics and id, in that column order.
        out.put("engine", row.getOrDefault("engineType", row.getOrDefault("engine", "")));
        out.put("status", row.getOrDefault("status", ""));
        out.put("inputTopic", row.getOrDefault("inputTopic", ""));
        out.put("outputTopic", row.getOrDefault("outputTopic", ""));
        out.put("id", row.getOrDefault("id", ""));
        return out;
    }
}
