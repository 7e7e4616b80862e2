/*
 * Gathers what the local credentials say about the active profile and, when possible, what the
 * server says about the same user, then prints both in one view. Local fields go in first, so they
 * appear even when the remote call fails. Any CliHttpException becomes a "remote" note instead of
 * an error, and the command exits with 0 on every path that returns.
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
 * {@code pulse whoami} — show who the active profile is logged in as, plus
 * a best-effort live call to {@code /api/auth/whoami} to confirm the
 * server-side session is still valid. A 401 or 404 from the server is
 * surfaced as a note rather than an error.
 */
@CommandLine.Command(name = "whoami",
        description = "Show the active profile + the server's view of the current user.")
public final class WhoamiCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    /**
     * This value reaches CliOutput.parse only at print time, after any remote call has already
     * run.
     */
    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliCredentials.Profile p = creds.current();
        // A LinkedHashMap keeps insertion order, so fields print in the order they are put: local
        // fields first, then remote fields or the note.
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("profile", creds.currentProfileName());
        // The --server value replaces the profile's server both here and for the client built
        // below.
        view.put("server", server != null ? server : p.server());
        view.put("localUsername", p.username());
        view.put("localOrg", p.orgName());
        view.put("hasToken", p.isLoggedIn());

        // The remote call is skipped only when there is no token and no --server. With --server
        // set, the call is made even without a token, and a rejection shows up as the "remote"
        // note.
        if (!p.isLoggedIn() && server == null) {
            view.put("remote", "no token — run `pulse login --server <url>`");
            CliOutput.print(CliOutput.parse(output), view, System.out);
            return 0;
        }
        try {
            CliClient client = CliClient.fromCredentials(creds, server);
            Map<String, Object> remote = client.get("/api/auth/whoami", new TypeReference<Map<String, Object>>() {});
            view.put("remoteUsername", remote.get("username"));
            view.put("remoteRoles", remote.get("roles"));
            Object activeOrg = remote.get("activeOrg");
            // The org fields are added only when activeOrg decoded as a JSON object. When it is
            // null or another shape, remoteOrgId and remoteOrgName are absent from the view, not
            // null.
            if (activeOrg instanceof Map<?, ?> m) {
                view.put("remoteOrgId", m.get("id"));
                view.put("remoteOrgName", m.get("name"));
            }
        } catch (CliHttpException e) {
            if (e.status() == 401) {
                view.put("remote", "session expired (HTTP 401) — run `pulse login` again");
            } else if (e.status() == 404) {
                view.put("remote", "server has no /api/auth/whoami endpoint (Pulse < 2.3)");
            } else {
                // Any other status, such as 500, falls through here with the exception message.
                view.put("remote", "error: " + e.getMessage());
            }
        }
        CliOutput.print(CliOutput.parse(output), view, System.out);
        return 0;
    }
}
