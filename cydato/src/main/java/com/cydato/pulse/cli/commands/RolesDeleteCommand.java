/*
 * Deletes one custom role from the active org by sending DELETE to its role path, with both org id
 * and role name URL-encoded. Unless --yes is given, it first asks for confirmation at the console.
 * Without a console it refuses with exit 2, and any answer other than y or yes, in any letter
 * case, cancels with exit 0. HTTP failures exit 1 for 401, 4 for 404, 2 for 400, and 3 otherwise.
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

/** {@code pulse roles delete <role-name>} — remove a custom role. Default
 *  (built-in) roles cannot be deleted. Confirms before deleting unless
 *  {@code --yes} is given. */
@Command(
        name = "delete",
        description = "Delete a custom RBAC role (default roles can't be deleted)."
)
public final class RolesDeleteCommand implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "<role>",
            description = "Custom role name")
    String roleName;

    @Option(names = {"--yes", "-y"},
            description = "Skip the interactive confirmation prompt")
    boolean yes;

    @Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        if (!yes) {
            // System.console() returns null when the process has no interactive terminal, for
            // example when output is piped or the command runs from a script, so no prompt can be
            // shown.
            Console c = System.console();
            if (c == null) {
                System.err.println("No tty available — pass --yes/-y to confirm.");
                return 2;
            }
            String answer = c.readLine(
                    "Delete role '%s'? Users currently holding it lose those "
                    + "permissions [yN] ", roleName);
            // readLine returns null at end of input, which is treated as a refusal. The answer is
            // not trimmed, so " y" or "y " also cancels.
            if (answer == null || !(answer.equalsIgnoreCase("y")
                    || answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        CliCredentials creds = CliCredentials.load();
        String orgId = creds.current().orgId();
        if (orgId == null || orgId.isBlank()) {
            System.err.println("No active org id in the current profile — log in again.");
            return 2;
        }
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            String path = "/api/admin/rbac/orgs/"
                    + URLEncoder.encode(orgId, StandardCharsets.UTF_8)
                    + "/roles/"
                    + URLEncoder.encode(roleName, StandardCharsets.UTF_8);
            // The response is read as a plain Object and discarded; success is signalled only by
            // the call returning without throwing.
            client.delete(path, new TypeReference<Object>() {});
            System.out.println("Deleted role " + roleName);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to delete role '" + roleName + "': " + e.getMessage());
            return e.status() == 401 ? 1
                    : e.status() == 404 ? 4
                    : e.status() == 400 ? 2
                    : 3;
        }
    }
}
