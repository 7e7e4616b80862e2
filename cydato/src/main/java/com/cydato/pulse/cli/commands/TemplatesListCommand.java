/*
 * Fetches the template gallery, narrows it by optional industry and engine filters, and prints
 * either five summary columns or whole rows. Rows come from extractRows, which the get command
 * also calls, so both commands accept the same response shapes. The filters run one after another,
 * so passing both keeps only rows that satisfy each.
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
 * List the pipeline template gallery. Backed by {@code GET /api/pulse/templates}.
 */
@CommandLine.Command(name = "list", description = "List the template gallery (filter by --industry or --engine).")
public final class TemplatesListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--industry", description = "Filter by template industry tag") String industryFilter;
    @CommandLine.Option(names = "--engine",   description = "Filter by template engine (rule-based / llm / mcp / streaming)") String engineFilter;
    @CommandLine.Option(names = "--server") String server;
    /** Show every column instead of id, name, industry, engine, tier. */
    @CommandLine.Option(names = "--all-fields") boolean allFields;
    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table") String output;

    @Override
    public Integer call() {
        final CliCredentials creds = CliCredentials.load();
        final CliClient client = CliClient.fromCredentials(creds, server);

        final Object raw;
        try {
            raw = client.get("/api/pulse/templates", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list templates: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }

        List<Map<String, Object>> rows = extractRows(raw);
        // Comparison ignores case; a missing industry becomes the text "null" through
        // String.valueOf, so such a row only passes a filter spelled null.
        if (industryFilter != null) {
            rows = rows.stream()
                    .filter(r -> industryFilter.equalsIgnoreCase(String.valueOf(r.get("industry"))))
                    .toList();
        }
        // A row passes if its top-level engine matches or any node's config engine does, so a
        // mixed-engine template is listed under every engine it uses.
        if (engineFilter != null) {
            rows = rows.stream()
                    .filter(r -> engineFilter.equalsIgnoreCase(String.valueOf(r.get("engine"))) || usesEngine(r, engineFilter))
                    .toList();
        }
        // An empty result, whether from filtering or from an unrecognized response shape, prints a
        // placeholder and still exits 0.
        if (rows.isEmpty()) {
            System.out.println("(no templates)");
            return 0;
        }
        // Without --all-fields each row is cut to id, name, industry, engine and tier, in that
        // order.
        final Object renderable = allFields
                ? rows
                : rows.stream().map(TemplatesListCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    /** True when one of the template's nodes runs on that engine ({@code nodes[].config.engine}). */
    private static boolean usesEngine(Map<String, Object> row, String engine) {
        // A template without a nodes list never matches here; nodes or configs that aren't maps
        // are skipped.
        if (!(row.get("nodes") instanceof List<?> nodes)) return false;
        for (Object node : nodes) {
            if (node instanceof Map<?, ?> n && n.get("config") instanceof Map<?, ?> cfg
                    && engine.equalsIgnoreCase(String.valueOf(cfg.get("engine")))) {
                return true;
            }
        }
        return false;
    }

    /** Accept either a bare {@code [...]} or a {@code {templates: [...]}} / {@code {items: [...]}} envelope. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> extractRows(Object raw) {
        // Elements that aren't maps are dropped silently: [{id: a}, "x"] yields one row.
        if (raw instanceof List<?> list) {
            final List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        if (raw instanceof Map<?, ?> wrap) {
            // templates is checked before items; a key holding a non-list falls through to the
            // next key, and any other shape yields an empty list.
            for (String key : new String[] {"templates", "items"}) {
                Object inner = wrap.get(key);
                if (inner instanceof List) return extractRows(inner);
            }
        }
        return List.of();
    }

    /**
     * Missing keys become empty strings, so every summary row has the same five keys.
     */
    private static Map<String, Object> trim(Map<String, Object> row) {
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("id",       row.getOrDefault("id", ""));
        out.put("name",     row.getOrDefault("name", ""));
        out.put("industry", row.getOrDefault("industry", ""));
        out.put("engine",   row.getOrDefault("engine", ""));
        out.put("tier",     row.getOrDefault("tier", ""));
        return out;
    }
}
