/*
 * Asks for confirmation unless --yes is passed, then resolves the argument to a user id through
 * UsersResolver and sends DELETE for that id. The prompt runs before credentials are loaded or any
 * request is made, so cancelling touches nothing. Exit codes: 0 on success or cancel, 2 without a
 * terminal, 1 for HTTP 401, 4 for HTTP 404 or an unknown username, and 3 otherwise.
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
 * {@code pulse users delete <user> [--yes]} — DELETE the user. Prompts on stdin unless {@code --yes}
 * is passed. Resolves username → id via {@code GET /api/pulse/users}, then DELETEs
 * {@code /api/pulse/users/{id}}.
 */
@CommandLine.Command(name = "delete",
        description = "Delete a user (destructive — prompts unless --yes is passed).")
public final class UsersDeleteCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<username-or-id>", description = "Username or UUID")
    String idOrUsername;

    @CommandLine.Option(names = {"--yes", "-y"}, description = "Skip the interactive confirmation prompt")
    boolean yes;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        if (!yes) {
            Console c = System.console();
            if (c == null) {
                System.err.println("No tty available — pass --yes/-y to confirm the destructive delete "
                        + "without an interactive prompt.");
                return 2;
            }
            // Always confirm by default; `-y` is the explicit opt-in for non-interactive use.
            String answer = c.readLine("Delete user '%s'? This is irreversible [yN] ", idOrUsername);
            // Only "y" or "yes", in any letter case, confirms. An empty line, any other answer, or
            // end of input (null) cancels with exit 0.
            if (answer == null || (!answer.equalsIgnoreCase("y") && !answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // A 36-character value with hyphens at the UUID positions is used unchanged. Anything
            // else is matched against the username list, and a miss throws
            // IllegalArgumentException, which is handled below as exit 4.
            String id = UsersResolver.resolve(client, idOrUsername);
            // Encoding keeps the id as one path segment. The response body is read as a plain
            // Object and then ignored.
            client.delete("/api/pulse/users/" + URLEncoder.encode(id, StandardCharsets.UTF_8), new TypeReference<Object>() {});
            // Echoes the argument as typed, not the resolved id.
            System.out.println("Deleted user " + idOrUsername);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to delete user '" + idOrUsername + "': " + e.getMessage());
            // Uses the same exit code 4 as an unresolved username, so "not found" looks the same
            // to scripts whichever step failed.
            return e.status() == 401 ? 1
                    : e.status() == 404 ? 4
                    : 3;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
