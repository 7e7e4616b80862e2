/*
 * Begins HA activation by posting an empty body to the start endpoint with the stored credentials.
 * It prints the returned stage plan, then a hint naming the confirm command that advances each
 * stage. HTTP failures go to stderr and map to an exit code.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "start", description = "Begin HA activation and print the stage plan.")
public final class ClusterStartCommand implements Callable<Integer> {

    @Option(names = "--server", description = "Override the server URL from the active profile") String server;
    @Option(names = {"--output", "-o"}, description = "table | json | yaml", defaultValue = "json") String output;

    @Override
    public Integer call() {
        try {
            // The start call carries no parameters, so the body is an empty map; --server, when
            // set, replaces the profile's URL.
            Map<String, Object> resp = CliClient.fromCredentials(CliCredentials.load(), server)
                    .post("/api/admin/deployment/ha-activate/start", Map.of(),
                            new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), resp, System.out);
            // The blank line keeps the hint from running into the last line of the formatted plan.
            System.out.println();
            System.out.println("Advance each stage with: pulse cluster confirm <stageId>");
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to start HA activation: " + e.getMessage());
            // A 401 yields exit 1 so scripts can tell an authentication problem apart from other
            // failures, which yield 3.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
