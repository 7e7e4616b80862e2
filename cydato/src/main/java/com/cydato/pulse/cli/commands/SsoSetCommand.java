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
 * {@code pulse sso set -f config.yaml} — upsert the active org's IdP
 * config.
 *
 * <p>The file must carry {@code protocol: OIDC} or {@code protocol: SAML}.
 * A {@code "***"} {@code clientSecret} preserves the previous secret; an
 * empty string clears it.</p>
 */
@CommandLine.Command(name = "set",
        description = "Upsert the active org's IdP config (OIDC or SAML).")
public final class SsoSetCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--file", "-f"}, required = true,
            description = "Path to a YAML/JSON file with the IdP config ('-' for stdin)")
    String file;

    /**
     * Null when the flag is absent, in which case the file's value is kept. An explicit '' is a
     * real value and clears the secret.
     */
    @CommandLine.Option(names = "--client-secret",
            description = "Override the clientSecret from the file (rotate without editing YAML). "
                    + "Use '***' to preserve the previous secret, '' to clear it.")
    String clientSecret;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        try {
            // Copied into a new mutable map so the clientSecret override can be written whatever
            // map the loader returns. Insertion order is preserved.
            body = new LinkedHashMap<>(CliFileLoader.load(file));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        }
        // CLI flag overrides file value — convenient for one-shot rotations.
        if (clientSecret != null) body.put("clientSecret", clientSecret);

        // Sanity-check the discriminator before sending. Saves a
        // server round-trip on typos and produces a useful error.
        Object protoObj = body.get("protocol");
        // Matched case-insensitively but sent exactly as written, e.g. "oidc" is not upper-cased.
        // A missing or non-string protocol is rejected.
        if (!(protoObj instanceof String s)
                || (!s.equalsIgnoreCase("OIDC") && !s.equalsIgnoreCase("SAML"))) {
            System.err.println("IdP config must include 'protocol: OIDC' or 'protocol: SAML'. Got: "
                    + protoObj);
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // The whole body is sent in one PUT, and the server's echo is printed in the chosen
            // format.
            Map<String, Object> echo = client.put("/api/admin/sso/idp", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), echo, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to set SSO config: " + e.getMessage());
            // A server-side 400 exits 2, like local validation failures; 401 and 403 exit 1;
            // anything else exits 3.
            return e.status() == 401 ? 1 : (e.status() == 403 ? 1 : (e.status() == 400 ? 2 : 3));
        }
    }
}
