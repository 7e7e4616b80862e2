/*
 * Fetches the active org's roles and prints them, either with every field or reduced per role to a
 * four-column summary. The reply is expected to be a map whose "roles" entry is a list of role
 * maps. When that entry is missing or is not a list, the command prints "(no roles)" and still
 * exits 0. A missing org id exits 2, and a failed request exits 1 for 401 or 403, and 3 otherwise.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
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

/** {@code pulse roles list} — show the role catalogue for the active org.
 *  Default view trims to {@code name, permissions, default, members};
 *  {@code --all-fields} emits every field of each role as the server
 *  returned it. */
@Command(
        name = "list",
        description = "List the RBAC role catalogue in the active org."
)
public final class RolesListCommand implements Callable<Integer> {

    @Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Option(names = "--all-fields",
            description = "Don't trim to the operator-readable columns — "
                    + "emit every field")
    boolean allFields;

    @Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        String orgId = creds.current().orgId();
        if (orgId == null || orgId.isBlank()) {
            System.err.println("No active org id in the current profile — log in again.");
            return 2;
        }
        CliClient client = CliClient.fromCredentials(creds, server);
        Map<String, Object> response;
        try {
            response = client.get(
                    "/api/admin/rbac/orgs/" + URLEncoder.encode(orgId, StandardCharsets.UTF_8) + "/roles",
                    new TypeReference<Map<String, Object>>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list roles: " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        }

        Object rolesObj = response.get("roles");
        // Only the list itself is type-checked; each element is assumed to be a map when the list
        // is cast, and nothing inspects the elements before they are rendered or trimmed.
        if (rolesObj instanceof List<?> raw) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) raw;
            // With --all-fields the server's rows go to the printer unchanged. Otherwise each row
            // is replaced by a new trimmed map, so the response maps themselves are never
            // modified.
            Object renderable = allFields ? rows : rows.stream().map(this::trim).toList();
            CliOutput.print(CliOutput.parse(output), renderable, System.out);
            return 0;
        }
        System.out.println("(no roles)");
        return 0;
    }

    /**
     * Renames server fields to display columns and replaces the permission list with its size. For
     * example, {name: admin, permissions: [a, b, c], isDefault: true, memberCount: 4} becomes
     * {name: admin, permissions: 3, default: true, members: 4}. Absent fields become "", false and
     * 0.
     */
    private Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", row.getOrDefault("name", ""));
        Object perms = row.get("permissions");
        // A permissions value that is missing or not a list counts as zero permissions rather than
        // failing.
        out.put("permissions", perms instanceof List<?> l ? l.size() : 0);
        out.put("default", row.getOrDefault("isDefault", false));
        out.put("members", row.getOrDefault("memberCount", 0));
        return out;
    }
}
