/*
 * Fetches one snapshot of the cluster topology with a single GET and prints the returned map, YAML
 * by default. A 401 or 403 exits 1, any other HTTP failure exits 3, and success exits 0.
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

/** {@code pulse observability cluster} — single snapshot of cluster topology. */
@CommandLine.Command(name = "cluster",
        description = "Show the cluster topology (nodes / agents / partitions / replication).")
public final class ObservabilityClusterCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        // The client is built before the try, so only the GET and the printing below fall under
        // the CliHttpException handler.
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> snap = client.get(
                    "/api/pulse/cluster/topology",
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), snap, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch cluster topology: " + e.getMessage());
            // A 403 is treated the same as a 401 here, unlike in llm show.
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        }
    }
}
