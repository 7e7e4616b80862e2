/*
 * Reads a manifest, applies an optional pluginId override, checks that a non-blank string pluginId
 * is present, and only then loads credentials and POSTs the manifest as the request body. Local
 * problems exit 2 before any network call is made. HTTP failures map to 1 (401), 5 (409) or 3, and
 * on success the server's response is printed, as a table by default.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse plugins install -f <file>} — install a plugin from a
 * YAML/JSON manifest. Required key: {@code pluginId} (or pass
 * {@code --plugin-id}).
 */
@CommandLine.Command(
        name = "install",
        description = "Install a plugin from a YAML/JSON manifest."
)
public final class PluginsInstallCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--file", "-f"}, required = true,
            description = "Path to a YAML/JSON manifest ('-' for stdin)")
    String file;

    @CommandLine.Option(names = "--plugin-id",
            description = "Override the pluginId from the manifest")
    String pluginId;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        try {
            // Copying into a LinkedHashMap gives this command a map it can write the override into
            // while keeping the manifest's key order in the request body; loader failures arrive
            // as IllegalArgumentException and become exit 2.
            body = new LinkedHashMap<>(CliFileLoader.load(file));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        }
        // The override is applied before validation, so --plugin-id alone satisfies the check even
        // when the manifest has no pluginId key.
        if (pluginId != null) {
            body.put("pluginId", pluginId);
        }
        // Rejects a missing, blank or non-string pluginId: a numeric 42 in the manifest fails the
        // instanceof test, and "   " fails isBlank.
        if (!(body.get("pluginId") instanceof String) || body.get("pluginId").toString().isBlank()) {
            System.err.println("Install manifest must include 'pluginId' (or pass --plugin-id).");
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> installed = client.post("/api/pulse/mcp/plugins", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), installed, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to install plugin: " + e.getMessage());
            // A 409 gets its own exit code 5, kept apart from the generic failure code 3.
            return e.status() == 401 ? 1 : (e.status() == 409 ? 5 : 3);
        }
    }
}
