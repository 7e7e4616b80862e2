/*
 * Asks for confirmation on the interactive console unless --yes is set, then sends a DELETE for
 * the URL-encoded plugin id and prints a one-line confirmation. Without --yes and with no console
 * it refuses with exit 2 rather than proceeding, and declining the prompt exits 0 with nothing
 * deleted. HTTP failures map to 1 (401), 4 (404) or 3.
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
 * {@code pulse plugins uninstall <pluginId>} — wraps
 * {@code DELETE /api/pulse/mcp/plugins/{pluginId}}. Prompts unless
 * {@code --yes}/{@code -y}: agents that depend on the plugin start
 * failing on their next event.
 */
@CommandLine.Command(
        name = "uninstall",
        description = "Uninstall a plugin (agents that depend on it start failing — prompts unless --yes)."
)
public final class PluginsUninstallCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<pluginId>")
    String pluginId;

    @CommandLine.Option(names = {"--yes", "-y"})
    boolean yes;

    @CommandLine.Option(names = "--server")
    String server;

    @Override
    public Integer call() {
        if (!yes) {
            Console console = System.console();
            // System.console() returns null when the JVM has no interactive console, so
            // non-interactive callers must pass --yes to get past this point.
            if (console == null) {
                System.err.println("No tty — pass --yes/-y to confirm. "
                        + "Agents that depend on plugin '" + pluginId + "' will "
                        + "start failing on their next event.");
                return 2;
            }
            String answer = console.readLine(
                    "Uninstall plugin '%s'? Agents that use its tools will start failing [yN] ",
                    pluginId);
            // Only "y" or "yes", in any letter case, proceed; an empty answer, any other text, or
            // end of input (null) cancels, which makes No the default.
            if (answer == null || (!answer.equalsIgnoreCase("y") && !answer.equalsIgnoreCase("yes"))) {
                System.out.println("Cancelled.");
                return 0;
            }
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // The response body is not used; finishing without a CliHttpException is what counts
            // as success here.
            client.delete("/api/pulse/mcp/plugins/" + URLEncoder.encode(pluginId, StandardCharsets.UTF_8),
                    new TypeReference<Object>() {});
            System.out.println("Uninstalled plugin " + pluginId);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to uninstall plugin '" + pluginId + "': " + e.getMessage());
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        }
    }
}
