/*
 * Asks the server to abort an in-progress HA activation and prints whatever it returns, as JSON by
 * default. The request body is an empty JSON object. A 401 exits 1, and every other HTTP failure,
 * including 403, exits 3.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code cancel} — operator-driven rollback of an in-progress HA activation. Fires
 * {@code POST /api/admin/deployment/ha-activate/cancel} and prints the server's response.
 */
@CommandLine.Command(name = "cancel",
        description = "Roll back an in-progress HA activation.")
public final class ClusterCancelCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "json",
            description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        try {
            // Credentials are loaded and the client built inside the `try`, but only a
            // `CliHttpException` from the POST is caught and mapped to an exit code.
            Map<String, Object> resp = CliClient.fromCredentials(CliCredentials.load(), server)
                    .post("/api/admin/deployment/ha-activate/cancel",
                            Map.of(), new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), resp, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to cancel HA activation: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
    }
}
