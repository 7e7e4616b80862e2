/*
 * Deletes a pipeline, given by id or name, after an interactive confirmation unless --yes is
 * passed. The prompt runs before credentials are loaded or any request is made, so a cancel or a
 * missing console leaves the server untouched. After confirmation the argument is resolved to an
 * id through PipelinesResolver and URL-encoded into the DELETE path.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.Console;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse pipelines delete <id-or-name> [--yes]} — DELETE
 * {@code /api/pulse/pipelines/{id}}.
 *
 * <p>Without {@code --yes} the command asks for confirmation on the console.
 * If no console is available and {@code --yes} wasn't passed, we exit 2.</p>
 */
@CommandLine.Command(
        name = "delete",
        description = "Delete a pipeline AND its agents (destructive — prompts unless --yes is passed)."
)
public final class PipelinesDeleteCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>",
            description = "Pipeline UUID or human-readable name")
    String idOrName;

    @CommandLine.Option(names = {"--yes", "-y"},
            description = "Skip the interactive confirmation prompt")
    boolean yes;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        if (!yes) {
            Console c = System.console();
            // System.console() is null when the process has no interactive terminal, for example
            // when input or output is piped. The command then exits 2 instead of deleting
            // unconfirmed.
            if (c == null) {
                System.err.println("No tty available — pass --yes/-y to confirm the destructive "
                        + "delete without an interactive prompt.");
                return 2;
            }
            String answer = c.readLine(
                    "Delete pipeline '%s' AND every agent it owns? This is irreversible [yN] ",
                    idOrName);
            // Only "y" or "yes", in any letter case, confirms. Empty input, end of input (null) or
            // any other answer cancels with exit 0, so a cancel is not treated as an error.
            if (answer == null || !(answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        try {
            // An IllegalArgumentException from resolution is reported with its own message and
            // exit 4, the same code as an HTTP 404.
            String id = PipelinesResolver.resolve(client, idOrName);
            // URLEncoder applies form encoding, so for example a space in the id becomes "+".
            client.delete(
                    "/api/pulse/pipelines/" + URLEncoder.encode(id, StandardCharsets.UTF_8),
                    new TypeReference<Object>() {});
            // Echoes the argument as typed, not the resolved id.
            System.out.println("Deleted pipeline " + idOrName);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to delete pipeline '" + idOrName + "': "
                    + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
