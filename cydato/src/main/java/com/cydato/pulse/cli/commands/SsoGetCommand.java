/*
 * Fetches the IdP config with GET /api/admin/sso/idp and prints it in the requested format, YAML
 * by default. A missing config (404) exits 4, 401 or 403 exit 1, and other HTTP failures exit 3.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/** {@code pulse sso get} — show the active org's IdP config with the client secret redacted. */
@CommandLine.Command(name = "get",
        description = "Show the active org's IdP config (client secret REDACTED).")
public final class SsoGetCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    /**
     * YAML is the default so the printed config can be saved and fed back to sso set -f.
     */
    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml",
            description = "Output format: table | json | yaml (default yaml — round-trips into `sso set -f`)")
    String output;

    @Override
    public Integer call() {
        // The stored credentials and the optional --server value decide which server is called; no
        // org id check happens here.
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> config = client.get("/api/admin/sso/idp",
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), config, System.out);
            return 0;
        } catch (CliHttpException e) {
            if (e.status() == 404) {
                System.err.println("No SSO configured for the active org. "
                        + "Set up with `pulse sso set -f config.yaml`.");
                return 4;
            }
            System.err.println("Failed to get SSO config: " + e.getMessage());
            // For example 500 maps to 3, while both auth failures share exit 1.
            return e.status() == 401 ? 1 : (e.status() == 403 ? 1 : 3);
        }
    }
}
