/*
 * Reads the current HA activation state and stage plan with a single authenticated GET and prints
 * it in the requested format, json by default. HTTP failures are reported on stderr with exit code
 * 1 for 401 and 3 otherwise.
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

@Command(name = "status", description = "Show the HA activation state and stage plan.")
public final class ClusterStatusCommand implements Callable<Integer> {

    @Option(names = "--server", description = "Override the server URL from the active profile") String server;
    @Option(names = {"--output", "-o"}, description = "table | json | yaml", defaultValue = "json") String output;

    @Override
    public Integer call() {
        try {
            // The reply is read as a generic map, so any fields the server adds are printed
            // without changes here.
            Map<String, Object> resp = CliClient.fromCredentials(CliCredentials.load(), server)
                    .get("/api/admin/deployment/ha-activate", new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), resp, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to read HA status: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
    }
}
