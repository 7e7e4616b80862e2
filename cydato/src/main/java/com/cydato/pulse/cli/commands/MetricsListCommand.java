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
 * {@code pulse metrics list} — list every streaming agent the collector tracks. The CLI
 * trims each record to a few headline fields by default so the table output stays readable.
 * Pass {@code --all-fields} to dump the full records.
 */
@CommandLine.Command(name = "list", description = "List streaming agents tracked by the metrics collector.")
public final class MetricsListCommand implements Callable<Integer> {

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
            // The response is read as a plain Object because the server may return either a bare
            // list or a wrapping map.
            response = client.get("/api/pulse/streaming/agents/metrics", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list streaming metrics: " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(response);
        // This plain line is printed even when --output is json or yaml.
        if (rows.isEmpty()) {
            System.out.println("(no tracked agents)");
            return 0;
        }

        Object renderable = allFields
                ? rows
                : rows.stream().map(MetricsListCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /** Accepts either a bare list or a map wrapping it under {@code agents} or {@code items}. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object response) {
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            // Elements that are not maps are dropped silently.
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            // agents is checked before items. A wrapper holding neither list, or any other shape
            // including null, gives an empty list.
            for (String key : new String[]{"agents", "items"}) {
                Object inner = wrap.get(key);
                if (inner instanceof List) return extractRows(inner);
            }
        }
        return List.of();
    }

    /** Trim a full per-agent record to the headline fields. */
    private static Map<String, Object> trim(Map<String, Object> row) {
        // Insertion order fixes the column order. Missing fields become "" so every row has the
        // same keys.
        Map<String, Object> out = new LinkedHashMap<>();
        // agentName is preferred, then name.
        out.put("agentName", row.getOrDefault("agentName", row.getOrDefault("name", "")));
        out.put("outputTopic", row.getOrDefault("outputTopic", ""));
        // Falls back to `totalEventsAllTime` when `totalEvents` is absent.
        out.put("totalEvents", row.getOrDefault("totalEvents", row.getOrDefault("totalEventsAllTime", "")));
        // trackedKeyCount is preferred over distinctKeyCount when both are present.
        out.put("distinctKeys", row.getOrDefault("trackedKeyCount", row.getOrDefault("distinctKeyCount", "")));
        out.put("distinctFields", row.getOrDefault("distinctFieldCount", ""));
        return out;
    }
}
