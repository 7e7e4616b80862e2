/*
 * Reads platform event data in one of two shapes. With no category, or a blank one, it requests
 * the summary index; otherwise it requests the per-category endpoint with --range as a query
 * parameter. The chosen path goes through one GET, and the map is printed as a table by default. A
 * 401 exits 1, a 404 exits 4, and any other HTTP failure exits 3.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse observability events} — list every event category and their latest activity.
 * With a {@code <CATEGORY>} positional, drill into one category (filtered by {@code --range}).
 *
 * <p><b>Backed by:</b> {@code GET /api/pulse/observability/events/summary} (no arg) OR
 * {@code GET /api/pulse/observability/events/{CATEGORY}?range=} (with arg).
 */
@CommandLine.Command(name = "events",
        description = "Read platform-event categories (summary index or per-category drilldown).")
public final class ObservabilityEventsCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", arity = "0..1", paramLabel = "<CATEGORY>",
            description = "Optional category for the per-category drilldown. Omit to get the summary index.")
    String category;

    /**
     * The range is only used in the drilldown; the summary request ignores it.
     */
    @CommandLine.Option(names = "--range", defaultValue = "1h",
            description = "Time range for per-category drilldown: 15m | 1h | 6h | 24h")
    String range;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        String path;
        // A blank positional such as "" is treated like an omitted one, so no request is ever
        // built with an empty category segment.
        if (category == null || category.isBlank()) {
            path = "/api/pulse/observability/events/summary";
        } else {
            // Both values are form-encoded, so a category such as "A B" is sent as "A+B", while
            // the default range "1h" passes through unchanged.
            path = "/api/pulse/observability/events/" + URLEncoder.encode(category, StandardCharsets.UTF_8)
                    + "?range=" + URLEncoder.encode(range, StandardCharsets.UTF_8);
        }
        try {
            Map<String, Object> body = client.get(path,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), body, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to read observability events: " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        }
    }
}
