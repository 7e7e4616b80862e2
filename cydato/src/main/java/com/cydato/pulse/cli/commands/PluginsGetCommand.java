/*
 * Fetches one installed plugin by id and prints the server's record for it, in YAML by default
 * where most sibling commands default to a table. The id is URL-encoded into the request path, the
 * response is parsed as a JSON object, and HTTP failures are mapped to distinct exit codes.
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
 * {@code pulse plugins get <pluginId>} — show one installed plugin's
 * full record (config blob + last probe + tool list).
 */
@CommandLine.Command(
        name = "get",
        description = "Show one installed plugin's record (config + last probe + tools)."
)
public final class PluginsGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<pluginId>")
    String pluginId;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // URL-encoding keeps the id inside a single path segment, so an id such as "a/b" is
            // sent as "a%2Fb" and cannot point at a different endpoint.
            Map<String, Object> plugin = client.get(
                    "/api/pulse/mcp/plugins/" + URLEncoder.encode(pluginId, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), plugin, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to get plugin '" + pluginId + "': " + e.getMessage());
            // Exit 1 for an unauthenticated 401, 4 when the server reports the plugin id as
            // unknown (404), and 3 for any other HTTP error.
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        }
    }
}
