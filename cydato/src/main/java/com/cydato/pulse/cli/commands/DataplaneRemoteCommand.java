/*
 * Sends the bootstrap servers, a TLS flag and optional SASL settings to the engine's
 * configure-remote admin endpoint, then prints the reply. After a successful reply it also prints
 * two environment lines for keeping remote mode across restarts. The request body comes from the
 * static buildBody, which takes only plain values and touches no network or credentials. 401 exits
 * 1 and other HTTP failures exit 3.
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
 * {@code pulse dataplane remote} — connect to a StreamFlow event mesh and
 * cut the data plane over to it.
 *
 * <p>Prints the durable {@code PULSE_DATAPLANE_*} env to persist so the choice
 * survives a restart.</p>
 */
@CommandLine.Command(name = "remote",
        description = "Connect to a remote StreamFlow event mesh and cut the data plane over to it.")
public final class DataplaneRemoteCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--bootstrap", required = true,
            description = "Mesh bootstrap servers, host:port[,host:port…]")
    String bootstrap;

    @CommandLine.Option(names = "--tls", description = "Use TLS to the mesh")
    boolean tls;

    @CommandLine.Option(names = "--sasl-mechanism", description = "SASL mechanism (e.g. PLAIN, SCRAM-SHA-512)")
    String saslMechanism;

    @CommandLine.Option(names = "--sasl-username", description = "SASL username")
    String saslUsername;

    @CommandLine.Option(names = "--sasl-password", description = "SASL password")
    String saslPassword;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"-o", "--output"}, defaultValue = "table",
            description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        // The body is assembled before any credentials are loaded. The bootstrap string is passed
        // through as given, with no local check of its host:port format.
        Map<String, Object> body = buildBody(bootstrap, tls, saslMechanism, saslUsername, saslPassword);
        try {
            CliClient c = CliClient.fromCredentials(CliCredentials.load(), server);
            Map<String, Object> resp = c.post("/api/pulse/admin/data-plane/configure-remote",
                    body, new TypeReference<>() {});
            CliOutput.print(CliOutput.parse(output), resp, System.out);
            // The environment hints print only after a successful post. They carry the mode and
            // the bootstrap list but not the TLS flag or the SASL values.
            System.out.println();
            System.out.println("To make this durable across restarts, also set the environment:");
            System.out.println("  PULSE_DATAPLANE_MODE=remote");
            System.out.println("  PULSE_DATAPLANE_REMOTE_BOOTSTRAP=" + bootstrap);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to switch to the remote mesh: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
    }

    /** Builds the configure-remote request body; blank SASL values are left out. */
    static Map<String, Object> buildBody(String bootstrap, boolean tls,
                                         String mech, String user, String pass) {
        // "bootstrap" and "tls" are always present, with tls sent even when false. For example,
        // buildBody("b1:9092", false, "PLAIN", " ", null) gives {bootstrap:"b1:9092", tls:false,
        // saslMechanism:"PLAIN"}; the blank username and the null password are left out.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("bootstrap", bootstrap);
        body.put("tls", tls);
        if (mech != null && !mech.isBlank()) body.put("saslMechanism", mech);
        if (user != null && !user.isBlank()) body.put("saslUsername", user);
        if (pass != null && !pass.isBlank()) body.put("saslPassword", pass);
        return body;
    }
}
