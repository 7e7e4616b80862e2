/*
 * Advances one HA activation stage. It loads the stored CLI credentials, posts the given stage id
 * to the confirm endpoint, and prints the server's reply in the chosen format. An HTTP failure is
 * reported on stderr and becomes a nonzero exit code instead of a stack trace.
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
import picocli.CommandLine.Parameters;

@Command(name = "confirm", description = "Confirm (advance) one HA activation stage by id.")
public final class ClusterConfirmCommand implements Callable<Integer> {

    @Parameters(index = "0", description = "The stage id to confirm (see `pulse cluster status`)") String stageId;
    @Option(names = "--server", description = "Override the server URL from the active profile") String server;
    @Option(names = {"--output", "-o"}, description = "table | json | yaml", defaultValue = "json") String output;

    @Override
    public Integer call() {
        try {
            // The server URL comes from the active profile unless --server overrides it; the
            // request body is a one-key object, e.g. stage id s1 is sent as {"stageId":"s1"}.
            Map<String, Object> resp = CliClient.fromCredentials(CliCredentials.load(), server)
                    .post("/api/admin/deployment/ha-activate/confirm",
                            Map.of("stageId", stageId), new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), resp, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to confirm stage '" + stageId + "': " + e.getMessage());
            // Exit code 1 means the server rejected the credentials (HTTP 401); any other HTTP
            // failure maps to 3.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
