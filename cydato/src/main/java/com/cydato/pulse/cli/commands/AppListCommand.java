/*
 * Fetches the deployed apps with the saved credentials, or against a --server override, and prints
 * the apps list from the response in the chosen format. An HTTP failure ends the command with a
 * nonzero code before anything is printed to stdout.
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
 * {@code pulse app list} — list deployed apps.
 */
@CommandLine.Command(
        name = "list",
        description = "List deployed apps (GET /api/pulse/apps).")
public final class AppListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        Map<String, Object> response;
        try {
            response = client.get("/api/pulse/apps", new TypeReference<Map<String, Object>>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list apps: " + e.getMessage());
            // 401 maps to 1, and every other HTTP failure maps to 3.
            return e.status() == 401 ? 1 : 3;
        }
        Object apps = response == null ? null : response.get("apps");
        // Rows are printed only for a non-empty list under apps. A null response, a missing key, a
        // non-list value or an empty list prints the init hint instead, and both paths exit 0.
        if (apps instanceof List<?> rows && !rows.isEmpty()) {
            CliOutput.print(CliOutput.parse(output), rows, System.out);
        } else {
            System.out.println("No apps deployed. Scaffold one with `pulse app init --name <app>`.");
        }
        return 0;
    }
}
