/*
 * Shows one agent: resolves the id-or-name to an id, GETs that agent's record and prints it as
 * table, json or yaml. Exit 0 on success, 1 for HTTP 401, 4 for HTTP 404 or a name that matches no
 * agent, 3 for other HTTP errors.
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

import picocli.CommandLine;

/**
 * {@code pulse agents get <id-or-name>} — show one agent's record.
 *
 * <p>Defaults to {@code table} output but supports {@code json} / {@code yaml} for machine
 * consumption.
 */
@CommandLine.Command(
        name = "get",
        description = "Show one agent's full record (looked up by id or name)."
)
public final class AgentsGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>",
            description = "Agent UUID or human-readable name")
    String idOrName;
    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;
    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // A 36-character argument with hyphens at positions 8, 13, 18 and 23 is used as is;
            // any other value costs an extra list request to find the id by exact name.
            String id = AgentsResolver.resolve(client, idOrName);
            Map<String, Object> agent = client.get(
                    "/api/pulse/agents/" + URLEncoder.encode(id, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), agent, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to get agent '" + idOrName + "': " + e.getMessage());
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        } catch (IllegalArgumentException e) {
            // The resolver throws IllegalArgumentException for a blank argument or a name with no
            // match, which is reported with the not-found code 4.
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
