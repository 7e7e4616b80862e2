/*
 * Reads a manifest through CliFileLoader and checks that it carries a non-blank string id. It then
 * POSTs the manifest with the saved credentials and prints the server's reply in the chosen
 * format, followed by a confirmation line. Exit codes: 2 for an unreadable manifest or a missing
 * id, 0 on success, 1 when the server answers 401, and 3 for any other HTTP failure.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse app deploy -f manifest.json} — POST a manifest to
 * {@code /api/pulse/apps} for deployment. Accepts {@code -} for stdin.
 */
@CommandLine.Command(
        name = "deploy",
        description = "Deploy an App manifest (POST /api/pulse/apps).")
public final class AppDeployCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--file", "-f"}, required = true,
            description = "Path to the manifest JSON/YAML ('-' for stdin)")
    String file;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        try {
            // The copy goes into a LinkedHashMap, which keeps the key order of the loaded
            // manifest. An IllegalArgumentException from the loader becomes exit code 2.
            body = new LinkedHashMap<>(CliFileLoader.load(file));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        }
        Object id = body.get("id");
        // A missing id, a non-string id such as 42, or a blank string like "  " all stop here,
        // before credentials are loaded or any request is sent. The message lists the keys that
        // were found.
        if (!(id instanceof String) || ((String) id).isBlank()) {
            System.err.println("Manifest must include an 'id' field. Got: " + body.keySet());
            return 2;
        }
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> deployed = client.post("/api/pulse/apps", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), deployed, System.out);
            System.out.println("Deployed app '" + id + "'.");
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to deploy app: " + e.getMessage());
            // Only 401 maps to 1; every other status, such as 404 or 500, gives 3.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
