/*
 * Loads the stored credentials, fetches the organizations the session can reach and prints one row
 * per org, marking the org of the current profile with an asterisk. The active org id is read
 * before the request. extractRows reduces either response shape to a list of maps, and each map is
 * projected to fixed columns before CliOutput renders them in the chosen format. An HTTP failure
 * exits 1 on 401 and 3 otherwise.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse orgs list} — GETs {@code /api/auth/organizations}. Marks the
 * active org (from credentials) with a {@code *}.
 */
@CommandLine.Command(
        name = "list",
        description = "List orgs the current session can access. The active one is marked."
)
public final class OrgsListCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "Output format: table | json | yaml", defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        // Compared with String.equals below, so a null org id in the profile marks no row.
        String activeOrgId = creds.current().orgId();
        CliClient client = CliClient.fromCredentials(creds, server);
        Object response;
        try {
            // Decoded as a plain Object because the server may answer with a bare array or with a
            // wrapping object, and extractRows handles both.
            response = client.get("/api/auth/organizations", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to list orgs: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        // extractRows returns an empty list for any shape it does not recognise, so an unexpected
        // response prints "(no orgs)" and exits 0 instead of failing.
        List<Map<String, Object>> rows = extractRows(response);
        if (rows.isEmpty()) {
            System.out.println("(no orgs)");
            return 0;
        }
        List<Map<String, Object>> annotated = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // A LinkedHashMap keeps the columns in the order active, name, id, role, members for
            // table output.
            Map<String, Object> r = new LinkedHashMap<>();
            // A missing id becomes "", but an id key present with a null value becomes the text
            // "null", because String.valueOf prints null that way.
            String id = String.valueOf(row.getOrDefault("id", ""));
            r.put("active", id.equals(activeOrgId) ? "*" : "");
            r.put("name", row.getOrDefault("name", ""));
            r.put("id", id);
            r.put("role", row.getOrDefault("role", ""));
            // The server's memberCount field is shown under the column name "members".
            r.put("members", row.getOrDefault("memberCount", ""));
            annotated.add(r);
        }
        CliOutput.print(CliOutput.parse(output), annotated, System.out);
        return 0;
    }

    /** Accepts either a bare array or an {@code organizations}/{@code orgs} envelope. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> extractRows(Object response) {
        // List elements that are not maps are dropped without notice.
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            // "organizations" is tried before "orgs", and the first key holding a list wins. The
            // recursive call then takes the list branch above.
            for (String key : new String[]{"organizations", "orgs"}) {
                Object inner = wrap.get(key);
                if (inner instanceof List<?> nested) return extractRows(nested);
            }
        }
        return List.of();
    }
}
