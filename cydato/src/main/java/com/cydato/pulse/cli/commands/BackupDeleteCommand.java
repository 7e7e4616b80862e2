/*
 * Deletes a single backup by id. Unless `--yes` is passed, it first asks for confirmation on the
 * console. The id is URL-encoded into the path of a DELETE request. Declining the prompt exits 0
 * without contacting the server. Other exits are 2 when there is no console to prompt on, 1 for
 * 401, 4 for 404 and 3 for other HTTP failures.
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
 * {@code backup delete <backupId>} — explicit removal of a single backup. Prompts for
 * confirmation on the console; {@code --yes} skips the prompt for unattended pipelines.
 */
@CommandLine.Command(name = "delete",
        description = "Delete a backup (destructive — prompts unless --yes is passed).")
public final class BackupDeleteCommand implements Callable<Integer> {
    @CommandLine.Parameters(index = "0", paramLabel = "<backupId>")
    String backupId;

    @CommandLine.Option(names = {"--yes", "-y"})
    boolean yes;

    @CommandLine.Option(names = "--server")
    String server;

    @Override
    public Integer call() {
        if (!yes) {
            Console c = System.console();
            // `System.console()` is null when there is no interactive terminal, for example when
            // input is piped. Rather than block, the command exits 2.
            if (c == null) {
                System.err.println("No tty — pass --yes/-y to confirm.");
                return 2;
            }
            String a = c.readLine("Delete backup '%s'? Local + remote artefacts go [yN] ", backupId);
            // Only "y" or "yes", in any case, confirms. Anything else, including an empty line or
            // end of input (null), cancels.
            if (a == null || !(a.equalsIgnoreCase("y") || a.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // Encoding keeps characters such as "/" or "?" in the id from altering the request
            // path.
            client.delete("/api/pulse/backups/" + URLEncoder.encode(backupId,
                            StandardCharsets.UTF_8),
                    new TypeReference<Object>() {});
            System.out.println("Deleted backup " + backupId);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to delete backup '" + backupId + "': " + e.getMessage());
            // 401 gives exit 1, an unknown backup (404) gives exit 4, and anything else gives exit
            // 3.
            return e.status() == 401 ? 1
                    : e.status() == 404 ? 4 : 3;
        }
    }
}
