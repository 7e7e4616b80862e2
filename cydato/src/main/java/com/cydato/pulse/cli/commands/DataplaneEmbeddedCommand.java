/*
 * Switches the engine's data plane back to the in-JVM backend by posting {"target":"lite"} to the
 * admin switch endpoint, then prints the reply as a table, JSON or YAML.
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
 * {@code pulse dataplane embedded} — switch the data plane back to the
 * embedded (in-JVM) lite engine.
 */
@CommandLine.Command(name = "embedded",
        description = "Switch the data plane back to the embedded (in-JVM) engine.")
public final class DataplaneEmbeddedCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"-o", "--output"}, defaultValue = "table",
            description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        try {
            // The client is built inside the try block, but only CliHttpException is caught. Any
            // other exception raised here leaves call() uncaught.
            CliClient c = CliClient.fromCredentials(CliCredentials.load(), server);
            Map<String, Object> resp = c.post("/api/pulse/admin/data-plane/switch",
                    Map.of("target", "lite"), new TypeReference<>() {});
            CliOutput.print(CliOutput.parse(output), resp, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to switch to the embedded engine: " + e.getMessage());
            // There is no separate 404 case here: 401 exits 1 and every other HTTP failure exits
            // 3.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
