/*
 * Fetches the pending-restore snapshot from the server using the stored credentials and prints it
 * in the requested output format, or prints "none" when there is nothing to show. A missing or
 * empty body, a body whose "pending" field is false, and a 404 reply all print "none" and exit 0.
 * Any other HTTP failure prints its message and exits 1 for 401 or 403, and 3 otherwise.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** {@code pulse restore status} — read the in-progress restore's snapshot
 *  of verification + apply progress. 404 means there is no restore in
 *  flight; the command surfaces that as "none" rather than as a failure. */
@Command(
        name = "status",
        description = "Show the in-progress restore (verification + apply phase)."
)
public final class RestoreStatusCommand implements Callable<Integer> {

    @Option(names = "--server")
    String server;

    @Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> body = client.get("/api/pulse/backups/restore/pending",
                    new TypeReference<Map<String, Object>>() {});
            // Boolean.FALSE.equals means only an explicit false counts as "no restore". A body
            // without a "pending" key, or with a non-Boolean value there, is printed in full;
            // {"pending": false} prints none.
            if (body == null || body.isEmpty() || Boolean.FALSE.equals(body.get("pending"))) {
                System.out.println("none");
                return 0;
            }
            CliOutput.print(CliOutput.parse(output), body, System.out);
            return 0;
        } catch (CliHttpException e) {
            if (e.status() == 404) {
                System.out.println("none");
                return 0;
            }
            System.err.println("Failed to read restore status: " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        }
    }
}
