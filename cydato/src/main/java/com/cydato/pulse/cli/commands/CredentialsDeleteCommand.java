/*
 * Deletes the stored credentials for one plugin. Unless --yes is given, it asks for confirmation
 * on the terminal before loading credentials or contacting the server. Once confirmed, it sends a
 * DELETE for the plugin's playbook and maps failures to exit codes: 1 for 401, 4 for 404, 3
 * otherwise.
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "delete", description = "Wipe a plugin's credentials (destructive — prompts unless --yes).")
public final class CredentialsDeleteCommand implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "<pluginId>") String pluginId;
    @Option(names = {"--yes", "-y"}) boolean yes;
    @Option(names = "--server") String server;

    @Override
    public Integer call() {
        if (!yes) {
            Console console = System.console();
            // Without a terminal, such as in a pipe or CI job, no answer can be read, so the
            // command refuses with exit 2 instead of deleting silently.
            if (console == null) {
                System.err.println("No tty — pass --yes/-y to confirm. "
                        + "Deleting credentials will break any agent that depends on plugin '"
                        + pluginId + "'.");
                return 2;
            }
            String answer = console.readLine("Delete credentials for '%s'? [yN] ", pluginId);
            // Only y or yes in any case proceeds; an empty answer, end of input (null) or anything
            // else cancels with exit 0.
            if (answer == null || !(answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // URL encoding keeps an id containing "/" or spaces inside one path segment ("/"
            // becomes %2F, a space becomes "+").
            client.delete("/api/pulse/credentials/playbooks/"
                    + URLEncoder.encode(pluginId, StandardCharsets.UTF_8),
                    new TypeReference<Object>() {});
            System.out.println("Deleted credentials for " + pluginId);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to delete credentials for '" + pluginId
                    + "': " + e.getMessage());
            // Distinguishing 404 (exit 4) lets scripts treat an already-absent plugin differently
            // from auth failures (1) and other errors (3).
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        }
    }
}
