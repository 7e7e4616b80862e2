/*
 * Fetches the engine's data-plane status with one GET to the admin status endpoint and prints the
 * returned map as a table, JSON or YAML, without reading or checking any of its fields.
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
 * {@code pulse dataplane status} — which backend is active (lite / streamflow)
 * and the licence state.
 */
@CommandLine.Command(name = "status",
        description = "Show the active data-plane backend (lite / streamflow) and licence state.")
public final class DataplaneStatusCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"-o", "--output"}, defaultValue = "table",
            description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        try {
            CliClient c = CliClient.fromCredentials(CliCredentials.load(), server);
            // The diamond TypeReference takes Map<String, Object> from the assignment target.
            Map<String, Object> status = c.get("/api/pulse/admin/data-plane/status",
                    new TypeReference<>() {});
            CliOutput.print(CliOutput.parse(output), status, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to read data-plane status: " + e.getMessage());
            // 401 exits 1; any other HTTP failure exits 3.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
