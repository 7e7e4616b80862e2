/*
 * Deletes the org's SSO IdP config with DELETE /api/admin/sso/idp after a y/yes confirmation on
 * the console, which --yes skips. Without a console and without --yes it refuses with exit 2, and
 * a cancelled prompt exits 0.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.Console;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse sso delete} — remove the active org's SSO IdP config.
 *
 * <p>Destructive — login falls back to password auth. Prompts for
 * confirmation interactively unless {@code --yes/-y} is passed.</p>
 */
@CommandLine.Command(name = "delete",
        description = "Remove the active org's SSO config (login falls back to password).")
public final class SsoDeleteCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--yes", "-y"}, description = "Skip the interactive confirmation prompt")
    boolean yes;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        if (!yes) {
            Console c = System.console();
            if (c == null) {
                System.err.println("No tty available — pass --yes/-y to confirm. Disabling SSO "
                        + "at the wrong moment can lock the org out.");
                return 2;
            }
            String answer = c.readLine(
                    "Remove SSO config? Users will fall back to password auth on next request [yN] ");
            // Only "y" or "yes" in any letter case goes ahead, so "Yes" deletes while an empty
            // answer, "n" or end of input (null) cancels.
            if (answer == null || (!answer.equalsIgnoreCase("y") && !answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // The response body is read as a plain Object and discarded.
            client.delete("/api/admin/sso/idp", new TypeReference<Object>() {});
            System.out.println("Removed SSO config for the active org.");
            return 0;
        } catch (CliHttpException e) {
            // 404 = no IdP to delete. Treat as success — the operator's
            // intent (no SSO) is met either way.
            if (e.status() == 404) {
                System.out.println("No SSO config to remove.");
                return 0;
            }
            System.err.println("Failed to remove SSO config: " + e.getMessage());
            // 401 and 403 both give exit 1, and any other status, such as 500, gives 3.
            return e.status() == 401 ? 1 : (e.status() == 403 ? 1 : 3);
        }
    }
}
