/*
 * Fetches one plugin's credentials playbook by id with an authenticated GET and prints the
 * returned map, yaml by default. The id is URL-encoded into the path. HTTP failures exit with 1
 * for 401, 4 for 404 and 3 otherwise.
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "get", description = "Show one credentials playbook (values REDACTED).")
public final class CredentialsGetCommand implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "<pluginId>") String pluginId;
    @Option(names = "--server") String server;
    @Option(names = {"--output", "-o"}, defaultValue = "yaml") String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // The plugin id is encoded so that characters such as "/" stay inside one path segment
            // instead of changing the route.
            Map<String, Object> body = client.get(
                    "/api/pulse/credentials/playbooks/" + URLEncoder.encode(pluginId, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), body, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to get credentials for '" + pluginId + "': " + e.getMessage());
            // A 404 maps to exit 4, matching the delete command's "not found" code.
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        }
    }
}
