/*
 * Builds the full permission list for one RBAC role from either a YAML/JSON file or repeated
 * --permission flags, then PUTs it to the org-scoped role endpoint and prints the server's echo in
 * the chosen format. Input is checked first, then the active profile's org id, and only then is
 * the HTTP client built. Exit codes are 0 on success, 2 for bad input or a missing org id, 1 for
 * HTTP 401, 4 for 404 and 3 for any other HTTP failure.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse roles set-permissions <role> -f <file>} — replace an
 * RBAC role's permission set with the file's {@code permissions}
 * array.
 *
 * <p>File shape:
 * <pre>
 * permissions:
 *   - customers.read
 *   - customers.write
 *   - dashboards.read
 * </pre>
 *
 * <p>Or pass a single permission inline via {@code --permission}
 * (repeatable):</p>
 * <pre>{@code pulse roles set-permissions readonly \
 *     --permission customers.read --permission dashboards.read}</pre>
 *
 * <p>PUT semantics — the role's existing permissions are FULLY replaced
 * by the ones in the request.</p>
 */
@CommandLine.Command(name = "set-permissions",
        description = "Replace a role's permission set (PUT semantics — pass every permission it should hold).")
public final class RolesSetPermissionsCommand implements Callable<Integer> {

    /**
     * URL-encoded into the request path, so a name containing a slash or space still fills a
     * single path segment.
     */
    @CommandLine.Parameters(index = "0", paramLabel = "<role>",
            description = "Role name (default or custom)")
    String roleName;

    /**
     * When set, the file wins and any --permission flags are ignored, even if both are given.
     */
    @CommandLine.Option(names = {"--file", "-f"}, description = "Path to a YAML/JSON file with {permissions: [...]} ('-' for stdin)")
    String file;

    @CommandLine.Option(names = "--permission", description = "Permission atom to grant (repeatable). Use instead of --file.")
    List<String> permissions;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table", description = "Output format: table | json | yaml")
    String output;

    @Override
    @SuppressWarnings("unchecked")
    public Integer call() {
        List<String> perms;
        if (file != null) {
            Map<String, Object> body;
            try {
                body = CliFileLoader.load(file);
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                return 2;
            }
            Object p = body.get("permissions");
            // An empty 'permissions' array passes this check and is sent as-is, which under PUT
            // leaves the role with no permissions; the flag path below instead needs at least one
            // entry.
            if (!(p instanceof List<?>)) {
                System.err.println("File must contain a 'permissions' array. Got: " + body.keySet());
                return 2;
            }
            perms = (List<String>) p;
        } else if (permissions != null && !permissions.isEmpty()) {
            perms = permissions;
        } else {
            System.err.println("Pass either -f < file> with {permissions: [...]} OR one or more --permission <atom> flags.");
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        String orgId = creds.current().orgId();
        // Checked before the client is built because the org id is part of the request path.
        if (orgId == null || orgId.isBlank()) {
            System.err.println("No active org id in the current profile — log in again.");
            return 2;
        }
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> reqBody = new LinkedHashMap<>();
            reqBody.put("permissions", perms);
            // Both segments are URL-encoded: for org "o1" and role "read only/x" the path becomes
            // /api/admin/rbac/orgs/o1/roles/read+only%2Fx.
            String path = "/api/admin/rbac/orgs/"
                    + URLEncoder.encode(orgId, StandardCharsets.UTF_8)
                    + "/roles/" + URLEncoder.encode(roleName, StandardCharsets.UTF_8);
            Map<String, Object> echo = client.put(path, reqBody,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), echo, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to update role '" + roleName + "': " + e.getMessage());
            // 401 gives 1, 404 gives 4, and anything else, such as 403 or 500, gives 3.
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        }
    }
}
