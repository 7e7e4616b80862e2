/*
 * Asks the server to create a new backup and prints its response. The JSON body carries only the
 * options actually given: `label` when set and `remoteOnly` only when true, so a bare invocation
 * posts an empty object. The response is rendered as YAML unless `--output` says otherwise. Exit
 * codes are 1 for 401 or 403 and 3 for any other HTTP failure.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code backup create --label <name> [--remote-only]} — trigger a fresh encrypted +
 * signed backup via {@code POST /api/pulse/backups}. The {@code --remote-only} flag asks the
 * server to keep the artefact only on the remote and skip the local pin.
 */
@CommandLine.Command(name = "create",
        description = "Trigger a new encrypted + signed backup.")
public final class BackupCreateCommand implements Callable<Integer> {
    @CommandLine.Option(names = "--label",
            description = "Optional human label attached to the manifest")
    String label;

    @CommandLine.Option(names = "--remote-only",
            description = "Skip the local retention pin — keep the artefact ONLY on the rclone remote")
    boolean remoteOnly;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body = new LinkedHashMap<>();
        // A label that is given but empty is still sent. Only an omitted `--label` leaves the key
        // out.
        if (label != null) body.put("label", label);
        if (remoteOnly) body.put("remoteOnly", true);

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> response = client.post("/api/pulse/backups", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), response, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to trigger backup: " + e.getMessage());
            // Authentication and permission failures both exit with 1. Every other status exits
            // with 3.
            return e.status() == 401 || e.status() == 403 ? 1 : 3;
        }
    }
}
