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
 * {@code pulse plugins test <pluginId>} — probe a plugin's connection.
 * Wraps {@code POST /api/pulse/mcp/plugins/test-connection} with only the
 * pluginId by default; pass {@code --file} to send a candidate config
 * as well.
 */
@CommandLine.Command(
        name = "test",
        description = "Probe a plugin's connection (stateless — no install state changes)."
)
public final class PluginsTestCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<pluginId>")
    String pluginId;

    @CommandLine.Option(names = {"--file", "-f"},
            description = "Probe a fresh config from a YAML/JSON file ('-' for stdin)")
    String file;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        // Without --file, the body holds only the pluginId. With --file, the loaded config's keys
        // sit beside it as top-level fields (the server reads every other field as config).
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("pluginId", pluginId);
        if (file != null) {
            try {
                // A file that cannot be loaded exits 2 before any credentials are loaded or
                // request is made.
                body.putAll(CliFileLoader.load(file));
                body.put("pluginId", pluginId);
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                return 2;
            }
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> probe = client.post("/api/pulse/mcp/plugins/test-connection", body,
                    new TypeReference<Map<String, Object>>() {});
            // The probe result is printed before ok is checked, so it still appears when the
            // command exits 6.
            CliOutput.print(CliOutput.parse(output), probe, System.out);
            // An explicit success == false is a probe failure; surface as exit 6
            // so script callers can branch.
            Object ok = probe.get("success");
            // Only a Boolean false gives exit 6; a missing or non-boolean success exits 0.
            if (ok instanceof Boolean b && !b) return 6;
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Plugin probe failed: " + e.getMessage());
            // An HTTP failure is a separate case from a probe that reports ok == false: it exits 1
            // for 401 and 3 otherwise.
            return e.status() == 401 ? 1 : 3;
        }
    }
}
