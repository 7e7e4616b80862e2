/*
 * Resolves a pipeline id or name through PipelinesResolver, GETs that pipeline and prints it
 * through CliOutput, with yaml as the default format. An HTTP failure exits 1 on 401, 4 on 404 and
 * 3 otherwise. A resolver IllegalArgumentException also exits 4.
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
 * {@code pulse pipelines get <id-or-name>} — GET {@code /api/pulse/pipelines/{id}}.
 *
 * <p>Resolves name → id via {@link PipelinesResolver}, then renders the
 * full graph spec (nodes + edges).</p>
 */
@CommandLine.Command(
        name = "get",
        description = "Show one pipeline's full graph (nodes + edges)."
)
public final class PipelinesGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>",
            description = "Pipeline UUID or human-readable name")
    String idOrName;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "Output format: table | json | yaml (default yaml — full graph dumps cleanest)",
            defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // Resolution and the GET share one try, so errors from either step map to the same
            // exit codes.
            String id = PipelinesResolver.resolve(client, idOrName);
            Map<String, Object> pipeline = client.get(
                    "/api/pulse/pipelines/" + URLEncoder.encode(id, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), pipeline, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to get pipeline '" + idOrName + "': " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
