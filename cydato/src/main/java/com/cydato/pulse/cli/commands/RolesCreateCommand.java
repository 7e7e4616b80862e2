/*
 * Builds a role-creation request body, posts it to the active org's roles endpoint and prints the
 * role the server returns. The body starts from the spec file when one is given, and each supplied
 * flag overwrites the matching key, so flags win over the file. It then requires a non-blank
 * string name and adds an empty permission list when none was supplied. An org id in the current
 * profile is also required before any request is sent. Exits 2 for a bad spec, missing name or
 * missing org, 1 on 401, 5 on 409, and 3 for other HTTP failures.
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** {@code pulse roles create} — create a new role in the active org. Spec
 *  comes from {@code --file} (YAML or JSON), inline {@code --name}, and
 *  optionally {@code --clone-from <existing>} to seed the permission set
 *  from an existing role. Permissions are passed inline via repeated
 *  {@code --permission} or carried verbatim from the spec file. */
@Command(
        name = "create",
        description = "Create a custom RBAC role from a YAML/JSON spec or inline flags."
)
public final class RolesCreateCommand implements Callable<Integer> {

    @Option(names = {"--file", "-f"},
            description = "Path to a YAML/JSON file describing the role ('-' for stdin)")
    String file;

    @Option(names = "--name",
            description = "Role name (overrides the file)")
    String name;

    @Option(names = "--clone-from",
            description = "Seed the permission set from an existing role")
    String cloneFrom;

    @Option(names = "--permission",
            description = "Permission atom to grant (repeatable). "
                    + "Discoverable via `pulse roles list --all-fields`.")
    List<String> permissions;

    @Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        if (file != null) {
            try {
                // Copied into a LinkedHashMap so keys can be added or replaced while the file's
                // key order is kept. An IllegalArgumentException from the loader is reported with
                // its own message and exit 2.
                body = new LinkedHashMap<>(CliFileLoader.load(file));
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                return 2;
            }
        } else {
            body = new LinkedHashMap<>();
        }
        if (name != null) body.put("name", name);
        if (cloneFrom != null) body.put("cloneFrom", cloneFrom);
        // An empty flag list writes nothing, so permissions from the file survive. A file with [a,
        // b] and no --permission keeps [a, b], while --permission c replaces them with [c] instead
        // of merging.
        if (permissions != null && !permissions.isEmpty()) {
            body.put("permissions", permissions);
        }

        // The pattern match also rejects a name that is not a string, such as a number read from
        // YAML. Missing, blank and non-string names all get the same message.
        if (!(body.get("name") instanceof String n) || n.isBlank()) {
            System.err.println("Role spec must include a 'name' (or pass --name).");
            return 2;
        }
        // Send an empty permission list when neither the file nor the flags
        // supplied one (e.g. only --name + --clone-from).
        if (!body.containsKey("permissions")) {
            body.put("permissions", List.of());
        }

        CliCredentials creds = CliCredentials.load();
        String orgId = creds.current().orgId();
        if (orgId == null || orgId.isBlank()) {
            System.err.println("No active org id in the current profile — log in again.");
            return 2;
        }
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            // The org id is URL-encoded so characters such as '/' or spaces stay inside a single
            // path segment.
            Map<String, Object> created = client.post(
                    "/api/admin/rbac/orgs/" + URLEncoder.encode(orgId, StandardCharsets.UTF_8) + "/roles",
                    body, new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), created, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to create role: " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 409 ? 5 : 3;
        }
    }
}
