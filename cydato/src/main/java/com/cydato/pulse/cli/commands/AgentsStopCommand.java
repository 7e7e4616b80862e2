/*
 * Stops an agent through the same resolve-then-POST flow as start, targeting the /stop path; the
 * printed message echoes the argument as typed rather than the resolved id. Exit 0 on success, 1
 * for HTTP 401, 4 for HTTP 404 or an unknown name, 3 for other HTTP errors.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/** {@code pulse agents stop <id-or-name>} — stop a running agent. */
@CommandLine.Command(name = "stop", description = "Stop a running agent (drains in-flight events first).")
public final class AgentsStopCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>",
            description = "Agent UUID or human-readable name")
    String idOrName;
    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            String id = AgentsResolver.resolve(client, idOrName);
            // The body is null; the path alone selects the action and the returned value is
            // ignored.
            client.post(
                    "/api/pulse/agents/" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "/stop",
                    null,
                    new TypeReference<Object>() {});
            System.out.println("Stopped agent " + idOrName);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to stop agent '" + idOrName + "': " + e.getMessage());
            // HTTP failures from the name lookup land here too, since resolution is inside the
            // try.
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
