/*
 * Asks the server to probe a plugin's stored credentials by posting an empty object to the
 * plugin's verify endpoint. It prints the reply and then derives the exit code from the reply's
 * "ok" field.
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
 * <pre>
 * pulse credentials verify &lt;pluginId&gt; [--server URL] [(-o, --output) FORMAT]
 *
 * Run the plugin's credential probe against the provider and report
 * whether the stored credentials authenticate.
 * Exit 0 on probe success, 6 when the response reports ok=false.</pre>
 */
@CommandLine.Command(name = "verify",
        description = "Probe a plugin's credentials against the provider.")
public final class CredentialsVerifyCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<pluginId>")
    String pluginId;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"-o", "--output"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            String path = "/api/pulse/credentials/playbooks/"
                    + URLEncoder.encode(pluginId, StandardCharsets.UTF_8)
                    + "/verify";
            // Map.of() sends an empty JSON object; the command carries no credential values of its
            // own.
            Map<String, Object> echo = client.post(path, Map.of(),
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), echo, System.out);
            Object ok = echo.get("ok");
            // Only a Boolean false yields 6. A missing "ok", the string "false" or any other type
            // exits 0. The reply has already been printed in either case.
            if (ok instanceof Boolean b && !b) return 6;
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Verify failed for '" + pluginId + "': " + e.getMessage());
            // Uses the same mapping as the set command: 1 for 401, 4 for 404, 3 otherwise.
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        }
    }
}
