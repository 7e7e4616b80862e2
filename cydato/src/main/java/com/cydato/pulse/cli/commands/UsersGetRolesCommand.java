/*
 * Shows a user's RBAC roles in the org stored in the active profile. It reads the org id from the
 * credentials, resolves the user argument to an id, and sends GET to the org's per-user roles
 * path. The returned map is printed in the chosen format. A missing org id exits 2, HTTP 401 exits
 * 1, HTTP 404 or an unknown username exits 4, and other failures exit 3.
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
 * {@code pulse users get-roles <user>} — show the user's current RBAC role set. Hits
 * {@code GET /api/admin/rbac/orgs/{orgId}/users/{userId}/roles}.
 */
@CommandLine.Command(name = "get-roles",
        description = "Show a user's current RBAC role set in the active org.")
public final class UsersGetRolesCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<user>", description = "Username or UUID")
    String idOrUsername;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        String orgId = creds.current().orgId();
        // Checked before the client is built, so no request is made without an org id to put in
        // the path.
        if (orgId == null || orgId.isBlank()) {
            System.err.println("No active org id in the current profile — log in again.");
            return 2;
        }
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // A username triggers a listing of /api/pulse/users first, so either that request or
            // the roles request can raise the HTTP error handled below.
            String userId = UsersResolver.resolve(client, idOrUsername);
            // Each id is form-encoded as its own segment; for example, an org id "a b" becomes
            // "a+b".
            String path = "/api/admin/rbac/orgs/" + URLEncoder.encode(orgId, StandardCharsets.UTF_8)
                    + "/users/" + URLEncoder.encode(userId, StandardCharsets.UTF_8)
                    + "/roles";
            Map<String, Object> body = client.get(path, new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), body, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to get roles for '" + idOrUsername + "': " + e.getMessage());
            return e.status() == 401 ? 1
                    : e.status() == 404 ? 4
                    : 3;
        } catch (IllegalArgumentException e) {
            // Raised by the resolver for a blank argument or a username with no match in the list.
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
