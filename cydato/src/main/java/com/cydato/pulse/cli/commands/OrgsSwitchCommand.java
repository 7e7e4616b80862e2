/*
 * Resolves a user-given org id or name against the org list, posts the resolved id to the switch
 * endpoint, and rewrites the current credentials profile with the returned tokens and org details
 * before saving it. The server URL and username come from the previous profile. A token or refresh
 * value the response omits is also kept from that profile. Resolution runs first, and a null
 * result ends the command with exit 4 before any POST.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse orgs switch <orgId|name>} — POSTs {@code /api/auth/switch-org}
 * with the org id, swaps the active profile's JWT + stores the new org meta.
 *
 * <p>The argument is first resolved against {@code GET /api/auth/organizations},
 * matching either the org id or its name.
 */
@CommandLine.Command(
        name = "switch",
        description = "Switch the active org (mints a fresh JWT + updates the credentials profile)."
)
public final class OrgsSwitchCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<org-id-or-name>",
            description = "Org UUID or name (looked up via `orgs list`)")
    String idOrName;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        // resolveOrg returns the argument unchanged when the list cannot be fetched or parsed, so
        // the server then judges it. It returns null only when the list was read and no row
        // matched.
        String orgId = resolveOrg(client, idOrName);
        if (orgId == null) {
            System.err.println("No org found with id or name '" + idOrName + "'. "
                    + "List with `pulse orgs list`.");
            return 4;
        }

        try {
            Map<String, Object> response = client.post(
                    "/api/auth/switch-org",
                    Map.of("orgId", orgId),
                    new TypeReference<Map<String, Object>>() {});
            // The access token is accepted under "token" or "accessToken", and the refresh token
            // under "refresh" or "refreshToken". The first non-null value is used.
            String token = str(response.get("token"));
            if (token == null) token = str(response.get("accessToken"));
            String refresh = str(response.get("refresh"));
            if (refresh == null) refresh = str(response.get("refreshToken"));
            Object activeOrgObj = response.get("activeOrg");
            // Defaults to the resolved id. When the response carries an activeOrg map, both id and
            // name are taken from it, so if that map has no id the stored org id becomes null.
            String newOrgId = orgId;
            String newOrgName = null;
            if (activeOrgObj instanceof Map<?, ?> m) {
                newOrgId = str(m.get("id"));
                newOrgName = str(m.get("name"));
            }
            CliCredentials.Profile prev = creds.current();
            // Replaces the profile under the same profile name. Nothing is persisted until save()
            // runs on the next line.
            creds.put(creds.currentProfileName(), new CliCredentials.Profile(
                    prev.server(),
                    token != null ? token : prev.token(),
                    refresh != null ? refresh : prev.refresh(),
                    prev.username(),
                    newOrgId,
                    newOrgName));
            creds.save();
            System.out.println("Switched to org " + (newOrgName != null ? newOrgName : newOrgId)
                    + " (id=" + newOrgId + ")");
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to switch org: " + e.getMessage());
            // Exit codes: 1 for 401, 4 for 404, 3 for any other HTTP failure.
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        }
    }

    private static String resolveOrg(CliClient client, String idOrName) {
        Object response;
        try {
            response = client.get("/api/auth/organizations", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            return idOrName; // fall back to treating it as an id and let the server reject it
        }
        List<?> rows = null;
        if (response instanceof List<?> l) {
            rows = l;
        } else if (response instanceof Map<?, ?> m) {
            // "orgs" is consulted only when "organizations" is absent or null. If "organizations"
            // holds something other than a list, rows stays null and the argument is returned as
            // given.
            Object inner = m.get("organizations");
            if (inner == null) inner = m.get("orgs");
            if (inner instanceof List<?> nested) rows = nested;
        }
        if (rows == null) return idOrName;
        for (Object o : rows) {
            if (o instanceof Map<?, ?> m) {
                String id = str(m.get("id"));
                String name = str(m.get("name"));
                // Matching is exact and case-sensitive on either id or name, and the first row in
                // server order wins. A name match on a row with no id returns null, which the
                // caller reports as not found.
                if (idOrName.equals(id) || idOrName.equals(name)) return id;
            }
        }
        return null;
    }

    /**
     * Keeps null as null instead of turning it into "null", so the null checks in call() work.
     */
    private static String str(Object v) {
        return v == null ? null : v.toString();
    }
}
