/*
 * Replaces a user's roles in the org stored in the current profile. It first checks that roles
 * were given and that the profile has an org id, both before a client is built, so either failure
 * exits 2 without contacting the server. It then resolves the user argument to an id, sends the
 * full role list in a PUT and prints the response body the server returns.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Replace a user's role set in the active org.
 *
 * <p>Wraps {@code PUT /api/admin/rbac/orgs/{id}/users/{userId}/roles}. The
 * supplied list replaces the user's existing roles — to add one role you
 * must pass every role they should hold.
 */
@CommandLine.Command(
        name = "assign-roles",
        description = "Replace a user's RBAC role set in the active org (PUT semantics — pass every role they should hold)."
)
public final class UsersAssignRolesCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<user>",
            description = "Username or UUID")
    String idOrUsername;

    /** Var-args role list — {@code pulse users assign-roles alice Admin Auditor}. */
    @CommandLine.Parameters(index = "1..*", paramLabel = "<role>",
            description = "Roles to grant (Owner / Admin / PipelineDeveloper / Operator / Auditor / custom)")
    List<String> roles;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        // Role names are sent exactly as typed, with no local validation or de-duplication;
        // rejecting unknown roles is left to the server.
        if (roles == null || roles.isEmpty()) {
            System.err.println("At least one role required. Example: pulse users assign-roles alice Admin Auditor");
            return 2;
        }

        final CliCredentials creds = CliCredentials.load();
        final String orgId = creds.current().orgId();
        if (orgId == null || orgId.isBlank()) {
            System.err.println("No active org id in the current profile. "
                    + "Log in again with `pulse login --server <url> --username <u>` "
                    + "(server returns the active org on login).");
            return 2;
        }

        final CliClient client = CliClient.fromCredentials(creds, server);
        try {
            final String userId = UsersResolver.resolve(client, idOrUsername);
            // Both ids are URL-encoded, so a slash in an org or user id cannot split the path into
            // extra segments.
            final String path = "/api/admin/rbac/orgs/"
                    + URLEncoder.encode(orgId, StandardCharsets.UTF_8)
                    + "/users/"
                    + URLEncoder.encode(userId, StandardCharsets.UTF_8)
                    + "/roles";
            // The body is {roles: [...]} and replaces the whole set, so any current role left off
            // the command line is removed.
            final Map<String, Object> body = Map.of("roles", roles);
            final Map<String, Object> echo = client.put(path, body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), echo, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to assign roles to '" + idOrUsername + "': " + e.getMessage());
            // 401 and 403 both give exit 1, 404 gives 4, 409 gives 5, and any other status gives
            // 3.
            return e.status() == 401 ? 1
                    : e.status() == 403 ? 1
                    : e.status() == 404 ? 4
                    : e.status() == 409 ? 5
                    : 3;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised inside the try, such as from resolving the user,
            // is printed as is and maps to exit 4, the same code as a 404.
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
