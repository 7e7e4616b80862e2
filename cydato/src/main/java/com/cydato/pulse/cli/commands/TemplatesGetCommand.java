/*
 * Fetches the whole template gallery and prints the first entry whose id or name equals the
 * argument, in the chosen output format. It reuses the list command's row extraction, so
 * bare-array and wrapped responses are handled alike; no per-template server lookup is made.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Show a single template's structured spec. Reads {@code /api/pulse/templates} and matches by id or name.
 */
@CommandLine.Command(name = "get", description = "Show one template's spec (pipe through `pulse pipelines deploy -f -` to deploy).")
public final class TemplatesGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>", description = "Template id or name")
    String idOrName;

    @CommandLine.Option(names = "--server") String server;
    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml") String output;

    @Override
    public Integer call() {
        final CliCredentials creds = CliCredentials.load();
        final CliClient client = CliClient.fromCredentials(creds, server);

        final Object raw;
        try {
            raw = client.get("/api/pulse/templates", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch templates: " + e.getMessage());
            // A 401 maps to exit 1 and any other HTTP failure to 3, the same codes the list
            // command uses.
            return e.status() == 401 ? 1 : 3;
        }
        final List<Map<String, Object>> rows = TemplatesListCommand.extractRows(raw);
        for (Map<String, Object> row : rows) {
            // Matching is case-sensitive and the first hit wins; a row whose id or name is not a
            // String never matches, since equals compares against the raw value.
            if (idOrName.equals(row.get("id")) || idOrName.equals(row.get("name"))) {
                CliOutput.print(CliOutput.parse(output), row, System.out);
                return 0;
            }
        }
        System.err.println("No template found for '" + idOrName + "'. List with `pulse templates list` to see what's available.");
        return 4;
    }
}
