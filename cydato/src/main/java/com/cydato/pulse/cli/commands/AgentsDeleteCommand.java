/*
 * Deletes an agent after an interactive y/yes confirmation unless --yes is set, then resolves the
 * id-or-name and sends DELETE to that agent's path. Exit codes: 0 on success or when the user
 * declines, 2 when there is no console to prompt on, 1 for HTTP 401, 4 for HTTP 404 or an
 * unresolvable name, 3 for other HTTP errors.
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
 * {@code pulse agents delete <id-or-name> [--yes]} — delete an agent.
 *
 * <p>Prompts for confirmation by default; {@code --yes} / {@code -y} bypasses for
 * scripted use.
 */
@CommandLine.Command(
        name = "delete",
        description = "Delete an agent (destructive — prompts unless --yes is passed)."
)
public final class AgentsDeleteCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>",
            description = "Agent UUID or human-readable name")
    String idOrName;
    @CommandLine.Option(names = {"--yes", "-y"},
            description = "Skip the interactive confirmation prompt")
    boolean yes;
    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        // The prompt comes before credentials are loaded or the server is contacted, so a
        // cancelled delete sends no request at all.
        if (!yes) {
            // Read one line. `System.console()` is null when stdin isn't a tty
            // (CI / piped input) — fail fast rather than block forever waiting for input.
            Console console = System.console();
            if (console == null) {
                System.err.println(
                        "No tty available — pass --yes/-y to confirm the destructive delete without an interactive prompt.");
                return 2;
            }
            String answer = console.readLine("Delete agent '%s'? This is irreversible [yN] ", idOrName);
            // Only "y" or "yes" in any letter case confirms; an empty line, "n", any other text,
            // or null at end of input cancels with exit 0.
            if (answer == null || !(answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // Resolution sits inside the try, so an HTTP failure from the name lookup is mapped to
            // the same exit codes as one from the DELETE.
            String id = AgentsResolver.resolve(client, idOrName);
            // URL-encoding keeps an id returned by the name lookup as a single path segment, e.g.
            // "a/b" becomes "a%2Fb".
            client.delete(
                    "/api/pulse/agents/" + URLEncoder.encode(id, StandardCharsets.UTF_8),
                    new TypeReference<Object>() {});
            System.out.println("Deleted agent " + idOrName);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to delete agent '" + idOrName + "': " + e.getMessage());
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
